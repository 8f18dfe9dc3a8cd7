/*
 * Turns an Activity's lifecycle events into log lines: each public method records one event as an
 * info line under TAG, naming the event, the Activity's local class name and the advert data.
 */
package com.zensatra.entity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.zensatra.common.log.JLog;

/**
 * sdk统计：上报广告数据和生命周期。
 * The advert/statistics service itself is an ad service and is not rebuilt here:
 * each event is reported to the log through JLog instead.
 */
public class AnalyticsClass {
    public static final String TAG = "AnalyticsClass";

    private Activity mActivity;
    /**
     * Set only by onCreate; events logged before it print null, and every later event repeats the
     * same value.
     */
    private String mAdvertData;

    public AnalyticsClass(Activity activity) {
        mActivity = activity;
    }

    public void onCreate(String advertData) {
        mAdvertData = advertData;
        report("onCreate");
    }

    public void onStart() {
        report("onStart");
    }

    public void onResume() {
        report("onResume");
    }

    public void onPause() {
        report("onPause");
    }

    public void onStop() {
        report("onStop");
    }

    public void onDestroy() {
        report("onDestroy");
    }

    public void onNewIntent(Intent intent) {
        report("onNewIntent " + intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        report("onActivityResult " + requestCode + " " + resultCode + " " + data);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        report("onConfigurationChanged " + newConfig);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        report("onRestoreInstanceState");
    }

    public void onSaveInstanceState(Bundle outState) {
        report("onSaveInstanceState");
    }

    public void exit() {
        report("exit");
    }

    private void report(String event) {
        // Everything passes through JLog.i, so with logging switched off no event is recorded;
        // MainActivityTest matches substrings of this exact format, such as the event name
        // followed by a space and then activity=MainActivity.
        JLog.i(TAG, event + " activity=" + mActivity.getLocalClassName() + " advert_data=" + mAdvertData);
    }
}
