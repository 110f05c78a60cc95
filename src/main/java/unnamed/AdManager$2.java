package unnamed;

// Maps RewardState values to the cases handled in AdManager.showAd
final class AdManager$2 {
    /**
     * Each slot left unset stays 0, which showAd treats as the default case.
     */
    static final int[] STATE_MAP = new int[RewardState.values().length];

    static {
        // The catch lets the table build even if a constant is absent at runtime. That slot stays
        // 0.
        try {
            STATE_MAP[RewardState.INTERSTITIAL - 1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            STATE_MAP[RewardState.RANDOM_INTERSTITIAL - 1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            STATE_MAP[RewardState.VIDEO_INTERSTITIAL - 1] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            STATE_MAP[RewardState.FALLBACK_INTERSTITIAL - 1] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            STATE_MAP[RewardState.FALLBACK_RANDOM - 1] = 5;
        } catch (NoSuchFieldError e) {}
    }
}
