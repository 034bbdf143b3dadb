/*
 * Drives MainActivity's crash handler and the service's onTaskRemoved, and checks the alarms they
 * leave in Robolectric's AlarmManager. A crash is played by calling the default uncaught handler
 * directly, under a security manager that refuses System.exit, so the JVM running the tests
 * survives. Each test starts a fresh app before it runs and stops it afterwards.
 */
package ralleren.bsd.backseat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ralleren.bsd.backseat.BackseatApp.await;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowPendingIntent;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.receivers.RestartAppReceiver;
import ralleren.bsd.backseat.services.BackSeatService;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class RestartTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private BackseatApp app;
    /**
     * Set when the handler tries to exit, the sign that the crash path ran to its end.
     */
    private boolean exited;

    @Before
    public void startApp() throws Exception {
        app = new BackseatApp();
    }

    @After
    public void stopApp() {
        app.stop();
    }

    private ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        return shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    /**
     * Crashes the main thread. The handler's System.exit, which would end the tests, is refused and noted.
     */
    private void crash() {
        // checkPermission allows everything, including the later call that removes this manager;
        // only exit is refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exited = true;
                throw new SecurityException("no exit in tests");
            }
        });
        try {
            // Called directly instead of throwing, so the exception never ends the test thread.
            // The known message lets the log be searched for it.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("meter failure"));
        } catch (SecurityException refused) {
        } finally {
            // Removed in finally, so later code and tests run without it even if the handler
            // throws something else.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void crashSavesTheTripLogsAndBringsTheAppBack() throws Exception {
        // Set before the crash, so the handler has trip data to save.
        StaticDeclarations.tripData = new JSONObject("{\"tripId\":77}");
        crash();

        assertTrue(exited);
        // The trip data is saved as its JSON text under the tripData key.
        assertEquals("{\"tripId\":77}", PreferenceManager.getDefaultSharedPreferences(application).getString("tripData", null));
        assertTrue(app.activity().isFinishing());
        // An RTC alarm, which runs on wall-clock time, whose PendingIntent is a broadcast aimed at
        // RestartAppReceiver.
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        ShadowPendingIntent restart = shadowOf(alarm.operation);
        assertTrue(restart.isBroadcast());
        assertEquals(RestartAppReceiver.class.getName(), restart.getSavedIntent().getComponent().getClassName());
        // The writer thread writes the log, so the test waits until the message shows up in
        // UncaughtExceptions.
        await(() -> BackseatApp.readLog("UncaughtExceptions").contains("meter failure"));

        // The receiver is called directly with the intent the alarm holds, as the alarm's
        // broadcast would deliver it.
        new RestartAppReceiver().onReceive(application, restart.getSavedIntent());
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void crashWhoseRestartCannotBeScheduledStillEndsTheApp() throws Exception {
        Shadow.<ShadowContextImpl>extract(application.getBaseContext()).removeSystemService(Context.ALARM_SERVICE); // scheduling the restart fails
        crash();
        // Exit is still attempted, so failing to schedule the restart does not leave the crashed
        // process running.
        assertTrue(exited);
    }

    @Test
    public void removedTaskStartsTheServiceAgain() {
        // Called as the system does when the app's task is removed.
        app.service().onTaskRemoved(new Intent());
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
        // ELAPSED_REALTIME counts time since boot, not wall-clock time, and the PendingIntent
        // starts BackSeatService, not the activity.
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        ShadowPendingIntent restart = shadowOf(alarm.operation);
        assertTrue(restart.isService());
        assertEquals(BackSeatService.class.getName(), restart.getSavedIntent().getComponent().getClassName());
    }
}
