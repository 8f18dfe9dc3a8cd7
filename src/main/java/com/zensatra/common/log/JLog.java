/*
 * Wraps android.util.Log behind one process-wide switch that starts off, so d, i and e write
 * nothing until setLogOn(true) is called; turning it off silences the very next call.
 */
package com.zensatra.common.log;

import android.content.Context;
import android.util.Log;

public class JLog {
    private static Context mContext;
    private static boolean mLogOn = false;

    public static void setContext(Context context) {
        mContext = context;
    }

    public static void setLogOn(boolean logOn) {
        mLogOn = logOn;
    }

    public static void d(String tag, String msg) {
        if (mLogOn) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (mLogOn) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (mLogOn) {
            Log.e(tag, msg);
        }
    }
}
