/*
 * Shows the subscriber's active add-ons in two lists, recurrent and one-time, inside a parent
 * FragmentSTCAddons. Setup and every refresh path (initialize, refreshIfNeeded, onRefreshNeeded,
 * update) go through loadData. loadData clears the lists, shows skeleton placeholders and runs two
 * batch workers that call the parent's loadAddons and loadBtlAddons. The completion callback,
 * posted through handler, shows one of three states: account suspended, no add-ons, or the rows
 * from both results merged. Fields copied from the main result are later sent as extras to the
 * details screen when a row's details view is tapped.
 */
package com.selnenia.vivabahrain.feature.addons.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.addons.ActivitySTCAddonDetails;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonActive;
import com.selnenia.vivabahrain.lib.BatchWorker;
import com.faltenreich.skeletonlayout.SkeletonLayout;

import java.math.BigDecimal;
import java.util.HashMap;

public class FragmentSTCAddonsActive extends FragmentBase {

    /**
     * Vertical container that the no-content and suspended views are appended to and removed from.
     */
    private LinearLayout llContent;
    /**
     * Receives one inflated row per recurrent add-on, or two skeleton rows while loading.
     */
    private LinearLayout llCurrentActiveRecurrent;
    /**
     * Receives one inflated row per one-time add-on, or one skeleton row while loading.
     */
    private LinearLayout llCurrentActiveOneTime;

    /**
     * Holds the inflated no-add-ons view while it is attached, so clearContent can remove it; null
     * when it is not shown.
     */
    private View viewNocontent = null;
    /**
     * Same pattern as viewNocontent, for the suspended-account view.
     */
    private View viewAccountSuspended = null;

    /**
     * These five values are set only from a non-suspended main result and keep their previous
     * values after failed or suspended loads; addonClick passes all of them to the details
     * activity.
     */
    private HashMap<String, String> applicationsIcons = null;
    private String serviceType = null;
    private double prepaidCurrentBalance = 0;
    private String urlRecharge = null;
    private String msisdn = null;

    /*
     *
     * Overridden Methods
     *  - Override ONLY the methods that you want to customize
     *
     * ------------------------------------------------------------------------------------------*/
    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No request codes are handled here; the details screen is started through the parent
        // fragment, so its result goes there.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onInitializeListeners(Context activity) {}

    @Override
    protected void onSaveState(Bundle outState) {}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {

        // Must run before loadData, because clearContent and showSkeletons use the container
        // fields this call assigns.
        loadComponents();

        LinearLayout layout = v.findViewById(R.id.llContent);
        // getLayoutTransition returns null when no transition is set, so this relies on llContent
        // having one in the layout; turning off parent-hierarchy animation keeps content changes
        // from animating the parents' layout.
        layout.getLayoutTransition().setAnimateParentHierarchy(false);

        loadData();
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_stc_addons_active;
    }

    /*-------------------------------------------------------------------------------------------
     *
     * Interface Methods
     *
     * ------------------------------------------------------------------------------------------*/
    @Override
    public boolean refreshIfNeeded(boolean forceRefresh) {
        // forceRefresh is ignored; every call reloads and reports true.
        loadData();
        return true;
    }

    @Override
    protected void onRefreshNeeded() {
        loadData();
    }

    @Override
    public void update(Object... args) {
        // The arguments are ignored; any update triggers a full reload.
        loadData();
    }

    /*-------------------------------------------------------------------------------------------
     *
     * Initialize
     *
     * ------------------------------------------------------------------------------------------*/
    private void loadComponents(){

        llContent = v.findViewById(R.id.llContent);
        llCurrentActiveRecurrent = v.findViewById(R.id.llCurrentActiveRecurrent);
        llCurrentActiveOneTime = v.findViewById(R.id.llCurrentActiveOneTime);
    }

