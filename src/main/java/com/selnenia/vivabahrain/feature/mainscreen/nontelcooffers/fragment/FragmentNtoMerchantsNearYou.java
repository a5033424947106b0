/*
 * Shows the near-by merchants screen on top of the general merchants fragment, with the location
 * banner, headers and rewards strip hidden. Loading runs on a background thread. It either
 * refetches offers or reuses the stored data, then takes the near-by copy from NTODataController
 * and moves a Ramadan category to the front when any merchant is Ramadan. It then posts to the
 * handler, where showMerchants fills search mode, the categories and the merchant list.
 */
package com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.fragment;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.data.NTODataController;
import com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.model.Category;
import com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.ui.ActivityMsNTONearYou;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FragmentNtoMerchantsNearYou extends FragmentNtoMerchants {
    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);

        viewLocationBased.setVisibility(View.GONE);
        v.findViewById(R.id.txtHeader).setVisibility(View.GONE);
        v.findViewById(R.id.txtHeaderHidden).setVisibility(View.GONE);
        llRewardsPlus.setVisibility(View.GONE);

        llCategories.removeAllViews();

        // The first load reuses the stored result without a fetch.
        loadMerchants(false);
    }

    @Override
    protected void loadRewards(boolean refresh) {
        // Only a refresh reloads; a call without refresh does nothing here.
        if (refresh) {
            displaySkeletons();
            loadMerchants(refresh);
        }
    }

    /**
     * First tells the host activity whether this load refreshed, so its back handling can return
     * REFRESH; a load without refresh clears that mark.
     */
    @Override
    protected void loadMerchants(boolean refresh) {
        ((ActivityMsNTONearYou) getActivity()).setUpdated(refresh);
        new Thread(() -> {
            // Without refresh, a plain success result lets the stored data go through the same
            // path as fetched data.
            DataResult result = refresh ? DataAccess.getInstance().getNonTelcoOffers(true) : new DataResult(DataResult.DATACODE.SUCCESS);

            if (result.succeeded())
                result.setData(NTODataController.getInstance().getNearByMerchantsResult());

            boolean moveToTop = false;
            if (result.succeeded() && result.hasValidData(ParseProvider.MerchantsResult.class)) {
                boolean detectRamadan = false;
                Category categoryRamadan = null;
                // Takes the first Ramadan category, if there is one.
                for (Category category : ((ParseProvider.MerchantsResult) result.getData()).categories) {
                    if (category.isRamadan()) {
                        detectRamadan = true;
                        categoryRamadan = category;
                        break;
                    }
                }
                if (detectRamadan) {
                    for (Merchant merchant : ((ParseProvider.MerchantsResult) result.getData()).merchants)
                        if (merchant.isRamadan()) {
                            moveToTop = true;
                            break;
                        }
                } else
                    moveToTop = detectRamadan;

                // Example: [Food, Ramadan, Travel] with a Ramadan merchant becomes [Ramadan, Food,
                // Travel]; with no Ramadan merchant it becomes [Food, Travel], and the Ramadan
                // category is dropped.
                if (categoryRamadan != null) {
                    ((ParseProvider.MerchantsResult) result.getData()).categories.remove(categoryRamadan);
                    if (moveToTop)
                        ((ParseProvider.MerchantsResult) result.getData()).categories.add(0, categoryRamadan);

                }
            }

            // These are effectively final copies, so the posted lambda can capture them.
            DataResult dataResult = result;
            boolean moveToTopIsRamadan = moveToTop;
            handler.post(() -> {
                // Stops if the view has gone by the time the post runs, or if preProcessResult
                // returns true.
                if (isLayoutInflaterInvalid() || preProcessResult(dataResult))
                    return;

                if (hasError(dataResult, refresh))
                    return;

                if (refresh) {
                    // Only a refresh showed skeletons, so only a refresh hides them.
                    hideSkeletons();
                    v.findViewById(R.id.txtMerchantsTitle).setVisibility(View.GONE);
                }

                showMerchants(moveToTopIsRamadan, dataResult);
            });
        }).start();
    }

    /**
     * The empty body means this screen does no location-based loading; merchants come from the
     * stored near-by result.
     */
    @Override
    protected void loadNearbyMerchants(boolean separateCalls, Location location) {
    }

    @Override
    protected void displaySearchMode() {
        super.displaySearchMode();
        // Keeps the hidden header off after the parent shows search mode.
        v.findViewById(R.id.txtHeaderHidden).setVisibility(View.GONE);
    }

    @Override
    protected void hideSearchMode() {
        viewSearchResults.setVisibility(View.GONE);
        // Search results are hidden at once, and the list is restored after 300 ms; the check
        // skips the restore if the view has gone in the meantime.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (isLayoutInflaterInvalid())
                return;

            viewList.setVisibility(View.VISIBLE);
            ivSearcIcon.setVisibility(View.VISIBLE);
            viewSearchCancel.setVisibility(View.GONE);
            viewSearchClick.setVisibility(View.VISIBLE);
            Environment.hideSoftKeyboard(getActivity(), edtSearch);
            edtSearch.setText("");
        }, 300);
    }

    @Override
    protected void showMerchants(boolean isRamadanFirst, DataResult result) {
        // This is the fresh copy from NTODataController, so adding the All category below leaves
        // the stored lists unchanged.
        merchantsResult = (ParseProvider.MerchantsResult) result.getData();
        exclusiveRewardsRechargeAmounts = merchantsResult.recommendedRechargeAmounts;
        exclusiveRewardsRechargeAmountsImage = merchantsResult.rechargeNtoBanner;
        isVoice = merchantsResult.isVoice();

        // All goes straight after a leading Ramadan category and first otherwise; e.g. [Ramadan,
        // Food] becomes [Ramadan, All, Food], and [Food] becomes [All, Food].
        if (isRamadanFirst)
            ((ParseProvider.MerchantsResult) result.getData()).categories.add(1, Category.getCategory(getString(R.string.generic_all)));
        else
            ((ParseProvider.MerchantsResult) result.getData()).categories.add(0, Category.getCategory(getString(R.string.generic_all)));

        ImageView ivBackground = v.findViewById(R.id.ivToolbarBg);
        ivBackground.setVisibility(View.GONE);
        String navBarBanner = ((ParseProvider.MerchantsResult) result.getData()).navBarBanner;
        if (navBarBanner != null && !navBarBanner.isEmpty()) {
            // Clears the previous image before Picasso loads the new banner; with no banner the
            // background stays hidden.
            ivBackground.setImageBitmap(null);
            ivBackground.setVisibility(View.VISIBLE);
            Picasso.get().load(navBarBanner).into(ivBackground);
        }

        populateSearchMode(merchantsResult.featuredMerchants, merchantsResult.searchKeywords, merchantsResult.redeemedMerchants);

        allMerchants.clear();
        allMerchants.addAll(merchantsResult.merchants);

        // With no merchants, the empty state shows and the list, grid, filters, categories and
        // search are hidden.
        if (!allMerchants.isEmpty()) {
            displayMerchants(allMerchants, merchantsResult.banners, merchantsResult.categories, isRamadanFirst);
            onMerchantsDisplayed(allMerchants);
            drawFilters(new ArrayList<>());
        } else {
            v.findViewById(R.id.ivDealsEmpty).setVisibility(View.VISIBLE);
            v.findViewById(R.id.txtDealsEmpty).setVisibility(View.VISIBLE);
            rvRewards.setVisibility(View.GONE);
            viewGrid.setVisibility(View.GONE);
            viewList.setVisibility(View.GONE);
            viewFilters.setVisibility(View.GONE);
            llCategories.removeAllViews();
            v.findViewById(R.id.viewCategories).setVisibility(View.GONE);
            v.findViewById(R.id.viewSearch).setVisibility(View.GONE);
        }

        txtHeader.setVisibility(View.GONE);
    }
}
