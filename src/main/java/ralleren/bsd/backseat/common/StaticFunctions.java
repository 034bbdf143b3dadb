/*
 * Provides static helpers: file logging through one background writer thread, an HH:mm:ss.SSS time
 * stamp, and this device's IPv4 address.
 */
package ralleren.bsd.backseat.common;

import android.util.Log;

import ralleren.bsd.backseat.classes.FileWriter_ITC;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class StaticFunctions {

    private static FileWriter_ITC fileWriter; // The one thread that writes the log files

    /**
     * Hands the line to the log writer, which appends it to BackseatLogs/filename_Logs.txt
     */
    public static synchronized void WriteinLogFile(String filename, String msg) {
        // Synchronized so two callers cannot both find no writer and start two. A writer thread
        // that has died is replaced, so logging recovers on the next call.
        if (fileWriter == null || !fileWriter.isAlive()) {
            fileWriter = new FileWriter_ITC();
            fileWriter.start();
        }
        fileWriter.WriteinLogFile(filename, msg);
    }

    public static String get_HHMMSSsss() {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe. Locale.US keeps
        // the digits ASCII, for example 14:03:09.007.
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    /**
     * This device's IPv4 address on its network, null when there is none.
     */
    public static String getWifiApIpAddress() {
        try {
            // Returns the first IPv4 address of the first interface that is up and not loopback,
            // in the order the system lists them. With several such interfaces the pick depends on
            // that order; IPv6 addresses are skipped.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                        if (address instanceof Inet4Address) {
                            return address.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while listing the interfaces gives null, the same as finding no address.
            Log.d("Backseat", "[Exception in StaticFunctions:getWifiApIpAddress] \n[" + e.getLocalizedMessage() + "]");
        }
        return null;
    }
}
