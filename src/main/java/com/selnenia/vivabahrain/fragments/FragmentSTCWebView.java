/*
 * Shows a requested page in a WebView, optionally after an automatic sign-in, and sends certain
 * navigations to native screens instead of loading them. onInitialize or update resolves the
 * target URL through the drawer menu, tags some hosts with source=mapp, and calls loadWebView.
 * loadWebView either posts a generated auto-submitting login page or loads the URL with signed
 * headers. The WebViewClient built in setupWebView passes each navigation, request, page start and
 * page finish to the private handlers, and these share state: originalUrlRequest,
 * interruptedWebviewURL, the auto-login flags, the push-tracking fields and the error flag. When
 * the server's error handler reports a login problem, the fragment asks its host to sign in again
 * through the IWebViewAuth listener set with setAuthListener.
 */
package com.selnenia.vivabahrain.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.FragmentWebViewBase;
import com.selnenia.vivabahrain.base.WebViewHostActivityBase;
import com.selnenia.vivabahrain.data.Cache;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DrawerMenuItem;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.PushNotificationAction;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.segment.analytics.Analytics;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

public class FragmentSTCWebView extends FragmentWebViewBase {

    /**
     * The single WebView looked up in onInitialize. Nearly every method dereferences it, so
     * nothing may run before onInitialize has assigned it.
     */
    private WebView webView;

    private final Object lockObject = new Object();
    private DrawerMenuItem menuItem = null;
    private DownloadManager downloadManager = null;
    /**
     * Set to true whenever a URL is handled natively instead of being loaded. While it is true,
     * canWebviewGoBack returns false and refreshIfNeeded restarts from the original URL instead of
     * reloading. Only the chat branch of webViewShouldOverrideUrlLoading sets it back to false.
     */
    protected boolean interruptedWebviewURL = false;
    protected long lagTimeMS = 700;

    private final Object lockObjectError = new Object();
    /**
     * Guarded by lockObjectError. setError sets it, and resetError clears it before each load or
     * back step. While it is set, webViewOnPageFinished leaves the toolbar alone.
     */
    private boolean receivedError = false;

    /**
     * Push tracking data, filled from the fragment arguments or from update, and cleared together
     * by resetPush once a conversion has been reported.
     */
    private PushNotificationAction pushAction;
    private String pushID;
    private String pushCampaignMemberID;
    private String pushProduct;
    /**
     * False until the first page finishes after a push arrives. That finish reports "Landed" and
     * sets it to true, and only then are conversion checks made.
     */
    private boolean isPushConsumed = false;
    /**
     * Set to false only by showPdf. Any page start or any loadWebViewURL call sets it back to
     * true. If a page finishes while it is still false, webViewOnPageFinished loads
     * originalUrlRequest again through showPdf.
     */
    private boolean isPdfPageStartedCalled = true;
    /**
     * Set to true when the request matches the profile's notifications menu URL. After that, page
     * finishes skip asking the host for the unread count. Nothing in the class sets it back to
     * false.
     */
    private boolean isNotificationsURL = false;
    private IWebViewAuth listener = null;

    /**
     * A one-shot flag: loadWebView clears it at once and runs the auto-login path a single time.
     */
    private boolean enforceLogin = false;
    /**
     * The target URL after menu lookup and source=mapp tagging. webViewShouldOverrideUrlLoading
     * replaces it with the viewer URL when a link ends in pdf.
     */
    private String originalUrlRequest = null;

    /**
     * True from the start of an auto-login until the first page finishes with a real title. It
     * changes how login errors and home URLs are handled.
     */
    private boolean autologgingIn = false;
    /**
     * The fragment never lowers this value itself. It comes in through the arguments or update, is
     * passed to the listener with login requests, and is set back to 3 after a successful
     * auto-login.
     */
    private int autoLoginCountDown = 3; // this is automatic login attempts for failed login....

    @Override
    protected void onInitialize(Bundle savedInstance) {
        // Push data is read only when a PushNotificationAction parcelable is present. Clearing the
        // consumed flag makes the next page finish report "Landed" for this push.
        if(getArguments() != null && getArguments().getParcelable("PushNotificationAction") != null) {
            pushAction = getArguments().getParcelable("PushNotificationAction");
            pushID = getArguments().getString("pushid");
            pushCampaignMemberID = getArguments().getString("pushcampaignmemberid");
            pushProduct = getArguments().getString("pushproduct");
            resetPushConsumed();
        }

        // Stays null without an activity. startDownload uses this field, but only runs when an
        // activity is attached.
        if(getActivity() != null) {
            downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        }


        // v is the inflated fragment_webview layout. setupWebView must run before any load so that
        // the client handlers are in place.
        webView = v.findViewById(R.id.webview);

        setupWebView();
        hideSwitchRoaming();

        // Without arguments there is no URL, so nothing is loaded until update supplies one.
        if(getArguments() != null) {

            enforceLogin = getArguments().getBoolean("enforcelogin", false);
            // The default keeps the current value of 3 when the caller passes no count.
            autoLoginCountDown = getArguments().getInt("autologincountdown", autoLoginCountDown);
            originalUrlRequest = getArguments().getString("urlRequest");

            // A matching drawer menu entry replaces the requested URL with its own URL and gives
            // its text to the toolbar title. This is repeated in initializeUrl.
            menuItem = DataAccess.getInstance().getDrawerMenuItemByUrl(originalUrlRequest);
            if(menuItem != null) {

                if(menuItem.getUrl() != null) {
                    originalUrlRequest = menuItem.getUrl();
                }

                if(getActivity() != null && getActivity() instanceof WebViewHostActivityBase) {
                    ((WebViewHostActivityBase) getActivity()).setToolbarTitle(menuItem.getText());
                }
            }

            // On the notifications page, the last unread-count fetch time is set to 0 and the
            // host's notifications are reset.
            if(vivaProfile.getNotificationsMenuItem() != null && vivaProfile.getNotificationsMenuItem().getUrl().compareToIgnoreCase(originalUrlRequest) == 0) {
                isNotificationsURL = true;
                Environment.lastUnreadNotificationsCountFetchDate = 0L;
                if(getActivity() != null && getActivity() instanceof ActivityMainScreen) {
                    ((ActivityMainScreen) getActivity()).resetNotifications();
                }
            }

            if((originalUrlRequest.startsWith("http://scp.stc.com.bh/") || originalUrlRequest.startsWith("https://shop.stc.com.bh/") || originalUrlRequest.startsWith("https://scp.stc.com.bh/")) && !originalUrlRequest.contains("source=mapp")) {
                // Appending source=mapp
                if (originalUrlRequest.contains("?")) {
                    originalUrlRequest  = originalUrlRequest.substring(0, originalUrlRequest.indexOf("?") + 1) + "source=mapp&" + originalUrlRequest.substring(originalUrlRequest.indexOf("?") + 1);
                }
                else if (originalUrlRequest.contains("#")) {
                    originalUrlRequest  = originalUrlRequest.substring(0, originalUrlRequest.indexOf("#")) + "?source=mapp" + originalUrlRequest.substring(originalUrlRequest.indexOf("#"));
                }
                else {
                    originalUrlRequest += "?source=mapp";
                }
            }

            loadWebView();
        }
    }

