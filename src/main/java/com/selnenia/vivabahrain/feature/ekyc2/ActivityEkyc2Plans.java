/*
 * Shows the plan-selection step of a SIM order and carries the chosen plan on to the next step.
 * After onPostCreate checks the incoming SimOrder and merges values into it, initialize picks one
 * of six display paths from the line type and SIM type: postpaid voice (catalogue or
 * number-first), postpaid HBB, other postpaid data, prepaid voice and prepaid data. The postpaid
 * paths narrow plans to one category and a contract-duration filter, and the filter is stored per
 * category under selectedCategory. Every path ends in displayPlans, which fills the pager and
 * sends Segment and Adjust listing events. A tap on a plan goes through getPlanDetailsClicked,
 * which reserves a number, shows advance options or opens the numbers step.
 */
package com.selnenia.vivabahrain.feature.ekyc2;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.VivaAppClass;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.ekyc2.adapter.AdapterEkyc2Plans;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.element.BottomSheetDialogDataPlanSelection;
import com.selnenia.vivabahrain.feature.ekyc2.element.BottomSheetDialogOtherNumbers;
import com.selnenia.vivabahrain.feature.ekyc2.element.BottomSheetDialogPlanDetails;
import com.selnenia.vivabahrain.feature.ekyc2.element.BottomSheetDialogPlanFilter;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Data;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Plan;
import com.selnenia.vivabahrain.feature.ekyc2.model.NumberPostpaidVoicePlans;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPostpaidPlan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPrepaidPlan;
import com.selnenia.vivabahrain.feature.eshoponapp.element.SheetPrepaidPlanAdvance;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.ActivityESimIaGuestDelivery;
import com.selnenia.vivabahrain.feature.home5gbb.ActivityEoaGuestHbbRouters;
import com.selnenia.vivabahrain.feature.mbb4g.ActivityEoaGuestMbbFreeRouters;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.selnenia.vivabahrain.lib.ViewPagerWrapContent;
import com.google.gson.JsonArray;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ActivityEkyc2Plans extends Ekyc2ActivityBase
{
    /**
     * Plan id from the FEATURED_PLAN_ID extra, or null when the extra is absent; both HBB fetches
     * in fetchEkyc2Data send it, and getFeaturedPlanId exposes it.
     */
    protected String featuredPlanId = null;

    /**
     * Card for the number already chosen in the number-first voice flow: GONE at start, INVISIBLE
     * when no category id is known, VISIBLE once filled.
     */
    protected View viewSelectedNumber;
    /**
     * Row of contract-duration chips; fillContractsFilters rebuilds it and onFilterPlansByContract
     * toggles it.
     */
    protected LinearLayout llContractFilters;

    /**
     * Number details for the number-first flow. initialize first reads them from intent extras and
     * the change-number sheet replaces them; getPlanDetailsClicked copies them into simOrder
     * before reserving.
     */
    protected String preSelectedNumber = null;
    protected String preSelectedNumberCategoryId = null;
    protected String preSelectedNumberCategoryName = null;
    protected String preSelectedNumberDuration = null;
    /**
     * Plans, contract durations and categories loaded for the chosen number. This is null until
     * loadNumberPostpaidVoicePlansSelection gets its response, and it is read instead of the
     * catalogue maps whenever isNumberFirstFlowPath is true.
     */
    protected NumberPostpaidVoicePlans numberPosptaidVoicePlans = null;
    /**
     * Postpaid category on screen, used as the key for the per-category selected filter. It is
     * null before any category is chosen and for HBB, which never picks one, and it is reset to
     * null on a number change so the next category click is not skipped as a repeat.
     */
    protected String selectedCategory = null;

    protected int getContentView()
    {
        return R.layout.activity_ekyc2_plans;
    }

    protected int getEkyc2ToolbarTitle()
    {
        return R.string.ekyc2_plans;
    }

    /**
     * Toolbar progress step: 4 for logged-in users, 0 while the SIM type is unknown, 2 in the
     * number-first flow and 1 otherwise; the checks run in that order, so login comes first.
     */
    protected int getCurrentStep()
    {
        if (vivaProfile.isLoggedIn())
            return 4;

        if (simOrder == null || simOrder.getSimType() == null)
            return 0;

        if (isNumberFirstFlowPath())
            return 2;

        return 1;
    }

    @Override
    protected DataResult fetchEkyc2Data()
    {
        // Only postpaid HBB orders use a dedicated fetch, split by login state; every other
        // combination falls back to the base implementation.
        if (simOrder != null && simOrder.getLineType().equals(SimOrder.LineType.POSTPAID) && simOrder.getSimType().equals(SimOrder.SimType.HBB))
        {
            if (vivaProfile.isLoggedIn())
            {
                return DataAccess.getInstance().getEoa5gHomeBBPlansNative(featuredPlanId, true);
            }
            else
            {
                // Guests need the session id from the SESSIONID extra; it is kept in sessionID,
                // which the number lookup and reservation calls further down also send.
                sessionID = getIntent().getStringExtra("SESSIONID");
                return DataAccess.getInstance().getEoa5gHomeBBPlansNative(sessionID, featuredPlanId);
            }
        }

        return super.fetchEkyc2Data();
    }

    protected String getFeaturedPlanId()
    {
        return featuredPlanId;
    }

    @Override
    protected void onPostCreate()
    {
        // With no order there is nothing to show, so the user gets a non-recoverable error and the
        // order is halted instead of initializing.
        if (simOrder == null)
        {
            displayErrorDialog(R.string.ekyc2_err_nonrecoverable, () -> ActivityEkyc2Plans.this.haltOrder());
            return;
        }

        // An order passed in the intent overrides only the line type, user origin and SIM type;
        // all other fields of the current simOrder are kept.
        if (getIntent() != null && getIntent().hasExtra("SimOrder"))
        {
            SimOrder mergeOrder = getIntent().getParcelableExtra("SimOrder");

            if (mergeOrder != null)
            {
                simOrder.setLineType(mergeOrder.getLineType());
                simOrder.setUserOrigin(mergeOrder.getUserOrigin());
                simOrder.setSimType(mergeOrder.getSimType());
            }
        }

        // initialize branches on both line type and SIM type, so a missing value or the NA line
        // type is treated as fatal before any view is touched.
        if (simOrder.getLineType() == null || simOrder.getSimType() == null || simOrder.getLineType().equals(SimOrder.LineType.NA))
        {
            displayErrorDialog(R.string.ekyc2_err_nonrecoverable, () -> ActivityEkyc2Plans.this.haltOrder());
            return;
        }

        initialize();
    }

    protected void onPreInitialize()
    {
        // The base pre-initialisation runs first, then the featured plan id is read; a null intent
        // leaves the field null.
        super.onPreInitialize();

        if (getIntent() != null)
            featuredPlanId = getIntent().getStringExtra("FEATURED_PLAN_ID");
    }

    protected void initialize()
    {
        // View lookups and listeners come first because every display path below writes into these
        // views.
        viewSelectedNumber = findViewById(R.id.viewSelectedNumber);
        viewSelectedNumber.findViewById(R.id.llPlanNumberChange).setOnClickListener(clickListenerChangeNumber);

        llContractFilters = findViewById(R.id.viewContractFilters).findViewById(R.id.llContractFilters);

        // The card starts hidden; only the number-first voice path shows it again.
        hidePreselectedNumber();

        // Each extra is null when absent; showPreselectedNumber treats a null category id as
        // nothing to show.
        preSelectedNumber = getIntent() != null ? getIntent().getStringExtra("PRESELECTED_NUMBER") : null;
        preSelectedNumberCategoryId = getIntent() != null ? getIntent().getStringExtra("PRESELECTED_NUMBER_CATEGORY_ID") : null;
        preSelectedNumberCategoryName = getIntent() != null ? getIntent().getStringExtra("PRESELECTED_NUMBER_CATEGORY_NAME") : null;
        preSelectedNumberDuration = getIntent() != null ? getIntent().getStringExtra("PRESELECTED_NUMBER_DURATION") : null;

        // The filter icon gets its listener on every line type; it opens the contract-duration
        // sheet through postpaidPlansFilterClicked.
        findViewById(R.id.ivPlansFilter).setOnClickListener(clickListenerPostpaidPlansFilter);

        if (simOrder.getLineType().equals(SimOrder.LineType.POSTPAID))
        {
            if (simOrder.getSimType().equals(SimOrder.SimType.VOICE))
            {
                // In the number-first flow the number is shown at once and plans are requested for
                // it; the pager stays empty until the response arrives.
                if (isNumberFirstFlowPath())
                {
                    showPreselectedNumber(preSelectedNumber, preSelectedNumberCategoryName, preSelectedNumberCategoryId, preSelectedNumberDuration);
                    loadNumberPostpaidVoicePlansSelection(preSelectedNumber);
                }
                else
                {
                    showVoicePostpaidPlans();
                }
            }
            else if (simOrder.getSimType().equals(SimOrder.SimType.HBB))
            {
                show5gHomeBBPostpaidPlans();
            }
            else
            {
                showDataPostpaidPlans();
            }

            segmentScreenView(simOrder.getLineType());
        }
        else if (simOrder.getLineType().equals(SimOrder.LineType.PREPAID))
        {
            if (simOrder.getSimType().equals(SimOrder.SimType.VOICE))
            {
                showVoicePrepaidPlans();
            }
            else
            {
                showDataPrepaidPlans();
            }

            segmentScreenView(simOrder.getLineType());
        }
    }

    /**
     * Opens the other-numbers sheet in CHANGE mode, seeded with the order's current number. On
     * continue the lock moves from the old number to the new one, and only inside that callback
     * are the fields, the order and the plan list updated.
     */
    private void displayChangeNumberSheet()
    {
        BottomSheetDialogOtherNumbers otherNumbersSheet = new BottomSheetDialogOtherNumbers(this, BottomSheetDialogOtherNumbers.Mode.CHANGE);
        otherNumbersSheet.display(simOrder.getLineType(), simOrder.getSelectedNumber(), new BottomSheetDialogOtherNumbers.IBottomSheetDialogOthernumbers()
        {
            @Override
            public void onTermsAndConditions()
            {
                openTermsAndConditions();
            }

            @Override
            public void onContinue(String selectedNumber, String selectedDuration, String selectedCategoryName, String selectedCategoryId)
            {
                changeNumberLock(simOrder.getSelectedNumber(), selectedNumber, () ->
                {
                    // The preSelected fields change together with simOrder because
                    // getPlanDetailsClicked later copies them back into the order before
                    // reserving.
                    preSelectedNumber = selectedNumber;
                    preSelectedNumberCategoryId = selectedCategoryId;
                    preSelectedNumberCategoryName = selectedCategoryName;
                    preSelectedNumberDuration = selectedDuration;

                    simOrder.setSelectedNumber(selectedNumber);
                    simOrder.setSelectedNumberDuration(selectedDuration);
                    simOrder.setSelectedNumberCategory(selectedCategoryName);
                    simOrder.setSelectedNumberCategoryId(selectedCategoryId);

                    showPreselectedNumber(selectedNumber, selectedCategoryName, selectedCategoryId, selectedDuration);
                    loadNumberPostpaidVoicePlansSelection(selectedNumber);
                });
            }

            @Override
            public void onLoadOtherNumbers(String searchInput, IOtherNumbersListener listener)
            {
                loadOtherNumbers(searchInput, listener);
            }

            @Override
            public void onDismiss()
            {

            }
        });
    }

    private void showPreselectedNumber(String number, String categoryName, String categoryId, String duration)
    {
        // A null category id hides the card with INVISIBLE, which keeps its space in the layout,
        // unlike the GONE used by hidePreselectedNumber.
        if (categoryId == null)
        {
            viewSelectedNumber.setVisibility(View.INVISIBLE);
            return;
        }

        viewSelectedNumber.setVisibility(View.VISIBLE);
        ((TextView) viewSelectedNumber.findViewById(R.id.txtPlanNumber)).setText(number);
        ((TextView) viewSelectedNumber.findViewById(R.id.txtVanity)).setText(categoryName);

        // Duration "0" means no contract; any other value goes into the contract format string, so
        // "12" shows as a 12-month contract.
        if (duration.equalsIgnoreCase("0"))
        {
            ((TextView) viewSelectedNumber.findViewById(R.id.txtPlanNumberContract)).setText(R.string.ekyc2_nocontract_small);
        }
        else
        {
            String durationString = String.format(getString(R.string.ekyc2_ordersummary_number_contractduration), duration);
            ((TextView) viewSelectedNumber.findViewById(R.id.txtPlanNumberContract)).setText(durationString);
        }

        ((ImageView) viewSelectedNumber.findViewById(R.id.ivVanity)).setImageResource(getVanityIconSelected(categoryId));
        // The vanity background is tinted with SRC_ATOP, so the category colour covers the
        // drawable only where it is drawn and keeps its shape.
        viewSelectedNumber.findViewById(R.id.clVanity).getBackground().setColorFilter(getResources().getColor(getVanityBgSelected(categoryId)), PorterDuff.Mode.SRC_ATOP);
    }

    private void hidePreselectedNumber()
    {
        viewSelectedNumber.setVisibility(View.GONE);
    }

    private void loadNumberPostpaidVoicePlansSelection(String number)
    {
        // Category, pager and contract filters are cleared before the request, so plans of the
        // previous number do not stay on screen while it runs.
        selectedCategory = null;
        ((ViewPagerWrapContent) findViewById(R.id.vpPlans)).setAdapter(null);
        findViewById(R.id.viewContractFilters).setVisibility(View.GONE);

        loadPostpaidVoiceNumberFirstPlans(number, response ->
        {
            // The response replaces ekyc2Data, then its voice plan, contract and category maps are
            // copied into a new NumberPostpaidVoicePlans for this number, which
            // showVoicePostpaidPlans reads in the number-first flow.
            ekyc2Data = (Ekyc2Data) response;

            numberPosptaidVoicePlans = new NumberPostpaidVoicePlans(number);
            numberPosptaidVoicePlans.getMapPlans().putAll(ekyc2Data.getPostpaidVoiceMapPlans());
            numberPosptaidVoicePlans.getMapContractDurations().putAll(ekyc2Data.getMapContractDurations());
            numberPosptaidVoicePlans.getMapCategories().putAll(ekyc2Data.getPostpaidVoiceMapCategories());

            showVoicePostpaidPlans();
        });
    }

    protected final View.OnClickListener clickListenerChangeNumber = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            displayChangeNumberSheet();
        }
    };

    protected void segmentScreenView(SimOrder.LineType type)
    {
        // Sends a Segment screen event named after the order's line type; line types other than
        // postpaid and prepaid send nothing.
        if (simOrder.getLineType().equals(SimOrder.LineType.POSTPAID))
        {
            Analytics.with(this).screen("EKYC - Plans Listing Postpaid");
        }
        else if (simOrder.getLineType().equals(SimOrder.LineType.PREPAID))
        {
            Analytics.with(this).screen("EKYC - Plans Listing Prepaid");
        }
    }

    /**
     * Callbacks from each plan card: details opens the details sheet and get plan continues the
     * order. Both track a Segment event after acting.
     */
    protected final AdapterEkyc2Plans.IPlanListener planListener = new AdapterEkyc2Plans.IPlanListener()
    {
        @Override
        public void onViewDetails(Ekyc2Plan plan)
        {
            viewPlanDetailsClicked(plan);

            Analytics.with(ActivityEkyc2Plans.this).track("EKYC - See All Plan Details Clicked");
        }

        @Override
        public void onGetPlan(Ekyc2Plan plan)
        {
            getPlanDetailsClicked(plan);

            Analytics.with(ActivityEkyc2Plans.this).track("EKYC - Plan Clicked", new Properties().putValue("Label", plan.getName()));
        }
    };

    protected void displayPlans(ArrayList<Ekyc2Plan> plansList, boolean hideVat)
    {
        // The Segment listing event takes its type from the first plan's class before any
        // reordering; an empty list sends none.
        if (!plansList.isEmpty())
            segmentEventLoad(plansList.get(0) instanceof SimPostpaidPlan ? "Postpaid" : "Prepaid");

        // In RTL the list is reversed in place, so the caller's list changes too. The pager then
        // opens on its last page, which holds the original first plan: plans A, B, C become C, B,
        // A and the pager opens on A.
        if(Environment.isRTL(this))
            Collections.reverse(plansList);

        AdapterEkyc2Plans adapterPlans = new AdapterEkyc2Plans(this, plansList, hideVat, planListener);
        // The negative page margin makes neighbouring cards overlap by the padding dimension.
        int marginPlans = -(int) getResources().getDimension(R.dimen.generic_padding_10);

        ViewPagerWrapContent vpPlans = findViewById(R.id.vpPlans);
        vpPlans.setPageMargin(marginPlans);
        // Up to five pages on each side of the current one are kept alive.
        vpPlans.setOffscreenPageLimit(5);
        vpPlans.setAdapter(adapterPlans);

        if (Environment.isRTL(this) && !plansList.isEmpty())
            vpPlans.setCurrentItem(plansList.size() - 1);

        // ecomSegmentPlansList runs after the reversal, so the positions it stores on each plan
        // follow the order on screen.
        ecomSegmentPlansList(plansList);
        adjustEventProductListviewed(plansList);
    }

    protected void fillContractsFilters()
    {
        // One chip is built per contract duration of the selected category. The first duration is
        // marked selected, or the CONTRACT_DURATION extra when the list contains it, and an empty
        // list hides the whole filter row.
        ArrayList<String> contractDurations = getContractDurations(selectedCategory);

        if (contractDurations.isEmpty())
        {
            findViewById(R.id.viewContractFilters).setVisibility(View.GONE);
            return;
        }

        String firstValidDuration = contractDurations.get(0);

        if (getIntent() != null)
        {
            String preselectedContract = getIntent().getStringExtra("CONTRACT_DURATION");

            if (preselectedContract != null)
            {
                if (contractDurations.contains(preselectedContract))
                {
                    firstValidDuration = preselectedContract;
                    // Only a preselected duration is written to the filter state here; the default
                    // first chip is marked on screen without a call to setPostpaidFilter.
                    setPostpaidFilter(preselectedContract);
                }
            }
        }

        // Old chips are removed first because this runs again on every category change.
        llContractFilters.removeAllViews();
        View firstView = null;
        View selectedView = null;

        for (String plansDuration : contractDurations)
        {
            // Each chip has two labels: a clickable unselected one tagged with the raw duration,
            // and a selected one. Exactly one of them stays visible.
            View view = getLayoutInflater().inflate(R.layout.view_ekyc2_plans_contract_filter, null);

            if (firstView == null)
                firstView = view;

            TextView txtDisplayFilter = view.findViewById(R.id.txtContractFilter);
            TextView txtDisplayFilter2 = view.findViewById(R.id.txtContractFilterSelected);

            String displayString;

            if (plansDuration.equalsIgnoreCase("0"))
                displayString = getString(R.string.ekyc2_nocontract_small);
            else
                displayString = String.format(getString(R.string.ekyc2_plan_details_duration_filter_display), plansDuration);

            txtDisplayFilter2.setText(displayString);
            txtDisplayFilter.setText(displayString);
            txtDisplayFilter.setTag(plansDuration);
            txtDisplayFilter.setOnClickListener(clickListenerfilterItem);

            if (plansDuration.equalsIgnoreCase(firstValidDuration))
            {
                txtDisplayFilter.setVisibility(View.GONE);
                selectedView = view;
            }
            else
                txtDisplayFilter2.setVisibility(View.GONE);

            llContractFilters.addView(view);
        }

        // When the selected chip is not the first one, the row scrolls 500 pixels right. The
        // scroll is posted with a 100 ms delay, so it runs after the chips just added; a
        // first-chip selection leaves the scroll unchanged.
        if (selectedView != firstView)
        {
            HorizontalScrollView filtersScrollView = findViewById(R.id.hsvContractFilters);
            filtersScrollView.postDelayed(() -> filtersScrollView.smoothScrollBy(500, 0), 100);
        }
    }

    protected void segmentEventLoad(String simType)
    {
        // service_category is Voice for voice SIMs, Broadband for any other SIM type, or NA when
        // the order or its SIM type is missing.
        Properties props = new Properties()
                .putValue("user_type", "guest")
                .putValue("service_type", simType)
                .putValue("service_category", simOrder != null && simOrder.getSimType() != null ? (simOrder.getSimType().equals(SimOrder.SimType.VOICE) ? "Voice" : "Broadband") : "NA");

        if (simType != null && simType.equalsIgnoreCase("postpaid"))
        {
            // For postpaid the label follows the stored filter: null gives All plans, "0" gives No
            // contract, and "12" gives 12 month contract.
            String selectedFilter = getPostpaidPlanSelectedFilter(selectedCategory);
            props = props.putValue("contract_duration", selectedFilter == null ? "All plans" : selectedFilter.equals("0") ? "No contract" : selectedFilter + " month contract");
        }

        Analytics.with(ActivityEkyc2Plans.this).track("eAPP - Plan Listing Viewed", props);
        DataAccess.getInstance().writeTrace("GUEST: eAPP - Plan Listing Viewed");
    }

    protected void segmentAddToCart()
    {
        // Any failure while building or sending, such as an order with no plan, is caught and
        // written to the trace instead of reaching the caller.
        try
        {
            // MRC is the plan price formatted to three decimals and sent as plain text with no
            // exponent.
            Properties props = new Properties()
                    .putValue("user_type", "guest")
                    .putValue("product_name", simOrder.getPlan().getName())
                    .putValue("sku", simOrder.getPlan().getProductId())
                    .putValue("MRC", Environment.formatBigDecimal(simOrder.getPlan().getPrice(), 3).toPlainString());

            Analytics.with(ActivityEkyc2Plans.this).track("eAPP - Product Added", props);
            DataAccess.getInstance().writeTrace("GUEST KYC2: eAPP - Product Added");
        }
        catch (Exception e)
        {
            DataAccess.getInstance().writeTrace(e);
        }
    }

    protected final View.OnClickListener clickListenerfilterItem = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            // Chip tags hold the raw duration string set in fillContractsFilters.
            onFilterPlansByContract((String) view.getTag());
        }
    };

    private void showVoicePostpaidPlans()
    {
        // The voice plan map comes from the number-first data or from the catalogue. A single
        // category is kept and shown through postpaidPlanCategoryClicked with automatic duration
        // fallback allowed.
        HashMap<String, ArrayList<SimPostpaidPlan>> allPlans;

        if (isNumberFirstFlowPath())
        {
            allPlans = numberPosptaidVoicePlans.getMapPlans();
        }
        else
        {
            allPlans = getPostpaidVoicePlans();
        }

        ArrayList<String> listPlanCategories = new ArrayList(allPlans.keySet());

        // The comparator ranks keys that start with 5g or 5G ahead of other keys and treats the
        // rest as equal; after sorting, only the first key is kept.
        Collections.sort(listPlanCategories, (o1, o2) ->
        {
            if (o1.startsWith("5g") || o1.startsWith("5G"))
                return -1;
            else if (o2.startsWith("5g") || o2.startsWith("5G"))
                return 1;

            return 0;
        });

        if (!listPlanCategories.isEmpty())
        {
            String category = listPlanCategories.get(0);
            listPlanCategories.clear();
            listPlanCategories.add(category);
        }

        // The category strip and its separator are hidden on this path, so the single category
        // view built below is never visible; it is still needed as the view passed to
        // postpaidPlanCategoryClicked.
        findViewById(R.id.hsvPlansCategories).setVisibility(View.GONE);
        findViewById(R.id.viewCategoriesSeperator).setVisibility(View.GONE);

        LinearLayout llPlansCategories = findViewById(R.id.llPlansCategories);
        llPlansCategories.removeAllViews();
        View firstView = null;

        // totalPlansCount adds up plans across every category in the map, not only the one kept.
        int totalPlansCount = 0;

        for (Map.Entry<String, ArrayList<SimPostpaidPlan>> planEntry : allPlans.entrySet())
        {
            totalPlansCount += planEntry.getValue().size();
        }

        for (String category : listPlanCategories)
        {
            View child = getPostpaidPlanCategoryView(category);

            if (firstView == null)
                firstView = child;

            llPlansCategories.addView(child);
        }

        if (totalPlansCount <= 1)
        {
            findViewById(R.id.hsvPlansCategories).setVisibility(View.GONE);
            findViewById(R.id.viewCategoriesSeperator).setVisibility(View.GONE);
        }

        // With no category at all, selectedCategory keeps its old value and only the contract
        // filters are refreshed.
        if (firstView != null)
        {
            TextView txtCategory = firstView.findViewById(R.id.txtCategory);
            postpaidPlanCategoryClicked(true, txtCategory, (String) txtCategory.getTag());
        }
        else
            fillContractsFilters();
    }

    private void showDataPostpaidPlans()
    {
        // Same category selection as the voice path, but over the catalogue data plans and always
        // without the number-first map.
        HashMap<String, ArrayList<SimPostpaidPlan>> allPlans = getPostpaidDataPlans();

        ArrayList<String> listPlanCategories = new ArrayList(allPlans.keySet());

        Collections.sort(listPlanCategories, (o1, o2) ->
        {
            if (o1.startsWith("5g") || o1.startsWith("5G"))
                return -1;
            else if (o2.startsWith("5g") || o2.startsWith("5G"))
                return 1;

            return 0;
        });

        if (!listPlanCategories.isEmpty())
        {
            String category = listPlanCategories.get(0);
            listPlanCategories.clear();
            listPlanCategories.add(category);
        }

        findViewById(R.id.hsvPlansCategories).setVisibility(View.GONE);
        findViewById(R.id.viewCategoriesSeperator).setVisibility(View.GONE);

        LinearLayout llPlansCategories = findViewById(R.id.llPlansCategories);
        llPlansCategories.removeAllViews();
        View firstView = null;

        int totalPlansCount = 0;

        for (Map.Entry<String, ArrayList<SimPostpaidPlan>> planEntry : allPlans.entrySet())
        {
            totalPlansCount += planEntry.getValue().size();
        }

        for (String category : listPlanCategories)
        {
            View child = getPostpaidPlanCategoryView(category);

            if (firstView == null)
                firstView = child;

            llPlansCategories.addView(child);
        }

        if (totalPlansCount <= 1)
        {
            findViewById(R.id.hsvPlansCategories).setVisibility(View.GONE);
            findViewById(R.id.viewCategoriesSeperator).setVisibility(View.GONE);
        }

        // callOnClick goes through clickListenerPostpaidPlanCategory, so unlike the voice path the
        // automatic duration fallback is off and a Plan Filter Clicked event is also tracked.
        if (firstView != null)
            firstView.findViewById(R.id.txtCategory).callOnClick();
        else
            fillContractsFilters();
    }

    private void show5gHomeBBPostpaidPlans()
    {
        // HBB has no categories: filters are built and plans filtered with a null category, which
        // requireCategoryNotNull allows only for HBB. VAT is hidden on these cards.
        findViewById(R.id.hsvPlansCategories).setVisibility(View.GONE);
        findViewById(R.id.viewCategoriesSeperator).setVisibility(View.GONE);

        fillContractsFilters();
        displayPlans(getFilteredPostpaidPlans(true, null, getPostpaidPlanSelectedFilter(null)), true);
    }

    private final View.OnClickListener clickListenerPostpaidPlanCategory = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            // The category tag holds the category name; the click selects it without automatic
            // duration fallback and then tracks it.
            String category = (String) view.getTag();

            postpaidPlanCategoryClicked(false, (TextView) view, category);

            Analytics.with(ActivityEkyc2Plans.this).track("EKYC - Plan Filter Clicked", new Properties().putValue("Label", category));
        }
    };

    private View getPostpaidPlanCategoryView(String category)
    {
        // Each new category view starts in the off style; postpaidPlanCategoryClicked switches the
        // chosen one on.
        View viewCategory = getLayoutInflater().inflate(R.layout.view_ekyc2_category, null);
        TextView tvCategory = viewCategory.findViewById(R.id.txtCategory);

        tvCategory.setText(category);
        tvCategory.setTag(category);
        tvCategory.setOnClickListener(clickListenerPostpaidPlanCategory);
        tvCategory.setBackgroundResource(R.drawable.ripple_item_category_off);
        tvCategory.setTextColor(ContextCompat.getColor(ActivityEkyc2Plans.this, R.color.colorsubtext));

        return viewCategory;
    }

    protected ArrayList<Ekyc2Plan> getPostpaidPlansForFilter(String category)
    {
        // Copies the category's plans from the number-first map or the catalogue voice map for
        // voice orders, or from the data map otherwise. A category missing from the chosen map
        // makes requireNonNull throw NullPointerException.
        return new ArrayList<>(Objects.requireNonNull(simOrder.getSimType().equals(SimOrder.SimType.VOICE) ? (isNumberFirstFlowPath() ? numberPosptaidVoicePlans.getMapPlans().get(category) : getPostpaidVoicePlans().get(category)) : getPostpaidDataPlans().get(category)));
    }

    protected boolean requireCategoryNotNull(String category)
    {
        // True only when the order is not HBB and no category is given; getFilteredPostpaidPlans
        // then returns an empty list.
        return (!simOrder.getSimType().equals(SimOrder.SimType.HBB) && category == null);
    }

    private ArrayList<Ekyc2Plan> getFilteredPostpaidPlans(boolean allowAutomaticDurationFilter, String category, String filter)
    {
        // Returns a category's plans narrowed by a contract filter, and on the way shows or hides
        // the filter row and stores the filter. When the filter leaves nothing and fallback is
        // allowed, it retries once with getOtherDefaultFilter; the retry passes false, so it
        // cannot recurse again.
        if (requireCategoryNotNull(category))
        {
            return new ArrayList<>();
        }

        // The HBB list is copied, so later in-place changes such as the RTL reversal in
        // displayPlans land on the copy.
        ArrayList<Ekyc2Plan> plansList = simOrder.getSimType().equals(SimOrder.SimType.HBB) ? new ArrayList<>(getPostpaid5gHomeBBPlans()) : getPostpaidPlansForFilter(category);

        // Contract filters apply as soon as one plan carries a contract duration
        for (Ekyc2Plan item : plansList)
        {
            // The cast expects every plan here to be a SimPostpaidPlan; any other class throws
            // ClassCastException.
            SimPostpaidPlan plan = (SimPostpaidPlan) item;

            if (plan.getContractDuration() != null && !plan.getContractDuration().isEmpty())
            {
                findViewById(R.id.viewContractFilters).setVisibility(View.VISIBLE);

                // Filtering covers the whole list; the loop only detects that at least one
                // duration exists, then returns on that first match.
                ArrayList<Ekyc2Plan> filteredPlans = getFilteredPlans(plansList, filter);
                setPostpaidFilter(filter);

                if (allowAutomaticDurationFilter)
                {
                    // Fallback happens only when the filter removed every plan from a non-empty
                    // list. For example, filter "24" over plans that carry only 12-month contract
                    // codes gives nothing, so the alternate filter is tried.
                    if (filteredPlans.isEmpty() && !plansList.isEmpty())
                    {
                        String alternateFilter = getOtherDefaultFilter();

                        if (alternateFilter != null)
                        {
                            setPostpaidFilter(alternateFilter);

                            return getFilteredPostpaidPlans(false, category, alternateFilter);
                        }
                    }
                }

                return filteredPlans;
            }
        }

        // No plan carries a contract duration, so the filter row is hidden and the list comes back
        // unfiltered, with the stored filter unchanged.
        findViewById(R.id.viewContractFilters).setVisibility(View.GONE);
        return plansList;
    }

    protected ArrayList<Ekyc2Plan> getFilteredPlans(ArrayList<Ekyc2Plan> plans, String filter)
    {
        // Looks up the contract part codes allowed for the filter key and keeps plans whose part
        // code matches one, ignoring case. A null filter or a key absent from the map returns the
        // input list itself, and a key with an empty list returns an empty list. For example, "24"
        // mapped to [C24] over codes c24 and C12 keeps only the c24 plan.
        ArrayList<String> validContracts = null;

        if (filter != null)
        {
            if (isNumberFirstFlowPath())
                validContracts = numberPosptaidVoicePlans.getMapContractDurations().get(filter);
            else
                validContracts = getContractDurations().get(filter);
        }

        if (validContracts == null)
            return plans;

        ArrayList<Ekyc2Plan> filteredPlans = new ArrayList<>();

        if (!validContracts.isEmpty())
        {
            for (Ekyc2Plan item : plans)
            {
                boolean found = false;

                for (String validContract : validContracts)
                {
                    if (((SimPostpaidPlan) item).getContractPartCode().equalsIgnoreCase(validContract))
                    {
                        found = true;
                        break;
                    }
                }

                if (found)
                    filteredPlans.add(item);
            }
        }

        return filteredPlans;
    }

    protected String getOtherDefaultFilter()
    {
        // Contract keys are sorted in descending string order, ignoring case, and the first key
        // other than "24" is returned, or null when there is none. String order is not numeric:
        // keys 6, 12 and 24 sort as 6, 24, 12, so 6 is returned.
        HashMap<String, ArrayList<String>> mapContracts = isNumberFirstFlowPath() ? numberPosptaidVoicePlans.getMapContractDurations() : getContractDurations();
        ArrayList<String> listContractFilters = new ArrayList(mapContracts.keySet());

        Collections.sort(listContractFilters, (o1, o2) ->
        {
            return o2.compareToIgnoreCase(o1);
        });

        for (String contractFilter : listContractFilters)
        {
            if (!contractFilter.equalsIgnoreCase("24"))
                return contractFilter;
        }

        return null;
    }

    protected void setPostpaidFilter(String filter)
    {
        // The filter is stored for the current category first. The label then follows the value
        // read back: all plans when it is null, no contract for "0", otherwise the formatted
        // duration.
        setPostpaidPlanSelectedFilter(selectedCategory, filter);

        if (getPostpaidPlanSelectedFilter(selectedCategory) == null)
        {
            ((TextView) findViewById(R.id.txtPlansFilterValue)).setText(R.string.ekyc2_plan_details_duration_all);
        }
        else if (filter.equalsIgnoreCase("0"))
        {
            ((TextView) findViewById(R.id.txtPlansFilterValue)).setText(R.string.ekyc2_nocontract_small);
        }
        else
        {
            String durationString = String.format(getString(R.string.ekyc2_plan_details_duration), filter);
            ((TextView) findViewById(R.id.txtPlansFilterValue)).setText(durationString);
        }

        // A Contract Duration Displayed event is tracked on every call, including the internal
        // ones made while filtering and during fallback.
        Analytics.with(ActivityEkyc2Plans.this).track("EKYC - Contract Duration Displayed", new Properties().putValue("Label", filter));
    }

    private void postpaidPlanCategoryClicked(boolean allowAutomaticDurationFilter, TextView selectedCategoryTextView, String category)
    {
        // Choosing the category already shown does nothing; the comparison ignores case, and a
        // null current category never matches.
        if (category.equalsIgnoreCase(selectedCategory))
            return;

        selectedCategory = category;
        // selectedCategory is set before fillContractsFilters and the filter lookup because both
        // read their per-category state from it.
        fillContractsFilters();

        LinearLayout llPlansCategories = findViewById(R.id.llPlansCategories);
        for (int i = 0; i < llPlansCategories.getChildCount(); i++)
        {
            View plansCategory = llPlansCategories.getChildAt(i);
            TextView tvCategory = plansCategory.findViewById(R.id.txtCategory);
            tvCategory.setBackgroundResource(R.drawable.ripple_item_category_off);
            tvCategory.setTextColor(ContextCompat.getColor(ActivityEkyc2Plans.this, R.color.colorsubtext));
        }

        // VAT is hidden for every SIM type except voice. All categories get the off style before
        // this and the tapped one gets the on style after, so only that view ends up highlighted.
        displayPlans(getFilteredPostpaidPlans(allowAutomaticDurationFilter, category, getPostpaidPlanSelectedFilter(selectedCategory)), simOrder != null && !simOrder.getSimType().equals(SimOrder.SimType.VOICE));

        selectedCategoryTextView.setBackgroundResource(R.drawable.ripple_item_category_on);
        selectedCategoryTextView.setTextColor(ContextCompat.getColor(ActivityEkyc2Plans.this, R.color.colorwhite));
    }

    private void postpaidPlansFilterClicked()
    {
        // The sheet gets the selected category's durations and its current filter. Choosing one
        // stores it, filters again without fallback and shows the result; the chip row is not
        // updated here.
        BottomSheetDialogPlanFilter sheetPlanFilter = new BottomSheetDialogPlanFilter(this);
        sheetPlanFilter.display(getContractDurations(selectedCategory), getPostpaidPlanSelectedFilter(selectedCategory), new BottomSheetDialogPlanFilter.IBottomSheetDialogPlanFilter()
        {
            @Override
            public void onShow(String planContract)
            {
                setPostpaidFilter(planContract);

                ArrayList<Ekyc2Plan> filteredPlans = getFilteredPostpaidPlans(false, selectedCategory, planContract);
                displayPlans(filteredPlans, simOrder != null && !simOrder.getSimType().equals(SimOrder.SimType.VOICE));
            }

            @Override
            public void onDismissed()
            {

            }
        });
    }

    @Override
    protected boolean isEkycDataRecoverable()
    {
        return true;
    }

    private void showVoicePrepaidPlans()
    {
        // Prepaid paths have no categories or contract filters, so all three rows are hidden and
        // the full list is shown. Voice cards show VAT; data cards do not.
        findViewById(R.id.hsvPlansCategories).setVisibility(View.GONE);
        findViewById(R.id.viewCategoriesSeperator).setVisibility(View.GONE);
        findViewById(R.id.viewContractFilters).setVisibility(View.GONE);
        displayPlans(new ArrayList<>(getPrepaidVoicePlans()), false);
    }

    private void showDataPrepaidPlans()
    {
        findViewById(R.id.hsvPlansCategories).setVisibility(View.GONE);
        findViewById(R.id.viewCategoriesSeperator).setVisibility(View.GONE);
        findViewById(R.id.viewContractFilters).setVisibility(View.GONE);
        displayPlans(new ArrayList<>(getPrepaidDataPlans()), true);
    }

    private void viewPlanDetailsClicked(Ekyc2Plan plan)
    {
        // A Product Viewed event is tracked before the details sheet opens; taking the plan in the
        // sheet follows the same path as the card's get-plan button.
        ecomSegmentPlanViewed(plan);

        BottomSheetDialogPlanDetails sheetPlanDetails = new BottomSheetDialogPlanDetails(this);
        sheetPlanDetails.display(plan, new BottomSheetDialogPlanDetails.IBottomSheetDialogPlanDetails()
        {
            @Override
            public void onGetPlan(Ekyc2Plan plan)
            {
                getPlanDetailsClicked(plan);

                Analytics.with(ActivityEkyc2Plans.this).track("EKYC - Plan Clicked", new Properties().putValue("Label", plan.getName()));
            }

            @Override
            public void onDismissed()
            {
            }
        });
    }

    protected void loadBBRecommendedNumber(final Ekyc2Plan plan)
    {
        // Fetches a recommended number off the main thread and handles the result through handler.
        // With a valid number, HBB and 4G MBB orders continue without a reservation, activate-SIM
        // orders reserve through the self-activation call, and the rest go through
        // reserveBBNumber, which hides the loading indicator itself. Without a valid number the
        // data-plan sheet is shown, and continuing from it runs getPlanDetailsClicked again.
        displayLoading();

        new Thread(() ->
        {
            DataResult resultNumber = DataAccess.getInstance().getEkyc2RecommendedNumberNative(sessionID, plan.getPlanPartCode(), true);

            handler.post(() ->
            {
                if (resultNumber.succeeded() && resultNumber.hasValidData(ParseProvider.Ekyc2RecommendedNumber.class))
                {
                    final ParseProvider.Ekyc2RecommendedNumber number = (ParseProvider.Ekyc2RecommendedNumber) resultNumber.getData();

                    if (simOrder.getSimType().equals(SimOrder.SimType.HBB) || simOrder.is4gMbb())
                    {
                        hideLoading();
                        onBBNumberConfirmed(plan, number);
                    }
                    else if (simOrder.getFlowPath().equals(SimOrder.FlowPath.ACTIVATE_SIM))
                    {
                        reserveSelfActivationSimNumberForPrepaidData(plan, number.recommendedNumber, simOrder.getActivateSimCode(), simOrder.getActivateSimNumber(), false, () -> onBBNumberConfirmed(plan, number));
                    }
                    else
                    {
                        reserveBBNumber(plan, number, false);
                    }
                }
                else
                {
                    hideLoading();

                    BottomSheetDialogDataPlanSelection sheetDataPlanSelection = new BottomSheetDialogDataPlanSelection(this);
                    sheetDataPlanSelection.display(plan.getName(), new BottomSheetDialogDataPlanSelection.IBottomSheetDialogDataPlanSelection()
                    {
                        @Override
                        public void onContinue(ParseProvider.Ekyc2RecommendedNumber number)
                        {
                            getPlanDetailsClicked(plan);
                        }

                        @Override
                        public void onEligibilityError(DataResult result)
                        {

                        }

                        @Override
                        public void onDismissed()
                        {

                        }
                    });
                }
            });
        }).start();
    }

    protected void reserveBBNumber(Ekyc2Plan plan, ParseProvider.Ekyc2RecommendedNumber number, boolean shouldCheckContract)
    {
        // CALL Silent reserve
        new Thread(() ->
        {
            // Postpaid plans reserve with their contract part code; any other plan uses the
            // reservation call without one. Both pass the recommended number and the
            // shouldCheckContract flag.
            DataResult result = plan instanceof SimPostpaidPlan ? DataAccess.getInstance().reserveEkyc2NumberNative(sessionID,
                                                                                                                    plan.getPlanPartCode(),
                                                                                                                    ((SimPostpaidPlan) plan).getContractPartCode(),
                                                                                                                    number.recommendedNumber,
                                                                                                                    null,
                                                                                                                    shouldCheckContract,
                                                                                                                    true)

                                                                                  : DataAccess.getInstance().reserveEkycNumberNative(sessionID,
                                                                                                                    plan.getPlanPartCode(),
                                                                                                                    number.recommendedNumber,
                                                                                                                    null,
                                                                                                                    shouldCheckContract,
                                                                                                                    true);

            handler.post(() ->
            {
                // Loading is hidden before any branch, so every outcome clears the indicator left
                // on by loadBBRecommendedNumber.
                hideLoading();

                if (result.failed())
                {
                    // Eligibility errors end the flow on the error page, which uses the API
                    // error's title and body, then the plain message, then null values.
                    if (result.isElligibilityError())
                    {
                        if (result.failedWithApiError())
                            openEkyc2ErrorPage(result.getApiError().errorTitle, result.getApiError().errorBody);
                        else if (result.getMessage() != null && !result.getMessage().isEmpty())
                            openEkyc2ErrorPage(null, result.getMessage());
                        else
                            openEkyc2ErrorPage(null, null);

                        return;
                    }

                    // Other failures show the data-plan sheet, and continuing from it restarts
                    // plan selection for the same plan.
                    BottomSheetDialogDataPlanSelection sheetDataPlanSelection = new BottomSheetDialogDataPlanSelection(this);
                    sheetDataPlanSelection.display(plan.getName(), new BottomSheetDialogDataPlanSelection.IBottomSheetDialogDataPlanSelection()
                    {
                        @Override
                        public void onContinue(ParseProvider.Ekyc2RecommendedNumber number)
                        {
                            getPlanDetailsClicked(plan);
                        }

                        @Override
                        public void onEligibilityError(DataResult result)
                        {

                        }

                        @Override
                        public void onDismissed()
                        {

                        }
                    });
                }
                else
                {
                    // On success the order is updated and the next step opened before the Product
                    // Added event is sent.
                    onBBNumberConfirmed(plan, number);
                    ecomSegmentProductAdded(plan, null);
                }
            });
        }).start();
    }

    protected void onBBNumberConfirmed(Ekyc2Plan plan, ParseProvider.Ekyc2RecommendedNumber number)
    {
        // Writes the plan and the recommended number into the order, then opens the next step: HBB
        // routers, 4G MBB free routers, the almost-done step for activate-SIM orders, or delivery
        // for the rest.
        simOrder.setPlan(plan);

        simOrder.setSelectedNumber(number.recommendedNumber);
        simOrder.setSelectedNumberDuration(number.duration);

        if (simOrder.getSimType().equals(SimOrder.SimType.HBB))
            openEkyc2ActivityStep(ActivityEoaGuestHbbRouters.class, 2154);
        else if (simOrder.is4gMbb())
            openEkyc2ActivityStep(ActivityEoaGuestMbbFreeRouters.class, 2190);
        else
        {
            // Activate-SIM orders take the physical SIM card type from the loaded eKYC data before
            // the order is saved.
            if (simOrder.getFlowPath().equals(SimOrder.FlowPath.ACTIVATE_SIM))
                simOrder.setSimCardType(ekyc2Data.getPhysicalSimCardType());

            // The JSON is built on the calling thread with state NUMBER_RESERVED, and the save
            // runs on its own thread without being awaited, so the next step opens whatever the
            // save's outcome.
            final String orderSession = simOrder.toJSONString(SimOrder.State.NUMBER_RESERVED);
            new Thread(() -> DataAccess.getInstance().saveEkyc2SimOrderSession(orderSession)).start();

            if (simOrder.getFlowPath().equals(SimOrder.FlowPath.ACTIVATE_SIM))
            {
                openEkyc2ActivityStep(ActivityEkyc2AlmostDone.class, 2103);
            }
            else
            {
                openEkyc2ActivityStep(ActivityESimIaGuestDelivery.class, 2181);
            }
        }
    }

    protected void getPlanDetailsClicked(Ekyc2Plan plan)
    {
        // A null plan is ignored. DATA and HBB orders go through the recommended-number lookup.
        // Voice orders reserve the preselected number in the number-first flow, show advance
        // options for prepaid plans that have them, or store the plan and open the numbers step.
        if (plan == null)
            return;

        ecomSegmentPlanClicked(plan);

        if (simOrder.getSimType().equals(SimOrder.SimType.DATA) || simOrder.getSimType().equals(SimOrder.SimType.HBB))
        {
            loadBBRecommendedNumber(plan);
        }
        else
        {
            if (isNumberFirstFlowPath())
            {
                // The preselected fields are copied into the order before the reservation, so the
                // order holds the number being reserved; delivery opens only from the reservation
                // callback.
                simOrder.setPlan(plan);
                simOrder.setSelectedNumber(preSelectedNumber);
                simOrder.setSelectedNumberDuration(preSelectedNumberDuration);
                simOrder.setSelectedNumberCategory(preSelectedNumberCategoryName);
                simOrder.setSelectedNumberCategoryId(preSelectedNumberCategoryId);

                reserveNumber(simOrder.getSelectedNumber(), () ->
                {
                    openEkyc2ActivityStep(ActivityESimIaGuestDelivery.class, 2181);
                });
            }
            else if (simOrder.isPrepaidVoice())
            {
                if (plan.hasAdvanceOptions())
                {
                    // The cast expects prepaid voice plans to be SimPrepaidPlan; the plan goes
                    // into the order only when an advance option comes back from the sheet.
                    onDisplayPrepaidAdvanceOptions((SimPrepaidPlan) plan);
                }
                else
                {
                    simOrder.setPlan(plan);
                    openEkyc2ActivityStep(ActivityEkyc2Numbers.class, 2102);
                }
            }
            else
            {
                simOrder.setPlan(plan);
                openEkyc2ActivityStep(ActivityEkyc2Numbers.class, 2102);
            }
        }
    }

    protected void onFilterPlansByContract(String filter)
    {
        // The chip whose tag matches the filter, ignoring case, gets its selected label and every
        // other chip its unselected one; then the filter is stored and plans are shown again
        // without automatic fallback.
        for (int i = 0; i < llContractFilters.getChildCount(); i++)
        {
            View child = llContractFilters.getChildAt(i);

            TextView txtDisplayFilter = child.findViewById(R.id.txtContractFilter);

            if (((String) txtDisplayFilter.getTag()).equalsIgnoreCase(filter))
            {
                txtDisplayFilter.setVisibility(View.GONE);
                child.findViewById(R.id.txtContractFilterSelected).setVisibility(View.VISIBLE);
            }
            else
            {
                txtDisplayFilter.setVisibility(View.VISIBLE);
                child.findViewById(R.id.txtContractFilterSelected).setVisibility(View.GONE);
            }
        }

        setPostpaidFilter(filter);
        displayPlans(getFilteredPostpaidPlans(false, selectedCategory, filter), simOrder != null && !simOrder.getSimType().equals(SimOrder.SimType.VOICE));
    }

    protected void onDisplayPrepaidAdvanceOptions(SimPrepaidPlan simPlan)
    {
        SheetPrepaidPlanAdvance sheetPlanAdvance = new SheetPrepaidPlanAdvance(this, simPlan.getAdvanceOptions());
        sheetPlanAdvance.display(advance ->
        {
            // Plan and chosen advance option are written together, and only when the sheet calls
            // back with a choice.
            simOrder.setPlan(simPlan);
            simOrder.setPrepaidPlanAdvance(advance);
            openEkyc2ActivityStep(ActivityEkyc2Numbers.class, 2102);
        });
    }

    protected final OnSingleClickListener clickListenerPostpaidPlansFilter = new OnSingleClickListener()
    {
        @Override
        public void onPerformClick(View view)
        {
            postpaidPlansFilterClicked();
        }
    };

    protected void ecomSegmentPlanViewed(Ekyc2Plan plan)
    {
        // Sends Product Viewed with the session id, adid and one product built at the plan's
        // stored position. Nothing is sent when no product can be built, and errors while building
        // or sending go to the trace.
        Properties segProps = new Properties();
        segProps.putValue("session_id", ekyc2Data.getSessionID());
        segProps.putValue("adid", VivaAppClass.adid);

        ArrayList<Properties.Product> products = new ArrayList<>();

        // getPosition returns the index stored by ecomSegmentPlansList the last time the list was
        // displayed.
        Properties.Product ecomSegmentProduct = getEcomSegmentPlanProduct(plan.getPosition(), null, plan);

        if (ecomSegmentProduct != null)
        {
            products.add(ecomSegmentProduct);

            try
            {
                segProps.putProducts(products.toArray(new Properties.Product[0]));

                if (Environment.LOGGING)
                    DataAccess.getInstance().writeTrace("Product Viewed\n" + segProps.toJsonObject().toString());

                Analytics.with(this).track("Product Viewed", segProps);
            }
            catch (Exception e)
            {
                DataAccess.getInstance().writeTrace(e);
            }
        }
    }

    protected void ecomSegmentPlanClicked(Ekyc2Plan plan)
    {
        // Same as ecomSegmentPlanViewed but sends Product Clicked; getPlanDetailsClicked calls it
        // for every non-null plan.
        Properties segProps = new Properties();
        segProps.putValue("session_id", ekyc2Data.getSessionID());
        segProps.putValue("adid", VivaAppClass.adid);

        ArrayList<Properties.Product> products = new ArrayList<>();

        Properties.Product ecomSegmentProduct = getEcomSegmentPlanProduct(plan.getPosition(), null, plan);

        if (ecomSegmentProduct != null)
        {
            products.add(ecomSegmentProduct);

            try
            {
                segProps.putProducts(products.toArray(new Properties.Product[0]));

                if (Environment.LOGGING)
                    DataAccess.getInstance().writeTrace("Product Clicked\n" + segProps.toJsonObject().toString());

                Analytics.with(this).track("Product Clicked", segProps);
            }
            catch (Exception e)
            {
                DataAccess.getInstance().writeTrace(e);
            }
        }
    }

    protected void ecomSegmentPlansList(ArrayList<Ekyc2Plan> plans)
    {
        // Numbers plans from 0 in list order and stores each index on its plan even when no
        // product is built for it; one Product List Viewed event is sent only when at least one
        // product exists.
        Properties segProps = new Properties();
        segProps.putValue("session_id", ekyc2Data.getSessionID());
        segProps.putValue("adid", VivaAppClass.adid);

        ArrayList<Properties.Product> products = new ArrayList<>();

        int position = 0;

        for (Ekyc2Plan plan : plans)
        {
            Properties.Product ecomSegmentProduct = getEcomSegmentPlanProduct(position, null, plan);

            if (ecomSegmentProduct != null)
                products.add(ecomSegmentProduct);

            plan.setPosition(position);

            position++;
        }

        if (!products.isEmpty())
        {
            try
            {
                segProps.putProducts(products.toArray(new Properties.Product[0]));

                if (Environment.LOGGING)
                    DataAccess.getInstance().writeTrace("Product List Viewed\n" + segProps.toJsonObject().toString());

                Analytics.with(this).track("Product List Viewed", segProps);
            }
            catch (Exception e)
            {
                DataAccess.getInstance().writeTrace(e);
            }
        }
    }

    //
    // ADJUST
    //
    private void adjustEventProductListviewed(ArrayList<Ekyc2Plan> plans)
    {
        // Sets global callback and partner parameters from the listing, which Adjust then attaches
        // to later events as well, then tracks one event that carries the same values as both
        // partner and callback parameters.
        setAdjustGlobalCallbackParameters(vivaProfile.getUsername());
        Adjust.addGlobalCallbackParameter("item_id", getProductListingIds(plans));
        Adjust.addGlobalCallbackParameter("item_category", getProductListingCategories(plans));

        setAdjustGlobalPartnerParameters(vivaProfile.getUsername(), vivaProfile.isLoggedIn() ? "loggedin" : "Guest");
        Adjust.addGlobalPartnerParameter("item_id", getProductListingIds(plans));
        Adjust.addGlobalPartnerParameter("item_category", getProductListingCategories(plans));

        AdjustEvent event = new AdjustEvent("8y34l0");
        event.addPartnerParameter("item_id", getProductListingIds(plans));
        event.addPartnerParameter("item_name", getProductListingNames(plans));
        event.addPartnerParameter("user_id", vivaProfile.getUsername());
        // The number field is the SHA-256 of the username, and the email field is always sent
        // empty.
        event.addPartnerParameter("user_number_hashed", Environment.sha256(vivaProfile.getUsername()));
        event.addPartnerParameter("user_email_hashed", "");
        event.addPartnerParameter("item_category", getProductListingCategories(plans));
        event.addPartnerParameter("content_type", "plans");
        event.addPartnerParameter("quantity", getProductListingQuantities(plans));

        event.addCallbackParameter("item_id", getProductListingIds(plans));
        event.addCallbackParameter("item_name", getProductListingNames(plans));
        event.addCallbackParameter("user_id", vivaProfile.getUsername());
        event.addCallbackParameter("user_number_hashed", Environment.sha256(vivaProfile.getUsername()));
        event.addCallbackParameter("user_email_hashed", "");
        event.addCallbackParameter("item_category", getProductListingCategories(plans));
        event.addCallbackParameter("content_type", "plans");
        event.addCallbackParameter("quantity", getProductListingQuantities(plans));

        Adjust.trackEvent(event);
    }

    private String getProductListingIds(ArrayList<Ekyc2Plan> plans)
    {
        // Each listing helper returns a JSON array string in list order, one entry per plan, such
        // as ["a","b"] for two plans.
        JsonArray array = new JsonArray();

        for (Ekyc2Plan plan : plans)
        {
            array.add(plan.getProductId());
        }

        return array.toString();
    }

    private String getProductListingNames(ArrayList<Ekyc2Plan> plans)
    {
        JsonArray array = new JsonArray();

        for (Ekyc2Plan plan : plans)
        {
            array.add(plan.getName());
        }

        return array.toString();
    }

    private String getProductListingCategories(ArrayList<Ekyc2Plan> plans)
    {
        JsonArray array = new JsonArray();

        for (Ekyc2Plan plan : plans)
        {
            array.add(plan.getMetaDataCategoryName());
        }

        return array.toString();
    }

    private String getProductListingQuantities(ArrayList<Ekyc2Plan> plans)
    {
        // One entry of 1 per plan, so two plans give [1,1] and an empty list gives [].
        JsonArray array = new JsonArray();

        for (Ekyc2Plan plan : plans)
        {
            array.add(1);
        }

        return array.toString();
    }
}
