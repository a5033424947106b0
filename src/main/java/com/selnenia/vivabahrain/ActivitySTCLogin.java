/*
 * Runs a sign-in screen that takes a mobile number or email address plus a password, checks the
 * username format as it is typed, and hands the login itself to the base class through
 * loginNative. The base class reports back through onLoginProgress, onLoginSuccessful,
 * onLoginFailed and onLoginProgressEnd, which switch a progress overlay on and off and end the
 * activity with a result intent. The forgot-password flow fetches pre-registration data on a
 * worker thread, then starts the next screen for a result, and onActivityResult routes what comes
 * back. The two progress spinners share the pbLoadingModal field: whichever one it points at
 * decides whether disableUI and enableUI toggle the forgot-password link or the continue button's
 * label.
 */
package com.selnenia.vivabahrain;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.base.ActionBarLoginActivityBase;
import com.selnenia.vivabahrain.data.AccountReset;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.segment.analytics.Analytics;

public class ActivitySTCLogin extends ActionBarLoginActivityBase {

    /**
     * Views are bound in loadUIComponents, which onCreate calls before any listener or prefill can
     * touch them.
     */
    private EditText edtUsername = null;
    private TextView txtUsernameError = null;
    /**
     * The container whose background shows the username state: plain, focused, correct or error.
     */
    private View llMeterUsername = null;
    private EditText edtPassword = null;
    private View llMeterPassword = null;
    private View clProgress = null;
    /**
     * Reassigned between pbLoadingModal and pbLoadingModal2 by the forgot-password flow. disableUI
     * and enableUI compare it with pbLoadingModal2 to decide which control to hide or restore.
     */
    private View pbLoadingModal = null;
    private ImageView ivViewPassword = null;
    private TextView txtForgotPassword = null;
    private Button btnContinue = null;
    private TextView txtHintUsername = null;

    /**
     * Result of checkUsernameFormat. NA covers both empty and invalid input, and loginClick stops
     * on NA without showing a further message.
     */
    private enum USERNAMEFORMAT {
        NA, PHONE, EMAIL
    }

    /**
     * Set to true in onLoginSuccessful when either onboarding preference is below 1. It is
     * returned to the caller as "onboardingapp" and is never reset within this activity.
     */
    private boolean doDisplayOnBoardingApp = false;

    @Override
    protected int getContentView() {
        return R.layout.activity_stc_login;
    }

    @Override
    protected void onCreate() {

        logFirebaseScreenView("Login");

        // setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.landing_login);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_toolbar_back_primary);
        }

        // load UI contents
        loadUIComponents();

        // determine call parameters
        Intent intent = getIntent();
        if (intent != null) {
            // display pop-up message
            if (intent.getStringExtra("popup") != null) {
                // The dialog's callback is empty, so dismissing it only closes the message.
                displayErrorDialog(intent.getStringExtra("popup"), () -> {
                });
            }

            // notifications
            if (intent.getStringExtra("notificationType") != null) {
                // A notification launch skips this screen: the notification extras are copied to
                // the main screen and this activity finishes. "link" is copied even when absent,
                // and "sso" is always "false".
                Intent logInIntent = new Intent(getBaseContext(), ActivityMainScreen.class);
                logInIntent.putExtra("notificationType", "notification");
                if (intent.getStringExtra("notificationId") != null) {
                    logInIntent.putExtra("notificationId", intent.getStringExtra("notificationId"));
                }
                if (intent.getStringExtra("notificationConverted") != null) {
                    logInIntent.putExtra("notificationConverted", intent.getStringExtra("notificationConverted"));
                }
                logInIntent.putExtra("link", intent.getStringExtra("link"));
                logInIntent.putExtra("sso", "false");
                startActivity(logInIntent);
                finish();
            }
            // get the user's current username for convenience
            else {
                // Pre-fills the last known username and marks it correct without running
                // checkUsernameFormat. The update is posted to the handler so it runs on the UI
                // thread after the current setup.
                VivaProfile profile = DataAccess.getInstance().getFreshCurrentProfile();
                if (profile.getUsername() != null && profile.getUsername().length() > 0) {
                    handler.post(() -> {
                        edtUsername.setText(profile.getUsername());
                        llMeterUsername.setBackgroundResource(R.drawable.containeredittext_correct);
                    });
                }
            }

            // check for forgotpasswordclick opening parameter
            if (intent.getIntExtra("FORGOTPASSWORDOPEN", 0) == 1) {
                forgotPasswordClick();
            }
        }

