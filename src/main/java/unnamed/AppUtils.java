/*
 * Collects small helpers for the ad code: reading the app version, checking installed packages,
 * hashing text to MD5 hex, saving state in one private preferences file, and sending analytics
 * events. The save and load pairs share keys in that file: "a" for the package set, "r" for the
 * JSON ad records, and "li" and "lr" for the last impression and request times. isIntervalElapsed
 * compares those two times with the current clock.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

import com.google.android.gms.analytics.HitBuilders;
import com.koushikdutta.async.util.Charsets;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppUtils {

    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};


    /**
     * Returns null when the package info can't be read or has no version name; every exception is
     * swallowed.
     */
    static String getAppVersion(@NonNull final Context context) {
        String version = null;
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null) {
                version = packageInfo.versionName;
            }
        } catch (final Exception ignored) {
        }
        return version;
    }

    /**
     * Scans every installed package in turn and needs an exact, case-sensitive name match.
     */
    static boolean isPackageInstalled(@NonNull final Context context, @NonNull final String packageName) {
        boolean installed = false;

        final PackageManager packageManager = context.getPackageManager();
        final List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);

        for (final PackageInfo packageInfo : packageInfoList) {
            if (packageInfo.packageName.equals(packageName)) {
                installed = true;
                break;
            }
        }

        return installed;
    }

    /**
     * Turns each digest byte into two lowercase hex digits, high half first, so a byte 0x3F
     * becomes "3f" and a 16-byte MD5 gives 32 characters. An empty message returns null, because
     * digest rejects empty data.
     */
    static String md5Hex(@NonNull final String message) {
        String md5Hex = null;
        final byte[] digest = digest(message.getBytes(Charsets.UTF_8), "MD5");
        if (digest != null) {
            final int length = digest.length;
            if (length > 0) {
                final char[] str = new char[length << 1];
                for (int i = 0, j = 0; i < length; i += 1) {
                    str[j++] = HEX_DIGITS[(digest[i] >>> 4) & 0x0F];
                    str[j++] = HEX_DIGITS[digest[i] & 0x0F];
                }
                md5Hex = new String(str);
            }
        }
        return md5Hex;
    }

    /**
     * Returns null for null or empty input, and after printing the stack trace when the algorithm
     * is unavailable or hashing fails.
     */
    private static byte[] digest(final byte[] data, final String algorithm) {
        if (data == null || data.length <= 0) {
            return null;
        }
        try {
            final MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(data);
            return md.digest();
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Duplicates collapse in the set and order is not kept, so a later load may return the names
     * in a different order.
     */
    static void saveInstalledPackages(@NonNull final Context context, @NonNull final ArrayList<String> packageNameList) {
        final SharedPreferences prefs = context.getSharedPreferences("TEQNIDEV_prefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        final Set<String> packages = new HashSet<>(packageNameList);
        editor.putStringSet("a", packages);
        editor.apply();
    }

    /**
     * Returns only the names that are still installed. Each saved name triggers a full scan of the
     * installed packages.
     */
    static ArrayList<String> loadInstalledPackages(@NonNull final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("TEQNIDEV_prefs", Context.MODE_PRIVATE);

        final Set<String> packages = prefs.getStringSet("a", new HashSet<String>());

        final ArrayList<String> packageNameList = new ArrayList<>();

        for (final String packageName : packages) {
            if (isPackageInstalled(context, packageName)) {
                packageNameList.add(packageName);
            }
        }

        return packageNameList;
    }

    /**
     * Only the values are written, as one JSON array; loadAdRecords rebuilds the map keys from
     * each record's package name.
     */
    static void saveAdRecords(@NonNull final Context context, @NonNull final HashMap<String, RecentPackage> records) {
        final SharedPreferences prefs = context.getSharedPreferences("TEQNIDEV_prefs", Context.MODE_PRIVATE);

        final JSONArray recordsArray = new JSONArray();
        for (final String key : records.keySet()) {
            final RecentPackage recentPackage = records.get(key);
            recordsArray.put(recentPackage.toJson());
        }

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("r", recordsArray.toString());
        editor.apply();
    }

    static HashMap<String, RecentPackage> loadAdRecords(@NonNull final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("TEQNIDEV_prefs", Context.MODE_PRIVATE);
        // The default is a JSON object, not an array, so with nothing saved the parse below throws
        // and an empty map is returned.
        final String raw = prefs.getString("r", "{}");

        final HashMap<String, RecentPackage> records = new HashMap<>();

        // A parse failure part way through keeps the records already added.
        try {
            final JSONArray recentAppsArray = new JSONArray(raw);
            for (int i = 0; i < recentAppsArray.length(); i++) {
                final JSONObject object = recentAppsArray.optJSONObject(i);
                if (object != null) {
                    final RecentPackage recentPackage = new RecentPackage();
                    // Reads "p" as the package name, "t" as milliseconds since the epoch and "d"
                    // into ttlSeconds. Records that are no longer recent are dropped, and when two
                    // records share a package name the later one wins.
                    recentPackage.packageName = object.optString("p");
                    recentPackage.openedAt = new Date(object.optLong("t"));
                    recentPackage.ttlSeconds = object.optInt("d");

                    if (recentPackage.isRecent()) {
                        records.put(recentPackage.packageName, recentPackage);
                    }
                }
            }
        } catch (final Exception ignored) {
        }

        return records;
    }

    static void saveLastImpressionTime(@NonNull final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("TEQNIDEV_prefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("li", System.currentTimeMillis());
        editor.apply();
    }

    static void saveLastRequestTime(@NonNull final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("TEQNIDEV_prefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("lr", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * True only when both delays have passed. With nothing stored, both times are 0 and both
     * checks pass. For example, an impression saved at time T with impressionDelay 60000 blocks
     * until T + 60000 ms, whatever the request time.
     */
    static boolean isIntervalElapsed(@NonNull final Context context, final long requestDelay, final long impressionDelay) {
        final SharedPreferences prefs = context.getSharedPreferences("TEQNIDEV_prefs", Context.MODE_PRIVATE);

        final long lastImpressionTime = prefs.getLong("li", 0);
        final long lastRequestTime = prefs.getLong("lr", 0);

        final boolean impressionElapsed = (lastImpressionTime + impressionDelay) <= System.currentTimeMillis();
        final boolean requestElapsed = (lastRequestTime + requestDelay) <= System.currentTimeMillis();

        return impressionElapsed && requestElapsed;
    }

    /**
     * Sends nothing while offline or in debug mode. Without an AppConfig the event carries only a
     * category; with one, the package name becomes the action and the placement the label.
     */
    private static void sendEvent(@NonNull final Context context, @NonNull final String category, AppConfig appConfig) {
        boolean connected = false;

        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            final NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
            connected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }

        if (connected && !AdGlobals.debugMode) {
            final HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            eventBuilder.setCategory(category);

            if (appConfig != null) {
                eventBuilder.setAction(appConfig.packageName);
                eventBuilder.setLabel(appConfig.placement);
            }

            final Map<String, String> event = eventBuilder.build();

            // Send event
            AdGlobals.getTracker(context).send(event);
        }
    }

    static void sendRequestEvent(@NonNull final Context context) {
        sendEvent(context, "Request", null);
    }

    static void sendFillEvent(@NonNull final Context context, @NonNull final AppConfig appConfig) {
        sendEvent(context, "Fill", appConfig);
    }

    static void sendImpressionEvent(@NonNull final Context context, @NonNull final AppConfig appConfig) {
        sendEvent(context, "Impression", appConfig);
    }

    static void sendClickEvent(@NonNull final Context context, @NonNull final AppConfig appConfig) {
        sendEvent(context, "Click", appConfig);
    }
}
