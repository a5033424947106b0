/*
 * Shows the "active" add-ons tab by asking the parent FragmentAddonsMain to run two loads in
 * parallel through a BatchWorker: the regular add-ons and the BTL add-ons. It merges their
 * one-time and recurrent active lists and fills llContent with one card per add-on, or with an
 * empty, suspended or error view. Values from the regular result are kept in fields, which later
 * empty-state button presses and card taps read. After each render it asks the parent to resize
 * the view pager for the active position. Every refresh hook simply calls loadData again.
 */
package com.selnenia.vivabahrain.feature.addons.revamp.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.addons.revamp.ActivityAddonsCategories;
import com.selnenia.vivabahrain.feature.addons.revamp.adapter.FragmentAdapterAddonsMain;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonActive;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonCategory;
import com.selnenia.vivabahrain.lib.BatchWorker;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public class FragmentAddonsActive extends FragmentAddonsBase {

    private ArrayList<StcAddonCategory> addonCategories;
    private LinearLayout llContent;
    private HashMap<String, String> applicationsIcons = null;
    private String serviceType = null;
    private double prepaidCurrentBalance = 0;
    private String urlRecharge = null;
    private HashMap<String, String> mapBenefitsIcons;
    private String msisdn = null;

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        // llContent must be looked up before loadData, because clearContent and the view builders
        // use it.
        loadComponents();
        ViewGroup rootView2 = v.findViewById(R.id.llContent);
        // Needs the layout to declare a LayoutTransition; otherwise getLayoutTransition returns
        // null. Height changes here do not animate the parent hierarchy.
        rootView2.getLayoutTransition().setAnimateParentHierarchy(false);
        loadData();
    }

    @Override
    protected void onInitializeListeners(@NonNull Context context) {

    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_addons_active;
    }

    @Override
    protected void onSaveState(@NonNull Bundle outState) {
    }

    @Override
    protected void onRestoreState(@NonNull Bundle savedInstanceState) {
    }

    @Override
    public boolean refreshIfNeeded(boolean shouldReLoadData) {
        // Ignores the flag: it always reloads and reports true.
        loadData();
        return true;
    }

    @Override
    protected void onRefreshNeeded() {
        loadData();
    }


    @Override
    public void update(Object... params) {
        loadData();
    }

    private void loadComponents() {
        llContent = v.findViewById(R.id.llContent);
    }

    private void loadData() {
        // Loading goes ahead only when the parent exists and its isTimedOut returns true;
        // otherwise the current content is left as is.
        if (getParentFragment() == null || !((FragmentAddonsMain) getParentFragment()).isTimedOut())
            return;
        //noinspection ConstantConditions
        clearContent();
        ((FragmentAddonsMain) getParentFragment()).removeMajorError();
        // Keys 1 and 2 are how the two results are found again in the completion map.
        BatchWorker batchWorker = new BatchWorker();

        //region Parent Method
        try {
            // The try only guards registering the worker; loadAddons itself runs later, when the
            // batch starts.
            batchWorker.addWorker(1, () -> ((FragmentAddonsMain) getParentFragment()).loadAddons());
        } catch (Exception ignored) {
            //No code here
        }
        //endregion

        //region BTL Method
        try {
            batchWorker.addWorker(2, () -> ((FragmentAddonsMain) getParentFragment()).loadBtlAddons());
        } catch (Exception ignored) {
            //No code here
        }
        //endregion

        batchWorker.startWork(new BatchWorker.IBatchWorker() {
            @Override
            public void onWorkersComplete(HashMap<Integer, Object> map) {
                // Views are touched inside the handler post; clearing again removes anything added
                // since the first clear.
                handler.post(() -> {
                    clearContent();

                    ParseProvider.AddonsResult ddData = (ParseProvider.AddonsResult) map.get(1);
                    ParseProvider.AddonsResult btlData = (ParseProvider.AddonsResult) map.get(2);

                    // Only the regular result is required; a missing one shows the error view with
                    // the action button hidden, while a missing BTL result is tolerated.
                    if (ddData == null) {
                        //Show error
                        showNoContent(false);
                        return;
                    }

                    // Stored before the suspended check, so the categories are available to
                    // showNoContent and openAddonsCategories.
                    addonCategories = ddData.addonCategories;

                    // Assumes accountStatus is non-null. A suspended account shows only the
                    // suspended view, with no cards.
                    if (ddData.accountStatus.equalsIgnoreCase("suspended")) {
                        //region Show Account Suspended View
                        showAccountSuspended();
                        //endregion
                        return;
                    }


                    // Copied, so appending BTL entries leaves the lists in ddData untouched.
                    ArrayList<StcAddonActive> addonsOneTime = new ArrayList<>(ddData.addonsActiveOneTime);
                    ArrayList<StcAddonActive> addonsReccurent = new ArrayList<>(ddData.addonsActiveRecurrent);

                    // Example: two one-time add-ons from the regular result plus one from BTL give
                    // three one-time cards, with the regular ones first.
                    if (btlData != null) {
                        addonsOneTime.addAll(btlData.addonsActiveOneTime);
                        addonsReccurent.addAll(btlData.addonsActiveRecurrent);
                    }

                    mapBenefitsIcons = ddData.mapBenefitsIcons;
                    applicationsIcons = ddData.applicationsIcons;
                    serviceType = ddData.serviceType;
                    prepaidCurrentBalance = ddData.prepaidCurrentBalance;
                    msisdn = ddData.selectedMsisdn;
                    urlRecharge = ddData.urlRecharge;

                    // With nothing active, the empty view is shown and asked for its action
                    // button, which still appears only when categories exist.
                    if (addonsOneTime.size() == 0 && addonsReccurent.size() == 0) {
                        //region Show no content
                        showNoContent(true);
                        //endregion
                        return;
                    }


                    // One-time cards are added before recurrent ones.
                    showContent(addonsOneTime, addonsReccurent);
                });
            }

            @Override
            public void onErrorInterrupted() {
                // Interruption and timeout both end in the same error view, without the action
                // button.
                handler.post(() -> {
                    //Show error
                    showNoContent(false);
                });
            }

            @Override
            public void onErrorTimedOut() {
                handler.post(() -> {
                    //Show error
                    showNoContent(false);
                });
            }
        });
    }

    private void showSkeletons() {
        // Clears the list only while the inflater is usable.
        if (isLayoutInflaterInvalid())
            return;

        llContent.removeAllViews();
    }

    private void clearContent() {
        // Unlike the other view builders, this does not check the inflater.
        llContent.removeAllViews();
    }


    private void showNoContent(boolean bShowActionButton) {

        if (isLayoutInflaterInvalid())
            return;

        View view = getLayoutInflater().inflate(R.layout.view_addons_empty, null);
        llContent.addView(view);
        // INVISIBLE rather than GONE keeps the button's space in the layout when it is hidden.
        view.findViewById(R.id.btnAct).setVisibility((bShowActionButton && addonCategories != null && addonCategories.size() > 0) ? View.VISIBLE : View.INVISIBLE);
        view.findViewById(R.id.btnAct).setOnClickListener((view_) -> openAddonsCategories());

        // The pager is resized after each view change so it fits the new content height.
        if (getParentFragment() instanceof FragmentAddonsMain) {
            ((FragmentAddonsMain) getParentFragment()).adjustViewPagerHeight(FragmentAdapterAddonsMain.ActivePosition);
        }

    }

    private void openAddonsCategories() {
        if (getActivity() == null || getContext() == null)
            return;

        // Only categories whose getEmpty() is 0 are offered; if none qualify, nothing opens and
        // nothing is tracked.
        ArrayList<StcAddonCategory> addonCategories_ = new ArrayList<>();
        for (StcAddonCategory cat :
                addonCategories) {
            if (cat.getEmpty() == 0) {
                addonCategories_.add(cat);
            }
        }
        if (addonCategories_.size() == 0) {
            return;
        }

        // A synthetic "All" category is inserted at index 0; POS 0 in the intent selects it.
        StcAddonCategory cat = new StcAddonCategory();
        cat.setCategory("All");
        cat.setLabel(getString(R.string.addons_addon_available_all));
        cat.setTabDisplay(getString(R.string.addons_addon_available_all));
        cat.setIcon("\\uf2b8");
        addonCategories_.add(0, cat);

        Intent intent = new Intent(getActivity(), ActivityAddonsCategories.class);
        intent.putExtra("POS", 0);
        intent.putExtra("MSISDN", msisdn);
        intent.putExtra("StcAddonCategoryLIST", addonCategories_);
        // Request code 2047; onActivityResult here only delegates to super.
        startActivityForResult(intent, 2047);
        // The list holds at least the "All" entry at this point, so the tracked category name is
        // always the "All" label.
        if (getContext() != null && addonCategories_.size() > 0) {
            Analytics.with(getContext()).track("ADD - Category Clicked", new Properties()
                    .putValue("Category name", addonCategories_.get(0).getLabel())
            );

        }
        if (getContext() != null)
            Analytics.with(getContext()).track("Add_On_Clicked");
    }

    private void showAccountSuspended() {
        if (isLayoutInflaterInvalid())
            return;

        View view = getLayoutInflater().inflate(R.layout.view_addons_account_suspended, null);
        llContent.addView(view);

        if (getParentFragment() instanceof FragmentAddonsMain) {
            ((FragmentAddonsMain) getParentFragment()).adjustViewPagerHeight(FragmentAdapterAddonsMain.ActivePosition);
        }

    }

    private void showContent(ArrayList<StcAddonActive> addonsOneTime, ArrayList<StcAddonActive> addonsReccurent) {
        for (StcAddonActive addon :
                addonsOneTime) {

            // Checked before every card, so rendering stops partway if the inflater becomes
            // unusable.
            if (isLayoutInflaterInvalid())
                return;

            View view = getActiveAddonView(addon);

            llContent.addView(view);
        }

        for (StcAddonActive addon :
                addonsReccurent) {

            if (isLayoutInflaterInvalid())
                return;

            View view = getActiveAddonView(addon);

            llContent.addView(view);
        }


        // The resize runs 300 ms later on the main looper, and only if the parent is still a
        // FragmentAddonsMain at that moment.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (getParentFragment() instanceof FragmentAddonsMain) {
                ((FragmentAddonsMain) getParentFragment()).adjustViewPagerHeight(FragmentAdapterAddonsMain.ActivePosition);
            }
        }, 300);
    }

    private View getActiveAddonView(StcAddonActive addon) {

        View view_ = getLayoutInflater().inflate(R.layout.view_addons_addon, null);
        view_.findViewById(R.id.txtAddonTag).setVisibility(View.GONE);

        // A suspended status swaps the active badge for the suspended one; a null status leaves
        // the card shown as active.
        if (addon.getStatus() != null && addon.getStatus().equalsIgnoreCase("suspended")) {
            view_.findViewById(R.id.txtAddonSuspended).setVisibility(View.VISIBLE);
            view_.findViewById(R.id.txtAddonActive).setVisibility(View.GONE);
        }

        ((TextView) view_.findViewById(R.id.txtAddonName)).setText(addon.getDisplayName());
        view_.findViewById(R.id.txtAddonName).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

        // Empty or null validity hides the period text as INVISIBLE, which keeps its space.
        String validity = addon.getValidityText(getString(R.string.addons_addon_recurring), "");
        if (validity == null || validity.isEmpty()) {
            ((TextView) view_.findViewById(R.id.txtAddonPeriod)).setText("");
            view_.findViewById(R.id.txtAddonPeriod).setVisibility(View.INVISIBLE);
        } else {
            validity = String.format(getString(R.string.addons_addon_validity), validity);
            ((TextView) view_.findViewById(R.id.txtAddonPeriod)).setText(validity + " ");
        }

        // A price of 0 shows the free label. Otherwise trailing zeros are stripped before
        // formatting, e.g. 5.0 becomes 5 and 5.50 becomes 5.5.
        String price = addon.getPrice() == 0 ? getString(R.string.addons_addon_price_free) : String.format(getString(R.string.addons_addon_price), Environment.formatBigDecimal(BigDecimal.valueOf(addon.getPrice()).stripTrailingZeros(), 0).toPlainString());
        ((TextView) view_.findViewById(R.id.txtAddonPrice)).setText(price);
        ((TextView) view_.findViewById(R.id.txtAddonLabel)).setText(addon.getIconText());
        // The tag carries the add-on, so a single shared listener can serve every card.
        view_.findViewById(R.id.llClick).setTag(addon);
        view_.findViewById(R.id.llClick).setOnClickListener(clickListenerAddon);
        return view_;
    }

    private final View.OnClickListener clickListenerAddon = (View v) -> {
        StcAddonActive addon = (StcAddonActive) v.getTag();
        addonClick(addon);
    };

    @Override
    protected void goToRechargeMyPrepaidLine() {

        // The recharge request is forwarded only when the parent is a FragmentAddonsMain.
        if (getParentFragment() instanceof FragmentAddonsMain) {
            ((FragmentAddonsMain) getParentFragment()).goToRechargeMyPrepaidLine();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void addonClick(StcAddonActive addon) {
        // The guard also requires a parent fragment, so taps made while detached are dropped.
        if (getContext() == null || getActivity() == null || getParentFragment() == null)
            return;
        Analytics.with(getContext()).track("AO - Active addon card tapped");


        // serviceType is set only by a successful load, and a card exists only after one, so it is
        // non-null here; the prepaid check ignores case.
        showAddonDetailsSheet(addon, msisdn, serviceType.equalsIgnoreCase("prepaid"), prepaidCurrentBalance, mapBenefitsIcons);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
