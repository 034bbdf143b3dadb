/*
 * Stand-in for androidx.core's ActivityCompat, which the registries here do not serve:
 * only the call that the app makes, checking the permission for this process.
 */
package androidx.core.app;

import android.content.Context;
import android.os.Process;

public class ActivityCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
