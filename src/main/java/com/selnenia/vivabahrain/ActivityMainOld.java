/*
 * Signed-in main screen: a navigation drawer built from server-supplied menu items, a five-tab
 * bottom bar, and one fragment container where native feature screens and web view pages open.
 * Drawer taps, tab taps, deep links and push notification actions all end in openFeature, which
 * dispatches on the item's native fragment type to one of the naviguateTo… methods. Those methods
 * keep fragmentInfoDefault (the home entry) and stackFragmentInfos (screens added above it) in
 * step with the fragment manager back stack, and goBack pops back to the home transaction. Menu
 * refresh, sign-out and language switching do their network work on new threads and post results
 * back through handler. The drawer flips between two list views inside a ViewFlipper, with
 * stackMenuHistory recording the parent menus for going back.
 */
package com.selnenia.vivabahrain;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.internal.view.SupportMenuItem;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.ActionBarWebViewLoginActivityBaseOLD;
import com.selnenia.vivabahrain.data.Cache;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.DrawerMenuItem;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.FragmentInfo;
import com.selnenia.vivabahrain.data.NavTab;
import com.selnenia.vivabahrain.data.NotificationPreference;
import com.selnenia.vivabahrain.data.PushNotificationAction;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.data.adapters.AdapterMenuItems;
import com.selnenia.vivabahrain.data.providers.ImageCacheProvider;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.selnenia.vivabahrain.feature.guest.ActivityGuestMain;
import com.selnenia.vivabahrain.fragments.FragmentContactUs;
import com.selnenia.vivabahrain.fragments.FragmentFaqs;
import com.selnenia.vivabahrain.fragments.FragmentInviteFriends;
import com.selnenia.vivabahrain.fragments.FragmentMore;
import com.selnenia.vivabahrain.fragments.FragmentSTCWebView;
import com.selnenia.vivabahrain.fragments.FragmentStoreLocator;
import com.selnenia.vivabahrain.fragments.FragmentVivaSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.Stack;

/**
 * Lifecycle work runs through the base class hooks onPreCreate, onCreate(), onRestoreState and
 * onSaveState rather than the framework overloads; onPreCreate runs first and its return value
 * decides whether this activity stays.
 */
public class ActivityMainOld extends ActionBarWebViewLoginActivityBaseOLD
{
    /**
     * Passed to setTransition whenever a caller asks for animation; 0 is the value of
     * FragmentTransaction.TRANSIT_NONE, so the animate flags threaded through the navigation
     * methods select no transition animation.
     */
    private final int FRAGMENT_TRANSITION = 0;

    private DrawerLayout drawer;
    /**
     * Created only when the layout has a drawer_layout; every use in enableViews is guarded by the
     * same drawer != null check.
     */
    private ActionBarDrawerToggle toggle = null;
    /**
     * lst1 and lst2 are the two children of vfMenu; drilling into or out of a sub-menu loads the
     * target menu into whichever list is hidden and then flips to it.
     */
    private ListView lst1 = null;
    private ListView lst2 = null;
    /**
     * Shows the name of the sub-menu being browsed; it is faded in when leaving the root menu and
     * faded out on return to the root.
     */
    private TextView txtCurrentMenuCategory = null;
    private ImageView ivLogo = null;
    private ViewFlipper vfMenu = null;
    /**
     * Overlay made visible while an added web view is swapped for a new one, then hidden 500 ms
     * later.
     */
    private View llShade = null;

    /**
     * Parent menus of the sub-menu currently shown in the drawer; size 0 means the root menu is
     * showing, and onDrawerClosed empties it so the drawer reopens at the root.
     */
    private final Stack<DrawerMenuItem> stackMenuHistory = new Stack<>();
    /**
     * Entries for screens added on top of the home screen, the top being the active one; the home
     * entry itself is kept in fragmentInfoDefault, not here.
     */
    private final Stack<FragmentInfo> stackFragmentInfos = new Stack<>();
    /**
     * Home entry whose transaction ID goBack pops back to; while it is null goBack finishes the
     * activity instead.
     */
    private FragmentInfo fragmentInfoDefault = null;

    /**
     * Set by setLanguageChanged and restored from saved state; while true, onCreate ignores the
     * launch intent's title and push action, displayDrawerMenuItems restores the title from the
     * stack instead of selecting tab 0, and goBack skips its refresh once and clears it.
     */
    private boolean languageChanged = false;

    /**
     * Drawer header and footer views, looked up lazily the first time displayDrawerMenuItems runs
     * with a drawer present.
     */
    private View rlFooter = null;
    private View rlLanguage = null;
    private View rlSettings = null;
    private View rlLogout = null;
    private TextView txtWelcome = null;
    private TextView txtCustomerName = null;
    private ImageView ivEditProfile = null;
    private ImageView ivSettings = null;
    private ImageView ivLogout = null;
    private ImageView ivLanguage = null;

    /**
     * Tab containers; their tags hold the NavTab that clickListenerTab reads, and index 0 to 4
     * maps to One to Five in the lookup helpers below.
     */
    private View llTabOne = null;
    private View llTabTwo = null;
    private View llTabThree = null;
    private View llTabFour = null;
    private View llTabFive = null;

    /**
     * Tab icons, index 0 to 4, returned by getTabImageView.
     */
    private ImageView ivOne = null;
    private ImageView ivTwo = null;
    private ImageView ivThree = null;
    private ImageView ivFour = null;
    private ImageView ivFive = null;

    /**
     * Tab labels, index 0 to 4, returned by getTabTextView.
     */
    private TextView txtOne = null;
    private TextView txtTwo = null;
    private TextView txtThree = null;
    private TextView txtFour = null;
    private TextView txtFive = null;

    /**
     * Set by setRoamingDetected when naviguateToWebView finds a roaming network or the roaming
     * mode is toggled, and cleared only by onRoamingOut; onRoamingOn and onRoamingOut use it to
     * react once per change.
     */
    private boolean roamingState = false;
    /**
     * True while the toolbar shows the back arrow instead of the drawer icon; enableViews starts
     * an animation only when the requested state differs from this flag.
     */
    private boolean isBackInPlaceOfBurger = false;

    /**
     * Receives the login outcome callbacks below whenever it is non-null.
     */
    private ActionBarWebViewLoginActivityBaseOLD.IAuthLogin listenerAuthLogin = null;

    /**
     * Set when a settings or invite-friends screen returns with LOGOUT=1; onResume clears it and
     * signs out.
     */
    private boolean logoutOnResume = false;

    private final static int REQUESTCODE_SETTINGS = 2023;
    private final static int REQUESTCODE_INVITEFRIEND = 2027;

    public ActivityMainOld()
    {
    }

