/*
 * Builds one card for each existing plan returned for the device being ordered, decides which
 * action each card offers, and passes taps back to a host callback. loadExistingPlans fetches the
 * plans through EoaDataHandler, then getViewExistingPlan inflates each card and walks a decision
 * tree over the plan's error id, prepaid flag, error text, upgrade list and second-device amounts
 * to pick one fill method. Each fill method shows a status panel, styles the action button through
 * enableActionButton or disableActionButton, and leaves tags on the clSelector view that the
 * bottom-sheet handler reads later. The listener field is assigned only in loadExistingPlans,
 * before any card exists, so every click handler finds it set.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.existingplans.controller;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc3.IEkycApiHandler;
import com.selnenia.vivabahrain.feature.ekyc3.data.Ekyc3DataHandler;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceColor;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceConfiguration;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.ekyc3.model.InstallmentOption;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.eshoponapp.existingplans.element.BottomSheetSelector;
import com.selnenia.vivabahrain.feature.eshoponapp.model.ExistingPlan;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Controller bound to one root view and its card container for its whole life. It can be reloaded
 * by calling loadExistingPlans again, which clears the old cards first.
 */
public class UIControllerExistingPlans {

    /**
     * Root passed to the constructor. It is made visible on a successful load and is the Context
     * source for every string and font lookup in getExistingPlanMessage.
     */
    private final View viewExistingPlans;
    /**
     * Container that receives the inflated cards. It is looked up once in loadComponents, so the
     * root layout must contain R.id.llExistingPlans.
     */
    private LinearLayout llExistingPlans;

