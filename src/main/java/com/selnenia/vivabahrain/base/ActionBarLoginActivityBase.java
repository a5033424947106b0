/*
 * Runs the login flow for an activity that subclasses this base, from the first credential check
 * through to the final hand-off to the subclass. Native and guest logins run on background threads
 * and post their results back through handler. From there, a chain of screens is started for
 * result: device trust, trusted success, login options, remember account and the two biometric
 * screens. Their answers come back to onActivityResult, keyed by request code, and the chain ends
 * in onLoginSuccessful, onGuestDashboardLogin or onLoginFailed. The fields isGuestLogin,
 * saveCredentials, username and typeOfConnection carry state between the steps, and only the two
 * entry methods reset them, so one of those must start each attempt.
 */
package com.selnenia.vivabahrain.base;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selnenia.vivabahrain.ActivitySTCCRMError;
import com.selnenia.vivabahrain.ActivitySTCDeviceNotTrusted;
import com.selnenia.vivabahrain.ActivitySTCEnableBiometric;
import com.selnenia.vivabahrain.ActivitySTCLoginOptions;
import com.selnenia.vivabahrain.ActivitySTCMakeTrusted;
import com.selnenia.vivabahrain.ActivitySTCRememberAccount;
import com.selnenia.vivabahrain.ActivitySTCSecureBiometric;
import com.selnenia.vivabahrain.ActivitySTCTrustedSuccess;
import com.selnenia.vivabahrain.ActivitySTCUpdateError;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.SecurityPrompts;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public abstract class ActionBarLoginActivityBase extends ActionBarActivityBase {

    /**
     * Kept after loginNative for segmentIdentifyLogin and for the security-prompt lookup in
     * promptsForDeviceTrusted; guestLoginNative sets it to null.
     */
    protected String username = null;
    protected String password = null;
    /**
     * loginNative clears token and typeOfConnection to null and 0. guestLoginNative fills them
     * only when the guest result has a non-zero connection type, and onLoggedInNative() reads
     * typeOfConnection only on the guest branch.
     */
    protected String token = null;
    protected int typeOfConnection = 0;
    /**
     * Chooses between the guest and account branches at every later step, including inside
     * onActivityResult, so it must not change while a login chain is in flight; only loginNative
     * and guestLoginNative assign it.
     */
    private boolean isGuestLogin = false;
    /**
     * Collects the user's remember-me choice across the prompt screens and is finally passed to
     * onLoginSuccessful; several request codes overwrite it from their SAVECREDS extra.
     */
    protected boolean saveCredentials = false;

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 2035) {

            // For the device-not-trusted screen (2035), a cancelled result or missing data does
            // nothing here, so the login neither finishes nor ends its progress from this branch.
            if (resultCode == RESULT_OK && data != null) {
                // RETRY=1 sends the user back to the login form through onDeviceNotTrustedRetry
                // instead of completing the login.
                int retry = data.getIntExtra("RETRY", 0);

                // retry was hit
                if (retry == 1) {
                    onDeviceNotTrustedRetry();
                    return;
                }

                if (isGuestLogin) {
                    onGuestLoggedinNonStcConnectionContinue();
                    return;
                }

                onDeviceNotTrustedContinue();
                return;
            }

        } else if (requestCode == 2029) {

            // Any result other than OK with EMAILCONFIRMED=1 logs the session out and then ends
            // progress through the logout callback.
            if (resultCode == RESULT_OK) {

                if (data != null) {

                    int emailconfirmed = data.getIntExtra("EMAILCONFIRMED", 0);

                    if (emailconfirmed == 1) {

                        boolean devicetrusted = data.getBooleanExtra("DEVICETRUSTED", false);
                        if (devicetrusted) {

                            // Example: with DEVICETRUSTED=true, CONTINUEPROMPTSAVECREDS=0,
                            // SAVECREDS=1 and CONTINUEPROMPTENABLEBIOMETRICS=0, saveCredentials
                            // becomes true and onLoginSuccessful(isGuestLogin, true) runs.
                            int continueToPromptSaveCreds = data.getIntExtra("CONTINUEPROMPTSAVECREDS", 0);
                            if (continueToPromptSaveCreds == 1) {
                                promptForSecurityRememberAccount();
                                return;
                            }

                            int saveCreds = data.getIntExtra("SAVECREDS", 0);
                            if (saveCreds == 1) {
                                saveCredentials = true;
                            }

                            int continueToPromptEnableBiometrics = data.getIntExtra("CONTINUEPROMPTENABLEBIOMETRICS", 0);
                            if (continueToPromptEnableBiometrics == 1) {
                                promptForSecurityEnableBiometric();
                                return;
                            }

                            onLoginSuccessful(isGuestLogin, saveCredentials);
                            return;

                        } else {
                            // On an untrusted device the login completes with saving forced off,
                            // whatever saveCredentials holds.
                            onLoginSuccessful(isGuestLogin, false);
                            return;
                        }

                    }

                    applyLogout(this::onLoginProgressEnd);
                    return;
                }

                applyLogout(this::onLoginProgressEnd);
                return;
            }

            applyLogout(this::onLoginProgressEnd);
            return;

        } else if (requestCode == 2030) {

            if (data != null) {
                // For the remember-account screen (2030), a missing intent means no saving. The
                // screen can then chain to the enable-biometric screen (2031) or the
                // secure-biometric screen (2032), checked in that order.
                int saveCreds = data.getIntExtra("SAVECREDS", 0);
                saveCredentials = (saveCreds == 1);
            } else
                saveCredentials = false;

            if (data != null) {
                int continueToPromptEnableBiometrics = data.getIntExtra("CONTINUEPROMPTENABLEBIOMETRICS", 0);
                if (continueToPromptEnableBiometrics == 1) {
                    promptForSecurityEnableBiometric();
                    return;
                }
            }

            if (data != null) {
                int continueToPromptSecureBiometrics = data.getIntExtra("CONTINUEPROMPTSECUREBIOMETRICS", 0);
                if (continueToPromptSecureBiometrics == 1) {
                    promptForSecuritySecureBiometric();
                    return;
                }
            }

            // Reached only when the remember-account screen asked for no further prompt.
            onLoginSuccessful(isGuestLogin, saveCredentials);

        } else if (requestCode == 2032) {

            if (data != null) {
                // BACK=1 from the secure-biometric screen reopens remember-account (2030), so the
                // user can move back and forth between these screens before a choice is final.
                int back = data.getIntExtra("BACK", 0);

                if (back == 1) {
                    promptForSecurityRememberAccount();
                    return;
                }
            }

            if (data != null) {
                int saveCreds = data.getIntExtra("SAVECREDS", 0);
                saveCredentials = (saveCreds == 1);
            } else
                saveCredentials = false;

            onLoginSuccessful(isGuestLogin, saveCredentials);

        } else if (requestCode == 2031) {

            if (data != null) {
                // The enable-biometric screen (2031) follows the same BACK-then-SAVECREDS order as
                // 2032.
                int back = data.getIntExtra("BACK", 0);

                if (back == 1) {
                    promptForSecurityRememberAccount();
                    return;
                }
            }

            if (data != null) {
                int saveCreds = data.getIntExtra("SAVECREDS", 0);
                saveCredentials = (saveCreds == 1);
            } else
                saveCredentials = false;

            onLoginSuccessful(isGuestLogin, saveCredentials);

        } else if (requestCode == 2041) {

            if (data != null) {
                // TRUSTDEVICE defaults to 1, so only an explicit 0 counts as the user declining.
                // Declining continues as an untrusted guest or account login.
                int tryTrustCurrentDevice = data.getIntExtra("TRUSTDEVICE", 1);
                if (tryTrustCurrentDevice == 0) {

                    // the user chose not to trust the current device
                    if (isGuestLogin) {
                        onGuestLoggedinNonStcConnectionContinue();
                        return;
                    }

                    onDeviceNotTrustedContinue();
                    return;
                }
            }

            if (data != null) {
                // TRUSTED=1 hands over to onDeviceTrusted, and FIRSTTIME=1 adds the
                // trusted-success screen. With no data, or with neither extra matching, this
                // branch starts nothing further.
                int trusted = data.getIntExtra("TRUSTED", 0);

                if (trusted == 1) {
                    int firsttrusted = data.getIntExtra("FIRSTTIME", 0);
                    onDeviceTrusted(firsttrusted == 1);
                    return;
                }
            }

        } else if (requestCode == 2044) {

            // For the login-options screen (2044), a missing intent means no saving. The field and
            // the argument get the same value.
            boolean saveCreds = false;
            if (data != null) {
                int saveCredsExtra = data.getIntExtra("SAVECREDS", 0);
                saveCreds = (saveCredsExtra == 1);
            }

            saveCredentials = saveCreds;
            onLoginSuccessful(isGuestLogin, saveCreds);

        } else if (requestCode == 2046) {

            // When the trusted-success screen (2046) closes, whatever its result, the flow
            // continues with the security-prompt check.
            promptsForDeviceTrusted();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void triggerCRMError() {
        Intent displayCRMErrorScreen = new Intent(getBaseContext(), ActivitySTCCRMError.class);
        // NO_SIGNOUT=1 goes to the error screen. Request codes 2064 and 2065 are not matched by
        // this class's onActivityResult.
        displayCRMErrorScreen.putExtra("NO_SIGNOUT", 1);
        startActivityForResult(displayCRMErrorScreen, 2064);
    }

    @Override
    public void triggerUpdateError() {
        Intent displayCRMErrorScreen = new Intent(getBaseContext(), ActivitySTCUpdateError.class);
        startActivityForResult(displayCRMErrorScreen, 2065);
    }

    protected void loginNative(final String username, final String password) {

        // Clears every field a previous attempt may have set, such as a guest token or
        // isGuestLogin=true, so the later branches see only this login.
        this.token = null;
        this.typeOfConnection = 0;
        this.username = username;
        this.password = password;
        isGuestLogin = false;
        saveCredentials = false;

        onLoginProgress();

        // Cookies are cleared before the request, so cookie state from an earlier session does not
        // come along into this login.
        clearCookies();

        final Thread nativeLogin = new Thread(() -> {

            // call the login native routine
            final DataResult result = DataAccess.getInstance().loginNative(username, password);

            // Runs on the background thread before the UI is touched. On success it records
            // save-credentials YES for this username. A record created new here also gets
            // biometrics UNDEFINED. A failure to store the preference is ignored, so the login
            // still goes on.
            if (result.succeeded() && result.hasValidData(ParseProvider.NativeLoginResult.class)) {
                // mark the credentials as saved in the security prompts
                SecurityPrompts securityPrompts = DataAccess.getInstance().stcGetSecurityPrompts(username);
                if (securityPrompts == null) {
                    securityPrompts = new SecurityPrompts(username);
                    securityPrompts.setEnableBiometrics(SecurityPrompts.STATE.UNDEFINED);
                }

                securityPrompts.setSaveCredentials(SecurityPrompts.STATE.YES);

                try {
                    DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.SECURITYPROMPTS, securityPrompts.toJSONObject().toString());
                } catch (Exception ignore) {
                    // do nothing
                }
            }

            handler.post(() -> {

                // Failures are checked in this order: update error, business user, admin user, API
                // error with server text, then a message taken from getErrorResourceID. Only the
                // first three end progress here; the later two leave that to onLoginFailed.
                if (result.failed()) {

                    if (result.isUpdateError()) {
                        triggerUpdateError();
                        onLoginProgressEnd();
                        return;

                    }

                    if (result.isBusinessUserLogin()) {
                        displayBusinessUserDialog();
                        onLoginProgressEnd();
                        return;
                    }

                    if (result.isAdminUserLogin()) {
                        displayAdminUserDialog();
                        onLoginProgressEnd();
                        return;
                    }

                    if (result.failedWithApiError()) {

                        // When the API error has no body, the "message" entry of mapErrors fills
                        // it, and that changes the error object held by result.
                        if (result.getApiError().errorBody == null) {
                            if (result.getApiError().mapErrors != null) {
                                if (result.getApiError().mapErrors.containsKey("message")) {
                                    result.getApiError().errorBody = result.getApiError().mapErrors.get("message");
                                }
                            }
                        }

                        onLoginFailed(result.getApiError().errorTitle, result.getApiError().errorBody);

                        return;
                    }

                    onLoginFailed(null, getString(getErrorResourceID(result)));

                    return;
                }

                if (result.hasValidData(ParseProvider.NativeLoginResult.class)) {

                    // A successful account login starts with saving on; the later prompt screens
                    // may turn it off.
                    saveCredentials = true;

                    final ParseProvider.NativeLoginResult loginResult = (ParseProvider.NativeLoginResult) result.getData();

                    // When the response has no drawer menu, the menu is fetched first and the
                    // trust step waits for it. trusted==1 goes to onLoggedInNative(), which checks
                    // the session's trust. Any other value passes the OTP and connection type on,
                    // so a trust attempt can be made.
                    if (loginResult.drawerMenuResult == null) {

                        getMenuItems(new IMenuItemsListener() {
                            @Override
                            public void onMenuItemsRetrieved() {

                                if (loginResult.trusted == 1) {
                                    onLoggedInNative();
                                    return;
                                } else {
                                    onLoggedInNative(username, loginResult.randomOTP, loginResult.typeOfConnection);
                                    return;
                                }
                            }

                            @Override
                            public void onError(int code, String message) {
                                onLoginError("1000", getString(R.string.err_generic));
                            }
                        });
                    } else {

                        if (loginResult.trusted == 1) {
                            onLoggedInNative();
                            return;
                        } else {
                            onLoggedInNative(username, loginResult.randomOTP, loginResult.typeOfConnection);
                            return;
                        }

                    }

                } else {
                    // A success flag without NativeLoginResult data is treated as a generic
                    // failure.
                    onLoginFailed(null, getString(R.string.err_generic));
                }

            });
        });
        nativeLogin.start();
    }

    /**
     * Callback for getMenuItems. Both methods are invoked through handler.
     */
    private interface IMenuItemsListener {
        void onMenuItemsRetrieved();

        void onError(int code, String message);
    }

    /**
     * Fetches the menu with both flags true off the UI thread. A failure reports code 1000, which
     * onLoginError turns into the something-wrong title.
     */
    private void getMenuItems(final IMenuItemsListener iMenuItemsListener) {

        final Thread menuItemsThread = new Thread(() -> {

            final DataResult result = DataAccess.getInstance().getMenuNative(true, true);
            handler.post(() -> {

                if (result.failed()) {
                    if (iMenuItemsListener != null)
                        iMenuItemsListener.onError(1000, getString(R.string.err_generic));
                    return;
                }

                iMenuItemsListener.onMenuItemsRetrieved();

            });
        });

        menuItemsThread.start();
    }

    /**
     * Untrusted-device path: identifies the user in analytics, then tries to establish trust. The
     * three order-session resets run on their own thread, and nothing waits for them.
     */
    protected void onLoggedInNative(final String username, final String otp, final int typeOfConnection) {

        segmentIdentifyLogin();

        promptMakeTrusted(username, otp, typeOfConnection);

        // fire and forget
        new Thread(() -> {
            DataAccess.getInstance().resetSimOrderSession();
            DataAccess.getInstance().resetEkyc2SimOrderSession();
            DataAccess.getInstance().resetEkyc3DeviceOrderSession(false);
        }).start();
    }

    /**
     * For a guest, a non-zero typeOfConnection from guestLoginNative completes the login without
     * saving, and 0 opens the guest dashboard. For an account, a trusted session goes to the
     * security prompts, and otherwise the device-not-trusted screen (2035) opens.
     */
    protected void onLoggedInNative() {

        if (isGuestLogin) {

            if (typeOfConnection != 0) {
                onGuestLoggedInStcConnection();
                return;
            } else {
                onGuestLoggedinNonStcConnection();
                return;
            }

        } else {

            segmentIdentifyLogin();

            if (DataAccess.getInstance().isSessionTrusted()) {
                onDeviceTrusted(false);
            } else {
                onDeviceNotTrusted();
            }
        }

        // fire and forget
        new Thread(() -> {
            DataAccess.getInstance().resetSimOrderSession();
            DataAccess.getInstance().resetEkyc2SimOrderSession();
            DataAccess.getInstance().resetEkyc3DeviceOrderSession(false);
        }).start();
    }

    /**
     * If the not-trusted prompt may still be shown, the make-trusted screen opens with the OTP,
     * connection type and username, and its answer returns as 2041. Otherwise the login goes on as
     * untrusted.
     */
    private void onCantEstablishTrust(final String username, final String otp, final int typeOfConnection) {

        if (DataAccess.getInstance().shouldDisplayNotTrustedPrompt()) {
            Intent ActivitySTCMakeTrusted = new Intent(getBaseContext(), ActivitySTCMakeTrusted.class);
            ActivitySTCMakeTrusted.putExtra("OTP", otp);
            ActivitySTCMakeTrusted.putExtra("TYPEOFCONNECTION", typeOfConnection);
            ActivitySTCMakeTrusted.putExtra("USERNAME", username);
            startActivityForResult(ActivitySTCMakeTrusted, 2041);
            return;
        } else {

            if (isGuestLogin) {
                onGuestLoggedinNonStcConnectionContinue();
                return;
            }

            onDeviceNotTrustedContinue();
        }
    }

    /**
     * Tries to trust the device with the login OTP, without showing anything. Every kind of
     * failure falls back to onCantEstablishTrust, so the user sees no error from this step.
     * Success needs either a trust key in the result or a session that already reports trusted.
     */
    private void runEstablishTrustNativeSilent(final String username, final String otp, final int typeOfConnection) {

        final int deviceType = Environment.getDeviceType(this);
        final String deviceName = getDeviceName();

        final Thread thread = new Thread(() -> {
            final DataResult result = DataAccess.getInstance().establishTrustNative(deviceName, deviceType, otp, false);

            handler.post(() -> {

                if (result.failed()) {

                    if (result.failedWithApiError()) {
                        onCantEstablishTrust(username, otp, typeOfConnection);
                        return;
                    }

                    if (result.isApiError()) {
                        onCantEstablishTrust(username, otp, typeOfConnection);
                        return;
                    }

                    // failed with exception, lets not bother the user here
                    onCantEstablishTrust(username, otp, typeOfConnection);
                    return;
                }

                if (result.hasValidData(ParseProvider.EstablishTrustResult.class)) {

                    ParseProvider.EstablishTrustResult establishTrustResult = (ParseProvider.EstablishTrustResult) result.getData();
                    if (establishTrustResult.trustKey != null) {
                        onDeviceTrusted(false);
                        return;
                    }
                }

                // Covers a result without a trust key, or without EstablishTrustResult data, while
                // the session itself is already trusted.
                if (DataAccess.getInstance().isSessionTrusted()) {
                    onDeviceTrusted(false);
                    return;

                } else {
                    onCantEstablishTrust(username, otp, typeOfConnection);
                    return;
                }

            });
        });
        thread.start();
    }

    /**
     * Unlike the silent variant, this one shows failures to the user. An API error appears in a
     * dialog and then the device-not-trusted screen opens. A bare API-error flag opens that screen
     * directly. Any other failure becomes a generic login error.
     */
    private void runEstablishTrustNativeForFiber(final String otp) {

        final int deviceType = Environment.getDeviceType(this);
        final String deviceName = getDeviceName();

        final Thread thread = new Thread(() -> {
            final DataResult result = DataAccess.getInstance().establishTrustNative(deviceName, deviceType, otp, false);

            handler.post(() -> {

                if (result.failed()) {

                    if (result.failedWithApiError()) {
                        displayApiError((ParseProvider.APIError) result.getData(), this::onDeviceNotTrusted);
                        return;
                    }

                    if (result.isApiError()) {
                        onDeviceNotTrusted();
                        return;
                    }
                    onLoginError("1000", getString(R.string.err_generic));
                    return;
                }

                if (result.hasValidData(ParseProvider.EstablishTrustResult.class)) {

                    ParseProvider.EstablishTrustResult establishTrustResult = (ParseProvider.EstablishTrustResult) result.getData();
                    if (establishTrustResult.trustKey != null) {
                        onDeviceTrusted(false);
                        return;
                    }
                }

                if (DataAccess.getInstance().isSessionTrusted()) {
                    onDeviceTrusted(false);
                    return;

                } else {
                    onDeviceNotTrusted();
                    return;
                }

            });
        });
        thread.start();
    }

    /**
     * Unlike loginNative, this does not call onLoginProgress or clearCookies. Any failure other
     * than the business or admin cases still lets the user into the guest dashboard.
     */
    protected void guestLoginNative() {

        this.username = null;
        this.password = null;
        isGuestLogin = true;
        saveCredentials = false;

        final Thread nativeGuestLoginThread = new Thread(() -> {
            final DataResult result = DataAccess.getInstance().guestLoginNative();
            handler.post(() -> {
                if (result.failed()) {
                    if (result.isBusinessUserLogin()) {
                        displayBusinessUserDialog();
                        onLoginProgressEnd();
                        return;
                    }

                    if (result.isAdminUserLogin()) {
                        displayAdminUserDialog();
                        onLoginProgressEnd();
                        return;
                    }

                    onGuestLoggedinNonStcConnection();
                    return;
                }

                if (result.hasValidData(ParseProvider.NativeLoginResult.class)) {

                    ParseProvider.NativeLoginResult loginResult = (ParseProvider.NativeLoginResult) result.getData();

                    // Connection type 0 goes straight to the guest dashboard without storing the
                    // token.
                    if (loginResult.typeOfConnection == 0) {
                        onGuestLoggedinNonStcConnection();
                        return;
                    }

                    // These fields must be set before onLoggedInNative(), which reads
                    // typeOfConnection to pick the guest branch.
                    this.token = loginResult.token;
                    this.typeOfConnection = loginResult.typeOfConnection;

                    if (loginResult.drawerMenuResult == null) {

                        getMenuItems(new IMenuItemsListener() {
                            @Override
                            public void onMenuItemsRetrieved() {
                                onLoggedInNative();
                            }

                            @Override
                            public void onError(int code, String message) {
                                onLoginError("1000", getString(R.string.err_generic));
                            }
                        });

                    } else {
                        onLoggedInNative();
                    }

                } else {
                    onGuestLoggedinNonStcConnection();
                }

            });
        });

        nativeGuestLoginThread.start();
    }

    /**
     * Ends the progress indicator before opening the guest dashboard.
     */
    private void onGuestLoggedinNonStcConnection() {

        onLoginProgressEnd();
        onGuestLoggedinNonStcConnectionContinue();
    }

    private void onDeviceNotTrusted() {

        logFirebaseEvent("Login", "Process - login", "Untrusted", "process", "login_untrusted");

        // The screen start is posted from a new thread, so it runs as a later handler message and
        // not inline with the caller. Its answer returns as 2035.
        final Thread backgroundThread = new Thread(() -> handler.post(() -> {
            Intent ActivitySTCDeviceNotTrusted = new Intent(getBaseContext(), ActivitySTCDeviceNotTrusted.class);
            startActivityForResult(ActivitySTCDeviceNotTrusted, 2035);
            onLoginProgressEnd();
        }));
        backgroundThread.start();
    }

    /**
     * Leaves the user on the login form with progress ended and the UI enabled.
     */
    private void onDeviceNotTrustedRetry() {
        onLoginProgressEnd();
        enableUI();
    }

    private void onGuestLoggedinNonStcConnectionContinue() {
        onGuestDashboardLogin();
        return;
    }

    private void onGuestLoggedInStcConnection() {
        onLoginSuccessful(true, false);
    }

    private void onDeviceNotTrustedContinue() {

        // Records that the not-trusted prompt was shown on a separate thread, then completes the
        // login at once with the current saveCredentials.
        new Thread(() -> DataAccess.getInstance().setNottrustedPromptDisplayed()).start();
        onLoginSuccessful(false, saveCredentials);
    }

    /**
     * firstTime=true shows the trusted-success screen first, and its 2046 result leads on to
     * promptsForDeviceTrusted. Otherwise that check runs now.
     */
    public void onDeviceTrusted(boolean firstTime) {

        logFirebaseEvent("Login", "Process - login", "Trusted", "process", "login_trusted");

        if (firstTime) {
            Intent makeTrustedSuccess = new Intent(getBaseContext(), ActivitySTCTrustedSuccess.class);
            startActivityForResult(makeTrustedSuccess, 2046);
            return;
        } else {
            promptsForDeviceTrusted();
        }
    }

    private void onLoginError(final String errorCode, final String errorDescription) {

        Analytics.with(this).track("Loading Error", new Properties().putValue("Error Name", "Login_Error"));

        // compareToIgnoreCase returning 0 means the codes are equal ignoring case. Every caller in
        // this class passes "1000", which gives the something-wrong title; other codes would give
        // no title.
        if (errorCode.compareToIgnoreCase("1000") == 0) {
            onLoginFailed(getString(R.string.err_somethingwrong), errorDescription);
        } else {
            onLoginFailed(null, errorDescription);
        }
    }

    private void promptMakeTrusted(final String username, final String otp, final int typeOfConnection) {

        // Connection type 3 goes to the trust attempt that shows its errors. For other types, the
        // not-trusted-prompt flag decides between the silent attempt and going on as untrusted.
        if (typeOfConnection == 3) {
            runEstablishTrustNativeForFiber(otp);
            return;
        }

        if (DataAccess.getInstance().shouldDisplayNotTrustedPrompt()) {
            runEstablishTrustNativeSilent(username, otp, typeOfConnection);
            return;

        } else {

            // the user won't be prompted to trust the device, continue as not trusted
            if (isGuestLogin) {
                onGuestLoggedinNonStcConnectionContinue();
                return;
            }
            onDeviceNotTrustedContinue();
        }
    }

    private void promptsForDeviceTrusted() {

        // The stored prompts for username are read through fetchSecurityPrompts, and the result is
        // handled through handler. UNDEFINED opens the login-options screen (2044). YES sets
        // saveCredentials, and any other state leaves the field as it was before
        // onLoginSuccessful.
        fetchSecurityPrompts(username, data -> handler.post(() -> {
            SecurityPrompts securityPrompts = (SecurityPrompts) data;

            if (securityPrompts.isSaveCredentials() == SecurityPrompts.STATE.UNDEFINED) {
                promptForLoginOptions(this.username);
                return;

            } else {

                if (securityPrompts.isSaveCredentials() == SecurityPrompts.STATE.YES) {
                    saveCredentials = true;
                }

                onLoginSuccessful(isGuestLogin, saveCredentials);
            }

        }));
    }

    private void promptForLoginOptions(final String username) {

        // Opens login options after a 500 ms delay. Its answer returns as 2044.
        handler.postDelayed(() -> {
            Intent ActivitySTCLoginOptions = new Intent(getBaseContext(), ActivitySTCLoginOptions.class);
            ActivitySTCLoginOptions.putExtra("USERNAME", username);
            startActivityForResult(ActivitySTCLoginOptions, 2044);
        }, 500);
    }

    private void promptForSecurityRememberAccount() {
        // Its answer returns as 2030 and can chain to the biometric screens.
        Intent ActivitySTCRememberAccount = new Intent(getBaseContext(), ActivitySTCRememberAccount.class);
        startActivityForResult(ActivitySTCRememberAccount, 2030);
    }

    private void promptForSecurityEnableBiometric() {
        // Its answer returns as 2031, where BACK=1 reopens remember-account.
        Intent ActivitySTCEnableBiometric = new Intent(getBaseContext(), ActivitySTCEnableBiometric.class);
        startActivityForResult(ActivitySTCEnableBiometric, 2031);
    }

    private void promptForSecuritySecureBiometric() {
        // Its answer returns as 2032, where BACK=1 reopens remember-account.
        Intent ActivitySTCSecureBiometric = new Intent(getBaseContext(), ActivitySTCSecureBiometric.class);
        startActivityForResult(ActivitySTCSecureBiometric, 2032);
    }

    /**
     * The subclass contract. In this class only loginNative calls onLoginProgress, while
     * onLoginProgressEnd runs on most of the exits that stop a login.
     */
    protected abstract void onLoginProgress();

    protected abstract void onLoginProgressEnd();

    protected abstract void disableUI();

    protected abstract void enableUI();

    protected abstract void onLoginSuccessful(boolean guest, boolean saveCredentials);

    protected abstract void onGuestDashboardLogin();

    protected abstract void onLoginFailed(String title, String description);

    /**
     * Logs out of chat on the calling thread, then logs out through DataAccess on a background
     * thread. Cookies are cleared and the listener called only after that, through handler; a null
     * listener is skipped.
     */
    protected void applyLogout(final IAuthLogout listener) {

        logoutFromCommunicationChat();

        final Thread logoutThread = new Thread(() -> {
            DataAccess.getInstance().logout();
            handler.post(() -> {
                clearCookies();

                if (listener != null) {
                    listener.onLoggedOut();
                }
            });
        });
        logoutThread.start();
    }

    /**
     * Only account logins are identified. A non-email username is sent as the Base64 (NO_WRAP) of
     * "973" plus the username. Otherwise the profile username is used, with "973" added only when
     * missing. Example: "36001234" is identified as Base64 of "97336001234".
     */
    private void segmentIdentifyLogin() {

        if (!isGuestLogin) {
            if (this.username != null) {
                if (!Environment.isValidEmail(this.username)) {

                    Analytics.with(this).identify(Environment.toBase64String(("973" + this.username).getBytes(), Base64.NO_WRAP));
                    return;
                }
            }

            VivaProfile profile = DataAccess.getInstance().getCurrentProfile();

            if (profile != null) {
                if (profile.getUsername() != null) {
                    String username = profile.getUsername();

                    if (!username.startsWith("973")) {
                        username = "973" + username;
                    }

                    Analytics.with(this).identify(Environment.toBase64String(username.getBytes(), Base64.NO_WRAP));
                }
            }
        }
    }

    /**
     * Shown when the login result marks a business user. Its description is set as HTML, and a
     * tapped link containing "activateaccount" opens the account activation page.
     */
    public void displayBusinessUserDialog() {
        View v = getLayoutInflater().inflate(R.layout.dialog_stc_business_user, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setView(v)
                .setCancelable(true);

        TextView txtSubMessage = v.findViewById(R.id.txtSubMessage);
        setTextViewHTML(txtSubMessage, getResources().getString(R.string.err_login_business_user_desc), link -> {
            if (link.contains("activateaccount")) {
                openActivateAccount();
            }
        });

        // The span covers the whole text and turns off underlines in drawing. It is applied only
        // when the TextView holds Spannable text.
        NoUnderlineSpan myNoUnderLineSpan = new NoUnderlineSpan();
        if (txtSubMessage.getText() instanceof Spannable) {
            Spannable s = (Spannable) txtSubMessage.getText();
            s.setSpan(myNoUnderLineSpan, 0, s.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        AlertDialog dialog = dialogBuilder.create();

        Button buttonGotoPortal = v.findViewById(R.id.btnGotoBusinessPortal);
        // The portal button opens the business portal in a viewer and closes the dialog.
        buttonGotoPortal.setOnClickListener(v14 -> {
            gotoBusinessPortal();
            dialog.dismiss();
        });

        dialog.setCancelable(true);
        dialog.setOnCancelListener(dialog1 -> {

            // DO NOTHING
        });

        dialog.setCanceledOnTouchOutside(true);
        // Any exception thrown by show is ignored, so the login flow goes on without the dialog.
        try {
            dialog.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Shown when the login result marks an admin user. It uses the same portal button id and
     * action as the business dialog, without an activation link.
     */
    public void displayAdminUserDialog() {
        View v = getLayoutInflater().inflate(R.layout.dialog_stc_admin_user, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setView(v)
                .setCancelable(true);

        final AlertDialog dialog = dialogBuilder.create();

        Button buttonGotoPortal = v.findViewById(R.id.btnGotoBusinessPortal);
        buttonGotoPortal.setOnClickListener(v14 -> {
            gotoBusinessPortal();
            dialog.dismiss();
        });

        dialog.setCancelable(true);
        dialog.setOnCancelListener(dialog1 -> {

            // DO NOTHING
        });

        dialog.setCanceledOnTouchOutside(true);
        try {
            dialog.show();
        } catch (Exception ignore) {
        }
    }

    /**
     * Extends UnderlineSpan but switches underlining off whenever the text is drawn, so spanned
     * links show without an underline.
     */
    public static class NoUnderlineSpan extends UnderlineSpan {

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setUnderlineText(false);
        }
    }

    /**
     * The profile is read off the UI thread. A locale language of "ar" chooses the Arabic page and
     * anything else, including a null profile, the English one. If starting the viewer throws, a
     * feature-not-available snackbar is shown.
     */
    private void openActivateAccount() {

        final Thread thread = new Thread(() -> {

            final VivaProfile profile = DataAccess.getInstance().getCurrentProfile();

            handler.post(() -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String data;

                    if (profile != null && "ar".equals(profile.getLocaleLanguage())) {
                        data = "https://portal.example/ar/selfcare/user/get-started?action=open_browser";
                    } else {
                        data = "https://portal.example/en/selfcare/user/get-started?action=open_browser";
                    }

                    intent.setData(Uri.parse(data));
                    startActivity(intent);

                } catch (Exception ex) {
                    displayErrorSnackBar(R.string.err_featurenotavailable);
                }
            });
        });

        thread.start();
    }

    /**
     * Picks the Arabic or English portal login page the same way openActivateAccount does, with
     * the same snackbar when no viewer can be started.
     */
    private void gotoBusinessPortal() {

        final Thread thread = new Thread(() -> {

            final VivaProfile profile = DataAccess.getInstance().getCurrentProfile();

            handler.post(() -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String data;

                    if (profile != null && "ar".equals(profile.getLocaleLanguage())) {
                        data = "https://portal.example/ar/login";
                    } else {
                        data = "https://portal.example/en/login";
                    }

                    intent.setData(Uri.parse(data));
                    startActivity(intent);

                } catch (Exception ex) {
                    displayErrorSnackBar(R.string.err_featurenotavailable);
                }
            });
        });

        thread.start();
    }
}
