/*
 * Shows a web page inside the app, taking its address from the launching intent's urlRequest extra
 * and adding a toolbar whose title follows the page. A custom WebViewClient sends every navigation
 * through webViewShouldOverrideUrlLoading. That method hands tel:, sms: and mailto: links to other
 * apps, and for any other URL raises the spinner, may add a source parameter, and loads the URL
 * itself. Page-start hooks react to action=done, which returns a message and finishes, and to
 * action=open_settings. Page-finish hooks set the title and schedule the spinner's removal. The
 * doHideProgress flag, guarded by lockObject, is shared by displayProgress and the thread started
 * in attemptHideProgress, so a load that starts soon after a finish keeps the spinner up.
 */
package com.selnenia.vivabahrain;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.ActionBarActivityEsimActivationBase;
import com.selnenia.vivabahrain.data.Environment;

public class ActivityWebView extends ActionBarActivityBase {

    private WebView webView;
    /**
     * True when no displayProgress has happened since the last hide attempt; displayProgress
     * clears it and attemptHideProgress sets it, both under lockObject, and the hide thread
     * rereads it to decide whether the spinner may go.
     */
    private boolean doHideProgress = true;
    private final Object lockObject = new Object();

    @Override
    protected int getContentView() {
        return R.layout.activity_webview;
    }