    public void hideSwitchRoaming() {
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_webview;
    }

    @Override
    protected void onInitializeListeners(Context context) {
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        webView.stopLoading();
        listener = null;
    }

    @Override
    protected boolean displayProgress() {
        synchronized (lockObject) {
        }
        return super.displayProgress();
    }

    @Override
    public void update(Object... data) {

        if(data != null && data.length > 0) {

            Object firstData = data[0];

            if (firstData instanceof PushNotificationAction) {

                pushAction = (PushNotificationAction) firstData;
                pushID = (String)data[1];
                pushCampaignMemberID = (String)data[2];
                pushProduct = (String)data[3];
                resetPushConsumed();

                // Reloads the current page, not the original URL. Its finish then reports "Landed"
                // for the new push.
                webView.reload();
            }
            else if (firstData instanceof Boolean) {

                enforceLogin = (boolean)data[0];
                autoLoginCountDown = (int)data[2];
                String urlRequest = (String)data[1];

                initializeUrl(enforceLogin, urlRequest);

                loadWebView();
            }

        }
    }

    /**
     * Repeats the URL normalisation from onInitialize: menu lookup, notifications detection and
     * source=mapp tagging. The two copies must be kept the same.
     */
    private void initializeUrl(boolean enforceLogin, String originalUrlRequest) {
        this.enforceLogin = enforceLogin;
        this.originalUrlRequest = originalUrlRequest;

        menuItem = DataAccess.getInstance().getDrawerMenuItemByUrl(this.originalUrlRequest);
        if(menuItem != null) {

            if(menuItem.getUrl() != null) {
                this.originalUrlRequest = menuItem.getUrl();
            }

            if(getActivity() != null && getActivity() instanceof WebViewHostActivityBase) {
                ((WebViewHostActivityBase) getActivity()).setToolbarTitle(menuItem.getText());
            }
        }

        if(vivaProfile.getNotificationsMenuItem() != null && vivaProfile.getNotificationsMenuItem().getUrl().compareToIgnoreCase(this.originalUrlRequest) == 0) {
            isNotificationsURL = true;
            Environment.lastUnreadNotificationsCountFetchDate = 0L;
            if(getActivity() != null && getActivity() instanceof ActivityMainScreen) {
                ((ActivityMainScreen) getActivity()).resetNotifications();
            }
        }

        if((this.originalUrlRequest.startsWith("http://scp.stc.com.bh/") || this.originalUrlRequest.startsWith("https://shop.stc.com.bh/") || this.originalUrlRequest.startsWith("https://scp.stc.com.bh/")) && !this.originalUrlRequest.contains("source=mapp")) {
            // Appending source=mapp
            if (this.originalUrlRequest.contains("?")) {
                this.originalUrlRequest  = this.originalUrlRequest.substring(0, this.originalUrlRequest.indexOf("?") + 1) + "source=mapp&" + this.originalUrlRequest.substring(this.originalUrlRequest.indexOf("?") + 1);
            }
            else if (this.originalUrlRequest.contains("#")) {
                this.originalUrlRequest  = this.originalUrlRequest.substring(0, this.originalUrlRequest.indexOf("#")) + "?source=mapp" + this.originalUrlRequest.substring(this.originalUrlRequest.indexOf("#"));
            }
            else {
                this.originalUrlRequest += "?source=mapp";
            }
        }
    }

    @Override
    protected void onRefreshNeeded() {

    }

    /**
     * Unlike WebView.reload, this starts again from originalUrlRequest, and does so through the
     * auto-login path if enforceLogin is still set.
     */
    public void reload() {

        displayProgress();
        resetError();
        loadWebView();
    }


    public void resetLastLoadTime() {
    }

    /**
     * Time in epoch milliseconds of the last titled page finish inside a WebViewHostActivityBase
     * host. setError sets it to 0, so the next refreshIfNeeded always refreshes.
     */
    protected long lastLoadTime = 0;
    @Override
    public boolean refreshIfNeeded(boolean isForced) {

        boolean refresh = false;
        Date date = new Date();
        long nowDate = date.getTime();
        long elapsedSeconds = (nowDate - lastLoadTime);

        if(isForced || elapsedSeconds > 600000/*10mins*/) {
            refresh = true;
            displayProgress();
            resetError();

            // After 500 ms it starts over from originalUrlRequest when there is no URL, the page
            // is blank, a native action interrupted it, or it is already at the original URL. A
            // title starting with "http" is treated the same way. Any other page is reloaded in
            // place.
            handler.postDelayed(()->{

                if(webView.getUrl() == null || interruptedWebviewURL || webView.getUrl().compareToIgnoreCase("about:blank") == 0 || webView.getUrl().compareToIgnoreCase(originalUrlRequest) == 0) {
                    loadWebView();
                }
                else {

                    if(webView.getTitle() != null && webView.getTitle().startsWith("http")) {
                        loadWebView();
                    }
                    else {
                        webView.reload();
                    }
                }
            }, 500);
        }

        // A back-capable page shows a back arrow with its title. Otherwise the menu text is shown,
        // or the page title if the menu text is missing or empty.
        if(canWebviewGoBack(webView.getUrl())) {
            if(getActivity() != null && getActivity() instanceof WebViewHostActivityBase) {
                ((WebViewHostActivityBase) getActivity()).updateToolbar(true, webView.getTitle());
            }
        }
        else {
            if(getActivity() != null && getActivity() instanceof WebViewHostActivityBase) {

                if(menuItem != null && menuItem.getText() != null && menuItem.getText().length() > 0) {
                    ((WebViewHostActivityBase) getActivity()).updateToolbar(false, menuItem.getText());
                }
                else {
                    ((WebViewHostActivityBase) getActivity()).updateToolbar(false, webView.getTitle());
                }
            }
        }

        return refresh;
    }


