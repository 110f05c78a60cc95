/*
 * Writes logcat debug messages only while AdGlobals.debugMode is set.
 */
package unnamed;

import android.util.Log;

public final class DebugLog {

    public static void log(String tag, String msg) {
        if (AdGlobals.debugMode) {
            Log.d(tag, msg);
        }
    }
}
