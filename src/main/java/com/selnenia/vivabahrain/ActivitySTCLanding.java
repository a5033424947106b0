/*
 * Runs the signed-out landing screen: it reads the launch intent and either sends the user to one
 * sub-screen or, by default, opens the guest online shop. Launch handling is split between
 * onByPassUiCreate, which acts on the splash auto-login state, and onCreate, which handles deep
 * links, popups, notification payloads and open-login extras. Login outcomes arrive through the
 * overridden base callbacks, while sub-screen outcomes arrive through onActivityResult, keyed by
 * request code. That result handler chains registration, email validation, account success and
 * native login. The continueToEshop and autoLogin flags are shared between these paths, and
 * background threads hand their results back through handler.
 */
package com.selnenia.vivabahrain;

import ae.pelmebex.stc.activities.GuestDashboardActivity;
import ae.pelmebex.stc.activities.WalkThroughVideoPlayActivity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.ActionBarLoginActivityBase;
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
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

/**
 * Fields used here but not declared, such as username, password, token, saveCredentials,
 * typeOfConnection, vivaProfile, handler and firebaseAnalytics, come from the base class
 * hierarchy, as does loginNative.
 */
public class ActivitySTCLanding extends ActionBarLoginActivityBase {

    /**
     * Starts true and is cleared when a deep link opened a screen, a popup was shown or the splash
     * asked for auto-login; onCreate opens the guest shop at its end only while this is still
     * true.
     */
    private boolean continueToEshop = true;
    /**
     * Overlay and spinner stay null until loadUIComponents runs, so the progress helpers test
     * clProgress for null and treat pbLoadingModal as set whenever clProgress is.
     */
    private View clProgress = null;
    private View pbLoadingModal = null;
    /**
     * The language label and icon always show the language the user would switch to, not the
     * current one.
     */
    private TextView txtLanguage = null;
    private ImageView ivDropdownlanguages = null;
    /**
     * True only for logins started without user input, from the splash state or saved credentials;
     * it makes failures open the CRM error screen instead of a dialog and makes a success set the
     * drawer reload preference.
     */
    private boolean autoLogin = false;