    /**
     * Used by the not-eligible panels and stored by disableActionButton for the bottom sheet.
     * Unlike the handlers below it reads no tag, so the views it is set on need no ExistingPlan
     * attached.
     */
    private final OnSingleClickListener clickListenerRevertToNewPlan = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            listener.onRevertToNewPlan();
        }
    };

    /**
     * Each handler from here on casts the clicked view's plain tag to ExistingPlan. It must only
     * be attached to a view whose tag holds the plan, as enableActionButton does for the action
     * button and fillNonElligiblePlan does for the early termination click area; a view with no
     * tag hands null to the host.
     */
    private final OnSingleClickListener clickListenerSelectPlanAndReplace = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            listener.onSelectPlanAndReplace(((ExistingPlan) view.getTag()));
        }
    };

    private final OnSingleClickListener clickListenerSelectPlanAndReplaceMigrate = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            listener.onSelectPlanAndReplaceMigrate(((ExistingPlan) view.getTag()));
        }
    };

    private final OnSingleClickListener clickListenerSelectPlanAndReplaceUpgrade = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            listener.onSelectPlanAndReplaceUpgrade(((ExistingPlan) view.getTag()));
        }
    };

    private final OnSingleClickListener clickListenerMigrate = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            listener.onMigrate(((ExistingPlan) view.getTag()));
        }
    };

    private final OnSingleClickListener clickListenerUpgrade = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            listener.onUpgrade(((ExistingPlan) view.getTag()));
        }
    };

    private final OnSingleClickListener clickListenerSecondDeviceUpgrade = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            listener.onSecondDeviceUpgrade(((ExistingPlan) view.getTag()));
        }
    };

    private final OnSingleClickListener clickListenerSecondDevice = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            listener.onSecondDevice(((ExistingPlan) view.getTag()));
        }
    };

    private final OnSingleClickListener clickListenerSelectPlan = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            listener.onSelectPlan(((ExistingPlan) view.getTag()));
        }
    };

    /**
     * Attached both to the early termination click area and, through enableActionButton, to the
     * action button, and both places tag the plan first.
     */
    private final OnSingleClickListener clickListenerEarlyTermination = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            listener.onEarlyTermination(((ExistingPlan) view.getTag()));
        }
    };

    /**
     * Opens the bottom sheet for a card. It reads the plan from the plain tag and five keyed tags
     * from the same view, all written on clSelector: the plan by displaySelector and the keyed
     * values by enableActionButton or disableActionButton. For a plain select card the layout
     * value is -1 and the message null, and both are passed on as they are.
     */
    private final OnSingleClickListener clickListenerSelector = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {

            // A new sheet is built on every tap, using the tapped view's context.
            new BottomSheetSelector(view.getContext()).display(
                    ((ExistingPlan) view.getTag()),
                    ((Integer)view.getTag(R.string.ep_res_act)),
                    ((View.OnClickListener) view.getTag(R.string.ep_res_act_listener)),
                    ((Integer)view.getTag(R.string.ep_res_layout)),
                    ((View.OnClickListener) view.getTag(R.string.ep_res_layout_listener)),
                    ((Spannable) view.getTag(R.string.ep_res_message))
            );

        }
    };

    /**
     * Host callback, replaced on every loadExistingPlans call. The click handlers read this field
     * at tap time, not when the card is built.
     */
    private UIControllerExistingPlans.IUIControllerExistingPlans listener;

    /**
     * Keeps the root and looks up the card container at once. No plans are shown until
     * loadExistingPlans is called.
     */
    public UIControllerExistingPlans(View viewEshopOnAppPlans) {
        this.viewExistingPlans = viewEshopOnAppPlans;
        loadComponents();
    }

    /**
     * Replaces the shown cards with a fresh set for the given device choice. Only
     * selectedDeviceOrder and deviceConfiguration are dereferenced without a null check; a null
     * installment option or color sends null for each field taken from it. Results arrive through
     * the data listener, so cards are added whenever the handler delivers them, not necessarily
     * before this method returns.
     */
    public void loadExistingPlans(
            final LayoutInflater layoutInflater,
            String sessionId,
            DeviceOrder selectedDeviceOrder,
            InstallmentOption installmentOption,
            DeviceConfiguration deviceConfiguration,
            DeviceColor deviceColor,
            HashMap<String, DeviceColor> colorsHashMap,
            final IEkycApiHandler ekycApiHandler,
            final UIControllerExistingPlans.IUIControllerExistingPlans listener) {

        // Stored before the request so the click handlers on the new cards reach this host.
        this.listener = listener;

        // Old cards are dropped before the request, so a load that fails or returns nothing leaves
        // the container empty.
        llExistingPlans.removeAllViews();

        // The three price fields come from the installment option and are each null when there is
        // no option.
        EoaDataHandler.getInstance().getEoaExistingPlans(
                sessionId,
                selectedDeviceOrder.getSelectedDevice().getProductId(),
                installmentOption == null ? null : installmentOption.getContractPartCode(),
                installmentOption == null ? null : installmentOption.getPerMonthAmountStr(),
                installmentOption == null ? null : installmentOption.getUpFrontAmountStr(),
                deviceConfiguration.getKeyForApis(),
                deviceColor == null ? null : deviceColor.getKey(),
                colorsHashMap,
                ekycApiHandler, new Ekyc3DataHandler.IDataListener() {
                    @Override
                    public void onSuccess(Object object) {

                        // The root is made visible before the empty check, so an empty result
                        // still shows the section, with no cards, while the host gets onDataError.
                        viewExistingPlans.setVisibility(View.VISIBLE);

                        // The payload is cast to a list of ExistingPlan without any check on the
                        // element type.
                        ArrayList<ExistingPlan> list = ((ArrayList<ExistingPlan>) object);

                        // An empty list is reported as a data error, and onPlansLoaded is not
                        // called for it.
                        if (list.size() == 0) {
                            ekycApiHandler.onDataError();
                            return;
                        }

                        // Cards are appended in list order, one inflated layout per plan.
                        for (ExistingPlan existingPlan : list) {
                            View view = getViewExistingPlan(layoutInflater, existingPlan);
                            llExistingPlans.addView(view);
                        }

                        // The host receives the list size, which equals the number of cards added
                        // because each plan yields one card.
                        listener.onPlansLoaded(list.size());

                    }

                    // Both error callbacks leave the root and the emptied container as they are.
                    @Override
                    public void onError(DataResult dataResult) {

                    }

                    @Override
                    public void onError() {

                    }
                });

    }

    /**
     * Caches the container; called once from the constructor.
     */
    private void loadComponents() {
        llExistingPlans = viewExistingPlans.findViewById(R.id.llExistingPlans);
    }

    /**
     * Inflates one card, fills the header, then picks one fill method. Error id 1 cards are
     * handled first and return early; all others fall through to the final selector check. Trace:
     * a non-prepaid plan whose error id is not 1, with an empty error text and no second device,
     * fails checkUpgrade because that needs error text, passes checkSelect, and reaches
     * fillNormalSelect.
     */
    private View getViewExistingPlan(LayoutInflater inflater, ExistingPlan existingPlan) {

        // Inflated with a null parent, so the XML root's layout parameters are dropped and addView
        // later supplies the container's defaults.
        View view = inflater.inflate(R.layout.view_exisiting_plan, null);
        TextView txtActionButton = view.findViewById(R.id.txtActionButton);

        // The header shows the number after Environment.removeCodeFromMsisdn has processed it, and
        // the plan name as the description.
        View viewHeader                 = view.findViewById(R.id.viewHeader);
        ((TextView) viewHeader.findViewById(R.id.txtHeaderPlanTitle))
                .setText(Environment.removeCodeFromMsisdn(existingPlan.getMsisdn()));
        ((TextView) viewHeader.findViewById(R.id.txtHeaderPlanDescription))
                .setText(existingPlan.getName());

        View viewSelector               = view.findViewById(R.id.viewSelector);
        // The admin badge follows the plan here; fillNonElligiblePlan hides it and restores it
        // only for the early termination case.
        viewHeader.findViewById(R.id.txtHeaderPlanAdmin).setVisibility(
                existingPlan.getPlan().isAdmin() ? View.VISIBLE : View.GONE);

        // Inside the in-cart branch the error text is not consulted. Prepaid plans only need an
        // upgrade list to migrate, other plans only need one to upgrade, and the rest get the
        // select-and-replace card. These early returns skip the selector check below, so in-cart
        // cards keep the selector row hidden, except prepaid ones without upgrades, whose
        // non-eligible fill runs its own selector check.
        if (existingPlan.getErrorId() == 1) { //aleady in cart

            if (existingPlan.getPlan().isPrepaid()) { // prepaid

                if (checkMigrateForAlreadyInCart(existingPlan)) { // Migrate
                    fillAlreadyInCartMigrate(view, viewHeader, existingPlan);
                    return view;
                }

                fillNonElligiblePlan(view, viewHeader, existingPlan); // non eligible

                return view;

            }

            if (checkUpgradeForAlreadyInCart(existingPlan)) { // Upgrade
                fillAlreadyInCartUpgrade(view, viewHeader, existingPlan);
                return view;
            }

            fillAlreadyInCartExisting(view, viewHeader, existingPlan); // Select

            return view;

        }

        // Outside the cart, prepaid plans can only migrate or be non eligible; they never reach
        // the upgrade or select branches.
        if (existingPlan.getPlan().isPrepaid()) { // prepaid

            if (checkMigrate(existingPlan)) { // Migrate
                fillMigratePlan(view, viewHeader, existingPlan);
            } else { // non eligible
                fillNonElligiblePlan(view, viewHeader, existingPlan);
            }

        } else if (checkUpgrade(existingPlan)) { // Upgrade

            // A second-device upgrade needs both checkUpgrade and checkSecondDevice. If the device
            // cap, error id 3, is reached but early termination is allowed, the card goes to
            // fillNonElligiblePlan, which then shows the early termination panel instead of the
            // not-eligible badge.
            if (checkSecondDevice(existingPlan)) { // second device upgrade

                if ((existingPlan.getErrorId() == 3 // MAX_DEVICES_REACHED
                        && existingPlan.supportsInstallmentTermination() > 0
                        && existingPlan.isAllowTermination())
                ) { // Not elligible
                    fillNonElligiblePlan(view, viewHeader, existingPlan);
                } else { // second device upgrade
                    fillSecondDevice(view, viewHeader, existingPlan, true);
                }

            } else { // Upgrade
                fillUpgradePlan(view, viewHeader, existingPlan);
            }

        } else if (checkSelect(existingPlan)) { // Select

            // The error text is empty here because checkSelect passed. The second-device variant
            // replaces the plain select card when both extra amounts are positive.
            if (checkSecondDevice(existingPlan)) {
                fillSecondDevice(view, viewHeader, existingPlan, false);
            } else {
                fillNormalSelect(view,viewHeader, existingPlan);
            }

        } else { // non eligible
            // Reached by a non-prepaid plan whose error text is non-empty and that either has no
            // upgrades or whose text equals Already in cart, ignoring case, while its error id is
            // not 1.
            fillNonElligiblePlan(view, viewHeader, existingPlan);
        }

        // The selector row is shown only when displaySelector counts an active device or accessory
        // contract. For non-eligible cards this repeats the check made inside fillNonElligiblePlan
        // with the same arguments.
        view.findViewById(R.id.viewSelector).setVisibility(displaySelector(
                view.findViewById(R.id.viewClick), viewSelector,
                existingPlan, clickListenerSelector) ? View.VISIBLE : View.GONE);

        return view;

    }

    /**
     * Marks the card not eligible and picks the panel by error id: 3 with termination allowed
     * becomes an early termination offer, any other 3 a device cap notice, 4 a contract cap
     * notice, and every other id a generic message in the contract cap panel. Every branch except
     * early termination ends with a disabled action button whose bottom sheet carries the
     * revert-to-new-plan action.
     */
    private void fillNonElligiblePlan(View view, View viewHeader, ExistingPlan existingPlan) {

        // The badge swap comes first; the early termination branch undoes it.
        viewHeader.findViewById(R.id.txtHeaderPlanAdmin).setVisibility(View.GONE);
        viewHeader.findViewById(R.id.txtHeaderPlanNotElligible).setVisibility(View.VISIBLE);

        View viewSelector = view.findViewById(R.id.viewSelector);

        View viewCartFull = view.findViewById(R.id.viewCartFull);
        View viewMaxContractsReached = view.findViewById(R.id.viewMaxContractsReached);
        View viewEarlyTermination = view.findViewById(R.id.viewEarlyTermination);
        View viewMaxDevicesReached = view.findViewById(R.id.viewMaxDevicesReached);
        View viewMigrateRequired = view.findViewById(R.id.viewMigrateRequired);
        View viewSecondContract = view.findViewById(R.id.viewSecondContract);
        View viewSecondContractUpgradeRequired = view.findViewById(R.id.viewSecondContractUpgradeRequired);
        View viewUpgradeRequired = view.findViewById(R.id.viewUpgradeRequired);
        TextView txtActionButton = view.findViewById(R.id.txtActionButton);

        // The contract cap and device cap panels are not set here because each branch below sets
        // both.
        viewSelector.setVisibility(View.GONE);
        viewCartFull.setVisibility(View.GONE);
        viewMigrateRequired.setVisibility(View.GONE);
        viewSecondContract.setVisibility(View.GONE);
        viewSecondContractUpgradeRequired.setVisibility(View.GONE);
        viewUpgradeRequired.setVisibility(View.GONE);
        viewEarlyTermination.setVisibility(View.GONE);

        SpannableString spannableString =  null;
        int layoutId = 0;

        if (existingPlan.getErrorId() == 3) { // MAX_DEVICES_REACHED

            // The returned count picks the singular or plural message: a count of 1 uses
            // et_pay_off_device, a count of 2 or more uses the multiple variant.
            int allowTerminationCount = existingPlan.supportsInstallmentTermination();

            // Needs both a positive count and the plan's own termination flag. With a count of 2
            // but the flag false, the card falls through to the device cap notice.
            if (allowTerminationCount > 0 && existingPlan.isAllowTermination()) {

                viewHeader.findViewById(R.id.txtHeaderPlanNotElligible).setVisibility(View.GONE);
                viewHeader.findViewById(R.id.txtHeaderPlanAdmin).setVisibility(existingPlan.getPlan().isAdmin() ? View.VISIBLE : View.GONE);

                // This panel replaces both cap notices, which the first pass above left untouched,
                // so they are hidden explicitly.
                viewEarlyTermination.setVisibility(View.VISIBLE);
                viewMaxContractsReached.setVisibility(View.GONE);
                viewMaxDevicesReached.setVisibility(View.GONE);

                // The plan is tagged on the click area because clickListenerEarlyTermination reads
                // it from the tag.
                viewEarlyTermination.findViewById(R.id.viewClick).setTag(existingPlan);
                viewEarlyTermination.findViewById(R.id.viewClick).setOnClickListener(clickListenerEarlyTermination);
                int messageKey = allowTerminationCount > 1 ?
                        R.string.et_pay_off_device_multiple :
                        R.string.et_pay_off_device;
                int messageboldKey = allowTerminationCount > 1 ?
                        R.string.et_pay_off_device_multiple_bold :
                        R.string.et_pay_off_device_bold;
                ((TextView) viewEarlyTermination.findViewById(R.id.txtDescription)).setText(getExistingPlanMessage(messageKey, messageboldKey));

                // The message is built a second time, so the bottom sheet gets its own
                // SpannableString instance rather than the one shown in the panel.
                spannableString = getExistingPlanMessage(messageKey, messageboldKey);
                layoutId = R.layout.view_exisiting_plan_early_termination;

                // The button is enabled with select-plan text but opens early termination, and the
                // sheet uses the early termination layout.
                enableActionButton(
                        viewSelector, txtActionButton,
                        R.string.ep_select_plan,
                        layoutId,
                        existingPlan,
                        clickListenerEarlyTermination,
                        spannableString);

                // The return follows directly, so disableActionButton below never runs for this
                // card.
                view.findViewById(R.id.viewSelector).setVisibility(displaySelector(
                        view.findViewById(R.id.viewClick), viewSelector,
                        existingPlan, clickListenerSelector) ? View.VISIBLE : View.GONE);

                return;

            }

            viewMaxContractsReached.setVisibility(View.GONE);
            viewMaxDevicesReached.setVisibility(View.VISIBLE);

            // No tag is set because clickListenerRevertToNewPlan reads none.
            viewMaxDevicesReached.findViewById(R.id.viewClick).setOnClickListener(clickListenerRevertToNewPlan);
            ((TextView) viewMaxDevicesReached.findViewById(R.id.txtDescription))
                    .setText(getExistingPlanMessage(R.string.ep_max_devices_reached, R.string.ep_max_devices_reached_bold));

            spannableString = getExistingPlanMessage(R.string.ep_max_devices_reached, R.string.ep_max_devices_reached_bold);
            layoutId = R.layout.view_exisiting_plan_max_devices_reached;

        } else if (existingPlan.getErrorId() == 4) { // MAX_CONTRACTS_REACHED

            // Only the contract cap panel is shown, and its click area reverts to a new plan.
            viewMaxContractsReached.setVisibility(View.VISIBLE);
            viewMaxDevicesReached.setVisibility(View.GONE);

            viewMaxContractsReached.findViewById(R.id.viewClick).setOnClickListener(clickListenerRevertToNewPlan);
            ((TextView) viewMaxContractsReached.findViewById(R.id.txtDescription))
                    .setText(getExistingPlanMessage(R.string.ep_max_contracts_reached, R.string.ep_max_contracts_reached_bold));

            spannableString = getExistingPlanMessage(R.string.ep_max_contracts_reached, R.string.ep_max_contracts_reached_bold);
            layoutId = R.layout.view_exisiting_plan_max_contracts_reached;

        } else {

            // Any error id other than 3 or 4, including 1 for prepaid in-cart plans without
            // upgrades, gets the generic message but reuses the contract cap panel and its sheet
            // layout.
            viewMaxContractsReached.setVisibility(View.VISIBLE);
            viewMaxDevicesReached.setVisibility(View.GONE);

            viewMaxContractsReached.findViewById(R.id.viewClick).setOnClickListener(clickListenerRevertToNewPlan);
            ((TextView) viewMaxContractsReached.findViewById(R.id.txtDescription))
                    .setText(getExistingPlanMessage(R.string.ep_error_generic, R.string.ep_error_generic_bold));

            spannableString = getExistingPlanMessage(R.string.ep_error_generic, R.string.ep_error_generic_bold);
            layoutId = R.layout.view_exisiting_plan_max_contracts_reached;

        }

        // The disabled button keeps select-plan text but has no click handler; the bottom sheet
        // gets the revert handler for its layout instead.
        disableActionButton(
                viewSelector, txtActionButton,
                R.string.ep_select_plan,
                layoutId,
                spannableString);

        view.findViewById(R.id.viewSelector).setVisibility(displaySelector(
                view.findViewById(R.id.viewClick), viewSelector,
                existingPlan, clickListenerSelector) ? View.VISIBLE : View.GONE);

    }

    /**
     * Shared body of the three in-cart fills: it shows only the cart full panel with its message.
     * It touches neither the selector row nor the action button; each caller sets those up
     * afterwards.
     */
    private void fillAlreadyInCart(
            View view, View viewHeader, ExistingPlan existingPlan) {

        View viewCartFull = view.findViewById(R.id.viewCartFull);
        View viewMaxContractsReached = view.findViewById(R.id.viewMaxContractsReached);
        View viewMaxDevicesReached = view.findViewById(R.id.viewMaxDevicesReached);
        View viewMigrateRequired = view.findViewById(R.id.viewMigrateRequired);
        View viewSecondContract = view.findViewById(R.id.viewSecondContract);
        View viewSecondContractUpgradeRequired = view.findViewById(R.id.viewSecondContractUpgradeRequired);
        View viewUpgradeRequired = view.findViewById(R.id.viewUpgradeRequired);

        viewMaxContractsReached.setVisibility(View.GONE);
        viewMaxDevicesReached.setVisibility(View.GONE);
        viewMigrateRequired.setVisibility(View.GONE);
        viewSecondContract.setVisibility(View.GONE);
        viewSecondContractUpgradeRequired.setVisibility(View.GONE);
        viewUpgradeRequired.setVisibility(View.GONE);

        viewCartFull.setVisibility(View.VISIBLE);

        ((TextView) viewCartFull.findViewById(R.id.txtDescription)).
                setText(getExistingPlanMessage(R.string.ep_cart_full, R.string.ep_cart_full_bold));

    }

    /**
     * In-cart card whose button replaces the cart item with this plan as is. The three in-cart
     * variants differ only in the handler, so the host can tell select, migrate and upgrade
     * replacements apart.
     */
    private void fillAlreadyInCartExisting(
            View view, View viewHeader, ExistingPlan existingPlan) {

        fillAlreadyInCart(view, viewHeader, existingPlan);

        TextView txtActionButton = view.findViewById(R.id.txtActionButton);
        View viewSelector = view.findViewById(R.id.viewSelector);

        // The row is hidden and never checked again, since getViewExistingPlan returns before its
        // selector check for in-cart cards.
        viewSelector.setVisibility(View.GONE);

        enableActionButton(
                viewSelector, txtActionButton,
                R.string.ep_select_and_replace,
                R.layout.view_exisiting_plan_cart_full,
                existingPlan,
                clickListenerSelectPlanAndReplace,
                getExistingPlanMessage(R.string.ep_cart_full, R.string.ep_cart_full_bold));

    }

    /**
     * Prepaid in-cart plan with upgrades; the replacement goes through the migrate callback.
     */
    private void fillAlreadyInCartMigrate(
            View view, View viewHeader, ExistingPlan existingPlan) {

        fillAlreadyInCart(view, viewHeader, existingPlan);

        TextView txtActionButton = view.findViewById(R.id.txtActionButton);
        View viewSelector = view.findViewById(R.id.viewSelector);

        viewSelector.setVisibility(View.GONE);

        enableActionButton(
                viewSelector, txtActionButton,
                R.string.ep_select_and_replace,
                R.layout.view_exisiting_plan_cart_full,
                existingPlan,
                clickListenerSelectPlanAndReplaceMigrate,
                getExistingPlanMessage(R.string.ep_cart_full, R.string.ep_cart_full_bold));

    }

    /**
     * Non-prepaid in-cart plan with at least one upgrade; the replacement goes through the upgrade
     * callback.
     */
    private void fillAlreadyInCartUpgrade(
            View view, View viewHeader, ExistingPlan existingPlan) {

        fillAlreadyInCart(view, viewHeader, existingPlan);

        TextView txtActionButton = view.findViewById(R.id.txtActionButton);
        View viewSelector = view.findViewById(R.id.viewSelector);

        viewSelector.setVisibility(View.GONE);

        enableActionButton(
                viewSelector, txtActionButton,
                R.string.ep_select_and_replace,
                R.layout.view_exisiting_plan_cart_full,
                existingPlan,
                clickListenerSelectPlanAndReplaceUpgrade,
                getExistingPlanMessage(R.string.ep_cart_full, R.string.ep_cart_full_bold));

    }

    /**
     * Prepaid plan with upgrades and no blocking error: shows the migrate-required panel and a
     * view-plans button that calls onMigrate. The same SpannableString instance fills the panel
     * and the bottom sheet.
     */
    private void fillMigratePlan(
            View view, View viewHeader, ExistingPlan existingPlan) {

        View viewSelector = view.findViewById(R.id.viewSelector);

        View viewCartFull = view.findViewById(R.id.viewCartFull);
        View viewMaxContractsReached = view.findViewById(R.id.viewMaxContractsReached);
        View viewMaxDevicesReached = view.findViewById(R.id.viewMaxDevicesReached);
        View viewMigrateRequired = view.findViewById(R.id.viewMigrateRequired);
        View viewSecondContract = view.findViewById(R.id.viewSecondContract);
        View viewSecondContractUpgradeRequired = view.findViewById(R.id.viewSecondContractUpgradeRequired);
        View viewUpgradeRequired = view.findViewById(R.id.viewUpgradeRequired);
        TextView txtActionButton = view.findViewById(R.id.txtActionButton);

        viewSelector.setVisibility(View.GONE);

        viewMaxContractsReached.setVisibility(View.GONE);
        viewMaxDevicesReached.setVisibility(View.GONE);
        viewCartFull.setVisibility(View.GONE);
        viewSecondContract.setVisibility(View.GONE);
        viewSecondContractUpgradeRequired.setVisibility(View.GONE);
        viewUpgradeRequired.setVisibility(View.GONE);

        viewMigrateRequired.setVisibility(View.VISIBLE);

        SpannableString spannableString =
                getExistingPlanMessage(R.string.ep_migrate_required, R.string.ep_migrate_required_bold);

        ((TextView) viewMigrateRequired.findViewById(R.id.txtDescription))
                .setText(spannableString);

        enableActionButton(
                viewSelector, txtActionButton,
                R.string.ep_view_plans,
                R.layout.view_exisiting_plan_migrate_required,
                existingPlan,
                clickListenerMigrate,
                spannableString);

    }

    /**
     * Non-prepaid plan with error text and upgrades but no valid second device: shows the
     * upgrade-required panel and a view-plans button that calls onUpgrade.
     */
    private void fillUpgradePlan(
            View view, View viewHeader, ExistingPlan existingPlan) {

        View viewSelector = view.findViewById(R.id.viewSelector);

        View viewCartFull = view.findViewById(R.id.viewCartFull);
        View viewMaxContractsReached = view.findViewById(R.id.viewMaxContractsReached);
        View viewMaxDevicesReached = view.findViewById(R.id.viewMaxDevicesReached);
        View viewMigrateRequired = view.findViewById(R.id.viewMigrateRequired);
        View viewSecondContract = view.findViewById(R.id.viewSecondContract);
        View viewSecondContractUpgradeRequired = view.findViewById(R.id.viewSecondContractUpgradeRequired);
        View viewUpgradeRequired = view.findViewById(R.id.viewUpgradeRequired);
        TextView txtActionButton = view.findViewById(R.id.txtActionButton);

        viewSelector.setVisibility(View.GONE);

        viewMaxContractsReached.setVisibility(View.GONE);
        viewMaxDevicesReached.setVisibility(View.GONE);
        viewCartFull.setVisibility(View.GONE);
        viewSecondContract.setVisibility(View.GONE);
        viewSecondContractUpgradeRequired.setVisibility(View.GONE);
        viewMigrateRequired.setVisibility(View.GONE);

        viewUpgradeRequired.setVisibility(View.VISIBLE);

        SpannableString spannableString =
                getExistingPlanMessage(R.string.ep_upgrade_required, R.string.ep_upgrade_required_bold);

        ((TextView) viewUpgradeRequired.findViewById(R.id.txtDescription))
                .setText(spannableString);

        enableActionButton(
                viewSelector, txtActionButton,
                R.string.ep_view_plans,
                R.layout.view_exisiting_plan_upgrade_required,
                existingPlan,
                clickListenerUpgrade,
                spannableString);

    }

    /**
     * Reached only after checkSecondDevice passed, so getExtraDevAddAmnt is non-null and positive
     * here. isUpgrade picks the panel, the message pair, the button text, the sheet layout and the
     * callback together: true gives the upgrade-required variant with view-plans text, false the
     * plain second-contract variant with select-plan text.
     */
    private void fillSecondDevice(
            View view, View viewHeader,
            ExistingPlan existingPlan, boolean isUpgrade) {

        View viewSelector = view.findViewById(R.id.viewSelector);

        View viewCartFull = view.findViewById(R.id.viewCartFull);
        View viewMaxContractsReached = view.findViewById(R.id.viewMaxContractsReached);
        View viewMaxDevicesReached = view.findViewById(R.id.viewMaxDevicesReached);
        View viewMigrateRequired = view.findViewById(R.id.viewMigrateRequired);
        View viewSecondContract = view.findViewById(R.id.viewSecondContract);
        View viewSecondContractUpgradeRequired = view.findViewById(R.id.viewSecondContractUpgradeRequired);
        View viewUpgradeRequired = view.findViewById(R.id.viewUpgradeRequired);
        TextView txtActionButton = view.findViewById(R.id.txtActionButton);

        viewSelector.setVisibility(View.GONE);

        viewMaxContractsReached.setVisibility(View.GONE);
        viewMaxDevicesReached.setVisibility(View.GONE);
        viewCartFull.setVisibility(View.GONE);
        viewUpgradeRequired.setVisibility(View.GONE);
        viewMigrateRequired.setVisibility(View.GONE);

        // One and only one of the two second-contract panels ends up visible.
        viewSecondContractUpgradeRequired.setVisibility(isUpgrade ? View.VISIBLE : View.GONE);
        viewSecondContract.setVisibility(isUpgrade? View.GONE : View.VISIBLE);

        View viewToAddText = isUpgrade ?
                viewSecondContractUpgradeRequired : viewSecondContract;

        // The amount loses its trailing zeros, is passed to Environment.formatBigDecimal with 2,
        // and toPlainString writes the result without exponent notation.
        String amount = Environment.formatBigDecimal(
                existingPlan.getExtraDevAddAmnt().stripTrailingZeros(),
                2).toPlainString();

        // The string resource serves as a format pattern with the amount as its argument. The bold
        // span then covers as many leading characters as the bold resource is long, so the styled
        // prefix is measured against the formatted text.
        SpannableString spannableString =
                getExistingPlanMessage(
                        String.format(
                        viewToAddText.getContext().getString(
                                isUpgrade ?
                                        R.string.ep_second_contract_upgrade_required:
                                        R.string.ep_second_contract),
                        amount),
                        isUpgrade ?
                                R.string.ep_second_contract_upgrade_required_bold:
                                R.string.ep_second_contract_bold);

        ((TextView) viewToAddText.findViewById(R.id.txtDescription)).setText(spannableString);

        enableActionButton(
                viewSelector, txtActionButton,
                isUpgrade ? R.string.ep_view_plans : R.string.ep_select_plan,
                isUpgrade ?
                        R.layout.view_exisiting_plan_second_contract_upgrade_required :
                        R.layout.view_exisiting_plan_second_contract,
                existingPlan,
                isUpgrade ? clickListenerSecondDeviceUpgrade : clickListenerSecondDevice,
                spannableString);

    }

    /**
     * Eligible non-prepaid plan without a valid second device: no status panel, an enabled
     * select-plan button, and -1 with a null message for the bottom sheet because no panel layout
     * applies.
     */
    private void fillNormalSelect(
            View view, View viewHeader, ExistingPlan existingPlan) {

        View viewSelector = view.findViewById(R.id.viewSelector);

        View viewCartFull = view.findViewById(R.id.viewCartFull);
        View viewMaxContractsReached = view.findViewById(R.id.viewMaxContractsReached);
        View viewMaxDevicesReached = view.findViewById(R.id.viewMaxDevicesReached);
        View viewMigrateRequired = view.findViewById(R.id.viewMigrateRequired);
        View viewSecondContract = view.findViewById(R.id.viewSecondContract);
        View viewSecondContractUpgradeRequired = view.findViewById(R.id.viewSecondContractUpgradeRequired);
        View viewUpgradeRequired = view.findViewById(R.id.viewUpgradeRequired);
        TextView txtActionButton = view.findViewById(R.id.txtActionButton);

        viewSelector.setVisibility(View.GONE);

        viewMaxContractsReached.setVisibility(View.GONE);
        viewMaxDevicesReached.setVisibility(View.GONE);
        viewSecondContractUpgradeRequired.setVisibility(View.GONE);
        viewSecondContract.setVisibility(View.GONE);
        viewCartFull.setVisibility(View.GONE);
        viewUpgradeRequired.setVisibility(View.GONE);
        viewMigrateRequired.setVisibility(View.GONE);

        enableActionButton(
                viewSelector, txtActionButton,
                R.string.ep_select_plan,
                -1,
                existingPlan,
                clickListenerSelectPlan,
                null);

    }

    /**
     * Migration needs a prepaid plan with a non-empty upgrade list, and getPlanUpgrades must not
     * be null because size is called on it. With a non-empty error text the result is true unless
     * the text equals Already in cart in any letter case, so already in cart gives false.
     */
    private boolean checkMigrate(ExistingPlan existingPlan) {

        if (!existingPlan.getPlan().isPrepaid() || existingPlan.getPlanUpgrades().size() <= 0)
            return false;

        if (existingPlan.getError() == null ||
                existingPlan.getError().length() == 0)
            return true;

        return !existingPlan.getError().equalsIgnoreCase("Already in cart");

    }

    /**
     * In-cart variant: the error text is ignored, and only prepaid status and the upgrade count
     * matter.
     */
    private boolean checkMigrateForAlreadyInCart(ExistingPlan existingPlan) {

        if (!existingPlan.getPlan().isPrepaid() || existingPlan.getPlanUpgrades().size() <= 0)
            return false;

        return true;

    }

    /**
     * The opposite of checkSelect on the error text: an upgrade needs a non-empty error text plus
     * at least one upgrade, and the text must not be Already in cart in any case. Example: error
     * text X with two upgrades gives true; the same plan with no error text gives false and is
     * then tested by checkSelect.
     */
    private boolean checkUpgrade(ExistingPlan existingPlan) {

        if (existingPlan.getError() == null ||
                existingPlan.getError().length() <= 0 ||
                existingPlan.getPlanUpgrades().size() <= 0)
            return false;

        return !existingPlan.getError().equalsIgnoreCase("Already in cart");

    }

    /**
     * An in-cart upgrade only needs one upgrade or more; the prepaid test is made by the caller
     * beforehand.
     */
    private boolean checkUpgradeForAlreadyInCart(ExistingPlan existingPlan) {
        return existingPlan.getPlanUpgrades().size() > 0;
    }

    /**
     * True for a null or empty error text, whatever the error id or upgrade list.
     */
    private boolean checkSelect(ExistingPlan existingPlan) {

        return (existingPlan.getError() == null ||
                existingPlan.getError().length() == 0);

    }

    /**
     * Both amounts must be positive. The extra device amount is checked by sign, so 0.750 passes,
     * and the discount uses doubleValue, so 0.001 passes.
     */
    private boolean checkSecondDevice(ExistingPlan existingPlan) {

        if (existingPlan.isSecondDevice()) {

            // The null checks run before signum and doubleValue, so a plan flagged as second
            // device with a missing amount gets the ordinary upgrade or select card instead of
            // throwing.
            if (existingPlan.getExtraDevAddAmnt() == null || existingPlan.getExtraDevAddAmnt().signum() <= 0)
                return false;

            if (existingPlan.getParentDidDiscountAmount() == null || existingPlan.getParentDidDiscountAmount().doubleValue() <= 0.0)
                return false;

            return true;

        }

        return false;

    }

    /**
     * Counts the plan's still-running device contracts and accessories, writes a matching summary
     * into txtUnderPlan, wires clSelector and the outer click area, and returns whether anything
     * was counted. The caller shows the selector row only when this returns true.
     */
    private boolean displaySelector(View viewClickSelector, View root, ExistingPlan existingPlan, View.OnClickListener listener) {

        int deviceCount = 0;

        // getAddonContracts must not be null. A contract counts only when its end date, parsed
        // with the dd/MM/yyyy pattern, is later than the current time from Date.getTime and it has
        // an associated device; an end date at or before now is skipped.
        for (ExistingPlan.AddonContract addonContract : existingPlan.getAddonContracts()) {

            if (Environment.getDateAsLong(
                    addonContract.getContractEndDate(), "dd/MM/yyyy") <= new Date().getTime())
                continue;

            if (addonContract.getAssociatedDevice() == null)
                continue;

            deviceCount ++;

        }

        int accessoryCount = 0;

        // Accessories need only a future end date; no device check applies to them.
        for (ExistingPlan.CollectedAccessoryDetails collectedAccessoryDetails : existingPlan.getCollectedAccessoriesDetails()) {

            if (Environment.getDateAsLong(
                    collectedAccessoryDetails.getContractEndDate(),
                    "dd/MM/yyyy") <= new Date().getTime())
                continue;

            accessoryCount ++;

        }

        // Example: 2 devices and 1 accessory pick the multiple-devices-one-accessory string
        // formatted with 2; 1 device and 3 accessories pick the one-device-multiple-accessories
        // string with 3; 2 and 3 use both counts, devices first. The single & on two booleans
        // gives the same result as && here.
        if (accessoryCount > 0 && deviceCount > 0) {

            String title =
                    accessoryCount == 1 & deviceCount == 1 ?
                            root.getContext().getString(R.string.ep_one_device_one_accessory_under_plan) :
                            accessoryCount == 1 ?
                                    String.format(root.getContext().getString(R.string.ep_multiple_devices_one_accessory_under_plan), deviceCount) :
                                    deviceCount == 1 ?
                                            String.format(root.getContext().getString(R.string.ep_one_device_multiple_accessories_under_plan), accessoryCount) :
                                            String.format(root.getContext().getString(R.string.ep_multiple_devices_accessories_under_plan), deviceCount, accessoryCount);

            ((TextView) root.findViewById(R.id.txtUnderPlan)).setText(title);

        } else if (deviceCount > 0) {

            // The inner greater-than-one test is always true when reached, since deviceCount is
            // positive in this branch; the accessory branch below follows the same pattern.
            if (deviceCount == 1) {
                ((TextView) root.findViewById(R.id.txtUnderPlan)).
                        setText(R.string.ep_one_device_under_plan);
            } else if (deviceCount > 1) {
                String title = String.format(root.getContext().
                                getString(R.string.ep_multiple_devices_under_plan), deviceCount);
                ((TextView) root.findViewById(R.id.txtUnderPlan)).setText(title);
            }

        } else if (accessoryCount > 0) {

            if (accessoryCount == 1) {
                ((TextView) root.findViewById(R.id.txtUnderPlan)).
                        setText(R.string.ep_one_accessory_under_plan);
            } else if (accessoryCount > 1) {
                String title = String.format(root.getContext().
                        getString(R.string.ep_multiple_accessories_under_plan), accessoryCount);
                ((TextView) root.findViewById(R.id.txtUnderPlan)).setText(title);
            }

        }

        // clSelector gets the plan tag and the passed handler even when nothing is counted. With
        // the keyed tags from enableActionButton or disableActionButton, this is everything
        // clickListenerSelector reads.
        root.findViewById(R.id.clSelector).setTag(existingPlan);
        root.findViewById(R.id.clSelector).setOnClickListener(listener);


        boolean isUnderPLan = deviceCount > 0 || accessoryCount > 0;

        // The outer click area stores clSelector as its tag and forwards taps to
        // clickListenerSelector with clSelector as the view, so the sheet reads clSelector's tags
        // rather than its own. When nothing is counted its handler is cleared. Every caller passes
        // clickListenerSelector, so both taps open the same sheet.
        viewClickSelector.setTag(root.findViewById(R.id.clSelector));
        viewClickSelector.setOnClickListener(isUnderPLan ? new OnSingleClickListener() {
            @Override
            public void onPerformClick(View view) {

                View clSelectorLayout = ((View) view.getTag());
                clickListenerSelector.onClick(clSelectorLayout);

            }
        } : null);

        return isUnderPLan;

    }

    /**
     * Greys out the button with the disabled background, onboarding text color and 40 percent
     * opacity, and removes its click handler. On clSelector it records the button text, no button
     * action, the panel layout with the revert-to-new-plan action, and the message, so the bottom
     * sheet gets the revert action for its layout and none for its button.
     */
    private void disableActionButton(
            View viewSelector, TextView txtActionButton,
            int textRes, int layoutRes,
            Spannable spannableString) {

        txtActionButton.setText(textRes);
        txtActionButton.setBackgroundResource(R.drawable.shape_existing_plan_act_disabled_bg);
        txtActionButton.setTextColor(ContextCompat.getColor(txtActionButton.getContext(), R.color.coloronboardingtext));
        txtActionButton.setAlpha(0.4f);
        txtActionButton.setOnClickListener(null);
        viewSelector.findViewById(R.id.clSelector).setTag(R.string.ep_res_act, textRes);
        viewSelector.findViewById(R.id.clSelector).setTag(R.string.ep_res_act_listener, null);
        viewSelector.findViewById(R.id.clSelector).setTag(R.string.ep_res_layout, layoutRes);
        viewSelector.findViewById(R.id.clSelector).setTag(R.string.ep_res_layout_listener, clickListenerRevertToNewPlan);
        viewSelector.findViewById(R.id.clSelector).setTag(R.string.ep_res_message, spannableString);

    }

    /**
     * Mirror of disableActionButton: full opacity, link color, and on clSelector the same handler
     * as the button action with no layout action. layoutRes and the message may be -1 and null, as
     * fillNormalSelect passes.
     */
    private void enableActionButton(
            View viewSelector, TextView txtActionButton,
            int textRes, int layoutRes,
            Object tag, View.OnClickListener clickListener,
            Spannable spannableString) {

        txtActionButton.setText(textRes);
        txtActionButton.setBackgroundResource(R.drawable.rippleeffectbuttonhollowpinktransparent);
        txtActionButton.setTextColor(ContextCompat.getColor(txtActionButton.getContext(), R.color.colorlink));
        txtActionButton.setAlpha(1.0f);
        // The tag is set along with the handler because every plan handler casts it back to
        // ExistingPlan.
        txtActionButton.setTag(tag);
        txtActionButton.setOnClickListener(clickListener);
        viewSelector.findViewById(R.id.clSelector).setTag(R.string.ep_res_act, textRes);
        viewSelector.findViewById(R.id.clSelector).setTag(R.string.ep_res_act_listener, clickListener);
        viewSelector.findViewById(R.id.clSelector).setTag(R.string.ep_res_layout, layoutRes);
        viewSelector.findViewById(R.id.clSelector).setTag(R.string.ep_res_layout_listener, null);
        viewSelector.findViewById(R.id.clSelector).setTag(R.string.ep_res_message, spannableString);

    }

    /**
     * Loads a message and a bold resource, then styles the first boldMsg.length() characters of
     * the message; the bold text itself is never searched for, only its length is used. Example: a
     * 12-character bold resource styles characters 0 to 11. An empty bold resource leaves the
     * message unstyled. The bold length must not exceed the message length, or setSpan throws
     * IndexOutOfBoundsException.
     */
    private SpannableString getExistingPlanMessage(final int mainMessage, final int boldMessage) {

        String message = viewExistingPlans.getContext().getString(mainMessage);
        String boldMsg = viewExistingPlans.getContext().getString(boldMessage);
        SpannableString generatedSpanMSG = new SpannableString(message);

        if (boldMsg.length() > 0) {

            try {

                // If the font asset cannot be loaded, the catch applies plain Typeface.BOLD. Only
                // the loaded typeface's style flag goes into the StyleSpan, not the font face
                // itself.
                Typeface tstIndiFont =
                        Typeface.createFromAsset(
                                viewExistingPlans.getContext().getResources().getAssets(),
                                "fonts/" + "stcforward_bold.ttf");

                generatedSpanMSG.setSpan(new StyleSpan(tstIndiFont.getStyle()), 0,
                        boldMsg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            } catch (Exception e) {

                generatedSpanMSG.setSpan(new StyleSpan(Typeface.BOLD), 0,
                        boldMsg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            }

        }

        return generatedSpanMSG;

    }

    /**
     * Same styling for a message that is already a string, used for the formatted second-device
     * text; the bold length still comes from a resource.
     */
    private SpannableString getExistingPlanMessage(final String mainMessage, final int boldMessage) {

        String message = mainMessage;
        String boldMsg = viewExistingPlans.getContext().getString(boldMessage);
        SpannableString generatedSpanMSG = new SpannableString(message);

        if (boldMsg.length() > 0) {

            try {

                Typeface tstIndiFont =
                        Typeface.createFromAsset(
                                viewExistingPlans.getContext().getResources().getAssets(),
                                "fonts/" + "stcforward_bold.ttf");

                generatedSpanMSG.setSpan(new StyleSpan(tstIndiFont.getStyle()), 0,
                        boldMsg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            } catch (Exception e) {

                generatedSpanMSG.setSpan(new StyleSpan(Typeface.BOLD), 0,
                        boldMsg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            }

        }

        return generatedSpanMSG;

    }

    /**
     * Host contract: onPlansLoaded receives the number of cards built, and onRevertToNewPlan comes
     * from the not-eligible panels and from the sheets of disabled buttons. Each other method is
     * called by its matching click handler, with the plan taken from the tapped view's tag.
     */
    public interface IUIControllerExistingPlans {
        void onPlansLoaded(int length);
        void onRevertToNewPlan();
        void onSelectPlan(ExistingPlan existingPlan);
        void onSecondDevice(ExistingPlan existingPlan);
        void onUpgrade(ExistingPlan existingPlan);
        void onSecondDeviceUpgrade(ExistingPlan existingPlan);
        void onMigrate(ExistingPlan existingPlan);
        void onSelectPlanAndReplace(ExistingPlan existingPlan);
        void onSelectPlanAndReplaceUpgrade(ExistingPlan existingPlan);
        void onSelectPlanAndReplaceMigrate(ExistingPlan existingPlan);
        void onEarlyTermination(ExistingPlan existingPlan);
    }

}