    /**
     * Results from the two screens opened with these request codes are handled identically; any
     * other code goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case REQUESTCODE_SETTINGS:
            {
                if(resultCode == RESULT_OK)
                {
                    if(data != null)
                    {
                        if (data.hasExtra("LOGOUT"))
                        {
                            // getIntExtra defaults to 0, so an absent or different value leaves
                            // the flag untouched; the sign-out itself waits for onResume, which
                            // the framework calls after onActivityResult when the activity returns
                            // to the foreground.
                            if (data.getIntExtra("LOGOUT", 0) == 1)
                                logoutOnResume = true;
                        }
                    }
                }

                break;
            }
            case REQUESTCODE_INVITEFRIEND:
            {
                if(resultCode == RESULT_OK)
                {
                    if(data != null)
                    {
                        if (data.hasExtra("LOGOUT"))
                        {
                            if (data.getIntExtra("LOGOUT", 0) == 1)
                                logoutOnResume = true;
                        }
                    }
                }

                break;
            }
            default:
            {
                // Request codes not matched above, such as the 2001 used by
                // displayRestrictedDialog, are left to the base class.
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    @Override
    protected int getContentView()
    {
        // Create and destroy a WebView instance before the layout is inflated
        final WebView wv = new WebView(this);
        wv.destroy();

        return R.layout.activity_main;
    }

    /**
     * Decides whether this activity stays, returning false when closeActivity is set: logged-out
     * users are sent to the guest screen (with a deep link) or just dropped, and logged-in users
     * have any deep link scheduled for navigation.
     */
    @Override
    protected boolean onPreCreate()
    {
        final VivaProfile currentProfile = DataAccess.getInstance().getCurrentProfile();
        boolean closeActivity = false;
        Uri uri = null;

        // Only data URIs whose scheme starts with "http" (covering https) or the app's own custom
        // scheme prefix count as deep links; any other intent falls to the branch below.
        if (getIntent() != null && getIntent().getData() != null && (getIntent().getData().getScheme().startsWith("http") || getIntent().getData().getScheme().startsWith("stcbh")))
        {
            uri = getIntent().getData();

            // A logged-out user following a link is handed to the guest activity and this activity
            // is marked to close, so no main-screen setup happens.
            if (!currentProfile.isLoggedIn())
            {
                processLoggedOutDeepLink(uri);
                closeActivity = true;
            }
            else
            {
                processDeepLink(uri, currentProfile);
            }
        }
        else
        {
            // Without a link, a logged-out user has nothing to see here and the activity closes.
            if (!currentProfile.isLoggedIn())
            {
                closeActivity = true;
            }
            else
            {
                // A link stored earlier under the FBDEFFEREDAPPLINK preference is processed like
                // an incoming deep link once the user is logged in.
                final String url = (String) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.FBDEFFEREDAPPLINK);
                if (url != null)
                {
                    try
                    {
                        final Uri u = Uri.parse(url);
                        processDeepLink(u, currentProfile);
                    }
                    catch(Exception exc)
                    {
                    }
                    finally
                    {
                        // The stored link is cleared in finally, so it is consumed on this launch
                        // even when parsing or processing throws, and a bad value is not retried
                        // on every start.
                        DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.FBDEFFEREDAPPLINK, null);
                    }
                }
            }
        }

        return !closeActivity;
    }

    /**
     * Builds the screen in a fixed order: notification channel, toolbar, bottom tabs, drawer
     * toggle, drawer menu (from cache or server), then either a delayed push action or the roaming
     * onboarding check.
     */
    @Override
    protected void onCreate()
    {
        final VivaProfile currentProfile = DataAccess.getInstance().getCurrentProfile();
        final PushNotificationAction action;

        checkGooglePlayServices();

        createNotificationChannel();

        // Looked up here because naviguateToWebView shows it while replacing an added web view.
        llShade = findViewById(R.id.llShade);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Clear the title so that the toolbar doesn't show the default app name
        setTitle("");

        // Must run before setupNavigationBar below, which sets tags and listeners on the views
        // this lookup assigns.
        loadNavigationBar();

        // Tabs are rebuilt on every creation, so clearing first keeps the profile from collecting
        // duplicates across recreations.
        vivaProfile.clearNavigationTabs();

        // The NavTab index is what getTabImageView and getTabTextView switch on, so the five tabs
        // here must keep indices 0 to 4 in this order.
        vivaProfile.addNavigationTab(new NavTab(0, vivaProfile.getHomeMenuItem()));
        vivaProfile.addNavigationTab(new NavTab(1));
        vivaProfile.addNavigationTab(new NavTab(2, vivaProfile.getNotificationsMenuItem()));
        // The fourth tab's menu item is looked up by the drawer item text "Help Center" instead of
        // a dedicated getter.
        vivaProfile.addNavigationTab(new NavTab(3, vivaProfile.getDrawerMenuItem("Help Center")));
        vivaProfile.addNavigationTab(new NavTab(4, vivaProfile.getMoreMenuItem()));

        // setupNavigationBar reads tabs 0 to 4 by position, so the profile must hold at least the
        // five tabs added above.
        setupNavigationBar(vivaProfile.getNavigationTabs(), vivaProfile.getLocaleLanguage());

        // Extras are ignored after a language-change restart, so a push action from the original
        // launch intent is not processed a second time.
        if (getIntent() != null && getIntent().getExtras() != null && !languageChanged)
        {
            final Bundle extra = getIntent().getExtras();
            setToolbarTitle(getIntent().getExtras().getString("title"));
            // Read now but processed only after the drawer and menu are ready, near the end of
            // this method.
            action = extra.getParcelable("PushNotificationAction");
        }
        else
        {
            action = null;
        }

        drawer = findViewById(R.id.drawer_layout);
        // The anonymous toggle subclass forwards the close event to onDrawerClosed so the drawer's
        // sub-menu navigation resets every time it closes.
        if (drawer != null)
            toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
            {
                @Override
                public void onDrawerClosed( View drawerView )
                {
                    super.onDrawerClosed( drawerView );

                    ActivityMainOld.this.onDrawerClosed();
                }

                @Override
                public void onDrawerOpened(View drawerView)
                {
                    super.onDrawerOpened(drawerView);
                }
            };

        // With the drawer indicator disabled, ActionBarDrawerToggle no longer toggles the drawer
        // itself and calls the toolbar navigation click listener instead, so the listener set
        // below is what opens and closes the drawer with the ic_drawer icon.
        if (drawer != null)
        {
            drawer.addDrawerListener(toggle);
            toggle.syncState();

            toggle.setDrawerIndicatorEnabled(false);

            Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_drawer, getTheme());
            toggle.setHomeAsUpIndicator(d);

            toggle.setToolbarNavigationClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (drawer != null)
                    {
                        if (drawer.isDrawerVisible(GravityCompat.START))
                            drawer.closeDrawer(GravityCompat.START);
                        else
                            drawer.openDrawer(GravityCompat.START);
                    }
                }
            });
        }

        // A forced reload only applies when the password is saved: the cached menu is invalidated,
        // the in-memory items are cleared, and the emptied profile is saved so the server is
        // queried below.
        if (vivaProfile.doForeceReloadDrawerMenu() && vivaProfile.isPasswordSaved())
        {
            DataAccess.getInstance().invalidateDrawerMenuItems();

            vivaProfile.clearDrawerMenuItems();

            // Resave viva profile
            DataAccess.getInstance().saveProfile(vivaProfile);
        }

        // A cache that claims to be usable but yields no drawer items is downgraded to INVALID,
        // which makes refreshMenuNative show the blocking dialog and rebuild the drawer on
        // success. displayDrawerMenuItems is skipped when the state is already INVALID because of
        // short-circuit evaluation, and when it does run it also selects tab 0, which opens the
        // home feature.
        Cache.CACHESTATE cacheState = DataAccess.getInstance().getDrawerMenuIemsCacheState();
        if (cacheState != Cache.CACHESTATE.INVALID && !displayDrawerMenuItems())
        {
            DataAccess.getInstance().invalidateDrawerMenuItems();

            cacheState = Cache.CACHESTATE.INVALID;
        }

        final VivaProfile vivaProfiletemp = DataAccess.getInstance().getCurrentProfile();
        // The server is queried for any cache state other than VALID when the profile holds no
        // items; otherwise the menu on screen is kept and the onboarding check runs if the launch
        // intent asked for it.
        if (cacheState != Cache.CACHESTATE.VALID && vivaProfiletemp.getDrawerMenuItems().size() == 0)
            refreshMenuNative(cacheState, null);
        else if (getIntent() != null && getIntent().getBooleanExtra("onboardingapp", false))
            checkAppOnBoarding();

        preLoadMap();

        // The push action runs on handler one second later, after onCreate and the home navigation
        // queued above have finished; the ID, campaign and product extras are read now and
        // captured by the runnable.
        if (action != null && !languageChanged)
        {
            final Bundle extra = getIntent().getExtras();

            final String pushID = extra.getString("pushid");
            final String pushCampaignMemberID = extra.getString("pushcampaignmemberid");
            final String pushProduct = extra.getString("pushproduct");

            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    processPushNotification(pushID, pushCampaignMemberID, pushProduct, action);
                }
            }, 1000);
        }
        else
        {
            // The roaming onboarding screens are considered only when no push action is being
            // handled.
            if (currentProfile.isLoggedIn())
            {
                if (Environment.isRoamingState(this) && DataAccess.getInstance().doDisplayOnBoardingRoaming())
                    openRoamingOnBoardingScreens();
            }
        }
    }

    /**
     * Handles intents delivered to the already-running activity: deep links first, then push
     * actions, then the unread-notifications flag; login state is not rechecked here.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        if (intent != null && intent.getData() != null && (intent.getData().getScheme().startsWith("http") || intent.getData().getScheme().startsWith("stcbh")))
        {
            final VivaProfile currentProfile = DataAccess.getInstance().getCurrentProfile();

            processDeepLink(intent.getData(), currentProfile);
            // getIntent() returns null after this, and the null checks on getIntent() elsewhere
            // keep the consumed link from being processed again.
            setIntent(null);

            return;
        }

        // A push action is processed at once here, without the one-second delay used at creation.
        if (intent != null && intent.getExtras() != null)
        {
            final Bundle extra = intent.getExtras();
            final PushNotificationAction action = extra.getParcelable("PushNotificationAction");
            if (action != null)
            {
                final String pushID = extra.getString("pushid");
                final String pushCampaignMemberID = extra.getString("pushcampaignmemberid");
                final String pushProduct = extra.getString("pushproduct");

                processPushNotification(pushID, pushCampaignMemberID, pushProduct, action);
            }
            else if (extra.getBoolean("unreadnotifications", false))
            {
                // An intent carrying unreadnotifications=true only marks the profile and rebuilds
                // the options menu.
                DataAccess.getInstance().getCurrentProfile().setUnreadNotifications(true);

                invalidateOptionsMenu();
            }
        }
    }

    @Override
    protected void onPause()
    {
        // Pairs with registerReceiver in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two calls must stay balanced.
        unregisterReceiver(onComplete);

        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Reattaches the web view auth listener, registers the download receiver, performs a deferred
     * sign-out and checks push settings; super.onResume is called last.
     */
    @Override
    protected void onResume()
    {
        // When the inherited created flag is false and a sign-out is pending, the drawer menu is
        // refreshed if its cache is not VALID before the sign-out further down.
        if (!created && logoutOnResume)
        {
            checkGooglePlayServices();

            Cache.CACHESTATE cacheState = DataAccess.getInstance().getDrawerMenuIemsCacheState();
            if (cacheState != Cache.CACHESTATE.VALID)
                refreshMenuNative(cacheState, null);
        }

        // The web view fragment tagged "add" (a page opened over home) is preferred over the one
        // tagged "home"; the listener is reattached so login callbacks reach this activity
        // instance.
        final FragmentInfo fragInfo = getActiveFragmentInfo();
        if (fragInfo != null && fragInfo.getMenuItem() != null && fragInfo.getMenuItem().getNativeFragment() == DrawerMenuItem.NATIVEFRAGMENT.WEBVIEW)
        {
            FragmentSTCWebView fragmentWebView = (FragmentSTCWebView) getSupportFragmentManager().findFragmentByTag(FragmentSTCWebView.class.getSimpleName() + "add");
            if (fragmentWebView == null)
                fragmentWebView = (FragmentSTCWebView) getSupportFragmentManager().findFragmentByTag(FragmentSTCWebView.class.getSimpleName() + "home");

            if (fragmentWebView != null)
            {
                // Re-attach the auth listener to this activity
                fragmentWebView.setAuthListener(webViewAuthListener);

                // A page is refreshed only on the resume paths where created is false.
                if (!created)
                    fragmentWebView.refreshIfNeeded(false);
            }
        }

        checkFCMToken();

        // Turn on the notification indicator when the unread count was never fetched
        if (Environment.lastUnreadNotificationsCountFetchDate == -1)
        {
            DataAccess.getInstance().getCurrentProfile().setUnreadNotifications(true);
            invalidateOptionsMenu();
        }

        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // Registered on each resume and unregistered in onPause, so download-complete broadcasts
        // are received only while this screen is in the foreground.
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // The flag is cleared before signOut so the sign-out starts once.
        if (logoutOnResume)
        {
            logoutOnResume = false;
            signOut();
        }

        // The notification-permission prompt check runs only on resumes where created is true.
        if (created)
            checkPushSettingsState();

        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    /**
     * Only the top stack entry is restored because onSaveState saves no more than that one; deeper
     * entries are lost across recreation.
     */
    @Override
    protected void onRestoreState(Bundle savedInstanceState)
    {
        languageChanged = savedInstanceState.getBoolean("languageChanged");
        fragmentInfoDefault = savedInstanceState.getParcelable("fragmentinfodefault");
        // A null here means no added screen was on top when state was saved, leaving the stack
        // empty.
        final Parcelable p = savedInstanceState.getParcelable("fragmentinfo");
        if (p != null)
            stackFragmentInfos.push((FragmentInfo) p);
    }

    /**
     * Saves the language flag, the home entry and the top stack entry, refreshing their menu items
     * so restored titles and URLs come from the current profile's menu.
     */
    @Override
    protected void onSaveState(Bundle outState)
    {
        final VivaProfile currentProfile = DataAccess.getInstance().getCurrentProfile();

        outState.putBoolean("languageChanged", languageChanged);
        // The home entry takes the current home menu item and its text, so after a language
        // restart the title is in the new language.
        if (fragmentInfoDefault != null && currentProfile.getHomeMenuItem() != null)
        {
            fragmentInfoDefault.setMenuItem(currentProfile.getHomeMenuItem());
            fragmentInfoDefault.setSubFragment(currentProfile.getHomeMenuItem().getText());
        }

        outState.putParcelable("fragmentinfodefault", fragmentInfoDefault);
        // Only the top of the stack is saved, and only when it has a menu item.
        if (stackFragmentInfos.size() > 0)
        {
            final FragmentInfo fi = stackFragmentInfos.peek();
            if (fi.getMenuItem() != null)
            {
                // The entry's menu item is replaced by the current drawer item with the same URL
                // before saving.
                fi.setMenuItem(DataAccess.getInstance().getDrawerMenuItemByUrl(fi.getMenuItem().getUrl()));
                outState.putParcelable("fragmentinfo", fi);
            }
        }
    }

    /**
     * Closes an open drawer first; otherwise lets a home web view go back in its own history
     * before leaving the screen via goBack.
     */
    @Override
    public void onBackPressed()
    {
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null)
        {
            if (drawer.isDrawerOpen(GravityCompat.START))
                drawer.closeDrawer(GravityCompat.START);
            else
            {
                // The web history check applies only when no screen sits above home, because then
                // the active entry is the home entry.
                if (stackFragmentInfos.size() == 0)
                {
                    final FragmentInfo fragInfo = getActiveFragmentInfo();
                    if (fragInfo != null && fragInfo.getMenuItem() != null && fragInfo.getMenuItem().getNativeFragment() == DrawerMenuItem.NATIVEFRAGMENT.WEBVIEW)
                    {
                        FragmentSTCWebView fragmentWebView;
                        // Default entries are found under the "home" tag and added ones under
                        // "add", matching the tags used when they were committed.
                        if (fragInfo.isDefault())
                            fragmentWebView = (FragmentSTCWebView) getSupportFragmentManager().findFragmentByTag(FragmentSTCWebView.class.getSimpleName() + "home");
                        else
                            fragmentWebView = (FragmentSTCWebView) getSupportFragmentManager().findFragmentByTag(FragmentSTCWebView.class.getSimpleName() + "add");

                        if (fragmentWebView  != null)
                        {
                            // Re-attach the auth listener to this activity
                            fragmentWebView.setAuthListener(webViewAuthListener);

                            // A page that could go back in its own history consumes the press.
                            if(fragmentWebView.tryGoBackInFragment())
                                return;

                            // Clearing the home entry makes the goBack below call finish(); for
                            // example, on the home page with no web history, back closes the
                            // activity.
                            fragmentInfoDefault = null;
                        }
                        else
                            fragmentInfoDefault = null;
                    }
                    else
                        fragmentInfoDefault = null;
                }

                // With screens above home, this pops back to the home transaction; with
                // fragmentInfoDefault cleared above, it finishes the activity.
                goBack();
            }
        }
    }

    /**
     * The FAQ screen gets a menu with a search item wired to the FAQ fragment's search view; every
     * other screen gets the main menu, and both notification items are hidden in either case.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        DataAccess dataAccess = DataAccess.getInstance();
        VivaProfile profile = dataAccess.getCurrentProfile();

        FragmentInfo fragmentInfo = getActiveFragmentInfo();
        // invalidateOptionsMenu is called after each navigation, so the menu follows whichever
        // screen is now active.
        if (fragmentInfo != null && fragmentInfo.getMenuItem() != null && fragmentInfo.getMenuItem().getNativeFragment() == DrawerMenuItem.NATIVEFRAGMENT.FAQS)
        {
            getMenuInflater().inflate(R.menu.mnu_faqs, menu);

            menu.findItem(R.id.notifications).setVisible(false);
            menu.findItem(R.id.notificationsunread).setVisible(false);

            FragmentFaqs fragmentFaqs = (FragmentFaqs) getSupportFragmentManager().findFragmentByTag(FragmentFaqs.class.getSimpleName());
            if (fragmentFaqs != null)
                fragmentFaqs.setupSearchView((SupportMenuItem) menu.findItem(R.id.search));
        }
        else
        {
            getMenuInflater().inflate(R.menu.mnu_main, menu);

            // The notification icons are hidden on every screen.
            menu.findItem(R.id.notifications).setVisible(false);
            menu.findItem(R.id.notificationsunread).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Both notification items open the notifications menu item as an added screen with a reload
     * requested and log the inbox click; other items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();

        switch (id)
        {
            case R.id.notifications:
            {
                final VivaProfile currentProfile = DataAccess.getInstance().getCurrentProfile();
                if (currentProfile.getNotificationsMenuItem() != null)
                {
                    openFeature(currentProfile.getNotificationsMenuItem(), true, false, false, true);

                    logFirebaseInboxClickEvent();
                }

                return true;
            }
            case R.id.notificationsunread:
            {
                // Setting 0 moves the counter off the -1 value that onResume treats as never
                // fetched, so the unread indicator is not forced back on.
                Environment.lastUnreadNotificationsCountFetchDate = 0;

                final VivaProfile currentProfile = DataAccess.getInstance().getCurrentProfile();

                // The unread flag is cleared and the menu rebuilt before the notifications screen
                // opens.
                currentProfile.setUnreadNotifications(false);

                invalidateOptionsMenu();

                if (currentProfile.getNotificationsMenuItem() != null)
                {
                    openFeature(currentProfile.getNotificationsMenuItem(), true, false, false, true);

                    logFirebaseInboxClickEvent();
                }

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishes a login started from this activity: notifies any listener, dismisses the blocking
     * dialog, saves the profile, and rebuilds the root drawer list when menu items are available.
     */
    @Override
    protected void onLoginSuccessful(boolean isGuestLogin, boolean saveUserInfo)
    {
        if (listenerAuthLogin != null)
            listenerAuthLogin.onLoginSuccessful();

        if(pDialog != null && pDialog.isShowing())
            pDialog.dismiss();

        // Re-read from DataAccess so the fields used below reflect the profile as stored after
        // login.
        vivaProfile = DataAccess.getInstance().getCurrentProfile();
        final boolean saveFlag = saveUserInfo;
        // The username is saved with a null second argument and the caller's saveUserInfo flag.
        DataAccess.getInstance().saveProfile(vivaProfile.getUsername(), null, saveFlag);

        // An empty item list after login is reported to the listener as a menu retrieval error
        // instead of building an empty drawer.
        if (vivaProfile.getDrawerMenuItems().size() > 0)
        {
            final View navView = findViewById(R.id.myDrawer);
            if (navView != null)
            {
                ivLogo = navView.findViewById(R.id.ivLogo);

                vfMenu = navView.findViewById(R.id.vfMenu);
                lst1 = vfMenu.findViewById(R.id.lstFirstChild);
                lst2 = vfMenu.findViewById(R.id.lstSecondChild);
                txtCurrentMenuCategory = navView.findViewById(R.id.txtCurrentMenuCategory);
                txtCurrentMenuCategory.setText("");

                final DrawerMenuItem root = new DrawerMenuItem();
                root.setHasSubItems(true);
                root.setText("");
                root.setSubMenuItems(vivaProfile.getDrawerMenuItems());

                final AdapterMenuItems adpOne = new AdapterMenuItems(this, root, clickListenerDrawerMenuItem, clickListenerDrawerMenuItemNoAccess);
                lst1.setAdapter(adpOne);

                if (listenerAuthLogin != null)
                    listenerAuthLogin.onDrawerMenuRetrieved();
            }
        }
        else
        {
            if (listenerAuthLogin != null)
                listenerAuthLogin.onDrawerMenuRetrieveError();
        }
    }

    /**
     * Shows the server's message when one is given, otherwise the generic incorrect-login text,
     * then dismisses the dialog and notifies the listener.
     */
    @Override
    protected void onLoginFailed(String title, String errorMessage)
    {
        if(errorMessage != null)
            displayErrorSnackBar(errorMessage);
        else
            displayErrorSnackBar(R.string.err_incorrectlogin);

        if(pDialog != null && pDialog.isShowing())
            pDialog.dismiss();

        if (listenerAuthLogin != null)
            listenerAuthLogin.onLoginFailed();
    }

    @Override
    protected void onLoginProgress()
    {
        displayBlockingProgressDialog();
    }

    @Override
    protected void onLoginProgressEnd()
    {
        hideBlockingProgressDialog();
    }

    /**
     * One blocking dialog shared by login progress and menu refresh; it is created on first use
     * and re-shown afterwards rather than recreated.
     */
    private ProgressDialog pDialog = null;
    /**
     * Shows the shared dialog if it is not already visible; displayModalProgressDialog creates it
     * on the first call.
     */
    private void displayBlockingProgressDialog()
    {
        if(pDialog == null)
        {
            pDialog = displayModalProgressDialog(R.string.generic_inprogress);
        }
        else if(!pDialog.isShowing())
            pDialog.show();
    }

    private void hideBlockingProgressDialog()
    {
        if(pDialog != null && pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * On a download-complete broadcast, hides the progress indicator and reports the finished
     * download through the snackbar.
     */
    BroadcastReceiver onComplete = new BroadcastReceiver()
    {
        public void onReceive(Context ctxt, Intent intent)
        {
            hideProgress();

            if (intent.getAction() == DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                displayErrorSnackBar(R.string.generic_downloadedfile);
        }
    };

    /**
     * Creates the general notification channel on API 26 and newer; its ID must match the one
     * areNotificationsEnabled reads back.
     */
    private void createNotificationChannel()
    {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The same ID is hard-coded in areNotificationsEnabled, so a change here has to be
            // made there too.
            final String channelId = "channelgeneral";
            final String channelName = getString(R.string.app_channelname);
            final String channelDescription = getString(R.string.app_channeldescription);
            final int importance = NotificationManager.IMPORTANCE_HIGH;
            final NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            mChannel.setDescription(channelDescription);
            mChannel.enableLights(true);
            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            // createNotificationChannel with an existing ID does not change the importance or
            // vibration of that channel, so edits here reach only installs where the channel does
            // not yet exist.
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Returns whether the profile has any drawer items and, when it does and a drawer exists,
     * fills the header, footer icons and root list. As a side effect it selects tab 0, which opens
     * the home feature, unless a language change is being restored.
     */
    private boolean displayDrawerMenuItems()
    {
        final VivaProfile currentProfile = DataAccess.getInstance().getCurrentProfile();
        if (currentProfile.getHomeMenuItem() != null)
        {
            // After a language restart no navigation happens; only the toolbar title is restored
            // from the top stack entry, preferring its sub-fragment text over the menu item text.
            if (languageChanged)
            {
                if (stackFragmentInfos.size() > 0)
                {
                    // Prefer the sub fragment title, fall back to the menu item text
                    if (stackFragmentInfos.peek().getSubFragment() != null && stackFragmentInfos.peek().getSubFragment().length() > 0)
                        setToolbarTitle(stackFragmentInfos.peek().getSubFragment());
                    else if (stackFragmentInfos.peek().getMenuItem() != null)
                        setToolbarTitle(stackFragmentInfos.peek().getMenuItem().getText());
                }
            }
            else
            {
                // Tab 0 is selected with doOpenFeature true, so this opens the tab's menu item as
                // the initial screen.
                NavTab navTab = currentProfile.getNavigationTabs().get(0);
                setTabSelected(navTab, getTabImageView(navTab), currentProfile.getLocaleLanguage(), true);
            }
        }

        // The boolean result depends only on the item count; it is still true when no drawer
        // exists and nothing was populated.
        if (currentProfile.getDrawerMenuItems().size() > 0)
        {
            final View navView = findViewById(R.id.myDrawer);
            if (drawer != null)
            {
                ivLogo = navView.findViewById(R.id.ivLogo);

                vfMenu = navView.findViewById(R.id.vfMenu);
                lst1 = vfMenu.findViewById(R.id.lstFirstChild);
                lst2 = vfMenu.findViewById(R.id.lstSecondChild);
                txtCurrentMenuCategory = navView.findViewById(R.id.txtCurrentMenuCategory);
                txtCurrentMenuCategory.setText("");

                final DrawerMenuItem root = new DrawerMenuItem();
                root.setHasSubItems(true);
                root.setText("");
                root.setSubMenuItems(currentProfile.getDrawerMenuItems());

                final AdapterMenuItems adpOne = new AdapterMenuItems(this, root, clickListenerDrawerMenuItem, clickListenerDrawerMenuItemNoAccess);

                // Each header view is looked up once and reused on later calls.
                if (rlFooter == null)
                    rlFooter = navView.findViewById(R.id.rlFooter);

                if (rlLanguage == null)
                    rlLanguage = navView.findViewById(R.id.rlLanguage);

                if (rlSettings == null)
                    rlSettings = navView.findViewById(R.id.rlSettings);

                if (rlLogout == null)
                    rlLogout = navView.findViewById(R.id.rlLogout);

                if (txtWelcome == null)
                    txtWelcome = navView.findViewById(R.id.txtWelcome);

                if (txtCustomerName == null)
                    txtCustomerName = navView.findViewById(R.id.txtCustomerName);

                if (ivEditProfile == null)
                    ivEditProfile = navView.findViewById(R.id.ivEditProfile);

                if (ivSettings == null)
                    ivSettings = navView.findViewById(R.id.ivSettings);

                if (ivLanguage == null)
                    ivLanguage = navView.findViewById(R.id.ivLanguage);

                if (ivLogout == null)
                    ivLogout = navView.findViewById(R.id.ivLogout);

                // Listeners are set again on every call; setting the same listener twice has no
                // extra effect.
                ivEditProfile.setOnClickListener(clickListenerEditProfile);
                rlSettings.setOnClickListener(clickListenerSettings);
                rlLogout.setOnClickListener(clickListenerLogout);
                rlLanguage.setOnClickListener(clickListenerLanguage);

                if (currentProfile.getCustomerName() != null)
                    txtCustomerName.setText(Environment.capitalizeWords(currentProfile.getCustomerName()));

                // Each icon is taken from the in-memory image cache first; setImageBitmap(null)
                // clears the old icon on a miss until the fetched bitmap arrives.
                Bitmap bp = DataAccess.getInstance().getImageFromMemory("https://selfcare.example/" + currentProfile.getEditProfileIcon(), null, ImageCacheProvider.IMAGETYPE.THUMBNAIL);
                ivEditProfile.setImageBitmap(bp);
                if(bp == null)
                {
                    DataAccess.getInstance().getImage("https://selfcare.example/" + currentProfile.getEditProfileIcon(), null, false, ImageCacheProvider.IMAGETYPE.THUMBNAIL, new DataAccess.IBitmapFetcher()
                    {
                        @Override
                        public void onBitmapReady(final Bitmap b)
                        {
                            // The fetched bitmap is applied through handler, so the ImageView is
                            // updated on the handler's thread rather than in the fetch callback.
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ivEditProfile.setImageBitmap(b);
                                }
                            });
                        }
                    });
                }


                bp = DataAccess.getInstance().getImageFromMemory("https://selfcare.example/" + currentProfile.getSettingsIcon(), null, ImageCacheProvider.IMAGETYPE.THUMBNAIL);
                ivSettings.setImageBitmap(bp);
                if(bp == null)
                {
                    DataAccess.getInstance().getImage("https://selfcare.example/" + currentProfile.getSettingsIcon(), null, false, ImageCacheProvider.IMAGETYPE.THUMBNAIL, new DataAccess.IBitmapFetcher()
                    {
                        @Override
                        public void onBitmapReady(final Bitmap b)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ivSettings.setImageBitmap(b);
                                }
                            });
                        }
                    });
                }

                // The language button shows the other language's icon: the English icon while the
                // UI is Arabic and the Arabic icon otherwise, because tapping it switches to that
                // language.
                String languageURL = currentProfile.getLanguageIconAR();
                if (currentProfile.getLocaleLanguage().compareToIgnoreCase("ar") == 0)
                    languageURL = currentProfile.getLanguageIconEN();

                bp = DataAccess.getInstance().getImageFromMemory("https://selfcare.example/" + languageURL, null, ImageCacheProvider.IMAGETYPE.THUMBNAIL);
                ivLanguage.setImageBitmap(bp);
                if(bp == null)
                {
                    DataAccess.getInstance().getImage("https://selfcare.example/" + languageURL, null,false, ImageCacheProvider.IMAGETYPE.THUMBNAIL, new DataAccess.IBitmapFetcher()
                    {
                        @Override
                        public void onBitmapReady(final Bitmap b)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ivLanguage.setImageBitmap(b);
                                }
                            });
                        }
                    });
                }

                bp = DataAccess.getInstance().getImageFromMemory("https://selfcare.example/" + currentProfile.getLogoutIcon(), null, ImageCacheProvider.IMAGETYPE.THUMBNAIL);
                ivLogout.setImageBitmap(bp);
                if(bp == null)
                {
                    DataAccess.getInstance().getImage("https://selfcare.example/" + currentProfile.getLogoutIcon(), null, false, ImageCacheProvider.IMAGETYPE.THUMBNAIL, new DataAccess.IBitmapFetcher()
                    {
                        @Override
                        public void onBitmapReady(final Bitmap b)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ivLogout.setImageBitmap(b);
                                }
                            });
                        }
                    });
                }

                // The root list adapter is set last, after the header views are filled.
                lst1.setAdapter(adpOne);
            }

            return true;
        }
        else
            return false;
    }

    /**
     * Callbacks from refreshMenuNative, used by the language switches to act once the menu in the
     * new language has arrived or failed.
     */
    private interface IMenuNativeListener
    {
        void onMenuRetrieved();
        void onError();
    }

    /**
     * Fetches the drawer menu on a new thread and handles the result on handler. Only an INVALID
     * state shows and hides the blocking dialog, reacts to errors, and rebuilds the drawer on
     * success; for any other state a successful fetch changes nothing on screen and a failure
     * calls only listener.onError.
     */
    public void refreshMenuNative(final Cache.CACHESTATE cacheState, final IMenuNativeListener listener)
    {
        if (cacheState.equals(Cache.CACHESTATE.INVALID))
            displayBlockingProgressDialog();

        new Thread(
        () ->
        {
            // Network call kept off the calling thread; everything that touches views is posted
            // back through handler.
            final DataResult methodResult = DataAccess.getInstance().getMenuNative(false, true);
            handler.post(
            () ->
            {
                if(methodResult.failed())
                {
                    if (listener != null)
                        listener.onError();

                    // For example, a failed INVALID refresh with no cached items signs the user
                    // out to the login screen, because there is no menu to show.
                    if (cacheState.equals(Cache.CACHESTATE.INVALID))
                    {
                        hideBlockingProgressDialog();
                        final VivaProfile innerProfile = DataAccess.getInstance().getCurrentProfile();
                        if (innerProfile.getDrawerMenuItems().size() == 0)
                        {
                            signOutToLogin();
                            return;
                        }

                        // Auth failures show the server's API error or a generic error and sign
                        // out once the dialog is acted on; other failures show a generic error and
                        // keep the current session and menu.
                        if(methodResult.isAuthError())
                        {
                            if (methodResult.failedWithApiError())
                                displayApiError((ParseProvider.APIError) methodResult.getData(), () -> signOutToLogin());
                            else
                                displayErrorDialog(getString(R.string.err_generic), () -> signOutToLogin());
                        }
                        else
                            displayErrorDialog(R.string.err_generic);
                    }
                }
                else
                {
                    // listener.onMenuRetrieved is reached only for INVALID refreshes, which is the
                    // state both language switches pass in.
                    if (cacheState == Cache.CACHESTATE.INVALID)
                    {
                        hideBlockingProgressDialog();
                        displayDrawerMenuItems();

                        if (listener != null)
                            listener.onMenuRetrieved();
                    }
                }
            });
        }).start();
    }

    /**
     * Goes up one level in the drawer: pops the parent menu, loads it into the hidden list, and
     * flips to it 50 ms later with the backward slide animations.
     */
    private void menuBack()
    {
        // Backward navigation slides the new list in from the left and the old one away to the
        // right, the reverse of the drill-down in clickListenerDrawerMenuItem.
        vfMenu.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_slideinfromleft));
        vfMenu.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_slideawayright));

        // With an empty history this does nothing, since the root is already showing.
        if (stackMenuHistory.size() > 0)
        {
            final DrawerMenuItem mii = stackMenuHistory.pop();
            if (mii != null)
            {
                final AdapterMenuItems adp = new AdapterMenuItems(this, mii, clickListenerDrawerMenuItem, clickListenerDrawerMenuItemNoAccess);
                // With two children, showNext flips from child 0 to 1 and wraps from 1 to 0, so
                // both branches reveal the list the adapter was just loaded into.
                if (vfMenu.getDisplayedChild() == 0)
                {
                    lst2.setAdapter(adp);
                    // The flip and header updates run 50 ms later through handler.
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            vfMenu.showNext();
                            txtCurrentMenuCategory.setText(mii.getText());
                            txtWelcome.setText(mii.getText());
                            // Reaching the root again restores the welcome header: the category
                            // title fades out and the customer name, edit-profile icon and logo
                            // fade back in.
                            if (stackMenuHistory.size() == 0)
                            {
                                fadeoutView(txtCurrentMenuCategory);
                                txtWelcome.setText(R.string.drawer_welcome);
                                fadeinView(txtCustomerName);
                                fadeinView(ivEditProfile);
                                fadeinView(ivLogo);
                            }
                        }
                    }, 50);
                }
                else
                {
                    // This branch runs when child 1 is showing, so the parent menu goes into lst1
                    // and the flip wraps back to child 0.
                    lst1.setAdapter(adp);
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            vfMenu.showNext();
                            txtCurrentMenuCategory.setText(mii.getText());
                            txtWelcome.setText(mii.getText());
                            // Unlike the branch above, returning to the root here also makes the
                            // footer visible again, since the drill-down from child 1 hides it.
                            if (stackMenuHistory.size() == 0)
                            {
                                rlFooter.setVisibility(View.VISIBLE);
                                fadeoutView(txtCurrentMenuCategory);
                                txtWelcome.setText(R.string.drawer_welcome);
                                fadeinView(txtCustomerName);
                                fadeinView(ivEditProfile);
                                fadeinView(ivLogo);
                            }
                        }
                    }, 50);
                }
            }
        }
    }

    /**
     * Tab clicks: the NavTab in the view's tag gives the index, the index picks the matching icon
     * view, and the tab is selected with its feature opened.
     */
    private final View.OnClickListener clickListenerTab = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The tag is set in setupNavigationBar; an index outside 0 to 4 leaves iv null for
            // setTabSelected.
            final NavTab nt = (NavTab) v.getTag();
            final int idx = nt.getIndex();
            ImageView iv = null;

            switch(idx)
            {
                case 0:
                    iv = ivOne;
                    break;

                case 1:
                    iv = ivTwo;
                    break;

                case 2:
                    iv = ivThree;
                    break;

                case 3:
                    iv = ivFour;
                    break;

                case 4:
                    iv = ivFive;
                    break;
            }

            setTabSelected(nt, iv, vivaProfile.getLocaleLanguage(), true);
        }
    };

    /**
     * Closes the drawer at once and, 300 ms later on handler, switches to English when the current
     * language is Arabic and to Arabic otherwise; the switch itself restarts the app.
     */
    private final View.OnClickListener clickListenerLanguage = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            final DataAccess dataAccess = DataAccess.getInstance();

            // The wait runs on a new thread so the main thread is free to animate the drawer
            // closing; only the switch is posted back.
            new Thread( new Runnable()
            {
                @Override
                public void run()
                {
                    // Give the drawer time to close
                    try
                    {
                        Thread.sleep(300);
                    }
                    catch (final Exception e)
                    {
                    }

                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            final VivaProfile currentProfile = dataAccess.getCurrentProfile();
                            if (currentProfile.getLocaleLanguage().compareToIgnoreCase("ar") == 0)
                                selectEnglishLanguage();
                            else
                                selectArabicLanguage();
                        }
                    });
                }
            }).start();

            // Runs right after starting the thread, before the delayed switch.
            final DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer != null)
                drawer.closeDrawer(GravityCompat.START);
        }
    };

    /**
     * Opens settings through openFeature, using the server's "settings" drawer item when present
     * and a locally built native item otherwise.
     */
    private final View.OnClickListener clickListenerSettings = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            logFirebaseScreenView("Settings");

            DrawerMenuItem mi = null;
            // The lookup is by URL; when the server menu has no such item, the local item carries
            // the URL "settings" and the localized settings title.
            final DrawerMenuItem item = DataAccess.getInstance().getCurrentProfile().getDrawerMenuItemByUrl("settings");
            if (item == null)
            {
                mi = new DrawerMenuItem();
                mi.setIsNative(1);
                mi.setUrl("settings");
                mi.setText(getString(R.string.settings_title));
            }
            else
                mi = item;

            // Opened as an added, non-default screen with a reload requested.
            openFeature(mi, true, false, false, true);
        }
    };

    /**
     * Opens the profile screen: the drawer item matching the profile URL if there is one,
     * otherwise a web view of that URL after the drawer has had 300 ms to close; the my-profile
     * click is logged either way.
     */
    private final View.OnClickListener clickListenerEditProfile = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            final VivaProfile currentProfile = DataAccess.getInstance().getCurrentProfile();
            // The lookup uses the profile URL, so a server menu containing that URL decides which
            // screen opens.
            final DrawerMenuItem item = DataAccess.getInstance().getDrawerMenuItemByUrl(currentProfile.getProfileURL());
            if (item != null)
            {
                logFirebaseScreenView(item.getGaEventLabel());
                openFeature(item, true, false, false, true);
            }
            else
            {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Give the drawer time to close
                        try
                        {
                            Thread.sleep(300);
                        }
                        catch (final Exception e)
                        {
                        }

                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                final VivaProfile currentProfile = DataAccess.getInstance().getCurrentProfile();
                                // The title-and-URL overload adds sso=true to the request and
                                // opens the page above home.
                                naviguateToWebView(getString(R.string.editprofile_title), false, currentProfile.getProfileURL(), true, null, null, null, null);
                            }
                        });
                    }
                }).start();

                final DrawerLayout drawer = findViewById(R.id.drawer_layout);
                if (drawer != null)
                    drawer.closeDrawer(GravityCompat.START);
            }

            // Logged for both branches, after navigation has been started or scheduled.
            logFirebaseMyprofileClickEvent();
        }
    };

    /**
     * Closes the drawer, then 300 ms later logs the logout event and signs out to the guest
     * screen.
     */
    private final View.OnClickListener clickListenerLogout = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            new Thread( new Runnable()
            {
                @Override
                public void run()
                {
                    // Give the drawer time to close
                    try
                    {
                        Thread.sleep(300);
                    }
                    catch (final Exception e)
                    {
                    }

                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            firebaseAnalytics.logEvent("logout", null);

                            signOut();
                        }
                    });
                }
            }).start();

            final DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer != null)
                drawer.closeDrawer(GravityCompat.START);
        }
    };

    /**
     * Clicks on drawer items the user cannot access show the no-access dialog after the same 300
     * ms drawer-closing delay.
     */
    private final View.OnClickListener clickListenerDrawerMenuItemNoAccess = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            new Thread ( new Runnable()
            {
                @Override
                public void run()
                {
                    // Give the drawer time to close
                    try
                    {
                        Thread.sleep(300);
                    }
                    catch (final Exception e)
                    {
                    }

                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            displaySTCDialogNoAccess();
                        }
                    });
                }
            }).start();

            final DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer != null)
                drawer.closeDrawer(GravityCompat.START);
        }
    };

    /**
     * Drawer row clicks: a null tag goes back one menu level, an item with sub-items drills down,
     * and a leaf item is logged and opened, subject to the trusted-session check.
     */
    private final View.OnClickListener clickListenerDrawerMenuItem = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            final DrawerMenuItem miItem = (DrawerMenuItem) v.getTag();
            if (miItem != null)
            {
                // Drilling in pushes the menu currently shown, loads the sub-menu into the hidden
                // list, and flips after 50 ms with forward slide animations.
                if (miItem.hasSubItems())
                {
                    vfMenu.setInAnimation(AnimationUtils.loadAnimation(ActivityMainOld.this, R.anim.anim_slideinfromright));
                    vfMenu.setOutAnimation(AnimationUtils.loadAnimation(ActivityMainOld.this, R.anim.anim_slideawayleft));

                    final AdapterMenuItems adp = new AdapterMenuItems(ActivityMainOld.this, miItem, clickListenerDrawerMenuItem, clickListenerDrawerMenuItemNoAccess);
                    if (vfMenu.getDisplayedChild() == 0)
                    {
                        // The adapter of the visible list yields the menu being left, which
                        // menuBack later restores.
                        stackMenuHistory.push(((AdapterMenuItems) lst1.getAdapter()).getMenu());
                        lst2.setAdapter(adp);
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                vfMenu.showNext();
                                txtCurrentMenuCategory.setText(miItem.getText());
                                txtWelcome.setText(miItem.getText());
                                // A stack size of 1 means the user has just left the root menu, so
                                // the profile header gives way to the category title; deeper
                                // levels only change the text.
                                if (stackMenuHistory.size() == 1)
                                {
                                    fadeoutView(txtCustomerName);
                                    fadeoutView(ivEditProfile);
                                    fadeoutView(ivLogo);
                                    fadeinView(txtCurrentMenuCategory);
                                }
                            }
                        }, 50);
                    }
                    else
                    {
                        // From child 1, the parent comes from lst2 and the sub-menu goes into
                        // lst1, reached by showPrevious.
                        stackMenuHistory.push(((AdapterMenuItems) lst2.getAdapter()).getMenu());
                        lst1.setAdapter(adp);
                        // The footer is hidden when drilling in from child 1; menuBack's child-1
                        // branch and onDrawerClosed show it again.
                        rlFooter.setVisibility(View.GONE);
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                vfMenu.showPrevious();
                                txtCurrentMenuCategory.setText(miItem.getText());
                                txtWelcome.setText(miItem.getText());
                                if (stackMenuHistory.size() == 1)
                                {
                                    fadeoutView(txtCustomerName);
                                    fadeoutView(ivEditProfile);
                                    fadeoutView(ivLogo);
                                    fadeinView(txtCurrentMenuCategory);
                                }
                            }
                        }, 50);
                    }
                }
                else
                {
                    logFirebaseDrawerMenuClickEvent(miItem.getGaEventCategory(), miItem.getGaEventLabel(), miItem.getGaEventAction());
                    logFirebaseScreenView(miItem.getGaEventLabel());

                    // Items needing a trusted session open only when DataAccess reports the
                    // session trusted; otherwise the restricted dialog is shown and nothing opens.
                    if (miItem.requiresTrust())
                    {
                        if (DataAccess.getInstance().isSessionTrusted())
                            openFeature(miItem, true, miItem.isDefault() == 1, false, true);
                        else
                        {
                            // hasOneDeviceTrusted() becomes the flag that picks the
                            // untrusted-device wording in displayRestrictedDialog over the
                            // access-denied wording.
                            displayRestrictedDialog(vivaProfile.hasOneDeviceTrusted() ? true : false);

                            return;
                        }
                    }
                    else
                        openFeature(miItem, true, miItem.isDefault() == 1, false, true);
                }
            }
            else
                menuBack();
        }
    };

    /**
     * Puts the drawer back on the root menu with the welcome header and footer, without animation,
     * whenever it closes after the user drilled into a sub-menu.
     */
    private void onDrawerClosed()
    {
        if (vfMenu != null)
        {
            // Clearing the animations makes the flip below instant while the drawer is hidden.
            vfMenu.setInAnimation(null);
            vfMenu.setOutAnimation(null);

            // Nothing is reset when the root was already showing.
            if (stackMenuHistory.size() > 0)
            {
                stackMenuHistory.removeAllElements();

                final DrawerMenuItem root = new DrawerMenuItem();
                root.setHasSubItems(true);
                root.setText("");
                root.setSubMenuItems(DataAccess.getInstance().getCurrentProfile().getDrawerMenuItems());

                final AdapterMenuItems adp = new AdapterMenuItems(this, root, clickListenerDrawerMenuItem, clickListenerDrawerMenuItemNoAccess);
                lst1.setAdapter(adp);
                // With two children, showNext from child 1 wraps to child 0, where lst1 now holds
                // the root.
                if (vfMenu.getDisplayedChild() != 0)
                    vfMenu.showNext();

                rlFooter.setVisibility(View.VISIBLE);
                fadeoutView(txtCurrentMenuCategory);
                txtWelcome.setText(R.string.drawer_welcome);
                fadeinView(txtCustomerName);
                fadeinView(ivEditProfile);
                fadeinView(ivLogo);
            }
        }
    }

    /**
     * Central dispatcher: resolves the item against the current drawer menu and opens the matching
     * native screen, signs out for LOGOUT, or opens a web view for http URLs. isDefault selects
     * home replacement versus adding above home, and bSessionChecked is passed on as
     * naviguateToWebView's doReloadPage.
     */
    public void openFeature(DrawerMenuItem miFeature, final boolean animate, final boolean isDefault, final boolean bLoginFirst, final boolean bSessionChecked)
    {
        DrawerMenuItem it = null;
        // The item is looked up by its text in the current menu, so a tab item or a restored item
        // picks up the menu's current data; with null text or no match, the passed item is used as
        // is.
        if (miFeature.getText() == null)
            it = null;
        else
            it = DataAccess.getInstance().getDrawerMenuItem(miFeature.getText());

        if(it == null)
            it = miFeature;

        switch (it.getNativeFragment())
        {
            case SETTINGS:
            {
                naviguateToSettingsFragment(it, animate, isDefault);

                break;
            }
            case CONTACTUS:
            {
                naviguateToContactUsFragment(it, animate, isDefault);

                break;
            }
            case FAQS:
            {
                naviguateToFaqsFragment(it, animate, isDefault);

                break;
            }
            // ABOUT items are accepted but open nothing.
            case ABOUT:
            {
                break;
            }
            case INVITEFRIENDS:
            {
                naviguateToInviteFriendsFragment(it, animate, isDefault);

                break;
            }
            case BOOKAVISIT:
            {
                naviguateToStoreLocatorFragment(it, FragmentStoreLocator.VIEWSTATE.BOOKVISIT, animate, isDefault);

                break;
            }
            case STORELOCATOR:
            {
                naviguateToStoreLocatorFragment(it, FragmentStoreLocator.VIEWSTATE.STORELOCATOR, animate, isDefault);

                break;
            }
            case MORE:
            {
                naviguateToMoreFragment(it, animate, isDefault);

                break;
            }
            case LOGOUT:
            {
                firebaseAnalytics.logEvent("logout", null);

                signOut();

                break;
            }
            default:
            {
                // In the default case, only URLs starting with "http" open a web view; any other
                // URL is ignored.
                if (it.getUrl().startsWith("http"))
                    naviguateToWebView(it, bLoginFirst, animate, isDefault, null, null, null, null, bSessionChecked);

                break;
            }
        }
    }

    /**
     * The top of the added-screen stack, or the home entry when the stack is empty; null before
     * any home screen exists.
     */
    private FragmentInfo getActiveFragmentInfo()
    {
        if (stackFragmentInfos.size() == 0)
            return fragmentInfoDefault;

        return stackFragmentInfos.peek();
    }

    /**
     * Finds the first entry, from the bottom, showing the same native screen type as menuItem and
     * pops every entry above it, so the caller can pop the fragment back stack to that entry's
     * transaction in step. Example: stack [FAQS, CONTACTUS, SETTINGS] and a CONTACTUS request
     * returns the CONTACTUS entry and leaves [FAQS, CONTACTUS].
     */
    private FragmentInfo getFragmentInfoFromStack(final DrawerMenuItem menuItem)
    {
        FragmentInfo fragRequired = null;
        // Iterating a Stack walks its elements from the bottom (first pushed) upwards.
        for(final FragmentInfo fi: stackFragmentInfos)
        {
            // Store locator and book-a-visit share one fragment, so either type matches an entry
            // of either type.
            if (menuItem.getNativeFragment() == DrawerMenuItem.NATIVEFRAGMENT.STORELOCATOR || menuItem.getNativeFragment() == DrawerMenuItem.NATIVEFRAGMENT.BOOKAVISIT)
            {
                if (fi.getMenuItem() != null && (fi.getMenuItem().getNativeFragment() == DrawerMenuItem.NATIVEFRAGMENT.STORELOCATOR || fi.getMenuItem().getNativeFragment() == DrawerMenuItem.NATIVEFRAGMENT.BOOKAVISIT))
                {
                    fragRequired = fi;
                    break;
                }
            }
            else
            {
                if (fi.getMenuItem() != null && fi.getMenuItem().getNativeFragment() == menuItem.getNativeFragment())
                {
                    fragRequired = fi;
                    break;
                }
            }
        }

        // The found entry is in the stack, so peeking and popping stops at it.
        if (fragRequired != null)
        {
            // Remove all objects that come after the required fragment ID in the stack
            while (stackFragmentInfos.peek() != fragRequired)
                stackFragmentInfos.pop();
        }

        return fragRequired;
    }

    /**
     * Like getFragmentInfoFromStack, but matches the first web view entry regardless of URL and
     * trims the stack down to it.
     */
    private FragmentInfo getWebFragmentInfoFromStack()
    {
        FragmentInfo fragRequired = null;
        for(final FragmentInfo fi: stackFragmentInfos)
        {
            if (fi.getMenuItem() != null && fi.getMenuItem().getNativeFragment() == DrawerMenuItem.NATIVEFRAGMENT.WEBVIEW)
            {
                fragRequired = fi;
                break;
            }
        }

        if (fragRequired != null)
        {
            // Remove all objects that come after the required fragment ID in the stack
            while (stackFragmentInfos.peek() != fragRequired)
                stackFragmentInfos.pop();
        }

        return fragRequired;
    }

    /**
     * Opens the invite-friends screen. The contact, FAQ, settings and more methods below follow
     * the same steps: already active, do nothing; present deeper in the stack, pop back to it;
     * otherwise create it, either as the new home (replace) or on top of the current screen (add).
     */
    private void naviguateToInviteFriendsFragment(final DrawerMenuItem menuItem, final boolean animate, final boolean isDefault)
    {
        // Every native screen switches the toolbar back to the drawer icon before it shows.
        enableViews(false);
        setToolbarTitle(R.string.invitefriend_title);

        FragmentInfo fragmentInfo = getActiveFragmentInfo();
        // When this screen is already active the method returns early, skipping the options-menu
        // rebuild at the end.
        if (fragmentInfo == null || fragmentInfo.getMenuItem() == null || fragmentInfo.getMenuItem().getNativeFragment() != DrawerMenuItem.NATIVEFRAGMENT.INVITEFRIENDS)
        {
            // Reusing a stacked entry pops the back stack to its transaction with flags 0, which
            // removes everything above that entry but keeps the entry itself.
            fragmentInfo = getFragmentInfoFromStack(menuItem);
            if (fragmentInfo != null)
                getSupportFragmentManager().popBackStackImmediate(fragmentInfo.getTransactionID(), 0);
            else
            {
                // A new fragment is created only when no stacked entry of this type exists.
                final FragmentInviteFriends fragmentMenu = new FragmentInviteFriends();

                final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                if (animate)
                    ft.setTransition(FRAGMENT_TRANSITION);

                // resIDTitle holds a string resource for this screen; goBack uses it when this
                // entry is the home entry.
                fragmentInfo = new FragmentInfo();
                fragmentInfo.setResIDTitle(R.string.invitefriend_title);
                fragmentInfo.setDefault(isDefault);
                fragmentInfo.setMenuItem(menuItem);

                // A default request with screens already stacked only calls goBack, returning to
                // the existing home; the fragment built above is then not committed.
                if (isDefault)
                {
                    // With an empty stack the screen replaces the container content and becomes
                    // the home entry that goBack returns to.
                    if (stackFragmentInfos.size() == 0)
                    {
                        // With addToBackStack, commit() returns the back stack entry ID that later
                        // popBackStackImmediate calls use; the entry is named after the native
                        // fragment type.
                        fragmentInfo.setTransactionID(ft.replace(R.id.container, fragmentMenu, FragmentInviteFriends.class.getSimpleName()).addToBackStack(fragmentInfo.getMenuItem().getNativeFragment().toString()).commit());

                        stackFragmentInfos.clear();
                        fragmentInfoDefault = fragmentInfo;
                    }
                    else
                        goBack();
                }
                else
                {
                    // Non-default screens are added over the current content and pushed, so the
                    // stack mirrors the back stack.
                    fragmentInfo.setTransactionID(ft.add(R.id.container, fragmentMenu, FragmentInviteFriends.class.getSimpleName()).addToBackStack(fragmentInfo.getMenuItem().getNativeFragment().toString()).commit());
                    stackFragmentInfos.push(fragmentInfo);
                }

                // Runs the commit synchronously, so the fragment is attached before the options
                // menu is rebuilt.
                getSupportFragmentManager().executePendingTransactions();
            }
        }
        else
            return;

        invalidateOptionsMenu();
    }

    /**
     * Same steps as the invite-friends screen, for the contact-us screen and its own tag and
     * title.
     */
    private void naviguateToContactUsFragment(final DrawerMenuItem menuItem, final boolean animate, final boolean isDefault)
    {
        enableViews(false);
        setToolbarTitle(R.string.contactus_title);

        FragmentInfo fragmentInfo = getActiveFragmentInfo();
        // Returns early when contact us is already the active screen.
        if (fragmentInfo == null || fragmentInfo.getMenuItem() == null || fragmentInfo.getMenuItem().getNativeFragment() != DrawerMenuItem.NATIVEFRAGMENT.CONTACTUS)
        {
            fragmentInfo = getFragmentInfoFromStack(menuItem);
            if (fragmentInfo != null)
                getSupportFragmentManager().popBackStackImmediate(fragmentInfo.getTransactionID(), 0);
            else
            {
                final FragmentContactUs fragmentMenu = new FragmentContactUs();

                final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                if (animate)
                    ft.setTransition(FRAGMENT_TRANSITION);

                fragmentInfo = new FragmentInfo();
                fragmentInfo.setResIDTitle(R.string.contactus_title);
                fragmentInfo.setDefault(isDefault);
                fragmentInfo.setMenuItem(menuItem);

                if (isDefault)
                {
                    if (stackFragmentInfos.size() == 0)
                    {
                        fragmentInfo.setTransactionID(ft.replace(R.id.container, fragmentMenu, FragmentContactUs.class.getSimpleName()).addToBackStack(fragmentInfo.getMenuItem().getNativeFragment().toString()).commit());

                        stackFragmentInfos.clear();
                        fragmentInfoDefault = fragmentInfo;
                    }
                    else
                        goBack();
                }
                else
                {
                    fragmentInfo.setTransactionID(ft.add(R.id.container, fragmentMenu, FragmentContactUs.class.getSimpleName()).addToBackStack(fragmentInfo.getMenuItem().getNativeFragment().toString()).commit());
                    stackFragmentInfos.push(fragmentInfo);
                }

                getSupportFragmentManager().executePendingTransactions();
            }
        }
        else
            return;

        invalidateOptionsMenu();
    }

    /**
     * Same steps for the FAQ screen; its tag is also what onCreateOptionsMenu looks up to attach
     * the search view.
     */
    private void naviguateToFaqsFragment(final DrawerMenuItem menuItem, final boolean animate, final boolean isDefault)
    {
        enableViews(false);
        setToolbarTitle(R.string.faqs_title);

        FragmentInfo fragmentInfo = getActiveFragmentInfo();
        // Returns early when the FAQ screen is already active.
        if (fragmentInfo == null || fragmentInfo.getMenuItem() == null || fragmentInfo.getMenuItem().getNativeFragment() != DrawerMenuItem.NATIVEFRAGMENT.FAQS)
        {
            fragmentInfo = getFragmentInfoFromStack(menuItem);
            if (fragmentInfo != null)
                getSupportFragmentManager().popBackStackImmediate(fragmentInfo.getTransactionID(), 0);
            else
            {
                final FragmentFaqs fragmentMenu = new FragmentFaqs();

                final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                if (animate)
                    ft.setTransition(FRAGMENT_TRANSITION);

                fragmentInfo = new FragmentInfo();
                fragmentInfo.setResIDTitle(R.string.faqs_title);
                fragmentInfo.setDefault(isDefault);
                fragmentInfo.setMenuItem(menuItem);

                if (isDefault)
                {
                    if (stackFragmentInfos.size() == 0)
                    {
                        fragmentInfo.setTransactionID(ft.replace(R.id.container, fragmentMenu, FragmentFaqs.class.getSimpleName()).addToBackStack(fragmentInfo.getMenuItem().getNativeFragment().toString()).commit());

                        stackFragmentInfos.clear();
                        fragmentInfoDefault = fragmentInfo;
                    }
                    else
                        goBack();
                }
                else
                {
                    fragmentInfo.setTransactionID(ft.add(R.id.container, fragmentMenu, FragmentFaqs.class.getSimpleName()).addToBackStack(fragmentInfo.getMenuItem().getNativeFragment().toString()).commit());
                    stackFragmentInfos.push(fragmentInfo);
                }

                getSupportFragmentManager().executePendingTransactions();
            }
        }
        else
            return;

        invalidateOptionsMenu();
    }

    /**
     * Same steps for the settings screen.
     */
    private void naviguateToSettingsFragment(final DrawerMenuItem menuItem, final boolean animate, final boolean isDefault)
    {
        enableViews(false);
        setToolbarTitle(R.string.settings_title);

        FragmentInfo fragmentInfo = getActiveFragmentInfo();
        if (fragmentInfo == null || fragmentInfo.getMenuItem() == null || fragmentInfo.getMenuItem().getNativeFragment() != DrawerMenuItem.NATIVEFRAGMENT.SETTINGS)
        {
            fragmentInfo = getFragmentInfoFromStack(menuItem);
            if (fragmentInfo != null)
                getSupportFragmentManager().popBackStackImmediate(fragmentInfo.getTransactionID(), 0);
            else
            {
                final FragmentVivaSettings fragmentMenu = new FragmentVivaSettings();

                final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                if (animate)
                    ft.setTransition(FRAGMENT_TRANSITION);

                fragmentInfo = new FragmentInfo();
                fragmentInfo.setResIDTitle(R.string.settings_title);
                fragmentInfo.setDefault(isDefault);
                fragmentInfo.setMenuItem(menuItem);

                if (isDefault)
                {
                    if (stackFragmentInfos.size() == 0)
                    {
                        fragmentInfo.setTransactionID(ft.replace(R.id.container, fragmentMenu, FragmentVivaSettings.class.getSimpleName()).addToBackStack(fragmentInfo.getMenuItem().getNativeFragment().toString()).commit());

                        stackFragmentInfos.clear();
                        fragmentInfoDefault = fragmentInfo;
                    }
                    else
                        goBack();
                }
                else
                {
                    fragmentInfo.setTransactionID(ft.add(R.id.container, fragmentMenu, FragmentVivaSettings.class.getSimpleName()).addToBackStack(fragmentInfo.getMenuItem().getNativeFragment().toString()).commit());
                    stackFragmentInfos.push(fragmentInfo);
                }

                getSupportFragmentManager().executePendingTransactions();
            }
        }
        else
            return;

        invalidateOptionsMenu();
    }

    /**
     * A single More fragment is created with the activity and reused by every navigation to More
     * instead of a new instance per call.
     */
    FragmentMore fragmentMore = new FragmentMore();
    /**
     * Same steps as the other native screens, but commits the shared fragmentMore instance.
     */
    private void naviguateToMoreFragment(final DrawerMenuItem menuItem, final boolean animate, final boolean isDefault)
    {
        enableViews(false);
        setToolbarTitle(R.string.nav_more);

        FragmentInfo fragmentInfo = getActiveFragmentInfo();
        if (fragmentInfo == null || fragmentInfo.getMenuItem() == null || fragmentInfo.getMenuItem().getNativeFragment() != DrawerMenuItem.NATIVEFRAGMENT.MORE)
        {
            fragmentInfo = getFragmentInfoFromStack(menuItem);
            if (fragmentInfo != null)
                getSupportFragmentManager().popBackStackImmediate(fragmentInfo.getTransactionID(), 0);
            else
            {
                final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                if (animate)
                    ft.setTransition(FRAGMENT_TRANSITION);

                fragmentInfo = new FragmentInfo();
                fragmentInfo.setResIDTitle(R.string.nav_more);
                fragmentInfo.setDefault(isDefault);
                fragmentInfo.setMenuItem(menuItem);

                if (isDefault)
                {
                    if (stackFragmentInfos.size() == 0)
                    {
                        fragmentInfo.setTransactionID(ft.replace(R.id.container, fragmentMore, FragmentMore.class.getSimpleName()).addToBackStack(fragmentInfo.getMenuItem().getNativeFragment().toString()).commit());

                        stackFragmentInfos.clear();
                        fragmentInfoDefault = fragmentInfo;
                    }
                    else
                        goBack();
                }
                else
                {
                    fragmentInfo.setTransactionID(ft.add(R.id.container, fragmentMore, FragmentMore.class.getSimpleName()).addToBackStack(fragmentInfo.getMenuItem().getNativeFragment().toString()).commit());
                    stackFragmentInfos.push(fragmentInfo);
                }

                getSupportFragmentManager().executePendingTransactions();
            }
        }
        else
            return;

        invalidateOptionsMenu();
    }

    /**
     * Opens the shared store-locator fragment for either the store locator or book-a-visit:
     * BOOKVISIT maps to 0 and every other state to 1, sent through update() on a reused fragment
     * or as the "tab" argument on a new one.
     */
    private void naviguateToStoreLocatorFragment(final DrawerMenuItem menuItem, final FragmentStoreLocator.VIEWSTATE viewState, final boolean animate, final boolean isDefault)
    {
        enableViews(false);
        setToolbarTitle(R.string.visitus_title);

        FragmentInfo fragmentInfo = getActiveFragmentInfo();
        // Besides the type check, the active entry's sub-fragment text must equal the item's text
        // ignoring case, so moving between store locator and book-a-visit does not return early.
        if (fragmentInfo == null || fragmentInfo.getMenuItem() == null || ((fragmentInfo.getMenuItem().getNativeFragment() != DrawerMenuItem.NATIVEFRAGMENT.STORELOCATOR && fragmentInfo.getMenuItem().getNativeFragment() != DrawerMenuItem.NATIVEFRAGMENT.BOOKAVISIT) || fragmentInfo.getSubFragment().compareToIgnoreCase(menuItem.getText()) != 0))
        {
            fragmentInfo = getFragmentInfoFromStack(menuItem);
            if (fragmentInfo != null)
            {
                getSupportFragmentManager().popBackStackImmediate(fragmentInfo.getTransactionID(), 0);

                // The fragment found by tag after popping is the one that entry refers to; it
                // switches view in place rather than being recreated.
                final FragmentStoreLocator fragmentMenu = (FragmentStoreLocator) getSupportFragmentManager().findFragmentByTag(FragmentStoreLocator.class.getSimpleName());

                if (viewState == FragmentStoreLocator.VIEWSTATE.BOOKVISIT)
                    fragmentMenu.update(0);
                else
                    fragmentMenu.update(1);

                // The entry's sub-fragment takes the new item's text so the next call's active
                // check compares against it.
                fragmentInfo.setSubFragment(menuItem.getText());
            }
            else
            {
                final FragmentStoreLocator fragmentMenu = new FragmentStoreLocator();

                final Bundle bn = new Bundle();
                // New fragments get the matching starting view through their arguments.
                if (viewState == FragmentStoreLocator.VIEWSTATE.BOOKVISIT)
                    bn.putInt("tab", 0);
                else
                    bn.putInt("tab", 1);

                fragmentMenu.setArguments(bn);

                final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                if (animate)
                    ft.setTransition(FRAGMENT_TRANSITION);

                fragmentInfo = new FragmentInfo();
                fragmentInfo.setResIDTitle(R.string.visitus_title);
                fragmentInfo.setDefault(isDefault);
                fragmentInfo.setMenuItem(menuItem);
                fragmentInfo.setSubFragment(menuItem.getText());

                if (isDefault)
                {
                    if (stackFragmentInfos.size() == 0)
                    {
                        fragmentInfo.setTransactionID(ft.replace(R.id.container, fragmentMenu, FragmentStoreLocator.class.getSimpleName()).addToBackStack(fragmentInfo.getMenuItem().getNativeFragment().toString()).commit());

                        stackFragmentInfos.clear();
                        fragmentInfoDefault = fragmentInfo;
                    }
                    else
                        goBack();
                }
                else
                {
                    fragmentInfo.setTransactionID(ft.add(R.id.container, fragmentMenu, FragmentStoreLocator.class.getSimpleName()).addToBackStack(fragmentInfo.getMenuItem().getNativeFragment().toString()).commit());
                    stackFragmentInfos.push(fragmentInfo);
                }

                getSupportFragmentManager().executePendingTransactions();
            }
        }
        else
            return;

        invalidateOptionsMenu();
    }

    /**
     * Opens a menu item in a web view. Home requests may be replaced by the roaming page or the
     * home item while roaming; a request for the page already showing reuses its fragment;
     * otherwise a new fragment replaces home or is added above it.
     */
    private void naviguateToWebView(DrawerMenuItem it, final boolean bLoginFirst, final boolean animate, final boolean isDefault, final PushNotificationAction action, final String pushID, final String pushCampaignMemberID, final String pushProduct, final boolean doReloadPage)
    {
        final VivaProfile currentProfile = DataAccess.getInstance().getCurrentProfile();

        // The page opens when requireLogin is null or "false", or when it is "true" and the
        // profile has a non-empty username; any other case does nothing.
        if ((it.getRequireLogin() == null || it.getRequireLogin().equals("false")) || (it.getRequireLogin() != null && it.getRequireLogin().equals("true") && (currentProfile.getUsername() != null && currentProfile.getUsername().length() != 0)))
        {
            boolean isRoaming = false;
            boolean isRoamingModeOn = false;
            // Roaming handling applies only to home requests from a logged-in user.
            if (vivaProfile.isLoggedIn() && isDefault)
            {
                if (Environment.isRoamingState(ActivityMainOld.this))
                {
                    // Roaming was detected, so the state flag is set and the page's roaming switch
                    // will be visible.
                    isRoamingModeOn = DataAccess.getInstance().isRoamingMode();

                    setRoamingDetected();

                    isRoaming = true;

                    // With roaming mode on and a roaming URL configured, a synthetic item for that
                    // URL replaces the requested one; with mode on but no URL, the switch shows as
                    // off.
                    if (isRoamingModeOn)
                    {
                        if (vivaProfile.getRoamingModeURL() != null && vivaProfile.getRoamingModeURL().length() > 0)
                        {
                            it = new DrawerMenuItem();
                            it.setText(getResources().getString(R.string.roaming_mode));
                            if (vivaProfile.getRoamingModeURL().lastIndexOf("?") > 0)
                                it.setUrl(vivaProfile.getRoamingModeURL() + "&" + "mcc=" + Environment.getMCC(ActivityMainOld.this) + "&" + "mnc=" + Environment.getMNC(ActivityMainOld.this));
                            else
                                it.setUrl(vivaProfile.getRoamingModeURL() + "?" + "mcc=" + Environment.getMCC(ActivityMainOld.this) + "&" + "mnc=" + Environment.getMNC(ActivityMainOld.this));
                        }
                        else
                        {
                            isRoaming = true;
                            isRoamingModeOn = false;
                        }
                    }
                    else
                    {
                        // With roaming mode off, home shows the profile's home item regardless of
                        // the item passed in, with the switch visible and off.
                        it = currentProfile.getHomeMenuItem();
                        isRoaming = true;
                        isRoamingModeOn = false;
                    }
                }
            }

            // Set from the item after roaming substitution, so a roaming page gets the
            // roaming-mode title.
            setToolbarTitle(it.getText());

            final FragmentInfo fragInfo = getActiveFragmentInfo();
            // Reuse requires no forced login, an active web view entry, and the same sub-fragment
            // text as the requested item, ignoring case.
            if (!bLoginFirst && fragInfo != null && fragInfo.getMenuItem() != null && fragInfo.getMenuItem().getNativeFragment() == DrawerMenuItem.NATIVEFRAGMENT.WEBVIEW && fragInfo.getSubFragment().compareToIgnoreCase(it.getText()) == 0)
            {
                // The "add" fragment is tried before "home", as in onResume.
                FragmentSTCWebView fragmentWebView = (FragmentSTCWebView) getSupportFragmentManager().findFragmentByTag(FragmentSTCWebView.class.getSimpleName() + "add");
                if (fragmentWebView == null)
                    fragmentWebView = (FragmentSTCWebView) getSupportFragmentManager().findFragmentByTag(FragmentSTCWebView.class.getSimpleName() + "home");

                if (fragmentWebView != null)
                {
                    // Re-attach the auth listener to this activity
                    fragmentWebView.setAuthListener(webViewAuthListener);

                    // A push action is forwarded to the existing page through update(); otherwise
                    // doReloadPage chooses a full reload over refreshIfNeeded(true).
                    if (action == null)
                    {
                        if (doReloadPage)
                            fragmentWebView.reload();
                        else
                            fragmentWebView.refreshIfNeeded(true);
                    }
                    else
                    {
                        fragmentWebView.update(action, pushID, pushCampaignMemberID, pushProduct);
                    }
                }
            }
            else
            {
                final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                if (animate)
                    ft.setTransition(FRAGMENT_TRANSITION);

                // A home request replaces the container with a new fragment tagged "home" and
                // rewrites fragmentInfoDefault.
                if (isDefault)
                {
                    // With an existing home and no forced login, goBack first returns to home and
                    // its entry is reused; otherwise a new home entry is created.
                    if (fragmentInfoDefault != null && !bLoginFirst)
                        goBack();
                    else
                        fragmentInfoDefault = new FragmentInfo();

                    // resIDTitle -1 tells goBack and goBackHomeAndRefresh to use the menu item's
                    // text as the title.
                    fragmentInfoDefault.setResIDTitle(-1);
                    fragmentInfoDefault.setDefault(isDefault);
                    fragmentInfoDefault.setMenuItem(it);
                    fragmentInfoDefault.setSubFragment(it.getText());

                    final FragmentSTCWebView fragmentMenu = new FragmentSTCWebView();
                    // Each new fragment gets the auth listener before being committed, so login
                    // callbacks reach this activity.
                    fragmentMenu.setAuthListener(webViewAuthListener);

                    final Bundle bn = new Bundle();
                    // Only home pages receive the roaming switch arguments; pages added above home
                    // omit them.
                    bn.putBoolean("roamingswitchvisible", isRoaming);
                    bn.putBoolean("roamingswitchturnedon", isRoamingModeOn);
                    bn.putString("urlRequest", it.getUrl());
                    // sso is added only when the item requires login.
                    if (it.getRequireLogin() != null && it.getRequireLogin().equals("true"))
                        bn.putString("sso", "true");

                    bn.putBoolean("enforcelogin", bLoginFirst);

                    if (action != null)
                    {
                        bn.putParcelable("PushNotificationAction", action);
                        bn.putString("pushid", pushID);
                        bn.putString("pushcampaignmemberid", pushCampaignMemberID);
                        bn.putString("pushproduct", pushProduct);
                    }
                    fragmentMenu.setArguments(bn);

                    // The back stack entry name combines the native type with the page text.
                    final FragmentTransaction ft2 = ft.replace(R.id.container, fragmentMenu, FragmentSTCWebView.class.getSimpleName() + "home").addToBackStack(fragmentInfoDefault.getMenuItem().getNativeFragment().toString() + fragmentInfoDefault.getSubFragment());
                    // commitAllowingStateLoss lets the commit go through after the state is saved;
                    // an exception from it leaves the previous transaction ID in place.
                    try
                    {
                        fragmentInfoDefault.setTransactionID(ft2.commitAllowingStateLoss());
                    }
                    catch (final Exception e)
                    {

                    }
                    finally
                    {
                        // Runs whether or not the commit threw, so after a home request the stack
                        // is empty and the new home entry is active.
                        stackFragmentInfos.clear();
                    }
                }
                else
                {
                    // Because getFragmentInfoFromStack matches on native type, any web view entry
                    // in the stack qualifies, and entries above it are popped.
                    final FragmentInfo fragInfoLoc = getFragmentInfoFromStack(it);
                    if (fragInfoLoc != null)
                    {
                        // The found entry is reused with the new item, text and arguments instead
                        // of building a new one.
                        fragInfoLoc.setSubFragment(it.getText());

                        final FragmentSTCWebView fragmentMenu = new FragmentSTCWebView();
                        fragmentMenu.setAuthListener(webViewAuthListener);

                        fragInfoLoc.setResIDTitle(-1);
                        fragInfoLoc.setDefault(isDefault);
                        fragInfoLoc.setMenuItem(it);
                        fragInfoLoc.setSubFragment(it.getText());

                        final Bundle bn = new Bundle();
                        bn.putString("urlRequest", it.getUrl());
                        if (it.getRequireLogin() != null && it.getRequireLogin().equals("true"))
                            bn.putString("sso", "true");

                        bn.putBoolean("enforcelogin", bLoginFirst);

                        if (action != null)
                        {
                            bn.putParcelable("PushNotificationAction", action);
                            bn.putString("pushid", pushID);
                            bn.putString("pushcampaignmemberid", pushCampaignMemberID);
                            bn.putString("pushproduct", pushProduct);
                        }
                        fragmentMenu.setArguments(bn);

                        // The shade covers the container while the old page is removed and the new
                        // one added, and is hidden 500 ms later.
                        llShade.setVisibility(View.VISIBLE);

                        // Pops back to the home transaction and empties the stack, so after the
                        // push below the new page is the only added entry.
                        closeWebViewFragment();
                        setToolbarTitle(it.getText());
                        fragInfoLoc.setTransactionID(ft.add(R.id.container, fragmentMenu, FragmentSTCWebView.class.getSimpleName() + "add").addToBackStack(fragInfoLoc.getMenuItem().getNativeFragment().toString()).commit());
                        // The reused entry goes back on the stack that closeWebViewFragment just
                        // emptied.
                        stackFragmentInfos.push(fragInfoLoc);

                        getSupportFragmentManager().executePendingTransactions();
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                llShade.setVisibility(View.GONE);
                            }
                        }, 500);
                    }
                    else
                    {
                        // No web view in the stack: a new page is added above the current screen
                        // and pushed.
                        final FragmentSTCWebView fragmentMenu = new FragmentSTCWebView();
                        fragmentMenu.setAuthListener(webViewAuthListener);

                        final FragmentInfo fi = new FragmentInfo();
                        fi.setResIDTitle(-1);
                        fi.setDefault(isDefault);
                        fi.setMenuItem(it);
                        fi.setSubFragment(it.getText());

                        final Bundle bn = new Bundle();
                        bn.putString("urlRequest", it.getUrl());
                        if (it.getRequireLogin() != null && it.getRequireLogin().equals("true"))
                            bn.putString("sso", "true");

                        bn.putBoolean("enforcelogin", bLoginFirst);

                        if (action != null)
                        {
                            bn.putParcelable("PushNotificationAction", action);
                            bn.putString("pushid", pushID);
                            bn.putString("pushcampaignmemberid", pushCampaignMemberID);
                            bn.putString("pushproduct", pushProduct);
                        }
                        fragmentMenu.setArguments(bn);

                        fi.setTransactionID(ft.add(R.id.container, fragmentMenu, FragmentSTCWebView.class.getSimpleName() + "add").addToBackStack(fi.getMenuItem().getNativeFragment().toString()).commit());
                        stackFragmentInfos.push(fi);
                        getSupportFragmentManager().executePendingTransactions();
                    }

                    // Reached only on the non-default paths; the home path leaves the menu as it
                    // is.
                    invalidateOptionsMenu();
                }
            }
        }
    }

    /**
     * Opens an arbitrary URL as a web page above home with sso=true. The first web view entry in
     * the stack is reused when present, after closing back to home; otherwise a new entry is
     * pushed. A null title leaves the toolbar title unchanged.
     */
    private void naviguateToWebView(String title, final boolean bLoginFirst, String url, final boolean animate, final PushNotificationAction action, final String pushID, final String pushCampaignMemberID, final String pushProduct)
    {
        // onLoginNeeded passes a null title, so the current title stays.
        if (title != null)
            setToolbarTitle(title);

        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (animate)
            ft.setTransition(FRAGMENT_TRANSITION);

        // The synthetic item is marked WEBVIEW, so the web view checks elsewhere treat this page
        // like a web menu item.
        final DrawerMenuItem webMenuItem = new DrawerMenuItem();
        webMenuItem.setText(title);
        webMenuItem.setUrl(url);
        webMenuItem.setNativeFragment(DrawerMenuItem.NATIVEFRAGMENT.WEBVIEW);
        webMenuItem.setIsNative(0);

        // Trims the stack down to the first web view entry when one exists.
        final FragmentInfo fragInfo = getWebFragmentInfoFromStack();
        final FragmentInfo fi = fragInfo == null ? new FragmentInfo() : fragInfo;

        fi.setSubFragment(title);
        fi.setResIDTitle(-1);
        fi.setDefault(false);
        fi.setMenuItem(webMenuItem);
        fi.setSubFragment(title);

        final FragmentSTCWebView fragmentMenu = new FragmentSTCWebView();
        fragmentMenu.setAuthListener(webViewAuthListener);

        final Bundle bn = new Bundle();
        bn.putString("urlRequest", url);
        // sso is set unconditionally here, unlike the menu item overload.
        bn.putString("sso", "true");

        bn.putBoolean("enforcelogin", bLoginFirst);

        if (action != null)
        {
            bn.putParcelable("PushNotificationAction", action);
            bn.putString("pushid", pushID);
            bn.putString("pushcampaignmemberid", pushCampaignMemberID);
            bn.putString("pushproduct", pushProduct);
        }
        fragmentMenu.setArguments(bn);

        // Reuse path: shade on, back to home, the reused entry pushed as the only added screen,
        // shade off after 500 ms.
        if (fragInfo != null)
        {
            llShade.setVisibility(View.VISIBLE);

            // Empties the stack and pops to home before the new page is added.
            closeWebViewFragment();
            if (title != null)
                setToolbarTitle(title);

            // The back stack name comes from the reused entry's menu item, which was replaced with
            // the synthetic WEBVIEW item above.
            fi.setTransactionID(ft.add(R.id.container, fragmentMenu, FragmentSTCWebView.class.getSimpleName() + "add").addToBackStack(fragInfo.getMenuItem().getNativeFragment().toString()).commit());
            stackFragmentInfos.push(fi);

            getSupportFragmentManager().executePendingTransactions();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    llShade.setVisibility(View.GONE);
                }
            }, 500);
        }
        else
        {
            // Without a web view in the stack, the page is simply added and pushed above the
            // current screen.
            fi.setTransactionID(ft.add(R.id.container, fragmentMenu, FragmentSTCWebView.class.getSimpleName() + "add").addToBackStack(fi.getMenuItem().getNativeFragment().toString()).commit());
            stackFragmentInfos.push(fi);
            getSupportFragmentManager().executePendingTransactions();
        }

        invalidateOptionsMenu();
    }

    /**
     * Pops the back stack to the home transaction and empties the stack, removing every added
     * screen, not only web pages; with no home entry it does nothing.
     */
    public void closeWebViewFragment()
    {
        final FragmentManager fSupport = getSupportFragmentManager();
        if (fragmentInfoDefault != null)
        {
            // Flags 0 keep the home transaction itself and remove everything above it.
            fSupport.popBackStackImmediate(fragmentInfoDefault.getTransactionID(), 0);

            stackFragmentInfos.clear();
        }
    }

    /**
     * Returns to the home screen. A web view gets the first chance to go back in its own history;
     * otherwise all added screens are popped, tab 0 is highlighted, the title is restored and the
     * home page refreshed. With no home entry the activity finishes.
     */
    @Override
    public void goBack()
    {
        // Any visible progress indicator is hidden before navigating.
        hideProgress();

        final FragmentManager fSupport = getSupportFragmentManager();
        // fragmentInfoDefault is null before any home screen exists and after onBackPressed clears
        // it, and in both cases this ends the activity.
        if (fragmentInfoDefault != null)
        {
            final FragmentInfo currentFragmentInfo = getActiveFragmentInfo();
            // Only a web view as the active screen can consume the back step.
            if (currentFragmentInfo != null && currentFragmentInfo.getMenuItem() != null && currentFragmentInfo.getMenuItem().getNativeFragment() == DrawerMenuItem.NATIVEFRAGMENT.WEBVIEW)
            {
                FragmentSTCWebView fragmentWebView;
                // The home entry's fragment is tagged "home" and added pages "add", matching the
                // commits in naviguateToWebView.
                if (currentFragmentInfo.isDefault())
                    fragmentWebView = (FragmentSTCWebView) getSupportFragmentManager().findFragmentByTag(FragmentSTCWebView.class.getSimpleName() + "home");
                else
                    fragmentWebView = (FragmentSTCWebView) getSupportFragmentManager().findFragmentByTag(FragmentSTCWebView.class.getSimpleName() + "add");

                if (fragmentWebView != null)
                {
                    // Re-attach the auth listener to this activity
                    fragmentWebView.setAuthListener(webViewAuthListener);

                    // A page that went back in its own history ends the back step here.
                    if(fragmentWebView.tryGoBackInFragment())
                        return;
                }
            }

            // Restores the drawer icon in the toolbar.
            enableViews(false);
            // Pops everything above the home transaction; the stack is emptied to match.
            fSupport.popBackStackImmediate(fragmentInfoDefault.getTransactionID(), 0);
            stackFragmentInfos.clear();

            // Tab 0 is only highlighted, with doOpenFeature false, so home is not reopened on top
            // of the pop.
            final NavTab nt = vivaProfile.getNavigationTabs().get(0);
            setTabSelected(nt, getTabImageView(nt), vivaProfile.getLocaleLanguage(), false);

            // -1 means the title comes from the home menu item text; any other value is a string
            // resource.
            if (fragmentInfoDefault.getResIDTitle() == -1)
                setToolbarTitle(fragmentInfoDefault.getMenuItem().getText());
            else
                setToolbarTitle(fragmentInfoDefault.getResIDTitle());

            // The first goBack after a language restart only clears the flag, skipping the menu
            // rebuild and home refresh.
            if (languageChanged)
            {
                languageChanged = false;
            }
            else
            {
                // The options menu is rebuilt for home, then the home page refreshes if needed.
                invalidateOptionsMenu();

                final FragmentSTCWebView fragmentWebView = (FragmentSTCWebView) getSupportFragmentManager().findFragmentByTag(FragmentSTCWebView.class.getSimpleName() + "home");
                if (fragmentWebView != null)
                {
                    vivaProfile.isLoggedIn();
                    // Re-attach the auth listener to this activity
                    fragmentWebView.setAuthListener(webViewAuthListener);
                    // When the page needed no refresh and nothing is marked unread, the unread
                    // count fetch is triggered instead.
                    if (!fragmentWebView.refreshIfNeeded(false) && !DataAccess.getInstance().getCurrentProfile().areThereUnreadNotifications())
                        retrieveUnreadNotificationCount();
                }
            }
        }
        else
            finish();
    }

    /**
     * Same pop back to home as goBack, without giving a web view the chance to go back in its
     * history or resetting the tab highlight, and asking the home page to refresh with true.
     */
    @Override
    public void goBackHomeAndRefresh()
    {
        hideProgress();

        getActiveFragmentInfo();

        // Finishes the activity when there is no home entry.
        final FragmentManager fSupport = getSupportFragmentManager();
        if (fragmentInfoDefault != null)
        {
            enableViews(false);
            fSupport.popBackStackImmediate(fragmentInfoDefault.getTransactionID(), 0);
            stackFragmentInfos.clear();

            if (fragmentInfoDefault.getResIDTitle() == -1)
                setToolbarTitle(fragmentInfoDefault.getMenuItem().getText());
            else
                setToolbarTitle(fragmentInfoDefault.getResIDTitle());

            invalidateOptionsMenu();

            final FragmentSTCWebView fragmentWebView = (FragmentSTCWebView) getSupportFragmentManager().findFragmentByTag(FragmentSTCWebView.class.getSimpleName() + "home");
            if (fragmentWebView != null)
            {
                vivaProfile.isLoggedIn();
                // Re-attach the auth listener to this activity
                fragmentWebView.setAuthListener(webViewAuthListener);
                // refreshIfNeeded receives true here where goBack passes false.
                if (!fragmentWebView.refreshIfNeeded(true) && !DataAccess.getInstance().getCurrentProfile().areThereUnreadNotifications())
                    retrieveUnreadNotificationCount();
            }
        }
        else
            finish();
    }

    /**
     * Marks the next creation and the next goBack as following a language change.
     */
    public void setLanguageChanged()
    {
        languageChanged = true;
    }

    /**
     * Dispatches a push action by its type, compared ignoring case: "inapp" opens a menu item or
     * URL in a web view, "native" opens a native screen, "tapped" opens the localized URL, and
     * "external" hands the localized URL to openExternal. Other types do nothing.
     */
    private void processPushNotification(final String pushID, final String pushCampaignMemberID, final String pushProduct, final PushNotificationAction na)
    {
        final VivaProfile currentProfile = DataAccess.getInstance().getCurrentProfile();
        // The push ID, campaign member ID and product are carried into the web view arguments so
        // the page receives them.
        if (na.getType().compareToIgnoreCase("inapp") == 0)
        {
            // The menu item lookup uses the English link regardless of the current language.
            final DrawerMenuItem it = DataAccess.getInstance().getDrawerMenuItemByUrl(na.getLinkEnglish());
            if (it != null)
            {
                // A link equal to the home item's URL, ignoring case, replaces home; any other
                // link opens above home. doReloadPage is false, so an already-open page gets
                // update() with the action.
                if (fragmentInfoDefault != null && fragmentInfoDefault.getMenuItem() != null && it.getUrl().compareToIgnoreCase(fragmentInfoDefault.getMenuItem().getUrl()) == 0)
                    naviguateToWebView(it, false, true, true, na, pushID, pushCampaignMemberID, pushProduct, false);
                else
                    naviguateToWebView(it, false, true, false, na, pushID, pushCampaignMemberID, pushProduct, false);
            }
            else
            {
                // Links not in the menu open as plain URL pages, with title and link picked by the
                // current language.
                if (currentProfile.getLocaleLanguage().compareToIgnoreCase("ar") == 0)
                    naviguateToWebView(na.getTitleArabic(), false, na.getLinkArabic(), true, na, pushID, pushCampaignMemberID, pushProduct);
                else
                    naviguateToWebView(na.getTitleEnglish(), false, na.getLinkEnglish(), true, na, pushID, pushCampaignMemberID, pushProduct);
            }
        }
        else if (na.getType().compareToIgnoreCase("native") == 0)
        {
            // Unknown native links become a local native item with the English link as URL and a
            // localized title.
            DrawerMenuItem mi = DataAccess.getInstance().getDrawerMenuItemByUrl(na.getLinkEnglish());
            if (mi == null)
            {
                mi = new DrawerMenuItem();
                mi.setIsNative(1);
                mi.setUrl(na.getLinkEnglish());

                if (currentProfile.getLocaleLanguage().compareToIgnoreCase("ar") == 0)
                    mi.setText(na.getTitleArabic());
                else
                    mi.setText(na.getTitleEnglish());
            }

            // Items whose native fragment type is NA are ignored.
            if (mi.getNativeFragment() != DrawerMenuItem.NATIVEFRAGMENT.NA)
            {
                // As with in-app links, matching the home URL opens the screen as the default
                // instead of above home.
                if (fragmentInfoDefault != null && fragmentInfoDefault.getMenuItem() != null && mi.getUrl().compareToIgnoreCase(fragmentInfoDefault.getMenuItem().getUrl()) == 0)
                    openFeature(mi, true, true, false, false);
                else
                    openFeature(mi, true, false, false, false);
            }
        }
        else if (na.getType().compareToIgnoreCase("tapped") == 0)
        {
            // "tapped" actions skip the menu lookup and open the localized URL directly.
            if (currentProfile.getLocaleLanguage().compareToIgnoreCase("ar") == 0)
                naviguateToWebView(na.getTitleArabic(), false, na.getLinkArabic(), true, na, pushID, pushCampaignMemberID, pushProduct);
            else
                naviguateToWebView(na.getTitleEnglish(), false, na.getLinkEnglish(), true, na, pushID, pushCampaignMemberID, pushProduct);
        }
        else if (na.getType().compareToIgnoreCase("external") == 0)
        {
            // "external" actions leave the app through openExternal with the localized link.
            if (currentProfile.getLocaleLanguage().compareToIgnoreCase("ar") == 0)
                openExternal(na.getLinkArabic());
            else
                openExternal(na.getLinkEnglish());
        }
    }

    /**
     * Sends a logged-out deep link to the guest screen; any "n" parameter, whatever its value,
     * opens it with FORGOTPASSWORDOPEN=1.
     */
    private void processLoggedOutDeepLink(final Uri deepLink)
    {
        // getQueryParameter returns null when the parameter is missing, so an empty "n" still
        // counts as present.
        if (deepLink.getQueryParameter("n") != null)
        {
            final Intent in = new Intent(this, ActivityGuestMain.class);
            in.putExtra("FORGOTPASSWORDOPEN", 1);
            startActivity(in);

            return;
        }

        // Links without "n" open the guest screen with no extras.
        startActivity(new Intent(this, ActivityGuestMain.class));
    }

    /**
     * Handles a logged-in deep link by its first present query parameter, checked in the order "n"
     * (native screen), "w" (web URL), "p" (code resolved by the server); each runs 500 ms later on
     * handler and the other parameters are ignored.
     */
    private void processDeepLink(final Uri deepLink, final VivaProfile profile)
    {
        // For example, a link with both n=x and w=y opens only the native screen for x.
        final String valueN = deepLink.getQueryParameter("n");
        if (valueN != null)
        {
            // The navigation is posted 500 ms ahead, after the caller returns.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    openNativeScreen(valueN, profile);
                }
            }, 500);

            return;
        }

        // A "w" value is a full URL opened in the app or the browser depending on its host.
        final String valueW = deepLink.getQueryParameter("w");
        if (valueW != null)
        {
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Only the app's own sites open in the signed-in web view; any other link
                    // opens in the browser.
                    final Uri uriW = Uri.parse(valueW);
                    final String hostW = uriW.getHost();
                    // The https scheme and host are compared ignoring case against a fixed list;
                    // any other value, including http links to those hosts, goes to openExternal.
                    // Matches open with the single-space title " ".
                    if ("https".equalsIgnoreCase(uriW.getScheme()) && ("selfcare.example".equalsIgnoreCase(hostW)
                            || "scp.stc.com.bh".equalsIgnoreCase(hostW) || "shop.stc.com.bh".equalsIgnoreCase(hostW)))
                        naviguateToWebView(" ", false, valueW, true, null, null, null, null);
                    else
                        openExternal(valueW);
                }
            }, 500);

            return;
        }

        // A "p" value is a code that openDeepLink sends to the server to learn what to open.
        final String valueP = deepLink.getQueryParameter("p");
        if (valueP != null)
        {
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    openDeepLink(valueP, profile);
                }
            }, 500);

            return;
        }
    }

    /**
     * Shows a modal progress dialog, resolves the code on a new thread, then on handler opens a
     * web page for type "web" or a native screen for type "native"; other types close the dialog
     * and open nothing.
     */
    private void openDeepLink(final String value, final VivaProfile profile)
    {
        // This local dialog is separate from the shared pDialog field, so the blocking helpers do
        // not touch it.
        final ProgressDialog pDialog = displayModalProgressDialog(R.string.generic_inprogress);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Network call on the new thread; the dialog is dismissed first thing in the
                // posted runnable whatever the outcome.
                final DataResult methodResult = DataAccess.getInstance().getDeepLinkURL(value);
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        pDialog.dismiss();
                        // A success whose data is not a DeepLink shows the generic error; a failed
                        // call shows its own error through displayErrorSnackBar.
                        if (methodResult.getCode() == DataResult.DATACODE.SUCCESS)
                        {
                            if (methodResult.getData() != null && methodResult.getData() instanceof ParseProvider.DeepLink)
                            {
                                final ParseProvider.DeepLink deepLink = (ParseProvider.DeepLink) methodResult.getData();
                                // Type names are compared ignoring case.
                                if (deepLink.type.compareToIgnoreCase("web") == 0)
                                    naviguateToWebView(" ", false, deepLink.url, true, null, null, null, null);
                                else
                                {
                                    if (deepLink.type.compareToIgnoreCase("native") == 0)
                                        openNativeScreen(deepLink.url, profile);
                                }
                            }
                            else
                            {
                               // Success with missing or unexpected data is reported with the
                               // generic error text.
                               displayErrorSnackBar(getString(R.string.err_generic));
                            }
                        }
                        else
                        {
                            // Failures are shown from the result itself, passing -1 and null for
                            // the other two arguments.
                            displayErrorSnackBar(methodResult, -1, null);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Opens a native screen by URL: the drawer item with that URL if one exists, otherwise a local
     * native item; "forgotpwd" is redirected to the profile URL. Items of type NA open nothing.
     */
    @Override
    public void openNativeScreen(final String nativeURL, final VivaProfile profile)
    {
        // The lookup checks the drawer menu first, so server-defined items take precedence over
        // local ones.
        DrawerMenuItem mi = DataAccess.getInstance().getDrawerMenuItemByUrl(nativeURL);
        if (mi == null)
        {
            // The check ignores case, so "ForgotPwd" is also redirected to the profile page.
            if (nativeURL.compareToIgnoreCase("forgotpwd") == 0)
            {
                mi = new DrawerMenuItem();
                mi.setIsNative(1);
                mi.setText("");
                mi.setUrl(profile.getProfileURL());
            }
            else
            {
                mi = new DrawerMenuItem();
                mi.setIsNative(1);
                mi.setText("");
                mi.setUrl(nativeURL);
            }
        }

        // Opened above home, with no forced login and no reload.
        if (mi.getNativeFragment() != DrawerMenuItem.NATIVEFRAGMENT.NA)
            openFeature(mi, true, false, false, false);
    }

    /**
     * Animates the toolbar between the drawer icon and a back arrow. Enabling sets a back icon
     * whose tap sends the active web view back in its history; disabling puts back the drawer icon
     * and its open/close listener. A request matching the current state does nothing.
     */
    public void enableViews(final boolean enable)
    {
        if (enable)
        {
            // isBackInPlaceOfBurger is set when the animation starts, not when it ends, so a
            // repeat call during the 500 ms run is ignored.
            if (!isBackInPlaceOfBurger)
            {
                // The toggle's drawer slide offset is driven from 0 to 1 over 500 ms with a
                // decelerate curve, as if the drawer were sliding.
                ValueAnimator va = ValueAnimator.ofFloat(0, 1);
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    public void onAnimationUpdate(final ValueAnimator animation)
                    {
                        // onDrawerSlide is called only when a drawer exists, since toggle is
                        // created only then.
                        final float offset = (float) animation.getAnimatedValue();
                        if (drawer != null)
                            toggle.onDrawerSlide(drawer, offset);
                    }
                });
                va.addListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        // Icon and listener are swapped at the end of the animation.
                        if (drawer != null)
                        {
                            toggle.setDrawerIndicatorEnabled(false);
                            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                            final Toolbar toolbar = findViewById(R.id.toolbar);
                            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);

                            // The back listener acts only when a web view is the active screen; on
                            // other screens a tap does nothing.
                            toggle.setToolbarNavigationClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    final FragmentInfo fragInfo = getActiveFragmentInfo();
                                    // The "add" fragment is preferred over "home", and the
                                    // listener is reattached before going back.
                                    if (fragInfo != null && fragInfo.getMenuItem() != null && fragInfo.getMenuItem().getNativeFragment() == DrawerMenuItem.NATIVEFRAGMENT.WEBVIEW)
                                    {
                                        FragmentSTCWebView fragmentWebView = (FragmentSTCWebView) getSupportFragmentManager().findFragmentByTag(FragmentSTCWebView.class.getSimpleName() + "add");
                                        if (fragmentWebView == null)
                                            fragmentWebView = (FragmentSTCWebView) getSupportFragmentManager().findFragmentByTag(FragmentSTCWebView.class.getSimpleName() + "home");

                                        if (fragmentWebView != null)
                                        {
                                            // Re-attach the auth listener to this activity
                                            fragmentWebView.setAuthListener(webViewAuthListener);
                                            fragmentWebView.goBackInFragment();
                                        }
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation)
                    {

                    }
                });
                va.setInterpolator(new DecelerateInterpolator());
                va.setDuration(500);
                va.start();

                isBackInPlaceOfBurger = true;
            }
        }
        else
        {
            if (isBackInPlaceOfBurger)
            {
                // The reverse run drives the offset from 1 back to 0.
                ValueAnimator va = ValueAnimator.ofFloat(1, 0);
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    public void onAnimationUpdate(final ValueAnimator animation)
                    {
                        final float offset = (float) animation.getAnimatedValue();
                        if (drawer != null)
                            toggle.onDrawerSlide(drawer, offset);
                    }
                });
                va.addListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        // The up affordance is turned off before the drawer icon is restored.
                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

                        if (drawer != null)
                        {
                            // The indicator is enabled and disabled again and the listener cleared
                            // before ic_drawer and the open/close listener are installed, the same
                            // end state onCreate sets up.
                            toggle.setDrawerIndicatorEnabled(true);
                            toggle.setToolbarNavigationClickListener(null);
                            toggle.setDrawerIndicatorEnabled(false);
                            Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_drawer, getTheme());
                            toggle.setHomeAsUpIndicator(d);
                            // Same open/close behaviour as the listener installed in onCreate.
                            toggle.setToolbarNavigationClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    if (drawer != null)
                                    {
                                        if (drawer.isDrawerVisible(GravityCompat.START))
                                            drawer.closeDrawer(GravityCompat.START);
                                        else
                                            drawer.openDrawer(GravityCompat.START);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation)
                    {

                    }
                });
                va.setInterpolator(new DecelerateInterpolator());
                va.setDuration(500);
                va.start();

                isBackInPlaceOfBurger = false;
            }
        }
    }

    public void updateToolbar(final boolean enable, final String title, final String currentURL)
    {
        final FragmentInfo fragInfo = getActiveFragmentInfo();
        // Pages whose URL does not match the active entry leave the toolbar untouched.
        if (fragInfo != null && fragInfo.getMenuItem() != null && (fragInfo.getMenuItem().getUrl().compareToIgnoreCase(currentURL) == 0 || fragInfo.getMenuItem().getUrl().compareToIgnoreCase(currentURL.replace("?source=mapp", "")) == 0 || currentURL.contains(fragInfo.getMenuItem().getUrl())))
        {
            enableViews(enable);

            // An empty or null title keeps the current title.
            if (title != null && title.length() > 0)
                setToolbarTitle(title);
        }
    }

    /**
     * Clears the unread flag and rebuilds the options menu.
     */
    public void resetNotifications()
    {
        DataAccess.getInstance().getCurrentProfile().setUnreadNotifications(false);

        invalidateOptionsMenu();
    }

    /**
     * Signs out and opens the guest screen with no extras, finishing this activity.
     */
    public void signOut()
    {
        signOut(() ->
        {
            startActivity(new Intent(ActivityMainOld.this, ActivityGuestMain.class));
            finish();
        });
    }

    /**
     * Signs out and opens the guest screen with LOGINOPEN=1.
     */
    public void signOutToLogin()
    {
        signOut(() ->
        {
            final Intent in = new Intent(ActivityMainOld.this, ActivityGuestMain.class);
            in.putExtra("LOGINOPEN", 1);
            startActivity(in);
            finish();
        });
    }

    /**
     * Signs out and passes the given URL to the guest screen as open_browser_url.
     */
    public void signOut(final String url)
    {
        signOut(new ActionBarActivityBase.IAuthLogout()
        {
            @Override
            public void onLoggedOut()
            {
                final Intent in = new Intent(ActivityMainOld.this, ActivityGuestMain.class);
                in.putExtra("open_browser_url", url);
                startActivity(in);
                finish();
            }
        });
    }

    /**
     * Shared sign-out: shows progress, logs out of the communication chat, then on a new thread
     * reads the push token and logs out of DataAccess; back on handler it reports the logout with
     * the token, clears cookies, hides progress and runs the callback.
     */
    private void signOut(final ActionBarActivityBase.IAuthLogout callback)
    {
        final DataAccess dataAccess = DataAccess.getInstance();

        // Progress stays visible until the posted runnable hides it.
        displayProgress();

        disableUI();

        // Called on the main thread before the background logout starts.
        logoutFromCommunicationChat();

        new Thread(() ->
        {
            // The push token is read synchronously before dataAccess.logout() and handed to
            // informServerOfLogout afterwards.
            final String token = Environment.getFCMInstanceTokenSync();

            // Blocking logout call, run on the new thread.
            dataAccess.logout();

            handler.post(() ->
            {
                // Starts its own thread, and does nothing when no token was obtained.
                informServerOfLogout(token);

                clearCookies();

                enableUI();
                hideProgress();

                // The callbacks start the guest activity and finish this one; a null callback ends
                // the sign-out on this screen.
                if (callback != null)
                    callback.onLoggedOut();
            });
        }).start();
    }

    /**
     * Switches to Arabic when the profile's language is not already "ar": saves the new locale,
     * refetches the menu in Arabic, and on success relaunches the app through the splash screen;
     * on failure the profile reverts to English.
     */
    public void selectArabicLanguage()
    {
        final VivaProfile profile = DataAccess.getInstance().getCurrentProfile();
        // The comparison is an exact, case-sensitive compareTo.
        if (profile.getLocaleLanguage().compareTo("ar") != 0)
        {
            profile.setLocaleLanguage("ar");
            profile.setLocaleCountry("AR");
            DataAccess.getInstance().saveProfile(profile);

            // INVALID makes refreshMenuNative show the blocking dialog and call back on both
            // success and failure.
            refreshMenuNative(Cache.CACHESTATE.INVALID, new IMenuNativeListener()
            {
                @Override
                public void onMenuRetrieved()
                {
                    // The language change is reported on its own thread and is not waited for
                    // before the restart.
                    informServerOfLanguageChange();

                    DataAccess.getInstance().invalidateCachedData();
                    DataAccess.getInstance().validateDrawerMenuItems();

                    // The app locale and the RTL layout direction are applied before the restart.
                    Environment.changeLocale(profile.getLocaleLanguage(), profile.getLocaleCountry(), ActivityMainOld.this);
                    ViewCompat.setLayoutDirection(ActivityMainOld.this.getWindow().getDecorView(), ViewCompat.LAYOUT_DIRECTION_RTL);
                    setLanguageChanged();

                    clearCookies();

                    DataAccess.getInstance().invalidateCachedData();
                    // The menu items are cleared so the relaunched app loads them again.
                    profile.clearDrawerMenuItems();
                    // FLAG_ACTIVITY_NEW_TASK starts the splash screen in a new task before the
                    // process ends.
                    final Intent intent = new Intent(ActivityMainOld.this, ActivitySplash.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    // Runtime.exit(0) ends the process right after the splash launch request, so
                    // nothing after it runs and the app restarts from the splash screen in the new
                    // language.
                    Runtime.getRuntime().exit(0);
                }

                @Override
                public void onError()
                {
                    final VivaProfile currentProfile = DataAccess.getInstance().getCurrentProfile();
                    // On failure the saved locale goes back to en/US, undoing the change saved
                    // above.
                    currentProfile.setLocaleLanguage("en");
                    currentProfile.setLocaleCountry("US");
                    DataAccess.getInstance().saveProfile(currentProfile);
                }
            });
        }
    }

    /**
     * English counterpart of selectArabicLanguage: en/US and LTR on success, back to ar/AR on
     * failure.
     */
    public void selectEnglishLanguage()
    {
        final VivaProfile profile = DataAccess.getInstance().getCurrentProfile();
        // Does nothing when the profile is already "en".
        if (profile.getLocaleLanguage().compareTo("en") != 0)
        {
            profile.setLocaleLanguage("en");
            profile.setLocaleCountry("US");
            DataAccess.getInstance().saveProfile(profile);

            refreshMenuNative(Cache.CACHESTATE.INVALID, new IMenuNativeListener()
            {
                @Override
                public void onMenuRetrieved()
                {
                    informServerOfLanguageChange();

                    DataAccess.getInstance().invalidateCachedData();
                    DataAccess.getInstance().validateDrawerMenuItems();

                    Environment.changeLocale(profile.getLocaleLanguage(), profile.getLocaleCountry(), ActivityMainOld.this);
                    // Layout direction is set to LTR before the process restarts.
                    ViewCompat.setLayoutDirection(ActivityMainOld.this.getWindow().getDecorView(), ViewCompat.LAYOUT_DIRECTION_LTR);
                    setLanguageChanged();

                    clearCookies();

                    DataAccess.getInstance().invalidateCachedData();
                    profile.clearDrawerMenuItems();
                    final Intent intent = new Intent(ActivityMainOld.this, ActivitySplash.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    Runtime.getRuntime().exit(0);
                }

                @Override
                public void onError()
                {
                    final VivaProfile currentProfile = DataAccess.getInstance().getCurrentProfile();
                    // On failure the saved locale goes back to ar/AR.
                    currentProfile.setLocaleLanguage("ar");
                    currentProfile.setLocaleCountry("AR");
                    DataAccess.getInstance().saveProfile(currentProfile);
                }
            });
        }
    }

    /**
     * Sends the language update on a new thread without waiting for it and with no result
     * handling.
     */
    private void informServerOfLanguageChange()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Passes null for the token and 3 for the second argument.
                DataAccess.getInstance().updateServerToken(null, 3);
            }
        }).start();
    }

    /**
     * Reports the logout on a new thread, passing the token and 0 for the second argument.
     */
    private void informServerOfLogout(final String fcmInstanceToken)
    {
        // No request is sent when the token could not be read.
        if (fcmInstanceToken != null)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    DataAccess.getInstance().updateServerToken(fcmInstanceToken, 0);
                }
            }).start();
        }
    }

    /**
     * Reads the two onboarding preferences on a new thread and, on handler, opens the add-on
     * onboarding when ONBOARDINGADDON is below 1, else the app onboarding when ONBOARDINGAPP is
     * below 1; at most one set opens per call.
     */
    private void checkAppOnBoarding()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The preferences are cast straight to int, so they are expected to hold integer
                // values.
                final int valOnBoardingApp = (int) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.ONBOARDINGAPP);
                final int valOnBoardingAddon = (int) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.ONBOARDINGADDON);

                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The add-on check comes first, so app onboarding waits until the add-on
                        // value reaches 1 or more.
                        if (valOnBoardingAddon < 1)
                            openAddonOnBoardingScreens();
                        else if (valOnBoardingApp < 1)
                            openAppOnBoardingScreens();
                    }
                });
            }
        }).start();
    }

    /**
     * Closes the drawer and shows one of two restricted-access dialogs; in both, the first button
     * opens the trusted-devices information page in the current language.
     */
    private void displayRestrictedDialog(final boolean bUntrustedDevice)
    {
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null)
            drawer.closeDrawer(GravityCompat.START);

        // A true flag (from hasOneDeviceTrusted) shows the untrusted-device wording; false shows
        // the access-denied wording.
        if (bUntrustedDevice)
        {
            displayGenericDialog(R.string.trusted_dialog_untrusteddevice, R.string.trusted_dialog_untrusteddevice_description, R.drawable.trusted_warning, R.string.trusted_dialog_untrusteddevice_btn_about, R.string.dialog_btn_close, new ActionBarActivityBase.IGenericDialog()
            {
                @Override
                public DataResult onActionOneAsync()
                {
                    return new DataResult(DataResult.DATACODE.SUCCESS);
                }

                @Override
                public void onActionOne(DataResult result)
                {
                    // The page is opened in a separate web view activity with the trusted-devices
                    // title.
                    final Intent intent = new Intent(ActivityMainOld.this, ActivityWebView.class);
                    if (vivaProfile.getLocaleLanguage().equals("ar"))
                        intent.putExtra("urlRequest", "https://selfcare.example/ar/selfcare/about-trusted-devices");
                    else
                        intent.putExtra("urlRequest", "https://selfcare.example/en/selfcare/about-trusted-devices");

                    intent.putExtra("title", getResources().getString(R.string.trusted_title));
                    // Request code 2001 is not matched in onActivityResult, so its result goes to
                    // the base class.
                    startActivityForResult(intent, 2001);
                }

                @Override
                public void onActionTwo()
                {

                }

                @Override
                public void onCancel()
                {

                }
            });
        }
        else
            displayGenericDialog(R.string.trusted_dialog_accessdenied, R.string.trusted_dialog_accessdenied_description, R.drawable.trusted_warning, R.string.trusted_dialog_accessdenied_btn_learnmore, R.string.dialog_btn_close, new ActionBarActivityBase.IGenericDialog()
            {
                @Override
                public DataResult onActionOneAsync()
                {
                    return new DataResult(DataResult.DATACODE.SUCCESS);
                }

                @Override
                public void onActionOne(DataResult result)
                {
                    // Same page and request code as the untrusted-device variant.
                    final Intent intent = new Intent(ActivityMainOld.this, ActivityWebView.class);
                    if (vivaProfile.getLocaleLanguage().equals("ar"))
                        intent.putExtra("urlRequest", "https://selfcare.example/ar/selfcare/about-trusted-devices");
                    else
                        intent.putExtra("urlRequest", "https://selfcare.example/en/selfcare/about-trusted-devices");

                    intent.putExtra("title", getResources().getString(R.string.trusted_title));
                    startActivityForResult(intent, 2001);
                }

                @Override
                public void onActionTwo()
                {

                }

                @Override
                public void onCancel()
                {

                }
            });
    }

    public void retrieveUnreadNotificationCount()
    {
    }

    /**
     * Logs a button_click event with fixed category, action and label values for the inbox.
     */
    private void logFirebaseInboxClickEvent()
    {
        final Bundle params = new Bundle();
        params.putString("event_category", "Notification & Inbox");
        params.putString("event_action", "Navigation - Screen Link");
        params.putString("event_label", "Inbox");

        firebaseAnalytics.logEvent("button_click", params);
    }

    private void logFirebaseMyprofileClickEvent()
    {
        final Bundle params = new Bundle();
        params.putString("event_category", "Information");
        params.putString("event_action", "Navigation - Screen Link");
        params.putString("event_label", "My Profile");

        firebaseAnalytics.logEvent("button_click", params);
    }

    /**
     * Logs a menu_click event with the clicked item's own category, action and label.
     */
    private void logFirebaseDrawerMenuClickEvent(final String gaEventCategory, final String gaEventLabel, final String gaEventAction)
    {
        final Bundle params = new Bundle();
        params.putString("event_category", gaEventCategory);
        params.putString("event_action", gaEventAction);
        params.putString("event_label", gaEventLabel);

        firebaseAnalytics.logEvent("menu_click", params);
    }

    /**
     * Reopens the home item as the default screen, which re-evaluates roaming in
     * naviguateToWebView.
     */
    public void onRedirectToRoaming()
    {
        if (fragmentInfoDefault != null)
        {
            openFeature(fragmentInfoDefault.getMenuItem(), true, true, false, false);
        }
    }

    /**
     * Handles entering roaming once: when not yet in the roaming state, the home screen is
     * reopened if active, or otherwise the home web view's last load time is reset.
     */
    public void onRoamingOn()
    {
        // roamingState is not set here; naviguateToWebView sets it while reopening home.
        if (getActiveFragmentInfo() != null && !isRoamingState())
        {
            // Reopening home goes through the roaming branch of naviguateToWebView with no reload.
            if (getActiveFragmentInfo().isDefault())
                openFeature(fragmentInfoDefault.getMenuItem(), true, true, false, false);
            else
            {
                // Only the home page's load time is reset; the added screen on top is left as it
                // is.
                final FragmentSTCWebView fragmentWebView = (FragmentSTCWebView) getSupportFragmentManager().findFragmentByTag(FragmentSTCWebView.class.getSimpleName() + "home");
                if (fragmentWebView != null)
                    fragmentWebView.resetLastLoadTime();
            }
        }
    }

    /**
     * Handles leaving roaming once: clears the state and reopens home if active, otherwise resets
     * the home web view's load time.
     */
    public void onRoamingOut()
    {
        if (getActiveFragmentInfo() != null && isRoamingState())
        {
            // Cleared before reopening so the next roaming detection is treated as new.
            setNoRoamingDetected();

            if (getActiveFragmentInfo().isDefault())
                openFeature(fragmentInfoDefault.getMenuItem(), true, true, false, false);
            else
            {
                final FragmentSTCWebView fragmentWebView = (FragmentSTCWebView) getSupportFragmentManager().findFragmentByTag(FragmentSTCWebView.class.getSimpleName() + "home");
                if (fragmentWebView != null)
                    fragmentWebView.resetLastLoadTime();
            }
        }
    }

    /**
     * Saves roaming mode 1 and reopens home with a forced reload, so the roaming page replaces it;
     * returns false when there is no home entry.
     */
    public boolean turnOnRoamingMode()
    {
        if (fragmentInfoDefault != null)
        {
            // Persisted before reopening, because naviguateToWebView reads the mode through
            // DataAccess.
            DataAccess.getInstance().setRoamingMode(1);

            setRoamingDetected();

            // animate false and doReloadPage true.
            openFeature(fragmentInfoDefault.getMenuItem(), false, true, false, true);

            return true;
        }

        // Without a home entry nothing changes, including the saved mode.
        return false;
    }

    /**
     * Saves roaming mode 0 and reopens home with a forced reload; the roaming state flag is set as
     * in turnOnRoamingMode.
     */
    public boolean turnOffRoamingMode()
    {
        if (fragmentInfoDefault != null)
        {
            DataAccess.getInstance().setRoamingMode(0);

            // The flag is set here as well, so turning the mode off does not count as leaving
            // roaming for onRoamingOut.
            setRoamingDetected();

            openFeature(fragmentInfoDefault.getMenuItem(), false, true, false, true);

            return true;
        }

        return false;
    }

    /**
     * roamingState is the only state the three helpers below touch.
     */
    private void setRoamingDetected()
    {
        roamingState = true;
    }

    private void setNoRoamingDetected()
    {
        roamingState = false;
    }

    private boolean isRoamingState()
    {
        return roamingState;
    }

    private void checkGooglePlayServices()
    {
    }

    /**
     * Decides on a new thread whether to prompt about notification settings: nothing when
     * PUSHSETTINGS_POPUP is 1 or more; otherwise a check when the countdown date is 0 or at least
     * five days old. Example: a countdown saved three days ago gives diff 259200000, below
     * 432000000, so no check runs.
     */
    private void checkPushSettingsState()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The popup preference is cast straight to int; values of 1 or more switch the
                // prompt off.
                final int pushPopup = (int)DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.PUSHSETTINGS_POPUP);
                if (pushPopup < 1)
                {
                    // PUSHSETTINGS_COUNTDOWN holds the millisecond time of the last check that
                    // found everything enabled, 0 meaning none yet.
                    final long dateDisplayed = (long) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.PUSHSETTINGS_COUNTDOWN);
                    if (dateDisplayed == 0)
                    {
                        areNotificationsEnabled(new ActionBarActivityBase.INotificationsStatusRetrieved()
                        {
                            @Override
                            public void onResult(int result)
                            {
                                // Codes from areNotificationsEnabled: 10 means system
                                // notifications are on but a server preference is off; 0 restarts
                                // the five-day countdown; any other code, such as 1, 2, 3 or 11,
                                // shows the system-settings dialog with that code.
                                if (result == 10)
                                    displayNotificationSettingsDialog();
                                else if (result == 0)
                                    DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.PUSHSETTINGS_COUNTDOWN, new Date().getTime());
                                else
                                    displayNotificationSettingsSystematicDialog(result);
                            }
                        });
                    }
                    else
                    {
                        // Elapsed milliseconds since the countdown date, compared with five days.
                        final long dateToday = new Date().getTime();
                        final long diff = dateToday - dateDisplayed;
                        if (diff >= 432000000) // 5 days
                        {
                            areNotificationsEnabled(new ActionBarActivityBase.INotificationsStatusRetrieved()
                            {
                                @Override
                                public void onResult(int result)
                                {
                                    if (result == 10)
                                        displayNotificationSettingsDialog();
                                    else if (result == 0)
                                        DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.PUSHSETTINGS_COUNTDOWN, new Date().getTime());
                                    else
                                        displayNotificationSettingsSystematicDialog(result);
                                }
                            });
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Works out a notification status code on a new thread and delivers it through handler. The
     * system part is 0 when allowed, 1 when the app's notifications are off but the channel is
     * not, 2 when the channel alone is off, 3 when both are off; 10 is added when the server
     * reports a disabled non-parent preference.
     */
    protected void areNotificationsEnabled(final ActionBarActivityBase.INotificationsStatusRetrieved listener)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Starts at 0, meaning everything enabled, and stays 0 when every check passes.
                int result = 0;

                // From API 26 the general channel's importance is checked alongside the app-wide
                // switch; below that only the app-wide switch exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    final String CHANNEL_ID = "channelgeneral";

                    if (!TextUtils.isEmpty(CHANNEL_ID))
                    {
                        final NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        final NotificationChannel channel = mNotificationManager.getNotificationChannel(CHANNEL_ID);

                        // Uses the same channel ID as createNotificationChannel.
                        final NotificationManagerCompat managerCompat = NotificationManagerCompat.from(ActivityMainOld.this);
                        // Trace: app on and channel importance NONE gives 2; app off and NONE
                        // gives 3; app on and any other importance leaves 0; app off and any other
                        // importance falls to the else branch, giving 1.
                        if (managerCompat.areNotificationsEnabled() || channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
                        {
                            if (managerCompat.areNotificationsEnabled() && channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
                                result = 2;
                            else if (!managerCompat.areNotificationsEnabled() && channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
                                result = 3;
                        }
                        else
                            result = 1;
                    }
                }
                else
                {
                    // Before API 26 there are no channels, so the result is 0 or 1.
                    if (!NotificationManagerCompat.from(ActivityMainOld.this).areNotificationsEnabled())
                        result = 1;
                }

                // Network call on this background thread; a failed call or unexpected data adds
                // nothing to the result.
                final DataResult methodResult = DataAccess.getInstance().getNotificationPreferences();
                if (methodResult.getCode() == DataResult.DATACODE.SUCCESS && methodResult.getData() != null && methodResult.getData() instanceof ParseProvider.NotificationPreferences)
                {
                    for (final NotificationPreference preference : ((ParseProvider.NotificationPreferences) methodResult.getData()).list)
                    {
                        // The loop stops at the first disabled non-parent preference, so at most
                        // 10 is added. Example: app on, channel on, one child preference off gives
                        // 10.
                        if (!preference.isParent() && !preference.isEnabled())
                        {
                            result += 10;
                            break;
                        }
                    }
                }

                // Copied into a final local so the posted runnable can capture it.
                final int finalResult = result;
                // The listener runs on handler, which is why checkPushSettingsState can show
                // dialogs from its callback.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onResult(finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Shows a cancelable dialog telling the user the item is unavailable, with OK closing it and
     * Register signing out to the guest screen.
     */
    public void displaySTCDialogNoAccess()
    {
        final LayoutInflater inflater = getLayoutInflater();
        // Inflated with a null parent because the builder supplies the dialog's container.
        final View view = inflater.inflate(R.layout.dialog_stc, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(view).setCancelable(true);
        final TextView txtMessage = view.findViewById(R.id.txtMessage);
        final TextView txtTitle = view.findViewById(R.id.txtTitle);
        txtMessage.setText(R.string.account_guest_noaccess_desc);
        txtTitle.setText(R.string.account_guest_noaccess_title);
        // The OK handler is empty; the dialog dismisses itself when the button is pressed.
        final AlertDialog dialog = builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int whichButton)
            {
            }
        }).setNegativeButton(R.string.register, new DialogInterface.OnClickListener()
        {
            // Register signs the user out, ending on the guest screen.
            public void onClick(DialogInterface dialogInterface, int whichButton)
            {
                signOut();
            }
        }).create();
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialogInterface)
            {
            }
        });
        // AlertDialog creates its buttons only when shown, so their colours are set in the show
        // listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            public void onShow(DialogInterface dialogInterface)
            {
                Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btnPositive.setTextColor(ContextCompat.getColor(ActivityMainOld.this, R.color.colorlink));

                Button btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                btnNegative.setTextColor(ContextCompat.getColor(ActivityMainOld.this, R.color.colorlink));
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        // An exception from show() is caught and ignored, leaving no dialog on screen.
        try
        {
            dialog.show();
        }
        catch(final Exception exception)
        {
        }
    }

    /**
     * Empty here, so the disableUI and enableUI calls in signOut have no effect in this activity.
     */
    @Override
    protected void disableUI()
    {
    }

    @Override
    protected void enableUI()
    {
    }

    @Override
    protected void onGuestDashboardLogin()
    {

    }

    /**
     * Returns the login WebView declared in this activity's layout under wvLogin.
     */
    @Override
    protected WebView getWebView()
    {
        return (WebView) findViewById(R.id.wvLogin);
    }

    /**
     * Maps tab index 0 to 4 to its icon view, with null for any other index.
     */
    private ImageView getTabImageView(final NavTab tab)
    {
        switch(tab.getIndex())
        {
            case 0:
            {
                return ivOne;
            }
            case 1:
            {
                return ivTwo;
            }
            case 2:
            {
                return ivThree;
            }
            case 3:
            {
                return ivFour;
            }
            case 4:
            {
                return ivFive;
            }
            default:
                return null;
        }
    }

    /**
     * Maps tab index 0 to 4 to its label view, with null for any other index.
     */
    private TextView getTabTextView(final NavTab tab)
    {
        switch (tab.getIndex())
        {
            case 0:
            {
                return txtOne;
            }
            case 1:
            {
                return txtTwo;
            }
            case 2:
            {
                return txtThree;
            }
            case 3:
            {
                return txtFour;
            }
            case 4:
            {
                return txtFive;
            }
            default:
                return null;
        }
    }

    /**
     * Tags each tab view with its NavTab, fills its text and unselected icon, and attaches the
     * shared click listener; the tabs are read by position 0 to 4, so the list must hold at least
     * five.
     */
    private void setupNavigationBar(final ArrayList<NavTab> tabs, final String language)
    {
        // clickListenerTab reads these tags back to know which tab was tapped.
        llTabOne.setTag(tabs.get(0));
        llTabTwo.setTag(tabs.get(1));
        llTabThree.setTag(tabs.get(2));
        llTabFour.setTag(tabs.get(3));
        llTabFive.setTag(tabs.get(4));

        // Each call also puts the tab in the unselected state; the selected one is chosen later by
        // displayDrawerMenuItems or a tap.
        setTabContent(tabs.get(0), language);
        setTabContent(tabs.get(1), language);
        setTabContent(tabs.get(2), language);
        setTabContent(tabs.get(3), language);
        setTabContent(tabs.get(4), language);

        llTabOne.setOnClickListener(clickListenerTab);
        llTabTwo.setOnClickListener(clickListenerTab);
        llTabThree.setOnClickListener(clickListenerTab);
        llTabFour.setOnClickListener(clickListenerTab);
        llTabFive.setOnClickListener(clickListenerTab);
    }

    /**
     * Looks up the fifteen tab views; must run before setupNavigationBar and any tab helper that
     * uses these fields.
     */
    private void loadNavigationBar()
    {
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

    /**
     * Sets a tab's label from the server text in the current language, falling back to the bundled
     * default text, then shows its unselected icon.
     */
    private void setTabContent(final NavTab tab, final String language)
    {
        String contentText;
        // Only "en", ignoring case, selects the English text; every other language uses the Arabic
        // text.
        if (language.equalsIgnoreCase("en"))
            contentText = tab.getTextEnglish();
        else
            contentText = tab.getTextArabic();

        // A missing server label falls back to the bundled string for that index.
        if (contentText == null)
            setDefaultTabText(tab);
        else
        {
            final TextView tv = getTabTextView(tab);
            if (tv != null)
                tv.setText(contentText);
        }

        // Every tab starts unselected here.
        setTabUnSelected(tab, language);
    }

    /**
     * Shows a tab's unselected icon: the server icon for the current language when one is set,
     * otherwise the bundled default drawable.
     */
    private void setTabUnSelected(final NavTab tab, final String language)
    {
        String iconURL;
        if (language.equalsIgnoreCase("en"))
            iconURL = tab.getIconEnglish();
        else
            iconURL = tab.getIconArabic();

        // With no icon URL the bundled drawable for that index is used.
        if (iconURL == null)
            setDefaultTabIcon(tab);
        else
        {
            final ImageView ivTab = getTabImageView(tab);
            if (ivTab != null)
            {
                // Memory cache first; on a miss the view is cleared and the icon fetched, then
                // applied through handler.
                final Bitmap bp = DataAccess.getInstance().getImageFromMemory(iconURL, null, ImageCacheProvider.IMAGETYPE.THUMBNAIL);
                ivTab.setImageBitmap(bp);
                if (bp == null)
                {
                    DataAccess.getInstance().getImage(iconURL, null, true, ImageCacheProvider.IMAGETYPE.THUMBNAIL, new DataAccess.IBitmapFetcher()
                    {
                        @Override
                        public void onBitmapReady(final Bitmap b)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ivTab.setImageBitmap(b);
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows the selected icon for a tab, puts every other tab in the unselected state and, when
     * doOpenFeature is true and the tab has a menu item, opens it. goBack passes false so it can
     * highlight home without reopening it.
     */
    private void setTabSelected(final NavTab tab, final ImageView ivTab, final String language, final boolean doOpenFeature)
    {
        String iconURL;
        if (language.equalsIgnoreCase("en"))
            iconURL = tab.getIconSelectedEnglish();
        else
            iconURL = tab.getIconSelectedArabic();

        // No selected-icon URL falls back to the bundled selected drawable for the index.
        if (iconURL == null)
            setDefaultTabIconSelected(tab);
        else
        {
            // Same cache-then-fetch pattern as setTabUnSelected, applied to the ivTab the caller
            // passed.
            final Bitmap bp = DataAccess.getInstance().getImageFromMemory(iconURL, null, ImageCacheProvider.IMAGETYPE.THUMBNAIL);
            ivTab.setImageBitmap(bp);
            if (bp == null)
            {
                DataAccess.getInstance().getImage(iconURL, null, true, ImageCacheProvider.IMAGETYPE.THUMBNAIL, new DataAccess.IBitmapFetcher()
                {
                    @Override
                    public void onBitmapReady(final Bitmap b)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ivTab.setImageBitmap(b);
                            }
                        });
                    }
                });
            }
        }

        // Resets every other tab, so only one tab looks selected.
        setOtherTabsUnselected(tab, language);

        // Tabs without a menu item only change their highlight.
        if (doOpenFeature && tab.getMenuItem() != null)
        {
            // The comparison is by reference. Tapping a default item while an added screen is
            // active pops back to home and refreshes instead of rebuilding home; for example, Home
            // tapped on the FAQ screen calls goBackHomeAndRefresh. Otherwise the item opens with a
            // reload requested.
            if (getActiveFragmentInfo() != fragmentInfoDefault && tab.getMenuItem().isDefault() == 1)
                goBackHomeAndRefresh();
            else
                openFeature(tab.getMenuItem(), true, tab.getMenuItem().isDefault() == 1, false, true);
        }
    }

    /**
     * Puts every profile tab whose index differs from the selected one into its unselected state.
     */
    private void setOtherTabsUnselected(final NavTab tabSelected, final String language)
    {

        for(final NavTab nt : vivaProfile.getNavigationTabs())
        {
            if (nt.getIndex() != tabSelected.getIndex())
                setTabUnSelected(nt, language);
        }
    }

    /**
     * Bundled unselected icons by tab index; indices outside 0 to 4 are left unchanged.
     */
    private void setDefaultTabIcon(final NavTab tab)
    {
        switch (tab.getIndex())
        {
            case 0:
            {
                ivOne.setImageResource(R.drawable.nav_home);

                break;
            }
            case 1:
            {
                ivTwo.setImageResource(R.drawable.nav_shop);

                break;
            }
            case 2:
            {
                ivThree.setImageResource(R.drawable.nav_inbox);

                break;
            }
            case 3:
            {
                ivFour.setImageResource(R.drawable.nav_help);

                break;
            }
            case 4:
            {
                ivFive.setImageResource(R.drawable.nav_more);

                break;
            }
        }
    }

    /**
     * Bundled selected icons by tab index, used when the tab has no server icon.
     */
    private void setDefaultTabIconSelected(final NavTab tab)
    {
        switch (tab.getIndex())
        {
            case 0:
            {
                ivOne.setImageResource(R.drawable.nav_home_selected);

                break;
            }
            case 1:
            {
                ivTwo.setImageResource(R.drawable.nav_shop_selected);

                break;
            }
            case 2:
            {
                ivThree.setImageResource(R.drawable.nav_inbox_selected);

                break;
            }
            case 3:
            {
                ivFour.setImageResource(R.drawable.nav_help_selected);

                break;
            }
            case 4:
            {
                ivFive.setImageResource(R.drawable.nav_more_selected);

                break;
            }
        }
    }

    /**
     * Bundled labels by tab index, used when the tab has no server text for the current language.
     */
    private void setDefaultTabText(final NavTab tab)
    {
        switch (tab.getIndex())
        {
            case 0:
            {
                txtOne.setText(R.string.nav_home);

                break;
            }
            case 1:
            {
                txtTwo.setText(R.string.nav_shop);

                break;
            }
            case 2:
            {
                txtThree.setText(R.string.nav_rewards);

                break;
            }
            case 3:
            {
                txtFour.setText(R.string.nav_help);

                break;
            }
            case 4:
            {
                txtFive.setText(R.string.nav_more);

                break;
            }
        }
    }

    /**
     * Receives login requests from the web view fragments and reopens the matching page with
     * forced login, or reopens home when the active entry has no URL to compare.
     */
    private final FragmentSTCWebView.IWebViewAuth webViewAuthListener = new FragmentSTCWebView.IWebViewAuth()
    {
        // Nothing needs to happen here after a successful web login.
        @Override
        public void onLoggedIn()
        {

        }

        // Reopens the page with login forced when the requested URL matches the active entry's
        // URL, or one is a prefix of the other; otherwise nothing happens. Without a comparable
        // active URL, home is reopened with login forced, or the activity is recreated when there
        // is no home.
        @Override
        public void onLoginNeeded(final String url, final PushNotificationAction action, final String pushID, final String pushCampaignMemberID, final String pushProduct, final int autoLoginCountDown)
        {
            // The active entry is the top of the stack, or home when nothing is stacked.
            final FragmentInfo fi = getActiveFragmentInfo();
            // Only the active entry's URL is checked for null; the requested url parameter is used
            // directly.
            if (fi.getMenuItem() != null && fi.getMenuItem().getUrl() != null)
            {
                // The query or fragment part starts at the first "?" found after position 0, or
                // failing that the first "#"; with neither, the empty string is removed, which
                // leaves the URL unchanged.
                String currentParams = "";
                if (fi.getMenuItem().getUrl().indexOf("?") > 0)
                    currentParams = fi.getMenuItem().getUrl().substring(fi.getMenuItem().getUrl().indexOf("?"));
                else if (fi.getMenuItem().getUrl().indexOf("#") > 0)
                    currentParams = fi.getMenuItem().getUrl().substring(fi.getMenuItem().getUrl().indexOf("#"));

                // The requested URL is split the same way.
                String requestParams = "";
                if (url.indexOf("?") > 0)
                    requestParams = url.substring(url.indexOf("?"));
                else if (url.indexOf("#") > 0)
                    requestParams = url.substring(url.indexOf("#"));

                final String currentURL = fi.getMenuItem().getUrl().replace(currentParams, "");
                final String requestURL = url.replace(requestParams, "");

                // Either URL being a prefix of the other, ignoring case, also counts, so a deeper
                // page under the active one reopens with login. The null title keeps the toolbar
                // title and animate is false.
                if (currentURL.compareToIgnoreCase(requestURL) == 0 || fi.getMenuItem().getUrl().toLowerCase().startsWith(url.toLowerCase()) || url.toLowerCase().startsWith(fi.getMenuItem().getUrl().toLowerCase()))
                    naviguateToWebView(null, true, url, false, action, pushID, pushCampaignMemberID, pushProduct);
            }
            else
            {
                // Login is forced on the home item; with no home to reopen, recreate() restarts
                // this activity.
                if (fragmentInfoDefault != null && fragmentInfoDefault.getMenuItem() != null)
                    openFeature(fragmentInfoDefault.getMenuItem(), true, true, true, false);
                else
                    recreate();
            }
        }

        // Menu-item version: reopens the item with login forced only when its URL without query or
        // fragment equals the active entry's, ignoring case, and opens it as home when its full
        // URL equals home's.
        @Override
        public void onLoginNeeded(final DrawerMenuItem menuItem, final PushNotificationAction action, final String pushID, final String pushCampaignMemberID, final String pushProduct, final int autoLoginCountDown)
        {
            final FragmentInfo fi = getActiveFragmentInfo();
            // Both the active entry and the requested item must have URLs; otherwise home is
            // reopened or the activity recreated, as in the URL version.
            if (fi.getMenuItem() != null && fi.getMenuItem().getUrl() != null && menuItem != null && menuItem.getUrl() != null)
            {
                String currentParams = "";
                if (fi.getMenuItem().getUrl().indexOf("?") > 0)
                    currentParams = fi.getMenuItem().getUrl().substring(fi.getMenuItem().getUrl().indexOf("?"));
                else if (fi.getMenuItem().getUrl().indexOf("#") > 0)
                    currentParams = fi.getMenuItem().getUrl().substring(fi.getMenuItem().getUrl().indexOf("#"));

                String menuParams = "";
                if (menuItem.getUrl().indexOf("?") > 0)
                    menuParams = menuItem.getUrl().substring(menuItem.getUrl().indexOf("?"));
                else if (menuItem.getUrl().indexOf("#") > 0)
                    menuParams = menuItem.getUrl().substring(menuItem.getUrl().indexOf("#"));

                String currentURL = fi.getMenuItem().getUrl().replace(currentParams, "");
                String requestURL = menuItem.getUrl().replace(menuParams, "");

                // Only the exact base match is accepted here; the prefix tests of the URL version
                // are not applied.
                if (currentURL.compareToIgnoreCase(requestURL) == 0)
                {
                    // The full URLs, parameters included, are compared ignoring case to decide
                    // whether the item replaces home.
                    final boolean bIsDefault = fragmentInfoDefault != null && fragmentInfoDefault.getMenuItem() != null && (menuItem.getUrl().compareToIgnoreCase(fragmentInfoDefault.getMenuItem().getUrl()) == 0);

                    // bLoginFirst true and animate false; a false doReloadPage has no effect
                    // because forced login skips the reuse path.
                    naviguateToWebView(menuItem, true, false, bIsDefault, action, pushID, pushCampaignMemberID, pushProduct, false);
                }
            }
            else
            {
                // Same fallback as the URL version: reopen home with login forced, or recreate
                // without a home entry.
                if (fragmentInfoDefault != null && fragmentInfoDefault.getMenuItem() != null)
                    openFeature(fragmentInfoDefault.getMenuItem(), true, true, true, false);
                else
                    recreate();
            }
        }

        // Repeated failed login attempts produce no reaction in this activity, for either version.
        @Override
        public void onFailedLoginAttempts(String url, final PushNotificationAction action, String pushID, String pushCampaignMemberID, String pushProduct, int autoLoginCountDown)
        {

        }

        @Override
        public void onFailedLoginAttempts(final DrawerMenuItem menuItem, final PushNotificationAction action, String pushID, String pushCampaignMemberID, String pushProduct, int autoLoginCountDown)
        {

        }
    };
}
