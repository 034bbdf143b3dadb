package ralleren.bsd.backseat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.AppConstants;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.services.BackSeatService;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The app as Android joins it: Robolectric builds MainActivity (and Backseat from the manifest);
 * what the system does and Robolectric doesn't, creating and starting the service that the activity
 * started and handing its binder to the activity's bindService, is done here.
 */
public class BackseatApp {

    public final ActivityController<MainActivity> activityController;
    public final ServiceController<BackSeatService> serviceController;

    public BackseatApp() throws InterruptedException {
        // A new process: nothing left from an earlier front seat
        AppConstants.ITC_DIM_ADDRESS = null;
        StaticDeclarations.connectivityManager = null;
        StaticDeclarations.wifiLock = null;
        StaticDeclarations.tripData = null;

        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent serviceIntent = application.getNextStartedService();
        serviceController = Robolectric.buildService(BackSeatService.class, serviceIntent).create().startCommand(0, 1);
        application.getBoundServiceConnections().get(0).onServiceConnected(serviceIntent.getComponent(), service().onBind(serviceIntent));
        await(() -> threadRunning("Receiver_Backseat")); // listening on UDP 4442
    }

    public MainActivity activity() {
        return activityController.get();
    }

    public BackSeatService service() {
        return serviceController.get();
    }

    /**
     * Ends the app as the end of its process does.
     */
    public void stop() {
        serviceController.destroy();
        activityController.destroy();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * Sends a datagram to the service's port as the front seat does: JSON ending in \u0004.
     */
    public static void sendFromFrontSeat(String json) throws Exception {
        byte[] bytes = (json + '\u0004').getBytes();
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), 4442));
        }
    }

    /**
     * What the app's log file BackseatLogs/name_Logs.txt holds so far.
     */
    public static String readLog(String name) {
        try {
            return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "BackseatLogs/" + name + "_Logs.txt").toPath()));
        } catch (IOException e) {
            return "";
        }
    }

    public static boolean threadRunning(String name) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name) && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the main looper until the condition holds, for ten seconds at the most.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
