/*
 * Fetches the list of discounted apps from the server as text, parses the JSON array into AppInfo
 * objects and hands them to a LoadCallback. When there is nothing usable it calls onEmpty instead.
 * It also stores in the default shared preferences whether the server flagged the list with
 * "location". Work starts in load and finishes asynchronously in ResponseCallback.onCompleted.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppListLoader {

	/**
	 * One of the two methods is called for each completed request.
	 */
	public interface LoadCallback {
		void onLoaded(final ArrayList<AppInfo> appInfoList);
		void onEmpty();
	}

	/**
	 * Asks the server for the discounted apps; ResponseCallback hands the answer to the callback.
	 */
	public static void load(final Context context, final LoadCallback callback) {
		Ion.with(context).load(AdGlobals.serverUrl() + "/paid_apps").asString().setCallback(new ResponseCallback(callback, context));
	}

	public static final class ResponseCallback implements FutureCallback {
		final AppListLoader.LoadCallback callback;
		final Context context;

		public ResponseCallback(final AppListLoader.LoadCallback callback, final Context context) {
			this.callback = callback;
			this.context = context;
		}

		/**
		 * The exception argument is not read, and only the text result decides the outcome. Null
		 * or empty text leads to onEmpty without touching preferences.
		 */
		@Override
		public final void onCompleted(final Exception e, final Object result) {
			final String receivedMessage = (String) result;

			if (!TextUtils.isEmpty(receivedMessage)) {
				JSONArray jsonArray = null;
				try {
					jsonArray = new JSONArray(receivedMessage);
				} catch (final JSONException e2) {
					e2.printStackTrace();
				}

				boolean hasLocations = false;

				if (jsonArray != null && jsonArray.length() > 0) {
					final ArrayList<AppInfo> appInfoList = new ArrayList<>();

					AppInfo appInfo;
					JSONArray similarApps;
					JSONArray versionChanges;
					JSONArray urlArray;

					for (int i = 0; i < jsonArray.length(); i++) {
						appInfo = new AppInfo();
						final JSONObject object = jsonArray.optJSONObject(i);
						// Overwritten on every item, so the flag saved afterwards comes from the
						// last item in the array.
						hasLocations = object.optBoolean("location", false);
						appInfo.category = object.optString("category_name");
						appInfo.categoryUrl = object.optString("category_url");
						appInfo.developer = object.optString("developer_name");
						appInfo.developerUrl = object.optString("developer_url");
						appInfo.downloadsRange = object.optString("downloads");
						appInfo.featured = object.optBoolean("featured", false);
						// optDouble without a default gives NaN when the key is absent, so a
						// missing price or rating becomes NaN here.
						appInfo.fullPrice = (float) object.optDouble("full_price");
						appInfo.iconUrl = object.optString("icon");
						appInfo.longDescription = object.optString("long_description");
						appInfo.packageName = object.optString("package");
						appInfo.price = (float) object.optDouble("price");
						appInfo.rating = (float) object.optDouble("rating");
						appInfo.ratingCount = object.optInt("rating_count");

						urlArray = object.optJSONArray("screenshots");
						// Screenshots
						if (urlArray != null) {
							for (int j = 0; j < urlArray.length(); j++) {
								final String screenshot = urlArray.optString(j);
								appInfo.screenshots.add(screenshot);
							}
						}

						appInfo.shortDescription = object.optString("short_description");

						similarApps = object.optJSONArray("similar_apps");
						if (similarApps != null) {
							for (int j = 0; j < similarApps.length(); j++) {
								final String similarApp = similarApps.optString(j);
								appInfo.similarApps.add(similarApp);
							}
						}

						appInfo.title = object.optString("title");
						appInfo.url = object.optString("url");

						versionChanges = object.optJSONArray("version_changes");
						// Change log
						if (versionChanges != null) {
							for (int j = 0; j < versionChanges.length(); j++) {
								final String changeLog = versionChanges.optString(j);
								appInfo.versionChanges.add(changeLog);
							}
						}

						appInfoList.add(appInfo);
					}
					callback.onLoaded(appInfoList);

				} else {
					callback.onEmpty();
				}

				// Written after the callback has run, for both a filled array and an empty one.
				final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				sharedPreferences.edit().putBoolean("location", hasLocations).apply();

			} else {
				callback.onEmpty();
			}
		}
	}
}
