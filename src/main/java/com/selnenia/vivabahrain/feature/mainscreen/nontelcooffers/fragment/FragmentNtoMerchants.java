/*
 * Shows the rewards merchant listing: a category strip, sort and filter chips, a grid or list of
 * merchants with banners, a near-you strip and a search overlay. onInitialize calls loadRewards,
 * which asks LocationHelper for a position. With a position, one location-aware request fills both
 * the main list and the near-you strip. Otherwise seperateCalls is set, loadMerchants fills the
 * main list and a later loadNearbyMerchants call only updates the strip. Each request runs on a
 * new thread and posts back through handler, where showMerchants stores the result and builds the
 * banner, search overlay, categories, list and filters. allMerchants, selectedCategory,
 * selectedSort and gridMode are shared by the search, category, filter and layout-toggle handlers,
 * so merchants must have been shown before those handlers act.
 */
package com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.adapter.AdapterMerchants;
import com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.data.NTODataController;
import com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.model.Category;
import com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.ui.ActivityMsNTOLocationEnable;
import com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.ui.ActivityMsNTONearYou;
import com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.ui.SheetSort;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.selnenia.vivabahrain.feature.nontelcooffers2.ActivityNto2ErPromo;
import com.selnenia.vivabahrain.feature.nontelcooffers2.ActivityNto2MerchantDetails;
import com.selnenia.vivabahrain.feature.nontelcooffers2.model.RewardBanner;
import com.selnenia.vivabahrain.feature.recharge.model.RechargeAmount;
import com.selnenia.vivabahrain.lib.LocationHelper;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.Skeleton;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.faltenreich.skeletonlayout.SkeletonLayoutUtils;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Rewards Fragment for Non-Telco Offers feature in Main Screen.
 */
public class FragmentNtoMerchants extends FragmentBase {

    //region ─── Views ───────────────────────────────────────────────────────────
    protected View viewGrid;
    /**
     * viewList is the single layout toggle: its click flips between grid and list, and
     * onGridViewClick and onListViewClick cast it to ImageView to swap its icon, so the layout
     * must give it that type.
     */
    protected View viewList;
    /**
     * viewSearch holds the search bar; loadComponents finds viewSearchClick, viewSearchCancel,
     * edtSearch and ivSearcIcon inside it, and the search-mode transitions swap the click area and
     * icon for the cancel button.
     */
    protected View viewSearch;
    protected View viewSearchClick = null;
    protected View viewSearchCancel = null;
    protected EditText edtSearch = null;
    protected ImageView ivSearcIcon = null;

    /** Search results container. */
    protected View viewSearchResults;
    /** Inner LinearLayout inside viewSearchResults where result cards are injected. */
    protected LinearLayout llSearchResults;
    /** Rewards Plus state indicator and upgrade entry. */
    protected LinearLayout llRewardsPlus;

    /**
     * viewCategories wraps llCategories, whose children are the chips built by displayMerchants;
     * each chip's viewClick child carries the category code as its tag, which
     * setSelectedCategoryView and clickListenerCategory read back.
     */
    protected View viewCategories;
    protected LinearLayout llCategories;
    /**
     * Held as a View but cast to TextView when checkBannerImage and displaySkeletons recolor it:
     * white over a banner, the normal text color otherwise.
     */
    protected View txtHeader;
    /**
     * Parent of the Flow helper that lays out the sort and filter chips; drawFilters adds each
     * chip to this view directly and then to the Flow, so it is cast to ViewGroup.
     */
    protected View viewFilters;
    protected RecyclerView rvRewards;
    /**
     * Near-you section whose helpers show at most one of four children at a time: viewSkeleton
     * while loading, viewNearYou with cards, viewNoPermission, or viewEmpty.
     */
    protected View viewLocationBased;
    //endregion

    //region ─── Data / State ────────────────────────────────────────────────────
    protected LocationHelper locationHelper;

    /**
     * True for the three-column grid, false for the list. onInitialize reads it from the
     * MERCHANTS_VIEW_TYPE preference, where 0 means grid and any other value list, matching the 0
     * and 1 that onGridViewClick and onListViewClick save.
     */
    protected boolean gridMode = true;

    /**
     * Full merchant list — populated after data load; used for local filtering
     * in search mode (no server call required for search).
     */
    protected final ArrayList<Merchant> allMerchants = new ArrayList<>();

    /**
     * Taken from the last shown result's recommendedRechargeAmounts; onMerchantSelected adds it to
     * the details intent only when it is not null.
     */
    protected ArrayList<RechargeAmount> exclusiveRewardsRechargeAmounts;
    /**
     * Recommended Recharge Amount NTO Banner
     */
    protected String exclusiveRewardsRechargeAmountsImage;
    /**
     * Last result passed to showMerchants, null until then; onActivityResume, onMerchantSelected
     * and both upgrade handlers read fields from it.
     */
    protected ParseProvider.MerchantsResult merchantsResult;
    /**
     * Copied from merchantsResult.isVoice() in showMerchants and sent as IS_VOICE, 1 or 0, to the
     * details and promo screens.
     */
    protected boolean isVoice = true;
    //endregion

    //region ─── Constants ───────────────────────────────────────────────────────
    protected static final String INTENT_KEY_REFRESH = "REFRESH";
    //endregion

    //region ─── Lifecycle ───────────────────────────────────────────────────────

    @Override
    protected int getContentView() {
        return R.layout.fragment_ms_nto_merchants;
    }

    @Override
    protected void onInitializeListeners(Context context) {
    }

    @Override
    protected void onRestoreState(Bundle bundle) {
    }

    /**
     * Finds views, wires the grid, toggle, search and cancel buttons, restores the saved layout
     * mode and starts the first load. gridMode and locationHelper must be set before loadRewards,
     * because displaySkeletons picks the placeholder layout from gridMode and loadRewards asks
     * locationHelper for a position.
     */
    @Override
    protected void onInitialize(Bundle bundle) {
        loadComponents();

        viewGrid.setOnClickListener(clickListenerGrid);
        viewList.setOnClickListener(clickListenerToggle);
        viewSearchClick.setOnClickListener(clickListenerSearch);
        viewSearchCancel.setOnClickListener(clickListenerSearchCancel);

        // The preference is cast to int, so it is expected to be stored as an Integer.
        gridMode = (int) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.MERCHANTS_VIEW_TYPE) == 0;
        locationHelper = new LocationHelper(getContext());

        loadRewards(false);

