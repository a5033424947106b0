/*
 * Shows a device catalogue as a two-column grid with category chips, tag chips, a brand filter, an
 * offers toggle and a sort sheet, all fed by the shared Ekyc3DataHandler. On creation it shows
 * skeleton placeholders and asks the handler for devices, using the category, brand, brand id and
 * search text from the launching intent. The load callback builds the category chips, picks a
 * selected category, and hands that category's devices and tags to AdapterProductListing. Later
 * taps on chips, tags, brand, offers or sort update the selectedCategory, selectedFilter,
 * selectedTag, offersOnly and selectedSort fields and pass them to the adapter, after which
 * displayHeaderContent redraws the header from those same fields. Each shown list is also reported
 * to Segment and Adjust, and scrolling swaps the stacking order of the list and the fixed tag
 * header.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.revamp.productlisting;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.VivaAppClass;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc3.base.Ekyc3ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc3.data.Ekyc3DataHandler;
import com.selnenia.vivabahrain.feature.ekyc3.model.Device;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceBrand;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceCategory;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.ekyc3.model.Ekyc3Data;
import com.selnenia.vivabahrain.feature.eshoponapp.ActivityEoaCart;
import com.selnenia.vivabahrain.feature.eshoponapp.ActivityEoaDeviceConfig;
import com.selnenia.vivabahrain.feature.eshoponapp.revamp.productlisting.adapter.AdapterProductListing;
import com.selnenia.vivabahrain.feature.eshoponapp.revamp.productlisting.element.SheetBrandFilter;
import com.selnenia.vivabahrain.feature.eshoponapp.revamp.productlisting.element.SheetSort;
import com.selnenia.vivabahrain.feature.eshoponapp.revamp.productlisting.model.DeviceTag;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.faltenreich.skeletonlayout.SkeletonLayoutUtils;
import com.google.gson.JsonArray;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Listing step of the Ekyc3 flow: getCurrentStep reports step 1, and tapping a device or the cart
 * opens the next screen through openEkyc3ActivityStep.
 */
public class ActivityProductListing extends Ekyc3ActivityBase {

    /**
     * selectedCategory holds the id of the chosen category, or "-1" after a search. selectedFilter
     * holds either a brand name or the localized all-brands string, and every check against that
     * string ignores case. selectedSort holds the key returned by SheetSort; "DEFAULT" shows the
     * unselected sort chip.
     */
    protected String selectedCategory = null, selectedFilter = null, selectedSort = "DEFAULT";
    /**
     * Currently selected tag, or null. The adapter receives its id, or -1 when it is null. Every
     * new device list resets it to null.
     */
    protected DeviceTag selectedTag = null;
    /**
     * Toggled by the offers chip and passed to every new or refilled adapter, so the choice
     * carries over when the category changes.
     */
    protected boolean offersOnly = false;
    protected LinearLayout llCategories;
    protected ProductListingRecyclerView recyclerView;
    /**
     * Brand name taken from the launching intent or from the resolved brand id. Unlike
     * selectedFilter, neither the brand sheet nor a filter reset changes it.
     */
    protected String activeSelectedFilter = null;
    protected View llContentDevices;
    /**
     * Each filter has a plain and a selected variant. The code shows one and makes the other
     * INVISIBLE, and both variants share the same click listener.
     */
    private View clFilterBrand, clFilterBrandSelected, clFilterOffers, clFilterOffersSelected, viewHeader, recyclerViewTags, clFilterSort, clFilterSortSelected, recyclerViewFixedHeader;
    private LinearLayout llTags;

    @Override
    protected void onDestroy() {
        // The base teardown runs first; after it, the shared handler clears the device data that
        // every list on this screen reads from.
        super.onDestroy();
        Ekyc3DataHandler.getInstance().clearDevices();
    }

    @Override
    protected int getEkyc2ToolbarTitle() {
        return -1;
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_product_listing;
    }

