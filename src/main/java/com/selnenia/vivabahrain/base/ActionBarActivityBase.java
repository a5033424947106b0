/*
 * Supplies the base activity that the app's screens build on. Creation runs in a fixed order: a
 * bypass hook, the layout, config loading, a precondition hook, view lookup, state restore and the
 * subclass onCreate, after which the UI is marked as loaded for deferred work. Results travel up a
 * chain of finishing activities: helpers such as finishWithIntent, triggerCRMError and
 * goBackHomeAndOpen put flag extras on the result, and each parent's onActivityResult acts on them
 * or passes them further up. Around this sit error display chosen from a DataResult, drawer-item
 * navigation by request code, toolbar and fade helpers, the notification-settings follow-up,
 * spin-to-win and nudge UI, and analytics product builders.
 */
package com.selnenia.vivabahrain.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.selnenia.vivabahrain.ActivityInviteFriends;
import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.ActivityNotificationPreferences;
import com.selnenia.vivabahrain.ActivitySTCWebView;
import com.selnenia.vivabahrain.ActivityStoreLocator;
import com.selnenia.vivabahrain.Activity_Addon_OnBoarding;
import com.selnenia.vivabahrain.Activity_App_OnBoarding;
import com.selnenia.vivabahrain.Activity_Roaming_OnBoarding;
import com.selnenia.vivabahrain.SparkCentralConversationDelegate;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.DrawerMenuItem;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.SecurityPrompts;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.data.providers.ApplicationStateProvider;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.selnenia.vivabahrain.feature.account.ActivityAccountLevelX;
import com.selnenia.vivabahrain.feature.account.settings.ActivitySettingsEfada;
import com.selnenia.vivabahrain.feature.account.settings.ActivitySettingsMain;
import com.selnenia.vivabahrain.feature.addons.revamp.model.AddonBenefit;
import com.selnenia.vivabahrain.feature.autopay.ActivityAutoPay;
import com.selnenia.vivabahrain.feature.billnudging.ActivityP2P;
import com.selnenia.vivabahrain.feature.billnudging.ActivityPlanRenewal;
import com.selnenia.vivabahrain.feature.billnudging.ActivityPlanUpgrade;
import com.selnenia.vivabahrain.feature.billnudging.base.ActivityPlanBase;
import com.selnenia.vivabahrain.feature.billnudging.multinudge.ActivityNudges;
import com.selnenia.vivabahrain.feature.billnudging.multinudge.model.Nudge;
import com.selnenia.vivabahrain.feature.communication.ui.ActivityDaldarioChat;
import com.selnenia.vivabahrain.feature.digitalgiftcards.ActivityDgc;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Plan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPostpaidPlan;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceCategory;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.engagementfw.controller.ControllerDigitalEngagement;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementData;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementNudge;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementPopup;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementSpin;
import com.selnenia.vivabahrain.feature.engagementfw.spintowin.model.SpinWedge;
import com.selnenia.vivabahrain.feature.engagementfw.spintowin.ramadan.ui.ActivitySpinRamadanPrizes;
import com.selnenia.vivabahrain.feature.engagementfw.spintowin.ramadan.ui.prompt.SheetSpinResultRamadanPrize;
import com.selnenia.vivabahrain.feature.engagementfw.spintowin.ramadan.ui.prompt.SheetSpinResultTelco;
import com.selnenia.vivabahrain.feature.engagementfw.spintowin.ui.SheetSpinError;
import com.selnenia.vivabahrain.feature.engagementfw.spintowin.ui.SheetSpinResult;
import com.selnenia.vivabahrain.feature.engagementfw.spintowin.ui.SheetSpinToWin;
import com.selnenia.vivabahrain.feature.eshoponapp.ActivityEoaCart;
import com.selnenia.vivabahrain.feature.eshoponapp.ActivityEoaDeviceConfig;
import com.selnenia.vivabahrain.feature.eshoponapp.activatesim.ActivityActivateSimTutorial;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.element.BottomSheetEsimQrCode;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.element.BottomSheetQrCodeTutorial;
import com.selnenia.vivabahrain.feature.eshoponapp.revamp.productlisting.ActivityProductListing;
import com.selnenia.vivabahrain.feature.feedback.ActivityExperience;
import com.selnenia.vivabahrain.feature.helpcenter.ActivityHelpCenter;
import com.selnenia.vivabahrain.feature.helpcenter.fragment.FragmentHelpCenter;
import com.selnenia.vivabahrain.feature.home5gbb.model.HBBDevice;
import com.selnenia.vivabahrain.feature.identity.ActivityIdentityVerification;
import com.selnenia.vivabahrain.feature.mainscreen.addons.fragment.FragmentAddons;
import com.selnenia.vivabahrain.feature.myplans.ActivityMp;
import com.selnenia.vivabahrain.feature.mysims.ActivityMySIMS;
import com.selnenia.vivabahrain.feature.nontelcooffers2.claimvouchers.ActivityCv;
import com.selnenia.vivabahrain.feature.offers.ActivityOffers;
import com.selnenia.vivabahrain.feature.orders.ActivityOrderItems;
import com.selnenia.vivabahrain.feature.orders.ActivityOrders;
import com.selnenia.vivabahrain.feature.orders.ActivityOrdersTrackOrder;
import com.selnenia.vivabahrain.feature.payment.ActivityBillPayment;
import com.selnenia.vivabahrain.feature.payment.fragment.FragmentBillPayment;
import com.selnenia.vivabahrain.feature.paymentmethods.ActivityPmManage;
import com.selnenia.vivabahrain.feature.promisepay.ActivityPpLines;
import com.selnenia.vivabahrain.feature.quickpay.ActivityQuickPay;
import com.selnenia.vivabahrain.feature.recharge.ActivityRecharge;
import com.selnenia.vivabahrain.feature.recharge.ActivityRechargeVoucher;
import com.selnenia.vivabahrain.feature.recharge.fragment.FragmentRecharge;
import com.selnenia.vivabahrain.feature.shahid.ActivityShahidStatus;
import com.selnenia.vivabahrain.feature.switchtoesim.ActivitySesimEligibility;
import com.selnenia.vivabahrain.feature.switchtostc.ui.ActivitySTS;
import com.selnenia.vivabahrain.feature.terminatedlines.ui.ActivityTl;
import com.selnenia.vivabahrain.fragments.FragmentStoreLocator;
import com.selnenia.vivabahrain.lib.CustomContextWrapper;
import com.selnenia.vivabahrain.lib.CustomFileProvider;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.Picasso;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Subclasses must implement getContentView, onCreate(), onRestoreState, onSaveState and goBack.
 * Hooks such as onPreCreate, onByPassUiCreate and onToolbarBackPressed have defaults that let
 * creation and back navigation go ahead unchanged.
 */
