/*
 * Shows the cart for a guest home-broadband order and reports what the user sees and does to
 * Segment Analytics and Adjust. The activity takes the SimOrder from its launching intent and then
 * relies on the parent cart activity's lifecycle. initialize draws an empty cart and calls
 * loadCart; showCartItems then builds a single item card (plan, router, optional shared SIMs,
 * optional discounted device), fills the total to pay and fires a cart-view event. One total
 * formula is reused for the price label, the summary sheet, the analytics values and the checkout
 * event: upfront + advance + VAT + delivery − discount − promo-code discount. Inherited state
 * (simOrder, cart, llItems, ekyc2Data, vivaProfile) is shared, and most helpers read the inherited
 * cart field for pricing rather than their argument.
 */
package com.selnenia.vivabahrain.feature.home5gbb;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.VivaAppClass;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryMethod;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc3.ActivityEkyc3Cart;
import com.selnenia.vivabahrain.feature.ekyc3.data.Ekyc3DataHandler;
import com.selnenia.vivabahrain.feature.ekyc3.element.BottomSheetDialogCartSummary;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Properties.Product;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Guest home-broadband variant of the cart screen. It overrides the parent's hooks for setup,
 * rendering, totals, summary and analytics, and adds the item-row builders and event payload
 * helpers.
 */
public class ActivityEoaGuestHbbCart extends ActivityEkyc3Cart {

    @Override
    protected void onCreate() {
        // simOrder must be assigned before super.onCreate(), because initialize and
        // getDeliveryMethod dereference it. Without the "SimOrder" extra the activity finishes
        // instead of building any UI.
        if (getIntent()!=null && getIntent().hasExtra("SimOrder")){
            simOrder = getIntent().getParcelableExtra("SimOrder");
            super.onCreate();
        }
        else
        {
            finish();
        }
    }

    @Override
    protected void resetEkycSessionOrder() {
        // The session reset runs on a new background thread that is started and never joined, so
        // this method returns before the reset completes.
        Thread thread = new Thread(() -> DataAccess.getInstance().resetEkyc2SimOrderSession());
        thread.start();
    }

    @Override
    protected void initialize() {
        loadComponents();

        // An order without an HBB part cannot be shown here. It goes to haltOrder, and the return
        // skips the listener wiring and loadCart below.
        if (simOrder.getHbbOrder()==null)
        {
            haltOrder();
            return;
        }

        findViewById(R.id.ivClearCart).setOnClickListener(clickListenerClearCart);

        // The guest progress bar replaces the step-progress view, and setProgressStep then styles
        // its markers.
        findViewById(R.id.viewProgressGuest).setVisibility(View.VISIBLE);
        findViewById(R.id.clStepProgress).setVisibility(View.GONE);
        setProgressStep();

        // A null cart renders the empty state (no items, zero total, hidden sub header) before
        // loadCart is called.
        showCartItems(null);
        loadCart();
    }

    @Override
    protected SimDeliveryMethod getDeliveryMethod() {
        return simOrder.getDeliveryMethod();
    }

    @Override
    protected void showCartItems(ParseProvider.Ekyc3Cart c) {
        // Clearing first keeps repeated calls from stacking cards. It also means a null cart
        // leaves the list empty.
        llItems.removeAllViews();

        if (c == null){
            fillTotalToPay();
            findViewById(R.id.txtSubHeader).setVisibility(View.INVISIBLE);
            return;
        }

        showCartItem(c);
        String subHeader;

        // After the clear, showCartItem adds exactly one card, so the count here is 1 and the
        // single-item string is used. The count is still passed into the format.
        if (llItems.getChildCount()==1) subHeader = String.format(getString(R.string.ekyc3_cart_one_item), llItems.getChildCount());
        else subHeader = String.format(getString(R.string.ekyc3_cart_multiple_items), llItems.getChildCount());
        findViewById(R.id.txtSubHeader).setVisibility(View.VISIBLE);
        { ((TextView) findViewById(R.id.txtSubHeader)).setText(subHeader); }

        fillTotalToPay(c);

        // A cart-view analytics event is sent every time a non-null cart is rendered, not only the
        // first time.
        ecomSegmentCartView(c);
    }

