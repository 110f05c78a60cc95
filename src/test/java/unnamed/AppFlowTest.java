/*
 * Starts MainActivity under Robolectric against the local server and checks what the user sees:
 * the sorted rows with their texts and badges, the empty text, the banner and the ad requests made
 * at start. The last test follows a price click to the Play Store link, and to the web page once
 * the store link can't be resolved.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.teqnidev.freeappdiscounts.components.FreeAppDiscountsApp;
import com.teqnidev.freeappdiscounts.components.MainActivity;
import com.teqnidev.freeappdiscounts.pro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The app from its start: the main screen, its rows and the Play Store link. */
public class AppFlowTest extends AppTestBase {
    /**
     * Four apps, with Beta featured. The first test installs Gamma's package, so Gamma gets the
     * installed badge.
     */
    static final String APPS = "["
            + "{\"package\":\"com.a\",\"title\":\"Alpha\",\"developer_name\":\"Dev A\",\"rating\":4.1,\"downloads\":\"1,000 - 5,000\",\"price\":0.99,\"full_price\":2.99},"
            + "{\"package\":\"com.b\",\"title\":\"Beta\",\"developer_name\":\"Dev B\",\"rating\":4.5,\"downloads\":\"100 - 500\",\"price\":0,\"full_price\":1.99,\"featured\":true},"
            + "{\"package\":\"com.c\",\"title\":\"Gamma\",\"developer_name\":\"Dev C\",\"rating\":3.9,\"downloads\":\"10,000 - 50,000\",\"price\":1.49,\"full_price\":1.99},"
            + "{\"package\":\"com.d\",\"title\":\"Delta\",\"developer_name\":\"Dev D\",\"rating\":4.0,\"price\":0.99,\"full_price\":1.99}]";

    private MainActivity startWithApps(String apps) throws InterruptedException {
        // Each "{" opens one app object, so every app gets an icon field pointing at the local
        // server, which has no answer for that path and returns 404.
        answers.put("/paid_apps", apps.replace("{", "{\"icon\":\"" + System.getProperty("adserver.url") + "/icon.png\","));
        // setup() takes the activity through create, start and resume, so the list load has begun
        // by the time this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int badge(View row) {
        final ImageView badge = row.findViewById(R.id.paid_app_featured);
        // Returns the resource id the visible badge was made from, or 0 when the badge is hidden.
        return badge.getVisibility() == View.VISIBLE ? shadowOf(badge.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void startShowsServerAppsSortedWithBannerAndStartsAds() throws InterruptedException {
        install("com.c");
        final MainActivity activity = startWithApps(APPS);
        final ListView list = activity.findViewById(R.id.app_list);
        // The list arrives from a background request, so the looper runs until the adapter is set.
        // populateItems then lays out the rows so that getChildAt finds them.
        waitFor("the list", () -> list.getAdapter() != null);
        shadowOf(list).populateItems();

        // Rows are in screen order: featured Beta first, then installed Gamma. The price field
        // shows the full price above the price, a price of 0 shows FREE, and downloads show the
        // lower bound in short form, such as "+10K" for "10,000 - 50,000".
        final String[][] expected = {
                {"Beta", "Dev B", "4.5", "+100", "$1.99\nFREE"},
                {"Gamma", "Dev C", "3.9", "+10K", "$1.99\n$1.49"},
                {"Alpha", "Dev A", "4.1", "+1K", "$2.99\n$0.99"},
                {"Delta", "Dev D", "4.0", "+1K", "$1.99\n$0.99"}};
        final int[] ids = {R.id.paid_app_title, R.id.paid_app_developer, R.id.paid_app_rating, R.id.paid_app_downloads, R.id.paid_app_price};
        for (int row = 0; row < expected.length; row++) {
            for (int i = 0; i < ids.length; i++) {
                assertEquals(expected[row][i], text(list.getChildAt(row), ids[i]));
            }
        }
        assertEquals(R.drawable.featured, badge(list.getChildAt(0)));
        assertEquals(R.drawable.installed, badge(list.getChildAt(1)));
        // Alpha is neither featured nor installed, so its badge is hidden.
        assertEquals(0, badge(list.getChildAt(2)));
        assertEquals(View.GONE, activity.findViewById(R.id.empty_text).getVisibility());

        final ViewGroup banner = activity.findViewById(R.id.banner_container);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        final AdManager adManager = FreeAppDiscountsApp.getAdManager(activity);
        // The house-ad manager was built with the AdMob manager as its listener.
        assertTrue(adManager.adMobManager != null && adManager.fallbackManager.listener == adManager.adMobManager);
        // Both start-up requests go out in the background, so the test waits for them.
        waitFor("the config and house-ad requests", () -> !requestsTo("/pub_manager/config").isEmpty() && !requestsTo("/cpub/serve").isEmpty());
        // A recorded request is its path, a space and the decoded body, so the config request
        // carries the app's package name as its one field.
        assertEquals("/pub_manager/config package=com.teqnidev.freeappdiscounts.pro", requestsTo("/pub_manager/config").get(0));
    }

    @Test
    public void emptyAnswerShowsEmptyText() throws InterruptedException {
        // "[]" holds no apps, so the screen must show the empty text.
        final MainActivity activity = startWithApps("[]");
        waitFor("the empty text", () -> activity.findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);
    }

    @Test
    public void priceOpensPlayStoreFallingBackToWebAndSendsEvent() throws InterruptedException {
        final Activity activity = startWithApps(APPS);
        final ListView list = activity.findViewById(R.id.app_list);
        waitFor("the list", () -> list.getAdapter() != null);
        shadowOf(list).populateItems();
        final View price = list.getChildAt(0).findViewById(R.id.paid_app_price);

        // Without activity checks, Robolectric records any started intent, so the first click
        // shows the market link.
        price.performClick();
        assertEquals(Uri.parse("market://details?id=com.b"), shadowOf(activity).getNextStartedActivity().getData());

        final Uri web = Uri.parse("https://play.google.com/store/apps/details?id=com.b");
        // With checks on, starting an intent that no activity resolves throws. Only the web link
        // gets a resolver, so the second click must fall back to it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        final ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        price.performClick();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
        // Each of the two clicks sends one Analytics event.
        assertEquals(2, logs("GAv4", "&ec=Google Play, &ea=Open, &el=com.b").size());
    }
}