    /**
     * Steps back in WebView history when canWebviewGoBack allows it. Otherwise it hands back
     * navigation to the fragment-level goBack.
     */
    @Override
    public void goBackInFragment() {

        if(canWebviewGoBack(webView.getUrl())){

            displayProgress();
            resetError();

            webView.goBack();
        }
        else {

            goBack();
        }
    }

    @Override
    public boolean tryGoBackInFragment() {

        if(canWebviewGoBack(webView.getUrl())){

            displayProgress();
            resetError();

            webView.goBack();
            return true;
        }
        else {
            return false;
        }
    }

    private void hideProgressNow() {
        hideProgress();
    }


    private void onActionInAppLink(String webviewURL) {

        try {

            String[] params = webviewURL.split("&");
            int count = params.length;

            String id = "";
            String convergedLink = "";

            for(int i=0; i<count; i++) {

                String[] entry = params[i].split("=");

                if(entry[0].equals("id")) {
                    id = entry[1];
                }

                if(entry[0].equals("converted")) {
                    convergedLink = entry[1];
                }

            }

            final String mid = id;
            // The click is reported on a separate thread before pushAction is touched. It is
            // therefore sent even when the later setConvergedLink call fails because pushAction is
            // null.
            Thread processor = new Thread(() -> DataAccess.getInstance().updateServer(mid, "success", "Clicked on URL", "1"));
            processor.start();

            // Making this id the current unconsumed push means the next page finish reports
            // "Landed" for it, and later finishes can report "Converted".
            resetPushConsumed();

            pushID = id;
            pushAction.setConvergedLink(convergedLink);
        }
        catch (Exception ex) { }
    }

    private void onSessionExpired(int autologinAttempts) {

        displayProgress();
        // History is cleared so that back navigation after signing in again cannot return to pages
        // from the expired session.
        webView.clearHistory();
        triggerOnLoginNeeded(autologinAttempts);
    }

    /**
     * The error flag is set first, which also sets lastLoadTime to 0. Code "1000" shows the
     * authenticator with the message. Code "100" asks for a new login unless an auto-login has
     * used up its countdown, in which case it reports failed attempts. Any other code shows the
     * authenticator during auto-login and otherwise treats the session as expired with 0 attempts.
     */
    private void onLoginError(String code, String message) {


        setError();

        if(code != null && code.compareTo("1000") == 0) {

            DataAccess.getInstance().triggerAuthenticator(message);
        }
        else if(code != null && code.equalsIgnoreCase("100")) {

            if(!autologgingIn || autoLoginCountDown > 0) {
                onSessionExpired(autoLoginCountDown);
            }
            else {
                triggerOnFailedLoginAttempts();
            }
        }
        else {
            if(autologgingIn) {
                DataAccess.getInstance().triggerAuthenticator(message);
            }
            else {
                onSessionExpired(0);
            }
        }
    }


    /**
     * Checks run in order and the first match wins. On the fall-through path the WebView's own
     * navigation is cancelled and the URL is loaded again through loadWebViewURL, which adds
     * signed headers when a trusted key exists. Only the store-locator branch can return false,
     * through openSkiplino.
     */
    private boolean webViewShouldOverrideUrlLoading(String url) {

        String webviewURL = url;
        // The error and message are read from the query, and "<br/>" or "<br />" in the message
        // become newlines. The URL is consumed even if parsing throws.
        if(webviewURL.contains("/apperrorhandler?errorCode")) {

            try {

                Uri uri = Uri.parse(webviewURL);
                String errorCode = uri.getQueryParameter("errorCode");
                String errorMessage = uri.getQueryParameter("errorMessage");

                if(errorMessage != null) {
                    errorMessage = errorMessage.replace("<br/>", "\n").replace("<br />", "\n");
                }

                onLoginError(errorCode, errorMessage);
                interruptedWebviewURL = true;
            }
            catch (Exception ex) { }

            return true;
        }
        else if(webviewURL.contains("/support/store-locator")) {

            try {

                Uri uri = Uri.parse(webviewURL);

                // Only a URL whose last path segment is exactly "store-locator", ignoring case,
                // opens the native screen. Deeper paths fall through to the checks below.
                if(uri != null && uri.getLastPathSegment() != null && uri.getLastPathSegment().compareToIgnoreCase("store-locator") == 0) {

                    interruptedWebviewURL = true;
                    return openSkiplino();
                }
            }
            catch (Exception ex) { }
        }

        // During an auto-login, home URLs are allowed to load so that the sign-in redirect can
        // complete.
        if(!autologgingIn && isHomeURL(webviewURL)) {

            interruptedWebviewURL = true;
            goBackHomeAndRefresh();
            return true;
        }
        else if(isPaymentURL(webviewURL)) {

            goToPaymentBill(webviewURL);
            return true;
        }
        else if(isRechargeURL(webviewURL)) {

            goToRecharge(webviewURL);
            return true;
        }
        else if(isRechargeVoucherURL(webviewURL)) {

            goToRechargeVoucher(webviewURL);
            return true;
        }
        else if(isInboxURL(webviewURL)) {

            goToInbox();
            return true;
        }
        else if(webviewURL.startsWith("tel:") && !webviewURL.contains("action=make_call")) {

            // no action
            interruptedWebviewURL = true;
            return true;
        }
        else if(webviewURL.startsWith("sms:") && !webviewURL.contains("action=send_sms")) {

            // redirect to sms app
            interruptedWebviewURL = true;
            smsTo(webviewURL);
            return true;
        }
        else if (webviewURL.startsWith("mailto:") && !webviewURL.contains("action=send_email")) {

            // redirect to email app
            interruptedWebviewURL = true;
            sendMail(webviewURL);
            return true;
        }
        else if(webviewURL.contains("action=settings_preferences")) {

            interruptedWebviewURL = true;
            openNotificationPreferences();
            return true;
        }
        else if(webviewURL.contains("action=open_settings")) {

            interruptedWebviewURL = true;
            openPhoneSettings(url);
            return true;
        }
        else if(webviewURL.contains("action=nativechathandler")) {

            interruptedWebviewURL = true;
            if(getActivity() != null && getActivity() instanceof WebViewHostActivityBase) {

                ((WebViewHostActivityBase) getActivity()).openChat();
            }

            loadWebViewURL(this.originalUrlRequest);

            interruptedWebviewURL = false;
            return true;

        }
        else if(webviewURL.contains("action=inapp_link")) {

            // There is no return here, so after the click is recorded the URL continues through
            // the checks below and is normally loaded at the end.
            interruptedWebviewURL = true;
            onActionInAppLink(webviewURL);
        }

        if(webviewURL.contains("action=native_link")) {

            interruptedWebviewURL = true;
            openNativeLink(webviewURL);
            return true;
        }

        if(webviewURL.contains("action=external_link")) {

            interruptedWebviewURL = true;
            openExternalLink(webviewURL);
            return true;
        }

        // This must stay before the open_browser check, because "action=open_browser" is also a
        // substring of "action=open_browser_logout".
        if(webviewURL.contains("action=open_browser_logout")) {

            interruptedWebviewURL = true;
            openBrowserAndLogout(webviewURL);
            return true;
        }

        if(webviewURL.contains("action=open_browser")) {

            interruptedWebviewURL = true;
            openBrowser(webviewURL);
            return true;
        }

        if(webviewURL.contains("action=make_call")) {

            interruptedWebviewURL = true;
            makeCall(webviewURL);
            return true;
        }

        if(webviewURL.contains("action=send_email")) {

            interruptedWebviewURL = true;
            sendEmail(webviewURL);
            return true;
        }

        if(webviewURL.contains("action=send_sms")) {

            interruptedWebviewURL = true;
            sendSMS(webviewURL);
            return true;
        }

        if(webviewURL.compareTo(originalUrlRequest.replace("https", "http")) != 0) {
            try {
                // Receipt and bill URLs are downloaded instead of shown. Other links ending in pdf
                // are wrapped in the online document viewer URL, and that URL becomes the new
                // originalUrlRequest.
                if (webviewURL.contains("/receipt/pdf/") || webviewURL.contains("/receipt-pdf/") || webviewURL.contains("/downloadbill")) {

                    startDownload(webView, webviewURL);
                    return true;
                } else if (webviewURL.endsWith("pdf")) {

                    webviewURL = "https://drive.google.com/viewerng/viewer?embedded=true&url=" + webviewURL;

                    originalUrlRequest = webviewURL;
                } else if ((webviewURL.startsWith("http://scp.stc.com.bh/") || webviewURL.startsWith("https://shop.stc.com.bh/") || webviewURL.startsWith("https://scp.stc.com.bh/"))
                        && !webviewURL.contains("source=mapp")
                        && !webviewURL.contains("?route=account/login")
                        && !webviewURL.contains("&route=account/login")) {

                    // Appending source=mapp
                    if (webviewURL.contains("?")) {
                        if (!webviewURL.contains("?route=account/login") && !webviewURL.contains("&route=account/login")) {
                            webviewURL = webviewURL.substring(0, webviewURL.indexOf("?") + 1) + "source=mapp&" + webviewURL.substring(webviewURL.indexOf("?") + 1);
                        }
                    } else if (webviewURL.contains("#")) {
                        webviewURL = webviewURL.substring(0, webviewURL.indexOf("#")) + "?source=mapp" + webviewURL.substring(webviewURL.indexOf("#"));
                    } else {
                        webviewURL += "?source=mapp";
                    }

                }
            }
            catch (Exception ex) { }
        }

        // Everything that reaches this point, including in-app links, is loaded by the fragment
        // itself with the progress indicator shown.
        displayProgress();
        loadWebViewURL(webviewURL);

        return true;
    }

