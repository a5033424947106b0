// Part of the Adjust stand-in (see Adjust.java): the configuration passed to initSdk.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    final Context context;
    final String appToken;
    final String environment;
    private LogLevel logLevel = LogLevel.INFO;
    private String fbAppId;
    private String externalDeviceId;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }

    /**
     * This stub only stores the level; in the Adjust SDK it sets how much the SDK logs.
     */
    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void setFbAppId(String fbAppId) {
        this.fbAppId = fbAppId;
    }

    public void setExternalDeviceId(String externalDeviceId) {
        this.externalDeviceId = externalDeviceId;
    }

    public String getExternalDeviceId() {
        return externalDeviceId;
    }
}
