/*
 * Abstract main-screen activity that turns menu items, deep links, push notifications and activity
 * results into screens. A screen is one of three things: a native fragment stacked in
 * R.id.container, a separate activity (help, autopay, SIM ordering, eKYC steps), or a web view
 * fragment. openFeature and openNativeFeature are the two dispatchers. The first switches on a
 * drawer item's native fragment type, the second on the path part of a short native URL, and both
 * hand unmatched values to the superclass. Every naviguateTo helper treats the last fragment in
 * the support fragment manager as the visible screen, then either updates it in place or pops one
 * entry before adding a new fragment. Web view pages that need login go through a retry loop
 * driven by the webViewAutoLogin flag, a countdown starting at 3 and delayed posts to handler,
 * while subclasses own the bottom tab bar through the abstract methods.
 */
package com.selnenia.vivabahrain.base;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selnenia.vivabahrain.ActivitySTCCRMError;
import com.selnenia.vivabahrain.ActivitySTCUpdateError;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.DrawerMenuItem;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.NavTab;
import com.selnenia.vivabahrain.data.PushNotificationAction;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.account.fragment.FragmentAccount;
import com.selnenia.vivabahrain.feature.autopay.ActivityAutoPaySummary;
import com.selnenia.vivabahrain.feature.autopay.fragment.FragmentAutoPay;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Data;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.ActivityEoaNumbers;
import com.selnenia.vivabahrain.feature.eshoponapp.ActivityEoaPlans;
import com.selnenia.vivabahrain.feature.eshoponapp.ActivityEoaSimTypes;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.fragment.FragmentEoaHomepage;
import com.selnenia.vivabahrain.feature.guest.ActivityGuestMain;
import com.selnenia.vivabahrain.feature.helpcenter.ActivityHelpCenter;
import com.selnenia.vivabahrain.feature.helpcenter.fragment.FragmentHelpCenter;
import com.selnenia.vivabahrain.feature.mainscreen.addons.fragment.FragmentAddons;
import com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.fragment.FragmentNtoMerchants;
import com.selnenia.vivabahrain.feature.notifications.model.Notification;
import com.selnenia.vivabahrain.feature.notifications.ui.ActivityNotificationDetails;
import com.selnenia.vivabahrain.feature.offers.fragment.FragmentOffers;
import com.selnenia.vivabahrain.feature.payment.fragment.FragmentBillPayment;
import com.selnenia.vivabahrain.feature.recharge.fragment.FragmentRecharge;
import com.selnenia.vivabahrain.feature.recharge.fragment.FragmentRechargeVoucher;
import com.selnenia.vivabahrain.fragments.FragmentContactUs;
import com.selnenia.vivabahrain.fragments.FragmentInviteFriends;
import com.selnenia.vivabahrain.fragments.FragmentSTCAccountSummary;
import com.selnenia.vivabahrain.fragments.FragmentSTCWebView;
import com.selnenia.vivabahrain.fragments.FragmentStoreLocator;
import com.selnenia.vivabahrain.fragments.FragmentVivaSettings;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;

public abstract class ActivityMainScreenBase extends WebViewHostActivityBase {
    protected View llTabOne = null;
    protected View llTabTwo = null;
    protected View llTabThree = null;
    protected View llTabFour = null;
    protected View llTabFive = null;
    /**
     * True while the toolbar shows the back arrow instead of the burger; enableViews reads it so
     * repeated calls with the same value do nothing.
     */
    protected boolean isBackInPlaceOfBurger = false;
    /**
     * Set while an automatic web view re-login is running; every delayed reload in onWebViewLogin
     * checks it first, so clearing it cancels reloads already posted to handler.
     */
    private boolean webViewAutoLogin = false;
    /**
     * Passed to FragmentTransaction.setTransition when noTransition is set; 0 is the AndroidX
     * value of TRANSIT_NONE, so the fragment appears without a transition animation.
     */
    private final int FRAGMENT_TRANSITION = 0;

    /**
     * Implemented by subclasses to build the tab bar from the profile's NavTab list; selectedUrl
     * is handed through unchanged.
     */
    protected abstract void setupNavigationBar(ArrayList<NavTab> vivaNavigationTabs, String selectedUrl);

    protected abstract void loadNavigationBar();

    /**
     * Called after most navigations to highlight the tab matching the new screen; callers check
     * the size of the profile's tab list before passing a tab.
     */
    protected abstract void setTabSelected(NavTab navTab);

    /**
     * Tab switches for subclasses to implement; gotoTabEShop and gotoTabMore are posted with a 300
     * ms delay from openNativeFeature.
     */
    protected abstract void gotoTabEShop();

    protected abstract void gotoTabAddons();

    protected abstract void gotoTabRewards();

    protected abstract void gotoTabInbox();

    protected abstract void gotoTabMore();

    /**
     * Results from child activities are checked in a fixed order. An EXIT extra equal to 1
     * finishes this activity whatever the result code. Next, a RESULT_OK with a NATIVE extra is
     * routed to a native screen. Anything else goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // getIntExtra defaults to 0, so an EXIT extra holding any other value does not close the
        // screen.
        if (data != null && data.hasExtra("EXIT") && data.getIntExtra("EXIT", 0) == 1)
            finish();

        else {
            if (resultCode == RESULT_OK && data != null && data.hasExtra("NATIVE")) {
                String target = data.getStringExtra("NATIVE");
                // Targets are matched case-insensitively, and each special target also needs its
                // companion extra. For example, "RechargeVoucher" without LINE falls through to
                // openNativeScreen with the raw target string.
                if (target != null && target.equalsIgnoreCase("rechargevoucher") && data.hasExtra("LINE")) {
                    openRechargeVoucher((StcLine) data.getParcelableExtra("LINE"));
                    return;
                }
                if (target != null && target.equalsIgnoreCase("billpaymentautopay") && data.hasExtra("LINE_NUMBER")) {
                    openAutoPay(data.getStringExtra("LINE_NUMBER"));
                    return;
                }
                // Any other NATIVE value is treated as a native URL such as "eshop/cart?x=1" and
                // goes through the deferred openNativeScreen.
                openNativeScreen(target, vivaProfile);
            } else
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Opens the CRM error screen with request code 2064; FLAG_ACTIVITY_SINGLE_TOP stops a second
     * copy being created if that screen is already on top. Its result comes back through
     * onActivityResult.
     */
    @Override
    public void triggerCRMError() {
        Intent crmIntent = new Intent(getBaseContext(), ActivitySTCCRMError.class);
        crmIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(crmIntent, 2064);
    }

    /**
     * Same pattern as triggerCRMError, with the update error screen and request code 2065.
     */
    @Override
    public void triggerUpdateError() {
        Intent updateIntent = new Intent(getBaseContext(), ActivitySTCUpdateError.class);
        updateIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(updateIntent, 2065);
    }

