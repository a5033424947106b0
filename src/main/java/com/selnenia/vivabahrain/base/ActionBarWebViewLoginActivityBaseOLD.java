/*
 * Runs an activity's login flow by one of two routes. The native route sends credentials or a
 * guest request to DataAccess on a background thread. The WebView route loads a hidden
 * self-submitting HTML form; when a finished page's body looks like JSON, it is parsed as
 * drawer-menu data. Either route then settles device trust, sometimes through an establish-trust
 * call that carries an OTP read from a cookie. It then chains through result-returning screens
 * that onActivityResult tells apart by request code, ending in the subclass's onLoginSuccessful or
 * onLoginFailed. Login state (credentials, token, otp, connection type, guest flag, save choice)
 * lives in fields that each entry point resets and later callbacks read. Background results come
 * back through handler.post before they touch the UI or that state.
 */
package com.selnenia.vivabahrain.base;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selnenia.vivabahrain.ActivitySTCDeviceNotTrusted;
import com.selnenia.vivabahrain.ActivitySTCEnableBiometric;
import com.selnenia.vivabahrain.ActivitySTCRememberAccount;
import com.selnenia.vivabahrain.ActivitySTCSecureBiometric;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.SecurityPrompts;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.ixrerex.sdk.IxrerexSDK;
import com.segment.analytics.Analytics;

import java.util.Date;
import java.util.regex.Pattern;

@SuppressLint({"SetJavaScriptEnabled"})
public abstract class ActionBarWebViewLoginActivityBaseOLD extends ActionBarActivityBase {

    // Value after the first "=" of the trust cookie, captured by checkOTP. It is handed to
    // processHTML or onLoggedIn, and both establish-trust replies set it back to null.
    private String otp = null;
    // Kept so segmentIdentifyLogin can derive an analytics id. Guest entry points null it along
    // with password.
    protected String username = null;
    protected String password = null;
    // Set by the guest flows from the server reply. loginNative clears it.
    protected String token = null;
    // Guest routing switch: 0 sends a guest to the not-trusted screen path, and any other value
    // ends login directly through onGuestLoggedInStcConnection.
    private int typeOfConnection = 0;
    // Picks the guest branches and is passed through to onLoginSuccessful. It stays set until the
    // next entry point resets it.
    private boolean isGuestLogin = false;
    // Filled from SAVECREDS extras or the stored SecurityPrompts state as the prompt chain runs.
    // Later screens overwrite it, so the last screen's answer wins.
    private boolean saveCredentials = false;

    // Dispatches each login sub-screen's result by request code. Each branch either opens the next
    // screen and returns, or ends in onLoginSuccessful or logout. The 2030 to 2032 branches ignore
    // resultCode. Missing data counts as 0 for every flag, so a bare cancel on those screens
    // finishes login without saving credentials.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // device not trusted screen
        if (requestCode == 2035) {
            // Without RESULT_OK and data nothing happens, and the progress state is left as the
            // not-trusted screen found it.
            if (resultCode == RESULT_OK && data != null) {
                // RETRY=1 returns the user to the login form. Any other result continues: guest
                // sessions go to the guest dashboard, the rest finish as an untrusted login.
                if (data.getIntExtra("RETRY", 0) == 1) {
                    onDeviceNotTrustedRetry();
                } else {
                    if (isGuestLogin)
                        onGuestLoggedinNonStcConnectionContinue();
                    else onDeviceNotTrustedContinue();
                }
            }
        } else if (requestCode == 2029) {
            // email confirmation screen
            if (resultCode == RESULT_OK) {

                // A missing or zero EMAILCONFIRMED is treated like a cancel: the session is logged
                // out and progress ends.
                if (data != null && data.getIntExtra("EMAILCONFIRMED", 0) == 1) {

                    boolean deviceTrusted = data.getBooleanExtra("DEVICETRUSTED", false);

                    // An untrusted device finishes at once with saving forced off and skips every
                    // prompt.
                    if (deviceTrusted) {

                        // Checked before SAVECREDS so the remember-account screen makes that
                        // choice itself. Its result comes back under 2030.
                        if (data.getIntExtra("CONTINUEPROMPTSAVECREDS", 0) == 1) {
                            promptForSecurityRememberAccount();
                            return;
                        }

                        // Stays true into the biometric screen only until that screen reports its
                        // own SAVECREDS, which replaces it.
                        if (data.getIntExtra("SAVECREDS", 0) == 1) {
                            saveCredentials = true;
                        }

                        if (data.getIntExtra("CONTINUEPROMPTENABLEBIOMETRICS", 0) == 1) {
                            promptForSecurityEnableBiometric();
                            return;
                        }
                        onLoginSuccessful(isGuestLogin, saveCredentials);
                    } else onLoginSuccessful(isGuestLogin, false);
                } else {
                    logout(() -> onLoginProgressEnd());
                }

            } else {
                logout(() -> onLoginProgressEnd());
            }
        } else if (requestCode == 2030) {
            // remember account screen
            saveCredentials = data != null && data.getIntExtra("SAVECREDS", 0) == 1;

            // The enable prompt is tested before the secure prompt, so if both flags are 1 only
            // the enable-biometric screen (2031) opens.
            if (data != null && data.getIntExtra("CONTINUEPROMPTENABLEBIOMETRICS", 0) == 1) {
                promptForSecurityEnableBiometric();
                return;
            }

            if (data != null && data.getIntExtra("CONTINUEPROMPTSECUREBIOMETRICS", 0) == 1) {
                promptForSecuritySecureBiometric();
                return;
            }

            onLoginSuccessful(isGuestLogin, saveCredentials);
        } else if (requestCode == 2032) {
            // secure biometric screen
            if (data != null && data.getIntExtra("BACK", 0) == 1) {
                // BACK restarts the chain at the remember-account screen rather than ending login.
                promptForSecurityRememberAccount();
                return;
            }
            // The biometric screen's own SAVECREDS replaces the remember-account answer; an absent
            // extra means false.
            saveCredentials = data != null && data.getIntExtra("SAVECREDS", 0) == 1;
            onLoginSuccessful(isGuestLogin, saveCredentials);

        } else if (requestCode == 2031) {
            // enable biometric screen
            if (data != null && data.getIntExtra("BACK", 0) == 1) {
                // Same BACK rule as the secure-biometric branch: control returns to request 2030.
                promptForSecurityRememberAccount();
                return;
            }
            saveCredentials = data != null && data.getIntExtra("SAVECREDS", 0) == 1;
            onLoginSuccessful(isGuestLogin, saveCredentials);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate, so getWebView must already return the view. If it
        // returns null, no settings or client are applied and none of the page callbacks below
        // ever fire.
        initializeWebView();
    }

