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
            DataResult nativeLoginResult = (DataResult) autoLoginSingleWorker.startWork(vp, new DataResult(DataResult.DATACODE.CRM_ERROR));
            return nativeLoginResult;
        } else {
            return new DataResult(DataResult.DATACODE.DENIED);
        }


    }

    public DataResult checkTokenNative(boolean tryReLogin) {
        DataResult checkTokenResult = (DataResult) checkTokenSingleWorker.startWork(tryReLogin, new DataResult(DataResult.DATACODE.CRM_ERROR));
        return checkTokenResult;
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

    private DataResult loginNative(String deviceID) {
        Result requestResult = webProvider.requestLoginNative(deviceID, getDeviceUUID());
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
     * @param phoneNumber      end user's phone number
     * @param newDevice        sent to the server as the second request parameter
     * @param verificationCode the verification code sent along with the request
     * @param isNewUser        sent to the server along with the request
     * @return the parsed result for the established trust
     */
    public DataResult establishTrustNative(String phoneNumber, int newDevice, String verificationCode, boolean isNewUser) {
        DeviceSignature obj = new DeviceSignature().computeSignature();
        String deviceName = Build.MANUFACTURER + " " + Build.MODEL;

        Result requestResult = webProvider.requestEstablishTrustNative("Android", newDevice, phoneNumber, deviceName, verificationCode, isNewUser, getCurrentProfile().getUsername(), obj.deviceUUID, obj.timestamp, obj.signature);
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

    public DataResult changePassword(String currentPassword, String newPassword, String verificationToken, boolean isRecursive) {
        DeviceSignature ds = new DeviceSignature().computeSignature();
        Result requestResult = webProvider.requestChangePassword(currentPassword, newPassword, verificationToken, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        if (requestResult.failed())
            return new DataResult(translateWebCode(requestResult.getCode()));

        DataResult changePasswordResult = parseProvider.parseChangePasswordResult(requestResult.getResponse());
        if (changePasswordResult.isAuthError()) {
            if (isRecursive) {
                changePasswordResult = autoLoginNative(false);
                if (changePasswordResult.succeeded())
                    return changePassword(currentPassword, newPassword, verificationToken, false);
            }
            triggerAuthenticator(changePasswordResult);
        }

        // Runs only on final success, so a failed re-login skips it. The profile is saved again
        // with verificationToken as the second argument, and the save flag comes from the user's
        // saved-credentials prompt state.
        if (changePasswordResult.succeeded())
            saveProfile(getCurrentProfile().getUsername(), verificationToken, getInstance().stcGetSecurityPrompts(getCurrentProfile().getUsername()).isSaveCredentials().equals(SecurityPrompts.STATE.YES));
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

}
