/*
 * Publishes the Application as a static instance at process start and reads the packaged asset
 * app_params.json into a string. Bytes are gathered whole and decoded as UTF-8 once, so a
 * character split across 1024-byte reads stays intact. If reading fails, the error is logged and
 * the parameters stay null until setmAppParams sets them.
 */
package com.zensatra.h5;

import android.app.Application;

import com.zensatra.common.log.JLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AppInfo extends Application {
    public static final String TAG = "AppInfo";

    private static AppInfo mInstance;
    //h5启动sdk时传的配置参数
    private String mAppParams;

    public static AppInfo getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        try (InputStream in = getAssets().open("app_params.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            mAppParams = out.toString("UTF-8");
        } catch (IOException e) {
            JLog.e(TAG, "app_params.json: " + e.getMessage());
        }
    }

    public String getmAppParams() {
        return mAppParams;
    }

    public void setmAppParams(String appParams) {
        mAppParams = appParams;
    }
}
