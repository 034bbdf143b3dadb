/*
 * Plays a front seat that sends app download links, with a local HTTP server serving them. It
 * follows the path from a 3010 message through MainActivity's DownloadFile task to the installer
 * intent. Two links fail, one with a 404 and one cut off mid-reply, and must open nothing. The
 * third serves a whole APK, which must be saved byte for byte, have its version stored and open
 * the installer, after which a status update reaches the BannerStatus log.
 */
package ralleren.bsd.backseat.classes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ralleren.bsd.backseat.BackseatApp.await;
import static ralleren.bsd.backseat.BackseatApp.readLog;
import static ralleren.bsd.backseat.BackseatApp.sendFromFrontSeat;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import ralleren.bsd.backseat.BackseatApp;
import ralleren.bsd.backseat.common.AppConstants;
import ralleren.bsd.backseat.common.StaticDeclarations;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class DownloadFileTest {

    /**
     * Bound to loopback on a free port, so the test never depends on a fixed port being open.
     */
    private final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    private BackseatApp app;

    /**
     * Needed because the server field's initializer throws IOException, and a constructor must
     * declare what its field initializers throw.
     */
    public DownloadFileTest() throws Exception {
    }

    @After
    public void stop() {
        app.stop();
        server.stop(0);
    }

    @Test
    public void linkFromTheFrontSeatDownloadsTheApkAndOpensTheInstaller() throws Exception {
        byte[] apk = new byte[400000];
        // A fixed seed gives the same bytes on every run, so any mismatch can be reproduced.
        new Random(7).nextBytes(apk);
        server.createContext("/backseat-app-12.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.createContext("/backseat-app-14.apk", exchange -> {
            // A length of 0 makes HttpServer send a chunked reply, so the client sees data arrive
            // and then the stream break, not a short body of known length.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(apk, 0, 100000);
            exchange.getResponseBody().flush();
            throw new IOException("the network drops"); // the reply ends without its last chunk
        });
        server.start(); // any other path: 404
        // Each message adds the version and .apk, for example …/backseat-app-12.apk.
        String link = "http://127.0.0.1:" + server.getAddress().getPort() + "/backseat-app-";

        app = new BackseatApp();
        // Without a known front seat the service queues nothing the app sends, as
        // BackSeatServiceTest shows, so the later status update needs this.
        AppConstants.ITC_DIM_ADDRESS = InetAddress.getLoopbackAddress();
        for (String failing : new String[] {"13.apk", "14.apk"}) {
            // Cleared before each try, so the wait below sees this attempt's failure and not the
            // previous one's.
            StaticDeclarations.IS_STATUS_UPDATE_CALL_ON_CREATE = false;
            sendFromFrontSeat("{\"MessageType\":3010,\"AckType\":0,\"MsgTag\":1,\"appDownloadLink\":\"" + link + failing + "\"}");
            await(() -> StaticDeclarations.IS_STATUS_UPDATE_CALL_ON_CREATE); // failed
            Thread.sleep(200); // its task ends before the next one starts
        }
        sendFromFrontSeat("{\"MessageType\":3010,\"AckType\":0,\"MsgTag\":2,\"appDownloadLink\":\"" + link + "12.apk\"}");

        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // The installer is the first activity started, so waiting for it means the good download
        // has finished.
        await(() -> application.peekNextStartedActivity() != null);
        File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "backseat.apk");
        Intent installer = application.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(downloaded), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
        // The stored version is 12, taken from the link that succeeded, not 13 or 14 from the
        // failed ones.
        assertEquals("12", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("lastDownloadedAppVersion", null));
        assertNull("the failed downloads opened nothing", application.getNextStartedActivity());

        // The status update follows the download, and its text must include a statusMsg key, so
        // BackSeatStatus.statusMsg holds a value by then.
        await(() -> readLog("BannerStatus").contains("{\"MessageType\":3016,\"statusMsg\":"));
    }
}
