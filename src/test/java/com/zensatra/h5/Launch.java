/*
 * Boots MainActivity through setup with log output echoed to standard out, then prints the address
 * its WebView last loaded without asserting anything.
 */
package com.zensatra.h5;

import static org.robolectric.Shadows.shadowOf;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Starts the app in Robolectric as Android does: mvn -q test -Dtest=Launch */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        // getView exposes the wrapped platform WebView, whose Robolectric shadow records loaded
        // addresses.
        System.out.println("Loaded: " + shadowOf((android.webkit.WebView) webView.getView()).getLastLoadedUrl());
    }
}