        // Two toggles in a row leave the state where it started from a null tag: tag null again,
        // the eye_off icon, and a password input type that hides the characters.
        viewPasswordClick();
        viewPasswordClick();
    }

    @Override
    protected void onGuestDashboardLogin() {
    }

    @Override
    public void onBackPressed() {
        // Back navigation goes through goBack, so the caller always receives a result intent
        // rather than a plain cancel.
        goBack();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // callback from ActivitySTCForgotPassword
        if (requestCode == 2012) {
            if (resultCode == RESULT_OK && data != null) {
                if (data.getIntExtra("RESETPASSWORDSUCCESS", 0) == 1) {
                    AccountReset accountReset = data.getParcelableExtra("AccountReset");
                    Intent intent = new Intent(getBaseContext(), ActivitySTCResetPasswordSuccess.class);
                    intent.putExtra("AccountReset", accountReset);
                    startActivityForResult(intent, 2036);
                    return;
                } else if (data.getIntExtra("FORGOTPASSWORDRETRY", 0) == 1) {
                    forgotPasswordClick();
                    return;
                }
            }
        }

        else if (requestCode == 2038) {
            // Request 2038 only honours a retry flag. Other results are ignored.
            if (resultCode == RESULT_OK && data != null) {
                if (data.getIntExtra("FORGOTPASSWORDRETRY", 0) == 1) {
                    forgotPasswordClick();
                    return;
                }
            }
        }

        // callback from ActivitySTCResetPasswordSuccess: return the reset result
        else if (requestCode == 2036) {
            // After the reset-success screen, this activity finishes and passes the AccountReset
            // on to its own caller, along with RESETPASSWORDSUCCESS set to 1.
            Intent intent = new Intent();
            intent.putExtra("RESETPASSWORDSUCCESS", 1);
            intent.putExtra("AccountReset", (AccountReset) data.getParcelableExtra("AccountReset"));
            finishWithIntent(intent);
        }
    }

    @Override
    public void goBack() {
        // Finishes with LANGUAGECHANGE set to 1 in the result, whether or not a language was
        // changed on this screen.
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putInt("LANGUAGECHANGE", 1);
        intent.putExtras(extras);
        finishWithIntent(intent);
    }

    @Override
    protected void onLoginSuccessful(boolean guest, boolean saveCredentials) {
        // The text is read into local strings before finishing, so the background save below works
        // on plain values and not on views.
        String username = edtUsername.getText().toString();
        String password = edtPassword.getText().toString();
        enableUI();

        int onboardingApp = (int) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.ONBOARDINGAPP);
        int onboardingAddon = (int) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.ONBOARDINGADDON);
        // Onboarding is shown if either stored flag is below 1. For example, ONBOARDINGAPP = 1
        // with ONBOARDINGADDON = 0 still sets the flag.
        if (onboardingApp < 1 || onboardingAddon < 1) {
            doDisplayOnBoardingApp = true;
        }

        Intent returnIntent = new Intent();
        Bundle bundleExtra = new Bundle();
        bundleExtra.putInt("LOGINSUCCESS", 1);
        bundleExtra.putBoolean("onboardingapp", doDisplayOnBoardingApp);
        returnIntent.putExtras(bundleExtra);
        finishWithIntent(returnIntent);

        // save profile incl. username/password for STC
        new Thread(() -> DataAccess.getInstance().saveProfile(username, password, saveCredentials)).start();
    }

    @Override
    protected void onLoginFailed(String title, String description) {
        // Cookies are cleared on every failure before the error dialog is shown.
        clearCookies();
        // A null title falls back to the generic login error title, and a null description falls
        // back to the incorrect-login message.
        if (title == null) title = getString(R.string.err_login);
        if (description != null) {
            displaySTCDialog(title, description, R.string.generic_ok);
        } else {
            displaySTCDialog(title, getString(R.string.err_incorrectlogin), R.string.generic_ok);
        }
        // Re-enabling after the dialog is queued lets the user correct the input and try again.
        enableUI();
    }

    @Override
    protected void onLoginProgress() {
        disableUI();
    }

    @Override
    protected void onLoginProgressEnd() {
        enableUI();
    }

    private void loadUIComponents() {

        // map views
        edtUsername = findViewById(R.id.edtLineNumber);
        txtUsernameError = findViewById(R.id.txtLineNumberError);
        edtPassword = findViewById(R.id.edtPassword);
        llMeterUsername = findViewById(R.id.llMeter);
        llMeterPassword = findViewById(R.id.llMeterPassword);
        txtHintUsername = findViewById(R.id.txtHintLineNumber);
        // The floating hint starts invisible and is faded in only once the field has text.
        txtHintUsername.setAlpha(0.0f);
        clProgress = findViewById(R.id.clProgress);
        pbLoadingModal = findViewById(R.id.pbLoadingModal);

        // setup events

        // text change event for username
        edtUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text resets the hint and shows the focused style. Otherwise the format is
                // validated on every change, and the hint fades in only while its alpha is still
                // 0, so it is not restarted on each keystroke.
                if (edtUsername.getText().length() == 0) {
                    txtHintUsername.setAlpha(0.0f);
                    llMeterUsername.setBackgroundResource(R.drawable.containeredittext_focused);
                    txtUsernameError.setVisibility(View.INVISIBLE);
                } else {
                    checkUsernameFormat(edtUsername.getText().toString());

                    if (txtHintUsername.getAlpha() == 0) {
                        fadeinView(txtHintUsername, 1.0f);
                    }
                }
            }
        });

        // click event for viewing password
        ivViewPassword = findViewById(R.id.ivViewPassword);
        ivViewPassword.setOnClickListener(clickListenerViewPassword);

        // click event for logging in
        btnContinue = findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(clickListenerContinue);

        // click event for forgot password
        txtForgotPassword = findViewById(R.id.txtForgotPassword);
        txtForgotPassword.setOnClickListener(clickListenerForgotPassword);

        // Sets the idle state at once: overlay and spinner hidden, and the continue button's label
        // shown, since pbLoadingModal is still the main spinner here.
        enableUI();

        // text change event for password
        edtPassword.addTextChangedListener(new TextWatcher() {

            // Makes sure the input type is chosen only on the first character after the field was
            // empty. Calling setInputType on every keystroke would reset the field each time.
            boolean inputTypeChanged;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // On the first character, the visibility toggle's tag decides the type: null hides
                // the characters, and any tag shows them. Clearing the field switches to plain
                // text and re-arms the flag.
                if (s.length() > 0) {
                    if (!inputTypeChanged) {
                        if (ivViewPassword.getTag() == null) {
                            edtPassword.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        } else {
                            edtPassword.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
                        }
                        // setInputType can move the cursor, so it is put back at the end of the
                        // text.
                        edtPassword.setSelection(s.length()); // set cursor to the end of text
                        inputTypeChanged = true;
                    }
                } else {
                    edtPassword.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
                    inputTypeChanged = false;
                }
            }
        });

        // click event for keyboard ENTER for password
        edtPassword.setOnEditorActionListener(editorActionlistener);

        // focus change events for username & password
        edtUsername.setOnFocusChangeListener(focusChangeListenerUsername);
        edtPassword.setOnFocusChangeListener(focusChangeListenerPassword);
    }

    @Override
    protected void disableUI() {
        // Runs only when the overlay is not yet visible, so repeated calls do not restart the fade
        // or blank the label twice.
        if (clProgress.getVisibility() != View.VISIBLE) {
            clProgress.setAlpha(0.0f);
            // Making the overlay clickable lets it take touches meant for the controls beneath it
            // while a request runs.
            clProgress.setClickable(true);
            clProgress.setVisibility(View.VISIBLE);
            pbLoadingModal.setVisibility(View.VISIBLE);
            fadeinView(clProgress, 0.70f);

            // When the forgot-password spinner is active, the link is hidden in its place.
            // Otherwise the continue button's label is cleared to make room for the main spinner.
            if (pbLoadingModal == findViewById(R.id.pbLoadingModal2)) {
                txtForgotPassword.setVisibility(View.INVISIBLE);
            } else {
                btnContinue.setText("");
            }
        }
    }

    @Override
    protected void enableUI() {
        // Unlike disableUI, this runs without a visibility check, so calling it while already idle
        // does no harm.
        clProgress.setVisibility(View.GONE);
        pbLoadingModal.setVisibility(View.GONE);
        if (pbLoadingModal == findViewById(R.id.pbLoadingModal2)) {
            txtForgotPassword.setVisibility(View.VISIBLE);
        } else {
            btnContinue.setText(R.string.login);
        }
    }

    private void loginClick() {
        String username = edtUsername.getText().toString();
        String password = edtPassword.getText().toString();
        // An empty field gives a snackbar. An invalid format is already shown inline by
        // checkUsernameFormat, so it just returns.
        if (username.length() == 0 || password.length() == 0) {
            displayErrorSnackBar(R.string.err_usernamepasswordmissing);
            return;
        }

        USERNAMEFORMAT usernameFormat = checkUsernameFormat(username);
        if (usernameFormat == USERNAMEFORMAT.NA) return;

        // loading screen and disable UI
        Environment.hideSoftKeyboard(this, getCurrentFocus());
        onLoginProgress();

        // login with username & password
        if (usernameFormat == USERNAMEFORMAT.PHONE && username.startsWith("+973")) {
            username = username.replace("+973", "");
        }
        loginNative(username, password);
    }

    private void passwordFocused() {
        llMeterPassword.setBackgroundResource(R.drawable.containeredittext_focused);
    }

    private void passwordLostFocus() {
        llMeterPassword.setBackgroundResource(R.drawable.containeredittext);
    }

    private void usernameFocused() {
        if (edtUsername.getText().length() == 0) {
            llMeterUsername.setBackgroundResource(R.drawable.containeredittext_focused);
            txtUsernameError.setVisibility(View.INVISIBLE);
        } else {
            checkUsernameFormat(edtUsername.getText().toString());
            if (txtHintUsername.getAlpha() == 0) {
                fadeinView(txtHintUsername, 1.0f);
            }
        }
    }

    private void usernameLostFocus() {
        // For empty text, checkUsernameFormat sets the plain background, and the hint is hidden.
        checkUsernameFormat(edtUsername.getText().toString());
        if (edtUsername.getText().length() == 0) txtHintUsername.setAlpha(0.0f);
    }

    /**
     * Tries the phone format first and the email format second. A checkFormats result of 0 counts
     * as a match. Apart from its return value, it updates the field's background and error text.
     */
    private USERNAMEFORMAT checkUsernameFormat(String username) {
        USERNAMEFORMAT usernameFormat = USERNAMEFORMAT.NA; // our default return format is N/A

        if (username.length() == 0) {
            llMeterUsername.setBackgroundResource(R.drawable.containeredittext);
            txtUsernameError.setVisibility(View.INVISIBLE);
            return usernameFormat;
        }

        // if phone number: check for validity
        StringBuilder sb = new StringBuilder();
        if (!username.startsWith("+973")) {
            sb.append("+973");
        }
        sb.append(username);
        if (Environment.checkFormats(this, "mobile", sb.toString()) == 0) {
            txtUsernameError.setVisibility(View.INVISIBLE);
            llMeterUsername.setBackgroundResource(R.drawable.containeredittext_correct);
            usernameFormat = USERNAMEFORMAT.PHONE;
        }
        // else: check for validity of E-Mail
        else if (Environment.checkFormats(this, "email", username) == 0) {
            txtUsernameError.setVisibility(View.INVISIBLE);
            llMeterUsername.setBackgroundResource(R.drawable.containeredittext_correct);
            usernameFormat = USERNAMEFORMAT.EMAIL;
        }
        // else: invalid format -> error message
        else {
            txtUsernameError.setVisibility(View.VISIBLE);
            llMeterUsername.setBackgroundResource(R.drawable.containeredittext_error);
            txtUsernameError.setText(R.string.err_invalidusername);
        }

        return usernameFormat;
    }

    private void forgotPasswordClick() {

        // loading screen and disable UI
        pbLoadingModal = findViewById(R.id.pbLoadingModal2);
        disableUI();

        // The pre-registration call runs off the UI thread. Its result is handled through the
        // handler on the UI thread.
        new Thread(() -> {
            final AccountReset accountReset = new AccountReset();
            final DataResult result = DataAccess.getInstance().stcPreRegistration();

            handler.post(() -> {
                // handle failed api call
                if (result.failed()) {
                    if (result.failedWithApiError()) {
                        displayApiError((ParseProvider.APIError) result.getData());
                    } else {
                        displayErrorSnackBar(result, -1, null);
                    }
                    enableUI();
                    pbLoadingModal = findViewById(R.id.pbLoadingModal);
                    return;
                }

                // handle invalid result
                if (!result.hasValidData(ParseProvider.PreRegistrationResult.class)) {
                    displayErrorSnackBar(R.string.err_generic);
                    enableUI();
                    pbLoadingModal = findViewById(R.id.pbLoadingModal);
                    return;
                }
                ParseProvider.PreRegistrationResult prr = (ParseProvider.PreRegistrationResult) result.getData();

                // save account reset data for later
                if (prr.type != 0) {
                    accountReset.setToken(prr.token);
                    accountReset.setType(prr.type);
                }

                // load next step
                Intent intent = new Intent(getBaseContext(), ActivitySTCForgotPassword.class);
                Bundle bundleExtra = new Bundle();
                bundleExtra.putParcelable("AccountReset", accountReset);
                intent.putExtras(bundleExtra);
                // The result comes back to onActivityResult as request 2012.
                startActivityForResult(intent, 2012);

                // hide loading
                handler.postDelayed(() -> {
                    enableUI();
                    pbLoadingModal = findViewById(R.id.pbLoadingModal);
                }, 300);
            });
        }).start();
    }

    private void viewPasswordClick() {
        // The tag is the visibility toggle: null means hidden, and any value means shown. Each
        // call flips the tag, the icon and the input type together.
        if (ivViewPassword.getTag() == null) {
            ivViewPassword.setTag(1);
            ivViewPassword.setImageResource(R.drawable.eye_on);
            edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        } else {
            ivViewPassword.setTag(null);
            ivViewPassword.setImageResource(R.drawable.eye_off);
            edtPassword.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        // Moves the cursor back to the end, because changing the input type can reset it.
        if (edtPassword.getText() != null && edtPassword.getText().length() > 0) {
            edtPassword.setSelection(edtPassword.getText().length());
        }
    }

    ////////////////////////////// LISTENERS ////////////////////////////////

    // login click
    private final View.OnClickListener clickListenerContinue = v -> {
        // Tapping the button and pressing the keyboard action both log the same analytics before
        // loginClick.
        logFirebaseLoginClickEvent();

        Analytics.with(ActivitySTCLogin.this).track("Login Clicked");

        loginClick();
    };

    // ENTER button in keyboard
    private final TextView.OnEditorActionListener editorActionlistener = (v, actionId, event) -> {
        logFirebaseLoginClickEvent();

        Analytics.with(ActivitySTCLogin.this).track("Login Clicked");

        loginClick();
        // Returning false leaves the action unconsumed, so the keyboard's default handling still
        // runs after loginClick.
        return false;
    };

    // forgot password link
    private final View.OnClickListener clickListenerForgotPassword = v -> {
        Analytics.with(ActivitySTCLogin.this).track("Forgot Password Clicked");

        // The same entry point is used by the "FORGOTPASSWORDOPEN" launch extra and by retry
        // results in onActivityResult.
        forgotPasswordClick();
    };

    // view password click
    private final View.OnClickListener clickListenerViewPassword = v -> viewPasswordClick();

    // password focus change
    private final View.OnFocusChangeListener focusChangeListenerPassword = (v, hasFocus) -> {
        if (hasFocus) {
            passwordFocused();
        } else {
            passwordLostFocus();
        }
    };

    // username focus change
    private final View.OnFocusChangeListener focusChangeListenerUsername = (v, hasFocus) -> {
        if (hasFocus) {
            usernameFocused();
        } else {
            usernameLostFocus();
        }
    };

    ////////////////////////////// *** ////////////////////////////////

    private void logFirebaseLoginClickEvent() {
        // Sends two analytics events: a "button_click" event with category, action and label, and
        // a "login" event with no parameters.
        Bundle buttonClickBundle = new Bundle();
        buttonClickBundle.putString("event_category", "Login");
        buttonClickBundle.putString("event_action", "Navigation - Button Click");
        buttonClickBundle.putString("event_label", "Login Clicked");
        firebaseAnalytics.logEvent("button_click", buttonClickBundle);

        firebaseAnalytics.logEvent("login", null);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveState(Bundle outBundle) {
    }

}
