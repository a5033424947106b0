/*
 * Entry screen that waits about 1.3 seconds on a background thread, moves any legacy language,
 * username and password preferences into the profile, and then picks the next screen. A saved
 * password combined with a force-reload preference below 177 leads to loginNative, which logs in
 * off the main thread and passes the outcome to ActivityGuestMain as intent extras. Otherwise
 * startApp opens the guest screen or the main screen and forwards any push notification extras.
 * The shared handler returns each background result to the main thread, where analytics and Adjust
 * parameters are set after routing. A VIEW_ONLY launch only shows the animation and closes.
 */
package com.selnenia.vivabahrain;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;

import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.selnenia.vivabahrain.base.AppCompatActivityAdjustBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.PushNotificationAction;
import com.selnenia.vivabahrain.data.SecurityPrompts;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.selnenia.vivabahrain.feature.guest.ActivityGuestMain;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class ActivitySplash extends AppCompatActivityAdjustBase {

    /**
     * Created while the activity is built on the main thread, so runnables that the worker threads
     * post here run on the main thread, where views and startActivity can be used.
     */
    private final Handler handler = new Handler();

    /**
     * installSplashScreen must run before super.onCreate and setContentView, which is why the
     * splash and window setup come first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //  Handle the splash screen transition.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this); getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Environment.LoadConfig(this, true);

        Environment.APP_BG_TIME = 0;
        //Stall app scene on View only
        if (getIntent() != null && getIntent().getIntExtra("VIEW_ONLY", 0) == 1){
            // This path returns before the timer thread starts, so no login, routing or tracking
            // happens here.
            stallForAppReset();
            return;
        }

        // All profile and preference reads happen on this worker thread after a 1300 ms pause, and
        // only final values are handed to the posted runnable.
        Thread timerThread = new Thread() {
            public void run() {
                try {
                    // An interrupt only shortens the wait, and startup carries on.
                    Thread.sleep(1300);
                } catch (InterruptedException e) {

                }

                //check for Legacy credentials saved on cold preferences
                final boolean legacyCredentialsExist = checkLegacyCredentials();

                // Read after the legacy migration, so any profile that step saved is the one seen
                // here.
                final VivaProfile profile = DataAccess.getInstance().getCurrentProfile();

                int terms_accepted = (int)DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.TERMSACCEPTED);

                //Add Firebase Analytics Property ClientId
                final String fcmToken = Environment.getFCMInstanceIDSync();

                //Check if force reload required
                final int force_reload = (int)DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.FORCERELOADDRAWERMENU);

                // Continue on the UI thread
                handler.post(() -> {
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(ActivitySplash.this);
                    mFirebaseAnalytics.setUserProperty("clientID", fcmToken);

                    //Note: 177 run automatic login
                    if (force_reload < 177 && profile.isPasswordSaved()){
                        // Auto login needs both a force-reload value below 177 and a saved
                        // password; for example, force_reload 200 with a saved password falls
                        // through to startApp.
                        startAutoLogin(profile);
                    }
                    else startApp(profile, terms_accepted, legacyCredentialsExist);

                    String membershipId = null;
                    String loginStatus = "Guest";

                    // loginNative only starts a thread and returns, so this check does not wait
                    // for the auto login. A guest gets a null membership id and the status Guest.
                    if (DataAccess.getInstance().getCurrentProfile().isLoggedIn()) {
                        membershipId = DataAccess.getInstance().getCurrentProfile().getUsername();
                        loginStatus = "loggedIn";
                    }
                    setAdjustGlobalCallbackParameters(membershipId);
                    setAdjustGlobalPartnerParameters(membershipId, loginStatus);

                    //Adjust Install Trigger to track all users, including ones not registered
                    AdjustEvent adjustEvent = new AdjustEvent("xt0cqv");
                    // Tracked on every launch that is not view-only, whether or not the user is
                    // logged in.
                    Adjust.trackEvent(adjustEvent);
                });
            }
        };
        timerThread.start();

    }

    /**
     * Clears each non-empty legacy preference and then saves what it found. All three values go to
     * saveProfileLegacy, and username with password alone go to saveProfile; both cases return
     * true. A lone language only updates the profile locale and returns false. If u is set but p
     * and l are empty, u is cleared, nothing is saved and the result is false.
     */
    private boolean checkLegacyCredentials(){
        boolean saveLegacyProfile = false;

        String l = (String)DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.LANGUAGE);
        String u = (String)DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.USERNAME);
        String p = (String)DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.PASSWORD);

        if (l != null && l.length() > 0){
            DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.LANGUAGE, null);
            saveLegacyProfile = true;
        }
        if (u != null && u.length() > 0){
            DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.USERNAME, null);
            saveLegacyProfile = true;
        }
        if (p != null && p.length() > 0){
            DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.PASSWORD, null);
            saveLegacyProfile = true;
        }

        boolean retUsernamePassword = false;
        if (saveLegacyProfile){
            if (l != null && l.length() > 0 && u != null && u.length() > 0 && p != null && p.length() > 0){
                DataAccess.getInstance().saveProfileLegacy(u,p,l);
                retUsernamePassword = true;
            }
            //in case not all values are there, check each separately
            else if (u != null && u.length() > 0 && p != null && p.length() > 0){
                DataAccess.getInstance().saveProfile(u,p,true);
                retUsernamePassword = true;
            }
            //Saving Language only
            else if (l != null && l.length() > 0){
                VivaProfile profile = DataAccess.getInstance().getCurrentProfile();
                profile.setLocaleLanguage(l);
                DataAccess.getInstance().saveProfile(profile);
            }

            return retUsernamePassword;
        }

        return false;
    }

    /**
     * Uses the profile's stored credentials; the caller has already checked isPasswordSaved.
     */
    private void startAutoLogin(VivaProfile profile){
        loginNative(profile.getUsername(), profile.getPassword());
    }

    /**
     * Used when login succeeds but returns no drawer menu. It opens the guest screen with
     * AUTOLOGIN=1 instead of the detailed auto-login extras, then closes the splash.
     */
    private void startAutologinWithLanding(){
        Intent i = new Intent(this, ActivityGuestMain.class);
        i.putExtra("AUTOLOGIN", 1);
        startActivity(i);
        finish();
    }

    /**
     * Shows the loading animation and clears WebView cookies, then logs in on a worker thread.
     * After a successful login with valid data, it stores security prompts with save-credentials
     * set to YES, creating them with biometrics UNDEFINED when none exist for the user. On the
     * main thread the result becomes an AUTO_LOGIN_STATE extra for ActivityGuestMain.
     */
    protected void loginNative(final String username, final String password) {

        final View vAnimation = findViewById(R.id.animationViewSlider);
        vAnimation.setVisibility(View.VISIBLE);

        //Clear all cookies first then proceed login
        clearCookies();

        final Thread t = new Thread(() -> {

            DataResult r = DataAccess.getInstance().loginNative(username, password);

            if (r.succeeded() && r.hasValidData(ParseProvider.NativeLoginResult.class)) {
                SecurityPrompts prompts = DataAccess.getInstance().stcGetSecurityPrompts(username);
                if (prompts == null){
                    prompts = new SecurityPrompts(username);
                    prompts.setEnableBiometrics(SecurityPrompts.STATE.UNDEFINED);
                }
                prompts.setSaveCredentials(SecurityPrompts.STATE.YES);
                try {
                    // Any exception while building or storing the prompts JSON is swallowed, so
                    // navigation below still happens.
                    DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.SECURITYPROMPTS, prompts.toJSONObject().toString());
                }catch (Exception ex){}
            }
            handler.post(() -> {

                Intent i;
                i = new Intent(this, ActivityGuestMain.class);
                i.putExtra("SPLASH_AUTO_LOGIN", 1);

                // Failure causes are tested in a fixed order, so a result that is both an update
                // error and an API error is reported as UPDATE_ERROR.
                if (r.failed()) {
                    if (r.isUpdateError())
                        i.putExtra("AUTO_LOGIN_STATE", AutoLoginState.UPDATE_ERROR.ordinal());
                    else if (r.isBusinessUserLogin())
                        i.putExtra("AUTO_LOGIN_STATE", AutoLoginState.BUSINESS_USER.ordinal());
                    else if (r.isAdminUserLogin())
                        i.putExtra("AUTO_LOGIN_STATE", AutoLoginState.ADMIN_USER.ordinal());
                    else if (r.failedWithApiError()) {
                        i.putExtra("AUTO_LOGIN_STATE", AutoLoginState.API_ERROR.ordinal());

                        //use the "message" entry when the api error has no body
                        if (r.getApiError().errorBody == null && r.getApiError().mapErrors !=  null &&  r.getApiError().mapErrors.containsKey("message")){
                            i.putExtra("AUTO_LOGIN_ERROR", r.getApiError().mapErrors.get("message"));
                        } else i.putExtra("AUTO_LOGIN_ERROR", r.getApiError().errorBody);
                        i.putExtra("AUTO_LOGIN_ERROR_TITLE", r.getApiError().errorTitle);

                    } else {
                        i.putExtra("AUTO_LOGIN_STATE", AutoLoginState.ERROR.ordinal());
                        // The message text comes from the result code through getErrorResourceID.
                        i.putExtra("AUTO_LOGIN_ERROR", getString(getErrorResourceID(r)));
                    }
                } else {
                    // A success without a NativeLoginResult payload is reported as INVALID_DATA
                    // with the generic error text.
                    if (!r.hasValidData(ParseProvider.NativeLoginResult.class)) {

                        i.putExtra("AUTO_LOGIN_STATE", AutoLoginState.INVALID_DATA.ordinal());
                        i.putExtra("AUTO_LOGIN_ERROR", getString(R.string.err_generic));
                    } else {
                        ParseProvider.NativeLoginResult nativeLoginResult = (ParseProvider.NativeLoginResult) r.getData();

                        if (nativeLoginResult.drawerMenuResult == null){
                            // The return skips the startActivity below, because
                            // startAutologinWithLanding starts its own screen and finishes.
                            startAutologinWithLanding();
                            return;
                        }
                        else {
                            // Only trusted == 1 counts as trusted; any other value takes the
                            // untrusted path, which also passes randomOTP.
                            if (nativeLoginResult.trusted == 1) {
                                i.putExtra("AUTO_LOGIN_STATE", AutoLoginState.LOGGED_IN_TRUSTED.ordinal());
                                i.putExtra("AUTO_LOGIN_USER", username);
                                i.putExtra("AUTO_LOGIN_PASSWORD", password);
                                i.putExtra("AUTO_LOGIN_CONNECTION_TYPE", nativeLoginResult.typeOfConnection);
                            } else {
                                i.putExtra("AUTO_LOGIN_STATE", AutoLoginState.LOGGED_IN_NOT_TRUSTED.ordinal());
                                i.putExtra("AUTO_LOGIN_USER", username);
                                i.putExtra("AUTO_LOGIN_PASSWORD", password);
                                i.putExtra("AUTO_LOGIN_OTP", nativeLoginResult.randomOTP);
                                i.putExtra("AUTO_LOGIN_CONNECTION_TYPE", nativeLoginResult.typeOfConnection);
                            }
                        }
                    }
                }
                startActivity(i);
                finish();
            });
        });
        t.start();
    }

    /**
     * A logged-out user goes to the guest screen unless the legacy migration returned true and the
     * profile holds both username and password; everyone else goes to the main screen. For
     * example, a logged-out profile with legacySupport true and both credentials set opens
     * ActivityMainScreen. The splash finishes on either path.
     */
    private void startApp(VivaProfile profile, int terms_accepted, boolean legacySupport){

        if (!profile.isLoggedIn() &&
                (!legacySupport || profile.getUsername() == null || profile.getPassword() == null)) {
                Intent i = new Intent(this, ActivityGuestMain.class);
                i.putExtra("FB-DEFFERED-APPLINKS", 1);
                startActivity(i);
        }
        else {

            Intent i = new Intent(this, ActivityMainScreen.class);
            Bundle bundle = new Bundle();
            //Get homemenuitem
            if (profile.getHomeMenuItem() != null)
                bundle.putString("title", profile.getHomeMenuItem().getText());

            //Retrieve extras passed by intent
            //Add to intent
            //For Use with FCM
            if (getIntent() != null && getIntent().getExtras() != null) {
                //Get Extras from intent
                PushNotificationAction pushNotificationAction = getIntent().getExtras().getParcelable("PushNotificationAction");
                // A single push action takes precedence; the action list is forwarded only when
                // there is no single action and the list is non-empty.
                if (pushNotificationAction != null) {
                    String pushNotificationId = getIntent().getExtras().getString("pushid");
                    String pushNotificationCampaigId = getIntent().getExtras().getString("pushcampaignmemberid");
                    String pushNotificationProduct = getIntent().getExtras().getString("pushproduct");
                    bundle.putParcelable("PushNotificationAction", pushNotificationAction);
                    bundle.putString("pushid", pushNotificationId);
                    bundle.putString("pushcampaignmemberid", pushNotificationCampaigId);
                    bundle.putString("pushproduct", pushNotificationProduct);
                } else {
                    //Get array of actions if any
                    ArrayList<PushNotificationAction> actionsList = getIntent().getParcelableArrayListExtra("PushNotificationActionLIST");
                    if (actionsList != null && actionsList.size() > 0) {
                        String pushNotificationId = getIntent().getExtras().getString("pushid");
                        String pushNotificationCampaigId = getIntent().getExtras().getString("pushcampaignmemberid");
                        String pushNotificationProduct = getIntent().getExtras().getString("pushproduct");
                        String title = getIntent().getExtras().getString("title");
                        String message = getIntent().getExtras().getString("message");
                        bundle.putParcelableArrayList("PushNotificationActionLIST", actionsList);
                        bundle.putString("pushid", pushNotificationId);
                        bundle.putString("pushcampaignmemberid", pushNotificationCampaigId);
                        bundle.putString("pushproduct", pushNotificationProduct);
                        // This push title overwrites the home menu title put into the same bundle
                        // earlier.
                        bundle.putString("title", title);
                        bundle.putString("message", message);
                    }
                }

            }

            i.putExtras(bundle);
            startActivity(i);
        }
        finish();
    }

    /**
     * removeAllCookies runs asynchronously with no callback, and flush writes the cookie store's
     * current state to storage.
     */
    protected void clearCookies(){

        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    /**
     * Starts from err_generic and overrides it for two codes: MISSINGDATA gives err_datamissing
     * and NODATANETWORK gives err_nodatanetwork. Any other code keeps the generic text.
     */
    protected int getErrorResourceID(DataResult r) {

        int stringResource;
        stringResource = R.string.err_generic;
        if(r.getCode() == DataResult.DATACODE.MISSINGDATA)
            stringResource = R.string.err_datamissing;
        if (r.getCode() == DataResult.DATACODE.NODATANETWORK)
            stringResource = R.string.err_nodatanetwork;

        return stringResource;
    }

    /**
     * Shows the animation after 1300 ms, the same pause as normal startup, then finishes 2000 ms
     * later, about 3.3 s after the start.
     */
    private void stallForAppReset(){

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            findViewById(R.id.animationViewSlider).setVisibility(View.VISIBLE);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                finish();
            }, 2000);
        }, 1300);


    }

    /**
     * Each state is sent as its ordinal in AUTO_LOGIN_STATE, so reordering or inserting constants
     * changes the integers that any reader of that extra receives.
     */
    public enum AutoLoginState{
        UPDATE_ERROR,
        BUSINESS_USER,
        ADMIN_USER,
        API_ERROR,
        ERROR,
        INVALID_DATA,
        LOGGED_IN_TRUSTED,
        LOGGED_IN_NOT_TRUSTED
    }
}