    /**
     * Each page start sets the PDF flag back to true. It also catches the same payment, recharge,
     * voucher and inbox destinations that are checked on override, and it reacts to wrong-password
     * and logout markers in the URL.
     */
    private void webViewOnPageStarted(String url) {

        isPdfPageStartedCalled = true;

        String webviewURL = url;

        if(this.isPaymentURL(webviewURL)) {

            this.goToPaymentBill(webviewURL);
            return;
        }
        else if(this.isRechargeURL(webviewURL)) {

            this.goToRecharge(webviewURL);
            return;
        }
        else if(this.isRechargeVoucherURL(webviewURL)) {

            this.goToRechargeVoucher(webviewURL);
            return;
        }
        else if(isInboxURL(webviewURL)){

            this.goToInbox();
            return;
        }

        // Opening the notification centre clears the launcher badge count.
        if(webviewURL.contains("selfcare/notification-center") && getActivity() != null){
            setBadge(getActivity().getApplicationContext(), 0);
        }

        if(webviewURL.contains("action=wrong_password") && getActivity() != null) {

            DataAccess.getInstance().triggerAuthenticator(getString(R.string.err_incorrectlogin));
        }

        if(webviewURL.contains("action=logout") && getActivity() != null && getActivity() instanceof ActionBarActivityBase) {

            ((ActionBarActivityBase)getActivity()).triggerCRMError();
        }

        if(webviewURL.contains("action=session_logout") && getActivity() != null && getActivity() instanceof ActionBarActivityBase) {

            ((ActionBarActivityBase)getActivity()).triggerCRMError();
        }


        // For every page except the error-handler URL, the host's views are enabled only when the
        // WebView can step back.
        if(!webviewURL.contains("/apperrorhandler?errorCode")) {

            if(canWebviewGoBack(webView.getUrl())) {

                if(getActivity() != null && getActivity() instanceof ActivityMainScreen) {
                    ((ActivityMainScreen)getActivity()).enableViews(true);
                }
            }
            else {

                if(getActivity() != null && getActivity() instanceof ActivityMainScreen) {
                    ((ActivityMainScreen)getActivity()).enableViews(false);
                }
            }
        }

    }

