/*
 * Shows a catalogue of rewards merchants with a category chip row, a grid or list RecyclerView, a
 * search overlay and an upgrade bar, and hands taps on to detail and promotion screens.
 * loadMerchants drives everything: it shows skeleton placeholders, fetches the merchants result on
 * a worker thread, posts the view work through handler, and on success stores the result in fields
 * that later click handlers read. Category and sort changes go through AdapterMerchants filters,
 * while search scans allMerchants directly. The grid or list choice is saved as a preference and
 * read back in onCreate. Screens opened with request code 2122 can return REFRESH=1 to force a
 * full reload.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2.revamp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.adapter.AdapterMerchants;
import com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.model.Category;
import com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.ui.SheetSort;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.selnenia.vivabahrain.feature.nontelcooffers2.ActivityNto2ErPromo;
import com.selnenia.vivabahrain.feature.nontelcooffers2.ActivityNto2MerchantDetails;
import com.selnenia.vivabahrain.feature.nontelcooffers2.model.RewardBanner;
import com.selnenia.vivabahrain.feature.nontelcooffers2.revamp.lib.MerchantAnimator;
import com.selnenia.vivabahrain.feature.recharge.model.RechargeAmount;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayoutUtils;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The loading worker in loadMerchants touches no view field; all view and field work below runs in
 * UI callbacks or in the block it posts.
 */
public class ActivityNto2Merchants extends ActionBarActivityBase {
    private RecyclerView rvRewards;
    /**
     * true means a 3-column GridLayoutManager and false a LinearLayoutManager; onCreate replaces
     * this default with the stored preference, where 0 means grid.
     */
    private boolean gridMode = true;

    /**
     * Unfiltered copy of the last loaded merchants, refilled on each successful load; search
     * matches against this list, not against whatever the adapter is currently showing.
     */
    private final ArrayList<Merchant> allMerchants = new ArrayList<>();
    /**
     * Copied from the load result and forwarded to the detail and promo screens as the IS_VOICE
     * extra, sent as 1 or 0.
     */
    private boolean isVoice = true;

    /**
     * Code of the highlighted category chip, always compared case-insensitively; null until
     * displayMerchants sets it to the first chip built, so the category and sort handlers depend
     * on a finished load.
     */
    private String selectedCategory = null;

    private View viewSearchClick = null; // View
    private View viewSearchCancel = null; // View
    private EditText edtSearch = null;  // Edittext
    /**
     * Magnifier icon inside the search bar, hidden while search mode is open and shown again when
     * it closes.
     */
    private ImageView ivSearcIcon = null;
    private LinearLayout llCategories;

    private LinearLayout llSearchResults;
    private LinearLayout llRewardsPlus;

    /**
     * viewSearchResults is the search overlay; its visibility is what goBack checks to decide
     * whether back closes search or the screen.
     */
    private View viewSearch, viewGrid, viewList, viewFilters, viewCategories, viewSearchResults;
    private View txtHeader;

    /**
     * Sort key passed to every adapter filter call; starts as "NONE" and is replaced by whatever
     * SheetSort reports.
     */
    private String selectedSort = "NONE";
    /**
     * Passed together with the sort key to each filterMerchants and showAllMerchants call.
     */
    private boolean ahlanOnly = false;

    /**
     * Last successful parse result; null until the first load finishes, and the upgrade and
     * merchant-detail launches read nudgeType and recharge data from it.
     */
    private ParseProvider.MerchantsResult merchantsResult;

    @Override protected int getContentView() {
        return R.layout.fragment_ms_nto_merchants;
    }