public abstract class ActionBarActivityBase extends ActionBarActivityEsimActivationBase {
    /**
     * Click handler for a single-nudge card. The view's tag must hold the Nudge to open, which
     * getMultiNudgesView sets when the list has one entry.
     */
    public final View.OnClickListener clickListenerNudge = view -> openNudge((Nudge) view.getTag());
    /**
     * Click handler for a stacked nudge card. The tag must be a NudgesTag that carries the whole
     * list and its line number.
     */
    private final View.OnClickListener clickListenerNudges = view -> openNudges(((NudgesTag) view.getTag()).nudges, ((NudgesTag) view.getTag()).lineNumber);
    /**
     * Opens the general system settings with request code 2000, the same code the notification
     * flow uses. Its return therefore goes through the request-2000 branch of onActivityResult,
     * where nothing further happens while notificationsStatus is NA.
     */
    private final View.OnClickListener listenerOpenSettings = view -> startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 2000);
    /**
     * Turns an authentication event into a CRM-error finish. The work is posted to the activity's
     * handler, so the finish runs on the thread that built the activity and not on the caller's
     * thread.
     */
    private final DataAccess.IAuthenticator listenerAuthenticator = event -> this.handler.post(ActionBarActivityBase.this::triggerCRMError);
    /**
     * Set in onCreate only when the full creation path runs. It stays null when onByPassUiCreate
     * returns true or onPreCreate returns false, and the logging helpers below use it directly.
     */
    protected FirebaseAnalytics firebaseAnalytics = null;
    /**
     * Created together with the activity, so it posts to the main looper. Background threads in
     * this class use it to get back to the UI.
     */
    protected Handler handler = new Handler();
    /**
     * True from onCreate until the first onResume clears it. This lets onResume tell the first
     * resume after creation apart from later returns to the screen.
     */
    protected boolean created = false;
    /**
     * Snapshot of the current profile, taken once in onCreate. Later changes to the current
     * profile reach this field only if it is assigned again.
     */
    protected VivaProfile vivaProfile = null;
    /**
     * Its indeterminate flag doubles as the busy marker: displayProgress sets it, hideProgress
     * clears it and isInProgress reads it.
     */
    protected ProgressBar pbLoading = null;
    /**
     * Anchor view for every snackbar, found by trying several container ids in turn. When none of
     * them exists, each snackbar helper returns without showing anything.
     */
    private View container = null;
    private TextView txtToolbarTitle = null;
    /**
     * Creation time in milliseconds. It is carried across recreation through the saved state, so
     * getUID stays the same for the same screen.
     */
    private long createdTime = 0;
    /**
     * Guarded by lockObjectLoadUI because waitForLoadedUI polls it from a background thread while
     * callOnCreate sets it on the main thread.
     */
    private boolean loadedUI = false;
    final private Object lockObjectLoadUI = new Object();
    /**
     * Raised by setRefreshOnResume and cleared by onRefreshNeeded. While it is set, each onResume
     * that has not timed out calls onRefreshNeeded.
     */
    private boolean refreshOnResume = false;
    /**
     * Pending follow-up for when the user returns from a notification settings page opened with
     * request code 2000. openOSNotificationsSettings sets it and onActivityResult consumes it.
     */
    private NOTIFICATIONS_STATUS notificationsStatus = NOTIFICATIONS_STATUS.NA;
    /**
     * At most one of these three result sheets is set at a time. onResult clears all three before
     * creating the one that matches the win type, and notifySpin acts on whichever one is showing.
     */
    private SheetSpinResult sheetSpinResult = null;
    private SheetSpinResultRamadanPrize sheetSpinResultRamadanPrize = null;
    private SheetSpinResultTelco sheetSpinResultTelco = null;
    /**
     * Outcome of the spin notification call, reset to NOT_RETURNED at each spin start. The result
     * sheet reads it to choose between a skeleton, the full result and the error sheet.
     */
    private SheetSpinToWin.ApiState spinNotifyApiState = SheetSpinToWin.ApiState.NOT_RETURNED;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow first goes to onToolbarBackPressed. The screen finishes only when
        // that hook returns false, which is the default, and the item is reported as handled
        // either way.
        if (item.getItemId() == android.R.id.home) {
            if (onToolbarBackPressed() == false) {
                finish();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The authenticator is removed here as well as in onPause, and the state tracker is told
        // that the activity is gone.
        super.onDestroy();
        DataAccess.getInstance().removeAuthenticator(this);
        DataAccess.getInstance().updateActivityState(this, ApplicationStateProvider.ACTIVITYSTATE.DESTROYED);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Config is reloaded on every resume, as it is in attachBaseContext and onCreate.
        Environment.LoadConfig(this, true);

        // A long stay in the background ends the whole screen chain through onResetAppState
        // instead of resuming. isBackgroundTimedOut holds the time limits.
        if (isBackgroundTimedOut()) {
            onResetAppState();
        } else {
            // Zero marks "not in background", which isBackgroundTimedOut treats as never timed
            // out.
            Environment.APP_BG_TIME = 0;

            // Registered again on each resume because onPause removes it, so only the activity in
            // the foreground receives authentication events.
            addAuthenticatorListener();

            DataAccess.getInstance().updateActivityState(this, ApplicationStateProvider.ACTIVITYSTATE.ACTIVE);

            // Skipped on the resume that follows onCreate, because created is still true then. On
            // later resumes, a logged-in user in roaming sees the roaming onboarding when
            // DataAccess reports that it is due.
            if (!created) {
                if (DataAccess.getInstance().getCurrentProfile().isLoggedIn() && Environment.isRoamingState(this) && DataAccess.getInstance().doDisplayOnBoardingRoaming()) {
                    openRoamingOnBoardingScreens();
                }
            }

            // Cleared so that every later resume counts as a return to this screen.
            created = false;

            // A refresh requested while the screen was away runs now.
            if (refreshOnResume) {
                onRefreshNeeded();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        DataAccess.getInstance().removeAuthenticator(this);
        DataAccess.getInstance().updateActivityState(this, ApplicationStateProvider.ACTIVITYSTATE.PAUSED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Checked on its own, outside the chain below. A child that asks to go back to recharge
        // finishes this screen, and the remaining checks still run on the same data.
        if (data != null && data.hasExtra("GOBACKTORECHARGEMYPREPAID") && data.getIntExtra("GOBACKTORECHARGEMYPREPAID", 0) == 1) {
            goBackToRechargeMyPrepaid();
        }

        // Reset, CRM and update errors take priority over every other flag. Each handler finishes
        // this screen with the same flag, so the signal climbs to the first activity that handles
        // it differently.
        if (data != null && data.hasExtra("RESET_APP_STATE") && data.getIntExtra("RESET_APP_STATE", 0) == 1) {
            onResetAppState();
        } else if (data != null && data.hasExtra("CRM_ERROR") && data.getIntExtra("CRM_ERROR", 0) == 1) {
            triggerCRMError();
        } else if (data != null && data.hasExtra("UPDATE_ERROR") && data.getIntExtra("UPDATE_ERROR", 0) == 1) {
            triggerUpdateError();
        } else {
            // A RESULT_OK that carries NATIVE, the link of a feature to open from home, is passed
            // upward unchanged by finishing with the same intent.
            if (resultCode == RESULT_OK && data != null && data.hasExtra("NATIVE")) {
                finishWithIntent(data);
            } else {
                // Screens other than the main screen pass home-bound results up the stack. Keys
                // are checked in a fixed order, and a key that is present with a value other than
                // 1 ends the search, so later keys in the same intent are not examined.
                if (!(this instanceof ActivityMainScreen) && resultCode == RESULT_OK) {
                    if (data != null && data.hasExtra("LOGOUT")) {
                        if (data.getIntExtra("LOGOUT", 0) == 1) {
                            finishWithIntent(data);

                            return;
                        }
                    } else {
                        if (data != null && data.hasExtra("GOHOMEANDREFRESH")) {
                            if (data.getIntExtra("GOHOMEANDREFRESH", 0) == 1) {
                                finishWithIntent(data);

                                return;
                            }
                        } else {
                            if (data != null && data.hasExtra("GOBACKHOMEANDREFRESH")) {
                                if (data.getIntExtra("GOBACKHOMEANDREFRESH", 0) == 1) {
                                    finishWithIntent(data);

                                    return;
                                }
                            } else {
                                if (data != null && data.hasExtra("GOBACKTOMAINANDREFRESH")) {
                                    if (data.getIntExtra("GOBACKTOMAINANDREFRESH", 0) == 1) {
                                        finishWithIntent(data);

                                        return;
                                    }
                                } else {
                                    if (data != null && data.hasExtra("HOME")) {
                                        if (data.getIntExtra("HOME", 0) == 1) {
                                            finishWithIntent(data);

                                            return;
                                        }
                                    } else {
                                        if (data != null && data.hasExtra("ESHOP")) {
                                            if (data.getIntExtra("ESHOP", 0) == 1) {
                                                finishWithIntent(data);

                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Reached when none of the relays above applied. The superclass handling runs
                // before the request-specific handling below.
                super.onActivityResult(requestCode, resultCode, data);

                // A cancelled child that asked for login makes this screen ask too, so LOGINNEEDED
                // climbs the stack through loginNeeded.
                if (resultCode == RESULT_CANCELED && requestCode != 2000) {
                    if (data != null && data.hasExtra("LOGINNEEDED")) {
                        if (data.getIntExtra("LOGINNEEDED", 0) == 1) {
                            loginNeeded();
                        }
                    }
                } else if (requestCode == 2000) {
                    // Back from a settings page opened with request code 2000. Trace starting from
                    // openOSNotificationsSettings(13): the status is OS_CHANNEL_APP_DISABLED, so
                    // this return calls openOSNotificationsSettings(12). That opens the channel
                    // page and arms APP_DISABLED, and the next return resets the status to NA and
                    // shows the in-app dialog.
                    if (notificationsStatus == NOTIFICATIONS_STATUS.OS_CHANNEL_DISABLED) {
                        notificationsStatus = NOTIFICATIONS_STATUS.NA;
                        openOSNotificationsSettings(2);
                    } else if (notificationsStatus == NOTIFICATIONS_STATUS.APP_DISABLED) {
                        notificationsStatus = NOTIFICATIONS_STATUS.NA;
                        displayNotificationSettingsDialog();
                    } else if (notificationsStatus == NOTIFICATIONS_STATUS.OS_CHANNEL_APP_DISABLED) {
                        openOSNotificationsSettings(12);
                    }
                } else {
                    // Any other return whose extras have REFRESH set to 1, as
                    // finishWithRefreshNeeded produces, triggers onRefreshNeeded.
                    if (data != null && data.getExtras() != null && data.getExtras().getInt("REFRESH", 0) == 1) {
                        onRefreshNeeded();
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A subclass that bypasses returns before the layout is set. For it, pbLoading, the
        // snackbar container, the toolbar title, firebaseAnalytics and vivaProfile all stay null.
        if (onByPassUiCreate()) {
            return;
        }

        setContentView(getContentView());

        Environment.LoadConfig(this, true);

        // The layout is already set when onPreCreate runs. A false from the hook finishes the
        // screen without calling the subclass onCreate.
        if (!onPreCreate()) {
            finish();
        } else {
            applyLanguage();

            pbLoading = findViewById(R.id.pbLoading);
            // Container lookup tries rlContainer, then llContainer, clContainer and llMainScreen,
            // and the first id present in the layout wins.
            container = findViewById(R.id.rlContainer);

            if (container == null) {
                container = findViewById(R.id.llContainer);

                if (container == null) {
                    container = findViewById(R.id.clContainer);
                }

                if (container == null) {
                    container = findViewById(R.id.llMainScreen);
                }
            }

            txtToolbarTitle = findViewById(R.id.txtToolbarTitle);

            // Starts the bar in its idle state.
            hideProgress();

            created = true;

            firebaseAnalytics = FirebaseAnalytics.getInstance(this);

            // On recreation the original creation time is kept, and the subclass restores its own
            // state before its onCreate runs. On first creation the current time is used.
            if (savedInstanceState != null) {
                createdTime = savedInstanceState.getLong("createdtime");

                onRestoreState(savedInstanceState);
            } else {
                createdTime = new Date().getTime();
            }

            // Registered here, before the first onResume, so an authentication event during
            // subclass setup already finishes the screen.
            addAuthenticatorListener();

            vivaProfile = DataAccess.getInstance().getCurrentProfile();

            // Passes whether state was restored. The base callOnCreate does not read the flag; it
            // runs onCreate() and then marks the UI as loaded.
            callOnCreate(savedInstanceState != null);
        }
    }

    private boolean isLoadedUI() {
        synchronized (lockObjectLoadUI) {
            return loadedUI;
        }
    }

    public void setLoadedUI() {
        synchronized (lockObjectLoadUI) {
            loadedUI = true;
        }
    }

    /**
     * Runs r at once when the subclass onCreate has finished. Otherwise a background thread polls
     * every 100 ms and stops after nine sleeps, about 0.9 s: the counter starts at 1 and the loop
     * breaks when it reaches 10. r is posted to the main thread only if loading finished in time;
     * after a timeout it is dropped without notice.
     */
    protected void waitForLoadedUI(Runnable r) {
        if (isLoadedUI() == true) {
            r.run();
        } else {
            new Thread(() -> {
                int counter = 1;

                while (isLoadedUI() != true) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }

                    counter++;

                    if (counter >= 10) {
                        break;
                    }
                }

                if (isLoadedUI() == true) {
                    handler.post(r);
                }
            }).start();
        }
    }

    /**
     * Override point around the subclass onCreate(). An override that skips setLoadedUI leaves
     * callers of waitForLoadedUI waiting until they time out.
     */
    protected void callOnCreate(boolean restored) {
        onCreate();

        setLoadedUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The creation time is saved next to the subclass state so that onCreate can restore both.
        super.onSaveInstanceState(outState);

        outState.putLong("createdtime", createdTime);

        onSaveState(outState);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Config is loaded before the base context is wrapped, which is the earliest point in this
        // class where a context exists.
        Environment.LoadConfig(newBase, true);
        super.attachBaseContext(CustomContextWrapper.wrap(newBase));
    }

    /**
     * For fragments that forward a child's result. Only the REFRESH flag is honoured; none of the
     * relaying done in onActivityResult happens here.
     */
    public void onActivityResultFragmentPassThrough(int requestCode, int resultCode, Intent data) {
        if (data != null && data.getExtras() != null && data.getExtras().getInt("REFRESH", 0) == 1) {
            onRefreshNeeded();
        }
    }

    public abstract void goBack();

    /**
     * Registered under this activity as the key, so onPause and onDestroy remove exactly this
     * registration.
     */
    protected void addAuthenticatorListener() {
        DataAccess.getInstance().addAuthenticator(this, listenerAuthenticator);
    }

    /**
     * The base version only clears the pending flag. An override that neither calls it nor clears
     * the flag keeps refreshOnResume set, so every later resume refreshes again.
     */
    public void onRefreshNeeded() {
        refreshOnResume = false;
    }

    protected abstract int getContentView();

    /**
     * Single-argument form that openFeature uses for parentmenuitem links. Here it has an empty
     * body, so such links have no effect unless it is overridden.
     */
    public void openActivityLevelX(String title) {
    }

    protected abstract void onCreate();

    protected abstract void onRestoreState(Bundle savedInstanceState);

    protected abstract void onSaveState(Bundle outState);

    /**
     * Sets a cancelled result with LOGINNEEDED and finishes. The parent's onActivityResult sees
     * the same flag and calls its own loginNeeded, so the request climbs the stack.
     */
    protected void loginNeeded() {
        Intent data = new Intent();
        data.putExtra("LOGINNEEDED", 1);

        // getParent is non-null only for a screen embedded in another activity; in that case the
        // result is set on the embedding activity.
        if (getParent() == null) {
            setResult(RESULT_CANCELED, data);
        } else {
            getParent().setResult(RESULT_CANCELED, data);
        }

        finish();
    }

    public void setRefreshOnResume() {
        refreshOnResume = true;
    }

    /**
     * Returning false finishes the screen right after its layout is set, before views are looked
     * up or the subclass onCreate runs.
     */
    protected boolean onPreCreate() {
        return true;
    }

    /**
     * Returning true skips everything in onCreate after the superclass call, including
     * setContentView.
     */
    protected boolean onByPassUiCreate() {
        return false;
    }

    /**
     * Removing the listener makes the disabled look real: taps do nothing until enableButtonAct
     * attaches a listener again.
     */
    protected void disableButtonAct(Button b) {
        b.setBackgroundResource(R.drawable.button_disabled);
        b.setTextColor(ContextCompat.getColor(this, R.color.colorsubtext));
        b.setOnClickListener(null);
    }

    protected void enableButtonAct(Button b, View.OnClickListener clickListener) {
        b.setBackgroundResource(R.drawable.rippleeffectbutton);
        b.setTextColor(ContextCompat.getColor(this, R.color.colorwhite));
        b.setOnClickListener(clickListener);
    }

    /**
     * Needs firebaseAnalytics, which exists only once onCreate has run its full path.
     */
    protected void logGoogleAnalyticsEvent(String event, String itemId, String name, String type, String content) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        bundle.putString("content", content);

        firebaseAnalytics.logEvent(event, bundle);
    }

    /**
     * A null screen name logs nothing.
     */
    public void logFirebaseScreenView(String screenName) {
        if (screenName != null) {
            Bundle selectedContent = new Bundle();
            selectedContent.putString(FirebaseAnalytics.Param.ITEM_NAME, screenName);
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, selectedContent);
        }
    }

    /**
     * Logs two events: one named jsonMsg with the category, action and label parameters, then one
     * named json with no parameters. Any exception, including a call on a null analytics instance,
     * is swallowed.
     */
    public void logFirebaseEvent(String category, String action, String label, String jsonMsg, String json) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("event_category", category);
            bundle.putString("event_action", action);
            bundle.putString("event_label", label);
            firebaseAnalytics.logEvent(jsonMsg, bundle);
            firebaseAnalytics.logEvent(json, null);
        } catch (Exception e) {
        }
    }

    /**
     * GOHOMEANDREFRESH is relayed upward by each non-main screen's onActivityResult, so every
     * screen on the way back closes.
     */
    public void goBackHomeAndRefresh() {
        Intent data = new Intent();
        data.putExtra("GOHOMEANDREFRESH", 1);

        finishWithIntent(data);
    }

    /**
     * The parent reacts by calling this same method, so the flag keeps climbing. onActivityResult
     * checks it separately from the other flags.
     */
    public void goBackToRechargeMyPrepaid() {
        Intent data = new Intent();
        data.putExtra("GOBACKTORECHARGEMYPREPAID", 1);

        finishWithIntent(data);
    }

    /**
     * Checks for the package named here; only a NameNotFoundException counts as "not installed".
     */
    protected boolean isBenefitPayAppInstalled() {
        PackageManager pm = getPackageManager();

        try {
            pm.getPackageInfo("mobi.foo.benefit", PackageManager.GET_ACTIVITIES);

            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the store listing through a market URI. When no app can handle it, startActivity
     * throws and an error dialog is shown instead.
     */
    protected void installBrasaFen() {
        try {
            Uri uri = Uri.parse("market://details?id=sa.com.brasafen");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
        } catch (Exception e) {
            displayErrorDialog(R.string.err_featurenotavailable);
        }
    }

    /**
     * Each call starts its own thread. An interrupted sleep still ends in the callback, which runs
     * on the handler's thread, and a null callback makes the whole wait a no-op.
     */
    public void sleepAndRunOnUIThread(long time, IRunAfterSleep run) {
        new Thread(() -> {
            try {
                Thread.sleep(time);
            } catch (Exception e) {
            }

            handler.post(() -> {
                if (run != null) {
                    run.onWake();
                }
            });
        }).start();
    }

    /**
     * Pulls a four-character code out of an SMS text. It takes everything before the first period,
     * keeps the last space-separated word and accepts it only at length 4. Example: "Your code is
     * 1234. Thanks" gives "Your code is 1234", then "1234". It returns null when there is no
     * period, no space before it, or a word of another length.
     */
    protected String processSmsMessage(String message) {
        int index = message.indexOf(".");

        if (index == -1) {
            return null;
        }

        String code = message.substring(0, index);
        int codeStartIndex = code.lastIndexOf(" ");

        if (codeStartIndex == -1) {
            return null;
        }

        codeStartIndex++;

        code = code.substring(codeStartIndex);

        if (code.length() != 4) {
            return null;
        }

        return code;
    }

    /**
     * Picks one message for analytics from a result. For an API error the order is: code -101
     * gives a fixed text, then the error body, then the value of the first entry the mapErrors
     * iterator yields, and the generic text remains if none applies. Other failures use the
     * result's own message, or else the text from getErrorResourceID.
     */
    protected String getErrorForSegment(DataResult r) {
        if (r == null) {
            return getString(R.string.err_generic);
        }

        String error = getString(R.string.err_generic);

        if (r.failedWithApiError()) {
            if (r.getApiError().errorCode == -101) {
                error = "Number not available anymore";
            } else if (r.getApiError().errorBody != null) {
                error = r.getApiError().errorBody;
            } else if (r.getApiError().mapErrors != null && r.getApiError().mapErrors.size() > 0) {
                Iterator it = r.getApiError().mapErrors.entrySet().iterator();

                if (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    error = r.getApiError().mapErrors.get(pair.getKey());
                }
            }
        } else {
            int id = getErrorResourceID(r);

            if (r.getMessage() != null) {
                error = r.getMessage();
            } else {
                error = getString(id);
            }
        }

        return error;
    }

    /**
     * The same for the parameters a failed payment comes back with: the gateway's
     * statusDescription, else the text of its statusCode, else the generic error.
     */
    protected String getErrorForSegment(HashMap<String, String> params) {
        if (params != null) {
            String description = params.get("statusDescription");
            if (description != null && !description.isEmpty()) {
                return description;
            }
            int statusResId = Environment.translateStatusCode(params.get("statusCode"));
            // Only a positive id counts as a translation; anything else falls through to the
            // generic error.
            if (statusResId > 0) {
                return getString(statusResId);
            }
        }
        return getString(R.string.err_generic);
    }

    /**
     * Maps the result code to a string resource. MISSINGDATA and NODATANETWORK have their own
     * texts, and every other code, SUCCESS included, maps to the generic error.
     */
    protected int getErrorResourceID(DataResult dataResult) {
        int resourceErrorID = R.string.err_generic;

        if (dataResult.getCode() == DataResult.DATACODE.MISSINGDATA) {
            resourceErrorID = R.string.err_datamissing;
        } else if (dataResult.getCode() == DataResult.DATACODE.NODATANETWORK) {
            resourceErrorID = R.string.err_nodatanetwork;
        }

        return resourceErrorID;
    }

    /**
     * Unlike isNetworkAvailable, this also reports a missing connection: a NODATANETWORK result
     * goes to displayErrorSnackBar, which adds a Settings action for that code.
     */
    protected boolean checkDataConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null
                && activeNetwork.isConnected();

        if (!isConnected) {
            DataResult dr = new DataResult(DataResult.DATACODE.NODATANETWORK);
            dr.setMessage(getResources().getString(R.string.err_nodatanetwork));

            displayErrorSnackBar(dr, -1, null);
        }

        return isConnected;
    }

    /**
     * Returns true when the result was consumed. CRM and update errors both finish the screen with
     * a flag for the parent, so callers stop their own handling.
     */
    public boolean preProcessResult(DataResult result) {
        if (result.isCRMError()) {
            triggerCRMError();

            return true;
        } else if (result.isUpdateError()) {
            triggerUpdateError();

            return true;
        }

        return false;
    }

    /**
     * Auth errors show nothing, CRM and update errors finish the screen, and nothing is shown when
     * there is no container. A failed result shows its message, or else the mapped resource text.
     * A NODATANETWORK result always gets the Settings action, replacing any labelID and action
     * passed in; other codes get the caller's action when labelID is not -1. A SUCCESS result
     * shows the generic error text.
     */
    public void displayErrorSnackBar(DataResult dataResult, int labelID, View.OnClickListener action) {
        if (dataResult.isAuthError()) {
            return;
        }

        if (dataResult.isCRMError()) {
            triggerCRMError();
        } else if (dataResult.isUpdateError()) {
            triggerUpdateError();
        } else {
            if (container == null) {
                return;
            }

            Snackbar snackbar = null;

            if (dataResult.getCode() != DataResult.DATACODE.SUCCESS) {
                int id = getErrorResourceID(dataResult);

                if (dataResult.getMessage() != null) {
                    snackbar = Snackbar.make(container, dataResult.getMessage(), Snackbar.LENGTH_LONG);
                } else {
                    snackbar = Snackbar.make(container, id, Snackbar.LENGTH_LONG);
                }

                if (dataResult.getCode() == DataResult.DATACODE.NODATANETWORK) {
                    snackbar.setAction(R.string.action_settings, listenerOpenSettings);
                } else {
                    if (labelID != -1) {
                        snackbar.setAction(labelID, action);
                    }
                }
            } else {
                snackbar = Snackbar.make(container,
                        R.string.err_generic, Snackbar.LENGTH_LONG);
            }

            snackbar.show();
        }
    }

    /**
     * Does nothing when the layout has no container.
     */
    public void displayErrorSnackBar(int resourceErrorID) {
        if (container == null) {
            return;
        }

        Snackbar.make(container, resourceErrorID, Snackbar.LENGTH_LONG)
                .show();
    }

    /**
     * Does nothing when the layout has no container.
     */
    public void displayErrorSnackBar(String errorMsg) {
        if (container == null) {
            return;
        }

        Snackbar.make(container, errorMsg, Snackbar.LENGTH_LONG)
                .show();
    }

    /**
     * Auth errors show nothing and CRM or update errors finish the screen. Otherwise the result's
     * message, or its mapped resource text, appears in a plain OK dialog, and any exception while
     * building or showing it is ignored.
     */
    public void displayErrorDialog(DataResult dataResult) {
        if (dataResult.isAuthError()) {
            return;
        }

        if (dataResult.isCRMError()) {
            triggerCRMError();
        } else if (dataResult.isUpdateError()) {
            triggerUpdateError();
        } else {
            try {
                int resourceErrorID = getErrorResourceID(dataResult);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                if (dataResult.getMessage() != null) {
                    builder.setMessage(dataResult.getMessage());
                } else {
                    builder.setMessage(resourceErrorID);
                }

                builder.setPositiveButton(R.string.generic_ok, (dialog, which) -> {
                    dialog.cancel();
                });

                builder.show();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Text only, with no UI: the result's message, or else the mapped resource string.
     */
    public String getDataResultErrorBody(DataResult dataResult) {
        String errorBody;

        if (dataResult.getMessage() != null) {
            errorBody = dataResult.getMessage();
        } else {
            errorBody = getString(getErrorResourceID(dataResult));
        }

        return errorBody;
    }

    /**
     * Unlike the single-argument form, this does not filter auth, CRM or update errors. The OK
     * button cancels the dialog, so OK, back and an outside tap all reach the cancel listener and
     * call onOK.
     */
    public void displayErrorDialog(DataResult dataResult,
                                   IErrorMessage iErrorMessage) {
        try {
            int resourceErrorID = getErrorResourceID(dataResult);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            if (dataResult.getMessage() != null) {
                builder.setMessage(dataResult.getMessage());
            } else {
                builder.setMessage(resourceErrorID);
            }

            builder.setPositiveButton(R.string.generic_ok, (dialog, which) -> {
                dialog.cancel();
            }).setOnCancelListener(dialog -> {
                if (iErrorMessage != null) {
                    iErrorMessage.onOK();
                }
            }).show().setCanceledOnTouchOutside(true);
        } catch (Exception e) {
        }
    }

    /**
     * Negative ids such as -1 fall back to the generic error text.
     */
    @Override
    public void displayErrorDialog(int stringErrorID) {
        try {
            if (stringErrorID < 0) {
                stringErrorID = R.string.err_generic;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(stringErrorID);
            builder.setPositiveButton(R.string.generic_ok, (dialog, which) -> {
                dialog.cancel();
            });

            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * OK cancels the dialog, which runs the cancel listener, so onOK fires on OK as well as on
     * back.
     */
    @Override
    public void displayErrorDialog(int stringErrorID, IErrorMessage iErrorMessage) {
        try {
            if (stringErrorID < 0) {
                stringErrorID = R.string.err_generic;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(stringErrorID);
            builder.setPositiveButton(R.string.generic_ok, (dialog, which) -> {
                dialog.cancel();
            }).setOnCancelListener(dialog -> {
                if (iErrorMessage != null) {
                    iErrorMessage.onOK();
                }
            }).show();
        } catch (Exception e) {
        }
    }

    /**
     * Same as above with a ready-made message. Outside taps also cancel the dialog and so also
     * call onOK.
     */
    public void displayErrorDialog(String errorMsg,
                                   IErrorMessage iErrorMessage) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(errorMsg);
            builder.setPositiveButton(R.string.generic_ok, (dialog, which) -> {
                dialog.cancel();
            }).setOnCancelListener(dialog -> {
                if (iErrorMessage != null) {
                    iErrorMessage.onOK();
                }
            }).show().setCanceledOnTouchOutside(true);
        } catch (Exception e) {
        }
    }

    /**
     * Plain OK dialog for a message that is already formatted; there is no callback.
     */
    public void displayMessage(String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(message);
            builder.setPositiveButton(R.string.generic_ok, (dialog, which) -> {
                dialog.cancel();
            });

            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Same connectivity test as checkDataConnection, but it shows nothing.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null
                && activeNetwork.isConnected();

        return isConnected;
    }

    /**
     * Returns true when the caller must stop: the result was consumed by preProcessResult, failed,
     * or lacks valid data of clazz. API errors go to displayApiError, other failures to the result
     * dialog, and a successful result without valid data to the generic dialog.
     */
    protected <T> boolean checkDataResultError(DataResult result, Class<T> clazz) {
        if (preProcessResult(result)) {
            return true;
        }

        if (result.failed() || !result.hasValidData(clazz)) {
            if (result.failedWithApiError()) {
                displayApiError(result.getApiError());
            } else {
                if (result.failed()) {
                    displayErrorDialog(result);
                } else {
                    displayErrorDialog(R.string.err_generic);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * As above, with iErrorMessage called when the dialog closes. When the API error falls back to
     * a snackbar, the callback is never called.
     */
    protected <T> boolean checkDataResultError(DataResult result, Class<T> clazz, IErrorMessage iErrorMessage) {
        if (preProcessResult(result)) {
            return true;
        }

        if (result.failed() || !result.hasValidData(clazz)) {
            if (result.failedWithApiError()) {
                displayApiError(result.getApiError(), iErrorMessage);
            } else {
                if (result.failed()) {
                    displayErrorDialog(result, iErrorMessage);
                } else {
                    displayErrorDialog(R.string.err_generic, iErrorMessage);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * As above, with finishActivity deciding whether closing the error dialog also finishes the
     * screen.
     */
    protected <T> boolean checkDataResultError(DataResult result,
                                               Class<T> clazz,
                                               boolean finishActivity) {
        if (preProcessResult(result)) {
            return true;
        }

        if (result.failed() || !result.hasValidData(clazz)) {
            if (result.failedWithApiError()) {
                displayApiError(result.getApiError(), () -> {
                    if (finishActivity) {
                        finish();
                    }
                });
            } else {
                if (result.failed()) {
                    displayErrorDialog(result, () -> {
                        if (finishActivity) {
                            finish();
                        }
                    });
                } else {
                    displayErrorDialog(R.string.err_generic, () -> {
                        if (finishActivity) {
                            finish();
                        }
                    });
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Instead of showing a dialog, starts activityOnError with requestCodeHome. It passes
     * ERROR_TITLE and ERROR when the API error has both, or else the first mapErrors value as
     * ERROR. Non-API failures pass the message or mapped text as ERROR, except auth failures,
     * which return true without starting anything. A result that succeeded but lacks valid data of
     * dataType starts the screen with no ERROR extra.
     */
    protected <S, T> boolean checkDataResultError(DataResult dr, Class<S> dataType, Class<T> activityOnError, int requestCodeHome) {
        if (preProcessResult(dr)) {
            return true;
        }

        if (dr.failed() || !dr.hasValidData(dataType)) {
            Intent i = new Intent(this, activityOnError);

            if (dr.failedWithApiError()) {
                if (dr.getApiError().errorTitle != null && dr.getApiError().errorBody != null) {
                    i.putExtra("ERROR_TITLE", dr.getApiError().errorTitle);
                    i.putExtra("ERROR", dr.getApiError().errorBody);
                } else {
                    if (dr.getApiError().mapErrors != null && dr.getApiError().mapErrors.size() > 0) {
                        Iterator it = dr.getApiError().mapErrors.entrySet().iterator();

                        if (it.hasNext()) {
                            Map.Entry pair = (Map.Entry) it.next();
                            i.putExtra("ERROR", dr.getApiError().mapErrors.get(pair.getKey()));
                        }
                    }
                }
            } else {
                if (dr.failed()) {
                    if (dr.isAuthError()) {
                        return true;
                    }

                    i.putExtra("ERROR", dr.getMessage() == null ? getString(getErrorResourceID(dr)) : dr.getMessage());
                }
            }

            startActivityForResult(i, requestCodeHome);

            return true;
        }

        return false;
    }

    /**
     * Same as the form above, but only an actual failure counts, and the valid-data check is
     * skipped.
     */
    public <T> boolean checkDataResultError(DataResult dr, Class<T> activityOnError, int requestCodeHome) {
        if (preProcessResult(dr)) {
            return true;
        }

        if (dr.failed()) {
            Intent i = new Intent(this, activityOnError);

            if (dr.failedWithApiError()) {
                if (dr.getApiError().errorTitle != null && dr.getApiError().errorBody != null) {
                    i.putExtra("ERROR_TITLE", dr.getApiError().errorTitle);
                    i.putExtra("ERROR", dr.getApiError().errorBody);
                } else {
                    if (dr.getApiError().mapErrors != null && dr.getApiError().mapErrors.size() > 0) {
                        Iterator it = dr.getApiError().mapErrors.entrySet().iterator();

                        if (it.hasNext()) {
                            Map.Entry pair = (Map.Entry) it.next();
                            i.putExtra("ERROR", dr.getApiError().mapErrors.get(pair.getKey()));
                        }
                    }
                }
            } else {
                if (dr.failed()) {
                    if (dr.isAuthError()) {
                        return true;
                    }

                    i.putExtra("ERROR", dr.getMessage() == null ? getString(getErrorResourceID(dr)) : dr.getMessage());
                }
            }

            startActivityForResult(i, requestCodeHome);

            return true;
        }

        return false;
    }

    /**
     * Failure-only check with no data-type test: API errors go to displayApiError and other
     * failures to the result dialog.
     */
    protected boolean checkDataResultError(DataResult result) {
        if (preProcessResult(result)) {
            return true;
        }

        if (result.failed()) {
            if (result.failedWithApiError()) {
                displayApiError(result.getApiError());
            } else {
                if (result.failed()) {
                    displayErrorDialog(result);
                } else {
                    displayErrorDialog(R.string.err_generic);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * With both a title and a body, the error gets the custom dialog. Otherwise the first
     * mapErrors value is written into mapErrorTextView, which is made visible. With no field
     * errors, or no text view, a generic snackbar appears.
     */
    protected void displayApiError(TextView mapErrorTextView, ParseProvider.APIError apiError) {
        if (apiError.errorTitle != null && apiError.errorBody != null) {
            displayVivaErrorDialog(apiError.errorTitle, apiError.errorBody);
        } else {
            if (mapErrorTextView != null) {
                if (apiError.mapErrors != null && apiError.mapErrors.size() > 0) {
                    Iterator it = apiError.mapErrors.entrySet().iterator();

                    if (it.hasNext()) {
                        Map.Entry pair = (Map.Entry) it.next();
                        mapErrorTextView.setVisibility(View.VISIBLE);
                        mapErrorTextView.setText(apiError.mapErrors.get(pair.getKey()));
                    }
                } else {
                    displayErrorSnackBar(R.string.err_generic);
                }
            } else {
                displayErrorSnackBar(R.string.err_generic);
            }
        }
    }

    /**
     * A title plus a body give a dialog with both. Field errors give a dialog titled with the
     * generic error label and one field message, the first the iterator yields, so with several
     * field errors only one is shown. Anything else shows a generic snackbar.
     */
    public void displayApiError(ParseProvider.APIError apiError) {
        if (apiError.errorTitle != null && apiError.errorBody != null) {
            displaySTCDialog(apiError.errorTitle, apiError.errorBody, R.string.generic_ok);
        } else {
            if (apiError.mapErrors != null && apiError.mapErrors.size() > 0) {
                Iterator it = apiError.mapErrors.entrySet().iterator();

                if (it.hasNext()) {
                    String title = getString(R.string.err);
                    Map.Entry pair = (Map.Entry) it.next();

                    displaySTCDialog(title, apiError.mapErrors.get(pair.getKey()), R.string.generic_ok);
                }
            } else {
                displayErrorSnackBar(R.string.err_generic);
            }
        }
    }

    /**
     * Unlike displayApiError, the body alone is enough here and no title is needed; the generic
     * text is the last fallback.
     */
    public String getApiErrorBody(ParseProvider.APIError apiError) {
        if (apiError.errorBody != null) {
            return apiError.errorBody;
        } else {
            if (apiError.mapErrors != null && apiError.mapErrors.size() > 0) {
                Iterator it = apiError.mapErrors.entrySet().iterator();

                if (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();

                    return apiError.mapErrors.get(pair.getKey());
                }
            }
        }

        return getString(R.string.err_generic);
    }

    /**
     * Both arguments are string resource ids.
     */
    public void displayApiError(int errorTitleID, int errorBodyID) {
        displaySTCDialog(errorTitleID, errorBodyID, R.string.generic_ok);
    }

    /**
     * Resolves both ids to strings so that the callback form of displaySTCDialog can be used.
     */
    public void displayApiError(int errorTitleID, int errorBodyID, IErrorMessage iErrorMessage) {
        displaySTCDialog(getString(errorTitleID), getString(errorBodyID), R.string.generic_ok, () -> {
            if (iErrorMessage != null) {
                iErrorMessage.onOK();
            }
        });
    }

    /**
     * Field errors get a null title here, unlike the form without a callback. The snackbar
     * fallback never calls iErrorMessage.
     */
    public void displayApiError(ParseProvider.APIError apiError, IErrorMessage iErrorMessage) {
        if (apiError.errorTitle != null && apiError.errorBody != null) {
            displaySTCDialog(apiError.errorTitle, apiError.errorBody, R.string.generic_ok, iErrorMessage);
        } else {
            if (apiError.mapErrors != null && apiError.mapErrors.size() > 0) {
                Iterator it = apiError.mapErrors.entrySet().iterator();

                if (it.hasNext()) {
                    String title = null;
                    Map.Entry pair = (Map.Entry) it.next();

                    displaySTCDialog(title, apiError.mapErrors.get(pair.getKey()), R.string.generic_ok, iErrorMessage);
                }
            } else {
                displayErrorSnackBar(R.string.err_generic);
            }
        }
    }

    /**
     * Inflates the login-error layout and reuses its try-again button as OK. A null title hides
     * both the title and the close icon. Failures while showing are swallowed. The listeners are
     * set after show on the same view instances, so they still take effect.
     */
    protected void displayVivaErrorDialog(String title, String body) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_errorlogin, null);

        AlertDialog.Builder alert = new AlertDialog.Builder(this).setView(dialogView).setCancelable(true);

        final TextView txtTitle = dialogView.findViewById(R.id.txtTitle);
        final TextView txtDescription = dialogView.findViewById(R.id.txtErrorDescription);
        final Button btn = dialogView.findViewById(R.id.btnTryAgain);
        btn.setText(R.string.generic_ok);
        final View ivClose = dialogView.findViewById(R.id.ivClose);
        final AlertDialog dialog = alert.create();
        dialog.setCancelable(true);
        dialog.setOnCancelListener(dialog1 -> {
        });
        dialog.setCanceledOnTouchOutside(true);

        try {
            dialog.show();
        } catch (Exception e) {
        }

        if (ivClose != null) {
            ivClose.setOnClickListener(view -> {
                dialog.dismiss();
            });
        }

        if (title != null) {
            txtTitle.setText(title);
        } else {
            txtTitle.setVisibility(View.GONE);

            if (ivClose != null) {
                ivClose.setVisibility(View.GONE);
            }
        }

        txtDescription.setText(body);
        btn.setOnClickListener(view -> {
            dialog.dismiss();
        });
    }

    /**
     * When finish is true, the button and a cancel (back or an outside tap) both finish the
     * screen. The close icon calls dismiss, which does not fire the cancel listener, so it only
     * closes the dialog.
     */
    protected void displayVivaErrorDialog(String title, String body, int resourceActionLabel, boolean finish) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_errorlogin, null);

        AlertDialog.Builder alert = new AlertDialog.Builder(this).setView(dialogView).setCancelable(true);

        final TextView txtTitle = dialogView.findViewById(R.id.txtTitle);
        final TextView txtDescription = dialogView.findViewById(R.id.txtErrorDescription);
        final Button btn = dialogView.findViewById(R.id.btnTryAgain);
        btn.setText(resourceActionLabel);
        final View ivClose = dialogView.findViewById(R.id.ivClose);
        final AlertDialog dialog = alert.create();
        dialog.setCancelable(true);
        dialog.setOnCancelListener(dialog1 -> {
            if (finish) {
                finish();
            }
        });
        dialog.setCanceledOnTouchOutside(true);

        try {
            dialog.show();
        } catch (Exception e) {
        }

        if (ivClose != null) {
            ivClose.setOnClickListener(view -> {
                dialog.dismiss();
            });
        }

        txtTitle.setText(title);
        txtDescription.setText(body);
        btn.setOnClickListener(view -> {
            dialog.dismiss();

            if (finish) {
                finish();
            }
        });
    }

    /**
     * The preference that records the popup as shown is written before the dialog is built, so it
     * is set even if showing fails. Yes opens the in-app notification preferences, and both
     * buttons and the view itself are tracked in analytics.
     */
    protected void displayNotificationSettingsDialog() {
        DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.PUSHSETTINGS_POPUP, 1);

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_stc, null);

        AlertDialog.Builder alert = new AlertDialog.Builder(this).setView(dialogView).setCancelable(true);

        final TextView txtMessage = dialogView.findViewById(R.id.txtMessage);
        final TextView txtTitle = dialogView.findViewById(R.id.txtTitle);
        txtMessage.setText(R.string.settings_enablenotifications_desc);
        txtTitle.setText(R.string.settings_enablenotifications);

        final AlertDialog dialog = alert.setPositiveButton(R.string.generic_yes, (dialog1, which) -> {
            openAppNotificationSettings();
            Analytics.with(this).track("Pop-Up CTA 1 Clicked", new Properties().putValue("activate", "yes").putValue("title", "Enable notifications?"));
        }).setNegativeButton(R.string.generic_no, (dialog12, which) -> {
            Analytics.with(this).track("Pop-Up CTA 2 Clicked", new Properties().putValue("activate", "no").putValue("title", "Enable notifications?"));
        }).create();

        dialog.setCancelable(true);
        dialog.setOnCancelListener(dialog12 -> {
        });

        // The dialog's buttons exist only once it is shown, so their colours are set in the show
        // listener.
        dialog.setOnShowListener(dialog1 -> {
            Button yes = ((AlertDialog) dialog1).getButton(AlertDialog.BUTTON_POSITIVE);

            yes.setTextColor(ContextCompat.getColor(this, R.color.colorlink));

            Button no = ((AlertDialog) dialog1).getButton(AlertDialog.BUTTON_NEGATIVE);

            no.setTextColor(ContextCompat.getColor(this, R.color.colorlink));
        });

        dialog.setCanceledOnTouchOutside(true);

        try {
            dialog.show();

            Analytics.with(this).track("Pop-Up Viewed", new Properties().putValue("location", "Notification").putValue("title", "Notification Setting Pop-Up"));
        } catch (Exception e) {
        }
    }

    /**
     * Allow passes requestCode on to openOSNotificationsSettings, so the caller picks which
     * settings page opens and which follow-up is armed.
     */
    protected void displayNotificationSettingsSystematicDialog(int requestCode) {
        DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.PUSHSETTINGS_POPUP, 1);

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_stc_systematic, null);

        AlertDialog.Builder alert = new AlertDialog.Builder(this).setView(dialogView).setCancelable(true);

        final TextView txtMessage = dialogView.findViewById(R.id.txtMessage);
        txtMessage.setText(R.string.settings_enablenotifications_systematic_desc);

        final AlertDialog dialog = alert.setPositiveButton(R.string.generic_allow, (dialog1, which) -> {
            openOSNotificationsSettings(requestCode);
        }).setNegativeButton(R.string.generic_deny, (dialog12, which) -> {
        }).create();

        dialog.setCancelable(true);
        dialog.setOnCancelListener(dialog12 -> {
        });

        dialog.setOnShowListener(dialog1 -> {
            Button yes = ((AlertDialog) dialog1).getButton(AlertDialog.BUTTON_POSITIVE);

            yes.setTextColor(ContextCompat.getColor(this, R.color.colorblue));

            Button no = ((AlertDialog) dialog1).getButton(AlertDialog.BUTTON_NEGATIVE);

            no.setTextColor(ContextCompat.getColor(this, R.color.colorblue));
        });

        dialog.setCanceledOnTouchOutside(true);

        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Chooses the system page and arms notificationsStatus for the return through request code
     * 2000. From API 26, 1 and 11 open the app's notification page, 2 and 12 the channel page, and
     * any other code the app page. 11 and 12 arm APP_DISABLED, 13 arms OS_CHANNEL_APP_DISABLED,
     * other codes outside the listed ones arm OS_CHANNEL_DISABLED, and 1 and 2 arm nothing. Older
     * versions always open the app page with the legacy extras and arm APP_DISABLED only for 11.
     * Failures are ignored.
     */
    protected void openOSNotificationsSettings(int statusCode) {
        try {
            Intent intent = new Intent();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (statusCode == 1 || statusCode == 11) {
                    notificationsStatus = NOTIFICATIONS_STATUS.NA;

                    if (statusCode == 11) {
                        notificationsStatus = NOTIFICATIONS_STATUS.APP_DISABLED;
                    }

                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());

                    intent.putExtra("app_uid", getApplicationInfo().uid);
                } else if (statusCode == 2 || statusCode == 12) {
                    notificationsStatus = NOTIFICATIONS_STATUS.NA;

                    if (statusCode == 12) {
                        notificationsStatus = NOTIFICATIONS_STATUS.APP_DISABLED;
                    }

                    intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                    intent.putExtra("android.provider.extra.CHANNEL_ID", "channelgeneral");
                } else {
                    notificationsStatus = NOTIFICATIONS_STATUS.OS_CHANNEL_DISABLED;

                    if (statusCode == 13) {
                        notificationsStatus = NOTIFICATIONS_STATUS.OS_CHANNEL_APP_DISABLED;
                    }

                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());

                    intent.putExtra("app_uid", getApplicationInfo().uid);
                }
            } else {
                notificationsStatus = NOTIFICATIONS_STATUS.NA;

                if (statusCode == 11) {
                    notificationsStatus = NOTIFICATIONS_STATUS.APP_DISABLED;
                }

                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("app_package", getPackageName());

                intent.putExtra("app_uid", getApplicationInfo().uid);
            }

            startActivityForResult(intent, 2000);
        } catch (Exception es) {
        }
    }

    /**
     * In-app preferences rather than system settings. Request code 2004 has no special handling in
     * onActivityResult apart from the generic REFRESH check.
     */
    protected void openAppNotificationSettings() {
        startActivityForResult(new Intent(this, ActivityNotificationPreferences.class), 2004);
    }

    /**
     * Neither back nor an outside tap cancels it, so the caller owns the returned dialog and must
     * dismiss it.
     */
    public ProgressDialog displayModalProgressDialog(int resourceID) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getResources().getString(resourceID));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        return dialog;
    }

    /**
     * True while displayProgress is in effect.
     */
    public boolean isInProgress() {
        return pbLoading.isIndeterminate();
    }

    /**
     * Switches the bar to its animated state; when the layout has no pbLoading, nothing happens.
     */
    public void displayProgress() {
        if (pbLoading != null) {
            pbLoading.setIndeterminate(true);
            pbLoading.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ffffffff"), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Returns true only when the bar was busy and is now stopped. In both cases the progress is
     * reset to 0.
     */
    public boolean hideProgress() {
        if (pbLoading != null) {
            if (pbLoading.isIndeterminate()) {
                pbLoading.setIndeterminate(false);
                pbLoading.setProgress(0);

                return true;
            } else {
                pbLoading.setProgress(0);
            }
        }

        return false;
    }

    private void applyLanguage() {
    }

    /**
     * Reads the language from the current profile and, on the main thread, changes the locale and
     * recreates the screen. This happens only when the profile has a non-empty language that
     * differs from the default locale's. Example: default "en" with profile "ar" triggers
     * changeLocale and recreate; profile "en" does nothing.
     */
    private void applyLocaleChange() {
        final VivaProfile vp = DataAccess.getInstance().getCurrentProfile();

        handler.post(() -> {
            Locale locale = Locale.getDefault();

            if (vp.getLocaleLanguage() != null && vp.getLocaleLanguage().length() > 0) {
                if (locale.getLanguage().compareTo(vp.getLocaleLanguage()) != 0) {
                    Environment.changeLocale(vp.getLocaleLanguage(), vp.getLocaleCountry(), this);

                    // The recreate is posted rather than run inline, so it happens after the
                    // current message has finished.
                    handler.postDelayed(this::recreate, 0);
                }
            }
        });
    }

    /**
     * Replaces one URLSpan with a ClickableSpan over the same range and with the same flags.
     * Clicks then go to link with the URL instead of being opened by the default handler, and a
     * null link makes the text inert.
     */
    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span, final IURLLink link) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                if (link != null) {
                    link.onLinkClicked(span.getURL());
                }
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Link movement must be set for ClickableSpans to receive taps. Every URL in the parsed HTML
     * is rerouted before the text is set.
     */
    protected void setTextViewHTML(TextView text, String html, IURLLink link) {
        text.setLinksClickable(true);
        text.setMovementMethod(LinkMovementMethod.getInstance());

        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);

        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span, link);
        }

        text.setText(strBuilder);
    }

    /**
     * Sets the bitmap and fades the view in over 300 ms. Fill-after keeps the animation's final
     * frame once it ends.
     */
    protected void fadeinImage(Bitmap bmp, ImageView imageView) {
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_fadein);
        animation.setDuration(300);
        imageView.setVisibility(View.INVISIBLE);
        animation.setFillAfter(true);
        imageView.setImageBitmap(bmp);
        imageView.startAnimation(animation);
    }

    /**
     * Hides the view first and makes it visible when the fade ends; fill-after holds the final
     * frame.
     */
    protected void showViewWithFade(View view, long duration) {
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_fadein);
        animation.setDuration(duration);
        view.setVisibility(View.INVISIBLE);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }

    /**
     * Hides the view as the fade starts. At the end, fill-after is switched off and the view stays
     * invisible.
     */
    protected void hideViewWithFade(View view, long duration) {
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_fadeout);
        animation.setDuration(duration);
        view.setVisibility(View.INVISIBLE);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                animation.setFillAfter(false);
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }

    /**
     * Fixed 250 ms fade-in that makes the view visible when it is done.
     */
    protected void fadeinView(View v) {
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_fadein);
        animation.setDuration(250);
        v.setVisibility(View.INVISIBLE);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        v.startAnimation(animation);
    }

    /**
     * Leaves the view's final visibility to the caller; at the end it only calls fade when that is
     * non-null.
     */
    protected void fadeinView(View v, long duration, IFade fade) {
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_fadein);
        animation.setDuration(duration);
        v.setVisibility(View.INVISIBLE);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (fade != null) {
                    fade.onFadeEnded();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        v.startAnimation(animation);
    }

    /**
     * Like the 250 ms version but with a duration chosen by the caller; fill-after is cleared at
     * the end.
     */
    protected void fadeinView(View v, long duration) {
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_fadein);
        animation.setDuration(duration);
        v.setVisibility(View.INVISIBLE);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                animation.setFillAfter(false);
                v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        v.startAnimation(animation);
    }

    /**
     * Uses a property animation instead: alpha goes from 0 to alphaTo over 300 ms, so the view can
     * end partly transparent. For example, alphaTo 0.5 leaves it half visible.
     */
    protected void fadeinView(View view, float alphaTo) {
        view.setAlpha(0);
        view.setVisibility(View.VISIBLE);

        view.animate()
                .alpha(alphaTo)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                });
    }

    /**
     * Hides the view at once and plays a 250 ms fade-out over it.
     */
    protected void fadeoutView(View view) {
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_fadeout);
        animation.setDuration(250);
        view.setVisibility(View.INVISIBLE);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                animation.setFillAfter(false);
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }

    /**
     * Cookie removal runs asynchronously and flush writes the store to disk. This form gives no
     * signal when removal ends; the form with vc does.
     */
    protected void clearCookies() {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    protected void clearCookies(ValueCallback<Boolean> vc) {
        CookieManager.getInstance().removeAllCookies(vc);
        CookieManager.getInstance().flush();
    }

    /**
     * Applies the requested visibility, for example GONE, at the start and at the end instead of
     * INVISIBLE.
     */
    protected void fadeoutView(final View view, final int visibility) {
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_fadeout);
        animation.setDuration(250);
        view.setVisibility(visibility);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animat) {
                animat.setFillAfter(false);
                view.setVisibility(visibility);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }

    /**
     * Has no listener, so fill-after stays on after the fade.
     */
    protected void fadeoutView(final View view, final long duration) {
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_fadeout);
        animation.setDuration(duration);
        view.setVisibility(View.INVISIBLE);
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

    /**
     * The fade callback runs at the end, and fill-after is left on.
     */
    protected void fadeoutView(final View view, final long duration, IFade fade) {
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_fadeout);
        animation.setDuration(duration);
        view.setVisibility(View.INVISIBLE);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (fade != null) {
                    fade.onFadeEnded();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }

    /**
     * Targets only the Maps app. When no activity resolves, an error snackbar shows at once;
     * otherwise the start is delayed by 300 ms. Example: lat 1.5 and lon 2.5 give
     * google.navigation:q=1.5,2.5.
     */
    protected void openGoogleMapsForDirections(final double lat, final double lon) {
        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + lat + "," + lon);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");

        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            handler.postDelayed(() -> {
                try {
                    startActivity(mapIntent);
                } catch (Exception e) {
                    displayErrorSnackBar(R.string.err_featurenotavailable);
                }
            }, 300);
        } else {
            displayErrorSnackBar(R.string.err_featurenotavailable);
        }
    }

    /**
     * Builds a geo query for the point with an optional label in parentheses. Example: 1.5, 2.5
     * and "Store" give geo:0,0?q=1.5,2.5(Store).
     */
    protected void openGoogleMaps(double latitude, double longitude, String label) {
        StringBuilder builder = new StringBuilder();
        builder.append("geo:0,0?q=");
        builder.append(latitude);
        builder.append(",");
        builder.append(longitude);

        if (label != null && label.length() > 0) {
            builder.append("(");
            builder.append(label);
            builder.append(")");
        }

        Uri gmmIntentUri = Uri.parse(builder.toString());
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");

        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            handler.postDelayed(() -> {
                try {
                    startActivity(mapIntent);
                } catch (Exception e) {
                    displayErrorSnackBar(R.string.err_featurenotavailable);
                }
            }, 300);
        } else {
            displayErrorSnackBar(R.string.err_featurenotavailable);
        }
    }

    public void openGoogleMaps(String coordinates, String storeName, String zoom) {
        Uri gmmIntentUri = Uri.parse("geo:" + coordinates.replace(" ", "") + "?q=" + Environment.urlEncodeWithUTF8(storeName) + "@" + coordinates.replace(" ", "") + "&z=" + zoom);

        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");

        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            handler.postDelayed(() -> {
                try {
                    startActivity(mapIntent);
                } catch (Exception e) {
                    displayErrorSnackBar(R.string.err_featurenotavailable);
                }
            }, 300);
        } else {
            displayErrorSnackBar(R.string.err_featurenotavailable);
        }
    }

    /**
     * Request code 2007 gets no handling on return beyond the generic checks.
     */
    protected void openRoamingOnBoardingScreens() {
        Intent intent = new Intent(getBaseContext(), Activity_Roaming_OnBoarding.class);

        startActivityForResult(intent, 2007);
    }

    /**
     * Central exit for every result flag. The result goes to the embedding parent when there is
     * one, and the screen always finishes with RESULT_OK.
     */
    public void finishWithIntent(Intent intent) {
        if (getParent() == null) {
            setResult(RESULT_OK, intent);
        } else {
            getParent().setResult(RESULT_OK, intent);
        }

        finish();
    }

    /**
     * Reads the Bluetooth device name from secure settings. Build.DEVICE is used only if the
     * lookup throws, so a setting that is not present comes back as null.
     */
    protected String getDeviceName() {
        try {
            return android.provider.Settings.Secure.getString(getContentResolver(), "bluetooth_name");
        } catch (Exception e) {
            return Build.DEVICE;
        }
    }

    /**
     * REFRESH is placed in a Bundle of extras, which the parent's onActivityResult reads before
     * calling onRefreshNeeded.
     */
    protected void finishWithRefreshNeeded() {
        Intent data = new Intent();
        Bundle extras = new Bundle();
        extras.putInt("REFRESH", 1);
        data.putExtras(extras);

        finishWithIntent(data);
    }

    /**
     * Turns the spinner on 50 ms later instead of right away.
     */
    protected void showSwipeRefreshingAfterDelay(SwipeRefreshLayout swipeLayout)
    {
        handler.postDelayed(() -> {
            swipeLayout.setRefreshing(true);
        }, 50);
    }

    /**
     * The spinner appears after 50 ms and onProgress runs 200 ms after that, 250 ms after the call
     * in total.
     */
    protected void showSwipeRefreshing(SwipeRefreshLayout swipeLayout, ISwipeProgressListener onProgress)
    {
        handler.postDelayed(() -> {
            swipeLayout.setRefreshing(true);
            handler.postDelayed(() -> {
                if (onProgress != null) {
                    onProgress.onProgress();
                }

            }, 200);
        }, 50);
    }

    protected void addRefreshNeededToExtras(Intent data) {
        if (data != null) {
            // getExtras() returns a copy, so the flag is put on the intent itself
            data.putExtra("REFRESH", 1);
        }
    }
    /**
     * The creation timestamp serves as the screen's id and survives recreation through the saved
     * state.
     */
    public long getUID() {
        return createdTime;
    }

    /**
     * Request codes 2006 here and 2016 below get no handling of their own on return.
     */
    protected void openAppOnBoardingScreens() {
        Intent intent = new Intent(getBaseContext(), Activity_App_OnBoarding.class);
        startActivityForResult(intent, 2006);
    }

    protected void openAddonOnBoardingScreens() {
        Intent intent = new Intent(getBaseContext(), Activity_Addon_OnBoarding.class);
        startActivityForResult(intent, 2016);
    }

    /**
     * keyName prefixes the analytics event: "Help" gives "Help - Live Chat Clicked".
     */
    protected void openLiveChat(String keyName) {
        startActivityForResult(new Intent(this, ActivityDaldarioChat.class), 2143);

        Analytics.with(this).track(keyName + " - Live Chat Clicked");
    }

    /**
     * Opens the live chat on a topic; the delegate carries nothing, so the chat opens as from
     * openLiveChat.
     */
    protected void openSparkCentralChat(String topic, SparkCentralConversationDelegate delegate) {
        openLiveChat(topic);
    }

    /**
     * Runs on a new thread and calls iMethodReturn on that same thread, so the callback must
     * switch to the UI thread itself. A stored record is reused; otherwise a new one is built with
     * both states UNDEFINED and saved. Biometric availability is recomputed on each call but
     * written back only for a new record.
     */
    public void fetchSecurityPrompts(String stcLine, IMethodReturn iMethodReturn) {
        new Thread(() -> {
            boolean persist = false;


            SecurityPrompts securityPrompts = DataAccess.getInstance().stcGetSecurityPrompts(stcLine);

            if (securityPrompts == null) {
                persist = true;

                securityPrompts = new SecurityPrompts(stcLine);
                securityPrompts.setSaveCredentials(SecurityPrompts.STATE.UNDEFINED);
                securityPrompts.setEnableBiometrics(SecurityPrompts.STATE.UNDEFINED);
            }

            // From API 28 with the hardware flag set: on API 29 and above the BiometricManager
            // verdict decides, giving NEEDSSETUP when nothing is enrolled and NOTAPPLICABLE for
            // any other failure; on 28 only missing fingerprints change the state, to NEEDSSETUP.
            // Success leaves the stored state as it was. Below 28, or without the hardware flag,
            // biometrics are NOTAPPLICABLE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                    Environment.biometricsHardwareFeatureAvailable) {
                if (getApplicationContext() != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        BiometricManager biometricManager = BiometricManager.from(getApplicationContext());

                        if (biometricManager.canAuthenticate() != BiometricManager.BIOMETRIC_SUCCESS) {
                            if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                                securityPrompts.setEnableBiometrics(SecurityPrompts.STATE.NEEDSSETUP);
                            } else {
                                securityPrompts.setEnableBiometrics(SecurityPrompts.STATE.NOTAPPLICABLE);
                            }
                        }
                    } else {

                        FingerprintManagerCompat fpm = FingerprintManagerCompat.from(getApplicationContext());

                        if (fpm.hasEnrolledFingerprints() == false) {
                            securityPrompts.setEnableBiometrics(SecurityPrompts.STATE.NEEDSSETUP);
                        }
                    }
                }
            } else {
                securityPrompts.setEnableBiometrics(SecurityPrompts.STATE.NOTAPPLICABLE);
            }

            // Save failures are ignored; the callback still receives the record.
            if (persist) {
                try {
                    DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.SECURITYPROMPTS, securityPrompts.toJSONObject().toString());
                } catch (Exception e) {
                }
            }

            if (iMethodReturn != null) {
                iMethodReturn.onReturned(securityPrompts);
            }
        }).start();
    }

    /**
     * Null or empty titles are ignored. With the custom title view, the window title is blanked
     * and the toolbar and pbLoading are forced visible; otherwise the window title is used.
     */
    public void setToolbarTitle(String title) {
        if (title != null && title.length() > 0) {
            if (txtToolbarTitle != null) {
                setTitle("");
                txtToolbarTitle.setText(title);

                findViewById(R.id.toolbar).setVisibility(View.VISIBLE);

                if (findViewById(R.id.pbLoading) != null) {
                    findViewById(R.id.pbLoading).setVisibility(View.VISIBLE);
                }
            } else {
                setTitle(title);
            }
        }
    }

    public void resetToolbarTitle() {
        if (txtToolbarTitle != null) {
            setTitle("");
            txtToolbarTitle.setText("");
        } else {
            setTitle("");
        }
    }

    /**
     * Top-level tab titles in this list hide the toolbar and pbLoading, and every other id shows
     * them. Without the custom title view only the window title is set.
     */
    public void setToolbarTitle(int resourceID) {
        if (txtToolbarTitle != null) {
            txtToolbarTitle.setText(resourceID);

            setTitle("");

            if (resourceID == R.string.nav_more
                    || resourceID == R.string.nav_home
                    || resourceID == R.string.addons
                    || resourceID == R.string.nav_help
                    || resourceID == R.string.eoa_title
                    || resourceID == R.string.bill_payment_title
                    || resourceID == R.string.recharge_title
                    || resourceID == R.string.recharge_voucher_title
                    || resourceID == R.string.autopay
                    || resourceID == R.string.nav_rewards
                    || resourceID == R.string.nav_account
                    || resourceID == R.string.ms_addons_empty) {
                findViewById(R.id.toolbar).setVisibility(View.GONE);
                findViewById(R.id.pbLoading).setVisibility(View.GONE);
            } else {
                findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
                findViewById(R.id.pbLoading).setVisibility(View.VISIBLE);
            }
        } else {
            setTitle(resourceID);
        }
    }

    /**
     * -1 clears the title. With hide set to true the toolbar's visibility is left as it is;
     * otherwise only the home, more and addons titles hide it.
     */
    public void setToolbarTitle(int resourceID, boolean hide) {
        if (txtToolbarTitle != null) {
            if (resourceID == -1) {
                txtToolbarTitle.setText("");
                setTitle("");
            } else {
                txtToolbarTitle.setText(resourceID);

                setTitle("");

                if (!hide) {
                    if (resourceID == R.string.nav_more
                            || resourceID == R.string.nav_home
                            || resourceID == R.string.addons) {
                        findViewById(R.id.toolbar).setVisibility(View.GONE);
                        findViewById(R.id.pbLoading).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
                        findViewById(R.id.pbLoading).setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            setTitle(resourceID);
        }
    }

    /**
     * Like the resource form, but matched by text against the localized titles, ignoring case.
     * With hide false, title must be non-null because it is compared directly.
     */
    public void setToolbarTitle(String title, boolean hide) {
        if (txtToolbarTitle != null) {
            txtToolbarTitle.setText(title);

            setTitle("");

            if (hide == false) {
                if (title.equalsIgnoreCase(getString(R.string.nav_more))
                        || title.equalsIgnoreCase(getString(R.string.nav_home))
                        || title.equalsIgnoreCase(getString(R.string.addons))) {
                    findViewById(R.id.toolbar).setVisibility(View.GONE);
                    findViewById(R.id.pbLoading).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
                    findViewById(R.id.pbLoading).setVisibility(View.VISIBLE);
                }
            }
        } else {
            setTitle(title);
        }
    }

    /**
     * Sets the text only and leaves the toolbar's visibility untouched.
     */
    public void setActivityToolbarTitle(String title) {
        if (txtToolbarTitle != null) {
            txtToolbarTitle.setText(title);

            setTitle("");
        } else {
            setTitle(title);
        }
    }

    /**
     * The listener is called 300 ms later.
     */
    public void showToolbar(IShowToolbaListener listener) {
        findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoading).setVisibility(View.VISIBLE);

        handler.postDelayed(() -> {
            if (listener != null) {
                listener.onDone();
            }
        }, 300);
    }

    /**
     * Falls back to the window title when the layout has no custom title view.
     */
    public String getToolbarTitle() {
        if (txtToolbarTitle != null) {
            return txtToolbarTitle.getText().toString();
        } else {
            return getTitle().toString();
        }
    }

    /**
     * Main dispatcher from a drawer item to a screen, keyed by the item's native fragment. Items
     * served from the home screen are sent back through goBackHomeAndOpen, most others start their
     * activity with a fixed request code, and the default case routes by URL prefix. The options
     * menu is invalidated afterwards, except in the cases that return early.
     */
    public void openFeature(DrawerMenuItem menuItem, boolean showCloseX, boolean fromDrawer, boolean animate) {
        // A stored drawer item with the same text replaces the argument when its URL matches
        // ignoring case, so the stored configuration wins. A null text skips the lookup.
        DrawerMenuItem storedItem = menuItem.getText() == null ? null : DataAccess.getInstance().getDrawerMenuItem(menuItem.getText());
        menuItem = storedItem != null && storedItem.getUrl().equalsIgnoreCase(menuItem.getUrl()) ? storedItem : menuItem;

        switch (menuItem.getNativeFragment()) {
            case CONTACTUS:
            case MORE:
            case ESHOP:
            case ACCOUNTSUMMARY:
            case MYDEALS:
            case LOGOUT:
            case RECHARGE_SHEET:
            case ADDONSACTIVE:
            case ADDONSAVAILABLE:
            case ADDONSHISTORY:
                // On the main screen itself goBackHomeAndOpen does nothing, so there these cases
                // have no effect in this method.
                goBackHomeAndOpen(menuItem.getUrl());
                break;
            case ESHOP_LISTING: {
                // The query keys cat, brand and search select the listing. Example: a URL with
                // cat=5 and brand=9 opens category 5 filtered to brand 9 with a null search. A
                // brand alone goes through onBrandClicked, and with neither key the "all" category
                // opens.
                if (menuItem.getUrl() == null) {
                    openDeviceCategory(new DeviceCategory("all", "all", ""));
                } else {
                    Uri deviceCategoryUri = Uri.parse(menuItem.getUrl());
                    String brandId = deviceCategoryUri.getQueryParameter("brand");
                    String categoryId = deviceCategoryUri.getQueryParameter("cat");
                    String search = deviceCategoryUri.getQueryParameter("search");

                    if (categoryId != null && brandId != null) {
                        openDeviceCategoryFiltered(search, new DeviceCategory(categoryId, "all", ""), brandId);
                    } else if (categoryId != null) {
                        openDeviceCategory(search, new DeviceCategory(categoryId, "all", ""));
                    } else if (brandId != null) {
                        onBrandClicked(search, brandId);
                    } else {
                        openDeviceCategory(search, new DeviceCategory("all", "all", ""));
                    }
                }

                break;
            }
            case ESHOP_CART: {
                // Opens the cart with an empty DeviceOrder and the session id of the loaded shop
                // homepage data.
                Intent i = new Intent(this, ActivityEoaCart.class);
                i.putExtra("SESSIONID", EoaDataHandler.getInstance().getEoaHomepageData().getSessionId());
                i.putExtra("Ekyc2Data", (Parcelable) null);
                DeviceOrder deviceOrder = new DeviceOrder();
                i.putExtra(DeviceOrder.class.getSimpleName(), deviceOrder);
                startActivityForResult(i, 2127);
            }
            break;
            case ESHOP_DEVICE_CONFIG: {
                // Needs an id query parameter; without a URL or an id nothing opens.
                if (menuItem.getUrl() != null) {
                    String deviceId = Uri.parse(menuItem.getUrl()).getQueryParameter("id");

                    if (deviceId != null) {
                        DeviceOrder deviceOrder = new DeviceOrder();
                        deviceOrder.setDeviceID(deviceId);

                        Intent i = new Intent(this, ActivityEoaDeviceConfig.class);
                        i.putExtra("SESSIONID", EoaDataHandler.getInstance().getEoaHomepageData().getSessionId());
                        i.putExtra("Ekyc2Data", (Parcelable) null);
                        i.putExtra(DeviceOrder.class.getSimpleName(), deviceOrder);
                        startActivityForResult(i, 2128);
                    }
                }
            }
            break;
            case FAQS: {
                Intent intent = new Intent(this, ActivityHelpCenter.class);
                intent.putExtra("TARGET", FragmentHelpCenter.ViewState.FAQ.ordinal());
                openPage(intent, menuItem, 2230);
            }
            break;
            case HELP_AND_SALES: {
                Intent intent = new Intent(this, ActivityHelpCenter.class);
                intent.putExtra("TARGET", FragmentHelpCenter.ViewState.HELP_AND_SALES.ordinal());
                openPage(intent, menuItem, 2230);
            }
            break;
            case HELPCENTER: {
                openPage(menuItem, ActivityHelpCenter.class, 2230);
            }
            break;
            case NOTIFICATIONPREFERENCES: {
                openAppNotificationSettings();
            }
            break;
            case SETTINGS: {
                openPage(menuItem, ActivitySettingsMain.class, 2077);
            }
            break;
            case SETTINGS_FEEDBACK: {
                openPage(menuItem, ActivityExperience.class, 2014);
            }
            break;
            case SETTINGS_EFADA: {
                openPage(menuItem, ActivitySettingsEfada.class, 2069);
            }
            break;
            case RATE_US: {
                openRateUsOnStore();
            }
            break;
            case LINES_RECONNECT: {
                openPage(menuItem, ActivityPpLines.class, 2174);
            }
            break;
            case MY_PLANS: {
                Intent intent = new Intent(this, ActivityMp.class);
                intent.putExtra("TAB", 0);
                openPage(intent, menuItem, 2178);
            }
            break;
            case MY_FAMILY_PLANS: {
                Intent intent = new Intent(this, ActivityMp.class);
                intent.putExtra("TAB", 1);
                openPage(intent, menuItem, 2178);
            }
            break;
            case MY_NTO_WINS: {
                Intent intent = new Intent(this, ActivitySpinRamadanPrizes.class);
                openPage(intent, menuItem, 2162);
            }
            break;
            case INVITEFRIENDS: {
                openPage(menuItem, ActivityInviteFriends.class, 2075);
            }
            break;
            case STS:
                openPage(menuItem, ActivitySTS.class, 2134);
                break;
            case TERMINATED_LINES:
                openPage(menuItem, ActivityTl.class, 2137);
                break;
            case BILLPAYMENT_MYPOSTPAID: {
                // Postpaid users go to their own bill, and everyone else to the all-lines payment.
                if (vivaProfile.getServiceType().equalsIgnoreCase("postpaid")) {
                    openBillPaymentMyPostpaid();
                } else {
                    openBillPaymentAllPostpaid(null);
                }
            }
            break;
            case BILLPAYMENT_ALLPOSTPAID: {
                openBillPaymentAllPostpaid(null);
            }
            break;
            case BILLPAYMENT_AUTOPAY: {
                openPage(menuItem, ActivityAutoPay.class, 2081);
            }
            break;
            case RECHARGE_MYPREPAID: {
                // Postpaid users go to recharge for all lines, and others to their own prepaid
                // recharge.
                if (vivaProfile.getServiceType().equalsIgnoreCase("postpaid")) {
                    openRechargeAllPrepaid(null);
                } else {
                    openRechargeMyPrepaid();
                }
            }
            break;
            case RECHARGE_ALLPREPAID: {
                openRechargeAllPrepaid(null);
            }
            break;
            case RECHARGE_VOUCHER: {
                openRechargeVoucher(null);
            }
            break;
            case BOOKAVISIT: {
                openStoreLocatorPage(menuItem, FragmentStoreLocator.VIEWSTATE.BOOKVISIT);
            }
            break;
            case STORELOCATOR: {
                openStoreLocatorPage(menuItem, FragmentStoreLocator.VIEWSTATE.STORELOCATOR);
            }
            break;
            case OFFERS: {
                openPage(menuItem, ActivityOffers.class, 2135);
            }
            break;
            case DIGITAL_GIFT_CARDS: {
                openPage(menuItem, ActivityDgc.class, 2146);
            }
            break;
            case QUICKPAY: {
                openPage(menuItem, ActivityQuickPay.class, 2142);
            }
            break;
            case MANAGE_PAYMENT_METHODS: {
                openPage(menuItem, ActivityPmManage.class, 2150);
            }
            break;
            case SHAHIDVIP: {
                openShahidVip();
            }
            break;
            case PLAN_UPGRADE: {
                openAccountSummaryNudgePlanUpgrade();
            }
            break;
            case MIGRATION_PREPAID_TO_POSTPAID: {
                openAccountSummaryNudgeMigration();
            }
            break;
            case PLAN_RENEW: {
                openAccountSummaryNudgePlanRenew();
            }
            break;
            case MY_ORDERS: {
                // An order link is rewritten to the order-items form: myorders?orderid=7 becomes
                // orderitems?ordernum=7, which openOrderItems then reads.
                if (menuItem.getUrl().contains("?orderid")) {
                    String ordersItemsUrl = menuItem.getUrl().replace("myorders", "orderitems").replace("orderid", "ordernum");

                    openOrderItems(ordersItemsUrl);
                } else {
                    openPage(menuItem, ActivityOrders.class, 2170);
                }
            }
            break;
            case MY_REQUESTS: {
                Intent intent = new Intent(this, ActivityOrders.class);
                intent.putExtra("TYPE", ActivityOrders.OrdersType.REQUESTS.ordinal());
                openPage(intent, menuItem, 2170);
            }
            break;
            case TRACK_ORDER: {
                // Logged-in users see their order list, and others the track-order lookup.
                if (DataAccess.getInstance().getCurrentProfile().isLoggedIn()) {
                    openPage(menuItem, ActivityOrders.class, 2170);
                } else {
                    openPage(menuItem, ActivityOrdersTrackOrder.class, 2171);
                }
            }
            break;
            case ORDER_ITEMS: {
                openOrderItems(menuItem.getUrl());
            }
            break;
            case ESIMS_MANAGEMENT: {
                Intent intent = new Intent(this, ActivityMySIMS.class);
                // The eSIM and physical SIM cases both open the SIM list on a fixed tab and pass
                // no menu item.
                intent.putExtra(ActivityMySIMS.SimType.class.getSimpleName(), ActivityMySIMS.SimType.ESIM.ordinal());
                openPage(intent, null, 2186);
            }
            break;
            case PHYSICAL_SIMS_MANAGEMENT: {
                Intent intent = new Intent(this, ActivityMySIMS.class);
                intent.putExtra(ActivityMySIMS.SimType.class.getSimpleName(), ActivityMySIMS.SimType.PHYSICAL_SIM.ordinal());
                openPage(intent, null, 2186);
            }
            break;
            case SIMS_MANAGEMENT: {
                openPage(menuItem, ActivityMySIMS.class, 2186);
            }
            break;
            case NUDGES: {
                // msisdn ends up as the URL's msisdn parameter; the username set first is kept
                // only if reading the URL throws.
                String msisdn = null;

                try {
                    msisdn = vivaProfile.getUsername();
                    msisdn = Uri.parse(menuItem.getUrl()).getQueryParameter("msisdn");
                } catch (Exception ex) {
                }

                openNudges(msisdn);
            }
            break;
            case ACTIVATE_SIM: {
                String discount = null;

                try {
                    discount = Uri.parse(menuItem.getUrl()).getQueryParameter("discount");
                } catch (Exception ex) {

                }

                openActivateSimOrder(discount);
            }
            // This case and the three after it return instead of breaking, so
            // invalidateOptionsMenu is not called for them.
            return;

            case SWITCH_TO_ESIM: {
                String msisdn = null;

                try {
                    msisdn = Uri.parse(menuItem.getUrl()).getQueryParameter("msisdn");
                } catch (Exception ex) {
                }

                openSwitchToEsim(msisdn);
            }
            return;

            case CPR_UPDATE: {
                openPage(menuItem, ActivityIdentityVerification.class, 2205);
            }
            return;
            case CLAIM_VOUCHERS: {
                openPage(menuItem, ActivityCv.class, 2222);
            }
            return;
            default: {
                // Routes by URL: http links open in the web view, and parentmenuitem/ links pass
                // the rest of the URL as a title to openActivityLevelX. addonsavailable/ links go
                // to the category page, and anything else goes home with the URL as the native
                // target.
                if (menuItem.getUrl().startsWith("http")) {
                    openWebview(menuItem);
                } else if (menuItem.getUrl().startsWith("parentmenuitem")) {
                    openActivityLevelX(menuItem.getUrl().replace("parentmenuitem/", ""));
                } else if (menuItem.getUrl().startsWith("addonsavailable/")) {
                    openAvailableAddonsOnCategory(menuItem);
                } else {
                    goBackHomeAndOpen(menuItem.getUrl());
                }
            }
            break;
        }

        // Refreshes the options menu after the screen has been started.
        invalidateOptionsMenu();
    }

    /**
     * Every product-listing entry point uses request code 2131. Each passes the shop session id
     * from the loaded homepage data, a null Ekyc2Data and a new DeviceOrder carrying the same
     * session id.
     */
    protected void openDeviceCategory(DeviceCategory deviceCategory) {
        if (deviceCategory == null) {
            return;
        }

        DeviceOrder deviceOrder = new DeviceOrder();
        deviceOrder.setSessionId(EoaDataHandler.getInstance().getEoaHomepageData().getSessionId());

        Intent intent = new Intent(this, ActivityProductListing.class);
        intent.putExtra(DeviceCategory.class.getSimpleName(), deviceCategory);
        intent.putExtra("SESSIONID", EoaDataHandler.getInstance().getEoaHomepageData().getSessionId());
        intent.putExtra("Ekyc2Data", (Parcelable) null);
        intent.putExtra(DeviceOrder.class.getSimpleName(), deviceOrder);

        startActivityForResult(intent, 2131);
    }

    /**
     * Adds a SEARCH extra, which may be null.
     */
    protected void openDeviceCategory(String search, DeviceCategory deviceCategory) {
        if (deviceCategory == null) {
            return;
        }

        DeviceOrder deviceOrder = new DeviceOrder();
        deviceOrder.setSessionId(EoaDataHandler.getInstance().getEoaHomepageData().getSessionId());

        Intent intent = new Intent(this, ActivityProductListing.class);
        intent.putExtra(DeviceCategory.class.getSimpleName(), deviceCategory);
        intent.putExtra("SEARCH", search);
        intent.putExtra("SESSIONID", EoaDataHandler.getInstance().getEoaHomepageData().getSessionId());
        intent.putExtra("Ekyc2Data", (Parcelable) null);
        intent.putExtra(DeviceOrder.class.getSimpleName(), deviceOrder);

        startActivityForResult(intent, 2131);
    }

    /**
     * Adds BRAND_ID to the category listing.
     */
    protected void openDeviceCategoryFiltered(String search, DeviceCategory deviceCategory, String brandID) {
        if (deviceCategory == null) {
            return;
        }

        DeviceOrder deviceOrder = new DeviceOrder();
        deviceOrder.setSessionId(EoaDataHandler.getInstance().getEoaHomepageData().getSessionId());

        Intent intent = new Intent(this, ActivityProductListing.class);
        intent.putExtra(DeviceCategory.class.getSimpleName(), deviceCategory);
        intent.putExtra("BRAND_ID", brandID);
        intent.putExtra("SEARCH", search);
        intent.putExtra("SESSIONID", EoaDataHandler.getInstance().getEoaHomepageData().getSessionId());
        intent.putExtra("Ekyc2Data", (Parcelable) null);
        intent.putExtra(DeviceOrder.class.getSimpleName(), deviceOrder);

        startActivityForResult(intent, 2131);
    }

    /**
     * Brand listing without a category; a null brand opens nothing.
     */
    protected void onBrandClicked(String search, String brandId) {
        if (brandId == null) {
            return;
        }

        DeviceOrder deviceOrder = new DeviceOrder();
        deviceOrder.setSessionId(EoaDataHandler.getInstance().getEoaHomepageData().getSessionId());

        Intent intent = new Intent(this, ActivityProductListing.class);
        intent.putExtra("BRAND_ID", brandId);
        intent.putExtra("SEARCH", search);
        intent.putExtra("SESSIONID", EoaDataHandler.getInstance().getEoaHomepageData().getSessionId());
        intent.putExtra("Ekyc2Data", (Parcelable) null);
        intent.putExtra(DeviceOrder.class.getSimpleName(), deviceOrder);

        startActivityForResult(intent, 2131);
    }

    /**
     * A null discount falls back to a fixed display string.
     */
    protected void openActivateSimOrder(String discount) {
        if (discount == null) {
            discount = "BHD 0.300";
        }
        Intent intent = new Intent(this, ActivityActivateSimTutorial.class);
        intent.putExtra("SAS_DISCOUNT", discount);

        startActivityForResult(intent, 2194);
    }

    /**
     * The line is passed only when it is known; without it ActivityNudges gets no LINE extra.
     */
    protected void openNudges(String line) {
        Intent intent = new Intent(this, ActivityNudges.class);

        if (line != null) {
            intent.putExtra("LINE", line);
        }

        startActivityForResult(intent, 2217);
    }

    /**
     * Without a line number, the physical SIM list opens instead of the eligibility check.
     */
    protected void openSwitchToEsim(String msisdn) {
        if (msisdn == null) {
            Intent intent = new Intent(this, ActivityMySIMS.class);
            intent.putExtra(ActivityMySIMS.SimType.class.getSimpleName(), ActivityMySIMS.SimType.PHYSICAL_SIM.ordinal());
            openPage(intent, null, 2186);
            return;
        }

        Intent intent = new Intent(this, ActivitySesimEligibility.class);
        intent.putExtra("MSISDN", msisdn);
        startActivityForResult(intent, 2204);
    }

    /**
     * Starts the menu level with a shared-element scene transition; the list, the level and the
     * title travel as extras.
     */
    public void openActivityLevelX(String title, ArrayList<DrawerMenuItem> menuItems, int treeLevel) {
        Intent data = new Intent(this, ActivityAccountLevelX.class);
        data.putExtra("MENU_ITEMS", menuItems);
        data.putExtra("TREE_LEVEL", treeLevel);
        data.putExtra("TITLE", title);

        startActivityForResult(data, 2152, ActivityOptions.makeSceneTransitionAnimation(ActionBarActivityBase.this).toBundle());
    }

    /**
     * Both web view forms use request code 2001.
     */
    public void openWebview(DrawerMenuItem menuItem) {
        Intent intent = new Intent(this, ActivitySTCWebView.class);
        intent.putExtra("url", menuItem.getUrl());
        intent.putExtra("title", menuItem.getText());

        startActivityForResult(intent, 2001);
    }

    public void openWebview(String url, String title) {
        Intent intent = new Intent(this, ActivitySTCWebView.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);

        startActivityForResult(intent, 2001);
    }

    /**
     * Links without "?" have their first "&" turned into "?", so nudges&msisdn=1 becomes
     * nudges?msisdn=1 with the base nudges. The base selects the stored menu item, and a copy of
     * it takes the full link. The feature opens only if the copy maps to a native fragment.
     */
    public void openNativeScreen(String link, VivaProfile vivaProfile) {
        if (link.contains("?") == false) {
            link = link.replaceFirst("&", "?");
        }

        String baseLink = link.substring(0, link.contains("?") ? link.indexOf("?") : link.length());
        DrawerMenuItem dmi = getNativeMenuItem(baseLink).copy();
        dmi.setUrl(link, baseLink);

        if (dmi != null && dmi.getNativeFragment() != DrawerMenuItem.NATIVEFRAGMENT.NA) {
            openFeature(dmi, true, false, true);
        }
    }

    /**
     * On any screen but the main one, finishes with NATIVE set to the link. Each parent's
     * onActivityResult passes a RESULT_OK carrying NATIVE further up.
     */
    private void goBackHomeAndOpen(String intentOpen) {
        if (!(this instanceof ActivityMainScreen)) {
            Intent data = new Intent();
            data.putExtra("NATIVE", intentOpen);

            finishWithIntent(data);
        }
    }

    /**
     * The menu item travels as MENUITEM only when it is non-null.
     */
    protected <T> void openPage(DrawerMenuItem menuItem, Class<T> clazz, int requestCode) {
        Intent intent = new Intent(this, clazz);

        if (menuItem != null) {
            intent.putExtra("MENUITEM", menuItem);
        }

        startActivityForResult(intent, requestCode);
    }

    protected void openPage(Intent intent, DrawerMenuItem menuItem, int requestCode) {
        if (menuItem != null) {
            intent.putExtra("MENUITEM", menuItem);
        }

        startActivityForResult(intent, requestCode);
    }

    protected void openRateUsOnStore() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.selnenia.vivabahrain&hl=en")));
    }

    /**
     * TAB carries the ordinal of the store locator view state.
     */
    protected void openStoreLocatorPage(DrawerMenuItem menuItem, FragmentStoreLocator.VIEWSTATE viewstate) {
        Intent intent = new Intent(this, ActivityStoreLocator.class);
        intent.putExtra("TAB", viewstate.ordinal());
        intent.putExtra("MENUITEM", menuItem);

        startActivityForResult(intent, 2076);
    }

    /**
     * Uses the logged-in user's number as the line.
     */
    protected void openShahidVip() {
        Intent intent = new Intent(this, ActivityShahidStatus.class);
        intent.putExtra("LINE", vivaProfile.getUsername());

        startActivityForResult(intent, 2093);
    }

    /**
     * Moves the category from the path into the query. Example: addonsavailable/data?line=1 gives
     * the category data and the link addonsavailable?line=1&category=data with the base
     * addonsavailable. The part after the prefix must contain "?", because the category ends at
     * the first "?".
     */
    public void openAvailableAddonsOnCategory(DrawerMenuItem menuItem) {
        String link = menuItem.getUrl().replace("addonsavailable/", "");
        String category = link.substring(0, link.indexOf("?"));
        link = "addonsavailable" + link.replace(category, "");
        link = link + "&category=" + category;

        String baseLink = link.substring(0, link.contains("?") ? link.indexOf("?") : link.length());
        DrawerMenuItem dmi = getNativeMenuItem(baseLink);
        dmi.setUrl(link, baseLink);

        openFeature(dmi, false, true, true);
    }

    /**
     * MY_ADDONS opens the active list and any other state opens the available one, with ?line=
     * added when a line is given. Both go through openFeature.
     */
    public void openAddonsPage(DrawerMenuItem menuItem, FragmentAddons.ViewState viewState, StcLine selectedLine) {
        String link = "";

        switch (viewState) {
            case MY_ADDONS:
                link = "addonsactive" + (selectedLine != null ? "?line=" + selectedLine.getMsisdnStripped() : "");
                break;
            default:
                link = "addonsavailable" + (selectedLine != null ? "?line=" + selectedLine.getMsisdnStripped() : "");
                break;
        }

        String baseLink = link.substring(0, link.contains("?") ? link.indexOf("?") : link.length());
        DrawerMenuItem dmi = getNativeMenuItem(baseLink);
        dmi.setUrl(link, baseLink);

        openFeature(dmi, false, true, true);
    }

    /**
     * Looks up the stored menu item for the voucher feature, or a built fallback, and passes it
     * with the line, which may be null, under request code 2078.
     */
    public void openRechargeVoucher(StcLine line) {
        final DrawerMenuItem menuItem = getNativeMenuItem("rechargevoucher");

        Intent intent = new Intent(this, ActivityRechargeVoucher.class);
        intent.putExtra("LINE", line);
        intent.putExtra("MENUITEM", menuItem);

        startActivityForResult(intent, 2078);
    }

    /**
     * Every recharge entry uses request code 2079. The variants differ only in the tab and in the
     * payment-app flag extra they set.
     */
    public void openRechargeAllPrepaid(StcLine line) {
        DrawerMenuItem menuItem = getNativeMenuItem("rechargeallprepaid");
        Intent intent = new Intent(this, ActivityRecharge.class);
        intent.putExtra("TAB", FragmentRecharge.ViewState.ALLPREPAID.ordinal());
        intent.putExtra("LINE", line);
        intent.putExtra("MENUITEM", menuItem);

        startActivityForResult(intent, 2079);
    }

    public void openRechargeAllPrepaidWithBenefitPay(StcLine line) {
        DrawerMenuItem menuItem = getNativeMenuItem("rechargeallprepaid");
        Intent intent = new Intent(this, ActivityRecharge.class);
        intent.putExtra("TAB", FragmentRecharge.ViewState.ALLPREPAID.ordinal());
        intent.putExtra("LINE", line);
        intent.putExtra("BENEFIT_PAY", true);
        intent.putExtra("MENUITEM", menuItem);

        startActivityForResult(intent, 2079);
    }

    public void openRechargeAllPrepaidWithBrasaFen(StcLine line) {
        DrawerMenuItem menuItem = getNativeMenuItem("rechargeallprepaid");
        Intent intent = new Intent(this, ActivityRecharge.class);
        intent.putExtra("TAB", FragmentRecharge.ViewState.ALLPREPAID.ordinal());
        intent.putExtra("LINE", line);
        intent.putExtra("STC_PAY", true);
        intent.putExtra("MENUITEM", menuItem);

        startActivityForResult(intent, 2079);
    }

    public void openRechargeMyPrepaid() {
        DrawerMenuItem menuItem = getNativeMenuItem("rechargemyprepaid");
        Intent intent = new Intent(this, ActivityRecharge.class);
        intent.putExtra("TAB", FragmentRecharge.ViewState.MYPREPAID.ordinal());
        intent.putExtra("MENUITEM", menuItem);

        startActivityForResult(intent, 2079);
    }

    public void openRechargeMyPrepaidWithBenefitPay() {
        DrawerMenuItem menuItem = getNativeMenuItem("rechargemyprepaid");
        Intent intent = new Intent(this, ActivityRecharge.class);
        intent.putExtra("TAB", FragmentRecharge.ViewState.MYPREPAID.ordinal());
        intent.putExtra("BENEFIT_PAY", true);
        intent.putExtra("MENUITEM", menuItem);

        startActivityForResult(intent, 2079);
    }

    public void openRechargeMyPrepaidWithBrasaFen() {
        final DrawerMenuItem menuItem = getNativeMenuItem("rechargemyprepaid");
        Intent intent = new Intent(this, ActivityRecharge.class);
        intent.putExtra("TAB", FragmentRecharge.ViewState.MYPREPAID.ordinal());
        intent.putExtra("STC_PAY", true);
        intent.putExtra("MENUITEM", menuItem);

        startActivityForResult(intent, 2079);
    }

    /**
     * Both bill payment entries use request code 2080.
     */
    public void openBillPaymentAllPostpaid(StcLine line) {
        final DrawerMenuItem menuItem = getNativeMenuItem("billpaymentallpostpaid");
        Intent intent = new Intent(this, ActivityBillPayment.class);
        intent.putExtra("TAB", FragmentBillPayment.ViewState.ALLPOSTPAID.ordinal());
        intent.putExtra("LINE", line);
        intent.putExtra("MENUITEM", menuItem);

        startActivityForResult(intent, 2080);
    }

    public void openBillPaymentMyPostpaid() {
        DrawerMenuItem menuItem = getNativeMenuItem("billpaymentmypostpaid");
        Intent intent = new Intent(this, ActivityBillPayment.class);
        intent.putExtra("TAB", FragmentBillPayment.ViewState.MYPOSTPAID.ordinal());
        intent.putExtra("MENUITEM", menuItem);

        startActivityForResult(intent, 2080);
    }

    /**
     * Opens the URL in whichever app handles it, as a new task. Failures, including having no
     * handler, are ignored.
     */
    public void openExternal(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Reads ordernum from the link; a missing parameter passes a null order number.
     */
    private void openOrderItems(String url) {
        Uri orderLink = Uri.parse(url);
        String orderNum = orderLink.getQueryParameter("ordernum");
        Intent intent = new Intent(this, ActivityOrderItems.class);
        intent.putExtra("ORDER_NUMBER", orderNum);
        startActivityForResult(intent, 2172);
        Analytics.with(this).track("ORDERS - Order Items", new Properties().putValue("Label", "Order Items"));
    }

    /**
     * Returns the stored item for the feature URL, or else a new native item titled with the app
     * name whose URL is the feature name. Callers therefore always get a non-null item.
     */
    public DrawerMenuItem getNativeMenuItem(String nativeFeature) {
        DrawerMenuItem menuItem = DataAccess.getInstance().getDrawerMenuItemByUrl(nativeFeature);

        if (menuItem == null) {
            menuItem = new DrawerMenuItem();
            menuItem.setIsNative(1);
            menuItem.setText(getString(R.string.app_name));
            menuItem.setUrl(nativeFeature);
        }

        return menuItem;
    }

    /**
     * Opens the app's store page; failures are ignored.
     */
    public void openAppUpdate() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.selnenia.vivabahrain"));
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public void openAppUpdate(String link) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * CRM_ERROR makes each parent call triggerCRMError in turn, so the whole stack closes.
     */
    public void triggerCRMError() {
        Intent data = new Intent();
        data.putExtra("CRM_ERROR", 1);

        finishWithIntent(data);
    }

    protected void logoutFromCommunicationChat() {
    }

    /**
     * UPDATE_ERROR climbs the stack the same way, through triggerUpdateError.
     */
    public void triggerUpdateError() {
        Intent data = new Intent();
        data.putExtra("UPDATE_ERROR", 1);

        finishWithIntent(data);
    }

    /**
     * Asks home to open auto pay for lineNumber through the NATIVE relay.
     */
    public void openAutoPay(String lineNumber) {
        Intent data = new Intent();
        data.putExtra("NATIVE", "billpaymentautopay");
        data.putExtra("LINE_NUMBER", lineNumber);

        finishWithIntent(data);
    }

    /**
     * Returning true keeps the screen open when the toolbar up arrow is pressed.
     */
    protected boolean onToolbarBackPressed() {
        return false;
    }

    /**
     * An APP_BG_TIME of 0 never times out. Logged-in users are measured against the profile's
     * timeout, in milliseconds, and others against a fixed 10 minutes (600000 ms). Example: a
     * logged-out user backgrounded 11 minutes ago gives 660000 > 600000, so the result is true.
     */
    protected boolean isBackgroundTimedOut() {
        if (vivaProfile.isLoggedIn()) {
            return Environment.APP_BG_TIME != 0 && (new Date().getTime() - Environment.APP_BG_TIME) > vivaProfile.getBackgroundTimeout() ? true : false;
        }

        return Environment.APP_BG_TIME != 0 && (new Date().getTime() - Environment.APP_BG_TIME) > (10 * 60 * 1000) ? true : false;
    }

    /**
     * Clears the background mark first, so the next resume is not judged timed out again. It then
     * sends RESET_APP_STATE up, and each parent answers by resetting as well.
     */
    protected void onResetAppState() {
        Environment.APP_BG_TIME = 0;

        Intent data = new Intent();
        data.putExtra("RESET_APP_STATE", 1);

        finishWithIntent(data);
    }

    /**
     * Profiles whose language is Arabic get the Arabic page; the language is matched ignoring
     * case.
     */
    protected void openTermsAndConditions() {
        String url = vivaProfile.getLocaleLanguage().equalsIgnoreCase("ar") ? "https://www.telco.example/ar/content/terms-and-condition" : "https://www.telco.example/content/terms-and-condition";

        openExternal(url);
    }

    /**
     * The account-summary openers pass a null LINENUMBER and the ACCOUNT_SUMMARY flow. The
     * clicked-nudge versions further down pass the nudge's number with the same request codes.
     */
    protected void openAccountSummaryNudgePlanUpgrade() {
        Intent intent = new Intent(this, ActivityPlanUpgrade.class);
        intent.putExtra("LINENUMBER", (String) null);
        intent.putExtra("FLOW", ActivityPlanBase.Flow.ACCOUNT_SUMMARY.ordinal());
        openPage(intent, null, 2083);
    }

    protected void openAccountSummaryNudgeMigration() {
        Intent intent = new Intent(this, ActivityP2P.class);
        intent.putExtra("LINENUMBER", (String) null);
        intent.putExtra("FLOW", ActivityPlanBase.Flow.ACCOUNT_SUMMARY.ordinal());
        openPage(intent, null, 2197);
    }

    protected void openAccountSummaryNudgePlanRenew() {
        Intent intent = new Intent(this, ActivityPlanRenewal.class);
        intent.putExtra("LINENUMBER", (String) null);
        intent.putExtra("FLOW", ActivityPlanBase.Flow.ACCOUNT_SUMMARY.ordinal());
        openPage(intent, null, 2082);
    }

    /**
     * Builds a map from the XML resource: each <entry key="k">unit</entry> becomes AddonBenefit(k,
     * unit, infinity text). Text counts only inside an entry. An entry without a key empties the
     * whole result, as does any parse exception.
     */
    protected HashMap<String, AddonBenefit> getMapBenefits() {
        HashMap<String, AddonBenefit> mapBenefits = new HashMap<>();

        XmlResourceParser parser = getResources().getXml(R.xml.map_addon_benefits);

        String key = null, unit = null;

        try {
            int eventType = parser.getEventType();


            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("entry")) {
                        key = parser.getAttributeValue(null, "key");

                        if (key == null) {
                            parser.close();

                            return new HashMap<>();
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("entry")) {
                        // Written at the closing tag so that the unit text seen in between is
                        // included; both values are then reset for the next entry.
                        mapBenefits.put(key, new AddonBenefit(key, unit, getString(R.string.generic_infinity)));
                        key = null;
                        unit = null;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (key != null) {
                        unit = parser.getText();
                    }
                }

                eventType = parser.next();
            }

            return mapBenefits;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            parser.close();
        }

        return new HashMap<>();
    }

    /**
     * Tracks the view each time, then shows the code sheet. Its callback opens the tutorial sheet,
     * whose share action writes the bitmap to the cache and shares it, and whose close action
     * reopens this sheet with the same arguments.
     */
    protected void displayEsimQrCodeSheet(String qrCodeContentLink, Bitmap qrCodeBitmap, String screenName, String userType) {
        Analytics.with(this)
                .track("eSIM QR Code Viewed",
                        new Properties()
                                .putValue("user_type", userType)
                                .putValue("sim_type", "eSIM")
                                .putValue("screen_name", screenName));

        new BottomSheetEsimQrCode(this, qrCodeBitmap)
                .display(qrCodeContentLink, bitmap -> {
                    BottomSheetQrCodeTutorial bottomSheetQrCodeTutorial = new BottomSheetQrCodeTutorial(ActionBarActivityBase.this);
                    bottomSheetQrCodeTutorial.display(new BottomSheetQrCodeTutorial.TutorialListener() {
                        @Override
                        public void onShareQrCode() {
                            // The shared file is a content URI from the file provider, so read
                            // permission is granted on the intent.
                            Uri qrUri = convertBitmapToPath(bitmap);

                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, qrUri);

                            shareIntent.setType("image/jpg");

                            startActivity(Intent.createChooser(shareIntent, getString(R.string.generic_share_with)));
                        }

                        @Override
                        public void onClose() {
                            displayEsimQrCodeSheet(qrCodeContentLink, qrCodeBitmap, screenName, userType);
                        }
                    });
                });
    }

    /**
     * Encodes myData as a QR code sized by the esim_qrcode_size dimension, painting set modules
     * black and the rest white into an ARGB_4444 bitmap. Null data or an encoding failure returns
     * null.
     */
    protected Bitmap generateEsimQRCode(String myData) {
        if (myData == null) {
            return null;
        }

        int dimen = (int) getResources().getDimension(R.dimen.esim_qrcode_size);

        try {
            MultiFormatWriter writer = new MultiFormatWriter();
            BitMatrix matrix = writer.encode(myData, BarcodeFormat.QR_CODE, dimen, dimen, null);

            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];

            for (int y = 0; y < height; y++) {
                int offset = y * width;

                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = (matrix.get(x, y)) ? getResources().getColor(R.color.colorblack) : getResources().getColor(R.color.colorwhite);
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_4444);
            bitmap.setPixels(pixels, 0, dimen, 0, 0, width, height);

            return bitmap;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 to qrcode.jpg in the BANNERS folder of the
     * external cache, or of the internal cache when there is no external one, replacing the old
     * file. It returns a content URI for the package's provider authority. Any failure returns
     * null, and the stream is closed either way.
     */
    protected Uri convertBitmapToPath(Bitmap bitmap) {
        Uri uri = null;
        FileOutputStream fos = null;

        try {
            File fCacheLocation = getExternalCacheDir() == null ? getCacheDir() : getExternalCacheDir();

            if (fCacheLocation != null && fCacheLocation.exists()) {
                File fCacheFolder = new File(fCacheLocation.getPath(), DataAccess.CACHETYPE.BANNERS.name());

                if (fCacheFolder == null || !fCacheFolder.isDirectory() || fCacheFolder.isFile()) {
                    fCacheFolder.delete();
                    fCacheFolder.mkdir();
                }

                File fCache = new File(fCacheFolder.getPath(), "qrcode.jpg");

                if (fCache.exists()) {
                    fCache.delete();
                }

                fCache.createNewFile();
                fos = new FileOutputStream(fCache);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                uri = CustomFileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", fCache);
            }
        } catch (Exception ex) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception exx) {
                }
            }
        }

        return uri;
    }

    /**
     * Same procedure with a file name and cache folder chosen by the caller. It saves a PNG and
     * returns a plain file URI instead of a provider URI.
     */
    protected Uri convertBitmapToPath(Bitmap bitmap, String fileName, DataAccess.CACHETYPE cacheType) {
        Uri uri = null;
        FileOutputStream fos = null;

        try {
            File fCacheLocation = getExternalCacheDir() == null ? getCacheDir() : getExternalCacheDir();

            if (fCacheLocation != null && fCacheLocation.exists()) {
                File fCacheFolder = new File(fCacheLocation.getPath(), cacheType.name());

                if (fCacheFolder == null || !fCacheFolder.isDirectory() || fCacheFolder.isFile()) {
                    fCacheFolder.delete();
                    fCacheFolder.mkdir();
                }

                File fCache = new File(fCacheFolder.getPath(), fileName);

                if (fCache.exists()) {
                    fCache.delete();
                }

                fCache.createNewFile();
                fos = new FileOutputStream(fCache);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                uri = Uri.fromFile(fCache);
            }
        } catch (Exception ex) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception exx) {
                }
            }
        }

        return uri;
    }

    /**
     * ACTION_DIAL only fills in the dialer. The number is URI-encoded so that characters such as
     * "+" survive.
     */
    protected void makeCall(String phoneNumber) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + Uri.encode(phoneNumber)));
            startActivity(intent);
        } catch (Exception ex) {
            displayErrorSnackBar(R.string.err_featurenotavailable);
        }
    }

    protected void preLoadMap() {
    }

    /**
     * Tries the web link for a chat with phoneNumber; if nothing can open it, the store page of
     * that app is opened instead.
     */
    protected void openWhatsapp(String phoneNumber) {
        String url = "https://api.whatsapp.com/send?phone=" + phoneNumber;

        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        } catch (Exception ex) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.whatsapp"));
            startActivity(intent);
        }
    }

    /**
     * Styles only the first occurrence of match, and no occurrence returns sp untouched. Spans are
     * added to sp itself, which is also the value returned. The style comes from the asset font's
     * style flags, or is plain bold if loading the asset throws.
     */
    public SpannableString getFormattedSpannableWithBold(SpannableString sp, String match, int colorRes) {
        String text = sp.toString();

        int start = text.indexOf(match);
        int end = text.indexOf(match) + match.length();

        if (start < 0) {
            return sp;
        }

        try {
            Typeface tf = Typeface.createFromAsset(getResources().getAssets(), "fonts/stcforward_bold.ttf");
            sp.setSpan(new StyleSpan(tf.getStyle()), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            sp.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        sp.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, colorRes)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sp;
    }

    /**
     * Same as the bold helper, plus an underline over the same range.
     */
    protected SpannableString getFormattedSpannableWithBoldAndUnderline(SpannableString sp, String match, int colorRes) {
        String text = sp.toString();

        int start = text.indexOf(match);
        int end = text.indexOf(match) + match.length();

        if (start < 0) {
            return sp;
        }

        try {
            Typeface tf = Typeface.createFromAsset(getResources().getAssets(), "fonts/stcforward_bold.ttf");
            sp.setSpan(new StyleSpan(tf.getStyle()), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            sp.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        sp.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, colorRes)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sp;
    }

    /**
     * Adds colour only, to the first occurrence only.
     */
    protected SpannableString getFormattedSpannable(SpannableString sp, String match, int colorRes) {
        String text = sp.toString();

        int start = text.indexOf(match);
        int end = text.indexOf(match) + match.length();

        if (start < 0) {
            return sp;
        }

        sp.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, colorRes)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sp;
    }

    /**
     * Always reports true, whatever installMissing is.
     */
    protected boolean isBrasaFenAppInstalled(boolean installMissing) {
        return true;
    }

    /**
     * Both spellings of each tier map to the same icon; null or unknown names get the empty icon.
     */
    public int getVanityIconSelected(String vanityName) {
        if (vanityName == null) {
            return R.drawable.ic_icon_empty;
        } else {
            switch (vanityName) {
                case "gold plus":
                case "goldplus_numbers":
                    return R.drawable.ic_ekyc2_vanity_gold_plus_white;
                case "platinum":
                case "platinum_numbers":
                    return R.drawable.ic_ekyc2_vanity_platinum_white;
                case "gold":
                case "gold_numbers":
                    return R.drawable.ic_ekyc2_vanity_gold_white;
                case "silver":
                case "silver_numbers":
                    return R.drawable.ic_ekyc2_vanity_silver_white;
                case "bronze":
                case "bronze_numbers":
                    return R.drawable.ic_ekyc2_vanity_bronze_white;
            }
        }

        return R.drawable.ic_icon_empty;
    }

    protected void checkFCMToken() {
    }

    /**
     * Requests the in-app review flow and launches it on success. The review library decides
     * whether anything is shown, and the outcome is not used.
     */
    protected void showRateOnStore() {
        ReviewManager manager = ReviewManagerFactory.create(ActionBarActivityBase.this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task1 -> {
            if (task1.isSuccessful()) {
                ReviewInfo reviewInfo = task1.getResult();
                Task<Void> flow = manager.launchReviewFlow(ActionBarActivityBase.this, reviewInfo);
                flow.addOnCompleteListener(task2 -> {

                });
            }
        });
    }

    /**
     * Null yields the empty icon drawable and an unknown name the pink colour; the known tiers map
     * to their own colours.
     */
    public int getVanityBgSelected(String vanityName) {
        if (vanityName == null) {
            return R.drawable.ic_icon_empty;
        } else {
            switch (vanityName) {
                case "gold plus":
                case "goldplus_numbers":
                    return R.color.vanity_gold_plus;
                case "platinum":
                case "platinum_numbers":
                    return R.color.vanity_platinum;
                case "gold":
                case "gold_numbers":
                    return R.color.vanity_gold;
                case "silver":
                case "silver_numbers":
                    return R.color.vanity_silver;
                case "bronze":
                case "bronze_numbers":
                    return R.color.vanity_bronze;
            }
        }

        return R.color.colorpink;
    }

    /**
     * Normalises both spellings to the short tier name; unknown names and null give an empty
     * string.
     */
    public String getVanityNameSelected(String vanityName) {
        if (vanityName == null) {
            return "";
        } else {
            switch (vanityName) {
                case "gold plus":
                case "goldplus_numbers":
                    return "gold plus";
                case "platinum":
                case "platinum_numbers":
                    return "platinum";
                case "gold":
                case "gold_numbers":
                    return "gold";
                case "silver":
                case "silver_numbers":
                    return "silver";
                case "bronze":
                case "bronze_numbers":
                    return "bronze";
            }
        }

        return "";
    }

    /**
     * Reports the spin on a background thread and handles the answer on the main thread, whether
     * or not the result sheet is already open. On failure the state becomes FAILED and a showing
     * result sheet is swapped for the error sheet; with none showing, a sheet opened later reads
     * FAILED. On success the spin is removed from DataAccess and a showing sheet reveals the win,
     * while a sheet opened later shows the result in full.
     */
    private void notifySpin(String line, EngagementSpin engagementSpin) {
        // Reset before the thread starts, so a result sheet opened in the meantime shows a
        // skeleton.
        spinNotifyApiState = SheetSpinToWin.ApiState.NOT_RETURNED;

        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().notifySpin(engagementSpin.getId(), engagementSpin.getWheelId(), true);

            // Get back to the main thread
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = () -> {
                if (dataResult.failed()) {
                    spinNotifyApiState = SheetSpinToWin.ApiState.FAILED;

                    if (sheetSpinResult != null && sheetSpinResult.isShowing()) {
                        sheetSpinResult.dismiss();
                        sheetSpinResult = null;
                    } else if (sheetSpinResultTelco != null && sheetSpinResultTelco.isShowing()) {
                        sheetSpinResultTelco.dismiss();
                        sheetSpinResultTelco = null;
                    } else if (sheetSpinResultRamadanPrize != null && sheetSpinResultRamadanPrize.isShowing()) {
                        sheetSpinResultRamadanPrize.dismiss();
                        sheetSpinResultRamadanPrize = null;
                    } else {
                        return;
                    }

                    new SheetSpinError(ActionBarActivityBase.this).display();
                } else {
                    spinNotifyApiState = SheetSpinToWin.ApiState.SUCCESS;
                    DataAccess.getInstance().removeEngagementSpin(line, engagementSpin);

                    if (sheetSpinResult != null && sheetSpinResult.isShowing()) {
                        sheetSpinResult.displayWin();
                    } else if (sheetSpinResultRamadanPrize != null && sheetSpinResultRamadanPrize.isShowing()) {
                        sheetSpinResultRamadanPrize.displayWin();
                    } else if (sheetSpinResultTelco != null && sheetSpinResultTelco.isShowing()) {
                        sheetSpinResultTelco.displayWin();
                    }
                }
            };

            mainHandler.post(myRunnable);

        }).start();
    }

    /**
     * Starting the wheel reports the spin. Closing it before spinning only removes the spin
     * locally, without reporting it.
     */
    public void displaySpinToWin(final EngagementSpin engagementSpin, String line) {
        new SheetSpinToWin(this, engagementSpin).display(new SheetSpinToWin.ISpinToWin() {
            @Override
            public void onSpinStarted(EngagementSpin startedSpin) {
                notifySpin(line, startedSpin);
            }

            @Override
            public void onSpinClosedByUser(EngagementSpin engagementSpin) {
                DataAccess.getInstance().removeEngagementSpin(line, engagementSpin);
            }

            @Override
            public void onResult(SpinWedge winningWedge) {
                // All three fields are cleared, so notifySpin can find only the new sheet.
                sheetSpinResult = null;
                sheetSpinResultRamadanPrize = null;
                sheetSpinResultTelco = null;

                // The win type of the spin passed to displaySpinToWin picks the sheet: REWARDS,
                // TELCO, or anything else.
                switch (engagementSpin.getWinType()) {
                    case REWARDS:
                        displaySheetSpinResultRamadanPrize(engagementSpin);
                        break;
                    case TELCO:
                        displaySheetSpinResultTelco(engagementSpin);
                        break;
                    default:
                        displaySheetSpinResult(engagementSpin);
                        break;
                }
            }
        });
    }

    /**
     * NOT_RETURNED shows a skeleton that notifySpin later fills through displayWin, SUCCESS shows
     * the result right away, and FAILED shows the error sheet.
     */
    private void displaySheetSpinResult(EngagementSpin engagementSpin) {
        sheetSpinResult = new SheetSpinResult(this, engagementSpin);

        switch (spinNotifyApiState) {
            case NOT_RETURNED:
                sheetSpinResult.displaySkeleton(nativeLink -> openNativeOrLinkScreen("", null, nativeLink));
                break;
            case SUCCESS:
                sheetSpinResult.display(nativeLink -> openNativeOrLinkScreen("", null, nativeLink));
                break;
            default:
                new SheetSpinError(ActionBarActivityBase.this).display();
                break;
        }
    }

    /**
     * Same three-way choice; the action opens the prizes list with request code 2162.
     */
    private void displaySheetSpinResultRamadanPrize(EngagementSpin engagementSpin) {
        sheetSpinResultRamadanPrize = new SheetSpinResultRamadanPrize(this, engagementSpin);

        switch (spinNotifyApiState) {
            case NOT_RETURNED:
                sheetSpinResultRamadanPrize.displaySkeleton(() -> {
                    startActivityForResult(new Intent(ActionBarActivityBase.this, ActivitySpinRamadanPrizes.class), 2162);
                });
                break;
            case SUCCESS:
                sheetSpinResultRamadanPrize.display(() -> {
                    startActivityForResult(new Intent(ActionBarActivityBase.this, ActivitySpinRamadanPrizes.class), 2162);
                });
                break;
            default:
                new SheetSpinError(ActionBarActivityBase.this).display();
                break;
        }
    }

    /**
     * Same three-way choice, with no follow-up action.
     */
    private void displaySheetSpinResultTelco(EngagementSpin engagementSpin) {
        sheetSpinResultTelco = new SheetSpinResultTelco(this, engagementSpin);

        switch (spinNotifyApiState) {
            case NOT_RETURNED:
                sheetSpinResultTelco.displaySkeleton(() -> {
                });
                break;
            case SUCCESS:
                sheetSpinResultTelco.display(() -> {
                });
                break;
            default:
                new SheetSpinError(ActionBarActivityBase.this).display();
                break;
        }
    }

    /**
     * Passes the popups and spins to the listener. Then, when there are nudges and a layout, it
     * inserts the stacked nudge view at insertIndex.
     */
    protected void checkDigitalEngagement(final String lineNumber, EngagementData.Screen screen, final LinearLayout linearLayout, final int insertIndex, final ControllerDigitalEngagement.IDigitalEngagementListener iDigitalEngagementItem) {
        ControllerDigitalEngagement.getInstance().getDigitalEngagementItems(lineNumber, screen, new ControllerDigitalEngagement.IEngagementNudgesListener() {
            @Override
            public void onNudgesLoading() {
                iDigitalEngagementItem.onDigitalEngagementLoading();
            }

            @Override
            public void onDigitalengagementReady(ArrayList<EngagementNudge> nudges, ArrayList<EngagementPopup> popups, ArrayList<EngagementSpin> spinsList) {
                iDigitalEngagementItem.onDigitalEngagementLoadingComplete(popups, spinsList);

                if (nudges != null && nudges.isEmpty() == false && linearLayout != null) {
                    View v = getMultiNudgesView(nudges, lineNumber);
                    linearLayout.addView(v, insertIndex);
                }
            }
        });
    }

    /**
     * Builds up to three stacked cards, each with an image variant and a no-image variant. An
     * empty list returns null.
     */
    protected View getMultiNudgesView(ArrayList<EngagementNudge> nudges, String lineNumber) {
        if (nudges.isEmpty()) {
            return null;
        }

        View view = getLayoutInflater().inflate(R.layout.view_mn, null);
        View mn1 = view.findViewById(R.id.viewNudge1);
        View mn1NoImage = view.findViewById(R.id.viewNudge1NoImage);
        View mn2 = view.findViewById(R.id.viewNudge2);
        View mn2NoImage = view.findViewById(R.id.viewNudge2NoImage);
        View mn3 = view.findViewById(R.id.viewNudge3);
        View mn3NoImage = view.findViewById(R.id.viewNudge3NoImage);

        mn2.setVisibility(View.GONE);
        mn2NoImage.setVisibility(View.GONE);
        mn3.setVisibility(View.GONE);
        mn3NoImage.setVisibility(View.GONE);
        mn1NoImage.setVisibility(View.GONE);

        // The count badge shows how many nudges lie beyond the front one: 4 nudges give 3.
        String countText = String.format(getString(R.string.mn_count), (nudges.size() - 1));

        mn1.findViewById(R.id.viewCount).setVisibility(nudges.size() > 1 ? View.VISIBLE : View.GONE);
        mn1NoImage.findViewById(R.id.viewCount).setVisibility(nudges.size() > 1 ? View.VISIBLE : View.GONE);

        for (int i = 0; i < Math.min(nudges.size(), 3); i++) {
            EngagementNudge nudge = nudges.get(i);

            if (i == 0) {
                View v = displayNudge(nudge, mn1, mn1NoImage);
                ((TextView) v.findViewById(R.id.viewCount).findViewById(R.id.txtCount)).setText(countText);
            } else if (i == 1) {
                displayNudge(nudge, mn2, mn2NoImage);
            } else if (i == 2) {
                displayNudge(nudge, mn3, mn3NoImage);
            }
        }

        // With one nudge there is no badge and its card opens that nudge directly. With several,
        // the whole stack opens the list screen.
        if (nudges.size() == 1) {
            mn1.findViewById(R.id.viewCount).setVisibility(View.GONE);
            mn1NoImage.findViewById(R.id.viewCount).setVisibility(View.GONE);

            view.findViewById(R.id.viewClickable).setTag(nudges.get(0));
            view.findViewById(R.id.viewClickable).setOnClickListener(clickListenerNudge);

            // Null here means a single nudge gets no scribble animation.
            mn1 = null;
        } else {
            NudgesTag tag = new NudgesTag();
            tag.nudges = nudges;
            tag.lineNumber = lineNumber;

            view.findViewById(R.id.viewClickable).setTag(tag);
            view.findViewById(R.id.viewClickable).setOnClickListener(clickListenerNudges);

            // The front card's animation plays on the variant actually shown, which depends on the
            // first nudge.
            if (!nudges.get(0).hasImage()) {
                mn1 = mn1NoImage;
            }
        }

        if (mn1 != null) {
            ((LottieAnimationView) mn1.findViewById(R.id.scribble)).playAnimation();
        }

        return view;
    }

    /**
     * Checks in a fixed order: prepaid-to-postpaid, renewal, upgrade, then a non-empty native
     * link. A nudge that matches none of these does nothing.
     */
    public void openNudge(Nudge nudge) {
        if (nudge.isPrepaidToPost()) {
            prepaidToPostClicked(nudge.getMsisdn());
        } else if (nudge.isRenewPlan()) {
            renewPlanClicked(nudge.getMsisdn());
        } else if (nudge.isUpgradePlan()) {
            upgradePlanClicked(nudge.getMsisdn());
        } else if (nudge.isNativeLink() && nudge.getNativeLink() != null && nudge.getNativeLink().isEmpty() == false) {
            openNativeOrLinkScreen("", null, nudge.getNativeLink());
        }
    }

    /**
     * The list travels under the key NudgeLIST, built from Nudge's simple name plus LIST.
     */
    public void openNudges(ArrayList<EngagementNudge> nudges, String lineNumber) {
        Intent i = new Intent(this, ActivityNudges.class);
        i.putExtra("LINE", lineNumber);
        i.putExtra(Nudge.class.getSimpleName() + "LIST", nudges);

        startActivityForResult(i, 2217);
    }

    /**
     * An empty native link opens link in the web view. For payment and recharge links, a first
     * data item that is a StcLine other than the logged-in user's opens the all-lines screen for
     * that line. When it is the user's own line, the cases fall through to the default and open
     * the native screen.
     */
    public void openNativeOrLinkScreen(String title, String link, String nativeLink, Object... data) {
        if (nativeLink == null || nativeLink.isEmpty()) {
            openWebview(link, title);
        } else {
            switch (nativeLink) {
                case "billpaymentallpostpaid":
                case "billpaymentmypostpaid":
                    if (data != null && data.length > 0) {
                        if (data[0] instanceof StcLine && ((StcLine) data[0]).getMsisdnStripped().compareToIgnoreCase(DataAccess.getInstance().getCurrentProfile().getUsername()) != 0) {
                            openBillPaymentAllPostpaid((StcLine) data[0]);

                            return;
                        }
                    }

                case "rechargeallprepaid":
                case "rechargemyprepaid":
                    if (data != null && data.length > 0) {
                        if (data[0] instanceof StcLine && ((StcLine) data[0]).getMsisdnStripped().compareToIgnoreCase(DataAccess.getInstance().getCurrentProfile().getUsername()) != 0) {
                            openRechargeAllPrepaid((StcLine) data[0]);

                            return;
                        }
                    }

                default:
                    openNativeScreen(nativeLink, vivaProfile);
            }
        }
    }

    /**
     * Fills one card and returns it: the image variant when the nudge has a non-empty image URL,
     * otherwise the no-image one, with the other variant set INVISIBLE. Two colours give a
     * gradient and one gives a solid tint. color1 must be a colour string that Color.parseColor
     * accepts, or that call throws.
     */
    private View displayNudge(Nudge nudge, View nudgeWithImage, View nudgeWithOutImage) {
        View view = null;

        if (nudge.getImage() != null && nudge.getImage().isEmpty() == false) {
            view = nudgeWithImage;
            nudgeWithImage.setVisibility(View.VISIBLE);
            nudgeWithOutImage.setVisibility(View.INVISIBLE);

            ((TextView) nudgeWithImage.findViewById(R.id.txtTag)).setText(nudge.getMsisdn());
            ((TextView) nudgeWithImage.findViewById(R.id.txtContent)).setText(nudge.getText());

            Picasso
                    .get()
                    .load(nudge.getImage())
                    .into((ImageView) nudgeWithImage.findViewById(R.id.sivNudge));

            if (nudge.getColor2() != null) {
                nudgeWithImage.findViewById(R.id.viewNudgeContent).setBackgroundResource(R.drawable.shape_mn_item_content_gradiant_bg);
                ((GradientDrawable) nudgeWithImage.findViewById(R.id.viewNudgeContent).getBackground()).setColors(new int[]{Color.parseColor(nudge.getColor1()), Color.parseColor(nudge.getColor2())});
            } else {
                nudgeWithImage.findViewById(R.id.viewNudgeContent).setBackgroundResource(R.drawable.shape_mn_item_content_bg);
                nudgeWithImage.findViewById(R.id.viewNudgeContent).getBackground().setColorFilter(Color.parseColor(nudge.getColor1()), PorterDuff.Mode.SRC_ATOP);
            }
        } else {
            view = nudgeWithOutImage;

            nudgeWithOutImage.setVisibility(View.VISIBLE);
            nudgeWithImage.setVisibility(View.INVISIBLE);

            ((TextView) nudgeWithOutImage.findViewById(R.id.txtTag)).setText(nudge.getMsisdn());
            ((TextView) nudgeWithOutImage.findViewById(R.id.txtContent)).setText(nudge.getText());

            if (nudge.getColor2() != null) {
                nudgeWithOutImage.findViewById(R.id.viewNudgeContent).setBackgroundResource(R.drawable.shape_mn_item_no_image_content_gradiant_bg);
                ((GradientDrawable) nudgeWithOutImage.findViewById(R.id.viewNudgeContent).getBackground()).setColors(new int[]{Color.parseColor(nudge.getColor1()), Color.parseColor(nudge.getColor2())});
            } else {
                nudgeWithOutImage.findViewById(R.id.viewNudgeContent).setBackgroundResource(R.drawable.shape_mn_item_no_image_content_bg);
                nudgeWithOutImage.findViewById(R.id.viewNudgeContent).getBackground().setColorFilter(Color.parseColor(nudge.getColor1()), PorterDuff.Mode.SRC_ATOP);
            }
        }

        return view;
    }

    /**
     * Uses the same request codes as the account-summary openers: 2083 for upgrade, 2082 for
     * renewal and 2197 for migration.
     */
    private void upgradePlanClicked(String msisdn) {
        Intent i = new Intent(this, ActivityPlanUpgrade.class);
        i.putExtra("LINENUMBER", msisdn);
        i.putExtra("FLOW", ActivityPlanBase.Flow.ACCOUNT_SUMMARY.ordinal());

        startActivityForResult(i, 2083);
    }

    private void renewPlanClicked(String lineNumber) {
        Intent i = new Intent(this, ActivityPlanRenewal.class);
        i.putExtra("LINENUMBER", lineNumber);
        i.putExtra("FLOW", ActivityPlanBase.Flow.ACCOUNT_SUMMARY.ordinal());

        startActivityForResult(i, 2082);
    }

    private void prepaidToPostClicked(String lineNumber) {
        Intent i = new Intent(ActionBarActivityBase.this, ActivityP2P.class);
        i.putExtra("LINENUMBER", lineNumber);
        i.putExtra("FLOW", ActivityPlanBase.Flow.ACCOUNT_SUMMARY.ordinal());

        startActivityForResult(i, 2197);
    }

    /**
     * Builds a Segment product: the id, sku and price set by the constructor are removed and the
     * analytics keys are added. position is shifted to 1-based, so 0 becomes 1, and is left out
     * for -1. Postpaid contracts are parsed to an int, with 0 when empty. Any exception is traced
     * and returns null.
     */
    protected Properties.Product getEcomSegmentPlanProduct(int position, String simCardType, Ekyc2Plan ekyc2plan) {
        try {
            Properties.Product productPlan = new Properties.Product("", "", 0d);
            productPlan.remove("id");
            productPlan.remove("sku");
            productPlan.remove("price");

            productPlan.putValue("list_id", ekyc2plan.getMetaDataListId());
            productPlan.putValue("category", ekyc2plan.getMetaDataCategoryName());
            if (position != -1) {
                productPlan.putValue("position", position + 1);
            }

            if (ekyc2plan.getPlanManufacturer() != null) {
                productPlan.putValue("brand", ekyc2plan.getPlanManufacturer());
            } else {
                productPlan.putValue("brand", "stc");
            }

            productPlan.putValue("sim_type", simCardType != null ? simCardType : "");

            productPlan.putValue("product_id", ekyc2plan.getProductId());


            productPlan.putValue("product_type", ekyc2plan instanceof SimPostpaidPlan ? "Postpaid Plan" : "Prepaid Plan");
            productPlan.putValue("product_name", ekyc2plan.getName());

            productPlan.putValue("variant", "");

            if (ekyc2plan instanceof SimPostpaidPlan) {
                productPlan.putValue("contract", ((SimPostpaidPlan) ekyc2plan).getContractDuration() != null && ((SimPostpaidPlan) ekyc2plan).getContractDuration().length() != 0 ? Environment.tryParseInt(((SimPostpaidPlan) ekyc2plan).getContractDuration(), 0) : 0);
            } else {
                productPlan.putValue("contract", 0);
            }


            productPlan.putValue("payment_term", "installment");

            productPlan.putValue("price", ekyc2plan.getPrice().doubleValue());
            productPlan.putValue("quantity", 1);
            productPlan.putValue("currency", "BHD");
            return productPlan;
        } catch (Exception e) {
            DataAccess.getInstance().writeTrace(e);
            return null;
        }
    }

    /**
     * The price is the per-SIM amount times the quantity: 1.5 for 2 SIMs gives 3.0, under the name
     * "2 Sharing SIM". The contract is added only for postpaid plans.
     */
    protected Properties.Product getEcomSegmentSharedSimProduct(Ekyc2Plan ekyc2plan, int quantity, BigDecimal simCardTotalPrice) {
        try {
            Properties.Product productPlan = new Properties.Product("", "", 0d);
            productPlan.remove("id");
            productPlan.remove("sku");
            productPlan.remove("price");
            productPlan.putValue("category", "Sim Card");
            productPlan.putValue("brand", "stc");
            productPlan.putValue("product_id", "StandardSIM"); // Doesn't change
            productPlan.putValue("product_name", quantity + " Sharing SIM");
            productPlan.putValue("product_type", "Sharing SIM");
            productPlan.putValue("variant", "");
            productPlan.putValue("plan_id", ekyc2plan.getProductId());
            productPlan.putValue("plan_name", ekyc2plan.getName());
            if (ekyc2plan instanceof SimPostpaidPlan) {
                productPlan.putValue("contract", Environment.tryParseInt(((SimPostpaidPlan) ekyc2plan).getContractDuration(), 0));
            }
            productPlan.putValue("price", simCardTotalPrice.multiply(BigDecimal.valueOf(quantity)).doubleValue());
            productPlan.putValue("quantity", quantity);
            productPlan.putValue("currency", "BHD");
            return productPlan;
        } catch (Exception e) {
            DataAccess.getInstance().writeTrace(e);
            return null;
        }
    }


    /**
     * Device product priced from the router amount, with the contract parsed using a default of 0.
     */
    protected Properties.Product getEcomSegmentHbbDeviceProduct(HBBDevice hbbDevice) {
        try {
            Properties.Product productPlan = new Properties.Product("", "", 0d);
            productPlan.remove("id");
            productPlan.remove("sku");
            productPlan.remove("price");
            productPlan.putValue("list_id", hbbDevice.getMetaDataListId());
            productPlan.putValue("category", hbbDevice.getMetaDataName());
            productPlan.putValue("product_id", hbbDevice.getDevice().getProductId());
            productPlan.putValue("product_type", "Device");
            productPlan.putValue("product_name", hbbDevice.getDevice().getName());
            productPlan.putValue("brand", hbbDevice.getDevice().getManufacturer());
            productPlan.putValue("variant","");
            productPlan.putValue("contract", Environment.tryParseInt(hbbDevice.getContractDuration(), 0));
            productPlan.putValue("payment_term", "installment");
            productPlan.putValue("price", hbbDevice.getRouterDiAmount().doubleValue());
            productPlan.putValue("quantity", 1);
            productPlan.putValue("currency", "BHD");
            return productPlan;
        } catch (Exception e) {
            DataAccess.getInstance().writeTrace(e);
            return null;
        }
    }

    /**
     * Receives the URL of a tapped link from setTextViewHTML.
     */
    public interface IURLLink {
        void onLinkClicked(String url);
    }

    public interface ISTCDialog {
        void onPositive();

        void onNegative();
    }

    public interface ISTCDialogCancellable {
        void onPositive();

        void onNegative();

        void onCancelled();
    }

    /**
     * Carries a result of any type; fetchSecurityPrompts passes a SecurityPrompts.
     */
    public interface IMethodReturn {
        void onReturned(Object object);
    }

    public interface IFade {
        void onFadeEnded();
    }

    public interface IRunAfterSleep {
        void onWake();
    }

    public interface IGenericDialog {
        void onActionOne(DataResult dataResult);

        DataResult onActionOneAsync();

        void onActionTwo();

        void onCancel();
    }

    public interface IShowToolbaListener {
        void onDone();
    }

    public interface ISwipeProgressListener {
        void onProgress();
    }

    public interface IAuthLogout {
        void onLoggedOut();
    }

    public interface INotificationsStatusRetrieved {
        void onResult(int status);
    }

    /**
     * Follow-up states held in notificationsStatus; openOSNotificationsSettings shows which codes
     * arm each one.
     */
    public enum NOTIFICATIONS_STATUS {
        NA,
        OS_CHANNEL_DISABLED,
        APP_DISABLED,
        OS_CHANNEL_APP_DISABLED;
    }

    /**
     * View tag for a stacked nudge card, read by clickListenerNudges.
     */
    public static class NudgesTag {
        public ArrayList<EngagementNudge> nudges;
        public String lineNumber;
    }
}