    @Override
    protected void fillTotalToPay(ParseProvider.Ekyc3Cart c) {
        View view = findViewById(R.id.viewCartPrice);

        // The total is rounded to two decimals for display. A null cart or null totalPricing shows
        // zero.
        BigDecimal totalAmount = getTotalAmountTopay(c);
        ((TextView)view.findViewById(R.id.txtCartPriceValue)).setText(Environment.formatBigDecimal(totalAmount,2).toPlainString());
    }

    /**
     * The result is upfront + advance + VAT + delivery − discount − promo discount. For example,
     * upfront 10, advance 5, VAT 1.5, delivery 2, discount 3 and promo 1 give 15 + 1.5 + 2 − 3 − 1
     * = 14.5. Only the cart and totalPricing are null-checked, not the individual amounts.
     */
    private static BigDecimal getTotalAmountTopay(ParseProvider.Ekyc3Cart cart) {
        if (cart==null || cart.totalPricing==null) return BigDecimal.ZERO;

        BigDecimal pricingTotal = cart.totalPricing.upfront.add(cart.totalPricing.advance);
        BigDecimal pricingCashback = cart.totalPricing.discount;
        return pricingTotal.add(cart.totalPricing.vat).add(cart.totalPricing.delivery).subtract(pricingCashback).subtract(Ekyc3DataHandler.getInstance().getPromoCodeDiscount());
    }

    /**
     * The summary opens first, then the Segment checkout event and the Adjust event are sent in
     * that order. Both events read the cart field, so a cart must be loaded.
     */
    @Override
    protected void checkoutClicked() {
        openEoaGuestHbbOrderSummary();

        ecomSegmentCheckoutStarted();
        adjustEventCheckoutStarted();
    }

    @Override
    protected void viewSummaryClicked() {
        // Does nothing until a cart has been loaded. After that, totalPricing is used without a
        // null check.
        if (cart == null) return;

        BottomSheetDialogCartSummary bsDialogCd = new BottomSheetDialogCartSummary(this);

        BigDecimal pricingTotal = cart.totalPricing.upfront.add(cart.totalPricing.advance);
        BigDecimal pricingVat = cart.totalPricing.vat;
        // No offer line is passed to the summary sheet.
        BigDecimal pricingOffer = null;
        BigDecimal pricingCashback = cart.totalPricing.discount;
        BigDecimal pricingDelivery = cart.totalPricing.delivery;
        // Same formula as getTotalAmountTopay, so the sheet's total matches the cart's price
        // label.
        BigDecimal pricingAmount = pricingTotal.add(cart.totalPricing.vat).add(cart.totalPricing.delivery).subtract(pricingCashback).subtract(Ekyc3DataHandler.getInstance().getPromoCodeDiscount());

        // The order-summary event is sent each time the sheet is opened, before it is displayed.
        segmentOrderSumamry(pricingAmount);

        // The listener sends the sheet's checkout back through checkoutClicked, so checkout from
        // the sheet and from the cart follow the same path and send the same events.
        bsDialogCd.display(cart.traConfirmDescription,
                pricingTotal,
                pricingVat,
                pricingOffer,
                pricingCashback,
                simOrder.getDeliveryMethod(),
                pricingDelivery,
                Ekyc3DataHandler.getInstance().getPromoCodeDiscount(),
                pricingAmount,
                null,
                true,
                new BottomSheetDialogCartSummary.IBottomSheetDialogCartSummary() {
                    @Override
                    public void onCheckout() {
                        checkoutClicked();
                    }

                    @Override
                    public void onTotalUpfrontInfoClicked() {
                        displaySTCDialog(R.string.ekyc3_cart_summary_totalupfront,R.string.ekyc3_cart_summary_totalupfront_info,R.string.generic_ok);
                    }

                    @Override
                    public void onOpenExternalPage(String url) {
                        openExternal(url);
                    }

                    @Override
                    public void onTotalDeviceAmountWhyVatClicked() {
                        displaySTCDialog(R.string.ekyc_vat,R.string.ekyc3_cart_summary_totaldeviceamount_whyvat_popup,R.string.generic_ok);
                    }

                    // Dismissing the sheet needs no cleanup.
                    @Override
                    public void onDismissed() {

                    }
                });
    }


