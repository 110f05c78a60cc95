/*
 * Holds one app listing as read from the server, and is serializable so it can be passed whole.
 * AppListLoader fills the package-private fields, and AppComparator and PaidAppAdapter read them.
 */
package unnamed;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public final class AppInfo implements Serializable {
	public String packageName;
	public String iconUrl;
	String developerUrl;
	public String title;
	public String longDescription;
	public String shortDescription;
	public String category;
	public String developer;
	String url;
	public ArrayList<String> screenshots = new ArrayList<>();
	public float rating;
	public float fullPrice;
	public float price;

	int ratingCount;
    /**
     * Text of the form "low - high" with comma-grouped thousands, parsed by AppComparator,
     * PaidAppAdapter and getFormattedDownloads.
     */
    String downloadsRange;
    boolean featured;
    ArrayList<String> versionChanges = new ArrayList<>();
    String categoryUrl;
    ArrayList<String> similarApps = new ArrayList<>();

	/**
	 * Formats each bound of the range. For example, "1,000 - 5,000" becomes "1K - 5K". An empty
	 * range stays empty.
	 */
	public final String getFormattedDownloads() {
		if (TextUtils.isEmpty(this.downloadsRange)) {
			return "";
		}
		final String[] downloadsArray = this.downloadsRange.split("-");
		for (int i = 0; i < downloadsArray.length; i++) {
			downloadsArray[i] = PlayStore.formatCount(Long.parseLong(downloadsArray[i].replace(",", "").trim()));
		}

		return TextUtils.join(" - ", downloadsArray);
	}
}
