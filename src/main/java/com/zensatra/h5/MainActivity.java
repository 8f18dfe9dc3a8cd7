/*
 * Hosts an H5 page in one WebView. onCreate reads the launch-parameter JSON from AppInfo and turns
 * it into an entry address and an advert payload, then configures the WebView and loads that
 * address. One AnalyticsClass instance is exposed to page JavaScript as "analytics" and is told
 * about each lifecycle callback before the framework handles it. Payment-scheme links are handed
 * to external apps, and load errors and the back key raise themed dialogs. exit() ends the whole
 * process.
 */
package com.zensatra.h5;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.Process;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;

import com.zensatra.common.log.JLog;
import com.zensatra.common.utils.DeviceUtil;
import com.zensatra.entity.AnalyticsClass;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    public static final String TAG = "MainActivity";

    /**
     * Appended to getFilesDir() to form the cache directory, so it must keep its leading
     * separator.
     */
    private static final String APP_CACHE_DIRNAME = "/jzwebcache";
    private WebView mWebView;
    private WebSettings mWebSettings;

    private String mUrl;
    /**
     * Raw launch JSON; when it is null or empty, the bare base address is loaded and "{}" is
     * reported as advert data.
     */
    private String mAppParams;
    /**
     * initAdvert, the JavaScript bridge and every lifecycle override dereference this, so it must
     * be built before any of them run.
     */
    private AnalyticsClass mAnalyticsClass;

    /**
     * Order matters: mAppParams is read before generateEntryUrl and initAdvert parse it, and
     * mAnalyticsClass is created before initAdvert reports to it and initView registers it with
     * the page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //log
        JLog.setContext(this);
        JLog.setLogOn(true);
        //sdk统计
        mAnalyticsClass = new AnalyticsClass(this);
        //获取h5启动sdk时传的配置参数
        mAppParams = AppInfo.getInstance().getmAppParams();
        //入口
        mUrl = generateEntryUrl();

        //上报广告数据
        initAdvert();
        //webview
        initView();
    }

    /**
     * Calls mAnalyticsClass.onCreate once with a JSON object string. For example,
     * {"advert_data":{"id":1}} reports {"id":1}. Params without advert_data, malformed JSON, or an
     * advert_data value that is not an object all reach the final call with the still-empty
     * object, "{}".
     */
    private void initAdvert() {
        JSONObject advertData = new JSONObject();
        try {
            //广告内容
            if (TextUtils.isEmpty(mAppParams)) {
                JLog.e(TAG, "data is null." + mAppParams);
                mAnalyticsClass.onCreate(advertData.toString());
                return;
            } else {
                JLog.d(TAG, "mAppParams: " + mAppParams);
                JSONObject dataParams = new JSONObject(mAppParams);

                if (dataParams.has("advert_data")) {
                    advertData = dataParams.getJSONObject("advert_data");
                    mAnalyticsClass.onCreate(advertData.toString());
                    return;
                }
            }
        } catch (JSONException e) {
            JLog.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        mAnalyticsClass.onCreate(advertData.toString());
    }

    private void initWebView() {
        // Requires setContentView to have run, because the view is looked up in activity_main;
        // mWebView stays null until this line.
        mWebView = findViewById(R.id.webView);
        WebSettings settings = mWebView.getSettings();

        /**********  设置JavaScript ************/
        // 支持js
        settings.setJavaScriptEnabled(true);
        // Drops a legacy bridge name so pages see only the interface added next.
        mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        // Page scripts call mAnalyticsClass through the global "analytics", so the object must
        // already exist here.
        mWebView.addJavascriptInterface(mAnalyticsClass, "analytics");
        // 设置弹出对话框，Web页面内的js对话框会走到这里，
        mWebView.setWebChromeClient(new WebChromeClient()
        );
        //拨高渲染优先级
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        /**********  设置数据 ************/

        settings.setAllowContentAccess(true);
        // 设置可以访问文件
        settings.setAllowFileAccess(true);
        // 设置支持通用js跨域
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(true);
        }
        // 支持插件
        settings.setPluginState(WebSettings.PluginState.ON);

        //设置缓存
        String appCachePath = getFilesDir().getAbsolutePath() + APP_CACHE_DIRNAME;
        // DOM storage, database storage and the app cache are enabled together; the cache lives
        // under the app's private files directory.
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        JLog.i("cachePath", appCachePath);
        settings.setAppCachePath(appCachePath);
        settings.setAppCacheEnabled(true);
        //打印数据库路径
        JLog.i("databasepath", settings.getDatabasePath());

        //其他细节操作
        settings.setSaveFormData(false); // 不保存表单数据
        // Together these size the page to its viewport width and zoom out to fit the screen; user
        // zoom is switched off below.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        //设置缩放是否
        settings.setSupportZoom(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("weixin://wap/pay?")) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // Starts the pay handler in its own task, clearing any task that app
                        // already had, instead of stacking it on this activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        // startActivity throws when no installed app handles the scheme. The
                        // dialog then offers the download page in a browser, and Cancel only
                        // dismisses it.
                        JZDialog().setMessage("未检测到微信客户端，请安装后重试。")
                                .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Uri weixinUrl = Uri.parse("https://weixin.qq.com/cgi-bin/readtemplate?t=w_down");
                                        Intent weixinIntent = new Intent(Intent.ACTION_VIEW, weixinUrl);
                                        startActivity(weixinIntent);
                                    }
                                }).setNegativeButton("取消", null)
                                .show();
                    }
                    return true;
                } else if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                    // Any address that starts with "alipay" is passed to whichever app claims it;
                    // unlike the branch above, no task flags are set.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e)
                    {
                        JZDialog().setMessage("未检测到支付宝客户端，请安装后重试。")
                                .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Uri alipayUrl = Uri.parse("https://d.alipay.com");
                                        Intent alipayIntent = new Intent(Intent.ACTION_VIEW, alipayUrl);
                                        startActivity(alipayIntent);
                                    }
                                }).setNegativeButton("取消", null)
                                .show();
                    }
                    return true;
                }else if (url.startsWith("http") || url.startsWith("https")) {
                    // Because the method returns true, the explicit load is the only one, and the
                    // page stays inside this WebView.
                    view.loadUrl(url);
                    return true;
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);

            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                // Only a failure of the top-level document raises the dialog; a broken image or
                // script goes only to the base handler below.
                if (webResourceRequest.isForMainFrame()) {
                    // Because the dialog cannot be cancelled, back or outside taps won't dismiss
                    // it, so the user must pick reload or exit.
                    JZDialog().setMessage("网络错误，请检查网络")
                            .setCancelable(false)
                            .setPositiveButton("刷新", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retries the current page; if it fails again, this callback
                                    // runs again and shows a new dialog.
                                    mWebView.reload();
                                }
                            }).setNegativeButton("退出", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exit();
                        }
                    }).show();
                }
                super.onReceivedError(webView, webResourceRequest, webResourceError);
            }
        });
    }

    /**
     * initWebView must run first because it assigns mWebView; mUrl was set in onCreate before this
     * call.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {
        initWebView();
        mWebView.loadUrl(mUrl);
    }

    /**
     * The base address already carries a query string, so each added field starts with "&" and its
     * value passes through Uri.encode. With no params, the base is returned alone, without device
     * fields. For example, {"ggid":"7","ctype":"a b"} yields base + "&ggid=7" + device fields +
     * "&ctype=a%20b".
     */
    private String generateEntryUrl() {
        String baseUrl = "https://portal.example/h5sdk/enter.html?os=android&advType=sdk";
        if (TextUtils.isEmpty(mAppParams)) {
            JLog.e(TAG, "data is null." + mAppParams);
            return baseUrl;
        } else {
            JLog.d(TAG, "mAppParams: " + mAppParams);
            JSONObject dataParams = null;
            // Starting empty means ctype is appended, last of all, only when the JSON has a
            // non-empty value.
            String ctype = "";
            try {
                // If a parse error occurs here or later, control jumps to the catch block; fields
                // already appended are kept and device fields are still added.
                dataParams = new JSONObject(mAppParams);
                if (dataParams.has("ggid")) {

                    String ggid = dataParams.optString("ggid");
                    if (!TextUtils.isEmpty(ggid)) {
                        baseUrl = baseUrl + "&ggid=" + Uri.encode(ggid);
                    } else {
                        JLog.e(TAG, "dataParams ggid null");
                    }
                } else {
                    JLog.e(TAG, "dataParams ggid not found");
                }

                if (dataParams.has("ggkey")) {
                    String ggkey = dataParams.optString("ggkey");
                    if (!TextUtils.isEmpty(ggkey)) {
                        baseUrl = baseUrl + "&ggkey=" + Uri.encode(ggkey);
                    } else {
                        JLog.e(TAG, "dataParams ggkey null");
                    }
                } else {
                    JLog.e(TAG, "dataParams ggkey not found");
                }

                if (dataParams.has("sdkver")) {
                    String sdkver = dataParams.optString("sdkver");
                    if (!TextUtils.isEmpty(sdkver)) {
                        baseUrl = baseUrl + "&sdkver=" + Uri.encode(sdkver);
                    } else {
                        JLog.e(TAG, "dataParams sdkver null");
                    }
                } else {
                    JLog.e(TAG, "dataParams sdkver not found");
                }

                if (dataParams.has("ctype")) {
                    ctype = dataParams.optString("ctype");
                } else {
                    JLog.e(TAG, "dataParams ctype null");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // 设备信息在参数解析失败时也会拼接
            String imei = DeviceUtil.getDeviceNo(this);
            // Each device value is appended only when it is non-empty, so an unavailable
            // identifier is simply omitted.
            if (!TextUtils.isEmpty(imei)) {
                baseUrl = baseUrl + "&imei=" + Uri.encode(imei);
            }

            String phoneModel = DeviceUtil.getPhoneModel();
            if (!TextUtils.isEmpty(phoneModel)) {
                baseUrl = baseUrl + "&phoneModel=" + Uri.encode(phoneModel);
            }

            String androidId = DeviceUtil.getAndroidId(this);
            if (!TextUtils.isEmpty(androidId)) {
                baseUrl = baseUrl + "&androidId=" + Uri.encode(androidId);
            }

            String os = DeviceUtil.getOS();
            if (!TextUtils.isEmpty(os)) {
                baseUrl = baseUrl + "&system=" + Uri.encode(os);
            }

            if (!TextUtils.isEmpty(ctype)) {
                baseUrl = baseUrl + "&ctype=" + Uri.encode(ctype);
            }
        }


        return baseUrl;
    }
    /**
     * Each call returns a fresh builder themed with the JZDialog style, so dialogs never share
     * state.
     */
    private AlertDialog.Builder JZDialog(){
        return new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.JZDialog));
    }

    /**
     * 返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK && keyCode == KeyEvent.KEYCODE_HOME) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("是否退出游戏？");
            builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    exit();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // super is never called, so back neither closes the activity nor steps back in page
        // history; only the Exit button leaves.
        AlertDialog.Builder builder = JZDialog();
        builder.setMessage("是否退出游戏？");
        builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                exit();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }
    /**
     * mAnalyticsClass is told first, while the process is alive; then the activity finishes and
     * the whole process is terminated.
     */
    private void exit() {
        mAnalyticsClass.exit();
        super.finish();
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    /**
     * From here on, each override forwards its call to mAnalyticsClass before the framework
     * handles it.
     */
    @Override
    protected void onPause() {
        mAnalyticsClass.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mAnalyticsClass.onResume();
        super.onResume();
    }

    @Override
    protected void onStart() {
        mAnalyticsClass.onStart();
        super.onStart();
    }

    @Override
    protected void onStop() {
        mAnalyticsClass.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mAnalyticsClass.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        mAnalyticsClass.onNewIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mAnalyticsClass.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        mAnalyticsClass.onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        mAnalyticsClass.onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // Only outState goes to mAnalyticsClass; outPersistentState reaches the framework alone.
        mAnalyticsClass.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState, outPersistentState);
    }
}