    @Override
    protected void onPostCreate() {
        // Views must be bound before initialize, which registers listeners on them, and before
        // showSkeletons below touches them.
        loadComponents();
        initialize();

        ((ConstraintLayout) findViewById(R.id.clContainer)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        ((ConstraintLayout) findViewById(R.id.clContainer)).getLayoutTransition().setAnimateParentHierarchy(false);

        // All four extras are optional. A DeviceCategory preselects a category and a DeviceBrand
        // preselects a brand filter by name. BRAND_ID is a brand id used only when no DeviceBrand
        // came. SEARCH becomes the fileId that puts loadDevices into search mode.
        DeviceCategory deviceCategory = getIntent().getParcelableExtra("DeviceCategory");
        DeviceBrand deviceBrand = getIntent().getParcelableExtra("DeviceBrand");

        // This runs after initialize has already set the same value, so a DeviceBrand, when
        // present, overrides it on the next lines.
        selectedFilter = getString(R.string.pl_filter_brand_all);
        String brandId = getIntent().getStringExtra("BRAND_ID");
        if (deviceBrand != null) {
            activeSelectedFilter = selectedFilter = deviceBrand.getName();
        }
        // Full placeholders: header, sort and brand chips, and three fake category chips. The
        // filter chips also lose their listeners until hideSkeletons restores them.
        showSkeletons(false);
        // The first load is forced. The callback uses the brand id to look up the brand name and
        // to show the brand chip as selected.
        loadDevices(getIntent().getStringExtra("SEARCH"), true, deviceCategory, deviceBrand != null ? deviceBrand.getId() : brandId);
    }

    @Override
    public <T> void onError(DataResult dataResult, Class<T> clazz, String tag) {
        // A true result means the base class has already dealt with the result, so nothing more is
        // shown.
        if (preProcessResult(dataResult)) {
            return;
        }

        // Every branch passes finish as the dialog's callback, so any load error closes the
        // listing through the dialog. API errors use their own display, other failures the generic
        // result dialog, and a non-failed result that still reaches here shows the generic error
        // text.
        if (dataResult.failed()) {
            if (dataResult.failedWithApiError()) {
                displayApiError(dataResult.getApiError(), this::finish);
            } else {
                displayErrorDialog(dataResult, this::finish);
            }
        } else {
            displayErrorDialog(R.string.err_generic, this::finish);
        }
    }

    private void loadComponents() {
        llContentDevices = findViewById(R.id.llContentDevices);
        // Views such as llCategories, llTags and the filter chips are looked up inside their
        // container views rather than across the whole activity.
        llCategories = (LinearLayout) findViewById(R.id.viewCategories).findViewById(R.id.llCategories);
        recyclerViewFixedHeader = findViewById(R.id.llRecyclerViewFixedHeader);
        recyclerViewTags = findViewById(R.id.viewTags);
        llTags = recyclerViewTags.findViewById(R.id.llTags);
        viewHeader = findViewById(R.id.viewHeader);
        // Must be a ProductListingRecyclerView, which provides the finger-lift callback registered
        // in initialize.
        recyclerView = findViewById(R.id.rvDevices);

        View viewFilterSort = findViewById(R.id.viewFilterSort);
        clFilterSort = viewFilterSort.findViewById(R.id.clFilterSort);
        clFilterSortSelected = viewFilterSort.findViewById(R.id.clFilterSortSelected);

        View viewFilterBrand = findViewById(R.id.viewFilterBrand);
        clFilterBrand = viewFilterBrand.findViewById(R.id.clFilterBrand);
        clFilterBrandSelected = viewFilterBrand.findViewById(R.id.clFilterBrandSelected);

        View viewFilterOffers = findViewById(R.id.viewFilterOffers);
        clFilterOffers = viewFilterOffers.findViewById(R.id.clFilterOffers);
        clFilterOffersSelected = viewFilterOffers.findViewById(R.id.clFilterOffersSelected);
    }

    /**
     * Sets the starting brand text, the scroll handling and the cart button. This runs before any
     * data is loaded.
     */
    protected void initialize() {
        //Set Vars
        selectedFilter = getString(R.string.pl_filter_brand_all);

        //Register UI Events
        recyclerView.setOnFingerLiftListener(view -> {
            onScrollOverFixedHeader(view, true);
        });
        // The finger-lift callback and the idle scroll state run onScrollOverFixedHeader with
        // animation, so the header shows or hides only when a gesture ends. Each intermediate
        // scroll step only updates the stacking order and the tag alpha.
        recyclerView.addOnScrollListener(scrollListener);

        TextView txtBrand = findViewById(R.id.txtBrand);
        // The label starts at all brands; the loadDevices callback or the brand sheet replaces it
        // later.
        String selectedFilterTxt = String.format(getString(R.string.pl_filter_brand_value), getString(R.string.pl_filter_brand_all));
        txtBrand.setText(selectedFilterTxt);

        ((ViewGroup) findViewById(R.id.llFilters)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        // showSkeletons never removes this listener, so the cart stays usable while data is
        // loading.
        findViewById(R.id.ivCart).setOnClickListener(clickListenerCart);
    }

    /**
     * Undoes showSkeletons: restores the original content and reattaches the sort, offers and
     * brand listeners on both variants of each chip.
     */
    private void hideSkeletons() {
        ((SkeletonLayout) findViewById(R.id.skeletonIvHeaderImage)).showOriginal();
        ((SkeletonLayout) findViewById(R.id.skeletonTxtHeaderTitle)).showOriginal();
        ((SkeletonLayout) findViewById(R.id.skeletonTxtHeaderDescription)).showOriginal();

        ((SkeletonLayout) findViewById(R.id.skeletonTxtSort)).showOriginal();
        ((SkeletonLayout) findViewById(R.id.skeletonIcSort)).showOriginal();

        ((SkeletonLayout) findViewById(R.id.viewFilterBrand).findViewById(R.id.skeletonTxtBrand)).showOriginal();
        ((SkeletonLayout) findViewById(R.id.viewFilterBrand).findViewById(R.id.skeletonIcArrow)).showOriginal();

        ((SkeletonLayout) findViewById(R.id.viewFilterOffers).findViewById(R.id.skeletonTxtOffers)).showOriginal();

        // Removes the placeholder chips and any real chips as well. displayCategories only
        // appends, so each load starts from an empty row.
        llCategories.removeAllViews();

        //UI Events
        clFilterSort.setOnClickListener(clickListenerSort);
        clFilterSortSelected.setOnClickListener(clickListenerSort);

        clFilterOffers.setOnClickListener(clickListenerOffers);
        clFilterOffersSelected.setOnClickListener(clickListenerOffers);

        clFilterBrand.setOnClickListener(clickListenerBrandFilter);
        clFilterBrandSelected.setOnClickListener(clickListenerBrandFilter);
    }

    /**
     * With isHomeScreen true, used on category taps, the header, filter chips and category row
     * stay as they are and only the grid becomes placeholders. With false, the header and filters
     * also turn into skeletons and the category row gets three placeholder chips. In both cases
     * the filter chips lose their listeners until hideSkeletons.
     */
    private void showSkeletons(boolean isHomeScreen) {
        //UI Events
        clFilterSort.setOnClickListener(null);
        clFilterSortSelected.setOnClickListener(null);

        clFilterOffers.setOnClickListener(null);
        clFilterOffersSelected.setOnClickListener(null);

        clFilterBrand.setOnClickListener(null);
        clFilterBrandSelected.setOnClickListener(null);

        if (!isHomeScreen) {
            ((SkeletonLayout) findViewById(R.id.skeletonIvHeaderImage)).showSkeleton();
            ((SkeletonLayout) findViewById(R.id.skeletonTxtHeaderTitle)).showSkeleton();
            ((SkeletonLayout) findViewById(R.id.skeletonTxtHeaderDescription)).showSkeleton();

            ((SkeletonLayout) findViewById(R.id.skeletonTxtSort)).showSkeleton();
            ((SkeletonLayout) findViewById(R.id.skeletonIcSort)).showSkeleton();

            ((SkeletonLayout) findViewById(R.id.viewFilterBrand).findViewById(R.id.skeletonTxtBrand)).showSkeleton();
            ((SkeletonLayout) findViewById(R.id.viewFilterBrand).findViewById(R.id.skeletonIcArrow)).showSkeleton();

            ((SkeletonLayout) findViewById(R.id.viewFilterOffers).findViewById(R.id.skeletonTxtOffers)).showSkeleton();

            // Clears real chips before adding the placeholders, so the row never mixes the two.
            llCategories.removeAllViews();

            View viewCategorySkeleton = getLayoutInflater().inflate(R.layout.view_pl_category, null);
            ((SkeletonLayout) viewCategorySkeleton.findViewById(R.id.skeletonTxtCategory)).showSkeleton();
            llCategories.addView(viewCategorySkeleton);

            viewCategorySkeleton = getLayoutInflater().inflate(R.layout.view_pl_category, null);
            ((SkeletonLayout) viewCategorySkeleton.findViewById(R.id.skeletonTxtCategory)).showSkeleton();
            llCategories.addView(viewCategorySkeleton);

            viewCategorySkeleton = getLayoutInflater().inflate(R.layout.view_pl_category, null);
            ((SkeletonLayout) viewCategorySkeleton.findViewById(R.id.skeletonTxtCategory)).showSkeleton();
            llCategories.addView(viewCategorySkeleton);
        }

        // Placeholder grid of four skeleton cells in two columns. The fixed tag header stays
        // hidden until a device list is displayed.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        SkeletonLayoutUtils.applySkeleton(recyclerView, R.layout.view_pl_device_skeleton, 4).showSkeleton();
        recyclerViewFixedHeader.setVisibility(View.GONE);
    }

    /**
     * Starts a device load and builds the whole list inside the callback. The header is drawn
     * first from the current fields so it shows something during the load. The parameter
     * selectedCategory is the category to load; ActivityProductListing.this.selectedCategory is
     * the field that tracks the current chip.
     */
    private void loadDevices(String fileId, boolean force, DeviceCategory selectedCategory, String brandId) {
        displayHeaderContent();
        // Only the category id and the search fileId are sent. onSuccess receives the handler's
        // category id, which the check below compares with the current selection.
        Ekyc3DataHandler.getInstance().loadDevices(sessionID, force, selectedCategory == null ? null : selectedCategory.getId(), fileId, this, new Ekyc3DataHandler.IDevicesLoadListener() {
            @Override
            public void onSuccess(Ekyc3Data ekyc3Data, String deviceCategoryID) {
                // ignore responses for a category other than the one currently selected
                if (ActivityProductListing.this.selectedCategory != null) {
                    if (!Objects.equals(deviceCategoryID, ActivityProductListing.this.selectedCategory))
                        return;
                }

                // brandId comes from the launching intent. Category taps pass null, so the brand
                // label is set only on the first load and on its reload below.
                if (brandId != null) {
                    // The brand id is turned into a name through the handler, and that name then
                    // drives filtering, the header text and both brand labels.
                    selectedFilter = Ekyc3DataHandler.getInstance().getBrandName(brandId);
                    activeSelectedFilter = ActivityProductListing.this.selectedFilter;
                    String filterName = String.format(getString(R.string.pl_filter_brand_value), selectedFilter);
                    TextView txtBrand = clFilterBrand.findViewById(R.id.txtBrand);
                    txtBrand.setText(filterName);

                    txtBrand = clFilterBrandSelected.findViewById(R.id.txtBrandSelected);
                    txtBrand.setText(filterName);

                    //UI Events
                    clFilterBrand.setVisibility(View.INVISIBLE);
                    // Shows the selected brand chip in place of the plain one.
                    clFilterBrandSelected.setVisibility(View.VISIBLE);
                }

                // Called on every successful load, including loads started by chip taps that
                // showed no skeletons. It also rebuilds the listeners and empties the category
                // row.
                hideSkeletons();
                // The requested category is one the handler knows, so its chips and devices are
                // shown directly. If displayCategories finds no chip for it, every loaded device
                // is shown instead.
                if (selectedCategory != null) {
                    if (matchSelectedCategory(selectedCategory)) {
                        View selectedCategoryView = displayCategories(selectedCategory, fileId);
                        if (selectedCategoryView != null) {
                            ActivityProductListing.this.displayCategoryDevices(selectedCategoryView, deviceCategoryID, Ekyc3DataHandler.getInstance().getDevices(deviceCategoryID), Ekyc3DataHandler.getInstance().getCategoryDeviceTags(deviceCategoryID));
                        } else {
                            ArrayList<Device> devices = Ekyc3DataHandler.getInstance().getAllDevices();
                            ActivityProductListing.this.displayDevices(devices);
                        }
                        return;
                    }

                }

                // No search and no known category: displayCategories fills the field with the
                // first category in sort order, the row is hidden, and devices are loaded again
                // for that category. Their response then takes the branch above, and its
                // hideSkeletons clears the chips added here. With no categories at all the field
                // stays null and control falls through.
                if (fileId == null) {
                    displayCategories(selectedCategory, fileId);
                    findViewById(R.id.viewCategories).setVisibility(View.GONE);
                    if (ActivityProductListing.this.selectedCategory != null) {
                        DeviceCategory deviceCategory = new DeviceCategory(ActivityProductListing.this.selectedCategory, ActivityProductListing.this.selectedCategory, "");
                        loadDevices(fileId, true, deviceCategory, brandId);
                        return;
                    }
                }

                // Reached for search results or when there are no categories. With a fileId no
                // chip is chosen, so the row is hidden, selectedCategory becomes "-1", and every
                // loaded device is shown.
                View selectedCategoryView = displayCategories(selectedCategory, fileId);
                if (selectedCategoryView != null) {
                    ActivityProductListing.this.displayCategoryDevices(selectedCategoryView, deviceCategoryID, Ekyc3DataHandler.getInstance().getDevices(deviceCategoryID), Ekyc3DataHandler.getInstance().getCategoryDeviceTags(deviceCategoryID));
                } else {
                    ArrayList<Device> devices = Ekyc3DataHandler.getInstance().getAllDevices();
                    ActivityProductListing.this.displayDevices(devices);
                }
            }

            @Override
            public void onError(DataResult dataResult) {

            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * Shows a flat device list without tag chips. The second slot in each of the three fixed tag
     * columns is hidden, selectedTag is cleared, and the adapter is created or refilled with the
     * current sort, brand and offers settings.
     */
    protected void displayDevices(ArrayList<Device> devices) {
        //Set Vars
        long thisTime = new Date().getTime();
        llContentDevices.setTag(thisTime);

        recyclerViewFixedHeader.setVisibility(View.VISIBLE);
        recyclerViewFixedHeader.findViewById(R.id.tagColumn1).findViewById(R.id.viewTag2).setVisibility(View.GONE);
        recyclerViewFixedHeader.findViewById(R.id.tagColumn2).findViewById(R.id.viewTag2).setVisibility(View.GONE);
        recyclerViewFixedHeader.findViewById(R.id.tagColumn3).findViewById(R.id.viewTag2).setVisibility(View.GONE);
        AdapterProductListing.TagUI tagUI = AdapterProductListing.TagUI.NONE;
        selectedTag = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // A new adapter is needed while the list still holds another one, such as the skeleton
        // adapter from showSkeletons. Otherwise the existing adapter is refilled in place.
        if (!(adapter instanceof AdapterProductListing)) {
            AdapterProductListing adapterProductListing = new AdapterProductListing(devices, AdapterProductListing.TagUI.ONE_ROW, selectedSort, selectedFilter, offersOnly, productListingListener);
            // The grid manager is set again on every display because onNoDevices switches the list
            // to a LinearLayoutManager.
            recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
            recyclerView.setAdapter(adapterProductListing);
            adapterProductListing.applyFilterToNewCategory(tagUI, getString(R.string.pl_filter_brand_all));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
            ((AdapterProductListing) adapter).applyFilterToNewCategory(tagUI, devices, selectedSort, selectedFilter, offersOnly, getString(R.string.pl_filter_brand_all));
        }

        displayHeaderContent();
        // Unlike displayCategoryDevices, this path also sends the Segment list event, tagged with
        // the current selectedCategory.
        ecomSegmentProductListViewed(selectedCategory, devices);
        adjustEventProductListviewed(devices);
    }

    private void animateViewOnScroll(boolean isFixedHeaderDisplayed) {
        // Shows the header when asked to and it is not visible, and hides it when asked to and it
        // is visible. In every other case the header is left unchanged.
        if (isFixedHeaderDisplayed && checkHeaderVisibility(isFixedHeaderDisplayed)) {
            viewHeader.setVisibility(View.VISIBLE);
        } else if (!isFixedHeaderDisplayed && checkHeaderVisibility(isFixedHeaderDisplayed)) {
            viewHeader.setVisibility(View.GONE);
        }
    }

    private boolean checkHeaderVisibility(boolean headerVisible) {
        // True when the header's current state differs from the requested one. Example:
        // headerVisible true with the header GONE gives true == true, so it must be shown.
        // headerVisible false with the header VISIBLE gives false == false, also true, so it must
        // be hidden.
        return headerVisible == (viewHeader.getVisibility() != View.VISIBLE);
    }

    /**
     * Rebuilds the header from selectedCategory and selectedFilter alone, so every filter change
     * only needs to call it again. All four labels are hidden first, and then exactly one title
     * and description pair is shown.
     */
    private void displayHeaderContent() {
        //Reset Labels
        viewHeader.findViewById(R.id.txtHeaderTitle).setVisibility(View.GONE);
        viewHeader.findViewById(R.id.txtHeaderTitle2).setVisibility(View.GONE);
        viewHeader.findViewById(R.id.txtHeaderDescription).setVisibility(View.GONE);
        viewHeader.findViewById(R.id.txtHeaderDescription2).setVisibility(View.GONE);

        //Get Category Name
        String cat;
        // A null id, or an id for which the handler returns no category, shows the all-categories
        // label.
        if (this.selectedCategory == null)
            cat = getString(R.string.pl_categories_all);
        else if (Ekyc3DataHandler.getInstance().getDeviceCategory(this.selectedCategory) == null)
            cat = getString(R.string.pl_categories_all);
        else
            cat = Ekyc3DataHandler.getInstance().getDeviceCategory(this.selectedCategory).getName();

        // In the all-brands state the header shows a generic title built from the category. With a
        // specific brand it shows the brand name as title and the category name as subtitle.
        if (this.selectedFilter != null && this.selectedFilter.equalsIgnoreCase(getString(R.string.pl_filter_brand_all))) {
            //Show [All] Labels
            viewHeader.findViewById(R.id.txtHeaderTitle).setVisibility(View.VISIBLE);
            viewHeader.findViewById(R.id.txtHeaderDescription).setVisibility(View.VISIBLE);

            //Update Labels
            String headerTitle = String.format(getString(R.string.pl_all_products), cat);
            String headerDescription = String.format(getString(R.string.pl_all_products_desc), cat);
            // A known category's own description replaces the formatted default. If that
            // description is null or empty, the description line is hidden.
            if (selectedCategory != null) {
                if (Ekyc3DataHandler.getInstance().getDeviceCategory(selectedCategory) != null) {
                    headerDescription = Ekyc3DataHandler.getInstance().getDeviceCategory(selectedCategory).getDescription();
                }
            }
            ((TextView) viewHeader.findViewById(R.id.txtHeaderTitle)).setText(headerTitle);
            if (headerDescription != null && !headerDescription.isEmpty()) {
                ((TextView) viewHeader.findViewById(R.id.txtHeaderDescription)).setText(headerDescription);
            } else {
                viewHeader.findViewById(R.id.txtHeaderDescription).setVisibility(View.GONE);
            }
        } else {
            //Show [Filter - Cat] Labels
            viewHeader.findViewById(R.id.txtHeaderTitle2).setVisibility(View.VISIBLE);
            viewHeader.findViewById(R.id.txtHeaderDescription2).setVisibility(View.VISIBLE);

            //Update Labels
            ((TextView) viewHeader.findViewById(R.id.txtHeaderTitle2)).setText(this.selectedFilter);
            ((TextView) viewHeader.findViewById(R.id.txtHeaderDescription2)).setText(cat);
        }

        //Update Header Image
        DeviceBrand deviceBrand = this.selectedFilter == null ? null : this.selectedFilter.equalsIgnoreCase(getString(R.string.pl_filter_brand_all)) ? null : Ekyc3DataHandler.getInstance().getDeviceBrandByName(this.selectedFilter);
        DeviceCategory deviceCategory = this.selectedCategory == null ? null : Ekyc3DataHandler.getInstance().getDeviceCategory(this.selectedCategory);
        ((ImageView) viewHeader.findViewById(R.id.ivHeaderImage)).setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Image priority: the named brand's image, then the category's image, then the bundled
        // header drawable. The bundled drawable is centred without scaling, and Picasso also shows
        // it as a placeholder while a remote image loads.
        if (deviceBrand != null && deviceBrand.getImage() != null && !deviceBrand.getImage().isEmpty()) {
            Picasso.get().load(deviceBrand.getImage()).placeholder(R.drawable.img_pl_header).into((ImageView) viewHeader.findViewById(R.id.ivHeaderImage));
        } else if (deviceCategory != null && deviceCategory.getImage() != null && !deviceCategory.getImage().isEmpty()) {
            Picasso.get().load(deviceCategory.getImage()).placeholder(R.drawable.img_pl_header).into((ImageView) viewHeader.findViewById(R.id.ivHeaderImage));
        } else {
            ((ImageView) viewHeader.findViewById(R.id.ivHeaderImage)).setScaleType(ImageView.ScaleType.CENTER);
            ((ImageView) viewHeader.findViewById(R.id.ivHeaderImage)).setImageResource(R.drawable.img_pl_header);
        }
    }

    /**
     * True when the given category's id equals the id of a category the handler has loaded. A null
     * input or an empty list gives false. Only ids are compared, so a DeviceCategory built from a
     * bare id, as the reload and chip taps create, still matches.
     */
    private boolean matchSelectedCategory(DeviceCategory resultCategory) {
        ArrayList<DeviceCategory> categories = null;
        categories = (ArrayList<DeviceCategory>) Ekyc3DataHandler.getInstance().getDeviceCategories().clone();
        for (DeviceCategory category : categories) {
            if (resultCategory != null) {
                if (resultCategory.getId().equals(category.getId())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Appends one chip per known category in sort order, chooses which chip counts as selected,
     * and scrolls the row to it. It returns that chip, or null, in which case the row is hidden.
     * As a side effect it fills selectedCategory when the field is still null.
     */
    private View displayCategories(DeviceCategory selectedCategory, String fileId) {
        View viewCategories = findViewById(R.id.viewCategories);
        viewCategories.setVisibility(View.VISIBLE);

        View selectedCategoryView = null;

        //Display Device Categories
        ArrayList<DeviceCategory> categories = null;
        // Works on a copy so the sort below does not reorder the handler's own list.
        categories = (ArrayList<DeviceCategory>) Ekyc3DataHandler.getInstance().getDeviceCategories().clone();

        //Sort by Sort Order
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Collections.sort(categories, Comparator.comparingInt(DeviceCategory::getSortOrder));
        } else {
            Collections.sort(categories, (item1, item2) -> Integer.compare(item1.getSortOrder(), item2.getSortOrder()));
        }

        for (DeviceCategory category : categories) {
            View view = getDeviceCategoryView(category);
            // && binds before ||: a chip is chosen when it matches the requested category, or,
            // with no search, when nothing is chosen yet. Example: with chips A, B, C and B
            // requested, A is taken first as a fallback and then replaced by B. If nothing
            // matches, A stays.
            if (selectedCategory != null && selectedCategory.getId().equals(category.getId())
                    || selectedCategoryView == null && fileId == null) {
                selectedCategoryView = view;
            }

            // Only the first category in sort order is written here, and only when none was
            // selected. For example, categories sorted as A (order 1) and B (order 2) with nothing
            // selected give A's id, and B leaves it unchanged. A search (fileId) selects "-1",
            // every device it found.
            this.selectedCategory = (this.selectedCategory == null ? (fileId == null ? category.getId() : "-1") : this.selectedCategory);
            llCategories.addView(view);
        }

        // scroll to selected category
        HorizontalScrollView hsvCategories = findViewById(R.id.hsvCategories);
        if (selectedCategoryView != null) {
            View finalSelectedCategoryView = selectedCategoryView;
            // Posted so it runs after layout, when getLeft, getRight and getWidth return real
            // values.
            hsvCategories.post(() -> {
                int scrollDistance;
                if (Environment.isRTL(ActivityProductListing.this)) {
                    scrollDistance = finalSelectedCategoryView.getRight() - hsvCategories.getRight();
                } else {
                    // LTR example: a chip at left 600 with width 200, in a scroll view at left 0,
                    // gives 600 - 100 - 0 = 500 pixels of scroll, which leaves half a chip width
                    // before it.
                    scrollDistance = finalSelectedCategoryView.getLeft() - finalSelectedCategoryView.getWidth() / 2 - hsvCategories.getLeft();
                }

                ObjectAnimator animator = ObjectAnimator
                        .ofInt(hsvCategories, "scrollX", scrollDistance);
                // The scroll is animated over 375 ms instead of jumping.
                animator.setDuration(375);
                animator.start();
            });
        } else {

            // No chosen chip, as in search mode or with no categories, hides both the row and its
            // separator.
            viewCategories.setVisibility(View.GONE);
            findViewById(R.id.viewCategoriesSeperator).setVisibility(View.GONE);
        }

        return selectedCategoryView;
    }

    /**
     * Inflates one category chip. Both text views get the name, and selectCategory and
     * unselectCategory switch which one is visible.
     */
    private View getDeviceCategoryView(DeviceCategory category) {
        // Inflate Layout
        View view = getLayoutInflater().inflate(R.layout.view_pl_category, null);

        TextView txtCategory = view.findViewById(R.id.txtCategory);
        TextView txtCategorySelected = view.findViewById(R.id.txtCategorySelected);
        View clCategory = view.findViewById(R.id.clCategory);

        //Set label
        txtCategory.setText(category.getName());
        txtCategorySelected.setText(category.getName());
        // The id stored here is read back as a String by clickListenerCategory.
        clCategory.setTag(category.getId());

        //Tap event
        clCategory.setOnClickListener(clickListenerCategory);

        return view;
    }

    /**
     * Shows one category's devices with its tags. The second parameter receives the category id
     * from the load response and becomes selectedCategory.
     */
    private void displayCategoryDevices(View selectedCategoryView, String fileId, ArrayList<Device> categoryDevices, ArrayList<DeviceTag> deviceTags) {
        selectedCategory = fileId;

        // unselect all other categories
        for (int i = 0; i < llCategories.getChildCount(); i++) {
            // Every chip is reset first, so only the one passed in ends up highlighted by
            // selectCategory below.
            unselectCategory(llCategories.getChildAt(i));
        }

        //Display Device Categories and Tags
        AdapterProductListing.TagUI tagUI = AdapterProductListing.TagUI.NONE;
        // The tag count chooses the header layout: none hides it, one to three tags use one row,
        // four or more use two rows. Example: 3 tags give ONE_ROW, 4 give TWO_ROWS.
        if (deviceTags.isEmpty()) {
            //Hide Fixed Header
            recyclerViewFixedHeader.setVisibility(View.GONE);
        } else if (deviceTags.size() > 3) {
            //Show Fixed Header Two Rows
            tagUI = AdapterProductListing.TagUI.TWO_ROWS;
            adjustTagsTwoRowHeader(deviceTags);
        } else {
            tagUI = AdapterProductListing.TagUI.ONE_ROW;
            adjustTagsOneRowHeader(deviceTags);
        }
        // A new category starts with no tag selected, which matches the header just rebuilt with
        // every tag unselected.
        selectedTag = null;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Same create-or-refill choice as in displayDevices, but the TagUI chosen above is passed
        // on.
        if (!(adapter instanceof AdapterProductListing)) {
            AdapterProductListing adapterProductListing = new AdapterProductListing(categoryDevices, tagUI, selectedSort, selectedFilter, offersOnly, productListingListener);
            recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
            recyclerView.setAdapter(adapterProductListing);
            adapterProductListing.applyFilterToNewCategory(tagUI, getString(R.string.pl_filter_brand_all));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
            ((AdapterProductListing) adapter).applyFilterToNewCategory(tagUI, categoryDevices, selectedSort, selectedFilter, offersOnly, getString(R.string.pl_filter_brand_all));
        }

        //Update Header Labels
        selectCategory(selectedCategoryView);
        displayHeaderContent();
        // Only the Adjust event is sent here; the Segment list event is sent only from
        // displayDevices.
        adjustEventProductListviewed(categoryDevices);
    }

    /**
     * Lays the tags out in columns of two slots, filling the top slots first and then the bottom
     * ones.
     */
    private void adjustTagsTwoRowHeader(ArrayList<DeviceTag> deviceTags) {
        recyclerViewFixedHeader.setVisibility(View.VISIBLE);
        llTags.removeAllViews();
        ArrayList<View> views = new ArrayList<>();

        View viewTags;

        // The top row holds ceil(n/2) tags. Example: 5 tags give 5/2 + 5%2 = 3 columns. Tags 0 to
        // 2 fill the top slots, tags 3 and 4 fill the bottom slots of columns 0 and 1, and the
        // bottom slot of column 2 stays INVISIBLE.
        int offset = (deviceTags.size()) / 2 + (deviceTags.size()) % 2;
        for (int i = 0; i < offset; i++) {
            DeviceTag tag = deviceTags.get(i);
            viewTags = getLayoutInflater().inflate(R.layout.view_pl_tag_duo, null);

            ((TextView) viewTags.findViewById(R.id.viewTag1).findViewById(R.id.txtTag)).setText(tag.getName());
            ((TextView) viewTags.findViewById(R.id.viewTag1).findViewById(R.id.txtTagSelected)).setText(tag.getName());

            // Each tag shows an image icon instead of the text icon, in both the normal and the
            // selected look.
            viewTags.findViewById(R.id.viewTag1).findViewById(R.id.txtTagIcon).setVisibility(View.INVISIBLE);
            viewTags.findViewById(R.id.viewTag1).findViewById(R.id.icTag).setVisibility(View.VISIBLE);
            Picasso.get().load(tag.getImage()).into((ImageView) viewTags.findViewById(R.id.viewTag1).findViewById(R.id.icTag));

            viewTags.findViewById(R.id.viewTag1).findViewById(R.id.txtTagIconSelected).setVisibility(View.INVISIBLE);
            viewTags.findViewById(R.id.viewTag1).findViewById(R.id.icTagSelected).setVisibility(View.VISIBLE);
            Picasso.get().load(tag.getImage()).into((ImageView) viewTags.findViewById(R.id.viewTag1).findViewById(R.id.icTagSelected));

            // The DeviceTag is stored on both clickable views, so onTagClicked can read it from
            // whichever one is shown.
            viewTags.findViewById(R.id.viewTag1).findViewById(R.id.clTag).setTag(tag);
            viewTags.findViewById(R.id.viewTag1).findViewById(R.id.clTagSelected).setTag(tag);
            viewTags.findViewById(R.id.viewTag1).findViewById(R.id.clTag).setOnClickListener(clickListenerTag);
            viewTags.findViewById(R.id.viewTag1).findViewById(R.id.clTagSelected).setOnClickListener(clickListenerTag);

            // INVISIBLE, unlike GONE, keeps the slot's space, so a column without a second tag
            // keeps the same height.
            viewTags.findViewById(R.id.viewTag2).setVisibility(View.INVISIBLE);

            llTags.addView(viewTags);
            views.add(viewTags);
        }

        int viewCounter = 0;
        // The second pass fills bottom slots column by column. There are n - offset of them, never
        // more than offset, so views.get stays within the top row.
        for (int i = offset; i < deviceTags.size(); i++) {
            DeviceTag tag = deviceTags.get(i);
            View currentView = views.get(viewCounter);

            currentView.findViewById(R.id.viewTag2).setVisibility(View.VISIBLE);
            ((TextView) currentView.findViewById(R.id.viewTag2).findViewById(R.id.txtTag)).setText(tag.getName());
            ((TextView) currentView.findViewById(R.id.viewTag2).findViewById(R.id.txtTagSelected)).setText(tag.getName());

            currentView.findViewById(R.id.viewTag2).findViewById(R.id.txtTagIcon).setVisibility(View.INVISIBLE);
            currentView.findViewById(R.id.viewTag2).findViewById(R.id.icTag).setVisibility(View.VISIBLE);
            Picasso.get().load(tag.getImage()).into((ImageView) currentView.findViewById(R.id.viewTag2).findViewById(R.id.icTag));

            currentView.findViewById(R.id.viewTag2).findViewById(R.id.txtTagIconSelected).setVisibility(View.INVISIBLE);
            currentView.findViewById(R.id.viewTag2).findViewById(R.id.icTagSelected).setVisibility(View.VISIBLE);
            Picasso.get().load(tag.getImage()).into((ImageView) currentView.findViewById(R.id.viewTag2).findViewById(R.id.icTagSelected));

            currentView.findViewById(R.id.viewTag2).findViewById(R.id.clTag).setTag(tag);
            currentView.findViewById(R.id.viewTag2).findViewById(R.id.clTagSelected).setTag(tag);
            currentView.findViewById(R.id.viewTag2).findViewById(R.id.clTag).setOnClickListener(clickListenerTag);
            currentView.findViewById(R.id.viewTag2).findViewById(R.id.clTagSelected).setOnClickListener(clickListenerTag);

            viewCounter++;
        }
    }

    private void adjustForFourTagsTwoRowHeader(ArrayList<DeviceTag> deviceTags) {
        recyclerViewFixedHeader.setVisibility(View.VISIBLE);
        llTags.removeAllViews();
        View viewTagsDuo1 = null, viewTagsDuo2 = null;

        int count = 0;
        for (DeviceTag tag : deviceTags) {
            if (count < 3) {
                viewTagsDuo1 = getLayoutInflater().inflate(R.layout.view_pl_tag_duo, null);
                if (viewTagsDuo2 == null) {
                    viewTagsDuo2 = viewTagsDuo1;
                }

                ((TextView) viewTagsDuo1.findViewById(R.id.viewTag1).findViewById(R.id.txtTag)).setText(tag.getName());
                ((TextView) viewTagsDuo1.findViewById(R.id.viewTag1).findViewById(R.id.txtTagSelected)).setText(tag.getName());

                viewTagsDuo1.findViewById(R.id.viewTag1).findViewById(R.id.txtTagIcon).setVisibility(View.INVISIBLE);
                viewTagsDuo1.findViewById(R.id.viewTag1).findViewById(R.id.icTag).setVisibility(View.VISIBLE);
                Picasso.get().load(tag.getImage()).into((ImageView) viewTagsDuo1.findViewById(R.id.viewTag1).findViewById(R.id.icTag));

                viewTagsDuo1.findViewById(R.id.viewTag1).findViewById(R.id.txtTagIconSelected).setVisibility(View.INVISIBLE);
                viewTagsDuo1.findViewById(R.id.viewTag1).findViewById(R.id.icTagSelected).setVisibility(View.VISIBLE);
                Picasso.get().load(tag.getImage()).into((ImageView) viewTagsDuo1.findViewById(R.id.viewTag1).findViewById(R.id.icTagSelected));

                viewTagsDuo1.findViewById(R.id.viewTag1).findViewById(R.id.clTag).setTag(tag);
                viewTagsDuo1.findViewById(R.id.viewTag1).findViewById(R.id.clTagSelected).setTag(tag);
                viewTagsDuo1.findViewById(R.id.viewTag1).findViewById(R.id.clTag).setOnClickListener(clickListenerTag);
                viewTagsDuo1.findViewById(R.id.viewTag1).findViewById(R.id.clTagSelected).setOnClickListener(clickListenerTag);

                viewTagsDuo1.findViewById(R.id.viewTag2).setVisibility(View.INVISIBLE);
                count++;
                llTags.addView(viewTagsDuo1);
            }
        }

        DeviceTag tag = deviceTags.get(3);

        viewTagsDuo2.findViewById(R.id.viewTag2).setVisibility(View.VISIBLE);
        ((TextView) viewTagsDuo2.findViewById(R.id.viewTag2).findViewById(R.id.txtTag)).setText(tag.getName());
        ((TextView) viewTagsDuo2.findViewById(R.id.viewTag2).findViewById(R.id.txtTagSelected)).setText(tag.getName());

        viewTagsDuo2.findViewById(R.id.viewTag2).findViewById(R.id.txtTagIcon).setVisibility(View.INVISIBLE);
        viewTagsDuo2.findViewById(R.id.viewTag2).findViewById(R.id.icTag).setVisibility(View.VISIBLE);
        Picasso.get().load(tag.getImage()).into((ImageView) viewTagsDuo1.findViewById(R.id.viewTag2).findViewById(R.id.icTag));

        viewTagsDuo2.findViewById(R.id.viewTag2).findViewById(R.id.txtTagIconSelected).setVisibility(View.INVISIBLE);
        viewTagsDuo2.findViewById(R.id.viewTag2).findViewById(R.id.icTagSelected).setVisibility(View.VISIBLE);
        Picasso.get().load(tag.getImage()).into((ImageView) viewTagsDuo1.findViewById(R.id.viewTag2).findViewById(R.id.icTagSelected));

        viewTagsDuo2.findViewById(R.id.viewTag2).findViewById(R.id.clTag).setTag(tag);
        viewTagsDuo2.findViewById(R.id.viewTag2).findViewById(R.id.clTagSelected).setTag(tag);
        viewTagsDuo2.findViewById(R.id.viewTag2).findViewById(R.id.clTag).setOnClickListener(clickListenerTag);
        viewTagsDuo2.findViewById(R.id.viewTag2).findViewById(R.id.clTagSelected).setOnClickListener(clickListenerTag);
    }

    /**
     * Gives each tag its own column with the bottom slot GONE, so up to three tags form a single
     * line.
     */
    private void adjustTagsOneRowHeader(ArrayList<DeviceTag> deviceTags) {
        recyclerViewFixedHeader.setVisibility(View.VISIBLE);
        llTags.removeAllViews();

        for (DeviceTag tag : deviceTags) {
            View viewTagsDuo1 = getLayoutInflater().inflate(R.layout.view_pl_tag_duo, null);

            viewTagsDuo1.findViewById(R.id.viewTag2).setVisibility(View.GONE);

            ((TextView) viewTagsDuo1.findViewById(R.id.viewTag1).findViewById(R.id.txtTag)).setText(tag.getName());
            ((TextView) viewTagsDuo1.findViewById(R.id.viewTag1).findViewById(R.id.txtTagSelected)).setText(tag.getName());

            viewTagsDuo1.findViewById(R.id.viewTag1).findViewById(R.id.txtTagIcon).setVisibility(View.INVISIBLE);
            viewTagsDuo1.findViewById(R.id.viewTag1).findViewById(R.id.icTag).setVisibility(View.VISIBLE);
            Picasso.get().load(tag.getImage()).into((ImageView) viewTagsDuo1.findViewById(R.id.viewTag1).findViewById(R.id.icTag));

            viewTagsDuo1.findViewById(R.id.viewTag1).findViewById(R.id.txtTagIconSelected).setVisibility(View.INVISIBLE);
            viewTagsDuo1.findViewById(R.id.viewTag1).findViewById(R.id.icTagSelected).setVisibility(View.VISIBLE);
            Picasso.get().load(tag.getImage()).into((ImageView) viewTagsDuo1.findViewById(R.id.viewTag1).findViewById(R.id.icTagSelected));

            viewTagsDuo1.findViewById(R.id.viewTag1).findViewById(R.id.clTag).setTag(tag);
            viewTagsDuo1.findViewById(R.id.viewTag1).findViewById(R.id.clTagSelected).setTag(tag);
            viewTagsDuo1.findViewById(R.id.viewTag1).findViewById(R.id.clTag).setOnClickListener(clickListenerTag);
            viewTagsDuo1.findViewById(R.id.viewTag1).findViewById(R.id.clTagSelected).setOnClickListener(clickListenerTag);

            llTags.addView(viewTagsDuo1);
        }
    }

    private void adjustSortFilterView() {
        // Any key other than default, compared ignoring case, shows the selected sort chip. This
        // way both "DEFAULT" from onResetFilters and a lower-case key count as the default.
        if (selectedSort.equalsIgnoreCase("default")) {
            clFilterSort.setVisibility(View.VISIBLE);
            clFilterSortSelected.setVisibility(View.INVISIBLE);
        } else {
            clFilterSort.setVisibility(View.INVISIBLE);
            clFilterSortSelected.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the Segment properties for a list event with one product entry per device. Currency
     * is fixed to BHD and plan_type is sent empty.
     */
    protected Properties getEcomSegmentDeviceList(String category, ArrayList<Device> devices) {
        //Build Properties
        Properties prop = new Properties();
        prop.putValue("session_id", this.sessionID);
        prop.putValue("currency", "BHD");
        prop.putValue("adid", VivaAppClass.adid);
        prop.putValue("plan_type", "");
        // user_id is only added for a logged-in profile, as its Base64 username.
        if (vivaProfile.isLoggedIn())
            prop.putValue("user_id", vivaProfile.getBase64Username());
        ArrayList<Properties.Product> products = new ArrayList<>();
        for (Device d : devices) {
            // A device without a minimum retail price is reported at 0.
            double price = d.getMinRetailPrice() == null ? 0 : d.getMinRetailPrice().doubleValue();
            Properties.Product product = getEcomSegmentDeviceProduct(category, 0, "", "", "", price, "", d);
            // Devices for which no product entry can be built are left out of the list.
            if (product != null)
                products.add(product);
            // Sets the position to 0 on the Device objects themselves, which the handler's lists
            // share.
            d.setPosition(0);
        }

        //Set Products and Return
        if (!products.isEmpty()) {
            // If putProducts throws, the error is traced and the properties are returned without
            // products. An empty device list also skips putProducts.
            try {
                prop.putProducts(products.toArray(new Properties.Product[]{}));
                return prop;
            } catch (Exception e) {
                DataAccess.getInstance().writeTrace(e);
            }
        }
        return prop;
    }

    @Override
    protected Properties getEcomSegmentDevice(String category, String headerTitle, String contract, double price, String paymentTerm, Device device) {
        // Adds the logged-in user_id to the base class's device properties, the same way the list
        // event does.
        Properties prop = super.getEcomSegmentDevice(category, headerTitle, contract, price, paymentTerm, device);
        if (vivaProfile.isLoggedIn())
            prop.putValue("user_id", vivaProfile.getBase64Username());
        return prop;
    }

    protected void ecomSegmentProductClicked(String category, Device device) {
        if (device == null)
            return;

        //Get Device Properties
        double price = device.getMinRetailPrice() == null ? 0 : device.getMinRetailPrice().doubleValue();
        Properties prop = getEcomSegmentDevice(category, "", "", price, "", device);

        //Track Segment Event
        try {
            if (Environment.LOGGING)
                DataAccess.getInstance().writeTrace("'Product Clicked'" + "\n" + prop.toJsonObject().toString());
            Analytics.with(this).track("'Product Clicked'", prop);
        } catch (Exception e) {
            DataAccess.getInstance().writeTrace(e);
        }
    }

    protected void ecomSegmentProductListViewed(String category, ArrayList<Device> devices) {
        // A null or empty list sends no event.
        if (devices == null || devices.isEmpty())
            return;

        //Get Properties
        Properties prop = getEcomSegmentDeviceList(category, devices);

        //Track Segment Event
        try {
            if (Environment.LOGGING)
                DataAccess.getInstance().writeTrace("Product List Viewed" + "\n" + prop.toJsonObject().toString());
            Analytics.with(this).track("Product List Viewed", prop);
        } catch (Exception e) {
            DataAccess.getInstance().writeTrace(e);
        }
    }

    private void adjustEventProductListviewed(ArrayList<Device> devices) {
        //Register Global Values
        setAdjustGlobalCallbackParameters(vivaProfile.getUsername());
        Adjust.addGlobalCallbackParameter("item_id", getProductListingIds(devices));
        Adjust.addGlobalCallbackParameter("item_category", getProductListingCategories(devices));
        setAdjustGlobalPartnerParameters(vivaProfile.getUsername(), vivaProfile.isLoggedIn() ? "loggedin" : "Guest");
        Adjust.addGlobalPartnerParameter("item_id", getProductListingIds(devices));
        Adjust.addGlobalPartnerParameter("item_category", getProductListingCategories(devices));

        //Adjust Event & Callbacks
        AdjustEvent adjustEvent = new AdjustEvent("8y34l0");
        // IDs, names and categories are sent as JSON array strings in device order.
        adjustEvent.addPartnerParameter("item_id", getProductListingIds(devices));
        adjustEvent.addPartnerParameter("item_name", getProductListingNames(devices));
        adjustEvent.addPartnerParameter("user_id", vivaProfile.getUsername());
        // The username is sent in clear as user_id and also hashed with Environment.sha256.
        adjustEvent.addPartnerParameter("user_number_hashed", Environment.sha256(vivaProfile.getUsername()));
        adjustEvent.addPartnerParameter("user_email_hashed", "");
        adjustEvent.addPartnerParameter("item_category", getProductListingCategories(devices));
        adjustEvent.addPartnerParameter("content_type", "devices");
        // quantity carries each device's stock, in the same order as the ids.
        adjustEvent.addPartnerParameter("quantity", getProductListingQuantities(devices));
        adjustEvent.addCallbackParameter("item_id", getProductListingIds(devices));
        adjustEvent.addCallbackParameter("item_name", getProductListingNames(devices));
        adjustEvent.addCallbackParameter("user_id", vivaProfile.getUsername());
        adjustEvent.addCallbackParameter("user_number_hashed", Environment.sha256(vivaProfile.getUsername()));
        adjustEvent.addCallbackParameter("user_email_hashed", "");
        adjustEvent.addCallbackParameter("item_category", getProductListingCategories(devices));
        adjustEvent.addCallbackParameter("content_type", "devices");
        adjustEvent.addCallbackParameter("quantity", getProductListingQuantities(devices));

        //Track Adjust Event
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * Serializes the product ids as a JSON array string in list order; an empty list gives "[]".
     * The three helpers below do the same for names, category names and stock values.
     */
    private String getProductListingIds(ArrayList<Device> devices) {
        JsonArray jsonArray = new JsonArray();
        for (Device device : devices) {
            jsonArray.add(device.getProductId());
        }
        return jsonArray.toString();
    }

    private String getProductListingNames(ArrayList<Device> devices) {
        JsonArray jsonArray = new JsonArray();
        for (Device device : devices) {
            jsonArray.add(device.getName());
        }
        return jsonArray.toString();
    }

    private String getProductListingCategories(ArrayList<Device> devices) {
        JsonArray jsonArray = new JsonArray();
        for (Device device : devices) {
            jsonArray.add(device.getMetaDataCategoryName());
        }
        return jsonArray.toString();
    }

    private String getProductListingQuantities(ArrayList<Device> devices) {
        JsonArray jsonArray = new JsonArray();
        for (Device device : devices) {
            jsonArray.add(device.getStock());
        }
        return jsonArray.toString();
    }

    /**
     * Idle state runs the header check with animation; every scroll step runs it without
     * animation, which only updates stacking and tag alpha.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                onScrollOverFixedHeader(recyclerView, true);
            }
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            onScrollOverFixedHeader(recyclerView, false);
        }
    };

    /**
     * Callbacks from AdapterProductListing for device taps, an empty result, and the reset action.
     */
    private final AdapterProductListing.ProductListingListener productListingListener = new AdapterProductListing.ProductListingListener() {
        @Override
        public void onDeviceClick(Device device) {
            deviceClicked(device);
        }

        @Override
        public void onNoDevices() {
            // Switches to a single-column manager before clearing the adapter's list, then
            // refreshes the header for the current filters.
            recyclerView.setLayoutManager(new LinearLayoutManager(ActivityProductListing.this));
            ((AdapterProductListing) recyclerView.getAdapter()).clearAdapterList();
            displayHeaderContent();
        }

        // Returns every filter to its default: all brands, no offers, no tag, "DEFAULT" sort. Then
        // the current category's devices are fetched again from the handler and refiltered.
        @Override
        public void onResetFilters() {
            //Update Filter
            selectedFilter = getString(R.string.pl_filter_brand_all);
            offersOnly = false;
            selectedTag = null;
            selectedSort = "DEFAULT";

            //UI Events
            adjustSortFilterView();
            // Every tag chip returns to its unselected look, matching selectedTag set to null
            // above.
            clearTagsSelection();
            clFilterOffers.setVisibility(View.VISIBLE);
            clFilterOffersSelected.setVisibility(View.INVISIBLE);
            clFilterBrand.setVisibility(View.VISIBLE);
            clFilterBrandSelected.setVisibility(View.INVISIBLE);

            // update selected brand label
            String filterName = String.format(getString(R.string.pl_filter_brand_value), getString(R.string.pl_filter_brand_all));
            TextView txtBrand = clFilterBrand.findViewById(R.id.txtBrand);
            txtBrand.setText(filterName);

            txtBrand = clFilterBrandSelected.findViewById(R.id.txtBrandSelected);
            txtBrand.setText(filterName);

            //Get all devices and sort and apply filter
            ArrayList<Device> devices = Ekyc3DataHandler.getInstance().getDevices(selectedCategory);
            // The grid is restored because onNoDevices may have left a LinearLayoutManager in
            // place.
            recyclerView.setLayoutManager(new GridLayoutManager(ActivityProductListing.this, 2));
            ((AdapterProductListing) recyclerView.getAdapter()).applyFilterToNewCategory(devices, selectedSort, selectedFilter, offersOnly, getString(R.string.pl_filter_brand_all));
            displayHeaderContent();
        }
    };

    /**
     * Sort, cart, tag, offers and brand chips use OnSingleClickListener; only category chips use a
     * plain listener.
     */
    private final OnSingleClickListener clickListenerSort = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onSortClicked();
        }
    };

    private final OnSingleClickListener clickListenerCart = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onCartClicked();
        }
    };

    private final OnSingleClickListener clickListenerTag = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onTagClicked(v);
        }
    };

    private final OnSingleClickListener clickListenerBrandFilter = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onBrandFilterClicked();
        }
    };

    private final View.OnClickListener clickListenerCategory = v -> {
        String cat = (String) v.getTag();
        // Tapping the chip that is already selected does nothing; the comparison ignores case.
        if (cat.equalsIgnoreCase(ActivityProductListing.this.selectedCategory))
            return;
        // The field is set before loading, so the callback's id check drops responses for any
        // earlier tap.
        ActivityProductListing.this.selectedCategory = cat;

        // unselect all other categories
        for (int i = 0; i < llCategories.getChildCount(); i++) {
            unselectCategory(llCategories.getChildAt(i));
        }

        View view = v;
        selectCategory(view);

        DeviceCategory deviceCategory = new DeviceCategory(cat, cat, "");

        // Placeholders are shown only when the handler reports no cached devices for this id.
        boolean devicesLoadedForCategory = Ekyc3DataHandler.getInstance().areDevicesCached(deviceCategory.getId());
        if (!devicesLoadedForCategory) {
            showSkeletons(true);
        }

        // No search text and no brand id, and unlike the first load it is not forced. The chips
        // are rebuilt in the callback.
        loadDevices(null, false, deviceCategory, null);
    };

    protected final View.OnClickListener clickListenerOffers = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            offersClicked();
        }
    };

    protected void offersClicked() {
        // Each tap flips the flag, and the two chip variants swap visibility to match.
        offersOnly = !offersOnly;
        clFilterOffers.setVisibility(offersOnly ? View.INVISIBLE : View.VISIBLE);
        clFilterOffersSelected.setVisibility(offersOnly ? View.VISIBLE : View.INVISIBLE);

        recyclerView.setLayoutManager(new GridLayoutManager(ActivityProductListing.this, 2));

        // While placeholders are in the list, the adapter is skipped; the adapter created when
        // devices arrive takes the stored offersOnly.
        if (recyclerView.getAdapter() instanceof AdapterProductListing) {
            ((AdapterProductListing) recyclerView.getAdapter()).applyOffersFilter(offersOnly, getString(R.string.pl_filter_brand_all));
            displayHeaderContent();
        }
    }

    protected void onSortClicked() {
        //Display Bottom Sheet
        new SheetSort(this).display(selectedSort, new SheetSort.ISheetSort() {
            @Override
            public void onApplySort(String key) {
                selectedSort = key;

                // While the placeholders are still shown, the adapter built for the devices takes
                // the stored sort.
                if (recyclerView.getAdapter() instanceof AdapterProductListing)
                    ((AdapterProductListing) recyclerView.getAdapter()).applySort(key, getString(R.string.pl_filter_brand_all));
                // The chip and header are updated even when no adapter is there yet.
                adjustSortFilterView();
                displayHeaderContent();
            }

            @Override
            public void onDismissed() {
            }
        });
    }

    protected void onTagClicked(View view) {
        DeviceTag tag = (DeviceTag) view.getTag();
        // A tap on the tag that is already selected counts as a repeat.
        boolean isTagAlreadySelected = ActivityProductListing.this.selectedTag != null && ActivityProductListing.this.selectedTag.getId() == tag.getId();

        // All tags return to the unselected look first. Unless this was a repeat tap, the tapped
        // view's parent, which holds both clTag and clTagSelected, then switches to the selected
        // look.
        clearTagsSelection();

        //Update Tag Selection UI
        if (!isTagAlreadySelected) {
            ((View) view.getParent()).findViewById(R.id.clTagSelected).setVisibility(View.VISIBLE);
            ((View) view.getParent()).findViewById(R.id.clTag).setVisibility(View.INVISIBLE);
        }

        // A repeat tap clears the selection, so the next call gets -1 instead of a tag id.
        ActivityProductListing.this.selectedTag = !isTagAlreadySelected ? tag : null;

        // The tag filter goes through applyBrandFilter together with the current brand, so the tag
        // and brand filters combine.
        recyclerView.setLayoutManager(new GridLayoutManager(ActivityProductListing.this, 2));
        ((AdapterProductListing) recyclerView.getAdapter()).applyBrandFilter(ActivityProductListing.this.selectedTag == null ? -1 : ActivityProductListing.this.selectedTag.getId(), selectedFilter, getString(R.string.pl_filter_brand_all));
        displayHeaderContent();
    }

    protected void onCartClicked() {
        Intent intent = new Intent(this, ActivityEoaCart.class);
        intent.putExtra("CAN_GO_BACK", true);
        // The cart opens with a new, empty DeviceOrder, not the listing's deviceOrder, and with
        // CAN_GO_BACK set.
        openEkyc3ActivityStep(intent, new DeviceOrder(), 2127);
    }

    protected void onBrandFilterClicked() {
        //Get Available Brands
        SheetBrandFilter sheetBrandFilter = new SheetBrandFilter(this);
        // Only the keys of the handler's brand map for the current category are offered, and the
        // Integer values are not read. HashMap iteration gives no fixed order to the list.
        HashMap<String, Integer> brands = Ekyc3DataHandler.getInstance().getCategoryDevicesFilters(selectedCategory);
        ArrayList<String> brandList = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : brands.entrySet()) {
            brandList.add(entry.getKey());
        }

        //Display Bottom Sheet
        sheetBrandFilter.display(selectedFilter, brandList, new SheetBrandFilter.ISheetBrandFilter() {
            // The sheet returns a brand name or the all-brands string. Choosing all brands shows
            // the plain brand chip again and anything else shows the selected one. Both labels get
            // the same text.
            @Override
            public void onApplyFilter(String brandName) {
                //Set Brand
                selectedFilter = brandName;

                //Update UI
                clFilterBrand.setVisibility(selectedFilter.equalsIgnoreCase(getString(R.string.pl_filter_brand_all)) ? View.VISIBLE : View.INVISIBLE);
                clFilterBrandSelected.setVisibility(selectedFilter.equalsIgnoreCase(getString(R.string.pl_filter_brand_all)) ? View.INVISIBLE : View.VISIBLE);
                String filterName = String.format(getString(R.string.pl_filter_brand_value), selectedFilter);
                TextView txtBrand = clFilterBrand.findViewById(R.id.txtBrand);
                txtBrand.setText(filterName);

                txtBrand = clFilterBrandSelected.findViewById(R.id.txtBrandSelected);
                txtBrand.setText(filterName);

                recyclerView.setLayoutManager(new GridLayoutManager(ActivityProductListing.this, 2));
                // Skipped while placeholders fill the list; the stored selectedFilter and
                // selectedTag reach the adapter built when devices arrive.
                if (recyclerView.getAdapter() instanceof AdapterProductListing)
                    ((AdapterProductListing) recyclerView.getAdapter()).applyBrandFilter(selectedTag == null ? -1 : selectedTag.getId(), selectedFilter, getString(R.string.pl_filter_brand_all));
                displayHeaderContent();
            }

            @Override
            public void onDismissed() {

            }
        });
    }

    protected void deviceClicked(Device device) {
        // The Segment event is sent first. The device is then stored in the inherited deviceOrder,
        // which is passed to the configuration step.
        ecomSegmentProductClicked(selectedCategory, device);
        deviceOrder.setSelectedDevice(device);
        openEkyc3ActivityStep(ActivityEoaDeviceConfig.class, deviceOrder, 2128);
    }

    /**
     * Highlights one chip: the selected text and the selection indicator are shown, and the plain
     * text is hidden.
     */
    private void selectCategory(View selectedCategoryView) {
        TextView txtCategory = selectedCategoryView.findViewById(R.id.txtCategory);
        TextView txtCategorySelected = selectedCategoryView.findViewById(R.id.txtCategorySelected);
        View viewCategorySelection = selectedCategoryView.findViewById(R.id.viewCategorySelection);

        txtCategory.setVisibility(View.INVISIBLE);
        txtCategorySelected.setVisibility(View.VISIBLE);
        viewCategorySelection.setVisibility(View.VISIBLE);
    }

    /**
     * Reverse of selectCategory. INVISIBLE keeps each chip's width the same in both states.
     */
    private void unselectCategory(View selectedCategoryView) {
        TextView txtCategory = selectedCategoryView.findViewById(R.id.txtCategory);
        TextView txtCategorySelected = selectedCategoryView.findViewById(R.id.txtCategorySelected);
        View viewCategorySelection = selectedCategoryView.findViewById(R.id.viewCategorySelection);

        txtCategory.setVisibility(View.VISIBLE);
        txtCategorySelected.setVisibility(View.INVISIBLE);
        viewCategorySelection.setVisibility(View.INVISIBLE);
    }

    private void clearTagsSelection() {
        // Each child of llTags is a view_pl_tag_duo with both slots, even where the second slot is
        // hidden or GONE, so both slots are reset.
        for (int i = 0; i < llTags.getChildCount(); i++) {
            View view = llTags.getChildAt(i);
            view.findViewById(R.id.viewTag1).findViewById(R.id.clTag).setVisibility(View.VISIBLE);
            view.findViewById(R.id.viewTag1).findViewById(R.id.clTagSelected).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.viewTag2).findViewById(R.id.clTag).setVisibility(View.VISIBLE);
            view.findViewById(R.id.viewTag2).findViewById(R.id.clTagSelected).setVisibility(View.INVISIBLE);
        }
    }

