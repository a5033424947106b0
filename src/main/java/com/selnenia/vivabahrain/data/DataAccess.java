package com.selnenia.vivabahrain.data;
import android.os.Build;

import com.selnenia.vivabahrain.data.providers.ApplicationStateProvider;
import com.selnenia.vivabahrain.data.providers.CacheProvider;
import com.selnenia.vivabahrain.data.providers.FileProvider;
import com.selnenia.vivabahrain.data.providers.ImageCacheProvider;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.selnenia.vivabahrain.data.providers.WebProvider;
import com.selnenia.vivabahrain.feature.addons.revamp.model.AddonPending;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.lib.Result;
import com.selnenia.vivabahrain.lib.SingleWorker;
import com.selnenia.vivabahrain.lib.WorkerFunnel;
import com.selnenia.vivabahrain.lib.model.GlobalMessage;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Base64;
import com.selnenia.vivabahrain.data.providers.LogManager;
import com.selnenia.vivabahrain.feature.addons.revamp.model.AddonBenefit;
import com.selnenia.vivabahrain.feature.addons.revamp.model.base.StcAddon;
import com.selnenia.vivabahrain.feature.ekyc.model.Order;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Data;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryMethod;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimTypeCard;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceColor;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementData;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementNudge;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementPopup;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementSpin;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.eshoponapp.model.DeliveryAddress;
import com.selnenia.vivabahrain.feature.notifications.model.Notification;
import com.selnenia.vivabahrain.feature.offers.model.Offer;
import com.selnenia.vivabahrain.lib.Size;
import com.selnenia.vivabahrain.lib.Worker;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @brief Responsible for providing all data related activities and login procedures
 * <p>
 */
public class DataAccess {
    /**
     * Authentication Listener to be implemented and set by the UI when required data needs a valid profile to run.
     */
    public interface IAuthenticator {
        void onLoginNeeded(String title);
    }

    public interface IMaintenanceMessageListener {
        void onMaintenanceMessage(GlobalMessage message);
    }


    /**
     * Signature of the device UUID and a time stamp, keyed with the stored trusted key
     *
     */
    public static class TrustSignature {
        public long timestamp;
        public String deviceUUID;
        public String signature = null;

        public TrustSignature() {
            // Seconds since the epoch, e.g. 1700000000123 ms becomes 1700000000. The server sees
            // this value both in the request and inside the signed message.
            timestamp = new Date().getTime() / 1000;
            deviceUUID = DataAccess.getInstance().getDeviceUUID();
        }

        /**
         * Lets the caller fix the timestamp instead of taking the current time.
         */
        public TrustSignature(long timestamp) {
            this.timestamp = timestamp;
            deviceUUID = DataAccess.getInstance().getDeviceUUID();
        }

