/*
 * Shows a screen of reward merchants: it fetches the merchant list on a background thread, builds
 * a row of category chips from the merchants' categories, and gives the merchants to
 * AdapterMerchants in a grid or list layout whose choice is stored as a preference. Tapping a chip
 * filters the adapter, while a blurred search overlay matches typed text against the full list
 * kept in allMerchants and inflates its own result rows. Merchant taps open the details screen
 * with request code 2122, and a result carrying REFRESH=1 closes search and reloads; the upgrade
 * banner opens the promo screen with request code 2188. The fields selectedCategory, gridMode and
 * merchantsResult are shared state that loadMerchants must fill before the chip, layout and click
 * handlers use them.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2.revamp;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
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
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.selnenia.vivabahrain.feature.nontelcooffers2.ActivityNto2ErPromo;
import com.selnenia.vivabahrain.feature.nontelcooffers2.ActivityNto2MerchantDetails;
import com.selnenia.vivabahrain.feature.nontelcooffers2.revamp.adapter.AdapterMerchants;
import com.selnenia.vivabahrain.feature.nontelcooffers2.revamp.lib.MerchantAnimator;
import com.selnenia.vivabahrain.feature.recharge.model.RechargeAmount;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayoutUtils;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.Picasso;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.util.ArrayList;

public class ActivityNto2MerchantsBAU extends ActionBarActivityBase {

    private RecyclerView rvRewards;
    /**
     * Starts true, but onCreate overwrites it from the stored view-type preference, where 0 means
     * grid; after that it tracks which layout manager rvRewards holds, which onCategoryClick
     * relies on when it casts the manager.
     */
    private boolean gridMode = true;
    private View viewGrid;
    private View viewList;
    private View viewSearch;
    /**
     * Full, unfiltered merchant list from the last successful load; the search overlay scans this
     * list, not the adapter, so the selected category chip does not narrow search results.
     */
    private final ArrayList<Merchant> allMerchants = new ArrayList<>();
    /**
     * Sent as IS_VOICE (1 or 0) to the promo and details screens; taken from merchantsResult on
     * each successful load.
     */
    private boolean isVoice = true;
    /**
     * Null when the response carries no recommended amounts; onMerchantSelected then leaves out
     * the RechargeAmountLIST extra.
     */
    private ArrayList<RechargeAmount> exclusiveRewardsRechargeAmounts;
    private String exclusiveRewardsRechargeAmountsImage;
    /**
     * Raw category id of the highlighted chip, not its display text; null until displayMerchants
     * assigns the first shown chip, and getCategoryImageResId calls equalsIgnoreCase on it, so it
     * must be set before any icon is resolved.
     */
    private String selectedCategory = null;
    /**
     * Search overlay; goBack checks its visibility to decide between leaving search and closing
     * the screen.
     */
    private BlurView blurViewNsvSearchContainer;
    private View viewSearchClick = null;
    private View viewSearchCancel = null;
    private EditText edtSearch = null;
    private LinearLayout llSearchResults;
    private View llSepEditSearch = null;
    private ImageView ivSearcIcon = null;
    private LinearLayout llRewardsPlus;
    private View viewCategories;
    private LinearLayout llCategories;
    private View txtHeader;
    /**
     * Last successful response; the upgrade and merchant-selection handlers read nudgeType and
     * recharge data from it, so they depend on a completed load.
     */
    private ParseProvider.MerchantsResult merchantsResult;

    @Override
    protected int getContentView() {
        return R.layout.activity_nto2_revamp_merchants;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the merchant details screen is started with 2122. When it returns REFRESH=1 the
        // result is consumed here: search is closed, the list is fetched again, and the base class
        // never sees it. Every other result, including 2188 from the promo screen, goes to super.
        if (requestCode == 2122 && data != null) {

            if (data.getIntExtra("REFRESH", 0) == 1) {
                hideSearchMode();
                loadMerchants();
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onCreate() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.nto_merchants_title, true);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        // Must run before the listener wiring below and before loadMerchants, because both
        // dereference the views it looks up.
        loadComponents();

        viewGrid.setOnClickListener(clickListenerGrid);
        viewList.setOnClickListener(clickListenerList);
        viewSearchClick.setOnClickListener(clickListenerSearch);
        viewSearchCancel.setOnClickListener(clickListenerSearchCancel);

        // Stored view type: 0 is grid and anything else is list; onGridViewClick writes 0 and
        // onListViewClick writes 1.
        int viewType = (int) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.MERCHANTS_VIEW_TYPE);
        gridMode = viewType == 0;

        // Reads gridMode, so the preference has to be applied first to get matching skeletons and
        // layout.
        loadMerchants();

        Analytics.with(this).track("Rewards - Merchant Listing Screen Viewed");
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

    /**
     * Toolbar back and onBackPressed both route here; an open search overlay is closed first, and
     * only a second back press finishes the activity.
     */
    @Override
    public void goBack() {
        if (blurViewNsvSearchContainer.getVisibility() == View.VISIBLE) {
            hideSearchMode();
            return;
        }

        finish();
    }

    private void loadComponents() {

        rvRewards = findViewById(R.id.rvRewards);
        viewGrid = findViewById(R.id.ivGrid);
        viewList = findViewById(R.id.ivList);

        viewSearch = findViewById(R.id.viewSearch);
        viewSearchClick = viewSearch.findViewById(R.id.viewClick);
        viewSearchCancel = viewSearch.findViewById(R.id.txtCancel);
        edtSearch = viewSearch.findViewById(R.id.edtSearch);
        llSepEditSearch = viewSearch.findViewById(R.id.llSepEditSearch);
        blurViewNsvSearchContainer = findViewById(R.id.blurViewNsvSearchContainer);

        //Blur the content
        try {
            // The blur samples rvRewards, looked up through the decor view, and clears each frame
            // with the window background; any exception in this setup is swallowed, so the screen
            // still opens with an unblurred overlay.
            final View decorView = getWindow().getDecorView();
            ViewGroup rootView = decorView.findViewById(R.id.rvRewards);
            final Drawable windowBackground = decorView.getBackground();

            blurViewNsvSearchContainer.setupWith(rootView, new RenderScriptBlur(this))
                    .setFrameClearDrawable(windowBackground)
                    .setBlurRadius(20f);
        } catch (Exception ex) {
        }

        llSearchResults = findViewById(R.id.llSearchResults);
        llRewardsPlus = findViewById(R.id.llRewardsPlus);

        ivSearcIcon = viewSearch.findViewById(R.id.ivSearcIcon);

        viewCategories = findViewById(R.id.viewCategories);
        llCategories = findViewById(R.id.llCategories);
        txtHeader = findViewById(R.id.txtHeader);

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-runs the search over allMerchants; clearing the text, as
                // hideSearchMode does with setText, empties the results.
                filterMerchants(s.toString());
            }
        });

    }

    /**
     * Hides the header, layout toggles and upgrade banner at once and switches the search bar to
     * its focused look. The app bar becomes INVISIBLE, so it keeps its space, and 300 ms later the
     * overlay appears and the keyboard opens.
     */
    private void displaySearchMode() {

        txtHeader.setVisibility(View.GONE);
        viewGrid.setVisibility(View.GONE);
        viewList.setVisibility(View.GONE);
        llRewardsPlus.setVisibility(View.GONE);

        viewSearchCancel.setVisibility(View.VISIBLE);
        viewSearchClick.setVisibility(View.GONE);
        llSepEditSearch.setBackgroundResource(R.color.colorPrimary);
        ivSearcIcon.setImageResource(R.drawable.ic_nto2_revamp_search_focused);

        findViewById(R.id.appBarLayout).setVisibility(View.INVISIBLE);

        // Posted to the main looper with a 300 ms delay; goBack treats the screen as in search
        // only once this step has made the overlay visible.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {

            blurViewNsvSearchContainer.setVisibility(View.VISIBLE);
            Environment.showSoftKeyboard(ActivityNto2MerchantsBAU.this, edtSearch);

        }, 300);

    }

    /**
     * Undoes displaySearchMode in the opposite order: the overlay is hidden at once, so goBack
     * stops treating the screen as in search, and the header controls, bar styling and app bar
     * come back 300 ms later.
     */
    private void hideSearchMode() {

        blurViewNsvSearchContainer.setVisibility(View.GONE);

        new Handler(Looper.getMainLooper()).postDelayed(() -> {

            txtHeader.setVisibility(View.VISIBLE);
            viewGrid.setVisibility(View.VISIBLE);
            viewList.setVisibility(View.VISIBLE);
            llRewardsPlus.setVisibility(View.VISIBLE);

            viewSearchCancel.setVisibility(View.GONE);
            viewSearchClick.setVisibility(View.VISIBLE);
            llSepEditSearch.setBackgroundResource(R.color.coloronboardingtext);
            ivSearcIcon.setImageResource(R.drawable.ic_nto2_revamp_search);

            Environment.hideSoftKeyboard(this, edtSearch);
            // Triggers the TextWatcher, whose afterTextChanged calls filterMerchants with an empty
            // string and so removes the previous result rows.
            edtSearch.setText("");

            findViewById(R.id.appBarLayout).setVisibility(View.VISIBLE);

        }, 300);

    }

    /**
     * Placeholder state shown while loadMerchants fetches: the controls are hidden, and the
     * skeleton matches the current mode, with 20 cells in a 3-column grid or 6 list rows.
     */
    private void displaySkeletons() {

        viewGrid.setVisibility(View.GONE);
        viewList.setVisibility(View.GONE);
        viewSearch.setVisibility(View.GONE);
        viewCategories.setVisibility(View.GONE);
        llRewardsPlus.setVisibility(View.GONE);

        rvRewards.setVisibility(View.VISIBLE);

        if (gridMode) {

            rvRewards.setLayoutManager(new GridLayoutManager(this, 3));
            SkeletonLayoutUtils.applySkeleton(rvRewards, R.layout.view_nto2_revamp_merchant_griditem, 20)
                    .showSkeleton();

        } else {

            rvRewards.setLayoutManager(new LinearLayoutManager(this));
            SkeletonLayoutUtils.applySkeleton(rvRewards, R.layout.view_nto2_revamp_merchant_listitem, 6)
                    .showSkeleton();

        }

    }

    /**
     * Restores the controls hidden by displaySkeletons except the upgrade banner, which
     * loadMerchants shows separately and only when the list is non-empty.
     */
    private void hideSkeletons() {
        viewGrid.setVisibility(View.VISIBLE);
        viewList.setVisibility(View.VISIBLE);
        viewSearch.setVisibility(View.VISIBLE);
        viewCategories.setVisibility(View.VISIBLE);
    }

    private void loadMerchants() {

        displaySkeletons();

        // The fetch and category scan run on this new thread; every view change happens inside the
        // block posted to handler.
        new Thread(() -> {

            DataResult dataResult = DataAccess.getInstance().getNonTelcoOffers(true);
            // Distinct merchant categories in first-seen order, e.g. merchants in categories A, B,
            // A give [A, B]; the All entry and, when needed, the Ramadan entry are inserted in
            // front later.
            final ArrayList<String> categories = new ArrayList<>();
            boolean hasRamadanDeals = false;

            if (dataResult.succeeded() && dataResult.hasValidData(ParseProvider.MerchantsResult.class)) {

                ParseProvider.MerchantsResult merchantsResult = (ParseProvider.MerchantsResult) dataResult.getData();

                for (Merchant currentMerchant : merchantsResult.merchants) {

                    // A single Ramadan merchant is enough to add the Ramadan chip and preselect
                    // it.
                    if (currentMerchant.isRamadan()) {
                        hasRamadanDeals = true;
                    }

                    if (!categories.contains(currentMerchant.getCategory())) {
                        categories.add(currentMerchant.getCategory());
                    }

                }

            }

            // Copied into an effectively final local because the posted lambda cannot capture
            // hasRamadanDeals, which the loop reassigns.
            boolean finalHasRamadanDeals = hasRamadanDeals;

            handler.post(() -> {

                // The base class gets the first look at the result; when it returns true it has
                // dealt with it and nothing below runs.
                if (preProcessResult(dataResult)) {
                    return;
                }

                // On failure the screen closes once the dialog is dismissed: API errors show their
                // own message, and any other failure shows a dialog built from the result.
                if (dataResult.failed()) {

                    if (dataResult.failedWithApiError()) {
                        displayApiError(dataResult.getApiError(), ActivityNto2MerchantsBAU.this::finish);
                        return;
                    }

                    displayErrorDialog(dataResult, ActivityNto2MerchantsBAU.this::finish);
                    return;

                }

                // A successful call whose payload is not a MerchantsResult is also treated as an
                // error and closes the screen.
                if (!dataResult.hasValidData(ParseProvider.MerchantsResult.class)) {

                    displayErrorDialog(getString(R.string.err_generic), ActivityNto2MerchantsBAU.this::finish);
                    return;

                }

                // Runs only on this success path; on the error paths above the controls stay
                // hidden until finish runs.
                hideSkeletons();

                // Stored in the field so the click handlers can later read nudgeType and the
                // recharge data.
                merchantsResult = ((ParseProvider.MerchantsResult) dataResult.getData());

                exclusiveRewardsRechargeAmounts = merchantsResult.recommendedRechargeAmounts;
                exclusiveRewardsRechargeAmountsImage = merchantsResult.rechargeNtoBanner;
                isVoice = merchantsResult.isVoice();

                // Order decides the default chip: with Ramadan deals the list becomes [Ramadan,
                // All, A, B] and Ramadan is preselected; otherwise it is [All, A, B] with All
                // preselected.
                if (finalHasRamadanDeals) {
                    categories.add(0, getString(R.string.nto2_revamp_rewards_category_ramadan_id));
                    categories.add(1, getString(R.string.generic_all));
                } else {
                    categories.add(0, getString(R.string.generic_all));
                }

                // The banner image is hidden first and shown only when the response has a
                // non-empty URL; clearing the bitmap keeps a reload from showing the previous
                // banner while Picasso loads.
                ImageView ivToolbarBg = findViewById(R.id.ivToolbarBg);
                ivToolbarBg.setVisibility(View.GONE);

                String toolbarBanner = ((ParseProvider.MerchantsResult) dataResult.getData()).navBarBanner;

                if (toolbarBanner != null && !toolbarBanner.isEmpty()) {
                    ivToolbarBg.setImageBitmap(null);
                    ivToolbarBg.setVisibility(View.VISIBLE);
                    Picasso.get().load(toolbarBanner).into(ivToolbarBg);
                }

                // A reload replaces the previous list instead of appending to it
                allMerchants.clear();
                allMerchants.addAll(merchantsResult.merchants);

                // An empty list switches to the empty-state views, hides every list control and
                // clears the chips. It returns before the upgrade banner is set up, so the banner
                // stays hidden.
                if (allMerchants.isEmpty()) {

                    findViewById(R.id.ivDealsEmpty).setVisibility(View.VISIBLE);
                    findViewById(R.id.txtDealsEmpty).setVisibility(View.VISIBLE);
                    findViewById(R.id.txtHeader).setVisibility(View.GONE);
                    rvRewards.setVisibility(View.GONE);
                    viewGrid.setVisibility(View.GONE);
                    viewList.setVisibility(View.GONE);
                    llCategories.removeAllViews();
                    findViewById(R.id.viewCategories).setVisibility(View.GONE);
                    findViewById(R.id.viewSearch).setVisibility(View.GONE);

                    return;

                }

                displayMerchants(allMerchants, categories, finalHasRamadanDeals);

                llRewardsPlus.setVisibility(View.VISIBLE);

                // With rewards active the banner shows the on text, no arrow, a transparent
                // background and no click listener; otherwise it shows the off text and arrow and
                // can be tapped.
                llRewardsPlus.findViewById(R.id.txtRewardsPlusStateOff).setVisibility(
                        merchantsResult.rewardsActive ? View.GONE : View.VISIBLE);

                llRewardsPlus.findViewById(R.id.txtRewardsPlusStateOn).setVisibility(
                        merchantsResult.rewardsActive ? View.VISIBLE : View.GONE);

                llRewardsPlus.findViewById(R.id.ivRewardsPlusArrow).setVisibility(
                        merchantsResult.rewardsActive ? View.GONE : View.VISIBLE);

                // Logged-in postpaid users get clickListenerRewardsPlus and everyone else gets
                // clickListenerExclusiveRewards; both start the promo screen with the same extras.
                llRewardsPlus.setOnClickListener(merchantsResult.rewardsActive ? null : vivaProfile.isLoggedInPostpaidUser() ?
                        clickListenerRewardsPlus : clickListenerExclusiveRewards);

                llRewardsPlus.setBackgroundResource(merchantsResult.rewardsActive ? R.color.colortransparent :
                        R.drawable.ripple_item);

            });

        }).start();

    }

    /**
     * Rebuilds the chip row from categories, attaches a new adapter over merchants and applies the
     * stored layout mode. When displayRamadanHeader is true it also narrows the adapter to Ramadan
     * merchants, to match the preselected Ramadan chip.
     */
    private void displayMerchants(ArrayList<Merchant> merchants, ArrayList<String> categories, boolean displayRamadanHeader) {

        llCategories.removeAllViews();

        // Counts only chips actually added, so the first recognised category becomes the selected
        // chip even when earlier entries were skipped.
        int categoryPos = 0;

        for (String currentCategory : categories) {

            // Categories with no known display text (getCategoryText returns an empty string) get
            // no chip; their merchants are still passed to the adapter.
            if (getCategoryText(currentCategory).isEmpty()) {
                continue;
            }

            View viewCategory = getLayoutInflater().inflate(R.layout.view_nto2_revamp_merchant_category, null);

            viewCategory.<View>findViewById(R.id.llSelected).setVisibility(categoryPos == 0 ? View.VISIBLE : View.INVISIBLE);


            ((TextView) viewCategory.findViewById(R.id.txtCat)).setTextColor(categoryPos == 0 ?
                    ContextCompat.getColor(this, R.color.colorPrimary) :
                    ContextCompat.getColor(this, R.color.coloronboardingtext));

            ((TextView) viewCategory.findViewById(R.id.txtCat)).setText(getCategoryText(currentCategory));

            // The raw category id is kept as the tag; clickListenerCategory and
            // setSelectedCategoryView read it back.
            viewCategory.<View>findViewById(R.id.viewClick).setTag(currentCategory);
            viewCategory.<View>findViewById(R.id.viewClick).setOnClickListener(clickListenerCategory);

            // Set before getCategoryImageResId below, which compares against selectedCategory, so
            // the first chip gets its focused icon and the method never sees a null selection.
            if (categoryPos == 0) {
                selectedCategory = currentCategory;
            }

            int catImageResId = getCategoryImageResId(currentCategory);

            if (catImageResId == -1) {

                viewCategory.<ImageView>findViewById(R.id.ivCat).setVisibility(View.GONE);

            } else {

                ((ImageView) viewCategory.findViewById(R.id.ivCat)).setImageResource(catImageResId);

            }


            llCategories.addView(viewCategory);
            categoryPos++;

        }

        rvRewards.setVisibility(View.VISIBLE);
        rvRewards.setItemAnimator(new MerchantAnimator());
        AdapterMerchants adapterMerchants = new AdapterMerchants(merchants, true, merchantClickListener);
        rvRewards.setAdapter(adapterMerchants);

        //Invert Selection
        if (gridMode) {
            // onGridViewClick and onListViewClick return early when the mode already matches, so
            // the flag is flipped first. That forces the stored mode to be fully applied: layout
            // manager, adapter mode, toggle styling and saved preference.
            gridMode = false;
            onGridViewClick();
        } else {
            gridMode = true;
            onListViewClick();
        }

        if (displayRamadanHeader) {
            // Uses the Ramadan id string, the same value the Ramadan chip carries as its tag.
            adapterMerchants.filterMerchants(getString(R.string.nto2_revamp_rewards_category_ramadan_id));
        }

    }

    /**
     * Rebuilds the overlay's result rows on each text change: each merchant in allMerchants whose
     * match accepts the text gets a row, and if none does, a single empty-state view is added.
     * Empty text leaves the results blank with no empty-state view.
     */
    private void filterMerchants(String searchText) {

        llSearchResults.removeAllViews();

        if (searchText.isEmpty()) {
            return;
        }

        boolean emptySearch = true;

        for (Merchant currentMerchant : allMerchants) {

            if (!currentMerchant.match(searchText)) {
                continue;
            }

            View viewResult = getViewMerchantResult(currentMerchant);
            llSearchResults.addView(viewResult);
            emptySearch = false;

        }

        if (emptySearch) {
            View emptyView = getLayoutInflater().inflate(R.layout.view_nto2_revamp_empty, null);
            llSearchResults.addView(emptyView);
        }

    }

    /**
     * Inflates one search result row outside the adapter, using the list-item layout, and tags its
     * clickable area with the merchant so that clickListenerMerchant can open it.
     */
    private View getViewMerchantResult(Merchant currentMerchant) {

        View viewMerchantListItem = getLayoutInflater().inflate(R.layout.view_nto2_revamp_merchant_listitem, null);

        // The tooltip is shown only for non-null, non-empty text and is hidden otherwise, so each
        // row sets its state explicitly.
        if (currentMerchant.getToolTip() != null && !currentMerchant.getToolTip().isEmpty()) {
            viewMerchantListItem.findViewById(R.id.txtTooltip).setVisibility(View.VISIBLE);
            ((TextView) viewMerchantListItem.findViewById(R.id.txtTooltip)).setText(currentMerchant.getToolTip());
        } else {
            viewMerchantListItem.findViewById(R.id.txtTooltip).setVisibility(View.GONE);
        }

        ((ImageView) viewMerchantListItem.findViewById(R.id.ivMerchant)).setImageBitmap(null);

        // Because the image is cleared first and loaded without a placeholder, the icon stays
        // blank when there is no image URL and until the load completes.
        if (currentMerchant.getImageTail() != null && !currentMerchant.getImageTail().isEmpty()) {
            Picasso.get().load(currentMerchant.getImageTail()).noPlaceholder().into((ImageView) viewMerchantListItem.findViewById(R.id.ivMerchant));
        }

        // Shows the ivHala icon only when isHalaMerchant(null) returns true.
        viewMerchantListItem.findViewById(R.id.ivHala).setVisibility(currentMerchant.isHalaMerchant(null)
                ? View.VISIBLE : View.GONE);

        ((TextView) viewMerchantListItem.findViewById(R.id.txtMerchant)).setText(currentMerchant.getName());
        ((TextView) viewMerchantListItem.findViewById(R.id.txtReward)).setText(currentMerchant.getDetails());

        viewMerchantListItem.<View>findViewById(R.id.llMerchantClicker).setTag(currentMerchant);
        viewMerchantListItem.<View>findViewById(R.id.llMerchantClicker).setOnClickListener(clickListenerMerchant);

        return viewMerchantListItem;

    }

    /**
     * Maps a category id, compared case-insensitively with the id strings, to its chip icon, using
     * the focused variant when the id equals selectedCategory. Ramadan and the ahlan id have a
     * single icon either way, and unrecognised ids fall back to the All icons. selectedCategory
     * must be non-null here.
     */
    private int getCategoryImageResId(String category) {

        int imgResId;

        if (category.equalsIgnoreCase(getString(R.string.generic_all))) {

            if (selectedCategory.equalsIgnoreCase(category)) {
                imgResId = R.drawable.ic_nto2_revamp_category_all_focused;
            } else {
                imgResId = R.drawable.ic_nto2_revamp_category_all;
            }

        } else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_ramadan_id))) {

            imgResId = R.drawable.ic_nto2_revamp_category_ramadan;

        } else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_ahlan_id))) {

            imgResId = R.drawable.ic_nto2_revamp_hala;

        } else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_restaurants_id))) {

            if (selectedCategory.equalsIgnoreCase(category)) {
                imgResId = R.drawable.ic_nto2_revamp_category_restaurants_focused;
            } else {
                imgResId = R.drawable.ic_nto2_revamp_category_restaurants;
            }

        } else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_entertainment_id))) {

            if (selectedCategory.equalsIgnoreCase(category)) {
                imgResId = R.drawable.ic_nto2_revamp_category_entertainment_focused;
            } else {
                imgResId = R.drawable.ic_nto2_revamp_category_entertainment;
            }

        } else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_wellness_id))) {

            if (selectedCategory.equalsIgnoreCase(category)) {
                imgResId = R.drawable.ic_nto2_revamp_category_wellness_focused;
            } else {
                imgResId = R.drawable.ic_nto2_revamp_category_wellness;
            }

        } else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_new_id))) {

            if (selectedCategory.equalsIgnoreCase(category)) {
                imgResId = R.drawable.ic_nto2_revamp_category_new_focused;
            } else {
                imgResId = R.drawable.ic_nto2_revamp_category_new;
            }

        } else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_cinemas_id))) {

            if (selectedCategory.equalsIgnoreCase(category)) {
                imgResId = R.drawable.ic_nto2_revamp_category_cinemas_focused;
            } else {
                imgResId = R.drawable.ic_nto2_revamp_category_cinemas;
            }

        } else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_kids_id))) {

            if (selectedCategory.equalsIgnoreCase(category)) {
                imgResId = R.drawable.ic_nto2_revamp_category_kids_focused;
            } else {
                imgResId = R.drawable.ic_nto2_revamp_category_kids;
            }

        } else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_hotels_id))) {

            if (selectedCategory.equalsIgnoreCase(category)) {
                imgResId = R.drawable.ic_nto2_revamp_category_hotels_focused;
            } else {
                imgResId = R.drawable.ic_nto2_revamp_category_hotels;
            }

        } else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_retail_id))) {

            if (selectedCategory.equalsIgnoreCase(category)) {
                imgResId = R.drawable.ic_nto2_revamp_category_retail_focused;
            } else {
                imgResId = R.drawable.ic_nto2_revamp_category_retail;
            }

        } else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_attractions_id))) {

            if (selectedCategory.equalsIgnoreCase(category)) {
                imgResId = R.drawable.ic_nto2_revamp_category_attractions_focused;
            } else {
                imgResId = R.drawable.ic_nto2_revamp_category_attractions;
            }

        } else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_coffee_id))) {

            if (selectedCategory.equalsIgnoreCase(category)) {
                imgResId = R.drawable.ic_nto2_revamp_category_coffee_focused;
            } else {
                imgResId = R.drawable.ic_nto2_revamp_category_coffee;
            }

        } else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_entertainment_kids_id))) {

            if (selectedCategory.equalsIgnoreCase(category)) {
                imgResId = R.drawable.ic_nto2_revamp_category_entertainment_kids_focused;
            } else {
                imgResId = R.drawable.ic_nto2_revamp_category_entertainment_kids;
            }

        } else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_remittance_id))) {

            if (selectedCategory.equalsIgnoreCase(category)) {
                imgResId = R.drawable.ic_nto2_revamp_category_remittance_focused;
            } else {
                imgResId = R.drawable.ic_nto2_revamp_category_remittance;
            }

        } else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_services_id))) {

            if (selectedCategory.equalsIgnoreCase(category)) {
                imgResId = R.drawable.ic_nto2_revamp_category_services_focused;
            } else {
                imgResId = R.drawable.ic_nto2_revamp_category_services;
            }

        } else {

            if (selectedCategory.equalsIgnoreCase(category)) {
                imgResId = R.drawable.ic_nto2_revamp_category_all_focused;
            } else {
                imgResId = R.drawable.ic_nto2_revamp_category_all;
            }

        }

        return imgResId;

    }

    /**
     * Maps a category id, compared case-insensitively, to its display string. All maps to itself,
     * and any id not listed returns an empty string, which displayMerchants reads as "give this
     * category no chip".
     */
    private String getCategoryText(String category) {

        String text;

        if (category.equalsIgnoreCase(getString(R.string.generic_all))) {

            text = getString(R.string.generic_all);

        } else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_ramadan_id))) {

            text = getString(R.string.nto2_revamp_rewards_category_ramadan);

        } else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_ahlan_id))) {

            text = getString(R.string.nto2_revamp_rewards_category_ahlan);

        } else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_restaurants_id))) {

            text = getString(R.string.nto2_revamp_rewards_category_restaurants);

        } else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_entertainment_id))) {

            text = getString(R.string.nto2_revamp_rewards_category_entertainment);

        } else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_wellness_id))) {

            text = getString(R.string.nto2_revamp_rewards_category_wellness);

        } else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_new_id))) {

            text = getString(R.string.nto2_revamp_rewards_category_new);

        } else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_cinemas_id))) {

            text = getString(R.string.nto2_revamp_rewards_category_cinemas);

        } else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_kids_id))) {

            text = getString(R.string.nto2_revamp_rewards_category_kids);

        } else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_hotels_id))) {

            text = getString(R.string.nto2_revamp_rewards_category_hotels);

        } else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_retail_id))) {

            text = getString(R.string.nto2_revamp_rewards_category_retail);

        } else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_attractions_id))) {

            text = getString(R.string.nto2_revamp_rewards_category_attractions);

        } else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_coffee_id))) {

            text = getString(R.string.nto2_revamp_rewards_category_coffee);

        } else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_entertainment_kids_id))) {

            text = getString(R.string.nto2_revamp_rewards_category_entertainment_kids);

        } else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_remittance_id))) {

            text = getString(R.string.nto2_revamp_rewards_category_remittance);

        } else if (category.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_services_id))) {

            text = getString(R.string.nto2_revamp_rewards_category_services);

        } else {

            text = "";

        }

        return text;

    }

    /**
     * Restyles every chip after a selection change: the indicator, text colour and icon follow
     * whether the chip's tagged id equals category. For example, tapping Coffee while All is
     * selected turns All's icon unfocused and Coffee's focused.
     */
    private void setSelectedCategoryView(String category) {

        for (int i = 0; i < llCategories.getChildCount(); i++) {

            View viewCategory = llCategories.getChildAt(i);

            String itemCategory = (String) viewCategory.<View>findViewById(R.id.viewClick).getTag();

            viewCategory.<View>findViewById(R.id.llSelected).setVisibility(itemCategory.equalsIgnoreCase(category) ? View.VISIBLE : View.INVISIBLE);

            if (itemCategory.equalsIgnoreCase(category)) {
                ((TextView) viewCategory.findViewById(R.id.txtCat)).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            } else {
                ((TextView) viewCategory.findViewById(R.id.txtCat)).setTextColor(ContextCompat.getColor(this, R.color.coloronboardingtext));
            }

            int catImageResId = getCategoryImageResId(itemCategory);

            if (catImageResId == -1) {

                viewCategory.<ImageView>findViewById(R.id.ivCat).setVisibility(View.GONE);

            } else {

                ((ImageView) viewCategory.findViewById(R.id.ivCat)).setImageResource(catImageResId);

            }

        }

    }

    /**
     * Nothing is saved or restored here; the screen rebuilds its state through onCreate and
     * loadMerchants.
     */
    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    /**
     * Listeners for the header controls; each one forwards to its handler method below.
     */
    private final OnSingleClickListener clickListenerGrid = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onGridViewClick();
        }
    };

    private final OnSingleClickListener clickListenerList = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onListViewClick();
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

    private final OnSingleClickListener clickListenerRewardsPlus = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onUpgradeToRewardsPlus();
        }
    };

    private final OnSingleClickListener clickListenerExclusiveRewards = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onUpgradeToExclusiveRewards();
        }
    };

    /**
     * Plain listener that reads the raw category id displayMerchants stored as the tag.
     */
    private final View.OnClickListener clickListenerCategory = view -> {
        onCategoryClick((String) view.getTag());
    };

    /**
     * Passed to AdapterMerchants so that adapter rows and search rows open the same details flow.
     */
    private final AdapterMerchants.MerchantClickListener merchantClickListener = this::onMerchantSelected;

    /**
     * Used by search result rows, whose clickable area carries the Merchant as its tag.
     */
    private final OnSingleClickListener clickListenerMerchant = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onMerchantSelected((Merchant) view.getTag());
        }
    };

    private void onSearchModeClick() {
        displaySearchMode();
    }

    private void onCancelSearchMode() {
        hideSearchMode();
    }

    /**
     * Tracks the upgrade tap, then opens the promo screen with the recommended amounts (an empty
     * list when there are none), the banner, the voice flag and the nudge type. Its result, code
     * 2188, is passed straight to super in onActivityResult.
     */
    private void onUpgradeToRewardsPlus() {

        Analytics.with(this).track("Rewards - Upgrade clicked",
                new Properties().putValue("user_type", vivaProfile.isLoggedIn() ? "login" : "guest"));

        Intent intent = new Intent(this, ActivityNto2ErPromo.class);
        intent.putExtra("RechargeAmountLIST",
                merchantsResult.recommendedRechargeAmounts == null ? new ArrayList<RechargeAmount>() :
                        merchantsResult.recommendedRechargeAmounts);

        intent.putExtra("RECHARGE_AMOUNTS_IMAGE", merchantsResult.rechargeNtoBanner);
        intent.putExtra("IS_VOICE", isVoice ? 1 : 0);
        intent.putExtra("NUDGE_TYPE", merchantsResult.nudgeType);
        startActivityForResult(intent, 2188);
    }

    /**
     * Builds the same event and intent as onUpgradeToRewardsPlus; the two differ only in which
     * users reach them through the banner listener.
     */
    private void onUpgradeToExclusiveRewards() {

        Analytics.with(this).track("Rewards - Upgrade clicked",
                new Properties().putValue("user_type", vivaProfile.isLoggedIn() ?
                        "login" : "guest"));

        Intent intent = new Intent(this, ActivityNto2ErPromo.class);
        intent.putExtra("RechargeAmountLIST",
                merchantsResult.recommendedRechargeAmounts == null ? new ArrayList<RechargeAmount>() :
                        merchantsResult.recommendedRechargeAmounts);

        intent.putExtra("RECHARGE_AMOUNTS_IMAGE", merchantsResult.rechargeNtoBanner);
        intent.putExtra("IS_VOICE", isVoice ? 1 : 0);
        intent.putExtra("NUDGE_TYPE", merchantsResult.nudgeType);
        startActivityForResult(intent, 2188);

    }

    /**
     * Tapping the chip that is already selected does nothing. Otherwise the list scrolls to the
     * top, the chips are restyled, and the adapter shows every merchant for All or filters by the
     * category id.
     */
    private void onCategoryClick(String category) {

        if (category.equalsIgnoreCase(selectedCategory)) {
            return;
        }

        // The cast has to match the manager installed by onGridViewClick or onListViewClick, which
        // gridMode tracks.
        if (gridMode) {
            ((GridLayoutManager) rvRewards.getLayoutManager()).scrollToPositionWithOffset(0, 0);
        } else {
            ((LinearLayoutManager) rvRewards.getLayoutManager()).scrollToPositionWithOffset(0, 0);
        }

        selectedCategory = category;

        setSelectedCategoryView(selectedCategory);

        AdapterMerchants adapterMerchants = (AdapterMerchants) rvRewards.getAdapter();

        if (category.equalsIgnoreCase(getString(R.string.generic_all))) {
            adapterMerchants.showAllMerchants();
        } else {
            adapterMerchants.filterMerchants(category);
        }

    }

    /**
     * Opens merchant details with request code 2122 so that a REFRESH result can reload this list.
     * The recharge list extra is left out when it is null, whereas the upgrade handlers send an
     * empty list.
     */
    private void onMerchantSelected(Merchant selectedMerchant) {

        Intent intent = new Intent(this, ActivityNto2MerchantDetails.class);
        intent.putExtra("Merchant", selectedMerchant);

        if (exclusiveRewardsRechargeAmounts != null) {
            intent.putExtra("RechargeAmountLIST", exclusiveRewardsRechargeAmounts);
        }

        intent.putExtra("RECHARGE_AMOUNTS_IMAGE", exclusiveRewardsRechargeAmountsImage);
        intent.putExtra("IS_VOICE", isVoice ? 1 : 0);
        // merchantsResult is read directly, so this needs a completed load; merchants only become
        // tappable after displayMerchants has run on one.
        intent.putExtra("NUDGE_TYPE", merchantsResult.nudgeType);
        startActivityForResult(intent, 2122);

        Analytics.with(this).track("Rewards - Merchant Selected",
                new Properties().putValue("label", selectedMerchant.getName())
                        .putValue("user_type", vivaProfile.isLoggedIn() ? "login" : "guest")
                        .putValue("merchant_id", selectedMerchant.getId())
                        .putValue("merchant_category", selectedMerchant.getCategory())
                        .putValue("screen", "Merchant Listing"));

    }

    /**
     * Switches to a 3-column grid unless grid mode is already on, restyles the toggles and saves 0
     * as the view-type preference that onCreate reads.
     */
    private void onGridViewClick() {

        if (gridMode) {
            return;
        }

        viewGrid.setBackgroundResource(R.drawable.shape_nto2_revamp_list_selected_bg);
        viewList.setBackgroundResource(R.drawable.ripple_item);

        ((ImageView) viewGrid).setImageResource(R.drawable.ic_nto2_revamp_grid_selected);
        ((ImageView) viewList).setImageResource(R.drawable.ic_nto2_revamp_list);

        gridMode = true;

        rvRewards.setLayoutManager(new GridLayoutManager(this, 3));

        // The same adapter is told its mode and attached again, so rows are created afresh under
        // the new layout instead of reusing views bound for the old one.
        AdapterMerchants adapterMerchants = (AdapterMerchants) rvRewards.getAdapter();
        adapterMerchants.setGridMode(true);
        rvRewards.setAdapter(adapterMerchants);

        DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.MERCHANTS_VIEW_TYPE, 0);

    }

    /**
     * Mirror of onGridViewClick for the single-column list; it saves 1 as the preference.
     */
    private void onListViewClick() {

        if (!gridMode) {
            return;
        }

        viewGrid.setBackgroundResource(R.drawable.ripple_item);
        viewList.setBackgroundResource(R.drawable.shape_nto2_revamp_list_selected_bg);

        ((ImageView) viewGrid).setImageResource(R.drawable.ic_nto2_revamp_grid);
        ((ImageView) viewList).setImageResource(R.drawable.ic_nto2_revamp_list_selected);

        gridMode = false;

        rvRewards.setLayoutManager(new LinearLayoutManager(this));

        AdapterMerchants adapterMerchants = (AdapterMerchants) rvRewards.getAdapter();
        adapterMerchants.setGridMode(false);
        rvRewards.setAdapter(adapterMerchants);

        DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.MERCHANTS_VIEW_TYPE, 1);

    }
}
