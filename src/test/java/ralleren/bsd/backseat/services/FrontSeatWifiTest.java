/*
 * Checks, under Robolectric, how the app joins the front-seat Wi-Fi whose name and password are
 * stored in the default shared preferences. Each test stores those settings and starts a new app.
 * It waits until a scan-results receiver is registered, then gives the shadow WifiManager two scan
 * results, only one of which matches. Tests broadcast an intent and drain the main looper, then
 * read the shadow WifiManager, the permission requests or the static wifi lock; stopApp ends each
 * app afterwards.
 */
package ralleren.bsd.backseat.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ralleren.bsd.backseat.BackseatApp.await;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import ralleren.bsd.backseat.BackseatApp;
import ralleren.bsd.backseat.common.StaticDeclarations;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrontSeatWifiTest {

    private static final Intent SCAN_RESULTS = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

    private final Application application = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
    private BackseatApp app;

    @Before
    public void startAppWithFrontSeatWifiSet() throws Exception {
        // commit() writes synchronously, so the settings exist before the app is constructed and
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putString("wifiName", "TaxiNet").putString("wifiPassword", "s3cret").commit();
        app = new BackseatApp();
        // Broadcasts sent before the receiver is registered would be lost, so setup blocks until
        // it exists.
        await(() -> shadowOf(application).hasReceiverForIntent(SCAN_RESULTS));
        shadowOf(wifi).setScanResults(Arrays.asList(scanResult("Other"), scanResult("TaxiNet")));
    }

    @After
    public void stopApp() {
        app.stop();
    }

    private static ScanResult scanResult(String ssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        return result;
    }

    private void scanResultsArrive() throws InterruptedException {
        application.sendBroadcast(SCAN_RESULTS);
        // Idling the main looper delivers the broadcast to the app's receivers before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void joinsTheNetworkNamedInTheSettings() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        scanResultsArrive();

        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        assertEquals(1, networks.size());
        // WifiConfiguration holds SSID and pre-shared key wrapped in double quotes, so the stored
        // plain values appear quoted.
        assertEquals("\"TaxiNet\"", networks.get(0).SSID);
        assertEquals("\"s3cret\"", networks.get(0).preSharedKey);
        // The last enabled network is a pair whose first element is the network id, which must
        // equal the id of the only added configuration.
        assertEquals(networks.get(0).networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
    }

    @Test
    public void withoutLocationItAsksAndSearchesAgainOnceGranted() throws Exception {
        scanResultsArrive();
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity()).getLastRequestedPermission();
        // Without fine location the scan only produces a request for coarse and fine location, and
        // no network is added.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        assertTrue(wifi.getConfiguredNetworks().isEmpty());

        // Turning Wi-Fi off first means the await below only passes if the permission result
        // switches Wi-Fi back on.
        wifi.setWifiEnabled(false);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Only coarse is granted here, so a connection after this shows that coarse location alone
        // is enough for the second search.
        app.activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        await(wifi::isWifiEnabled);
        scanResultsArrive();
        assertEquals("\"TaxiNet\"", wifi.getConfiguredNetworks().get(0).SSID);
        // A second search that added another receiver would make this count 2.
        assertEquals("searched twice, registered once", 1, shadowOf(application).getReceiversForIntent(SCAN_RESULTS).size());
    }

    @Test
    public void connectedToTheNetworkTakesTheWifiLock() throws Exception {
        assertNull(StaticDeclarations.wifiLock);
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED);
        // Extra info carries the quoted SSID, matching the configured name "TaxiNet".
        networkInfo.setExtraInfo("\"TaxiNet\"");
        application.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo));
        // The lock may be set after the broadcast is handled, so the test polls for it instead of
        // reading it at once.
        await(() -> StaticDeclarations.wifiLock != null);
        assertTrue(StaticDeclarations.wifiLock.isHeld());
    }
}
