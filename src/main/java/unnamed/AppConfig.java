package unnamed;

/**
 * The house ad that InterstitialAd2 fills from the server's "ad" object: url holds the advertised
 * package, subtitle the ad page's URL, count its recent-package TTL in seconds and ratio its close
 * delay in seconds.
 */
public final class AppConfig {
    public String title;
    public String subtitle;
    public String url;
    public String label;
    public Orientation orientation;
    public int count;
    public float ratio;
}