    /*
    region Permission handler
    */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String permissions[], @NonNull final int[] grantResults) {
        switch (requestCode) {
            // 3001 is the camera request made by quickLoginClick; on a grant the scan flow is
            // re-entered and now passes the permission check, while a denial or an empty result
            // from a cancelled request does nothing.
            case 3001: {
                if (grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED) {
                    quickLoginClick();
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
    /*
    endregion
    */


    /*
        Handle Auto Login + Login Callbacks
     */
    @Override
    protected void onGuestDashboardLogin() {
        // The overlay is hidden before leaving for the guest dashboard; enableUI is a no-op in
        // this class.
        hideModalProgress();
        enableUI();
        Intent i = new Intent(getBaseContext(), GuestDashboardActivity.class);
        startActivity(i);
    }

    @Override
    protected void onLoginSuccessful(final boolean isGuestLogin, boolean bSaveCredentials) {

        // The ONBOARDINGAPP preference is cast to Integer, so it must be stored as one; onboarding
        // is shown while the stored value is below 1, e.g. 0 gives true and 1 gives false.
        boolean showOnboarding = (Integer) (DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.ONBOARDINGAPP)) < 1;

        // Start intent for MainScreen
        final Intent i = new Intent(getBaseContext(), ActivityMainScreen.class);
        // The "sso" flag is passed as the string "true" here and as "false" on the notification
        // path in onCreate.
        i.putExtra("sso", "true");

        i.putExtra("onboardingapp", showOnboarding);

        // The main screen starts at once, but this activity only finishes after the background
        // profile save below has completed.
        startActivity(i);

        // Save user profile to Shared Preferences on background
        final Thread t = new Thread(() -> {
            // Save user profile to Shared Preferences
            if (isGuestLogin)
                DataAccess.getInstance().saveGuestProfile(token);
            else
                DataAccess.getInstance().saveProfile(username, password, bSaveCredentials);

            // The drawer reload preference is written only for auto-logins, never after a manual
            // login.
            if (autoLogin)
                DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.FORCERELOADDRAWERMENU, 177);

            // finish is posted through handler so it runs only after the save above, on the
            // handler's thread.
            handler.post(() -> finish());
        });
        t.start();
    }

    @Override
    protected void onLoginFailed(String sTitle, String sMessage) {
        hideModalProgress();
        // With autoLogin set, the user never saw a login form, so a failure goes to the CRM error
        // screen (result 2064) instead of a dialog.
        if (autoLogin) {
            triggerCRMError();
        } else
            displaySTCDialog(sTitle, sMessage, R.string.generic_ok);
    }

    @Override
    protected void onLoginProgress() {
        displayModalProgress();
    }

    @Override
    protected void onLoginProgressEnd() {
        hideModalProgress();
    }
    /*
        endregion
    */


    /*
    region Base Abstract Impl
    */
    @Override
    protected int getContentView() {
        return R.layout.activity_stc_landing_2;
    }

    @Override
    protected void onResetAppState() {
        // Clearing the background time to 0 is the whole of the app-state reset for this screen.
        Environment.APP_BG_TIME = 0;
    }

    @Override
    protected void onCreate() {
        // Init toolbar
        setSupportActionBar(findViewById(R.id.toolbar));
        this.setTitle(R.string.app_name);

        // Cache content views
        loadUIComponents();
        // The overlay is hidden at start so that no spinner from the layout stays visible before
        // any work begins.
        hideModalProgress();

        // The profile is read once here; the privacy link checks its language when the link is
        // clicked, and the toggle label checks it right away.
        final VivaProfile vp = DataAccess.getInstance().getCurrentProfile();
        final TextView txtPrivacy = findViewById(R.id.txtPrivacyStatement);

        final String sText = getString(R.string.landing_privacy_stament);

        setTextViewHTML(txtPrivacy, sText, (v) -> {
            openExternal(vp.getLocaleLanguage().equals("ar") ? "https://www.telecom-portal.example/ar/content/privacy-policy" : "https://www.telecom-portal.example/content/privacy-policy");
        });

        // Translate button depending on language
        if (vp.getLocaleLanguage().equals("ar")) {
            txtLanguage.setText(R.string.landing_lang_english);
            ivDropdownlanguages.setImageResource(R.drawable.language_en);
        } else {
            txtLanguage.setText(R.string.landing_lang_arabic);
            ivDropdownlanguages.setImageResource(R.drawable.language_arabic);
        }

        final TextView txtNoAccount = findViewById(R.id.txtNoAccount);
        // loadUIComponents already bound this text to registerClick directly; rebinding it here
        // routes the tap through clickListenerRegister, which also tracks the analytics event
        // before registering.
        setTextViewHTML(txtNoAccount, getString(R.string.landing_noaccount), (v) -> clickListenerRegister.onClick(txtNoAccount));

        // Process any deep links, notification posts & etc from FCM (Segment)/Facebook/...
        Intent intent = getIntent();
        if (intent != null) {
            // The "http" prefix also matches "https", so web links and links with the app's own
            // scheme are both handled; a link without a scheme is skipped.
            if(intent.getData() != null && intent.getData().getScheme() != null &&
                    (intent.getScheme().startsWith("http") || intent.getData().getScheme().startsWith("stcbh"))) {
                // The call returns true only when the link carried an "n" parameter and a native
                // screen was opened, and only then is the shop fallback dropped.
                if(processLoggedOutDeepLink(intent.getData())) {
                    continueToEshop = false;
                }
            }
            if (intent.getStringExtra("popup") != null) {
                // The popup text is shown with an empty dismiss callback, and the shop is not
                // opened behind it.
                displayErrorDialog(intent.getStringExtra("popup"), () -> {
                });
                continueToEshop = false;
            }
            intent.getIntExtra("FB-DEFFERED-APPLINKS", 0);
            // A notification launch is forwarded to the main screen with its id, converted flag
            // and link, and the link is copied even when null; finish and return skip auto-login,
            // the shop and the open event below.
            if (intent.getStringExtra("notificationType") != null) {
                Intent i = new Intent(getBaseContext(), ActivityMainScreen.class);
                i.putExtra("notificationType", "notification");
                if (intent.getStringExtra("notificationId") != null) {
                    String notificationId = intent.getStringExtra("notificationId");
                    i.putExtra("notificationId", notificationId);
                }
                if (intent.getStringExtra("notificationConverted") != null)
                    i.putExtra("notificationConverted", intent.getStringExtra("notificationConverted"));
                i.putExtra("link", intent.getStringExtra("link"));
                i.putExtra("sso", "false");
                startActivity(i);
                finish();
                return;
            }

            // Silent login needs AUTOLOGIN set to 1, a non-empty saved username and a saved
            // password; returning skips both the shop and the analytics event.
            int intAutoLogin = getIntent().getIntExtra("AUTOLOGIN", 0);

            if (intAutoLogin == 1 && vivaProfile.getUsername() != null && vivaProfile.getUsername().length() > 0
                    && vivaProfile.isPasswordSaved()) {
                // EXISTING LOGGED IN
                autoLoginUpgradingUser();
                return;
            } else {
                // The login screen opens in forgot-password mode under 2013, and its result is
                // handled by the shared branch in onActivityResult.
                if (getIntent().getIntExtra("FORGOTPASSWORDOPEN", 0) == 1) {
                    Intent i = new Intent(this, ActivitySTCLogin.class);
                    i.putExtra("FORGOTPASSWORDOPEN", 1);
                    startActivityForResult(i, 2013);
                    return;
                } else if (getIntent().getIntExtra("LOGINOPEN", 0) == 1) {
                    loginClick();
                    return;
                } else if (intent.hasExtra("open_browser_url")) {
                    // Only http or https links (case-insensitive) are opened, as a browsable view
                    // intent; any other scheme, a null extra that fails to parse, or a launch with
                    // no handling activity shows the not-available snackbar and then falls through
                    // to the shop.
                    try {
                        Uri browserUri = Uri.parse(intent.getStringExtra("open_browser_url"));
                        String browserScheme = browserUri.getScheme();
                        if ("http".equalsIgnoreCase(browserScheme) || "https".equalsIgnoreCase(browserScheme)) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, browserUri);
                            browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                            startActivity(browserIntent);
                            return;
                        } else {
                            displayErrorSnackBar(R.string.err_featurenotavailable);
                        }
                    } catch (Exception ex) {
                        displayErrorSnackBar(R.string.err_featurenotavailable);
                    }
                }
            }
        }
        // This is also reached when the intent is null or carries nothing handled above, so the
        // guest shop is the default destination.
        if (continueToEshop) {
            onlineShopClick();
        }
        // The open event is tracked only when no branch above returned early.
        Analytics.with(this).track("App_Open_Non_Logged_In");

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // For a relaunch with a link, the return value is ignored, because this path never opens
        // the shop.
        if(intent != null && intent.getData() != null && intent.getData().getScheme() != null &&
                (intent.getScheme().startsWith("http") || intent.getData().getScheme().startsWith("stcbh"))) {
            processLoggedOutDeepLink(intent.getData());
        }
        super.onNewIntent(intent);
    }

    /**
     * Nothing is saved or restored, so after a recreate, such as a language switch, every field
     * starts again from its default.
     */
    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    protected boolean onByPassUiCreate() {

        // This is set only for LOGGED_IN_NOT_TRUSTED, the one state that finishes this activity
        // before its layout is built.
        boolean skipUIRequired = false;

        if (getIntent().getIntExtra("SPLASH_AUTO_LOGIN", 0) == 1) {
            // Any splash auto-login launch suppresses the shop, even when no valid state number
            // follows.
            continueToEshop = false;

            // The extra holds an ordinal of AutoLoginState; -1 means no state, and any value from
            // 0 up must be below the number of enum constants, or values()[n] throws.
            int autoLoginStateNumber = getIntent().getIntExtra("AUTO_LOGIN_STATE", -1);
            if (autoLoginStateNumber >= 0) {
                // saveCredentials and autoLogin are set before the switch so that every branch,
                // including the error ones, sees them.
                saveCredentials = true; // On Splash it needs to be always true
                autoLogin = true;

                ActivitySplash.AutoLoginState state = ActivitySplash.AutoLoginState.values()[autoLoginStateNumber];

                switch (state) {
                    case BUSINESS_USER:
                        // For business and admin users, only a dialog is shown, and no login is
                        // attempted.
                        displayBusinessUserDialog();
                        // Fail
                        break;
                    case ADMIN_USER:
                        displayAdminUserDialog();
                        // Fail
                        break;
                    case UPDATE_ERROR:
                        triggerUpdateError();
                        // Continue to App
                        break;
                    case LOGGED_IN_TRUSTED:
                        // In the trusted case, credentials and connection type come straight from
                        // the splash extras, and onLoggedInNative completes the login without a
                        // code.
                        username = getIntent().getStringExtra("AUTO_LOGIN_USER");
                        password = getIntent().getStringExtra("AUTO_LOGIN_PASSWORD");
                        typeOfConnection = getIntent().getIntExtra("AUTO_LOGIN_CONNECTION_TYPE", 0);
                        onLoggedInNative();
                        // Go to Main App
                        break;
                    case LOGGED_IN_NOT_TRUSTED:
                        username = getIntent().getStringExtra("AUTO_LOGIN_USER");
                        password = getIntent().getStringExtra("AUTO_LOGIN_PASSWORD");
                        // In the untrusted case, the one-time code from the splash is passed on,
                        // and this activity finishes at once, since the OTP flow takes over.
                        String otp = getIntent().getStringExtra("AUTO_LOGIN_OTP");
                        typeOfConnection = getIntent().getIntExtra("AUTO_LOGIN_CONNECTION_TYPE", 0);
                        onLoggedInNative(username,otp,typeOfConnection);
                        skipUIRequired = true;
                        finish();
                        break;
                    case INVALID_DATA:
                    case API_ERROR:
                    case ERROR:

                        // Because autoLogin was set above, onLoginFailed routes these states to
                        // triggerCRMError, so the title and message extras are not shown in this
                        // path.
                        onLoginFailed(getIntent().getStringExtra("AUTO_LOGIN_ERROR_TITLE"), getIntent().getStringExtra("AUTO_LOGIN_ERROR"));
                        break;
                    default:
                        // Any other state falls back to a silent login, but only when a non-empty
                        // username and a saved password exist.
                        if (vivaProfile.getUsername() != null && vivaProfile.getUsername().length() > 0 && vivaProfile.isPasswordSaved()) {
                            // EXISTING LOGGED IN
                            autoLoginUpgradingUser();
                        }
                        break;
                }
            }
        }
        return skipUIRequired;
    }

    @Override
    public void onBackPressed() {
        // Back always closes the landing screen without any further checks.
        goBack();
    }
    /*
    endregion
    */

    /*
    region Activity Result Callbacks
    */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        int goHome;
        // 2064 is the CRM error screen; its GOHOMEANDREFRESH and LOGOUT answers return before
        // super and before the CLOSE_APP check, and any other answer falls through.
        if (requestCode == 2064) {
            // Go away from API ERROR
            if (data != null) {
                goHome = data.getIntExtra("GOHOMEANDREFRESH", 0);

                if (goHome == 1) {
                    // A retry is attempted only with saved credentials; without them nothing
                    // happens and the method still returns.
                    if (vivaProfile.getUsername() != null && vivaProfile.getUsername().length() > 0
                            && vivaProfile.isPasswordSaved())
                        autoLoginUpgradingUser();
                    return;
                }

                int logout = data.getIntExtra("LOGOUT", 0);

                if (logout == 1) {
                    displayModalProgress();
                    // The overlay stays up until logout completes, and the login screen opens only
                    // from the completion callback.
                    applyLogout(() -> {
                        hideModalProgress();
                        loginClick();
                    });
                    return;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

        // 2022 is the QR scanner; only an OK result carrying a "qrcode" extra is verified.
        if (requestCode == 2022) {
            if (resultCode == RESULT_OK && data != null) {
                if (data.getStringExtra("qrcode") != null)
                    quickLoginProcessQRCode(data.getStringExtra("qrcode"));
            }
        } else if (requestCode == 2039) {
            if (resultCode == RESULT_OK && data != null) {
                if (data.getIntExtra("REGISTER", 0) == 1) {
                    registerClick();
                }
            }
        } else if (requestCode == 2038) {
            if (resultCode == RESULT_OK && data != null) {
                if (data.getIntExtra("REGISTERRETRY", 0) == 1) {
                    registerClick();
                }
            }
        } else if (requestCode == 2040) {
            // 2040 is the email-sent screen; its registration is forwarded to the success screen
            // under 2028 whatever the result code, even when the parcel is missing.
            if (data != null) {
                AccountRegistration reg = data.getParcelableExtra("AccountRegistration");
                Intent i = new Intent(getBaseContext(), ActivitySTCCreateAccountSuccess.class);
                i.putExtra("AccountRegistration", reg);
                startActivityForResult(i, 2028);
            }
        } else if (requestCode == 2008 || requestCode == 2013 || requestCode == 2097) {
            // Results of the register, login and online shop screens
            if (resultCode == RESULT_OK && data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null && bundle.getInt("LOGINSUCCESS", 0) == 1) {

                    // The onboarding rule matches onLoginSuccessful, but here no profile is saved
                    // and the activity finishes at once.
                    boolean showOnboarding = (Integer) (DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.ONBOARDINGAPP)) < 1;
                    // Start intent for MainScreen
                    Intent i = new Intent(getBaseContext(), ActivityMainScreen.class);
                    i.putExtra("sso", "true");
                    i.putExtra("onboardingapp", showOnboarding);

                    startActivity(i);
                    finish();
                } else if (data.getIntExtra("RESETPASSWORDSUCCESS", 0) == 1) {
                    // After a password reset, the user is logged in with the reset number and new
                    // password, and the outcome returns through the login callbacks.
                    AccountReset resetDetails = data.getParcelableExtra("AccountReset");
                    if (resetDetails != null) {
                        onLoginProgress();
                        loginNative(resetDetails.getMsisdn(), resetDetails.getPassword());
                    }
                } else if (data.hasExtra("REGISTERSUCCESS")) {
                    // A registration takes the path 2008 to 2040 when a validation email was sent,
                    // then 2028, and finally native login; without the email it goes from 2008
                    // straight to 2028.
                    if (data.getIntExtra("REGISTERSUCCESS", 0) == 1) {
                        // Account on successful registration
                        AccountRegistration reg = data.getParcelableExtra("AccountRegistration");
                        // email validation
                        if (data.getIntExtra("VALIDATIONEMAILSENT", 0) == 1) {
                            // Open Email Validation Screen
                            Intent i = new Intent(getBaseContext(), ActivitySTCEmailSent.class);
                            i.putExtra("AccountRegistration", reg);
                            startActivityForResult(i, 2040);
                        } else {
                            Intent i = new Intent(getBaseContext(), ActivitySTCCreateAccountSuccess.class);
                            i.putExtra("AccountRegistration", reg);
                            startActivityForResult(i, 2028);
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
                    Intent i = new Intent(getBaseContext(), ActivitySTCLogin.class);
                    i.putExtra("FORGOTPASSWORDOPEN", 1);
                    startActivityForResult(i, 2013);
                }
            }
        } else if (requestCode == 2028) {
            // 2028 is the account success screen, and the registered number and password are used
            // to log in.
            if (data != null) {
                AccountRegistration details = data.getParcelableExtra("AccountRegistration");
                if (details != null) {
                    onLoginProgress();
                    loginNative(details.getMsisdn(), details.getPassword());
                }
            }
        }
        // CLOSE_APP is honoured for any request code reaching this point, after the branch above
        // has run.
        if (data != null) {
            // Check if we need to close app on result
            int close = data.getIntExtra("CLOSE_APP", 0);
            if (close == 1) {
                finish();
            }
        }
    }

    @Override
    public void triggerCRMError() {
        Intent errorInt = new Intent(getBaseContext(), ActivitySTCCRMError.class);
        // The error screen answers under 2064, which is handled at the top of onActivityResult.
        errorInt.putExtra("NO_SIGNOUT", 0);
        startActivityForResult(errorInt, 2064);
    }
    /*
    endregion
    */

    @Override
    public void goBack() {
        // Going back only finishes the activity; no result is set for the caller.
        finish();
    }

    /*
    region Click Listener
     */
    private final View.OnClickListener clickListenerLogin = (View v) -> {
        // Two Firebase events are logged first, then the analytics event, and only then does the
        // login screen open.
        logFirebaseLoginClickEvent();
        Analytics.with(this).track("Login Started");
        loginClick();
    };

    private final View.OnClickListener clickListenerRegister = (View v) -> {
        Analytics.with(this).track("Account Creation Started");
        registerClick();
    };

    private final View.OnClickListener clickListenerLanguages = (View v) -> {
        // Provide fast toggle for language for unauth mode
        VivaProfile vp = DataAccess.getInstance().getCurrentProfile();
        Properties properties = new Properties();
        if (vp != null && vp.getLocaleLanguage().equals("ar")) {
            properties.put("selected_language", "English");
            Analytics.with(this).track("Language Selected", properties);
            englishClick();
        } else {
            properties.put("selected_language", "Arabic");
            Analytics.with(this).track("Language Selected", properties);
            arabicClick();
        }
    };

    private final View.OnClickListener clickListenerShowMe = (View v) -> {
        Analytics.with(this).track("Show me how Clicked");
        showMeClick();
    };

    private final View.OnClickListener clickListenerQuickLogin = (View v) -> {
        Analytics.with(this).track("Easy checkout Clicked");
        quickLoginClick();
    };

    private final View.OnClickListener clickListenerOnlineShop = (View v) -> {
        Analytics.with(this).track("EKYC - stc Online Shop Clicked", new Properties().putValue("Label", "online shop"));
        onlineShopClick();
    };

    /*
    endregion
    */

    /*
    region Private Functionality Process
     */
    private void checkEkycSavedSession() {
        // A SIM order with a non-empty session id takes precedence over a device order; if neither
        // has a session id, no dialog is shown.
        SimOrder simOrder = DataAccess.getInstance().getEkyc2SimOrderSavedSession();
        DeviceOrder deviceOrder = DataAccess.getInstance().getEkyc3DeviceOrderSavedSession();

        Ekyc2ActivityBase.EkycOrderType orderType;
        if (simOrder != null && simOrder.getSessionID() != null && simOrder.getSessionID().length() != 0)
            orderType = Ekyc2ActivityBase.EkycOrderType.EKYC2;
        else if (deviceOrder != null && deviceOrder.getSessionId() != null && deviceOrder.getSessionId().length() != 0)
            orderType = Ekyc2ActivityBase.EkycOrderType.EKYC3;
        else
            // Do not have any ekyc orders saved
            return;

        // Show Dialog
        Ekyc2ActivityBase.EkycOrderType finalOrderType = orderType;
        // Continue resumes the saved order in the guest shop, while start new discards it; a SIM
        // session is reset outright, and a device session is reset by its session id.
        displaySTCDialog(getString(R.string.ekyc_savedsession_title), getString(R.string.ekyc_savedsession_message),
                R.string.generic_continue, R.string.ekyc_savedsession_startnew, new ActionBarActivityBase.ISTCDialog() {

                    @Override
                    public void onPositive() {
                        if (finalOrderType.equals(Ekyc2ActivityBase.EkycOrderType.EKYC2))
                            openEkyc2Saved(simOrder);
                        else
                            openEkyc3Saved(deviceOrder);
                    }

                    @Override
                    public void onNegative() {
                        if (finalOrderType.equals(Ekyc2ActivityBase.EkycOrderType.EKYC2))
                            DataAccess.getInstance().resetEkyc2SimOrderSession();
                        else if (deviceOrder != null)
                            DataAccess.getInstance().resetEkyc3DeviceOrderSession(deviceOrder.getSessionId(), false);
                    }
                });
    }

    /**
     * Both resume paths open the same guest homepage under 2097 and differ only in the parcel key:
     * "DeviceOrder" here, "SimOrder" below.
     */
    private void openEkyc3Saved(DeviceOrder ekyc3DeviceOrder) {
        Intent i = new Intent(this, ActivityEoaGuestHomepageOld.class);
        i.putExtra("DeviceOrder", ekyc3DeviceOrder);
        startActivityForResult(i, 2097);
    }

    private void openEkyc2Saved(SimOrder ekyc2SimOrder) {
        Intent i = new Intent(this, ActivityEoaGuestHomepageOld.class);
        i.putExtra("SimOrder", ekyc2SimOrder);
        startActivityForResult(i, 2097);
    }

    /**
     * The "n" parameter names the screen, and the other parameters become its query string; e.g.
     * n=plans&id=5&q=a b gives "plans?id=5&q=a%20b", and with n=shop?tab=1 the later parameters
     * are joined with "&".
     */
    private boolean processLoggedOutDeepLink(Uri deepLink) {
        String nativeScreen = deepLink.getQueryParameter("n");

        // Deep link opened the app home screen instead
        if(nativeScreen == null)
            return false;

        // Process the deep link and send to appropriate screen
        StringBuilder urlBuilder = new StringBuilder(nativeScreen);
        for (String queryName : deepLink.getQueryParameterNames()) {
            // Skip n param
            if (queryName.equalsIgnoreCase("n"))
                continue;
            String separator = "?";
            if(urlBuilder.indexOf("?") != -1)
                separator = "&";
            // Values come back decoded from getQueryParameter and are encoded again before they
            // are appended. A repeated name contributes only its first value, because the name set
            // holds each name once.
            urlBuilder.append(separator).append(queryName).append("=").append(Uri.encode(deepLink.getQueryParameter(queryName)));
        }

        // Load the native screen
        openNativeScreen(urlBuilder.toString());

        return true;
    }

    private void openNativeScreen(String screen) {
        Intent i = new Intent(this, ActivityEoaGuestHomepageOld.class);
        // The built path is handed to the guest homepage as NATIVE_URL, and its result is handled
        // under 2097.
        i.putExtra("NATIVE_URL", screen);
        startActivityForResult(i, 2097);
    }

    /**
     * This must run before the progress helpers or the language toggle setup in onCreate, which
     * use the fields set here; both shop buttons share one listener.
     */
    private void loadUIComponents() {
        clProgress = findViewById(R.id.clProgress);
        pbLoadingModal = findViewById(R.id.pbLoadingModal);

        TextView txtShowMe = findViewById(R.id.txtShowMe);
        TextView txtNoAccount =  findViewById(R.id.txtNoAccount);
        setTextViewHTML(txtNoAccount, getString(R.string.landing_noaccount), (v) -> registerClick());
        ivDropdownlanguages = findViewById(R.id.ivDropDownlanguages);
        txtLanguage = findViewById(R.id.txtLanguage);
        View clQuickLogin = findViewById(R.id.clQuickLogin);
        Button btnLogin = findViewById(R.id.btnLogin);
        Button btnStcShop = findViewById(R.id.btnStcShop);
        View rlDropDownLanguages = findViewById(R.id.rlDropDownLanguages);

        // Hook listeners for the click events
        txtShowMe.setOnClickListener(clickListenerShowMe);
        btnLogin.setOnClickListener(clickListenerLogin);
        btnStcShop.setOnClickListener(clickListenerOnlineShop);
        findViewById(R.id.avBtnEshop).setOnClickListener(clickListenerOnlineShop);
        rlDropDownLanguages.setOnClickListener(clickListenerLanguages);
        clQuickLogin.setOnClickListener(clickListenerQuickLogin);
    }

    private void quickLoginProcessQRCode(String token) {
        // The token is verified on a background thread, and the overlay is hidden on the handler
        // before the outcome is shown: success opens the quick-login success screen, an API error
        // shows its dialog, and anything else shows a snackbar.
        displayModalProgress();
        Thread t = new Thread(() -> {
            DataResult data = DataAccess.getInstance().stcEShopVerifyToken(token);
            handler.post(() -> {
                hideModalProgress();
                if (data.getCode() == DataResult.DATACODE.SUCCESS) {
                    // Go to Quick Login Success Screen
                    startActivity(new Intent(getBaseContext(), ActivitySTCQuickLoginSuccess.class));
                } else {
                    if (data.getData() != null && data.getData() instanceof ParseProvider.APIError) {
                        displayApiError((ParseProvider.APIError) data.getData());
                    } else
                        displayErrorSnackBar(data, -1, null);
                }
            });
        });
        t.start();
    }

    private void loginClick() {
        Intent i = new Intent(getBaseContext(), ActivitySTCLogin.class);
        startActivityForResult(i, 2013);
    }

    private void registerClick() {
        // Pre-registration runs off the UI thread; a failure shows either the API error or a
        // snackbar, and only a valid PreRegistrationResult fills token, type and number into the
        // registration passed on under 2008.
        displayModalProgress();
        Thread t = new Thread(() -> {
            AccountRegistration arReg = new AccountRegistration();

            DataResult data = DataAccess.getInstance().stcPreRegistration();
            handler.post(() -> {
                hideModalProgress();
                if (data.failed()) {
                    if (data.failedWithApiError()) {
                        // Display API error
                        displayApiError((ParseProvider.APIError) data.getData());
                    } else {
                        // Display error snackbar
                        displayErrorSnackBar(data, -1, null);
                    }
                } else if (data.hasValidData(ParseProvider.PreRegistrationResult.class)) {
                    arReg.setToken(((ParseProvider.PreRegistrationResult) data.getData()).token);
                    arReg.setType(((ParseProvider.PreRegistrationResult) data.getData()).type);
                    arReg.setMsisdn(((ParseProvider.PreRegistrationResult) data.getData()).msisdn);

                    Intent i = new Intent(getBaseContext(), ActivitySTCCreateAccount.class);
                    Bundle b = new Bundle();
                    b.putParcelable("AccountRegistration", arReg);
                    i.putExtras(b);
                    startActivityForResult(i, 2008);
                } else {
                    // Display internal error
                    displayErrorSnackBar(R.string.err_generic);
                }
            });
        });
        t.start();
    }

    private void arabicClick() {
        // This acts only when the language actually changes: it saves the profile, applies the
        // locale, sets right-to-left layout and recreates, so every string reloads in Arabic.
        if (vivaProfile.getLocaleLanguage().compareTo("ar") != 0) {
            vivaProfile.setLocaleLanguage("ar");
            vivaProfile.setLocaleCountry("AR");

            DataAccess.getInstance().saveProfile(vivaProfile);

            Environment.changeLocale(vivaProfile.getLocaleLanguage(), vivaProfile.getLocaleCountry(), this);
            ViewCompat.setLayoutDirection(getWindow().getDecorView(), ViewCompat.LAYOUT_DIRECTION_RTL);
            // Restart Activity
            recreate();
        }
    }

    private void englishClick() {
        // This mirrors arabicClick for English, with the US country and left-to-right layout.
        if (vivaProfile.getLocaleLanguage().compareTo("en") != 0) {
            vivaProfile.setLocaleLanguage("en");
            vivaProfile.setLocaleCountry("US");

            DataAccess.getInstance().saveProfile(vivaProfile);

            Environment.changeLocale(vivaProfile.getLocaleLanguage(), vivaProfile.getLocaleCountry(), this);
            ViewCompat.setLayoutDirection(getWindow().getDecorView(), ViewCompat.LAYOUT_DIRECTION_LTR);
            // Restart Activity
            recreate();
        }
    }

    private void showMeClick() {
        Intent i = new Intent(this, WalkThroughVideoPlayActivity.class);
        // The walkthrough answers under 2039, which can lead on to registerClick.
        startActivityForResult(i, 2039);
    }

    private void quickLoginClick() {
        // Request for Camera Permissions to access QR Code
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 3001);
            return;
        }
        Intent i = new Intent(this, ActivityTrustedQRCodeScanner.class);
        startActivityForResult(i, 2022);
    }

    private void onlineShopClick() {
        // The guest shop shares 2097 with the saved-order and deep-link screens, so its login or
        // register answers use the shared result branch.
        Intent i = new Intent(this, ActivityEoaGuestHomepageOld.class);
        startActivityForResult(i, 2097);
    }

    private void autoLoginUpgradingUser() {
        displayModalProgress();
        // autoLogin is set before loginNative so that the login callbacks already treat this
        // attempt as an auto-login.
        autoLogin = true;
        // Login Native
        loginNative(vivaProfile.getUsername(), vivaProfile.getPassword());
    }

    private void logFirebaseLoginClickEvent() {
        Bundle params = new Bundle();
        params.putString("event_category", "Login");
        params.putString("event_action", "Navigation - Button Click");
        params.putString("event_label", "Login Clicked");
        // Two events are logged: a generic button click with category, action and label, and a
        // standard login event with no parameters.
        firebaseAnalytics.logEvent("button_click", params);
        firebaseAnalytics.logEvent("login", null);
    }

    private void displayModalProgress() {
        if (clProgress != null) {
            // The overlay is made clickable so it catches taps meant for the controls behind it;
            // showing it again while visible does nothing.
            if (clProgress.getVisibility() != View.VISIBLE) {
                clProgress.setClickable(true);
                clProgress.setVisibility(View.VISIBLE);
                pbLoadingModal.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideModalProgress() {
        if (clProgress == null) return;
        // Both views are hidden on every call, whatever their current state.
        clProgress.setVisibility(View.GONE);
        pbLoadingModal.setVisibility(View.GONE);
    }

    @Override
    protected void enableUI() {
        // Noop
    }

    @Override
    protected void disableUI() {
        // Noop
    }
    /*
    endregion
    */
}
