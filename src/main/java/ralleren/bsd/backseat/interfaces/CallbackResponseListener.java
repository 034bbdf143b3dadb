/*
 * Receives each JSON message the service gets from the front seat.
 */
package ralleren.bsd.backseat.interfaces;

import org.json.JSONObject;

public interface CallbackResponseListener {

    void callbackResponseReceived(int messageType, JSONObject jsonObject, int status);
}