    private void loadData(){

        // The workers and removeMajorError cast the parent to FragmentSTCAddons, so without a
        // parent nothing is cleared or loaded.
        if(getParentFragment() == null){ return; }

        // Clearing before showSkeletons keeps the placeholders from being appended after rows from
        // an earlier load.
        clearContent();
        ((FragmentSTCAddons) getParentFragment()).removeMajorError();

        showSkeletons();

        // Worker ids 1 and 2 are the keys later read from the results map: 1 is the main add-on
        // result, 2 is the BTL result.
        BatchWorker workers = new BatchWorker();
        // Any exception while adding a worker is swallowed, and the batch still starts with
        // whatever workers were added.
        try {
            workers.addWorker(1, () -> ((FragmentSTCAddons) getParentFragment()).loadAddons());
        }catch (Exception e){}

        try {
            workers.addWorker(2, () -> ((FragmentSTCAddons) getParentFragment()).loadBtlAddons());
        }catch (Exception e){}

        workers.startWork(new BatchWorker.IBatchWorker() {
            @Override
            public void onWorkersComplete(HashMap<Integer, Object> results) {
                // The view changes are posted through handler instead of being made directly
                // inside the worker callback.
                handler.post(() -> {

                    // Removes the skeleton rows added by showSkeletons before the final state is
                    // drawn.
                    clearContent();

                    ParseProvider.AddonsResult addonsResult = (ParseProvider.AddonsResult) results.get(1);
                    ParseProvider.AddonsResult addonsResultBtl = (ParseProvider.AddonsResult) results.get(2);

                    if(addonsResult != null) {
                        // A suspended main result wins over everything else; the BTL result is not
                        // looked at and the stored fields keep their old values.
                        if (addonsResult.accountStatus.equalsIgnoreCase("suspended")) {
                            showAccountSuspended();
                            return;
                        }else {
                            applicationsIcons = addonsResult.applicationsIcons;
                            serviceType = addonsResult.serviceType;
                            prepaidCurrentBalance = addonsResult.prepaidCurrentBalance;
                            msisdn = addonsResult.selectedMsisdn;
                            urlRecharge = addonsResult.urlRecharge;

                            if (addonsResultBtl != null) {
                                // BTL entries are appended after the main entries in the main
                                // result's own lists; for example, 2 main recurrent plus 1 BTL
                                // recurrent gives 3 recurrent rows.
                                addonsResult.addonsActiveOneTime.addAll(addonsResultBtl.addonsActiveOneTime);
                                addonsResult.addonsActiveRecurrent.addAll(addonsResultBtl.addonsActiveRecurrent);
                            }

                            // if there is no content then show "no addons available" page
                            if (addonsResult.addonsActiveOneTime.size() == 0 &&
                                    addonsResult.addonsActiveRecurrent.size() == 0) {
                                showNoContent();
                                return;
                            }

                            showContent(addonsResult);
                            return;
                        }
                    }

                    // Reached only when the main result is null, so a BTL result without a main
                    // result still shows the no-add-ons view.
                    showNoContent();
                });
            }

            @Override
            public void onErrorInterrupted() {
                // Both the interrupted and the timed-out errors show the same no-add-ons view, not
                // a separate error view.
                handler.post(() -> showNoContent());
            }

            @Override
            public void onErrorTimedOut() {
                handler.post(() -> showNoContent());
            }
        });
    }

    /*-------------------------------------------------------------------------------------------
     *
     * Skeleton
     *
     * ------------------------------------------------------------------------------------------*/
    private void showSkeletons(){

        // Skipped when getLayoutInflater cannot be used, which leaves the lists empty until the
        // load completes.
        if(isLayoutInflaterInvalid()){ return; }

        // parent
        SkeletonLayout skeletonCurrentActiveRecurrent = v.findViewById(R.id.skeletonCurrentActiveRecurrent);
        // The parent skeletons are switched back by showOriginal in showContent; the error and
        // empty paths do not call it.
        skeletonCurrentActiveRecurrent.showSkeleton();

        SkeletonLayout skeletonCurrentActiveOneTime = v.findViewById(R.id.skeletonCurrentActiveOneTime);
        skeletonCurrentActiveOneTime.showSkeleton();

        // children
        View v0_recurrent = getLayoutInflater().inflate(R.layout.addons_item_current_active_skeleton, null);
        llCurrentActiveRecurrent.addView(v0_recurrent);

        SkeletonLayout skeletonAddonActiveTitle_n = v0_recurrent.findViewById(R.id.skeletonAddonActiveTitle);
        skeletonAddonActiveTitle_n.showSkeleton();

        SkeletonLayout skeletonBenefits_n = v0_recurrent.findViewById(R.id.skeletonBenefits);
        skeletonBenefits_n.showSkeleton();

        SkeletonLayout skeletonAddonActiveFooter_n = v0_recurrent.findViewById(R.id.skeletonAddonActiveFooter);
        skeletonAddonActiveFooter_n.showSkeleton();

        View v1_recurrent = getLayoutInflater().inflate(R.layout.addons_item_current_active_skeleton, null);
        llCurrentActiveRecurrent.addView(v1_recurrent);

        SkeletonLayout skeletonAddonActiveTitle_n1 = v1_recurrent.findViewById(R.id.skeletonAddonActiveTitle);
        skeletonAddonActiveTitle_n1.showSkeleton();

        SkeletonLayout skeletonBenefits_n1 = v1_recurrent.findViewById(R.id.skeletonBenefits);
        skeletonBenefits_n1.showSkeleton();

        SkeletonLayout skeletonAddonActiveFooter_n1 = v1_recurrent.findViewById(R.id.skeletonAddonActiveFooter);
        skeletonAddonActiveFooter_n1.showSkeleton();

        View v0_onetime = getLayoutInflater().inflate(R.layout.addons_item_current_active_skeleton, null);
        llCurrentActiveOneTime.addView(v0_onetime);

        SkeletonLayout skeletonAddonActiveTitle_onetime = v0_onetime.findViewById(R.id.skeletonAddonActiveTitle);
        skeletonAddonActiveTitle_onetime.showSkeleton();

        SkeletonLayout skeletonBenefits_onetime = v0_onetime.findViewById(R.id.skeletonBenefits);
        skeletonBenefits_onetime.showSkeleton();

        SkeletonLayout skeletonAddonActiveFooter_onetime = v0_onetime.findViewById(R.id.skeletonAddonActiveFooter);
        skeletonAddonActiveFooter_onetime.showSkeleton();
    }