    // Native credential login. All login state is reset first, so values from an earlier guest or
    // WebView attempt cannot leak into the routing below. Results are checked in order: an API
    // error shows the server's title and body, another failure maps its code to a message
    // resource, and a reply of the wrong type gets the generic message.
    protected void loginNative(final String username, final String password) {
        token = null;
        typeOfConnection = 0;
        this.username = username;
        this.password = password;
        isGuestLogin = false;
        saveCredentials = false;
        onLoginProgress();
        clearCookies();
        new Thread(() -> {
            final DataResult loginResult = DataAccess.getInstance().loginNative(username, password);
            handler.post(() -> {
                if (loginResult.failedWithApiError()) {
                    onLoginFailed(loginResult.getApiError().errorTitle, loginResult.getApiError().errorBody);
                } else if (loginResult.failed()) {
                    onLoginFailed(null, getString(getErrorResourceID(loginResult)));
                } else if (!loginResult.hasValidData(ParseProvider.NativeLoginResult.class)) {
                    onLoginFailed(null, getString(R.string.err_generic));
                } else {
                    ParseProvider.NativeLoginResult nativeLoginResult = (ParseProvider.NativeLoginResult) loginResult.getData();
                    // When the login reply has no drawer menu, menus are fetched first so routing
                    // starts only once they exist. A fetch failure is reported with the "1000"
                    // sentinel title.
                    if (nativeLoginResult.drawerMenuResult == null) {
                        getMenuItems(new IMenuItemsListener() {

                            @Override
                            public void onMenuItemsRetrieved() {
                                // Only trusted == 1 skips the trust exchange. Any other value
                                // passes randomOTP to runEstablishTrustNative.
                                if (nativeLoginResult.trusted == 1) {
                                    onLoggedInNative();
                                } else {
                                    onLoggedInNative(nativeLoginResult.randomOTP);
                                }
                            }

                            @Override
                            public void onError(int resultCode, String message) {
                                onLoginError("1000", getString(R.string.err_generic));
                            }
                        });
                    } else {
                        // The menu came with the login reply, so routing is the same as in the
                        // listener but happens at once.
                        if (nativeLoginResult.trusted == 1) {
                            onLoggedInNative();
                        } else {
                            onLoggedInNative(nativeLoginResult.randomOTP);
                        }
                    }
                }
            });
        }).start();
    }

