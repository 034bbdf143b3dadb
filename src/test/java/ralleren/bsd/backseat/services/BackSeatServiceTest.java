/*
 * Tests the service's UDP link to the front seat. It covers the handshake, acks, handing messages
 * to listeners, the outgoing queue BackSeatService.msg_list keyed by message tag, the quit
 * message, the timeout of a silent front seat, and the cleanup on destroy. Each test starts the
 * app as vehicle TX-12 and stops it afterwards. Traffic comes in through
 * BackseatApp.sendFromFrontSeat. What goes out is read from msg_list, after networkDown keeps
 * anything from being sent.
 */
package ralleren.bsd.backseat.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ralleren.bsd.backseat.BackseatApp.await;
import static ralleren.bsd.backseat.BackseatApp.sendFromFrontSeat;
import static ralleren.bsd.backseat.BackseatApp.threadRunning;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import ralleren.bsd.backseat.BackseatApp;
import ralleren.bsd.backseat.common.AppConstants;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.interfaces.CallbackResponseListener;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The link to the front seat. Here the service's socket takes port 4442 on every local address, so
 * what it sends to a front seat on this machine comes back to itself: the tests read what it queued
 * (with the network down, so that nothing is sent) and play the front seat from another port.
 */
@RunWith(RobolectricTestRunner.class)
public class BackSeatServiceTest {

    private static final InetAddress FRONT_SEAT = InetAddress.getLoopbackAddress();
    /**
     * Left open at the end so each test can add fields and close the brace; its vehicle number
     * matches the one stored before each start.
     */
    private static final String HANDSHAKE = "{\"MessageType\":100,\"ipAddress\":\"127.0.0.1\",\"vehicleNumber\":\"TX-12\"";

    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private final List<JSONObject> heard = new CopyOnWriteArrayList<>();
    /**
     * Keeps only the JSON; type and status are ignored.
     */
    private final CallbackResponseListener listener = (messageType, jsonObject, status) -> heard.add(jsonObject);
    private BackseatApp app;

    @Before
    public void startApp() throws Exception {
        // Written synchronously before the app starts, so the service answers as vehicle TX-12.
        preferences.edit().putString("vehicleNo", "TX-12").commit();
        app = new BackseatApp();
    }

    @After
    public void stopApp() {
        app.stop();
    }

    /**
     * Takes the network down, so that the sender keeps what is queued; the sender then forgets the front seat.
     */
    private void networkDown() throws InterruptedException {
        // The service creates the ConnectivityManager it watches, and it must exist before its
        // network can be taken down.
        await(() -> StaticDeclarations.connectivityManager != null);
        // Set first so the sender clearing it shows that the down state was noticed.
        AppConstants.ITC_DIM_ADDRESS = FRONT_SEAT;
        shadowOf(StaticDeclarations.connectivityManager).setActiveNetworkInfo(null);
        await(() -> AppConstants.ITC_DIM_ADDRESS == null);
    }