    @Override
    protected void segmentOrderSumamry(BigDecimal orderAmount) {
        // "-" is sent when the amount is null or formatting throws, so the event is still tracked.
        String amount= "-";
        try {
            if (orderAmount !=null)
                amount = Environment.formatBigDecimal(orderAmount, 2).toPlainString();
        } catch (Exception e) {
            amount= "-";
        }

        // Any cart part that is missing is reported as "NA", so all three product-name keys are
        // always present.
        String plan1 = (cart != null && cart.plan != null)?cart.plan.planName:"NA";
        String plan2 = (cart != null && cart.broadbandEquipment != null)?cart.broadbandEquipment.ocProductName:"NA";
        String plan3 = (cart != null && cart.discountedEquipment != null)?cart.discountedEquipment.ocProductName:"NA";
        Properties properties = new Properties()
                .putValue("user_type", "guest")
                .putValue("amount", amount)
                .putValue("product_name1", plan1)
                .putValue("product_name2", plan2)
                .putValue("product_name3", plan3);

        Analytics.with(this).track("eAPP - Checkout Order Summary Viewed",properties);
        // The same event is also written to the app trace with a guest prefix.
        DataAccess.getInstance().writeTrace("GUEST "+ "KYC3"+ ": " +"eAPP - Checkout Order Summary Viewed");
    }

