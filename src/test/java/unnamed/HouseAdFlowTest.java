/*
 * Follows the house interstitial from the local server through the real app. An ad for an
 * installed package is recorded and skipped, and the next ad is shown in TeqnidevAdActivity,
 * closed after its delay and followed by a new request. The second test follows the store link.
 * showHouseAd asks AdManager for the fallback interstitial and builds the activity from the intent
 * that call started.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.teqnidev.cpalibrary.TeqnidevAdActivity;
import com.teqnidev.freeappdiscounts.components.FreeAppDiscountsApp;
import com.teqnidev.freeappdiscounts.pro.R;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The house interstitial from the app's start: its request, its screen, closing and clicking. */
public class HouseAdFlowTest extends AppTestBase {

    private static TeqnidevAdActivity showHouseAd(Application app) {
        FreeAppDiscountsApp.getAdManager(app).showAd(RewardState.FALLBACK_INTERSTITIAL);
        final Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(TeqnidevAdActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TeqnidevAdActivity.class, intent).setup().get();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void installedAdIsSkippedThenAdShowsClosesAndAsksForNext() throws InterruptedException {
        final Application app = RuntimeEnvironment.getApplication();
        install("com.installed");
        answers.put("/cpub/serve", serve("com.installed"));
        // The installed package is recorded in the "a" set of shared preferences instead of being
        // shown, so no ad view appears.
        waitFor("the installed ad's record", () -> app.getSharedPreferences("TEQNIDEV_prefs", 0)
                .getStringSet("a", Collections.emptySet()).contains("com.installed"));
        assertEquals(null, AdGlobals.currentAdView);

        answers.put("/cpub/serve", serve("com.ad"));
        // Moves the looper clock 35 s so that the next serve request goes out; it now receives the
        // com.ad answer.
        idle(35000);
        loadHouseAd();
        final View adView = AdGlobals.currentAdView;
        // The second request lists the skipped package under p[] in its AppUtils.md5Hex form.
        assertTrue(requestsTo("/cpub/serve").get(1).contains("p[]=" + AppUtils.md5Hex("com.installed")));

        final TeqnidevAdActivity activity = showHouseAd(app);
        // The ad view has been moved into this activity's content.
        assertSame(activity.findViewById(android.R.id.content), adView.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(1, logs("GAv4", "&ec=Impression, &ea=com.ad, &el=main").size());
        assertTrue(AppUtils.loadAdRecords(app).containsKey("com.ad"));

        final View close = activity.findViewById(R.id.interstitial_ad_close);
        // With close_delay 2 the button appears at 2000 ms, so it is hidden at 1900 and visible at
        // 2100.
        idle(1900);
        assertEquals(View.GONE, close.getVisibility());
        idle(200);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(activity.isFinishing());

        // After the close, a third serve request follows that lists com.ad under p[].
        idle(25000);
        waitFor("the next request", () -> requestsTo("/cpub/serve").size() == 3);
        assertTrue(requestsTo("/cpub/serve").get(2).contains("p[]=" + AppUtils.md5Hex("com.ad")));
    }

    @Test
    public void storeLinkOpensPlayStoreCountsOneClickAndCloses() throws InterruptedException {
        final Application app = RuntimeEnvironment.getApplication();
        answers.put("/cpub/serve", serve("com.ad"));
        final WebView webView = loadHouseAd();
        final TeqnidevAdActivity activity = showHouseAd(app);

        final String link = "market://details?id=com.ad";
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        // Both store-link loads return true, yet only one Click event is logged, so a repeated
        // click counts once.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        final Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse(link), store.getData());
        // The store intent is addressed to the com.android.vending package.
        assertEquals("com.android.vending", store.getPackage());
        assertEquals(1, logs("GAv4", "&ec=Click, &ea=com.ad").size());
        assertEquals(1, logs("GAv4", "&ec=Fill, &ea=com.ad, &el=main").size());
        // A short idle is enough for the ad screen to be finishing after the click.
        idle(10);
        assertTrue(activity.isFinishing());
    }
}