    /*-------------------------------------------------------------------------------------------
     *
     * Primary Content
     *
     * ------------------------------------------------------------------------------------------*/
    private void clearContent(){

        // Removes both the skeleton rows and any real rows from a previous load.
        llCurrentActiveOneTime.removeAllViews();
        llCurrentActiveRecurrent.removeAllViews();

        // Undoes the GONE set by showNoContent, showAccountSuspended or showContent, so each load
        // starts with all four sections visible.
        v.findViewById(R.id.clCurrentActiveRecurrent).setVisibility(View.VISIBLE);
        v.findViewById(R.id.llSeperatorCurrentActiveRecurrent).setVisibility(View.VISIBLE);
        v.findViewById(R.id.clCurrentActiveOneTime).setVisibility(View.VISIBLE);
        v.findViewById(R.id.llSeperatorCurrentActiveOneTime).setVisibility(View.VISIBLE);

        // The reference is cleared after removal so a later clearContent does not try to remove an
        // already detached view.
        if(viewNocontent != null){
            llContent.removeView(viewNocontent);
            viewNocontent = null;
        }

        if(viewAccountSuspended != null){
            llContent.removeView(viewAccountSuspended);
            viewAccountSuspended = null;
        }
    }

    private void showNoContent(){

        if(isLayoutInflaterInvalid()){ return; }

        // The view is appended at the end of llContent, after the section blocks that are hidden
        // next.
        viewNocontent = getLayoutInflater().inflate(R.layout.addons_view_noaddons, null);

        v.findViewById(R.id.clCurrentActiveRecurrent).setVisibility(View.GONE);
        v.findViewById(R.id.llSeperatorCurrentActiveRecurrent).setVisibility(View.GONE);
        v.findViewById(R.id.clCurrentActiveOneTime).setVisibility(View.GONE);
        v.findViewById(R.id.llSeperatorCurrentActiveOneTime).setVisibility(View.GONE);

        llContent.addView(viewNocontent);
    }

    private void showAccountSuspended(){

        if(isLayoutInflaterInvalid()){ return; }

        // Same layout change as showNoContent, but with the suspended-account view.
        viewAccountSuspended = getLayoutInflater().inflate(R.layout.view_addons_account_suspended, null);

        v.findViewById(R.id.clCurrentActiveRecurrent).setVisibility(View.GONE);
        v.findViewById(R.id.llSeperatorCurrentActiveRecurrent).setVisibility(View.GONE);
        v.findViewById(R.id.clCurrentActiveOneTime).setVisibility(View.GONE);
        v.findViewById(R.id.llSeperatorCurrentActiveOneTime).setVisibility(View.GONE);

        llContent.addView(viewAccountSuspended);
    }