    /**
     * Dispatches a drawer item to its screen. The item stored in DataAccess under the same text is
     * preferred, but only when its URL equals the target's URL ignoring case. Otherwise the
     * caller's item is used as is. The progress indicator is hidden before switching, and the
     * options menu is rebuilt afterwards for the new screen.
     */
    @Override
    public void openFeature(DrawerMenuItem target, boolean noTransition, boolean enforceLogin, boolean allowRefresh) {
        // A null text skips the lookup entirely, so such items always use the caller's own data.
        DrawerMenuItem currentItem = (target.getText() == null) ? null : DataAccess.getInstance().getDrawerMenuItem(target.getText());
        // A stored item is expected to carry a non-null URL, since equalsIgnoreCase is called on
        // it.
        if (currentItem == null || !currentItem.getUrl().equalsIgnoreCase(target.getUrl()))
            currentItem = target;

        hideProgress();
        // The default label sits in the middle of the switch; Java still matches the cases written
        // after it, so only types with no label at all reach super.openFeature.
        switch (currentItem.getNativeFragment()) {
            case CONTACTUS:
                naviguateToContactUsFragment(currentItem, noTransition);
                break;
            case HELPCENTER:
                openPage(currentItem, ActivityHelpCenter.class, 2230);
                break;
            case ADDONSAVAILABLE:
                naviguateToAddonsFragment(currentItem, FragmentAddons.ViewState.BUY_ADDONS, noTransition);
                // Tabs are fetched by position here: with five tabs, index 3 is the fourth one.
                // The size check guards against an IndexOutOfBoundsException on shorter lists.
                if (vivaProfile.getNavigationTabs() != null && vivaProfile.getNavigationTabs().size() > 3)
                    setTabSelected(vivaProfile.getNavigationTabs().get(3));
                break;
            case ADDONSHISTORY:
            case ADDONSACTIVE:
                naviguateToAddonsFragment(currentItem, FragmentAddons.ViewState.MY_ADDONS, noTransition);
                if (vivaProfile.getNavigationTabs() != null && vivaProfile.getNavigationTabs().size() > 3)
                    setTabSelected(vivaProfile.getNavigationTabs().get(3));
                break;
            case MORE:
                naviguateToMoreFragment(currentItem, noTransition);
                break;
            case LOGOUT:
                // The logout event is logged before signOut so it is recorded while the session
                // still exists.
                firebaseAnalytics.logEvent("logout", null);
                signOut();
                break;
            case ESHOP:
                naviguateToEshopFragment(currentItem, FragmentEoaHomepage.ViewState.MAIN, noTransition);
                // Unlike the addons cases, the shop tab comes from its own getter, and the size
                // check only requires two or more tabs.
                if (vivaProfile.getNavigationTabs() != null && vivaProfile.getNavigationTabs().size() > 1)
                    setTabSelected(vivaProfile.getShopNavigationTab());
                break;
            case ACCOUNTSUMMARY:
                naviguateToAccountSummaryFragment(currentItem, noTransition);
                if (vivaProfile.getNavigationTabs() != null && vivaProfile.getNavigationTabs().size() > 0)
                    setTabSelected(vivaProfile.getHomeNavigationTab());
                break;
            case MYDEALS:
                naviguateToRewardsFragment(currentItem, noTransition);
                // The rewards tab is selected only when the profile has at least five tabs.
                if (vivaProfile.getNavigationTabs() != null && vivaProfile.getNavigationTabs().size() > 4)
                    setTabSelected(vivaProfile.getRewardsNavigationTab());
                break;
            case ORDERSIM:
                openEoaOrderSim();
                break;
            case ORDERPOSTPAIDSIM:
                openEoaOrderPostpaidSim();
                break;
            case ORDERPOSTPAIDBBSIM:
                // The drawer item's URL is passed on so its contract query parameter can be read.
                openEoaOrderPostpaidBBSim(currentItem.getUrl());
                break;
            case ORDERPOSTPAIDVOICESIM:
                openEoaOrderPostpaidVoiceSim(currentItem.getUrl());
                break;
            case ORDERPREPAIDSIM:
                openEoaOrderPrepaidSim();
                break;
            case ORDERPREPAIDBBSIM:
                openEoaOrderPrepaidBBSim();
                break;
            case ORDERPREPAIDVOICESIM:
                openEoaOrderPrepaidVoiceSim();
                break;
            case ORDERSIMNUMBER:
                openEoaOrderSimNumber();
                break;
            case ORDERHOMEBBSIM:
                openEoaOrderHomeBBSim(currentItem.getUrl());
                break;
            default:
                super.openFeature(target, noTransition, enforceLogin, allowRefresh);
                break;
            case ESHOP_LISTING:
                naviguateToEshopFragment(currentItem, FragmentEoaHomepage.ViewState.DEVICE_LISTING, noTransition);
                break;
            case ESHOP_CART:
                naviguateToEshopFragment(currentItem, FragmentEoaHomepage.ViewState.CART, noTransition);
                break;
            case ESHOP_DEVICE_CONFIG:
                naviguateToEshopFragment(currentItem, FragmentEoaHomepage.ViewState.DEVICE_CONFIG, noTransition);
                break;
            case RECHARGE_SHEET:
                showSheetRecharge();
                break;
        }
        // Runs after every case, including LOGOUT and the ones that start separate activities.
        invalidateOptionsMenu();
    }

    /**
     * Shared first step of every native naviguateTo helper. It switches the toolbar back to the
     * burger and sets the title. If the last fragment in the manager is exactly the requested
     * class (subclasses don't match), that fragment is refreshed and true is returned so the
     * caller only updates it. Otherwise, when more than one fragment is present, the top entry is
     * popped and false is returned. Example: with [summary, offers] and Offers requested, it
     * returns true; with Contact Us requested, offers is popped and it returns false.
     */
    private <T> boolean refreshNativeFragmentIfForeground(Class<T> fragment, int titleID) {
        enableViews(false);
        setToolbarTitle(titleID);
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getFragments().size() != 0) // Refresh case
        {
            // Every fragment held by the manager must extend FragmentBase, otherwise this cast
            // throws ClassCastException.
            FragmentBase runningFragment = (FragmentBase) fragmentManager.getFragments().get(fragmentManager.getFragments().size() - 1);
            if (runningFragment.getClass().equals(fragment)) {
                runningFragment.refreshIfNeeded(false);
                return true;
            }
        }