    /**
     * Handles returns from the merchant details screen (request 2122). A REFRESH extra of 1 closes
     * search and reloads the whole list; any other case, including a missing extra (read as 0) or
     * a return from the promo screen (2188), goes to the base class.
     */
    @Override public void onActivityResult(int requestCode,
                                           int resultCode, Intent data) {
        if ((requestCode == 2122) &&
                (data != null)) {
            int refresh = data.getIntExtra("REFRESH", 0);
            if (refresh == 1) {
                // Search is closed first so the reload ends on the normal listing rather than
                // under the overlay.
                hideSearchMode();
                loadMerchants();
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Order matters: loadComponents must fill the view fields before listeners are attached, and
     * gridMode must be read before loadMerchants because displaySkeletons picks its layout from
     * it.
     */
    @Override protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setToolbarTitle(R.string.nto_merchants_title, true);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        loadComponents();

        // viewGrid always switches to grid, while viewList toggles between the two modes.
        viewGrid.setOnClickListener(clickListenerGrid);
        viewList.setOnClickListener(clickListenerToggle);
        viewSearchClick.setOnClickListener(clickListenerSearch);
        viewSearchCancel.setOnClickListener(clickListenerSearchCancel);

        // The stored value 0 means grid and 1 means list, matching what onGridViewClick and
        // onListViewClick save; any other stored number is treated as list.
        gridMode = (int) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.MERCHANTS_VIEW_TYPE) == 0;

        loadMerchants();

        Analytics.with(this)
                .track("Rewards - Merchant Listing Screen Viewed");
    }

    @Override protected boolean onToolbarBackPressed() {
        goBack();
        return true;
    }

    @Override public void onBackPressed() {
        goBack();
    }

    /**
     * Back first closes an open search overlay and stays on the screen; hideSearchMode hides the
     * overlay at once, so the next back sees it gone and finishes.
     */
    @Override public void goBack() {
        if (viewSearchResults.getVisibility() == View.VISIBLE) {
            hideSearchMode();
            return;
        }

        finish();
    }

    /**
     * Binds the view fields; the search widgets are looked up inside viewSearch, so those IDs
     * resolve within that container rather than across the whole layout.
     */
    private void loadComponents() {
        rvRewards = findViewById(R.id.rvRewards);
        viewGrid = findViewById(R.id.ivGrid);
        viewList = findViewById(R.id.ivList);
        viewFilters = findViewById(R.id.viewFilters);
        viewSearch = findViewById(R.id.viewSearch);
        // viewClick opens search mode and txtCancel closes it; only one of the two is visible at a
        // time.
        viewSearchClick = viewSearch.findViewById(R.id.viewClick);
        viewSearchCancel = viewSearch.findViewById(R.id.txtCancel);
        edtSearch = viewSearch.findViewById(R.id.edtSearch);

        viewSearchResults = findViewById(R.id.viewSearchResults);
        llSearchResults = findViewById(R.id.llSearchResults);

        llRewardsPlus = findViewById(R.id.llRewardsPlus);

        ivSearcIcon = viewSearch.findViewById(R.id.ivSearcIcon);
        viewCategories = findViewById(R.id.viewCategories);
        llCategories = findViewById(R.id.llCategories);

        txtHeader = findViewById(R.id.txtHeader);

        // Every edit runs searchMerchants, including programmatic setText from keyword taps and
        // the clear in hideSearchMode, so the results pane always matches the field's text.
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence chars, int start,
                                          int before, int after) {

            }

            @Override
            public void onTextChanged(CharSequence chars, int start, int before,
                                      int after) {

            }

            @Override
            public void afterTextChanged(Editable chars) {
                searchMerchants(chars.toString());
            }
        });
    }

    /**
     * Fills the three sections of the search overlay's idle state from the load result; a section
     * with no data is hidden, otherwise its container is rebuilt.
     */
    private void populateSearchMode(ArrayList<Merchant> featuredMerchants,
                                    ArrayList<String> searchKeywords,
                                    ArrayList<Merchant> redeemedMerchants) {
        // Looked up inside viewSearchResults because these sections live in the overlay, not in
        // the main listing.
        View vRedeemAgain = viewSearchResults.findViewById(R.id.viewRedeemAgain);
        if (redeemedMerchants.isEmpty()) {
            vRedeemAgain.setVisibility(View.GONE);

        }
        else {
            populateRedeemedMerchants(vRedeemAgain, redeemedMerchants);
        }

        View vFeatured = viewSearchResults.findViewById(R.id.viewFeatured);
        if (featuredMerchants.isEmpty()) {
            vFeatured.setVisibility(View.GONE);

        }
        else {
            populateFeaturedMerchants(vFeatured, featuredMerchants);
        }

        // Popular searches become tappable chips that fill the search field.
        View vSearches = viewSearchResults.findViewById(R.id.viewPopularSearches);
        if (searchKeywords.isEmpty()) {
            vSearches.setVisibility(View.GONE);

        }
        else {
            populateSearchKeywords(vSearches, searchKeywords);
        }
    }

    /**
     * Builds one grid tile per previously redeemed merchant into llRedeemAgain after clearing it,
     * so a reload does not duplicate tiles. A tap goes through clickListenerMerchant to the full
     * details flow with analytics.
     */
    private void populateRedeemedMerchants(View viewRewards,
                                           ArrayList<Merchant> redeemedMerchants) {
        LinearLayout llRedeemAgain = viewRewards.findViewById(R.id.llRedeemAgain);
        llRedeemAgain.removeAllViews();

        for (Merchant merchant : redeemedMerchants) {
            View viewMerchant = getLayoutInflater().inflate(
                    R.layout.view_nto2_revamp_merchant_griditem,
                    null);

            TextView txtTooltip = viewMerchant.findViewById(R.id.txtTooltip);
            // A missing or empty tooltip is INVISIBLE rather than GONE, so it still takes up space
            // and tiles keep the same height with or without a tooltip.
            if ((merchant.getToolTip() != null) && (!merchant.getToolTip().isEmpty())) {
                txtTooltip.setVisibility(View.VISIBLE);
                txtTooltip.setText(merchant.getToolTip());

            }
            else {
                txtTooltip.setVisibility(View.INVISIBLE);
            }

            ImageView ivMerchant = viewMerchant.findViewById(R.id.ivMerchant);
            // The bitmap is cleared first so a tile without an image URL shows nothing, and
            // noPlaceholder keeps it blank while Picasso loads.
            ivMerchant.setImageBitmap(null);
            if ((merchant.getImageTail() != null) && (!merchant.getImageTail().isEmpty())) {
                Picasso.get()
                        .load(merchant.getImageTail())
                        .noPlaceholder()
                        .into(ivMerchant);
            }

            viewMerchant.findViewById(R.id.ivHala)
                    .setVisibility(merchant.isHalaMerchant(null) ?
                            View.VISIBLE : View.GONE);

            // The Merchant rides on the clicker view's tag; clickListenerMerchant casts it back on
            // tap.
            viewMerchant.findViewById(R.id.llMerchantClicker).setTag(merchant);
            viewMerchant.findViewById(R.id.llMerchantClicker).setOnClickListener(clickListenerMerchant);

            llRedeemAgain.addView(viewMerchant);
        }
    }

    /**
     * Same pattern as the redeemed tiles but with the featured layout; these open through
     * clickListenerFeaturedMerchant, which passes only the merchant ID to the details screen.
     */
    private void populateFeaturedMerchants(View viewRewards,
                                           ArrayList<Merchant> featuredMerchants) {
        LinearLayout llFeatured = viewRewards.findViewById(R.id.llFeatured);
        llFeatured.removeAllViews();

        for (Merchant merchant : featuredMerchants) {
            View viewMerchant = getLayoutInflater().inflate(
                    R.layout.view_ms_nto_merchants_featured_item,
                    null);

            TextView txtTooltip = viewMerchant.findViewById(R.id.txtTooltip);
            if ((merchant.getToolTip() != null) && (!merchant.getToolTip().isEmpty())) {
                txtTooltip.setVisibility(View.VISIBLE);
                txtTooltip.setText(merchant.getToolTip());

            }
            else {
                // Here a missing tooltip is GONE, so featured items collapse that space.
                txtTooltip.setVisibility(View.GONE);
            }

            ImageView ivMerchant = viewMerchant.findViewById(R.id.ivMerchant);
            ivMerchant.setImageBitmap(null);
            if ((merchant.getImageTail() != null) && (!merchant.getImageTail().isEmpty())) {
                Picasso.get()
                        .load(merchant.getImageTail())
                        .noPlaceholder()
                        .into(ivMerchant);
            }

            viewMerchant.setTag(merchant);
            viewMerchant.setOnClickListener(clickListenerFeaturedMerchant);

            llFeatured.addView(viewMerchant);
        }
    }

    /**
     * Rebuilds the popular-keyword chips inside a ConstraintLayout Flow. Tapping a chip writes its
     * keyword into the search field and selects it, and the text watcher then runs the search.
     */
    private void populateSearchKeywords(View viewRewards,
                                        ArrayList<String> searchKeywords) {
        OnSingleClickListener listener = new OnSingleClickListener() {
            @Override public void onPerformClick(View view) {
                ((EditText)viewSearch.findViewById(R.id.edtSearch)).setText((String) view.getTag());
                ((EditText)viewSearch.findViewById(R.id.edtSearch)).selectAll();
            }
        };

        // The container holds the Flow helper as well as the chips, so chips must be added to
        // both.
        ConstraintLayout clKeywordContainer = viewRewards.findViewById(R.id.clKeywordContainer);

        // Old chips are recognised by containing txtSearchKeyword and are detached from both the
        // Flow and the container; walking backwards keeps the indices of children not yet visited
        // stable as views are removed. Children without that ID, such as the Flow itself, stay.
        for (int i = clKeywordContainer.getChildCount() - 1; i >= 0; i--) {
            View child = clKeywordContainer.getChildAt(i);
            if (child.findViewById(R.id.txtSearchKeyword) != null) {
                ((Flow) clKeywordContainer.findViewById(R.id.flowLayout)).removeView(child);
                clKeywordContainer.removeView(child);
            }
        }

        for (String keyword : searchKeywords) {
            View keywordLayout = getLayoutInflater().inflate(R.layout.view_ms_nto_merchants_search_popular_keyword,
                    clKeywordContainer,
                    false);

            // A Flow refers to its children by view ID, so each inflated chip needs a unique
            // generated ID before Flow.addView; inflating with attachToRoot false lets it be added
            // explicitly just below.
            keywordLayout.setId(View.generateViewId());
            ((TextView)keywordLayout.findViewById(R.id.txtSearchKeyword)).setText(keyword);
            keywordLayout.setTag(keyword);
            keywordLayout.setOnClickListener(listener);
            clKeywordContainer.addView(keywordLayout);

            // The Flow is looked up again on each pass; adding the chip to it places the chip in
            // the wrapping layout.
            Flow flow = clKeywordContainer.findViewById(R.id.flowLayout);
            flow.addView(keywordLayout);
        }
    }

    /**
     * Opens search: the header, toggles, upgrade bar and search icon are hidden at once and the
     * cancel control appears, then after 300 ms the overlay is shown in its idle state and the
     * keyboard opens.
     */
    private void displaySearchMode() {
        txtHeader.setVisibility(View.GONE);
        viewGrid.setVisibility(View.GONE);
        viewList.setVisibility(View.GONE);

        llRewardsPlus.setVisibility(View.GONE);

        viewSearchCancel.setVisibility(View.VISIBLE);
        viewSearchClick.setVisibility(View.GONE);
        ivSearcIcon.setVisibility(View.GONE);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            viewSearchResults.setVisibility(View.VISIBLE);
            // nsvEmptyState holds the redeemed, featured and popular sections; nsvSearchContainer
            // holds typed-query results.
            viewSearchResults.findViewById(R.id.nsvEmptyState).setVisibility(View.VISIBLE);
            viewSearchResults.findViewById(R.id.nsvSearchContainer).setVisibility(View.GONE);
            Environment.showSoftKeyboard(this, edtSearch);
        }, 300);
    }

    /**
     * Closes search in reverse order: the overlay goes at once, and 300 ms later the header,
     * toggle, upgrade bar and search icon return, the keyboard closes and the text is cleared.
     */
    private void hideSearchMode() {
        viewSearchResults.setVisibility(View.GONE);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            txtHeader.setVisibility(View.VISIBLE);
            viewList.setVisibility(View.VISIBLE);

            llRewardsPlus.setVisibility(View.VISIBLE);

            ivSearcIcon.setVisibility(View.VISIBLE);
            viewSearchCancel.setVisibility(View.GONE);
            viewSearchClick.setVisibility(View.VISIBLE);
            Environment.hideSoftKeyboard(this, edtSearch);
            // Clearing the text fires the text watcher, which resets the results pane to its idle
            // state for the next time search opens.
            edtSearch.setText("");
        }, 300);
    }

    /**
     * Hides every control and fills rvRewards with placeholder items shaped like real ones until
     * the load result arrives: 20 grid cells, about seven rows of 3, or 6 list rows, chosen from
     * gridMode.
     */
    private void displaySkeletons() {
        viewGrid.setVisibility(View.GONE);
        viewList.setVisibility(View.GONE);
        viewSearch.setVisibility(View.GONE);
        viewCategories.setVisibility(View.GONE);
        llRewardsPlus.setVisibility(View.GONE);
        viewFilters.setVisibility(View.GONE);

        rvRewards.setVisibility(View.VISIBLE);

        if (gridMode) {
            rvRewards.setLayoutManager(new GridLayoutManager(this, 3));
            SkeletonLayoutUtils.applySkeleton(rvRewards,
                    R.layout.view_nto2_revamp_merchant_griditem,
                    20).showSkeleton();
        }
        else {
            rvRewards.setLayoutManager(new LinearLayoutManager(this));
            SkeletonLayoutUtils.applySkeleton(rvRewards,
                    R.layout.view_ms_nto_merchants_listitem_skeleton,
                    6).showSkeleton();
        }
    }

    /**
     * Brings back the filters, toggle, search bar and categories after a successful load; the
     * upgrade bar is set up separately in loadMerchants.
     */
    private void hideSkeletons() {
        viewFilters.setVisibility(View.VISIBLE);
        viewList.setVisibility(View.VISIBLE);
        viewSearch.setVisibility(View.VISIBLE);
        viewCategories.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches merchants on a new worker thread, then posts every view change through handler.
     */
    private void loadMerchants() {
        displaySkeletons();
        new Thread(() -> {
            // This call blocks the worker thread until the data layer returns a result.
            DataResult loyaltyPartnersResult = DataAccess.getInstance().getNonTelcoOffers(true);
            boolean ramadan = false;
            if ((loyaltyPartnersResult.succeeded()) &&
                    (loyaltyPartnersResult.hasValidData(ParseProvider.MerchantsResult.class))) {
                ParseProvider.MerchantsResult result =
                        (ParseProvider.MerchantsResult) loyaltyPartnersResult.getData();
                // The Ramadan scan runs off the UI thread; a single Ramadan merchant is enough to
                // set the flag, which decides where the All chip goes and whether the list opens
                // filtered.
                for (Merchant merchant : result.merchants) {
                    if (merchant.isRamadan()) {
                        ramadan = true;
                    }
                }
            }

            // Copied into an effectively final local so the posted lambda can capture it.
            boolean hasRamadan = ramadan;
            handler.post(() -> {
                // When preProcessResult returns true the result counts as handled and nothing
                // below runs, so the skeletons stay on screen.
                if (preProcessResult(loyaltyPartnersResult)) {
                    return;
                }

                // Both failure dialogs receive this::finish, so dismissing the error leaves the
                // screen; an API error gets its own dialog and any other failure the generic
                // result dialog.
                if (loyaltyPartnersResult.failed()) {
                    if (loyaltyPartnersResult.failedWithApiError()) {
                        displayApiError(loyaltyPartnersResult.getApiError(),
                                this::finish);

                    }
                    else {
                        displayErrorDialog(loyaltyPartnersResult,
                                this::finish);
                    }

                    return;
                }

                // A success whose payload is not a MerchantsResult is shown as a generic error and
                // also finishes the screen.
                if (!loyaltyPartnersResult.hasValidData(ParseProvider.MerchantsResult.class)) {
                    displayErrorDialog(getString(R.string.err_generic),
                            this::finish);

                    return;
                }

                hideSkeletons();
                merchantsResult = (ParseProvider.MerchantsResult)loyaltyPartnersResult.getData();
                // Recharge amounts and the banner image are copied to the fields that
                // onMerchantSelected reads.
                exclusiveRewardsRechargeAmounts = merchantsResult.recommendedRechargeAmounts;
                exclusiveRewardsRechargeAmountsImage = merchantsResult.rechargeNtoBanner;
                isVoice = merchantsResult.isVoice();

                // The All chip is added on the client. With at least one Ramadan merchant it goes
                // at index 1, so the server's first category stays first and becomes the initial
                // selection; otherwise All goes at index 0 and is selected. Example: server
                // categories [A, B] become [A, All, B] with Ramadan and [All, A, B] without.
                if (hasRamadan) {
                    ((ParseProvider.MerchantsResult) loyaltyPartnersResult.getData()).categories.add(1,
                            Category.getCategory(getString(R.string.generic_all)));
                }
                else {
                    ((ParseProvider.MerchantsResult) loyaltyPartnersResult.getData()).categories.add(0,
                            Category.getCategory(getString(R.string.generic_all)));
                }

                // The toolbar background image stays hidden unless navBarBanner is non-null and
                // non-empty, in which case Picasso loads it.
                ImageView ivToolbarBg = findViewById(R.id.ivToolbarBg);
                ivToolbarBg.setVisibility(View.GONE);

                if ((((ParseProvider.MerchantsResult) loyaltyPartnersResult.getData()).navBarBanner != null)
                        &&
                        (!((ParseProvider.MerchantsResult) loyaltyPartnersResult.getData()).navBarBanner.isEmpty())) {
                    ivToolbarBg.setImageBitmap(null);
                    ivToolbarBg.setVisibility(View.VISIBLE);
                    Picasso.get()
                            .load(((ParseProvider.MerchantsResult) loyaltyPartnersResult.getData()).navBarBanner)
                            .into(ivToolbarBg);
                }

                populateSearchMode(merchantsResult.featuredMerchants,
                        merchantsResult.searchKeywords,
                        merchantsResult.redeemedMerchants);

                // Refilled in place because the field is final.
                allMerchants.clear();
                allMerchants.addAll(merchantsResult.merchants);

                // With merchants the list and upgrade bar are built; with none, the empty-state
                // art appears and the listing, toggles, categories and search bar are hidden.
                if (!allMerchants.isEmpty()) {
                    displayMerchants(allMerchants,
                            merchantsResult.banners,
                            merchantsResult.categories,
                            hasRamadan);

                    llRewardsPlus.setVisibility(View.VISIBLE);
                    // rewardsActive picks one of two bar states: active shows the on label with no
                    // arrow, no click handler and a transparent background; inactive shows the off
                    // label, the arrow and a ripple, and a tap opens an upgrade screen.
                    llRewardsPlus.findViewById(R.id.txtRewardsPlusStateOff)
                            .setVisibility(merchantsResult.rewardsActive ?
                                    View.GONE : View.VISIBLE);
                    llRewardsPlus.findViewById(R.id.txtRewardsPlusStateOn)
                            .setVisibility(merchantsResult.rewardsActive ?
                                    View.VISIBLE : View.GONE);
                    llRewardsPlus.findViewById(R.id.ivRewardsPlusArrow)
                            .setVisibility(merchantsResult.rewardsActive ?
                                    View.GONE : View.VISIBLE);
                    // In the inactive state logged-in postpaid users get clickListenerRewardsPlus
                    // and everyone else clickListenerExclusiveRewards; both end in
                    // ActivityNto2ErPromo with the same extras.
                    llRewardsPlus.setOnClickListener(merchantsResult.rewardsActive ?
                            null :
                            (vivaProfile.isLoggedInPostpaidUser() ?
                                    clickListenerRewardsPlus :
                                    clickListenerExclusiveRewards));
                    llRewardsPlus.setBackgroundResource(merchantsResult.rewardsActive ?
                            R.color.colortransparent :
                            R.drawable.ripple_item);
                }
                else {
                    findViewById(R.id.ivDealsEmpty).setVisibility(View.VISIBLE);
                    findViewById(R.id.txtDealsEmpty).setVisibility(View.VISIBLE);
                    findViewById(R.id.txtHeader).setVisibility(View.GONE);
                    rvRewards.setVisibility(View.GONE);
                    viewGrid.setVisibility(View.GONE);
                    viewList.setVisibility(View.GONE);
                    llCategories.removeAllViews();
                    findViewById(R.id.viewCategories).setVisibility(View.GONE);
                    findViewById(R.id.viewSearch).setVisibility(View.GONE);
                }
            });
        }).start();
    }

    /**
     * Builds the category chips, installs a fresh AdapterMerchants, applies the current grid or
     * list mode and, when Ramadan merchants exist, opens on the Ramadan filter.
     */
    private void displayMerchants(ArrayList<Merchant> merchants,
                                  ArrayList<RewardBanner> banners,
                                  ArrayList<Category> categories,
                                  boolean hasRamadan) {
        llCategories.removeAllViews();

        int index = 0;
        // index counts only chips actually added, so the first category with non-empty text
        // becomes selected even when earlier ones are skipped. Example: texts ["", All, Food] make
        // All index 0 and selected.
        for (Category category : categories) {
            if (category.getText().isEmpty()) {
                continue;
            }

            View viewCategory = getLayoutInflater().inflate(
                    R.layout.view_ms_nto_merchants_category, null);

            viewCategory.findViewById(R.id.ivCat).setBackgroundResource(index == 0 ?
                    R.drawable.shape_ms_nto_merchants_category_selected_bg :
                    R.drawable.shape_ms_nto_merchants_category_bg);

            ((TextView) viewCategory.findViewById(R.id.txtCat)).setTextColor(index == 0 ?
                    ContextCompat.getColor(this, R.color.colorPrimary) :
                    ContextCompat.getColor(this, R.color.coloronboardingtext));
            ((TextView) viewCategory.findViewById(R.id.txtCat)).setText(category.getText());

            // The chip's click target carries the category code as its tag; clickListenerCategory
            // and setSelectedCategoryView read it back.
            viewCategory.findViewById(R.id.viewClick).setTag(category.getCode());
            viewCategory.findViewById(R.id.viewClick).setOnClickListener(clickListenerCategory);

            if (index == 0) {
                // Set before the icon lookup below, so getCategoryImageResId always has a non-null
                // selectedCategory to compare against, and the first chip gets its focused icon.
                selectedCategory = category.getCode();
            }

            // A server-supplied image takes priority; otherwise a bundled drawable is chosen from
            // the code.
            if (category.hasImage()) {
                Picasso.get()
                        .load(category.getImage())
                        .into((ImageView) viewCategory.findViewById(R.id.ivCat));

            }
            else {
                int drawableId = getCategoryImageResId(category.getCode());
                if (drawableId == -1) {
                    viewCategory.findViewById(R.id.ivCat).setVisibility(View.GONE);

                }
                else {
                        ((ImageView) viewCategory.findViewById(R.id.ivCat)).setImageResource(drawableId);
                }
            }

            llCategories.addView(viewCategory);

            index++;
        }

        rvRewards.setVisibility(View.VISIBLE);
        // MerchantAnimator animates item changes as filters add and remove merchants.
        rvRewards.setItemAnimator(new MerchantAnimator());

        // A new adapter is created on every load, so earlier filter state in the old adapter is
        // dropped.
        AdapterMerchants adapterMerchants = new AdapterMerchants(merchants,
                banners,
                true,
                merchantClickListener,
                bannerListener);
        rvRewards.setAdapter(adapterMerchants);

        // onGridViewClick and onListViewClick return early when already in their mode, so the flag
        // is flipped first to force the switch. Example: gridMode true becomes false, then
        // onGridViewClick installs the GridLayoutManager, calls setGridMode on the new adapter,
        // sets gridMode back to true and saves preference 0.
        if (gridMode) {
            gridMode = false;
            onGridViewClick();

        }
        else {
            gridMode = true;
            onListViewClick();
        }

        // The list opens filtered to the Ramadan category id with the current sort; the
        // highlighted chip is still the first one built above.
        if (hasRamadan) {
            adapterMerchants.filterMerchants(getString(R.string.nto2_revamp_rewards_category_ramadan_id),
                    selectedSort,
                    ahlanOnly);
        }
    }

    /**
     * Rebuilds the result rows on every edit by scanning all loaded merchants with Merchant.match,
     * keeping list order. An empty query shows the idle pane instead; a query with no matches adds
     * a single empty-state view. Example: a query matching 2 of 40 merchants yields 2 rows.
     */
    private void searchMerchants(String query) {
        llSearchResults.removeAllViews();

        if (query.isEmpty()) {
            viewSearchResults.findViewById(R.id.nsvEmptyState).setVisibility(View.VISIBLE);
            viewSearchResults.findViewById(R.id.nsvSearchContainer).setVisibility(View.GONE);

            return;
        }

        viewSearchResults.findViewById(R.id.nsvEmptyState).setVisibility(View.GONE);
        viewSearchResults.findViewById(R.id.nsvSearchContainer).setVisibility(View.VISIBLE);

        boolean noResults = true;
        for (Merchant merchant : allMerchants) {
            // Matching is up to Merchant.match; this loop only collects the hits in order.
            if (merchant.match(query)) {
                View viewMerchantResult = getViewMerchantResult(merchant);
                llSearchResults.addView(viewMerchantResult);

                noResults = false;
            }
        }

        // The empty-state view replaces results in the same container, so the next edit's
        // removeAllViews clears it too.
        if (noResults) {
            View noSearchResult = getLayoutInflater().inflate(
                    R.layout.view_nto2_revamp_empty,
                    null);
            llSearchResults.addView(noSearchResult);
        }
    }

    /**
     * Inflates one search-result row: the tooltip collapses when missing, the image is cleared
     * before an optional Picasso load, and the badge, name and details text are filled; the
     * Merchant is stored on the clicker's tag for clickListenerMerchant.
     */
    private View getViewMerchantResult(Merchant merchant) {
        View viewMerchantResult = getLayoutInflater().inflate(
                R.layout.view_nto2_revamp_merchant_listitem, null);

        if ((merchant.getToolTip() != null) && (!merchant.getToolTip().isEmpty())) {
            viewMerchantResult.findViewById(R.id.txtTooltip).setVisibility(View.VISIBLE);
            ((TextView)viewMerchantResult.findViewById(R.id.txtTooltip)).setText(merchant.getToolTip());
        }
        else {
            viewMerchantResult.findViewById(R.id.txtTooltip).setVisibility(View.GONE);
        }

        ((ImageView) viewMerchantResult.findViewById(R.id.ivMerchant)).setImageBitmap(null);
        if ((merchant.getImageTail() != null) && (!merchant.getImageTail().isEmpty())) {
            Picasso.get()
                    .load(merchant.getImageTail())
                    .noPlaceholder()
                    .into((ImageView) viewMerchantResult.findViewById(R.id.ivMerchant));
        }

        viewMerchantResult.findViewById(R.id.ivHala).setVisibility(merchant.isHalaMerchant(null) ?
                View.VISIBLE : View.GONE);

        ((TextView) viewMerchantResult.findViewById(R.id.txtMerchant)).setText(merchant.getName());
        ((TextView) viewMerchantResult.findViewById(R.id.txtReward)).setText(merchant.getDetails());

        viewMerchantResult.findViewById(R.id.llMerchantClicker).setTag(merchant);
        viewMerchantResult.findViewById(R.id.llMerchantClicker).setOnClickListener(clickListenerMerchant);

        return viewMerchantResult;
    }

    /**
     * Maps a category code to a bundled icon by case-insensitive comparison with string resources,
     * tested in order. All, Ramadan and Ahlan each have one icon; the other known codes return a
     * focused variant when the code matches selectedCategory. Any unrecognised code falls through
     * to the generic category icon, focused when selected.
     */
    private int getCategoryImageResId(String category) {
        if (category.equalsIgnoreCase(getString(R.string.generic_all))) {
            return R.drawable.ic_ms_nto_merchants_category_all;

        }
        else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_ramadan_id))) {
            return R.drawable.ic_nto2_revamp_category_ramadan;

        }
        else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_ahlan_id))) {
            return R.drawable.ic_nto2_revamp_hala;

        }
        else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_restaurants_id))) {
            // These comparisons need selectedCategory to be non-null, which displayMerchants
            // guarantees by setting it on the first chip.
            return selectedCategory.equalsIgnoreCase(category) ?
                    R.drawable.ic_nto2_revamp_category_restaurants_focused :
                    R.drawable.ic_nto2_revamp_category_restaurants;

        }
        else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_entertainment_id))) {
            return selectedCategory.equalsIgnoreCase(category) ?
                    R.drawable.ic_nto2_revamp_category_entertainment_focused :
                    R.drawable.ic_nto2_revamp_category_entertainment;

        }
        else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_wellness_id))) {
            return selectedCategory.equalsIgnoreCase(category) ?
                    R.drawable.ic_nto2_revamp_category_wellness_focused :
                    R.drawable.ic_nto2_revamp_category_wellness;

        }
        else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_new_id))) {
            return selectedCategory.equalsIgnoreCase(category) ?
                    R.drawable.ic_nto2_revamp_category_new_focused :
                    R.drawable.ic_nto2_revamp_category_new;

        }
        else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_cinemas_id))) {
            return selectedCategory.equalsIgnoreCase(category) ?
                    R.drawable.ic_nto2_revamp_category_cinemas_focused :
                    R.drawable.ic_nto2_revamp_category_cinemas;

        }
        else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_kids_id))) {
            return selectedCategory.equalsIgnoreCase(category) ?
                    R.drawable.ic_nto2_revamp_category_kids_focused :
                    R.drawable.ic_nto2_revamp_category_kids;

        }
        else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_hotels_id))) {
            return selectedCategory.equalsIgnoreCase(category) ?
                    R.drawable.ic_nto2_revamp_category_hotels_focused :
                    R.drawable.ic_nto2_revamp_category_hotels;

        }
        else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_retail_id))) {
            return selectedCategory.equalsIgnoreCase(category) ?
                    R.drawable.ic_nto2_revamp_category_retail_focused :
                    R.drawable.ic_nto2_revamp_category_retail;

        }
        else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_attractions_id))) {
            return selectedCategory.equalsIgnoreCase(category) ?
                    R.drawable.ic_nto2_revamp_category_attractions_focused :
                    R.drawable.ic_nto2_revamp_category_attractions;

        }
        else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_coffee_id))) {
            return selectedCategory.equalsIgnoreCase(category) ?
                    R.drawable.ic_nto2_revamp_category_coffee_focused :
                    R.drawable.ic_nto2_revamp_category_coffee;

        }
        else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_entertainment_kids_id))) {
            return selectedCategory.equalsIgnoreCase(category) ?
                    R.drawable.ic_nto2_revamp_category_entertainment_kids_focused :
                    R.drawable.ic_nto2_revamp_category_entertainment_kids;

        }
        else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_remittance_id))) {
            return selectedCategory.equalsIgnoreCase(category) ?
                    R.drawable.ic_nto2_revamp_category_remittance_focused :
                    R.drawable.ic_nto2_revamp_category_remittance;

        }
        else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_services_id))) {
            return selectedCategory.equalsIgnoreCase(category) ?
                    R.drawable.ic_nto2_revamp_category_services_focused :
                    R.drawable.ic_nto2_revamp_category_services;

        }
        else {
            // Fallback for codes not listed above, so every category still gets an icon.
            return selectedCategory.equalsIgnoreCase(category) ?
                    R.drawable.ic_nto2_revamp_category_all_focused :
                    R.drawable.ic_nto2_revamp_category_all;
        }
    }

    /**
     * Maps a category code to its display string, tested in the same order as
     * getCategoryImageResId; an unrecognised code gives "".
     */
    private String getCategoryText(String category) {
        if (category.equalsIgnoreCase(getString(R.string.generic_all))) {
            return getString(R.string.generic_all);

        }
        else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_ramadan_id))) {
            return getString(R.string.nto2_revamp_rewards_category_ramadan);

        }
        else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_ahlan_id))) {
            return getString(R.string.nto2_revamp_rewards_category_ahlan);

        }
        else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_restaurants_id))) {
            return getString(R.string.nto2_revamp_rewards_category_restaurants);

        }
        else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_entertainment_id))) {
            return getString(R.string.nto2_revamp_rewards_category_entertainment);

        }
        else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_wellness_id))) {
            return getString(R.string.nto2_revamp_rewards_category_wellness);

        }
        else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_new_id))) {
            return getString(R.string.nto2_revamp_rewards_category_new);

        }
        else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_cinemas_id))) {
            return getString(R.string.nto2_revamp_rewards_category_cinemas);

        }
        else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_kids_id))) {
            return getString(R.string.nto2_revamp_rewards_category_kids);

        }
        else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_hotels_id))) {
            return getString(R.string.nto2_revamp_rewards_category_hotels);

        }
        else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_retail_id))) {
            return getString(R.string.nto2_revamp_rewards_category_retail);

        }
        else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_attractions_id))) {
            return getString(R.string.nto2_revamp_rewards_category_attractions);

        }
        else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_coffee_id))) {
            return getString(R.string.nto2_revamp_rewards_category_coffee);

        }
        else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_entertainment_kids_id))) {
            return getString(R.string.nto2_revamp_rewards_category_entertainment_kids);

        }
        else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_remittance_id))) {
            return getString(R.string.nto2_revamp_rewards_category_remittance);

        }
        else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_services_id))) {
            return getString(R.string.nto2_revamp_rewards_category_services);

        }

        return "";
    }

    /**
     * Restyles every chip against the given code: the matching chip gets the selected background
     * and primary text colour, the rest the default pair. Only background and text colour change
     * here; the icons set in displayMerchants stay as they are.
     */
    private void setSelectedCategoryView(String selectedCategory) {
        for (int i = 0; i < llCategories.getChildCount(); i++) {
            View view = llCategories.getChildAt(i);
            // Reads the code stored on the chip's click target in displayMerchants.
            String category = (String) view.findViewById(R.id.viewClick).getTag();

            view.findViewById(R.id.ivCat).setBackgroundResource(
                    category.equalsIgnoreCase(selectedCategory) ?
                            R.drawable.shape_ms_nto_merchants_category_selected_bg :
                            R.drawable.shape_ms_nto_merchants_category_bg
            );

            if (category.equalsIgnoreCase(selectedCategory)) {
                ((TextView) view.findViewById(R.id.txtCat)).setTextColor(
                        ContextCompat.getColor(this, R.color.colorPrimary)
                );

            }
            else {
                ((TextView) view.findViewById(R.id.txtCat)).setTextColor(
                        ContextCompat.getColor(this, R.color.coloronboardingtext)
                );
            }
        }
    }

    /**
     * Opens details by ID alone, unlike onMerchantSelected, which passes the whole merchant plus
     * recharge extras; request 2122 means a REFRESH result reloads this list.
     */
    private void openFeaturedMerchant(Merchant merchant) {
        Intent intent = new Intent(this, ActivityNto2MerchantDetails.class);
        intent.putExtra("Merchant_ID", merchant.getId());

        startActivityForResult(intent, 2122);
    }

    /**
     * Banner links with a non-empty "n" query parameter open in-app through openNativeScreen with
     * the full link; any other link, including one with an empty "n=", opens externally.
     */
    private void openBanner(RewardBanner banner) {
        String nativeUrl = Uri.parse(banner.getLink()).getQueryParameter("n");
        if ((nativeUrl == null) || (nativeUrl.isEmpty())) {
            openExternal(banner.getLink());

        }
        else {
            openNativeScreen(banner.getLink(), vivaProfile);
        }
    }

    /**
     * Adapter callback for banner taps inside the merchant list.
     */
    private final AdapterMerchants.BannerListener bannerListener = banner -> openBanner(banner);

    private void onSearchModeClick() {
        displaySearchMode();
    }

    private void onCancelSearchMode() {
        hideSearchMode();
    }

    /**
     * Adapter callbacks: regular merchants take the full details path with analytics, featured
     * merchants the ID-only path.
     */
    private final AdapterMerchants.MerchantClickListener merchantClickListener = new AdapterMerchants.MerchantClickListener() {
        @Override
        public void onMerchantClicked(Merchant merchant) {
            onMerchantSelected(merchant);
        }

        @Override
        public void onFeaturedMerchantClicked(Merchant merchant) {
            openFeaturedMerchant(merchant);
        }
    };

    /**
     * Used by tiles and search rows built in this class, which put the Merchant on the tapped
     * view's tag.
     */
    private final OnSingleClickListener clickListenerMerchant = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onMerchantSelected((Merchant) view.getTag());
        }
    };

    private final OnSingleClickListener clickListenerFeaturedMerchant = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            openFeaturedMerchant((Merchant) view.getTag());
        }
    };

    private final OnSingleClickListener clickListenerGrid = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onGridViewClick();
        }
    };

    private final OnSingleClickListener clickListenerSort = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onSortClick();
        }
    };

    private final OnSingleClickListener clickListenerAhlan = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onAhlanClick();
        }
    };

    /**
     * Switches to whichever mode is not current.
     */
    private final OnSingleClickListener clickListenerToggle = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            if (gridMode) {
                onListViewClick();

            }
            else {
                onGridViewClick();
            }
        }
    };

    private final OnSingleClickListener clickListenerSearch = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onSearchModeClick();
        }
    };

    private final OnSingleClickListener clickListenerSearchCancel = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onCancelSearchMode();
        }
    };

    /**
     * Chosen in loadMerchants for logged-in postpaid users when rewards are inactive.
     */
    private final OnSingleClickListener clickListenerRewardsPlus = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onUpgradeToRewardsPlus();
        }
    };

    /**
     * Chosen in loadMerchants for all other users when rewards are inactive.
     */
    private final OnSingleClickListener clickListenerExclusiveRewards = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onUpgradeToExclusiveRewards();
        }
    };

    /**
     * Tracks the upgrade tap with a login or guest user type, then opens the promo screen with
     * recharge amounts, an empty list when none, so the extra is always a list, plus the banner
     * image, voice flag as 1 or 0 and nudge type.
     */
    private void onUpgradeToRewardsPlus() {
        Analytics.with(this)
                .track("Rewards - Upgrade clicked",
                        new Properties().putValue("user_type",
                                (vivaProfile.isLoggedIn() ?
                                        "login" :
                                        "guest")));

        Intent intent = new Intent(this, ActivityNto2ErPromo.class);
        intent.putExtra("RechargeAmountLIST",
                merchantsResult.recommendedRechargeAmounts != null ?
                        merchantsResult.recommendedRechargeAmounts :
                        new ArrayList<RechargeAmount>());
        intent.putExtra("RECHARGE_AMOUNTS_IMAGE",
                merchantsResult.rechargeNtoBanner);
        intent.putExtra("IS_VOICE", isVoice ? 1 : 0);
        intent.putExtra("NUDGE_TYPE", merchantsResult.nudgeType);

        // Request 2188 has no special case in onActivityResult and goes to the base class.
        startActivityForResult(intent, 2188);
    }

    /**
     * Same analytics event, extras and request code as onUpgradeToRewardsPlus; the two differ only
     * in which listener calls them.
     */
    private void onUpgradeToExclusiveRewards() {
        Analytics.with(this)
                .track("Rewards - Upgrade clicked",
                        new Properties().putValue("user_type",
                                (vivaProfile.isLoggedIn() ?
                                        "login" :
                                        "guest")));

        Intent intent = new Intent(this, ActivityNto2ErPromo.class);
        intent.putExtra("RechargeAmountLIST",
                merchantsResult.recommendedRechargeAmounts != null ?
                        merchantsResult.recommendedRechargeAmounts :
                        new ArrayList<RechargeAmount>());
        intent.putExtra("RECHARGE_AMOUNTS_IMAGE",
                merchantsResult.rechargeNtoBanner);
        intent.putExtra("IS_VOICE", isVoice ? 1 : 0);
        intent.putExtra("NUDGE_TYPE", merchantsResult.nudgeType);

        startActivityForResult(intent, 2188);
    }

    /**
     * Reads the category code stored as the tag in displayMerchants.
     */
    private final View.OnClickListener clickListenerCategory = view -> {
        onCategoryClick((String) view.getTag());
    };

    /**
     * Tapping the already selected chip, compared case-insensitively, does nothing. Otherwise the
     * list scrolls to the top, the highlight moves, and the adapter shows all or filters by code,
     * always with the current sort and ahlanOnly.
     */
    private void onCategoryClick(String category) {
        if (category.equalsIgnoreCase(selectedCategory)) {
            return;
        }

        // In grid mode the manager is the GridLayoutManager installed by onGridViewClick or
        // displaySkeletons; otherwise a LinearLayoutManager.
        if (gridMode) {
            ((GridLayoutManager)rvRewards.getLayoutManager()).scrollToPositionWithOffset(0, 0);

        }
        else {
            ((LinearLayoutManager)rvRewards.getLayoutManager()).scrollToPositionWithOffset(0, 0);
        }

        selectedCategory = category;
        setSelectedCategoryView(category);

        AdapterMerchants adapterMerchants = (AdapterMerchants)rvRewards.getAdapter();
        // The All chip is recognised by comparing the code with the generic_all string, the same
        // string used to create it in loadMerchants.
        if (category.equalsIgnoreCase(getString(R.string.generic_all))) {
            adapterMerchants.showAllMerchants(selectedSort,
                    ahlanOnly);

        }
        else {
            adapterMerchants.filterMerchants(category,
                    selectedSort,
                    ahlanOnly);
        }
    }

    /**
     * Launches details with the full merchant, recharge amounts only when present, the banner
     * image, voice flag and nudge type, then logs the selection. merchantsResult is read here,
     * which holds because merchant views exist only after a successful load.
     */
    private void onMerchantSelected(Merchant merchant) {
        Intent intent = new Intent(this, ActivityNto2MerchantDetails.class);
        intent.putExtra("Merchant", merchant);
        if (exclusiveRewardsRechargeAmounts != null) {
            intent.putExtra("RechargeAmountLIST", exclusiveRewardsRechargeAmounts);
        }
        intent.putExtra("RECHARGE_AMOUNTS_IMAGE",
                exclusiveRewardsRechargeAmountsImage);
        intent.putExtra("IS_VOICE", isVoice ? 1 : 0);
        intent.putExtra("NUDGE_TYPE", merchantsResult.nudgeType);

        // Request 2122 lets the details screen ask for a reload through the REFRESH extra.
        startActivityForResult(intent, 2122);

        Analytics.with(this)
                .track("Rewards - Merchant Selected",
                        new Properties().putValue("label",
                                        merchant.getName())
                                .putValue("user_type",
                                        (vivaProfile.isLoggedIn() ?
                                                "login" :
                                                "guest"))
                                .putValue("merchant_id",
                                        merchant.getId())
                                .putValue("merchant_category",
                                        merchant.getCategory())
                                .putValue("screen",
                                        "Merchant Listing"));
    }

    /**
     * Switches to a 3-column grid, returning early when already in grid. A new layout manager is
     * installed and the same adapter is set again after setGridMode, so existing item views are
     * dropped and bound again in the grid layout.
     */
    private void onGridViewClick() {
        if (gridMode) {
            return;
        }

        viewList.setBackgroundResource(R.drawable.shape_ms_nto_merchants_toggleview_bg);
        ((ImageView) viewList).setImageResource(R.drawable.ic_ms_nto_merchants_toggleview);

        gridMode = true;

        rvRewards.setLayoutManager(new GridLayoutManager(this, 3));
        AdapterMerchants adapterMerchants = (AdapterMerchants)rvRewards.getAdapter();
        adapterMerchants.setGridMode(gridMode);
        rvRewards.setAdapter(adapterMerchants);

        // Saved so the next onCreate starts in grid mode.
        DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.MERCHANTS_VIEW_TYPE, 0); // Grid
    }

    /**
     * Mirror of onGridViewClick for the single-column list; it stores preference 1 so the next
     * launch opens as a list.
     */
    private void onListViewClick() {
        if (!gridMode) {
            return;
        }

        viewList.setBackgroundResource(R.drawable.shape_ms_nto_merchants_toggleview_bg);
        ((ImageView) viewList).setImageResource(R.drawable.ic_nto2_revamp_grid_selected);

        gridMode = false;

        rvRewards.setLayoutManager(new LinearLayoutManager(this));
        AdapterMerchants adapterMerchants = (AdapterMerchants)rvRewards.getAdapter();
        adapterMerchants.setGridMode(gridMode);
        rvRewards.setAdapter(adapterMerchants);

        DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.MERCHANTS_VIEW_TYPE, 1); // List
    }

    /**
     * Opens SheetSort with the current key; when a sort is chosen it is stored and the current
     * category is applied again with it, using showAllMerchants when All is selected.
     */
    private void onSortClick() {
        new SheetSort(this)
                .display(selectedSort, new SheetSort.ISheetSort() {
                    @Override
                    public void onShow(String type) {
                        selectedSort = type;
                        selectedSort.equalsIgnoreCase("NONE");

                        AdapterMerchants adapterMerchants = (AdapterMerchants)rvRewards.getAdapter();
                        if (selectedCategory.equalsIgnoreCase(getString(R.string.generic_all))) {
                            adapterMerchants.showAllMerchants(selectedSort,
                                    ahlanOnly);

                        }
                        else {
                            adapterMerchants.filterMerchants(selectedCategory,
                                    selectedSort,
                                    ahlanOnly);
                        }
                    }

                    @Override
                    public void onDismissed() {

                    }
                });
    }

    private void onAhlanClick() {
    }

    /**
     * Filled in loadMerchants from the load result and read by onMerchantSelected; the amounts
     * extra is skipped when this is null.
     */
    private ArrayList<RechargeAmount> exclusiveRewardsRechargeAmounts;
    private String exclusiveRewardsRechargeAmountsImage;
    @Override protected void onSaveState(Bundle savedInstanceState) {

    }

    @Override protected void onRestoreState(Bundle savedInstanceState) {

    }
}
