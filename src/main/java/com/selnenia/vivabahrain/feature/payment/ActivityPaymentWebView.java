/*
 * Hosts a payment flow in a WebView: it loads an HTML form passed in the starting intent and
 * watches navigations for a return to the redirect URL, which ends the activity with a result. The
 * WebViewClient forwards URL overrides and page-finished events to the activity's private
 * handlers. A shared doHideProgress flag, guarded by lockObject, lets each new navigation cancel a
 * pending delayed hide of the progress overlay. The payment's outcome comes from the redirect's
 * statusCode query parameter, which decides whether a success or a cancel intent is returned along
 * with all query parameters.
 */
package com.selnenia.vivabahrain.feature.payment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;

import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;

import java.util.HashMap;
import java.util.Set;

public class ActivityPaymentWebView extends ActionBarActivityBase {
    private WebView webView;

    private boolean doHideProgress = true;
    private final Object lockObject = new Object();
    private String formSubmit = null;
    private String redirectUrl = null;
    private String cancelUrl = null;
    private PaymentMethod savedCard = null;
    /**
     * Overrides return the same value as onWebViewShouldOverrideUrlLoading, so true stops the
     * WebView from loading a recognised redirect.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = onWebViewShouldOverrideUrlLoading(url);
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
            onWebViewPageStarted(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            onWebViewPageFinished(url);
            // This runs after the title update, so a pending hide is started only once the page is
            // done.
            attemptHideProgress();
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);
            // Invalidates the view so it redraws at the new zoom level.
            if (view != null)
                view.invalidate();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(@NonNull WebView view, @NonNull WebResourceRequest request, @NonNull WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(@NonNull WebView view, @NonNull WebResourceRequest request, @NonNull WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }
    };

    @Override
    protected int getContentView() {
        return R.layout.activity_payment_webview;
    }

    @Override
    protected void onCreate() {
        // The three URL and form extras are required, and without any of them the activity closes
        // at once with no result.
        if (getIntent() == null ||
                !getIntent().hasExtra("FORM_SUBMIT") ||
                !getIntent().hasExtra("REDIRECT_URL") ||
                !getIntent().hasExtra("CANCEL_URL")) {
            finish();
            return;
        }

        String title = getIntent().getStringExtra("TITLE");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Shows a default title first, then a non-empty TITLE extra replaces it; page titles may
        // later replace it again in onWebViewPageFinished.
        setToolbarTitle(R.string.bill_payment_method_title);

        if (title != null && title.length() > 0)
            setToolbarTitle(title);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        }

        this.formSubmit = getIntent().getStringExtra("FORM_SUBMIT");
        this.redirectUrl = getIntent().getStringExtra("REDIRECT_URL");
        this.cancelUrl = getIntent().getStringExtra("CANCEL_URL");
        this.savedCard = getIntent().getParcelableExtra("SAVED_CARD");

        // Runs last, because loadWebview reads the formSubmit field set just above.
        loadWebview();
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    public void displayProgress() {
        // Hides the base class's own progress so only the animated overlay shows, and clearing the
        // flag both arms the next attemptHideProgress and cancels one already waiting.
        super.hideProgress();
        synchronized (lockObject) {
            doHideProgress = false;
        }
        showLottieProgress();
    }

    @Override
    public boolean hideProgress() {
        // Only the animated overlay is hidden here, and the result is always true.
        hideLottieProgress();
        return true;
    }

    private void hideLottieProgress() {
        View viewContainer = findViewById(R.id.clLottieProgress);
        fadeoutView(viewContainer);
    }

    private void showLottieProgress() {
        View viewContainer = findViewById(R.id.clLottieProgress);
        // Skips the fade-in when the overlay is already visible, so repeated navigations don't
        // restart the animation.
        if (findViewById(R.id.clLottieProgress).getVisibility() != View.VISIBLE)
            fadeinView(viewContainer, 300, () -> {
                findViewById(R.id.clLottieProgress).setVisibility(View.VISIBLE);
            });
    }


    private void loadWebview() {
        // Shows progress before loading, which also sets doHideProgress to false so the first page
        // finish can hide it.
        displayProgress();
        webView = findViewById(R.id.webview);

        webView.clearHistory();
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(webViewClient);
        // With an empty base URL, the form HTML is loaded straight from the string rather than
        // fetched.
        webView.loadDataWithBaseURL("", formSubmit, "text/html", "UTF-8", "");
    }

    // Hides the progress only if no new page load started within about 200 ms
    private void attemptHideProgress() {
        synchronized (lockObject) {
            // A true flag means no displayProgress call has come since the last hide, so there is
            // nothing to hide.
            if (doHideProgress)
                return;
            doHideProgress = true;
        }
        new Thread(() -> {
            boolean doHideProgress;
            int counter = 0;
            synchronized (lockObject) {
                doHideProgress = ActivityPaymentWebView.this.doHideProgress;
            }
            // Polls about once per millisecond for up to 200 checks, and a displayProgress call
            // from a new navigation sets the flag false, which stops the loop and the hide.
            while (doHideProgress && counter < 200) {
                try {
                    Thread.sleep(1);
                } catch (Exception ignore) {
                }
                synchronized (lockObject) {
                    ++counter;
                    doHideProgress = ActivityPaymentWebView.this.doHideProgress;
                }
            }
            if (doHideProgress) {
                // Inside the lambda, this is the activity, so the activity's hideProgress is
                // posted through the inherited handler.
                handler.post(this::hideProgress);
            }
        }).start();
    }

    /**
     * Maps each query parameter name to its first value, so a URL without a query gives an empty
     * map.
     */
    private HashMap<String, String> getUrlParams(String url) {
        HashMap<String, String> result = new HashMap<>();

        Uri uri = Uri.parse(url);
        Set<String> columns = uri.getQueryParameterNames();
        for (String column : columns) {
            result.put(column, uri.getQueryParameter(column));
        }
        return result;
    }

