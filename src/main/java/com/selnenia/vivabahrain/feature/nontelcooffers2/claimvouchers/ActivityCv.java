/*
 * Lists the user's non-telco merchant vouchers under three tabs: available, claimed and expired.
 * onCreate binds the tab views and reads an optional line number from the launching menu item.
 * loadMerchants then fetches the merchants on a background thread and posts the result back
 * through handler into merchantsResult. displayMerchants filters that one shared result by
 * selectedTab and swaps in a new AdapterVouchers, so a tab switch redraws without another request.
 * Tapping a merchant opens the details or redeemed screen with request code 2223, and the result
 * either moves a claimed voucher into the claimed list locally or starts a full reload.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2.claimvouchers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.DrawerMenuItem;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.MerchantVoucher;
import com.selnenia.vivabahrain.feature.nontelcooffers2.claimvouchers.adapter.AdapterVouchers;
import com.selnenia.vivabahrain.lib.TabView;
import com.faltenreich.skeletonlayout.Skeleton;
import com.faltenreich.skeletonlayout.SkeletonLayoutUtils;

import java.util.ArrayList;

public class ActivityCv extends ActionBarActivityBase {

    /*****************************************************************************************
     * enums
     ****************************************************************************************/

    public enum Tab {
        AVAILABLE,
        CLAIMED,
        EXPIRED
    }

    /*****************************************************************************************
     * instance variables
     ****************************************************************************************/

    private Tab selectedTab = Tab.AVAILABLE;
    /**
     * Phone line whose vouchers are shown, taken from the msisdn query parameter of the launching
     * menu item's URL. When it is null, the adapters get the current profile's username and the
     * voucher request gets null.
     */
    private String selectedLine = null;
    /**
     * Single copy of the loaded merchants, shared by all three tabs; onActivityResult edits its
     * voucher lists in place. Null until the first load succeeds.
     */
    private ParseProvider.MerchantsResult merchantsResult;

    /*****************************************************************************************
     * views
     ****************************************************************************************/

    private RecyclerView rvContent;
    /**
     * Tab strip container; hidden while skeletons show and made visible only right before
     * merchantsResult is assigned, so tabs can't be tapped before there is data to filter.
     */
    private View viewTabs;

    private TabView viewTabAvailable;
    private TabView viewTabClaimed;
    private TabView viewTabExpired;

    /*****************************************************************************************
     * listeners
     ****************************************************************************************/

    private final TabView.ITabViewListener tabViewListener = new TabView.ITabViewListener() {
        // Keeps exactly one tab selected by unselecting the other two, records the choice, then
        // redraws from merchantsResult. Any tab view other than the claimed and expired ones falls
        // to the available case.
        @Override
        public void onTabSelected(TabView tv) {
            if (viewTabExpired == tv) {
                selectedTab = Tab.EXPIRED;

                viewTabAvailable.unselectTab();
                viewTabClaimed.unselectTab();
            } else if (viewTabClaimed == tv) {
                selectedTab = Tab.CLAIMED;

                viewTabAvailable.unselectTab();
                viewTabExpired.unselectTab();
            } else {
                selectedTab = Tab.AVAILABLE;

                viewTabClaimed.unselectTab();
                viewTabExpired.unselectTab();
            }

            displayMerchants();
        }

        @Override
        public void onTabUnSelected(TabView tv) {

        }
    };

    /**
     * Method reference so AdapterVouchers can report a tapped merchant back to onMerchantSelected.
     */
    private final AdapterVouchers.MerchantClickListener merchantClickListener = this::onMerchantSelected;

    /*****************************************************************************************
     * Setup
     ****************************************************************************************/

    @Override
    protected int getContentView() {
        return R.layout.activity_cv;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 2223 is the request code onMerchantSelected uses for both the details and the redeemed
        // screens.
        if (requestCode == 2223) {
            // a returned MerchantVoucher means the voucher was claimed, so we simply move it to the claimed section
            // without reloading from the API
            if (intent != null && intent.hasExtra("MerchantVoucher")) {
                MerchantVoucher mv = intent.getParcelableExtra("MerchantVoucher");

                if (merchantsResult == null) return;
                // Vouchers match on type id and original row id, both compared case-insensitively.
                // The labelled break leaves both loops right after the remove, since continuing a
                // for-each over a list that was just changed would throw
                // ConcurrentModificationException.
                merchantsLoop:
                for (Merchant merchant : merchantsResult.merchants) {
                    for (MerchantVoucher vouc : merchant.getVouchersAvailable()) {
                        if (mv.getTypeId().equalsIgnoreCase(vouc.getTypeId()) &&
                                mv.getOriginalRowId().equalsIgnoreCase(vouc.getOriginalRowId())) {
                            merchant.getVouchersAvailable().remove(vouc);
                            // The returned voucher goes to the head of the redeemed list, so it is
                            // the one onMerchantSelected opens from the claimed tab.
                            merchant.getVouchersRedeemded().add(0, mv);

                            // change tab to claimed section
                            viewTabClaimed.selectTab();
                            // Calling the listener directly sets selectedTab to CLAIMED, unselects
                            // the other tabs and redraws the list.
                            tabViewListener.onTabSelected(viewTabClaimed);

                            break merchantsLoop;
                        }
                    }
                }

                // Returns even when no voucher matched, so super never sees a voucher result.
                return;
            } else if (intent != null && intent.getIntExtra("REFRESH", 0) == 1) {
                // a refresh was requested, so reload the list
                loadMerchants();
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.cv_title, true);
        changeStatusBarColor(R.color.colorwhite, false);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        // Order matters: initialize uses the tab views found by loadComponents, and loadMerchants
        // needs the selectedLine that initialize sets.
        loadComponents();
        initialize();
        loadMerchants();
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        // process death handling is not done for this screen
    }

    @Override
    protected void onSaveState(Bundle outState) {
        // process death handling is not done for this screen
    }

    @Override
    protected boolean onToolbarBackPressed() {
        goBack();
        return true;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void goBack() {
        finish();
    }

    private void loadComponents() {
        rvContent = findViewById(R.id.rvContent);
        viewTabs = findViewById(R.id.viewTabs);

        viewTabAvailable = viewTabs.findViewById(R.id.viewTabAvailable);
        viewTabClaimed = viewTabs.findViewById(R.id.viewTabClaimed);
        viewTabExpired = viewTabs.findViewById(R.id.viewTabExpired);
    }

    private void initialize() {
        viewTabAvailable.unselectTab();
        viewTabClaimed.unselectTab();
        viewTabExpired.unselectTab();

        // selectedTab starts as AVAILABLE, so on a fresh start this selects the available tab.
        switch (selectedTab) {
            case CLAIMED:
                viewTabClaimed.selectTab();
                break;

            case EXPIRED:
                viewTabExpired.selectTab();
                break;

            case AVAILABLE:
            default:
                viewTabAvailable.selectTab();
                break;
        }

        viewTabAvailable.setTabListener(tabViewListener);
        viewTabClaimed.setTabListener(tabViewListener);
        viewTabExpired.setTabListener(tabViewListener);

        // Any failure while reading the menu item or parsing its URL is swallowed, and
        // selectedLine stays null.
        if (getIntent() != null && getIntent().hasExtra("MENUITEM")) {
            try {
                DrawerMenuItem mi = getIntent().getParcelableExtra("MENUITEM");
                Uri uri = Uri.parse(mi.getUrl());
                selectedLine = uri.getQueryParameter("msisdn");
            } catch (Exception e) {

            }
        }
    }

    private void displaySkeletons() {
        rvContent.setLayoutManager(new LinearLayoutManager(this));

        // Shows four placeholder rows built from the skeleton layout while the request runs.
        Skeleton skeleton = SkeletonLayoutUtils.applySkeleton(rvContent, R.layout.skeleton_cv_voucher, 4);
        skeleton.showSkeleton();

        viewTabs.setVisibility(View.GONE);
    }

    private void hideSkeletons() {
        viewTabs.setVisibility(View.VISIBLE);
    }

    /*****************************************************************************************
     * Logic
     ****************************************************************************************/

    private void loadMerchants() {
        displaySkeletons();

        new Thread(() -> {
            // Runs off the main thread; only the block posted through handler below touches views
            // and fields.
            DataResult response = DataAccess.getInstance().getNonTelcoVouchers(selectedLine, true);

            handler.post(() -> {
                // A true return means preProcessResult has already dealt with the response.
                if (preProcessResult(response)) return;

                // Every failure path shows a dialog whose action finishes the screen, since the
                // list has nothing to show without data.
                if (response.failed()) {
                    if (response.failedWithApiError()) {
                        displayApiError(response.getApiError(), this::finish);
                    } else {
                        displayErrorDialog(response, this::finish);
                    }
                } else {
                    // Checks that the data is a MerchantsResult before the cast below.
                    if (! response.hasValidData(ParseProvider.MerchantsResult.class)) {
                        displayErrorDialog(getString(R.string.err_generic), this::finish);
                    } else {
                        hideSkeletons();

                        merchantsResult = (ParseProvider.MerchantsResult) response.getData();

                        displayMerchants();
                    }
                }
            });
        }).start();
    }

    /**
     * Relies on merchantsResult being set; the tabs that call this stay hidden until it is.
     */
    private void displayMerchants() {
        switch (selectedTab) {
            case CLAIMED:
                displayClaimedMerchants(merchantsResult.merchants);
                break;

            case EXPIRED:
                displayExpiredMerchants(merchantsResult.merchants);
                break;

            case AVAILABLE:
            default:
                displayAvailableMerchants(merchantsResult.merchants);
                break;
        }
    }

    /**
     * A merchant counts as available when its first available voucher is not expired; later
     * vouchers aren't checked. For example, a merchant whose list is [expired, valid] goes only to
     * the expired tab.
     */
    private void displayAvailableMerchants(ArrayList<Merchant> merchants) {
        ArrayList<Merchant> toDisplay = new ArrayList<>();

        for (Merchant m : merchants) {
            if (m != null && m.getVouchersAvailable() != null && ! m.getVouchersAvailable().isEmpty()) {
                if (! m.getVouchersAvailable().get(0).isExpired()) {
                    toDisplay.add(m);
                }
            }
        }

        rvContent.setLayoutManager(new LinearLayoutManager(this));
        // A new layout manager and adapter are made on every call, replacing the previous tab's
        // list.
        AdapterVouchers adapter = new AdapterVouchers((selectedLine == null ? DataAccess.getInstance().getCurrentProfile().getUsername() : selectedLine), Tab.AVAILABLE, toDisplay, merchantClickListener);
        rvContent.setAdapter(adapter);
    }

    /**
     * Lists any merchant with at least one redeemed voucher, so a merchant can also appear under
     * available or expired.
     */
    private void displayClaimedMerchants(ArrayList<Merchant> merchants) {
        ArrayList<Merchant> toDisplay = new ArrayList<>();

        for (Merchant m : merchants) {
            if (m != null && m.getVouchersRedeemded() != null && ! m.getVouchersRedeemded().isEmpty()) {
                toDisplay.add(m);
            }
        }

        rvContent.setLayoutManager(new LinearLayoutManager(this));
        AdapterVouchers adapter = new AdapterVouchers((selectedLine == null ? DataAccess.getInstance().getCurrentProfile().getUsername() : selectedLine), Tab.CLAIMED, toDisplay, merchantClickListener);
        rvContent.setAdapter(adapter);
    }

    /**
     * Mirror of displayAvailableMerchants: keeps the merchants whose first available voucher is
     * expired.
     */
    private void displayExpiredMerchants(ArrayList<Merchant> merchants) {
        ArrayList<Merchant> toDisplay = new ArrayList<>();

        for (Merchant m : merchants) {
            if (m != null && m.getVouchersAvailable() != null && ! m.getVouchersAvailable().isEmpty()) {
                if (m.getVouchersAvailable().get(0).isExpired()) {
                    toDisplay.add(m);
                }
            }
        }

        rvContent.setLayoutManager(new LinearLayoutManager(this));
        AdapterVouchers adapter = new AdapterVouchers((selectedLine == null ? DataAccess.getInstance().getCurrentProfile().getUsername() : selectedLine), Tab.EXPIRED, toDisplay, merchantClickListener);
        rvContent.setAdapter(adapter);
    }

    /**
     * From the claimed tab, the newest redeemed voucher opens the redeemed screen. From the other
     * tabs, the merchant opens the details screen, which reads its first available voucher. An
     * empty list returns without opening anything.
     */
    private void onMerchantSelected(Merchant merchant) {
        Intent intent;

        if (selectedTab.equals(Tab.CLAIMED)) {
            if (merchant.getVouchersRedeemded().isEmpty()) {
                return;
            }

            intent = new Intent(this, ActivityCVRedeemed.class);
            intent.putExtra("MerchantVoucher", (Parcelable) merchant.getVouchersRedeemded().get(0));
        } else {
            intent = new Intent(this, ActivityCvDetails.class);

            // Added only when a line was chosen; otherwise the details screen keeps selectedLine
            // null.
            if (selectedLine != null) {
                intent.putExtra("LINE", selectedLine);
            }

            if (merchant.getVouchersAvailable().isEmpty()) {
                return;
            }
        }

        intent.putExtra("Merchant", merchant);
        // Both screens answer to request code 2223, which onActivityResult handles.
        startActivityForResult(intent, 2223);
    }
}