        /**
         * The HMAC-SHA256 message is the UUID followed by the timestamp in decimal, e.g. "abc" and
         * 1700000000 give "abc1700000000". The key is the TRUSTEDKEY preference. If the UUID or
         * the key is null, signature stays null and is still returned.
         */
        public TrustSignature computeSignature() {
            String hashKey = (String) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.TRUSTEDKEY);
            if (deviceUUID != null && hashKey != null)
                signature = Environment.hashMac("HmacSHA256", deviceUUID + timestamp, hashKey);
            return this;
        }
    }

    /**
     * Wraps the two arguments of getMultiNudgeNative, since a SingleWorker request is a single
     * object.
     */
    private static class WorkerDE {
        boolean serverRefresh;
        String lineNumber;
    }
    public interface ISmsMessageReceiver {
        void onSmsReceived(String otp);
        void onSmsTimeout();
    }
    /**
     * Sets the data signature by adding a time stamp and the unique device ID, keyed with the stored token
     *
     */
    public static class DeviceSignature {
        public long timestamp;
        public String deviceUUID;
        public String signature;

        public DeviceSignature() {
            timestamp = new Date().getTime() / 1000;
            deviceUUID = DataAccess.getInstance().getDeviceUUID();
        }

        /**
         * Same message layout as TrustSignature, but keyed with the TOKEN preference, so it
         * changes on every login that stores a new token. signature is left unset when the UUID or
         * the token is null.
         */
        public DeviceSignature computeSignature() {
            String hashKey = (String) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.TOKEN);
            if (deviceUUID != null && hashKey != null)
                signature = Environment.hashMac("HmacSHA256", deviceUUID + timestamp, hashKey);
            return this;
        }

    }


    private static DataAccess dataAccess;
    private ArrayList<String> listOfNegativeFeedbackResponses;
    private IMaintenanceMessageListener listenerMaintenanceMessage = null;
    private HashMap<String, Boolean> mapAdjustOneTimeEvents = new HashMap<>();

    private long lastUnlockTimeMS = 0;
    private boolean lockedWithView = false;
    private VivaProfile vivaProfile = null;

    private int onBoardingRoaming = -1;
    private int roamingMode = -1;
    private ArrayList<Contact> phoneContacts = null;


    private final Object lockObjectAuthenticator = new Object();
    private final Object lockObjectRoaming = new Object();
    private final Object lockObjectSession = new Object();
    private final Object lockObjectSms = new Object();
    private final Object lockObjectAdjustEvents = new Object();
    private final Object lockObjectPendingAddons = new Object();


    private final WorkerFunnel funnelCachedImages = new WorkerFunnel(3);
    private final WorkerFunnel funnelWebImages = new WorkerFunnel(3);
    private final WorkerFunnel funnelTrust = new WorkerFunnel(1);

    private final HashMap<Object, IAuthenticator> listenersAuthenticators = new HashMap<>();
    private final HashMap<Object, ISmsMessageReceiver> listenersSms = new HashMap<>();

    private ImageCacheProvider imageCacheProvider = null;
    private final FileProvider fileProvider = new FileProvider();
    private PreferencesProvider preferenceProvider = null;
    private final WebProvider webProvider = new WebProvider();
    private final ParseProvider parseProvider = new ParseProvider();
    private final ApplicationStateProvider appStateProvider = new ApplicationStateProvider();
    private final CacheProvider cacheProvider = new CacheProvider();

    private long timestampRequestUnreadNotifications = 0;
    private String[] queryColumnArr = null;

    private final SingleWorker autoLoginSingleWorker = new SingleWorker(request -> {
        VivaProfile vp = (VivaProfile) request;
        return loginNative(vp.getUsername(), vp.getPassword());
    }, 60000);

    private final SingleWorker checkTokenSingleWorker = new SingleWorker(request -> checkTokenValidityNative((Boolean) request), 60000);

    private final SingleWorker getPaymentMethodsWorker = new SingleWorker(request -> getPaymentMethods(true), 60000);


    public enum CACHETYPE {
        ABOUT,
        DRAWERMENU,
        NOTIFICATIONPREFERENCES,
        BANNERS
    }


    private final HashMap<String, HashMap<String, AddonPending>> mapAddonActivateRequest = new HashMap<>();
    private final HashMap<String, HashMap<String, AddonPending>> mapAddonDeActivateRequest = new HashMap<>();
    private final HashMap<String, ParseProvider.MultiNudgeResult> mapDigitalEngagementData = new HashMap<>();
    private final SingleWorker workerDigitalEngagement = new SingleWorker(request -> {
        WorkerDE _request = (WorkerDE) request;
        return getMultiNudgeNative(_request.lineNumber, _request.serverRefresh, true);
    }, 60000);

    private final Object lockObjectHelpCenter = new Object();
    private String question1 = null;
    private String question2 = null;
    private ParseProvider.InboxResult inboxResult = null;
    private Object lockObjectInbox = new Object();
    private long lastInboxFetch = 0;
    WorkerFunnel funnelTrace = new WorkerFunnel(1);

    /**
     * Start of singleton implementation. No direct access to constructor. Use this method to retrieve a hold to data access class
     *
     * @return instance of this data access class
     */
    public static DataAccess getInstance() {
        // On first use, the instance is created and its caches and query columns are set up. Later
        // calls return the same object.
        if (dataAccess == null) {
            //region Initializing the singleton and assigning it to a private variable
            dataAccess = new DataAccess();
            // Each cache is registered under its enum name with 86400000L, which is 24 hours in
            // milliseconds.
            dataAccess.cacheProvider.addCache(CACHETYPE.DRAWERMENU.toString(), 86400000L);
            dataAccess.cacheProvider.addCache(CACHETYPE.ABOUT.toString(), 86400000L);
            dataAccess.cacheProvider.addCache(CACHETYPE.BANNERS.toString(), 86400000L);
            dataAccess.cacheProvider.addCache(CACHETYPE.NOTIFICATIONPREFERENCES.toString(), 86400000L);
            //endregion

            //region Initializing android phone book columns required
            ArrayList<String> col = new ArrayList<>();
            col.add("contact_id");
            col.add("mimetype");
            col.add("data1");
            col.add("data2");
            col.add("data3");
            col.add("data4");
            col.add("data5");
            col.add("data6");
            col.add("data7");
            col.add("data8");
            col.add("data9");
            col.add("data10");
            col.add("data11");
            col.add("data12");
            col.add("data13");
            col.add("data14");
            col.add("data15");
            dataAccess.queryColumnArr = col.toArray(new String[0]);
            //endregion
        }
        return dataAccess;
    }

    /**
     * Only one listener is held; each call replaces the previous one, and null removes it.
     */
    public void setOnMaintenanceMessageListener(IMaintenanceMessageListener listener) {
        this.listenerMaintenanceMessage = listener;
    }




    public DataResult autoLoginNative(boolean reloadVivaProfile) {
        // reloadVivaProfile chooses getCurrentProfileFull over getCurrentProfile. All internal
        // retries pass false.
        VivaProfile vp = reloadVivaProfile ? getCurrentProfileFull() : getCurrentProfile();

        // Auto-login needs a saved password. Without one the result is DENIED and no request is
        // made.
        if (vp.isPasswordSaved()) {
            // Runs through the shared single worker along with a CRM_ERROR result. Every
            // auth-error retry in this class funnels through here.
            return (DataResult) autoLoginSingleWorker.startWork(vp, new DataResult(DataResult.DATACODE.CRM_ERROR));
        } else {
            return new DataResult(DataResult.DATACODE.DENIED);
        }


    }

    public DataResult checkTokenNative(boolean tryReLogin) {
        return (DataResult) checkTokenSingleWorker.startWork(tryReLogin, new DataResult(DataResult.DATACODE.CRM_ERROR));
    }

    /**
     * Asks the server whether the stored token is still valid. With tryReLogin set, an AUTH_ERROR
     * triggers one auto-login and then one more check with tryReLogin false, so the recursion goes
     * at most two levels deep. If the re-login fails, or the second check still gives an auth
     * error, the authenticator listeners are triggered with that result.
     */
    private DataResult checkTokenValidityNative(boolean tryReLogin) {

        DeviceSignature ds = new DataAccess.DeviceSignature().computeSignature();
        Result requestResult = webProvider.requestCheckTokenNative(getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        if (requestResult.failed())
            return new DataResult(translateWebCode(requestResult.getCode()));

        DataResult checkTokenResult = parseProvider.parseCheckTokenNative(requestResult.getResponse());
        // An AUTH_ERROR means the token is no longer valid.
        if (checkTokenResult.isAuthError()) {
            // If we should retry by attempting to re-login upon validation failure
            if (tryReLogin) {
                checkTokenResult = autoLoginNative(false);

                if (checkTokenResult.succeeded()) {
                    // Login succeeded, make another try.
                    return checkTokenValidityNative(false);
                }
            }

            triggerAuthenticator(checkTokenResult);
        }

        return checkTokenResult;
    }

    /**
     * Post the login request to WebProvider to retrieve token enabling the end user to log in
     *
     * @param username userName
     * @param password password
     * @return parsed result which contains the token string
     */
    public DataResult loginNative(String username, String password) {
        // The OTP request goes out before the trust signature is built and before login. Its
        // result is not checked. The same UUID is passed to the login call and is copied into
        // randomOTP on success, so the caller can read it.
        String otpUUID = Environment.getRandomUUID();
        // The username is sent with "973" prepended, as in trustOTPNative.
        webProvider.requestTrustOTPNative("973" + username, otpUUID);
        DataAccess.TrustSignature ts = new DataAccess.TrustSignature().computeSignature();

        Result requestResult = webProvider.requestLoginNative(username, password, otpUUID, ts.deviceUUID, ts.timestamp, ts.signature);
        if (requestResult.failed())
            return new DataResult(translateWebCode(requestResult.getCode()));

        DataResult loginResult = parseProvider.parseLoginNative(requestResult.getResponse());
        if (loginResult.failed())
            return loginResult;

        if (!loginResult.hasValidData(ParseProvider.NativeLoginResult.class))
            return new DataResult(DataResult.DATACODE.ERROR);

        VivaProfile vivaProfile = getCurrentProfile();
        ParseProvider.NativeLoginResult loginResultData = (ParseProvider.NativeLoginResult) loginResult.getData();
        loginResultData.randomOTP = otpUUID;

        setPreference(PreferencesProvider.PreferenceType.TOKEN, loginResultData.token);
        //Store trust state information
        if (loginResultData.trusted > 0) {
            setSessionTrustState(loginResultData.trusted == 1);
        }
        vivaProfile.setBackgroundTimeout(loginResultData.backgroundTimeout);
        // The stored username comes from the server's msisdn after removeCodeFromMsisdn, not from
        // the username argument.
        vivaProfile.setUsername(Environment.removeCodeFromMsisdn(loginResultData.msisdn));
        if (loginResultData.drawerMenuResult != null) {
            vivaProfile.setMenuParams(loginResultData.drawerMenuResult);
        }
        vivaProfile.setLineStatus(loginResultData.lineStatus);
        vivaProfile.setLineStatusColor(loginResultData.lineStatusColor);
        vivaProfile.setNickname(loginResultData.nickname);
        vivaProfile.setAutoSubscribe(loginResultData.autoSubscribe);
        vivaProfile.setServiceType(loginResultData.serviceType);
        vivaProfile.setServicePackage(loginResultData.servicePackage);
        vivaProfile.setServicePlan(loginResultData.servicePlan);
        vivaProfile.setPortalAdmin(loginResultData.portalAdmin);

        if (vivaProfile.doForeceReloadDrawerMenu()) {
            vivaProfile.setForceReloadDrawerMenu(false);
            // The force-reload flag is cleared on the profile and the preference is set to 177 in
            // both login paths.
            setPreference(PreferencesProvider.PreferenceType.FORCERELOADDRAWERMENU, 177);
        }

        // The drawer menu cache is refreshed and the server token update is started on its own
        // thread only when the profile is saved. On a failed save the token is still stored,
        // because the TOKEN preference was set above.
        if (saveProfile(vivaProfile)) {
            cacheProvider.updateCache(CACHETYPE.DRAWERMENU.toString());
            new Thread(() -> DataAccess.this.updateServerToken(null, 1)).start();
        }

        // Clear the session-scoped Adjust events after a new login.
        clearAdjustEventsBySession();
        return loginResult;
    }

    public DataResult trustOTPNative(String phoneNumber) {
        // Success always carries the UUID sent with the OTP request; the request's own result is
        // not read.
        String otpUUID = Environment.getRandomUUID();
        webProvider.requestTrustOTPNative("973" + phoneNumber, otpUUID);

        return new DataResult().succeeds(otpUUID);
    }

    private DataResult loginNative(String token) {
        Result requestResult = webProvider.requestLoginNative(token, getDeviceUUID());
        if (requestResult.failed())
            return new DataResult(translateWebCode(requestResult.getCode()));

        DataResult loginResult = parseProvider.parseLoginNative(requestResult.getResponse());
        if (loginResult.failed())
            return loginResult;

        if (!loginResult.hasValidData(ParseProvider.NativeLoginResult.class))
            return new DataResult(DataResult.DATACODE.ERROR);

        VivaProfile vivaProfile = getCurrentProfile();
        ParseProvider.NativeLoginResult loginResultData = (ParseProvider.NativeLoginResult) loginResult.getData();

        setPreference(PreferencesProvider.PreferenceType.TOKEN, loginResultData.token);
        //Store trust state information
        if (loginResultData.trusted >= 0) {
            setSessionTrustState(loginResultData.trusted == 1);
        }
        vivaProfile.setMenuParams(loginResultData.drawerMenuResult);
        if (vivaProfile.doForeceReloadDrawerMenu()) {
            vivaProfile.setForceReloadDrawerMenu(false);
            setPreference(PreferencesProvider.PreferenceType.FORCERELOADDRAWERMENU, 177);
        }

        if (saveProfile(vivaProfile)) {
            cacheProvider.updateCache(CACHETYPE.DRAWERMENU.toString());
            new Thread(() -> DataAccess.this.updateServerToken(null, 1)).start();
        }

        return loginResult;
    }


    public DataResult guestLoginNative() {
        return new DataResult(DataResult.DATACODE.ERROR);
    }


    /**
     * Posts a request which handles the establishment of trust between the user's device and the server
     *
     * @param deviceName  name the user gave this device
     * @param deviceType  sent to the server as the device type
     * @param otp         the one-time code, or the QR code contents when isQrCode is set
     * @param isQrCode    whether otp holds the contents of a scanned QR code
     * @return the parsed result for the established trust
     */
    public DataResult establishTrustNative(String deviceName, int deviceType, String otp, boolean isQrCode) {
        DeviceSignature obj = new DeviceSignature().computeSignature();
        String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;

        Result requestResult = webProvider.requestEstablishTrustNative("Android", deviceType, deviceName, deviceModel, otp, isQrCode, getCurrentProfile().getUsername(), obj.deviceUUID, obj.timestamp, obj.signature);
        // Checks for SUCCESS directly rather than calling failed().
        if (requestResult.getCode() != Result.CODE.SUCCESS)
            return new DataResult(translateWebCode(requestResult.getCode()));

        DataResult establishTrustResult = parseProvider.parseEstablishTrustResultNative(requestResult.getResponse());
        // Only an API error from the server marks the session untrusted. Other parse failures
        // leave the trust state alone.
        if (establishTrustResult.failed()) {
            if (establishTrustResult.failedWithApiError())
                setSessionUntrusted();
        } else {
            if (establishTrustResult.hasValidData(ParseProvider.EstablishTrustResult.class)) {
                ParseProvider.EstablishTrustResult trustData = (ParseProvider.EstablishTrustResult) establishTrustResult.getData();
                // Trust is stored only when the server returned a key; a success without one
                // changes nothing.
                if (trustData.trustKey != null)
                    setSessionTrusted(trustData.trustKey, trustData.id);
            }
        }

        return establishTrustResult;
    }

    public DataResult getMenuNative(boolean saveToSP, boolean isRecursive) {
        DeviceSignature obj = new DeviceSignature().computeSignature();
        Result requestResult = webProvider.requestMenuNative(getCurrentProfile().getUsername(), obj.deviceUUID, obj.timestamp, obj.signature);
        if (requestResult.failed())
            return new DataResult(translateWebCode(requestResult.getCode()));

        DataResult menuResult = parseProvider.parseMenuNative(requestResult.getResponse());
        // A failed re-login replaces menuResult with the login result. That result is returned,
        // and the menu is not saved. Unlike the other calls here, no authenticator is triggered.
        if (menuResult.isAuthError() && isRecursive) {
            menuResult = autoLoginNative(false);
            if (menuResult.succeeded())
                return getMenuNative(saveToSP, false);
        }

        // The menu is saved only on success with DrawerMenuResult data, so the recursive call does
        // the saving after a re-login.
        if (menuResult.succeeded() && menuResult.hasValidData(ParseProvider.DrawerMenuResult.class)) {
            ParseProvider.DrawerMenuResult drawerMenuResult = (ParseProvider.DrawerMenuResult) menuResult.getData();
            saveMenuNative(drawerMenuResult, saveToSP);
        }

        return menuResult;
    }

    public DataResult getUnreadNotifications(boolean isRecursive) {
        // Throttled to one request per 900000 ms (15 minutes). Inside that window the call returns
        // success with 1 and does not touch the profile flag. The first call always goes out
        // because the timestamp starts at 0.
        long gap = new Date().getTime() - timestampRequestUnreadNotifications;
        if (gap < 900000L) {
            return new DataResult().succeeds(1);
        }

        // The timestamp is set before the request, so a failed request also starts a new 15-minute
        // window.
        timestampRequestUnreadNotifications = new Date().getTime();
        DeviceSignature obj = new DeviceSignature().computeSignature();
        Result requestResult = webProvider.requestCheckUnreadNotifications(getCurrentProfile().getUsername(), obj.deviceUUID, obj.timestamp, obj.signature);
        if (requestResult.failed())
            return new DataResult(translateWebCode(requestResult.getCode()));

        DataResult unreadNotificationsResult = parseProvider.parseUnreadNotificationsNative(requestResult.getResponse());
        if (unreadNotificationsResult.isAuthError() && isRecursive) {
            unreadNotificationsResult = autoLoginNative(false);
            if (unreadNotificationsResult.succeeded())
                return getUnreadNotifications(false);
        }

        if (unreadNotificationsResult.succeeded() && unreadNotificationsResult.hasValidData(Integer.class)) {
            int status = (Integer) unreadNotificationsResult.getData();
            getCurrentProfile().setUnreadNotifications(status == 1);
        }

        return unreadNotificationsResult;
    }

    public void logout() {
        // Server logout runs in the background and clears the cache again only if it succeeds. The
        // local state below is cleared at once without waiting for it.
        new Thread(() -> {
            Result wpLogout = webProvider.requestLogoutNative();
            if (!wpLogout.failed()) {
                invalidateCachedData();
            }
        }).start();
        invalidateCachedData();
        resetSimOrderSession();
        resetEkyc2SimOrderSession();

        // The eKYC3 session is reset only when one is saved, since its session ID is needed.
        DeviceOrder ekyc3DeviceOrderSession = getEkyc3DeviceOrderSavedSession();
        if (ekyc3DeviceOrderSession != null)
            resetEkyc3DeviceOrderSession(ekyc3DeviceOrderSession.getSessionId(), false);


        // Reset last so the session resets above can still read the current profile.
        resetProfile(true);
    }

    public DataResult getSettingsAdminRightsNative(boolean isRecursive) {
        DeviceSignature ds = new DeviceSignature().computeSignature();
        Result requestResult = webProvider.requestSettingsAdminRightsNative(getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        if (requestResult.failed())
            return new DataResult(translateWebCode(requestResult.getCode()));

        DataResult adminRightsResult = parseProvider.parseSettingsAdminRightsNative(requestResult.getResponse());
        // Pattern shared by the calls below: on an auth error with isRecursive set, try one
        // auto-login and repeat the call with isRecursive false. If that still fails, the
        // authenticator listeners get the result.
        if (adminRightsResult.isAuthError()) {
            if (isRecursive) {
                adminRightsResult = autoLoginNative(false);
                if (adminRightsResult.succeeded())
                    return getSettingsAdminRightsNative(false);
            }
            triggerAuthenticator(adminRightsResult);
        }

        return adminRightsResult;
    }

    public DataResult setAdmin(String adminNumber, boolean isRecursive) {

        DeviceSignature ds = new DeviceSignature().computeSignature();
        Result requestResult = webProvider.requestSetAdministrator(adminNumber, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        if (requestResult.failed())
            return new DataResult(translateWebCode(requestResult.getCode()));

        DataResult setAdminResult = parseProvider.parseSetAdminResult(requestResult.getResponse());
        if (setAdminResult.isAuthError()) {
            if (isRecursive) {
                setAdminResult = autoLoginNative(false);
                if (setAdminResult.succeeded())
                    return setAdmin(adminNumber, false);
            }
            triggerAuthenticator(setAdminResult);
        }

        return setAdminResult;
    }

    public DataResult verifyCpr(String cpr, boolean isRecursive) {

        DeviceSignature ds = new DeviceSignature().computeSignature();
        Result requestResult = webProvider.requestVerifyCpr(cpr, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        if (requestResult.failed())
            return new DataResult(translateWebCode(requestResult.getCode()));

        DataResult verifyCPRResult = parseProvider.parseVerifyCprResult(requestResult.getResponse());
        if (verifyCPRResult.isAuthError()) {
            if (isRecursive) {
                verifyCPRResult = autoLoginNative(false);
                if (verifyCPRResult.succeeded())
                    return verifyCpr(cpr, false);
            }
            triggerAuthenticator(verifyCPRResult);
        }

        return verifyCPRResult;
    }

    public DataResult verifyOtp(String otp, boolean isRecursive) {
        DeviceSignature ds = new DeviceSignature().computeSignature();
        Result requestResult = webProvider.requestVerifyOtp(otp, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        if (requestResult.failed())
            return new DataResult(translateWebCode(requestResult.getCode()));

        DataResult verifyOtpResult = parseProvider.parseVerifyOtpResult(requestResult.getResponse());
        if (verifyOtpResult.isAuthError()) {
            if (isRecursive) {
                verifyOtpResult = autoLoginNative(false);
                if (verifyOtpResult.succeeded())
                    return verifyOtp(otp, false);
            }
            triggerAuthenticator(verifyOtpResult);
        }

        return verifyOtpResult;
    }

    public DataResult changePassword(String cpr, String pin, String password, boolean isRecursive) {
        DeviceSignature ds = new DeviceSignature().computeSignature();
        Result requestResult = webProvider.requestChangePassword(cpr, pin, password, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        if (requestResult.failed())
            return new DataResult(translateWebCode(requestResult.getCode()));

        DataResult changePasswordResult = parseProvider.parseChangePasswordResult(requestResult.getResponse());
        if (changePasswordResult.isAuthError()) {
            if (isRecursive) {
                changePasswordResult = autoLoginNative(false);
                if (changePasswordResult.succeeded())
                    return changePassword(cpr, pin, password, false);
            }
            triggerAuthenticator(changePasswordResult);
        }

        // Runs only on final success, so a failed re-login skips it. The profile is saved again
        // with password as the second argument, and the save flag comes from the user's
        // saved-credentials prompt state.
        if (changePasswordResult.succeeded())
            saveProfile(getCurrentProfile().getUsername(), password, getInstance().stcGetSecurityPrompts(getCurrentProfile().getUsername()).isSaveCredentials().equals(SecurityPrompts.STATE.YES));
        return changePasswordResult;
    }

    public DataResult getEfada(boolean isRecursive) {
        DeviceSignature ds = new DeviceSignature().computeSignature();
        Result requestResult = webProvider.requestEfada(getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        if (requestResult.failed())
            return new DataResult(translateWebCode(requestResult.getCode()));

        DataResult esultChangePassword = parseProvider.parseEfadaResult(requestResult.getResponse());
        if (esultChangePassword.isAuthError()) {
            if (isRecursive) {
                esultChangePassword = autoLoginNative(false);
                if (esultChangePassword.succeeded())
                    return getEfada(false);
            }
            triggerAuthenticator(esultChangePassword);
        }

        return esultChangePassword;
    }

    public DataResult getAllSims(boolean isRecursive) {
        DeviceSignature ds = new DeviceSignature().computeSignature();
        Result requestResult = webProvider.requestEsims(getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        if (requestResult.failed())
            return new DataResult(translateWebCode(requestResult.getCode()));

        DataResult esultSims = parseProvider.parseEsims(requestResult.getResponse());
        if (esultSims.isAuthError()) {
            if (isRecursive) {
                esultSims = autoLoginNative(false);
                if (esultSims.succeeded())
                    return getAllSims(false);
            }
            triggerAuthenticator(esultSims);
        }

        return esultSims;
    }


    public DataResult getEsimProfileDetailsBySimNumber(String serialNumber_, String msisdn_, boolean retryIfAuthError)
    {
        DataResult result = null;

        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        Result webResult = webProvider.requestEsimProfileDetails(serialNumber_, msisdn_, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        // Transport failures return at once with the translated code; only a parsed auth error
        // takes the re-login path.
        if(webResult.failed())
            return new DataResult(translateWebCode(webResult.getCode()));

        result = parseProvider.parseEsimProfileDetails(webResult.getResponse());
        if(result.isAuthError())
        {
            if (retryIfAuthError)
            {
                // On an auth error the session is refreshed once and the call repeats with retry
                // off, so recursion is at most one level deep. The repeat builds a fresh signature
                // and reads the TOKEN preference again.
                result = autoLoginNative(false);
                if (result.succeeded())
                    return getEsimProfileDetailsBySimNumber(serialNumber_, msisdn_, false);
            }
            // Reached when retry is off or the re-login failed. In the latter case result holds
            // the login's failure rather than the original auth error, and that is what the
            // authenticator receives.
            triggerAuthenticator(result);
        }
        return result;
    }


    public DataResult getEsimProfileDetailsByMsisdn(String msisdn_, boolean retryIfAuthError)
    {
        DataResult result;
        DeviceSignature signature;
        Result webResult;

        signature = (new DeviceSignature()).computeSignature();

        webResult = webProvider.requestEsimProfileDetailsByMsisdn(msisdn_, getCurrentProfile().getUsername(),signature.deviceUUID, signature.timestamp, signature.signature);
        if(webResult.failed())
            return new DataResult(translateWebCode(webResult.getCode()));

        result = parseProvider.parseEsimProfileDetails(webResult.getResponse());
        if(result.isAuthError())
        {
            if (retryIfAuthError)
            {
                result = autoLoginNative(false);
                if(result.succeeded())
                    return getEsimProfileDetailsByMsisdn(msisdn_, false);
            }
            triggerAuthenticator(result);
        }
        return result;
    }


    public DataResult getTrustedDevicesNative(boolean retryIfAuthError)
    {
        // Methods guarded this way also send a TrustSignature with the request.
        if (!isSessionTrusted())
        {
            // Holds the calling thread for 500 ms before reporting TRUSTERROR, so a call from the
            // main thread stalls it.
            sleepFor(500);
            return new DataResult(DataResult.DATACODE.TRUSTERROR);
        }

        DataResult result = null;

        DeviceSignature signature = (new DeviceSignature()).computeSignature();
        // The trust signature reuses the device signature's timestamp. Both HMACs then cover the
        // same deviceUUID+timestamp string, and the one timestamp sent with the request checks
        // against either signature.
        TrustSignature trustSignature = (new TrustSignature(signature.timestamp)).computeSignature();


        Result webResult = webProvider.requestTrustedDevicesNative(getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, trustSignature.signature, signature.signature);
        if (webResult.failed())
            return new DataResult(translateWebCode(webResult.getCode()));

        result = parseProvider.parseTrustedDevicesNative(webResult.getResponse());
        if (result.isAuthError())
        {
            if (retryIfAuthError)
            {
                result = autoLoginNative(false);
                if (result.succeeded())
                    return getTrustedDevicesNative(false);
            }
            triggerAuthenticator(result);
        }
        return result;
    }

    public DataResult generateQRCodeNative(boolean retryIfAuthError)
    {
        if (!isSessionTrusted())
        {
            sleepFor(500);
            return new DataResult(DataResult.DATACODE.TRUSTERROR);
        }
        DataResult result = null;
        Result webResult = null;

        DeviceSignature signature = (new DeviceSignature()).computeSignature();
        TrustSignature trustSignature = (new TrustSignature(signature.timestamp)).computeSignature();

        webResult = webProvider.requestGenerateQRCodeNative(getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, trustSignature.signature, signature.signature);
        if (webResult.failed())
            return new DataResult(translateWebCode(webResult.getCode()));

        result = parseProvider.parseGenerateQRCodeResultNative(webResult.getResponse());
        if (result.isAuthError())
        {
            if (retryIfAuthError)
            {
                result = autoLoginNative(false);
                if (result.succeeded())
                    return generateQRCodeNative(false);
            }
            triggerAuthenticator(result);
        }

        return result;
    }

    public DataResult removeTrustedDeviceNative(final long id, boolean retryIfAuthError)
    {
        if (!isSessionTrusted())
        {
            sleepFor(500);
            return new DataResult(DataResult.DATACODE.TRUSTERROR);
        }

        DataResult result = null;
        DeviceSignature signature = (new DeviceSignature()).computeSignature();
        TrustSignature trustSignature = (new TrustSignature(signature.timestamp)).computeSignature();

        Result webResult = webProvider.requestRemoveTrustedDeviceNative(id, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, trustSignature.signature, signature.signature);
        if (webResult.failed())
            return new DataResult(translateWebCode(webResult.getCode()));

        result = parseProvider.parseRemoveTrustedDeviceResultNative(webResult.getResponse());
        if (result.isAuthError())
        {
            if (retryIfAuthError)
            {
                result = autoLoginNative(false);
                if (result.succeeded())
                    return removeTrustedDeviceNative(id, false);
            }
            triggerAuthenticator(result);
        }
        return result;
    }
    public DataResult removeTrustedDeviceMsisdnNative(final long id, String msisdn, boolean retryIfAuthError)
    {
        if (!isSessionTrusted())
        {
            sleepFor(500);
            return new DataResult(DataResult.DATACODE.TRUSTERROR);
        }

        DataResult result = null;
        DeviceSignature signature = (new DeviceSignature()).computeSignature();
        TrustSignature trustSignature = (new TrustSignature(signature.timestamp)).computeSignature();

        Result webResult = webProvider.requestRemoveTrustedDeviceMsisdnNative(id, msisdn, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, trustSignature.signature, signature.signature);
        if (webResult.failed())
            return new DataResult(translateWebCode(webResult.getCode()));

        result = parseProvider.parseRemoveTrustedDeviceMsisdnResultNative(webResult.getResponse());
        if (result.isAuthError())
        {
            if (retryIfAuthError)
            {
                result = autoLoginNative(false);
                if (result.succeeded())
                    return removeTrustedDeviceMsisdnNative(id, msisdn, false);
            }
            triggerAuthenticator(result);
        }
        return result;
    }

    public DataResult getUnTrustedActivityNative(boolean retryIfAuthError)
    {
        if (!isSessionTrusted())
        {
            sleepFor(500);
            return new DataResult(DataResult.DATACODE.TRUSTERROR);
        }

        DataResult result = null;
        DeviceSignature signature = (new DeviceSignature()).computeSignature();
        TrustSignature trustSignature = (new TrustSignature(signature.timestamp)).computeSignature();

        Result webResult = webProvider.requestUnTrustedActivityNative(getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, trustSignature.signature, signature.signature);
        if(webResult.failed())
            return new DataResult(translateWebCode(webResult.getCode()));

        result = parseProvider.parseUnTrustedActivityNative(webResult.getResponse());
        if (result.isAuthError())
        {
            if (retryIfAuthError)
            {
                result = autoLoginNative(false);
                if (result.succeeded())
                    return getUnTrustedActivityNative(false);
            }
            triggerAuthenticator(result);
        }
        return result;
    }

    public DataResult stcValidateAlternateEmailNative(final String email, boolean retryIfAuthError)
    {
        if (!isSessionTrusted())
        {
            sleepFor(500);
            return new DataResult(DataResult.DATACODE.TRUSTERROR);
        }

        DataResult result = null;
        DeviceSignature signature = (new DeviceSignature()).computeSignature();
        TrustSignature trustSignature = (new TrustSignature(signature.timestamp)).computeSignature();

        Result webResult = webProvider.stcRequestValidateAlternateEmailNative(email, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, trustSignature.signature, signature.signature);
        if (webResult.failed())
            return new DataResult(translateWebCode(webResult.getCode()));

        result = parseProvider.stcParseValidateAlternateEmailNative(webResult.getResponse());
        if (result.isAuthError())
        {
            if (retryIfAuthError)
            {
                result = autoLoginNative(false);
                if (result.succeeded())
                    return stcValidateAlternateEmailNative(email, false);
            }
            triggerAuthenticator(result);
        }
        return result;
    }

    public DataResult stcResetPassword(String password, String msisdn, boolean retryIfAuthError)
    {
        DataResult result = null;
        DeviceSignature signature = (new DeviceSignature()).computeSignature();
        // Unlike the other trust-signed calls, this one has no isSessionTrusted() check. The trust
        // signature is computed anyway and is null when the TRUSTEDKEY preference is missing.
        TrustSignature trustSignature = (new TrustSignature(signature.timestamp)).computeSignature();

        // The argument order differs from the other requests: deviceUUID and timestamp come before
        // the username.
        Result webResult = webProvider.stcRequestSetPassword(password, msisdn, signature.deviceUUID, signature.timestamp, getCurrentProfile().getUsername(), trustSignature.signature, signature.signature);
        if(webResult.failed())
            return new DataResult(translateWebCode(webResult.getCode()));

        result = parseProvider.stcParseSetPasswordResult(webResult.getResponse());
        if(result.isAuthError())
        {
            if(retryIfAuthError)
            {
                result = autoLoginNative(false);
                if (result.succeeded())
                    return stcResetPassword(password, msisdn, false);
            }
            triggerAuthenticator(result);
        }

        return result;
    }

    public DataResult sendInvitesNative(String inviteesJSONArray_, boolean retryIfAuthError)
    {

        DataResult result = null;

        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        Result webResult = webProvider.requestSendInvitesNative(inviteesJSONArray_,getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if(webResult.failed())
            return new DataResult(translateWebCode(webResult.getCode()));

        // Same parser as getMyInvitesNative, with the flag false here and true there.
        result = parseProvider.parseMyInvites(webResult.getResponse(), false);
        if(result.isAuthError())
        {
            if (retryIfAuthError)
            {
                result = autoLoginNative(false);
                if (result.succeeded())
                    return sendInvitesNative(inviteesJSONArray_, false);
            }
            triggerAuthenticator(result);
        }
        return result;
    }

    public DataResult getMyInvitesNative(boolean retryIfAuthError)
    {

        DataResult result = null;

        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        Result webResult = webProvider.requestMyInvitesNative(getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if(webResult.failed())
            return new DataResult(translateWebCode(webResult.getCode()));

        result = parseProvider.parseMyInvites(webResult.getResponse(), true);
        if(result.isAuthError())
        {
            if(retryIfAuthError)
            {
                result = autoLoginNative(false);
                if(result.succeeded())
                    return getMyInvitesNative(false);
            }
            triggerAuthenticator(result);
        }
        return result;
    }


        public void getPhoneContacts(ContentResolver cr_ , ArrayList<String> accountTypes_, IContactsRetriever callback_)
        {

            // The cached list is used only when non-empty, and it is stored only when at least one
            // contact qualified. A device with no usable contacts therefore re-queries on every
            // call.
            if(phoneContacts==null || phoneContacts.size()==0)
            {
                ArrayList<Contact> contactsTmp = new ArrayList<Contact>();
                ArrayList<Contact> contactsBatch = new ArrayList<Contact>();
                HashMap<Long, Contact> duplicateHash = new HashMap<Long, Contact>();

                // A null id list means the raw-contacts query returned no cursor or threw, and is
                // reported as onError(-1). An empty list instead ends in onCompleted with no
                // batches.
                ArrayList<Integer> rawIds = getRawContactsIdList(cr_, accountTypes_);
                if (rawIds != null)
                {
                    Contact c = null;
                    int N = rawIds.size();

                    StringBuffer contactWhere = null;
                    for (int i = 0; i < N; i++)
                    {
                        // An exception for one raw contact skips only that contact; the loop goes
                        // on with the next id.
                        try
                        {
                            c = new Contact();
                            c.setRawID(rawIds.get(i).intValue());

                            Uri uri = ContactsContract.Data.CONTENT_URI;
                            contactWhere = new StringBuffer(ContactsContract.Data.RAW_CONTACT_ID).append("=").append(c.getRawID());
                            // A null queryColumnArr asks for every column of the matching Data
                            // rows.
                            Cursor cu = cr_.query(uri, queryColumnArr, contactWhere.toString(), null, null);

                            if (cu != null && cu.getCount() > 0)
                            {
                                // CONTACT_ID is the same on every row of one raw contact, so the
                                // first row sets the id. Each row then fills in one kind of
                                // detail.
                                cu.moveToFirst();
                                c.setId(cu.getLong(cu.getColumnIndex(ContactsContract.Data.CONTACT_ID)));
                                do {
                                    updateContact(cu, c);
                                } while (cu.moveToNext());
                            }
                            if (cu != null)
                                cu.close();

                            // Several raw contacts can belong to one aggregated contact; keeping
                            // the first per CONTACT_ID sends each person once. Contacts with no
                            // phone number, or failing isValid(), are dropped.
                            if (c.isValid() && c.hasPhoneNumber() && duplicateHash.containsKey((c.getId())) == false) {
                                contactsBatch.add(c);
                                contactsTmp.add(c);
                                duplicateHash.put(c.getId(), c);
                            }
                            // hand the contacts over in batches of a little over 70
                            if (contactsBatch.size() > 70 && callback_ != null)
                            {
                                // The flush fires once the batch reaches 71, so every batch but
                                // the last holds exactly 71 contacts. The batch is cloned before
                                // clear(), since clearing the list handed to the callback would
                                // empty it.
                                callback_.onContactsBatchReady((ArrayList<Contact>) contactsBatch.clone());
                                contactsBatch.clear();
                            }

                        }
                        catch (Exception e)
                        {

                        }
                    }

                    if (callback_ != null)
                    {
                        if(contactsBatch.size()>0)
                        callback_.onContactsBatchReady((ArrayList<Contact>) contactsBatch.clone());
                        callback_.onCompleted();
                    }
                    if(contactsTmp.size()>0 )
                    phoneContacts = (ArrayList<Contact>) contactsTmp.clone();
                }
                else if (callback_ != null)
                    callback_.onError(-1);

            }
            else
            {
                // On the cached path the same Contact objects go out again as one batch, with
                // selection cleared. clone() copies only the list, so earlier receivers see the
                // cleared flags too.
                for(Contact c : phoneContacts)
                    c.setSelected(false);

                if( callback_ != null)
                {
                    callback_.onContactsBatchReady((ArrayList<Contact>) phoneContacts.clone());
                    callback_.onCompleted();
                }
            }
        }

        private ArrayList<Integer> getRawContactsIdList(ContentResolver cr_, ArrayList<String> accountTypes_)
        {
            ArrayList<Integer> rawids = null;
            StringBuffer accountWhere = new StringBuffer();
            ArrayList<String> accountArgs = new ArrayList<String>();

            // Local accounts are matched by LIKE: account name "phone" or starting with "sim", or
            // account type ending in ".sim" or ".phone".
            accountWhere.append(ContactsContract.RawContacts.ACCOUNT_NAME).append(" like 'phone' or ").append(ContactsContract.RawContacts.ACCOUNT_TYPE).append(" like '%.sim' or ").append(ContactsContract.RawContacts.ACCOUNT_NAME).append(" like 'sim%' or ").append(ContactsContract.RawContacts.ACCOUNT_TYPE).append(" like '%.phone'");

            // extra account names are bound as arguments instead of being pasted into the SQL
            for (String accountTypeFilter : accountTypes_)
            {
                // Each accountTypes_ entry is compared with ACCOUNT_NAME, not ACCOUNT_TYPE, and
                // may hold LIKE wildcards. A null accountTypes_ throws before the query runs.
                accountWhere.append(" or ").append(ContactsContract.RawContacts.ACCOUNT_NAME).append(" like ?");
                accountArgs.add(String.valueOf(accountTypeFilter));
            }
            String DISPLAY_NAME=String.format("%1$s COLLATE NOCASE",ContactsContract.Contacts.DISPLAY_NAME);
            Cursor cur = null;
            try {
                // Sorted by display name ignoring case; the contacts are read and batched in this
                // order.
                cur = cr_.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID
                }, accountWhere.toString(), accountArgs.toArray(new String[0]), DISPLAY_NAME);
                if (cur != null) {
                    rawids = new ArrayList<Integer>();
                    // On an empty cursor moveToFirst() fails, the read throws and is swallowed,
                    // and the loop ends, giving an empty list rather than null.
                    cur.moveToFirst();
                    do {
                        try {
                            int id = cur.getInt(cur.getColumnIndex(ContactsContract.RawContacts._ID));
                            rawids.add(new Integer(id));
                        } catch (Exception e) {
                        }

                    } while (cur.moveToNext());
                }
            }
            catch (Exception ex)
            {

            }
            finally
            {
                if (cur != null && cur.isClosed() == false)
                {
                    try {cur.close();} catch (Exception ex) {}
                }
            }

            // Null only when the query returned no cursor or threw before the list was created. A
            // later failure returns the ids read so far.
            return rawids;
        }

        private void updateContact(Cursor cursor_, Contact contact_)
        {
            try
            {
                // A null MIME type throws and is swallowed like any other error here, leaving
                // whatever earlier rows set on the contact.
                String mime = cursor_.getString(cursor_.getColumnIndex(ContactsContract.Data.MIMETYPE));
                if (mime.compareToIgnoreCase(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE) == 0)
                {
                    contact_.setName(cursor_.getString(cursor_.getColumnIndex(ContactsContract.Data.DATA1)));
                    contact_.setFirstname(cursor_.getString(cursor_.getColumnIndex(ContactsContract.Data.DATA2)));
                    contact_.setLastname(cursor_.getString(cursor_.getColumnIndex(ContactsContract.Data.DATA3)));
                }
                else if (mime.compareToIgnoreCase(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE) == 0)
                {
                    contact_.setEmail(cursor_.getString(cursor_.getColumnIndex(ContactsContract.Data.DATA1)));
                    // Only home and work set an email type; any other type leaves the earlier
                    // value.
                    int tp = cursor_.getInt(cursor_.getColumnIndex(ContactsContract.Data.DATA2));
                    if (tp == ContactsContract.CommonDataKinds.Email.TYPE_HOME)
                        contact_.setEmailType(Contact.EMAILTYPE.HOME);
                    else if (tp == ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                        contact_.setEmailType(Contact.EMAILTYPE.WORK);
                }
                else if (mime.compareToIgnoreCase(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) == 0)
                {
                    // DATA4 is used first. Only when it is null is DATA1 read, with spaces removed
                    // but other separators kept, e.g. "12 34-56" becomes "1234-56".
                    String phoneNo = cursor_.getString(cursor_.getColumnIndex(ContactsContract.Data.DATA4));
                    if (phoneNo == null) {
                        phoneNo = cursor_.getString(cursor_.getColumnIndex(ContactsContract.Data.DATA1));
                        if (phoneNo != null)
                            phoneNo = phoneNo.replace(" ", "");

                    }
                    // Types other than home, work and mobile map to NA.
                    int tp = cursor_.getInt(cursor_.getColumnIndex(ContactsContract.Data.DATA2));
                    Contact.PHONETYPE type = Contact.PHONETYPE.NA;
                    if (tp == ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
                        type = Contact.PHONETYPE.HOME;
                    else if (tp == ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                        type = Contact.PHONETYPE.WORK;
                    else if (tp == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                        type = Contact.PHONETYPE.MOBILE;

                    contact_.addPhoneNumber(type, phoneNo);
                }
                else if (mime.compareToIgnoreCase(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE) == 0) {

                    byte[] b = cursor_.getBlob(cursor_.getColumnIndex(ContactsContract.Data.DATA15));
                    if (b != null) {

                        String contactPicSuffix = cursor_.getString(cursor_.getColumnIndex(ContactsContract.Data.DATA14));

                        // With neither a name nor a suffix there is no key, so the bytes stay on
                        // the contact. Otherwise the image is cached under name+suffix, and a null
                        // part becomes the text "null", e.g. name "Sam" with no suffix gives
                        // "Samnull".
                        if (contact_.getName() == null && contactPicSuffix == null) {
                            contact_.setBlob(b);
                        }
                        else
                        {
                            getInstance().getImagePath(b, contact_.getName() + contactPicSuffix, ImageCacheProvider.CacheTime.TM);
                            contact_.setPicUrl(contact_.getName() + contactPicSuffix);
                        }
                    }
                }
            }
            catch (Exception ex)
            {

            }
        }

        public DataResult getAccountSummaryEshopDevicesNative(boolean refresh, boolean retryIfAuthError)
        {

            DataResult result = null;
            Result webResult = null;


            DeviceSignature signature = (new DeviceSignature()).computeSignature();

            webResult = webProvider.requestAccountSummaryEshopDevicesNative(refresh, getCurrentProfile().getUsername(),signature.deviceUUID, signature.timestamp, signature.signature);
            if(webResult.failed())
                return new DataResult(translateWebCode(webResult.getCode()));

            result = parseProvider.parseAccountSummaryEshopDevicesNative(webResult.getResponse());
            if(result.isAuthError())
            {
                if(retryIfAuthError)
                {
                        result = autoLoginNative(false);
                        if(result.succeeded())
                            return getAccountSummaryEshopDevicesNative(refresh, false);
                }
                triggerAuthenticator(result);
            }

            return result;
        }

        public DataResult getEshopHomeNative(boolean isLoggedIn, boolean retryIfAuthError)
        {

            DataResult result = null;
            Result webResult = null;

            DeviceSignature signature = (new DeviceSignature()).computeSignature();

            webResult = webProvider.requestEshopHomeNative(isLoggedIn, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
            if(webResult.failed())
                return new DataResult(translateWebCode(webResult.getCode()));

            result = parseProvider.parseEshopHomeNative(webResult.getResponse());
            if(result.isAuthError())
            {
                if(retryIfAuthError)
                {
                    result = autoLoginNative(false);
                    if (result.succeeded())
                        return getEshopHomeNative(isLoggedIn, false);
                }
                triggerAuthenticator(result);
            }

            return result;
        }

    /**
     * This overload sends no device signature and no username, and does not re-login on an auth
     * error.
     */
    public  DataResult getEshopHomeNative(boolean isLoggedIn)
    {
        Result webResult = webProvider.requestEshopHomeNative(isLoggedIn);
        if(webResult.failed())
            return new DataResult(translateWebCode(webResult.getCode()));

        return parseProvider.parseEshopHomeNative(webResult.getResponse());
    }

    public DataResult stcEShopVerifyToken(String authToken_)
    {
        Result webResult = webProvider.stcRequestEshopVerifyToken(authToken_);
        if(webResult.failed())
            return new DataResult(translateWebCode(webResult.getCode()));

        return parseProvider.stcParseEShopVerifyToken(webResult.getResponse());
    }

        public DataResult stcPreRegistration()
        {
            Result webResult = webProvider.stcRequestPreRegistrationNative();
            if(webResult.failed())
                return new DataResult(translateWebCode(webResult.getCode()));

            return parseProvider.stcParsePreRegistrationResult(webResult.getResponse());
        }

    public DataResult stcRegisterValidateMSISDN(String msisdn, String token)
    {
        // "register" mode sends no password. The "forgot" overloads send null or a new password
        // through the same request and parser.
        Result webResult = webProvider.stcRequestValidateMSISDN("register", null ,token, msisdn);
        if(webResult.failed())
            return new DataResult(translateWebCode(webResult.getCode()));

        return parseProvider.stcParseValidateMSISDN(webResult.getResponse());
    }
    public DataResult stcForgotPasswordValidateMSISDN(String msisdn, String token)
    {
        Result webResult = webProvider.stcRequestValidateMSISDN("forgot", null ,token, msisdn);
        if (webResult.failed())
            return new DataResult(translateWebCode(webResult.getCode()));

        return parseProvider.stcParseValidateMSISDN(webResult.getResponse());
    }
    public DataResult stcForgotPasswordValidateMSISDN(String msisdn, String cpr, String token)
    {
        Result webResult = webProvider.stcRequestValidateMSISDN("forgot",cpr ,token, msisdn);
        if(webResult.failed())
            return new DataResult(translateWebCode(webResult.getCode()));

        return parseProvider.stcParseValidateMSISDN(webResult.getResponse());
    }

	
	/*
	 * Reset password section
	 */
	public DataResult stcResetPasswordValidateMSISDN(String cpr, String msisdn) {
		Result result = webProvider.stcRequestValidateMSISDN("forgot", cpr, null, msisdn);
		if(result.failed()) {
			// A transport failure is mapped to a data code, and the response is not parsed.
			return new DataResult(translateWebCode(result.getCode()));
		}
		return parseProvider.stcParseValidateMSISDN(result.getResponse());
	}

	public DataResult stcRegisterSendOTP(String msisdn, String cpr, String otpChannel) {
		Result result = webProvider.stcRequestSendOTP("register", null, msisdn, otpChannel);
		if(result.failed()) {
			return new DataResult(translateWebCode(result.getCode()));
		}
		return parseProvider.stcParseValidateMSISDN(result.getResponse());
	}

	public DataResult stcForgotPasswordSendOTP(String msisdn, String cpr, String otpChannel) {
		Result result = webProvider.stcRequestSendOTP("forgot", cpr, msisdn, otpChannel);
		if(result.failed()) {
			return new DataResult(translateWebCode(result.getCode()));
		}
		return parseProvider.stcParseValidateMSISDN(result.getResponse());
	}
	
	public DataResult stcValidateOTP(String msisdn, String otpNumber) {
		Result result = webProvider.requestValidateOTP(msisdn, otpNumber);
		if(result.failed()) {
			return new DataResult(translateWebCode(result.getCode()));
		}
		return parseProvider.parseValidateOTPResult(result.getResponse());
	}

	public DataResult stcSetPassword(String password, String msisdn, String alternativeNumber, String email, String token, String pin) {
		Result result = webProvider.stcRequestSetPassword(password, msisdn, alternativeNumber, email, token, pin);
		writeTrace("Response of set password for create account msisdn: " + msisdn + "\n" + "email: " + email + "\n" + result.getResponse());
		if(result.failed()) {
			return new DataResult(translateWebCode(result.getCode()));
		}
		return parseProvider.stcParseSetPasswordResult(result.getResponse());
	}

	public DataResult stcGetRegisterHelpCenter() {
		Result result = webProvider.stcRequestRegisterHelpCenter();
		if(result.failed()) {
			return new DataResult(translateWebCode(result.getCode()));
		}
		return parseProvider.stcParseRegisterHelpCenterResult(result.getResponse());
	}

	public DataResult stcResetPassword(String password, String msisdn, String token, String pin) {
		Result result = webProvider.stcRequestResetPassword(password,msisdn,null, null, token, pin);
		if(result.failed()) {
			return new DataResult(translateWebCode(result.getCode()));
		}
		return parseProvider.stcParseSetPasswordResult(result.getResponse());
	}

	/**
	 * Only the transport outcome matters here. On success the response body is ignored and the
	 * result carries no data.
	 */
	public DataResult resetOTPs() {
		Result result = webProvider.requestResetOTPs();
		if(result.failed()) {
			return new DataResult(translateWebCode(result.getCode()));
		}
		// ignore response
		return new DataResult().succeeds(null);
	}


	/********************************************	OTHER SERVICES	*****************************************************************************/


	/*
	 * Home services
	 */
	public DataResult getAccountSummaryHomeNative(boolean refreshLine, boolean invokeAutoLogin) {
		// Signed before the request. The recursive retry below builds its own signature instead of
		// reusing this one.
		DeviceSignature deviceSIG = new DeviceSignature().computeSignature();
		Result result = webProvider.requestAccountSummaryHomeNative(refreshLine, getCurrentProfile().getUsername(), deviceSIG.deviceUUID, deviceSIG.timestamp, deviceSIG.signature);
		if(result.failed()) {
			return new DataResult(translateWebCode(result.getCode()));
		}
		DataResult dataResult = parseProvider.parseAccountSummaryHomeNative(result.getResponse());

		// invoke authentication flow if error
		if(dataResult.isAuthError()) {
			if(invokeAutoLogin) {
				// The retry passes false for invokeAutoLogin, so an auth error triggers at most
				// one auto-login and one repeat call. If auto-login fails, dataResult now holds
				// the auto-login result, and that is what triggerAuthenticator receives and the
				// caller gets back.
				dataResult = autoLoginNative(false);
				if(dataResult.succeeded()) {
					return getAccountSummaryHomeNative(refreshLine, false);
				}
			}
			// Reached when auto-login is disabled for this call or did not succeed.
			triggerAuthenticator(dataResult);
		}

		// handle global maintenance message if available
		if(!dataResult.failed() && dataResult.hasValidData(ParseProvider.AccountSummaryHomeResult.class)) {
			VivaProfile profile = getCurrentProfile();
			ParseProvider.AccountSummaryHomeResult accountSummaryHomeResult = (ParseProvider.AccountSummaryHomeResult) dataResult.getData();

			if(accountSummaryHomeResult.maintenanceMessage != null) {
				// With no listener registered, the maintenance message is dropped.
				if(listenerMaintenanceMessage != null) {
					listenerMaintenanceMessage.onMaintenanceMessage(accountSummaryHomeResult.maintenanceMessage);
				}
			}else if(profile.getUsername().equals(accountSummaryHomeResult.line.getMsisdnStripped())) {
				profile.setLineStatus(accountSummaryHomeResult.line.getLineStatus());
				profile.setLineStatusColor(accountSummaryHomeResult.line.getLineStatusColor());
				profile.setNickname(accountSummaryHomeResult.line.getNickname());
				profile.setAutoSubscribe(accountSummaryHomeResult.line.isAutoSubscribe());
				profile.setServiceType(accountSummaryHomeResult.line.getServiceTypeStr());
				profile.setServicePackage(accountSummaryHomeResult.line.getServicePackage());
				profile.setServicePlan(accountSummaryHomeResult.line.getServicePlan());
				profile.setPortalAdmin(accountSummaryHomeResult.line.getPortalAdmin());
				// If the profile cannot be saved, these fields are cleared to null or false rather
				// than restored. The in-memory profile then never holds line details that were not
				// persisted.
				if(!saveProfile(profile)) {
					profile.setLineStatus(null);
					profile.setLineStatusColor(null);
					profile.setNickname(null);
					profile.setAutoSubscribe(false);
					profile.setServiceType(null);
					profile.setServicePackage(null);
					profile.setServicePlan(null);
					profile.setPortalAdmin(null);
				}
			}
		}

		// return data
		return dataResult;
	}

	public DataResult getAccountSummaryHomeMsisdnsNative(boolean refreshLine, boolean invokeAutoLogin) {
		DeviceSignature deviceSIG = new DeviceSignature().computeSignature();
		Result result = webProvider.requestAccountSummaryHomeMsisdnsNative(refreshLine, getCurrentProfile().getUsername(), deviceSIG.deviceUUID, deviceSIG.timestamp, deviceSIG.signature);
		if(result.failed()) {
			return new DataResult(translateWebCode(result.getCode()));
		}
		DataResult dataResult = parseProvider.parseAccountSummaryHomeMsisdnsNative(result.getResponse());

		// invoke authentication flow if error
		if(dataResult.isAuthError()) {
			if(invokeAutoLogin) {
				dataResult = autoLoginNative(false);
				if(dataResult.succeeded()) {
					return getAccountSummaryHomeMsisdnsNative(refreshLine, false);
				}
			}
			triggerAuthenticator(dataResult);
		}
		// return data
		return dataResult;
	}

	public DataResult getAccountSummaryHomeNative(String msisdn, boolean refreshLine, boolean invokeAutoLogin) {
		DeviceSignature deviceSIG = new DeviceSignature().computeSignature();
		Result result = webProvider.requestAccountSummaryHomeNative(msisdn, refreshLine, getCurrentProfile().getUsername(), deviceSIG.deviceUUID, deviceSIG.timestamp, deviceSIG.signature);
		if(result.failed()) {
			return new DataResult(translateWebCode(result.getCode()));
		}
		DataResult dataResult = parseProvider.parseAccountSummaryHomeNative(result.getResponse());

		// invoke authentication flow if error
		if(dataResult.isAuthError()) {
			if(invokeAutoLogin) {
				dataResult = autoLoginNative(false);
				if(dataResult.succeeded()) {
					return getAccountSummaryHomeNative(msisdn, refreshLine, false);
				}
			}
			triggerAuthenticator(dataResult);
		}

		// handle global maintenance message if available
		if(!dataResult.failed() && dataResult.hasValidData(ParseProvider.AccountSummaryHomeResult.class)) {
			ParseProvider.AccountSummaryHomeResult accountSummaryHomeResult = (ParseProvider.AccountSummaryHomeResult) dataResult.getData();

			// This overload only reports maintenance messages. It never touches the profile,
			// because the summary may be for a line other than the user's.
			if(accountSummaryHomeResult.maintenanceMessage != null) {
				if(listenerMaintenanceMessage != null) {
					listenerMaintenanceMessage.onMaintenanceMessage(accountSummaryHomeResult.maintenanceMessage);
				}
			}
		}

		// return data
		return dataResult;
	}

	public DataResult getAccountSummaryReconnectionStatusNative(String msisdn, boolean invokeAutoLogin) {
		DeviceSignature deviceSIG = new DeviceSignature().computeSignature();
		Result result = webProvider.requestAccountSummaryReconnectionStatusNative(msisdn, getCurrentProfile().getUsername(), deviceSIG.deviceUUID, deviceSIG.timestamp, deviceSIG.signature);
		if(result.failed()) {
			return new DataResult(translateWebCode(result.getCode()));
		}
		DataResult dataResult = parseProvider.parseAccountSummaryReconnectionStatusNative(result.getResponse());

		// invoke authentication flow if error
		if(dataResult.isAuthError()) {
			if(invokeAutoLogin) {
				dataResult = autoLoginNative(false);
				if(dataResult.succeeded()) {
					return getAccountSummaryReconnectionStatusNative(msisdn, false);
				}
			}
			triggerAuthenticator(dataResult);
		}
		// return data
		return dataResult;
	}

	public DataResult getAccountSummaryBenefitsNative(String msisdn, boolean refresh, boolean invokeAutoLogin) {
		DeviceSignature deviceSIG = new DeviceSignature().computeSignature();
		Result result = webProvider.requestAccountSummaryBenefitsNative(msisdn, refresh, getCurrentProfile().getUsername(), deviceSIG.deviceUUID, deviceSIG.timestamp, deviceSIG.signature);
		if(result.failed()) {
			return new DataResult(translateWebCode(result.getCode()));
		}
		DataResult dataResult = parseProvider.parseAccountSummaryBenefitsNative(result.getResponse());

		// invoke authentication flow if error
		if(dataResult.isAuthError()) {
			if(invokeAutoLogin) {
				dataResult = autoLoginNative(false);
				if(dataResult.succeeded()) {
					return getAccountSummaryBenefitsNative(msisdn, refresh, false);
				}
			}
			triggerAuthenticator(dataResult);
		}
		// return data
		return dataResult;
	}

	public DataResult getAccountSummaryCampaignsNative(String msisdn, boolean refresh, boolean invokeAutoLogin) {
		DeviceSignature deviceSIG = new DeviceSignature().computeSignature();
		Result result = webProvider.requestAccountSummaryCampaignsNative(msisdn, refresh, getCurrentProfile().getUsername(), deviceSIG.deviceUUID, deviceSIG.timestamp, deviceSIG.signature);
		if(result.failed()) {
			return new DataResult(translateWebCode(result.getCode()));
		}
		DataResult dataResult = parseProvider.parseAccountSummaryCampaignsNative(result.getResponse());

		// invoke authentication flow if error
		if(dataResult.isAuthError()) {
			if(invokeAutoLogin) {
				dataResult = autoLoginNative(false);
				if(dataResult.succeeded()) {
					return getAccountSummaryCampaignsNative(msisdn, refresh, false);
				}
			}
			triggerAuthenticator(dataResult);
		}
		// return data
		return dataResult;
	}

	public DataResult updateAccountSummaryCampaignNative(String msisdn, String campaignId, String campaignStatus, boolean invokeAutoLogin) {
		DeviceSignature deviceSIG = new DeviceSignature().computeSignature();
		Result result = webProvider.requestAccountSummaryCampaignUpdateNative(msisdn, campaignId, campaignStatus, 
				getCurrentProfile().getUsername(), deviceSIG.deviceUUID, deviceSIG.timestamp, deviceSIG.signature);
		if(result.failed()) {
			return new DataResult(translateWebCode(result.getCode()));
		}
		DataResult dataResult = parseProvider.parseAccountSummaryCampaignUpdateNative(result.getResponse());

		// invoke authentication flow if error
		if(dataResult.isAuthError()) {
			if(invokeAutoLogin) {
				dataResult = autoLoginNative(false);
				if(dataResult.succeeded()) {
					return updateAccountSummaryCampaignNative(msisdn, campaignId, campaignStatus, false);
				}
			}
			triggerAuthenticator(dataResult);
		}
		// return data
		return dataResult;
	}

	public DataResult getAccountSummaryAchievementsNative(String msisdn, boolean refresh, boolean invokeAutoLogin) {
		DeviceSignature deviceSIG = new DeviceSignature().computeSignature();
		Result result = webProvider.requestAccountSummaryAchievementsNative(msisdn, refresh, getCurrentProfile().getUsername(), deviceSIG.deviceUUID, deviceSIG.timestamp, deviceSIG.signature);
		if(result.failed()) {
			return new DataResult(translateWebCode(result.getCode()));
		}
		DataResult dataResult = parseProvider.parseAccountSummaryAchievementsNative(result.getResponse());

		// invoke authentication flow if error
		if(dataResult.isAuthError()) {
			if(invokeAutoLogin) {
				dataResult = autoLoginNative(false);
				if(dataResult.succeeded()) {
					return getAccountSummaryAchievementsNative(msisdn, refresh, false);
				}
			}
			triggerAuthenticator(dataResult);
		}
		// return data
		return dataResult;
	}

	public DataResult activateAccountSummaryOfferNative(String msisdn, StcWow stcWow, boolean invokeAutoLogin) {
		DeviceSignature deviceSIG = new DeviceSignature().computeSignature();
		Result result = webProvider.requestAccountSummaryOfferActivateNative(msisdn, stcWow.getSasRowId(), stcWow.getBtlOfferId(), stcWow.getAtlOfferId(), 
				stcWow.getProductPrice(), stcWow.getOfferScode(), stcWow.getOfferHead(), stcWow.getOfferTail(), stcWow.getPrioritySeq(), 
				getCurrentProfile().getUsername(), deviceSIG.deviceUUID, deviceSIG.timestamp, deviceSIG.signature);
		if(result.failed()) {
			return new DataResult(translateWebCode(result.getCode()));
		}
		DataResult dataResult = parseProvider.parseAccountSummaryOfferActivate(result.getResponse());

		// invoke authentication flow if error
		if(dataResult.isAuthError()) {
			if(invokeAutoLogin) {
				dataResult = autoLoginNative(false);
				if(dataResult.succeeded()) {
					return activateAccountSummaryOfferNative(msisdn, stcWow, false);
				}
			}
			triggerAuthenticator(dataResult);
		}
		// return data
		return dataResult;
	}

	/*
	 * Home services
	 */
	public DataResult getAccountSummaryNudgeNative(String msisdn, boolean refresh, boolean invokeAutoLogin) {
		DeviceSignature deviceSIG = new DeviceSignature().computeSignature();
		Result result = webProvider.requestAccountSummaryNudgeNative(msisdn, refresh, getCurrentProfile().getUsername(), deviceSIG.deviceUUID, deviceSIG.timestamp, deviceSIG.signature);
		if(result.failed()) {
			return new DataResult(translateWebCode(result.getCode()));
		}
		DataResult dataResult = parseProvider.parseAccountSummaryNudgeNative(result.getResponse());

		// invoke authentication flow if error
		if(dataResult.isAuthError()) {
			// Unlike the home summary calls, a failed auto-login here does not replace the result.
			// triggerAuthenticator gets the original auth error, and that error is returned.
			if(invokeAutoLogin && autoLoginNative(false).succeeded()) {
				return getAccountSummaryNudgeNative(msisdn, refresh, false);
			}
			triggerAuthenticator(dataResult);
		}
		// return data
		return dataResult;
	}
	
	/*
	 * Digital Engagement services
	 */
	public ArrayList<EngagementNudge> getCashedEngagementNudges(String tel, EngagementData.Screen screen) {
		// null means nothing has been cached for this number yet. An empty list means a fetch was
		// cached but carried no engagement data. Callers can use this to tell when to fetch.
		if(!mapDigitalEngagementData.containsKey(tel)) {
			return null;
		}else if(mapDigitalEngagementData.get(tel).engagementData == null) {
			return new ArrayList<>();
		}
		return mapDigitalEngagementData.get(tel).engagementData.getNudges(tel, screen);
	}

	public ArrayList<EngagementPopup> getCashedEngagementPopups(String tel, EngagementData.Screen screen) {
		if(!mapDigitalEngagementData.containsKey(tel)) {
			return null;
		}else if(mapDigitalEngagementData.get(tel).engagementData == null) {
			return new ArrayList<>();
		}
		return mapDigitalEngagementData.get(tel).engagementData.getPopups(tel, screen);
	}

	public ArrayList<EngagementSpin> getCashedEngagementSpins(String tel, EngagementData.Screen screen) {
		if(!mapDigitalEngagementData.containsKey(tel)) {
			return null;
		}else if(mapDigitalEngagementData.get(tel).engagementData == null) {
			return new ArrayList<>();
		}
		return mapDigitalEngagementData.get(tel).engagementData.getSpins(tel, screen);
	}

	/**
	 * Does nothing when the number has no cached data. Removal edits the cached data in place, so
	 * a later getCashed call no longer returns the popup until a server refresh replaces the
	 * entry.
	 */
	public void removeEngagementPopup(String tel, EngagementPopup engagementPopup) {
		if(!mapDigitalEngagementData.containsKey(tel)) {
			return;
		}else if(mapDigitalEngagementData.get(tel).engagementData == null) {
			return;
		}
		mapDigitalEngagementData.get(tel).engagementData.removePopup(tel, engagementPopup);
	}

	public void removeEngagementSpin(String tel, EngagementSpin engagementSpin) {
		if(!mapDigitalEngagementData.containsKey(tel)) {
			return;
		}else if(mapDigitalEngagementData.get(tel).engagementData == null) {
			return;
		}
		mapDigitalEngagementData.get(tel).engagementData.removeSpin(tel, engagementSpin);
	}

	public DataResult fetchMultiNudgeNative(String lineNumber, boolean serverRefresh) {
		final WorkerDE workerDE = new WorkerDE();
		// A null lineNumber means the logged-in user's own line.
		workerDE.lineNumber = lineNumber == null ? DataAccess.getInstance().getCurrentProfile().getUsername() : lineNumber;
		workerDE.serverRefresh = serverRefresh;

		// The cache key has the country code stripped. A call with "+973..." and one without
		// therefore share an entry, and the getCashed methods must be given the stripped form.
		if(!serverRefresh && mapDigitalEngagementData.containsKey(Environment.removeCodeFromMsisdn(workerDE.lineNumber))) {
			return new DataResult().succeeds(mapDigitalEngagementData.get(Environment.removeCodeFromMsisdn(workerDE.lineNumber)));
		}else {
			// Only a successful MultiNudgeResult replaces the cache entry. A failed or empty fetch
			// leaves the previously cached data in place and returns the failure.
			DataResult dataResult = (DataResult) workerDigitalEngagement.startWork(workerDE, new DataResult(DataResult.DATACODE.SERVERERROR));
			if(dataResult.succeeded() && dataResult.hasValidData(ParseProvider.MultiNudgeResult.class)) {
				// Replaces any earlier entry for the same stripped number.
				mapDigitalEngagementData.remove(Environment.removeCodeFromMsisdn(workerDE.lineNumber));
				mapDigitalEngagementData.put(Environment.removeCodeFromMsisdn(workerDE.lineNumber), (ParseProvider.MultiNudgeResult)dataResult.data);
			}
			return dataResult;
		}
	}

	public DataResult getMultiNudgeNative(String lineNumber, boolean serverRefresh, boolean invokeAutoLogin) {
		DeviceSignature deviceSIG = new DeviceSignature().computeSignature();
		Result result = webProvider.requestMultiNudgeNative(lineNumber, serverRefresh, getCurrentProfile().getUsername(), deviceSIG.deviceUUID, deviceSIG.timestamp, deviceSIG.signature);
		if(result.failed()) {
			return new DataResult((translateWebCode(result.getCode())));
		}
		DataResult dataResult = parseProvider.parseMultiNudgeNative(result.getResponse());

		// invoke authentication flow if error
		if(dataResult.isAuthError()) {
			if(invokeAutoLogin && autoLoginNative(false).succeeded()) {
				return getMultiNudgeNative(lineNumber, serverRefresh, false);
			}
			triggerAuthenticator(dataResult);
		}
		// return data
		return dataResult;
	}
	/*
	 * Addons
	 */
	public boolean isAddonPendingActivateRequest(String tel, StcAddon addon) {
		synchronized (lockObjectPendingAddons) {
			// A request counts as pending only while its entry exists, is non-null and has not
			// timed out. Timed-out entries stay in the map until they are replaced or removed.
			return (mapAddonActivateRequest.containsKey(tel) && mapAddonActivateRequest.get(tel)!= null &&
					mapAddonActivateRequest.get(tel).containsKey(addon.getPartCode()) &&
					(mapAddonActivateRequest.get(tel).get(addon.getPartCode()) != null && !mapAddonActivateRequest.get(tel).get(addon.getPartCode()).isTimeOut()));
		}
	}
	public boolean isAddonPendingDeActivateRequest(String tel, StcAddon addon) {
		synchronized (lockObjectPendingAddons) {
			return (mapAddonDeActivateRequest.containsKey(tel) && mapAddonDeActivateRequest.get(tel)!= null &&
					mapAddonDeActivateRequest.get(tel).containsKey(addon.getPartCode()) &&
					(mapAddonDeActivateRequest.get(tel).get(addon.getPartCode()) != null && !mapAddonDeActivateRequest.get(tel).get(addon.getPartCode()).isTimeOut()));
		}
	}
	/**
	 * Does nothing when the number has no pending map. Removing an unknown part code has no
	 * effect.
	 */
	public void removeAddonPendingActivateRequest(String tel, StcAddon addon) {
		synchronized (lockObjectPendingAddons) {
			if(mapAddonActivateRequest.containsKey(tel) && mapAddonActivateRequest.get(tel) != null) {
				mapAddonActivateRequest.get(tel).remove(addon.getPartCode());
			}
		}
	}
	public void removeAddonPendingDeActivateRequest(String tel, StcAddon addon) {
		synchronized (lockObjectPendingAddons) {
			if(mapAddonDeActivateRequest.containsKey(tel) && mapAddonDeActivateRequest.get(tel) != null) {
				mapAddonDeActivateRequest.get(tel).remove(addon.getPartCode());
			}
		}
	}
	public void addAddonPendingActivateRequest(String tel, StcAddon addon) {
		synchronized (lockObjectPendingAddons) {
			// The inner map is created when the number is absent or mapped to null. The remove
			// before the put clears a null value.
			if(!mapAddonActivateRequest.containsKey(tel) || mapAddonActivateRequest.get(tel) == null) {
				mapAddonActivateRequest.remove(tel);
				mapAddonActivateRequest.put(tel, new HashMap<>());
			}
			mapAddonActivateRequest.get(tel).remove(addon.getPartCode());
			// Re-adding an addon replaces its entry and restarts its timeout from the current time
			// in milliseconds.
			mapAddonActivateRequest.get(tel).put(addon.getPartCode(), new AddonPending(new Date().getTime(), addon));
		}
	}
	public void addAddonPendingDeActivateRequest(String tel, StcAddon addon) {
		synchronized (lockObjectPendingAddons) {
			if(!mapAddonDeActivateRequest.containsKey(tel) || mapAddonDeActivateRequest.get(tel) == null) {
				mapAddonDeActivateRequest.remove(tel);
				mapAddonDeActivateRequest.put(tel, new HashMap<>());
			}
			mapAddonDeActivateRequest.get(tel).remove(addon.getPartCode());
			mapAddonDeActivateRequest.get(tel).put(addon.getPartCode(), new AddonPending(new Date().getTime(), addon));
		}
	}

    //region -- [Addons] --
    public DataResult getAddonsNative(String msisdn, HashMap<String, AddonBenefit> mapOfBalanceFromBalanceWS, boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        // Every signed request also sends the current profile's username alongside the three
        // signature fields.
        Result webResult = webProvider.requestAddonsNative(msisdn, false, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        // Transport-level failures are only translated and never cause a re-login. Only an auth
        // error found while parsing the response does.
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            // The request gets the msisdn as passed in, while the parser gets it after
            // removeCodeFromMsisdn.
            DataResult result = parseProvider.parseAddonsNative(false, mapOfBalanceFromBalanceWS, Environment.removeCodeFromMsisdn(msisdn), webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    // Shared pattern for every retrying call here. An auth error from the parsed
                    // response triggers one silent login. On success, the whole call is repeated
                    // with retryAfterLogin false, so it can recurse at most once. The repeated
                    // call builds a new DeviceSignature, which rereads the token the login may
                    // have replaced. If the login fails, its own result replaces the auth error
                    // and is both passed to triggerAuthenticator and returned.
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        // The repeated call handles its own auth error by calling
                        // triggerAuthenticator itself. Its result is returned as is.
                        return getAddonsNative(msisdn, mapOfBalanceFromBalanceWS, false);
                    }
                }
                triggerAuthenticator(result);
            }

            return result;
        }
    }

    public DataResult getBtlAddonsNative(String msisdn, HashMap<String, AddonBenefit> mapOfBalanceFromBalanceWS, boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        Result webResult = webProvider.requestBtlAddonsNative(msisdn, false, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            // Differs from getAddonsNative only in the web request and in passing true as the
            // parser's first flag.
            DataResult result = parseProvider.parseAddonsNative(true, mapOfBalanceFromBalanceWS, Environment.removeCodeFromMsisdn(msisdn), webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return getBtlAddonsNative(msisdn, mapOfBalanceFromBalanceWS, false);
                    }
                }
                triggerAuthenticator(result);
            }

            return result;
        }
    }

    public DataResult getAddonsHistoryNative(String msisdn, HashMap<String, AddonBenefit> addonsBalance, boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        // Same endpoint as getAddonsNative with its second flag set to true. The parse flag stays
        // false, as in getAddonsNative.
        Result webResult = webProvider.requestAddonsNative(msisdn, true, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseAddonsNative(false, addonsBalance, Environment.removeCodeFromMsisdn(msisdn), webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return getAddonsHistoryNative(msisdn, addonsBalance, false);
                    }
                }
                triggerAuthenticator(result);
            }

            return result;
        }
    }

    public DataResult getAddonsCategoriesNative(String msisdn, HashMap<String, AddonBenefit> mapOfBalanceFromBalanceWS, boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        Result webResult = webProvider.requestAddonsCategoriesNative(msisdn, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseAddonsCategoriesNative(mapOfBalanceFromBalanceWS, Environment.removeCodeFromMsisdn(msisdn), webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return getAddonsCategoriesNative(msisdn, mapOfBalanceFromBalanceWS, false);
                    }
                }
                triggerAuthenticator(result);
            }

            return result;
        }
    }

    public DataResult activateAddonNative(String msisdn, String addonId, boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        // The action string is sent as is. deActivateAddonNative uses the same request with
        // "Deactivate".
        Result webResult = webProvider.requestManageAddonNative(msisdn, addonId, "Activate", getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseManageAddonResultNative(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return activateAddonNative(msisdn, addonId, false);
                    }
                }
                triggerAuthenticator(result);
            }

            return result;
        }
    }

    public DataResult deActivateAddonNative(String msisdn, String addonId, boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        Result webResult = webProvider.requestManageAddonNative(msisdn, addonId, "Deactivate", getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseManageAddonResultNative(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return deActivateAddonNative(msisdn, addonId, false);
                    }
                }
                triggerAuthenticator(result);
            }

            return result;
        }
    }

    /**
     * Takes no addon id; the request is identified by msisdn and profile alone. The response is
     * parsed like activate and deactivate.
     */
    public DataResult deActivateSuspendedAddonNative(String msisdn, boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        Result webResult = webProvider.requestDeactivateSuspendedAddonNative(msisdn, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseManageAddonResultNative(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return deActivateSuspendedAddonNative(msisdn,  false);
                    }
                }
                triggerAuthenticator(result);
            }

            return result;
        }
    }

    public DataResult getAddonsWowOffersNative(String msisdn, boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        // The false flag is fixed here; no caller of this method can set it.
        Result webResult = webProvider.requestAddonsWowOffersNative(msisdn, false, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseAddonsWowOffersNative(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return getAddonsWowOffersNative(msisdn, false);
                    }
                }
                triggerAuthenticator(result);
            }


            return result;
        }
    }

    //endregion ----------------------------------------


    //region -- [Migration/Termination] --
    public DataResult submitPaymentMigration(String msisdn, String paymentMethod, boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        // Migration and termination submit through different requests but parse the response with
        // the same parser as card payments.
        Result webResult = webProvider.requestMigrationSubmitPayment(msisdn, paymentMethod, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseSubmitPaymentNative(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return submitPaymentMigration(msisdn, paymentMethod, false);
                    }
                }
                triggerAuthenticator(result);
            }


            return result;
        }
    }

    public DataResult submitPaymentTermination(String msisdn, String paymentMethod, boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        Result webResult = webProvider.requestTerminationSubmitPayment(msisdn, paymentMethod, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseSubmitPaymentNative(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return submitPaymentTermination(msisdn, paymentMethod, false);
                    }
                }
                triggerAuthenticator(result);
            }


            return result;
        }
    }

    public DataResult getTerminationKycDataNative(String msisdn, boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        Result webResult = webProvider.requestHelpcenterTerminationKycData(msisdn, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseTerminationKycDataResult(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return getTerminationKycDataNative(msisdn, false);
                    }
                }
                triggerAuthenticator(result);
            }

            return result;
        }
    }

    public DataResult getMigrationKycDataNative(String msisdn, boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        Result webResult = webProvider.requestHelpcenterMigrationKycData(msisdn, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseMigrationKycDataResult(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return getMigrationKycDataNative(msisdn, false);
                    }
                }
                triggerAuthenticator(result);
            }

            return result;
        }
    }

    public DataResult initiateTerminationNative(String msisdn, boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        // Despite the method name, this requests a token for termination and parses it with
        // parseInitiateTerminationNative.
        Result webResult = webProvider.requestHelpcenterTerminationIxrerexToken(msisdn, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseInitiateTerminationNative(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return initiateTerminationNative(msisdn, false);
                    }
                }
                triggerAuthenticator(result);
            }

            return result;
        }
    }

    public DataResult initiateMigrationNative(String msisdn, boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        // Mirror of initiateTerminationNative using the migration request and parser.
        Result webResult = webProvider.requestHelpcenterMigrationIxrerexToken(msisdn, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseInitiateMigrationNative(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return initiateMigrationNative(msisdn, false);
                    }
                }
                triggerAuthenticator(result);
            }

            return result;
        }
    }

    //endregion ----------------------------------------


    //region -- [Help Center] --
    public DataResult getHelpCenterHomeNative(boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        Result webResult = webProvider.requestHelpcenterHomeNative(getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseHelpcenterHomeNative(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return getHelpCenterHomeNative(false);
                    }
                }
                triggerAuthenticator(result);
            }


            // The survey cache is written only on success with data of the expected type.
            // Otherwise the earlier values stay, which are null before the first successful load.
            if (result.succeeded() && result.hasValidData(ParseProvider.HelpcenterHomeResult.class)) {
                // All three fields are replaced inside one lock, so a single write is never seen
                // half done. Separate getter calls can still straddle two writes.
                synchronized (lockObjectHelpCenter) {
                    question1 = ((ParseProvider.HelpcenterHomeResult) result.getData()).surveyContent.question1;
                    question2 = ((ParseProvider.HelpcenterHomeResult) result.getData()).surveyContent.question2;
                    listOfNegativeFeedbackResponses = ((ParseProvider.HelpcenterHomeResult) result.getData()).surveyContent.driversOptions;
                }
            }
            return result;
        }
    }

    /**
     * Unsigned variant: it sends no username or signature and has no auth retry or authenticator
     * call. It updates the same survey cache as the signed overload.
     */
    public DataResult getHelpCenterHomeNative() {
        Result webResult = webProvider.requestHelpcenterHomeNative();
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseHelpcenterHomeNative(webResult.getResponse());

            if (result.succeeded() && result.hasValidData(ParseProvider.HelpcenterHomeResult.class)) {
                synchronized (lockObjectHelpCenter) {
                    question1 = ((ParseProvider.HelpcenterHomeResult) result.getData()).surveyContent.question1;
                    question2 = ((ParseProvider.HelpcenterHomeResult) result.getData()).surveyContent.question2;
                    listOfNegativeFeedbackResponses = ((ParseProvider.HelpcenterHomeResult) result.getData()).surveyContent.driversOptions;
                }
            }
            return result;
        }
    }

    /**
     * Every read and write of the survey fields goes through lockObjectHelpCenter.
     */
    public String getQuestion1() {
        synchronized (lockObjectHelpCenter) {
            return question1;
        }
    }

    public String getQuestion2() {
        synchronized (lockObjectHelpCenter) {
            return question2;
        }
    }

    /**
     * Returns the stored list reference itself, so callers share the instance held here. Null
     * until a help center home load succeeds.
     */
    public ArrayList<String> getListOfNegativeFeedbackResponses() {
        synchronized (lockObjectHelpCenter) {
            return listOfNegativeFeedbackResponses;
        }
    }

    public DataResult submitHelpCenterArticleFeedbackNative(String articleId, String reason, boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        Result webResult = webProvider.requestHelpcenterSubmitArticleFeedback(articleId, reason, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseHelpcenterArticleFeedbackResponseNative(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return submitHelpCenterArticleFeedbackNative(articleId, reason, false);
                    }
                }
                triggerAuthenticator(result);
            }


            return result;
        }
    }

    public DataResult getHelpCenterSparkCentralTokenNative(boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        Result webResult = webProvider.requestHelpcenterSparkCentralToken(getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseHelpcenterSparkCentralTokenNative(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return getHelpCenterSparkCentralTokenNative(false);
                    }
                }
                triggerAuthenticator(result);
            }


            return result;
        }
    }

    /**
     * Unsigned variant: the parsed result is returned directly, and an auth error is neither
     * retried nor passed to triggerAuthenticator.
     */
    public DataResult getHelpCenterSparkCentralTokenNative() {
        Result webResult = webProvider.requestHelpcenterSparkCentralToken();
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            return parseProvider.parseHelpcenterSparkCentralTokenNative(webResult.getResponse());
        }
    }
    //endregion ----------------------------------------


    //region -- [Payment] --
    public DataResult getPaymentMethodsNative() {
        // The null input is never read by the worker's lambda. The CRM_ERROR result is handed to
        // startWork together with it.
        return (DataResult) getPaymentMethodsWorker.startWork(null, new DataResult(DataResult.DATACODE.CRM_ERROR));
    }

    /**
     * Private because callers go through getPaymentMethodsNative and its SingleWorker. A direct
     * call would skip that worker.
     */
    private DataResult getPaymentMethods(boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        Result webResult = webProvider.requestPaymentMethodsNative(getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parsePaymentMethodsNative(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return getPaymentMethods(false);
                    }
                }
                triggerAuthenticator(result);
            }


            return result;
        }
    }

    public DataResult getPaymentsNative(boolean all, boolean refresh, boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        // Both payment flags are passed through unchanged and kept the same on the retry.
        Result webResult = webProvider.requestPaymentsNative(all, refresh, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parsePaymentsNative(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return getPaymentsNative(all, refresh, false);
                    }
                }
                triggerAuthenticator(result);
            }


            return result;
        }
    }

    public DataResult getLastBillNative(boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        Result webResult = webProvider.requestLastBillNative(getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseLastBillNative(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return getLastBillNative(false);
                    }
                }
                triggerAuthenticator(result);
            }


            return result;
        }
    }

    public DataResult downloadLastBill(String path, String filename, String billID) {
        // A null or empty billID returns NOTFOUND without any network call.
        if (billID != null && billID.length() != 0) {
            DeviceSignature signature = (new DeviceSignature()).computeSignature();

            // Success depends only on the transport result. The response is not parsed, so there
            // is no auth error check or re-login here.
            Result webResult = webProvider.requestLastBillDownload(path, filename, billID, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
            if (webResult.failed()) {
                return new DataResult(translateWebCode(webResult.getCode()));
            } else {
                return new DataResult(DataResult.DATACODE.SUCCESS);
            }

        } else {
            return new DataResult(DataResult.DATACODE.NOTFOUND);
        }
    }

    public DataResult submitPayment(boolean terminated, String nudgeType, String nudgePlan, String nudgeContract, String paymentType,
                                    String paymentMethod, String paymentMSISDN, String paymentMSISDNs, String amount, String ccid, int saveCC, int saveBank, boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        Result webResult = webProvider.requestPaymentSubmitNative(terminated, nudgeType, nudgePlan, nudgeContract, paymentType,
                paymentMethod, paymentMSISDN, paymentMSISDNs, amount, ccid, saveCC, saveBank, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseSubmitPaymentNative(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        // The retry resends the full card and amount details after re-login. It
                        // runs only when the first response was parsed as an auth error.
                        return submitPayment(terminated, nudgeType, nudgePlan, nudgeContract, paymentType, paymentMethod, paymentMSISDN, paymentMSISDNs, amount, ccid, saveCC, saveBank, false);
                    }
                }
                triggerAuthenticator(result);
            }

            return result;
        }
    }

    public DataResult submitSamsungPay(String nudgeType, String nudgePlan, String nudgeContract, String paymentType, String paymentMSISDN,
                                       String paymentMSISDNs, String amount, String samsungServiceId, String samsungToken, boolean retryAfterLogin){
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        // The amount and token go out as strings exactly as given; nothing is validated or
        // converted here.
        Result webResult = webProvider.requestSamsungPaySubmitNative(nudgeType,nudgePlan,nudgeContract,paymentType, paymentMSISDN, paymentMSISDNs,
                amount, samsungServiceId, samsungToken, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseSamsungPayPaymentStatusNative(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        // Same single retry as the other calls, repeating the token payment with
                        // identical arguments.
                        return submitSamsungPay(nudgeType, nudgePlan, nudgeContract, paymentType, paymentMSISDN, paymentMSISDNs, amount, samsungServiceId, samsungToken, false);
                    }
                }
                triggerAuthenticator(result);
            }

            return result;
        }
    }

    //endregion ----------------------------------------

    /**
     * Typical signed call. Web-level failures return at once with a translated code and never
     * reach the auth check. Only a parsed auth error triggers one re-login and one retry.
     */
    public DataResult getPaymentStatus(String nudgeType, String nudgePlan, String nudgeContract, HashMap<String, String> payload, boolean allowRetry) {

        // The signature is computed before the request is built, so the timestamp sent is the one
        // that was signed.
        final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();

        Result result = webProvider.requestPaymentStatusNative(nudgeType, nudgePlan, nudgeContract, payload
                , getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature
        );

        // A failed transport result has no response to parse, so the login retry is skipped for
        // it.
        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dataResult = parseProvider.parsePaymentStatusNative(result.getResponse());

        if (dataResult.isAuthError()) {
            // The recursive call passes false, which caps the chain at one login and one retry.
            // Passing true there could loop for as long as the server keeps reporting auth errors.
            if (allowRetry) {
                dataResult = autoLoginNative(false);
                // The retry builds a fresh DeviceSignature, so it signs with whatever token the
                // login left in preferences.
                if (dataResult.succeeded()) return getPaymentStatus(nudgeType, nudgePlan, nudgeContract, payload, false);
            }
            // Reached when no retry was allowed or the login failed. After a failed login,
            // dataResult holds the login's result, not the original auth error. If the retry
            // itself hits an auth error, the retry's own call reports it here with allowRetry
            // false.
            triggerAuthenticator(dataResult);
        }

        return dataResult;
    }

    /**
     * Same flow as the overload above, without a payment type.
     */
    public DataResult getPaymentStatus(String apc, String aprice, HashMap<String, String> payload, boolean allowRetry) {

        final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();

        Result result = webProvider.requestPaymentStatusNative(apc, aprice, payload
                , getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature
        );

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dataResult = parseProvider.parsePaymentStatusNative(result.getResponse());

        if (dataResult.isAuthError()) {
            if (allowRetry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded()) return getPaymentStatus(apc, aprice, payload, false);
            }
            triggerAuthenticator(dataResult);
        }

        return dataResult;
    }

    /**
     * Unsigned and without a username. There is no auth check, login retry or authenticator call,
     * so an auth error is returned as parsed.
     */
    public DataResult getPaymentStatus(HashMap<String, String> payload) {

        Result result = webProvider.requestPaymentStatusNative(payload);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        return parseProvider.parsePaymentStatusNative(result.getResponse());
    }

    /**
     * Same sign, call, parse and single-retry flow, used for sending a payment receipt to the
     * given email.
     */
    public DataResult requestPaymentBillReceipt(String action, String email, String transactionId, String paymentDetails, boolean allowRetry) {

        final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();

        Result result = webProvider.requestPaymentSendReceiptNative(action, email, transactionId, paymentDetails
                , getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dataResult = parseProvider.parsePaymentBillReceiptNative(result.getResponse());

        if (dataResult.isAuthError()) {
            if (allowRetry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded())
                    return requestPaymentBillReceipt(action, email, transactionId, paymentDetails, false);
            }
            triggerAuthenticator(dataResult);
        }

        return dataResult;
    }

    /**
     * forPostpaid is passed through to the web layer. The retry repeats it unchanged.
     */
    public DataResult getRechargeNative(boolean forPostpaid, boolean allowRetry) {

        final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestRechargeNative(forPostpaid, getCurrentProfile().getUsername()
                , deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dataResult = parseProvider.parseRechargeNative(result.getResponse());

        if (dataResult.isAuthError()) {
            if (allowRetry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded()) return getRechargeNative(forPostpaid, false);
            }
            triggerAuthenticator(dataResult);
        }

        return dataResult;
    }

    public DataResult getRechargeWithPmNative (boolean allowRetry) {

        final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        // Calls the requestRechargeNative overload that takes an int instead of the boolean. The
        // value is passed as is.
        Result result = webProvider.requestRechargeNative(1, getCurrentProfile().getUsername()
                , deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dataResult = parseProvider.parseRechargeNative(result.getResponse());

        if (dataResult.isAuthError()) {
            if (allowRetry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded()) return getRechargeWithPmNative(false);
            }
            triggerAuthenticator(dataResult);
        }

        return dataResult;
    }

    public DataResult submitRecharge(String paymentType, String paymentMethod, String paymentMSISDN, String paymentMSISDNs, String amount
            , String ccid, int save, boolean allowRetry) {

        final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();

        // The retry resends every argument unchanged, including the amount and card id, after
        // re-login.
        Result result = webProvider.requestRechargeSubmitNative(paymentType, paymentMethod, paymentMSISDN, paymentMSISDNs, amount, ccid, save
        , getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dataResult = parseProvider.parseSubmitPaymentNative(result.getResponse());

        if (dataResult.isAuthError()) {
            if (allowRetry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded())
                    return submitRecharge(paymentType, paymentMethod, paymentMSISDN, paymentMSISDNs, amount, ccid, save, false);
            }
            triggerAuthenticator(dataResult);
        }

        return dataResult;
    }

    public DataResult submitSamsungPayRecharge(String paymentType, String paymentMSISDN, String paymentMSISDNs, String amount, String samsungServiceId
            , String token, boolean allowRetry) {

        final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();

        // The payment details and token are passed straight to the web layer. On an auth error they
        // are sent a second time after the login.
        Result result = webProvider.requestRechargeSamsungPayNative(paymentType, paymentMSISDN, paymentMSISDNs, amount, samsungServiceId, token
         , getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature
        );

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dataResult = parseProvider.parseSamsungPayPaymentStatusNative(result.getResponse());

        if (dataResult.isAuthError()) {
            if (allowRetry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded()) return submitSamsungPayRecharge(paymentType, paymentMSISDN, paymentMSISDNs, amount, samsungServiceId, token, false);
            }
            triggerAuthenticator(dataResult);
        }

        return dataResult;
    }

    public DataResult getRechargeMsisdnsNative(boolean allowRetry) {

        final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestRechargeMsisdnsNative(getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature
                );

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        // The response is parsed with the account-summary msisdn parser, so the result has that
        // parser's shape.
        DataResult dataResult = parseProvider.parseAccountSummaryHomeMsisdnsNative(result.getResponse());

        if (dataResult.isAuthError()) {
            if (allowRetry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded()) return getRechargeMsisdnsNative(false);
            }
            triggerAuthenticator(dataResult);
        }

        return dataResult;
    }

    public DataResult submitVoucherRecharge(String voucherCode, String msisdn, boolean allowRetry) {

        final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestRechargeVoucherSubmitNative(voucherCode, msisdn
                , getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dataResult = parseProvider.parseRechargeVoucherNative(result.getResponse());

        if (dataResult.isAuthError()) {
            if (allowRetry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded()) return submitVoucherRecharge(voucherCode, msisdn, false);
            }
            triggerAuthenticator(dataResult);
        }

        return dataResult;
    }

    public DataResult submitPaymentWithBenefitPay(boolean terminated, String nudgeType, String nudgePlan
            , String nudgeContract, String paymentType
            , String paymentMethod, String paymentMSISDN, String paymentMSISDNs, String amount
            , boolean allowRetry) {

        final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        // terminated comes first in the argument list here as well. The literals after
        // amount are sent as they stand on every call.
        Result result = webProvider.requestPaymentSubmitNative(terminated, nudgeType, nudgePlan, nudgeContract
                , paymentType, paymentMethod, paymentMSISDN, paymentMSISDNs, amount, null, 0, 0
                , getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        // The result goes through the BenefitPay submit parser, which submitRechargeWithBenefitPay
        // below also uses.
        DataResult dataResult = parseProvider.parseSubmitBenefitPayNative(result.getResponse());

        if (dataResult.isAuthError()) {
            if (allowRetry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded())
                    return submitPaymentWithBenefitPay(terminated, nudgeType, nudgePlan
                            , nudgeContract, paymentType
                            , paymentMethod, paymentMSISDN, paymentMSISDNs, amount, false);
            }
            triggerAuthenticator(dataResult);
        }

        return dataResult;
    }

    public DataResult submitRechargeWithBenefitPay(String paymentType, String paymentMethod
            , String paymentMSISDN, String paymentMSISDNs, String amount
            , boolean allowRetry) {

        final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestRechargeSubmitNative(paymentType, paymentMethod, paymentMSISDN
                , paymentMSISDNs, amount, null, 0, getCurrentProfile().getUsername()
                , deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dataResult = parseProvider.parseSubmitBenefitPayNative(result.getResponse());

        if (dataResult.isAuthError()) {
            if (allowRetry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded())
                    return submitRechargeWithBenefitPay(paymentType, paymentMethod
                            , paymentMSISDN, paymentMSISDNs, amount, false);
            }
            triggerAuthenticator(dataResult);
        }

        return dataResult;
    }

    /**
     * Unlike the methods above, this one never calls triggerAuthenticator. If the auth error
     * persists or the login fails, that result is simply returned to the caller.
     */
    public DataResult getBenefitPayPaymentStatus (String userId, String paymentId, boolean allowRetry) {
        final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestBenefitPayPaymentStatusNative(userId, paymentId, getCurrentProfile().getUsername()
                , deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);

        if (result.failed()) return new DataResult(translateWebCode(result.getCode()));

        DataResult dataResult = parseProvider.parsePaymentStatusNative(result.getResponse());

        // Both conditions are checked in one test. Without allowRetry the auth error is returned
        // untouched.
        if (dataResult.isAuthError() && allowRetry) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) return getBenefitPayPaymentStatus(userId, paymentId, false);
        }

        return dataResult;
    }

    /**
     * Same as the overload above, with postpaidBillType also sent and repeated on retry.
     */
    public DataResult getBenefitPayPaymentStatus (String userId, String paymentId, String postpaidBillType, boolean allowRetry) {
        final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestBenefitPayPaymentStatusNative(userId, paymentId, postpaidBillType, getCurrentProfile().getUsername()
                , deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);

        if (result.failed()) return new DataResult(translateWebCode(result.getCode()));

        DataResult dataResult = parseProvider.parsePaymentStatusNative(result.getResponse());

        if (dataResult.isAuthError() && allowRetry) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) return getBenefitPayPaymentStatus(userId, paymentId, postpaidBillType, false);
        }

        return dataResult;
    }

    /**
     * eKYC calls work for guests too. Only a logged-in profile gets a signed request with a
     * username.
     */
    public DataResult getEkyc2PlansNative(String featuredPlanId, boolean allowRetry) {

        final Result result;

        // The login state is checked on every call, including the retry. If autoLoginNative
        // changes that state, the retry can take the other branch.
        if (getCurrentProfile().isLoggedIn()) {
            final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkycPlansNative(featuredPlanId
                    , getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature
            );
        }
        else {
            // The guest request carries no username or signature.
            result = webProvider.requestEkycPlansNative(featuredPlanId);
        }

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dataResult = parseProvider.parseEkyc2PlansNative(result.getResponse());

        // eKYC responses use isTokenExpiredForEkyc instead of isAuthError, and an expired token
        // never reaches triggerAuthenticator.
        if (dataResult.isTokenExpiredForEkyc() && allowRetry) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) return getEkyc2PlansNative(featuredPlanId, false);
        }

        return dataResult;
    }

    public DataResult getEkyc2PlansNative(String sessionId, String featuredPlanId, boolean allowRetry) {

        final Result result;

        if (getCurrentProfile().isLoggedIn()) {
            final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkycPlansNative(sessionId, featuredPlanId
                    , getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature
            );
        }
        else {
            result = webProvider.requestEkycPlansNative(sessionId, featuredPlanId);
        }

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dataResult = parseProvider.parseEkyc2PlansNative(result.getResponse());

        if (dataResult.isTokenExpiredForEkyc() && allowRetry) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) return getEkyc2PlansNative(sessionId, featuredPlanId, false);
        }

        return dataResult;
    }

    /**
     * Always signed, whatever the login state. The parser also receives the msisdn.
     */
    public DataResult getEkyc2PrepaidVoicePlansNative(String msisdn, boolean allowRetry) {

        final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestEkycVoicePlansNative(msisdn
                , getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature
        );

        if (result.failed()) return new DataResult(translateWebCode(result.getCode()));

        DataResult dataResult = parseProvider.parseEkyc2PrepaidVoicePlansNative(msisdn, result.getResponse());

        if (dataResult.isTokenExpiredForEkyc() && allowRetry) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) return getEkyc2PrepaidVoicePlansNative(msisdn, false);
        }

        return dataResult;
    }

    /**
     * Unsigned and without a retry. The parser receives msisdn here as well.
     */
    public DataResult getEkyc2PrepaidVoicePlansNative(String sessionId, String msisdn) {

        Result result = webProvider.requestEkycVoicePlansNative(sessionId, msisdn);

        if (result.failed()) return new DataResult(translateWebCode(result.getCode()));

        return parseProvider.parseEkyc2PrepaidVoicePlansNative(msisdn, result.getResponse());
    }

    /**
     * Same request as the prepaid voice plans, but the response goes through the general eKYC
     * plans parser.
     */
    public DataResult getEkyc2PostpaidVoicePlansNative(String msisdn, boolean allowRetry) {

        final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestEkycVoicePlansNative(msisdn
                , getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature
        );

        if (result.failed()) return new DataResult(translateWebCode(result.getCode()));

        DataResult dataResult = parseProvider.parseEkyc2PlansNative(result.getResponse());

        if (dataResult.isTokenExpiredForEkyc() && allowRetry) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) return getEkyc2PostpaidVoicePlansNative(msisdn, false);
        }

        return dataResult;
    }

    /**
     * Unsigned and without a retry. The request is the same as the prepaid unsigned overload,
     * parsed as general plans.
     */
    public DataResult getEkyc2PostpaidVoicePlansNative(String sessionId, String msisdn) {

        Result result = webProvider.requestEkycVoicePlansNative(sessionId, msisdn);

        if (result.failed()) return new DataResult(translateWebCode(result.getCode()));

        return parseProvider.parseEkyc2PlansNative(result.getResponse());
    }

    /**
     * Looks up a recommended number by session id and plan part code. The branches are signed or
     * unsigned depending on login, as for the plans calls.
     */
    public DataResult getEkyc2RecommendedNumberNative(String sessionId, String planPartCode, boolean allowRetry) {

        final Result result;

        if (getCurrentProfile().isLoggedIn()) {
            final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkycRecommendedNumberNative(sessionId, planPartCode
                    , getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature
            );
        }
        else {
            result = webProvider.requestEkycRecommendedNumberNative(sessionId, planPartCode);
        }

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dataResult = parseProvider.parseEkyc2RecommendedNumberNative(result.getResponse());

        if (dataResult.isTokenExpiredForEkyc() && allowRetry) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) return getEkyc2RecommendedNumberNative(sessionId, planPartCode, false);
        }

        return dataResult;
    }

    /**
     * Looks up a recommended number by session id only, with the same signed or guest split.
     */
    public DataResult getEkyc2RecommendedNumberNative(String sessionId, boolean allowRetry) {

        final Result result;

        if (getCurrentProfile().isLoggedIn()) {
            final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkycRecommendedNumberNative(sessionId
                    , getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature
            );
        }
        else {
            result = webProvider.requestEkycRecommendedNumberNative(sessionId);
        }

        if (result.failed()) return new DataResult(translateWebCode(result.getCode()));

        DataResult dataResult = parseProvider.parseEkyc2RecommendedNumberNative(result.getResponse());

        if (dataResult.isTokenExpiredForEkyc() && allowRetry) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) return getEkyc2RecommendedNumberNative(sessionId, false);
        }

        return dataResult;
    }

    /**
     * Signed when logged in and unsigned otherwise. All three identifiers are sent in both
     * branches and repeated on retry.
     */
    public DataResult getEkyc2NumberSelectionNative(String sessionId, String planPartCode, String number, boolean allowRetry) {

        final Result result;

        if (getCurrentProfile().isLoggedIn()) {
            final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkyc2NumberSelectionNative(sessionId, planPartCode, number
                    , getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature
            );
        }
        else {
            result = webProvider.requestEkyc2NumberSelectionNative(sessionId, planPartCode, number);
        }

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dataResult = parseProvider.parseEkyc2NumberSelectionNative(result.getResponse());

        if (dataResult.isTokenExpiredForEkyc() && allowRetry) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) return getEkyc2NumberSelectionNative(sessionId, planPartCode, number, false);
        }

        return dataResult;
    }

    /**
     * Unsigned and without a retry, so a token-expired result is returned as parsed.
     */
    public DataResult getEkyc2NumberSelectionNative(String sessionId, String number) {

        Result result = webProvider.requestEkyc2NumberSelectionNative(sessionId, number);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        return parseProvider.parseEkyc2NumberSelectionNative(result.getResponse());
    }

    /**
     * Always signed, and only the number identifies the selection.
     */
    public DataResult getEkyc2NumberSelectionNative(String number, boolean allowRetry) {

        final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestEkyc2NumberSelectionNative(number
                , getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature
        );

        if (result.failed()) return new DataResult(translateWebCode(result.getCode()));

        DataResult dataResult = parseProvider.parseEkyc2NumberSelectionNative(result.getResponse());

        if (dataResult.isTokenExpiredForEkyc() && allowRetry) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) return getEkyc2NumberSelectionNative(number, false);
        }

        return dataResult;
    }

    /**
     * The two branches send different fields. The logged-in request omits sessionId but adds the
     * SIM type and override flag. The guest request sends sessionId and leaves both of those out.
     */
    public DataResult reserveEkyc2NumberNative(String sessionId, String planPartCode, String contractPartCode
            , String number, SimTypeCard simTypeCard, boolean override, boolean allowRetry) {

        final Result result;

        if (getCurrentProfile().isLoggedIn()) {
            final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            // A null simTypeCard becomes a null SIM type code instead of throwing.
            result = webProvider.requestEkyc2ReserveNumberNative(planPartCode, contractPartCode, number
                    , simTypeCard == null ? null : simTypeCard.getSimTypeCode(), override
                    , getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature
            );
        }
        else {
            // simTypeCard and override are ignored for guests. They are still passed along on
            // retry in case the retry takes the logged-in branch.
            result = webProvider.requestEkyc2ReserveNumberNative(sessionId, planPartCode, contractPartCode, number);
        }

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dataResult = parseProvider.parseEkycReserveNumberNative(result.getResponse());

        if (dataResult.isTokenExpiredForEkyc() && allowRetry) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) return reserveEkyc2NumberNative(sessionId, planPartCode, contractPartCode, number, simTypeCard, override, false);
        }

        return dataResult;
    }

    /**
     * Like reserveEkyc2NumberNative, plus the self-activation code and SIM number, which both
     * branches send.
     */
    public DataResult reserveEkyc2NumberSelfActivationSimNative(String sessionId, String planPartCode, String contractPartCode
            , String number, SimTypeCard simTypeCard, String simSelfActivationCode, String simSelfActivationSSN, boolean override, boolean allowRetry) {

        final Result result;

        if (getCurrentProfile().isLoggedIn()) {
            final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkyc2ReserveSelfActivationSimNumberNative(planPartCode, contractPartCode, number
                    , simTypeCard == null ? null : simTypeCard.getSimTypeCode(), simSelfActivationCode, simSelfActivationSSN, override
                    , getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature
            );
        }
        else {
            // The guest request sends sessionId and the self-activation fields, but no SIM type or
            // override flag.
            result = webProvider.requestEkyc2ReserveSelfActivationSimNumberNative(sessionId, planPartCode, contractPartCode, number, simSelfActivationCode, simSelfActivationSSN);
        }

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dataResult = parseProvider.parseEkycReserveNumberNative(result.getResponse());

        if (dataResult.isTokenExpiredForEkyc() && allowRetry) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) return reserveEkyc2NumberSelfActivationSimNative(sessionId, planPartCode, contractPartCode, number, simTypeCard, simSelfActivationCode, simSelfActivationSSN, override, false);
        }

        return dataResult;
    }

    /**
     * Uses the session id the caller passes in, with no device signature and no retry when the
     * token has expired.
     */
    public DataResult changeEkyc2NumberNative(String sessionId, String currentNumber, String newNumber) {
        Result result = webProvider.requestEkyc2ChangeNumberNative(sessionId, currentNumber, newNumber);
        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            return parseProvider.parseResponseNative(result.getResponse());
        }
    }

    public DataResult changeEkyc2NumberNative(String oldNumber, String newNumber, boolean retry) {
        // This overload always signs with the current profile's username and has no guest branch,
        // so a current profile must be available.
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestEkyc2ChangeNumberNative(oldNumber, newNumber,
                getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            DataResult dataResult = parseProvider.parseResponseNative(result.getResponse());
            // When the server reports an expired eKYC token, this logs in again once and repeats
            // the request with retry off. That caps it at one extra login and one extra request.
            // If the auto login fails, its failure result is returned instead of the original
            // response.
            if (dataResult.isTokenExpiredForEkyc() && retry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded()) {
                    // The repeated call builds a new signature, so it uses the token stored by the
                    // auto login.
                    dataResult = changeEkyc2NumberNative(oldNumber, newNumber, false);
                }
            }
            return dataResult;
        }
    }

    /**
     * Same as the change-number overload that takes a session id: the caller's session id is
     * used, with no signature and no retry.
     */
    public DataResult reserveEkyc2NewNumberNative(String sessionId, String number, String cartId) {
        Result result = webProvider.requestEkyc2ReserveNumberNative(sessionId, number, cartId);
        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            return parseProvider.parseResponseNative(result.getResponse());
        }
    }

    public DataResult reserveEkyc2NewNumberNative(String number, String cartId, boolean retry) {
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestEkyc2ReserveNumberNative(number, cartId,
                getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            DataResult dataResult = parseProvider.parseResponseNative(result.getResponse());
            if (dataResult.isTokenExpiredForEkyc() && retry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded()) {
                    dataResult = reserveEkyc2NewNumberNative(number, cartId, false);
                }
            }
            return dataResult;
        }
    }

    /**
     * Stores the order as raw JSON. It is read back by getEkyc2SimOrderSavedSession.
     */
    public void saveEkyc2SimOrderSession(String orderJson){
        setPreference(PreferencesProvider.PreferenceType.KYC2_SIM_ORDER, orderJson);
    }

    public void resetEkyc2SimOrderSession(){
        // Storing null is how the saved session is cleared. A later read then returns null.
        setPreference(PreferencesProvider.PreferenceType.KYC2_SIM_ORDER, null);
    }

    public SimOrder getEkyc2SimOrderSavedSession(){
        String orderJson = (String) getPreference(PreferencesProvider.PreferenceType.KYC2_SIM_ORDER);
        // A null or empty stored value means no saved order, and null is returned.
        if (orderJson != null && orderJson.length() != 0) {
            try {
                return SimOrder.fromJsonObject(new JSONObject(orderJson));
            } catch (Exception e){
                // A value that fails to parse is removed, so the next read returns null instead of
                // failing again.
                resetEkyc2SimOrderSession();
            }
        }
        return null;
    }


    public DataResult payEkyc2OrderNative(String orderId, String option, SimOrder order, boolean sumsub) {
        // Delivery method and SIM card type may be null and are then sent as null. The sumsub
        // information and delivery details must be present.
        Result result = webProvider.requestEkycOrderPayNative(orderId, option,
                order.getDeliveryMethod() != null ? order.getDeliveryMethod().getName() : null,
                order.getSimCardType() != null ? order.getSimCardType().getSimTypeCode() : null,
                order.getSumsubInformation().getFullname(),
                order.getSumsubInformation().getDateOfBirth(),
                order.getSumsubInformation().getNationality(),
                order.getSumsubInformation().getId(),
                order.getSumsubInformation().getExpiryDate(),
                order.getDeliveryDetails().getHouse(),
                order.getDeliveryDetails().getBuilding(),
                order.getDeliveryDetails().getRoad(),
                order.getDeliveryDetails().getBlock(),
                order.getDeliveryDetails().getCity(),
                order.getDeliveryDetails().getContactNumber(),
                order.getDeliveryDetails().getEmail(),
                order.getDeliveryDetails().getDescription(),
                order.getSalaryRange(),
                order.getSelectedNumber());

        if (result.failed()){
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            // Benefit Pay and STC Pay responses, matched ignoring case, go through a different
            // parser than other options. The option must not be null.
            if (option.equalsIgnoreCase("benefit_pay") || option.equalsIgnoreCase("stc_pay")) {
                return parseProvider.parseEkycBenefitPayOrderNative(result.getResponse());
            } else {
                return parseProvider.parseEkycPayOrderNative(result.getResponse());
            }
        }
    }

    public DataResult samsungPayEkyc2OrderNative(String orderId, SimOrder order, String paymentToken) {
        Result result = webProvider.requestEkycOrderSamsungPayNative(orderId,
                order.getDeliveryMethod() != null ? order.getDeliveryMethod().getName() : null,
                order.getSimCardType() != null ? order.getSimCardType().getSimTypeCode() : null,
                order.getSumsubInformation().getFullname(),
                order.getSumsubInformation().getDateOfBirth(),
                order.getSumsubInformation().getNationality(),
                order.getSumsubInformation().getId(),
                order.getSumsubInformation().getExpiryDate(),
                order.getDeliveryDetails().getHouse(),
                order.getDeliveryDetails().getBuilding(),
                order.getDeliveryDetails().getRoad(),
                order.getDeliveryDetails().getBlock(),
                order.getDeliveryDetails().getCity(),
                order.getDeliveryDetails().getContactNumber(),
                order.getDeliveryDetails().getEmail(),
                order.getDeliveryDetails().getDescription(),
                paymentToken);

        if (result.failed()){
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            // Samsung Pay responses always use the same parser as Benefit Pay.
            return parseProvider.parseEkycBenefitPayOrderNative(result.getResponse());
        }
    }


    public DataResult getEkyc3DevicesNative(String sessionId, String filter, String query, boolean retry) {
        Result result;

        // A logged-in user gets a signed request with username and device signature. A guest gets
        // the unsigned form of the same request.
        if (getCurrentProfile().isLoggedIn()) {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            // A non-empty query selects the search request and the filter is not sent. The filter
            // is still passed to the parser in both cases.
            if (query != null && !query.isEmpty()) {
                result = webProvider.requestEkyc3DevicesSearchNative(sessionId, query,
                        getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
            } else {
                result = webProvider.requestEkyc3DevicesNative(sessionId, filter,
                        getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
            }
        } else {
            if (query != null && !query.isEmpty()) {
                result = webProvider.requestEkyc3DevicesSearchNative(sessionId, query);
            } else {
                result = webProvider.requestEkyc3DevicesNative(sessionId, filter);
            }
        }

        if (result.failed()){
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            DataResult dataResult = parseProvider.parseEkyc3DevicesNative(result.getResponse(), filter);
            // The expiry check also runs on guest responses. The retry then re-checks login status
            // and may switch to the signed request.
            if (dataResult.isTokenExpiredForEkyc() && retry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded()) {
                    dataResult = getEkyc3DevicesNative(sessionId, filter, query, false);
                }
            }
            return dataResult;
        }
    }


    public DataResult getEkyc3DeviceNative(String sessionId, String deviceId, boolean retry) {
        Result result;
        if (getCurrentProfile().isLoggedIn()) {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkyc3DeviceNative(sessionId, deviceId,
                    getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        } else {
            result = webProvider.requestEkyc3DeviceNative(sessionId, deviceId);
        }

        if (result.failed()){
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            DataResult dataResult = parseProvider.parseEkyc3DeviceNative(result.getResponse());
            if (dataResult.isTokenExpiredForEkyc() && retry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded()) {
                    dataResult = getEkyc3DeviceNative(sessionId, deviceId, false);
                }
            }
            return dataResult;
        }
    }

    public DataResult getEkyc3DeviceRecommendedPlanNative(String sessionId, String productId, String contractPartCode, String monthly, String
            storage, String color, HashMap<String, DeviceColor> colorsMap, boolean retry) {
        Result result;
        if (getCurrentProfile().isLoggedIn()) {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkyc3DeviceRecommendedPlanNative(sessionId, productId, contractPartCode, monthly,
                    storage, color,colorsMap, getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        } else {
            result = webProvider.requestEkyc3DeviceRecommendedPlanNative(sessionId, productId, contractPartCode, monthly,
                    storage, color,colorsMap);
        }

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            DataResult dataResult = parseProvider.parseEkyc3DeviceRecommendedPlanNative(result.getResponse());
            if (dataResult.isTokenExpiredForEkyc() && retry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded()) {
                    dataResult = getEkyc3DeviceRecommendedPlanNative(sessionId, productId, contractPartCode, monthly, storage, color, colorsMap, false);
                }
            }
            return dataResult;
        }
    }

    public DataResult getEkyc3PlansNative(String sessionId, String productId, String monthly, String contractPartCode, String
            storage, String color, HashMap<String, DeviceColor> deviceColorMap, boolean retry) {
        Result result;
        if (getCurrentProfile().isLoggedIn()) {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkyc3PlansNative(sessionId, productId, monthly, contractPartCode,
                    storage, color, deviceColorMap, getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        } else {
            result = webProvider.requestEkyc3PlansNative(sessionId, productId, monthly, contractPartCode,
                    storage, color,deviceColorMap);
        }

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            // Plans responses here are parsed with the ekyc2 plans parser.
            DataResult dataResult = parseProvider.parseEkyc2PlansNative(result.getResponse());
            if (dataResult.isTokenExpiredForEkyc() && retry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded()) {
                    dataResult = getEkyc3PlansNative(sessionId, productId, monthly, contractPartCode, storage, color, deviceColorMap, false);
                }
            }
            return dataResult;
        }
    }


    /**
     * The guest request omits both override and the signature fields. Only the logged-in request
     * sends override.
     */
    public DataResult addToEkyc3CartNative(String sessionId, String productId,String contractPlanPartCode, String monthly,
                                                     String upfront, String contractPartCode, String storage,
                                           String color, HashMap<String, DeviceColor> deviceColorMap,
                                                     String planPartCode, String number, String simType,
                                                     int carrierActivation, boolean override, boolean retry) {
        Result result;
        if (getCurrentProfile().isLoggedIn()) {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkyc3AddToCartNative(sessionId,productId,contractPlanPartCode,monthly,upfront,
                    contractPartCode,storage,color,deviceColorMap,planPartCode,number,simType,carrierActivation, override,
                    getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        } else {
            result = webProvider.requestEkyc3AddToCartNative(sessionId,productId,contractPlanPartCode,monthly,upfront,
                    contractPartCode,storage,color,deviceColorMap,planPartCode,number,simType,carrierActivation);
        }

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            DataResult dataResult = parseProvider.parseEkyc3AddToCartNative(result.getResponse());
            if (dataResult.isTokenExpiredForEkyc() && retry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded()) {
                    // The retry repeats the call with all the same cart arguments and retry off,
                    // so it happens at most once.
                    dataResult = addToEkyc3CartNative(sessionId,productId,contractPlanPartCode,monthly,upfront,
                            contractPartCode,storage,color,deviceColorMap,planPartCode,number,simType,carrierActivation, override,  false);
                }
            }
            return dataResult;
        }
    }


    /**
     * The session id is the cart key. The same value is sent whether or not the user is logged in.
     */
    public DataResult clearEkyc3CartNative(String sessionId, boolean retry) {
        Result result;
        if (getCurrentProfile().isLoggedIn()) {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkyc3ClearCartNative(sessionId, getCurrentProfile().getUsername(), deviceSignature.deviceUUID,
                    deviceSignature.timestamp, deviceSignature.signature);
        } else {
            result = webProvider.requestEkyc3ClearCartNative(sessionId);
        }

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            DataResult dataResult = parseProvider.parseEkyc3ClearCartNative(result.getResponse());
            if (dataResult.isTokenExpiredForEkyc() && retry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded()) {
                    dataResult = clearEkyc3CartNative(sessionId, false);
                }
            }
            return dataResult;
        }
    }


    public DataResult getEkyc3CartNative(String sessionId, String deliveryMethod, boolean retry) {
        Result result;
        if (getCurrentProfile().isLoggedIn()) {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkyc3CartNative(sessionId,deliveryMethod,getCurrentProfile().getUsername(), deviceSignature.deviceUUID,
                    deviceSignature.timestamp, deviceSignature.signature);
        } else {
            result = webProvider.requestEkyc3CartNative(sessionId, deliveryMethod);
        }

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            DataResult dataResult = parseProvider.parseEkyc3CartNative(result.getResponse());
            if (dataResult.isTokenExpiredForEkyc() && retry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded()) {
                    dataResult = getEkyc3CartNative(sessionId, deliveryMethod, false);
                }
            }
            return dataResult;
        }
    }


    public DataResult getEkyc3OrderSummaryNative(String sessionId, String deliveryMethod, boolean retry) {
        Result result;
        if (getCurrentProfile().isLoggedIn()) {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkycOrderSummaryNative(sessionId,deliveryMethod,getCurrentProfile().getUsername(), deviceSignature.deviceUUID,
                    deviceSignature.timestamp, deviceSignature.signature);
        } else {
            result = webProvider.requestEkycOrderSummaryNative(sessionId, deliveryMethod);
        }

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            DataResult dataResult = parseProvider.parseEkyc3OrderSummaryNative(result.getResponse());
            if (dataResult.isTokenExpiredForEkyc() && retry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded()) {
                    dataResult = getEkyc3OrderSummaryNative(sessionId, deliveryMethod, false);
                }
            }
            return dataResult;
        }
    }

    /**
     * Stores the device order as raw JSON. It is read back by getEkyc3DeviceOrderSavedSession.
     */
    public void saveEkyc3DeviceOrderSession(String orderJson){
        setPreference(PreferencesProvider.PreferenceType.KYC3_DEVICE_ORDER, orderJson);
    }

    /**
     * Clears the saved order in every case. The cart is cleared only when clearCart is set and an
     * identifier is given.
     */
    public void resetEkyc3DeviceOrderSession(String sessionId, boolean clearCart){
        setPreference(PreferencesProvider.PreferenceType.KYC3_DEVICE_ORDER, null);
        if (sessionId != null && clearCart) {
            // The first argument is forwarded as the cart identifier. The call is a blocking
            // network request and its result is ignored.
            clearEkyc3CartNative(sessionId, true);
        }
    }

    public void resetEkyc3DeviceOrderSession(boolean clearCart){
        // The saved order has to be read before the preference is cleared. Otherwise its session
        // id would be gone and the cart could not be cleared.
        DeviceOrder order = getEkyc3DeviceOrderSavedSession();
        setPreference(PreferencesProvider.PreferenceType.KYC3_DEVICE_ORDER, null);
        if (order != null && clearCart) {
            // The order's session id is what is sent as the cart identifier here.
            clearEkyc3CartNative(order.getSessionId(), true);
        }
    }

    public DeviceOrder getEkyc3DeviceOrderSavedSession(){
        String orderJson = (String) getPreference(PreferencesProvider.PreferenceType.KYC3_DEVICE_ORDER);
        if (orderJson != null && orderJson.length() != 0) {
            try {
                return DeviceOrder.fromJSONObject(new JSONObject(orderJson));
            } catch (Exception e){
                // Clears the unparseable JSON without touching the cart, so a bad value is dropped
                // once and no network call is made from a read.
                resetEkyc3DeviceOrderSession(null, false);
            }
        }
        return null;
    }


    public DataResult payEkyc3OrderNative(String orderId, String option, DeviceOrder order) {
        Result result;
        // With no selected plan, the shorter request is used and no sumsub identity fields are
        // sent. The plan branch needs getSumSubInfo to be non-null.
        if (order.getSelectedPlan() == null) { // Case of standalone device order
            result = webProvider.requestEkycOrderPayNative(orderId, option,
                    order.getDeliveryMethod() != null ? order.getDeliveryMethod().getName() : null,
                    order.getSimCardType() != null ? order.getSimCardType().getSimTypeCode() : null,
                    order.getDeliveryDetails().getHouse(),
                    order.getDeliveryDetails().getBuilding(),
                    order.getDeliveryDetails().getRoad(),
                    order.getDeliveryDetails().getBlock(),
                    order.getDeliveryDetails().getCity(),
                    order.getDeliveryDetails().getContactNumber(),
                    order.getDeliveryDetails().getEmail(),
                    order.getDeliveryDetails().getDescription(),
                    null,
                    order.getSelectedNumber());
        } else {
            result = webProvider.requestEkycOrderPayNative(orderId, option,
                    order.getDeliveryMethod() != null ? order.getDeliveryMethod().getName() : null,
                    order.getSimCardType() != null ? order.getSimCardType().getSimTypeCode() : null,
                    order.getSumSubInfo().getFullname(),
                    order.getSumSubInfo().getDateOfBirth(),
                    order.getSumSubInfo().getNationality(),
                    order.getSumSubInfo().getId(),
                    order.getSumSubInfo().getExpiryDate(),
                    order.getDeliveryDetails().getHouse(),
                    order.getDeliveryDetails().getBuilding(),
                    order.getDeliveryDetails().getRoad(),
                    order.getDeliveryDetails().getBlock(),
                    order.getDeliveryDetails().getCity(),
                    order.getDeliveryDetails().getContactNumber(),
                    order.getDeliveryDetails().getEmail(),
                    order.getDeliveryDetails().getDescription(),
                    null,
                    order.getSelectedNumber());
        }

        if (result.failed()){
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            // The parser choice follows the same option rule as the ekyc2 pay method.
            if (option.equalsIgnoreCase("benefit_pay") || option.equalsIgnoreCase("stc_pay")) {
                return parseProvider.parseEkycBenefitPayOrderNative(result.getResponse());
            } else {
                return parseProvider.parseEkycPayOrderNative(result.getResponse());
            }
        }
    }


    public DataResult samsungPayEkyc3OrderNative(String orderId, DeviceOrder order, String paymentToken) {
        Result result = webProvider.requestEkycOrderSamsungPayNative(orderId,
                order.getDeliveryMethod() != null ? order.getDeliveryMethod().getName() : null,
                order.getSimCardType() != null ? order.getSimCardType().getSimTypeCode() : null,
                order.getSumSubInfo().getFullname(),
                order.getSumSubInfo().getDateOfBirth(),
                order.getSumSubInfo().getNationality(),
                order.getSumSubInfo().getId(),
                order.getSumSubInfo().getExpiryDate(),
                order.getDeliveryDetails().getHouse(),
                order.getDeliveryDetails().getBuilding(),
                order.getDeliveryDetails().getRoad(),
                order.getDeliveryDetails().getBlock(),
                order.getDeliveryDetails().getCity(),
                order.getDeliveryDetails().getContactNumber(),
                order.getDeliveryDetails().getEmail(),
                order.getDeliveryDetails().getDescription(),
                paymentToken);

        if (result.failed()){
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            return parseProvider.parseEkycBenefitPayOrderNative(result.getResponse());
        }
    }

    /**
     * Takes a SimOrder but builds the same request as the ekyc2 pay method, except that the salary
     * range is sent as null.
     */
    public DataResult payEkyc3OrderNative(String orderId, String option, SimOrder order, boolean sumsub) {
        Result result;
        result = webProvider.requestEkycOrderPayNative(orderId, option,
                order.getDeliveryMethod() != null ? order.getDeliveryMethod().getName() : null,
                order.getSimCardType() != null ? order.getSimCardType().getSimTypeCode() : null,
                order.getSumsubInformation().getFullname(),
                order.getSumsubInformation().getDateOfBirth(),
                order.getSumsubInformation().getNationality(),
                order.getSumsubInformation().getId(),
                order.getSumsubInformation().getExpiryDate(),
                order.getDeliveryDetails().getHouse(),
                order.getDeliveryDetails().getBuilding(),
                order.getDeliveryDetails().getRoad(),
                order.getDeliveryDetails().getBlock(),
                order.getDeliveryDetails().getCity(),
                order.getDeliveryDetails().getContactNumber(),
                order.getDeliveryDetails().getEmail(),
                order.getDeliveryDetails().getDescription(),
                null,
                order.getSelectedNumber());

        if (result.failed()){
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            if (option.equalsIgnoreCase("benefit_pay") || option.equalsIgnoreCase("stc_pay")) {
                return parseProvider.parseEkycBenefitPayOrderNative(result.getResponse());
            } else {
                return parseProvider.parseEkycPayOrderNative(result.getResponse());
            }
        }
    }


    /**
     * Unlike the other ekyc3 reads, there is no retry when the token has expired. An expired
     * result is returned as is.
     */
    public DataResult getEkyc3DeliveryMethodsNative(String sessionId, String simType) {
        Result result;
        if (getCurrentProfile().isLoggedIn()) {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkyc3DeliveryMethodsNative(sessionId, simType,
                    getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        } else {
            result = webProvider.requestEkyc3DeliveryMethodsNative(sessionId, simType);
        }

        if (result.failed()){
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            return parseProvider.parseEkyc3DeliveryMethodsNative(result.getResponse());
        }
    }

    /**
     * Unsigned and never retried after auto-login. The provider takes benefitPayFailed before
     * paymentMethod, the reverse of this method's order, and gets an empty string in the slot after
     * the customer name.
     */
    public DataResult confirmEkycOrderWithBenefitPayNative(String sessionId, String transactionId, String paymentMethod, int benefitPayFailed, SimDeliveryMethod simDeliveryMethod, String building, String road, String block, String city, String description, String contactNumber, String email){
        // A null simDeliveryMethod is sent as a null name instead of being dereferenced.
        Result webResult = this.webProvider.requestConfirmEkycOrderWithBenefitPayNative(sessionId, transactionId, benefitPayFailed, paymentMethod,
                simDeliveryMethod == null ? null : simDeliveryMethod.getName(),
                getCurrentProfile().getCustomerName(),
                "",
                building, road, block, city, contactNumber, email, description);
        if (webResult.failed()) {
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        return this.parseProvider.parseConfirmBenefitPayOrderNative(webResult.getResponse());
    }

    /**
     * With autoLogin true, an expired-token result triggers autoLoginNative(false) and at most one
     * retry. The retry passes autoLogin false, so the recursion stops after one level. If
     * auto-login fails, its own result is returned instead of the expired-token result.
     */
    public DataResult getEoaMainNative(boolean autoLogin){
        // Built per call, so the retry after auto-login signs with a fresh timestamp and the token
        // now stored.
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result webResult = this.webProvider.requestEoaMainNative(getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseEoaNewMainNative(webResult.getResponse());
        // The retry only happens after the response has been parsed. A transport failure returns
        // earlier and is never retried.
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return getEoaMainNative(false);
            }
        }
        return dataResult;
    }

    /**
     * Unsigned variant with no username, signature or auto-login retry.
     */
    public DataResult getEoaMainNative(){
        Result webResult = this.webProvider.requestEoaMainNative();
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        return this.parseProvider.parseEoaNewMainNative(webResult.getResponse());
    }

    public DataResult getEoaCartNative(String sessionId, String deliveryMethod, boolean autoLogin){
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result webResult = this.webProvider.requestEoaCartNative(sessionId, deliveryMethod, getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseEoaCartNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return getEoaCartNative(sessionId, deliveryMethod, false);
            }
        }
        return dataResult;
    }

    /**
     * paymentType must be non-null because it is compared case-insensitively below.
     * simDeliveryMethod and deliveryAddress may be null and are sent as null fields.
     */
    public DataResult payEoaOrderNative(String sessionId, String paymentMethod, SimDeliveryMethod simDeliveryMethod, DeliveryAddress deliveryAddress, String contactNumber, String email, boolean autoLogin) {
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result webResult = this.webProvider.requestEkycOrderPayNative(sessionId, paymentMethod, simDeliveryMethod == null ? null : simDeliveryMethod.getName(),
                null, getCurrentProfile().getCustomerName(), contactNumber, email, deliveryAddress==null ? null : deliveryAddress.getDescription(), deliveryAddress==null? null : deliveryAddress.getId(),
                getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (webResult.failed()) {
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        DataResult dataResult;
        // "benefit_pay" and "stc_pay", matched in any case, use the BenefitPay order parser. Every
        // other payment type uses the generic eKYC pay parser.
        if (paymentMethod.equalsIgnoreCase("benefit_pay") || paymentMethod.equalsIgnoreCase("stc_pay"))
            dataResult = this.parseProvider.parseEkycBenefitPayOrderNative(webResult.getResponse());
        else
            dataResult = this.parseProvider.parseEkycPayOrderNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return payEoaOrderNative(sessionId, paymentMethod, simDeliveryMethod, deliveryAddress, contactNumber, email, false);
            }
        }
        return dataResult;
    }

    /**
     * The Samsung Pay flow always goes through the BenefitPay order parser, whatever the
     * operation.
     */
    public DataResult samsungPayEoaOrderNative(SimDeliveryMethod simDeliveryMethod, DeliveryAddress deliveryAddress,
                                               String contactNumber, String email, String paymentData, boolean autoLogin) {
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result webResult = this.webProvider.requestEkycOrderSamsungPayNative(simDeliveryMethod == null ? null : simDeliveryMethod.getName(),
                null, getCurrentProfile().getCustomerName(),
                contactNumber, email,
                deliveryAddress==null ? null : deliveryAddress.getDescription(), deliveryAddress==null? null : deliveryAddress.getId(),
                paymentData, getCurrentProfile().getUsername(),
                deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (webResult.failed()) {
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        DataResult dataResult;
        dataResult = this.parseProvider.parseEkycBenefitPayOrderNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return samsungPayEoaOrderNative(simDeliveryMethod, deliveryAddress, contactNumber, email, paymentData, false);
            }
        }
        return dataResult;
    }

    public DataResult confirmEoaOrderWithBenefitPayNative(String sessionId, String transactionId, int benefitPayFailed, SimDeliveryMethod simDeliveryMethod, DeliveryAddress deliveryAddress, String contactNumber, String email, boolean autoLogin) {
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        // The payment type is fixed to "benefit_pay" here, whatever flow started the order.
        Result webResult = this.webProvider.requestConfirmEoaOrderWithBenefitPayNative(sessionId, transactionId, benefitPayFailed, "benefit_pay", simDeliveryMethod == null ? null : simDeliveryMethod.getName(),
                getCurrentProfile().getCustomerName(),
                contactNumber,
                email, deliveryAddress==null ? null : deliveryAddress.getDescription(), deliveryAddress==null? null : deliveryAddress.getId(),
                getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (webResult.failed()) {
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        DataResult dataResult;
        dataResult = this.parseProvider.parseConfirmBenefitPayOrderNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return confirmEoaOrderWithBenefitPayNative(sessionId, transactionId, benefitPayFailed, simDeliveryMethod, deliveryAddress, contactNumber, email, false);
            }
        }
        return dataResult;
    }

    /**
     * deliveryAddress must be non-null. A null id sends an add request and any other id sends an
     * edit of that address. Both share one parser and the same retry.
     */
    public DataResult saveEoaAddressNative(DeliveryAddress deliveryAddress, int isDefault, String alternativeNumber, String alternativeEmail, String email, boolean autoLogin) {
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result webResult;
        if (deliveryAddress.getId() == null)
            webResult = this.webProvider.requestEoaAddAddressNative(deliveryAddress.getBuilding(), deliveryAddress.getFloor(), deliveryAddress.getRoad(), deliveryAddress.getBlock(), deliveryAddress.getCity(), deliveryAddress.getTag(), isDefault, alternativeNumber, alternativeEmail, email, getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        else
            webResult = this.webProvider.requestEoaEditAddressNative(deliveryAddress.getId(), deliveryAddress.getBuilding(), deliveryAddress.getFloor(), deliveryAddress.getRoad(), deliveryAddress.getBlock(), deliveryAddress.getCity(), deliveryAddress.getTag(), isDefault, alternativeNumber, alternativeEmail, email, getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseEoaAddAddressNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                // The retry reuses the same deliveryAddress, so an address whose id is still null
                // is sent as an add again.
                return saveEoaAddressNative(deliveryAddress, isDefault, alternativeNumber, alternativeEmail, email, false);
            }
        }
        return dataResult;
    }

    public DataResult getEoaExistingPlansNative(String sessionId, String productId, String contractPartCode, String monthly, String upfront, String storage, String color,
                                                HashMap<String, DeviceColor> colorsMap, boolean autoLogin){
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result webResult = this.webProvider.requestEoaExistingPlansNative(sessionId, productId, contractPartCode, monthly, upfront, storage, color, colorsMap, getCurrentProfile().getUsername(),
                deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseEoaExistingPlansNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return getEoaExistingPlansNative(sessionId, productId, contractPartCode, monthly, upfront, storage, color, colorsMap, false);
            }
        }
        return dataResult;
    }

    /**
     * forFlow is never sent to the server. It is only handed to the parser together with the
     * response.
     */
    public DataResult getEoaEarlyTerminationNative(String sessionId, String terminatingMsisdn, String planId, String productId, String contractPartCode, String monthly,
                                                   String upfront, String storage, String color, HashMap<String, DeviceColor> colorsMap, boolean autoLogin){
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result webResult = this.webProvider.requestEoaEarlyTerminationNative(sessionId, terminatingMsisdn, productId, contractPartCode, monthly, upfront, storage, color, colorsMap, getCurrentProfile().getUsername(),
                deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        // The parser receives planId and picks from the response the existing plan whose id
        // matches it.
        DataResult dataResult = this.parseProvider.parseEoaEarlyTerminationNative(planId, webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return getEoaEarlyTerminationNative(sessionId, terminatingMsisdn, planId, productId, contractPartCode, monthly, upfront, storage, color, colorsMap, false);
            }
        }
        return dataResult;
    }

    public DataResult getEoaUpgradePlansNative(String sessionId, String productId, String contractPartCode, String monthly, String upfront, String storage, String color,
                                               HashMap<String, DeviceColor> colorsMap, String msisdn, boolean autoLogin){
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result webResult = this.webProvider.requestEoaUpgradePlansNative(sessionId, productId, contractPartCode, monthly, upfront, storage, color, colorsMap, msisdn, getCurrentProfile().getUsername(),
                deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseEoaUpgradePlansNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return getEoaUpgradePlansNative(sessionId, productId, contractPartCode, monthly, upfront, storage, color, colorsMap, msisdn, false);
            }
        }
        return dataResult;
    }

    /**
     * This overload sends no terminationDeviceId. The overload below adds it between sessionId and
     * productId.
     */
    public DataResult addToEoaCartNative(String sessionId, String productId, String monthly, String upfront, String contractPartCode, String contractPlanPartCode, String storage,
                                         String color, HashMap<String, DeviceColor> colorsMap, String planPartCode, String msisdn, boolean override, boolean autoLogin){
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result webResult = this.webProvider.requestEoaAddToCartNative(sessionId, productId, monthly, upfront, contractPartCode, contractPlanPartCode, storage,
                color, colorsMap, planPartCode, msisdn, override, getCurrentProfile().getUsername(),
                deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseEkyc3AddToCartNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return addToEoaCartNative(sessionId, productId, monthly, upfront, contractPartCode, contractPlanPartCode, storage,
                        color, colorsMap, planPartCode, msisdn, override, false);
            }
        }
        return dataResult;
    }

    /**
     * Same request and parser as the overload above, plus terminationDeviceId. The retry keeps this
     * overload by passing terminationDeviceId again.
     */
    public DataResult addToEoaCartNative(String sessionId, String terminationDeviceId, String productId, String monthly, String upfront, String contractPartCode, String contractPlanPartCode,
                                         String storage, String color, HashMap<String, DeviceColor> colorsMap, String planPartCode, String msisdn,
                                         boolean override, boolean autoLogin){
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result webResult = this.webProvider.requestEoaAddToCartNative(sessionId, terminationDeviceId, productId, monthly, upfront, contractPartCode, contractPlanPartCode,
                storage, color, colorsMap, planPartCode, msisdn, override, getCurrentProfile().getUsername(),
                deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseEkyc3AddToCartNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return addToEoaCartNative(sessionId, terminationDeviceId, productId, monthly, upfront, contractPartCode, contractPlanPartCode,
                        storage, color, colorsMap, planPartCode, msisdn, override, false);
            }
        }
        return dataResult;
    }
    /**
     * The response goes through the cart parser, the same one used by getEoaCartNative.
     */
    public DataResult addInsuranceToEoaCartNative(String cartId, String insurancePartCode, boolean autoLogin){
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result webResult = this.webProvider.requestEoaAddInsuranceToCartNative(cartId, insurancePartCode, getCurrentProfile().getUsername(),
                deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        // The cart parser handles this reply, so callers get a cart-shaped DataResult.
        DataResult dataResult = this.parseProvider.parseEoaCartNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return addInsuranceToEoaCartNative(cartId, insurancePartCode, false);
            }
        }
        return dataResult;
    }
    public DataResult removeEoaCartItemNative(String cartId, boolean autoLogin){
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result webResult = this.webProvider.requestEoaRemoveCartItemNative(cartId, getCurrentProfile().getUsername(),
                deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseEoaRemoveCartItemNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return removeEoaCartItemNative(cartId, false);
            }
        }
        return dataResult;
    }
    public DataResult updateEoaCPRNative(String sessionId, boolean autoLogin) {
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result webResult = this.webProvider.requestEoaUpdateCPRNative(sessionId, getCurrentProfile().getUsername(),
                deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        // The result comes from the general eKYC data parser, not a CPR-specific one.
        DataResult dataResult = this.parseProvider.parseEkycDataNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return updateEoaCPRNative(sessionId, false);
            }
        }
        return dataResult;
    }

    /**
     * Logged-in users get a signed request with username; guests get an unsigned one. Both share
     * the parser and the auto-login retry.
     */
    public DataResult getEkycPlansNative(String featuredPlanId, boolean autoLogin){
        Result webResult;
        // The login state is checked again on the retry, so after a successful auto-login the
        // retried call takes the signed branch.
        if (getCurrentProfile().isLoggedIn()) {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            webResult = this.webProvider.requestEkycPlansNative(featuredPlanId, getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        } else
            webResult = this.webProvider.requestEkycPlansNative(featuredPlanId);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseEkycPlansNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return getEkycPlansNative(featuredPlanId, false);
            }
        }
        return dataResult;
    }

    /**
     * Session variant with the same logged-in and guest split as the variant above.
     */
    public DataResult getEkycPlansNative(String sessionId, String featuredPlanId, boolean autoLogin){
        Result webResult;
        if (getCurrentProfile().isLoggedIn()) {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            webResult = this.webProvider.requestEkycPlansNative(sessionId, featuredPlanId, getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        } else
            webResult = this.webProvider.requestEkycPlansNative(sessionId, featuredPlanId);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseEkycPlansNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return getEkycPlansNative(sessionId, featuredPlanId, false);
            }
        }
        return dataResult;
    }

    /**
     * Signing applies only when logged in. The guest request carries just sessionId and
     * planPartCode.
     */
    public DataResult getEkycRecommendedNumberNative(String sessionId, String planPartCode, boolean autoLogin){
        Result webResult;
        if (getCurrentProfile().isLoggedIn()) {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            webResult = this.webProvider.requestEkycRecommendedNumberNative(sessionId, planPartCode, getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        } else
            webResult = this.webProvider.requestEkycRecommendedNumberNative(sessionId, planPartCode);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseEkycRecommendedNumberNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return getEkycRecommendedNumberNative(sessionId, planPartCode, false);
            }
        }
        return dataResult;
    }

    /**
     * Signing applies only when logged in. The guest request carries sessionId, planPartCode and
     * number.
     */
    public DataResult getEkycNumberSelectionNative(String sessionId, String planPartCode, String number, boolean autoLogin){
        Result webResult;
        if (getCurrentProfile().isLoggedIn()) {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            webResult = this.webProvider.requestEkycNumberSelectionNative(sessionId, planPartCode, number, getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        } else
            webResult = this.webProvider.requestEkycNumberSelectionNative(sessionId, planPartCode, number);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseEkycNumberSelectionNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return getEkycNumberSelectionNative(sessionId, planPartCode, number, false);
            }
        }
        return dataResult;
    }

    /**
     * Only the logged-in request carries simType and the override flag. The guest request sends
     * sessionId, planPartCode and msisdn only. A null simType is sent as a null code.
     */
    public DataResult reserveEkycNumberNative(String sessionId, String planPartCode, String msisdn, SimTypeCard simType, boolean override, boolean autoLogin){
        Result webResult;
        if (getCurrentProfile().isLoggedIn()) {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            webResult = this.webProvider.requestEkycReserveNumberNative(sessionId, planPartCode, msisdn, simType==null ? null : simType.getSimTypeCode(), override, getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        } else
            webResult = this.webProvider.requestEkycReserveNumberNative(sessionId, planPartCode, msisdn);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        // Shares the reservation parser with the two reservation variants below.
        DataResult dataResult = this.parseProvider.parseEkycReserveNumberNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return reserveEkycNumberNative(sessionId, planPartCode, msisdn, simType, override, false);
            }
        }
        return dataResult;
    }

    /**
     * The guest request keeps advanceMonths but, as with plain reservation, drops simType and
     * override.
     */
    public DataResult reserveEkycNumberWithAdvanceNative(String sessionId, String planPartCode, String msisdn, SimTypeCard simType, int advanceMonths, boolean override, boolean autoLogin){
        Result webResult;
        if (getCurrentProfile().isLoggedIn()) {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            webResult = this.webProvider.requestEkycReserveNumberWithAdvanceNative(sessionId, planPartCode, msisdn, simType==null ? null : simType.getSimTypeCode(), advanceMonths,
                    override, getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        } else
            webResult = this.webProvider.requestEkycReserveNumberWithAdvanceNative(sessionId, planPartCode, msisdn, advanceMonths);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseEkycReserveNumberNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return reserveEkycNumberWithAdvanceNative(sessionId, planPartCode, msisdn, simType, advanceMonths, override, false);
            }
        }
        return dataResult;
    }

    /**
     * The logged-in and guest branches call differently named provider methods. The guest one
     * sends the self-activation code and SIM number but not simType or override.
     */
    public DataResult reserveEkycNumberSelfActivationSimNative(String sessionId, String planPartCode, String msisdn,
                                                               SimTypeCard simType, String simSelfActivationCode, String simSelfActivationSSN,
                                                               boolean override, boolean autoLogin){
        Result webResult;
        if (getCurrentProfile().isLoggedIn()) {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            webResult = this.webProvider.requestEkycReserveSelfActivationSimNumbeNative(sessionId, planPartCode, msisdn,
                    simType==null ? null : simType.getSimTypeCode(), simSelfActivationCode, simSelfActivationSSN, override, getCurrentProfile().getUsername(),
                    deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        } else
            webResult = this.webProvider.requestEkycReserveSelfActivationSimNumberNative(sessionId, planPartCode, msisdn, simSelfActivationCode, simSelfActivationSSN);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        // Parsed the same way as ordinary number reservations.
        DataResult dataResult = this.parseProvider.parseEkycReserveNumberNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return reserveEkycNumberSelfActivationSimNative(sessionId, planPartCode, msisdn, simType, simSelfActivationCode, simSelfActivationSSN, override, false);
            }
        }
        return dataResult;
    }

    /**
     * The eKYC calls below pick the signed request only for a logged-in profile and the anonymous
     * variant otherwise. They check isTokenExpiredForEkyc rather than isAuthError and never call
     * triggerAuthenticator.
     */
    public DataResult leadCreateEkycNumberNative(String sessionId, String leadType, String fullName, String contactNumber, String email, boolean attemptAutoLogin) {
        Result result;
        if (this.getCurrentProfile().isLoggedIn()) {
            DeviceSignature signature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkycLeadCreateNative(sessionId, leadType, fullName, contactNumber, email, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        } else {
            result = webProvider.requestEkycLeadCreateNative(sessionId, leadType, fullName, contactNumber, email);
        }

        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseEkycLeadCreateNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isTokenExpiredForEkyc() && attemptAutoLogin) {
            // The result is replaced by the login outcome, so a failed re-login returns the
            // login's result instead of the original expiry.
            dataResult = autoLoginNative(false);
            // The retry passes false, so there is at most one re-login and one repeat call, with
            // no recursion loop.
            if (dataResult.succeeded())
                return leadCreateEkycNumberNative(sessionId, leadType, fullName, contactNumber, email, false);
        }
        return dataResult;
    }
    
    public DataResult getSumSubTokenNative(String sessionId, boolean attemptAutoLogin) {
        Result result;
        if (this.getCurrentProfile().isLoggedIn()) {
            DeviceSignature signature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkycSumSubTokenNative(sessionId, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        } else {
            result = webProvider.requestEkycSumSubTokenNative(sessionId);
        }

        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseEkycSumSubTokenNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isTokenExpiredForEkyc() && attemptAutoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded())
                return getSumSubTokenNative(sessionId, false);
        }

        return dataResult;
    }


    /**
     * Always signed, even when the profile is not logged in; the signature may then carry a null
     * field.
     */
    public DataResult getSumSubTokenForDetailsUpdateNative(String mobileNumber, boolean attemptAutoLogin) {

        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestSumSubTokenForDetailsUpdateNative(mobileNumber, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);

        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseEkycSumSubTokenNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isTokenExpiredForEkyc() && attemptAutoLogin ) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded() )
                return getSumSubTokenForDetailsUpdateNative(mobileNumber, false);
        }

        return dataResult;

    }


    public DataResult getEkycDataNative(String sessionId, boolean attemptAutoLogin) {
        Result result;
        if (this.getCurrentProfile().isLoggedIn()) {
            DeviceSignature signature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkycDataNative(sessionId, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        } else {
            result = webProvider.requestEkycDataNative(sessionId);
        }

        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseEkycDataNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isTokenExpiredForEkyc() && attemptAutoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded())
                return getEkycDataNative(sessionId, false);
        }

        return dataResult;
    }

    /**
     * Signed regardless of login state, like getSumSubTokenForDetailsUpdateNative.
     */
    public DataResult getEkycCustomerAddressNative(String sessionId, boolean attemptAutoLogin) {
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result;
        result = webProvider.requestEkycCustomerAddressNative(sessionId, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseEkycCustomerAddressNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isTokenExpiredForEkyc() && attemptAutoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded())
                return getEkycCustomerAddressNative(sessionId, false);
        }

        return dataResult;
    }


    /**
     * Shorthand for removeHbbCashback 0. The retry result is assigned rather than returned, with the same
     * effect as the four-argument overload.
     */
    public DataResult validateEkycOrderNative(String sessionId, String number, boolean attemptAutoLogin) {
        Result result;
        if (this.getCurrentProfile().isLoggedIn()) {
            DeviceSignature signature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkycValidateOrderNative(sessionId, 0, number, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        } else {
            result = webProvider.requestEkycValidateOrderNative(sessionId, 0, number);
        }

        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseEkycValidateOrderNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isTokenExpiredForEkyc() && attemptAutoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded())
                dataResult = validateEkycOrderNative(sessionId, number, false);
        }

        return dataResult;
    }

    public DataResult validateEkycOrderNative(String sessionId, int removeHbbCashback, String number, boolean attemptAutoLogin) {
        Result result;
        if (this.getCurrentProfile().isLoggedIn()) {
            DeviceSignature signature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkycValidateOrderNative(sessionId, removeHbbCashback, number, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        } else {
            result = webProvider.requestEkycValidateOrderNative(sessionId, removeHbbCashback, number);
        }

        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseEkycValidateOrderNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isTokenExpiredForEkyc() && attemptAutoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded())
                return validateEkycOrderNative(sessionId, removeHbbCashback, number, false);
        }

        return dataResult;
    }

    /**
     * deliveryMethod must be non-null. A case-insensitive match on "esim" tells the parser which
     * summary shape to expect.
     */
    public DataResult getEkycOrderSummaryNative(String sessionId, String deliveryMethod, boolean attemptAutoLogin) {
        Result result;
        if (this.getCurrentProfile().isLoggedIn()) {
            DeviceSignature signature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkycOrderSummaryNative(sessionId, deliveryMethod, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        } else {
            result = webProvider.requestEkycOrderSummaryNative(sessionId, deliveryMethod);
        }

        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseEkycOrderSummaryNative(result.getResponse(), deliveryMethod.equalsIgnoreCase("esim"));

        // Trying to relogin and calling again
        if (dataResult.isTokenExpiredForEkyc() && attemptAutoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded())
                return getEkycOrderSummaryNative(sessionId, deliveryMethod, false);
        }

        return dataResult;

    }

    /**
     * Unsigned and with no re-login retry. simOrder, its Sumsub information and its delivery
     * details must be non-null, because they are dereferenced directly. Only the delivery method
     * and the SIM card type may be null, and each is then sent as null.
     */
    public DataResult payOrderNative(String reference, String paymentMethod, Order simOrder, boolean attemptAutoLogin) {

        Result result;

        // The SIM type is sent as "esim" or "physical", derived from isESim().
        result = webProvider.requestEkycOrderPayNative(
                reference, paymentMethod,
                simOrder.getDeliveryMethod() == null ? null : simOrder.getDeliveryMethod().getName(),
                simOrder.getSimCardType() != null ? (simOrder.getSimCardType().isESim() ? "esim" : "physical") : null,
                simOrder.getSumsubInformation().getFullname(),
                simOrder.getSumsubInformation().getDateOfBirth(),
                simOrder.getSumsubInformation().getNationality(),
                simOrder.getSumsubInformation().getId(), simOrder.getSumsubInformation().getExpiryDate(),
                simOrder.getDeliveryDetails().getHouse(), simOrder.getDeliveryDetails().getFloor(),
                simOrder.getDeliveryDetails().getRoad(), simOrder.getDeliveryDetails().getBlock(),
                simOrder.getDeliveryDetails().getCity(), simOrder.getDeliveryDetails().getContactNumber(),
                simOrder.getDeliveryDetails().getEmail(), simOrder.getDeliveryDetails().getDescription(),
                simOrder.getSalaryRange(),
                simOrder.getSelectedNumber()
        );

        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        return parseProvider.parseEkycPayOrderNative(result.getResponse());
    }

    public DataResult getOrderPaymentStatusNative(String sessionId, String transactionId, boolean attemptAutoLogin) {
        Result result;
        if (this.getCurrentProfile().isLoggedIn()) {
            DeviceSignature signature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkycOrderPaymentStatusNative(sessionId, transactionId, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        } else {
            result = webProvider.requestEkycOrderPaymentStatusNative(sessionId, transactionId);
        }

        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseEkycOrderPaymentStatusNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isTokenExpiredForEkyc() && attemptAutoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded())
                return getOrderPaymentStatusNative(sessionId, transactionId, false);
        }

        return dataResult;
    }

    public DataResult generateEkycOtpNative(String sessionId, String mobileNumber, boolean attemptAutoLogin) {
        Result result;
        if (this.getCurrentProfile().isLoggedIn()) {
            DeviceSignature signature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkycGenerateOTPNative(sessionId, mobileNumber, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        } else {
            result = webProvider.requestEkycGenerateOTPNative(sessionId, mobileNumber);
        }

        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseApiCallNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isTokenExpiredForEkyc() && attemptAutoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded())
                return generateEkycOtpNative(sessionId, mobileNumber, false);
        }

        return dataResult;
    }

    public DataResult verifyEkycOtpNative(String sessionId, String otp, boolean attemptAutoLogin) {
        Result result;
        if (this.getCurrentProfile().isLoggedIn()) {
            DeviceSignature signature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkycVerifyOTPNative(sessionId, otp, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        } else {
            result = webProvider.requestEkycVerifyOTPNative(sessionId, otp);
        }

        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseApiCallNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isTokenExpiredForEkyc() && attemptAutoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded())
                return verifyEkycOtpNative(sessionId, otp, false);
        }

        return dataResult;
    }

    /**
     * Call to save and load the current sim order session
     */
    public void saveSimOrderSession(String sessionObject) {
        this.setPreference(PreferencesProvider.PreferenceType.KYC_SIM_ORDER, sessionObject);
    }

    public void resetSimOrderSession() {
        this.setPreference(PreferencesProvider.PreferenceType.KYC_SIM_ORDER, null);
    }

    /**
     * Returns null when nothing is stored, when the stored string is empty, or when it cannot be
     * rebuilt into an Order.
     */
    public Order getSimOrderSavedSession() {
        String sessionObject = (String) this.getPreference(PreferencesProvider.PreferenceType.KYC_SIM_ORDER);
        if (sessionObject != null && sessionObject.length() != 0) {
            try {
                return Order.createObject(new JSONObject(sessionObject));
            } catch (Exception e) {
                // Any parse or build failure clears the stored session, so the same broken value
                // is not retried on the next load.
                resetSimOrderSession();
            }
        }
        return null;
    }
    
    /**
     * Forces the next getInboxNative to go to the network.
     */
    public void invalidateInboxCache() {
        synchronized (lockObjectInbox) {
            this.lastInboxFetch = 0;
            this.inboxResult = null;
        }
    }

    /**
     * Stamps the fill time with the current clock, which starts the one-minute validity window.
     */
    private void setInboxResult(ParseProvider.InboxResult inboxResult) {
        synchronized (lockObjectInbox) {
            this.lastInboxFetch = new Date().getTime();
            this.inboxResult = inboxResult;
        }
    }

    /**
     * Returns null once the entry is older than 60000 ms, or when it was invalidated. The lock
     * covers only this read, so two callers that both miss will both fetch, and the later
     * setInboxResult wins.
     */
    public ParseProvider.InboxResult getInboxResult() {
        synchronized (lockObjectInbox) {
            if (new Date().getTime() - lastInboxFetch > 60000) // 1 minute cache
                return null;
            else
                return inboxResult;
        }
    }

    /**
     * Always fetches the full inbox, bypassing the cache, but refreshes the cache on success. It
     * then looks up one item by id.
     */
    public DataResult getNotificationNative(String notificationId, boolean attemptAutoLogin) {
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result;
        result = webProvider.requestInboxNative(this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseInboxResponseNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isAuthError()) {
            // Auth errors are retried once after re-login. If that is not allowed or fails,
            // triggerAuthenticator is given the current result, which may be the login result.
            if (attemptAutoLogin) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded())
                    return getNotificationNative(notificationId, false);
            }
            triggerAuthenticator(dataResult);
        }

        // On failure, or when the payload is not an InboxResult, the result goes back unchanged;
        // after an auth error this is the result passed to triggerAuthenticator.
        if (!dataResult.succeeded() || !dataResult.hasValidData(ParseProvider.InboxResult.class))
            return dataResult;

        setInboxResult((ParseProvider.InboxResult)dataResult.getData());

        ParseProvider.InboxResult inboxData = ((ParseProvider.InboxResult) dataResult.getData());
        // Notifications are searched first, with ids compared case-insensitively; each
        // notification id must be non-null.
        for (Notification notification : inboxData.notifications)
            if (notification.getId().equalsIgnoreCase(notificationId))
                return new DataResult().succeeds(notification);

        // Only offers carrying an embedded notification count. A matching offer without one does
        // not stop the search and leads to NOTFOUND if nothing else matches.
        for (Offer offer : inboxData.offers)
            if (offer.getId().equalsIgnoreCase(notificationId)) {
                if (offer.getEmbeddedNotification() != null)
                    return new DataResult().succeeds(offer.getEmbeddedNotification());
            }

        // Returned when the inbox loaded but no notification or offer id matched.
        return new DataResult(DataResult.DATACODE.NOTFOUND);
    }

    /**
     * Serves from the one-minute cache when possible, handing out clone() instead of the cached
     * instance so callers do not share it.
     */
    public DataResult getInboxNative(boolean attemptAutoLogin) {
        ParseProvider.InboxResult inboxResult = getInboxResult();
        if (inboxResult != null)
            return new DataResult().succeeds(inboxResult.clone());

        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result;
        result = webProvider.requestInboxNative(this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseInboxResponseNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isAuthError()) {
            if (attemptAutoLogin) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded())
                    return getInboxNative(false);
            }
            triggerAuthenticator(dataResult);
        }

        // Only a successful, well-typed response refills the cache; errors leave it as it was.
        if (dataResult.succeeded() && dataResult.hasValidData(ParseProvider.InboxResult.class))
            setInboxResult((ParseProvider.InboxResult)dataResult.getData());

        return dataResult;
    }

    /**
     * Neither reads nor fills the inbox cache.
     */
    public DataResult getInboxForHomeNative(boolean attemptAutoLogin) {
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result;
        result = webProvider.requestInboxForHomeNative(this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseInboxForHomeResponseNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isAuthError()) {
            if (attemptAutoLogin) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded())
                    return getInboxForHomeNative(false);
            }
            triggerAuthenticator(dataResult);
            return dataResult;
        }

        return dataResult;
    }

    public DataResult deleteInboxNative(String id, boolean attemptAutoLogin) {
        // The cache is dropped before the request, so it is discarded even if the delete fails.
        invalidateInboxCache();
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result;
        result = webProvider.requestInboxDeleteNative(id, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseResponseNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isAuthError()) {
            if (attemptAutoLogin) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded())
                    return deleteInboxNative(id, false);
            }
            triggerAuthenticator(dataResult);
            return dataResult;
        }

        return dataResult;
    }

    public DataResult readInboxNative(String id, boolean attemptAutoLogin) {
        // As with delete, the cache is cleared first so the next inbox load shows the new read
        // state.
        invalidateInboxCache();
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result;
        result = webProvider.requestInboxReadNative(id, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseResponseNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isAuthError()) {
            if (attemptAutoLogin) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded())
                    return readInboxNative(id, false);
            }
            triggerAuthenticator(dataResult);
            return dataResult;
        }

        return dataResult;

    }

    /**
     * From here on, calls are always signed and use isAuthError with a single re-login retry.
     * triggerAuthenticator runs when the retry is not allowed or the re-login fails.
     */
    public DataResult getAutoPay(boolean refresh, boolean attemptAutoLogin) {
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result;
        result = webProvider.requestAutoPayNative(refresh, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseAutoPayNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isAuthError()) {
            if (attemptAutoLogin) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded())
                    return getAutoPay(refresh, false);
            }
            triggerAuthenticator(dataResult);
        }

        return dataResult;
    }
    public DataResult activateAutoPay(String paymentMethod, String msisdn, String amount, String cardId, String lastFourDigits, boolean attemptAutoLogin) {
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result;
        result = webProvider.requestAutoPayActivateNative(paymentMethod, msisdn, amount, cardId, lastFourDigits, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseAutoPayActivateNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isAuthError()) {
            if (attemptAutoLogin) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded())
                    return activateAutoPay(paymentMethod, msisdn, amount, cardId, lastFourDigits, false);
            }
            triggerAuthenticator(dataResult);
        }

        return dataResult;
    }
    public DataResult getAutoPayStatus(String msisdn, String amount, HashMap<String, String> params, boolean attemptAutoLogin) {
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result;
        result = webProvider.requestAutoPayStatusNative(msisdn, amount, params, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseAutoPayStatusNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isAuthError()) {
            if (attemptAutoLogin) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded())
                    return getAutoPayStatus(msisdn, amount, params, false);
            }
            triggerAuthenticator(dataResult);
        }

        return dataResult;
    }
    public DataResult deactivateAutoPay(String msisdn, String cardId, String lastFourDigits, boolean attemptAutoLogin) {
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result;
        result = webProvider.requestAutoPayDeActivateNative(msisdn, cardId, lastFourDigits, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseAutoPayDeActivateNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isAuthError()) {
            if (attemptAutoLogin) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded())
                    return deactivateAutoPay(msisdn, cardId, lastFourDigits, false);
            }
            triggerAuthenticator(dataResult);
        }
        return dataResult;
    }

    public DataResult initiatePlanMigrationNative(String selectedPlanId, boolean attemptAutoLogin) {
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result;
        result = webProvider.requestInitiatePlanMigrationNative(selectedPlanId, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseInitiatePlanMigrationNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isAuthError()) {
            if (attemptAutoLogin) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded())
                    return initiatePlanMigrationNative(selectedPlanId, false);
            }
            triggerAuthenticator(dataResult);
        }

        return dataResult;
    }

	//*******************************************************************************************
	// << Billing Calls>>
	//*******************************************************************************************


	//---------------------------------------
	// CHANGE PLAN MIGRATION
	//---------------------------------------

    /**
     * Get (from server) the KYC data for plan migration
     * @param msisdn recipient
     * @param attemptReauthenticate should we attempt to handle auth error
     * @return
     */
    public DataResult getPlanMigrationKycDataNative(String msisdn, boolean attemptReauthenticate) {
        // object to hold the returned remote API call result
        Result result;

        // The token is read when the signature is computed, not when the object is built. A retry
        // after re-login calls this method again and so signs with the new token.
        DeviceSignature ds = new DeviceSignature().computeSignature();
        result = webProvider.requestPlanMigrationKycDataNative(msisdn, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);

        // A transport failure returns before parsing, so no auth error is seen and no re-login is
        // tried.
        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        DataResult parseResult = parseProvider.parsePlanMigrationKycDataNative(result.getResponse());
        // Success and every non-auth error come back unchanged. Only an auth error goes on to
        // re-login.
        if (!parseResult.isAuthError())
            return parseResult;


        // The recursive call passes false, so at most one re-login and one repeated request happen
        // per call.
        if (attemptReauthenticate) {
            parseResult = autoLoginNative(false);
            if (parseResult.succeeded())
                return getPlanMigrationKycDataNative(msisdn, false);
        }

        // Reached when retry is off or re-login failed. In the second case parseResult holds the
        // login result, not the original auth error, and that is what gets shown and returned.
        triggerAuthenticator(parseResult);
        return parseResult;
    }


    /**
     * Perform
     * 1) the actual plan migration
     * AND
     * 2) updating the KYC information at the same time
     * @param msisdn recipient
     * @param newPlanId new plan id
     * @param contractPartCode contract part code of the new plan
     * @param email users new email
     * @param city city
     * @param apartmentNumber apartment (floor) number
     * @param blockNumber block number
     * @param roadNumber road number
     * @param buildingNumber building (house) number
     * @param signatureBitmap the customer's signature, sent as JPEG (may be null)
     * @param attemptReauthenticate should we attempt to handle auth error
     * @return
     */
    public DataResult migratePlanNative(String msisdn, String newPlanId, String contractPartCode, String email, String city, String apartmentNumber, String blockNumber, String roadNumber, String buildingNumber, Bitmap signatureBitmap, boolean attemptReauthenticate)
    {
        // get the image in JPEG format as bytes array
        byte[] signatureBytes = null;
        // A null signature is sent as null bytes. Otherwise it is JPEG at quality 75 of 100.
        if (signatureBitmap!=null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            signatureBitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
            signatureBytes = baos.toByteArray();
        }
        // object to hold the returned remote API call result
        Result result;

        DeviceSignature ds = new DeviceSignature().computeSignature();
        result = webProvider.requestPlanMigrationNative(msisdn, newPlanId, contractPartCode, email, city, apartmentNumber, blockNumber, roadNumber, buildingNumber, signatureBytes, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);


        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));


        DataResult parseResult = parseProvider.parseMigratePlanResult(result.getResponse());
        if (!parseResult.isAuthError())
            return parseResult;


        if (attemptReauthenticate) {
            parseResult = autoLoginNative(false);
            if (parseResult.succeeded())
                return migratePlanNative(msisdn, newPlanId, contractPartCode, email, city, apartmentNumber, blockNumber, roadNumber, buildingNumber, signatureBitmap, false);
        }

        // As above, after a failed re-login this returns and reports the login result.
        triggerAuthenticator(parseResult);
        return parseResult;


    }


	//---------------------------------------
	// ADDON NUDGING (Get Nudge Plan)
	//---------------------------------------

	/**
	 * Get (from server) the nudge plan (info)
	 * @param compositeAddonIds   composite addon ids
	 * @param remainingAddonAmounts remaining addon amounts
	 * @param addons addon benefits passed to the parser
	 * @param attemptReauthenticate should we attempt to handle auth error
	 * @return
	 */
	public DataResult getNudgePlanNative(String compositeAddonIds, String remainingAddonAmounts, HashMap<String, AddonBenefit> addons, boolean attemptReauthenticate) {
		// object to hold the returned remote API call result
		Result result;

		DeviceSignature ds = new DeviceSignature().computeSignature();
		result = webProvider.requestNudgePlanNative(compositeAddonIds, remainingAddonAmounts, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);

		if (result.failed())
			return new DataResult(translateWebCode(result.getCode()));

		// The same addons map goes to the parser on the first try and on the retry.
		DataResult parseResult = parseProvider.parseNudgePlanNative(result.getResponse(), addons);
		if (!parseResult.isAuthError())
			return parseResult;


		if (attemptReauthenticate) {
			parseResult = autoLoginNative(false);
			if (parseResult.succeeded())
				return getNudgePlanNative(compositeAddonIds, remainingAddonAmounts, addons,false);
		}

		triggerAuthenticator(parseResult);
		return parseResult;
	}


    //---------------------------------------
    // GET/SUBMIT PLAN UPGRADE
    //---------------------------------------

    /**
     * Get (from server) the plan upgrade info
     * @param msisdn for which to request the upgrade info
     * @param attemptReauthenticate should we attempt to handle auth error
     * @return
     */
    public DataResult getPlanUpgradeNative(String msisdn, boolean attemptReauthenticate)
    {
        // object to hold the returned remote API call result
        Result result;

        DeviceSignature ds = new DeviceSignature().computeSignature();
        result = webProvider.requestPlanUpgradeNative(msisdn, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);

        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        DataResult parseResult = parseProvider.parsePlanUpgradeNative(result.getResponse());
        // Plan upgrade info follows the same pattern: transport error, then parse, then one
        // re-login on an auth error.
        if (!parseResult.isAuthError())
            return parseResult;


        if (attemptReauthenticate) {
            parseResult = autoLoginNative(false);
            if (parseResult.succeeded())
                return getPlanUpgradeNative(msisdn,false);
        }

        triggerAuthenticator(parseResult);
        return parseResult;
    }


    /**
     * Submit plan upgrade (send the upgrade request to server)
     * @param msisdn that to upgrade for
     * @param planPartCode
     * @param contractPartCode
     * @param attemptReauthenticate should we attempt to handle auth error
     * @return
     */
    public DataResult submitPlanUpgradeNative(String msisdn, String planPartCode, String contractPartCode, boolean attemptReauthenticate) {
        DeviceSignature ds = new DeviceSignature().computeSignature();
        Result result = webProvider.requestPlanUpgradeSubmitNative(msisdn, planPartCode, contractPartCode, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);

        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        DataResult parsedResult = parseProvider.parsePlanUpgradeSubmitNative(result.getResponse());
        // Submit calls resend the whole request after re-login. The first attempt was answered
        // with an auth error.
        if (!parsedResult.isAuthError())
            return parsedResult;

        if (attemptReauthenticate) {
            parsedResult = autoLoginNative(false);
            if (parsedResult.succeeded()) {
                return submitPlanUpgradeNative(msisdn, planPartCode, contractPartCode, false);
            }
        }
        // Reached when retry is off or re-login failed.
        triggerAuthenticator(parsedResult);

        return parsedResult;

    }


    //---------------------------------------
    // SUBMIT PLAN RENEWAL
    //---------------------------------------

    /**
     * Submit plan renewal (send the renewal request to server)
     * @param msisdn that to renew plan for
     * @param planPartCode
     * @param contractPartCode
     * @param attemptReauthenticate should we attempt to handle auth error
     * @return
     */
    public DataResult submitPlanRenewalNative(String msisdn, String planPartCode, String contractPartCode, boolean attemptReauthenticate) {
        DeviceSignature ds = new DeviceSignature().computeSignature();
        Result result = webProvider.requestPlanRenewalSubmitNative(msisdn, planPartCode, contractPartCode, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);

        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        DataResult parsedResult = parseProvider.parsePlanRenewalSubmitNative(result.getResponse());
        // Same single-retry rule as submitPlanUpgradeNative.
        if (!parsedResult.isAuthError())
            return parsedResult;

        if (attemptReauthenticate) {
            parsedResult = autoLoginNative(false);
            if (parsedResult.succeeded()) {
                return submitPlanRenewalNative(msisdn, planPartCode, contractPartCode, false);
            }
        }
        triggerAuthenticator(parsedResult);

        return parsedResult;

    }


    // <<VIVA SHAHID CALLS>>
    //-------------------------------------------------
    // GET VIVA SHAHID STATUS
    //-------------------------------------------------
    public DataResult getShahidVipStatus(String msisdn, boolean isTroika, boolean attemptReauthenticate)
    {
        // object to hold the returned remote API call result
        Result result;

        DeviceSignature ds = new DeviceSignature().computeSignature();
        result = webProvider.requestShahidVipStatusNative(msisdn, isTroika, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);

        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        DataResult parseResult = parseProvider.parseShahidVipStatusNative(result.getResponse());
        // isTroika is passed through unchanged on the retry.
        if (!parseResult.isAuthError())
            return parseResult;


        if (attemptReauthenticate) {
            parseResult = autoLoginNative(false);
            if (parseResult.succeeded())
                return getShahidVipStatus(msisdn, isTroika, false);
        }

        triggerAuthenticator(parseResult);
        return parseResult;


    }


    //--------------------------------------------------------
    // UPGRADE SHAHID (VIP)
    //--------------------------------------------------------

    public DataResult upgradeShahidVip(String msisdn, String iMei, boolean attemptReauthenticate)
    {
        // object to hold the returned remote API call result
        Result result;

        DeviceSignature ds = new DeviceSignature().computeSignature();
        result = webProvider.requestShahidVipUpgradeNative(msisdn, iMei, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        DataResult parseResult = parseProvider.parseShahidVipUpgradeNative(result.getResponse());
        // Only an auth error reaches the re-login below.
        if (!parseResult.isAuthError())
            return parseResult;


        if (attemptReauthenticate) {
            parseResult = autoLoginNative(false);
            if (parseResult.succeeded())
                return upgradeShahidVip(msisdn, iMei, false);
        }

        triggerAuthenticator(parseResult);
        return parseResult;
    }


    //----------------------------------------------------
    // ACTIVATE BB SHAHID VIP
    //------------------------------------------------------
    /**
     * Activate Shahid VIP
     * @param msisdn
     * @param email
     * @param otp
     * @param attemptReauthenticate should we attempt to handle auth error
     * @return
     */
    public DataResult activateBBShahidVip(String msisdn, String email, String otp, boolean attemptReauthenticate)
    {
        // object to hold the returned remote API call result
        Result result;

        DeviceSignature ds = new DeviceSignature().computeSignature();
        result = webProvider.requestShahidVipActivateNative(msisdn, email, otp, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);

        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        DataResult parseResult = parseProvider.parseShahidVipActivateNative(result.getResponse());
        // The OTP is resent unchanged on the retry.
        if (!parseResult.isAuthError())
            return parseResult;


        if (attemptReauthenticate) {
            parseResult = autoLoginNative(false);
            if (parseResult.succeeded())
                return activateBBShahidVip(msisdn, email, otp, false);
        }

        triggerAuthenticator(parseResult);
        return parseResult;
    }


    //----------------------------------------------------
    // ACTIVATE VOICE SHAHID VIP
    //------------------------------------------------------
    /**
     * Activate Voice Shahid VIP
     * Sends the same request as activateBBShahidVip, without email and OTP;
     * the retry after re-login goes through activateBBShahidVip.
     *
     * @param msisdn
     * @param attemptReauthenticate should we attempt to handle auth error
     * @return
     */
    public DataResult activateVoiceShahidVip(String msisdn, boolean attemptReauthenticate)
    {
        // object to hold the returned remote API call result
        Result result;

        DeviceSignature ds = new DeviceSignature().computeSignature();
        // Email and OTP are sent as null. The retry goes through activateBBShahidVip with the same
        // nulls and the same parser.
        result = webProvider.requestShahidVipActivateNative(msisdn, null, null, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);

        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        DataResult parseResult = parseProvider.parseShahidVipActivateNative(result.getResponse());
        if (!parseResult.isAuthError())
            return parseResult;


        if (attemptReauthenticate) {
            parseResult = autoLoginNative(false);
            if (parseResult.succeeded())
                return activateBBShahidVip(msisdn, null, null, false);
        }

        triggerAuthenticator(parseResult);
        return parseResult;
    }


    //-----------------------------------------------------
    // REQUEST OTP FOR SHAHID VIP ACTIVATION
    //-----------------------------------------------------
    /**
     * Request OTP for Shahid Vip activation
     * @param msisdn
     * @param email
     * @param attemptReauthenticate should we attempt to handle auth error
     * @return
     */
    public DataResult requestOtpForBBShahidVip(String msisdn, String email, boolean attemptReauthenticate)
    {
        // object to hold the returned remote API call result
        Result result;

        DeviceSignature ds = new DeviceSignature().computeSignature();
        result = webProvider.requestShahidVipSendOtpNative(msisdn, email, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);

        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        DataResult parseResult = parseProvider.parseSendOtpForShahidVipNative(result.getResponse());
        // Re-login repeats the OTP request once, so a second OTP may be sent.
        if (!parseResult.isAuthError())
            return parseResult;


        if (attemptReauthenticate) {
            parseResult = autoLoginNative(false);
            if (parseResult.succeeded())
                return requestOtpForBBShahidVip(msisdn, email, false);
        }

        triggerAuthenticator(parseResult);
        return parseResult;
    }


    //*******************************************************************************************
    // << Non Telco Calls>>
    //*******************************************************************************************


    //------------------------------------------------------
    // REDEEM NON TELCO VOUCHER
    //------------------------------------------------------
    /**
     * @param code, receiverPin, receiverMsisdnPin, receiverMsisdn, originalPrice, earningPoints
     * @param attemptReauthenticate should we attempt to handle auth error
     * @return
     */

    public DataResult redeemNonTelcoVoucher(String msisdn, String ticketTypeId,
                                            String ticketRowId, String merchantId, String merchantPin,
                                            String selectedVoucher, boolean attemptReauthenticate) {
        // object to hold the returned remote API call result
        Result result;

        DeviceSignature ds = new DeviceSignature().computeSignature();
        result = webProvider.requestRedeemNonTelcoVoucherNative(msisdn, ticketTypeId, ticketRowId, merchantId, merchantPin, selectedVoucher,
                getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        DataResult parsedResult = parseProvider.parseRedeemNonTelcoVoucherNative(result.getResponse());
        // All six voucher values are passed unchanged to the retry.
        if (!parsedResult.isAuthError())
            return parsedResult;

        if (attemptReauthenticate) {
            parsedResult = autoLoginNative(false);
            if (parsedResult.succeeded()) {
                return redeemNonTelcoVoucher(msisdn, ticketTypeId, ticketRowId, merchantId, merchantPin, selectedVoucher,false);
            }
        }

        triggerAuthenticator(parsedResult);

        return parsedResult;

    }


    //------------------------------------------------
    // GET USER NON TELCO VOUCHERS
    //------------------------------------------------

    /**
     *
     * @param msisdn, attemptReauthenticate should we attempt to handle auth error
     * @return
     */
    public DataResult getNonTelcoVouchers(String msisdn, boolean attemptReauthenticate)
    {
        // object to hold the returned remote API call result
        Result result;

        DeviceSignature ds = new DeviceSignature().computeSignature();
        result = webProvider.requestNonTelcoVouchersNative(msisdn, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);


        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        DataResult parsedResult = parseProvider.parseNonTelcoVouchersNative(result.getResponse());
        // Only an auth error leads to re-login.
        if (!parsedResult.isAuthError())
            return parsedResult;

        if (attemptReauthenticate) {
            parsedResult = autoLoginNative(false);
            if (parsedResult.succeeded()) {
                return getNonTelcoVouchers(msisdn, false);
            }
        }

        triggerAuthenticator(parsedResult);
        return parsedResult;
    }

    //------------------------------------------------
    // LOAD NON TELCO OFFERS
    //------------------------------------------------
    /**
     *
     * @param attemptReauthenticate should we attempt to handle auth error
     * @return
     */
    public DataResult getNonTelcoOffers(boolean attemptReauthenticate) {
        // object to hold the returned remote API call result

        Result result;

        // The signature is computed on both branches, but the guest request sends only the stored
        // guest number.
        DeviceSignature ds = new DeviceSignature().computeSignature();
        if (getInstance().getCurrentProfile().isLoggedIn())
            result = webProvider.requestNonTelcoOffersNative(getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        else
            result = webProvider.requestNonTelcoOffersNative((String)getPreferenceProvider().getPreference(PreferencesProvider.PreferenceType.GUEST_NTO_NUMBER));


        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        DataResult parsedResult = parseProvider.parseNonTelcoOffersNative(result.getResponse());
        // Login state is read again after the request, so the branch follows the state at parse
        // time, not at send time.
        if (getInstance().getCurrentProfile().isLoggedIn())
        {
            // A logged-in user follows the usual single re-login path and then falls through to
            // return.
            if (!parsedResult.isAuthError())
                return parsedResult;

            if (attemptReauthenticate) {
                parsedResult = autoLoginNative(false);
                if (parsedResult.succeeded()) {
                    return getNonTelcoOffers(false);
                }
            }

            // After this, the login result, not the offers result, is returned if re-login failed.
            triggerAuthenticator(parsedResult);
        }
		else {
			if (!parsedResult.succeeded())
				return parsedResult;

			// Only a MerchantsResult can carry a maintenance message. Other data types pass
			// through untouched.
			if (parsedResult.getData() instanceof ParseProvider.MerchantsResult) {
				ParseProvider.MerchantsResult ntoOffersResult = (ParseProvider.MerchantsResult)parsedResult.getData();
				// show maintenance message dialog
				if (ntoOffersResult.maintenanceMessage!=null)
				if (this.listenerMaintenanceMessage!=null)
					this.listenerMaintenanceMessage.onMaintenanceMessage(ntoOffersResult.maintenanceMessage);
			}
		}

        return parsedResult;

    }


    //------------------------------------------------
    // LOAD NON TELCO OFFERS (WITH COORDINATES)
    //------------------------------------------------


    /**
     *
     * @param iup, ilt  coordinates
     * @param attemptReauthenticate should we attempt to handle auth error
     * @return
     */
    public DataResult getNonTelcoOffers(String latitude, String longitude, boolean attemptReauthenticate) {
        // object to hold the returned remote API call result

        Result result;

        DeviceSignature ds = new DeviceSignature().computeSignature();
        if (getInstance().getCurrentProfile().isLoggedIn())
            result = webProvider.requestNonTelcoOffersNative(latitude, longitude, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        else
            result = webProvider.requestNonTelcoOffersNative(latitude, longitude,(String)(preferenceProvider.getPreference(PreferencesProvider.PreferenceType.GUEST_NTO_NUMBER)));

        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        DataResult parsedResult = parseProvider.parseNonTelcoOffersNative(result.getResponse());
        // Here the auth check comes before the login check. A guest's auth error is returned as
        // is, with no re-login, no authenticator and no maintenance message handling in this
        // overload.
        if (!parsedResult.isAuthError())
            return parsedResult;

        // Re-login is only tried for a logged-in user.
        if (getInstance().getCurrentProfile().isLoggedIn()) {
            if (attemptReauthenticate) {
                parsedResult = autoLoginNative(false);
                if (parsedResult.succeeded()) {
                    return getNonTelcoOffers(latitude, longitude, false);
                }
            }
            triggerAuthenticator(parsedResult);
        }

        return parsedResult;

    }

    //------------------------
    // REDEEM NON TELCO OFFER
    //------------------------
    /**
     * @merchantUid   - the merchants Id
     * @offeredpriceUid - The OfferedPrice Id
     * @priceUid - the Price Id
     * @earningPoints - earning points
     *
     * @param attemptReauthenticate should we attempt to handle auth error
     *
     * @return
     */
    public DataResult redeemNonTelcoOffer(String ticketTypeId, String ticketRowId, String merchantId, String merchantPin, boolean attemptReauthenticate)
    {
        // object to hold the returned remote API call result
        Result result;

        DeviceSignature ds = new DeviceSignature().computeSignature();
        // Guests are identified by the number stored through validateNtoGuestOtp. The guest
        // request takes the phone first and carries no signature.
        if (getCurrentProfile().isLoggedIn())
            result = webProvider.requestRedeemNonTelcoOfferNative(ticketTypeId, ticketRowId, merchantId, merchantPin, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        else {
            String phone = (String)getPreference(PreferencesProvider.PreferenceType.GUEST_NTO_NUMBER);
            result = webProvider.requestRedeemNonTelcoOfferNative(phone, ticketTypeId, ticketRowId, merchantId, merchantPin);
        }

        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));


        DataResult parseResult = parseProvider.parseRedeemNonTelcoOfferNative(result.getResponse());
        // Unlike the offer listing, an auth error here goes to re-login for guests too.
        if (!parseResult.isAuthError())
            return parseResult;


        if (attemptReauthenticate) {
            parseResult = autoLoginNative(false);
            if (parseResult.succeeded())
                return redeemNonTelcoOffer(ticketTypeId, ticketRowId, merchantId,merchantPin, false);
        }

        triggerAuthenticator(parseResult);
        return parseResult;


    }


	//------------------------
	// REDEEM NON TELCO OFFER DM
	//------------------------
	/**
	 * @merchantUid   - the merchants Id
	 * @offeredpriceUid - The OfferedPrice Id
	 * @priceUid - the Price Id
	 * @earningPoints - earning points
	 *
	 * @param attemptReauthenticate should we attempt to handle auth error
	 *
	 * @return
	 */
	public DataResult redeemNonTelcoOfferDm(String merchantUid, String offeredpriceUid, String priceUid, String earningPoints, boolean attemptReauthenticate)
	{
		// object to hold the returned remote API call result
		Result result;

		DeviceSignature ds = new DeviceSignature().computeSignature();
		if (getInstance().getCurrentProfile().isLoggedIn())
			result = webProvider.requestRedeemNonTelcoOfferDmNative(merchantUid, offeredpriceUid, priceUid, earningPoints, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
		else {
			String phone = (String)getPreference(PreferencesProvider.PreferenceType.GUEST_NTO_NUMBER);
			result = webProvider.requestRedeemNonTelcoOfferDmNative(phone, merchantUid, offeredpriceUid, priceUid, earningPoints);
		}

		if (result.failed())
			return new DataResult(translateWebCode(result.getCode()));


		DataResult parseResult = parseProvider.parseRedeemNonTelcoOfferDmNative(result.getResponse());
		// Same guest rule as redeemNonTelcoOffer: a guest's auth error also goes to re-login.
		if (!parseResult.isAuthError())
			return parseResult;


		if (attemptReauthenticate) {
			parseResult = autoLoginNative(false);
			if (parseResult.succeeded())
				return redeemNonTelcoOfferDm(merchantUid, offeredpriceUid, priceUid,earningPoints, false);
		}

		triggerAuthenticator(parseResult);
		return parseResult;


	}


    //-------------------------------------------------------
    // REQUEST A NON TELCO GUEST OTP
    //-------------------------------------------------------
    /**
     *  Requests an OTP for a non telco guest mobile number.
     * @return
     */
    public DataResult sendNtoGuestOtp(String mobile)
    {
        Result result;

        // Guest calls send no username or signature, and never re-login or trigger the
        // authenticator.
        result = webProvider.requestNonTelcoGuestOtp(mobile);


        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        // Parsed with the generic response parser. Success or failure is as the parser reports it.
        return parseProvider.parseResponseNative(result.getResponse());

    }


    //-------------------------------------------------------
    // VALIDATE A NON TELCO GUEST OTP AND SAVE PHONE IF VALID
    //-------------------------------------------------------
    /**
     *  Validates the guest OTP and saves the mobile number on success.
     * @return
     */
    public DataResult validateNtoGuestOtp(String mobile, String otp)
    {

        // No auth handling, since the guest has no session.
        Result result;
        result = webProvider.requestNonTelcoGuestValidateOtp(mobile, otp);

        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        DataResult parseResult = parseProvider.parseResponseNative(result.getResponse());
        // The number is stored only when the OTP is valid. Later guest offer and redeem calls read
        // it back from GUEST_NTO_NUMBER.
        if (parseResult.succeeded())
            getInstance().setPreference(PreferencesProvider.PreferenceType.GUEST_NTO_NUMBER, mobile);

        return parseResult;

    }


    //*******************************************************************************************
    // << Roaming Calls>>
    //*******************************************************************************************


    //-----------------------------------------------------
    // REQUEST ROAMING PAYG STATUS
    //-----------------------------------------------------
    /**
     * Request Roaming PAYG Status
     * @param msisdn
     * @param attemptReauthenticate should we attempt to handle auth error
     * @return
     */
    public DataResult getRoamingPaygStatus(String msisdn, boolean attemptReauthenticate)
    {
        // object to hold the returned remote API call result
        Result result;

        DeviceSignature ds = new DeviceSignature().computeSignature();
        result = webProvider.requestRoamingPaygStatusNative(msisdn, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);


        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        DataResult parseResult = parseProvider.parseRoamingPaygStatusNative(result.getResponse());
        // Same single-retry rule as the other signed calls.
        if (!parseResult.isAuthError())
            return parseResult;


        if (attemptReauthenticate) {
            parseResult = autoLoginNative(false);
            if (parseResult.succeeded())
                return getRoamingPaygStatus(msisdn, false);
        }

        triggerAuthenticator(parseResult);
        return parseResult;
    }


    //-----------------------------------------------------
    // ACTIVATE  ROAMING PAYG
    //-----------------------------------------------------
    /**
     * Activate Roaming PAYG
     * @param msisdn
     * @param attemptReauthenticate should we attempt to handle auth error
     * @return
     */
    public DataResult activateRoamingPayg(String msisdn, boolean attemptReauthenticate)
    {
        // object to hold the returned remote API call result
        Result result;

        DeviceSignature ds = new DeviceSignature().computeSignature();
        result = webProvider.requestRoamingPaygActivateNative(msisdn, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);


        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        // Activation and deactivation share one parser, so their results have the same shape.
        DataResult parseResult = parseProvider.parseRoamingPaygManageNative(result.getResponse());
        if (!parseResult.isAuthError())
            return parseResult;


        if (attemptReauthenticate) {
            parseResult = autoLoginNative(false);
            if (parseResult.succeeded())
                return activateRoamingPayg(msisdn, false);
        }

        triggerAuthenticator(parseResult);
        return parseResult;
    }


    //-----------------------------------------------------
    // DE ACTIVATE  ROAMING PAYG
    //-----------------------------------------------------
    /**
     * Deactivate Roaming PAYG
     * @param msisdn
     * @param attemptReauthenticate should we attempt to handle auth error
     * @return
     */
    public DataResult deactivateRoamingPayg(String msisdn, boolean attemptReauthenticate)
    {
        // object to hold the returned remote API call result
        Result result;


        DeviceSignature ds = new DeviceSignature().computeSignature();
        result = webProvider.requestRoamingPaygDeactivateNative(msisdn, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);


        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        // Same parser as activateRoamingPayg.
        DataResult parseResult = parseProvider.parseRoamingPaygManageNative(result.getResponse());
        if (!parseResult.isAuthError())
            return parseResult;


        if (attemptReauthenticate) {
            parseResult = autoLoginNative(false);
            if (parseResult.succeeded())
                return deactivateRoamingPayg(msisdn, false);
        }

        triggerAuthenticator(parseResult);
        return parseResult;
    }


    //-----------------------------------------------------------------
    // SKIPLINO
    //-----------------------------------------------------------------

    public DataResult getSkiplinoURLNative(boolean attemptReauthenticate)
    {
        Result result; // object to hold the returned remote API call result


        DeviceSignature ds = new DeviceSignature().computeSignature();
        // Only the username and signature are sent, with no other arguments.
        result = webProvider.requestSkiplinoURLNative(getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);


        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        DataResult parseResult = parseProvider.parseSkiplinoUrlNative(result.getResponse());
        if (!parseResult.isAuthError())
            return parseResult;


        if (attemptReauthenticate) {
            parseResult = autoLoginNative(false);
            if (parseResult.succeeded())
                return getSkiplinoURLNative(false);
        }

        triggerAuthenticator(parseResult);
        return parseResult;
    }


    //-----------------------------------------------------------------
    // SEND FEEDBACK
    //-----------------------------------------------------------------

    public DataResult sendFeedbackNative(int rating, String description, boolean attemptReauthenticate)
    {
        // object to hold the returned remote API call result
        Result result;

        DeviceSignature ds = new DeviceSignature().computeSignature();
        result = webProvider.requestSendFeedbackNative(rating, description, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);


        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        // Parsed with the generic API call parser, so only the status is read.
        DataResult parseResult = parseProvider.parseApiCallNative(result.getResponse());
        if (!parseResult.isAuthError())
            return parseResult;


        if (attemptReauthenticate) {
            parseResult = autoLoginNative(false);
            if (parseResult.succeeded())
                return sendFeedbackNative(rating, description, false);
        }

        triggerAuthenticator(parseResult);
        return parseResult;
    }


    //-----------------------------------------------------------------
    // APC APPLY
    //-----------------------------------------------------------------

    public DataResult apcApply(String code, boolean attemptReauthenticate)
    {
        // object to hold the returned remote API call result
        Result result;

        DeviceSignature ds = new DeviceSignature().computeSignature();
        result = webProvider.requestApcApplyNative(code, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);


        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        // Same single-retry rule as the other signed calls.
        DataResult parseResult = parseProvider.parseApcApplyResult(result.getResponse());
        if (!parseResult.isAuthError())
            return parseResult;

        if (attemptReauthenticate) {
            parseResult = autoLoginNative(false);
            if (parseResult.succeeded())
                return apcApply(code, false);
        }

        // Reached when retry is off or re-login failed.
        triggerAuthenticator(parseResult);
        return parseResult;
    }

    public DataResult apcApply(String sessionId, String code)
    {
        Result apcApplyResult = this.webProvider.requestApcApplyNative(sessionId, code);
        if (apcApplyResult.failed())
            return new DataResult(translateWebCode(apcApplyResult.getCode()));
        return this.parseProvider.parseApcApplyResult(apcApplyResult.getResponse());
    }

    public DataResult apcRemove(boolean retryAfterLogin)
    {
        // The signature is built inside the method, not passed in. Because of that, the recursive
        // retry below signs again with whatever token is stored after autoLoginNative.
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result apcRemoveResult = this.webProvider.requestApcRemoveNative(getCurrentProfile().getUsername(),
                deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (apcRemoveResult.failed())
            return new DataResult(translateWebCode(apcRemoveResult.getCode()));
        DataResult dataResult = this.parseProvider.parseApcRemoveResult(apcRemoveResult.getResponse());
        // Auth-error flow: retry at most once, because the recursive call passes false. If retry
        // is off or the login fails, triggerAuthenticator gets dataResult. That is the original
        // auth error when retry is off, or the failed login result when the login failed, and the
        // same result is returned.
        if (dataResult.isAuthError())
        {
            if (retryAfterLogin)
            {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded())
                    return apcRemove(false);
            }
            triggerAuthenticator(dataResult);
        }
        return dataResult;
    }

    /**
     * Unsigned overload keyed by meter id. It has no auth-error handling and no retry.
     */
    public DataResult apcRemove(String sessionId)
    {
        Result apcRemoveResult = this.webProvider.requestApcRemoveNative(sessionId);
        if (apcRemoveResult.failed())
            return new DataResult(translateWebCode(apcRemoveResult.getCode()));
        return this.parseProvider.parseApcRemoveResult(apcRemoveResult.getResponse());
    }

    public DataResult validateQuickpayNumber(String number)
    {
        Result validateResult = this.webProvider.requestQuickpayNumberValidationNative(number);
        if (validateResult.failed())
            return new DataResult(translateWebCode(validateResult.getCode()));
        return this.parseProvider.parseQuickpayValidateNumber(validateResult.getResponse());
    }

    public DataResult submitQuickpayNative(String number, String method, String amount, boolean retryAfterLogin)
    {
        Result submitResult;
        // Logged-in users send a signed request tied to their username. Guests send the unsigned
        // variant.
        if (getCurrentProfile().isLoggedIn())
        {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            submitResult = this.webProvider.requestQuickpaySubmitNative(number, method, amount, getCurrentProfile().getUsername(),
                    deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        }
        else
        {
            submitResult = this.webProvider.requestQuickpaySubmitNative(number, method, amount);
        }
        if (submitResult.failed())
            return new DataResult(translateWebCode(submitResult.getCode()));

        DataResult dataResult;
        // The method is compared case-insensitively: "benefit_pay" and "stc_pay" use the
        // BenefitPay parser, and any other value uses the generic payment parser. method must not
        // be null, since equalsIgnoreCase is called on it.
        if (!(method.equalsIgnoreCase("benefit_pay") || method.equalsIgnoreCase("stc_pay")))
        {
            dataResult = this.parseProvider.parseSubmitPaymentNative(submitResult.getResponse());
        }
        else
        {
            dataResult = this.parseProvider.parseSubmitBenefitPayNative(submitResult.getResponse());
        }

        // Retry applies only to logged-in users and only on the ekyc token-expired result. Guests
        // never retry. A failed login is returned as is, and triggerAuthenticator is not called in
        // this flow.
        if (getCurrentProfile().isLoggedIn() && dataResult.isTokenExpiredForEkyc() && retryAfterLogin)
        {
            DataResult loginResult = autoLoginNative(false);
            if (loginResult.succeeded())
            {
                // false stops the recursion after one retry.
                return submitQuickpayNative(number, method, amount, false);
            }
            else
            {
                return loginResult;
            }
        }
        return dataResult;
    }

    public DataResult submitSamsungPayQuickpayNative(String number, String amount, String samsungToken, boolean retryAfterLogin)
    {
        Result submitResult;
        if (getCurrentProfile().isLoggedIn())
        {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            submitResult = this.webProvider.requestSamsungPayQuickpaySubmitNative(number, amount, samsungToken, getCurrentProfile().getUsername(),
                    deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        }
        else
        {
            submitResult = this.webProvider.requestSamsungPayQuickpaySubmitNative(number, amount, samsungToken);
        }
        if (submitResult.failed())
            return new DataResult(translateWebCode(submitResult.getCode()));

        DataResult dataResult = this.parseProvider.parseSamsungPayPaymentStatusNative(submitResult.getResponse());

        // Same retry rule as submitQuickpayNative. Logged-in and guest requests are both parsed
        // with the Samsung Pay status parser.
        if (getCurrentProfile().isLoggedIn() && dataResult.isTokenExpiredForEkyc() && retryAfterLogin)
        {
            DataResult loginResult = autoLoginNative(false);
            if (loginResult.succeeded())
            {
                return submitSamsungPayQuickpayNative(number, amount, samsungToken, false);
            }
            else
            {
                return loginResult;
            }
        }
        return dataResult;
    }

    /* -------------------- */
    /* Digital Gift Card    */
    /* -------------------- */
    public DataResult getDigitalGiftCards(String msisdn, boolean retryAfterLogin)
    {
        // Signed variant with the isAuthError retry, which ends in triggerAuthenticator when the
        // retry is off or the login fails. The overload without retryAfterLogin sends no signature
        // and never retries.
        DeviceSignature ds = new DeviceSignature().computeSignature();
        Result result = this.webProvider.requestDigitalGiftCardsNative(msisdn, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        if (result.failed())
        {
            return new DataResult(translateWebCode(result.getCode()));
        }
        DataResult data = this.parseProvider.parseDigitalGiftCardsResult(result.getResponse());

        if (data.isAuthError())
        {
            if (retryAfterLogin)
            {
                data = autoLoginNative(false);
                if (data.succeeded())
                {
                    return getDigitalGiftCards(msisdn, false);
                }
            }
            // When the login failed, data now holds the login result, so the authenticator and the
            // caller both see that result and not the original auth error.
            triggerAuthenticator(data);
        }

        return data;
    }

    /**
     * Unsigned request, so no auth handling is applied to the parsed result.
     */
    public DataResult getDigitalGiftCards(String msisdn)
    {
        Result result = this.webProvider.requestDigitalGiftCardsNative(msisdn);

        if (result.failed())
        {
            return new DataResult(translateWebCode(result.getCode()));
        }

        return this.parseProvider.parseDigitalGiftCardsResult(result.getResponse());
    }

    public DataResult getDigitalGiftCardDetails(String msisdn, String cardId, boolean retryAfterLogin)
    {
        DeviceSignature ds = new DeviceSignature().computeSignature();
        Result result = this.webProvider.requestDigitalGiftCardDetailsNative(msisdn, cardId, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        if (result.failed())
        {
            return new DataResult(translateWebCode(result.getCode()));
        }
        DataResult data = this.parseProvider.parseDigitalGiftCardDetailsResult(result.getResponse());

        if (data.isAuthError())
        {
            if (retryAfterLogin)
            {
                data = autoLoginNative(false);
                if (data.succeeded())
                {
                    return getDigitalGiftCardDetails(msisdn, cardId, false);
                }
            }
            triggerAuthenticator(data);
        }


        return data;
    }


    public DataResult getDigitalGiftCardDetails(String msisdn, String cardId)
    {
        Result result = this.webProvider.requestDigitalGiftCardDetailsNative(msisdn, cardId);

        if (result.failed())
        {
            return new DataResult(translateWebCode(result.getCode()));
        }

        return this.parseProvider.parseDigitalGiftCardDetailsResult(result.getResponse());
    }

    public DataResult submitDigitalGiftCardPayment(String msisdn, String cardId, String paymentMethod, String ccid, int amount, boolean retryAfterLogin)
    {
        DeviceSignature ds = new DeviceSignature().computeSignature();
        Result result = this.webProvider.requestDigitalGiftCardPaymentNative(msisdn, cardId, paymentMethod, ccid, amount, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);

        if (result.failed())
        {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult data = this.parseProvider.parseDigitalGiftCardSubmitPaymentNative(result.getResponse());

        if (data.isAuthError())
        {
            if (retryAfterLogin)
            {
                data = autoLoginNative(false);
                if (data.succeeded())
                {
                    return submitDigitalGiftCardPayment(msisdn, cardId, paymentMethod, ccid, amount, false);
                }
            }
            triggerAuthenticator(data);
        }
        return data;
    }

    /**
     * Uses the payment-status parser, not the submit-payment parser, for this Samsung Pay
     * response.
     */
    public DataResult submitDGCSasmsungPay(String msisdn, String cardId, String samsungToken, boolean retryAfterLogin)
    {
        DeviceSignature ds = new DeviceSignature().computeSignature();
        Result result = this.webProvider.requestDGCSasmsungPayNative(msisdn,cardId,samsungToken,getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);

        if (result.failed())
        {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult data = this.parseProvider.parseDigitalGiftCardPaymentStatusNative(result.getResponse());

        if (data.isAuthError())
        {
            if (retryAfterLogin)
            {
               data = autoLoginNative(false);
               if (data.succeeded())
               {
                   return submitDGCSasmsungPay(msisdn, cardId, samsungToken, false);
               }
            }
            triggerAuthenticator(data);
        }
        return data;
    }

    public DataResult submitDigitalGiftCardPayment(String email, String otp, String cardId, String paymentMethod)
    {
        Result result = this.webProvider.requestDigitalGiftCardPaymentNative(email, otp, cardId, paymentMethod);
        if (result.failed())
        {
            return new DataResult(translateWebCode(result.getCode()));
        }
        return this.parseProvider.parseDigitalGiftCardSubmitPaymentNative(result.getResponse());
    }

    /**
     * The map is passed unchanged to the web request. The retry passes the same map instance
     * again.
     */
    public DataResult getDigitalGiftCardPaymentStatus(HashMap<String, String> digitalGiftCardBuyResponseUrlData, boolean retryAfterLogin)
    {
        DeviceSignature ds = new DeviceSignature().computeSignature();
        Result result = this.webProvider.requestDigitalGiftCardPaymentStatusNative(digitalGiftCardBuyResponseUrlData, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);

        if (result.failed())
        {
            return new DataResult(translateWebCode(result.getCode()));
        }
        DataResult data = this.parseProvider.parseDigitalGiftCardPaymentStatusNative(result.getResponse());

        if (data.isAuthError())
        {
            if (retryAfterLogin)
            {
                data = autoLoginNative(false);
                if (data.succeeded())
                {
                    return getDigitalGiftCardPaymentStatus(digitalGiftCardBuyResponseUrlData, false);
                }
            }
            triggerAuthenticator(data);
        }

        return data;
    }

    public DataResult getDigitalGiftCardPaymentStatus(HashMap<String, String> digitalGiftCardBuyResponseUrlData)
    {
        Result result = this.webProvider.requestDigitalGiftCardPaymentStatusNative(digitalGiftCardBuyResponseUrlData);

        if (result.failed())
        {
            return new DataResult(translateWebCode(result.getCode()));
        }

        return this.parseProvider.parseDigitalGiftCardPaymentStatusNative(result.getResponse());
    }


    public DataResult sendDigitalGiftCardOtp(String email)
    {
        Result result = this.webProvider.requestDigitalGiftCardSendOtpNative(email);
        if (result.failed())
        {
            return new DataResult(translateWebCode(result.getCode()));
        }
        return this.parseProvider.parseSendOTPResult(result.getResponse());
    }

    public DataResult verifyDigitalGiftCardOtp(String email, String otp)
    {
        Result result = this.webProvider.requestDigitalGiftCardVerifyOtpNative(email, otp);

        if (result.failed())
        {
            return new DataResult(translateWebCode(result.getCode()));
        }

        return this.parseProvider.parseVerifyOtpResult(result.getResponse());
    }

    public DataResult getEoa5gHomeBBPlansNative(String featuredPlanId, boolean retryAfterLogin)
    {
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result getEoa5gPlans = this.webProvider.requestEoa5gHomeBBPlansNative(featuredPlanId, getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (getEoa5gPlans.failed())
        {
            return new DataResult(translateWebCode(getEoa5gPlans.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseEoa5gHomeBBPlansNative(getEoa5gPlans.getResponse());
        // Unlike the isAuthError flows, a token-expired result here never triggers the
        // authenticator. A failed login replaces dataResult and then fails the succeeded() check
        // below, so it is returned unchanged.
        if (dataResult.isTokenExpiredForEkyc() && retryAfterLogin)
        {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded())
            {
                // The recursive call does its own eligibility update, so returning here does not
                // skip it.
                return getEoa5gHomeBBPlansNative(featuredPlanId, false);
            }
        }
        // Only a successful result carrying Ekyc2Data changes the shared EoaDataHandler state.
        // Other payload types pass through untouched.
        if (dataResult.succeeded() && dataResult.getData() instanceof Ekyc2Data)
        {
            // When a valid eligibility already exists, only its HBB cashback flag is refreshed and
            // its other fields are kept.
            if (EoaDataHandler.getInstance().getEoaHomepageData().getUserElligibility() != null
                    && EoaDataHandler.getInstance().getEoaHomepageData().getUserElligibility().isValid())
            {
                EoaDataHandler.getInstance().getEoaHomepageData().getUserElligibility().setSupportsHbbCashback(
                        ((Ekyc2Data) dataResult.getData()).getUserEligibility().supportsHbbCashback());
            }
            else
            {
                // When eligibility is missing or not valid, it is replaced whole with the one from
                // this response.
                EoaDataHandler.getInstance().getEoaHomepageData().setUserElligibility(
                        ((Ekyc2Data) dataResult.getData()).getUserEligibility());
            }
        }
        return dataResult;
    }
    /**
     * Unsigned variant addressed by sessionId. It does not update EoaDataHandler and never
     * retries.
     */
    public DataResult getEoa5gHomeBBPlansNative(String sessionId, String featuredPlanId)
    {
        Result getEoa5gPlans = this.webProvider.requestEoa5gHomeBBPlansNative(sessionId, featuredPlanId);
        if (getEoa5gPlans.failed())
        {
            return new DataResult(translateWebCode(getEoa5gPlans.getCode()));
        }
        return this.parseProvider.parseEoa5gHomeBBPlansNative(getEoa5gPlans.getResponse());
    }

    /**
     * Same retry shape as getEoa5gHomeBBPlansNative, but a failed login is returned directly and
     * no shared state is touched.
     */
    public DataResult getEoa5gHomeBBPlanRoutersNative(String planPartCode, String contractPlanPartCode, boolean retryAfterLogin)
    {
        DeviceSignature ds = new DeviceSignature().computeSignature();
        Result getEoa5gHomeBBRoutersResult = this.webProvider.requestEoa5gHomeBBPlanRoutersNative(planPartCode, contractPlanPartCode, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        if (getEoa5gHomeBBRoutersResult.failed())
        {
            return new DataResult(translateWebCode(getEoa5gHomeBBRoutersResult.getCode()));
        }

        DataResult dataResult = this.parseProvider.parseEoa5gHomeBBPlanRoutersNative(getEoa5gHomeBBRoutersResult.getResponse());

        if (dataResult.isTokenExpiredForEkyc() && retryAfterLogin)
        {
            DataResult loginDataResult = autoLoginNative(false);
            if (loginDataResult.succeeded())
            {
                return getEoa5gHomeBBPlanRoutersNative(planPartCode, contractPlanPartCode, false);
            }
            else
            {
                return loginDataResult;
            }
        }
        return dataResult;
    }

    public DataResult getEoa5gHomeBBPlanRoutersNative(String sessionId, String planPartCode, String contractPlanPartCode)
    {
        Result getEoa5gHomeBBRoutersResult = this.webProvider.requestEoa5gHomeBBPlanRoutersNative(sessionId, planPartCode, contractPlanPartCode);
        if (getEoa5gHomeBBRoutersResult.failed())
        {
            return new DataResult(translateWebCode(getEoa5gHomeBBRoutersResult.getCode()));
        }
        return this.parseProvider.parseEoa5gHomeBBPlanRoutersNative(getEoa5gHomeBBRoutersResult.getResponse());
    }

    public DataResult getEoa5gHomeBBPlanDevicesNative(String planPartCode, String contractPlanPartCode, boolean retryAfterLogin)
    {
        DeviceSignature ds = new DeviceSignature().computeSignature();
        Result getEoa5gHomeBBDevicesResult = this.webProvider.requestEoa5gHomeBBPlanDevicesNative(planPartCode, contractPlanPartCode, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        if (getEoa5gHomeBBDevicesResult.failed())
        {
            return new DataResult(translateWebCode(getEoa5gHomeBBDevicesResult.getCode()));
        }

        DataResult dataResult = this.parseProvider.parseEoa5gHomeBBPlanDevicesNative(getEoa5gHomeBBDevicesResult.getResponse());

        if (dataResult.isTokenExpiredForEkyc() && retryAfterLogin)
        {
            DataResult loginDataResult = autoLoginNative(false);
            if (loginDataResult.succeeded())
            {
                return getEoa5gHomeBBPlanDevicesNative(planPartCode, contractPlanPartCode, false);
            }
            else
            {
                return loginDataResult;
            }
        }
        return dataResult;
    }

    public DataResult getEoa5gHomeBBPlanDevicesNative(String sessionId, String planPartCode, String contractPlanPartCode)
    {
        Result getEoa5gHomeBBDevicesResult = this.webProvider.requestEoa5gHomeBBPlanDevicesNative(sessionId, planPartCode, contractPlanPartCode);
        if (getEoa5gHomeBBDevicesResult.failed())
        {
            return new DataResult(translateWebCode(getEoa5gHomeBBDevicesResult.getCode()));
        }

        return this.parseProvider.parseEoa5gHomeBBPlanDevicesNative(getEoa5gHomeBBDevicesResult.getResponse());
    }

    public DataResult addEoa5gHomeBBToCartNative(String contractPlanPartCode, int cashback, String discountedProductId, String planPartCode, String productId, String number, int simShareCount, boolean override, boolean retryAfterLogin)
    {
        DeviceSignature ds = new DeviceSignature().computeSignature();
        Result addEoa5gHbbToCartResult = this.webProvider.requestEoa5gHomeBBAddToCartNative(contractPlanPartCode, cashback, discountedProductId, planPartCode, productId, number, simShareCount, override, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        if (addEoa5gHbbToCartResult.failed())
        {
            return new DataResult(translateWebCode(addEoa5gHbbToCartResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseEoa5gHomeBBAddCartNative(addEoa5gHbbToCartResult.getResponse());

        // Here the retry result is assigned, not returned at once. The effect is the same, because
        // nothing runs after this block.
        if (dataResult.isTokenExpiredForEkyc() && retryAfterLogin)
        {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded())
            {
                // false stops the recursion after one retry.
                dataResult = addEoa5gHomeBBToCartNative(contractPlanPartCode, cashback, discountedProductId, planPartCode, productId, number, simShareCount, override, false);
            }
        }
        return dataResult;
    }

    /**
     * Guest overload: the session id is sent and the request has no signature and no retry.
     */
    public DataResult addEoa5gHomeBBToCartNative(String sessionId, String contractPlanPartCode, int cashback, String discountedProductId, String planPartCode, String productId, String number, int simShareCount)
    {
        Result addEoa5gHbbToCartResult = this.webProvider.requestEoa5gHomeBBAddToCartNative(sessionId, contractPlanPartCode, cashback, discountedProductId, planPartCode, productId, number, simShareCount);
        if (addEoa5gHbbToCartResult.failed())
        {
            return new DataResult(translateWebCode(addEoa5gHbbToCartResult.getCode()));
        }
        return this.parseProvider.parseEoa5gHomeBBAddCartNative(addEoa5gHbbToCartResult.getResponse());
    }

    /**
     * Neither signed nor retried. The session is the one passed in sessionId.
     */
    public DataResult addEoa5gHomeBBContactNumberNative(String sessionId, String contactNumber)
    {
        Result updateContactResult = this.webProvider.requestEoa5gHomeBBAddContactNumberNative(sessionId, contactNumber);
        if (updateContactResult.failed())
        {
            return new DataResult(translateWebCode(updateContactResult.getCode()));
        }
        return this.parseProvider.parseResponseNative(updateContactResult.getResponse());
    }

    /**
     * The three cart sub-item calls below share one pattern: a signed request, the generic
     * response parser, and one retry on an expired token, returning the login result if that login
     * fails.
     */
    public DataResult removeEoa5gHomeBBDeviceFromCartNative(String cartId, boolean retryAfterLogin)
    {
        DeviceSignature ds = new DeviceSignature().computeSignature();
        Result removeFromCartResult = this.webProvider.requestRemoveEoa5gHomeBBCartSubItemNative(cartId, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        if (removeFromCartResult.failed())
        {
            return new DataResult(translateWebCode(removeFromCartResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseResponseNative(removeFromCartResult.getResponse());

        if (dataResult.isTokenExpiredForEkyc() && retryAfterLogin)
        {
            DataResult loginDataResult = autoLoginNative(false);
            if (loginDataResult.succeeded())
            {
                return removeEoa5gHomeBBDeviceFromCartNative(cartId, false);
            }
            else
            {
                return loginDataResult;
            }
        }
        return dataResult;
    }

    public DataResult addEoa5gHomeBBDeviceToCartNative(String cartId, String deviceId, boolean retryAfterLogin)
    {
        DeviceSignature ds = new DeviceSignature().computeSignature();
        Result addToCartResult = this.webProvider.requestAddEoa5gHomeBBCartSubItemNative(cartId, deviceId, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        if (addToCartResult.failed())
        {
            return new DataResult(translateWebCode(addToCartResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseResponseNative(addToCartResult.getResponse());

        if (dataResult.isTokenExpiredForEkyc() && retryAfterLogin)
        {
            DataResult loginDataResult = autoLoginNative(false);
            if (loginDataResult.succeeded())
            {
                return addEoa5gHomeBBDeviceToCartNative(cartId, deviceId, false);
            }
            else
            {
                return loginDataResult;
            }
        }
        return dataResult;
    }

    public DataResult addEoa5gHomeBBCashbackToCartNative(String cartId, boolean retryAfterLogin)
    {
        DeviceSignature ds = new DeviceSignature().computeSignature();
        Result addToCartResult = this.webProvider.requestAddEoa5gHomeBBCashbackToCartNative(cartId, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        if (addToCartResult.failed())
        {
            return new DataResult(translateWebCode(addToCartResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseResponseNative(addToCartResult.getResponse());

        if (dataResult.isTokenExpiredForEkyc() && retryAfterLogin)
        {
            DataResult loginDataResult = autoLoginNative(false);
            if (loginDataResult.succeeded())
            {
                return addEoa5gHomeBBCashbackToCartNative(cartId, false);
            }
            else
            {
                return loginDataResult;
            }
        }
        return dataResult;
    }

    /**
     * Retry runs only on the ekyc token-expired result, and a failed login is returned as is.
     */
    public DataResult getEoa4gMBBPlanRoutersNative(final String planPartCode, final String contractPlanPartCode, boolean retryAfterLogin)
    {
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result routersResult = this.webProvider.requestEoa4gMBBPlanRoutersNative(planPartCode, contractPlanPartCode, getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (routersResult.failed())
        {
            return new DataResult(translateWebCode(routersResult.getCode()));
        }

        DataResult dataResult = this.parseProvider.parseEoa4gMBBPlanRoutersNative(routersResult.getResponse());

        if (dataResult.isTokenExpiredForEkyc() && retryAfterLogin)
        {
            DataResult loginResult = autoLoginNative(false);
            if (loginResult.succeeded())
            {
                return getEoa4gMBBPlanRoutersNative(planPartCode, contractPlanPartCode, false);
            }
            else
            {
                return loginResult;
            }
        }
        return dataResult;

    }

    public DataResult getEoa4gMBBPlanRoutersNative(final String sessionId, final String planPartCode, final String contractPlanPartCode)
    {
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result routersResult = this.webProvider.requestEoa4gMBBPlanRoutersNative(sessionId, planPartCode, contractPlanPartCode);
        if (routersResult.failed())
        {
            return new DataResult(translateWebCode(routersResult.getCode()));
        }
        return this.parseProvider.parseEoa4gMBBPlanRoutersNative(routersResult.getResponse());
    }

    /**
     * A failed login leaves dataResult holding the login result, which is what the caller gets.
     */
    public DataResult addEoa4gMBBToCartNative(String contractPlanPartCode, String planPartCode, String productId, String number, int simShareCount, boolean override, boolean retryAfterLogin)
    {
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result addToCartResult = this.webProvider.requestEoa4gMBBAddToCartNative(contractPlanPartCode, planPartCode, productId, number, simShareCount, override, getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (addToCartResult.failed())
        {
            return new DataResult(translateWebCode(addToCartResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseEoa4gMBBAddCartNative(addToCartResult.getResponse());

        if (dataResult.isTokenExpiredForEkyc() && retryAfterLogin)
        {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded())
            {
                return addEoa4gMBBToCartNative(contractPlanPartCode, planPartCode, productId, number, simShareCount, override, false);
            }
        }
        return dataResult;
    }

    /**
     * Guest overload keyed by session id. It has no signature and no retry.
     */
    public DataResult addEoa4gMBBToCartNative(String sessionId, String contractPlanPartCode, String planPartCode, String productId, String number, int simShareCount)
    {
        Result addToCartResult = this.webProvider.requestEoa4gMBBAddToCartNative(sessionId, contractPlanPartCode, planPartCode, productId, number, simShareCount);
        if (addToCartResult.failed())
        {
            return new DataResult(translateWebCode(addToCartResult.getCode()));
        }
        return this.parseProvider.parseEoa4gMBBAddCartNative(addToCartResult.getResponse());
    }

    // Payment Methods
    public DataResult getManagePaymentMethods(boolean autoLogin) {
        // Lists the user's payment methods. Needs a current profile with a username. With
        // autoLogin set, one auth error triggers a fresh login and a single repeat of the call.
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestManagePaymentMethodsNative(
                this.getCurrentProfile().getUsername(), sig.deviceUUID,
                sig.timestamp, sig.signature);
        // A transport failure returns here before parsing. Only a parsed auth error leads to
        // auto-login, so network errors are never retried.
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider
                .parseManagePaymentMethodsResult(data.getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                // Passing false to the recursive call below limits retries to one. A second auth
                // error is then reported instead of looping. If auto-login fails, result now holds
                // the login failure, so that is what reaches triggerAuthenticator, not the
                // original response.
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return getManagePaymentMethods(false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    public DataResult getPaymentMethodGatewayUrl(boolean autoLogin) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestPaymentMethodGatewayNative(
                this.getCurrentProfile().getUsername(), sig.deviceUUID,
                sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider
                .parsePaymentMethodsGatewayResult(data.getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return getPaymentMethodGatewayUrl(false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    /**
     * Sends the "add" action with a null card ID. The update method sends "update" with the card
     * ID through the same web call and parser.
     */
    public DataResult addNewPaymentMethod(HashMap<String, String> params,
                                          boolean autoLogin) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestSavePaymentMethodNative("add",
                null, params, this.getCurrentProfile().getUsername(),
                sig.deviceUUID, sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseSavePaymentMethodResult(data
                .getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return addNewPaymentMethod(params, false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    /**
     * Shares the save endpoint and parser with addNewPaymentMethod. Only the action string and
     * cardId differ.
     */
    public DataResult updateNewPaymentMethod(String cardId, HashMap<String, String> params, boolean autoLogin) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestSavePaymentMethodNative(
                "update", cardId, params,
                this.getCurrentProfile().getUsername(), sig.deviceUUID,
                sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseSavePaymentMethodResult(data
                .getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return updateNewPaymentMethod(cardId, params, false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    /**
     * Both the card ID and the payment ID are sent. The retry repeats the call with the same pair.
     */
    public DataResult deletePaymentMethod(String cardId, String paymentId, boolean autoLogin) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestDeletePaymentMethodNative(cardId, paymentId,
                this.getCurrentProfile().getUsername(), sig.deviceUUID,
                sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseDeletePaymentMethodResult(data
                .getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return deletePaymentMethod(cardId, paymentId, false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    /**
     * The login flag plays the same role as autoLogin in the other methods: true allows one
     * re-login and retry.
     */
    public DataResult getReconnectionLines(boolean login) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestReconnectionlinesNative(this.getCurrentProfile().getUsername(),
                sig.deviceUUID, sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseReconnectionLinesResult(data.getResponse());
        if (result.isAuthError()) {
            // autologin
            if (login) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return getReconnectionLines(false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    /**
     * The msisdn picks the line to reconnect. The signature still belongs to the logged-in user.
     */
    public DataResult reconnectLine(String msisdn, boolean login) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestLineReconnectNative(msisdn,
                this.getCurrentProfile().getUsername(), sig.deviceUUID, sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider
                .parseLineReconnectionResult(data.getResponse());
        if (result.isAuthError()) {
            // autologin
            if (login) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return reconnectLine(msisdn, false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    /**
     * Signed variant for logged-in users. The same parser is used as in the guest overload, so
     * both return the same result shape.
     */
    public DataResult isEsimOrderStatusCompleted(final String orderId,
                                                 final boolean autoLogin) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestOrderStatusNative(orderId, this
                        .getCurrentProfile().getUsername(), sig.deviceUUID, sig.timestamp,
                sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseOrderStatusResult(data.getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return isEsimOrderStatusCompleted(orderId, false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    /**
     * Guest variant. The session id identifies the caller instead of a signature. There is
     * no auth-error handling and no retry.
     */
    public DataResult isEsimOrderStatusCompleted(final String sessionId, String orderId) {
        final Result data = webProvider.requestOrderStatusNative(sessionId, orderId);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        return parseProvider.parseOrderStatusResult(data.getResponse());
    }

    //My Orders
    public DataResult getMyOrders(boolean autoLogin) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestMyOrdersNative(this
                        .getCurrentProfile().getUsername(), sig.deviceUUID, sig.timestamp,
                sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseMyOrdersResult(data
                .getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return getMyOrders(false);
                }
            }
            // display auth error
            if (!Environment.SWALLOW_AUTH_ERROR) {
                triggerAuthenticator(result);
            }
        }
        return result;
    }

    public DataResult trackOrder(final String orderId, final String identityNumber, boolean autoLogin) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        Result data;
        // Logged-in users get the signed request. Guests send only the order ID and identity
        // number.
        if (getCurrentProfile().isLoggedIn()) {
            data = webProvider.requestTrackOrderNative(orderId, identityNumber, this
                            .getCurrentProfile().getUsername(), sig.deviceUUID, sig.timestamp,
                    sig.signature);
        } else {
            data = webProvider.requestTrackOrderNative(orderId, identityNumber);
        }
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseOrderTrackResult(data.getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    // Retries with the same identity number. After a successful login the
                    // profile is expected to be logged in, so the retry takes the signed branch.
                    return trackOrder(orderId, identityNumber, false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    // My Plans
    public DataResult getMyPlans(boolean autoLogin) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestMyPlansNative(this
                .getCurrentProfile().getUsername(), sig.deviceUUID, sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseMyPlansResult(data
                .getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return getMyPlans(false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    /**
     * planAddon is only handed to the parser together with the response. It is not part of the
     * request. The retry passes the same map.
     */
    public DataResult getMyPrepaidPlan(final String msisdn, final HashMap<String, AddonBenefit> planAddon, final boolean downAndUp, boolean autoLogin) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestMyPrepaidPlanNative(
                msisdn, downAndUp, this.getCurrentProfile().getUsername(), sig.deviceUUID,
                sig.timestamp, sig.signature
        );
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseMyPrepaidPlanResult(planAddon, data
                .getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return getMyPrepaidPlan(msisdn, planAddon, downAndUp, false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    public DataResult getMyPostpaidPlan(final String msisdn, boolean autoLogin) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestMyPostpaidPlanNative(msisdn, this
                .getCurrentProfile().getUsername(), sig.deviceUUID, sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseMyPostpaidPlanResult(data
                .getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return getMyPostpaidPlan(msisdn, false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    /**
     * Chooses the signed, username-based request when logged in, and the session-based request
     * otherwise. The session id is only sent on the guest path.
     */
    public DataResult confirmFingerprintNative(final String sessionId, final byte[] fingerprintData, byte[] fingerprintKey, boolean autoLogin) {
        Result data;
        if (getCurrentProfile().isLoggedIn()) {
            final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                    .computeSignature();
            data = webProvider.requestConfirmFingerprintNative(fingerprintData, fingerprintKey, getCurrentProfile().getUsername(), sig.deviceUUID, sig.timestamp, sig.signature);
        } else {
            data = webProvider.requestConfirmFingerprintNative(sessionId, fingerprintData, fingerprintKey);
        }
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseFingerprintUploadNative(data
                .getResponse());
        // autologin
        if (result.isTokenExpiredForEkyc() && autoLogin) {
            result = autoLoginNative(false);
            if (result.succeeded()) {
                return confirmFingerprintNative(sessionId, fingerprintData, fingerprintKey, false);
            }
        }
        return result;
    }

    /**
     * Unsigned call with no session handling. An auth error in the parsed result goes back to the
     * caller unchanged.
     */
    public DataResult changeSimType(final String sessionId, String simType) {
        Result data = webProvider.requestChangeSimTypeNative(sessionId, simType);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        return parseProvider.parseChangeSimTypeNative(data.getResponse());
    }

    /**
     * Compresses the bitmap without a null check, so the caller must pass a non-null bitmap. This
     * overload sends no device signature and has no auto-login.
     */
    public DataResult confirmSignatureNative(final String reference, Bitmap signature) {
        final ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
        // JPEG quality is 75 on the 0–100 scale. The three-argument overload uses the same value.
        signature.compress(Bitmap.CompressFormat.JPEG, 75, imageStream);
        final byte[] signatureJpeg = imageStream.toByteArray();
        Result data = webProvider.requestConfirmSignatureNative(reference,
                signatureJpeg);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseSignatureUploadNative(data
                .getResponse());
        return result;
    }

    /**
     * A null bitmap is allowed here and sends null image bytes. The retry passes the original
     * Bitmap, so it is compressed again rather than reusing the bytes.
     */
    public DataResult confirmSignatureNative(final String reference, Bitmap signature, boolean autoLogin) {
        byte[] signatureJpeg = null;
        if (signature != null) {
            final ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
            signature.compress(Bitmap.CompressFormat.JPEG, 75, imageStream);
            signatureJpeg = imageStream.toByteArray();
        }
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestConfirmSignatureNative(reference,
                signatureJpeg, getCurrentProfile().getUsername(), sig.deviceUUID, sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseSignatureUploadNative(data
                .getResponse());
        // autologin
        if (result.isTokenExpiredForEkyc() && autoLogin) {
            result = autoLoginNative(false);
            if (result.succeeded()) {
                return confirmSignatureNative(reference, signature, false);
            }
        }
        return result;
    }

    // ESIM Details
    public DataResult getEsimProfileDetailsByOrderId(String orderId, boolean autoLogin) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        Result data = webProvider.requestESimProfileDetails(orderId, getCurrentProfile().getUsername(), sig.deviceUUID, sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseEsimProfileDetailsByOrderId(data.getResponse());
        // autologin
        if (result.isTokenExpiredForEkyc() && autoLogin) {
            result = autoLoginNative(false);
            if (result.succeeded()) {
                return getEsimProfileDetailsByOrderId(orderId, false);
            }
        }
        return result;
    }

    /**
     * Guest variant of the lookup above. It is unsigned and has no retry.
     */
    public DataResult getGuestEsimProfileDetailsByOrderId(String orderId, String identityNumber) {
        Result data = webProvider.requestESimProfileDetails(orderId, identityNumber);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        return parseProvider.parseEsimProfileDetailsByOrderId(data.getResponse());
    }

    public DataResult validateSimCode(String simCode, final boolean autoLogin) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestValidateSimCode(simCode, getCurrentProfile().getUsername(), sig.deviceUUID, sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseValidateSimCodeResult(data.getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return validateSimCode(simCode, false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    /**
     * Guest variant keyed by the session id. It is unsigned and has no retry.
     */
    public DataResult validateSimCode(String sessionId, String simCode) {
        final Result data = webProvider.requestValidateSimCode(sessionId, simCode);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        return parseProvider.parseValidateSimCodeResult(data.getResponse());
    }

    // Feedback
    public DataResult initFeedback(final boolean autoLogin) {
        // Signed call with the usual single auto-login retry. Auth errors that are left over are
        // shown through triggerAuthenticator.
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestFeedbackInit(this.getCurrentProfile().getUsername(), sig.deviceUUID, sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseFeedbackInit(data.getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return initFeedback(false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    /**
     * The categories list must be non-null. It is sent as a JSON array string: an empty list gives
     * "[]", and ["a","b"] gives ["a","b"]. Duplicates are kept as they are.
     */
    public DataResult submitFeedback(final int rating, final String topic, final ArrayList<String> categories, final String description, final boolean autoLogin) {
        final JSONArray jsonList = new JSONArray();
        for (String category : categories) {
            jsonList.put(category);
        }
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestSubmitFeedback(rating, topic, jsonList.toString(), description,
                this.getCurrentProfile().getUsername(), sig.deviceUUID, sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseResponseNative(data.getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    // Passes the original list, so the JSON array is rebuilt on the retry.
                    return submitFeedback(rating, topic, categories, description, false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    // SIM Replace
    public DataResult getSimReplaceEligibility(final String msisdn, boolean autoLogin) {
        // Eligibility check for the given msisdn, signed as the current user.
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature().computeSignature();
        final Result data = webProvider.requestSimReplaceEligibility(msisdn, getCurrentProfile().getUsername(), sig.deviceUUID, sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseSimReplaceEligibilityResult(data.getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return getSimReplaceEligibility(msisdn, false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    public DataResult initiateSimReplace(final String msisdn, boolean autoLogin) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestSimReplaceInitiate(msisdn, getCurrentProfile().getUsername(), sig.deviceUUID, sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseSimReplaceInitiateResult(data.getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return initiateSimReplace(msisdn, false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    public DataResult getSimReplaceKycData(final String msisdn, boolean autoLogin) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        // The flow tag is fixed to "sim_replace" for this request.
        final Result data = webProvider.requestSimKycData(msisdn, "sim_replace", getCurrentProfile().getUsername(), sig.deviceUUID, sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseSimKycDataResult(data.getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return getSimReplaceKycData(msisdn, false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    /**
     * Full overload that also sends the billing address fields. The retry keeps all of them.
     */
    public DataResult submitPaymentSimChange(final String msisdn, final String reason, final String paymentMethod, final String email,
                                             final String contactNumber, final String simReplaceReason, final String simType,
                                             final String city, final String flatNo, final String blockNumber,
                                             final String roadNumber, final String buildingNumber, boolean autoLogin) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestSimReplaceSubmitPayment(msisdn, paymentMethod, reason, email, contactNumber, simReplaceReason, simType, city, flatNo, blockNumber,
                roadNumber, buildingNumber, getCurrentProfile().getUsername(), sig.deviceUUID, sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseSubmitPaymentNative(data.getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return submitPaymentSimChange(msisdn, reason, paymentMethod, email, contactNumber, simReplaceReason, simType, city, flatNo, blockNumber,
                            roadNumber, buildingNumber, false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    /**
     * Short overload. The five address fields are sent as null. The retry calls this same
     * overload, so they stay null.
     */
    public DataResult submitPaymentSimChange(final String msisdn, final String reason, final String paymentMethod, final String email,
                                             final String contactNumber, final String simReplaceReason, final String simType, boolean autoLogin) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestSimReplaceSubmitPayment(msisdn, paymentMethod, reason, email, contactNumber, simReplaceReason, simType,
                null, null, null, null, null, getCurrentProfile().getUsername(), sig.deviceUUID, sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseSubmitPaymentNative(data.getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return submitPaymentSimChange(msisdn, reason, paymentMethod, email, contactNumber, simReplaceReason, simType, false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    public DataResult checkEsimSwitchEligibilioty(String msisdn, boolean withReAuth) {
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestEsimSwitchEligibility(
                msisdn, getCurrentProfile().getUsername(),
                signature.deviceUUID, signature.timestamp, signature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dr = parseProvider.parseEsimSwitchEligibilityResult(result.getResponse());

        if (dr.isAuthError()) {
            if (withReAuth) {
                dr = autoLoginNative(false);
                if (dr.succeeded()) {
                    return checkEsimSwitchEligibilioty(msisdn, false);
                }

            }
            triggerAuthenticator(dr);
        }
        return dr;
    }

    public DataResult initiateEsimSwitch(String msisdn, boolean withReAuth) {
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestEsimSwitchInitiate(
                msisdn, getCurrentProfile().getUsername(),
                signature.deviceUUID, signature.timestamp, signature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dr = parseProvider.parseEsimSwitchInitiateResult(result.getResponse());
        if (dr.isAuthError()) {
            if (withReAuth) {
                dr = autoLoginNative(false);
                if (dr.succeeded()) {
                    return initiateEsimSwitch(msisdn, false);
                }
            }
            triggerAuthenticator(dr);
        }
        return dr;
    }

    public DataResult getEsimSwitchKycData(String msisdn, boolean withReAuth) {
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestSimKycData(
                msisdn,"switch_to_esim", getCurrentProfile().getUsername(),
                signature.deviceUUID, signature.timestamp, signature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dr = parseProvider.parseSimKycDataResult(result.getResponse());
        if (dr.isAuthError()) {
            if (withReAuth) {
                dr = autoLoginNative(false);
                if (dr.succeeded()) {
                    return getEsimSwitchKycData(msisdn, false);
                }
            }
            triggerAuthenticator(dr);
        }
        return dr;
    }

    public DataResult submitPaymentSimChange(String msisdn, String reason, String paymentMethod, boolean withReAuth) {
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestEsimSwitchSubmitPayment(
                msisdn, paymentMethod, reason, getCurrentProfile().getUsername(),
                signature.deviceUUID, signature.timestamp, signature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dr = parseProvider.parseSubmitPaymentNative(result.getResponse());
        if (dr.isAuthError()) {
            if (withReAuth) {
                dr = autoLoginNative(false);
                if (dr.succeeded()) {
                    return submitPaymentSimChange(msisdn, reason, paymentMethod, false);
                }
            }
            triggerAuthenticator(dr);
        }
        return dr;
    }

    public DataResult submitSamsungPaySimChange(String msisdn, String reason, String samsungToken, boolean withReAuth) {
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestEsimSwitchSubmitSamsungPay(
                msisdn, reason, samsungToken, getCurrentProfile().getUsername(),
                signature.deviceUUID, signature.timestamp, signature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dr = parseProvider.parseEsimSwitchPaymentStatusNative(result.getResponse());
        if (dr.isAuthError()) {
            if (withReAuth) {
                dr = autoLoginNative(false);
                if (dr.succeeded()) {
                    return submitSamsungPaySimChange(msisdn, reason, samsungToken, false);
                }
            }
            triggerAuthenticator(dr);
        }
        return dr;
    }

    public DataResult getSimChangePaymentStatus(String msisdn, String reason, String transactionId, HashMap<String,String> params, String paymentMethod, boolean withReAuth) {
        DeviceSignature signature = new DeviceSignature().computeSignature();
        HashMap<String, String> paymentParams = params == null ? new HashMap<>() : params;
        Result result = webProvider.requestEsimSwitchPaymentStatus(
                msisdn, transactionId, paymentParams, paymentMethod, reason, getCurrentProfile().getUsername(),
                signature.deviceUUID, signature.timestamp, signature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dr = parseProvider.parseEsimSwitchPaymentStatusNative(result.getResponse());
        if (dr.isAuthError()) {
            if (withReAuth) {
                dr = autoLoginNative(false);
                if (dr.succeeded()) {
                    return getSimChangePaymentStatus(msisdn, reason, transactionId, params, paymentMethod, false);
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

    public DataResult submitSTS(String name, String operator, String currentLine, String newLine, String contactNumber) {
        final String otherToken = "STS_HMAC_SECRET_PLACEHOLDER";
        String token = Environment.hashMac("HmacSHA256", name + contactNumber, otherToken);

        Result result = webProvider.requestSubmitSTS(name, operator, currentLine, newLine, contactNumber, token);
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

    public DataResult notifySpin(final String spinId, final String wheelId, boolean withReAuth) {

        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestNotifySpinNative(spinId, wheelId, getCurrentProfile().getUsername(),
                signature.deviceUUID, signature.timestamp, signature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dr = parseProvider.parseResponseNative(result.getResponse());
        if (dr.isAuthError()) {
            if (withReAuth) {
                dr = autoLoginNative(false);
                if (dr.succeeded()) {
                    return notifySpin(spinId, wheelId, false);
                }
            }
            triggerAuthenticator(dr);
        }
        return dr;
    }

    public DataResult updateSpinToWinTelcoCampaignNative(final String screen, final String wheelId, boolean withReAuth) {

        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestSpinToWinTelcoCampaignUpdateNative(screen, wheelId, getCurrentProfile().getUsername(),
                signature.deviceUUID, signature.timestamp, signature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dr = parseProvider.parseAccountSummaryCampaignUpdateNative(result.getResponse());
        if (dr.isAuthError()) {
            if (withReAuth) {
                dr = autoLoginNative(false);
                if (dr.succeeded()) {
                    return updateSpinToWinTelcoCampaignNative(screen, wheelId, false);
                }
            }
            triggerAuthenticator(dr);
        }
        return dr;
    }

    public DataResult getSpinRewardsWins(final String msisdn, boolean withReAuth) {

        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestSpinRewardsNative(msisdn, getCurrentProfile().getUsername(),
                signature.deviceUUID, signature.timestamp, signature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dr = parseProvider.parseSpinRewardsWinsNative(result.getResponse());
        if (dr.isAuthError()) {
            if (withReAuth) {
                dr = autoLoginNative(false);
                if (dr.succeeded()) {
                    return getSpinRewardsWins(msisdn, false);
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

    public DataResult getFaqs(int categoryId, String searchText) {
        VivaProfile vp = getCurrentProfile();
        Result result = webProvider.requestFaqs(categoryId, searchText, vp.getLocaleLanguage());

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

    public DataResult updateServer(String id, String status, String userStatus, String isRead) {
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

        Result result = webProvider.requestUpdateServer( currentProfile.getUsername(), id, status, userStatus, isRead, deviceID, signature, time);
        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }
        return parseProvider.parseUpdateServerResult(result.getResponse());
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
        return parseProvider.parsePushNotificationAction(data);
    }

    public DataResult getDrawerMenuItems(final boolean tryUseCache) {
        return new DataResult(DataResult.DATACODE.OLDCODE);
    }

    // Methods
    public DataResult getDrawerMenuItems(String response, boolean forceLoadDrawerMenu) {
        VivaProfile vivaProfile = getCurrentProfile();
        String unescapedResponse = Environment.unescapeJSONString(response);
        DataResult dataResult = parseProvider.parseDrawerMenuItems(unescapedResponse);
        if(dataResult.getCode() == DataResult.DATACODE.SUCCESS) {
            if(dataResult.getData() != null && dataResult.getData() instanceof ParseProvider.DrawerMenuResult) {
                ParseProvider.DrawerMenuResult drawerMenuResult = (ParseProvider.DrawerMenuResult)dataResult.getData();
                vivaProfile.setHomeMenuItem(drawerMenuResult.homeMenuItem);
                vivaProfile.setNotificationsMenuItem(drawerMenuResult.notificationsMenuItem);
                vivaProfile.setSkiplinoMenuItem(drawerMenuResult.skiplinoMenuItem);
                vivaProfile.replaceDrawerMenuItems(drawerMenuResult.drawerMenuItems);
                vivaProfile.replaceFixedMenuItems(drawerMenuResult.fixedMenuItems);
                vivaProfile.setCustomerName(drawerMenuResult.customerName);
                vivaProfile.setNickname2(drawerMenuResult.nickName);
                vivaProfile.setUsername(drawerMenuResult.msisdn);
                vivaProfile.setProfileURL(drawerMenuResult.profileURL);
                vivaProfile.setEditProfileIcon(drawerMenuResult.profileEditIcon);
                vivaProfile.setLogoutIcon(drawerMenuResult.logoutIcon);
                vivaProfile.setLanguageIconAR(drawerMenuResult.languageIconAR);
                vivaProfile.setLanguageIconEN(drawerMenuResult.languageIconEN);
                vivaProfile.setSettingsIcon(drawerMenuResult.settingsIcon);
                vivaProfile.setSkiplinoURL(drawerMenuResult.skiplinoURL);
                vivaProfile.setStoreLocatorURL(drawerMenuResult.storeLocatorURL);
                vivaProfile.setAdmin(drawerMenuResult.isAdmin);
                vivaProfile.setHasPreferedEmail(drawerMenuResult.hasConfirmedEmail == 1);
                vivaProfile.setHasOneDeviceTrusted(drawerMenuResult.hasOneDeviceTrusted);

                vivaProfile.setAccountSummaryURL(drawerMenuResult.accountSummaryLink);
                vivaProfile.setHelpCenterURL(drawerMenuResult.helpCenterLink);
                vivaProfile.setInboxURL(drawerMenuResult.inboxLink);
                vivaProfile.setRoamingModeURL(drawerMenuResult.roamingLink);

                if(drawerMenuResult.aboutVivaUrl != null && drawerMenuResult.aboutVivaUrl.length() > 0)
                    vivaProfile.setAboutVivaUrl(drawerMenuResult.aboutVivaUrl);
                if(drawerMenuResult.termsAndConditionsUrl != null && drawerMenuResult.termsAndConditionsUrl.length() > 0)
                    vivaProfile.setTermsAndConditionsUrl(drawerMenuResult.termsAndConditionsUrl);
                if(drawerMenuResult.privacyPolicyUrl != null && drawerMenuResult.privacyPolicyUrl.length() > 0)
                    vivaProfile.setPrivacyPolicyUrl(drawerMenuResult.privacyPolicyUrl);

                if(forceLoadDrawerMenu || vivaProfile.doForeceReloadDrawerMenu() ) {
                    vivaProfile.setForceReloadDrawerMenu(false);
                    setPreference(PreferencesProvider.PreferenceType.FORCERELOADDRAWERMENU, 177);
                }

                if(saveProfile(vivaProfile)) {
                    cacheProvider.updateCache(CACHETYPE.DRAWERMENU.toString());
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            updateServerToken(null, 3);
                        }
                    });
                    thread.start();
                }
            }else{
                dataResult.setCode(DataResult.DATACODE.ERROR);
            }
        }

        return dataResult;
    }

    public DrawerMenuItem getDrawerMenuItem(String id) {
        return getCurrentProfile().getDrawerMenuItem(id);
    }

    public DrawerMenuItem getDrawerMenuItemByUrl(String url) {
        if(url == null)
            return new DrawerMenuItem("", "");

        return getCurrentProfile().getDrawerMenuItemByUrl(url);
    }

    public DataResult validateMSISDN(String username, String cpr, APICALLTYPE type) {
        DataResult dataResult = new DataResult(DataResult.DATACODE.ERROR);

        String flag = "register";
        if(type == APICALLTYPE.FORGOTPASSWORD)
            flag = "forgot";
        Result result = webProvider.requestValidationOfMSISDN(username, cpr, flag);
        if (result.getCode() == Result.CODE.SUCCESS) {
            dataResult = parseProvider.parseValidateMSISDN(result.getResponse());

        }else{
            dataResult.setCode(translateWebCode(result.getCode()));
        }

        return dataResult;
    }

    public DataResult setPassword(Context context, String username, String otp, String password) {
        DataResult dataResult = new DataResult(DataResult.DATACODE.ERROR);

        Result result = webProvider.requestSetPassword(username, otp, password);
        if (result.getCode() == Result.CODE.SUCCESS) {
            dataResult = parseProvider.parseSetPasswordResult(result.getResponse());
            if(dataResult.getCode() == DataResult.DATACODE.SUCCESS)
                saveProfile(username, password, true);
        }else{
            dataResult.setCode(translateWebCode(result.getCode()));
        }

        return dataResult;
    }

    public DataResult resetPassword(Context context, String username, String otp, String password) {
        DataResult dataResult = new DataResult(DataResult.DATACODE.ERROR);

        Result result = webProvider.requestSetPassword(username, otp, password);
        if (result.getCode() == Result.CODE.SUCCESS) {
            dataResult = parseProvider.parseSetPasswordResult(result.getResponse());
            if(dataResult.getCode() == DataResult.DATACODE.SUCCESS) {
                String profileUsername = getCurrentProfile().getUsername();
                if(profileUsername.compareToIgnoreCase(username) == 0)
                    saveProfile(username, password, true);
            }
        }else{
            dataResult.setCode(translateWebCode(result.getCode()));
        }

        return dataResult;
    }

    public void queueEstablishTrustCall(final String phpSessionID, final String username, final String otp, final String deviceName, final int deviceType, IEstablishTrust listener) {
        funnelTrust.addWorker(new Worker(() -> {
            DataResult dataResult = establishTrust(phpSessionID, username, otp, deviceName, deviceType);
            if(listener != null)
                listener.onCompleted(dataResult);

            return null;
        }));
    }

    private DataResult establishTrust(final String phpSessionID, final String username, final String otp, final String deviceName, final int deviceType) {
        return new DataResult(DataResult.DATACODE.OLDCODE);
    }

    public DataResult stcValidateMSISDN(APICALLTYPE type, final String cpr, final String token) {
        DataResult dataResult = new DataResult(DataResult.DATACODE.ERROR);

        String flag = "register";
        if(type == APICALLTYPE.FORGOTPASSWORD)
            flag = "forgot";

        Result result = webProvider.stcRequestValidateMSISDN(flag, cpr, token, null);
        if (result.getCode() == Result.CODE.SUCCESS) {
            dataResult = parseProvider.stcParseValidateMSISDN(result.getResponse());

        }else{
            dataResult.setCode(translateWebCode(result.getCode()));
        }

        return dataResult;
    }

    public DataResult stcResetPassword(final String password, final String msisdn, final String token) {
        DataResult dataResult = new DataResult(DataResult.DATACODE.ERROR);

        Result result = webProvider.stcRequestSetPassword(password, msisdn, null, null, token);
        if (result.getCode() == Result.CODE.SUCCESS) {
            dataResult = parseProvider.stcParseSetPasswordResult(result.getResponse());
            if(dataResult.getCode() == DataResult.DATACODE.SUCCESS) {
                getCurrentProfile().getUsername().compareToIgnoreCase(msisdn);
            }
        }else{
            dataResult.setCode(translateWebCode(result.getCode()));
        }

        return dataResult;
    }

    public VivaProfile getCurrentProfile() {

        if(vivaProfile == null) {
            String preference = (String)getPreferenceProvider().getPreference(PreferencesProvider.PreferenceType.VIVAPROFILE);
            try {
                vivaProfile = new VivaProfile(preference);

                // Get about text
                String aboutText = fileProvider.fetchFromFileInternal(Environment.getCurrentContext().getApplicationContext(), CACHETYPE.ABOUT.toString());
                if(aboutText != null && aboutText.length() > 0) {
                    long lastModified = fileProvider.getInternalFileModifiedDate(Environment.getCurrentContext().getApplicationContext(), CACHETYPE.ABOUT.toString());
                    cacheProvider.updateCache(CACHETYPE.ABOUT.toString(), lastModified);
                    vivaProfile.setAboutScreenText(aboutText);
                }

                // Get banner
                String bannersStr = fileProvider.fetchFromFileInternal(Environment.getCurrentContext().getApplicationContext(), CACHETYPE.BANNERS.toString());
                if(bannersStr != null && bannersStr.length() > 0) {
                    long lastModified = fileProvider.getInternalFileModifiedDate(Environment.getCurrentContext().getApplicationContext(), CACHETYPE.BANNERS.toString());
                    cacheProvider.updateCache(CACHETYPE.BANNERS.toString(), lastModified);

                    DataResult resultMenu = parseProvider.parseBanners(bannersStr);
                    if(resultMenu.getCode() == DataResult.DATACODE.SUCCESS && resultMenu.getData() != null && resultMenu.getData() instanceof ArrayList<?>) {
                        ArrayList imagesURL = (ArrayList) resultMenu.getData();
                        vivaProfile.setBanners(imagesURL);
                    }
                }

                Integer version = (Integer)getPreference(PreferencesProvider.PreferenceType.FORCERELOADDRAWERMENU);
                boolean forceLoadDrawerMenu = version < 177;
                vivaProfile.setForceReloadDrawerMenu(forceLoadDrawerMenu);
            } catch (Exception e) {
                if(vivaProfile == null)
                    vivaProfile = new VivaProfile();
            }
        }

        return vivaProfile;
    }

    public VivaProfile getFreshCurrentProfile() {
        VivaProfile vivaProfile = null;

        String preference = (String)getPreferenceProvider().getPreference(PreferencesProvider.PreferenceType.VIVAPROFILE);
        try {
            vivaProfile = new VivaProfile(preference);
        } catch (Exception e) {
            vivaProfile = new VivaProfile();
        }

        return vivaProfile;
    }


    public SecurityPrompts stcGetSecurityPrompts(String username) {
        SecurityPrompts biometricSettings = null;
        String preference = (String)getPreference(PreferencesProvider.PreferenceType.SECURITYPROMPTS);
        if(preference != null) {
            try {
                biometricSettings = SecurityPrompts.createSecurityPrompts(preference, username);

            } catch (Exception e) {
                biometricSettings = null;
            }
        }

        return biometricSettings;
    }

    public SecurityPrompts.STATE stcGetBiometricSetting() {
        SecurityPrompts.STATE state = SecurityPrompts.STATE.UNDEFINED;
        String preference = (String)getPreference(PreferencesProvider.PreferenceType.SECURITYPROMPTS);
        if(preference != null) {
            try {
                state = SecurityPrompts.getBiometricState(preference);

            } catch (Exception e) {
                state = SecurityPrompts.STATE.UNDEFINED;
            }
        }

        return state;
    }

    public boolean shouldDisplayNotTrustedPrompt() {
        String preference = (String)getPreference(PreferencesProvider.PreferenceType.NOTTRUSTEDDEVICEPROMPT);
        if(preference == null)
            return true;

        // Get msisdn
        try {
            JSONObject jObj = new JSONObject(preference);
            String msisdn = jObj.getString("msisdn");
            if(msisdn.compareToIgnoreCase(getCurrentProfile().getUsername()) == 0) {
                int val = jObj.getInt("flag");
                if(val == 1)
                    return false;
            }
        } catch (Exception e) {
        }

        return true;
    }

    public void setNottrustedPromptDisplayed() {

        try {
            JSONObject jObj = new JSONObject();
            jObj.put("msisdn", getCurrentProfile().getUsername());
            jObj.put("flag", 1);

            String str = jObj.toString();
            setPreference(PreferencesProvider.PreferenceType.NOTTRUSTEDDEVICEPROMPT, str);
        } catch (Exception e) {
        }
    }

    public boolean saveProfile(VivaProfile vivaProfile) {
        this.vivaProfile = vivaProfile;
        boolean status = false;

        try {
            String value = vivaProfile.toJSONObject().toString();
            getPreferenceProvider().setPreference(PreferencesProvider.PreferenceType.VIVAPROFILE, value);
            status = true;
        } catch (Exception e) {
        }

        return status;
    }

    private void resetProfile(boolean cleanInstance) {
        VivaProfile vivaProfile = null;
        if(this.vivaProfile != null) {
            vivaProfile = this.vivaProfile.clone();
            vivaProfile.reset();
        }

        if(this.vivaProfile != null)
            this.vivaProfile.reset();
        if(cleanInstance) {
            try {
                String value = "";
                if(vivaProfile != null)
                    value = vivaProfile.toJSONObject().toString();

                getPreferenceProvider().setPreference(PreferencesProvider.PreferenceType.VIVAPROFILE, value);
                getPreferenceProvider().setPreference(PreferencesProvider.PreferenceType.GHO, null);
                getPreferenceProvider().setPreference(PreferencesProvider.PreferenceType.FCMLASTPUSHTIME, 0L);
                getPreferenceProvider().setPreference(PreferencesProvider.PreferenceType.FCMTOKEN, null);

                getPreferenceProvider().setPreference(PreferencesProvider.PreferenceType.ISDEVICETRUSTED, 0);

                // reset My Bill Nudge
                getPreferenceProvider().setPreference(PreferencesProvider.PreferenceType.MY_BILL_NUDGE_LAST_SEEN_MS, 0L);

                Environment.deleteInstanceId();
            } catch (Exception e) {
            }
        }

        this.vivaProfile = null;
    }

    public void saveProfile(String username, String password, boolean savePassword) {
        VivaProfile vivaProfile = getCurrentProfile();
        vivaProfile.setNormalLogin();
        if(!username.contains("@"))
            vivaProfile.setUsername(username);

        if(savePassword) {
            if(password != null)
                vivaProfile.setPassword(password);
            else {
                String existingPassword = (String)getPreference(PreferencesProvider.PreferenceType.GHO);
                vivaProfile.setPassword(existingPassword);
            }

        }else
            vivaProfile.setPassword(null);
        if(password != null)
            setPreference(PreferencesProvider.PreferenceType.GHO, password);

        if(saveProfile(vivaProfile)) {
            Thread thread = new Thread(() -> {
                updateServerToken(null, 1);
            });
            thread.start();
        }
    }

    public VivaProfile getCurrentProfileFull() {
        VivaProfile vivaProfile = getCurrentProfile().clone();

        String existingPassword = (String)getPreference(PreferencesProvider.PreferenceType.GHO);
        vivaProfile.setPassword(existingPassword);

        return vivaProfile;
    }

    public void updateProfilePassword(String updatedPassword) {
        VivaProfile vivaProfile = getCurrentProfile();
        vivaProfile.setNormalLogin();

        if(vivaProfile.isPasswordSaved())
            vivaProfile.setPassword(updatedPassword);

        setPreference(PreferencesProvider.PreferenceType.GHO, updatedPassword);
        if(saveProfile(vivaProfile)) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    updateServerToken(null, 3);
                }
            });
            thread.start();
        }
    }

    public void saveGuestProfile(String guestID) {
        VivaProfile vivaProfile = getCurrentProfile();
        vivaProfile.setGuestLogin(true, guestID);
        if(saveProfile(vivaProfile)) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    updateServerToken(null, 3);
                }
            });
            thread.start();
        }
    }

    public void saveProfileLegacy(String username, String password, String localeLanguage) {
        VivaProfile vivaProfile = getCurrentProfile();
        vivaProfile.setUsername(username);
        vivaProfile.setPassword(password);
        vivaProfile.setLocaleLanguage(localeLanguage);

        if(saveProfile(vivaProfile)) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    updateServerToken(null, 3);
                }
            });
            thread.start();
        }
    }

    public boolean doDisplayOnBoardingRoaming() {

        synchronized (lockObjectRoaming) {
            if(onBoardingRoaming == -1)
                onBoardingRoaming = (int)getPreference(PreferencesProvider.PreferenceType.ONBOARDING_ROAMING);

            return onBoardingRoaming < 1;
        }
    }

    public void setOnBoardingRoaming() {

        synchronized (lockObjectRoaming) {
            setPreference(PreferencesProvider.PreferenceType.ONBOARDING_ROAMING, 1);
            onBoardingRoaming = 1;
        }
    }

    public boolean isRoamingMode() {

        synchronized (lockObjectRoaming) {
            if(roamingMode == -1)
                roamingMode = (int)getPreference(PreferencesProvider.PreferenceType.ROAMINGMODE);

            return roamingMode == 1;
        }
    }

    public void setRoamingMode(final int roamingMode) {

        synchronized (lockObjectRoaming) {
            setPreference(PreferencesProvider.PreferenceType.ROAMINGMODE, roamingMode);
            this.roamingMode = roamingMode;
        }
    }

    private void saveMenuNative(ParseProvider.DrawerMenuResult drawerMenuResult, boolean forceLoadDrawerMenu) {
        VivaProfile vivaProfile = getCurrentProfile();
        vivaProfile.setHomeMenuItem(drawerMenuResult.homeMenuItem);
        vivaProfile.setNotificationsMenuItem(drawerMenuResult.notificationsMenuItem);
        vivaProfile.setSkiplinoMenuItem(drawerMenuResult.skiplinoMenuItem);
        vivaProfile.replaceDrawerMenuItems(drawerMenuResult.drawerMenuItems);
        vivaProfile.replaceFixedMenuItems(drawerMenuResult.fixedMenuItems);
        vivaProfile.setCustomerName(drawerMenuResult.customerName);
        vivaProfile.setNickname2(drawerMenuResult.nickName);
        vivaProfile.setUsername(drawerMenuResult.msisdn);
        vivaProfile.setProfileURL(drawerMenuResult.profileURL);
        vivaProfile.setEditProfileIcon(drawerMenuResult.profileEditIcon);
        vivaProfile.setLogoutIcon(drawerMenuResult.logoutIcon);
        vivaProfile.setLanguageIconAR(drawerMenuResult.languageIconAR);
        vivaProfile.setLanguageIconEN(drawerMenuResult.languageIconEN);
        vivaProfile.setSettingsIcon(drawerMenuResult.settingsIcon);
        vivaProfile.setSkiplinoURL(drawerMenuResult.skiplinoURL);
        vivaProfile.setStoreLocatorURL(drawerMenuResult.storeLocatorURL);
        vivaProfile.setAdmin(drawerMenuResult.isAdmin);
        vivaProfile.setHasPreferedEmail(drawerMenuResult.hasConfirmedEmail == 1);
        vivaProfile.setHasOneDeviceTrusted(drawerMenuResult.hasOneDeviceTrusted);

        vivaProfile.setAccountSummaryURL(drawerMenuResult.accountSummaryLink);
        vivaProfile.setHelpCenterURL(drawerMenuResult.helpCenterLink);
        vivaProfile.setInboxURL(drawerMenuResult.inboxLink);
        vivaProfile.setRoamingModeURL(drawerMenuResult.roamingLink);

        if(drawerMenuResult.aboutVivaUrl != null && drawerMenuResult.aboutVivaUrl.length() > 0)
            vivaProfile.setAboutVivaUrl(drawerMenuResult.aboutVivaUrl);
        if(drawerMenuResult.termsAndConditionsUrl != null && drawerMenuResult.termsAndConditionsUrl.length() > 0)
            vivaProfile.setTermsAndConditionsUrl(drawerMenuResult.termsAndConditionsUrl);
        if(drawerMenuResult.privacyPolicyUrl != null && drawerMenuResult.privacyPolicyUrl.length() > 0)
            vivaProfile.setPrivacyPolicyUrl(drawerMenuResult.privacyPolicyUrl);

        if(forceLoadDrawerMenu || vivaProfile.doForeceReloadDrawerMenu() ) {
            vivaProfile.setForceReloadDrawerMenu(false);
            setPreference(PreferencesProvider.PreferenceType.FORCERELOADDRAWERMENU, 177);
        }

        if(saveProfile(vivaProfile)) {
            cacheProvider.updateCache(CACHETYPE.DRAWERMENU.toString());
            Thread thread = new Thread( () -> {
                updateServerToken(null ,3);
            });
            thread.start();
        }
    }

    // Session
    public boolean isSessionTrusted() {
        synchronized (lockObjectSession) {
            int val = (int)getPreference(PreferencesProvider.PreferenceType.ISDEVICETRUSTED);
            return val == 1;
        }
    }

    private void setSessionTrusted(String key, long deviceID) {
        synchronized (lockObjectSession) {
            setPreference(PreferencesProvider.PreferenceType.ISDEVICETRUSTED, 1);
        }
        setPreference(PreferencesProvider.PreferenceType.TRUSTEDKEY, key);
        setPreference(PreferencesProvider.PreferenceType.TRUSTEDDEVICEID, deviceID);
    }

    private void setSessionUntrusted() {
        synchronized (lockObjectSession) {
            setPreference(PreferencesProvider.PreferenceType.ISDEVICETRUSTED, 0);
        }
    }

    private void setSessionTrustState(boolean trustState) {
        synchronized (lockObjectSession) {
            int val = trustState ? 1 : 0;
            setPreference(PreferencesProvider.PreferenceType.ISDEVICETRUSTED, val);
        }
    }

    // Preferences
    private PreferencesProvider getPreferenceProvider() {
        if(preferenceProvider == null)
            preferenceProvider = new PreferencesProvider();

        return preferenceProvider;
    }

    public Object getPreference(PreferencesProvider.PreferenceType type) {
        return getPreferenceProvider().getPreference(type);
    }

    public enum APICALLTYPE {
        FORGOTPASSWORD,
        REGISTER
    }

    public enum SERVICETYPE {
        NA,
        POSTPAID,
        PREPAID
    }

    public interface ILogout {
        void onLoggedOut();
    }

    public interface IEstablishTrust {
        void onCompleted(DataResult dataResult);
    }

    public interface IContactsRetriever {
        void onContactsBatchReady(ArrayList<Contact> batch);

        void onError(int errorCode);

        void onCompleted();
    }

    public interface IBitmapFetcher {
        void onBitmapReady(Bitmap bitmap);
    }

    public void setPreference(PreferencesProvider.PreferenceType key, Object value) {
        getPreferenceProvider().setPreference(key, value);
    }

    public void enableNotificationPreference(String label) {
        // Notification preferences are stored as 1 for enabled and 0 for disabled.
        getPreferenceProvider().setNotificationPreference(label, 1);
    }

    public void disableNotificationPreference(String label) {
        getPreferenceProvider().setNotificationPreference(label, 0);
    }

    private int getNotificationPreference(String label) {
        return getPreferenceProvider().getNotificationPreference(label);
    }

    public void setOnBoardingAppDisplayed() {
        getPreferenceProvider().setPreference(PreferencesProvider.PreferenceType.ONBOARDINGAPP, 1);
    }

    public void setOnBoardingAddonDisplayed() {
        // Showing the add-on onboarding also counts as having shown the app onboarding.
        getPreferenceProvider().setPreference(PreferencesProvider.PreferenceType.ONBOARDINGADDON, 1);
        getPreferenceProvider().setPreference(PreferencesProvider.PreferenceType.ONBOARDINGAPP, 1);
    }


    // region ImageCacheProvider

    public Bitmap getImageFromResources(Resources res, int resourceID, Size size) {
        if (getImageProvider() != null)
            return getImageProvider().getMemCacheResourceImage(res, resourceID, size);

        return null;
    }

    public Bitmap getImageFromMemory(String uri, Size size, ImageCacheProvider.IMAGETYPE imagetype) {
        String fileName = fileProvider.getFileName(uri);
        if (getImageProvider() != null)
            return getImageProvider().getMemCacheImage(fileName, size, imagetype.ordinal());

        return null;
    }

    public Bitmap getImageFromMemory(String id, String uri, Size size, ImageCacheProvider.IMAGETYPE imagetype) {
        String fileName = id + "_" + fileProvider.getFileName(uri);
        if (getImageProvider() != null)
            return getImageProvider().getMemCacheImage(fileName, size, imagetype.ordinal());

        return null;
    }

    public Bitmap getImageFromMemoryByFilename(String fileName, Size size, ImageCacheProvider.IMAGETYPE imagetype) {
        if (getImageProvider() != null)
            return getImageProvider().getMemCacheImage(fileName, size, imagetype.ordinal());

        return null;
    }

    public String getImagePath(byte[] bytes, String uri, ImageCacheProvider.CacheTime cacheTime) {
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
            // Any failure while writing, including an exception from the provider call, yields
            // null.
            return imageCacheProvider.writeFileImage(Environment.getCurrentContext(), bytes, inputStream, uri, cacheTime);
        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * Lookup order is memory, then disk cache, then a download on the calling thread, so this may
     * block.
     */
    public Bitmap getImage(String id, String uri, Size size, boolean fallbackToDefault, ImageCacheProvider.IMAGETYPE imagetype) {
        Bitmap bitmap = getImageFromMemoryByFilename(uri, size, imagetype);
        boolean downloadImage = false;

        if (bitmap == null) {

            bitmap = fetchImageFromCache(uri, size, fallbackToDefault, imagetype);

            // not found in cache, see if we have to download
            if (bitmap == null) // still null
                downloadImage = true;
        } else // image already cached in memory
            return bitmap;

        if (downloadImage)
            return downloadImageFromWeb(uri, id, size, fallbackToDefault, imagetype);

        return bitmap;
    }

    /**
     * Unlike the URL overloads, this always calls back, with null when the cache has no image.
     */
    public void getImageFromFilePath(final String path, final Size size, final boolean doUpscaleIfNeeded, final ImageCacheProvider.IMAGETYPE imgType, final IBitmapFetcher iFetcher) {
        funnelCachedImages.addWorker(new Worker(new Worker.IThreadFunction() {
            @Override
            public Object doWork() {
                Bitmap bitmap = fetchImageFromCache(path, size, doUpscaleIfNeeded, imgType);
                if (iFetcher != null)
                    iFetcher.onBitmapReady(bitmap);

                return null;
            }
        }));
    }

    /**
     * This is the same lookup order as the overload above, keyed by the file name taken from the
     * URI. A miss may download on the calling thread.
     */
    public Bitmap getImage(String uri, Size size, boolean doUpscaleIfNeeded, ImageCacheProvider.IMAGETYPE imgType) {
        String fileName = fileProvider.getFileName(uri);
        Bitmap bitmap = getImageFromMemoryByFilename(fileName, size, imgType);
        boolean downloadImage = false;

        if (bitmap == null) {

            bitmap = fetchImageFromCache(fileName, size, doUpscaleIfNeeded, imgType);

            // not found in cache, see if we have to download
            if (bitmap == null) // still null
                downloadImage = true;
        } else // image already cached in memory
            return bitmap;

        if (downloadImage)
            return downloadImageFromWeb(fileName, uri, size, doUpscaleIfNeeded, imgType);

        return bitmap;
    }

    /**
     * A null URL queues nothing, so no callback ever comes. A cache miss goes to the priority web
     * queue. If the download gives no bitmap, the fetcher is never called.
     */
    public void getImage(final String imageURL, final Size size, final boolean doUpscaleIfNeeded, final ImageCacheProvider.IMAGETYPE imgType, final IBitmapFetcher iFetcher) {

        if (imageURL != null) {
            funnelCachedImages.addWorker(new Worker(new Worker.IThreadFunction() {
                @Override
                public Object doWork() {
                    String fileName = fileProvider.getFileName(imageURL);
                    Bitmap bitmap = fetchImageFromCache(fileName, size, doUpscaleIfNeeded, imgType);
                    if (bitmap == null) {
                        getImageFromWeb(fileName, imageURL, size, doUpscaleIfNeeded, imgType, true, iFetcher);
                    } else {
                        if (iFetcher != null)
                            iFetcher.onBitmapReady(bitmap);
                    }

                    return null;
                }
            }));
        }
    }

    /**
     * The cache key is prefixed with the id, so the same URL under two ids is cached twice. For
     * example, id "42" and file name "a.png" give "42_a.png". Misses are downloaded without
     * priority.
     */
    public void getImage(final String id, final String imageURL, final Size size, final boolean doUpscaleIfNeeded, final ImageCacheProvider.IMAGETYPE imgType, final IBitmapFetcher iFetcher) {

        if (imageURL != null) {
            funnelCachedImages.addWorker(new Worker(new Worker.IThreadFunction() {
                @Override
                public Object doWork() {
                    String key = id + "_" + fileProvider.getFileName(imageURL);
                    Bitmap bitmap = fetchImageFromCache(key, size, doUpscaleIfNeeded, imgType);
                    if (bitmap == null) {
                        getImageFromWeb(key, imageURL, size, doUpscaleIfNeeded, imgType, false, iFetcher);
                    } else {
                        if (iFetcher != null)
                            iFetcher.onBitmapReady(bitmap);
                    }

                    return null;
                }
            }));
        }
    }

    public ImageCacheProvider.IMAGECOMPARE isSameImage(Bitmap bitmap1, Bitmap bitmap2) {

        if (getImageProvider() != null)
            return getImageProvider().isSameImage(bitmap1, bitmap2);

        return ImageCacheProvider.IMAGECOMPARE.NA;
    }

    /**
     * The provider is created lazily, once a current context exists. Until then every image lookup
     * returns null and comparisons return NA.
     */
    private ImageCacheProvider getImageProvider() {
        if (imageCacheProvider == null && Environment.getCurrentContext() != null)
            imageCacheProvider = new ImageCacheProvider(Environment.getCurrentContext());

        return imageCacheProvider;
    }

    /**
     * Disk lookups always use CacheTime.TM and the current screen density.
     */
    private Bitmap fetchImageFromCache(String fullImagePath, Size size, boolean fallbackToDefault, ImageCacheProvider.IMAGETYPE imagetype) {
        // lookup cache for a hit
        if (getImageProvider() != null)
            return getImageProvider().getCachedImage(Environment.getCurrentContext(), fullImagePath, ImageCacheProvider.CacheTime.TM, size, Environment.getScreenDensityDPI(), fallbackToDefault, imagetype.ordinal());

        return null;
    }

    private void getImageFromWeb(final String fileName, final String uri, final Size size, final boolean doUpscaleIfNeeded, final ImageCacheProvider.IMAGETYPE imagetype, final boolean priority, final IBitmapFetcher iFetcher) {
        if (priority) {

            funnelWebImages.addPriorityWorker(new Worker(() -> {
                Bitmap bitmap = downloadImageFromWeb(fileName, uri, size, doUpscaleIfNeeded, imagetype);
                if (iFetcher != null && bitmap != null) {
                    iFetcher.onBitmapReady(bitmap);
                }

                return null;
            }));
        } else
            funnelWebImages.addWorker(new Worker(() -> {
                Bitmap bitmap = downloadImageFromWeb(fileName, uri, size, doUpscaleIfNeeded, imagetype);
                if (iFetcher != null && bitmap != null) {
                    iFetcher.onBitmapReady(bitmap);
                }
                return null;
            }));
    }

    /**
     * The memory cache is checked again because another queued worker may have fetched the same
     * image since this request was queued. That avoids a second download.
     */
    private Bitmap downloadImageFromWeb(String uri, String fileName, Size size, boolean doUpscaleIfNeeded, ImageCacheProvider.IMAGETYPE imagetype) {

        Bitmap bitmap = getImageFromMemory(fileName, size, imagetype);
        if (bitmap == null) {
            if (getImageProvider() != null) {
                return getImageProvider().downloadImage(fileName, uri, size, doUpscaleIfNeeded, imagetype);
            }
        } else // it was downloaded in this cycle
            return bitmap;

        return bitmap;
    }

    // endregion

    // region Authenticator

    public void addSmsReceiver(Object ownerObj, ISmsMessageReceiver listener) {
        synchronized (lockObjectSms) {

            // Each owner holds at most one receiver; registering again replaces the earlier one.
            listenersSms.remove(ownerObj);
            listenersSms.put(ownerObj, listener);
        }
    }

    public void removeSmsReceiver(Object ownerObj) {
        synchronized (lockObjectSms) {
            listenersSms.remove(ownerObj);
        }
    }

    public void triggerSmsReceiver(String smsMessage) {
        synchronized (lockObjectSms) {
            // The lock is re-entrant, so a receiver that adds or removes receivers from inside its
            // callback changes the map during this loop. The iterator then throws outside the try.
            // A throwing receiver is otherwise skipped, so the rest still get the message.
            for (java.util.Map.Entry<Object, ISmsMessageReceiver> listener : listenersSms.entrySet()) {

                try {
                    listener.getValue().onSmsReceived(smsMessage);
                } catch (Exception ex) {
                }
            }
        }
    }

    public void triggerSmsReceiverTimeout() {
        synchronized (lockObjectSms) {
            for (java.util.Map.Entry<Object, ISmsMessageReceiver> listener : listenersSms.entrySet()) {

                try {
                    listener.getValue().onSmsTimeout();
                } catch (Exception ex) {
                }
            }
        }
    }

    public void addAuthenticator(Object ownerObj, IAuthenticator listener) {
        synchronized (lockObjectAuthenticator) {
            // Each owner holds at most one authenticator; registering again replaces the earlier
            // one.
            listenersAuthenticators.remove(ownerObj);
            listenersAuthenticators.put(ownerObj, listener);
        }
    }

    public void removeAuthenticator(Object ownerObj) {
        synchronized (lockObjectAuthenticator) {
            listenersAuthenticators.remove(ownerObj);
        }
    }

    /**
     * CRM and update errors never ask for a login. For an API error the error body is forwarded,
     * otherwise null. The result's data is cleared before any listener runs.
     */
    public void triggerAuthenticator(DataResult dataResult) {
        if (!dataResult.isCRMError() && !dataResult.isUpdateError()) {
            String data = null;
            if (dataResult.failedWithApiError() && dataResult.getApiError() != null)
                data = dataResult.getApiError().errorBody;

            dataResult.setData(null);
            triggerAuthenticator(data);
        }
    }

    /**
     * This is one-shot. Every registered authenticator is told once, then all are dropped, so an
     * owner must call addAuthenticator again to hear the next login request. The same rule as the
     * SMS loop applies: callbacks must not register or remove authenticators.
     */
    public void triggerAuthenticator(String data) {
        synchronized (lockObjectAuthenticator) {
            for (java.util.Map.Entry<Object, IAuthenticator> listener : listenersAuthenticators.entrySet()) {

                try {
                    listener.getValue().onLoginNeeded(data);
                } catch (Exception ex) {
                }
            }
            listenersAuthenticators.clear();
        }
    }

    // endregion

    // region ApplicationStateProvider

    public ApplicationStateProvider.APPSTATE getAppState() {
        return appStateProvider.getAppState();
    }

    public void updateActivityState(android.app.Activity activity, ApplicationStateProvider.ACTIVITYSTATE state) {
        appStateProvider.updateActivity(activity, state);
    }

    public android.app.Activity getCurrentActivity() {
        return appStateProvider.getActiveActivity();
    }

    public android.app.Activity getTopActivity() {
        return appStateProvider.getTopActivity();
    }

    public android.app.Activity getActivity(String className) {
        return appStateProvider.getActivity(className);
    }

    public void setAllActivitiesToRefreshOnResume() {
        appStateProvider.setRefreshOnStackedActivities();
    }

    public void setAppUnlocked() {
        lastUnlockTimeMS = new Date().getTime();
    }

    public void setLockedWithView() {
        lockedWithView = true;
    }

    public void setUnLockedWithView() {
        lockedWithView = false;
    }

    public boolean isLockedWithView() {
        return lockedWithView;
    }

    /**
     * lastUnlockTimeMS starts at 0, so this is true until setAppUnlocked is first called. After an
     * unlock, a check 800 ms later gives false and one 1,500 ms later gives true.
     */
    public boolean shouldLockApp() {

        // only lock if last unlock was more than a second ago
        long timeToUnlock = new Date().getTime() - lastUnlockTimeMS;
        return (timeToUnlock > 1000L);
    }


    // endregion

    // region DrawerMenuProvider
    public void invalidateCachedData() {
        invalidateInboxCache();
        invalidateDrawerMenuItems();
        invalidateBanners();
        invalidateNotificationPreferences();
    }

    public void invalidateDrawerMenuItems() {
        cacheProvider.invalidateCache(CACHETYPE.DRAWERMENU.toString());
    }

    public void validateDrawerMenuItems() {
        cacheProvider.updateCache(CACHETYPE.DRAWERMENU.toString());
    }

    public void invalidateAboutText() {
        // The stored text is emptied before the cache is marked invalid. This needs a current
        // context.
        fileProvider.writeToFileInternal(Environment.getCurrentContext().getApplicationContext(), "", CACHETYPE.ABOUT.toString());
        cacheProvider.invalidateCache(CACHETYPE.ABOUT.toString());
    }

    public void invalidateNotificationPreferences() {
        cacheProvider.invalidateCache(CACHETYPE.NOTIFICATIONPREFERENCES.toString());
    }

    public void invalidateBanners() {
        // The stored banners are emptied before the cache is marked invalid. This needs a current
        // context.
        fileProvider.writeToFileInternal(Environment.getCurrentContext().getApplicationContext(), "", CACHETYPE.BANNERS.toString());
        cacheProvider.invalidateCache(CACHETYPE.BANNERS.toString());
    }

    public Cache.CACHESTATE getDrawerMenuIemsCacheState() {
        return cacheProvider.getCacheState(CACHETYPE.DRAWERMENU.toString());
    }

    public Cache.CACHESTATE getAboutDescriptionCacheState() {
        return cacheProvider.getCacheState(CACHETYPE.ABOUT.toString());
    }

    public Cache.CACHESTATE getNotificationPreferencesCacheState() {
        return cacheProvider.getCacheState(CACHETYPE.NOTIFICATIONPREFERENCES.toString());
    }

    public Cache.CACHESTATE getBannersCacheState() {
        return cacheProvider.getCacheState(CACHETYPE.BANNERS.toString());
    }

    /**
     * This is a check-and-set under one lock, so only one caller per name gets false in a session.
     * Every later call gets true until the map is cleared.
     */
    public boolean isReportedAdjustEventBySession(String name) {
        synchronized (lockObjectAdjustEvents) {
            if (mapAdjustOneTimeEvents.containsKey(name) && mapAdjustOneTimeEvents.get(name) != null && mapAdjustOneTimeEvents.get(name)) {
                return true;
            }

            mapAdjustOneTimeEvents.remove(name);
            mapAdjustOneTimeEvents.put(name, true);
        }
        return false;
    }

    private void clearAdjustEventsBySession() {
        synchronized (lockObjectAdjustEvents) {
            mapAdjustOneTimeEvents.clear();
        }
    }


    // endregion

    // region device uuid

    public String getLocalDeviceUUID() {
        // This returns null until an ID has been stored; the fetch runs in the background and a
        // later call sees it. Each call made before the first fetch finishes starts another
        // thread.
        String deviceUUID = (String) getPreference(PreferencesProvider.PreferenceType.DEVICEUUID);
        if (deviceUUID == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String id = Environment.getFCMInstanceIDSync();
                    setPreference(PreferencesProvider.PreferenceType.DEVICEUUID, id);
                }
            }).start();
        }

        return deviceUUID;
    }

    /**
     * This blocks the calling thread until an ID is obtained, then stores it so later calls return
     * at once.
     */
    private String getDeviceUUID() {
        String deviceUUID = (String) getPreference(PreferencesProvider.PreferenceType.DEVICEUUID);
        if (deviceUUID == null) {
            deviceUUID = Environment.getFCMInstanceIDSync();
            setPreference(PreferencesProvider.PreferenceType.DEVICEUUID, deviceUUID);
        }
        return deviceUUID;
    }

    // endregion

    private void sleepFor(int seconds) {
        try {
            Thread.sleep(seconds);
        } catch (Exception ex) {
        }
    }

    /**
     * Every code other than these three, null included, maps to ERROR.
     */
    private DataResult.DATACODE translateWebCode(Result.CODE webCode) {

        DataResult.DATACODE code = DataResult.DATACODE.ERROR;
        if (webCode == Result.CODE.AUTHERROR) {
            code = DataResult.DATACODE.AUTHERROR;
        } else if (webCode == Result.CODE.NODATANETWORK) {
            code = DataResult.DATACODE.NODATANETWORK;
        } else if (webCode == Result.CODE.SESSIONEXPIRED)
            code = DataResult.DATACODE.SESSIONEXPIRED;
        return code;
    }

    // region Tracer

    public void writeTrace(final String msg) {
        funnelTrace.addWorker(new Worker(new Worker.IThreadFunction() {
            @Override
            public Object doWork() {

                // Each entry is "time: message" followed by a blank line. It is dropped if no
                // LogManager instance exists.
                StringBuffer sb = new StringBuffer();
                sb.append(Environment.getTime(new Date().getTime())).append(": ").append(msg).append("\n\n");

                // flush to file
                if (LogManager.getInstance() != null)
                    LogManager.getInstance().writeTrace(sb.toString());

                return null;
            }
        }));
    }

    public void writeTrace(final Throwable exception) {
        funnelTrace.addWorker(new Worker(new Worker.IThreadFunction() {
            @Override
            public Object doWork() {

                // The entry is the exception line, then one line per stack frame, then a blank
                // line.
                StringBuffer sb = new StringBuffer();
                sb.append(Environment.getTime(new Date().getTime()));
                sb.append(": ");
                sb.append(exception.toString()).append("\n");
                StackTraceElement[] stackTraceElements = exception.getStackTrace();
                for (StackTraceElement item : stackTraceElements) {
                    sb.append(item.toString()).append("\n");
                }

                sb.append("\n");

                // flush to file
                if (LogManager.getInstance() != null)
                    LogManager.getInstance().writeTrace(sb.toString());

                return null;
            }
        }));
    }
    // endregion
}