    private boolean onWebViewShouldOverrideUrlLoading(String url) {
        // For example, if the redirect URL is R, then R?statusCode=0&ref=5 counts as success with
        // {statusCode=0, ref=5}, and any other statusCode counts as a cancel.
        if (url.startsWith(redirectUrl)) {
            try {
                HashMap<String, String> params = getUrlParams(url);
                if (params.containsKey("statusCode")) {
                    // cancel_url is dropped so it is not returned in PARAMS.
                    params.remove("cancel_url");
                    if (params.get("statusCode").equalsIgnoreCase("0")) {
                        onPaymentSucceeded(params);
                    } else {
                        onPaymentCancelled(params);
                    }
                    return true;
                }
            } catch (Exception ignore) {
            }
        }

        // Every navigation the WebView handles itself shows progress again.
        displayProgress();
        return false;
    }

    private void onWebViewPageStarted(String url) {

    }

    private void onWebViewPageFinished(String url) {
        String title = webView.getTitle();
        if (title != null && !title.contains("about:blank") && !title.startsWith("http")) {
            // The title is cut at the first "|" only when that is not the first character, so
            // "Checkout | Bank" shows "Checkout " with its trailing space.
            if (title.indexOf("|") > 0) {
                setToolbarTitle(title.substring(0, webView.getTitle().indexOf("|")));
            } else {
                setToolbarTitle(title);
            }
        }
    }

    @Override
    public void goBack() {
        // Closes without a result intent, so the caller sees neither SUCCEEDED nor CANCELLED.
        finish();
    }

    private void onPaymentCancelled(HashMap<String, String> params) {
        Intent intent = new Intent();
        intent.putExtra("PARAMS", params);
        intent.putExtra("CANCELLED", 1);
        finishWithIntent(intent);
    }

    private void onPaymentSucceeded(HashMap<String, String> params) {
        Intent intent = new Intent();
        intent.putExtra("PARAMS", params);
        intent.putExtra("SUCCEEDED", 1);
        // Sends back the card from the starting intent, which may be null if none was passed.
        intent.putExtra("SAVED_CARD", savedCard);
        finishWithIntent(intent);
    }

}
