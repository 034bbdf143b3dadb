package ralleren.bsd.backseat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Starts the app, Robolectric standing in for Android, and runs it for -Dbackseat.seconds (60):
 * mvn -B test -Dtest=BackseatStart -Dbackseat.seconds=300 [-Dbackseat.vehicleNo=TX-12]
 * Its service listens on UDP port 4442; the app's log lines go to the console.
 */
@RunWith(RobolectricTestRunner.class)
public class BackseatStart {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("vehicleNo", System.getProperty("backseat.vehicleNo", "")).commit();
        BackseatApp app = new BackseatApp();
        long end = System.currentTimeMillis() + 1000 * Long.getLong("backseat.seconds", 60);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        app.stop();
    }
}
