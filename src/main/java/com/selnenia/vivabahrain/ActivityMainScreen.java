/*
 * Hosts the logged-in main screen. onPreCreate handles deep links and rejects logged-out users.
 * onCreate builds the five bottom tabs on the profile and opens the home feature once a drawer
 * menu is available. After that, push extras, new intents and child results steer navigation to
 * notifications, web pages, native screens, home or the shop. Background calls run on new threads
 * and post their results through handler, so UI work and callbacks run on the main thread. The tab
 * views are looked up in loadNavigationBar and must exist before setupNavigationBar and the
 * tab-selection methods use them.
 */
package com.selnenia.vivabahrain;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selnenia.vivabahrain.base.ActivityMainScreenBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.Cache;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.DrawerMenuItem;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.NavTab;
import com.selnenia.vivabahrain.data.PushNotificationAction;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.data.providers.ImageCacheProvider;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.selnenia.vivabahrain.feature.guest.ActivityGuestMain;
import com.selnenia.vivabahrain.feature.notifications.ui.ActivityNotificationDetails;
import com.selnenia.vivabahrain.fragments.FragmentSTCAccountSummary;
import com.selnenia.vivabahrain.fragments.FragmentSTCWebView;
import com.selnenia.vivabahrain.lib.LinearLayoutSwipeToRemove;

import java.util.ArrayList;
import java.util.Date;

/**
 * The logged-in main screen: five tabs (home, shop, rewards, addons, account) whose fragments go in R.id.container.
 */
public class ActivityMainScreen extends ActivityMainScreenBase {

    /**
     * Both callbacks run on the main thread from refreshMenuNative. onError runs on any failure,
     * but onMenuRetrieved runs only for an INVALID cache state.
     */
    public interface IMenuNativeListener {
        void onMenuRetrieved();

        void onError();
    }

    /**
     * Icon and label views for tab indexes 0 to 4, looked up in loadNavigationBar and chosen by
     * index in the getTab helpers.
     */
    private ImageView ivOne = null;
    private ImageView ivTwo = null;
    private ImageView ivThree = null;
    private ImageView ivFour = null;
    private ImageView ivFive = null;

    private TextView txtOne = null;
    private TextView txtTwo = null;
    private TextView txtThree = null;
    private TextView txtFour = null;
    private TextView txtFive = null;

    /**
     * Set after a language switch and cleared when goBack pops a fragment. It is carried across
     * recreation through onSaveState and onRestoreState.
     */
    private boolean languageChanged = false;
    /**
     * Created on first use and reused, so repeated blocking refreshes share one dialog.
     */
    private ProgressDialog pDialog = null;

    @Override
    protected int getContentView() {
        return R.layout.activity_main_screen;
    }

