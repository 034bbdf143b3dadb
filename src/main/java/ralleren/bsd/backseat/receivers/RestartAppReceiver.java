/*
 * Opens MainActivity when the restart broadcast arrives; nothing in the intent is read.
 */
package ralleren.bsd.backseat.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ralleren.bsd.backseat.activities.MainActivity;

/**
 * Starts the app again after a crash (see MyExceptionHandler).
 */
public class RestartAppReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent startIntent = new Intent(context, MainActivity.class);
        // The receiver's context is not an activity, so starting an activity from it needs a new
        // task.
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startIntent);
    }
}
