/*
 * Drives MainActivity end to end under Robolectric: each test puts launch parameters on the
 * AppInfo instance, builds and resumes the activity, then checks what its WebView loaded, what
 * AnalyticsClass logged, which activities started and which dialogs showed. Parameters must be set
 * before the activity is built, because the entry URL and the advert data are expected to be fixed
 * at creation. Dialog buttons act only after the main looper is idled, and the quitting paths end
 * in System.exit, which assertExits traps.
 */
package com.zensatra.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every expected entry URL begins with this fixed address; each test appends exactly what its
     * parameters and device facts should add.
     */
    private static final String BASE_URL = "https://portal.example/h5sdk/enter.html?os=android&advType=sdk";
    /**
     * Model and release come from Build, so expectations follow whatever Robolectric reports; IMEI
     * and Android ID, when set, are interleaved with these rather than appended.
     */
    private static final String DEVICE_FACTS = "&phoneModel=" + Build.MODEL + "&system=" + Build.VERSION.RELEASE;

    /**
     * Overwrites whatever AppInfo read from the asset, with null meaning no parameters; setup()
     * runs create, start, postCreate, resume and visible, so the entry URL is already loaded on
     * return.
     */
    private static ActivityController<MainActivity> launch(String appParams) {
        AppInfo.getInstance().setmAppParams(appParams);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    /**
     * The cast reaches the platform WebView behind the SDK view, whose Robolectric shadow records
     * loads and reload calls.
     */
    private static android.webkit.WebView systemWebView(MainActivity activity) {
        return (android.webkit.WebView) webView(activity).getView();
    }

    private static String loadedUrl(MainActivity activity) {
        return shadowOf(systemWebView(activity)).getLastLoadedUrl();
    }

    private static String analyticsLog() {
        return ShadowLog.getLogsForTag("AnalyticsClass").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
    }

    /**
     * Dialog button clicks are delivered through posted messages, so their effects appear only
     * after the main looper runs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails unless the newest AlertDialog is showing with exactly this message, then hands it back
     * for button checks.
     */
    private static AlertDialog latestDialog(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /** exit() ends with System.exit(0): trap it so that the test JVM goes on. */
    private static void assertExits(AlertDialog dialog, int button) {
        SecurityManager before = System.getSecurityManager();
        // Every other permission is allowed, so installing this manager does not block the test's
        // own work, including restoring the previous manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Turning the exit into this exception is what assertThrows waits for; a click
                // that never reaches System.exit fails the assertion.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            assertThrows(SecurityException.class, () -> {
                dialog.getButton(button).performClick();
                // Idling sits inside the lambda because the exit may run from the posted click
                // handler rather than within performClick.
                idle();
            });
        } finally {
            System.setSecurityManager(before);
        }
    }

    @Test
    public void entryUrlCarriesAllParametersAndDeviceFacts() {
        MainActivity activity = launch("{\"ggid\":\"g1\",\"ggkey\":\"k1\",\"sdkver\":\"2.0\",\"ctype\":\"c1\",\"advert_data\":{}}").get();
        // Expected order: ggid, ggkey, sdkver, then device facts, then ctype; advert_data never
        // appears in the URL.
        assertEquals(BASE_URL + "&ggid=g1&ggkey=k1&sdkver=2.0" + DEVICE_FACTS + "&ctype=c1", loadedUrl(activity));
    }

    @Test
    public void entryUrlWithoutParametersIsTheBaseUrl() {
        // No parameters at all leave even the device facts off, unlike unparsable parameters in
        // the next test.
        assertEquals(BASE_URL, loadedUrl(launch(null).get()));
    }

    @Test
    public void parametersThatFailToParseStillGetDeviceFactsAndReportEmptyAdvertData() {
        // Text that is not JSON still gets device facts, and the advert data falls back to an
        // empty object, as when it is missing.
        assertEquals(BASE_URL + DEVICE_FACTS, loadedUrl(launch("not json").get()));
        assertTrue(analyticsLog().contains("onCreate activity=MainActivity advert_data={}"));
    }

    @Test
    public void emptyGgidIsLeftOut() {
        // An empty ggid is dropped entirely rather than sent with no value.
        assertEquals(BASE_URL + "&ggkey=k1" + DEVICE_FACTS, loadedUrl(launch("{\"ggid\":\"\",\"ggkey\":\"k1\"}").get()));
    }

    @Test
    public void imeiAndAndroidIdReachTheEntryUrl() {
        Context context = RuntimeEnvironment.getApplication();
        // The permission is granted first so reading the device ID does not throw
        // SecurityException, which DeviceUtil would turn into an empty IMEI.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");

        String url = loadedUrl(launch("{\"ggid\":\"g1\"}").get());
        // Expected placement: imei after the parameters and before phoneModel, androidId between
        // phoneModel and system.
        assertEquals(BASE_URL + "&ggid=g1&imei=860000000000001&phoneModel=" + Build.MODEL
                + "&androidId=a1b2c3d4&system=" + Build.VERSION.RELEASE, url);
    }

    @Test
    public void packagedParametersReachTheApplication() throws Exception {
        // Robolectric creates the manifest's Application, so AppInfo.onCreate has read the asset
        // before the test body; comparing with the file on disk checks the whole read and its
        // UTF-8 decoding. The relative path assumes the module root as working directory.
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppInfo);
        String packaged = new String(Files.readAllBytes(Paths.get("src/main/assets/app_params.json")), StandardCharsets.UTF_8);
        assertEquals(packaged, AppInfo.getInstance().getmAppParams());
    }

    @Test
    public void webViewRunsJavaScriptWithItsAppCache() {
        MainActivity activity = launch(null).get();
        assertTrue(webView(activity).getSettings().getJavaScriptEnabled());
        // The app cache path is read from the platform WebView's RoboWebSettings; only its last
        // segment is fixed, so the directory above it is not asserted.
        RoboWebSettings settings = (RoboWebSettings) systemWebView(activity).getSettings();
        assertTrue(settings.getAppCachePath().endsWith("/jzwebcache"));
    }

    @Test
    public void advertDataIsReported() {
        launch("{\"ggid\":\"g1\",\"advert_data\":{\"channel\":\"a7\"}}");
        assertTrue(analyticsLog().contains("onCreate activity=MainActivity advert_data={\"channel\":\"a7\"}"));
    }

    @Test
    public void missingAdvertDataReportsEmptyObject() {
        launch("{\"ggid\":\"g1\"}");
        assertTrue(analyticsLog().contains("onCreate activity=MainActivity advert_data={}"));
    }

    @Test
    public void lifecycleCallbacksAreReported() {
        ActivityController<MainActivity> controller = launch("{\"advert_data\":{\"channel\":\"a7\"}}");
        MainActivity activity = controller.get();
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        Bundle state = new Bundle();
        // Save and restore go through instrumentation with the same Bundle, so both callbacks run
        // on the live activity.
        ShadowInstrumentation.getInstrumentation().callActivityOnSaveInstanceState(activity, state, new PersistableBundle());
        ShadowInstrumentation.getInstrumentation().callActivityOnRestoreInstanceState(activity, state);
        controller.pause().stop().destroy();

        String log = analyticsLog();
        for (String event : new String[]{"onStart", "onResume", "onNewIntent", "onConfigurationChanged",
                "onSaveInstanceState", "onRestoreInstanceState", "onPause", "onStop", "onDestroy"}) {
            // The trailing space is the separator report writes after an event name, so a name
            // cannot match merely as the prefix of a longer one.
            assertTrue(event, log.contains(event + " "));
        }
        // The advert data given at onCreate must still be carried by the last event, onDestroy.
        assertTrue(log.contains("onDestroy activity=MainActivity advert_data={\"channel\":\"a7\"}"));
    }

    /**
     * With checkActivities on, starting an activity that nothing resolves throws, so the link must
     * first open in a registered fake app, then, once that app is removed, raise an install
     * dialog.
     */
    private static void assertPayLink(String link, String appPackage, String message, String downloadPage) {
        MainActivity activity = launch(null).get();
        WebView webView = webView(activity);
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = appPackage;
        app.activityInfo.name = appPackage + ".PayActivity";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // the app is there: the link opens in it
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, app);
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, link));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(link), opened.getData());

        // the app is missing: the dialog offers its download page
        shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(view, appPackage);
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, link));
        // No start is recorded, so the missing app must be detected before any launch is
        // attempted.
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog dialog = latestDialog(message);
        assertEquals("立即安装", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Checking is switched off because nothing in the test package manager resolves the
        // download page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Uri.parse(downloadPage), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void wechatPayLinkOpensWechatOrOffersItsDownload() {
        assertPayLink("weixin://wap/pay?prepayid=wx01", "com.tencent.mm",
                "未检测到微信客户端，请安装后重试。", "https://weixin.qq.com/cgi-bin/readtemplate?t=w_down");
    }

    @Test
    public void alipayLinkOpensAlipayOrOffersItsDownload() {
        assertPayLink("alipays://platformapi/startApp?appId=20000067", "com.eg.android.AlipayGphone",
                "未检测到支付宝客户端，请安装后重试。", "https://d.alipay.com");
    }

    @Test
    public void webLinkLoadsInTheSameWebView() {
        MainActivity activity = launch(null).get();
        WebView webView = webView(activity);
        // An ordinary web address is overridden too, but loaded into this same WebView, which is
        // what the shadow records, and no activity starts.
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, "https://portal.example/game/1"));
        assertEquals("https://portal.example/game/1", loadedUrl(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pageErrorOffersReloadOrQuit() {
        MainActivity activity = launch(null).get();
        WebView webView = webView(activity);
        // A one-element array lets the anonymous request change its answer between calls, since it
        // can capture only effectively final locals.
        boolean[] mainFrame = {false};
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(BASE_URL); }
            public boolean isForMainFrame() { return mainFrame[0]; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };

        webView.getWebViewClient().onReceivedError(webView, request, error); // an image or script of the page
        // Sub-resource errors are expected to pass silently; only main-frame errors raise the
        // dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        mainFrame[0] = true;
        webView.getWebViewClient().onReceivedError(webView, request, error);
        AlertDialog dialog = latestDialog("网络错误，请检查网络");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, shadowOf(systemWebView(activity)).getReloadInvocations());
        assertFalse(activity.isFinishing());

        // A second main-frame error shows the dialog again; this time quitting must reach
        // System.exit and finish the activity.
        webView.getWebViewClient().onReceivedError(webView, request, error);
        assertExits(latestDialog("网络错误，请检查网络"), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAsksBeforeQuitting() {
        MainActivity activity = launch(null).get();
        // A full press, down then up, goes through the activity's key handling and must raise the
        // same confirmation as onBackPressed below.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = latestDialog("是否退出游戏？");
        assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        // Cancelling must not report exit, so the exit event belongs to confirming, not to showing
        // the dialog.
        assertFalse(analyticsLog().contains("exit "));

        activity.onBackPressed();
        dialog = latestDialog("是否退出游戏？");
        assertEquals("退出", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertExits(dialog, AlertDialog.BUTTON_POSITIVE);
        // The exit line is present even though System.exit was trapped, so it is reported before
        // the exit call.
        assertTrue(analyticsLog().contains("exit activity=MainActivity"));
        assertTrue(activity.isFinishing());
    }
}
