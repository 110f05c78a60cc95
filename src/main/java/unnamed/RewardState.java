/*
 * The ad kinds are int constants rather than an enum. values() builds a new array in numeric order
 * on each call, so callers can change it.
 */
package unnamed;

/**
 * The kinds of ad that AdManager.showAd takes, numbered from 1.
 */
public final class RewardState {
    public static final int INTERSTITIAL = 1;
    public static final int RANDOM_INTERSTITIAL = 2;
    public static final int VIDEO_INTERSTITIAL = 3;
    public static final int FALLBACK_INTERSTITIAL = 4;
    public static final int FALLBACK_RANDOM = 5;

    private RewardState() {
    }

    public static int[] values() {
        return new int[]{INTERSTITIAL, RANDOM_INTERSTITIAL, VIDEO_INTERSTITIAL, FALLBACK_INTERSTITIAL, FALLBACK_RANDOM};
    }
}
