/*
 * Shows a two-tab screen: a booking tab whose button fetches a booking link from DataAccess and
 * opens it in another app, and a store locator tab that loads vivaProfile's store locator URL into
 * a WebView. bookVisitClick and storeLocatorClick swap the tab text colours, the selected-tab
 * markers and the content panels, and update picks one of them from its first argument. The
 * WebView is set up and loaded only the first time the store tab is shown while no page is loaded,
 * and its client sends tel: links to the phone dialer. The booking request and the page load each
 * show progress while they run and hide it when they finish.
 */
package com.selnenia.vivabahrain.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;

public class FragmentStoreLocator extends FragmentBase { 
    
    public enum VIEWSTATE { BOOKVISIT, STORELOCATOR }

    private TextView txtBookAVisit = null;
    private TextView txtStoreLocator = null;
    private View ivTabSelectedLeft = null;
    private View ivTabSelectedRight = null;
    private View rlStoreLocator = null;
    private View rlBookAVisit = null;
    private WebView wvStoreLocator = null;
    
    /**
     * Looks up every widget the tab methods touch and wires the two tab labels and the booking
     * button; the tab methods use these fields directly, so they work only after this has run.
     */
    @Override
    protected void onInitialize(Bundle savedInstanceState) {

        wvStoreLocator = v.findViewById(R.id.wvStoreLocator);

        txtBookAVisit = v.findViewById(R.id.txtBookAVisit);
        Environment.setRippleEffectonClick(txtBookAVisit,getContext());
        txtBookAVisit.setOnClickListener(view -> bookVisitClick());

        txtStoreLocator = v.findViewById(R.id.txtStoreLocator);
        Environment.setRippleEffectonClick(txtStoreLocator,getContext());
        txtStoreLocator.setOnClickListener(view -> storeLocatorClick());

        Button btnBookVisit = v.findViewById(R.id.btnBookVisit);
        btnBookVisit.setOnClickListener(view -> bookClick());

        ivTabSelectedLeft = v.findViewById(R.id.ivTabSelectedLeft);
        ivTabSelectedRight = v.findViewById(R.id.ivTabSelectedRight);
        rlStoreLocator = v.findViewById(R.id.rlStoreLocator);
        rlBookAVisit = v.findViewById(R.id.rlBookAVisit);
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_storelocator_new;
    }

    @Override
    protected void onInitializeListeners(Context appContext) {}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreState(Bundle bundle) {
        
    }

    @Override
    protected void onSaveState(Bundle bundle) {
        
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Chooses the visible tab: a first argument of Integer 0 shows the booking tab, any other
     * Integer shows the store locator, and an empty argument list also falls back to the store
     * locator, so update() and update(1) behave the same.
     */
    @Override
    public void update(Object... args) {
        if (args.length > 0) {
            if (((Integer)args[0]) == 0) {
                bookVisitClick();
            } else {
                storeLocatorClick();
            }
        } else {
            storeLocatorClick();
        }
    }

    @Override
    protected void onRefreshNeeded() {
        
    }

    /**
     * The null-context guard is needed because ContextCompat.getColor below requires a Context;
     * when the fragment is detached, the tab stays as it was.
     */
    private void bookVisitClick() {
        if (getContext() == null)
            return;
        txtBookAVisit.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        txtStoreLocator.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));

        ivTabSelectedLeft.setVisibility(View.VISIBLE);
        ivTabSelectedRight.setVisibility(View.INVISIBLE);

