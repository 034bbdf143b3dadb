/*
 * Front seat messages come in through callbackResponseReceived, which stores each one as the
 * latest trip data and, when it carries appDownloadLink, starts a DownloadFile task whose saved
 * APK installNewAppVersion opens. Outgoing traffic goes through sendToService, which sends only
 * while the service is bound. onCreate must set GLOBAL_CONTEXT and the process-wide crash handler
 * before the service starts, since the service and the crash path rely on them. Closing runs
 * through quitAppTimerCall, which stops the service after a delay.
 */
package ralleren.bsd.backseat.activities;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceActivity;
import android.util.Log;

import org.json.JSONObject;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.classes.BackSeatStatus;
import ralleren.bsd.backseat.classes.DownloadFile;
import ralleren.bsd.backseat.classes.MyExceptionHandler;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.interfaces.CallbackResponseListener;
import ralleren.bsd.backseat.services.BackSeatService;

import java.io.File;

/**
 * The settings screen; it starts BackSeatService and talks to it through the service's Messenger.
 */
public class MainActivity extends PreferenceActivity implements CallbackResponseListener {

    private static final int LOCATION_PERMISSION_REQUEST = 1;

    public double currentLatitude;
    public double currentLongitude;
    /**
     * Set from the handshake's deviceLocation; null until a handshake arrives.
     */
    public String currentAddress;
    /**
     * Filled from the handshake's currentLatitude and currentLongitude; reads 0, 0 until then.
     */
    public Location currentLocation = new Location("DIM");

    private Messenger serviceMessenger; // The service's Messenger, once bound

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared when the service's process goes away, so sendToService drops messages until
            // the service connects again.
            serviceMessenger = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        // Set before the service starts, so the service can find the activity once it is created;
        // this holds the activity itself, not the application context.
        StaticDeclarations.GLOBAL_CONTEXT = this;
        // Replaces the handler for every thread in the process. RestartTest shows what it does on
        // a crash: it saves the trip data, finishes the activity, schedules a restart and exits.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));

        Intent serviceIntent = new Intent(this, BackSeatService.class);
        // Started as well as bound: a started service keeps running after unbindService in
        // onDestroy, and ends only through stopService, as in quitAppTimerCall.
        startService(serviceIntent);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Only unbinds; the service started in onCreate goes on running after the activity is
        // gone.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    /**
     * Hands a message to the service: what is the message type, obj the JSON text to send.
     */
    private void sendToService(int what, String json) {
        try {
            if (serviceMessenger != null) {
                // Message.obtain puts the JSON text in obj, with no replyTo. A null json, as for
                // 200004, sends the type alone. While unbound the message is dropped, not kept for
                // later.
                serviceMessenger.send(Message.obtain(null, what, json));
            }
        } catch (Exception e) {
            // A failed send is written to the MainActivity log file and logcat, and is otherwise
            // ignored.
            String error = "[Exception in MainActivity:sendToService] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", error + "\n");
            Log.d("Backseat", error);
        }
    }

    @Override
    public void callbackResponseReceived(int messageType, JSONObject jsonObject, int status) {
        // Every message is logged and kept as the latest trip data, whatever its type, and status
        // is not read. jsonObject must not be null, because it is logged before anything else.
        StaticFunctions.WriteinLogFile("DimToPim", "MessageFromDIM: " + jsonObject.toString() + "\n");
        StaticDeclarations.tripData = jsonObject;
        if (jsonObject.has("appDownloadLink")) {
            final String appDownloadLink = jsonObject.optString("appDownloadLink");
            // The download task is always started from the UI thread, whichever thread this
            // callback runs on.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new DownloadFile(MainActivity.this).execute(appDownloadLink);
                }
            });
        }
    }

    public void requestMultiplePermissionsAndContinue() {
        // Asks for both location permissions under one request code; the answer comes back in
        // onRequestPermissionsResult.
        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // One granted permission is enough: the first granted result sends 200004 once and
        // returns. If the array is empty, as when the dialog is dismissed, or every result is
        // denied, nothing is sent. The request code is not checked.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                sendToService(200004, null); // Search for the front seat's WiFi again
                return;
            }
        }
    }

    /**
     * Stops the service and closes the app after the given delay, so that the quit message can go out first.
     */
    public void quitAppTimerCall(int delayMillis) {
        // Posted on the main looper, so it runs after the delay on the main thread whatever thread
        // calls it. stopService ends the started service, and finishAffinity closes this activity
        // and those below it in its task.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                stopService(new Intent(MainActivity.this, BackSeatService.class));
                finishAffinity();
            }
        }, delayMillis);
    }

    /**
     * Tells the front seat the status of this unit (BackSeatStatus.statusMsg).
     */
    public void pimStatusUpdate() {
        try {
            JSONObject status = new JSONObject();
            // Android's org.json keeps insertion order, so the text begins
            // {"MessageType":3016,"statusMsg":, which DownloadFileTest looks for in the
            // BannerStatus log.
            status.put("MessageType", 3016);
            // If statusMsg is null, org.json's put removes the key instead of storing it, so the
            // front seat then gets MessageType alone.
            status.put("statusMsg", BackSeatStatus.statusMsg);
            sendToService(3016, status.toString());
        } catch (Exception e) {
            String error = "[Exception in MainActivity:pimStatusUpdate] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", error + "\n");
        }
    }

    /**
     * Opens the installer on the APK that DownloadFile saved.
     */
    public void installNewAppVersion() {
        // Must match where DownloadFile saves the file: backseat.apk in the public Downloads
        // folder, whatever version was downloaded.
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "backseat.apk");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // This MIME type is what makes the system offer the package installer for the file.
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
