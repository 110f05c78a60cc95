/*
 * Routes ad requests either to an AdMob-backed manager or to a fallback interstitial manager;
 * either may be null, and a null one is skipped. showAd turns a reward-state number into one show
 * call through STATE_MAP, and addBanner registers a banner slot and starts loading it.
 * ConfigListener takes a JSON settings response, copies its values onto the AdMob manager, rolls
 * the location and keyword chances, picks one location and one keyword, and only then reloads.
 * setContext passes a new Context to both managers.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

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

    /**
     * Nested so it can call the private constructor; each Holder instance builds its own
     * AdManager.
     */
    public final static class Holder {
		public AdManager manager = new AdManager();
	}


	private AdManager() {

	}

	/**
	 * A manager that is still null is skipped, so calling this before the managers are assigned
	 * leaves them unset.
	 */
	public final void setContext(@NonNull final Context context) {
		if (this.adMobManager != null) this.adMobManager.context = context;

		if (this.fallbackManager != null) this.fallbackManager.setContext(context);
	}

	/**
	 * Does nothing when there is no AdMob manager. A second call with the same name replaces the
	 * earlier slot in the banners map. The slot starts with no view, and loadBanners is then asked
	 * to load the slots.
	 */
	public final void addBanner(@NonNull final String name, @NonNull final AdSize adSize, @NonNull final ViewGroup parent) {
		if (this.adMobManager != null) {
			final AdMobManager manager = this.adMobManager;
			DebugLog.log("Ads_AdMobManager", "addBanner: [" + adSize + "]");
			final AdMobManager.BannerSlot slot = manager.new BannerSlot();
			slot.name = name;
			slot.adSize = adSize;
			slot.parent = parent;
			slot.adView = null;
			manager.banners.put(name, slot);
			manager.loadBanners();
		}
	}

	/**
	 * Maps RewardState values to the cases handled in showAd. Each slot left unset stays 0, which
	 * showAd treats as the default case.
	 */
	static final int[] STATE_MAP = new int[RewardState.values().length];

	static {
		// Each assignment sits in its own try, so one missing constant does not stop the others
		// from being filled.
		try {
			STATE_MAP[RewardState.INTERSTITIAL - 1] = RewardState.INTERSTITIAL;
		} catch (NoSuchFieldError e) {}
		try {
			STATE_MAP[RewardState.RANDOM_INTERSTITIAL - 1] = RewardState.RANDOM_INTERSTITIAL;
		} catch (NoSuchFieldError e) {}
		try {
			STATE_MAP[RewardState.VIDEO_INTERSTITIAL - 1] = RewardState.VIDEO_INTERSTITIAL;
		} catch (NoSuchFieldError e) {}
		try {
			STATE_MAP[RewardState.FALLBACK_INTERSTITIAL - 1] = RewardState.FALLBACK_INTERSTITIAL;
		} catch (NoSuchFieldError e) {}
		try {
			STATE_MAP[RewardState.FALLBACK_RANDOM - 1] = RewardState.FALLBACK_RANDOM;
		} catch (NoSuchFieldError e) {}
	}

	/**
	 * rewardState must be between 1 and the number of RewardState values, since one less than it
	 * is the index into STATE_MAP. A state whose slot was left at 0 does nothing.
	 */
	public final void showAd(final int rewardState) {
		switch (STATE_MAP[rewardState - 1]) {
			case RewardState.INTERSTITIAL:
				if (this.adMobManager != null) {
					this.adMobManager.showInterstitial();
				}

				break;

			case RewardState.RANDOM_INTERSTITIAL:
				if (this.adMobManager != null) {
					this.adMobManager.showRandomInterstitial();
				}

				break;

			case RewardState.VIDEO_INTERSTITIAL:
				if (this.adMobManager != null) {
					this.adMobManager.showVideoInterstitial();
				}

				break;

			case RewardState.FALLBACK_INTERSTITIAL:
				if (this.fallbackManager != null) {
					this.fallbackManager.showInterstitial();
				}

				break;

			// First asks the fallback listener to show a random interstitial. A plain fallback
			// interstitial is tried only when the listener returns false or there is no listener,
			// and its result changes nothing, since both paths end the switch.
			case RewardState.FALLBACK_RANDOM:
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

	/**
	 * Applies the ad settings response to the owner's AdMob manager; a null response or a missing
	 * AdMob manager is ignored.
	 */
	public static final class ConfigListener implements AdDataListener {
		final AdManager manager;

		public ConfigListener(final AdManager manager) {
			this.manager = manager;
		}

		@Override
		public final void onDataReceived(@Nullable JSONObject response) {
			final AdManager adManager = this.manager;

			if ((response != null) && (adManager.adMobManager != null)) {
				DebugLog.log("Ads_AdManager", "applyData: Applying data");

				// Both delays default to -1 so that a missing key can be recognised. They are
				// applied below only when positive, so otherwise the manager keeps its current
				// values.
				final long requestDelayMs = response.optLong("rd", -1);
				final long interstitialDelayMs = response.optLong("isi", -1);

				final boolean locationEnabled = response.optBoolean("l", false);
				final double locationProbability = response.optDouble("lp", 0);
				final HashMap<String, Pair<Double, Double>> locations = new HashMap<>();
				final JSONArray locArray = response.optJSONArray("ll");
				if (locArray != null) {
					for (int i = 0; i < locArray.length(); i++) {
						final JSONObject locObject = locArray.optJSONObject(i);
						if (locObject != null) {
							final String location = locObject.optString("ln");
							// A missing coordinate reads as 9876.0. The check below drops any
							// entry with a missing coordinate or an empty name, and a repeated
							// name keeps the last entry.
							final double lat = locObject.optDouble("lat", 9876.0);
							final double lon = locObject.optDouble("lon", 9876.0);

							if (!TextUtils.isEmpty(location) && lat != 9876.0 && lon != 9876.0) {
								locations.put(location, new Pair<>(lat, lon));
							}
						}
					}
				}

				final boolean keywordsEnabled = response.optBoolean("k", false);
				final double keywordProbability = response.optDouble("kp", 0);
				final Map<String, Double> keywordBids = AdServerManager.parseKeywordBids(response);

				// Unlike the delays, these flags and probabilities are always written. A response
				// without them turns interstitials and rewarded ads on and sets both probabilities
				// to 0.
				final boolean interstitials = response.optBoolean("v", true);
				final double videoProbability = response.optDouble("vp", 0);
				final boolean rewarded = response.optBoolean("rv", true);
				final double rewardedRate = response.optDouble("rvp", 0);

				DebugLog.log("Ads_AdManager", "RequestDelay: [" + (requestDelayMs / 1000) + "]");
				DebugLog.log("Ads_AdManager", "InterstitialShowInterval: [" + (interstitialDelayMs / 1000) + "]");
				DebugLog.log("Ads_AdManager", "UseVideoAds: [" + interstitials + "]");
				DebugLog.log("Ads_AdManager", "VideoAdsProbability: [" + (100 * videoProbability) + "]");
				DebugLog.log("Ads_AdManager", "UseRewardedAds: [" + rewarded + "]");
				DebugLog.log("Ads_AdManager", "RewardedVideosProbability: [" + (100 * rewardedRate) + "]");
				DebugLog.log("Ads_AdManager", "UseLocation: [" + locationEnabled + "]");
				DebugLog.log("Ads_AdManager", "LocationProbability: [" + (100 * locationProbability) + "]");
				DebugLog.log("Ads_AdManager", "LocationsList: [" + locations + "]");
				DebugLog.log("Ads_AdManager", "UseKeyword: [" + keywordsEnabled + "]");
				DebugLog.log("Ads_AdManager", "KeywordProbability: [" + (100 * keywordProbability) + "]");
				DebugLog.log("Ads_AdManager", "KeywordsList: [" + keywordBids + "]");

				if (requestDelayMs > 0) {
					adManager.adMobManager.retryDelay = requestDelayMs;
				}

				if (interstitialDelayMs > 0) {
					adManager.adMobManager.showInterstitialInterval = interstitialDelayMs;
				}

				adManager.adMobManager.interstitialEnabled = interstitials;
				adManager.adMobManager.videoProbability = videoProbability;
				adManager.adMobManager.rewardedEnabled = rewarded;
				adManager.adMobManager.rewardedProbability = rewardedRate;
				adManager.adMobManager.locationEnabled = locationEnabled;
				adManager.adMobManager.locationProbability = locationProbability;
				adManager.adMobManager.locations = locations;
				adManager.adMobManager.keywordsEnabled = keywordsEnabled;
				adManager.adMobManager.keywordProbability = keywordProbability;
				adManager.adMobManager.keywordBids = keywordBids;

				final AdMobManager adMobManager = adManager.adMobManager;
				// The rolls read the probabilities stored just above, so they must come after
				// those assignments.
				adMobManager.locationRolled = AdMobManager.rollChance(adMobManager.locationProbability);
				adMobManager.keywordRolled = AdMobManager.rollChance(adMobManager.keywordProbability);

				// Pick a random location and shift its coordinates by a factor between 0.96 and 1.04
				Map.Entry entry;
				if (adMobManager.locations != null && !adMobManager.locations.isEmpty()) {
					// The list holds the map's own entries, so setValue below writes the shifted
					// coordinates back into adMobManager.locations. One factor serves both
					// coordinates: with 0.98, (10.0, 20.0) becomes (9.8, 19.6).
					final List list = new ArrayList<>(adMobManager.locations.entrySet());
					final Random random = new Random();
					final double jitter = random.nextDouble() * (1.04 - 0.96) + 0.96;
					entry = (Map.Entry) list.get(random.nextInt(list.size()));
					final Pair value = (Pair) entry.getValue();
					entry.setValue(new Pair<>((Double) value.first * jitter, jitter * (Double) value.second));
				} else {
					entry = null;
				}

				adMobManager.selectedLocation = entry;
				adMobManager.selectedKeyword = adMobManager.pickKeyword();
				// Runs last so the reload sees every new setting, the chosen location and the
				// chosen keyword.
				adMobManager.reload();
			}
		}
	}
}
