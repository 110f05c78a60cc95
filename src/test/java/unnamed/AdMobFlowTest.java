/*
 * Tests the AdMob side against the config that is served when the app starts. serveConfig fills
 * startAnswers before the app is created, so each test's app applies that config, and adManager()
 * waits until it has. Shown ads are checked through the messages logged under the AdMob tag.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.teqnidev.cpalibrary.TeqnidevAdActivity;
import com.teqnidev.freeappdiscounts.components.FreeAppDiscountsApp;

import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The AdMob side of AdManager, with the config that the app fetches at its start. */
public class AdMobFlowTest extends AppTestBase {

    @BeforeClass
    public static void serveConfig() {
        // The config lists one location near latitude 50, longitude 10 and one keyword, "games",
        // which the assertions below look for.
        startAnswers.put("/pub_manager/config", "{\"data\":{\"isi\":60000,\"l\":true,\"lp\":1,\"ll\":[{\"ln\":\"Berlin\",\"lat\":50,\"lon\":10}],"
                + "\"k\":true,\"kp\":1,\"kl\":[{\"kn\":\"games\",\"kp\":2}],\"v\":true,\"vp\":0,\"rv\":true,\"rvp\":1}}");
        startAnswers.put("/cpub/serve", serve("com.ad"));
        // AppTestBase.clearAnswers is a superclass @BeforeClass and runs first, so these answers
        // survive to the first test; clearRequests restores them after each test.
        answers.putAll(startAnswers);
    }

    private static AdManager adManager() throws InterruptedException {
        final AdManager adManager = FreeAppDiscountsApp.getAdManager(RuntimeEnvironment.getApplication());
        // The config counts as applied once its only keyword has been selected.
        waitFor("the config", () -> "games".equals(adManager.adMobManager.selectedKeyword));
        return adManager;
    }

    @Test
    public void configTargetsTheInterstitialWhichShowsOncePerInterval() throws InterruptedException {
        final AdManager adManager = adManager();
        adManager.showAd(RewardState.INTERSTITIAL);
        // The second call falls within the interval, so only one show is logged.
        adManager.showAd(RewardState.INTERSTITIAL);
        assertEquals(1, logs("AdMob", "interstitial").size());
        final String shown = logs("AdMob", "interstitial").get(0);
        assertTrue(shown, shown.contains("/0000000001 keywords [games] location "));
        // The logged location is compared within a tolerance rather than exactly, so the test
        // holds for coordinates near those the config lists.
        final String[] location = shown.substring(shown.indexOf("location ") + 9).split(",");
        assertEquals(50, Double.parseDouble(location[0]), 2);
        assertEquals(10, Double.parseDouble(location[1]), 0.4);

        adManager.showAd(RewardState.VIDEO_INTERSTITIAL);
        assertEquals(1, logs("AdMob", "/0000000002 keywords [games]").size());
    }

    @Test
    public void randomInterstitialNotShownFallsBackToHouseAd() throws InterruptedException {
        final AdManager adManager = adManager();
        loadHouseAd();
        // A FALLBACK_RANDOM request with no AdMob show logged must end with the house-ad activity
        // being started.
        adManager.showAd(RewardState.FALLBACK_RANDOM);
        assertTrue(logs("AdMob", "interstitial").isEmpty());
        assertEquals(TeqnidevAdActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void chancesAndKeywordBids() {
        final AdMobManager manager = new AdMobManager();
        assertNull(manager.pickKeyword());
        manager.keywordBids = new HashMap<>();
        manager.keywordBids.put("never", 0.0);
        manager.keywordBids.put("always", 0.5);
        // 200 rounds would expose a random outcome that is only occasionally wrong. rollChance(0)
        // and rollChance(1) are fixed because nextDouble stays in [0, 1), and a bid of 0 can't be
        // picked.
        for (int i = 0; i < 200; i++) {
            assertFalse(AdMobManager.rollChance(0));
            assertTrue(AdMobManager.rollChance(1));
            assertEquals("always", manager.pickKeyword());
        }
    }
}
