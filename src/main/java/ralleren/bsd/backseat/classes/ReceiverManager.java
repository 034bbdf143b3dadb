/*
 * Each instance wraps one Context and registers or unregisters receivers through it, but the list
 * of registered receivers is static, so every instance shares it. A second register of the same
 * receiver is skipped, and unregistering one that is not in the list does nothing. This avoids the
 * IllegalArgumentException that Context.unregisterReceiver throws for an unknown receiver.
 */
package ralleren.bsd.backseat.classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers each receiver once, and unregisters only the receivers it registered.
 */
public class ReceiverManager {

    private static final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final Context context;

    private ReceiverManager(Context context) {
        this.context = context;
    }

    public static ReceiverManager init(Context context) {
        return new ReceiverManager(context);
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        // ArrayList is not thread-safe, so each check and change, together with its Context call,
        // runs under the list's lock.
        synchronized (receivers) {
            if (!receivers.contains(receiver)) {
                context.registerReceiver(receiver, intentFilter);
                receivers.add(receiver);
            }
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (receivers) {
            if (receivers.remove(receiver)) {
                context.unregisterReceiver(receiver);
            }
        }
    }
}
