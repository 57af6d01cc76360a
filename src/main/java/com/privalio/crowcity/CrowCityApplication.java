/*
 * Keeps the running Application in a static field, set in onCreate, for code that has no Context
 * at hand; getInstance returns null until then.
 */
package com.privalio.crowcity;

import android.app.Application;

public class CrowCityApplication extends Application {

    //下载统计上报的渠道名
    public static final String NEW_CHANNEL_NAME = "crowcity";

    private static CrowCityApplication instance;

    public static CrowCityApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