        // With only one fragment nothing is popped, so the new fragment is added above the base
        // screen.
        if (fragmentManager.getFragments().size() > 1) {
            getSupportFragmentManager().popBackStackImmediate();
        }
        return false;
    }

    private void naviguateToInviteFriendsFragment(DrawerMenuItem target, boolean noTransition) {
        if(refreshNativeFragmentIfForeground(FragmentInviteFriends.class, R.string.invitefriend_title))
            return;

        // Adds a new fragment tagged with its simple class name, recording a back stack entry
        // named after the item's native fragment type. That entry lets popBackStackImmediate
        // remove it later.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (noTransition)
            fragmentTransaction.setTransition(FRAGMENT_TRANSITION);
        FragmentInviteFriends frag = new FragmentInviteFriends();
        fragmentTransaction.add(R.id.container, frag, FragmentInviteFriends.class.getSimpleName())
                .addToBackStack(target.getNativeFragment().toString()).commit();
        // Runs the commit immediately so the next getFragments lookup, from this or any later
        // navigation, already sees the new fragment on top.
        getSupportFragmentManager().executePendingTransactions();
    }

    private void naviguateToContactUsFragment(DrawerMenuItem target, boolean noTransition) {
        if(refreshNativeFragmentIfForeground(FragmentContactUs.class, R.string.contactus_title))
            return;

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (noTransition)
            fragmentTransaction.setTransition(FRAGMENT_TRANSITION);
        FragmentContactUs frag = new FragmentContactUs();
        fragmentTransaction.add(R.id.container, frag, FragmentContactUs.class.getSimpleName())
                .addToBackStack(target.getNativeFragment().toString()).commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    private void naviguateToSettingsFragment(DrawerMenuItem target, boolean noTransition) {
        if(refreshNativeFragmentIfForeground(FragmentVivaSettings.class, R.string.settings_title))
            return;

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (noTransition)
            fragmentTransaction.setTransition(FRAGMENT_TRANSITION);

        FragmentVivaSettings frag = new FragmentVivaSettings();
        fragmentTransaction.add(R.id.container, frag, FragmentVivaSettings.class.getSimpleName())
                .addToBackStack(target.getNativeFragment().toString()).commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * The More entry opens FragmentAccount with the account title rather than a fragment of its
     * own.
     */
    private void naviguateToMoreFragment(DrawerMenuItem target, boolean noTransition) {
        if(refreshNativeFragmentIfForeground(FragmentAccount.class, R.string.nav_account))
            return;

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (noTransition)
            fragmentTransaction.setTransition(FRAGMENT_TRANSITION);

        FragmentAccount frag = new FragmentAccount();
        fragmentTransaction.add(R.id.container, frag, FragmentAccount.class.getSimpleName())
                .addToBackStack(target.getNativeFragment().toString()).commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * BOOKVISIT maps to tab 0 and every other view state to tab 1. The same numbers go either to
     * update on a reused fragment or into the "tab" argument of a new one.
     */
    private void naviguateToStoreLocatorFragment(DrawerMenuItem target, FragmentStoreLocator.VIEWSTATE viewstate, boolean noTransition) {
        if(refreshNativeFragmentIfForeground(FragmentStoreLocator.class, R.string.visitus_title)) {
            // Only reached when the helper returned true, so the last fragment is the
            // FragmentStoreLocator just refreshed.
            FragmentBase currentFrag = (FragmentBase) getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getFragments().size()-1);
            if (viewstate == FragmentStoreLocator.VIEWSTATE.BOOKVISIT)
            {
                currentFrag.update(0);
            }
            else
                currentFrag.update(1);
            return;
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (noTransition)
            fragmentTransaction.setTransition(FRAGMENT_TRANSITION);
        FragmentStoreLocator frag = new FragmentStoreLocator();
        Bundle b = new Bundle();
        if (viewstate == FragmentStoreLocator.VIEWSTATE.BOOKVISIT)
            b.putInt("tab", 0);
        else
            b.putInt("tab", 1);
        frag.setArguments(b);
        fragmentTransaction.add(R.id.container, frag, FragmentStoreLocator.class.getSimpleName())
                .addToBackStack(target.getNativeFragment().toString()).commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * For DEVICE_LISTING, CART and DEVICE_CONFIG, the state's ordinal is sent together with the
     * item URL. A reused fragment gets it through update, a new one through the "target" and
     * "target_url" arguments. MAIN updates nothing on a reused fragment. The ordinals depend on
     * the declaration order of ViewState, so reordering that enum changes the numbers the fragment
     * receives.
     */
    private void naviguateToEshopFragment(DrawerMenuItem target, FragmentEoaHomepage.ViewState viewState, boolean noTransition) {
        if(refreshNativeFragmentIfForeground(FragmentEoaHomepage.class, R.string.eoa_title)) {
            FragmentBase currentFrag = (FragmentBase) getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getFragments().size()-1);
            if (viewState == FragmentEoaHomepage.ViewState.DEVICE_LISTING)
            {
                currentFrag.update(FragmentEoaHomepage.ViewState.DEVICE_LISTING.ordinal(), target.getUrl());
            }
            else {
                if (viewState == FragmentEoaHomepage.ViewState.CART) {
                    currentFrag.update(FragmentEoaHomepage.ViewState.CART.ordinal(), target.getUrl());
                } else {
                    if (viewState == FragmentEoaHomepage.ViewState.DEVICE_CONFIG)
                    {
                        currentFrag.update(FragmentEoaHomepage.ViewState.DEVICE_CONFIG.ordinal(), target.getUrl());
                    }
                }
            }
            return;
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (noTransition)
            fragmentTransaction.setTransition(FRAGMENT_TRANSITION);
        FragmentEoaHomepage frag = new FragmentEoaHomepage();
        // The bundle is always filled with target_url, but it is only attached in the three
        // branches below, so a new fragment opened with MAIN gets no arguments.
        Bundle b = new Bundle();
        b.putString("target_url", target.getUrl());
        if (viewState == FragmentEoaHomepage.ViewState.DEVICE_LISTING) {
            b.putInt("target", viewState.ordinal());
            frag.setArguments(b);
        }
        else {
            if (viewState == FragmentEoaHomepage.ViewState.CART) {
                b.putInt("target", viewState.ordinal());
                frag.setArguments(b);
            }
            else
            {
                if (viewState == FragmentEoaHomepage.ViewState.DEVICE_CONFIG) {
                    b.putInt("target", viewState.ordinal());
                    frag.setArguments(b);
                }
            }
        }
        fragmentTransaction.add(R.id.container, frag, FragmentEoaHomepage.class.getSimpleName())
                .addToBackStack(target.getNativeFragment().toString()).commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * If the helper returns false and fragments remain after its pop, the top remaining fragment
     * is refreshed and nothing new is added. A new account summary fragment is only created when
     * the manager holds no fragments at all.
     */
    private void naviguateToAccountSummaryFragment(DrawerMenuItem target, boolean noTransition) {
        if(refreshNativeFragmentIfForeground(FragmentSTCAccountSummary.class, R.string.nav_home))
            return;

        if (getSupportFragmentManager().getFragments().size() > 0) {
            FragmentBase currentFrag = (FragmentBase) getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getFragments().size()-1);
            currentFrag.refreshIfNeeded(false);
            return;
        }


        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (noTransition)
            fragmentTransaction.setTransition(FRAGMENT_TRANSITION);
        FragmentSTCAccountSummary frag = new FragmentSTCAccountSummary();

        fragmentTransaction.add(R.id.container, frag, FragmentSTCAccountSummary.class.getSimpleName())
                .addToBackStack(target.getNativeFragment().toString()).commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * MY_ADDONS maps to tab 1 and every other view state to tab 0. A URL containing '?' takes
     * priority on a reused fragment and is passed whole instead of the tab. For example,
     * ADDONSACTIVE with "addons?id=5" calls update with that URL, while a new fragment gets TARGET
     * 1 plus TARGET_URL.
     */
    private void naviguateToAddonsFragment(DrawerMenuItem target, FragmentAddons.ViewState viewState, boolean noTransition) {
        int targetTab;
        switch (viewState) {
            case MY_ADDONS:
                targetTab = 1;
                break;
            default:
                targetTab = 0;
                break;
        }

        if(refreshNativeFragmentIfForeground(FragmentAddons.class, R.string.ms_addons_empty)) {
            FragmentBase currentFrag = (FragmentBase) getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getFragments().size()-1);
            if (target.getUrl().contains("?"))
                currentFrag.update(target.getUrl());
            else
                currentFrag.update(targetTab);
            return;
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (noTransition)
            fragmentTransaction.setTransition(FRAGMENT_TRANSITION);

        FragmentAddons frag = new FragmentAddons();
        Bundle b = new Bundle();
        b.putInt("TARGET", targetTab);
        if (target.getUrl().contains("?"))
            b.putString("TARGET_URL", target.getUrl());
        frag.setArguments(b);
        fragmentTransaction.add(R.id.container, frag, FragmentAddons.class.getSimpleName())
                .addToBackStack(target.getNativeFragment().toString()).commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Only FAQ and HELP_AND_SALES pass their ordinal, through update or the "target" argument. Any
     * other view state leaves a reused fragment as refreshed and a new one without arguments.
     */
    private void naviguateToHelpcenterFragment(DrawerMenuItem target, FragmentHelpCenter.ViewState viewState, boolean noTransition) {
        if(refreshNativeFragmentIfForeground(FragmentHelpCenter.class, R.string.nav_help)) {
            FragmentBase currentFrag = (FragmentBase) getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getFragments().size()-1);
            if (viewState == FragmentHelpCenter.ViewState.FAQ)
            {
                currentFrag.update(FragmentHelpCenter.ViewState.FAQ.ordinal());
            }
            else {
                if (viewState == FragmentHelpCenter.ViewState.HELP_AND_SALES) {
                    currentFrag.update(FragmentHelpCenter.ViewState.HELP_AND_SALES.ordinal());
                }
            }
            return;
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (noTransition)
            fragmentTransaction.setTransition(FRAGMENT_TRANSITION);
        FragmentHelpCenter frag = new FragmentHelpCenter();
        if (viewState == FragmentHelpCenter.ViewState.FAQ) {
            Bundle b = new Bundle();
            b.putInt("target", FragmentHelpCenter.ViewState.FAQ.ordinal());
            frag.setArguments(b);
        }
        else
        {
            if (viewState == FragmentHelpCenter.ViewState.HELP_AND_SALES) {
                Bundle b = new Bundle();
                b.putInt("target", FragmentHelpCenter.ViewState.HELP_AND_SALES.ordinal());
                frag.setArguments(b);
            }
        }
        fragmentTransaction.add(R.id.container, frag, FragmentHelpCenter.class.getSimpleName())
                .addToBackStack(target.getNativeFragment().toString()).commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * ALLPOSTPAID maps to tab 1, everything else to tab 0. When a line is given it travels with
     * the tab, as the second update argument or as the "LINE" parcelable.
     */
    private void naviguateToBillPaymentFragment(DrawerMenuItem target, FragmentBillPayment.ViewState viewState, StcLine line, boolean noTransition) {
        int targetTab;
        switch (viewState) {
            case ALLPOSTPAID:
                targetTab = 1;
                break;
            default:
                targetTab = 0;
                break;
        }

        if(refreshNativeFragmentIfForeground(FragmentBillPayment.class, R.string.bill_payment_title)) {
            FragmentBase currentFrag = (FragmentBase) getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getFragments().size()-1);
            if (line != null) {
                currentFrag.update(targetTab, line);
            }
            else
            {
                currentFrag.update(targetTab);
            }
            return;
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (noTransition)
            fragmentTransaction.setTransition(FRAGMENT_TRANSITION);
        FragmentBillPayment frag = new FragmentBillPayment();
        Bundle b = new Bundle();
        b.putInt("tab", targetTab);
        if (line != null)
            b.putParcelable("LINE", line);
        frag.setArguments(b);
        fragmentTransaction.add(R.id.container, frag, FragmentBillPayment.class.getSimpleName())
                .addToBackStack(target.getNativeFragment().toString()).commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * A reused autopay fragment gets a bare update() call after the helper's refresh; a new one is
     * added without arguments.
     */
    private void naviguateToAutoPayFragment(DrawerMenuItem target, boolean noTransition) {
        if(refreshNativeFragmentIfForeground(FragmentAutoPay.class, R.string.autopay)) {
            FragmentBase currentFrag = (FragmentBase) getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getFragments().size()-1);
            currentFrag.update();
            return;
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (noTransition)
            fragmentTransaction.setTransition(FRAGMENT_TRANSITION);
        FragmentAutoPay frag = new FragmentAutoPay();
        fragmentTransaction.add(R.id.container, frag, FragmentAutoPay.class.getSimpleName())
                .addToBackStack(target.getNativeFragment().toString()).commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Mirrors the bill payment helper, with ALLPREPAID selecting tab 1 and the "tab" and "LINE"
     * arguments.
     */
    private void naviguateToRechargeFragment(DrawerMenuItem target, FragmentRecharge.ViewState viewState, StcLine line, boolean noTransition) {
        int targetTab;
        switch (viewState) {
            case ALLPREPAID:
                targetTab = 1;
                break;
            default:
                targetTab = 0;
                break;
        }

        if(refreshNativeFragmentIfForeground(FragmentRecharge.class, R.string.addons)) {
            FragmentBase currentFrag = (FragmentBase) getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getFragments().size()-1);
            if (line != null) {
                currentFrag.update(targetTab, line);
            }
            else
            {
                currentFrag.update(targetTab);
            }
            return;
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (noTransition)
            fragmentTransaction.setTransition(FRAGMENT_TRANSITION);

        FragmentRecharge frag = new FragmentRecharge();
        Bundle b = new Bundle();
        b.putInt("tab", targetTab);
        if (line != null)
            b.putParcelable("LINE", line);
        frag.setArguments(b);
        fragmentTransaction.add(R.id.container, frag, FragmentRecharge.class.getSimpleName())
                .addToBackStack(target.getNativeFragment().toString()).commit();
        getSupportFragmentManager().executePendingTransactions();
    }


    /**
     * Without a line, a reused voucher fragment is only refreshed and a new one gets no arguments.
     */
    private void naviguateToRechargeVoucherFragment(DrawerMenuItem target, StcLine line, boolean noTransition) {
        if (refreshNativeFragmentIfForeground(FragmentRechargeVoucher.class, R.string.recharge_voucher_title)) {
            if (line != null) {
                FragmentBase currentFrag = (FragmentBase) getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getFragments().size() - 1);
                currentFrag.update(line);
            }
            return;
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (noTransition)
            fragmentTransaction.setTransition(FRAGMENT_TRANSITION);
        FragmentRechargeVoucher frag = new FragmentRechargeVoucher();
        if (line != null) {
            Bundle b = new Bundle();
            b.putParcelable("LINE", line);
            frag.setArguments(b);
        }
        fragmentTransaction.add(R.id.container, frag, FragmentRechargeVoucher.class.getSimpleName())
                .addToBackStack(target.getNativeFragment().toString()).commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    private void naviguateToOffersFragment(DrawerMenuItem target, boolean noTransition) {
        if(refreshNativeFragmentIfForeground(FragmentOffers.class, R.string.nav_inbox))
            return;

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (noTransition)
            fragmentTransaction.setTransition(FRAGMENT_TRANSITION);
        FragmentOffers frag = new FragmentOffers();
        fragmentTransaction.add(R.id.container, frag, FragmentOffers.class.getSimpleName())
                .addToBackStack(target.getNativeFragment().toString()).commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    private void naviguateToRewardsFragment(DrawerMenuItem target, boolean noTransition) {
        if(refreshNativeFragmentIfForeground(FragmentNtoMerchants.class, R.string.nav_rewards))
            return;

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (noTransition)
            fragmentTransaction.setTransition(FRAGMENT_TRANSITION);

        FragmentNtoMerchants frag = new FragmentNtoMerchants();
        fragmentTransaction.add(R.id.container, frag, FragmentNtoMerchants.class.getSimpleName())
                .addToBackStack(target.getNativeFragment().toString()).commit();

        getSupportFragmentManager().executePendingTransactions();

    }

    /**
     * Opens a URL in a web view fragment. A page is shown when requireLogin is null or "false", or
     * when it is exactly "true" and the current profile has a non-empty username; any other value,
     * such as "TRUE", opens nothing. The current profile must be non-null, since its rewards tab
     * is read on every path.
     */
    protected void naviguateToWebView(DrawerMenuItem target, boolean enforceLogin, int autologinCountDown, boolean noTransition, PushNotificationAction pushNotification, String pushNotificationID, String pushNotificationCampaignMemberID, String pushNotificationProduct, boolean allowRefresh) {
        VivaProfile profile = DataAccess.getInstance().getCurrentProfile();
        if (target.getRequireLogin() == null || target.getRequireLogin().equals("false") || (target.getRequireLogin() != null && target.getRequireLogin().equals("true") && profile.getUsername() != null && profile.getUsername().length() != 0)) {
            setToolbarTitle(target.getText());
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Reuse is skipped when enforceLogin is set, so a login retry always rebuilds the
            // page. Otherwise an existing web view on top gets the auth listener re-attached, a
            // push notification is delivered through update, and allowRefresh false only refreshes
            // it. With allowRefresh true it is replaced by the fresh fragment below.
            if (!enforceLogin && fragmentManager.getFragments().size() != 0) // Refresh case
            {
                FragmentBase runningFragment = (FragmentBase) fragmentManager.getFragments().get(fragmentManager.getFragments().size() - 1);
                if (runningFragment.getClass().equals(FragmentSTCWebView.class)) {
                    FragmentSTCWebView frag = (FragmentSTCWebView) runningFragment;
                    frag.setAuthListener(webViewAuthListener);
                    if (pushNotification != null) {
                        runningFragment.update(pushNotification, pushNotificationID, pushNotificationCampaignMemberID, pushNotificationProduct);
                        return;
                    }
                    if (!allowRefresh) {
                        runningFragment.refreshIfNeeded(true);
                        return;
                    }
                }
            }

            // Pops one entry, then closeWebViewFragment pops again if a web view is still on top,
            // so a new web view never lands on another one. Example: [summary, webview] becomes
            // [summary] here and closeWebViewFragment leaves it alone.
            if (fragmentManager.getFragments().size() > 1) {
                getSupportFragmentManager().popBackStackImmediate();
            }

            FragmentSTCWebView frag = new FragmentSTCWebView();
            frag.setAuthListener(webViewAuthListener);

            Bundle b = new Bundle();
            b.putString("urlRequest", target.getUrl());
            // The "sso" flag is set only for pages that require login, and "autologincountdown"
            // only travels when enforceLogin is set.
            if (target.getRequireLogin() != null && target.getRequireLogin().equals("true"))
                b.putString("sso", "true");
            b.putBoolean("enforcelogin", enforceLogin);
            if (enforceLogin)
                b.putInt("autologincountdown", autologinCountDown);
            if (pushNotification != null) {
                b.putParcelable(PushNotificationAction.class.getSimpleName(), pushNotification);
                b.putString("pushid", pushNotificationID);
                b.putString("pushcampaignmemberid", pushNotificationCampaignMemberID);
                b.putString("pushproduct", pushNotificationProduct);
            }
            frag.setArguments(b);

            closeWebViewFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            if (noTransition)
                fragmentTransaction.setTransition(FRAGMENT_TRANSITION);
            // Web view fragments share a fixed tag rather than their class name.
            fragmentTransaction.add(R.id.container, frag, "FragmentSTCWebViewadd")
                    .addToBackStack(target.getNativeFragment().toString()).commit();
            getSupportFragmentManager().executePendingTransactions();
            invalidateOptionsMenu();
        }
        // Runs whether or not the page was opened above. The /en/ and /ar/ segments are removed
        // from both URLs before comparing, so "/en/rewards" and "/ar/rewards" both become
        // "/rewards" and match. Any other page selects the account tab when there are at least
        // five tabs.
        NavTab tab = profile.getRewardsNavigationTab();
        if (tab == null || tab.getMenuItem().getUrl() == null || target.getUrl() == null ||
                !tab.getMenuItem().getUrl().replace("/en/", "/").replace("/ar/", "/").equalsIgnoreCase(target.getUrl().replace("/en/", "/").replace("/ar/", "/"))) {
            if (profile.getNavigationTabs() != null && profile.getNavigationTabs().size() > 4)
                setTabSelected(profile.getAccountNavigationTab());
        }
    }

    /**
     * Wraps a title string and URL in a throwaway WEBVIEW drawer item with isNative 0.
     * allowRefresh is true, so an existing web view on top is replaced rather than just refreshed.
     */
    public void naviguateToWebView(String target, boolean enforceLogin, int autologinCountDown, String url, boolean noTransition, PushNotificationAction pushNotification, String pushNotificationID, String pushNotificationCampaignMemberID, String pushNotificationProduct) {
        DrawerMenuItem item = new DrawerMenuItem();
        item.setText(target);
        item.setUrl(url);
        item.setNativeFragment(DrawerMenuItem.NATIVEFRAGMENT.WEBVIEW);
        item.setIsNative(0);
        naviguateToWebView(item, enforceLogin, autologinCountDown, noTransition, pushNotification, pushNotificationID, pushNotificationCampaignMemberID, pushNotificationProduct, true);
    }

    /**
     * Logs the tap, then picks the action's Arabic title and link in right-to-left layouts and the
     * English ones otherwise. The action type is matched lowercased: "native" opens the English
     * link as a native screen, "tapped" opens a plain web view, "inapp" prefers a drawer item
     * registered for the link, and "external" hands the link out. Any other type only logs.
     */
    protected void processPushNotification(String notificationId, String campaignMemberId, String product, PushNotificationAction action, String campaignId, String category, String englishTitle, String englishMessage, String arabicTitle, String arabicMessage) {
        // category is sent as both category and sub_category.
        segmentAnalyticsPushNotification(campaignMemberId, product, campaignId, category, category, englishTitle, englishMessage, arabicTitle, arabicMessage);

        String arabicTitleAction;
        String arabicLinkAction;

        if (Environment.isRTL(this)) {
            arabicTitleAction = action.getTitleArabic();
        } else {
            arabicTitleAction = action.getTitleEnglish();
        }

        if (Environment.isRTL(this)) {
            arabicLinkAction = action.getLinkArabic();
        } else {
            arabicLinkAction = action.getLinkEnglish();
        }

        // Looked up before the switch, but only the "inapp" case uses it; a null result falls back
        // to a plain web view with the chosen title.
        DrawerMenuItem menuItem = DataAccess.getInstance().getDrawerMenuItemByUrl(arabicLinkAction);

        switch (action.getType().toLowerCase()) {
            case "native":
                // Uses the English link in either direction, since native targets are screen names
                // rather than localised pages.
                openNativeScreen(action.getLinkEnglish(), vivaProfile);
                break;
            case "tapped":
                openWebview(arabicLinkAction, arabicTitleAction);
                break;
            case "inapp":
                if (menuItem != null) {
                    openWebview(menuItem);
                } else
                    openWebview(arabicLinkAction, arabicTitleAction);
                break;
            case "external":
                openExternal(arabicLinkAction);
                break;
        }
    }

    /**
     * Logs the tap and opens the notification details screen with only the notification id; the
     * result arrives with request code 2068.
     */
    protected void processPushNotification(String notificationId, String pushId, String pushProduct, ArrayList<PushNotificationAction> pushActions, String campaignMemberId, String product, String campaignId, String category, String englishTitle, String englishMessage, String arabicTitle, String arabicMessage) {
        segmentAnalyticsPushNotification(campaignMemberId, product, campaignId, category, category, englishTitle, englishMessage, arabicTitle, arabicMessage);

        Intent intent = new Intent(this, ActivityNotificationDetails.class);
        new Notification();

        intent.putExtra("NOTIFICATION_ID", notificationId);
        startActivityForResult(intent, 2068);
    }

    /**
     * Sends a "Push Notification Tapped" track event through Segment Analytics, with the campaign,
     * category and both language versions of the title and message as properties.
     */
    protected void segmentAnalyticsPushNotification(String campaignMemberId, String product, String campaignId, String category, String subCategory, String englishTitle, String englishMessage, String arabicTitle, String arabicMessage) {
        Properties properties = new Properties();
        properties.putValue("product", product);
        properties.putValue("campaign_member_id", campaignMemberId);
        properties.putValue("campaign_id", campaignId);
        properties.putValue("category", category);
        properties.putValue("sub_category", subCategory);
        properties.putValue("english_title", englishTitle);
        properties.putValue("english_description", englishMessage);
        properties.putValue("arabic_title", arabicTitle);
        properties.putValue("arabic_description", arabicMessage);

        Analytics.with(ActivityMainScreenBase.this).track("Push Notification Tapped", properties);
    }

    /**
     * The full deep link Uri is forwarded to the guest screen; only an "n" value equal to
     * "forgotpwd", ignoring case, adds FORGOTPASSWORDOPEN 1. SINGLE_TOP reuses a guest screen
     * already on top.
     */
    protected void processLoggedOutDeepLink(Uri data) {
        String target = data.getQueryParameter("n");

        Intent intent = new Intent(this, ActivityGuestMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setData(data);
        if (target != null) {
            if (target.compareToIgnoreCase("forgotpwd") == 0)
                intent.putExtra("FORGOTPASSWORDOPEN", 1);
        }
        startActivity(intent);
    }

    /**
     * Query parameters are checked in priority order: "n" opens a native screen, else "w" opens a
     * web view, else "p" resolves a deep link id on the server. A link with none of them does
     * nothing. Each action is posted 500 ms later.
     */
    protected void processDeepLink(Uri data, VivaProfile profile) {
        String target = data.getQueryParameter("n");
        if (target != null) {
            // Rebuilds a native URL from "n" and the remaining parameters. For example,
            // ?n=recharge&line=123&tab=2 becomes "recharge?line=123&tab=2", with "?" before the
            // first extra and "&" after it.
            StringBuilder url = new StringBuilder(target);
            for (String param : data.getQueryParameterNames()) {
                if (param.equalsIgnoreCase("n"))
                    continue;

                String joiner = "?";
                if (url.indexOf("?") != -1) // already got variables
                    joiner = "&";
                // Values are encoded with Uri.encode but parameter names are appended as they are.
                url.append(joiner).append(param).append("=").append(Uri.encode(data.getQueryParameter(param)));
            }
            handler.postDelayed(() -> openNativeScreen(url.toString(), profile), 500);
        } else {
            target = data.getQueryParameter("w");
            if (target != null) {
                String finalTarget = target;
                // The countdown of 3 is the value onWebViewLogin treats as the first attempt, so a
                // token check happens if this page needs login.
                handler.postDelayed(() -> naviguateToWebView(getString(R.string.app_name), false, 3, finalTarget, true, null, null, null, null), 500);
            } else {
                target = data.getQueryParameter("p");
                if (target != null) {
                    String finalTarget1 = target;
                    handler.postDelayed(() -> openDeepLink(finalTarget1, profile), 500);
                }
            }
        }
    }

    /**
     * Shows a modal progress dialog, fetches the deep link on a background thread, then posts the
     * result back through handler. The dialog is dismissed before any outcome is handled. Failures
     * show the API error when there is one and a generic error dialog otherwise. Data that is not
     * a ParseProvider.DeepLink shows a snack bar.
     */
    protected void openDeepLink(String deeplinkID, VivaProfile profile) {
        ProgressDialog progressDialog = displayModalProgressDialog(R.string.generic_inprogress);
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().getDeepLinkURL(deeplinkID);
            handler.post(() -> {
                progressDialog.dismiss();
                if (dataResult.failed()) {
                    if (dataResult.failedWithApiError())
                        displayApiError(dataResult.getApiError());
                    else
                        displayErrorDialog(dataResult);
                } else {
                    if (!dataResult.hasValidData(ParseProvider.DeepLink.class)) {
                        displayErrorSnackBar(getString(R.string.err_generic));
                    } else {
                        ParseProvider.DeepLink deeplink = (ParseProvider.DeepLink) dataResult.getData();
                        // The type is compared ignoring case; types other than "web" and "native"
                        // are ignored without a message.
                        if (deeplink.type.compareToIgnoreCase("web") == 0) {
                            naviguateToWebView(getString(R.string.app_name), false, 3, deeplink.url, true, null, null, null, null);
                        } else if (deeplink.type.compareToIgnoreCase("native") == 0)
                            openNativeScreen(deeplink.url, profile);
                    }
                }
            });
        }).start();
    }

    /**
     * Deferred until the UI is loaded, so fragments and tabs exist when the screen opens.
     */
    @Override
    public void openNativeScreen(String url, VivaProfile profile) {
        waitForLoadedUI(() -> openNativeFeature(url, profile));
    }

    /**
     * Runs at once, so the caller must ensure the UI is already loaded.
     */
    public void openNativeScreenSync(String url, VivaProfile profile) {
        openNativeFeature(url, profile);
    }

    /**
     * Deferred like openNativeScreen; marks the source as ACCOUNTSUMMARY by ordinal and expects
     * the result with request code 2069.
     */
    @Override
    public void openAutoPay(String lineNumber) {
        waitForLoadedUI(() -> {
            Intent intent = new Intent(this, ActivityAutoPaySummary.class);
            intent.putExtra("LINE_NUMBER", lineNumber);
            intent.putExtra(ActivityAutoPaySummary.Source.class.getSimpleName(), ActivityAutoPaySummary.Source.ACCOUNTSUMMARY.ordinal());
            startActivityForResult(intent, 2069);
        });
    }

    /**
     * Routes a short native URL by the part before the first '?'. For example, "eshop/cart?id=7"
     * gives the screen "eshop/cart", while a URL without '?' is used whole. Matching is exact and
     * case-sensitive. Unknown screens go to the superclass after 300 ms.
     */
    private void openNativeFeature(String url, VivaProfile profile) {
        int index = url.contains("?") ? url.indexOf("?") : url.length();
        String screen = url.substring(0, index);
        DrawerMenuItem item;
        switch (screen) {
            case "summary":
                goBackHomeAndRefresh();
                break;
            case "more":
                // Tab switches are delayed by 300 ms rather than run at once.
                handler.postDelayed(this::gotoTabMore, 300);
                break;
            case "eshop":
                handler.postDelayed(this::gotoTabEShop, 300);
                break;
            case "forgotpwd":
                item = new DrawerMenuItem();
                item.setIsNative(1);
                item.setText(getString(R.string.editprofile_title));
                // Opens the profile page from the given profile through openFeature, with the
                // edit-profile title.
                item.setUrl(profile.getProfileURL());
                openFeature(item, true, false, true);
                break;
            case "helpcenter":
                item = new DrawerMenuItem();
                item.setIsNative(1);
                item.setText(getString(R.string.nav_help));
                item.setUrl(url);
                // Starts the help center activity with the full URL, query included, and request
                // code 2230.
                openPage(item, ActivityHelpCenter.class, 2230);
                break;
            case "helpandsales":
            case "faq":
                item = new DrawerMenuItem();
                item.setIsNative(1);
                item.setText(getString(R.string.nav_help));
                item.setUrl(url);
                // Goes through openFeature, which swaps in the stored drawer item with the same
                // title when its URL matches exactly.
                openFeature(item, true, false, true);
                break;
            case "eshop/cart":
            case "eshop/listing":
            case "eshop/device":
                item = new DrawerMenuItem();
                item.setIsNative(1);
                item.setText(getString(R.string.nav_shop));
                item.setUrl(url);
                // The shop tab is highlighted before the feature opens.
                setTabSelected(profile.getShopNavigationTab());
                openFeature(item, true, false, true);
                break;
            case "chat":
                openChat();
                break;
            case "notificationpreferences":
                openAppNotificationSettings();
                break;
            case "orderprepaidsim":
                openEoaOrderPrepaidSim();
                break;
            case "orderpostpaidbbsim":
                openEoaOrderPostpaidBBSim(url);
                break;
            case "orderpostpaidsim":
                openEoaOrderPostpaidSim();
                break;
            case "ordersim":
                openEoaOrderSim();
                break;
            case "simselfactivation":
                // Uri.getQueryParameter throws UnsupportedOperationException on opaque URIs; the
                // empty catch leaves discount null, so the activation flow still starts without a
                // discount.
                String discount = null;
                try {
                    Uri uri = Uri.parse(url);
                    discount = uri.getQueryParameter("discount");
                } catch (Exception ex) {

                }
                openActivateSimOrder(discount);
                break;
            default:
                handler.postDelayed(() -> super.openNativeScreen(url, profile), 300);
                break;
        }
    }

    /**
     * Ordering a SIM without a line type uses the postpaid flow.
     */
    protected void openEoaOrderSim() {
        openEoaOrderPostpaidSim();
    }

    /**
     * Starts the SIM type screen with a resident postpaid order and request code 2135; the SIM
     * type stays unset so that screen chooses it.
     */
    protected void openEoaOrderPostpaidSim() {
        SimOrder simOrder = new SimOrder();
        simOrder.setLineType(SimOrder.LineType.POSTPAID);
        simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
        Intent intent = new Intent(this, ActivityEoaSimTypes.class);
        intent.putExtra(SimOrder.class.getSimpleName(), simOrder);
        startActivityForResult(intent, 2135);
    }

    /**
     * Goes straight to the plans screen (request code 2132) with a resident postpaid data order.
     * An optional "contract" query parameter is forwarded, so "orderpostpaidbbsim?contract=12"
     * adds CONTRACT_DURATION "12".
     */
    protected void openEoaOrderPostpaidBBSim(String url) {
        SimOrder simOrder = new SimOrder();
        simOrder.setLineType(SimOrder.LineType.POSTPAID);
        simOrder.setSimType(SimOrder.SimType.DATA);
        simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
        Intent intent = new Intent(this, ActivityEoaPlans.class);
        intent.putExtra(SimOrder.class.getSimpleName(), simOrder);
        String contractDuration = null;
        // A parse failure, or an opaque URI whose getQueryParameter throws, leaves the duration
        // null and no extra is added.
        try {
            Uri uri = Uri.parse(url);
            contractDuration = uri.getQueryParameter("contract");
        } catch (Exception ex) {

        }
        if (contractDuration != null)
            intent.putExtra("CONTRACT_DURATION", contractDuration);
        startActivityForResult(intent, 2132);
    }

    /**
     * Same as the postpaid data flow, but with a VOICE SIM type.
     */
    protected void openEoaOrderPostpaidVoiceSim(String url) {
        SimOrder simOrder = new SimOrder();
        simOrder.setLineType(SimOrder.LineType.POSTPAID);
        simOrder.setSimType(SimOrder.SimType.VOICE);
        simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
        Intent intent = new Intent(this, ActivityEoaPlans.class);
        intent.putExtra(SimOrder.class.getSimpleName(), simOrder);
        String contractDuration = null;
        try {
            Uri uri = Uri.parse(url);
            contractDuration = uri.getQueryParameter("contract");
        } catch (Exception ex) {

        }
        if (contractDuration != null)
            intent.putExtra("CONTRACT_DURATION", contractDuration);
        startActivityForResult(intent, 2132);
    }

    /**
     * Starts with number selection (request code 2130) through the NUMBER_FIRST flow path, for a
     * resident postpaid voice order.
     */
    protected void openEoaOrderSimNumber() {
        SimOrder simOrder = new SimOrder();
        simOrder.setLineType(SimOrder.LineType.POSTPAID);
        simOrder.setSimType(SimOrder.SimType.VOICE);
        simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
        simOrder.setFlowPath(SimOrder.FlowPath.NUMBER_FIRST);
        Intent intent = new Intent(this, ActivityEoaNumbers.class);
        intent.putExtra(SimOrder.class.getSimpleName(), simOrder);
        startActivityForResult(intent, 2130);
    }

    /**
     * Prepaid version of the SIM type screen, same request code 2135.
     */
    protected void openEoaOrderPrepaidSim() {
        SimOrder simOrder = new SimOrder();
        simOrder.setLineType(SimOrder.LineType.PREPAID);
        simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
        Intent intent = new Intent(this, ActivityEoaSimTypes.class);
        intent.putExtra(SimOrder.class.getSimpleName(), simOrder);
        startActivityForResult(intent, 2135);
    }

    /**
     * Prepaid data and prepaid voice go straight to plans without reading a contract duration.
     */
    protected void openEoaOrderPrepaidBBSim() {
        SimOrder simOrder = new SimOrder();
        simOrder.setLineType(SimOrder.LineType.PREPAID);
        simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
        simOrder.setSimType(SimOrder.SimType.DATA);
        Intent intent = new Intent(this, ActivityEoaPlans.class);
        intent.putExtra(SimOrder.class.getSimpleName(), simOrder);
        startActivityForResult(intent, 2132);
    }

    protected void openEoaOrderPrepaidVoiceSim() {
        SimOrder simOrder = new SimOrder();
        simOrder.setLineType(SimOrder.LineType.PREPAID);
        simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
        simOrder.setSimType(SimOrder.SimType.VOICE);
        Intent intent = new Intent(this, ActivityEoaPlans.class);
        intent.putExtra(SimOrder.class.getSimpleName(), simOrder);
        startActivityForResult(intent, 2132);
    }

    /**
     * Home broadband order, using the HBB SIM type and the same optional contract parameter as the
     * other postpaid plan flows.
     */
    protected void openEoaOrderHomeBBSim(String url) {
        SimOrder simOrder = new SimOrder();
        simOrder.setLineType(SimOrder.LineType.POSTPAID);
        simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
        simOrder.setSimType(SimOrder.SimType.HBB);
        Intent intent = new Intent(this, ActivityEoaPlans.class);
        intent.putExtra(SimOrder.class.getSimpleName(), simOrder);
        String contractDuration = null;
        try {
            Uri uri = Uri.parse(url);
            contractDuration = uri.getQueryParameter("contract");
        } catch (Exception ex) {

        }
        if (contractDuration != null)
            intent.putExtra("CONTRACT_DURATION", contractDuration);
        startActivityForResult(intent, 2132);
    }

    /**
     * Selects the account tab only when the profile has at least five tabs.
     */
    protected void setTabMore() {
        if (vivaProfile.getNavigationTabs() != null && vivaProfile.getNavigationTabs().size() > 4)
            setTabSelected(vivaProfile.getAccountNavigationTab());
    }

    /**
     * true switches the toolbar to a back arrow by enabling home-as-up and setting the back icon.
     * false only disables home-as-up and leaves the toolbar icon as it is. The flag check makes
     * repeated calls with the same value no-ops.
     */
    public void enableViews(boolean enable) {
        if (enable) {
            if (!isBackInPlaceOfBurger) {
                if(getSupportActionBar() != null)
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                Toolbar toolbar = findViewById(R.id.toolbar);
                if (toolbar != null)
                    toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
                isBackInPlaceOfBurger = true;
            }
        } else {
            if (isBackInPlaceOfBurger) {
                if(getSupportActionBar() != null)
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                isBackInPlaceOfBurger = false;
            }
        }
    }

    /**
     * Pops the top entry only when it is a web view, so a native screen underneath is left in
     * place.
     */
    protected void closeWebViewFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getFragments().size() > 0)  // To Remove Current webview
        {
            FragmentBase runningFragment = (FragmentBase) fragmentManager.getFragments().get(fragmentManager.getFragments().size() - 1);
            if (runningFragment.getClass().equals(FragmentSTCWebView.class)) {
                fragmentManager.popBackStackImmediate();
            }
        }
    }

    /**
     * Shows the recharge sheet only when the account summary is the visible fragment; any other
     * top fragment leaves the call without effect.
     */
    public void showSheetRecharge(){
        if (!getSupportFragmentManager().getFragments().isEmpty()) { //Refresh case
            FragmentBase refreshedFrag = (FragmentBase) getSupportFragmentManager().getFragments().
                    get(getSupportFragmentManager().getFragments().size() - 1);
            if (refreshedFrag instanceof FragmentSTCAccountSummary)
                ((FragmentSTCAccountSummary) refreshedFrag).showSheetRecharge();
        }
    }

    /**
     * The session id comes from ekyc2Data when present, otherwise from simOrder, so at least one
     * of them must be non-null. simOrder is attached in both cases.
     */
    public <T> void openEkyc2ActivityStep(Class<T> activityClass, Ekyc2Data ekyc2Data, SimOrder simOrder, int request) {
        Intent step1 = new Intent(ActivityMainScreenBase.this, activityClass);
        if (ekyc2Data != null) {
            step1.putExtra("SESSIONID", ekyc2Data.getSessionID());
            step1.putExtra(Ekyc2Data.class.getSimpleName(), ekyc2Data);
        } else
            step1.putExtra("SESSIONID", simOrder.getSessionID());
        step1.putExtra(SimOrder.class.getSimpleName(), simOrder);
        startActivityForResult(step1, request);
    }

    /**
     * ekyc2Data must be non-null here, since its session id is read unconditionally.
     */
    public <T> void openEkyc2ActivityGeneric(Class<T> activityClass, Ekyc2Data ekyc2Data, int request) {
        Intent nextStep = new Intent(ActivityMainScreenBase.this, activityClass);
        nextStep.putExtra("SESSIONID", ekyc2Data.getSessionID());
        nextStep.putExtra(Ekyc2Data.class.getSimpleName(), ekyc2Data);
        startActivityForResult(nextStep, request);
    }

    /**
     * Fills a caller-built intent; ekyc2Data must be non-null.
     */
    public void openEkyc2ActivityStep(Intent intent, Ekyc2Data ekyc2Data, SimOrder simOrder, int request) {
        intent.putExtra("SESSIONID", ekyc2Data.getSessionID());
        intent.putExtra(Ekyc2Data.class.getSimpleName(), ekyc2Data);
        intent.putExtra(SimOrder.class.getSimpleName(), simOrder);
        startActivityForResult(intent, request);
    }

    /**
     * The session id is given separately, so ekyc2Data may be null. The device order is attached
     * only when present.
     */
    public <T> void openEkyc3ActivityStep(Class<T> activityClass, DeviceOrder deviceOrder, String sessionID, Ekyc2Data ekyc2Data, int request) {
        Intent step1 = new Intent(ActivityMainScreenBase.this, activityClass);
        step1.putExtra("SESSIONID", sessionID);
        step1.putExtra(Ekyc2Data.class.getSimpleName(), ekyc2Data);
        if (deviceOrder != null)
            step1.putExtra(DeviceOrder.class.getSimpleName(), deviceOrder);
        startActivityForResult(step1, request);
    }

    /**
     * Intent-based variant of the step above, with the same extras.
     */
    public void openEkyc3ActivityStep(Intent intent, DeviceOrder deviceOrder, String sessionID, Ekyc2Data ekyc2Data, int request) {
        intent.putExtra("SESSIONID", sessionID);
        intent.putExtra(Ekyc2Data.class.getSimpleName(), ekyc2Data);
        if (deviceOrder != null)
            intent.putExtra(DeviceOrder.class.getSimpleName(), deviceOrder);
        startActivityForResult(intent, request);
    }

    // Remove any utm tags, in order to match menu items, and normalize language
    protected String stripUrl(String url) {
        // Removes everything from the first '?' on, or if there is none, from the first '#'. A
        // marker at position 0 is not treated as one. Example: "/en/offers?utm_source=x" drops
        // "?utm_source=x" and then "/en/", leaving "/offers".
        String getRidOfUrl = (url.indexOf("?") > 0) ? url.substring(url.indexOf("?")) : ((url.indexOf("#") > 0) ? url.substring(url.indexOf("#")) : "");
        // replace removes every occurrence of the tail and of each language segment, not only the
        // first.
        return url.replace(getRidOfUrl, "").replace("/en/", "/").replace("/ar/", "/");
    }

    /**
     * The loading animation and the navigation bar cover are faded together, so the tabs are
     * blocked exactly while the animation shows.
     */
    protected void hideLottieProgress()
    {
        fadeoutView(findViewById(R.id.clLottieProgress));
        fadeoutView(findViewById(R.id.llNavBarCover));
    }

    protected void showLottieProgress()
    {
        // Each fade-in runs over 300 ms and its callback makes the view visible.
        fadeinView(findViewById(R.id.clLottieProgress), 300L, () -> findViewById(R.id.clLottieProgress).setVisibility(View.VISIBLE));
        fadeinView(findViewById(R.id.llNavBarCover), 300L, () -> findViewById(R.id.llNavBarCover).setVisibility(View.VISIBLE));
    }

    public void hideNormalProgress()
    {
        fadeoutView(findViewById(R.id.clNormalProgress));
        fadeoutView(findViewById(R.id.pbNormalProgress));
    }

    /**
     * Same pairing as the animated progress, using the normal progress container and its progress
     * bar.
     */
    public void showNormalProgress()
    {
        fadeinView(findViewById(R.id.clNormalProgress), 300L, () -> findViewById(R.id.clNormalProgress).setVisibility(View.VISIBLE));
        fadeinView(findViewById(R.id.pbNormalProgress), 300L, () -> findViewById(R.id.pbNormalProgress).setVisibility(View.VISIBLE));
    }

    protected boolean isWebViewAutoLoggingIn()
    {
        return webViewAutoLogin;
    }

    /**
     * Passing true also shows the animated progress; passing false does not hide it, which
     * stopWebViewAutoLogin and onLoggedIn do.
     */
    protected void setWebViewAutoLoggingIn(boolean auto)
    {
        webViewAutoLogin = auto;
        if (auto)
            showLottieProgress();
    }

    /**
     * Acts only while the flag is set, so extra calls do not fade the views out again.
     */
    protected void stopWebViewAutoLogin()
    {
        if (isWebViewAutoLoggingIn()) {
            webViewAutoLogin = false;
            hideLottieProgress();
        }
    }

    /**
     * A countdown of 3 marks the first attempt. It shows the progress, refreshes the user token on
     * a background thread and, on success, reopens the page one second later with the countdown
     * reduced to 2. A failed refresh stops the auto-login. Any other countdown skips the token
     * call and just reloads after one second. Each reload uses enforceLogin true, so the existing
     * web view is rebuilt rather than reused.
     */
    private void onWebViewLogin(DrawerMenuItem item, PushNotificationAction pushNotification, String pushNotificationID, String pushNotificationCampaignMemberID, String pushNotificationProduct, int autologinCountDown) {
        if (autologinCountDown == 3) // Only do a token check for the first webview opened during this session
        {
            setWebViewAutoLoggingIn(true);
            new Thread(() -> {
                DataResult dataResult = DataAccess.getInstance().checkTokenNative(true); // Try to refresh user token
                if (dataResult.succeeded()) {
                    handler.postDelayed(() -> { // Reopen webview with new token
                        // Checked again after the delay: a stop or a successful login in the
                        // meantime cancels this reload.
                        if (isWebViewAutoLoggingIn())
                            naviguateToWebView(item, true, autologinCountDown - 1, false, pushNotification, pushNotificationID, pushNotificationCampaignMemberID, pushNotificationProduct, true);
                    }, 1000);
                } else
                    handler.post(this::stopWebViewAutoLogin);
            }).start();
        } else // Reload with new token
        {
            handler.postDelayed(() -> {
                if (isWebViewAutoLoggingIn())
                    naviguateToWebView(item, true, autologinCountDown - 1, false, pushNotification, pushNotificationID, pushNotificationCampaignMemberID, pushNotificationProduct, true);
            }, 1000);
        }
    }

    /**
     * Same flow as the drawer item version, but reopens through the URL overload with a null
     * title.
     */
    private void onWebViewLogin(String target, PushNotificationAction pushNotification, String pushNotificationID, String pushNotificationCampaignMemberID, String pushNotificationProduct, int autologinCountDown) {
        if (autologinCountDown == 3) // Only do a token check for the first webview opened during this session
        {
            setWebViewAutoLoggingIn(true);
            new Thread(() -> {
                DataResult dataResult = DataAccess.getInstance().checkTokenNative(true); // Try to refresh user token
                if (dataResult.succeeded()) {
                    handler.postDelayed(() -> { // Reopen webview with new token
                        if (isWebViewAutoLoggingIn())
                            naviguateToWebView(null, true, autologinCountDown - 1, target, false, pushNotification, pushNotificationID, pushNotificationCampaignMemberID, pushNotificationProduct);
                    }, 1000);
                } else
                    handler.post(this::stopWebViewAutoLogin);
            }).start();
        } else // Reload with new token
        {
            handler.postDelayed(() -> {
                if (isWebViewAutoLoggingIn())
                    naviguateToWebView(null, true, autologinCountDown - 1, target, false, pushNotification, pushNotificationID, pushNotificationCampaignMemberID, pushNotificationProduct);
            }, 1000);
        }
    }

    /**
     * Passed to every web view created here. Each login request clears cookies first and only
     * retries in the clearing callback, so the reload never reuses the old session.
     */
    protected final FragmentSTCWebView.IWebViewAuth webViewAuthListener = new FragmentSTCWebView.IWebViewAuth() {
        @Override
        public void onLoginNeeded(DrawerMenuItem item, PushNotificationAction pushNotification, String pushNotificationID, String pushNotificationCampaignMemberID, String pushNotificationProduct, int autologinCountDown) {
            clearCookies((value) -> ActivityMainScreenBase.this.onWebViewLogin(item, pushNotification, pushNotificationID, pushNotificationCampaignMemberID, pushNotificationProduct, autologinCountDown));
        }

        @Override
        public void onLoginNeeded(String target, PushNotificationAction pushNotification, String pushNotificationID, String pushNotificationCampaignMemberID, String pushNotificationProduct, int autologinCountDown) {
            clearCookies((value) -> ActivityMainScreenBase.this.onWebViewLogin(target, pushNotification, pushNotificationID, pushNotificationCampaignMemberID, pushNotificationProduct, autologinCountDown));
        }

        @Override
        public void onFailedLoginAttempts(DrawerMenuItem item, PushNotificationAction pushNotification, String pushNotificationID, String pushNotificationCampaignMemberID, String pushNotificationProduct, int autologinCountDown) {
            // After repeated login failures, the user chooses: onPositive goes home and refreshes,
            // and onNegative clears cookies and retries with the same countdown.
            displaySTCDialogModal(getString(R.string.err_oops), getString(R.string.err_login_somethingwrong), R.string.nav_home, R.string.generic_retry, new ActionBarActivityBase.ISTCDialog() {
                @Override
                public void onPositive() {
                    goBackHomeAndRefresh();
                }

                @Override
                public void onNegative() {
                    clearCookies((value) -> ActivityMainScreenBase.this.onWebViewLogin(item, pushNotification, pushNotificationID, pushNotificationCampaignMemberID, pushNotificationProduct, autologinCountDown));
                }
            });
        }

        @Override
        public void onFailedLoginAttempts(String target, PushNotificationAction pushNotification, String pushNotificationID, String pushNotificationCampaignMemberID, String pushNotificationProduct, int autologinCountDown) {
            displaySTCDialogModal(getString(R.string.err_oops), getString(R.string.err_login_somethingwrong), R.string.nav_home, R.string.generic_retry, new ActionBarActivityBase.ISTCDialog() {
                @Override
                public void onPositive() {
                    goBackHomeAndRefresh();
                }

                @Override
                public void onNegative() {
                    clearCookies((value) -> ActivityMainScreenBase.this.onWebViewLogin(target, pushNotification, pushNotificationID, pushNotificationCampaignMemberID, pushNotificationProduct, autologinCountDown));
                }
            });
        }

        // Hides the progress and clears the flag, which cancels any reload still waiting in
        // handler.
        @Override
        public void onLoggedIn() {
            hideLottieProgress();
            setWebViewAutoLoggingIn(false);
        }
    };
}
