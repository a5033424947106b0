/*
 * Reuses the guest merchant screen for the near-you list: headers, the location view, categories
 * and the rewards-plus row are removed, and loading is replaced by a background thread that reads
 * nearby merchants from NTODataController. A forced load first refreshes offers through
 * DataAccess, while an unforced one uses whatever the controller currently returns. The worker
 * reorders categories so a Ramadan category leads only when a Ramadan merchant exists, then posts
 * back, where pre-processing and hasError run before showMerchants fills the views. Each load
 * reports its force flag to ActivityGuestNTONearYou through setUpdated.
 */
package com.selnenia.vivabahrain.feature.guest.fragment;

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
import com.selnenia.vivabahrain.feature.guest.ActivityGuestNTONearYou;
import com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.data.NTODataController;
import com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.model.Category;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FragmentGuestNtoMerchantsNearYou extends FragmentGuestNtoMerchants
{
    // ----- FragmentBase Overrides --------------------------------------------------------------

    @Override
    protected void onInitialize(Bundle savedInstanceState)
    {
        // The first load is unforced, so it shows the controller's current nearby result without
        // calling getNonTelcoOffers and without skeletons.
        super.onInitialize(savedInstanceState);

        viewLocationBased.setVisibility(View.GONE);
        v.findViewById(R.id.txtHeader).setVisibility(View.GONE);
        v.findViewById(R.id.txtHeaderHidden).setVisibility(View.GONE);

        llRewardsPlus.setVisibility(View.GONE);

        llCategories.removeAllViews();

        loadMerchants(false);
    }

    /**
     * Left empty, so location-based nearby loading does nothing here; data comes only from
     * loadMerchants.
     */
    @Override
    protected void loadNearbyMerchants(final boolean separateCalls, Location location) { }

    @Override
    protected void loadRewards(boolean forceLoad)
    {
        // Only a forced request shows skeletons and reloads; an unforced one is ignored.
        if (forceLoad)
        {
            displaySkeletons();

            loadMerchants(forceLoad);
        }
    }

    @Override
    protected void loadMerchants(boolean forceLoad)
    {
        ((ActivityGuestNTONearYou)getActivity()).setUpdated(forceLoad);

        // All data work runs on a new thread; views are touched only inside the callback posted
        // through handler below.
        new Thread(() -> {

            // An unforced load builds a bare SUCCESS result, so the same path below attaches the
            // controller's nearby data.
            DataResult resultData = forceLoad ? DataAccess.getInstance().getNonTelcoOffers(false) : new DataResult(DataResult.DATACODE.SUCCESS);

            if (resultData.succeeded())
                resultData.setData(NTODataController.getInstance().getNearByMerchantsResult());

            boolean hasRamadan = false;

            // Example: categories [Food, Ramadan, Cafes] with at least one Ramadan merchant become
            // [Ramadan, Food, Cafes]; with none they become [Food, Cafes]. Only the first Ramadan
            // category found is moved.
            if (resultData.succeeded() && resultData.hasValidData(ParseProvider.MerchantsResult.class))
            {
                Category ramadanCategory = null;
                for (Category c : ((ParseProvider.MerchantsResult)resultData.getData()).categories)
                {
                    if (c.isRamadan())
                    {
                        hasRamadan = true;
                        ramadanCategory = c;
                        break;
                    }
                }

                if (hasRamadan)
                {
                    // the Ramadan category only counts when at least one merchant is a Ramadan one
                    hasRamadan = false;
                    for (Merchant m : ((ParseProvider.MerchantsResult)resultData.getData()).merchants)
                    {
                        if (m.isRamadan())
                        {
                            hasRamadan = true;
                            break;
                        }
                    }
                }

                if (ramadanCategory != null)
                {
                    //move the Ramadan category to the front, or drop it when it has no merchants:
                    ((ParseProvider.MerchantsResult)resultData.getData()).categories.remove(ramadanCategory);

                    if (hasRamadan)
                        ((ParseProvider.MerchantsResult)resultData.getData()).categories.add(0, ramadanCategory);
                }
            }

            final DataResult ramadanResultData = resultData;
            // hasRamadan is reassigned above, so the lambda needs a final copy to capture.
            final boolean displayRamadan = hasRamadan;

            handler.post(() -> {
                // Checks run in order: layout guard, base pre-processing that can consume the
                // result, then hasError, which sets errorLoading and shows a dialog only for
                // forced loads.
                if (isLayoutInflaterInvalid()) return;
                if (preProcessResult(ramadanResultData)) return;
                if (hasError(ramadanResultData, forceLoad)) return;

                if (forceLoad)
                {
                    // Forced loads hide the skeletons that loadRewards shows before calling in.
                    hideSkeletons();

                    v.findViewById(R.id.txtMerchantsTitle).setVisibility(View.GONE);
                }

                showMerchants(displayRamadan, ramadanResultData);
            });
        }).start();
    }

    @Override
    protected void displaySearchMode()
    {
        super.displaySearchMode();

        // GONE rather than the parent's INVISIBLE, so the hidden header takes no space here.
        v.findViewById(R.id.txtHeaderHidden).setVisibility(View.GONE);
    }

    @Override
    protected void hideSearchMode()
    {
        viewSearchResults.setVisibility(View.GONE);

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (isLayoutInflaterInvalid()) return;

            viewList.setVisibility(View.VISIBLE);
            ivSearcIcon.setVisibility(View.VISIBLE);
            viewSearchCancel.setVisibility(View.GONE);
            viewSearchClick.setVisibility(View.VISIBLE);

            Environment.hideSoftKeyboard(getActivity(), edtSearch);

            edtSearch.setText("");
        }, 300);
    }

    @Override
    protected void showMerchants(boolean hasRamadan, DataResult data)
    {
        // Filled into inherited fields read elsewhere, such as merchantsResult, which
        // onMerchantsDisplayed uses for the expiry flag.
        merchantsResult = (ParseProvider.MerchantsResult) data.getData();

        exclusiveRewardsRechargeAmounts = merchantsResult.recommendedRechargeAmounts;
        exclusiveRewardsRechargeAmountsImage = merchantsResult.rechargeNtoBanner;

        isVoice = merchantsResult.isVoice();

        // When hasRamadan is true the Ramadan category is already at index 0, so "All" goes right
        // after it; example: [Ramadan, Food] becomes [Ramadan, All, Food], and [Food] becomes
        // [All, Food].
        if (hasRamadan)
            ((ParseProvider.MerchantsResult) data.getData()).categories.add(1, Category.getCategory(getString(R.string.generic_all)));
        else
            ((ParseProvider.MerchantsResult) data.getData()).categories.add(0, Category.getCategory(getString(R.string.generic_all)));

        ImageView toolbar_bg = v.findViewById(R.id.ivToolbarBg);
        toolbar_bg.setVisibility(View.GONE);

        String urlToolBar = ((ParseProvider.MerchantsResult)data.getData()).navBarBanner;

        // The toolbar image is hidden above, so a result without navBarBanner leaves it hidden.
        if (urlToolBar != null && !urlToolBar.isEmpty())
        {
            toolbar_bg.setImageBitmap(null);
            toolbar_bg.setVisibility(View.VISIBLE);
            Picasso.get().load(urlToolBar).into(toolbar_bg);
        }

        populateSearchMode(merchantsResult.featuredMerchants,merchantsResult.searchKeywords, merchantsResult.redeemedMerchants);

        allMerchants.clear();
        allMerchants.addAll(merchantsResult.merchants);

        // With merchants, the lists, banners and categories are drawn, onMerchantsDisplayed
        // applies guest expiry and trial handling, and drawFilters gets an empty list. With none,
        // every list, category and search view is hidden and the empty-state image and text are
        // shown.
        if (!(allMerchants.isEmpty()))
        {
            displayMerchants(allMerchants, merchantsResult.banners, merchantsResult.categories, hasRamadan);
            onMerchantsDisplayed(allMerchants);

            drawFilters(new ArrayList<>());
        }
        else
        {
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