        Analytics.with(getContext()).track("Rewards - Merchant Listing Screen Viewed");
    }

    @Override
    protected void onRefreshNeeded() {
    }

    /**
     * Re-checks location access each time it is called. Two cases act: permission now granted
     * while noLocationPermission is set, which refreshes only the near-you strip, and permission
     * missing while the flag is clear, which sets the flag and shows the no-permission panel if
     * merchants are listed. When the permission and the flag already agree, nothing changes.
     */
    public void onActivityResume() {
        // The outer test fails only for granted permission with the flag still set, which runs the
        // reload below. Inside, the early return covers the two agreeing states, so the code past
        // it runs only for missing permission with the flag still clear.
        if (!locationHelper.hasPermissions() || !noLocationPermission) {
            if (locationHelper.hasPermissions() || noLocationPermission) {
                return;
            }
            this.noLocationPermission = true;
            // The panel is shown only when merchants are listed; for an empty list showMerchants
            // has already hidden the whole location section.
            if (!this.merchantsResult.merchants.isEmpty()) {
                displayNoLocationPermission();
                return;
            }
            return;
        }
        noLocationPermission = false;
        // seperateCalls is set so the nearby response only updates the near-you strip and leaves
        // the main list, the category selection and the filters as they are.
        this.seperateCalls = true;
        displayLocationBasedSkeletons();
        locationHelper.getCurrentLocation(new LocationHelper.LocationResultListener() {
            @Override
            public void onLocationResult(Location location) {
                FragmentNtoMerchants.this.loadNearbyMerchants(FragmentNtoMerchants.this.seperateCalls, location);
            }

            @Override
            public void onPermissionDenied() {
            }

            @Override
            public void onRequestingFreshLocation() {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handled here only for results from the merchant details screen (2122) or the near-you
        // list (2147) that carry REFRESH equal to 1: the overlay closes and the data reloads with
        // forceReload true. Every other result, including a missing intent and the promo screen's
        // 2188, goes to the base class.
        if ((requestCode != 2122 && requestCode != 2147) || intent == null || intent.getIntExtra(INTENT_KEY_REFRESH, 0) != 1) {
            super.onActivityResult(requestCode, resultCode, intent);
        } else {
            hideSearchMode();
            loadRewards(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        super.onRequestPermissionsResult(i, strArr, iArr);
        if (!locationHelper.hasPermissions()) {
            noLocationPermission = true;
            return;
        }
        noLocationPermission = false;
        locationHelper.getCurrentLocation(new LocationHelper.LocationResultListener() {
            @Override
            public void onLocationResult(Location location) {
                // Set at callback time so the request below only updates the near-you strip,
                // whatever value loadRewards left in the field.
                FragmentNtoMerchants.this.seperateCalls = true;
                FragmentNtoMerchants.this.noLocationPermission = false;
                FragmentNtoMerchants.this.displayLocationBasedSkeletons();
                FragmentNtoMerchants.this.loadNearbyMerchants(FragmentNtoMerchants.this.seperateCalls, location);
            }

            @Override
            public void onPermissionDenied() {
                FragmentNtoMerchants.this.seperateCalls = true;
                FragmentNtoMerchants.this.noLocationPermission = true;
            }

            @Override
            public void onRequestingFreshLocation() {
                FragmentNtoMerchants.this.seperateCalls = true;
            }
        });
    }

    @Override
    public boolean tryGoBackInFragment() {
        // The back press closes an open search overlay first and is consumed; only when the
        // overlay is hidden does the base class decide.
        if (viewSearchResults.getVisibility() != View.VISIBLE) {
            return super.tryGoBackInFragment();
        }
        hideSearchMode();
        return true;
    }

    @Override
    public void update(Object... objArr) {
    }

    @Override
    protected void onSaveState(Bundle bundle) {
    }
    //endregion

    //region ─── View Loading ────────────────────────────────────────────────────

    private void loadComponents() {
        // loadComponents must run before any other method here touches views, since every view
        // field starts null.
        rvRewards = v.findViewById(R.id.rvRewards);
        viewGrid = v.findViewById(R.id.ivGrid);
        viewList = v.findViewById(R.id.ivList);
        viewFilters = v.findViewById(R.id.viewFilters);
        viewSearch = v.findViewById(R.id.viewSearch);
        viewSearchClick = viewSearch.findViewById(R.id.viewClick);
        viewSearchCancel = viewSearch.findViewById(R.id.txtCancel);
        edtSearch = viewSearch.findViewById(R.id.edtSearch);

        // ── Search results container ──
        viewSearchResults = v.findViewById(R.id.viewSearchResults);
        llSearchResults = v.findViewById(R.id.llSearchResults);
        llRewardsPlus = v.findViewById(R.id.llRewardsPlus);

        ivSearcIcon = viewSearch.findViewById(R.id.ivSearcIcon);
        viewCategories = v.findViewById(R.id.viewCategories);
        llCategories = v.findViewById(R.id.llCategories);
        txtHeader = v.findViewById(R.id.txtHeader);

        // Every edit, including the setText calls made by popular-search chips and by
        // hideSearchMode, re-runs searchMerchants on the full text, so the results follow the
        // current query.
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                searchMerchants(s.toString());
            }
        });
        viewLocationBased = v.findViewById(R.id.viewLocationBased);
        // The merchants title stays hidden through loading; hideSkeletons shows it once data has
        // arrived.
        v.findViewById(R.id.txtMerchantsTitle).setVisibility(View.GONE);
    }

    /**
     * False when one location-aware request is to fill both the main list and the near-you strip;
     * true when the main list comes from loadMerchants or is already shown and nearby responses
     * should only update the strip. loadNearbyMerchants receives it as separateCalls.
     */
    protected boolean seperateCalls = false;

    /**
     * Determines whether we have location permissions and loads either location-based
     * merchants (seperate call) or all merchants in one call.
     */
    protected void loadRewards(final boolean forceReload) {
        // Skeletons go up before the request so loading state replaces the old content, and the
        // flag is reset so the single-call path is the default until a callback picks the other.
        displaySkeletons();
        seperateCalls = false;
        locationHelper.getCurrentLocation(new LocationHelper.LocationResultListener() {
            @Override
            public void onLocationResult(Location location) {
                noLocationPermission = false;
                loadNearbyMerchants(seperateCalls, location);
            }

            @Override
            public void onPermissionDenied() {
                // Permission is requested only when LocationHelper says a request is possible; the
                // main list then loads without coordinates, and a later grant reaches
                // onRequestPermissionsResult, which fetches nearby merchants on their own.
                if (locationHelper.canRequestPermissions()) {
                    locationHelper.requestPermissions(FragmentNtoMerchants.this);
                }
                seperateCalls = true;
                noLocationPermission = true;
                loadMerchants(forceReload);
            }

            @Override
            public void onRequestingFreshLocation() {
                // While a fresh fix is pending, the main list is loaded without coordinates
                // instead of waiting for it.
                seperateCalls = true;
                noLocationPermission = false;
                loadMerchants(forceReload);
            }
        });
    }
    //endregion

    //region ─── Search Mode — Empty State ───────────────────────────────────────

    /**
     * Populates the search results container with:
     * - Redeem again strip
     * - Featured merchants strip
     * - Popular Searches chips
     *
     * Called when merchants are shown.
     */
    protected void populateSearchMode(final ArrayList<Merchant> allFeaturedMerchants,
                                      final ArrayList<String> popularSearches,
                                      final ArrayList<Merchant> redeemedMerchants) {

        // ── Redeem again ──
        final View viewRedeemAgain = viewSearchResults.findViewById(R.id.viewRedeemAgain);
        // isEmpty is called directly on all three lists, so the result must supply them non-null;
        // an empty list hides its section instead of populating it.
        if (redeemedMerchants.isEmpty()) {
            viewRedeemAgain.setVisibility(View.GONE);
        } else {
            populateRedeemedMerchants(viewRedeemAgain, redeemedMerchants);
        }

        // ── Featured ──
        final View viewFeatured = viewSearchResults.findViewById(R.id.viewFeatured);
        if (allFeaturedMerchants.isEmpty()) {
            viewFeatured.setVisibility(View.GONE);
        } else {
            populateFeatured(viewFeatured, allFeaturedMerchants);
        }

        // ── Popular Searches ──
        final View viewPopularSearches = viewSearchResults.findViewById(R.id.viewPopularSearches);
        if (popularSearches.isEmpty()) {
            viewPopularSearches.setVisibility(View.GONE);
        } else {
            populateSearchKeywords(viewPopularSearches, popularSearches);
        }
    }

    /**
     * Rebuilds the redeem-again strip from scratch on each call, one grid card per merchant; a tap
     * opens the details screen with the full Merchant through clickListenerMerchant.
     */
    private void populateRedeemedMerchants(final View viewRecentlyRedeemed,
                                           final ArrayList<Merchant> redeemedMerchants) {
        final LinearLayout llRedeemAgain = viewRecentlyRedeemed.findViewById(R.id.llRedeemAgain);
        llRedeemAgain.removeAllViews();

        for (final Merchant merchant : redeemedMerchants) {
            final View view = getLayoutInflater().inflate(R.layout.view_nto2_revamp_merchant_griditem, null);

            final TextView txtTooltip = view.findViewById(R.id.txtTooltip);
            if (merchant.getToolTip() == null || merchant.getToolTip().isEmpty()) {
                // INVISIBLE rather than GONE keeps the badge's space in the card layout, so cards
                // with and without a tooltip line up in the strip.
                txtTooltip.setVisibility(View.INVISIBLE);
            } else {
                txtTooltip.setVisibility(View.VISIBLE);
                txtTooltip.setText(merchant.getToolTip());
            }

            final ImageView ivMerchant = view.findViewById(R.id.ivMerchant);
            // Clears any image the layout sets by default; with no image URL the logo stays empty,
            // and noPlaceholder means nothing is drawn while Picasso loads.
            ivMerchant.setImageBitmap(null);
            if (merchant.getImageTail() != null && !merchant.getImageTail().isEmpty()) {
                Picasso.get()
                        .load(merchant.getImageTail())
                        .noPlaceholder()
                        .into(ivMerchant);
            }

            final ImageView ivHala = view.findViewById(R.id.ivHala);
            // isHalaMerchant is called with null here, as in every card builder in this class; the
            // badge shows only when it returns true.
            ivHala.setVisibility(merchant.isHalaMerchant(null) ? View.VISIBLE : View.GONE);

            // The tag and listener go on llMerchantClicker rather than the card root, so
            // clickListenerMerchant reads the merchant back from the clicked view's own tag.
            view.findViewById(R.id.llMerchantClicker).setTag(merchant);
            view.findViewById(R.id.llMerchantClicker).setOnClickListener(clickListenerMerchant);

            llRedeemAgain.addView(view);
        }
    }

    /**
     * Builds the featured strip; unlike the redeem-again cards, empty tooltips collapse with GONE,
     * the whole card carries the tag, and taps go through openFeaturedMerchant, which sends only
     * the merchant id.
     */
    private void populateFeatured(final View viewFeatured, final ArrayList<Merchant> allFeaturedMerchants) {
        final LinearLayout llFeatured = viewFeatured.findViewById(R.id.llFeatured);
        llFeatured.removeAllViews();

        for (final Merchant merchant : allFeaturedMerchants) {
            final View view = getLayoutInflater().inflate(R.layout.view_ms_nto_merchants_featured_item, null);

            final TextView txtTooltip = view.findViewById(R.id.txtTooltip);
            if (merchant.getToolTip() == null || merchant.getToolTip().isEmpty()) {
                txtTooltip.setVisibility(View.GONE);
            } else {
                txtTooltip.setVisibility(View.VISIBLE);
                txtTooltip.setText(merchant.getToolTip());
            }

            final ImageView ivMerchant = view.findViewById(R.id.ivMerchant);
            ivMerchant.setImageBitmap(null);
            if (merchant.getImageTail() != null && !merchant.getImageTail().isEmpty()) {
                Picasso.get()
                        .load(merchant.getImageTail())
                        .noPlaceholder()
                        .into(ivMerchant);
            }

            view.setTag(merchant);
            view.setOnClickListener(clickListenerFeaturedMerchant);
            llFeatured.addView(view);
        }
    }

    /**
     * Builds the popular keyword chips. Tapping one puts its text in the search field, which fires
     * the TextWatcher and runs the search, then selects it all so the next keystroke replaces it.
     */
    private void populateSearchKeywords(final View viewPopularSearches, final ArrayList<String> popularSearches) {
        final OnSingleClickListener clickListener = new OnSingleClickListener() {
            @Override
            public void onPerformClick(View v) {
                ((EditText) viewSearch.findViewById(R.id.edtSearch)).setText((String) v.getTag());
                ((EditText) viewSearch.findViewById(R.id.edtSearch)).selectAll();
            }
        };

        final ConstraintLayout clKeywordContainer = viewPopularSearches.findViewById(R.id.clKeywordContainer);
        // Chips from an earlier load are removed so a reload does not duplicate them.
        final Flow flowKeywords = clKeywordContainer.findViewById(R.id.flowLayout);
        for (int id : flowKeywords.getReferencedIds()) {
            clKeywordContainer.removeView(clKeywordContainer.findViewById(id));
        }
        flowKeywords.setReferencedIds(new int[0]);

        // A Flow helper positions only views that are children of its ConstraintLayout and
        // referenced by id, so each chip gets a generated id, is added to the container and is
        // then added to the Flow; both steps are needed for it to appear in the wrapped rows.
        for (final String popularSearch : popularSearches) {
            final View view = getLayoutInflater().inflate(R.layout.view_ms_nto_merchants_search_popular_keyword, clKeywordContainer, false);
            view.setId(View.generateViewId());
            ((TextView) view.findViewById(R.id.txtSearchKeyword)).setText(popularSearch);
            view.setTag(popularSearch);
            view.setOnClickListener(clickListener);
            clKeywordContainer.addView(view);

            ((Flow) clKeywordContainer.findViewById(R.id.flowLayout)).addView(view);
        }
    }
    //endregion

    //region ─── Search Mode — Transitions ───────────────────────────────────────

    protected void displaySearchMode() {
        // The toolbar changes at once; 300 ms later the overlay appears in its empty state, with
        // redeem again, featured and popular searches, and the keyboard is raised. The delayed
        // step does nothing if isLayoutInflaterInvalid reports true by then.
        viewGrid.setVisibility(View.GONE);
        viewList.setVisibility(View.GONE);
        llRewardsPlus.setVisibility(View.GONE);
        viewSearchCancel.setVisibility(View.VISIBLE);
        viewSearchClick.setVisibility(View.GONE);
        ivSearcIcon.setVisibility(View.GONE);
        // INVISIBLE keeps these placeholders' space while searching; hideSearchMode later sets
        // them GONE.
        v.findViewById(R.id.viewSearchHidden).setVisibility(View.INVISIBLE);
        v.findViewById(R.id.txtHeaderHidden).setVisibility(View.INVISIBLE);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isLayoutInflaterInvalid()) {
                    return;
                }
                viewSearchResults.setVisibility(View.VISIBLE);
                // Start in empty state
                viewSearchResults.findViewById(R.id.nsvEmptyState).setVisibility(View.VISIBLE);
                viewSearchResults.findViewById(R.id.nsvSearchContainer).setVisibility(View.GONE);
                Environment.showSoftKeyboard(getActivity(), edtSearch);
            }
        }, 300L);
    }

    /**
     * The overlay disappears at once; 300 ms later the toolbar is restored, the keyboard hidden
     * and the field cleared. Clearing runs searchMerchants with an empty query, which empties
     * llSearchResults and resets the overlay to its empty state for the next opening.
     */
    protected void hideSearchMode() {
        viewSearchResults.setVisibility(View.GONE);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isLayoutInflaterInvalid()) {
                    return;
                }
                v.findViewById(R.id.viewSearchHidden).setVisibility(View.GONE);
                v.findViewById(R.id.txtHeaderHidden).setVisibility(View.GONE);
                txtHeader.setVisibility(View.VISIBLE);
                viewList.setVisibility(View.VISIBLE);
                llRewardsPlus.setVisibility(View.VISIBLE);
                ivSearcIcon.setVisibility(View.VISIBLE);
                viewSearchCancel.setVisibility(View.GONE);
                viewSearchClick.setVisibility(View.VISIBLE);
                Environment.hideSoftKeyboard(getActivity(), edtSearch);
                edtSearch.setText("");
            }
        }, 300L);
    }
    //endregion

    //region ─── Skeletons ───────────────────────────────────────────────────────

    protected void displaySkeletons() {
        // Hides all controls and fills rvRewards with placeholders while data loads: 20 grid cells
        // in three columns or 6 list rows. It also undoes the theming checkBannerImage applies, so
        // a reload starts with a white status bar, dark header text and the dark arrow icon.
        if (isLayoutInflaterInvalid()) {
            return;
        }
        v.findViewById(R.id.txtMerchantsTitle).setVisibility(View.GONE);
        viewGrid.setVisibility(View.GONE);
        viewList.setVisibility(View.GONE);
        viewSearch.setVisibility(View.GONE);
        viewCategories.setVisibility(View.GONE);
        llRewardsPlus.setVisibility(View.GONE);
        viewFilters.setVisibility(View.GONE);

        rvRewards.setVisibility(View.VISIBLE);
        if (gridMode) {
            rvRewards.setLayoutManager(new GridLayoutManager(getContext(), 3));
            Skeleton sdSkeleton = SkeletonLayoutUtils.applySkeleton(rvRewards, R.layout.view_nto2_revamp_merchant_griditem, 20);
            sdSkeleton.showSkeleton();
        } else {
            rvRewards.setLayoutManager(new LinearLayoutManager(getContext()));
            Skeleton sdSkeleton = SkeletonLayoutUtils.applySkeleton(rvRewards, R.layout.view_ms_nto_merchants_listitem_skeleton, 6);
            sdSkeleton.showSkeleton();
        }

        ((ImageView) v.findViewById(R.id.ivBannerImage)).setImageBitmap(null);
        View viewBannerImage = v.findViewById(R.id.llBannerImage);
        ((TextView) txtHeader).setTextColor(ContextCompat.getColor(getContext(), R.color.colortext));
        ((ImageView) v.findViewById(R.id.ivRewardsPlusArrow)).setImageResource(R.drawable.ic_nto2_er_rewards_plus_arrow_end);
        // MULTIPLY with white leaves the background's colors as they are, which removes a
        // navBarBannerBg tint left by an earlier checkBannerImage.
        viewBannerImage.getBackground().setColorFilter(
                ContextCompat.getColor(getContext(), R.color.colorwhite),
                PorterDuff.Mode.MULTIPLY);
        ((ActionBarActivityBase) getActivity()).changeStatusBarColor(R.color.colorwhite, true);
        v.findViewById(R.id.llRewardsPlus).setVisibility(View.GONE);

        displayLocationBasedSkeletons();
    }

    /**
     * Switches the near-you section to its loading state by starting all five skeleton shimmers
     * and hiding the other three states.
     */
    protected void displayLocationBasedSkeletons() {
        final View viewSkeleton = viewLocationBased.findViewById(R.id.viewSkeleton);
        viewSkeleton.setVisibility(View.VISIBLE);
        ((SkeletonLayout) viewSkeleton.findViewById(R.id.sekeletonTxtFeatured)).showSkeleton();
        ((SkeletonLayout) viewSkeleton.findViewById(R.id.skeletonImage1)).showSkeleton();
        ((SkeletonLayout) viewSkeleton.findViewById(R.id.skeletonImage2)).showSkeleton();
        ((SkeletonLayout) viewSkeleton.findViewById(R.id.skeletonImage3)).showSkeleton();
        ((SkeletonLayout) viewSkeleton.findViewById(R.id.skeletonImage4)).showSkeleton();

        viewLocationBased.findViewById(R.id.viewNearYou).setVisibility(View.GONE);
        viewLocationBased.findViewById(R.id.viewNoPermission).setVisibility(View.GONE);
        viewLocationBased.findViewById(R.id.viewEmpty).setVisibility(View.GONE);
    }

    /**
     * Ends loading by showing viewNearYou; loadNearbyMerchants calls it and then hides
     * viewNearYou, which leaves none of the four states visible when there are no merchants or no
     * permission.
     */
    protected void hideLocationBasedSkeletons() {
        viewLocationBased.findViewById(R.id.viewSkeleton).setVisibility(View.GONE);
        viewLocationBased.findViewById(R.id.viewNoPermission).setVisibility(View.GONE);
        viewLocationBased.findViewById(R.id.viewEmpty).setVisibility(View.GONE);
        viewLocationBased.findViewById(R.id.viewNearYou).setVisibility(View.VISIBLE);
    }

    /**
     * Shows the enable-location panel in place of the other states; a tap opens the
     * location-enable screen through onLocationEnableClick.
     */
    private void displayNoLocationPermission() {
        viewLocationBased.findViewById(R.id.viewSkeleton).setVisibility(View.GONE);
        viewLocationBased.findViewById(R.id.viewNoPermission).setVisibility(View.VISIBLE);
        viewLocationBased.findViewById(R.id.viewNoPermission).setOnClickListener(clickListenerLocationEnable);
        viewLocationBased.findViewById(R.id.viewNearYou).setVisibility(View.GONE);
        viewLocationBased.findViewById(R.id.viewEmpty).setVisibility(View.GONE);
    }

    /**
     * Restores title, filters, toggle, search and categories after a successful load; the grid
     * button and Rewards Plus row are left alone here, and showMerchants sets the latter.
     */
    protected void hideSkeletons() {
        if (isLayoutInflaterInvalid()) {
            return;
        }
        v.findViewById(R.id.txtMerchantsTitle).setVisibility(View.VISIBLE);
        viewFilters.setVisibility(View.VISIBLE);
        viewList.setVisibility(View.VISIBLE);
        viewSearch.setVisibility(View.VISIBLE);
        viewCategories.setVisibility(View.VISIBLE);
    }
    //endregion

    //region ─── Data Loading ────────────────────────────────────────────────────

    protected void loadMerchants(final boolean forceReload) {
        // Fetches merchants without coordinates on a new thread, reorders categories there, then
        // posts the view work through handler. In the posted step, preProcessResult runs first and
        // a true return stops the flow; then hasError shows a dialog and stops on failure; only a
        // usable result reaches hideSkeletons and showMerchants.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DataAccess dataAccess = DataAccess.getInstance();
                final DataResult dataResult = dataAccess.getNonTelcoOffers(true);
                boolean isRamadanFirst = false;
                if (dataResult.succeeded() && dataResult.hasValidData(ParseProvider.MerchantsResult.class)) {
                    Category ramadanCategory = null;
                    // Finds the first category with isRamadan true and moves it to index 0; for
                    // example [Food, Ramadan, Retail] becomes [Ramadan, Food, Retail] and
                    // isRamadanFirst becomes true. Only the first match moves, and a failed or
                    // invalid result skips this with isRamadanFirst left false.
                    Iterator<Category> it = ((ParseProvider.MerchantsResult) dataResult.getData()).categories.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        Category category = it.next();
                        if (category.isRamadan()) {
                            ramadanCategory = category;
                            break;
                        }
                    }
                    if (ramadanCategory != null) {
                        ((ParseProvider.MerchantsResult) dataResult.getData()).categories.remove(ramadanCategory);
                        ((ParseProvider.MerchantsResult) dataResult.getData()).categories.add(0, ramadanCategory);
                        isRamadanFirst = true;
                    }
                }
                // Copied to a final local because isRamadanFirst is reassigned above and the
                // posted anonymous Runnable can only capture effectively final variables.
                final boolean finalIsRamadanFirst = isRamadanFirst;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // All view work is skipped if isLayoutInflaterInvalid reports true when
                        // the response arrives.
                        if (isLayoutInflaterInvalid()) {
                            return;
                        }
                        if (preProcessResult(dataResult) || hasError(dataResult, forceReload)) {
                            return;
                        }
                        hideSkeletons();
                        showMerchants(finalIsRamadanFirst, dataResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Same flow as loadMerchants, but the request carries latitude and longitude as decimal
     * strings and the result also supplies nearbyMerchants. With separateCalls false this response
     * renders the main list as well; with true only the near-you section changes.
     */
    protected void loadNearbyMerchants(final boolean separateCalls, final Location location) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DataAccess dataAccess = DataAccess.getInstance();
                final DataResult dataResult = dataAccess.getNonTelcoOffers(
                        String.valueOf(location.getLatitude()),
                        String.valueOf(location.getLongitude()),
                        true);
                boolean isRamadanFirst = false;
                if (dataResult.succeeded() && dataResult.hasValidData(ParseProvider.MerchantsResult.class)) {
                    Category ramadanCategory = null;
                    Iterator<Category> it = ((ParseProvider.MerchantsResult) dataResult.getData()).categories.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        Category category = it.next();
                        if (category.isRamadan()) {
                            ramadanCategory = category;
                            break;
                        }
                    }
                    if (ramadanCategory != null) {
                        ((ParseProvider.MerchantsResult) dataResult.getData()).categories.remove(ramadanCategory);
                        ((ParseProvider.MerchantsResult) dataResult.getData()).categories.add(0, ramadanCategory);
                        isRamadanFirst = true;
                    }
                }
                final boolean finalIsRamadanFirst = isRamadanFirst;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isLayoutInflaterInvalid()) {
                            return;
                        }
                        if (preProcessResult(dataResult) || hasError(dataResult, false)) {
                            return;
                        }
                        // The location-aware result is kept in NTODataController; loadMerchants
                        // does not store its result there.
                        NTODataController.getInstance()
                                .setMerchantsResult((ParseProvider.MerchantsResult) dataResult.getData());
                        if (!separateCalls) {
                            hideSkeletons();
                        }
                        if (!separateCalls) {
                            showMerchants(finalIsRamadanFirst, dataResult);
                        }
                        // The strip needs both merchants and permission: with an empty
                        // allMerchants or no permission the whole section is blanked, otherwise
                        // nearbyMerchants fills it. allMerchants is whatever the most recent
                        // showMerchants stored.
                        if (allMerchants.isEmpty() || !locationHelper.hasPermissions()) {
                            hideLocationBasedSkeletons();
                            viewLocationBased.findViewById(R.id.viewNearYou).setVisibility(View.GONE);
                        } else {
                            displayNearbyMerchants(((ParseProvider.MerchantsResult) dataResult.getData()).nearbyMerchants);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Applies a vetted result. It stores the result and its recharge data, inserts the All
     * category, themes the banner, fills the search overlay and copies merchants into
     * allMerchants. Then it either builds the list, Rewards Plus row and filters, or switches to
     * the empty state for an empty merchant list. getData is cast without checks, so hasError must
     * have passed first.
     */
    protected void showMerchants(boolean isRamadanFirst, DataResult dataResult) {
        this.merchantsResult = (ParseProvider.MerchantsResult) dataResult.getData();
        this.exclusiveRewardsRechargeAmounts = merchantsResult.recommendedRechargeAmounts;
        this.exclusiveRewardsRechargeAmountsImage = merchantsResult.rechargeNtoBanner;

        this.isVoice = merchantsResult.isVoice();
        // All goes right after Ramadan when Ramadan was moved first, else at the front: [Ramadan,
        // Food] becomes [Ramadan, All, Food] and [Food, Retail] becomes [All, Food, Retail]. The
        // list is changed in place in the result, so displayMerchants sees this order.
        if (isRamadanFirst) {
            ((ParseProvider.MerchantsResult) dataResult.getData()).categories.add(1, Category.getCategory(getString(R.string.generic_all)));
        } else {
            ((ParseProvider.MerchantsResult) dataResult.getData()).categories.add(0, Category.getCategory(getString(R.string.generic_all)));
        }

        checkBannerImage(dataResult);
        // Populate the search empty state with featured / redeemed / searches data
        populateSearchMode(
                merchantsResult.featuredMerchants,
                merchantsResult.searchKeywords,
                merchantsResult.redeemedMerchants);

        // Keep a local copy of ALL merchants for search filtering
        allMerchants.clear();
        // Search and the nearby check read this copy, which is cleared first so a reload replaces
        // the old merchants instead of appending to them.
        allMerchants.addAll(merchantsResult.merchants);

        if (!allMerchants.isEmpty()) {
            displayMerchants(allMerchants, (merchantsResult).banners, (merchantsResult).categories, isRamadanFirst);
            llRewardsPlus.setVisibility(View.VISIBLE);
            // Show "Reward Plus: On / Off" based on active state.
            final boolean rewardsActive = merchantsResult.rewardsActive;
            // Exactly one of the On and Off labels shows, and the arrow shows only with Off, when
            // the row is tappable.
            llRewardsPlus.findViewById(R.id.txtRewardsPlusStateOff).setVisibility(rewardsActive ? View.GONE : View.VISIBLE);
            llRewardsPlus.findViewById(R.id.txtRewardsPlusStateOn).setVisibility(rewardsActive ? View.VISIBLE : View.GONE);
            llRewardsPlus.findViewById(R.id.ivRewardsPlusArrow).setVisibility(rewardsActive ? View.GONE : View.VISIBLE);
            // Click: upgrade only when inactive; no-op when active
            llRewardsPlus.setOnClickListener(rewardsActive
                    ? null
                    : (vivaProfile.isLoggedInPostpaidUser() ? clickListenerRewardsPlus : clickListenerExclusiveRewards));
            // With the listener above: an active plan gets no listener and a transparent
            // background; otherwise the ripple shows, postpaid users get clickListenerRewardsPlus
            // and everyone else clickListenerExclusiveRewards.
            llRewardsPlus.setBackgroundResource(rewardsActive ? R.color.colortransparent : R.drawable.ripple_item);
            onMerchantsDisplayed(allMerchants);

            drawFilters((merchantsResult).merchantFilterTags);

            // noLocationPermission may have been set by loadRewards' denial callback before this
            // response arrived; the panel is applied only now that merchants are known to exist.
            if (noLocationPermission) {
                displayNoLocationPermission();
            }
        } else {
            // Empty merchant list: shows the empty illustration and hides the list, toggles,
            // filters, location section, categories and search, so the handlers that depend on
            // shown merchants cannot be reached.
            v.findViewById(R.id.ivDealsEmpty).setVisibility(View.VISIBLE);
            v.findViewById(R.id.txtDealsEmpty).setVisibility(View.VISIBLE);
            v.findViewById(R.id.txtHeader).setVisibility(View.GONE);

            rvRewards.setVisibility(View.GONE);
            viewGrid.setVisibility(View.GONE);

            viewList.setVisibility(View.GONE);
            viewFilters.setVisibility(View.GONE);

            viewLocationBased.setVisibility(View.GONE);

            llCategories.removeAllViews();
            v.findViewById(R.id.viewCategories).setVisibility(View.GONE);

            v.findViewById(R.id.viewSearch).setVisibility(View.GONE);
        }
    }

    /**
     * Fills the near-you strip with fresh cards on each call, and an empty list switches to
     * viewEmpty. getNearbyMerchantView returns null only when isLayoutInflaterInvalid is true, and
     * the method then stops.
     */
    protected void displayNearbyMerchants(ArrayList<Merchant> nearbyMerchants) {
        if (isLayoutInflaterInvalid()) {
            return;
        }
        viewLocationBased.findViewById(R.id.viewSkeleton).setVisibility(View.GONE);
        viewLocationBased.findViewById(R.id.viewNoPermission).setVisibility(View.GONE);
        viewLocationBased.findViewById(R.id.viewEmpty).setVisibility(View.GONE);
        View viewNearYou = viewLocationBased.findViewById(R.id.viewNearYou);
        View txtViewAll = viewNearYou.findViewById(R.id.txtViewAll);
        LinearLayout llFeatured = viewNearYou.findViewById(R.id.llFeatured);
        llFeatured.removeAllViews();
        viewNearYou.setVisibility(View.VISIBLE);
        for (Merchant merchant : nearbyMerchants) {
            View view = getNearbyMerchantView(merchant);
            if (view == null) {
                return;
            }
            llFeatured.addView(view);
        }
        txtViewAll.setOnClickListener(clickListenerViewAllNearBy);
        if (nearbyMerchants.isEmpty()) {
            viewLocationBased.findViewById(R.id.viewEmpty).setVisibility(View.VISIBLE);
            viewNearYou.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one near-you card from the grid item layout, with the same tooltip, logo and badge
     * rules as the other cards; clMerchant carries the merchant for clickListenerMerchant.
     */
    protected View getNearbyMerchantView(Merchant merchant) {
        if (isLayoutInflaterInvalid()) {
            return null;
        }
        View merchantView = getLayoutInflater().inflate(R.layout.view_ms_nto_merchants_griditem, null);
        if (merchant.getToolTip() == null || merchant.getToolTip().isEmpty()) {
            merchantView.findViewById(R.id.txtTooltip).setVisibility(View.GONE);
        } else {
            merchantView.findViewById(R.id.txtTooltip).setVisibility(View.VISIBLE);
            ((TextView) merchantView.findViewById(R.id.txtTooltip)).setText(merchant.getToolTip());
        }
        ((ImageView) merchantView.findViewById(R.id.ivMerchant)).setImageBitmap(null);
        if (merchant.getImageTail() != null && !merchant.getImageTail().isEmpty()) {
            Picasso.get().load(merchant.getImageTail()).noPlaceholder().into((ImageView) merchantView.findViewById(R.id.ivMerchant));
        }
        merchantView.findViewById(R.id.ivHala).setVisibility(merchant.isHalaMerchant(null) ? View.VISIBLE : View.GONE);
        merchantView.findViewById(R.id.clMerchant).setTag(merchant);
        merchantView.findViewById(R.id.clMerchant).setOnClickListener(clickListenerMerchant);
        return merchantView;
    }

    /**
     * Shows the navigation banner when navBarBanner has a URL: header text and arrow turn white,
     * and the banner background and status bar take navBarBannerBg. With no URL only the image is
     * cleared, keeping the defaults set by displaySkeletons.
     */
    protected void checkBannerImage(DataResult dataResult) {
        if (isLayoutInflaterInvalid()) {
            return;
        }
        ImageView ivBannerImage = v.findViewById(R.id.ivBannerImage);
        ivBannerImage.setImageBitmap(null);
        String bannerUrl = ((ParseProvider.MerchantsResult) dataResult.getData()).navBarBanner;
        if (bannerUrl == null || bannerUrl.isEmpty()) {
            return;
        }
        View llBannerImage = v.findViewById(R.id.llBannerImage);
        ((TextView) txtHeader).setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
        ((ImageView) v.findViewById(R.id.ivRewardsPlusArrow)).setImageResource(R.drawable.ic_nto2_er_rewards_plus_arrow_white_end);
        // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
        // IllegalArgumentException otherwise, so navBarBannerBg must be in such a form whenever a
        // banner URL is present.
        llBannerImage.getBackground().setColorFilter(
                Color.parseColor(((ParseProvider.MerchantsResult) dataResult.getData()).navBarBannerBg),
                PorterDuff.Mode.MULTIPLY);
        llBannerImage.setVisibility(View.VISIBLE);
        ((ActionBarActivityBase) getActivity()).changeStatusBarColor(
                ((ParseProvider.MerchantsResult) dataResult.getData()).navBarBannerBg, true);
        Picasso.get().load(bannerUrl).into(ivBannerImage);
    }

    /**
     * Returns true after showing a dialog whose callback calls goBack on the host activity. That
     * happens when the request failed, with the API's own error if it has one and a generic one
     * otherwise, or when it succeeded without a MerchantsResult. Returns false only for a usable
     * result, and callers stop rendering on true.
     */
    protected boolean hasError(DataResult dataResult, boolean showErrorMessage) {
        if (dataResult.failed()) {
            if (dataResult.failedWithApiError()) {
                displayApiError(dataResult.getApiError(), () -> ((ActionBarActivityBase) getActivity()).goBack());
            } else {
                displayErrorDialog(R.string.err_generic, () -> ((ActionBarActivityBase) getActivity()).goBack());
            }
            return true;
        }
        if (!dataResult.hasValidData(ParseProvider.MerchantsResult.class)) {
            displayErrorDialog(R.string.err_generic, () -> ((ActionBarActivityBase) getActivity()).goBack());
            return true;
        }
        return false;
    }
    //endregion

    //region ─── Category & List Display ─────────────────────────────────────────

    protected void displayMerchants(ArrayList<Merchant> merchants, ArrayList<RewardBanner> banners, ArrayList<Category> categories, boolean isRamadanFirst) {
        // Rebuilds the category strip and installs a new AdapterMerchants. A category gets a chip
        // if it is All, is Ramadan, or has merchants and non-empty text. The first chip added is
        // styled selected and becomes selectedCategory, so with Ramadan first the Ramadan chip is
        // selected and the list filtered to it.
        llCategories.removeAllViews();
        boolean isFirstShown = true;
        for (Category category : categories) {
            // Stops building chips once isLayoutInflaterInvalid reports true.
            if (isLayoutInflaterInvalid()) {
                return;
            }
            String text = category.getText();
            if (category.isAll(getString(R.string.generic_all)) || category.isRamadan() || (category.hasMerchants() && !text.isEmpty())) {
                View categoryView = getLayoutInflater().inflate(R.layout.view_ms_nto_merchants_category, null);
                categoryView.findViewById(R.id.ivCat).setBackgroundResource(isFirstShown ? R.drawable.shape_ms_nto_merchants_category_selected_bg : R.drawable.shape_ms_nto_merchants_category_bg);
                ((TextView) categoryView.findViewById(R.id.txtCat)).setTextColor(isFirstShown ? ContextCompat.getColor(getContext(), R.color.colorPrimary) : ContextCompat.getColor(getContext(), R.color.coloronboardingtext));
                ((TextView) categoryView.findViewById(R.id.txtCat)).setText(category.getText());
                categoryView.findViewById(R.id.viewClick).setTag(category.getCode());
                categoryView.findViewById(R.id.viewClick).setOnClickListener(this.clickListenerCategory);
                // selectedCategory is set before the icon lookup below because
                // getCategoryImageResId compares codes against it; this gives the first chip its
                // focused icon and the later chips their plain ones.
                if (isFirstShown) {
                    this.selectedCategory = category.getCode();
                    isFirstShown = false;
                }
                if (category.hasImage()) {
                    Picasso.get().load(category.getImage()).into((ImageView) categoryView.findViewById(R.id.ivCat));
                } else {
                    int categoryImageResId = getCategoryImageResId(category.getCode());
                    if (categoryImageResId == -1) {
                        categoryView.findViewById(R.id.ivCat).setVisibility(View.GONE);
                    } else {
                        ((ImageView) categoryView.findViewById(R.id.ivCat)).setImageResource(categoryImageResId);
                    }
                }
                this.llCategories.addView(categoryView);
            }
        }
        this.rvRewards.setVisibility(View.VISIBLE);
        // The adapter takes the current gridMode and this class's listeners: merchant taps reach
        // onMerchantSelected, featured taps openFeaturedMerchant and banner taps openBanner.
        AdapterMerchants adapterMerchants = new AdapterMerchants(merchants, banners, this.gridMode, this.merchantClickListener, this.bannerListener);
        this.rvRewards.setAdapter(adapterMerchants);
        String merchantsTitle = String.format(getString(R.string.ms_nto_merchants_title), getString(R.string.ms_nto_merchants_title_all));
        // gridMode is flipped before calling the matching handler because each returns early when
        // already in its mode; the flip makes it apply the layout manager, padding, adapter mode
        // and saved preference. Example: true is set to false, onGridViewClick passes its guard,
        // sets it back to true and sets up the grid 25 ms later.
        if (this.gridMode) {
            this.gridMode = false;
            onGridViewClick();
        } else {
            this.gridMode = true;
            onListViewClick();
        }
        // With Ramadan first, the adapter is filtered to the Ramadan id with the current sort, and
        // the title names that id instead of All.
        if (isRamadanFirst) {
            adapterMerchants.filterMerchants(getString(R.string.nto2_revamp_rewards_category_ramadan_id), this.selectedSort, this.ahlanOnly);
            merchantsTitle = String.format(getString(R.string.ms_nto_merchants_title), getString(R.string.nto2_revamp_rewards_category_ramadan_id));
        }
        ((TextView) this.v.findViewById(R.id.txtMerchantsTitle)).setText(merchantsTitle);
    }

    /**
     * Code of the highlighted category chip, null until displayMerchants runs; onCategoryClick,
     * onSortClick and getCategoryImageResId read it.
     */
    protected String selectedCategory = null;
    /**
     * Sort key handed to SheetSort and the adapter; "NONE" means no sort and leaves the sort chip
     * unhighlighted.
     */
    protected String selectedSort = "NONE";
    /**
     * Passed to the adapter with every category and sort change.
     */
    protected boolean ahlanOnly = false;
    /**
     * Chips in drawing order: index 0 is always the sort chip, which onSortClick restyles, and the
     * rest are filter chips.
     */
    protected final ArrayList<View> filtersViews = new ArrayList();
    /**
     * True after permission was denied or found missing. showMerchants shows the no-permission
     * panel while it is set, and onActivityResume compares it with the current permission to
     * detect a change.
     */
    protected boolean noLocationPermission;
    /**
     * Passes banner taps from the adapter to openBanner.
     */
    private final AdapterMerchants.BannerListener bannerListener = this::openBanner;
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
     * Shared by the redeem-again, near-you and search cards; each builder puts the Merchant in the
     * tag of the view this listener is set on.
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
    /**
     * Set on viewGrid and only ever switches to grid, unlike clickListenerToggle on viewList,
     * which flips either way.
     */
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
    /**
     * Reads the MerchantFilterTag that drawFilters stored as the chip's tag.
     */
    private final OnSingleClickListener clickListenerFilter = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onFilterClick(view, (ParseProvider.MerchantFilterTag) view.getTag());
        }
    };
    private final OnSingleClickListener clickListenerAhlan = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onAhlanClick();
        }
    };
    /**
     * Chooses the direction from gridMode at click time.
     */
    private final OnSingleClickListener clickListenerToggle = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            if (gridMode) {
                onListViewClick();
            } else {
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
     * showMerchants picks this listener or clickListenerExclusiveRewards for the Rewards Plus row,
     * by whether the user is a logged-in postpaid user.
     */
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
    private final OnSingleClickListener clickListenerViewAllNearBy = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            viewAllNearByMerchants();
        }
    };
    /**
     * Reads the category code from the viewClick tag set in displayMerchants.
     */
    private final View.OnClickListener clickListenerCategory = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            String categoryCode = (String) view.getTag();
            onCategoryClick(categoryCode);
        }
    };
    /**
     * Set on the no-permission panel by displayNoLocationPermission.
     */
    private final View.OnClickListener clickListenerLocationEnable = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            onLocationEnableClick();
        }
    };
    //endregion

    //region ─── Search ──────────────────────────────────────────────────────────

    /**
     * Local in-memory search with two branches:
     * <ul>
     *   <li><b>Empty query</b> → shows the empty state layout (Redeem again, Featured, Popular Searches)</li>
     *   <li><b>Has query</b> → wipes and injects filtered result cards into {@code llSearchResults}</li>
     * </ul>
     */
    private void searchMerchants(String query) {
        // Results are cleared first so each keystroke rebuilds the list rather than appending to
        // it.
        llSearchResults.removeAllViews();

        if (query.isEmpty()) {
            // Show empty state, hide result container
            viewSearchResults.findViewById(R.id.nsvEmptyState).setVisibility(View.VISIBLE);
            viewSearchResults.findViewById(R.id.nsvSearchContainer).setVisibility(View.GONE);
            return;
        }

        // Show result container, hide empty state
        viewSearchResults.findViewById(R.id.nsvEmptyState).setVisibility(View.GONE);
        viewSearchResults.findViewById(R.id.nsvSearchContainer).setVisibility(View.VISIBLE);

        // Each merchant in allMerchants for which Merchant.match accepts the whole query becomes a
        // card, in list order; two matches give two cards, and no match gives the single
        // empty-state view.
        boolean noResults = true;
        for (final Merchant merchant : allMerchants) {
            if (!merchant.match(query)) {
                continue;
            }
            noResults = false;
            View view = getViewMerchantResult(merchant);
            // A null card means isLayoutInflaterInvalid is true; the search stops, and with
            // noResults already false no empty view is added.
            if (view == null) {
                return;
            }
            llSearchResults.addView(view);
        }

        if (noResults) {
            View view = getLayoutInflater().inflate(R.layout.view_nto2_revamp_empty, null);
            llSearchResults.addView(view);
        }
    }

    /**
     * Builds one result card from the list item layout with tooltip, logo, badge, name and
     * details; returns null when isLayoutInflaterInvalid is true.
     */
    private View getViewMerchantResult(Merchant merchant) {
        if (isLayoutInflaterInvalid()) {
            return null;
        }
        View view = getLayoutInflater().inflate(R.layout.view_nto2_revamp_merchant_listitem, null);

        // Tooltip / badge
        if (merchant.getToolTip() == null || merchant.getToolTip().isEmpty()) {
            view.findViewById(R.id.txtTooltip).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.txtTooltip).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.txtTooltip)).setText(merchant.getToolTip());
        }

        // Merchant logo
        ((ImageView) view.findViewById(R.id.ivMerchant)).setImageBitmap(null);
        if (merchant.getImageTail() != null && !merchant.getImageTail().isEmpty()) {
            Picasso.get()
                    .load(merchant.getImageTail())
                    .noPlaceholder()
                    .into((ImageView) view.findViewById(R.id.ivMerchant));
        }

        view.findViewById(R.id.ivHala).setVisibility(
                merchant.isHalaMerchant(null) ? View.VISIBLE : View.GONE);

        // Name and reward details
        ((TextView) view.findViewById(R.id.txtMerchant)).setText(merchant.getName());
        ((TextView) view.findViewById(R.id.txtReward)).setText(merchant.getDetails());

        // Click
        view.findViewById(R.id.llMerchantClicker).setTag(merchant);
        view.findViewById(R.id.llMerchantClicker).setOnClickListener(clickListenerMerchant);

        return view;
    }
    //endregion

    //region ─── Category Helpers ────────────────────────────────────────────────

    private int getCategoryImageResId(String categoryCode) {
        // Maps a category code to a bundled icon by case-insensitive comparison with the id
        // strings in resources. All, Ramadan and Ahlan have a single icon each; every other code,
        // known or through the final fallback, gets its focused icon when it equals
        // selectedCategory, which must then be non-null.
        if (categoryCode.equalsIgnoreCase(getString(R.string.generic_all))) {
            return R.drawable.ic_ms_nto_merchants_category_all;
        }
        if (categoryCode.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_ramadan_id))) {
            return R.drawable.ic_nto2_revamp_category_ramadan;
        }
        if (categoryCode.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_ahlan_id))) {
            return R.drawable.ic_nto2_revamp_hala;
        }
        if (categoryCode.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_restaurants_id))) {
            return selectedCategory.equalsIgnoreCase(categoryCode)
                    ? R.drawable.ic_nto2_revamp_category_restaurants_focused
                    : R.drawable.ic_nto2_revamp_category_restaurants;
        }
        if (categoryCode.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_entertainment_id))) {
            return selectedCategory.equalsIgnoreCase(categoryCode)
                    ? R.drawable.ic_nto2_revamp_category_entertainment_focused
                    : R.drawable.ic_nto2_revamp_category_entertainment;
        }
        if (categoryCode.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_wellness_id))) {
            return selectedCategory.equalsIgnoreCase(categoryCode)
                    ? R.drawable.ic_nto2_revamp_category_wellness_focused
                    : R.drawable.ic_nto2_revamp_category_wellness;
        }
        if (categoryCode.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_new_id))) {
            return selectedCategory.equalsIgnoreCase(categoryCode)
                    ? R.drawable.ic_nto2_revamp_category_new_focused
                    : R.drawable.ic_nto2_revamp_category_new;
        }
        if (categoryCode.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_cinemas_id))) {
            return selectedCategory.equalsIgnoreCase(categoryCode)
                    ? R.drawable.ic_nto2_revamp_category_cinemas_focused
                    : R.drawable.ic_nto2_revamp_category_cinemas;
        }
        if (categoryCode.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_kids_id))) {
            return selectedCategory.equalsIgnoreCase(categoryCode)
                    ? R.drawable.ic_nto2_revamp_category_kids_focused
                    : R.drawable.ic_nto2_revamp_category_kids;
        }
        if (categoryCode.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_hotels_id))) {
            return selectedCategory.equalsIgnoreCase(categoryCode)
                    ? R.drawable.ic_nto2_revamp_category_hotels_focused
                    : R.drawable.ic_nto2_revamp_category_hotels;
        }
        if (categoryCode.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_retail_id))) {
            return selectedCategory.equalsIgnoreCase(categoryCode)
                    ? R.drawable.ic_nto2_revamp_category_retail_focused
                    : R.drawable.ic_nto2_revamp_category_retail;
        }
        if (categoryCode.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_attractions_id))) {
            return selectedCategory.equalsIgnoreCase(categoryCode)
                    ? R.drawable.ic_nto2_revamp_category_attractions_focused
                    : R.drawable.ic_nto2_revamp_category_attractions;
        }
        if (categoryCode.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_coffee_id))) {
            return selectedCategory.equalsIgnoreCase(categoryCode)
                    ? R.drawable.ic_nto2_revamp_category_coffee_focused
                    : R.drawable.ic_nto2_revamp_category_coffee;
        }
        if (categoryCode.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_entertainment_kids_id))) {
            return selectedCategory.equalsIgnoreCase(categoryCode)
                    ? R.drawable.ic_nto2_revamp_category_entertainment_kids_focused
                    : R.drawable.ic_nto2_revamp_category_entertainment_kids;
        }
        if (categoryCode.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_remittance_id))) {
            return selectedCategory.equalsIgnoreCase(categoryCode)
                    ? R.drawable.ic_nto2_revamp_category_remittance_focused
                    : R.drawable.ic_nto2_revamp_category_remittance;
        }
        if (categoryCode.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_services_id))) {
            return selectedCategory.equalsIgnoreCase(categoryCode)
                    ? R.drawable.ic_nto2_revamp_category_services_focused
                    : R.drawable.ic_nto2_revamp_category_services;
        }
        // Fallback for any code matched by none of the branches above; it uses a different All
        // icon from the first branch.
        return selectedCategory.equalsIgnoreCase(categoryCode)
                ? R.drawable.ic_nto2_revamp_category_all_focused
                : R.drawable.ic_nto2_revamp_category_all;
    }

    /**
     * Maps a category code to its display label with the same case-insensitive comparisons,
     * returning an empty string for an unknown code.
     */
    private String getCategoryText(String categoryCode) {
        if (categoryCode.equalsIgnoreCase(getString(R.string.generic_all))) {
            return getString(R.string.generic_all);
        }
        if (categoryCode.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_ramadan_id))) {
            return getString(R.string.nto2_revamp_rewards_category_ramadan);
        }
        if (categoryCode.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_ahlan_id))) {
            return getString(R.string.nto2_revamp_rewards_category_ahlan);
        }
        if (categoryCode.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_restaurants_id))) {
            return getString(R.string.nto2_revamp_rewards_category_restaurants);
        }
        if (categoryCode.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_entertainment_id))) {
            return getString(R.string.nto2_revamp_rewards_category_entertainment);
        }
        if (categoryCode.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_wellness_id))) {
            return getString(R.string.nto2_revamp_rewards_category_wellness);
        }
        if (categoryCode.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_new_id))) {
            return getString(R.string.nto2_revamp_rewards_category_new);
        }
        if (categoryCode.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_cinemas_id))) {
            return getString(R.string.nto2_revamp_rewards_category_cinemas);
        }
        if (categoryCode.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_kids_id))) {
            return getString(R.string.nto2_revamp_rewards_category_kids);
        }
        if (categoryCode.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_hotels_id))) {
            return getString(R.string.nto2_revamp_rewards_category_hotels);
        }
        if (categoryCode.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_retail_id))) {
            return getString(R.string.nto2_revamp_rewards_category_retail);
        }
        if (categoryCode.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_attractions_id))) {
            return getString(R.string.nto2_revamp_rewards_category_attractions);
        }
        if (categoryCode.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_coffee_id))) {
            return getString(R.string.nto2_revamp_rewards_category_coffee);
        }
        if (categoryCode.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_entertainment_kids_id))) {
            return getString(R.string.nto2_revamp_rewards_category_entertainment_kids);
        }
        if (categoryCode.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_remittance_id))) {
            return getString(R.string.nto2_revamp_rewards_category_remittance);
        }
        if (categoryCode.equalsIgnoreCase(getString(R.string.nto2_revamp_rewards_category_services_id))) {
            return getString(R.string.nto2_revamp_rewards_category_services);
        }
        return "";
    }

    /**
     * Restyles every chip by comparing its viewClick tag with the given code: matching chips get
     * the selected background and primary text color, the rest the plain ones. The loop stops if
     * isLayoutInflaterInvalid reports true.
     */
    private void setSelectedCategoryView(String categoryCode) {
        for (int i = 0; i < llCategories.getChildCount() && !isLayoutInflaterInvalid(); i++) {
            View view = llCategories.getChildAt(i);
            String viewCategoryCode = (String) view.findViewById(R.id.viewClick).getTag();
            view.findViewById(R.id.ivCat)
                    .setBackgroundResource(viewCategoryCode.equalsIgnoreCase(categoryCode)
                            ? R.drawable.shape_ms_nto_merchants_category_selected_bg
                            : R.drawable.shape_ms_nto_merchants_category_bg);
            if (viewCategoryCode.equalsIgnoreCase(categoryCode)) {
                ((TextView) view.findViewById(R.id.txtCat)).setTextColor(
                        ContextCompat.getColor(getContext(), R.color.colorPrimary));
            } else {
                ((TextView) view.findViewById(R.id.txtCat)).setTextColor(
                        ContextCompat.getColor(getContext(), R.color.coloronboardingtext));
            }
        }
    }
    //endregion

    //region ─── Listeners ───────────────────────────────────────────────────────

    /**
     * Opens the details screen of a featured merchant.
     */
    protected void openFeaturedMerchant(Merchant merchant) {
        // Sends only the merchant id, unlike onMerchantSelected; request 2122 lets a REFRESH
        // result reload the list.
        if (isLayoutInflaterInvalid()) {
            return;
        }
        Intent intent = new Intent(getContext(), ActivityNto2MerchantDetails.class);
        intent.putExtra("Merchant_ID", merchant.getId());
        startActivityForResult(intent, 2122);
    }

    /**
     * Rebuilds the chips: clearFlowChildren removes the old ones and resets the adapter's filters,
     * then the sort chip comes first, followed by one chip per filter tag with the tag object
     * attached. Each chip gets a generated id and joins viewFilters before the Flow, which
     * positions views by id.
     */
    protected void drawFilters(ArrayList<ParseProvider.MerchantFilterTag> merchantFilterTags) {
        if (isLayoutInflaterInvalid()) {
            return;
        }
        clearFlowChildren();

        filtersViews.clear();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        Flow flowLayout = viewFilters.findViewById(R.id.flowLayout);
        View sortChip = inflater.inflate(R.layout.view_ms_nto_merchants_filter_sort, (ViewGroup) viewFilters, false);
        sortChip.setId(View.generateViewId());
        sortChip.setOnClickListener(clickListenerSort);
        ((ViewGroup) viewFilters).addView(sortChip);

        flowLayout.addView(sortChip);

        filtersViews.add(sortChip);
        for (ParseProvider.MerchantFilterTag merchantFilterTag : merchantFilterTags) {
            View filterChip = inflater.inflate(R.layout.view_ms_nto_merchants_filter, (ViewGroup) viewFilters, false);
            filterChip.setId(View.generateViewId());
            ((TextView) filterChip.findViewById(R.id.txtSort)).setText(merchantFilterTag.tagName);
            filterChip.setTag(merchantFilterTag);
            filterChip.setOnClickListener(this.clickListenerFilter);
            ((ViewGroup) viewFilters).addView(filterChip);
            flowLayout.addView(filterChip);
            this.filtersViews.add(filterChip);
        }
    }

    /**
     * Removes every view the Flow references from its parent and empties the reference list, then
     * clears the adapter's filters; instanceof is false when no adapter is set.
     */
    private void clearFlowChildren() {
        Flow flow = viewFilters.findViewById(R.id.flowLayout);
        int[] referencedIds = flow.getReferencedIds();
        for (int id : referencedIds) {
            View view = ((ViewGroup) flow.getParent()).findViewById(id);
            ((ViewGroup) flow.getParent()).removeView(view);
        }

        flow.setReferencedIds(new int[0]);

        if (rvRewards.getAdapter() instanceof AdapterMerchants) {
            ((AdapterMerchants) rvRewards.getAdapter()).clearFilters();
        }
    }

    /**
     * Applies the filter within the current category and sort.
     */
    private void addFilter(ParseProvider.MerchantFilterTag merchantFilterTag) {
        if (rvRewards.getAdapter() instanceof AdapterMerchants) {
            ((AdapterMerchants) rvRewards.getAdapter()).addFilter(selectedCategory, selectedSort, merchantFilterTag);
        }
    }

    /**
     * Drops the filter while keeping the current category and sort.
     */
    private void removeFilter(ParseProvider.MerchantFilterTag merchantFilterTag) {
        if (rvRewards.getAdapter() instanceof AdapterMerchants) {
            ((AdapterMerchants) rvRewards.getAdapter()).removeFilter(selectedCategory, selectedSort, merchantFilterTag);
        }
    }

    /**
     * Request 2147 lets a REFRESH result from the near-you screen reload this one.
     */
    protected void viewAllNearByMerchants() {
        if (isLayoutInflaterInvalid()) {
            return;
        }
        startActivityForResult(new Intent(getActivity(), ActivityMsNTONearYou.class), 2147);
    }

    /**
     * If the banner link has a non-empty "n" query parameter, that value goes to openNativeScreen
     * with the user profile; otherwise the whole link opens externally. For example, a link ending
     * in ?n=x opens native screen x. Nothing happens outside ActivityMainScreen.
     */
    private void openBanner(RewardBanner rewardBanner) {
        if (isLayoutInflaterInvalid()) {
            return;
        }
        if (getActivity() instanceof ActivityMainScreen) {
            String queryParameter = Uri.parse(rewardBanner.getLink()).getQueryParameter("n");
            if (queryParameter == null || queryParameter.isEmpty()) {
                ((ActivityMainScreen) getActivity()).openExternal(rewardBanner.getLink());
            } else {
                ((ActivityMainScreen) getActivity()).openNativeScreen(queryParameter, vivaProfile);
            }
        }
    }

    /** Opens the search overlay. */
    private void onSearchModeClick() {
        displaySearchMode();
    }

    /** Closes the search overlay. */
    private void onCancelSearchMode() {
        hideSearchMode();
    }

    /**
     * Tracks the tap, then opens the promo screen with the recharge amounts (an empty list when
     * null), the banner image, IS_VOICE as 1 or 0 and the nudge type. Its result code 2188 is not
     * handled in this class and goes to the base class. merchantsResult must be set.
     */
    private void onUpgradeToRewardsPlus() {
        if (isLayoutInflaterInvalid()) {
            return;
        }
        Analytics.with(getContext()).track("Rewards - Upgrade clicked",
                new Properties().putValue("user_type", vivaProfile.isLoggedIn() ? "login" : "guest"));

        final Intent intent = new Intent(getContext(), ActivityNto2ErPromo.class);
        intent.putExtra("RechargeAmountLIST", merchantsResult.recommendedRechargeAmounts == null ? new ArrayList<>() :  merchantsResult.recommendedRechargeAmounts);
        intent.putExtra("RECHARGE_AMOUNTS_IMAGE", merchantsResult.rechargeNtoBanner);
        intent.putExtra("IS_VOICE", isVoice ? 1 : 0);
        intent.putExtra("NUDGE_TYPE", merchantsResult.nudgeType); // Pass Nudge Code to upgrade
        startActivityForResult(intent, 2188);
    }

    /**
     * Same tracking, extras and request code as onUpgradeToRewardsPlus; showMerchants picks it for
     * users who are not logged-in postpaid users.
     */
    private void onUpgradeToExclusiveRewards() {
        if (isLayoutInflaterInvalid()) {
            return;
        }
        Analytics.with(getContext()).track("Rewards - Upgrade clicked",
                new Properties().putValue("user_type", vivaProfile.isLoggedIn() ? "login" : "guest"));
        final Intent intent = new Intent(getContext(), ActivityNto2ErPromo.class);
        intent.putExtra("RechargeAmountLIST",
                merchantsResult.recommendedRechargeAmounts == null ? new ArrayList<RechargeAmount>() :  merchantsResult.recommendedRechargeAmounts);
        intent.putExtra("RECHARGE_AMOUNTS_IMAGE", merchantsResult.rechargeNtoBanner);
        intent.putExtra("IS_VOICE", isVoice ? 1 : 0);
        intent.putExtra("NUDGE_TYPE", merchantsResult.nudgeType); // Pass Nudge Code to upgrade
        startActivityForResult(intent, 2188);
    }

    /**
     * Tapping the selected chip does nothing. Otherwise the list scrolls to the top, the chips are
     * restyled and the adapter shows all merchants or filters by code with the current sort and
     * ahlanOnly. A filtered title shows the category code itself.
     */
    private void onCategoryClick(String categoryCode) {
        if (categoryCode.equalsIgnoreCase(selectedCategory)) {
            return;
        }
        // The cast follows gridMode, so the installed layout manager must already match it.
        if (gridMode) {
            ((GridLayoutManager) rvRewards.getLayoutManager()).scrollToPositionWithOffset(0, 0);
        } else {
            ((LinearLayoutManager) rvRewards.getLayoutManager()).scrollToPositionWithOffset(0, 0);
        }

        selectedCategory = categoryCode;
        setSelectedCategoryView(categoryCode);

        // Filter
        String string;
        AdapterMerchants adapterMerchants = (AdapterMerchants) rvRewards.getAdapter();
        if (categoryCode.equalsIgnoreCase(getString(R.string.generic_all))) {
            // Posted with zero delay, so showAllMerchants runs on a later pass of the main looper
            // after this handler returns; filtered categories apply at once.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    adapterMerchants.showAllMerchants(FragmentNtoMerchants.this.selectedSort, FragmentNtoMerchants.this.ahlanOnly);
                }
            }, 0L);
            string = String.format(getString(R.string.ms_nto_merchants_title), getString(R.string.ms_nto_merchants_title_all));
        } else {
            adapterMerchants.filterMerchants(categoryCode, selectedSort, ahlanOnly);
            string = String.format(getString(R.string.ms_nto_merchants_title), categoryCode);
        }
        ((TextView) v.findViewById(R.id.txtMerchantsTitle)).setText(string);
    }

    /**
     * Opens the details screen with the full Merchant, the recharge amounts when present, the
     * banner image, IS_VOICE and the nudge type, using request 2122 so a REFRESH result reloads
     * the list. It then tracks the selection with name, user type, id, category and screen.
     */
    protected void onMerchantSelected(Merchant merchant) {
        if (isLayoutInflaterInvalid()) {
            return;
        }
        Intent intent = new Intent(getContext(), ActivityNto2MerchantDetails.class);
        intent.putExtra("Merchant", merchant);
        if (exclusiveRewardsRechargeAmounts != null) {
            intent.putExtra("RechargeAmountLIST", exclusiveRewardsRechargeAmounts);
        }
        intent.putExtra("RECHARGE_AMOUNTS_IMAGE", exclusiveRewardsRechargeAmountsImage);
        intent.putExtra("IS_VOICE", isVoice ? 1 : 0);
        intent.putExtra("NUDGE_TYPE", merchantsResult.nudgeType);// Pass Nudge Code to upgrade
        startActivityForResult(intent, 2122);

        Properties properties = new Properties().
                putValue("label", merchant.getName())
                .putValue("user_type", vivaProfile.isLoggedIn() ? "login" : "guest")
                .putValue("merchant_id", merchant.getId())
                .putValue("merchant_category", merchant.getCategory())
                .putValue("screen", "Merchant Listing");

        Analytics.with(getContext()).track("Rewards - Merchant Selected", properties);
    }

    /**
     * Called by showMerchants with allMerchants after the list is built; does nothing here.
     */
    protected void onMerchantsDisplayed(ArrayList<Merchant> merchants) {
    }

    /**
     * Returns early when already in grid mode. Otherwise gridMode flips and the toggle icon
     * changes at once. 25 ms later a three-column grid manager, generic_10 side padding and the
     * adapter's grid mode are applied, and the same adapter is set again so rows rebind. Finally 0
     * is saved as the preference. An AdapterMerchants must already be set.
     */
    private void onGridViewClick() {
        if (isLayoutInflaterInvalid() || this.gridMode) {
            return;
        }
        this.viewList.setBackgroundResource(R.drawable.shape_ms_nto_merchants_toggleview_bg);
        ((ImageView) this.viewList).setImageResource(R.drawable.ic_ms_nto_merchants_toggleview);
        this.gridMode = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isLayoutInflaterInvalid()) {
                    return;
                }
                FragmentNtoMerchants.this.rvRewards.setLayoutManager(new GridLayoutManager(FragmentNtoMerchants.this.getContext(), 3));
                ((AdapterMerchants) FragmentNtoMerchants.this.rvRewards.getAdapter()).setGridMode(true);
                FragmentNtoMerchants.this.rvRewards.setPadding((int) FragmentNtoMerchants.this.getContext().getResources().getDimension(R.dimen.generic_10), 0, (int) FragmentNtoMerchants.this.getContext().getResources().getDimension(R.dimen.generic_10), 0);
                FragmentNtoMerchants.this.rvRewards.setAdapter((AdapterMerchants) FragmentNtoMerchants.this.rvRewards.getAdapter());
                DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.MERCHANTS_VIEW_TYPE, 0);
            }
        }, 25L);
    }

    /**
     * Mirror of onGridViewClick for the list: linear layout manager, no padding, and 1 saved as
     * the preference.
     */
    private void onListViewClick() {
        if (isLayoutInflaterInvalid() || !this.gridMode) {
            return;
        }
        this.viewList.setBackgroundResource(R.drawable.shape_ms_nto_merchants_toggleview_bg);
        ((ImageView) this.viewList).setImageResource(R.drawable.ic_nto2_revamp_grid_selected);
        this.gridMode = false;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                FragmentNtoMerchants.this.rvRewards.setLayoutManager(new LinearLayoutManager(FragmentNtoMerchants.this.getContext()));
                ((AdapterMerchants) FragmentNtoMerchants.this.rvRewards.getAdapter()).setGridMode(false);
                FragmentNtoMerchants.this.rvRewards.setPadding(0, 0, 0, 0);
                FragmentNtoMerchants.this.rvRewards.setAdapter((AdapterMerchants) FragmentNtoMerchants.this.rvRewards.getAdapter());
                DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.MERCHANTS_VIEW_TYPE, 1);
            }
        }, 25L);
    }

    /**
     * Toggles the selected flag on the MerchantFilterTag itself, so the chip's state lives with
     * the tag object. The chip is restyled and the filter added to or removed from the adapter: a
     * first tap sets selected and adds, a second clears it and removes.
     */
    private void onFilterClick(View view, ParseProvider.MerchantFilterTag merchantFilterTag) {
        if (isLayoutInflaterInvalid()) {
            return;
        }
        merchantFilterTag.selected = !merchantFilterTag.selected;
        if (merchantFilterTag.selected) {
            view.setBackgroundResource(R.drawable.shape_ms_nto_merchants_filter_selected_bg);
            ((TextView) view.findViewById(R.id.txtSort)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            addFilter(merchantFilterTag);
            return;
        }
        view.setBackgroundResource(R.drawable.shape_ms_nto_merchants_filter_bg);
        ((TextView) view.findViewById(R.id.txtSort)).setTextColor(ContextCompat.getColor(getContext(), R.color.colortext));
        removeFilter(merchantFilterTag);
    }

    /**
     * Opens SheetSort with the current sort. A chosen sort is stored, the sort chip is highlighted
     * unless the sort is "NONE", and the current category is re-applied with it. filtersViews and
     * selectedCategory must be filled, so drawFilters and displayMerchants must have run.
     */
    private void onSortClick() {
        if (isLayoutInflaterInvalid()) {
            return;
        }
        new SheetSort(getContext()).display(this.selectedSort, new SheetSort.ISheetSort() {
            @Override
            public void onShow(final String sortType) {
                selectedSort = sortType;
                if (sortType.equalsIgnoreCase("NONE")) {
                    filtersViews.get(0).setBackgroundResource(R.drawable.shape_ms_nto_merchants_filter_bg);
                    ((TextView) filtersViews.get(0).findViewById(R.id.txtSort)).setTextColor(ContextCompat.getColor(getContext(), R.color.colortext));
                } else {
                    filtersViews.get(0).setBackgroundResource(R.drawable.shape_ms_nto_merchants_filter_selected_bg);
                    ((TextView) filtersViews.get(0).findViewById(R.id.txtSort)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                }

                // Re-apply the current category with the new sort
                final AdapterMerchants adapterMerchants = (AdapterMerchants) rvRewards.getAdapter();
                // Same split as onCategoryClick: All is re-applied through a zero-delay post,
                // other categories are filtered at once.
                if (selectedCategory.equalsIgnoreCase(getString(R.string.generic_all))) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapterMerchants.showAllMerchants(selectedSort, ahlanOnly);
                        }
                    }, 0L);
                } else {
                    adapterMerchants.filterMerchants(selectedCategory, selectedSort, ahlanOnly);
                }
            }

            @Override
            public void onDismissed() {

            }
        });
    }

    /**
     * Started from the activity with request 2146, so the result reaches the activity's
     * onActivityResult rather than this fragment's; onActivityResume re-checks permission whenever
     * it is called.
     */
    private void onLocationEnableClick() {
        if (isLayoutInflaterInvalid()) {
            return;
        }
        Intent intent = new Intent(getActivity(), ActivityMsNTOLocationEnable.class);
        getActivity().startActivityForResult(intent, 2146);
    }

    private void onAhlanClick() {
    }
    //endregion
}