    @Override
    protected boolean onPreCreate() {
        // The result is the negation of closeActivity. A logged-out user always yields false,
        // whether or not a link is present.
        VivaProfile currentProfile = DataAccess.getInstance().getCurrentProfile();
        boolean closeActivity = false;

        // A link counts only when the data's scheme starts with one of the two prefixes; "http"
        // also matches "https".
        if (getIntent() != null && getIntent().getData() != null && getIntent().getData().getScheme() != null
                && (getIntent().getData().getScheme().startsWith("http") || getIntent().getData().getScheme().startsWith("stcbh"))) {
            Uri uri = getIntent().getData();
            if (!currentProfile.isLoggedIn()) {
                processLoggedOutDeepLink(uri);
                closeActivity = true;
            } else {
                processDeepLink(uri, currentProfile);
            }
        } else {
            if (!currentProfile.isLoggedIn()) {
                closeActivity = true;
            } else {
                // A stored deferred link is processed for a logged-in user. The finally block
                // clears it whether or not processing throws, so it is handled at most once.
                String url = (String) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.FBDEFFEREDAPPLINK);
                if (url != null) {
                    try {
                        processDeepLink(Uri.parse(url), currentProfile);
                    } catch (Exception exc) {
                    } finally {
                        DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.FBDEFFEREDAPPLINK, null);
                    }
                }
            }
        }

        return !closeActivity;
    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Clear the title so that the toolbar doesn't show the default app name
        setTitle("");

        loadNavigationBar();

        // Tabs are rebuilt on every create at indexes 0 to 4, matching the five tab views. Home
        // falls back to the native account summary item when the profile has none.
        vivaProfile.clearNavigationTabs();
        DrawerMenuItem homeItem = vivaProfile.getHomeMenuItem() != null ? vivaProfile.getHomeMenuItem() : getNativeMenuItem(DrawerMenuItem.NATIVE_ACCOUNTSUMMARY);
        vivaProfile.addNavigationTab(new NavTab(0, homeItem));
        vivaProfile.addNavigationTab(new NavTab(1, getNativeMenuItem(DrawerMenuItem.NATIVE_ESHOP)));
        vivaProfile.addNavigationTab(new NavTab(2, getNativeMenuItem(DrawerMenuItem.NATIVE_MYDEALS)));
        vivaProfile.addNavigationTab(new NavTab(3, getNativeMenuItem(DrawerMenuItem.NATIVE_ADDONS_AVAILABLE)));
        vivaProfile.addNavigationTab(new NavTab(4, getNativeMenuItem(DrawerMenuItem.NATIVE_MORE)));

        setupNavigationBar(vivaProfile.getNavigationTabs(), vivaProfile.getLocaleLanguage());

        Bundle extra = getIntent() != null ? getIntent().getExtras() : null;
        if (extra != null && extra.getString("title") != null)
            setToolbarTitle(extra.getString("title"));

        // A forced reload applies only when the password is saved. Clearing the items makes the
        // cache check below take the blocking path if the cache is not VALID.
        if (vivaProfile.doForeceReloadDrawerMenu() && vivaProfile.isPasswordSaved()) {
            DataAccess.getInstance().invalidateDrawerMenuItems();
            vivaProfile.clearDrawerMenuItems();
            DataAccess.getInstance().saveProfile(vivaProfile);
        }

        Cache.CACHESTATE cacheState = DataAccess.getInstance().getDrawerMenuIemsCacheState();
        // Cold start: with no valid cache and no items, home opens only after the blocking refresh
        // succeeds. On failure nothing opens here, and refreshMenuNative signs out or shows an
        // error.
        if (cacheState != Cache.CACHESTATE.VALID && vivaProfile.getDrawerMenuItems().size() == 0) {
            refreshMenuNative(Cache.CACHESTATE.INVALID, new IMenuNativeListener() {
                @Override
                public void onMenuRetrieved() {
                    openHome(extra);
                }

                @Override
                public void onError() {
                }
            });
        } else {
            // Existing items let home open immediately while a stale cache refreshes with its own
            // state. An INVALID state still shows the blocking dialog, but there is no listener.
            if (cacheState != Cache.CACHESTATE.VALID)
                refreshMenuNative(cacheState, null);
            openHome(extra);
        }
    }

    /**
     * Opens the home tab, then whatever the extras ask for: onboarding, a push notification or an inbox notification.
     */
    private void openHome(Bundle extra) {
        NavTab home = vivaProfile.getHomeNavigationTab();
        // The home tab's item is opened first, so any push or onboarding target is handled on top
        // of it.
        openFeature(home.getMenuItem(), true, false, true);
        setTabSelected(home);

        if (extra == null)
            return;

        if (extra.getBoolean("onboardingapp", false))
            checkAppOnBoarding();

        processPushExtras(extra);
    }

    private void processPushExtras(Bundle extra) {
        // Extras are checked in order: a single action, a non-empty action list, a
        // notificationType, then the unread flag. Only the first branch that matches runs.
        PushNotificationAction action = extra.getParcelable(PushNotificationAction.class.getSimpleName());
        ArrayList<PushNotificationAction> actions = extra.getParcelableArrayList("PushNotificationActionLIST");
        String pushID = extra.getString("pushid");
        String pushCampaignMemberID = extra.getString("pushcampaignmemberid");
        String pushProduct = extra.getString("pushproduct");

        if (action != null) {
            // Both push branches run one second later through handler, not inline.
            handler.postDelayed(() -> processPushNotification(pushID, pushCampaignMemberID, pushProduct, action, null, null, null, null, null, null), 1000);
        } else if (actions != null && actions.size() > 0) {
            String title = extra.getString("title");
            String message = extra.getString("message");
            handler.postDelayed(() -> processPushNotification(pushID, pushID, pushProduct, actions, pushCampaignMemberID, pushProduct, null, null, title, message, null, null), 1000);
        } else if (extra.getString("notificationType") != null) {
            String notificationId = extra.getString("notificationId");
            String link = extra.getString("link");
            // A notification id takes precedence over a link.
            if (notificationId != null) {
                Intent intent = new Intent(this, ActivityNotificationDetails.class);
                intent.putExtra("NOTIFICATION_ID", notificationId);
                startActivityForResult(intent, 2068);
            } else if (link != null) {
                // A link starting with "http" opens in a web view titled with the app name. Any
                // other link is treated as a native screen key.
                if (link.startsWith("http"))
                    openWebview(link, getString(R.string.app_name));
                else
                    openNativeScreen(link, vivaProfile);
            }
        } else if (extra.getBoolean("unreadnotifications", false)) {
            // The unread flag marks the profile and updates the home fragment and menu straight
            // away.
            DataAccess.getInstance().getCurrentProfile().setUnreadNotifications(true);
            showUnreadNotifications();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The same scheme test as onPreCreate. A matching link is processed even if extras are
        // present, and those extras are ignored.
        if (intent != null && intent.getData() != null && intent.getData().getScheme() != null
                && (intent.getData().getScheme().startsWith("http") || intent.getData().getScheme().startsWith("stcbh"))) {
            processDeepLink(intent.getData(), DataAccess.getInstance().getCurrentProfile());
            // Clearing the intent stops later getIntent checks from seeing this link again.
            setIntent(null);
            return;
        }

        // Otherwise the extras go through the same push handling as onCreate, without reopening
        // home.
        if (intent != null && intent.getExtras() != null)
            processPushExtras(intent.getExtras());
    }

    @Override
    protected void onResume() {
        // Registered here and unregistered in onPause, so the receiver is active only while the
        // screen is resumed.
        ApiCompat.registerReceiverCompat(this, onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);

        Fragment top = getTopFragment();
        // A web view fragment on top gets the auth listener again on every resume.
        // refreshIfNeeded(false) runs only while created is false.
        if (top instanceof FragmentSTCWebView) {
            // Re-attach the auth listener to this activity
            ((FragmentSTCWebView) top).setAuthListener(webViewAuthListener);
            if (!created)
                ((FragmentSTCWebView) top).refreshIfNeeded(false);
        }

        checkFCMToken();

        // Turn on the notification indicator when the unread count was never fetched
        if (Environment.lastUnreadNotificationsCountFetchDate == -1)
            DataAccess.getInstance().getCurrentProfile().setUnreadNotifications(true);

        super.onResume();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(onComplete);

        super.onPause();
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        languageChanged = savedInstanceState.getBoolean("languageChanged");
    }

    @Override
    protected void onSaveState(Bundle outState) {
        outState.putBoolean("languageChanged", languageChanged);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The main screen is the root that children finish to with these flags.
        if (resultCode == RESULT_OK && data != null) {
            // Only RESULT_OK with data is examined. The flags are checked in order, LOGOUT, then
            // any of the four home flags, then ESHOP, and each counts only when its value is
            // exactly 1.
            if (data.getIntExtra("LOGOUT", 0) == 1) {
                signOut();
                return;
            }
            if (data.getIntExtra("GOHOMEANDREFRESH", 0) == 1 || data.getIntExtra("GOBACKHOMEANDREFRESH", 0) == 1
                    || data.getIntExtra("GOBACKTOMAINANDREFRESH", 0) == 1 || data.getIntExtra("HOME", 0) == 1) {
                goBackHomeAndRefresh();
                return;
            }
            if (data.getIntExtra("ESHOP", 0) == 1) {
                gotoTabEShop();
                return;
            }
        }

        // Any other result, including an unmatched OK, goes to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The top fragment is the last one in getFragments, or null when there are none.
     */
    private Fragment getTopFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getFragments().isEmpty())
            return null;
        return fragmentManager.getFragments().get(fragmentManager.getFragments().size() - 1);
    }

    /**
     * Back first lets a web view on top step back in its own history. Otherwise, with more than
     * one fragment it pops one and re-selects home; with one or none it finishes. For example,
     * home plus shop pops back to home.
     */
    @Override
    public void goBack() {
        hideProgress();

        Fragment top = getTopFragment();
        if (top instanceof FragmentSTCWebView) {
            // Re-attach the auth listener to this activity
            ((FragmentSTCWebView) top).setAuthListener(webViewAuthListener);
            if (((FragmentSTCWebView) top).tryGoBackInFragment())
                return;
        }

        if (getSupportFragmentManager().getFragments().size() > 1) {
            enableViews(false);
            getSupportFragmentManager().popBackStackImmediate();
            NavTab home = vivaProfile.getHomeNavigationTab();
            setTabSelected(home);
            setHomeToolbarTitle(home);
            languageChanged = false;
        } else
            finish();
    }

    @Override
    public void goBackHomeAndRefresh() {
        hideProgress();
        enableViews(false);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops until one fragment remains. The popBackStackImmediate result also ends the loop
        // when nothing more can be popped, for example fragments that are not on the back stack,
        // which would otherwise loop forever.
        while (fragmentManager.getFragments().size() > 1 && fragmentManager.popBackStackImmediate()) {
        }

        NavTab home = vivaProfile.getHomeNavigationTab();
        setTabSelected(home);
        setHomeToolbarTitle(home);

        // A remaining FragmentBase refreshes in place. Anything else, or no fragment at all, gets
        // a fresh home.
        Fragment top = getTopFragment();
        if (top instanceof FragmentBase)
            ((FragmentBase) top).refreshIfNeeded(true);
        else
            openFeature(home.getMenuItem(), true, false, true);

        // The unread count is fetched only when no unread notifications are flagged yet.
        if (!DataAccess.getInstance().getCurrentProfile().areThereUnreadNotifications())
            retrieveUnreadNotificationCount();
    }

    /** The home tab's title as its first load sets it: the native home hides the toolbar, a web page home shows it. */
    private void setHomeToolbarTitle(NavTab home) {
        // The native account summary home uses the nav_home string. Any other home uses its menu
        // item's text.
        if (home.getMenuItem().getNativeFragment() == DrawerMenuItem.NATIVEFRAGMENT.ACCOUNTSUMMARY)
            setToolbarTitle(R.string.nav_home);
        else
            setToolbarTitle(home.getMenuItem().getText());
    }

    @Override
    public void goBackToRechargeMyPrepaid() {
        openRechargeMyPrepaid();
    }

    @Override
    public void updateToolbar(boolean canGoBack, String title) {
        enableViews(canGoBack);

        // A null or empty title, or one containing "/", leaves the toolbar title unchanged while
        // the back state is still updated.
        if (title != null && title.length() > 0 && !title.contains("/"))
            setToolbarTitle(title);
    }

    public void resetNotifications() {
        DataAccess.getInstance().getCurrentProfile().setUnreadNotifications(false);

        // Rebuilds the options menu so the notification indicator reflects the cleared flag.
        invalidateOptionsMenu();
    }

    public void retrieveUnreadNotificationCount() {
        new Thread(() -> {
            DataResult result = DataAccess.getInstance().getUnreadNotifications(true);
            handler.post(() -> {
                if (result.succeeded()) {
                    // The fetch time is recorded only on success. onResume treats -1 as never
                    // fetched.
                    Environment.lastUnreadNotificationsCountFetchDate = new Date().getTime();
                    if (DataAccess.getInstance().getCurrentProfile().areThereUnreadNotifications())
                        showUnreadNotifications();
                }
            });
        }).start();
    }

    private void showUnreadNotifications() {
        Fragment home = getSupportFragmentManager().findFragmentByTag(FragmentSTCAccountSummary.class.getSimpleName());
        // The home fragment is updated only when it is found by its class-name tag and has a view.
        // The options menu is invalidated either way.
        if (home instanceof FragmentSTCAccountSummary && home.getView() != null)
            ((FragmentSTCAccountSummary) home).showUnreadNotifications();
        invalidateOptionsMenu();
    }

    public void refreshMenuNative(final Cache.CACHESTATE cacheState, final IMenuNativeListener listener) {
        // Only an INVALID state blocks the screen with the progress dialog. Other states refresh
        // silently.
        if (cacheState.equals(Cache.CACHESTATE.INVALID))
            displayBlockingProgressDialog();

        new Thread(() -> {
            DataResult methodResult = DataAccess.getInstance().getMenuNative(false, true);
            handler.post(() -> {
                // On failure the listener hears onError first. Only an INVALID state then hides
                // the dialog and reacts: no items sends the user to login, an auth error shows a
                // dialog that signs out, and anything else shows a generic error.
                if (methodResult.failed()) {
                    if (listener != null)
                        listener.onError();

                    if (cacheState.equals(Cache.CACHESTATE.INVALID)) {
                        hideBlockingProgressDialog();
                        VivaProfile innerProfile = DataAccess.getInstance().getCurrentProfile();
                        if (innerProfile.getDrawerMenuItems().size() == 0) {
                            signOutToLogin();
                            return;
                        }

                        if (methodResult.isAuthError()) {
                            if (methodResult.failedWithApiError())
                                displayApiError((ParseProvider.APIError) methodResult.getData(), this::signOutToLogin);
                            else
                                displayErrorDialog(getString(R.string.err_generic), this::signOutToLogin);
                        } else
                            displayErrorDialog(R.string.err_generic);
                    }
                } else if (cacheState == Cache.CACHESTATE.INVALID) {
                    hideBlockingProgressDialog();

                    if (listener != null)
                        listener.onMenuRetrieved();
                }
            });
        }).start();
    }

    private void displayBlockingProgressDialog() {
        // Creates the dialog once, then re-shows it if it was dismissed.
        if (pDialog == null)
            pDialog = displayModalProgressDialog(R.string.generic_inprogress);
        else if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideBlockingProgressDialog() {
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * The three sign-out variants differ only in the extras they pass to the guest screen: none,
     * LOGINOPEN set to 1, or a URL to open.
     */
    @Override
    public void signOut() {
        signOut(() -> {
            startActivity(new Intent(ActivityMainScreen.this, ActivityGuestMain.class));
            finish();
        });
    }

    public void signOutToLogin() {
        signOut(() -> {
            Intent in = new Intent(ActivityMainScreen.this, ActivityGuestMain.class);
            in.putExtra("LOGINOPEN", 1);
            startActivity(in);
            finish();
        });
    }

    public void signOut(String url) {
        signOut(() -> {
            Intent in = new Intent(ActivityMainScreen.this, ActivityGuestMain.class);
            in.putExtra("open_browser_url", url);
            startActivity(in);
            finish();
        });
    }

    /**
     * Steps run in order: progress shown, chat logout, then on a background thread the push token
     * is read before logout. Back on the main thread the token is sent to the server, cookies are
     * cleared, progress is hidden and the callback runs. A null callback is allowed.
     */
    private void signOut(IAuthLogout callback) {
        DataAccess dataAccess = DataAccess.getInstance();

        displayProgress();

        logoutFromCommunicationChat();

        new Thread(() -> {
            String token = Environment.getFCMInstanceTokenSync();

            dataAccess.logout();

            handler.post(() -> {
                informServerOfLogout(token);

                clearCookies();

                hideProgress();

                if (callback != null)
                    callback.onLoggedOut();
            });
        }).start();
    }

    /**
     * Each language passes its opposite pair, which onError writes back if the switch fails.
     */
    public void selectArabicLanguage() {
        selectLanguage("ar", "AR", "en", "US", ViewCompat.LAYOUT_DIRECTION_RTL);
    }

    public void selectEnglishLanguage() {
        selectLanguage("en", "US", "ar", "AR", ViewCompat.LAYOUT_DIRECTION_LTR);
    }

    private void selectLanguage(String language, String country, String otherLanguage, String otherCountry, int layoutDirection) {
        VivaProfile profile = DataAccess.getInstance().getCurrentProfile();
        // Selecting the current language does nothing.
        if (profile.getLocaleLanguage().compareTo(language) != 0) {
            profile.setLocaleLanguage(language);
            profile.setLocaleCountry(country);
            // The new locale is saved before the blocking menu refresh. onError overwrites it with
            // the other pair.
            DataAccess.getInstance().saveProfile(profile);

            refreshMenuNative(Cache.CACHESTATE.INVALID, new IMenuNativeListener() {
                @Override
                public void onMenuRetrieved() {
                    // On success the server is told, caches are invalidated, the menu is marked
                    // valid, and the locale and layout direction are applied. Then cookies are
                    // cleared, the splash activity is launched in a new task, and the current
                    // process is ended.
                    informServerOfLanguageChange();

                    DataAccess.getInstance().invalidateCachedData();
                    DataAccess.getInstance().validateDrawerMenuItems();

                    Environment.changeLocale(profile.getLocaleLanguage(), profile.getLocaleCountry(), ActivityMainScreen.this);
                    ViewCompat.setLayoutDirection(getWindow().getDecorView(), layoutDirection);
                    languageChanged = true;

                    clearCookies();

                    DataAccess.getInstance().invalidateCachedData();
                    profile.clearDrawerMenuItems();
                    Intent intent = new Intent(ActivityMainScreen.this, ActivitySplash.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    Runtime.getRuntime().exit(0);
                }

                @Override
                public void onError() {
                    VivaProfile currentProfile = DataAccess.getInstance().getCurrentProfile();
                    currentProfile.setLocaleLanguage(otherLanguage);
                    currentProfile.setLocaleCountry(otherCountry);
                    DataAccess.getInstance().saveProfile(currentProfile);
                }
            });
        }
    }

    private void informServerOfLanguageChange() {
        // Runs on its own thread and is not awaited. The token argument is null here.
        new Thread(() -> DataAccess.getInstance().updateServerToken(null, 3)).start();
    }

    private void informServerOfLogout(String fcmInstanceToken) {
        // Nothing is sent when the token could not be read.
        if (fcmInstanceToken != null)
            new Thread(() -> DataAccess.getInstance().updateServerToken(fcmInstanceToken, 0)).start();
    }

    private void checkAppOnBoarding() {
        new Thread(() -> {
            // Both preferences are read off the main thread and acted on through handler.
            int valOnBoardingApp = (int) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.ONBOARDINGAPP);
            int valOnBoardingAddon = (int) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.ONBOARDINGADDON);

            handler.post(() -> {
                // Addon onboarding opens when its value is below 1. App onboarding opens only when
                // the addon value is at least 1 and the app value is below 1.
                if (valOnBoardingAddon < 1)
                    openAddonOnBoardingScreens();
                else if (valOnBoardingApp < 1)
                    openAppOnBoardingScreens();
            });
        }).start();
    }

    public void displayRestrictedDialog() {
        // The profile's hasOneDeviceTrusted result picks the title, description and first button
        // text of the dialog.
        boolean untrustedDevice = vivaProfile.hasOneDeviceTrusted();
        displayGenericDialog(untrustedDevice ? R.string.trusted_dialog_untrusteddevice : R.string.trusted_dialog_accessdenied,
                untrustedDevice ? R.string.trusted_dialog_untrusteddevice_description : R.string.trusted_dialog_accessdenied_description,
                R.drawable.trusted_warning,
                untrustedDevice ? R.string.trusted_dialog_untrusteddevice_btn_about : R.string.trusted_dialog_accessdenied_btn_learnmore,
                R.string.dialog_btn_close, new IGenericDialog() {
                    @Override
                    public DataResult onActionOneAsync() {
                        // Returns success without doing any work before onActionOne runs.
                        return new DataResult(DataResult.DATACODE.SUCCESS);
                    }

                    @Override
                    public void onActionOne(DataResult result) {
                        Intent intent = new Intent(ActivityMainScreen.this, ActivitySTCWebView.class);
                        // A locale language of "ar" picks the Arabic page, and any other language
                        // picks the English one.
                        if (vivaProfile.getLocaleLanguage().equals("ar"))
                            intent.putExtra("urlRequest", "https://selfcare.example/ar/selfcare/about-trusted-devices");
                        else
                            intent.putExtra("urlRequest", "https://selfcare.example/en/selfcare/about-trusted-devices");
                        intent.putExtra("title", getResources().getString(R.string.trusted_title));
                        startActivityForResult(intent, 2001);
                    }

                    @Override
                    public void onActionTwo() {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    public void displaySTCDialogNoAccess() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_stc, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(view).setCancelable(true);
        TextView txtMessage = view.findViewById(R.id.txtMessage);
        TextView txtTitle = view.findViewById(R.id.txtTitle);
        txtMessage.setText(R.string.account_guest_noaccess_desc);
        txtTitle.setText(R.string.account_guest_noaccess_title);
        // OK only closes the dialog. The register button signs the user out to the guest screen.
        AlertDialog dialog = builder.setPositiveButton(R.string.generic_ok, (dialogInterface, whichButton) -> {
        }).setNegativeButton(R.string.register, (dialogInterface, whichButton) -> signOut()).create();
        dialog.setCancelable(true);
        // The buttons are recolored in the show listener because getButton returns null before the
        // dialog is shown.
        dialog.setOnShowListener(dialogInterface -> {
            Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btnPositive.setTextColor(ContextCompat.getColor(ActivityMainScreen.this, R.color.colorlink));
            Button btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            btnNegative.setTextColor(ContextCompat.getColor(ActivityMainScreen.this, R.color.colorlink));
        });
        dialog.setCanceledOnTouchOutside(true);
        // A failure to show the dialog is ignored.
        try {
            dialog.show();
        } catch (Exception exception) {
        }
    }

    /**
     * Covers the screen with the update message; its button opens the store link.
     */
    public void displayForceUpdate(String title, String desc, String action, String storeLink) {
        View llForceUpdate = findViewById(R.id.llForceUpdate);
        ((TextView) findViewById(R.id.txtForceUpdateTitle)).setText(title);
        ((TextView) findViewById(R.id.txtForceUpdateDesc)).setText(desc);
        Button btnForceUpdate = findViewById(R.id.btnForceUpdate);
        // A null or empty action keeps the button's existing text.
        if (action != null && action.length() > 0)
            btnForceUpdate.setText(action);
        btnForceUpdate.setOnClickListener(view -> {
            // A null or empty store link falls back to the no-argument openAppUpdate.
            if (storeLink != null && storeLink.length() > 0)
                openAppUpdate(storeLink);
            else
                openAppUpdate();
        });
        llForceUpdate.setVisibility(View.VISIBLE);
        // The navigation bar is covered too, so tabs cannot be used behind the update message.
        findViewById(R.id.llNavBarCover).setVisibility(View.VISIBLE);
    }

    public LinearLayoutSwipeToRemove getViewAppUpdate() {
        return findViewById(R.id.viewAppUpdate);
    }

    /**
     * Shows the spotlight of the nudges over the screen; onDismissed runs once it is closed, or at once without a spotlight.
     */
    public void displayOverlayNudge(ParseProvider.MultiNudgeResult multiNudgeResult, Runnable onDismissed) {
        ParseProvider.MultiNudgeSpotlight spotlight = multiNudgeResult.spotlight;
        if (spotlight == null || spotlight.title == null || spotlight.title.length() == 0) {
            onDismissed.run();
            return;
        }

        View llOverlayNudge = findViewById(R.id.llOverlayNudge);
        ((TextView) findViewById(R.id.txtOverlayNudgeTitle)).setText(spotlight.title);
        ((TextView) findViewById(R.id.txtOverlayNudgeSubtitle)).setText(spotlight.subTitle);
        Button btnOverlayNudge = findViewById(R.id.btnOverlayNudge);
        if (spotlight.act != null && spotlight.act.length() > 0)
            btnOverlayNudge.setText(spotlight.act);
        // The button is the only dismiss path set here. It hides the overlay and then runs
        // onDismissed.
        btnOverlayNudge.setOnClickListener(view -> {
            llOverlayNudge.setVisibility(View.GONE);
            onDismissed.run();
        });
        llOverlayNudge.setVisibility(View.VISIBLE);
    }

    //==========================================
    //
    //                  tabs
    //
    //==========================================
    private final View.OnClickListener clickListenerTab = view -> {
        // Each tab's view carries its NavTab as a tag, set in setupNavigationBar. The index
        // chooses the action, and index 0 goes home with a refresh.
        NavTab tab = (NavTab) view.getTag();
        switch (tab.getIndex()) {
            case 0:
                goBackHomeAndRefresh();
                break;
            case 1:
                gotoTabEShop();
                break;
            case 2:
                gotoTabRewards();
                break;
            case 3:
                gotoTabAddons();
                break;
            case 4:
                gotoTabMore();
                break;
        }
    };

    @Override
    protected void setupNavigationBar(ArrayList<NavTab> tabs, String language) {
        // The list must hold at least five tabs, since indexes 0 to 4 are read.
        llTabOne.setTag(tabs.get(0));
        llTabTwo.setTag(tabs.get(1));
        llTabThree.setTag(tabs.get(2));
        llTabFour.setTag(tabs.get(3));
        llTabFive.setTag(tabs.get(4));

        // Every tab starts with its label and its unselected icon.
        for (NavTab tab : tabs)
            setTabContent(tab, language);

        llTabOne.setOnClickListener(clickListenerTab);
        llTabTwo.setOnClickListener(clickListenerTab);
        llTabThree.setOnClickListener(clickListenerTab);
        llTabFour.setOnClickListener(clickListenerTab);
        llTabFive.setOnClickListener(clickListenerTab);
    }

    @Override
    protected void loadNavigationBar() {
        // Must run before setupNavigationBar and the tab helpers, which use these views.
        llTabOne = findViewById(R.id.llTabOne);
        llTabTwo = findViewById(R.id.llTabTwo);
        llTabThree = findViewById(R.id.llTabThree);
        llTabFour = findViewById(R.id.llTabFour);
        llTabFive = findViewById(R.id.llTabFive);

        ivOne = findViewById(R.id.ivOne);
        ivTwo = findViewById(R.id.ivTwo);
        ivThree = findViewById(R.id.ivThree);
        ivFour = findViewById(R.id.ivFour);
        ivFive = findViewById(R.id.ivFive);

        txtOne = findViewById(R.id.txtOne);
        txtTwo = findViewById(R.id.txtTwo);
        txtThree = findViewById(R.id.txtThree);
        txtFour = findViewById(R.id.txtFour);
        txtFive = findViewById(R.id.txtFive);
    }

    @Override
    protected void setTabSelected(NavTab navTab) {
        // A null tab leaves the selection unchanged.
        if (navTab == null)
            return;

        String language = vivaProfile.getLocaleLanguage();
        // A language of "en", in any case, uses the English icons, and any other language uses the
        // Arabic ones. A null URL falls back to the bundled drawable.
        String iconURL = language.equalsIgnoreCase("en") ? navTab.getIconSelectedEnglish() : navTab.getIconSelectedArabic();
        if (iconURL == null)
            setDefaultTabIcon(navTab, true);
        else
            loadTabIcon(getTabImageView(navTab), iconURL);
        getTabView(navTab).setSelected(true);

        // Every other tab, matched by index, is reset to its unselected look.
        for (NavTab nt : vivaProfile.getNavigationTabs()) {
            if (nt.getIndex() != navTab.getIndex())
                setTabUnSelected(nt, language);
        }
    }

    @Override
    protected void gotoTabEShop() {
        openFeature(vivaProfile.getShopNavigationTab().getMenuItem(), true, false, true);
    }

    @Override
    public void gotoTabRewards() {
        openFeature(vivaProfile.getRewardsNavigationTab().getMenuItem(), true, false, true);
        setTabSelected(vivaProfile.getRewardsNavigationTab());
    }

    @Override
    protected void gotoTabAddons() {
        openFeature(vivaProfile.getAddonsNavigationTab().getMenuItem(), true, false, true);
    }

    @Override
    protected void gotoTabInbox() {
        openFeature(getNativeMenuItem(DrawerMenuItem.NATIVE_INBOX), true, false, true);
    }

    @Override
    protected void gotoTabMore() {
        openFeature(vivaProfile.getAccountNavigationTab().getMenuItem(), true, false, true);
        setTabMore();
    }

    /**
     * Indexes 0 to 3 map directly, and any other index maps to the fifth tab.
     */
    private View getTabView(NavTab tab) {
        switch (tab.getIndex()) {
            case 0:
                return llTabOne;
            case 1:
                return llTabTwo;
            case 2:
                return llTabThree;
            case 3:
                return llTabFour;
            default:
                return llTabFive;
        }
    }

    private ImageView getTabImageView(NavTab tab) {
        switch (tab.getIndex()) {
            case 0:
                return ivOne;
            case 1:
                return ivTwo;
            case 2:
                return ivThree;
            case 3:
                return ivFour;
            default:
                return ivFive;
        }
    }

    private TextView getTabTextView(NavTab tab) {
        switch (tab.getIndex()) {
            case 0:
                return txtOne;
            case 1:
                return txtTwo;
            case 2:
                return txtThree;
            case 3:
                return txtFour;
            default:
                return txtFive;
        }
    }

    private void setTabContent(NavTab tab, String language) {
        // A null label for the language falls back to the bundled string for that index.
        String contentText = language.equalsIgnoreCase("en") ? tab.getTextEnglish() : tab.getTextArabic();
        if (contentText == null)
            setDefaultTabText(tab);
        else
            getTabTextView(tab).setText(contentText);

        setTabUnSelected(tab, language);
    }

    private void setTabUnSelected(NavTab tab, String language) {
        String iconURL = language.equalsIgnoreCase("en") ? tab.getIconEnglish() : tab.getIconArabic();
        if (iconURL == null)
            setDefaultTabIcon(tab, false);
        else
            loadTabIcon(getTabImageView(tab), iconURL);
        getTabView(tab).setSelected(false);
    }

    private void loadTabIcon(ImageView ivTab, String iconURL) {
        // A cached thumbnail is set at once. Otherwise the icon is cleared to null and filled when
        // the asynchronous load posts its bitmap to the main thread.
        Bitmap bp = DataAccess.getInstance().getImageFromMemory(iconURL, null, ImageCacheProvider.IMAGETYPE.THUMBNAIL);
        ivTab.setImageBitmap(bp);
        if (bp == null)
            DataAccess.getInstance().getImage(iconURL, null, true, ImageCacheProvider.IMAGETYPE.THUMBNAIL, b -> handler.post(() -> ivTab.setImageBitmap(b)));
    }

    private void setDefaultTabIcon(NavTab tab, boolean selected) {
        // Indexes outside 0 to 4 are left unchanged.
        switch (tab.getIndex()) {
            case 0:
                ivOne.setImageResource(selected ? R.drawable.nav_home_selected : R.drawable.nav_home);
                break;
            case 1:
                ivTwo.setImageResource(selected ? R.drawable.nav_shop_selected : R.drawable.nav_shop);
                break;
            case 2:
                ivThree.setImageResource(selected ? R.drawable.ic_guest_nav_rewards_selected : R.drawable.ic_guest_nav_rewards);
                break;
            case 3:
                ivFour.setImageResource(selected ? R.drawable.nav_addons_selected : R.drawable.nav_addons);
                break;
            case 4:
                ivFive.setImageResource(selected ? R.drawable.nav_more_selected : R.drawable.nav_more);
                break;
        }
    }

    private void setDefaultTabText(NavTab tab) {
        switch (tab.getIndex()) {
            case 0:
                txtOne.setText(R.string.nav_home);
                break;
            case 1:
                txtTwo.setText(R.string.nav_shop);
                break;
            case 2:
                txtThree.setText(R.string.nav_rewards);
                break;
            case 3:
                txtFour.setText(R.string.addons);
                break;
            case 4:
                txtFive.setText(R.string.nav_account);
                break;
        }
    }

    private final BroadcastReceiver onComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast hides the progress indicator. Only the download-complete action shows
            // the snackbar.
            hideProgress();

            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction()))
                displayErrorSnackBar(R.string.generic_downloadedfile);
        }
    };
}
