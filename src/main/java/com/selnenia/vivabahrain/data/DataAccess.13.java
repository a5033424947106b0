package com.selnenia.vivabahrain.data;

import android.content.Context;
import com.selnenia.vivabahrain.data.providers.CacheProvider;
import com.selnenia.vivabahrain.data.providers.FileProvider;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.selnenia.vivabahrain.data.providers.WebProvider;
import com.selnenia.vivabahrain.lib.Result;
import com.selnenia.vivabahrain.lib.Worker;
import com.selnenia.vivabahrain.lib.WorkerFunnel;
import java.util.ArrayList;
import org.json.JSONObject;

public class DataAccess {

    // Objects
    private VivaProfile vivaProfile = null;
    private int onBoardingRoaming = -1;
    private int roamingMode = -1;
    private final Object lockObjectRoaming = new Object();
    private final Object lockObjectSession = new Object();
    private final WorkerFunnel funnelTrust = new WorkerFunnel(1);
    private final FileProvider fileProvider = new FileProvider();
    private PreferencesProvider preferenceProvider = null;
    private final WebProvider webProvider = new WebProvider();
    private final ParseProvider parseProvider = new ParseProvider();
    private final CacheProvider cacheProvider = new CacheProvider();

    public enum CACHETYPE {ABOUT, DRAWERMENU, NOTIFICATIONPREFERENCES, BANNERS};
    public enum APICALLTYPE {FORGOTPASSWORD, REGISTER}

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

    public DataResult validateMSISDN(String username, String pin, APICALLTYPE type) {
        DataResult dataResult = new DataResult(DataResult.DATACODE.ERROR);

        String flag = "register";
        if(type == APICALLTYPE.FORGOTPASSWORD)
            flag = "forgot";
        Result result = webProvider.requestValidationOfMSISDN(username, pin, flag);
        if (result.getCode() == Result.CODE.SUCCESS) {
            dataResult = parseProvider.parseValidateMSISDN(result.getResponse());

        }else{
            dataResult.setCode(translateWebCode(result.getCode()));
        }

        return dataResult;
    }

    public DataResult setPassword(Context context, String username, String password, String otp) {
        DataResult dataResult = new DataResult(DataResult.DATACODE.ERROR);

        Result result = webProvider.requestSetPassword(username, password, otp);
        if (result.getCode() == Result.CODE.SUCCESS) {
            dataResult = parseProvider.parseSetPasswordResult(result.getResponse());
            if(dataResult.getCode() == DataResult.DATACODE.SUCCESS)
                saveProfile(username, otp, true);
        }else{
            dataResult.setCode(translateWebCode(result.getCode()));
        }

        return dataResult;
    }

    public DataResult resetPassword(Context context, String username, String password, String otp) {
        DataResult dataResult = new DataResult(DataResult.DATACODE.ERROR);

        Result result = webProvider.requestSetPassword(username, password, otp);
        if (result.getCode() == Result.CODE.SUCCESS) {
            dataResult = parseProvider.parseSetPasswordResult(result.getResponse());
            if(dataResult.getCode() == DataResult.DATACODE.SUCCESS) {
                String profileUsername = getCurrentProfile().getUsername();
                if(profileUsername.compareToIgnoreCase(username) == 0)
                    saveProfile(username, otp, true);
            }
        }else{
            dataResult.setCode(translateWebCode(result.getCode()));
        }

        return dataResult;
    }

    public interface IEstablishTrust {
        void onCompleted(DataResult result);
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
        DataResult dataResult = new DataResult(DataResult.DATACODE.OLDCODE);
        return dataResult;
    }

    public DataResult stcValidateMSISDN(APICALLTYPE type, final String username, final String pin) {
        DataResult dataResult = new DataResult(DataResult.DATACODE.ERROR);

        String flag = "register";
        if(type == APICALLTYPE.FORGOTPASSWORD)
            flag = "forgot";

        Result result = webProvider.stcRequestValidateMSISDN(flag, username, pin, null);
        if (result.getCode() == Result.CODE.SUCCESS) {
            dataResult = parseProvider.stcParseValidateMSISDN(result.getResponse());

        }else{
            dataResult.setCode(translateWebCode(result.getCode()));
        }

        return dataResult;
    }

    public DataResult stcResetPassword(final String otp, final String username, final String password) {
        DataResult dataResult = new DataResult(DataResult.DATACODE.ERROR);

        Result result = webProvider.stcRequestSetPassword(otp, username, null, null, password);
        if (result.getCode() == Result.CODE.SUCCESS) {
            dataResult = parseProvider.stcParseSetPasswordResult(result.getResponse());
            if(dataResult.getCode() == DataResult.DATACODE.SUCCESS) {
                getCurrentProfile().getUsername().compareToIgnoreCase(username);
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
}
