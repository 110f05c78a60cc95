/*
 * Shared base for the app tests. A static block starts an in-process HTTP server once per JVM and
 * publishes its address as adserver.url, and the maps and list below are what its handler reads
 * and writes. Tests set answers before their activity starts, poll with waitFor while the main
 * looper runs, and then inspect requests and logs.
 */
package unnamed;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The tests' local server, started before the first app of a run and reached through the
 * adserver.url setting: each path gets the body in answers (404 without one), and each request is
 * kept in requests as "path body". After each test, answers holds startAnswers again: those that a
 * test class gives its apps as they start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * These are concurrent collections because the server thread records requests and reads
     * answers while the test thread changes them.
     */
    static final Map<String, String> answers = new ConcurrentHashMap<>();
    static final Map<String, String> startAnswers = new ConcurrentHashMap<>();
    static final List<String> requests = new CopyOnWriteArrayList<>();

    static {
        final HttpServer server;
        try {
            // Port 0 lets the system pick a free port, which is read back below for the URL.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // The body is URL-decoded, so an encoded field name such as "p%5B%5D" is kept as
            // "p[]", the form HouseAdFlowTest matches.
            requests.add(path + " " + URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), UTF_8), UTF_8));
            final String answer = answers.get(path);
            final byte[] body = answer == null ? new byte[0] : answer.getBytes(UTF_8);
            // Ion keeps no socket for reuse, so a request of one test can't hang on another's.
            exchange.getResponseHeaders().add("Connection", "close");
            // A length of -1 tells HttpServer to send no body, where 0 would mean a chunked body.
            // A path without an answer gets 404 and no body.
            exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("adserver.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @BeforeClass
    public static void clearAnswers() {
        answers.clear();
        startAnswers.clear();
    }

    @After
    public void clearRequests() {
        requests.clear();
        answers.clear();
        answers.putAll(startAnswers);
        // Cleared so that the next test's loadHouseAd waits for a newly served ad instead of
        // returning at once with an old view.
        AdGlobals.currentAdView = null;
        AdGlobals.debugMode = false;
    }

    /** A serve answer with no request or show interval and one ad for packageName. */
    static String serve(String packageName) {
        // close_delay 2 and landscape orientation are the values HouseAdFlowTest checks on the ad
        // screen.
        return "{\"settings\":{\"request_interval\":0,\"show_interval\":0},\"ad\":{\"title\":\"Ad\",\"url\":\"/ad.html\","
                + "\"orientation\":\"landscape\",\"package\":\"" + packageName + "\",\"close_delay\":2,\"placement\":\"main\"}}";
    }

    /** Waits for the served house ad, then finishes its page: the host's part, as WebView loads nothing here. */
    static WebView loadHouseAd() throws InterruptedException {
        waitFor("the house ad", () -> AdGlobals.currentAdView != null);
        final WebView webView = AdGlobals.currentAdView.findViewById(R.id.interstitial_ad_webview);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, AdGlobals.currentAd.pageUrl);
        return webView;
    }

    /** Runs the main looper, its clock included, until done, for at most 10 s. */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // The limit is 10 s of wall time, not looper time.
        final long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + ", requests " + requests, System.currentTimeMillis() < end);
            // Each round moves the looper clock 10 ms and sleeps 5 ms of real time, so that both
            // posted delays and background network replies get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    static void install(String packageName) {
        final PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static List<String> requestsTo(String path) {
        // Matching the path plus a space keeps one path from matching a longer path that merely
        // starts with it.
        return requests.stream().filter(r -> r.startsWith(path + " ")).collect(Collectors.toList());
    }

    /** The messages logged under tag that contain part. */
    static List<String> logs(String tag, String part) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).filter(m -> m.contains(part)).collect(Collectors.toList());
    }
}
