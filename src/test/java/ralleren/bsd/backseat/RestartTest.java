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
import org.robolectric.shadows.ShadowAlarmManager;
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

    @Test
    public void crashSavesTheTripLogsAndBringsTheAppBack() throws Exception {
        StaticDeclarations.tripData = new JSONObject("{\"tripId\":77}");
        System.setSecurityManager(new SecurityManager() { // the handler's System.exit would end the tests
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("no exit in tests");
            }
        });
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("meter failure"));
        } finally {
            System.setSecurityManager(null);
        }

        assertEquals("{\"tripId\":77}", PreferenceManager.getDefaultSharedPreferences(application).getString("tripData", null));
        assertTrue(app.activity().isFinishing());
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        ShadowPendingIntent restart = shadowOf(alarm.operation);
        assertTrue(restart.isBroadcast());
        assertEquals(RestartAppReceiver.class.getName(), restart.getSavedIntent().getComponent().getClassName());
        await(() -> BackseatApp.readLog("UncaughtExceptions").contains("meter failure"));

        new RestartAppReceiver().onReceive(application, restart.getSavedIntent());
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void removedTaskStartsTheServiceAgain() {
        app.service().onTaskRemoved(new Intent());
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        ShadowPendingIntent restart = shadowOf(alarm.operation);
        assertTrue(restart.isService());
        assertEquals(BackSeatService.class.getName(), restart.getSavedIntent().getComponent().getClassName());
    }
}
