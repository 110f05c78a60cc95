/*
 * A plain data holder with public fields and no logic; TeqnidevAdActivity reads orientation and
 * closeDelay from it.
 */
package unnamed;

/**
 * The house ad that InterstitialAd2 fills from the server's "ad" object: delay is the advertised
 * package's recent-package TTL in seconds and closeDelay the ad's close delay in seconds.
 */
public final class AppConfig {
    public String title;
    public String pageUrl;
    public String packageName;
    public String placement;
    public Orientation orientation;
    public int delay;
    public float closeDelay;
}
