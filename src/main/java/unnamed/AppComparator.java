/*
 * Sorts apps highest first by a chain of keys: featured, average downloads, discount, current
 * price, full price, then rating. Each later key only breaks ties left by the earlier ones.
 */
package unnamed;

import java.util.Comparator;

public final class AppComparator implements Comparator {
	@Override
	public final int compare(final Object o1, final Object o2) {
		final AppInfo app1 = (AppInfo) o1;
		final AppInfo app2 = (AppInfo) o2;
		// Each comparison puts app2 before app1, so larger values and featured apps come first.
		// All six values are computed even when the first one decides.
		final int featuredCompare = Boolean.valueOf(app2.featured).compareTo(app1.featured);
		final int downloadsCompare = getDownloadsAverage(app2).compareTo(getDownloadsAverage(app1));
		final int discountCompare = Float.compare(getPriceDifference(app2), getPriceDifference(app1));
		final int priceCompare = Float.compare(app2.price, app1.price);
		final int fullPriceCompare = Float.compare(app2.fullPrice, app1.fullPrice);
		final int ratingCompare = Float.compare(app2.rating, app1.rating);
		int compare;
		compare = featuredCompare;

		if (compare == 0) {
			compare = downloadsCompare;

			if (compare == 0) {
				compare = discountCompare;

				if (compare == 0) {
					compare = priceCompare;

					if (compare == 0) {
						compare = fullPriceCompare;

						if (compare == 0) {
							compare = ratingCompare;
						}
					}
				}
			}
		}

		return compare;
	}

	/**
	 * Averages the two bounds of a "low - high" range, so "1,000 - 5,000" gives 3000. A range that
	 * does not split into exactly two parts gives 0.
	 */
	private static Long getDownloadsAverage(AppInfo app) {
		final String[] split = app.downloadsRange.split("-");
		long average = 0;
		if (split.length == 2) {
			average = (Long.parseLong(split[0].trim().replace(",", "")) + Long.parseLong(split[1].trim().replace(",", ""))) / 2;
		}

		return average;
	}

	private static float getPriceDifference(final AppInfo app) {
		return app.fullPrice - app.price;
	}
}
