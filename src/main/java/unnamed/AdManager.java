package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;

public final class AdManager {
	private final String TAG = "Ads_AdManager";

	public InterstitialManager fallbackManager;

	public AdMobManager adMobManager;

    public String requestDelay;
    public String useVideoAds;
    public String videoProbability;
    public String useRewardedAds;
    public String rewardedProbability;

    public String[] names;

    public final static class Holder {
		public AdManager manager = new AdManager();
	}


	private AdManager() {

	}

	/**
	 * Passes the context to whichever managers currently exist.
	 */
	public final void setContext(@NonNull final Context context) {
		if (this.adMobManager != null) this.adMobManager.context = context;

		if (this.fallbackManager != null) this.fallbackManager.setContext(context);
	}

	/**
	 * A slot under the same name replaces the earlier one. Banners load only after the slot is
	 * registered.
	 */
	public final void addBanner(@NonNull final String name, @NonNull final AdSize adSize, @NonNull final ViewGroup parent) {
		if (this.adMobManager != null) {
			final AdMobManager manager = this.adMobManager;
			DebugLog.log("Ads_AdMobManager", "addBanner: [" + adSize + "]");
			final AdMobManager.BannerSlot slot = manager.new BannerSlot((byte) 0);
			slot.name = name;
			slot.adSize = adSize;
			slot.parent = parent;
			slot.adView = null;
			manager.banners.put(name, slot);
			manager.loadBanners();
		}
	}

	/**
	 * rewardState is 1-based. A value outside 1 to the number of RewardState values throws, and
	 * unmapped slots fall to default.
	 */
	public final void showAd(final int rewardState) {
		switch (AdManager$2.STATE_MAP[rewardState - 1]) {
			case 1: // RewardState.INTERSTITIAL
				if (this.adMobManager != null) {
					this.adMobManager.showInterstitial();
				}

				break;

			case 2: // RewardState.RANDOM_INTERSTITIAL
				if (this.adMobManager != null) {
					this.adMobManager.showRandomInterstitial();
				}

				break;

			case 3: // RewardState.VIDEO_INTERSTITIAL
				if (this.adMobManager != null) {
					this.adMobManager.showVideoInterstitial();
				}

				break;

			case 4: // RewardState.FALLBACK_INTERSTITIAL
				if (this.fallbackManager != null) {
					this.fallbackManager.showInterstitial();
				}

				break;

			// The listener's random interstitial comes first. The plain fallback interstitial runs
			// only when the listener is absent or returns false.
			case 5: // RewardState.FALLBACK_RANDOM
				if (this.fallbackManager != null) {
					if (this.fallbackManager.listener != null) {
						if (this.fallbackManager.listener.showRandomInterstitial()) {
							break;
						}
					}

					if (this.fallbackManager.showInterstitial()) {
						break;
					}
				}

				break;

			default:
				break;
		}
	}
}
