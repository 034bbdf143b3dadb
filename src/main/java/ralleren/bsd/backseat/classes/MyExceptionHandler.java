/*
 * Handles an uncaught exception by saving the current trip data and writing the stack trace to the
 * UncaughtExceptions log. It then schedules RestartAppReceiver for one second later, closes the
 * activity's task and ends the process.
 */
package ralleren.bsd.backseat.classes;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ralleren.bsd.backseat.Backseat;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.receivers.RestartAppReceiver;

import java.util.Arrays;

public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Activity activity;

    public MyExceptionHandler(Activity activity) {
        this.activity = activity;
    }

    public void uncaughtException(Thread t, Throwable e) {
        try{
            AppSharedPreferences.saveTripData(Backseat.getContext(), StaticDeclarations.tripData, "MyExceptionHandler:uncaughtException: "+ StaticDeclarations.fragmentInView);
            String message = "\n"+e.getMessage()+"\n" + Arrays.toString(e.getStackTrace()) + "\n\n\n";
            StaticFunctions.WriteinLogFile("UncaughtExceptions", message);
            AlarmManager mgr = (AlarmManager) Backseat.getInstance().getBaseContext().getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(Backseat.getInstance().getBaseContext(), RestartAppReceiver.class);
            // FLAG_ONE_SHOT lets this pending intent fire once; RTC uses wall-clock time and does
            // not wake a sleeping device.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(Backseat.getInstance().getBaseContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
            // finishAffinity closes this activity and those below it in the same task before exit
            // ends the process.
            activity.finishAffinity();
            System.exit(0);

        }catch (Exception ex){
            // If any step fails, the crash is still logged and the process still exits, though the
            // restart alarm may not have been set.
            Log.d("Backseat", "[Exception in MyExceptionHandler:uncaughtException] \n[" + ex.getLocalizedMessage() + "]");
            String message = "\n"+e.getMessage()+"\n" + Arrays.toString(e.getStackTrace()) + "\n\n\n";
            StaticFunctions.WriteinLogFile("UncaughtExceptions", message);
            System.exit(0);
        }
    }
}
