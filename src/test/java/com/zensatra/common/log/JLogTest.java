/*
 * Checks the JLog switch with Robolectric's ShadowLog: a debug, an info and an error message are
 * sent with logging on, then the same three with it off, and only the first three may be captured,
 * in order and at matching priorities.
 */
package com.zensatra.common.log;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JLogTest {
    @Test
    public void writesOnlyWhileLoggingIsOn() {
        JLog.setLogOn(true);
        JLog.d("JLogTest", "debug");
        JLog.i("JLogTest", "info");
        JLog.e("JLogTest", "error");
        JLog.setLogOn(false);
        JLog.d("JLogTest", "silent");
        JLog.i("JLogTest", "silent");
        JLog.e("JLogTest", "silent");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("JLogTest");
        assertEquals(3, logs.size());
        // The throwable is expected to be null because JLog's methods never pass one.
        assertEquals(new ShadowLog.LogItem(Log.DEBUG, "JLogTest", "debug", null), logs.get(0));
        assertEquals(new ShadowLog.LogItem(Log.INFO, "JLogTest", "info", null), logs.get(1));
        assertEquals(new ShadowLog.LogItem(Log.ERROR, "JLogTest", "error", null), logs.get(2));
    }
}