    private void webViewOnPageFinished(WebView view, String url) {

        // A PDF load that finishes without a page start is retried through showPdf with the
        // original URL.
        if(!isPdfPageStartedCalled) {

            showPdf(originalUrlRequest);
            return;
        }

        // check if page loaded after push action and it converged loading
        if(pushID != null && pushAction != null && isPushConsumed() && pushAction.getConvergedLink() != null && pushAction.getConvergedLink().length() > 0 &&
                !url.contains("/selfcare/services") &&
                !url.contains("/selfcare/profile") &&
                (url.contains("&converted=NA") || url.contains(pushAction.getConvergedLink()) && !url.contains("&converted=" + pushAction.getConvergedLink()))) {

            final String mid = pushID;
            Thread processor = new Thread(() -> DataAccess.getInstance().updateServer(mid, "success", "Converted", "1"));
            processor.start();

            resetPush();
        }

        // Reports "Landed" only once per push, because setPushConsumed stops this branch until a
        // new push resets the flag.
        if(pushID != null && !isPushConsumed()) {

            final String landedId = pushID;
            Thread processor = new Thread(() -> DataAccess.getInstance().updateServer(landedId, "success", "Landed", "1"));
            processor.start();

            // consider that landed when page loaded

            setPushConsumed();
        }

        // Drops everything from the first "|": "Bills | Site" becomes "Bills " with its trailing
        // space. A title that starts with "|" is kept whole, because indexOf must be greater than
        // 0.
        String title = view.getTitle();
        if(view.getTitle() != null && view.getTitle().indexOf("|") > 0) {

            title = view.getTitle().substring(0, view.getTitle().indexOf("|"));
        }

        // Untitled, blank, URL-like or account-landing titles only reveal the view. Auto-login
        // completion and the toolbar update wait for a page with a real title.
        if(view.getTitle() == null || view.getTitle().equals("") || view.getTitle().contains("about:blank") || view.getTitle().contains("http") || view.getTitle().compareToIgnoreCase("my account | viva bahrain") == 0 || view.getTitle().compareToIgnoreCase("about:blank") == 0) {

            hideProgressNow();
            view.setVisibility(View.VISIBLE);
        }
        else {

            // The first real page after an auto-login ends it. The countdown goes back to 3, and
            // the user is identified to analytics by the Base64 of the username, with 973 prefixed
            // when it is missing.
            if(autologgingIn) {

                autologgingIn = false;
                autoLoginCountDown = 3;

                if(getActivity() != null && vivaProfile.getUsername() != null) {
                    String uName = vivaProfile.getUsername();
                    if (!uName.startsWith("973")) {
                        uName = "973" + uName;
                    }

                    Analytics.with(getActivity()).identify(Environment.toBase64String(uName.getBytes(), Base64.NO_WRAP));
                }

                if (listener != null) {
                    listener.onLoggedIn();
                }
            }

            // Load time, screen analytics, menu cache refresh and the unread count are handled
            // only when the host is a WebViewHostActivityBase.
            if (getActivity() != null && getActivity() instanceof WebViewHostActivityBase) {

                lastLoadTime = new Date().getTime();
                hideProgressNow();
                view.setVisibility(View.VISIBLE);
                firebaseAnalytics.setCurrentScreen(getActivity(), view.getTitle(), view.getTitle());

                Cache.CACHESTATE menuCacheState = DataAccess.getInstance().getDrawerMenuIemsCacheState();
                if (menuCacheState != Cache.CACHESTATE.VALID) {
                    if (getActivity() instanceof ActivityMainScreen) {
                        ((ActivityMainScreen) getActivity()).refreshMenuNative(menuCacheState, null);
                    }
                }

                if(!isNotificationsURL && getActivity() instanceof ActivityMainScreen){

                    ((ActivityMainScreen) getActivity()).retrieveUnreadNotificationCount();

                }

                if (!hasReceivedError()) {

                    if (canWebviewGoBack(webView.getUrl())) {
                        ((WebViewHostActivityBase) getActivity()).updateToolbar(true, title);
                    } else {
                        // A menu entry with blank text sets a null toolbar title. With no menu
                        // entry at all, the trimmed page title is used.
                        if (menuItem != null && menuItem.getText().trim().length() > 0) {
                            ((WebViewHostActivityBase) getActivity()).updateToolbar(false, menuItem.getText());
                        } else if (menuItem == null) {
                            ((WebViewHostActivityBase) getActivity()).updateToolbar(false, title);
                        } else {
                            ((WebViewHostActivityBase) getActivity()).updateToolbar(false, null);
                        }
                    }

                }
            }
            else {
                hideProgressNow();
                view.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Runs for every resource request that WebView intercepts, which happens off the UI thread.
     * After a push has landed, reaching any of these submit or service endpoints reports
     * "Converted" and clears the push data.
     */
    private void webViewOnShouldInterceptRequest(String url) {

        if(pushID != null && isPushConsumed() &&
                (url.contains("/selfcare/profile-email-submit") ||
                        url.contains("/selfcare/profile-changeaddress-submit") ||
                        url.contains("/selfcare/profile-altnum-submit") ||
                        url.contains("/selfcare/profile-authnum-submit") ||
                        url.contains("/selfcare/profile-homenum-submit") ||
                        url.contains("/selfcare/profile-changepassword-submit") ||
                        url.contains("/selfcare/manageservices") ||
                        url.contains("/selfcare/bulkservices"))) {


            final String mid = pushID;
            Thread processor = new Thread(() -> DataAccess.getInstance().updateServer(mid, "success", "Converted", "1"));
            processor.start();

            resetPush();

            return;
        }
    }


    /**
     * Handles only host-lookup failures. Unlike the request-based variant, it also sets the error
     * flag, which stops the toolbar update and forces the next refresh.
     */
    private void webViewOnReceiveError(int errorCode) {

        if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
            hideProgress();
            setError();
            displayErrorSnackBar(R.string.err_internet);
        }
    }

    private void webViewOnReceiveHttpError(WebResourceRequest request, WebResourceResponse error){
    }

    /**
     * Shows the no-internet message for host-lookup failures without setting the error flag, so
     * lastLoadTime and toolbar updates are not affected.
     */
    private void webViewOnReceiveError(@SuppressWarnings("unused") WebResourceRequest request, WebResourceError error) {

        if (error.getErrorCode() == WebViewClient.ERROR_HOST_LOOKUP) {
            hideProgress();
            displayErrorSnackBar(R.string.err_internet);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setupWebView() {

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Appends an application marker to the default user agent instead of replacing it.
        String userAgent = webView.getSettings().getUserAgentString();
        userAgent += " (Application=VivaAppV4) (v=3.3.8) (AppLevel=1)";
        webView.getSettings().setUserAgentString(userAgent);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        WebViewClient clientHandler = new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // for compatibility with API levels below 24
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    if(!webViewShouldOverrideUrlLoading(url)) {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                    else {
                        return true;
                    }
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                webViewOnShouldInterceptRequest(url);
                return super.shouldInterceptRequest(view, url);
            }


            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if(!webViewShouldOverrideUrlLoading(url)) {
                    return super.shouldOverrideUrlLoading(view, request);
                }
                else {
                    return true;
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                webViewOnShouldInterceptRequest(request.getUrl().toString());
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                webViewOnPageStarted(url);
            }
            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);
                webViewOnPageFinished(view, url);
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
                if(view != null) {
                    view.invalidate();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                webViewOnReceiveHttpError(request, errorResponse);
            }

            @RequiresApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                webViewOnReceiveError(request, error);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Certificate errors let the load continue only when Environment.STAGING is set.
                // Otherwise the load is cancelled.
                if(Environment.STAGING) {
                    handler.proceed();
                } else {
                    handler.cancel();
                }
            }
        };

        webView.setWebViewClient(clientHandler);
    }


    /**
     * Each load clears the error flag and shows progress. A pending enforceLogin is used up here,
     * so only the first load after it goes through auto-login.
     */
    private void loadWebView() {

        resetError();
        displayProgress();

        if(enforceLogin) {

            enforceLogin = false;

            lagTimeMS = 700;
            autologgingIn = true;
            loadWebViewAutoLogin(originalUrlRequest);
        }
        else {
            lagTimeMS = 700;
            loadWebViewURL(originalUrlRequest);
        }

    }


    /**
     * The signature and the token check run on a worker thread. The generated HTML is then posted
     * through handler and loaded with an empty base URL. The full profile is fetched only when no
     * password is saved and the token check succeeds.
     */
    private void loadWebViewAutoLogin(final String originalUrl) {

        Thread processor = new Thread(() -> {

            DataAccess.DeviceSignature signature = new DataAccess.DeviceSignature().computeSignature();

            // no need if the password was saved..
            boolean fullProfile = (!vivaProfile.isPasswordSaved() && DataAccess.getInstance().checkTokenNative(false).succeeded());

            handler.post(() -> webView.loadDataWithBaseURL("", getHTMLString(originalUrl, signature.deviceUUID, signature.signature, signature.timestamp, fullProfile), "text/html", "UTF-8", ""));
        });

        processor.start();
    }

    /**
     * When a trusted key produces headers, the URL is always loaded with them, even when it ends
     * in ".pdf". The showPdf path is reached only when there are no headers.
     */
    private void loadWebViewURL(String url) {

        isPdfPageStartedCalled = true;

        HashMap<String, String> headers = getCustomHeaders();

        if (headers != null) {
            webView.loadUrl(url, headers);
            return;
        }

        if(url.endsWith(".pdf")){
            showPdf(url);
        }
        else {
            webView.loadUrl(url);
        }

    }

    /**
     * Clearing the flag before loading lets webViewOnPageFinished notice a PDF load that never
     * reported a page start.
     */
    private void showPdf(String url) {

        isPdfPageStartedCalled = false;
        webView.loadUrl(url);
    }

    private boolean isPdfPageStartedCalled() {

        // Returns false only when the original URL ends in ".pdf" and showPdf's flag has not yet
        // been set back by a page start.
        if(originalUrlRequest == null || !originalUrlRequest.endsWith(".pdf") || isPdfPageStartedCalled) {
            return true;
        }
        else {
            return false;
        }
    }


    private String getHTMLString(String url, String deviceId, String deviceSignature, long timestamp, boolean fullProfile) {

        // Uses the full profile only when no password is saved and the token check succeeded.
        // Otherwise it uses the session profile.
        VivaProfile profile = (!vivaProfile.isPasswordSaved() && fullProfile ? DataAccess.getInstance().getCurrentProfileFull() : vivaProfile);

        // Requires a guest login or both a non-empty username and a non-empty password. If neither
        // holds, the authenticator is shown and an empty page is returned. The shop host check
        // comes before the guest check, so guests opening the shop also get the shop form.
        if(vivaProfile.isGuestLogin() || (profile.getUsername() != null && profile.getPassword() != null && profile.getUsername().length() != 0 && profile.getPassword().length() != 0)) {

            if(url.contains("http://shop.stc.com.bh/") || url.contains("https://shop.stc.com.bh/")) {
                return getHtmlStringForEshop(url, profile);
            } else if(vivaProfile.isGuestLogin()) {
                return getHTMLStringForGuestLogin(url, vivaProfile.getGuestToken(), deviceId, deviceSignature, timestamp);
            }
            else {
                return getHtmlStringForSelfcare(url, profile, deviceId, deviceSignature, timestamp);
            }
        }
        else {
            if(getActivity() != null) {
                DataAccess.getInstance().triggerAuthenticator(getString(R.string.app_sessiontimeout));
            }

            return "";
        }
    }

    // For e-shop SSO Login
    private String getHtmlStringForEshop(String url, VivaProfile profile) {
        // Computes its own fresh signature and ignores the values computed by the caller. The
        // referrer and username are HTML-encoded because they go into attribute values.
        DataAccess.DeviceSignature signature = new DataAccess.DeviceSignature().computeSignature();
        String htmlString = "<html><head><title></title>";
        htmlString += "<form method=\"post\" enctype=\"multipart/form-data\" action=\"https://shop.stc.com.bh/index.php?route=account/login&source=mapp\" id=\"loginform\">";
        htmlString += "<input type=\"hidden\" name=\"referrer\" id=\"loginreferrer\" value=\"" + TextUtils.htmlEncode(String.valueOf(url)) + "\">";
        htmlString += "<input type=\"hidden\" id=\"x-stc-auth-signature\" name=\"x-stc-auth-signature\" value=\"" + signature.signature + "\">";
        htmlString += "<input type=\"hidden\" id=\"x-stc-auth-timestamp\" name=\"x-stc-auth-timestamp\" value=\"" + signature.timestamp + "\">";
        htmlString += "<input type=\"hidden\" id=\"x-stc-auth-deviceid\" name=\"x-stc-auth-deviceid\" value=\"" + signature.deviceUUID + "\">";
        htmlString += "<input type=\"hidden\" id=\"x-stc-auth-msisdn\" name=\"x-stc-auth-msisdn\" value=\"973" + TextUtils.htmlEncode(String.valueOf(profile.getUsername())) + "\">";
        htmlString += "</form>";
        htmlString += "<script>";
        htmlString += "document.getElementById('loginform').submit()";
        htmlString += "</script></head><body style='display:none;'></body></html>";

        return htmlString;
    }

    // For selfcare SSO Login
    private String getHtmlStringForSelfcare(String url, VivaProfile profile, String deviceId, String deviceSignature, long timestamp) {

        // When the stored request has a fragment, joining the parts before and after "#" gives the
        // stored request unchanged, and that URL replaces the url argument as the form target.
        if(originalUrlRequest.contains("#")) {
            url  = originalUrlRequest.substring(0, originalUrlRequest.indexOf("#")) + originalUrlRequest.substring(originalUrlRequest.indexOf("#"));
        }
        String jsUrl = escapeJsString(url);

        String htmlString = "<html><head><title></title>";
        htmlString += "<script type=\"text/javascript\">function autoLogIn(un) {var form = document.createElement(\"form\");var username = document.createElement(\"input\");var form_id = document.createElement(\"input\");var form_build_id = document.createElement(\"input\");var btn_submit = document.createElement(\"input\");form.method = \"POST\";form.action = \"" + jsUrl + "\";form.id = \"viva-sso-connect-login-form\";username.value=un;username.name=\"username\";username.type = \"text\";form.appendChild(username);";

        // Without a device signature the form has no device fields. This form names its signature
        // field "authsignature".
        if(deviceSignature != null) {
            htmlString += "var deviceid = document.createElement(\"input\");deviceid.value=\"" + deviceId + "\";deviceid.name=\"deviceid\";deviceid.type = \"text\";form.appendChild(deviceid);";
            htmlString += "var timestamp = document.createElement(\"input\");timestamp.value=\"" + timestamp + "\";timestamp.name=\"timestamp\";timestamp.type = \"text\";form.appendChild(timestamp);";
            htmlString += "var signature = document.createElement(\"input\");signature.value=\"" + deviceSignature + "\";signature.name=\"authsignature\";signature.type = \"text\";form.appendChild(signature);";
        }

        htmlString += "form_id.value='viva_sso_connect_login_form_onpage';form_id.name=\"form_id\";form_id.type = \"hidden\";form.appendChild(form_id);form_build_id.value='';form_build_id.name=\"form_build_id\";form_build_id.type = \"hidden\";form.appendChild(form_build_id);btn_submit.value='Sign in';btn_submit.name=\"op\";form.appendChild(btn_submit);document.body.appendChild(form);var currenturl = document.createElement(\"input\");currenturl.value=\"" + jsUrl + "\";currenturl.name=\"current_url\";currenturl.type = \"text\";form.appendChild(currenturl);form.submit();}</script></head>";
        htmlString += "<body style='display:none;'><script type=\"text/javascript\">autoLogIn('" + escapeJsString(profile.getUsername()) + "');</script></body></html>";

        return htmlString;
    }

    // For guest login
    private String getHTMLStringForGuestLogin(String url, String guestToken, String deviceId, String deviceSignature, long timestamp) {

        if(originalUrlRequest.contains("#")) {
            url  = originalUrlRequest.substring(0, originalUrlRequest.indexOf("#"));
            url += "&ssoenabled=1&stcapp=1";
            url += originalUrlRequest.substring(originalUrlRequest.indexOf("#"));
        }
        else {
            url  = url + "&ssoenabled=1&stcapp=1";
        }

        String htmlString = "<html><head><title></title>";
        htmlString += "<script type=\"text/javascript\">function autoLogIn(tk) {var form = document.createElement(\"form\");var token = document.createElement(\"input\");var form_id = document.createElement(\"input\");var form_build_id = document.createElement(\"input\");var btn_submit = document.createElement(\"input\");form.method = \"POST\";form.action = \"https://scp.stc.com.bh/selfcare?source=mapp&ssoenabled=1&stcapp=1\";form.id = \"viva-sso-connect-login-form\";token.value=tk;token.name=\"token\";token.type = \"text\";form.appendChild(token);";

        if(deviceSignature != null) {
            htmlString += "var deviceid = document.createElement(\"input\");deviceid.value=\"" + deviceId + "\";deviceid.name=\"deviceid\";deviceid.type = \"text\";form.appendChild(deviceid);";
            htmlString += "var timestamp = document.createElement(\"input\");timestamp.value=\"" + timestamp + "\";timestamp.name=\"timestamp\";timestamp.type = \"text\";form.appendChild(timestamp);";
            // The guest form names this field "signature", unlike the "authsignature" name in the
            // self-care form.
            htmlString += "var signature = document.createElement(\"input\");signature.value=\"" + deviceSignature + "\";signature.name=\"signature\";signature.type = \"text\";form.appendChild(signature);";
        }

        htmlString += "form_id.value='viva_sso_connect_login_form_onpage';form_id.name=\"form_id\";form_id.type = \"hidden\";form.appendChild(form_id);form_build_id.value='';form_build_id.name=\"form_build_id\";form_build_id.type = \"hidden\";form.appendChild(form_build_id);btn_submit.value='Sign in';btn_submit.name=\"op\";form.appendChild(btn_submit);document.body.appendChild(form);var currenturl = document.createElement(\"input\");currenturl.value=\"" + escapeJsString(url) + "\";currenturl.name=\"current_url\";currenturl.type = \"text\";form.appendChild(currenturl);form.submit();}</script></head>";
        htmlString += "<body style='display:none;'><script type=\"text/javascript\">autoLogIn('" + escapeJsString(guestToken) + "');</script></body></html>";

        return htmlString;
    }

    private static String escapeJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Clears only the landed flag and keeps the push data, so the next page finish reports
     * "Landed" again.
     */
    private void resetPushConsumed() {
        isPushConsumed = false;
    }

    /**
     * Clears all push state after a conversion. From then on no landed or converted reports are
     * sent until a new push arrives.
     */
    private void resetPush() {

        isPushConsumed = false;
        pushAction = null;
        pushCampaignMemberID = null;
        pushProduct = null;
        pushID = null;
    }

    private void setPushConsumed() {
        isPushConsumed = true;
    }

    private boolean isPushConsumed() {
        return isPushConsumed;
    }

    private void startDownload(View view, String url) {

        if(getActivity() != null) {

            Uri source = Uri.parse(url);

            String title = "";
            String file = "";

            // The WebView session cookies are passed to DownloadManager so the download is made
            // with the same login.
            String cookies = CookieManager.getInstance().getCookie(url);
            File directory = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);

            directory.mkdirs();

            int requestCode = 1;
            // Asks for storage permission and then queues the download straight away, without
            // waiting for the user's answer.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

            // The title and file name come from the URL pattern. An unmatched URL is queued with
            // empty values.
            if(url.contains("/receipt/pdf/") || url.contains("/receipt-pdf/")) {
                title = "stc statement";
                file = "stc_bh_statement.pdf";
            }
            else if(url.contains("/downloadbill")) {
                title = "Bill Statement";
                file = "stc_bill_statement.pdf";
            }

            DownloadManager.Request request = new DownloadManager.Request(source)
                    .addRequestHeader("Cookie", cookies)
                    .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                    .setAllowedOverRoaming(false)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setTitle(title)
                    .setDescription("")
                    .setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, file);

            downloadManager.enqueue(request);
        }
    }


    /**
     * Sends a badge-count broadcast addressed to the app's launcher activity. It does nothing
     * without a launcher class name, and any exception from sending is ignored.
     */
    private void setBadge(Context context, int count) {

        String launcherClassName = Environment.getAppLauncherClassName(context);

        if (launcherClassName == null) {
            return;
        }

        try {
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", count);
            intent.putExtra("badge_count_package_name", context.getPackageName());
            intent.putExtra("badge_count_class_name", launcherClassName);
            context.sendBroadcast(intent);
        }
        catch (Exception ex) {  }
    }

    /**
     * The menu-item overload is preferred, and the URL overload is used when there is no menu
     * entry. Without a listener, for example after onDestroy, nothing happens.
     */
    private void triggerOnLoginNeeded(int autoLogInCountDown) {
        if(listener != null && menuItem != null) {
            listener.onLoginNeeded(menuItem, pushAction, pushID, pushCampaignMemberID, pushProduct, autoLogInCountDown);
        }
        else {
            if (listener != null) {
                listener.onLoginNeeded(originalUrlRequest, pushAction, pushID, pushCampaignMemberID, pushProduct, autoLogInCountDown);
            }
        }
    }

    private void triggerOnFailedLoginAttempts() {

        if(listener != null && menuItem != null) {
            // The countdown passed on failed attempts is always 3, whatever remains in
            // autoLoginCountDown.
            listener.onFailedLoginAttempts(menuItem, pushAction, pushID, pushCampaignMemberID, pushProduct, 3);
        }
        else {
            if (listener != null) {
                listener.onFailedLoginAttempts(originalUrlRequest, pushAction, pushID, pushCampaignMemberID, pushProduct, 3);
            }
        }
    }

    public void setAuthListener(IWebViewAuth webViewAuthHandler) {
        listener = webViewAuthHandler;
    }

    private void setError() {

        synchronized (lockObjectError) {
            // Setting lastLoadTime to 0 makes the next refreshIfNeeded reload, however recently
            // the page last loaded.
            lastLoadTime = 0;
            receivedError = true;
        }
    }

    private void resetError() {

        synchronized (lockObjectError) {
            receivedError = false;
        }
    }

    private boolean hasReceivedError() {

        synchronized (lockObjectError) {
            return receivedError;
        }
    }

    /**
     * Returns false when the WebView has no history, a native action interrupted it, or the list
     * has only one entry. A previous page on the self-care hosts allows going back only when the
     * current URL differs from the original after "/ar/" and the query are removed. A previous
     * page on the shop hosts always allows it, and any other host never does.
     */
    private boolean canWebviewGoBack(String currentUrl) {

        boolean canGoBack = false;

        if(webView.canGoBack() && !interruptedWebviewURL) {

            WebBackForwardList forwardList = webView.copyBackForwardList();
            if (forwardList.getSize() > 1) {

                WebHistoryItem wbitem = forwardList.getItemAtIndex(forwardList.getCurrentIndex() - 1);
                String goBackUrl = (wbitem != null ? wbitem.getUrl() : null);

                if (goBackUrl != null && (goBackUrl.startsWith("http://scp.stc.com.bh/") || goBackUrl.startsWith("https://scp.stc.com.bh/"))) {

                    String originalUrlQuery = "";
                    String currentUrlQuery = "";

                    if(originalUrlRequest.indexOf("?") > 0) {
                        originalUrlQuery = originalUrlRequest.substring(originalUrlRequest.indexOf("?"));
                    }

                    if(currentUrl.indexOf("?") > 0) {
                        currentUrlQuery = currentUrl.substring(currentUrl.indexOf("?"));
                    }

                    // going back is possible only when the current page differs from the original one
                    canGoBack = (originalUrlRequest.replace("/ar/", "/").replace(originalUrlQuery, "").compareToIgnoreCase(currentUrl.replace("/ar/", "/").replace(currentUrlQuery, "")) != 0);

                } else if (wbitem != null) {

                    canGoBack = (goBackUrl.startsWith("http://shop.stc.com.bh/") || goBackUrl.startsWith("https://shop.stc.com.bh/"));

                }
            }
        }

        return canGoBack;
    }

    /**
     * Signs the device id followed by the current time in whole seconds with HmacSHA256, using the
     * stored trusted key. For example, 5999 ms gives timestamp "5". Returns null when there is no
     * key or hashing fails, and the caller then loads without headers.
     */
    private HashMap<String, String> getCustomHeaders() {

        String trustedKey = (String) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.TRUSTEDKEY);

        if(trustedKey != null) {
            String deviceId = (String) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.DEVICEUUID);
            String timeStamp = String.valueOf((new Date().getTime())/1000);

            String signature = Environment.hashMac("HmacSHA256",deviceId + timeStamp, trustedKey);

            if (signature != null) {

                HashMap<String, String> configHeaders = new HashMap<>();
                configHeaders.put("x-stc-trust-deviceid", deviceId);
                configHeaders.put("x-stc-trust-timestamp", timeStamp);
                configHeaders.put("x-stc-trust-signature", signature);

                return configHeaders;
            }
        }

        return null;
    }


    /**
     * Each request comes in two overloads: one for a known drawer menu entry and one for a bare
     * URL. Both carry the push context and a countdown so that the host can reopen the page after
     * signing in.
     */
    public interface IWebViewAuth {

        void onLoginNeeded(DrawerMenuItem menuItem, PushNotificationAction pushAction, String pushID, String pushCampaignMemberID, String pushProduct, int autoLoginCountDown);
        void onLoginNeeded(String urlRequest, PushNotificationAction pushAction, String pushID, String pushCampaignMemberID, String pushProduct, int autoLoginCountDown);
        void onFailedLoginAttempts(DrawerMenuItem menuItem, PushNotificationAction pushAction, String pushID, String pushCampaignMemberID, String pushProduct, int autoLoginCountDown);
        void onFailedLoginAttempts(String urlRequest, PushNotificationAction pushAction, String pushID, String pushCampaignMemberID, String pushProduct, int autoLoginCountDown);

        void onLoggedIn();
    }


}
