/*
 * Runs the logged-out landing screen. It hosts a bottom navigation bar with four tab fragments
 * (login, shop, rewards, more), a header whose colours follow the active tab, and a modal progress
 * overlay. onByPassUiCreate handles an auto-login state passed in by the splash screen. onCreate
 * routes the launch intent (deep links, push notifications, auto-login, login or forgot-password
 * requests, browser URLs) and then builds the tabs through initialize. Login, registration and
 * password-reset screens are chained by startActivityForResult request codes and resolved in
 * onActivityResult, ending in the main screen after a successful login or back on this screen.
 */
package com.selnenia.vivabahrain.feature.guest;

import ae.pelmebex.stc.activities.GuestDashboardActivity;
import ae.pelmebex.stc.activities.WalkThroughVideoPlayActivity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.ActivitySTCCRMError;
import com.selnenia.vivabahrain.ActivitySTCCreateAccount;
import com.selnenia.vivabahrain.ActivitySTCCreateAccountSuccess;
import com.selnenia.vivabahrain.ActivitySTCEmailSent;
import com.selnenia.vivabahrain.ActivitySTCLogin;
import com.selnenia.vivabahrain.ActivitySplash;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.AccountRegistration;
import com.selnenia.vivabahrain.data.AccountReset;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.ActivityEoaGuestHomepageOld;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.fragment.FragmentEoaGuestHomepage;
import com.selnenia.vivabahrain.feature.guest.base.ActivityBaseGuestEshop;
import com.selnenia.vivabahrain.feature.guest.element.NavigationBar;
import com.selnenia.vivabahrain.feature.guest.fragment.FragmentGuestLogin;
import com.selnenia.vivabahrain.feature.guest.fragment.FragmentGuestMore;
import com.selnenia.vivabahrain.feature.guest.fragment.FragmentGuestNtoMerchants;
import com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.fragment.FragmentNtoMerchants;
import com.selnenia.vivabahrain.feature.switchtostc.controller.ControllerSTS;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;

/**
 * Extends the guest e-shop base class chain, which supplies the fields used here but not declared
 * here (username, password, token, saveCredentials, typeOfConnection, vivaProfile, handler,
 * firebaseAnalytics) and the login callbacks overridden below.
 */
public class ActivityGuestMain extends ActivityBaseGuestEshop
{
    /**
     * Fragment-manager tags for the four tabs. initializeBottomNavigationBar uses them to find
     * fragments that are still attached after a recreate, so each tag must stay unique and
     * unchanged.
     */
    private final String TAG_LOGIN = "LOGIN";
    private final String TAG_ESHOP = "ESHOP";
    private final String TAG_REWARDS = "REWARDS";
    private final String TAG_MORE = "MORE";

    /**
     * When true, initialize moves the navigation bar to its home tab. onByPassUiCreate clears it
     * for a splash auto-login, so that switch is skipped.
     */
    private boolean continueToEshop = true;

    /**
     * Full-screen overlay and its spinner, looked up in loadUIComponents. Both overlay helpers
     * return early while clProgress is still null.
     */
    private View clProgress = null;
    private View pbLoadingModal = null;
    /**
     * Assigned in onCreate. onResume, goToShop, goToMore, the tab listener and the banner methods
     * all dereference it, so they depend on onCreate having run.
     */
    private NavigationBar navBar = null;

    /**
     * True when a login started without a user action (splash hand-off or stored credentials). A
     * failure then opens the CRM error screen instead of a dialog, and a success also writes the
     * FORCERELOADDRAWERMENU preference.
     */
    private boolean autoLogin = false;

    /**
     * Keeps the rewards banner state, so the tab listener can reapply the header colours whenever
     * tab 3 is selected again. The colour is the string later given to Color.parseColor.
     */
    private boolean showBannerForRewards = false;
    private String statusBarColorForBannerRewards = null;

    /**
     * Hides the overlay before opening the guest dashboard. This activity is not finished here.
     */
    @Override
    protected void onGuestDashboardLogin()
    {
        hideModalProgress();
        enableUI();

        startActivity(new Intent(getBaseContext(), GuestDashboardActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // let the rewards fragment refresh its state when the activity resumes on the rewards tab
        if(navBar.getSelectedItemId() == 3)
        {
            // Tab id 3 is the rewards tab registered in initializeBottomNavigationBar.
            // findFragmentByTag returns null when no fragment has the tag, so the call below is
            // guarded.
            FragmentNtoMerchants rewardsFragment = (FragmentNtoMerchants)getSupportFragmentManager().findFragmentByTag(TAG_REWARDS);

            if(rewardsFragment != null) {
                rewardsFragment.onActivityResume();
            }

        }
    }

    /* LOGIN DELEGATE METHODS*/

    @Override
    protected void onLoginSuccessful(boolean guest,boolean saveCredentials) {

        // ONBOARDINGAPP < 1 => onboarding must be shown
        boolean onboardingRequired = ((Integer)DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.ONBOARDINGAPP)).intValue() < 1;

        // The main screen starts before the profile is saved. This activity finishes only after
        // the background save posts back, so it stays on the stack until then.
        Intent nextActivityIntent = new Intent(getBaseContext(), ActivityMainScreen.class);
        nextActivityIntent.putExtra("sso", "true");
        nextActivityIntent.putExtra("onboardingapp", onboardingRequired);
        startActivity(nextActivityIntent);

        // doing db operations or updating preferences in parallel
        Thread saveUserThread = new Thread(()->
        {
            // Guests persist only the session token. Other users persist username and password,
            // with saveCredentials passed through.
            if(guest) {
                DataAccess.getInstance().saveGuestProfile(token);
            } else {
                DataAccess.getInstance().saveProfile(username, password, saveCredentials);
            }

            // Only automatic logins store the drawer-reload preference, always with the fixed
            // value 177.
            if(autoLogin) {
                Integer reloadDrawingMenu = 177;
                DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.FORCERELOADDRAWERMENU, reloadDrawingMenu);
            }

            // finish has to run on the main thread, so it is posted through the inherited handler
            // once the save work above has returned.
            handler.post(()->{
                finish();
            });
        });
        saveUserThread.start();
    }