    private void toService(int what, Object obj) throws Exception {
        // Goes straight to the service's Messenger, as MainActivity.sendToService does.
        app.service().serviceMessenger.send(Message.obtain(null, what, obj));
        // Running the main looper lets the service's handler act on the message before the test
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject queued(Long key) throws Exception {
        DatagramPacket packet = BackSeatService.msg_list.get(key);
        assertEquals(FRONT_SEAT, packet.getAddress());
        assertEquals(4442, packet.getPort());
        // The last byte is the end marker that follows every JSON text, as in sendFromFrontSeat,
        // so it is cut off before parsing.
        return new JSONObject(new String(packet.getData(), 0, packet.getLength() - 1));
    }

    @Test
    public void handshakeFromItsVehicleMakesTheFrontSeatKnownAndIsAnswered() throws Exception {
        networkDown();
        sendFromFrontSeat(HANDSHAKE + ",\"DIM_IMEI\":\"356938\",\"driverID\":\"D7\",\"vehicleAffiliate\":\"A1\","
                + "\"currentLatitude\":59.91,\"currentLongitude\":10.75,\"deviceLocation\":\"Oslo S\"}");
        // The reply to a handshake is queued under the key Long.MIN_VALUE + 1.
        await(() -> BackSeatService.msg_list.containsKey(Long.MIN_VALUE + 1));

        JSONObject reply = queued(Long.MIN_VALUE + 1);
        assertEquals(100, reply.getInt("MessageType"));
        assertEquals("TX-12", reply.getString("vehicleNumber"));
        // The reply carries this device's own address, or no ipAddress when getWifiApIpAddress
        // finds none.
        assertEquals(StaticFunctions.getWifiApIpAddress(), reply.optString("ipAddress", null));
        // After the handshake the front seat is known, and its address is saved as text under
        // serverAddress.
        assertEquals(FRONT_SEAT, AppConstants.ITC_DIM_ADDRESS);
        assertEquals("127.0.0.1", preferences.getString("serverAddress", null));
        assertTrue(StaticDeclarations.IS_DIM_APP_RUNNING);
        // DIM_IMEI, driverID and vehicleAffiliate are saved as deviceID, driverID and affiliateID.
        assertEquals("356938", preferences.getString("deviceID", null));
        assertEquals("D7", preferences.getString("driverID", null));
        assertEquals("A1", preferences.getString("affiliateID", null));
        // The location fields go to the activity: deviceLocation to currentAddress and the
        // coordinates to currentLocation.
        assertEquals("Oslo S", app.activity().currentAddress);
        assertEquals(10.75, app.activity().currentLocation.getLongitude(), 0);

        // Another vehicle's front seat, or one that names none, changes nothing and gets no reply
        BackSeatService.msg_list.clear();
        // TX-99 is not this vehicle.
        sendFromFrontSeat("{\"MessageType\":100,\"ipAddress\":\"127.0.0.2\",\"vehicleNumber\":\"TX-99\",\"DIM_IMEI\":\"1\"}");
        // This one names no vehicle at all.
        sendFromFrontSeat("{\"MessageType\":100,\"ipAddress\":\"127.0.0.2\",\"DIM_IMEI\":\"1\"}");
        sendFromFrontSeat("{\"MessageType\":3005,\"AckType\":0,\"MsgTag\":5}"); // read after them
        // Datagrams on loopback arrive in order, so by the time the ack for tag 5 is queued both
        // handshakes have been read.
        await(() -> !BackSeatService.msg_list.isEmpty());
        // The only thing queued is that ack, with AckType 2, so neither handshake got a reply.
        assertEquals(2, queued(Collections.min(BackSeatService.msg_list.keySet())).getInt("AckType"));
        assertEquals(1, BackSeatService.msg_list.size());
        assertEquals(FRONT_SEAT, AppConstants.ITC_DIM_ADDRESS);
        // The IMEI stays that of the first front seat and is not replaced by 1.
        assertEquals("356938", StaticDeclarations.DIM_IMEI);

        // With no activity, as after a restart of the service alone, it is answered all the same
        StaticDeclarations.GLOBAL_CONTEXT = null;
        BackSeatService.msg_list.clear();
        // Only the affiliate is added, to show the handshake was handled without the activity.
        sendFromFrontSeat(HANDSHAKE + ",\"vehicleAffiliate\":\"A2\"}");
        await(() -> BackSeatService.msg_list.containsKey(Long.MIN_VALUE + 1));
        assertEquals("A2", preferences.getString("affiliateID", null));
    }

    @Test
    public void messageFromTheFrontSeatIsAckedAndHandedToTheRegisteredListeners() throws Exception {
        // networkDown leaves no front seat known, so one is set again for the ack to go to.
        networkDown();
        AppConstants.ITC_DIM_ADDRESS = FRONT_SEAT;
        // what 200002 registers the listener carried in obj.
        toService(200002, listener);
        sendFromFrontSeat("{\"MessageType\":3010,\"AckType\":0,\"MsgTag\":41,\"fare\":\"120\"}");
        await(() -> !heard.isEmpty());
        assertEquals("120", heard.get(0).getString("fare"));
        JSONObject ack = queued(Collections.min(BackSeatService.msg_list.keySet()));
        assertEquals(2, ack.getInt("AckType"));
        assertEquals(41, ack.getLong("MsgTag"));
        // MainActivity did not get the message, since it would have stored it as tripData.
        assertNull(StaticDeclarations.tripData);

        // With no listener left, MainActivity takes it
        toService(200003, listener);
        // Sent after what 200003 removed the listener, so this message goes to the activity, which
        // stores it.
        sendFromFrontSeat("{\"MessageType\":3011,\"AckType\":0,\"MsgTag\":42}");
        await(() -> StaticDeclarations.tripData != null);
        assertEquals(42, StaticDeclarations.tripData.getLong("MsgTag"));
        // The removed listener heard nothing more.
        assertEquals(1, heard.size());
    }

    @Test
    public void messageToTheFrontSeatIsQueuedUntilItsAckComes() throws Exception {
        networkDown();
        // networkDown left no front seat known.
        toService(3001, "{\"MessageType\":3001}");
        assertTrue("no front seat known: nothing queued", BackSeatService.msg_list.isEmpty());

        AppConstants.ITC_DIM_ADDRESS = FRONT_SEAT;
        toService(3001, "{\"MessageType\":3001,\"fare\":\"120\"}");
        // Only one message is queued, so the first key is its tag.
        long tag = BackSeatService.msg_list.keySet().iterator().next();
        JSONObject message = queued(tag);
        // The service adds AckType 0, the tag as MsgTag and this vehicle's number, and keeps the
        // caller's fields.
        assertEquals(0, message.getInt("AckType"));
        assertEquals(tag, message.getLong("MsgTag"));
        assertEquals("TX-12", message.getString("vehicleNumber"));
        assertEquals("120", message.getString("fare"));

        // An ack for another tag is sent first; the queue empties once the matching tag arrives.
        sendFromFrontSeat("{\"MessageType\":3001,\"AckType\":2,\"MsgTag\":" + (tag + 1) + "}");
        sendFromFrontSeat("{\"MessageType\":3001,\"AckType\":2,\"MsgTag\":" + tag + "}");
        await(() -> BackSeatService.msg_list.isEmpty());

        // With the network up it goes out: the front seat here is the service itself, which acks it
        toService(200002, listener);
        // With a connected network the sender sends to the loopback front seat, which is the
        // service's own port. The service receives its own message, hands it to the listener and
        // acks it, and that ack empties the queue.
        shadowOf(StaticDeclarations.connectivityManager).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED));
        toService(3002, "{\"MessageType\":3002}");
        await(() -> !heard.isEmpty() && BackSeatService.msg_list.isEmpty());
        assertEquals(3002, heard.get(0).getInt("MessageType"));
    }

    @Test
    public void quitGoesFirstThenTheAppCloses() throws Exception {
        networkDown();
        AppConstants.ITC_DIM_ADDRESS = FRONT_SEAT;
        // A 3001 is queued ahead of the quit.
        toService(3001, "{\"MessageType\":3001}");
        toService(3009, "{\"MessageType\":3009}");
        // The quit has the smallest key, so it goes ahead of the 3001 that was queued before it.
        assertEquals(3009, queued(Collections.min(BackSeatService.msg_list.keySet())).getInt("MessageType"));
        // The app does not close at once, which leaves time for the quit to go out.
        assertFalse(app.activity().isFinishing());

        // 700 ms of main-looper time runs the delayed close: the service is stopped and the
        // activity is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(BackSeatService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(app.activity().isFinishing());
    }

    @Test
    public void frontSeatSilentFor25SecondsIsGoneAndWifiGoesOff() throws Exception {
        networkDown();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Turned on so that switching it off can be seen.
        wifi.setWifiEnabled(true);
        sendFromFrontSeat(HANDSHAKE + "}");
        await(() -> StaticDeclarations.IS_DIM_APP_RUNNING && BackSeatService.msg_list.containsKey(Long.MIN_VALUE + 1));
        // A second handshake 5 s later restarts the count of silence.
        Thread.sleep(5000);
        BackSeatService.msg_list.clear();
        sendFromFrontSeat(HANDSHAKE + "}");
        await(() -> BackSeatService.msg_list.containsKey(Long.MIN_VALUE + 1));

        Thread.sleep(22000); // 27 s after the first handshake, 22 s after the last
        // 22 s of silence is under 25, so the front seat still counts as present; the count runs
        // from the last handshake, not the first.
        assertTrue(StaticDeclarations.IS_DIM_APP_RUNNING);
        // Within await's 10 s the silence passes 25 s and the front seat is dropped.
        await(() -> !StaticDeclarations.IS_DIM_APP_RUNNING);
        // Dropping the front seat also turns WiFi off.
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void destroyingTheServiceEmptiesTheQueueEndsItsThreadsAndFreesThePort() throws Exception {
        networkDown();
        AppConstants.ITC_DIM_ADDRESS = FRONT_SEAT;
        toService(3001, "{\"MessageType\":3001}");
        // Destroyed while one message is still queued.
        app.serviceController.destroy();

        // The queue is a static map, so destroying the service must empty it.
        assertTrue(BackSeatService.msg_list.isEmpty());
        // Both the receiving thread and the sending thread end.
        await(() -> !threadRunning("Receiver_Backseat") && !threadRunning("msg_sender_thread"));
        // Binding the port succeeds only once the service's socket is closed.
        new DatagramSocket(4442).close();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) { // no WiFi search ran: nothing to unregister
            assertFalse(item.msg, item.msg.contains("Exception in BackSeatService:onDestroy"));
        }
    }
}
