/*
 * Holds process-wide state as plain static fields that the activity, the service and the tests
 * read and write. The values last only as long as the process, which is why BackseatApp resets
 * several of them before each start.
 */
package ralleren.bsd.backseat.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import org.json.JSONObject;

public class StaticDeclarations {

    public static Context GLOBAL_CONTEXT; // The running MainActivity
    public static WifiManager.WifiLock wifiLock;
    public static ConnectivityManager connectivityManager;

    public static boolean IS_DIM_APP_RUNNING = false;
    public static boolean IS_DRIVER_LOGIN = false;
    public static boolean IS_STATUS_UPDATE_CALL_ON_CREATE = false;

    public static String DIM_IMEI = "";
    public static String DRIVER_ID = "";
    public static String CURRENCY_SYMBOL = "";
    public static String dimLanguage = "";
    public static String vehicleAffiliate = "";
    public static String fragmentInView = "";

    /**
     * The last JSON message MainActivity received; RestartTest shows a crash saves it to
     * preferences.
     */
    public static JSONObject tripData;
}