    private void showContent(ParseProvider.AddonsResult addonsResult){

        if(isLayoutInflaterInvalid()){ return; }

        // Each section is hidden on its own when its list is empty; loadData has already sent the
        // both-empty case to showNoContent.
        if(addonsResult.addonsActiveRecurrent.size() == 0){
            v.findViewById(R.id.clCurrentActiveRecurrent).setVisibility(View.GONE);
            v.findViewById(R.id.llSeperatorCurrentActiveRecurrent).setVisibility(View.GONE);
        }

        if(addonsResult.addonsActiveOneTime.size() == 0){
            v.findViewById(R.id.clCurrentActiveOneTime).setVisibility(View.GONE);
            v.findViewById(R.id.llSeperatorCurrentActiveOneTime).setVisibility(View.GONE);
        }

        // Both parent skeletons are restored even when their section was just hidden.
        SkeletonLayout skeletonCurrentActiveRecurrent = v.findViewById(R.id.skeletonCurrentActiveRecurrent);
        skeletonCurrentActiveRecurrent.showOriginal();

        SkeletonLayout skeletonCurrentActiveOneTime = v.findViewById(R.id.skeletonCurrentActiveOneTime);
        skeletonCurrentActiveOneTime.showOriginal();

        for(StcAddonActive stcS : addonsResult.addonsActiveRecurrent){

            View vs = getActiveAddonView(stcS);
            // Recurrent rows always hide the validity text, overriding what getActiveAddonView
            // set; INVISIBLE keeps the space it takes up.
            vs.findViewById(R.id.txtAddonActiveValidity).setVisibility(View.INVISIBLE);
            llCurrentActiveRecurrent.addView(vs);
        }

        for(StcAddonActive stcA : addonsResult.addonsActiveOneTime){

            View va = getActiveAddonView(stcA);
            llCurrentActiveOneTime.addView(va);
        }
    }