        rlBookAVisit.setVisibility(View.VISIBLE);
        rlStoreLocator.setVisibility(View.GONE);
    }

    /**
     * Mirrors bookVisitClick and also calls loadStores only while the WebView has no URL, so the
     * page is fetched on first display and kept when the user switches tabs back and forth.
     */
    private void storeLocatorClick() {
        if (getContext() == null)
            return;
        txtBookAVisit.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
        txtStoreLocator.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));

        ivTabSelectedLeft.setVisibility(View.INVISIBLE);
        ivTabSelectedRight.setVisibility(View.VISIBLE);

        rlBookAVisit.setVisibility(View.GONE);
        rlStoreLocator.setVisibility(View.VISIBLE);

        if (wvStoreLocator.getUrl() == null || wvStoreLocator.getUrl().length() == 0) {
            loadStores();
        }
    }

    /**
     * Fetches the booking link on a new thread so the network call stays off the main thread, then
     * posts the outcome back through handler, where the UI calls are made.
     */
    private void bookClick() {
        displayProgress();

        Thread thread = new Thread(() -> {
            DataResult res = DataAccess.getInstance().getSkiplinoURLNative(true);
            handler.post(() -> {
                // Hidden first so every branch below, including the early returns, clears the
                // progress shown before the thread started.
                hideProgress();
                if (res.failed()) {
                    if (res.failedWithApiError()) {
                        displayApiError(res.getApiError());
                    } else {
                        // Auth errors show no snackbar here.
                        if (!res.isAuthError())
                            displayErrorSnackBar(res, -1, null);
                    }
                    return;
                }

                // A successful result must still carry a String; anything else is reported as a
                // generic error.
                if (!res.hasValidData(String.class)) {
                    displayErrorSnackBar(R.string.err_generic);
                    return;
                }

                try {
                    // The link is trimmed so surrounding whitespace does not end up in the parsed
                    // Uri; if no app handles the ACTION_VIEW intent, startActivity throws and the
                    // catch shows a generic error.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(((String)res.getData()).trim())));
                } catch (Exception ex) {
                    displayErrorSnackBar(R.string.err_generic);
                }
            });
        });
        thread.start();

        // Runs right after the thread starts, so the click is logged whether or not the link fetch
        // later succeeds.
        logFirebaseBookVisitClickEvent();
    }

    /**
     * Enables JavaScript, installs the WebView client and starts the load; the progress shown
     * before loadUrl is hidden in onPageFinished.
     */
    private void loadStores() {
        WebSettings webSettings = wvStoreLocator.getSettings();
        webSettings.setJavaScriptEnabled(true);

        wvStoreLocator.setWebViewClient(new WebViewClient() {

            // The String overload serves older WebView versions and the WebResourceRequest
            // overload serves newer ones, so both check for tel: and return true to keep the
            // WebView from trying to load the number as a page.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (url.startsWith("tel:")) {
                    makeCall(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(webView, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
                return super.shouldInterceptRequest(webView, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                String url = webResourceRequest.getUrl().toString();
                if (url.startsWith("tel:")) {
                    makeCall(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(webView, webResourceRequest);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                return super.shouldInterceptRequest(webView, webResourceRequest);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideProgress();
                super.onPageFinished(view, url);
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
                // Forces a redraw after a zoom change.
                if (view != null) {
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
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if (Environment.STAGING)
                    handler.proceed(); // Ignore SSL certificate errors on staging
                else
                    handler.cancel();
            }
        });

        displayProgress();
        wvStoreLocator.loadUrl(vivaProfile.getStoreLocatorURL());
    }

    /**
     * Takes everything after the first tel:, percent-encodes it with Uri.encode and rebuilds a
     * tel: URI for ACTION_DIAL, which opens the dialer without placing the call; for example,
     * tel:+1 23 becomes tel:%2B1%2023. If startActivity throws, for example on a device with no
     * dialer, the feature-not-available message is shown.
     */
    private void makeCall(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + Uri.encode(url.substring(url.indexOf("tel:") + "tel:".length()))));
            startActivity(intent);
        } catch (Exception ex) {
            displayErrorSnackBar(R.string.err_featurenotavailable);
        }
    }

    /**
     * Logs a button_click event with fixed category, action and label strings through
     * firebaseAnalytics.
     */
    private void logFirebaseBookVisitClickEvent() {
        Bundle bundle = new Bundle();
        bundle.putString("event_category", "Visit Our Stores");
        bundle.putString("event_action", "Navigation - Button");
        bundle.putString("event_label", "BOOK a VISIT WITH skiplino");
        firebaseAnalytics.logEvent("button_click", bundle);
    }
}
