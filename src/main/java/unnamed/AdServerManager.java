/*
 * Fetches the app's ad configuration from the server and hands it to one AdDataListener. The raw
 * reply is cached in the "pub" preferences file along with the time it was saved. fetchConfig
 * serves the cached copy while it is under 36 hours old and parses to a data object. Otherwise it
 * POSTs the app's package name and passes the reply through handleResponse, which caches it,
 * parses it and notifies the listener. parseKeywordBids is a separate static helper that turns
 * such a data object into keyword prices.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdServerManager {
    private final String tag = "Ads_AdServerManager";
    private AdDataListener listener;

    public AdServerManager(AdDataListener listener) {
        DebugLog.log(tag, "AdServerManager: ");
        this.listener = listener;
    }

    /**
     * With reload true the network is never touched, and whatever is cached, stale or missing,
     * goes to the listener. The request callback uses this as its fallback after a failure.
     */
    public final void fetchConfig(final Context context, boolean reload) {

        SharedPreferences prefs = context.getSharedPreferences("pub",
                Context.MODE_PRIVATE);
        String pub = prefs.getString("pub", null);
        long time = prefs.getLong("time", 0);
        // Age of the cache in milliseconds. With no saved time it is the whole epoch time, so the
        // cache counts as expired.
        long dif = (System.currentTimeMillis() - time);

        // A cached reply with no "data" object gives null here, which forces a fetch just as an
        // empty or stale cache does.
        JSONObject data = readData(pub);

        // After a failed request the cached data is used instead of asking the server again
        if (!reload && (TextUtils.isEmpty(pub) || dif > 36 * 3600000 || data == null)) {
            DebugLog.log(tag, "getDataFromServer: ");
            Ion.with(context).load("POST", AdGlobals.serverUrl() + "/pub_manager/config")
                    .setBodyParameter("package",
                            context.getPackageName()).asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            if (e != null || TextUtils.isEmpty(result)) {
                                DebugLog.log(tag,
                                        "getDataFromServer: onCompleted: Error");
                                // Passing true stops this from looping. The listener gets the old
                                // cached data, or null if there is none.
                                fetchConfig(context, true);
                            } else {
                                DebugLog.log(tag,
                                        "getDataFromServer: onCompleted: Success");
                                handleResponse(context, result);
                            }
                        }
                    });
        } else {
            notifyListener(data);
        }
    }

    /**
     * The raw string is cached before it is parsed, so a reply without a "data" object is still
     * stored. The next fetchConfig then sees null data and asks the server again.
     */
    final void handleResponse(Context context, String result) {
        DebugLog.log(tag, "handleResponse: ");
        // Caching response
        saveRequest(context, result);

        // Parse Data
        JSONObject data = readData(result);

        // Notify
        notifyListener(data);
    }

    /**
     * Returns the reply's "data" object. It returns null when that key is absent or not an object,
     * or when the string fails to parse.
     */
    final static JSONObject readData(String result) {
        DebugLog.log("Ads_AdServerManager", "readData: ");
        JSONObject data = null;
        try {
            JSONObject json = new JSONObject(result);
            data = json.optJSONObject("data");
        } catch (Exception e) {

        }
        return data;
    }

    final void saveRequest(Context context, String result) {
        DebugLog.log(tag, "saveRequest: ");
        SharedPreferences.Editor prefsEdit = context.getSharedPreferences("pub",
                Context.MODE_PRIVATE).edit();
        prefsEdit.putString("pub", result);
        prefsEdit.putLong("time", System.currentTimeMillis());
        prefsEdit.apply();
    }

    final void notifyListener(JSONObject data) {
        if (listener != null) {
            listener.onDataReceived(data);
        }
    }

    /**
     * The data object must not be null. Entries with an empty "kn" or a missing or non-numeric
     * "kp" are skipped, and a repeated keyword keeps its last price. Example:
     * [{"kn":"shoes","kp":0.5},{"kn":"","kp":1}] gives {shoes=0.5}.
     */
    public static Map<String, Double> parseKeywordBids(JSONObject data) {
        Map<String, Double> keywords = new HashMap<>();

        // Parse keyword bids
        JSONArray keywordBids = data.optJSONArray("kl");
        if (keywordBids != null) {
            for (int i = 0; i < keywordBids.length(); i++) {

                JSONObject obj = keywordBids.optJSONObject(i);
                if (obj != null) {
                    String key = obj.optString("kn");
                    // 9876 is the sentinel that marks a missing price, tested on the next line.
                    double val = obj.optDouble("kp", 9876);
                    if (!TextUtils.isEmpty(key) && val != 9876) {
                        keywords.put(key, val);
                    }
                }

            }
        }
        return keywords;
    }
}