    /**
     * Gives all four step markers the same step shape and all three connectors the primary color.
     */
    protected void setProgressStep() {
        View vProgress= findViewById(R.id.viewProgressGuest);

        vProgress.findViewById(R.id.llOne).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        vProgress.findViewById(R.id.llTwo).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        vProgress.findViewById(R.id.llThree).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));

        vProgress.findViewById(R.id.txtOne).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
        vProgress.findViewById(R.id.txtTwo).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
        vProgress.findViewById(R.id.txtThree).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
        vProgress.findViewById(R.id.txtFour).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
    }

    /**
     * Builds the single card for the whole cart. The inflated view has no parent until it is added
     * to llItems at the end. Optional rows are hidden first and shown again only when their data
     * exists. c.plan and c.broadbandEquipment are used without null checks.
     */
    protected void showCartItem(ParseProvider.Ekyc3Cart c) {
        View view = getLayoutInflater().inflate(R.layout.view_eoa_hbb_cart_item, null);

        View viewPromosAdd = view.findViewById(R.id.viewPromosAdd);
        View viewPromosCashback = view.findViewById(R.id.viewPromosCashback);


        View viewPlanItem = view.findViewById(R.id.viewPlanItem);
        View viewRouterItem = view.findViewById(R.id.viewRouterItem);
        View viewSharedSimsItem = view.findViewById(R.id.viewSharedSimsItem);
        View viewDeviceItem = view.findViewById(R.id.viewDeviceItem);
        View viewAddDeviceItem = view.findViewById(R.id.viewAddDeviceItem);

        viewSharedSimsItem.setVisibility(View.GONE);
        viewDeviceItem.setVisibility(View.GONE);
        viewAddDeviceItem.setVisibility(View.GONE);
        viewPromosAdd.setVisibility(View.GONE);
        viewPromosCashback.setVisibility(View.GONE);


        showBBPlanItem(viewPlanItem, c.plan);
        showBBRouterDevice(viewRouterItem, c.broadbandEquipment);

        // The shared-SIMs row appears only when the plan includes at least one shared SIM.
        if (c.plan.sharedSimsCount > 0)
            showBBSharedSimsCount(viewSharedSimsItem, c.plan);

        // For a cashback plan, the cashback amount is formatted into the title and two fixed
        // substrings are colored inside it.
        if (c.plan.hbbCashbackPromo){
            viewPromosCashback.setVisibility(View.VISIBLE);


            String firstString= String.format(getString(R.string.eoa_hbb_cart_promo_message_cashback_title), c.plan.cashbackAmount);
            String greenString= getString(R.string.eoa_hbb_promos_cashback_desc_green_bold);
            String purpleString= getString(R.string.eoa_hbb_promos_cashback_desc_purple_bold);

            // Highlight the green and purple parts of the cashback message
            Spannable firstSpannableString = new SpannableString(firstString);
            // Each span covers the first occurrence of its substring. For example, if the title
            // were "Get 5 BD back" and the green text "5 BD", the span would run from 4 to 8.
            int start1 = firstString.indexOf(greenString);
            int end1 = start1 + greenString.length();
            firstSpannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorgreen)),
                    firstString.indexOf(greenString), end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            int start2 = firstString.indexOf(purpleString);
            int end2 = start2 + purpleString.length();
            firstSpannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)),
                    firstString.indexOf(purpleString), end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ((TextView) viewPromosCashback.findViewById(R.id.txtAddDeviceTitle)).setText(firstSpannableString);

        }

        // The discounted-device row is shown only when the cart has that equipment. Otherwise the
        // add-device row stays hidden.
        if (c.discountedEquipment!=null){
            showHbbDiscountedEquipment(viewDeviceItem, c.discountedEquipment);
        }else {
            showHbbAddDiscountedEquipment(viewAddDeviceItem);

        }


        llItems.addView(view);
    }

    /**
     * Fills the plan row. The name and number come from the argument, but prices and the
     * contract-link decision come from the cart field.
     */
    protected void showBBPlanItem(View view, ParseProvider.Ekyc3CartPlan c) {
        ((TextView) view.findViewById(R.id.txtDeviceName)).setText(c.planName);
        ((TextView) view.findViewById(R.id.txtNumber)).setText(Environment.removeCodeFromMsisdn(c.planSelectedNumber));

        // A null or empty contract duration shows the no-contract text instead of a formatted
        // duration.
        if (c.planContractDuration!=null && !c.planContractDuration.isEmpty()){
            String durationText= String.format(getString(R.string.eoa_hbb_cart_item_plan_contract), c.planContractDuration);
            ((TextView) view.findViewById(R.id.txtContractDuration)).setText(durationText);
        }
        else
        {
            ((TextView) view.findViewById(R.id.txtContractDuration)).setText(R.string.ekyc2_nocontract);
        }

        // The monthly price is planMrc plus planMrc × Environment.VAT, rounded up at three
        // decimals and shown at two. For example, with planMrc 10 and a VAT of 0.10 the result is
        // 11.000, shown as 11.00.
        BigDecimal monthlyValue = cart.pricing.expectedPrices.planMrc.add(cart.pricing.expectedPrices.planMrc.multiply(Environment.VAT)).setScale(3, RoundingMode.UP);
        ((TextView) view.findViewById(R.id.txtMonthlyValue)).setText(Environment.formatBigDecimal(monthlyValue,2).toPlainString());

        // The upfront text is set only for a positive plan breakdown. Otherwise the layout's own
        // text remains.
        if (cart.pricing.breakDownPlan.doubleValue()>0){
            ((TextView) view.findViewById(R.id.txtUpfrontValue)).setText(String.format(getString(R.string.eoa_hbb_upfront_price_value), Environment.formatBigDecimal(cart.pricing.breakDownPlan,2).toPlainString()));
        }

        // Items in this cart cannot be removed from the card.
        view.findViewById(R.id.ivRemoveItem).setVisibility(View.GONE);

        // For postpaid plans, the contract link is shown when the plan is existing, has a contract
        // duration, or uses a number category other than bronze_numbers.
        boolean showContract =  ((cart.plan.serviceType != null) && (cart.plan.serviceType.equalsIgnoreCase("postpaid"))) &&
                (cart.plan.isExisting == 1 ||
                        ((cart.plan.planContractDuration!=null && !cart.plan.planContractDuration.isEmpty())) ||
                        (cart.plan.planNumberCategoryId != null && !cart.plan.planNumberCategoryId.equalsIgnoreCase("bronze_numbers")));
        // A cart with both a plan and equipment also shows the contract link, whatever the plan
        // type.
        boolean showContractBB = (cart.plan!=null && cart.equipment!=null);
        if (showContract || showContractBB){
            view.findViewById(R.id.txtViewContractSummary).setVisibility(View.VISIBLE);
            view.findViewById(R.id.txtViewContractSummary).setOnClickListener(clickListenerContractSummary);

            // acceptContractsNeeded is cleared only in this branch. If no link is shown, it keeps
            // its previous value.
            acceptContractsNeeded=false;
        }
    }

    /**
     * The router's contract term and monthly price come from the cart's refresh add-on prices, not
     * from the equipment object. Only the name comes from the equipment.
     */
    protected void showBBRouterDevice(View view, ParseProvider.Ekyc3CartBroadbandEquipment equipment) {
        view.setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.txtDeviceName)).setText(equipment.ocProductName);

        String durationText= String.format(getString(R.string.eoa_hbb_cart_item_router_contract), cart.pricing.expectedPrices.refreshAddonContractTerm);
        ((TextView) view.findViewById(R.id.txtContractDuration)).setText(durationText);

        ((TextView) view.findViewById(R.id.txtMonthlyValue)).setText(Environment.formatBigDecimal(cart.pricing.expectedPrices.refreshAddonMrc,2).toPlainString());

        // The router's upfront text appears only when its breakdown amount is positive.
        if (cart.pricing.breakDownBroadbandEquipment.doubleValue()>0){
            ((TextView) view.findViewById(R.id.txtUpfrontValue)).setText(String.format(getString(R.string.eoa_hbb_upfront_price_value), Environment.formatBigDecimal(cart.pricing.breakDownBroadbandEquipment,2).toPlainString()));
        }
    }

    /**
     * The shared-SIMs row reuses the plan's contract duration and shows sharedSimMrc as its
     * monthly value.
     */
    protected void showBBSharedSimsCount(View view, ParseProvider.Ekyc3CartPlan c) {
        view.setVisibility(View.VISIBLE);

        String title= String.format(getString(R.string.eoa_hbb_cart_item_shared_sims), c.sharedSimsCount);
        ((TextView) view.findViewById(R.id.txtDeviceName)).setText(title);

        String durationText= String.format(getString(R.string.eoa_hbb_cart_item_plan_contract), c.planContractDuration);
        ((TextView) view.findViewById(R.id.txtContractDuration)).setText(durationText);

        ((TextView) view.findViewById(R.id.txtMonthlyValue)).setText(Environment.formatBigDecimal(cart.pricing.expectedPrices.sharedSimMrc,2).toPlainString());
        // The info icon opens a dialog that explains SIM sharing.
        view.findViewById(R.id.ivSharedSimInfo).setOnClickListener(v -> { displaySTCDialog(R.string.eoa_hbb_sharing_sims_info_title, R.string.eoa_hbb_sharing_sims_info_message, R.string.generic_ok);});
    }

    /**
     * The discounted-device row takes its name and contract from the equipment and its monthly and
     * upfront prices from the cart's pricing.
     */
    private void showHbbDiscountedEquipment(View view, ParseProvider.Ekyc3CartDiscountedEquipment equipment){
        view.setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.txtDeviceName)).setText(equipment.ocProductName);

        String durationText= String.format(getString(R.string.eoa_hbb_cart_item_device_contract), equipment.contractDuration);
        ((TextView) view.findViewById(R.id.txtContractDuration)).setText(durationText);


        ((TextView) view.findViewById(R.id.txtMonthlyValue)).setText(Environment.formatBigDecimal(cart.pricing.expectedPrices.discountedDeviceMrc,2).toPlainString());

        if (cart.pricing.breakDownDiscountEquipment.doubleValue()>0){
            ((TextView) view.findViewById(R.id.txtUpfrontValue)).setText(String.format(getString(R.string.eoa_hbb_upfront_price_value), Environment.formatBigDecimal(cart.pricing.breakDownDiscountEquipment,2).toPlainString()));
        }


        // The device image is loaded asynchronously into the card's image view.
        Picasso.get().load(equipment.image)
                .into((ImageView) view.findViewById(R.id.ivCartItem));
        view.findViewById(R.id.ivRemoveItem).setVisibility(View.GONE);
    }

    /**
     * The add-device row is always hidden in this cart.
     */
    private void showHbbAddDiscountedEquipment(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Sends the Segment checkout event. The session id comes from ekyc2Data when present,
     * otherwise from simOrder, otherwise from the sessionID field.
     */
    private void ecomSegmentCheckoutStarted(){
        Properties properties = new Properties();
        properties.putValue("session_id", ekyc2Data==null?(simOrder==null?sessionID:simOrder.getSessionID()):ekyc2Data.getSessionID());
        // The value uses the same total formula as the price label, with trailing zeros stripped
        // and formatting to one decimal.
        properties.putValue("value", Environment.formatBigDecimal(cart.totalPricing.upfront.add(cart.totalPricing.advance).add(cart.totalPricing.delivery).subtract(cart.totalPricing.discount).subtract(Ekyc3DataHandler.getInstance().getPromoCodeDiscount()).add(cart.totalPricing.vat).stripTrailingZeros(), 1).toPlainString());
        properties.putValue("discount", Environment.formatBigDecimal(cart.totalPricing.discount.stripTrailingZeros(),1).toPlainString());
        properties.putValue("currency", "BHD");

        // Products are added in the order plan, router, shared SIMs, discounted device. The event
        // is sent only if at least one product exists.
        List<Properties.Product> products = new ArrayList<>();
        if (cart.plan != null) products.add(getEcomSegmentPlanProduct(cart.plan));
        if (cart.broadbandEquipment != null) products.add(getEcomSegmentBroadbandEquipmentProduct(cart.broadbandEquipment));
        if (cart.plan.sharedSimsCount >0) products.add(getEcomSegmentSharedSimsProduct(cart.plan));
        if (cart.discountedEquipment != null) products.add(getEcomSegmentDiscountedEquipmentProduct(cart.discountedEquipment));
        if (!products.isEmpty()) {
            properties.putProducts(products.toArray(new Properties.Product[0]));

            // The full JSON payload is traced only when logging is enabled.
            if (Environment.LOGGING) DataAccess.getInstance().writeTrace("Checkout Started" + "\n" + properties.toJsonObject().toString());
            Analytics.with(this).track("Checkout Started", properties);
        }
    }

    @Override
    protected void ecomSegmentCartRemove5gHbb(ParseProvider.Ekyc3Cart c){
        try {
            Properties properties = new Properties();
            properties.putValue("session_id", ekyc2Data==null?(simOrder==null?sessionID:simOrder.getSessionID()):ekyc2Data.getSessionID());
            properties.putValue("adid",VivaAppClass.adid);
            properties.putValue("value", Environment.formatBigDecimal(c.totalPricing.upfront.add(c.totalPricing.advance).add(c.totalPricing.delivery).subtract(c.totalPricing.discount).subtract(Ekyc3DataHandler.getInstance().getPromoCodeDiscount()).add(c.totalPricing.vat).stripTrailingZeros(), 1).toPlainString());

            List<Properties.Product> products = new ArrayList<>();
            if (c.plan != null) products.add(getEcomSegmentPlanProduct(c.plan));
            if (c.broadbandEquipment != null) products.add(getEcomSegmentBroadbandEquipmentProduct(c.broadbandEquipment));
            if (c.plan.sharedSimsCount >0) products.add(getEcomSegmentSharedSimsProduct(c.plan));
            if (c.discountedEquipment != null) products.add(getEcomSegmentDiscountedEquipmentProduct(c.discountedEquipment));
            if (!products.isEmpty()) {
                properties.putProducts(products.toArray(new Properties.Product[0]));

                if (Environment.LOGGING) DataAccess.getInstance().writeTrace("Product Removed" + "\n" + properties.toJsonObject().toString());
                Analytics.with(this).track("Product Removed", properties);
            }
        } catch (Exception e) {
            DataAccess.getInstance().writeTrace(e);
        }
    }

    /**
     * Builds the cart-view event with the same session id, value and product list as the checkout
     * event, plus the adid. Exceptions are traced and swallowed.
     */
    private void ecomSegmentCartView(ParseProvider.Ekyc3Cart c){
        try {
            Properties properties = new Properties();
            properties.putValue("session_id", ekyc2Data==null?(simOrder==null?sessionID:simOrder.getSessionID()):ekyc2Data.getSessionID());
            properties.putValue("adid",VivaAppClass.adid);
            properties.putValue("value", Environment.formatBigDecimal(c.totalPricing.upfront.add(c.totalPricing.advance).add(c.totalPricing.delivery).subtract(c.totalPricing.discount).subtract(Ekyc3DataHandler.getInstance().getPromoCodeDiscount()).add(c.totalPricing.vat).stripTrailingZeros(), 1).toPlainString());

            List<Properties.Product> products = new ArrayList<>();
            if (c.plan != null) products.add(getEcomSegmentPlanProduct(c.plan));
            if (c.broadbandEquipment != null) products.add(getEcomSegmentBroadbandEquipmentProduct(c.broadbandEquipment));
            if (c.plan.sharedSimsCount >0) products.add(getEcomSegmentSharedSimsProduct(c.plan));
            if (c.discountedEquipment != null) products.add(getEcomSegmentDiscountedEquipmentProduct(c.discountedEquipment));
            if (!products.isEmpty()) {
                properties.putProducts(products.toArray(new Properties.Product[0]));

                if (Environment.LOGGING) DataAccess.getInstance().writeTrace("Cart Viewed" + "\n" + properties.toJsonObject().toString());
                Analytics.with(this).track("Cart Viewed", properties);
            }
        } catch (Exception e) {
            DataAccess.getInstance().writeTrace(e);
        }
    }

    /**
     * The Product is created with empty id, sku and zero price, and those keys are then removed so
     * that only the custom keys below are sent. price is added back as the router's monthly price.
     */
    private Product getEcomSegmentBroadbandEquipmentProduct(ParseProvider.Ekyc3CartBroadbandEquipment br){
        Product product = new Product("","",0);
        product.remove("id");
        product.remove("sku");
        product.remove("price");

        product.putValue("eshop_cart_id", br.eshopCartId);
        product.putValue("cart_id", br.cartId);
        product.putValue("category", br.ocCategoryName);
        product.putValue("product_id", br.productId);
        product.putValue("product_name", br.ocProductName);
        product.putValue("brand", br.ocManufacturer);
        product.putValue("variant", "");
        // The contract term string is parsed to an int, with 0 passed as the fallback.
        product.putValue("contract", Environment.tryParseInt(cart.pricing.expectedPrices.refreshAddonContractTerm, 0));
        product.putValue("payment_term", "installment");
        product.putValue("price", cart.pricing.expectedPrices.refreshAddonMrc.doubleValue());
        product.putValue("quantity", 1);
        product.putValue("currency", "BHD");
        return product;
    }

    /**
     * The shared-SIMs product uses fixed category, brand and product id values. Its name and
     * quantity both come from sharedSimsCount, and it carries the plan's id and name.
     */
    private Product getEcomSegmentSharedSimsProduct(ParseProvider.Ekyc3CartPlan br){
        Product product = new Product("","",0);
        product.remove("id");
        product.remove("sku");
        product.remove("price");

        product.putValue("eshop_cart_id", br.eshopCartId);
        product.putValue("cart_id", br.cartId);
        product.putValue("category", "Sim Card");
        product.putValue("brand", "stc");
        product.putValue("product_id", "StandardSIM");
        product.putValue("product_name", br.sharedSimsCount +" Sharing SIM");
        product.putValue("variant","");
        product.putValue("plan_id", br.productId);
        product.putValue("plan_name", br.planName);
        product.putValue("contract", Environment.tryParseInt(br.planContractDuration, 0));
        product.putValue("price", cart.pricing.expectedPrices.sharedSimMrc.doubleValue());
        product.putValue("quantity", br.sharedSimsCount);
        product.putValue("currency", "BHD");
        return product;
    }

    /**
     * The discounted-device product takes its ids, names and contract from the equipment and its
     * price from discountedDeviceMrc.
     */
    private Product getEcomSegmentDiscountedEquipmentProduct(ParseProvider.Ekyc3CartDiscountedEquipment de){
        Product product = new Product("","",0);
        product.remove("id");
        product.remove("sku");
        product.remove("price");

        product.putValue("eshop_cart_id", de.eshopCartId);
        product.putValue("cart_id", de.cartId);
        product.putValue("category", de.ocCategoryName);
        product.putValue("product_id", de.productId);
        product.putValue("product_name", de.ocProductName);
        product.putValue("brand", de.ocManufacturer);
        product.putValue("variant", "");
        product.putValue("contract", Environment.tryParseInt(de.contractDuration, 0));
        product.putValue("payment_term", "installment");
        product.putValue("price", cart.pricing.expectedPrices.discountedDeviceMrc.doubleValue());
        product.putValue("quantity", 1);
        product.putValue("currency", "BHD");
        return product;
    }

    /**
     * Sends the Adjust checkout event. The amount is the unrounded total from getTotalAmountTopay,
     * and the global parameters are set before the event is built.
     */
    private void adjustEventCheckoutStarted(){
        BigDecimal amount = getTotalAmountTopay(cart);

        setAdjustGlobalCallbackParameters(vivaProfile.getUsername());
        setAdjustGlobalPartnerParameters(vivaProfile.getUsername(), "Guest");

        // Every parameter is added twice, once as a partner parameter and once as a callback
        // parameter, with identical values.
        AdjustEvent e = new AdjustEvent("gueajq");
        e.addPartnerParameter("item_id", getCheckoutStartedIds());
        e.addPartnerParameter("item_name", getCheckoutStartedNames());
        e.addPartnerParameter("user_id", vivaProfile.getUsername());
        // The username is sent in plain text and also as its Environment.sha256 hash.
        e.addPartnerParameter("user_number_hashed", Environment.sha256(vivaProfile.getUsername()));
        e.addPartnerParameter("user_email_hashed", "");
        e.addPartnerParameter("user_status", "Guest");
        e.addPartnerParameter("item_category", getCheckoutStartedCategories());
        e.addPartnerParameter("content_type", "product");
        e.addPartnerParameter("quantity", getCheckoutStartedQuantities());
        e.addPartnerParameter("plan_status", getCheckoutStartedItemStatuses());

        e.addPartnerParameter("currency", "BHD");
        e.addPartnerParameter("value", amount.toPlainString());

        e.addCallbackParameter("item_id", getCheckoutStartedIds());
        e.addCallbackParameter("item_name", getCheckoutStartedNames());
        e.addCallbackParameter("user_id", vivaProfile.getUsername());
        e.addCallbackParameter("user_number_hashed", Environment.sha256(vivaProfile.getUsername()));
        e.addCallbackParameter("user_email_hashed", "");
        e.addCallbackParameter("user_status", "Guest");
        e.addCallbackParameter("item_category", getCheckoutStartedCategories());
        e.addCallbackParameter("content_type", "product");
        e.addCallbackParameter("quantity", getCheckoutStartedQuantities());
        e.addCallbackParameter("plan_status", getCheckoutStartedItemStatuses());

        e.addCallbackParameter("currency", "BHD");
        e.addCallbackParameter("value", amount.toPlainString());

        Adjust.trackEvent(e);
    }

    /**
     * All five list helpers append in the same order and under the same conditions, so index i
     * means the same cart part in each array.
     */
    private String getCheckoutStartedIds(){
        JSONArray ids = new JSONArray();
        if (cart.plan != null) ids.put(cart.plan.productId);
        if (cart.broadbandEquipment != null) ids.put(cart.broadbandEquipment.productId);
        if (cart.plan.sharedSimsCount >0) ids.put("StandardSIM");
        if (cart.discountedEquipment != null) ids.put(cart.discountedEquipment.productId);
        return ids.toString();
    }

    private String getCheckoutStartedNames(){
        JSONArray names= new JSONArray();
        if (cart.plan != null) names.put(cart.plan.planName);
        if (cart.broadbandEquipment != null) names.put(cart.broadbandEquipment.ocProductName);
        if (cart.plan.sharedSimsCount >0) names.put(cart.plan.sharedSimsCount +" Sharing SIM");
        if (cart.discountedEquipment != null) names.put(cart.discountedEquipment.ocProductName);
        return names.toString();
    }

    private String getCheckoutStartedCategories(){
        JSONArray categories = new JSONArray();
        if (cart.plan != null) categories.put(cart.plan.metaDataCategoryName);
        if (cart.broadbandEquipment != null) categories.put(cart.broadbandEquipment.ocCategoryName);
        if (cart.plan.sharedSimsCount >0) categories.put("Sim Card");
        if (cart.discountedEquipment != null) categories.put(cart.discountedEquipment.ocCategoryName);
        return categories.toString();
    }

    /**
     * Single parts count as 1 and shared SIMs count as their number. For example, a plan, a router
     * and 2 shared SIMs give [1,1,2].
     */
    private String getCheckoutStartedQuantities(){
        JSONArray quantities = new JSONArray();
        if (cart.plan != null) quantities.put(1);
        if (cart.broadbandEquipment != null) quantities.put(1);
        if (cart.plan.sharedSimsCount >0) quantities.put(cart.plan.sharedSimsCount);
        if (cart.discountedEquipment != null) quantities.put(1);
        return quantities.toString();
    }

    /**
     * The plan entry is "new" and each other present part adds ",", so this array has the same
     * length as the others.
     */
    private String getCheckoutStartedItemStatuses(){
        JSONArray item_name = new JSONArray();
        if (cart.plan != null) item_name.put("new");
        if (cart.broadbandEquipment != null) item_name.put(",");
        if (cart.plan.sharedSimsCount >0) item_name.put(",");
        if (cart.discountedEquipment != null) item_name.put(",");
        return item_name.toString();
    }
}
