/*
 * Each test calls one app component directly under Robolectric and asserts on what it returns,
 * stores in SharedPreferences, counts or logs. Before the call, a test seeds preferences, sets the
 * replies served for request paths, or advances the main looper's clock. The config tests share
 * the configs list, which the AdServerManager callback fills, so every fetch must start from an
 * empty list. Ages are offsets in milliseconds from System.currentTimeMillis().
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.teqnidev.freeappdiscounts.components.FreeAppDiscountsApp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on: config cache, list parsing, sort order, counts, house-ad requests, events. */
public class RulesTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<JSONObject> configs = new ArrayList<>();
    /**
     * Every config the manager delivers, including null, is appended here; tests read index 0, so
     * stale entries would hide the newest result.
     */
    private final AdServerManager configManager = new AdServerManager(configs::add);

    /**
     * commit writes synchronously, so the manager's next read of the "pub" file already sees the
     * reply and its save time.
     */
    private void cacheConfig(String answer, long time) {
        app.getSharedPreferences("pub", Context.MODE_PRIVATE).edit().putString("pub", answer).putLong("time", time).commit();
    }

    /**
     * The wait ends when the callback has delivered one result, which may be null, so a test can
     * assert on a failed fetch too.
     */
    private JSONObject fetchConfig() throws InterruptedException {
        configs.clear();
        configManager.fetchConfig(app, false);
        waitFor("the config", () -> !configs.isEmpty());
        return configs.get(0);
    }

    @Test
    public void configCacheServesUntil36HoursAndOnlyWithData() throws Exception {
        final long now = System.currentTimeMillis();
        cacheConfig("{\"data\":{\"v\":1}}", now - 35 * 3600000L);
        // A cache 35 hours old (126,000,000 ms) is served, and the assertion comes with no wait,
        // so the cached answer is delivered during the call itself.
        configManager.fetchConfig(app, false);
        assertEquals(1, configs.get(0).getInt("v"));

        // With a server reply set, a cache 37 hours old and a fresh cache lacking "data" must both
        // be ignored; the whole reply body is then stored with a new time.
        answers.put("/pub_manager/config", "{\"data\":{\"v\":2}}");
        for (String[] cached : new String[][] {{"{\"data\":{\"v\":1}}", "37"}, {"{\"other\":1}", "0"}}) {
            cacheConfig(cached[0], now - Long.parseLong(cached[1]) * 3600000L);
            assertEquals(2, fetchConfig().getInt("v"));
            final SharedPreferences prefs = app.getSharedPreferences("pub", Context.MODE_PRIVATE);
            assertEquals("{\"data\":{\"v\":2}}", prefs.getString("pub", null));
            // A time at or after now shows the cache time was rewritten after the request, not
            // kept.
            assertTrue(prefs.getLong("time", 0) >= now);
        }
    }

    @Test
    public void failedConfigRequestFallsBackToCache() throws Exception {
        // Time 0 makes the cache far older than 36 hours, yet the failed request still falls back
        // to it.
        cacheConfig("{\"data\":{\"v\":1}}", 0);
        assertEquals(1, fetchConfig().getInt("v"));
        app.getSharedPreferences("pub", Context.MODE_PRIVATE).edit().clear().commit();
        // With no cache left, a failed request has nothing to fall back on and delivers null.
        assertNull(fetchConfig());
    }

    @Test
    public void appListParsesFieldsAndEndsEmptyOnBadOrEmptyBody() {
        final List<AppInfo> loaded = new ArrayList<>();
        // An array, so the anonymous callback can count its onEmpty calls.
        final int[] empty = {0};
        final AppListLoader.LoadCallback callback = new AppListLoader.LoadCallback() {
            @Override
            public void onLoaded(ArrayList<AppInfo> appInfoList) {
                loaded.addAll(appInfoList);
            }

            @Override
            public void onEmpty() {
                empty[0]++;
            }
        };
        // The first argument is null and no network is used; the one item sets every field the
        // parser reads.
        new AppListLoader.ResponseCallback(callback, app).onCompleted(null, "[{\"package\":\"com.a\",\"title\":\"A\",\"developer_name\":\"D\","
                + "\"developer_url\":\"du\",\"category_name\":\"C\",\"category_url\":\"cu\",\"icon\":\"i\",\"url\":\"u\",\"downloads\":\"1 - 5\","
                + "\"featured\":true,\"price\":0.5,\"full_price\":2,\"rating\":4.5,\"rating_count\":7,\"short_description\":\"s\","
                + "\"long_description\":\"l\",\"screenshots\":[\"s1\"],\"similar_apps\":[\"com.b\"],\"version_changes\":[\"v1\"],\"location\":true}]");
        final AppInfo a = loaded.get(0);
        // List fields are compared through their string form, so "[s1]" means a list holding only
        // s1.
        assertEquals(Arrays.asList("com.a", "A", "D", "du", "C", "cu", "i", "u", "1 - 5", "s", "l", "[s1]", "[com.b]", "[v1]"),
                Arrays.asList(a.packageName, a.title, a.developer, a.developerUrl, a.category, a.categoryUrl, a.iconUrl, a.url,
                        a.downloadsRange, a.shortDescription, a.longDescription, "" + a.screenshots, "" + a.similarApps, "" + a.versionChanges));
        // price, full price and rating come back as floats, so 2 is 2f; rating_count stays an int.
        assertEquals(Arrays.asList(true, 0.5f, 2f, 4.5f, 7), Arrays.asList(a.featured, a.price, a.fullPrice, a.rating, a.ratingCount));
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(prefs.getBoolean("location", false));

        // An unparsable body and an empty array both call onEmpty and store location as false. The
        // flag is reset to true between cases so each case is checked on its own.
        for (String body : new String[] {"not json", "[]"}) {
            new AppListLoader.ResponseCallback(callback, app).onCompleted(null, body);
            // The default is true, so reading false proves the flag was written.
            assertTrue(!prefs.getBoolean("location", true));
            prefs.edit().putBoolean("location", true).commit();
        }
        assertEquals(2, empty[0]);
    }

    private static AppInfo app(boolean featured, String downloads, float price, float fullPrice, float rating) {
        final AppInfo app = new AppInfo();
        app.featured = featured;
        app.downloadsRange = downloads;
        app.price = price;
        app.fullPrice = fullPrice;
        app.rating = rating;
        return app;
    }

    @Test
    public void eachSortKeyDecidesInTurn() {
        // In each pair the first comes first on that key, though the keys after it favour the second.
        final AppInfo[][] pairs = {
                {app(true, "0 - 0", 1, 1, 0), app(false, "9 - 9", 0, 5, 5)},
                {app(false, "2,000,000,000 - 3,000,000,000", 1, 1, 0), app(false, "500 - 1,000", 0, 5, 5)},
                {app(false, "1 - 1", 1, 4, 0), app(false, "1 - 1", 2, 4, 5)},
                {app(false, "1 - 1", 2, 3, 0), app(false, "1 - 1", 1, 2, 5)},
                {app(false, "1 - 1", Float.NaN, 3, 0), app(false, "1 - 1", Float.NaN, 2, 5)},
                {app(false, "1 - 1", 1, 2, 5), app(false, "1 - 1", 1, 2, 4)}};
        final AppComparator comparator = new AppComparator();
        for (int i = 0; i < pairs.length; i++) {
            // Both orders are checked, so compare must be antisymmetric. The downloads pair uses a
            // bound above int's maximum of 2,147,483,647, and the NaN pair still has to be
            // decided.
            assertTrue("key " + i, comparator.compare(pairs[i][0], pairs[i][1]) < 0 && comparator.compare(pairs[i][1], pairs[i][0]) > 0);
        }
    }

    @Test
    public void countsFormat() {
        // 1000 drops its zero decimal to 1K, 123456 shows no decimal as 123K, and a negative count
        // keeps its sign.
        final long[] values = {999, 1500, 1000, 123456, 2500000, -1500};
        final String[] expected = {"999", "1.5K", "1K", "123K", "2.5M", "-1.5K"};
        for (int i = 0; i < values.length; i++) {
            assertEquals(expected[i], PlayStore.formatCount(values[i]));
        }
        // Each bound of the range is parsed past its commas and formatted on its own; an empty
        // range gives an empty string.
        assertEquals("1K - 5K", app(false, "1,000 - 5,000", 0, 0, 0).getFormattedDownloads());
        assertEquals("", app(false, "", 0, 0, 0).getFormattedDownloads());
    }

    @Test
    public void noHouseAdRequestInsideRequestOrShowInterval() {
        final InterstitialAd2 ad = new InterstitialAd2(app);
        final SharedPreferences prefs = app.getSharedPreferences("TEQNIDEV_prefs", Context.MODE_PRIVATE);
        final long now = System.currentTimeMillis();
        // A time of now under either lr or li keeps reload from requesting. Only with both at 0
        // does requestCount rise to 1.
        prefs.edit().putLong("lr", now).commit();
        ad.reload();
        prefs.edit().putLong("lr", 0).putLong("li", now).commit();
        ad.reload();
        assertEquals(0, ad.requestCount);
        prefs.edit().putLong("li", 0).commit();
        ad.reload();
        assertEquals(1, ad.requestCount);
    }

    @Test
    public void aChainOfFailedHouseAdRequestsStopsAtFour() throws InterruptedException {
        // The loop covers 300 seconds of looper time in one-second steps, with 20 ms of real sleep
        // after each so that work done off the main thread can come back.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        // Exactly four requests are sent over the whole 300 seconds, and the interstitial's count
        // agrees with the requests seen.
        assertEquals(4, requestsTo("/cpub/serve").size());
        assertEquals(4, FreeAppDiscountsApp.getAdManager(app).fallbackManager.interstitial.requestCount);
    }

    @Test
    public void houseAdReplyWithoutAnAdAsksAgain() throws InterruptedException {
        answers.put("/cpub/serve", "{\"settings\":{\"request_interval\":0,\"show_interval\":0}}");
        // A reply with settings but no ad: a non-zero lr shows it was handled. After that, 35
        // seconds of looper time must bring exactly one more request.
        waitFor("the reply", () -> app.getSharedPreferences("TEQNIDEV_prefs", Context.MODE_PRIVATE).getLong("lr", 0) != 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
        assertEquals(2, FreeAppDiscountsApp.getAdManager(app).fallbackManager.interstitial.requestCount);
    }

    @Test
    public void installedAdIsKeptInDebugMode() throws InterruptedException {
        install("com.installed");
        // The ad's package is installed, and in debug mode it still becomes the current ad.
        AdGlobals.debugMode = true;
        answers.put("/cpub/serve", serve("com.installed"));
        loadHouseAd();
        assertEquals("com.installed", AdGlobals.currentAd.packageName);
    }

    @Test
    public void onlyRecentAdRecordsAreKept() {
        final HashMap<String, RecentPackage> records = new HashMap<>();
        records.put("com.fresh", new RecentPackage("com.fresh"));
        final RecentPackage old = new RecentPackage("com.old");
        // An age of 601,000 ms is ten minutes and one second. The save and load round trip drops
        // this record and keeps the new one.
        old.openedAt = new Date(System.currentTimeMillis() - 601000);
        records.put("com.old", old);
        AppUtils.saveAdRecords(app, records);
        assertEquals(Collections.singleton("com.fresh"), AppUtils.loadAdRecords(app).keySet());
    }

    @Test
    public void eventsAreNotSentOfflineOrInDebugMode() {
        AppUtils.sendRequestEvent(app);
        AdGlobals.debugMode = true;
        AppUtils.sendRequestEvent(app);
        AdGlobals.debugMode = false;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppUtils.sendRequestEvent(app);
        // Only the first send, online and not in debug mode, is logged. The closing brace in the
        // match means the category is the hit's last parameter, with no action or label after it.
        assertEquals(1, logs("GAv4", "&ec=Request}").size());
    }
}
