package com.selnenia.vivabahrain.data;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Base64;
import com.selnenia.vivabahrain.data.providers.CacheProvider;
import com.selnenia.vivabahrain.data.providers.FileProvider;
import com.selnenia.vivabahrain.data.providers.ImageCacheProvider;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.selnenia.vivabahrain.data.providers.WebProvider;
import com.selnenia.vivabahrain.lib.Result;
import com.selnenia.vivabahrain.lib.Size;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DataAccess {

    private final FileProvider fileProvider = new FileProvider();
    private final WebProvider webProvider = new WebProvider();
    private final ParseProvider parseProvider = new ParseProvider();
    private final CacheProvider cacheProvider = new CacheProvider();

    public static class DeviceSignature {
        public String deviceUUID;
        public String signature;
        public long timestamp;

        public DeviceSignature() {
            timestamp = new Date().getTime() / 1000;
            deviceUUID = DataAccess.getInstance().getDeviceUUID();
        }

        public DeviceSignature computeSignature() {
            String token = (String) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.TOKEN);
            if (deviceUUID != null && token != null) {
                signature = Environment.hashMac("HmacSHA256", deviceUUID + timestamp, token);
            }
            return this;
        }
    }

    public DataResult checkEsimSwitchEligibilioty(String planId, boolean withReAuth) {
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestEsimSwitchEligibility(
                planId, getCurrentProfile().getUsername(),
                signature.deviceUUID, signature.timestamp, signature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dr = parseProvider.parseEsimSwitchEligibilityResult(result.getResponse());

        if (dr.isAuthError()) {
            if (withReAuth) {
                dr = autoLoginNative(false);
                if (dr.succeeded()) {
                    return checkEsimSwitchEligibilioty(planId, false);
                }

            }
            triggerAuthenticator(dr);
        }
        return dr;
    }

    public DataResult initiateEsimSwitch(String planId, boolean withReAuth) {
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestEsimSwitchInitiate(
                planId, getCurrentProfile().getUsername(),
                signature.deviceUUID, signature.timestamp, signature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dr = parseProvider.parseEsimSwitchInitiateResult(result.getResponse());
        if (dr.isAuthError()) {
            if (withReAuth) {
                dr = autoLoginNative(false);
                if (dr.succeeded()) {
                    return initiateEsimSwitch(planId, false);
                }
            }
            triggerAuthenticator(dr);
        }
        return dr;
    }

    public DataResult getEsimSwitchKycData(String planId, boolean withReAuth) {
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestSimKycData(
                planId,"switch_to_esim", getCurrentProfile().getUsername(),
                signature.deviceUUID, signature.timestamp, signature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dr = parseProvider.parseSimKycDataResult(result.getResponse());
        if (dr.isAuthError()) {
            if (withReAuth) {
                dr = autoLoginNative(false);
                if (dr.succeeded()) {
                    return getEsimSwitchKycData(planId, false);
                }
            }
            triggerAuthenticator(dr);
        }
        return dr;
    }

    public DataResult submitPaymentSimChange(String simType, String transactionNumber, String transactionAmout, boolean withReAuth) {
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestEsimSwitchSubmitPayment(
                simType, transactionAmout, transactionNumber, getCurrentProfile().getUsername(),
                signature.deviceUUID, signature.timestamp, signature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dr = parseProvider.parseSubmitPaymentNative(result.getResponse());
        if (dr.isAuthError()) {
            if (withReAuth) {
                dr = autoLoginNative(false);
                if (dr.succeeded()) {
                    return submitPaymentSimChange(simType, transactionNumber, transactionAmout, false);
                }
            }
            triggerAuthenticator(dr);
        }
        return dr;
    }

    public DataResult submitSamsungPaySimChange(String simType, String transactionNumber, String transactionAmout, boolean withReAuth) {
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestEsimSwitchSubmitSamsungPay(
                simType, transactionNumber, transactionAmout, getCurrentProfile().getUsername(),
                signature.deviceUUID, signature.timestamp, signature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dr = parseProvider.parseEsimSwitchPaymentStatusNative(result.getResponse());
        if (dr.isAuthError()) {
            if (withReAuth) {
                dr = autoLoginNative(false);
                if (dr.succeeded()) {
                    return submitSamsungPaySimChange(simType, transactionNumber, transactionAmout, false);
                }
            }
            triggerAuthenticator(dr);
        }
        return dr;
    }

    public DataResult getSimChangePaymentStatus(String simType, String transactionNumber, String transactionAmout, HashMap<String,String> simPack, String sts, boolean withReAuth) {
        DeviceSignature signature = new DeviceSignature().computeSignature();
        HashMap<String, String> simPackParams = simPack == null ? new HashMap<>() : simPack;
        Result result = webProvider.requestEsimSwitchPaymentStatus(
                simType, transactionAmout, simPackParams, sts, transactionNumber, getCurrentProfile().getUsername(),
                signature.deviceUUID, signature.timestamp, signature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dr = parseProvider.parseEsimSwitchPaymentStatusNative(result.getResponse());
        if (dr.isAuthError()) {
            if (withReAuth) {
                dr = autoLoginNative(false);
                if (dr.succeeded()) {
                    return getSimChangePaymentStatus(simType, transactionNumber, transactionAmout, simPack, sts, false);
                }
            }
            triggerAuthenticator(dr);
        }
        return dr;
    }

    public DataResult getMyRequests(final boolean withReAuth) {

        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestMyRequests(
                getCurrentProfile().getUsername(),
                signature.deviceUUID, signature.timestamp, signature.signature);


        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dr = parseProvider.parseMyRequests(result.getResponse());
        if (dr.isAuthError()) {
            if (withReAuth) {
                dr = autoLoginNative(false);
                if (dr.succeeded()) {
                    return getMyRequests(false);
                }
            }
            triggerAuthenticator(dr);
        }
        return dr;
    }

    public DataResult checkCprUpdateEligibilioty(boolean withReAuth) {
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestCprUpdateEligibility(
                getCurrentProfile().getUsername(),
                signature.deviceUUID, signature.timestamp, signature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dr = parseProvider.parseCprUpdateEligibilityResult(result.getResponse());

        if (dr.isAuthError()) {
            if (withReAuth) {
                dr = autoLoginNative(false);
                if (dr.succeeded()) {
                    return checkCprUpdateEligibilioty(false);
                }
            }
            triggerAuthenticator(dr);
        }
        return dr;
    }

    public DataResult getCprUpdateToken(boolean withReAuth) {
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestCprUpdateToken(
                getCurrentProfile().getUsername(),
                signature.deviceUUID, signature.timestamp, signature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dr = parseProvider.parseCprUpdateEligibilityResult(result.getResponse());

        if (dr.isAuthError()) {
            if (withReAuth) {
                dr = autoLoginNative(false);
                if (dr.succeeded()) {
                    return getCprUpdateToken(false);
                }
            }
            triggerAuthenticator(dr);
        }
        return dr;
    }

    public DataResult getStandaloneCprUpdateKycData(boolean withReAuth) {
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestCprUpdateKycData(
                getCurrentProfile().getUsername(),
                signature.deviceUUID, signature.timestamp, signature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dr = parseProvider.parseCprUpdateKycDataResult(result.getResponse());

        if (dr.isAuthError()) {
            if (withReAuth) {
                dr = autoLoginNative(false);
                if (dr.succeeded()) {
                    return getStandaloneCprUpdateKycData(false);
                }
            }
            triggerAuthenticator(dr);
        }
        return dr;
    }

    public DataResult updateStandaloneCpr(boolean withReAuth) {
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestUpdateCpr(
                getCurrentProfile().getUsername(),
                signature.deviceUUID, signature.timestamp, signature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dr = parseProvider.parseResponseNative(result.getResponse());

        if (dr.isAuthError()) {
            if (withReAuth) {
                dr = autoLoginNative(false);
                if (dr.succeeded()) {
                    return updateStandaloneCpr(false);
                }
            }
            triggerAuthenticator(dr);
        }
        return dr;
    }

    public DataResult submitSTS(String number, String sts, String transactionId, String transactionAmount, String timestamp) {
        final String otherToken = "STS_HMAC_SECRET_PLACEHOLDER";
        String token = Environment.hashMac("HmacSHA256", number + timestamp, otherToken);

        Result result = webProvider.requestSubmitSTS(number, sts, transactionId, transactionAmount, timestamp, token);
        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }
        return parseProvider.parseResponseNative(result.getResponse());
    }

    public DataResult getTerminatedLines(final boolean withReAuth) {
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestTerminatedLinesNative(getCurrentProfile().getUsername(),
                signature.deviceUUID, signature.timestamp, signature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dr = parseProvider.parseTerminatedLines(result.getResponse());
        if (dr.isAuthError()) {
            if (withReAuth) {
                dr = autoLoginNative(false);
                if (dr.succeeded()) {
                    return getTerminatedLines(false);
                }
            }
            triggerAuthenticator(dr);
        }
        return dr;
    }

    public DataResult notifySpin(final String spinId, final String spinType, boolean withReAuth) {

        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestNotifySpinNative(spinId, spinType, getCurrentProfile().getUsername(),
                signature.deviceUUID, signature.timestamp, signature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dr = parseProvider.parseResponseNative(result.getResponse());
        if (dr.isAuthError()) {
            if (withReAuth) {
                dr = autoLoginNative(false);
                if (dr.succeeded()) {
                    return notifySpin(spinId, spinType, false);
                }
            }
            triggerAuthenticator(dr);
        }
        return dr;
    }

    public DataResult updateSpinToWinTelcoCampaignNative(final String spinId, final String spinType, boolean withReAuth) {

        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestSpinToWinTelcoCampaignUpdateNative(spinId, spinType, getCurrentProfile().getUsername(),
                signature.deviceUUID, signature.timestamp, signature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dr = parseProvider.parseAccountSummaryCampaignUpdateNative(result.getResponse());
        if (dr.isAuthError()) {
            if (withReAuth) {
                dr = autoLoginNative(false);
                if (dr.succeeded()) {
                    return updateSpinToWinTelcoCampaignNative(spinId, spinType, false);
                }
            }
            triggerAuthenticator(dr);
        }
        return dr;
    }

    public DataResult getSpinRewardsWins(final String spinId, boolean withReAuth) {

        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestSpinRewardsNative(spinId, getCurrentProfile().getUsername(),
                signature.deviceUUID, signature.timestamp, signature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dr = parseProvider.parseSpinRewardsWinsNative(result.getResponse());
        if (dr.isAuthError()) {
            if (withReAuth) {
                dr = autoLoginNative(false);
                if (dr.succeeded()) {
                    return getSpinRewardsWins(spinId, false);
                }
            }
            triggerAuthenticator(dr);
        }
        return dr;
    }


    public DataResult getDeepLinkURL(final String url) {

        Result result = webProvider.requestDeepLinkURL(url);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        return parseProvider.parseDeepLinkResult(result.getResponse());
    }

    public DataResult getBanners() {
        VivaProfile currentProfile = getCurrentProfile();
        Result result = webProvider.requestBanners(currentProfile.getLocaleLanguage());
        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dr = parseProvider.parseBanners(result.getResponse());

        if (!dr.failed()) {
            if (!dr.hasValidData(ArrayList.class)) {
                return new DataResult(DataResult.DATACODE.ERROR);
            }

            ArrayList<Banner> arrBanners = (ArrayList<Banner>) dr.getData();
            if (arrBanners.size() > 0) {
                currentProfile.setBanners(arrBanners);
                fileProvider.writeToFileInternal(Environment.getCurrentContext().getApplicationContext(), result.getResponse(), CACHETYPE.BANNERS.toString());
                cacheProvider.updateCache(CACHETYPE.BANNERS.toString());

                Banner b = arrBanners.get(0);
                Point p = Environment.getScreenSize(Environment.getCurrentContext());
                Size s = null;
                if(currentProfile.getHeightBanner() > 0) {
                    s = new Size(p.x, currentProfile.getHeightBanner());
                }
                Bitmap bmp = getImageFromMemory(b.getPicUrl(),s, ImageCacheProvider.IMAGETYPE.NORMAL);
                if(bmp == null) {
                    bmp = getImage(b.getPicUrl(), s, false, ImageCacheProvider.IMAGETYPE.NORMAL);
                }

                if(bmp != null) {
                    currentProfile.setHeightBanner( bmp.getHeight() * p.x / bmp.getWidth());
                    saveProfile(currentProfile);
                }
            }
        }

        return  dr;
    }

    public DataResult getFaqs(int categoryId, String faqId) {
        VivaProfile vp = getCurrentProfile();
        Result result = webProvider.requestFaqs(categoryId, faqId, vp.getLocaleLanguage());

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        return parseProvider.parseFaqs(result.getResponse());
    }

    public DataResult getContactEmail() {

        Result result = webProvider.requestContactEmail();

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        return parseProvider.parseContactEmailResult(result.getResponse());
    }

    public DataResult sendEmail(String email, String message) {
        Result result = webProvider.requestSendEmail(email, message);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        return new DataResult().succeeds(result.getResponse());
    }

    public DataResult getNotificationPreferences() {
        VivaProfile currentProfile = getCurrentProfile();
        Result result = webProvider.requestNotificationPreferences(currentProfile.getLocaleLanguage());
        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult nData = parseProvider.parseNotificationPreferences(result.getResponse());
        if (nData.failed()) {
            return nData;
        }

        if (!nData.hasValidData(ParseProvider.NotificationPreferences.class)) {
            return new DataResult(DataResult.DATACODE.ERROR);
        }

        ParseProvider.NotificationPreferences np = (ParseProvider.NotificationPreferences) nData.getData();
        for (NotificationPreference pref : np.list) {
            if (!pref.isParent()) {
                int value = getNotificationPreference("not-"+pref.getCategory());
                pref.setEnabled(value == 1);
            }
        }

        currentProfile.replaceNotificationPreferences(np.list);
        currentProfile.replaceNotificationPreferencesCategories(np.categories);
        return nData;
    }

    public DataResult updateServer(String number, String token, String deviceName, String password) {
        VivaProfile currentProfile = getCurrentProfile();

        String time = String.valueOf(System.currentTimeMillis() / 1000);
        String deviceID = Environment.getAndroidID();

        String signature = "";
        if (deviceID.length() > 0) {
            String tmp = deviceID.substring(0, (deviceID.length() / 2)) + time.substring(0, (time.length() / 2));
            tmp = tmp + deviceID.substring(0, deviceID.length() / 2) + time.substring(time.length() / 2);
            tmp = tmp + deviceID.substring(deviceID.length() / 2) + deviceID.substring(deviceID.length() / 2);

            try {
                byte[] cData = Base64.encode(tmp.getBytes("UTF-8"), Base64.NO_WRAP);
                signature = new String(cData, "UTF-8").trim();
                signature = Environment.md5(signature);
            } catch (Exception e) {
                signature = "";
            }
        }

        Result result = webProvider.requestUpdateServer( currentProfile.getUsername(), number, token, deviceName, password, deviceID, signature, time);
        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }
        DataResult dr = parseProvider.parseUpdateServerResult(result.getResponse());
        return dr;
    }

    public DataResult updateServerToken(String token, int loggedin) {
        DataResult dr = new DataResult(DataResult.DATACODE.ERROR);
        VivaProfile currentProfile = getCurrentProfile();
        boolean isLoggedIn = loggedin == 1 ? true : loggedin == 0 ? false : currentProfile.isLoggedIn();
        if(token == null) {
            token = Environment.getFCMInstanceTokenSync();
        }
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        String deviceID = Environment.getAndroidID();

        if (token != null) {
            String signature = "";
            if (deviceID.length() > 0) {
                String tmp = token.substring(0, (token.length() / 2)) + time.substring(0, (time.length() / 2));
                tmp = tmp + deviceID.substring(0, deviceID.length() / 2) + time.substring(time.length() / 2);
                tmp = tmp + deviceID.substring(deviceID.length() / 2) + token.substring(token.length() / 2);

                try {
                    byte[] cData = Base64.encode(tmp.getBytes("UTF-8"), Base64.NO_WRAP);
                    signature = new String(cData, "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    signature = "";
                }
                 try {
                     signature = Environment.md5(signature.trim());
                 } catch (Exception e) {
                     signature = "";
                     e.printStackTrace();
                 }
            }

            // get notification settings
            ArrayList<NotificationPreference> nps = currentProfile.getNotificationPreferences();
            if (nps == null || nps.size() == 0) {
                DataResult nData = getNotificationPreferences();
                if (nData.getCode() == DataResult.DATACODE.SUCCESS && nData.getData() != null && nData.getData() instanceof ParseProvider.NotificationPreferences) {
                    nps = ((ParseProvider.NotificationPreferences) nData.getData()).list;
                }
            }

            HashMap<String, String> notifications = new HashMap<>();
            if (nps != null) {
                for (NotificationPreference pref : nps) {
                    if (!pref.isParent()) {
                        notifications.put(pref.getCategory(), pref.isEnabled() ? "on" : "off");
                    }
                }
            }

            Result result = webProvider.requestUpdateServerToken(isLoggedIn, token, "973" + currentProfile.getUsername(),
                    Environment.getDeviceName(), Environment.getAndroidID(), currentProfile.getLocaleLanguage(), notifications, signature, time);
            if (result.getCode() == Result.CODE.SUCCESS) {
                dr = parseProvider.parseUpdateServerResult(result.getResponse());
                if (dr.getCode() == DataResult.DATACODE.SUCCESS) { // new token
                    setPreference(PreferencesProvider.PreferenceType.FCMLASTPUSHTIME, new Date().getTime());
                    setPreference(PreferencesProvider.PreferenceType.FCMTOKEN, token);
                }
            } else {
                dr.setCode(translateWebCode(result.getCode()));
            }
        }
        return dr;
    }

    public DataResult getPushNotificationAction(String data) {
        DataResult dr = parseProvider.parsePushNotificationAction(data);
        return dr;
    }

    public static enum CACHETYPE {
        ABOUT,
        DRAWERMENU,
        NOTIFICATIONPREFERENCES,
        BANNERS
    }

    public DataResult getDrawerMenuItems(final boolean tryUseCache) {
        return new DataResult(DataResult.DATACODE.OLDCODE);
    }

}
