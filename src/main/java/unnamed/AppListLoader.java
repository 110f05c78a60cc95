package unnamed;

import android.content.Context;

import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

public final class AppListLoader {

	/**
	 * onEmpty means there is nothing to show: no body, an unparsable body, or an empty array.
	 */
	public interface LoadCallback {
		void onLoaded(final ArrayList<AppInfo> appInfoList);
		void onEmpty();
	}

	/**
	 * Asks the server for the discounted apps; AppListLoader$1 hands the answer to the callback.
	 */
	public static void load(final Context context, final LoadCallback callback) {
		Ion.with(context).load(AdGlobals.serverUrl() + "/paid_apps").asString().setCallback(new AppListLoader$1(callback, context));
	}
}
