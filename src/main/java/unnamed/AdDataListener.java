/*
 * Receives the ad server's parsed configuration object, which can be null.
 */
package unnamed;

import org.json.JSONObject;

public interface AdDataListener {
    void onDataReceived(JSONObject data);
}
