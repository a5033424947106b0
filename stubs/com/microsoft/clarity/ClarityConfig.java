// Stand-in for the session-recording analytics SDK (not served by a registry): the settings the app passes to Clarity.initialize.
package com.microsoft.clarity;

import com.microsoft.clarity.models.ApplicationFramework;
import com.microsoft.clarity.models.LogLevel;

import java.util.List;

public class ClarityConfig {

    public final String projectId;
    public final String userId;
    public final LogLevel logLevel;
    public final boolean allowMeteredNetwork;
    public final boolean webViewCapture;
    public final List<String> allowedDomains;
    public final ApplicationFramework framework;
    public final List<String> disallowedScreens;
    public final List<String> allowedScreens;
    public final boolean disableOnLowEndDevices;
    public final Long dailyNetworkLimitMB;

    public ClarityConfig(String projectId, String userId, LogLevel logLevel, boolean allowMeteredNetwork,
                         boolean webViewCapture, List<String> allowedDomains, ApplicationFramework framework,
                         List<String> disallowedScreens, List<String> allowedScreens, boolean disableOnLowEndDevices,
                         Long dailyNetworkLimitMB) {
        this.projectId = projectId;
        this.userId = userId;
        this.logLevel = logLevel;
        this.allowMeteredNetwork = allowMeteredNetwork;
        this.webViewCapture = webViewCapture;
        this.allowedDomains = allowedDomains;
        this.framework = framework;
        this.disallowedScreens = disallowedScreens;
        this.allowedScreens = allowedScreens;
        this.disableOnLowEndDevices = disableOnLowEndDevices;
        this.dailyNetworkLimitMB = dailyNetworkLimitMB;
    }
}