    // WebView guest login with a pre-registration token. The signature is computed on a worker
    // thread and the page is loaded back on the main thread.
    protected void initiateGuestLogin(final String token) {
        username = null;
        password = null;
        isGuestLogin = true;
        saveCredentials = false;
        new Thread(() -> {
            String deviceUUID = (String) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.DEVICEUUID);
            // Whole seconds since the epoch, with milliseconds truncated: for example 12345678 ms
            // gives 12345. The same number is signed here and posted in the form.
            long epoch = (new Date().getTime() / 1000L);
            String trustedKey = (String) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.TRUSTEDKEY);
            String signature = null;
            // Both stored preferences are needed; if either is null, the signature stays null and
            // the form is built without deviceid, timestamp or signature fields.
            if (deviceUUID != null && trustedKey != null) {
                // The message is the UUID with the decimal seconds appended, e.g. "abc" and 12345
                // give "abc12345", keyed with the stored trusted key under the HmacSHA256
                // algorithm name.
                signature = Environment.hashMac("HmacSHA256", deviceUUID + epoch, trustedKey);
            }
            String finalSignature = signature;
            handler.post(() -> {

                VivaProfile currentProfile = DataAccess.getInstance().getCurrentProfile();

                // Only a profile whose locale language equals "ar", ignoring case, gets the Arabic
                // form action. A null profile or any other language uses the English action.
                if (currentProfile != null && currentProfile.getLocaleLanguage().compareToIgnoreCase("ar") == 0) {
                    // The empty base URL means the page has no origin of its own; its inline
                    // script posts the form to the absolute action.
                    getWebView().loadDataWithBaseURL("", getHTMLStringForGuestLogin("https://scp.stc.com.bh/ar/selfcare/mapplogin?source=mapp&ssoenabled=1&stcapp=1&apilevel=2", token, deviceUUID, finalSignature, epoch), "text/html", "UTF-8", "");
                } else {
                    getWebView().loadDataWithBaseURL("", getHTMLStringForGuestLogin("https://scp.stc.com.bh/en/selfcare/mapplogin?source=mapp&ssoenabled=1&stcapp=1&apilevel=2", token, deviceUUID, finalSignature, epoch), "text/html", "UTF-8", "");
                }
            });
        }).start();
    }

    // Applies WebView settings and installs a client that forwards page events to the handlers
    // below. Nothing is set up when getWebView returns null.
    private void initializeWebView() {
        WebView webView = getWebView();
        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setSavePassword(false);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            String userAgent = webView.getSettings().getUserAgentString();
            // Appends a fixed app marker to the platform's default user agent rather than
            // replacing it.
            userAgent += " (Application=VivaAppV4) (v=3.3.8) (AppLevel=1)";
            webView.getSettings().setUserAgentString(userAgent);
            webView.getSettings().setDomStorageEnabled(true);
            // With LOAD_NO_CACHE every page, including the form's POST result, goes to the network
            // instead of a cached copy.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Before API 24 the platform calls only this String overload, so the error
                    // check and OTP capture run here. From API 24 on, the request overload below
                    // does that work.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        // A true return cancels navigation to an error-handler URL. Otherwise the
                        // trust cookie for that URL is read before the load goes ahead.
                        if (!webViewShouldOverrideUrlLoading(url)) {
                            checkOTP(url);
                            return super.shouldOverrideUrlLoading(view, url);
                        } else return true;
                    } else {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    // Calls the overridable hook for every resource request. WebView invokes this
                    // off the main thread, so overrides must not touch views.
                    webViewShouldInterceptRequest();
                    return super.shouldInterceptRequest(view, url);
                }

                @TargetApi(Build.VERSION_CODES.N)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    // Same handling as the pre-API-24 branch, using the URL taken from the
                    // request.
                    if (!webViewShouldOverrideUrlLoading(url)) {
                        checkOTP(url);
                        return super.shouldOverrideUrlLoading(view, request);
                    } else return true;
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    webViewShouldInterceptRequest();
                    return super.shouldInterceptRequest(view, request);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // Runs after super so the URL checks see every page start, including the
                    // redirect pages that carry action markers.
                    webViewOnPageStarted(url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // The page body is read only once loading has finished, so the JSON check sees
                    // the final document.
                    webViewOnPageFinished(view);
                }

                @Override
                public void onScaleChanged(WebView view, float oldScale, float newScale) {
                    super.onScaleChanged(view, oldScale, newScale);
                    // Forces a redraw after zooming so the content repaints at the new scale.
                    if (view != null) view.invalidate();
                }

                @SuppressWarnings("deprecation")
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    // Limited to pre-M devices because on M and later the request-based overload
                    // handles the error; the check keeps one failure from being reported twice.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                        webViewOnReceiveError(errorCode);
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    // Forwards to an empty hook, so HTTP status errors alone neither end progress
                    // nor show a message.
                    webViewOnReceiveHttpError();
                }

                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    webViewOnReceiveError(error);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                    // ssl errors are only ignored on staging
                    if (Environment.STAGING) handler.proceed();
                    else {
                        // Outside staging the load is aborted, and progress is ended so the login
                        // UI does not stay busy behind the error message.
                        handler.cancel();
                        onLoginProgressEnd();
                        displayErrorSnackBar(R.string.err_generic);
                    }
                }
            });
        }
    }

    // Splits the cookie header on ";" and takes the first segment that contains the trust-cookie
    // name. For example "a=1; x-stc-trustotp=XYZ" yields "XYZ". Every segment checked before a
    // match sets otp to null, so no match leaves null, while a null header leaves the earlier
    // value as it was.
    private void checkOTP(String url) {
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) {
            String[] temp = Pattern.compile(";").split(cookies);
            for (String ar1 : temp) {
                if (ar1.contains("x-stc-trustotp")) {
                    otp = ar1.substring(ar1.indexOf("=") + 1);
                    return;
                } else otp = null;
            }
        }
    }

    // Builds a hidden page whose script creates a POST form (username, password, optional device
    // fields, fixed form_id, empty form_build_id, an op button and current_url) and submits it at
    // once.
    private String getHTMLString(String action, String un, String pw, String deviceID, String signature, long timestamp) {
        String deviceParams = "";
        // The device fields are only added when a signature exists, matching the null-signature
        // case in initiateGuestLogin.
        if (signature != null) {
            deviceParams = "var deviceid = document.createElement(\"input\");" +
                    "deviceid.value=\"" + deviceID + "\";" +
                    "deviceid.name=\"deviceid\";" +
                    "deviceid.type = \"text\";" +
                    "form.appendChild(deviceid);" +
                    "var timestamp = document.createElement(\"input\");" +
                    "timestamp.value=\"" + timestamp + "\";" +
                    "timestamp.name=\"timestamp\";" +
                    "timestamp.type = \"text\";" +
                    "form.appendChild(timestamp);" +
                    "var signature = document.createElement(\"input\");" +
                    "signature.value=\"" + signature + "\";" +
                    "signature.name=\"signature\";" +
                    "signature.type = \"text\";" +
                    "form.appendChild(signature);";
        }
        VivaProfile credentials = new VivaProfile();
        credentials.setUsername(un);
        credentials.setPassword(pw);
        // The password is escaped for a single-quoted JavaScript literal, backslashes first so the
        // backslash added before a quote is not doubled: a'b\ becomes a\'b\\.
        String html = "<html><head><title></title><script type=\"text/javascript\">function autoLogIn(un, pw) {" +
                "var form = document.createElement(\"form\");" +
                "var username = document.createElement(\"input\");" +
                "var password = document.createElement(\"input\");" +
                "var form_id = document.createElement(\"input\");" +
                "var form_build_id = document.createElement(\"input\");" +
                "var btn_submit = document.createElement(\"input\");" +
                "form.method = \"POST\";" +
                "form.action = \"" + action + "\";" +
                "form.id = \"viva-sso-connect-login-form\";" +
                "username.value=un;" +
                "username.name=\"username\";" +
                "username.type = \"text\";" +
                "form.appendChild(username);" +
                "password.value=pw;" +
                "password.name=\"password\";" +
                "password.type = \"password\";" +
                "form.appendChild(password);" +
                deviceParams +
                "form_id.value='viva_sso_connect_login_form_onpage';" +
                "form_id.name=\"form_id\";" +
                "form_id.type = \"hidden\";" +
                "form.appendChild(form_id);" +
                "form_build_id.value='';" +
                "form_build_id.name=\"form_build_id\";" +
                "form_build_id.type = \"hidden\";" +
                "form.appendChild(form_build_id);" +
                "btn_submit.value='Sign in';" +
                "btn_submit.name=\"op\";" +
                "form.appendChild(btn_submit);" +
                "document.body.appendChild(form);" +
                "var currenturl = document.createElement(\"input\");" +
                "currenturl.value=\"" + action + "\";" +
                "currenturl.name=\"current_url\";" +
                "currenturl.type = \"text\";" +
                "form.appendChild(currenturl);" +
                "form.submit();" +
                "}</script></head><body style='display:none;'><script type=\"text/javascript\">autoLogIn('" + credentials.getUsername() + "', '" + credentials.getPassword().replace("\\", "\\\\").replace("'", "\\'") + "');</script></body></html>";
        return html;
    }

    // The guest counterpart of getHTMLString: a single token field replaces the username and
    // password, and the form otherwise has the same fields and submit sequence.
    private String getHTMLStringForGuestLogin(String action, String token, String deviceID, String signature, long timestamp) {
        String html = "<html><head><title></title><script type=\"text/javascript\">function autoLogIn(tk) {" +
                "var form = document.createElement(\"form\");" +
                "var token = document.createElement(\"input\");" +
                "var form_id = document.createElement(\"input\");" +
                "var form_build_id = document.createElement(\"input\");" +
                "var btn_submit = document.createElement(\"input\");" +
                "form.method = \"POST\";" +
                "form.action = \"" + action + "\";" +
                "form.id = \"viva-sso-connect-login-form\";" +
                "token.value=tk;" +
                "token.name=\"token\";" +
                "token.type = \"text\";" +
                "form.appendChild(token);" +
                (signature != null ?
                "var deviceid = document.createElement(\"input\");" +
                "deviceid.value=\"" + deviceID + "\";" +
                "deviceid.name=\"deviceid\";" +
                "deviceid.type = \"text\";" +
                "form.appendChild(deviceid);" +
                "var timestamp = document.createElement(\"input\");" +
                "timestamp.value=\"" + timestamp + "\";" +
                "timestamp.name=\"timestamp\";" +
                "timestamp.type = \"text\";" +
                "form.appendChild(timestamp);" +
                "var signature = document.createElement(\"input\");" +
                "signature.value=\"" + signature + "\";" +
                "signature.name=\"signature\";" +
                "signature.type = \"text\";" +
                "form.appendChild(signature);" : "") +
                "form_id.value='viva_sso_connect_login_form_onpage';" +
                "form_id.name=\"form_id\";" +
                "form_id.type = \"hidden\";" +
                "form.appendChild(form_id);" +
                "form_build_id.value='';" +
                "form_build_id.name=\"form_build_id\";" +
                "form_build_id.type = \"hidden\";" +
                "form.appendChild(form_build_id);" +
                "btn_submit.value='Sign in';" +
                "btn_submit.name=\"op\";" +
                "form.appendChild(btn_submit);" +
                "document.body.appendChild(form);" +
                "var currenturl = document.createElement(\"input\");" +
                "currenturl.value=\"" + action + "\";" +
                "currenturl.name=\"current_url\";" +
                "currenturl.type = \"text\";" +
                "form.appendChild(currenturl);" +
                "form.submit();" +
                "}</script></head><body style='display:none;'><script type=\"text/javascript\">autoLogIn('" + token + "');</script></body></html>";
        return html;
    }

    // The URL checks are independent ifs, not else-ifs, so one URL carrying two markers fires
    // both.
    private void webViewOnPageStarted(String url) {

        // Passes a null title and body, leaving the subclass to choose the wrong-password wording.
        if (url.contains("action=wrong_password")) {
            //incorrect username or password
            onLoginFailed(null, null);
        }

        if (url.contains("action=logout")) {

            String errorTitle = getString(R.string.err_somethingwrong);
            String errorBody = getString(R.string.err_incorrectlogin);

            // A non-empty "message" query parameter replaces the default body. A parse failure
            // keeps the defaults, and the failure is still reported.
            try {
                Uri parsedUri = Uri.parse(url);
                String message = parsedUri.getQueryParameter("message");
                if (message != null && message.length() > 0) errorBody = message;
            } catch (Exception ignored) {
            }
            //error occured of some sort
            onLoginFailed(errorTitle, errorBody);
        }

        if (url.contains("action=session_logout")) {
            //something else happened
        }
    }

    private void webViewOnPageFinished(WebView view) {
        // evaluateJavascript hands back a JSON-encoded value, so a string body arrives quoted.
        // That is why both "\"{" and "{" count as a JSON body, while any other page is ignored.
        view.evaluateJavascript("(function() { return (document.getElementsByTagName('body')[0].innerHTML);})();", html -> {

            if (html.startsWith("\"{") || html.startsWith("{")) {

                // When IxrerexSDK.isRooted returns true, the warning dialog is shown first and
                // processing waits until it closes.
                if (IxrerexSDK.isRooted(this)) {
                    onPhoneRootedDetected(html, otp);
                } else processHTML(html, otp);
            }
        });
    }


    // Shows the limited-features dialog. Pressing its button or cancelling both log the same event
    // and then continue the login, so the warning never stops it. A null html skips parsing and
    // goes to onLoggedIn(false), which fetches menus again.
    private void onPhoneRootedDetected(final String html, final String otp) {
        displayGenericDialog(R.string.trusted_dialog_limitedfeatures, R.string.trusted_dialog_limitedfeatures_description, R.drawable.trusted_warning, -1, R.string.generic_ok, new IGenericDialog() {
            @Override
            public DataResult onActionOneAsync() {
                return new DataResult(DataResult.DATACODE.SUCCESS);
            }

            @Override
            public void onActionOne(DataResult result) {
            }

            @Override
            public void onActionTwo() {

                logFirebaseEvent(
                        "Untrusted Device Engagement",
                        "Navigation – Button Click",
                        "Limited feature access Clicked",
                        "Button_click",
                        "Rooted device popup"
                );

                if (html != null)
                    processHTML(html, otp);
                else
                    onLoggedIn(false, otp);
            }

            @Override
            public void onCancel() {

                logFirebaseEvent(
                        "Untrusted Device Engagement",
                        "Navigation – Button Click",
                        "Limited feature access Clicked",
                        "Button_click",
                        "Rooted device popup"
                );

                if (html != null)
                    processHTML(html, otp);
                else
                    onLoggedIn(false, otp);
            }
        });

    }

    // Html.fromHtml turns the JSON-quoted body into plain text by decoding entities and dropping
    // tags, and DataAccess then parses it as drawer menus. FROM_HTML_MODE_LEGACY on N and later
    // keeps the same result as the single-argument call on older versions.
    private void processHTML(final String html, final String otp) {
        final String finalHTML;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            finalHTML = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
        else finalHTML = Html.fromHtml(html).toString();

        new Thread(() -> {
            final DataResult result = DataAccess.getInstance().getDrawerMenuItems(finalHTML, false);
            // A parse failure is not treated as a login failure: onLoggedIn(false) retries the
            // menu fetch through the API.
            handler.post(() -> onLoggedIn(!result.failed(), otp));
        }).start();
    }

    private interface IMenuItemsListener {

        void onMenuItemsRetrieved();

        void onError(int resultCode, String message);
    }

    // Fetches menus with getMenuNative(true, true) on a worker thread. The listener is called on
    // the main thread with a failure mapped to code 1000 and the generic message.
    private void getMenuItems(final IMenuItemsListener listener) {
        new Thread(() -> {
            final DataResult result = DataAccess.getInstance().getMenuNative(true, true);
            handler.post(() -> {
                if (result.failed()) {
                    if (listener != null)
                        listener.onError(1000, getString(R.string.err_generic));
                } else listener.onMenuItemsRetrieved();
            });
        }).start();
    }

    // Untrusted native login: identify the user for analytics, then try to establish trust with
    // the server-supplied OTP.
    private void onLoggedInNative(String otp) {
        segmentIdentifyLogin();
        runEstablishTrustNative(otp);
    }

    // Guests are routed by typeOfConnection. Non-guests are identified and routed by whether the
    // current session is already trusted.
    private void onLoggedInNative() {
        if (isGuestLogin) {
            if (typeOfConnection != 0) onGuestLoggedInStcConnection();
            else onGuestLoggedinNonStcConnection();
        } else {
            segmentIdentifyLogin();
            boolean isSessionTrusted = DataAccess.getInstance().isSessionTrusted();
            if (isSessionTrusted) onDeviceTrusted(false);
            else onDeviceNotTrusted();
        }
    }

    private void runEstablishTrustNative(final String otp) {

        final int deviceType = Environment.getDeviceType(this);

        final String deviceName = getDeviceName();

        // Read before the call so the success dialog appears only when this call newly trusted the
        // device: already trusted plus a returned key gives onDeviceTrusted(false).
        final boolean sessionAlreadyTrusted = DataAccess.getInstance().isSessionTrusted();

        new Thread(() -> {
            DataResult establishTrustResult = DataAccess.getInstance().establishTrustNative(deviceName, deviceType, otp, false);
            handler.post(() -> {

                // The otp is cleared whatever the outcome, so the next login cannot reuse a spent
                // value.
                this.otp = null;

                if (establishTrustResult.failed()) {
                    // An API error with a payload is shown, then the flow continues as not
                    // trusted. An API error without one goes straight to not trusted. Any other
                    // failure is a generic login error.
                    if (establishTrustResult.failedWithApiError())
                        displayApiError((ParseProvider.APIError) establishTrustResult.getData(), this::onDeviceNotTrusted);
                    else if (establishTrustResult.isApiError())
                        onDeviceNotTrusted();
                    else onLoginError("1000", getString(R.string.err_generic));
                } else if (establishTrustResult.hasValidData(ParseProvider.EstablishTrustResult.class) && ((ParseProvider.EstablishTrustResult) establishTrustResult.getData()).trustKey != null) {
                    // device now trusted
                    onDeviceTrusted(!sessionAlreadyTrusted);
                } else {
                    // Success without a trust key falls back to the session's current trust flag.
                    if (DataAccess.getInstance().isSessionTrusted()) onDeviceTrusted(false);
                    else onDeviceNotTrusted();
                }
            });
        }).start();
    }

    // Continues a WebView login once menu parsing has finished. A non-null otp means the page
    // asked for a trust exchange. Otherwise guests and members are routed as in onLoggedInNative.
    // When parsing failed, menus are fetched from the API and the same routing runs only if that
    // fetch succeeds.
    private void onLoggedIn(boolean drawerMenuDataRetrieveSuccess, String otp) {

        if (drawerMenuDataRetrieveSuccess) {
            if (otp != null) {
                segmentIdentifyLogin();
                runEstablishTrustCall(otp);
            } else {
                if (isGuestLogin) {
                    if (typeOfConnection != 0) onGuestLoggedInStcConnection();
                    else onGuestLoggedinNonStcConnection();
                } else {
                    segmentIdentifyLogin();
                    boolean isSessionTrusted = DataAccess.getInstance().isSessionTrusted();
                    if (isSessionTrusted) onDeviceTrusted(false);
                    else onDeviceNotTrusted();
                }
            }
        } else {
            new Thread(() -> {
                // Second attempt at the menus from the API instead of the page body. Only a
                // SUCCESS code continues the login.
                final DataResult result = DataAccess.getInstance().getDrawerMenuItems(true);
                handler.post(() -> {
                    if (result.getCode() == DataResult.DATACODE.SUCCESS) {
                        if (otp != null) {
                            segmentIdentifyLogin();
                            runEstablishTrustCall(otp);
                        } else {
                            if (isGuestLogin) {
                                if (typeOfConnection != 0) onGuestLoggedInStcConnection();
                                else onGuestLoggedinNonStcConnection();
                            } else {
                                segmentIdentifyLogin();
                                boolean isSessionTrusted = DataAccess.getInstance().isSessionTrusted();
                                if (isSessionTrusted) onDeviceTrusted(false);
                                else onDeviceNotTrusted();
                            }
                        }

                    } else onLoginError("1000", getString(R.string.err_generic));
                });
            }).start();
        }
    }

    // The worker thread only posts back to the main thread, so the device type, device name and
    // profile read happen on the main thread. The queued call's result is then posted to the main
    // thread again before routing.
    private void runEstablishTrustCall(String error89String) {

        new Thread(() -> handler.post(() -> {

            final int deviceType = Environment.getDeviceType(this);
            DataAccess.getInstance().queueEstablishTrustCall(null, vivaProfile.getUsername(), error89String, getDeviceName(), deviceType, result -> handler.post(() -> {

                ActionBarWebViewLoginActivityBaseOLD.this.otp = null;

                // A trust key means newly trusted, so the dialog is shown. An EstablishTrustResult
                // without one falls back to the session flag.
                if (result.getCode() == DataResult.DATACODE.SUCCESS && result.getData() != null && result.getData() instanceof ParseProvider.EstablishTrustResult) {
                    if (((ParseProvider.EstablishTrustResult) result.getData()).trustKey != null) {
                        // device now trusted
                        onDeviceTrusted(true);
                    } else {
                        if (DataAccess.getInstance().isSessionTrusted()) onDeviceTrusted(false);
                        else onDeviceNotTrusted();
                    }
                } else if (result.getData() != null && result.getData() instanceof ParseProvider.APIError) {
                    // A server error is shown first, and dismissing it continues as not trusted.
                    displayApiError((ParseProvider.APIError) result.getData(), ActionBarWebViewLoginActivityBaseOLD.this::onDeviceNotTrusted);
                } else {
                    if (DataAccess.getInstance().isSessionTrusted()) onDeviceTrusted(false);
                    else onDeviceNotTrusted();
                }


            }));
        })).start();
    }

    // Native guest login. The token and connection type from the reply drive onLoggedInNative's
    // guest branch. Any failure or reply of the wrong type sends the user to the non-connection
    // guest path instead of an error.
    protected void guestLoginNative() {
        username = null;
        password = null;
        isGuestLogin = true;
        saveCredentials = false;
        new Thread(() -> {
            final DataResult guestLoginResult = DataAccess.getInstance().guestLoginNative();
            handler.post(() -> {
                if (!guestLoginResult.failed() && guestLoginResult.hasValidData(ParseProvider.NativeLoginResult.class)) {
                    ParseProvider.NativeLoginResult nativeLoginResult = (ParseProvider.NativeLoginResult) guestLoginResult.getData();
                    token = nativeLoginResult.token;
                    typeOfConnection = nativeLoginResult.typeOfConnection;
                    // As in loginNative, a reply without menus fetches them before routing.
                    if (((ParseProvider.NativeLoginResult) guestLoginResult.getData()).drawerMenuResult == null) {
                        getMenuItems(new IMenuItemsListener() {

                            @Override
                            public void onMenuItemsRetrieved() {
                                onLoggedInNative();
                            }

                            @Override
                            public void onError(int resultCode, String message) {
                                onLoginError("1000", getString(R.string.err_generic));
                            }
                        });
                    } else onLoggedInNative();
                } else onGuestLoggedinNonStcConnection();
            });
        }).start();
    }

    // Guest login through pre-registration. The WebView guest login starts only on a SUCCESS code
    // with a PreRegistrationResult where account == 1 and the token is non-null; every other
    // outcome takes the non-connection guest path.
    protected void guestLogin() {
        new Thread(() -> {
            final DataResult preRegistrationResult = DataAccess.getInstance().stcPreRegistration();
            handler.post(() -> {
                if (preRegistrationResult.getCode() == DataResult.DATACODE.SUCCESS) {
                    if (preRegistrationResult.getData() != null && preRegistrationResult.getData() instanceof ParseProvider.PreRegistrationResult) {
                        final ParseProvider.PreRegistrationResult preRegistrationData = (ParseProvider.PreRegistrationResult) preRegistrationResult.getData();
                        token = preRegistrationData.token;
                        typeOfConnection = preRegistrationData.type;
                        username = null;
                        password = null;
                        if (preRegistrationData.account == 1 && token != null)
                            initiateGuestLogin(preRegistrationData.token);
                        else onGuestLoggedinNonStcConnection();
                    } else onGuestLoggedinNonStcConnection();
                } else onGuestLoggedinNonStcConnection();
            });
        }).start();
    }

    // Opens the not-trusted screen in guest mode under request 2035. isGuestLogin is set here as
    // well, so that screen's continue result reaches onGuestDashboardLogin even when this path was
    // reached without an earlier guest entry point.
    private void onGuestLoggedinNonStcConnection() {
        final Intent intent = new Intent(getBaseContext(), ActivitySTCDeviceNotTrusted.class);
        isGuestLogin = true;
        intent.putExtra("GUESTLOGIN", true);
        this.startActivityForResult(intent, 2035);
        onLoginProgressEnd();
    }

    // Logs the untrusted event, then asks on a worker thread whether the prompt should show. If it
    // should not, login finishes directly as untrusted.
    private void onDeviceNotTrusted() {

        logFirebaseEvent(
                "Login",
                "Process - login",
                "Untrusted",
                "process",
                "login_untrusted"
        );

        new Thread(() -> {
            final boolean showNotTrustedPrompt = DataAccess.getInstance().shouldDisplayNotTrustedPrompt();
            handler.post(() -> {
                if (showNotTrustedPrompt) {
                    startActivityForResult(new Intent(getBaseContext(), ActivitySTCDeviceNotTrusted.class), 2035);
                    onLoginProgressEnd();
                } else onDeviceNotTrustedContinue();
            });
        }).start();
    }

    // Ends progress and re-enables input so the user can try again from the login form.
    private void onDeviceNotTrustedRetry() {
        onLoginProgressEnd();
        enableUI();
    }

    private void onGuestLoggedinNonStcConnectionContinue() {
        onGuestDashboardLogin();
    }

    private void onGuestLoggedInStcConnection() {
        onLoginSuccessful(true, false);
    }

    // Records on a worker thread, without waiting, that the prompt was shown, then finishes as a
    // non-guest login with saving forced off.
    private void onDeviceNotTrustedContinue() {
        new Thread(() -> DataAccess.getInstance().setNottrustedPromptDisplayed()).start();
        onLoginSuccessful(false, false);
    }

    // showDialog is true only when trust was newly established. Every dialog outcome, whether the
    // explore button, close or cancel, moves on to the security prompts.
    public void onDeviceTrusted(boolean showDialog) {

        logFirebaseEvent(
                "Login",
                "Process - login",
                "Trusted",
                "process",
                "login_trusted"
        );

        if (showDialog) {
            displayGenericDialog(R.string.trusted_dialog_success, R.string.trusted_dialog_success_description, R.drawable.feedback_icon_success, R.string.trusted_dialog_success_btn_explore, R.string.dialog_btn_close, new IGenericDialog() {
                @Override
                public DataResult onActionOneAsync() {
                    return new DataResult(DataResult.DATACODE.SUCCESS);
                }

                @Override
                public void onActionOne(DataResult result) {
                    promptsForDeviceTrusted();
                }

                @Override
                public void onActionTwo() {
                    promptsForDeviceTrusted();
                }

                @Override
                public void onCancel() {
                    promptsForDeviceTrusted();
                }
            });
        } else promptsForDeviceTrusted();
    }

    // The "1000" sentinel title becomes the generic "something wrong" title. Any other code, such
    // as one from the error-handler URL, is shown with a null title.
    private void onLoginError(String errorTitle, String errorBody) {
        if (errorTitle.compareToIgnoreCase("1000") == 0)
            onLoginFailed(getString(R.string.err_somethingwrong), errorBody);
        else onLoginFailed(null, errorBody);
    }

    // A URL containing "/apperrorhandler?errorCode" reports its errorMessage with "<br/>" and "<br
    // />" turned into newlines, so "Bad<br/>retry" shows on two lines, and returns true to block
    // navigation. Without errorMessage it blocks silently. Any other URL restarts the progress
    // indicator.
    protected boolean webViewShouldOverrideUrlLoading(String url) {
        boolean isError = url.contains("/apperrorhandler?errorCode");
        if (isError) {
            Uri uri = Uri.parse(url);
            String errorCode = uri.getQueryParameter("errorCode");
            String errorMsg = uri.getQueryParameter("errorMessage");
            if (errorMsg != null) {
                errorMsg = errorMsg.replace("<br/>", "\n").replace("<br />", "\n");
                onLoginError(errorCode == null ? "" : errorCode, errorMsg);
            }
        } else onLoginProgress();
        return isError;
    }

    private void webViewOnReceiveHttpError() {
    }

    protected void webViewShouldInterceptRequest() {
    }

    // Pre-M error path: only a host-lookup failure is reported, as a connectivity message; other
    // codes are left to the page.
    private void webViewOnReceiveError(int errorCode) {
        if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
            onLoginProgressEnd();
            displayErrorSnackBar(R.string.err_internet);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void webViewOnReceiveError(WebResourceError error) {
        if (error.getErrorCode() == WebViewClient.ERROR_HOST_LOOKUP) {
            onLoginProgressEnd();
            displayErrorSnackBar(R.string.err_internet);
        } else if (error.getErrorCode() == WebViewClient.ERROR_CONNECT || error.getErrorCode() == WebViewClient.ERROR_BAD_URL || error.getErrorCode() == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE || error.getErrorCode() == WebViewClient.ERROR_TIMEOUT || error.getErrorCode() == WebViewClient.ERROR_TOO_MANY_REQUESTS) {
            onLoginProgressEnd();
            displayErrorSnackBar(R.string.err_generic);
        }
    }

    // Loads the stored security prompts for the profile's username. An UNDEFINED save state opens
    // the remember-account screen and continues in onActivityResult. YES sets saving on. Any other
    // state keeps the current value before finishing login.
    private void promptsForDeviceTrusted() {
        fetchSecurityPrompts(vivaProfile.getUsername(), result -> handler.post(() -> {
            final SecurityPrompts prompts = (SecurityPrompts) result;


            if (prompts.isSaveCredentials() == SecurityPrompts.STATE.UNDEFINED) {
                promptForSecurityRememberAccount();
            } else {
                if (prompts.isSaveCredentials() == SecurityPrompts.STATE.YES)
                    saveCredentials = true;
                onLoginSuccessful(isGuestLogin, saveCredentials);
            }
        }));
    }

    // Its result arrives under request 2030 in onActivityResult.
    private void promptForSecurityRememberAccount() {
        startActivityForResult(new Intent(getBaseContext(), ActivitySTCRememberAccount.class), 2030);
    }

    // Its result arrives under request 2031.
    private void promptForSecurityEnableBiometric() {
        startActivityForResult(new Intent(getBaseContext(), ActivitySTCEnableBiometric.class), 2031);
    }

    // Its result arrives under request 2032.
    private void promptForSecuritySecureBiometric() {
        startActivityForResult(new Intent(getBaseContext(), ActivitySTCSecureBiometric.class), 2032);
    }

    // Must return the login WebView by the time onCreate runs, since initializeWebView reads it
    // there.
    protected abstract WebView getWebView();

    protected abstract void onGuestDashboardLogin();

    // Both arguments may be null: the wrong-password page passes null for both, and several paths
    // pass a null title.
    protected abstract void onLoginFailed(String title, String message);

    // Final step of every successful path, given the guest flag and the last save-credentials
    // choice.
    protected abstract void onLoginSuccessful(boolean isGuestLogin, boolean saveCredentials);

    protected abstract void onLoginProgress();

    protected abstract void onLoginProgressEnd();

    protected abstract void disableUI();

    protected abstract void enableUI();

    // Ends the chat session, then logs out on a worker thread. Cookies are cleared on the main
    // thread before the listener runs, so the next WebView login starts without the old session.
    protected void logout(IAuthLogout listener) {
        logoutFromCommunicationChat();
        new Thread(() -> {
            DataAccess.getInstance().logout();
            handler.post(() -> {
                clearCookies();
                if (listener != null) listener.onLoggedOut();
            });
        }).start();
    }

    // Guests are never identified. A non-email username gets "973" prepended and is Base64 encoded
    // with NO_WRAP, so 12345678 is sent as the encoding of "97312345678". For an email or null
    // username the profile's username is used, prefixed only when it does not already start with
    // "973".
    private void segmentIdentifyLogin() {

        if (!isGuestLogin) {

            if (username != null && !Environment.isValidEmail(username)) {

                Analytics.with(this).identify(Environment.toBase64String(("973" + username).getBytes(), Base64.NO_WRAP));

            } else {

                VivaProfile vivaProfile = DataAccess.getInstance().getCurrentProfile();
                if (vivaProfile != null && vivaProfile.getUsername() != null) {
                    String username = vivaProfile.getUsername();
                    if (!username.startsWith("973")) {
                        username = "973" + username;
                    }
                    Analytics.with(this).identify(Environment.toBase64String(username.getBytes(), Base64.NO_WRAP));
                }
            }
        }
    }

    public interface IAuthLogin {

        void onLoginSuccessful();

        void onLoginFailed();

        void onDrawerMenuRetrieved();

        void onDrawerMenuRetrieveError();
    }
}