    private void onScrollOverFixedHeader(RecyclerView recyclerView, boolean animate) {
        // The cast works for both managers used on this list, since GridLayoutManager extends
        // LinearLayoutManager.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager != null) {
            layoutManager.findViewByPosition(1);
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

            // The list can count as at its top only when position 0 is on screen.
            if (firstVisibleItemPosition <= 0 && lastVisibleItemPosition >= 0) {
                View firstItemView = layoutManager.findViewByPosition(0);

                if (firstItemView != null) {
                    int top = firstItemView.getTop();
                    int bottom = firstItemView.getBottom();
                    int recyclerTop = recyclerView.getTop();
                    int recyclerBottom = recyclerView.getBottom();

                    // The first item is fully visible
                    if (top >= recyclerTop && bottom <= recyclerBottom) {
                        // At the top, the fixed tag header draws above the list and its tags are
                        // fully opaque. Once the first item is even partly out of bounds, the list
                        // draws above the header and the tags fade to half alpha.
                        recyclerView.setZ(1);
                        recyclerViewFixedHeader.setZ(2);
                        recyclerViewTags.setAlpha(1f);
                        if (animate)
                            animateViewOnScroll(true);
                    } else {
                        recyclerView.setZ(2);
                        recyclerViewFixedHeader.setZ(1);
                        recyclerViewTags.setAlpha(0.5f);
                        if (animate)
                            animateViewOnScroll(false);
                    }
                } else {
                    // If position 0 is reported visible but has no view yet, it is treated as
                    // scrolled away.
                    recyclerView.setZ(2);
                    recyclerViewFixedHeader.setZ(1);
                    recyclerViewTags.setAlpha(0.5f);
                    if (animate)
                        animateViewOnScroll(false);
                }

            } else {
                // When the first visible item is past position 0, the list is scrolled away from
                // the top.
                recyclerView.setZ(2);
                recyclerViewFixedHeader.setZ(1);
                recyclerViewTags.setAlpha(0.5f);
                if (animate)
                    animateViewOnScroll(false);
            }
        }
    }

    @Override
    protected int getCurrentStep() {
        return 1;
    }
}
