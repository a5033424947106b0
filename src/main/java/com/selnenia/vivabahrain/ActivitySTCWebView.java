/*
 * Hosts a web view fragment that loads a URL taken from the launching intent and logs the user in
 * again when the page reports that a login is needed. onCreate reads the title, an optional popup
 * message and either the url or the urlRequest extra, then hands that URL to the fragment.
 * onResume registers a download-complete receiver and attaches the auth listener; onPause balances
 * this by unregistering the receiver. On a login request, cookies are cleared and onWebViewLogin
 * checks the native token on a background thread before reloading with a decremented countdown.
 * The webViewAutoLogin flag guards every delayed reload.
 */
package com.selnenia.vivabahrain;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.WebViewHostActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DrawerMenuItem;
import com.selnenia.vivabahrain.data.PushNotificationAction;
import com.selnenia.vivabahrain.fragments.FragmentSTCWebView;

import java.io.File;
import java.util.Objects;

public class ActivitySTCWebView
        extends WebViewHostActivityBase {

    //<editor-fold desc="Variables">
    private FragmentSTCWebView fragmentSTCWebView;
    /**
     * True while an automatic web login is running; the delayed reloads posted by onWebViewLogin
     * re-read it and do nothing once onLoggedIn or a failed token check has cleared it.
     */
    private boolean webViewAutoLogin = false;
    //</editor-fold>

    //<editor-fold desc="Overriden Methods">
    @Override
    protected int getContentView() {
        return R.layout.activity_stc_webview;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    protected void onPause() {
        // This removes the receiver registered in onResume so the two calls stay paired; downloads
        // that finish while the screen is paused therefore show no dialog.
        unregisterReceiver(onComplete);
        super.onPause();
    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        }

        displayProgress();
        // The base progress indicator is shown while the page loads, and the lottie overlay stays
        // hidden until an automatic login starts.
        hideLottieProgress();
        setToolbarTitle(-1, true);

        if (getIntent() != null) {

            if (getIntent().getStringExtra("title") != null) {
                setToolbarTitle(getIntent().getStringExtra("title"));
            }

            if (getIntent().getStringExtra("forgetPopup") != null) {
                // The popup message appears over the page with an empty callback, so dismissing it
                // leaves the web view as it is.
                displayErrorDialog(getIntent().getStringExtra("forgetPopup"), () -> {
                });
            }

            fragmentSTCWebView = (FragmentSTCWebView) getSupportFragmentManager().findFragmentById(R.id.fragmentWebView);
            // url takes precedence over urlRequest. Either one goes to the fragment unchanged with
            // a countdown of 3, the value onWebViewLogin treats as a first attempt. If neither
            // extra is present, nothing is loaded here.
            if (getIntent().hasExtra("url")) {
                final String url = getIntent().getStringExtra("url");
                fragmentSTCWebView.update(false, url, 3);
            } else if (getIntent().hasExtra("urlRequest")) {
                final String url = getIntent().getStringExtra("urlRequest");
                fragmentSTCWebView.update(false, url, 3);
            }
        } else {
            // Without a launching intent there is nothing to load, so the activity closes at once.
            finish();
        }
    }

    @Override
    protected void onResume() {
        // On Android 13 and later this passes RECEIVER_EXPORTED to registerReceiver; older
        // versions use the overload without an export flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
        }
        else{
            registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }

        // The listener is attached again on every resume, and again in the back handlers, so login
        // callbacks from the fragment reach this activity.
        fragmentSTCWebView.setAuthListener(webViewAuthListener);

        // Whether a reload is needed is decided by the fragment; this activity only asks when the
        // base-class created flag is false.
        if(!created){
            fragmentSTCWebView.refreshIfNeeded(false);
        }
        super.onResume();
    }

    @Override
    public void goBack() {
        hideProgress();
        if (fragmentSTCWebView != null) {
            fragmentSTCWebView.setAuthListener(webViewAuthListener);
            // When the fragment reports that it could not go back, the activity itself closes
            // instead.
            if (!fragmentSTCWebView.tryGoBackInFragment()) {
                finish();
            }
        }
    }

    @Override
    protected boolean onToolbarBackPressed() {
        hideProgress();
        if (fragmentSTCWebView != null) {
            fragmentSTCWebView.setAuthListener(webViewAuthListener);
            if (!fragmentSTCWebView.tryGoBackInFragment()) {
                finish();
            }
            return true;
        }
        // false is returned only when there is no fragment reference, which leaves the press to
        // the caller.
        return false;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void signOut() {
        Intent returnIntent = new Intent();
        // Sign-out is not performed here; it is passed to the caller through the LOGOUT extra.
        returnIntent.putExtra("LOGOUT", 1);
        finishWithIntent(returnIntent);
    }

    @Override
    public void updateToolbar(boolean canGoBack, String title) {
        // Page titles that are null, empty or contain a slash are ignored. For example,
        // "pay/bills" keeps the current title while "Bills" replaces it. canGoBack is not used.
        if (title != null &&
                title.length() > 0 &&
                !title.contains("/")) {
            setToolbarTitle(title);
        }
    }

    @Override
    public void goBackHomeAndRefresh() {
        Intent returnIntent = new Intent();
        // The caller is asked, through the GOHOMEANDREFRESH extra, to return home and refresh. The
        // Home button of the failed-login dialog also ends here.
        returnIntent.putExtra("GOHOMEANDREFRESH", 1);
        finishWithIntent(returnIntent);
    }

    private void hideLottieProgress() {
        fadeoutView(findViewById(R.id.clLottieProgress));
    }

    private void showLottieProgress() {
        fadeinView(findViewById(R.id.clLottieProgress), 300, () ->
                findViewById(R.id.clLottieProgress).setVisibility(View.VISIBLE));
    }
    //</editor-fold>

    //<editor-fold desc="Listeners">
    BroadcastReceiver onComplete = new BroadcastReceiver() {
        // Runs for each download-complete broadcast received while the receiver is registered. The
        // intent is captured so that its download id can be read after the dialog is dismissed.
        public void onReceive(final Context context, final Intent intent) {
            final Activity activity = ActivitySTCWebView.this;
            hideProgress();

            if (intent.getAction() != null) {
                if (intent.getAction()
                        .equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                    // After OK, the screen goes back 300 ms later and opens the file another 300
                    // ms after that, so the viewer starts about 600 ms after the dialog closes.
                    displaySTCDialog(null, getString(R.string.generic_downloadedfile), R.string.generic_ok, () ->
                            handler.postDelayed(() -> {
                                goBack();
                                handler.postDelayed(() -> {
                                    // A missing id becomes 0. Any exception while opening, such as
                                    // ActivityNotFoundException, is caught and ignored, so the
                                    // user sees only the earlier dialog.
                                    long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                                    try {
                                        openDownloadedAttachment(activity, reference);
                                    }
                                    catch (Exception e) {
                                    }
                                }, 300);
                            }, 300));
                }
            }
        }
    };

    /**
     * Handles callbacks from the fragment. Both login-needed overloads clear cookies and then
     * start onWebViewLogin with the same arguments. Both failed-attempt overloads offer Home or
     * Retry. onLoggedIn ends the automatic-login state.
     */
    private final FragmentSTCWebView.IWebViewAuth webViewAuthListener = new FragmentSTCWebView.IWebViewAuth() {
        @Override
        public void onLoginNeeded(final DrawerMenuItem menuItem,
                                  PushNotificationAction pushAction,
                                  String pushID,
                                  String pushCampaignMemberID,
                                  String pushProduct,
                                  int countDown) {
            // The flag passed to the cookie-clearing callback is ignored; the login starts once
            // clearing completes either way.
            clearCookies((isEmpty) -> onWebViewLogin(menuItem, pushAction, pushID, pushCampaignMemberID, pushProduct, countDown));
        }

        @Override
        public void onLoginNeeded(final String url,
                                  PushNotificationAction pushAction,
                                  String pushID,
                                  String pushCampaignMemberID,
                                  String pushProduct,
                                  int countDown) {
            clearCookies((isEmpty) -> onWebViewLogin(url, pushAction, pushID, pushCampaignMemberID, pushProduct, countDown));
        }

        @Override
        public void onFailedLoginAttempts(final DrawerMenuItem menuItem,
                                          PushNotificationAction pushAction,
                                          String pushID,
                                          String pushCampaignMemberID,
                                          String pushProduct,
                                          int countDown) {
            // Home returns to the home screen and refreshes. Retry clears cookies and runs
            // onWebViewLogin again with the same countDown. When the call comes from
            // onWebViewLogin's failure path that value is 3, so Retry repeats the native token
            // check.
            displaySTCDialogModal(
                    getString(R.string.err_oops),
                    getString(R.string.err_login_somethingwrong),
                    R.string.nav_home,
                    R.string.generic_retry,
                    new ActionBarActivityBase.ISTCDialog() {
                        @Override
                        public void onPositive() {
                            goBackHomeAndRefresh();
                        }

                        @Override
                        public void onNegative() {
                            clearCookies((isEmpty) -> onWebViewLogin(menuItem, pushAction, pushID, pushCampaignMemberID, pushProduct, countDown));
                        }
                    });
        }

        @Override
        public void onFailedLoginAttempts(final String url,
                                          PushNotificationAction pushAction,
                                          String pushID,
                                          String pushCampaignMemberID,
                                          String pushProduct,
                                          int countDown) {
            // Same dialog as the menu-item overload, except that Retry reloads the given url.
            displaySTCDialogModal(
                    getString(R.string.err_oops),
                    getString(R.string.err_login_somethingwrong),
                    R.string.nav_home,
                    R.string.generic_retry,
                    new ActionBarActivityBase.ISTCDialog() {
                        @Override
                        public void onPositive() {
                            goBackHomeAndRefresh();
                        }

                        @Override
                        public void onNegative() {
                            clearCookies((isEmpty) -> onWebViewLogin(url, pushAction, pushID, pushCampaignMemberID, pushProduct, countDown));
                        }
                    });
        }

        @Override
        public void onLoggedIn() {
            // Clears both the overlay and the flag, so any reload still waiting in its 1 s delay
            // sees false and does nothing.
            hideLottieProgress();
            setWebViewAutoLoggingIn(false);
        }
    };
    //</editor-fold>

    //<editor-fold desc="Business Methods">
    private boolean isWebViewAutoLoggingIn() {
        return webViewAutoLogin;
    }

    /**
     * Setting true shows the overlay. Setting false only clears the flag and leaves hiding the
     * overlay to the caller, as onLoggedIn does just before.
     */
    private void setWebViewAutoLoggingIn(boolean webViewAutoLogin) {
        this.webViewAutoLogin = webViewAutoLogin;
        if (webViewAutoLogin)
            showLottieProgress();
    }

    /**
     * Unlike setWebViewAutoLoggingIn(false), this also hides the overlay, but only when a login
     * was actually running.
     */
    private void stopWebViewAutoLogin() {
        if (isWebViewAutoLoggingIn()) {
            webViewAutoLogin = false;
            hideLottieProgress();
        }
    }

    private void onWebViewLogin(final DrawerMenuItem menuItem,
                                PushNotificationAction pushAction,
                                String pushID,
                                String pushCampaignMemberID,
                                String pushProduct,
                                int countDown) {
        // countDown 3 marks a first attempt: the token is checked on a new thread, and on success
        // the page reloads after 1 s with countDown 2. Any other value skips the check and reloads
        // after 1 s with countDown - 1, so 2 becomes 1. How many rounds follow depends on the
        // fragment calling back with the count it received.
        if (countDown == 3) {
            setWebViewAutoLoggingIn(true);
            (new Thread(() -> {
                // The check runs off the main thread. Its outcome is posted back through handler,
                // so the fragment and dialog calls run on the handler's thread.
                if (DataAccess.getInstance().checkTokenNative(true).succeeded()) {
                    handler.postDelayed(() -> {
                        // The flag is read when the delay ends, so a login that finished or was
                        // stopped within that 1 s cancels the reload.
                        if (isWebViewAutoLoggingIn())
                            fragmentSTCWebView.update(true, menuItem.getUrl(), countDown - 1);
                    }, 1000);
                } else {
                    handler.post(() -> {
                        stopWebViewAutoLogin();
                        // countDown is passed on unchanged (3), so choosing Retry in the dialog
                        // repeats the token check.
                        webViewAuthListener.onFailedLoginAttempts(menuItem, pushAction, pushID, pushCampaignMemberID, pushProduct, countDown);
                    });
                }
            })).start();
        } else {
            handler.postDelayed(() -> {
                if (isWebViewAutoLoggingIn())
                    fragmentSTCWebView.update(true, menuItem.getUrl(), countDown - 1);
            }, 1000);
        }
    }

    private void onWebViewLogin(final String url,
                                PushNotificationAction pushAction,
                                String pushID,
                                String pushCampaignMemberID,
                                String pushProduct,
                                int countDown) {
        // Same flow as the menu-item overload, but it reloads the given url instead of the item's
        // URL.
        if (countDown == 3) {
            setWebViewAutoLoggingIn(true);
            (new Thread(() -> {
                if (DataAccess.getInstance().checkTokenNative(true).succeeded()) {
                    handler.postDelayed(() -> {
                        if (isWebViewAutoLoggingIn())
                            fragmentSTCWebView.update(true, url, countDown - 1);
                    }, 1000);
                } else {
                    handler.post(() -> {
                        stopWebViewAutoLogin();
                        webViewAuthListener.onFailedLoginAttempts(url, pushAction, pushID, pushCampaignMemberID, pushProduct, countDown);
                    });
                }
            })).start();
        } else {
            handler.postDelayed(() -> {
                if (isWebViewAutoLoggingIn())
                    fragmentSTCWebView.update(true, url, countDown - 1);
            }, 1000);
        }
    }

    private void openDownloadedAttachment(final Context context, final long downloadId)
            throws ActivityNotFoundException {
        // Looks up the download by id. The file is opened only when a row exists, its status is
        // successful and it has a local URI. The cursor is closed in finally whether or not a row
        // matched.
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        try {
            if (cursor.moveToFirst()) {
                int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL)
                        && downloadLocalUri != null) {
                    openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
                }
            }
        } finally {
            cursor.close();
        }
    }

    private void openDownloadedAttachment(final Context context, Uri attachmentUri,
                                          final String attachmentMimeType)
            throws ActivityNotFoundException {
        if (attachmentUri != null) {
            // Get Content Uri.
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                // FileUri - Convert it to contentUri.
                File file = new File(Objects.requireNonNull(attachmentUri.getPath()));
                // file URIs are rewritten to content URIs through the app's FileProvider
                // authority, because Android 7 and later rejects file URIs passed to other apps in
                // an intent.
                attachmentUri = FileProvider.getUriForFile(ActivitySTCWebView.this, "com.selnenia.vivabahrain.provider", file);
            }

            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            // This flag lets the receiving viewer read the content URI for this request.
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // startActivity throws ActivityNotFoundException when no installed app handles the
            // MIME type; the broadcast receiver's catch absorbs it.
            context.startActivity(openAttachmentIntent);
        }
    }
    //</editor-fold>
}
