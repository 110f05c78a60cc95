package unnamed;

import java.util.ArrayList;

public final class AppListLoader {

	/**
	 * onEmpty means there is nothing to show: no body, an unparsable body, or an empty array.
	 */
	public interface LoadCallback {
		void onLoaded(final ArrayList<AppInfo> appInfoList);
		void onEmpty();
	}
}
