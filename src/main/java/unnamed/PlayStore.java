/*
 * Store helpers that open an app's page, check whether a package is installed, and shorten large
 * counts with K, M, G or T suffixes. openInPlayStore also asks the app's AdManager to show a
 * fallback random ad, and sends an analytics event once the page opens.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.google.android.gms.analytics.HitBuilders;
import com.teqnidev.freeappdiscounts.components.FreeAppDiscountsApp;

import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public final class PlayStore {
	/**
	 * Each key is the power of 1000 that its suffix stands for; floorEntry picks the largest key
	 * not above the value.
	 */
	private static final NavigableMap<Long, String> SUFFIXES = new TreeMap<>();

	static {
		SUFFIXES.put(1_000L, "K");
		SUFFIXES.put(1_000_000L, "M");
		SUFFIXES.put(1_000_000_000L, "G");
		SUFFIXES.put(1_000_000_000_000L, "T");
	}


	/**
	 * Tries the market scheme first and, on failure, retries once with the web URL; a second
	 * failure returns without the analytics event. The ad request runs at the start of each pass,
	 * so a retry asks for an ad twice.
	 */
	public static void openInPlayStore(@NonNull final Context context, @NonNull final String packageName) {
		boolean useMarket = true;

		while (true)
        {
            FreeAppDiscountsApp.getAdManager(context).showAd(RewardState.FALLBACK_RANDOM);

            final Intent intent = new Intent(Intent.ACTION_VIEW);
            if (useMarket) {
                final String link = "market://details?id=" + packageName;

                intent.setData(Uri.parse(link));
            } else {
                final String link = "https://play.google.com/store/apps/details?id=" + packageName;
                intent.setData(Uri.parse(link));
            }

            try {
                context.startActivity(intent);
            } catch (final Exception e) {
                if (useMarket) {
                    useMarket = false;
                    continue;
                }
                return;
            }

            FreeAppDiscountsApp.getTracker(context).send(new HitBuilders.EventBuilder()
                    .setCategory("Google Play")
                    .setAction("Open")
                    .setLabel(packageName)
                    .build());

            break;
        }
	}

	/**
	 * getPackageInfo throws when the package is absent, which ends in false. Otherwise the
	 * installed list is also scanned with a case-insensitive match.
	 */
	public static boolean isInstalled(@NonNull final Context context, @NonNull final String packageName) {
		boolean isInstalled = false;

		final PackageManager packageManager = context.getPackageManager();

		try {
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

			final List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);

			for (final PackageInfo packageInfo : packageInfoList) {
				if (packageInfo.packageName.equalsIgnoreCase(packageName)) {
					isInstalled = true;
					break;
				}
			}
		} catch (final Exception ignored) {
		}

		return isInstalled;
	}

	public static String formatCount(long value) {
		//Long.MIN_VALUE == -Long.MIN_VALUE so we need an adjustment here
		if (value == Long.MIN_VALUE) return formatCount(Long.MIN_VALUE + 1);
		if (value < 0) return "-" + formatCount(-value);
		if (value < 1000) return Long.toString(value); //deal with easy case

		final Map.Entry<Long, String> e = SUFFIXES.floorEntry(value);
		final Long divideBy = e.getKey();
		final String suffix = e.getValue();

		// For 1500 the key is 1000 with "K", truncated is 15, and its tenth is not whole, so the
		// result is "1.5K". 5000 gives 50 and "5K". 123456 gives 1234, which is 100 or more, so
		// "123K".
		final long truncated = value / (divideBy / 10); //the number part of the output times 10
		final boolean hasDecimal = (truncated < 100) && (((truncated / 10.0) != (truncated / 10)));

		return hasDecimal ? (truncated / 10.0) + suffix : (truncated / 10) + suffix;
	}
}