    private View getActiveAddonView(StcAddonActive stcAddonActive){

        View view = getLayoutInflater().inflate(R.layout.addons_item_current_active_new, null);

        // INVISIBLE rather than GONE keeps the row height the same whether or not the
        // expiring-soon tag shows.
        if(stcAddonActive.isExpiresSoon()){
            view.findViewById(R.id.txtAddonActiveTag).setVisibility(View.VISIBLE);
        }else {
            view.findViewById(R.id.txtAddonActiveTag).setVisibility(View.INVISIBLE);
        }

        ((TextView) view.findViewById(R.id.txtAddonActiveTitle)).setText(stcAddonActive.getDisplayName());
        // Text direction follows the app's RTL setting, not the characters in the add-on name.
        view.findViewById(R.id.txtAddonActiveTitle).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

        // The string is formatted before the empty check below, so a missing date still produces
        // text, but that text is then hidden.
        String expDate = String.format(getString(R.string.addons_active_addons_valid), stcAddonActive.getExpiryDate());

        ((TextView) view.findViewById(R.id.txtAddonActiveValidity)).setText(expDate);

        if(stcAddonActive.getExpiryDate() == null || stcAddonActive.getExpiryDate().length() == 0){
            view.findViewById(R.id.txtAddonActiveValidity).setVisibility(View.INVISIBLE);
        }

        view.findViewById(R.id.txtAddonActiveViewDetails).setTag(stcAddonActive);
        view.findViewById(R.id.txtAddonActiveViewDetails).setOnClickListener(clickListenerAddon);

        // -1 means no data amount and leaves the layout's default text; 9999 is shown as the
        // infinity string; otherwise trailing zeros are stripped, e.g. 10.0 becomes "10" and 100.0
        // becomes "100" instead of "1E+2".
        if(stcAddonActive.getTotalData() != -1) {
            ((TextView) view.findViewById(R.id.txtBenefitDataValue)).setText(stcAddonActive.getTotalData() == (double) 9999 ? getString(R.string.generic_infinity) : BigDecimal.valueOf(stcAddonActive.getTotalData()).stripTrailingZeros().toPlainString());
        }

        // Only one minutes line is shown: the first non-empty value in the order international,
        // GCC, on-net, off-net, local. If all are empty, the title and value keep their layout
        // defaults.
        if(stcAddonActive.getInternationalMinutes() != null && stcAddonActive.getInternationalMinutes().length() > 0){

            ((TextView) view.findViewById(R.id.txtBenefitMinsTitle)).setText(R.string.addons_addon_details_int_minutes);

            // "unlimited" is matched without regard to case and shown as the infinity string; any
            // other text is shown as given.
            if(stcAddonActive.getInternationalMinutes().equalsIgnoreCase("unlimited")){
                ((TextView) view.findViewById(R.id.txtBenefitMinsValue)).setText(R.string.generic_infinity);
            }else {
                ((TextView) view.findViewById(R.id.txtBenefitMinsValue)).setText(stcAddonActive.getInternationalMinutes());
            }

        }else if(stcAddonActive.getGccMinutes() != null && stcAddonActive.getGccMinutes().length() > 0){

            ((TextView) view.findViewById(R.id.txtBenefitMinsTitle)).setText(R.string.addons_addon_details_gcc_minutes);

            if(stcAddonActive.getGccMinutes().equalsIgnoreCase("unlimited")){
                ((TextView) view.findViewById(R.id.txtBenefitMinsValue)).setText(R.string.generic_infinity);
            }else {
                ((TextView) view.findViewById(R.id.txtBenefitMinsValue)).setText(stcAddonActive.getGccMinutes());
            }

        }else if(stcAddonActive.getOnNetMinutes() != null && stcAddonActive.getOnNetMinutes().length() > 0){

            ((TextView) view.findViewById(R.id.txtBenefitMinsTitle)).setText(R.string.addons_addon_details_onnet_minutes);

            if(stcAddonActive.getOnNetMinutes().equalsIgnoreCase("unlimited")){
                ((TextView) view.findViewById(R.id.txtBenefitMinsValue)).setText(R.string.generic_infinity);
            }else {
                ((TextView) view.findViewById(R.id.txtBenefitMinsValue)).setText(stcAddonActive.getOnNetMinutes());
            }

        }else if(stcAddonActive.getOffNetMinutes() != null && stcAddonActive.getOffNetMinutes().length() > 0){

            ((TextView) view.findViewById(R.id.txtBenefitMinsTitle)).setText(R.string.addons_addon_details_offnet_minutes);

            if(stcAddonActive.getOffNetMinutes().equalsIgnoreCase("unlimited")){
                ((TextView) view.findViewById(R.id.txtBenefitMinsValue)).setText(R.string.generic_infinity);
            }else {
                ((TextView) view.findViewById(R.id.txtBenefitMinsValue)).setText(stcAddonActive.getOffNetMinutes());
            }

        }else if(stcAddonActive.getLocalMinutes() != null && stcAddonActive.getLocalMinutes().length() > 0){

            ((TextView) view.findViewById(R.id.txtBenefitMinsTitle)).setText(R.string.addons_addon_details_local_minutes);

            if(stcAddonActive.getLocalMinutes().equalsIgnoreCase("unlimited")){
                ((TextView) view.findViewById(R.id.txtBenefitMinsValue)).setText(R.string.generic_infinity);
            }else {
                ((TextView) view.findViewById(R.id.txtBenefitMinsValue)).setText(stcAddonActive.getLocalMinutes());
            }
        }

        // An exact price of 0 puts the "free" label in the unit field and removes the number;
        // otherwise, for example, 2.500 is shown as "2.5".
        if(stcAddonActive.getPrice() == 0){
            ((TextView) view.findViewById(R.id.txtBenefitPriceValueUnit)).setText(getString(R.string.addons_addon_details_free));

            view.findViewById(R.id.txtBenefitPriceValue).setVisibility(View.GONE);
        }else {
            ((TextView) view.findViewById(R.id.txtBenefitPriceValue)).setText(BigDecimal.valueOf(stcAddonActive.getPrice()).stripTrailingZeros().toPlainString());
        }

        return view;
    }

    /*-------------------------------------------------------------------------------------------
     *
     * Click Listeners
     *
     * ------------------------------------------------------------------------------------------*/
    private final View.OnClickListener clickListenerAddon = view -> addonClick((StcAddonActive) view.getTag());


    /*-------------------------------------------------------------------------------------------
     *
     * Click Actions
     *
     * ------------------------------------------------------------------------------------------*/
    private void addonClick(StcAddonActive item){

        // Guards both the Intent context and the parent fragment that starts the activity.
        if(getActivity() == null || getParentFragment() == null){ return; }

        Intent intent = new Intent(getActivity(), ActivitySTCAddonDetails.class);
        // These extras come from the last non-suspended main result, not from the tapped add-on;
        // only "StcAddon" is specific to the row.
        intent.putExtra("MSISDN", msisdn);
        intent.putExtra("URL_RECHARGE", urlRecharge);
        intent.putExtra("StcAddon", item);
        intent.putExtra("APPLICATIONS_ICONS", applicationsIcons);
        intent.putExtra("SERVICE_TYPE", serviceType);
        intent.putExtra("PREPAID_CURRENT_BALANCE", prepaidCurrentBalance);
        // Started through the parent fragment with request code 2048, so the result goes to the
        // parent rather than to this fragment's onActivityResult.
        getParentFragment().startActivityForResult(intent, 2048);
    }
}
