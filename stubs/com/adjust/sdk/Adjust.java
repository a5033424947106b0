// Stand-in for the Adjust attribution SDK (the app calls 5.9 members that no served version has): keeps the
// configuration, global parameters and tracked events in memory and sends nothing.
package com.adjust.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Adjust {

    private static AdjustConfig config;
    private static String externalDeviceId;
    private static final Map<String, String> callbackParameters = new LinkedHashMap<>();
    private static final Map<String, String> partnerParameters = new LinkedHashMap<>();
    private static final List<AdjustEvent> trackedEvents = new ArrayList<>();

    public static synchronized void initSdk(AdjustConfig adjustConfig) {
        config = adjustConfig;
        externalDeviceId = adjustConfig.getExternalDeviceId();
    }

    /** No attribution server answers, so there is no Adjust device id. */
    public static void getAdid(OnAdidReadListener listener) {
        listener.onAdidRead(null);
    }

    /** No Google Play services advertising id on this device. */
    public static void getGoogleAdId(Context context, OnGoogleAdIdReadListener listener) {
        listener.onGoogleAdIdRead(null);
    }

    public static synchronized void setExternalDeviceIdInDelay(String id) {
        externalDeviceId = id;
    }

    public static synchronized void addGlobalCallbackParameter(String key, String value) {
        callbackParameters.put(key, value);
    }

    public static synchronized void removeGlobalCallbackParameters() {
        callbackParameters.clear();
    }

    public static synchronized void addGlobalPartnerParameter(String key, String value) {
        partnerParameters.put(key, value);
    }

    public static synchronized void removeGlobalPartnerParameters() {
        partnerParameters.clear();
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        if (config != null && event != null)
            trackedEvents.add(event);
    }

    /** Tracks the event; with no verification server the purchase stays unverified. */
    public static void verifyAndTrackPlayStorePurchase(AdjustEvent event, OnPurchaseVerificationFinishedListener listener) {
        trackEvent(event);
        listener.onVerificationFinished(new AdjustPurchaseVerificationResult("not_verified", 100, "No verification service"));
    }
}