    @Override
    protected void onCreate() {
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        // The spinner is raised before anything loads, so it stays up until the first page finish
        // schedules its removal.
        displayProgress();

        if(getIntent() != null) {
            if (getIntent().getStringExtra("title") != null)
                setToolbarTitle(getIntent().getStringExtra("title"));

            // An optional message from the caller is shown in an error dialog whose OK does
            // nothing more, so the page still loads behind it.
            if(getIntent().getStringExtra("forgetPopup") != null)
                displayErrorDialog(getIntent().getStringExtra("forgetPopup"), new ActionBarActivityEsimActivationBase.IErrorMessage() {
                    @Override
                    public void onOK() {
                    }
                });


            webView = findViewById(R.id.webview);
            // History and cache are wiped and caching is turned off, so each visit fetches pages
            // from the network rather than showing stored copies.
            webView.clearHistory();
            webView.clearCache(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            // Page text is drawn at 115% of its default size.
            webView.getSettings().setTextZoom(115);

            webView.setWebViewClient(new WebViewClient() {

                // checks the url before loading
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    // The helper returns true on every path and loads non-intent URLs itself, so
                    // the WebView never carries out a navigation on its own.
                    boolean result = webViewShouldOverrideUrlLoading(url);
                    if (!result)
                        super.shouldOverrideUrlLoading(view, url);
                    return result;
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    return super.shouldInterceptRequest(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    webViewOnPageStarted(url);

                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    webViewOnPageFinished(url);
                    // The title is set first, then the spinner is only scheduled to hide;
                    // attemptHideProgress explains the delay.
                    attemptHideProgress();

                }

                @Override
                public void onScaleChanged(WebView view, float oldScale, float newScale) {
                    super.onScaleChanged(view, oldScale, newScale);
                    if (view != null) {
                        // Forces a redraw so the content is repainted at the new zoom level.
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
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // Only this newer error callback reaches the helper, which acts on host lookup
                    // failures alone.
                    webViewOnReceiveError(request, error);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(view, handler, error);
                }
            });

            String url = getIntent().getStringExtra("urlRequest");
            // A missing or empty URL loads nothing.
            if (url != null && url.length() > 0) {
                webView.loadUrl(url);
                webView.invalidate();
            }
        }
        else
        {
            finish();
        }


        // Shows the up arrow; the up or back action ends in goBack, which closes this screen.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The flag is cleared before the spinner is shown, so a hide thread still waiting from an
     * earlier page sees the change and stops without hiding.
     */
    public void displayProgress() {
        synchronized (lockObject) {
            doHideProgress = false;
        }
        super.displayProgress();
    }

    @Override
    public void goBack() {
        // Closes the screen instead of stepping back through the WebView's own page history.
        finish();
    }

    private void attemptHideProgress() {
        synchronized (lockObject) {
            // A true flag means a hide is already pending or done since the last displayProgress,
            // so no second polling thread is started.
            if (doHideProgress)
                return;

            doHideProgress = true;
        }

        // hide the progress only if no new load displayed it again within the wait
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                boolean doHideProgress = false;
                int counter = 0;

                synchronized (lockObject) {
                    doHideProgress = ActivityWebView.this.doHideProgress;
                }

                // Polls about every millisecond, up to 200 times, so the wait lasts at least about
                // 200 ms; if displayProgress clears the flag meanwhile, the loop exits and the
                // spinner stays. Example: a page finishes, a redirect starts 50 ms later and drops
                // the flag to false, so only the redirected page's finish hides the spinner.
                while (doHideProgress && counter < 200) {
                    try {
                        Thread.sleep(1);
                    } catch (Exception ignore) {
                    }

                    synchronized (lockObject) {
                        doHideProgress = ActivityWebView.this.doHideProgress;
                    }
                    counter++;
                }

                if (doHideProgress) {
                    // hideProgress works on views, so it is posted through the handler inherited
                    // from the base class instead of being called on this worker thread.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            hideProgress();
                        }
                    });
                }
            }
        });
        thread.start();
    }

    ////////-------------------------------start regular private methods-------------------------------------////////////

    private boolean webViewShouldOverrideUrlLoading(String url)
    {
        // brings the local mobile dialer when user clicks on the phone number
        if (url.startsWith("tel:")) {
            // The dialer handles the tel: link and the WebView does not load it; the same holds
            // for sms: and mailto: below.
            makeCall(url);
            return true;
        }
        else if (url.startsWith("sms:"))
        {
            openSMS(url);
            return true;
        }

        else if (url.startsWith("mailto:"))
        {
            openMailClient(url);
            return true;
        }


        // Any other URL raises the spinner and is loaded here. The load sits in finally, so it
        // still happens if the title or URL change below throws.
        displayProgress();
        try {
            // Legal pages get a fixed toolbar title. URLs on the listed hosts get the source
            // parameter, but only when source=mapp is not already present, so it is never added
            // twice.
            if (url.contains("privacy-policy") || url.contains("terms-of-service"))
                setToolbarTitle("stc");
            else if ((url.startsWith("http://scp.stc.com.bh/") || url.startsWith("https://shop.stc.com.bh/") || url.startsWith("https://scp.stc.com.bh/")) && !url.contains("source=mapp"))
                url = appendSource(url);
        } catch (Exception ignored) {


        } finally {
            webView.loadUrl(url);
        }
        return true;
    }

    private void webViewOnPageStarted(String url)
    {
        // A URL with action=done ends the flow. A non-empty message query parameter goes back to
        // the caller under the key mess, and the activity finishes in every case, including a
        // missing message or a parse failure.
        if (url.contains("action=done")) {
            // post the message back to the caller
            try {

                Uri myUri = Uri.parse(url);
                String messgae = myUri.getQueryParameter("message");
                if(messgae != null && messgae.length() > 0) {

                    Intent returnIntent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("mess", messgae);
                    returnIntent.putExtras(bundle);


                    // When this activity is hosted inside a parent, the result has to be set on
                    // the parent; otherwise it is set here.
                    if (getParent() == null) {
                        setResult(RESULT_OK, returnIntent);
                    } else {
                        getParent().setResult(RESULT_OK, returnIntent);
                    }
                }

            } catch (Exception e){}
            finally
            {
                finish();
            }

        }

        // This check still runs after finish was requested above, so a URL carrying both actions
        // also opens settings.
        if (url.contains("action=open_settings"))
            openSettings();

    }

    private void webViewOnPageFinished(String url)
    {
        String pageTitle = webView.getTitle();
        // Titles containing about:blank or starting with http are skipped, so the toolbar keeps
        // its previous title.
        if (pageTitle != null && !pageTitle.contains("about:blank") && !pageTitle.startsWith("http")) {
            // Only the text before the first bar is kept, so Offers | Store gives Offers with its
            // trailing space; a title that starts with the bar (index 0) is used whole.
            if (pageTitle.indexOf("|") > 0) {
                String title = pageTitle.substring(0, webView.getTitle().indexOf("|"));
                setToolbarTitle(title);
            } else
                setToolbarTitle(pageTitle);
        }
    }

    private void webViewOnReceiveError(int errorCode, String description, String failingUrl)
    {
        if (errorCode == WebViewClient.ERROR_HOST_LOOKUP)
            displayErrorSnackBar(R.string.err_internet);
    }

    private void webViewOnReceiveHttpError(WebResourceRequest request, WebResourceResponse errorResponse) {
        if (errorResponse.getStatusCode() == WebViewClient.ERROR_HOST_LOOKUP)
            displayErrorSnackBar(R.string.err_internet);

    }

    private void webViewOnReceiveError(WebResourceRequest request, WebResourceError error)
    {
        // Only host lookup failures, such as no network or a name that cannot be resolved, show
        // the internet error; other load errors show nothing here.
        if (error.getErrorCode() == WebViewClient.ERROR_HOST_LOOKUP)
            displayErrorSnackBar(R.string.err_internet);
    }

    private void openSettings() {
        startActivity(new Intent(Settings.ACTION_SETTINGS));
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    protected void makeCall(String phone) {
        try {
            // ACTION_DIAL opens the dialer with the number filled in and places no call; if it
            // cannot start, for example with no dialer app, a not-available message is shown.
            Intent dialIntent = new Intent(Intent.ACTION_DIAL);
            dialIntent.setData(Uri.parse(phone));
            startActivity(dialIntent);
        } catch (Exception ex) {
            displayErrorSnackBar(R.string.err_featurenotavailable);
        }
    }

    private void openSMS(String sms) {
        try {
            Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sms));

            startActivity(smsIntent);
        } catch (Exception ex) {
            displayErrorSnackBar(R.string.err_featurenotavailable);
        }
    }

    private void openMailClient(String email) {
        try {
            MailTo mailTo = MailTo.parse(email);
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            // The link is rebuilt from its parsed parts with the subject and body URL-encoded, and
            // a null subject or body becomes empty, so the mail app gets a well-formed recipient
            // and fields.
            intent.setData(Uri.parse("mailto:" + mailTo.getTo() + "?subject=" + Uri.encode(mailTo.getSubject() != null ? mailTo.getSubject() : "") + "&body=" + Uri.encode(mailTo.getBody() != null ? mailTo.getBody() : "")));
            startActivity(intent);
        } catch (Exception ex) {
            displayErrorSnackBar(R.string.err_featurenotavailable);
        }
    }

    // add default source param "mapp" to the web url
    private String appendSource(String url) {
        // The parameter goes at the front of the query: /p?a=1 becomes /p?source=mapp&a=1, /p#top
        // becomes /p?source=mapp#top, and /p becomes /p?source=mapp; when both ? and # appear, the
        // ? branch is taken.
        if (url.contains("?"))
            return url.substring(0, url.indexOf("?") + 1) + "source=mapp&" + url.substring(url.indexOf("?") + 1, url.length());
        else
        if (url.contains("#"))
            return url.substring(0, url.indexOf("#")) + "?source=mapp" + url.substring(url.indexOf("#"), url.length());
        else
            return url + "?source=mapp";
    }

}