    /**
     * An automatic login failure opens the CRM error screen, whose result comes back under 2064 to
     * the first branch of onActivityResult. A manual failure shows the given title and message
     * with an OK button.
     */
    @Override
    protected void onLoginFailed(String detailErrorTitle, String detailErrorMessage) {

        hideModalProgress();

        if(autoLogin) {

            triggerCRMError();

        } else {

            displaySTCDialog(detailErrorTitle, detailErrorMessage, R.string
                    .generic_ok);

        }
    }

    /**
     * displayModalProgress ignores repeated calls while the overlay is already visible, so nested
     * progress callbacks do not stack.
     */
    @Override
    protected void onLoginProgress() {
        displayModalProgress();
    }

    @Override
    protected void onLoginProgressEnd() {
        hideModalProgress();
    }

    @Override
    protected void disableUI() {
    }

    @Override
    protected void enableUI() {
    }

    /* LIFE CYCLE AND BUNDLE SAVE & RESTORE */

    @Override
    protected int getContentView() {
        return R.layout.activity_guest_main;
    }

    @Override
    protected void onRestoreState(Bundle bundle) {
        super.onRestoreState(bundle);
    }

    /**
     * Builds the header, then routes the launch intent. Every branch that keeps this screen open
     * still calls initialize before returning. The push-notification branch finishes without
     * building any tabs.
     */
    @Override
    protected void onCreate() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.app_name);

        loadUIComponents();

        // Starts with the overlay hidden and a white status bar, the same non-banner style that
        // showNoBannerUiForRewards applies.
        hideModalProgress();
        changeStatusBarColor(R.color.colorwhite,false);
        // navBar must be assigned before initialize, which every path that keeps the activity open
        // reaches.
        navBar = findViewById(R.id.navBar);

        VivaProfile profile = DataAccess.getInstance().getCurrentProfile();


        TextView txtLanguage = findViewById(R.id.txtLanguage);
        // The button shows the other language. An ar profile sees the English label, and any other
        // locale sees the Arabic one. clickListenerLanguages makes the same ar test to decide
        // which switch to run.
        txtLanguage.setText(profile.getLocaleLanguage().equals("ar")? R.string.landing_lang_english : R.string.landing_lang_arabic);
        txtLanguage.setOnClickListener(clickListenerLanguages);

        // The text and the icon both jump to tab 1, the login tab.
        findViewById(R.id.txtLogin).setOnClickListener(clickListenerLoginTab);
        findViewById(R.id.ivLogin).setOnClickListener(clickListenerLoginTab);

        // deep link handle
        Intent startIntent = getIntent();

        if(startIntent != null)
        {
            // Only URIs whose scheme starts with http (so http and https) or stcbh are treated as
            // deep links. Of these, only links that carry an n query parameter are opened, via
            // processLoggedOutDeepLink.
            if(startIntent.getData() != null && startIntent.getData().getScheme() != null) {
                if((startIntent.getScheme().startsWith("http") || startIntent.getData().getScheme().startsWith("stcbh")) && processLoggedOutDeepLink(startIntent.getData())) {
                    continueToEshop = true;
                }
            }

            // A popup extra is shown as an error dialog whose dismiss action does nothing, and
            // routing then continues with the checks below.
            if(startIntent.getStringExtra("popup") != null) {
                displayErrorDialog(startIntent.getStringExtra("popup"), ()-> { });
            }

            startIntent.getIntExtra("FB-DEFFERED-APPLINKS", 0);

            // push notification
            if(startIntent.getStringExtra("notificationType") != null) {
                // Forwards a push notification to the main screen with sso set to "false".
                // notificationId and notificationConverted are copied only when present, and link
                // is copied as is, even when null.
                Intent mainIntent = new Intent(getBaseContext(), ActivityMainScreen.class);
                mainIntent.putExtra("notificationType", "notification");
                if (startIntent.getStringExtra("notificationId") != null) {
                    mainIntent.putExtra("notificationId", startIntent.getStringExtra("notificationId"));
                }
                if (startIntent.getStringExtra("notificationConverted") != null) {
                    mainIntent.putExtra("notificationConverted", startIntent.getStringExtra("notificationConverted"));
                }
                mainIntent.putExtra("link", startIntent.getStringExtra("link"));
                mainIntent.putExtra("sso", "false");
                startActivity(mainIntent);
                finish();
                return;
            }

            // AUTO LOGIN
            if(startIntent.getIntExtra("AUTOLOGIN", 0) == 1
                    && vivaProfile.getUsername() != null && !vivaProfile.getUsername().isEmpty() && vivaProfile.isPasswordSaved())
            {
                // Auto-login from a launch extra needs a saved username and a saved password. The
                // tabs are still built, behind the overlay that autoLoginUpgradingUser shows.
                autoLoginUpgradingUser();

                initialize();

                return;
            }

            // FORGOT PASSWORD OPEN
            if(startIntent.getIntExtra("FORGOTPASSWORDOPEN", 0) == 1)
            {
                // Opens the login screen directly in forgot-password mode under request 2013, so
                // its result goes to the shared login branch of onActivityResult.
                Intent loginIntent = new Intent(this, ActivitySTCLogin.class);

                loginIntent.putExtra("FORGOTPASSWORDOPEN", 1);

                startActivityForResult(loginIntent, 2013);

                initialize();

                return;
            }

            // LOGIN OPEN
            if(startIntent.getIntExtra("LOGINOPEN", 0) == 1)
            {
                // Uses the same request code 2013 as the forgot-password path, so both outcomes go
                // through one handler.
                startActivityForResult(new Intent(this, ActivitySTCLogin.class), 2013);

                initialize();

                return;
            }

            // OPEN BROWSER URL
            if(startIntent.hasExtra("open_browser_url"))
            {
                // Any exception from parsing the extra or starting the view intent falls through
                // to a snackbar and then to the final initialize. An example is
                // ActivityNotFoundException when no app handles the URI.
                try {
                    Intent welikeanyway= new Intent(Intent.ACTION_VIEW);
                    welikeanyway.setData(Uri.parse(startIntent.getStringExtra("open_browser_url")));
                    startActivity(welikeanyway);

                    initialize();

                    return;
                } catch(Exception e) {
                    displayErrorSnackBar(R.string.err_featurenotavailable);
                }
            }
        }

        initialize();
    }

    /**
     * Handles deep links delivered to a running instance with the same scheme test as onCreate.
     * Here the boolean returned by processLoggedOutDeepLink is not used.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        if(intent != null && intent.getData() != null && intent.getData().getScheme() != null) {
            if(intent.getScheme().startsWith("http") || intent.getData().getScheme().startsWith("stcbh")) {
               processLoggedOutDeepLink(intent.getData());
            }
        }
        super.onNewIntent(intent);
    }

    /**
     * Resolves an auto-login attempt made by the splash screen. SPLASH_AUTO_LOGIN turns off the
     * automatic switch to the home tab. AUTO_LOGIN_STATE carries an index into
     * ActivitySplash.AutoLoginState, and a missing or negative value leaves everything to normal
     * startup. Only LOGGED_IN_NOT_TRUSTED returns true, and it is also the only case that finishes
     * this activity here.
     */
    @Override
    protected boolean onByPassUiCreate()
    {

        if(getIntent().getIntExtra("SPLASH_AUTO_LOGIN", 0) == 1)
        {
            continueToEshop = false;

            int rawloginstate = getIntent().getIntExtra("AUTO_LOGIN_STATE", -1);

            // saveCredentials and autoLogin are set before the switch. A failure reported below is
            // therefore already sent to the CRM error screen by onLoginFailed, not shown as a
            // dialog.
            if(rawloginstate >= 0) {

                saveCredentials = true;
                autoLogin = true;

                // values() is indexed directly, so the extra must be a valid position in the
                // enum's declaration order. For example, 0 selects the first declared constant.
                ActivitySplash.AutoLoginState autoLoginState = ActivitySplash.AutoLoginState.values()[rawloginstate];

                switch (autoLoginState)
                {
                    // These three failure states share one path: onLoginFailed hides the overlay
                    // and, because autoLogin is now true, opens the CRM error screen.
                    case ERROR:
                    case INVALID_DATA:
                    case API_ERROR:

                        this.onLoginFailed(getIntent().getStringExtra("AUTO_LOGIN_ERROR_TITLE"), getIntent().getStringExtra("AUTO_LOGIN_ERROR"));
                        return false;

                    case ADMIN_USER:
                        this.displayAdminUserDialog();
                        return false;

                    case BUSINESS_USER:
                        this.displayBusinessUserDialog();
                        return false;

                    case UPDATE_ERROR:
                        this.triggerUpdateError();
                        return false;

                    // A trusted session copies user, password and connection type from the extras
                    // into the inherited fields before calling the no-argument onLoggedInNative.
                    case LOGGED_IN_TRUSTED:

                        username = getIntent().getStringExtra("AUTO_LOGIN_USER");
                        password = getIntent().getStringExtra("AUTO_LOGIN_PASSWORD");
                        typeOfConnection = getIntent().getIntExtra("AUTO_LOGIN_CONNECTION_TYPE", 0);

                        this.onLoggedInNative();

                        return false;

                    // An untrusted session passes the OTP extra to the three-argument
                    // onLoggedInNative, together with username and connection type, and then
                    // closes this screen.
                    case LOGGED_IN_NOT_TRUSTED:
                        username = getIntent().getStringExtra("AUTO_LOGIN_USER");
                        password = getIntent().getStringExtra("AUTO_LOGIN_PASSWORD");
                        String otpInfo = getIntent().getStringExtra("AUTO_LOGIN_OTP");
                        typeOfConnection = getIntent().getIntExtra("AUTO_LOGIN_CONNECTION_TYPE", 0);

                        this.onLoggedInNative(username, otpInfo, typeOfConnection);

                        finish();
                        return true;

                    // Any other state falls back to stored credentials. Without a saved username
                    // and password nothing more happens here, and startup continues normally.
                    default:
                        if(vivaProfile.getUsername() != null && !vivaProfile.getUsername().isEmpty() && vivaProfile.isPasswordSaved())
                        {
                            autoLoginUpgradingUser();

                            return false;
                        }
                        break;
                }
            }

        }

        return false;
    }

    /**
     * Only the rewards-tab fragment can consume back, and only when it is a
     * FragmentGuestNtoMerchants. Otherwise goBack finishes the activity.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        if(!fragmentManager.getFragments().isEmpty()) {

            FragmentBase currentFrag = (FragmentBase) fragmentManager.findFragmentByTag(TAG_REWARDS);

            if(currentFrag instanceof FragmentGuestNtoMerchants) {
                if(currentFrag.tryGoBackInFragment()) {
                    return;
                }
            }
        }

        goBack();
    }

    /**
     * Request 2064 (the CRM error screen) is handled first, before the base class sees any result.
     * A HOME flag on any result then stops processing, skipping super. The remaining codes chain
     * the screens started in this class: 2039 video walkthrough, 2040 email-sent, 2028
     * account-created, and 2008, 2013 and 2097 for create-account, login and saved-order results.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 2064)
        {
            if(data != null && data.getIntExtra("GOHOMEANDREFRESH", 0) == 1)
            {
                if(vivaProfile.getUsername() != null && !vivaProfile.getUsername().isEmpty() && vivaProfile.isPasswordSaved())
                {
                    autoLoginUpgradingUser();
                }
                return;
            }
            else if(data != null && data.getIntExtra("LOGOUT", 0) == 1)
            {
                // applyLogout takes a completion callback. The overlay stays up until it runs, and
                // then the login screen opens.
                displayModalProgress();

                applyLogout(()->{
                    hideModalProgress();
                    loginClick();
                });

                return;
            }

        }

        // USE THIS FLAG TO REDIRECT BACK TO LANDING
        if (data != null && data.getIntExtra("HOME", 0) == 1) {
            // Returning here also skips super.onActivityResult and the CLOSE_APP check at the end.
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);

        // 2039 is the walkthrough video opened by showMeClick. A REGISTER value of 1 starts
        // registration.
        if(requestCode == 2039)
        {
            if(resultCode == RESULT_OK && data != null) {
                int result = data.getIntExtra("REGISTER", 0);
                if(result == 1) {
                    registerClick();
                }
            }
        }
        else if(requestCode == 2038)
        {
            if(resultCode == RESULT_OK && data != null) {
                int result = data.getIntExtra("REGISTERRETRY", 0);
                if(result == 1) {
                    registerClick();
                }
            }
        }
        else if(requestCode == 2040)
        {
            // 2040 is the email-sent screen. Any non-null result moves on to the account-created
            // screen under 2028, passing the registration along even if that extra is null.
            if(data != null) {
                AccountRegistration accountRegister = data.getParcelableExtra("AccountRegistration");

                Intent onBoarSuccessIntent =
                        new Intent(getBaseContext(),
                                ActivitySTCCreateAccountSuccess.class);

                onBoarSuccessIntent.putExtra("AccountRegistration", accountRegister);

                startActivityForResult(onBoarSuccessIntent,
                        2028);
            }
        }
        else if(requestCode == 2028)
        {
            // 2028 ends registration by showing the overlay and logging straight in with the new
            // account's msisdn and password.
            if(data != null) {
                AccountRegistration accountRegister = data.getParcelableExtra("AccountRegistration");

                if(accountRegister != null) {
                    onLoginProgress();
                    loginNative(accountRegister.getMsisdn(), accountRegister.getPassword());
                }
            }
        }
        else if(requestCode == 2008 || requestCode == 2013 || requestCode == 2097) {
            if (resultCode == RESULT_OK && data != null) {

                Bundle dataBundle = data.getExtras();

                if (dataBundle != null && dataBundle.getInt("LOGINSUCCESS", 0) == 1) {

                    // Same onboarding test as onLoginSuccessful: a stored ONBOARDINGAPP of 0 gives
                    // onboardingapp=true, and 1 or more gives false. Here the activity finishes at
                    // once, with no background save.
                    boolean onboardingRequired = ((Integer) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.ONBOARDINGAPP)).intValue() < 1;

                    Intent nextActivityIntent = new Intent(getBaseContext(), ActivityMainScreen.class);
                    nextActivityIntent.putExtra("sso", "true");
                    nextActivityIntent.putExtra("onboardingapp", onboardingRequired);
                    startActivity(nextActivityIntent);
                    finish();

                } else if (data.getIntExtra("RESETPASSWORDSUCCESS", 0) == 1) {
                    // A password-reset result logs straight in with the msisdn and password
                    // carried by AccountReset, if present.
                    AccountReset accountReset = data.getParcelableExtra("AccountReset");

                    if (accountReset != null) {
                        onLoginProgress();
                        loginNative(accountReset.getMsisdn(), accountReset.getPassword());
                    }
                } else if (data.hasExtra("REGISTERSUCCESS")) {
                    // When VALIDATIONEMAILSENT is 1, registration success goes through the
                    // email-sent screen (2040); otherwise it goes straight to the account-created
                    // screen. Both paths end in the 2028 login.
                    if (data.getIntExtra("REGISTERSUCCESS", 0) == 1) {
                        AccountRegistration accountRegister = data.getParcelableExtra("AccountRegistration");

                        if (data.getIntExtra("VALIDATIONEMAILSENT", 0) == 1) {
                            Intent sentIntent = new Intent(getBaseContext(), ActivitySTCEmailSent.class);
                            sentIntent.putExtra("AccountRegistration", accountRegister);
                            startActivityForResult(sentIntent, 2040);
                        } else {
                            Intent onBoarSuccessIntent =
                                    new Intent(getBaseContext(), ActivitySTCCreateAccountSuccess.class);
                            onBoarSuccessIntent.putExtra("AccountRegistration", accountRegister);
                            startActivityForResult(onBoarSuccessIntent,
                                    2028);
                        }

                    }
                } else if (data.hasExtra("REGISTERRETRY")) {
                    if (data.getIntExtra("REGISTERRETRY", 0) == 1) {
                        registerClick();
                    }
                } else if (data.hasExtra("LOGINOPEN")) {
                    if (data.getIntExtra("LOGINOPEN", 0) == 1) {
                        loginClick();
                    }
                } else if (data.hasExtra("FORGOTPASSWORDOPEN")) {
                    // Unlike the other flags, which must equal 1, FORGOTPASSWORDOPEN acts on its
                    // presence alone and reopens login in forgot-password mode.
                    Intent loginIntent = new Intent(getBaseContext(), ActivitySTCLogin.class);

                    loginIntent.putExtra("FORGOTPASSWORDOPEN", 1);

                    startActivityForResult(loginIntent, 2013);
                }
            }
        }

        // CLOSE_APP applies to every request code that reaches this point, meaning any result not
        // already consumed by the 2064 branches or the HOME flag.
        if(data != null && data.getIntExtra("CLOSE_APP", 0) == 1) {
            finish();
        }
    }

    /**
     * Sends NO_SIGNOUT as 0. The result returns under 2064 to the first branch of
     * onActivityResult.
     */
    @Override
    public void triggerCRMError() {

        Intent ccr_error = new Intent(getBaseContext(), ActivitySTCCRMError.class);
        ccr_error.putExtra("NO_SIGNOUT", 0);
        startActivityForResult(ccr_error, 2064);
    }

    /* NATIVE ACTIVITY METHODS */
    @Override
    public void goBack()
    {
        finish();
    }

    public void goToShop()
    {
        navBar.goHome();
    }

    /**
     * Public tab switches for fragments. Id 4 is the more tab registered in
     * initializeBottomNavigationBar.
     */
    public void goToMore()
    {
        navBar.goToTab(4);
    }

    @Override
    protected void launchSplashAndRefresh()
    {
        // Guest Main Activity refresh the view and launch the splash
        navBar.goHomeAndRefresh();

        // After the home-and-refresh request, the splash is opened 300 ms later on the main looper
        // with VIEW_ONLY set to 1.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Intent splash = new Intent(this, ActivitySplash.class);
            splash.putExtra("VIEW_ONLY", 1);
            startActivity(splash);
        }, 300);

    }

    // IMAGE BANNER NO BANNER METHODS

    public void onShowBannerForRewardsTab(String statusBarColorForBannerRewards)
    {
        // The state is stored even when another tab is active, so the tab listener can apply it
        // once tab 3 is selected. Only an active tab 3 is recoloured right away.
        this.showBannerForRewards = true;
        this.statusBarColorForBannerRewards = statusBarColorForBannerRewards;

        if(navBar.getActiveItemId() == 3) {
            showBannerUiForRewards();
        }
    }

    public void onNoBannerForRewardsTab()
    {
        // Unlike the banner case, the plain header is applied whatever tab is currently active.
        this.showBannerForRewards = false;
        this.statusBarColorForBannerRewards = null;

        showNoBannerUiForRewards();
    }

    private void showBannerUiForRewards()
    {
        // With a null colour nothing changes, even though showBannerForRewards is true. A non-null
        // string must be a format Color.parseColor accepts, such as #RRGGBB, or it throws
        // IllegalArgumentException.
        if(statusBarColorForBannerRewards != null) {
            changeStatusBarColor(statusBarColorForBannerRewards, true);

            findViewById(R.id.clHeader).setBackgroundColor(Color.parseColor(statusBarColorForBannerRewards));

            View header = findViewById(R.id.clHeader);
            ((TextView) header.findViewById(R.id.txtTitle)).setTextColor(ContextCompat.getColor(this, R.color.colorwhite));
        }
    }

    private void showNoBannerUiForRewards()
    {
        // Restores the white status bar and header with the normal title colour. Every tab except
        // a bannered rewards tab ends up here.
        changeStatusBarColor(R.color.colorwhite,false);
        findViewById(R.id.clHeader).setBackgroundColor(ContextCompat.getColor(this, R.color.colorwhite));

        View header = findViewById(R.id.clHeader);
        ((TextView)header.findViewById(R.id.txtTitle)).setTextColor(ContextCompat.getColor(this, R.color.colortext));
    }

    /* BOTTOM NAVIGATION BAR METHODS */
    private void initialize()
    {
        // The tabs must be registered before goHome can switch to one. The non-logged-in open
        // event is tracked on each call.
        initializeBottomNavigationBar();

        if(continueToEshop) {
            navBar.goHome();
        }

        Analytics.with(this).track("App_Open_Non_Logged_In");
    }

    private void initializeBottomNavigationBar()
    {
        ArrayList<NavigationBar.FragmentInfo> fragments = new ArrayList<>();

        // Each tab reuses a fragment still held under its tag, for example after recreate() from a
        // language change, and creates a new one only when the lookup returns null. Whether the
        // fragment is new is passed to the bar with its id and tag.
        Fragment loginTabFragment = getSupportFragmentManager().findFragmentByTag(TAG_LOGIN);
        boolean isLoginTabFragmentNew = loginTabFragment == null;
        loginTabFragment = isLoginTabFragmentNew ? new FragmentGuestLogin() : getSupportFragmentManager().findFragmentByTag(TAG_LOGIN);

        NavigationBar.FragmentInfo loginTabFragmentInfo = new NavigationBar.FragmentInfo(1,
                loginTabFragment, TAG_LOGIN, isLoginTabFragmentNew);
        fragments.add(loginTabFragmentInfo);


        Fragment eshopTabFragment = getSupportFragmentManager().findFragmentByTag(TAG_ESHOP);
        boolean isEshopTabFragmentNew = eshopTabFragment == null;
        eshopTabFragment = isEshopTabFragmentNew ? new FragmentEoaGuestHomepage() : getSupportFragmentManager().findFragmentByTag(TAG_ESHOP);

        NavigationBar.FragmentInfo eshopTabFragmentInfo = new NavigationBar.FragmentInfo(2,
                eshopTabFragment, TAG_ESHOP, isEshopTabFragmentNew);
        fragments.add(eshopTabFragmentInfo);


        Fragment rewardsTabFragment = getSupportFragmentManager().findFragmentByTag(TAG_REWARDS);
        boolean isRewardsTabFragmentNew = rewardsTabFragment == null;
        rewardsTabFragment = isRewardsTabFragmentNew ? new FragmentGuestNtoMerchants() : getSupportFragmentManager().findFragmentByTag(TAG_REWARDS);

        NavigationBar.FragmentInfo rewardsTabFragmentInfo = new NavigationBar.FragmentInfo(3,
                rewardsTabFragment, TAG_REWARDS, isRewardsTabFragmentNew);
        fragments.add(rewardsTabFragmentInfo);


        Fragment moreTabFragment = getSupportFragmentManager().findFragmentByTag(TAG_MORE);
        boolean isMoreTabFragmentNew = moreTabFragment == null;
        moreTabFragment = isMoreTabFragmentNew ? new FragmentGuestMore() : getSupportFragmentManager().findFragmentByTag(TAG_MORE);

        NavigationBar.FragmentInfo moreTabFragmentInfo = new NavigationBar.FragmentInfo(4,
                moreTabFragment, TAG_MORE, isMoreTabFragmentNew);
        fragments.add(moreTabFragmentInfo);

        // The listener is attached before initializeFragments, which receives TAG_ESHOP with id 2
        // as the starting tab and R.id.fragmentHost as the container.
        navBar.setOnTabSelectedListener(tabSelectedListener);
        navBar.initializeFragments(this, R.id.fragmentHost, fragments, TAG_ESHOP, 2);
    }
    /**
     * Looks for a saved eKYC order. A SIM order session takes priority when both are saved, and
     * with neither no dialog is shown. Continue reopens that order; start-new resets its saved
     * session.
     */
    private void checkEkycSavedSession()
    {
        // check for saved eky session states to identify the type of order in progress
        SimOrder simOrder = DataAccess.getInstance().getEkyc2SimOrderSavedSession();
        DeviceOrder deviceOrder = DataAccess.getInstance().getEkyc3DeviceOrderSavedSession();

        Ekyc2ActivityBase.EkycOrderType type;

        // A session counts only when its id is non-null and non-empty, so an order saved with an
        // empty id is treated as no order.
        if(simOrder != null && simOrder.getSessionID() != null && !simOrder.getSessionID().isEmpty()) {
            type = Ekyc2ActivityBase.EkycOrderType.EKYC2;
        } else if(deviceOrder != null && deviceOrder.getSessionId() != null && !deviceOrder.getSessionId().isEmpty()) {
            type = Ekyc2ActivityBase.EkycOrderType.EKYC3;
        } else {
            return;
        }

        // saved ekyc session found
        displaySTCDialog(getString(R.string.ekyc_savedsession_title), getString(R.string.ekyc_savedsession_message), R.string.generic_continue, R.string.ekyc_savedsession_startnew, new ActionBarActivityBase.ISTCDialog() {
            @Override
            public void onPositive() {

                if(type.equals(Ekyc2ActivityBase.EkycOrderType.EKYC2)) {
                    openEkyc2Saved(simOrder);
                } else {
                    openEkyc3Saved(deviceOrder);
                }
            }

            @Override
            public void onNegative()
            {
                if(type.equals(Ekyc2ActivityBase.EkycOrderType.EKYC2)) {
                    DataAccess.getInstance().resetEkyc2SimOrderSession();
                } else if (deviceOrder != null) {
                    DataAccess.getInstance().resetEkyc3DeviceOrderSession(deviceOrder.getSessionId(), false);
                }
            }
        });
    }

    /**
     * Both saved-order paths open the same screen under request 2097 and differ only in the extra
     * key, DeviceOrder or SimOrder. The result is handled in the shared login branch.
     */
    private void openEkyc3Saved(DeviceOrder deviceOrder)
    {
        Intent saveSessionIntent = new Intent(this, ActivityEoaGuestHomepageOld.class);
        saveSessionIntent.putExtra("DeviceOrder", deviceOrder);
        startActivityForResult(saveSessionIntent, 2097);
    }

    private void openEkyc2Saved(SimOrder simOrder)
    {
        Intent saveSessionIntent = new Intent(this, ActivityEoaGuestHomepageOld.class);
        saveSessionIntent.putExtra("SimOrder", simOrder);
        startActivityForResult(saveSessionIntent, 2097);
    }

    /**
     * Rebuilds a target from the n query parameter and appends every other parameter to it,
     * re-encoded. For example, the query n=quickpay&a=1&b=x y gives quickpay?a=1&b=x%20y. Returns
     * false when n is absent, leaving the link unhandled.
     */
    private boolean processLoggedOutDeepLink(Uri dataScheme)
    {
        String url = dataScheme.getQueryParameter("n");
        if(url != null)
        {
            StringBuilder fullUrl = new StringBuilder(url);

            for(String key : dataScheme.getQueryParameterNames())
            {
                if(key.equalsIgnoreCase("n")) {
                    continue;
                }

                // The first appended parameter uses ? and later ones use &, unless n already
                // contained ?, in which case & is used from the start. A repeated key contributes
                // only its first value, since the names come back as a set.
                String separator = fullUrl.indexOf("?") == -1 ? "?" : "&";

                fullUrl.append(separator)
                        .append(key)
                        .append("=")
                        .append(Uri.encode(dataScheme.getQueryParameter(key)));
            }

            openNativeScreen(fullUrl.toString());

            return true;
        }

        return false;
    }

    /**
     * Must run before any overlay call. onCreate calls it ahead of hideModalProgress.
     */
    private void loadUIComponents()
    {
        clProgress = findViewById(R.id.clNormalProgress);
        pbLoadingModal = findViewById(R.id.pbNormalProgress);
    }

    /* CLICK LISTENERS */

    private final View.OnClickListener clickListenerLoginTab = view -> navBar.goToTab(1);

    /**
     * Shared by the login button, the logout path and LOGINOPEN results. Request 2013 routes the
     * outcome to the shared login branch of onActivityResult.
     */
    public void loginClick()
    {
        Intent loginIntent = new Intent(getBaseContext(), ActivitySTCLogin.class);

        startActivityForResult(loginIntent, 2013);
    }

    /**
     * Logs the login click through the analytics helper, then tracks "Login Started", before
     * opening the login screen.
     */
    public final View.OnClickListener clickListenerLogin = view -> {

        logFirebaseLoginClickEvent();

        Analytics.with(this).track("Login Started");

        loginClick();
    };

    /**
     * Runs pre-registration on a background thread and posts the result to the main thread through
     * handler before any UI is touched. API errors show the parsed error, other failures show a
     * snackbar, and a result without PreRegistrationResult data shows a generic error. Otherwise
     * token, type and msisdn go into an AccountRegistration and the create-account screen opens
     * under 2008.
     */
    private void registerClick()
    {
        displayModalProgress();

        new Thread(()->
        {
            // Created on the worker thread, but filled and passed on only inside the posted
            // runnable on the main thread.
            AccountRegistration accountRegister = new AccountRegistration();

            DataResult result = DataAccess.getInstance().stcPreRegistration();

            handler.post(()->{

                hideModalProgress();

                if(result.failed()) {
                    if(result.failedWithApiError()) {
                        displayApiError((ParseProvider.APIError)result.getData());
                    } else {
                        displayErrorSnackBar(result, -1, null);
                    }

                    return;
                }

                if(!result.hasValidData(ParseProvider.PreRegistrationResult.class)) {
                    displayErrorSnackBar(R.string.err_generic);
                    return;
                }

                accountRegister.setToken(((ParseProvider.PreRegistrationResult)result.getData()).token);
                accountRegister.setType(((ParseProvider.PreRegistrationResult)result.getData()).type);
                accountRegister.setMsisdn(((ParseProvider.PreRegistrationResult)result.getData()).msisdn);

                Intent registerIntent = new Intent(getBaseContext(), ActivitySTCCreateAccount.class);

                Bundle dataBundle = new Bundle();
                dataBundle.putParcelable("AccountRegistration", accountRegister);

                registerIntent.putExtras(dataBundle);

                startActivityForResult(registerIntent, 2008);
            });
        }).start();
    }

    public final View.OnClickListener clickListenerRegister = view -> {
        Analytics.with(this).track("Account Creation Started");
        registerClick();
    };

    /**
     * These listeners pass a fixed screen key to openNativeScreen, the same entry point that
     * processLoggedOutDeepLink uses.
     */
    public final View.OnClickListener clickListenerScanAndGo = view -> {

        openNativeScreen("simselfactivation");
    };

    public final View.OnClickListener clickListenerSwitchToStc = view -> {

        openNativeScreen("switchtostc");
    };

    public final View.OnClickListener clickListenerQuickPay = view -> {
        openNativeScreen("quickpay");
    };

    public final View.OnClickListener clickListenerTrackOrder = view -> {
        openNativeScreen("trackorder");
    };

    /**
     * Opens an in-app web view titled with the branch-locations string.
     */
    public final View.OnClickListener clickListenerLocations = view -> {

        openWebview("https://www.telecom-provider.example/support/store-locator?source=mapp", getString(R.string.guest_more_branch_locations));
    };

    /**
     * Request 2052 has no branch of its own in onActivityResult, so only the HOME and CLOSE_APP
     * flags and the base class act on its result.
     */
    public final View.OnClickListener clickListenerSupport = view -> {
        startActivityForResult(new Intent(this, ActivityGuestSupport.class), 2052);
    };

    public final View.OnClickListener clickListenerLiveChat = view -> {

        openLiveChat("Guest");
    };

    /**
     * Does nothing when the profile is already ar. Otherwise it saves ar/AR, applies the locale
     * and right-to-left direction, and invalidates the ControllerSTS singleton. recreate() then
     * rebuilds the screen, and the tabs reuse fragments found by tag.
     */
    private void arabicClick()
    {
        if(vivaProfile.getLocaleLanguage().compareTo("ar") != 0) {
            vivaProfile.setLocaleLanguage("ar");
            vivaProfile.setLocaleCountry("AR");

            DataAccess.getInstance().saveProfile(vivaProfile);

            Environment.changeLocale(vivaProfile.getLocaleLanguage(), vivaProfile.getLocaleCountry(), this);

            ViewCompat.setLayoutDirection(getWindow().getDecorView(), ViewCompat.LAYOUT_DIRECTION_RTL);

            ControllerSTS.getInstance().invalidate();

            recreate();
        }
    }

    /**
     * Mirror of arabicClick with en/US and left-to-right direction, except that ControllerSTS is
     * invalidated before the locale changes rather than after.
     */
    private void englishClick()
    {
        if(vivaProfile.getLocaleLanguage().compareTo("en") != 0) {
            vivaProfile.setLocaleLanguage("en");
            vivaProfile.setLocaleCountry("US");

            DataAccess.getInstance().saveProfile(vivaProfile);

            ControllerSTS.getInstance().invalidate();

            Environment.changeLocale(vivaProfile.getLocaleLanguage(), vivaProfile.getLocaleCountry(), this);

            ViewCompat.setLayoutDirection(getWindow().getDecorView(), ViewCompat.LAYOUT_DIRECTION_LTR);

            recreate();
        }
    }

    /**
     * The result returns under 2039, where REGISTER=1 starts registration.
     */
    private void showMeClick()
    {
        startActivityForResult(new Intent(this, WalkThroughVideoPlayActivity.class), 2039);
    }

    /**
     * Chooses the switch from the DataAccess current profile, not the inherited vivaProfile. ar
     * switches to English; anything else, including a null profile, switches to Arabic. The chosen
     * language is tracked before switching.
     */
    public final View.OnClickListener clickListenerLanguages = view -> {
        VivaProfile profile = DataAccess.getInstance().getCurrentProfile();
        Properties p = new Properties();

        if(profile!= null && profile.getLocaleLanguage().equals("ar")) {
            p.put("selected_language", "English");
            Analytics.with(this).track("Language Selected", p);
            englishClick();
        } else {
            p.put("selected_language", "Arabic");
            Analytics.with(this).track("Language Selected", p);
            arabicClick();
        }
    };

    public final View.OnClickListener clickListenerShowMe = view -> {
        Analytics.with(this).track("Show me how Clicked");
        showMeClick();
    };


    /**
     * Makes the header visible on every switch. Tabs 1, 3 and 4 hide the login shortcut and title,
     * and any other id, such as 2, shows them. Only tab 3 can keep banner colours, and only while
     * showBannerForRewards is set.
     */
    private final NavigationBar.OnTabSelectedListener tabSelectedListener = tabId -> {
        findViewById(R.id.clHeader).setVisibility(View.VISIBLE);

        switch(tabId)
        {
            // login fragment
            case 1:
                findViewById(R.id.txtLogin).setVisibility(View.INVISIBLE);
                findViewById(R.id.ivLogin).setVisibility(View.INVISIBLE);

                findViewById(R.id.txtTitle).setVisibility(View.INVISIBLE);

                showNoBannerUiForRewards();
                break;

            // stc rewards fragment
            case 3:
                findViewById(R.id.txtLogin).setVisibility(View.INVISIBLE);
                findViewById(R.id.ivLogin).setVisibility(View.INVISIBLE);

                findViewById(R.id.txtTitle).setVisibility(View.INVISIBLE);

                if(showBannerForRewards) {
                    showBannerUiForRewards();
                } else {
                    showNoBannerUiForRewards();
                }
                break;

            // more fragment
            case 4:
                findViewById(R.id.txtLogin).setVisibility(View.INVISIBLE);
                findViewById(R.id.ivLogin).setVisibility(View.INVISIBLE);

                findViewById(R.id.txtTitle).setVisibility(View.INVISIBLE);

                showNoBannerUiForRewards();
                break;

            default:
                findViewById(R.id.txtLogin).setVisibility(View.VISIBLE);
                findViewById(R.id.ivLogin).setVisibility(View.VISIBLE);

                findViewById(R.id.txtTitle).setVisibility(View.VISIBLE);

                showNoBannerUiForRewards();
                break;
        }
    };

    /**
     * Logs in with the profile's stored credentials. autoLogin is set before loginNative, so the
     * success and failure callbacks treat this login as automatic.
     */
    private void autoLoginUpgradingUser()
    {
        displayModalProgress();

        autoLogin = true;

        this.loginNative(vivaProfile.getUsername(), vivaProfile.getPassword());

    }

    /* ANALYTICS TRACKING METHODS */

    private void logFirebaseLoginClickEvent()
    {
        // Logs a button_click event with category, action and label, then a login event with no
        // parameters.
        Bundle bundleEvents = new Bundle();
        bundleEvents.putString("event_category", "Login");
        bundleEvents.putString("event_action", "Navigation - Button Click");
        bundleEvents.putString("event_label", "Login Clicked");

        firebaseAnalytics.logEvent("button_click", bundleEvents);

        firebaseAnalytics.logEvent("login", null);
    }

    /* PROGRESS OVERLAY METHODS */

    private void displayModalProgress()
    {
        // Returns early when the overlay is missing or already shown, so repeated calls have no
        // effect. Making it clickable lets the overlay consume taps instead of the views beneath
        // it.
        if(clProgress == null || clProgress.getVisibility() == View.VISIBLE) {
            return;
        }

        clProgress.setClickable(true);
        clProgress.setVisibility(View.VISIBLE);
        pbLoadingModal.setVisibility(View.VISIBLE);
    }

    private void hideModalProgress()
    {
        // Hides the overlay without checking visibility once the views exist, so it can be called
        // when nothing is showing.
        if(clProgress == null) {
            return;
        }

        clProgress.setVisibility(View.GONE);
        pbLoadingModal.setVisibility(View.GONE);
    }
}
