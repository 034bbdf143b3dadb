/*
 * Starts the whole app once and checks what the start leaves behind: the activity in
 * GLOBAL_CONTEXT, the service running and bound exactly once, and UDP port 4442 taken.
 */
package ralleren.bsd.backseat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.services.BackSeatService;

import java.net.BindException;
import java.net.DatagramSocket;

@RunWith(RobolectricTestRunner.class)
public class BackseatAppTest {

    @Test
    public void startsTheServiceThatListensOnUdp4442() throws Exception {
        BackseatApp app = new BackseatApp();
        try {
            assertSame(app.activity(), StaticDeclarations.GLOBAL_CONTEXT);
            assertTrue(BackSeatService.serviceRunning);
            assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
            // Binding the port a second time must fail, which shows the service's socket holds it.
            assertThrows(BindException.class, () -> new DatagramSocket(4442));
        } finally {
            // Stopping in finally frees port 4442 even when an assert fails, so later tests can
            // start the app again.
            app.stop();
        }
    }
}
