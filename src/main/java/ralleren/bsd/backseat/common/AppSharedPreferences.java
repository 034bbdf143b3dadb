/*
 * Every value is stored as a string under a fixed key in the default SharedPreferences, which is
 * the same store the settings screen writes to. The getters return "" for a key that was never
 * set. The setters overwrite the old value.
 */
package ralleren.bsd.backseat.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONObject;

import java.net.InetAddress;

/**
 * The app's settings: the settings screen (res/xml/settings.xml) writes the vehicle number
 * and the front seat's WiFi, the service stores what the front seat tells it.
 */
public class AppSharedPreferences {

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static void putString(Context context, String key, String value) {
        // apply changes the in-memory values at once and writes them to disk in the background, so
        // a read right after the call already sees the new value.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static String getVehicleNo(Context context) {
        return getPreferences(context).getString("vehicleNo", "");
    }

    public static String getWifiName(Context context) {
        return getPreferences(context).getString("wifiName", "");
    }

    public static String getWifiPassword(Context context) {
        return getPreferences(context).getString("wifiPassword", "");
    }

    public static void setServerAddress(Context context, InetAddress address) {
        putString(context, "serverAddress", address.getHostAddress());
    }

    public static void setDeviceID(Context context, String deviceID) {
        putString(context, "deviceID", deviceID);
    }

    public static void setDriverID(Context context, String driverID) {
        putString(context, "driverID", driverID);
    }

    public static void setAffiliateID(Context context, String affiliateID) {
        putString(context, "affiliateID", affiliateID);
    }

    public static void saveLastDownloadedAppVersion(Context context, String version) {
        putString(context, "lastDownloadedAppVersion", version);
    }

    public static void saveTripData(Context context, JSONObject tripData, String from) {
        // A null tripData stores null, which SharedPreferences treats as removing the key. The
        // from text only names the caller in the TripData log.
        putString(context, "tripData", tripData == null ? null : tripData.toString());
        StaticFunctions.WriteinLogFile("TripData", "Trip data saved from " + from + "\n");
    }
}
