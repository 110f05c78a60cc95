/*
 * Loads, keeps and shows a single web-based interstitial ad. reload checks the request budget and
 * interval and drops expired recent packages. It then POSTs the hashed SDK level and the hashed
 * installed and recently shown packages to the ad server. The reply can update the intervals and
 * may carry an ad. That ad is skipped and retried later if its package is installed or recently
 * shown; otherwise it is rendered in an inflated WebView and published through
 * AdGlobals.currentAdView and currentAd. The WebViewClient sets the adLoaded, loadFailed and
 * clicked flags, which showAd and InterstitialManager read. showAd records the package as recent,
 * sends an impression and starts TeqnidevAdActivity.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.teqnidev.cpalibrary.TeqnidevAdActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

@SuppressLint({"InflateParams", "SetJavaScriptEnabled"})
final class InterstitialAd2 {
    final String tag = "Ads_TeqnidevAd";
    // Package names sent with each request. The list grows when a served ad turns out to be
    // installed.
    ArrayList<String> installedPackages;
    // Keyed by package name. It holds packages whose ads were shown and that stay recent until
    // their TTL runs out.
    HashMap<String, RecentPackage> recentPackages;
    Context context;

    // Requests made in the current chain. reload stops at 4, and InterstitialManager.requestAd
    // resets it.
    int requestCount = 0;
    // Both intervals are in milliseconds. The server's settings object can replace them, given
    // there in seconds.
    long requestIntervalMs = 60000;
    long showIntervalMs = 150000;
    boolean adLoaded = false;
    boolean loadFailed = false;
    boolean clicked = false;
    // Starts at 0, so the first showAd always passes the interval check.
    private long lastShownTime;

    InterstitialAd2(Context context) {
        this.context = context;
        this.installedPackages = AppUtils.loadInstalledPackages(context);
        this.recentPackages = AppUtils.loadAdRecords(context);

        DebugLog.log(tag, "Lib Version: [1.5.0]");
        DebugLog.log(tag, "App Version: [" + AppUtils.getAppVersion(context) + "]");
    }

    // Unlisted reasons wait 10 s. Failures and a closed request window wait 20 s. A reply without an
    // ad, and installed or recently opened packages, wait 35 s. new Handler() binds to the calling
    // thread's Looper, so the caller needs one.
    final void scheduleReload(int reason) {
        int delay = 10000;
        switch (reason) {
            case ReloadReason.LOAD_FAILED:
                delay = 20000;
                break;
            case ReloadReason.PARSE_FAILED:
                delay = 20000;
                break;
            case ReloadReason.NO_FILL:
                delay = 35000;
                break;
            case ReloadReason.CANNOT_REQUEST:
                delay = 20000;
                break;
            case ReloadReason.PACKAGE_INSTALLED:
                delay = 35000;
                break;
            case ReloadReason.PACKAGE_OPENED:
                delay = 35000;
                break;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reload();
            }
        }, delay);
    }

    final void reload() {
        DebugLog.log(tag, "reload()");
        // requestCount rises on every request. Only InterstitialManager.requestAd resets it, so one
        // chain makes at most 4 requests. The interval check below sits before the increment, so
        // waiting for the window never uses up that budget.
        if (requestCount >= 4) {
            DebugLog.log(tag, "reload() MAX ERROR COUNT");
            return;
        } else {
            if (!AppUtils.isIntervalElapsed(context, requestIntervalMs, showIntervalMs)) {
                DebugLog.log(tag, "reload() CAN NOT MAKE REQUEST");
                scheduleReload(ReloadReason.CANNOT_REQUEST);
                return;
            }
        }
        // Pruning first keeps expired packages out of this request's p[] list.
        pruneRecentPackages();

        DebugLog.log(tag, "load()");
        // Cancels any earlier request still running in the group this request joins.
        Ion.getDefault(context).cancelAll("ion_ad_group");
        // Clearing the flags makes showAd refuse the previous ad while this one loads. It calls
        // the close listener instead, which asks for another load later.
        adLoaded = false;
        loadFailed = false;
        clicked = false;
        requestCount++;

        Uri.Builder builder = Uri.parse(AdGlobals.serverUrl()).buildUpon();
        builder.appendEncodedPath("cpub/serve");

        DebugLog.log(tag, "loadAd() URL [" + builder.build().toString() + "]");
        DebugLog.log(tag, "loadAd() Data SDK [ " + Build.VERSION.SDK_INT + " ]");
        DebugLog.log(tag, "loadAd() Installed Apps " + installedPackages.toString());
        DebugLog.log(tag, "loadAd() Recent Apps " + recentPackages.keySet());
        Builders.Any.B ionBuilder = Ion.with(context).load(
                "POST",
                builder.build().toString());
        ionBuilder.setBodyParameter("s",
                AppUtils.md5Hex(String.valueOf(Build.VERSION.SDK_INT)));

        // Installed packages and then recent ones are each passed under the key p[]. A package
        // that is both installed and recent is added twice.
        for (String pack : installedPackages) {
            ionBuilder.setBodyParameter("p[]", AppUtils.md5Hex(pack));
        }
        for (RecentPackage pack : recentPackages.values()) {
            if (pack.isRecent()) {
                ionBuilder.setBodyParameter("p[]", AppUtils.md5Hex(pack.packageName));
            }
        }
        DebugLog.log(tag, "loadAd() Preparing Analytics Request");
        // The request event is sent before any reply, so failed loads are counted too.
        AppUtils.sendRequestEvent(context);

        ionBuilder.group("ion_ad_group").asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // A network error and an empty body are treated alike and retried after 20 s.
                if (e != null || TextUtils.isEmpty(result)) {
                    DebugLog.log(tag, "load() onCompleted() Failure");
                    DebugLog.log(tag, "load() onCompleted() Exception result Empty");
                    if (e != null) {
                        DebugLog.log(tag, "load() onCompleted() Exception ["
                                + Log.getStackTraceString(e) + "]");
                    }
                    scheduleReload(ReloadReason.LOAD_FAILED);
                } else {
                    DebugLog.log(tag, "load() onCompleted() [" + result + "]");

                    // The request time is saved only once the server has sent a non-empty reply.
                    AppUtils.saveLastRequestTime(context);

                    DebugLog.log(tag, "handleResponse()");
                    JSONObject json = null;
                    try {
                        json = new JSONObject(result);
                    } catch (Exception e2) {
                        DebugLog.log(tag, "handleResponse() Exception ["
                                + Log.getStackTraceString(e2) + "]");
                        scheduleReload(ReloadReason.PARSE_FAILED);
                        return;
                    }

                    // The "data" object is only logged here, never used.
                    JSONObject dataJson = json.optJSONObject("data");
                    if (dataJson != null) {
                        try {
                            DebugLog.log(tag, "handleResponse() DATA ["
                                    + dataJson.toString(1) + "]");
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                    }

                    JSONObject settingsJson = json
                            .optJSONObject("settings");
                    // Missing keys fall back to the defaults, not to earlier values. For example,
                    // {"request_interval":90} sets 90000 ms and resets the show interval to 150000
                    // ms.
                    if (settingsJson != null) {
                        requestIntervalMs = settingsJson
                                .optInt("request_interval", 60) * 1000;
                        showIntervalMs = settingsJson
                                .optInt("show_interval", 150) * 1000;
                    }

                    // A reply with no "ad" object counts as no fill and is retried after 35 s.
                    JSONObject adJson = json.optJSONObject("ad");
                    if (adJson != null) {
                        AppConfig ad = new AppConfig();
                        ad.title = adJson.optString("title");
                        ad.pageUrl = AdGlobals.serverUrl() + adJson.optString("url");
                        ad.orientation = Orientation.fromLabel(adJson
                                .optString("orientation"));
                        // ad.delay is the package's recent-package TTL in seconds, 600 by default.
                        ad.packageName = adJson.optString("package");
                        ad.delay = adJson.optInt("delay", 600);
                        // close_delay is 0 when absent.
                        ad.closeDelay = (float) adJson.optDouble("close_delay", 0);
                        ad.placement = adJson.optString("placement");

                        DebugLog.log(tag, "loadAd() Preparing Analytics Fill");
                        AppUtils.sendFillEvent(context, ad);

                        // An installed package is added to the list and persisted, so later
                        // requests report it. Outside debug mode the ad is dropped; in debug mode
                        // it is still shown so it can be tested.
                        if (AppUtils.isPackageInstalled(context, ad.packageName)) {
                            DebugLog.log(tag, "handleResponse() Package ["
                                    + ad.packageName + "] is installed");
                            installedPackages.add(ad.packageName);
                            AppUtils.saveInstalledPackages(context, installedPackages);
                            if (AdGlobals.isNotDebugMode()) {
                                scheduleReload(ReloadReason.PACKAGE_INSTALLED);
                                return;
                            }
                        }
                        // A package that is still within its TTL from an earlier showing is
                        // skipped the same way, except in debug mode.
                        if (recentPackages.containsKey(ad.packageName)) {
                            RecentPackage pack = recentPackages.get(ad.packageName);
                            if (pack.isRecent()) {
                                DebugLog.log(tag,
                                        "handleResponse() Package ["
                                                + ad.packageName + "] recently Opened");
                                if (AdGlobals.isNotDebugMode()) {
                                    scheduleReload(ReloadReason.PACKAGE_OPENED);
                                    return;
                                }
                            }
                        }

                        // The previous view is released before the new one is built, so at most
                        // one ad view is kept.
                        AdGlobals.currentAdView = null;
                        System.gc();

                        DebugLog.log(tag, "prepareWebView()");
                        DebugLog.log(tag,
                                "prepareWebView() Title ["
                                        + ad.title + "]");
                        DebugLog.log(tag,
                                "prepareWebView() URL ["
                                        + ad.pageUrl + "]");
                        DebugLog.log(tag,
                                "prepareWebView() Package ["
                                        + ad.packageName + "]");
                        DebugLog.log(tag,
                                "prepareWebView() Orientation ["
                                        + ad.orientation + "]");

                        LayoutInflater inflater = (LayoutInflater) context
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // Inflating with a null root gives a standalone view tree; the activity
                        // that shows it attaches it later.
                        View view = inflater.inflate(
                                R.layout.interstitial_ad_layout, null);
                        final WebView wv = (WebView) view
                                .findViewById(R.id.interstitial_ad_webview);
                        // Ad pages get JavaScript, DOM storage, autoplay without a tap, and an app
                        // cache in the app's cache directory.
                        wv.getSettings().setJavaScriptEnabled(true);
                        wv.getSettings().setLoadWithOverviewMode(true);
                        wv.getSettings().setUseWideViewPort(false);
                        wv.getSettings().setMediaPlaybackRequiresUserGesture(
                                false);
                        wv.getSettings().setAppCacheEnabled(true);
                        wv.getSettings().setAppCachePath(
                                context.getCacheDir().getAbsolutePath());
                        wv.getSettings().setSupportZoom(false);
                        wv.getSettings().setDomStorageEnabled(true);
                        wv.getSettings().setDefaultTextEncodingName("UTF-8");

                        wv.loadUrl(ad.pageUrl);

                        wv.setWebViewClient(new WebViewClient() {

                            // An error marks the load as failed. showAd then refuses this ad until
                            // reload clears the flag, even if onPageFinished later sets adLoaded.
                            @Override
                            public void onReceivedError(WebView view,
                                                        int errorCode, String description,
                                                        String failingUrl) {
                                clicked = false;
                                adLoaded = false;
                                loadFailed = true;
                            }

                            @Override
                            public boolean shouldOverrideUrlLoading(
                                    WebView view, String url) {
                                Uri uri = Uri.parse(url);
                                DebugLog
                                        .log(tag,
                                                "prepareWebView() sOUL() Uri ["
                                                        + uri.toString() + "]");
                                DebugLog
                                        .log(tag,
                                                "prepareWebView() sOUL() Uri Auth  ["
                                                        + uri.getAuthority() + "]");
                                DebugLog
                                        .log(tag,
                                                "prepareWebView() sOUL() Uri Query ["
                                                        + uri.getQuery() + "]");
                                DebugLog
                                        .log(tag,
                                                "prepareWebView() sOUL() Uri Host  ["
                                                        + uri.getHost() + "]");
                                DebugLog
                                        .log(tag,
                                                "prepareWebView() sOUL() Uri Path  ["
                                                        + uri.getPath() + "]");
                                // Counts at most one click per load. reload clears the flag.
                                if (!clicked) {
                                    DebugLog.log(tag,
                                            "loadAd() Sending Analytics Click");
                                    AppUtils.sendClickEvent(context, ad);
                                    clicked = true;
                                }
                                if ("market".equalsIgnoreCase(uri.getScheme())
                                        || "play.google.com".equalsIgnoreCase(
                                        uri.getAuthority())) {
                                    launchUri(uri, true);
                                } else {
                                    view.loadUrl(url);
                                }
                                return true;
                            }

                            // Marks the ad ready for showAd. A page that also reported an error
                            // stays blocked by loadFailed.
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                DebugLog
                                        .log(tag,
                                                "prepareWebView() onPageFinished()");
                                adLoaded = true;

                            }

                        });

                        // The view and its config are published only after every skip check has
                        // passed, so a skipped ad never replaces the stored one.
                        AdGlobals.currentAdView = view;
                        AdGlobals.currentAd = ad;

                    } else {
                        scheduleReload(ReloadReason.NO_FILL);
                    }
                }
            }
        });
    }

    // The first try is limited to the Play Store package. Any exception, such as no app handling
    // the intent, leads to one unrestricted retry; a second failure is swallowed and the recursion
    // ends because inPlayStore is then false. FLAG_ACTIVITY_NEW_TASK is needed because the context
    // is not an Activity. The broadcast is sent only after startActivity succeeds.
    final void launchUri(Uri uri, boolean inPlayStore) {
        try {
            Intent in = new Intent(Intent.ACTION_VIEW, uri);
            if (inPlayStore) {
                in.setPackage("com.android.vending");
            }
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(in);
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("com.teqnidev.cpalibrary.Constants.BROADCAST_EVENT"));

        } catch (Exception appEx) {
            if (inPlayStore) {
                // Retry without restricting the intent to the Play Store
                this.launchUri(uri, false);
            }
        }
    }

    // Expired names are collected first and removed afterward, because removing while iterating
    // values() would throw ConcurrentModificationException. The remaining records are then saved.
    private void pruneRecentPackages() {
        ArrayList<String> expired = new ArrayList<>();
        for (RecentPackage pack : recentPackages.values()) {
            if (!pack.isRecent()) {
                expired.add(pack.packageName);
            }
        }
        for (String packageName : expired) {
            recentPackages.remove(packageName);
        }
        AppUtils.saveAdRecords(context, recentPackages);
    }

    // Returns true only if the activity started. When the ad is not ready or has failed, the close
    // listener is told instead, which must have been set. When the ad is ready but the show
    // interval has not passed, it returns false, tells no one, and leaves adLoaded set.
    public final boolean showAd() {
        boolean result = false;
        if (adLoaded && !loadFailed) {
            // Uses the local lastShownTime, not the saved impression time. With the default, a
            // second show needs more than 150000 ms to have passed.
            if (System.currentTimeMillis() - lastShownTime > showIntervalMs) {
                DebugLog.log(tag, "show()");
                AppConfig ad = AdGlobals.currentAd;
                if (ad != null) {
                    RecentPackage pack = new RecentPackage(ad.packageName);
                    if (ad.delay == 0) {
                        // A delay of 0 would make the package never count as recent, so 600 s is
                        // used instead.
                        ad.delay = 600;
                    }
                    pack.ttlSeconds = ad.delay;
                    // Recording the package keeps the next reload from serving the same app for
                    // ad.delay seconds; pruning also persists the records.
                    recentPackages.put(pack.packageName, pack);
                    pruneRecentPackages();

                    DebugLog.log(tag, "loadAd() Sending Analytics Impression");
                    AppUtils.sendImpressionEvent(context, ad);
                    // The package is recorded and the impression sent before the activity starts,
                    // so both happen even if the start fails.
                    AppUtils.saveLastImpressionTime(context);

                }
                // Cleared before launching, so a loaded ad is shown at most once even if
                // startActivity throws. The next show then waits for a new load.
                adLoaded = false;
                try {
                    Intent intent = new Intent(context,
                            TeqnidevAdActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    // Updated only after a successful start, so a failed launch does not delay the
                    // next attempt.
                    lastShownTime = System.currentTimeMillis();
                    result = true;
                } catch (Exception e) {
                }
            }
        } else {
            AdGlobals.closeListener.onClosed();
        }
        return result;
    }

    // Reason codes that scheduleReload maps to retry delays.
    final static class ReloadReason {
        public static final int LOAD_FAILED = 1;
        public static final int PARSE_FAILED = 2;
        public static final int NO_FILL = 3;
        public static final int CANNOT_REQUEST = 4;
        public static final int PACKAGE_INSTALLED = 5;
        public static final int PACKAGE_OPENED = 6;

        protected ReloadReason() {
        }
    }
}
