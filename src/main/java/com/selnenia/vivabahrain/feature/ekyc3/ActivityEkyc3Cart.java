/*
 * Shows the cart for a guest device order and leads either to checkout or to clearing the order.
 * On start, the cart items are first built from the selections held in deviceOrder.
 * Ekyc3DataHandler then fetches the server cart, and the same views are rebuilt from its pricing,
 * together with the promo-code and pay-later views. Every total adds the cart's totalPricing parts
 * and subtracts the promo discount, which is read fresh from the Ekyc3DataHandler singleton on
 * each call. Checkout stores the cart's TRA text as the order disclaimer and opens
 * ActivityEkyc3OrderSummary. Cart views, removals and checkouts are reported to Segment, and
 * checkout start is also reported to Adjust.
 */
package com.selnenia.vivabahrain.feature.ekyc3;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.VivaAppClass;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ImageCacheProvider;
import com.selnenia.vivabahrain.data.providers.ParseProvider.Ekyc3Cart;
import com.selnenia.vivabahrain.data.providers.ParseProvider.Ekyc3CartEquipment;
import com.selnenia.vivabahrain.data.providers.ParseProvider.Ekyc3CartPlan;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryMethod;
import com.selnenia.vivabahrain.feature.ekyc3.base.Ekyc3ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc3.data.Ekyc3DataHandler;
import com.selnenia.vivabahrain.feature.ekyc3.element.BottomSheetDialogCartSummary;
import com.selnenia.vivabahrain.feature.promocodes.element.BottomSheetDialogApc;
import com.selnenia.vivabahrain.feature.tra.contracts.element.SheetContractAccept;
import com.selnenia.vivabahrain.feature.tra.contracts.element.SheetContractDetails;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Cart screen for the guest device flow. The base classes supply sessionID, deviceOrder,
 * vivaProfile and handler, and getFlow pins the flow to GUEST_DEVICE.
 */
public class ActivityEkyc3Cart extends Ekyc3ActivityBase {
    /**
     * Container for the cart item rows. It is assigned in loadComponents, so showCartItems must
     * not run before that.
     */
    protected LinearLayout llItems;
    /**
     * Note shown only when the server cart has 36-month contracts. It stays hidden until loadCart
     * decides otherwise.
     */
    protected View viewCartPayLater;
    /**
     * Checked by checkoutClicked to decide whether the contract-accept sheet must be confirmed
     * before moving on. showCartItems resets it to false on every render.
     */
    protected boolean acceptContractsNeeded = false;

    /**
     * Server cart from the last successful loadCart. It stays null until then, and every handler
     * that reads it either checks for null or is only reachable once it is set.
     */
    protected Ekyc3Cart cart = null;


    @Override
    protected int getContentView() {
        return R.layout.activity_ekyc3_cart;
    }

    @Override
    protected int getEkyc2ToolbarTitle() {
        return R.string.ekyc3_cart;
    }

    /**
     * Builds the screen once the base activity has finished its own creation work.
     */
    @Override
    protected void onPostCreate() {
        initialize();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected Ekyc2ActivityBase.Flow getFlow() {
        return Ekyc2ActivityBase.Flow.GUEST_DEVICE;
    }

    /**
     * Recomputes the total on return because the promo discount is not stored in the cart.
     * fillTotalToPay reads it from Ekyc3DataHandler each time. Before the first load, cart is null
     * and the placeholder dash stays.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (cart != null)
            fillTotalToPay(cart);
    }

    /**
     * Only reacts when preProcessResult has not already dealt with the result and the result
     * really failed. API errors get their own dialog and other failures a generic one. Either way
     * the dialog is given a callback that finishes this activity.
     */
    @Override
    public <T> void onError(DataResult result, Class<T> apiClass, final String methodName) {
        if (!preProcessResult(result)) {
            if(result.failed()) {
                if (result.failedWithApiError()) {
                    displayApiError(result.getApiError(), () -> finish());
                } else {
                    displayErrorDialog(result, () -> finish());
                }
            }
        }
    }

    /**
     * Resets the server-side device order session for sessionID on a new background thread, so the
     * calling thread does not wait for the DataAccess call.
     */
    @Override
    protected void resetEkycSessionOrder() {
        new Thread(() -> DataAccess.getInstance().resetEkyc3DeviceOrderSession(sessionID, true)).start();
    }

    /**
     * Each listener below only forwards to its handler method. Keeping them as fields lets the
     * same instance be attached wherever it is needed.
     */
    protected final OnSingleClickListener clickListenerViewSummary = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            viewSummaryClicked();
        }
    };

    protected final OnSingleClickListener clickListenerCheckout = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            checkoutClicked();
        }
    };

    protected final OnSingleClickListener clickListenerClearCart = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            clearCartClicked();
        }
    };

    protected final OnSingleClickListener clickListenerPromoCode = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onPromoCodeClicked();
        }
    };

    protected final OnSingleClickListener clickListenerRemovePromoCode = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onRemovePromoCodeClicked();
        }
    };

    protected final OnSingleClickListener clickListenerContractSummary = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            displayContractSummarySheet();
        }
    };

    /**
     * Order matters here: loadComponents assigns llItems and viewCartPayLater before anything
     * draws into them. Without a selected device, the order is halted and nothing else is wired or
     * fetched. The placeholder render uses only local selections, so the screen has content while
     * loadCart waits for the server.
     */
    protected void initialize() {
        loadComponents();

        if (deviceOrder.getSelectedDevice() == null) {
            haltOrder();
            return;
        }

        findViewById(R.id.ivClearCart).setOnClickListener(clickListenerClearCart);

        showCartItems(null);

        loadCart();
    }

    /**
     * Wires the price bar and hides the promo-code and pay-later views up front. That way none of
     * them flash before the cart data decides their state.
     */
    protected void loadComponents() {
        View viewCartPrice = findViewById(R.id.viewCartPrice);
        viewCartPrice.findViewById(R.id.llClicker).setOnClickListener(clickListenerViewSummary);

        TextView txtContinue = viewCartPrice.findViewById(R.id.txtContinue);
        txtContinue.setOnClickListener(clickListenerCheckout);

        llItems = findViewById(R.id.llItems);

        // Both promo views start hidden. showCartApc, called after the cart loads, is the only
        // other place that sets their visibility.
        findViewById(R.id.viewCartApc).setVisibility(View.GONE);
        findViewById(R.id.viewCartApcApplied).setVisibility(View.GONE);

        viewCartPayLater = findViewById(R.id.viewCartPayLater);

        viewCartPayLater.setVisibility(View.GONE);
    }

    /**
     * Fetches the server cart for this session and delivery method. On success it stores the cart
     * first, because showCartItems, fillTotalToPay and the Segment helpers all read the cart
     * field. Both error callbacks do nothing, so the placeholder rows built by initialize stay on
     * screen.
     */
    protected void loadCart() {
        Ekyc3DataHandler.getInstance().getCart(sessionID, getDeliveryMethod(), this, new Ekyc3DataHandler.IDataListener() {
            @Override
            public void onSuccess(Object resultData) {
                cart = (Ekyc3Cart) resultData;

                showCartItems(cart);

                // The promo-view update is posted with two nested 300 ms delays, so it runs about
                // 600 ms after the cart arrives. Both branches call showCartApc, differing only in
                // the flag passed.
                handler.postDelayed(() -> {
                    if (Ekyc3DataHandler.getInstance().getPromoCode() == null) {
                        handler.postDelayed(() -> {
                            showCartApc(false);
                        }, 300);
                    } else {
                        handler.postDelayed(() -> {
                            showCartApc(true);
                        }, 300);
                    }
                }, 300);

                // The pay-later note is posted 300 ms later and shown only for carts with 36-month
                // contracts. Otherwise it is hidden right away.
                if (cart.has36mContracts) {
                    handler.postDelayed(() -> {
                        showCartItemPayLaterMessage(cart.payLaterAmount);
                    }, 300);
                } else {
                    viewCartPayLater.setVisibility(View.GONE);
                }

                // Reports the cart view with the freshly stored cart. ecomSegmentViewCart reads
                // cart.totalPricing, so this must come after the assignment above.
                ecomSegmentViewCart(cart.equipment, cart.plan);
            }

            @Override
            public void onError() {
            }

            @Override
            public void onError(DataResult dataResult) {
            }
        });
    }

    /**
     * Delivery method sent with the cart request. It comes from the in-progress deviceOrder.
     */
    protected SimDeliveryMethod getDeliveryMethod() {
        return deviceOrder.getDeliveryMethod();
    }

    /**
     * Rebuilds all rows from scratch. A null cart means placeholder mode, which uses deviceOrder
     * selections. A non-null cart means server mode. The device row is always added, and the plan
     * row only when a plan exists, so the item count is 1 or 2.
     */
    protected void showCartItems(Ekyc3Cart ekyc3Cart) {
        llItems.removeAllViews();

        // Cleared before the rows are built. getPlanItem(Ekyc3Cart) is the only other place that
        // assigns it while rendering.
        acceptContractsNeeded = false;

        View viewDevice;

        if (ekyc3Cart == null) {
            viewDevice = getDeviceItem();
        } else {
            // The addon price is added into the cart object's own equipment.mrcAmount. From here
            // on, the monthly figure shown on the device row, and anywhere else that reads
            // mrcAmount, includes the addon. For example, an mrcAmount of 20 with an addon of 3
            // becomes 23.
            if(ekyc3Cart.equipment.hasSpecialAddon) {
                ekyc3Cart.equipment.mrcAmount = ekyc3Cart.equipment.mrcAmount.add(ekyc3Cart.equipment.specialAddonPrice);
            }

            viewDevice = getDeviceItem(ekyc3Cart);

            // The addon badge is attached after the row exists, because addDeviceSpecialAddon
            // looks up its view inside that row.
            if(ekyc3Cart.equipment.hasSpecialAddon) {
                addDeviceSpecialAddon(ekyc3Cart.equipment, viewDevice);
            }
        }

        llItems.addView(viewDevice);

        View viewPlan;

        // In placeholder mode the plan row depends on deviceOrder having a selected plan. In
        // server mode it depends on the cart's plan. Either way a missing plan leaves a single
        // row.
        if (ekyc3Cart == null) {
            if (deviceOrder.getSelectedPlan() != null) {
                viewPlan = getPlanItem();
            } else {
                viewPlan = null;
            }
        } else {
            if (ekyc3Cart.plan != null) {
                viewPlan = getPlanItem(ekyc3Cart);
            } else {
                viewPlan = null;
            }
        }

        if (viewPlan != null) {
            llItems.addView(viewPlan);
        }

        // The total follows the same mode: a dash without a cart, and the computed amount with
        // one.
        if (ekyc3Cart == null) {
            fillTotalToPay();
        } else {
            fillTotalToPay(ekyc3Cart);
        }

        String strSubHeader;

        // The singular and plural strings are both formatted with the child count. With only a
        // device this gives 1, and with a device and a plan it gives 2.
        if (llItems.getChildCount() == 1) {
            strSubHeader = getString(R.string.ekyc3_cart_one_item);
            strSubHeader = String.format(strSubHeader, llItems.getChildCount());
        } else {
            strSubHeader = getString(R.string.ekyc3_cart_multiple_items);
            strSubHeader = String.format(strSubHeader, llItems.getChildCount());
        }

        TextView txtSubHeader = findViewById(R.id.txtSubHeader);
        txtSubHeader.setText(strSubHeader);
    }

    /**
     * Called after cart load and after a promo code is applied or removed. As written, it sets
     * both promo views to GONE.
     */
    private void showCartApc(boolean requested) {
        View viewCartApcApplied = findViewById(R.id.viewCartApcApplied);
        View viewCartApc = findViewById(R.id.viewCartApc);

        viewCartApcApplied.setVisibility(View.GONE);
        viewCartApc.setVisibility(View.GONE);
    }

    /**
     * Placeholder device row built only from deviceOrder selections before the server cart is
     * known. initialize guarantees a selected device here. The label switches between installment
     * and full price depending on whether an installment is selected.
     */
    private View getDeviceItem() {
        View viewItem = getLayoutInflater().inflate(R.layout.view_ekyc3_cart_item, null);

        if (deviceOrder.getSelectedInstallment() == null) {
            TextView txtDeviceType = viewItem.findViewById(R.id.txtDeviceType);
            txtDeviceType.setText(R.string.ekyc3_cart_devicefullprice);
        } else {
            TextView txtDeviceType = viewItem.findViewById(R.id.txtDeviceType);
            txtDeviceType.setText(R.string.ekyc3_cart_deviceinstallment);
        }

        TextView txtDeviceName = viewItem.findViewById(R.id.txtDeviceName);
        txtDeviceName.setText(deviceOrder.getSelectedDevice().getManufacturer() + " " + deviceOrder.getSelectedDevice().getName());

        // The description joins storage and color with a space when both are set, uses whichever
        // one exists otherwise, and is blank when neither is set.
        if (deviceOrder.getSelectedStorage() != null && deviceOrder.getSelectedColor() != null) {
            TextView txtDescription = viewItem.findViewById(R.id.txtDescription);
            txtDescription.setText(deviceOrder.getSelectedStorage().getDisplayValue() + " " + deviceOrder.getSelectedColor().getDisplayValue());
        } else if (deviceOrder.getSelectedStorage() != null) {
            TextView txtDescription = viewItem.findViewById(R.id.txtDescription);
            txtDescription.setText(deviceOrder.getSelectedStorage().getDisplayValue());
        } else if (deviceOrder.getSelectedColor() != null) {
            TextView txtDescription = viewItem.findViewById(R.id.txtDescription);
            txtDescription.setText(deviceOrder.getSelectedColor().getDisplayValue());
        } else {
            TextView txtDescription = viewItem.findViewById(R.id.txtDescription);
            txtDescription.setText("");
        }

        // Installment mode shows the period, the upfront amount and the per-month amount of the
        // selected installment, each passed to Environment.formatBigDecimal with 2.
        if (deviceOrder.getSelectedInstallment() != null) {
            String strContract = getString(R.string.eoa_hbb_cart_item_plan_contract_value);
            strContract = String.format(strContract, deviceOrder.getSelectedInstallment().getPeriodInMonths());
            TextView txtContract = viewItem.findViewById(R.id.txtContract);
            txtContract.setText(strContract);

            String strUpfrontValue = getString(R.string.ekyc3_cart_upfrontvalue);
            strUpfrontValue = String.format(strUpfrontValue, Environment.formatBigDecimal(deviceOrder.getSelectedInstallment().getUpFrontAmount(), 2).toPlainString());
            TextView txtUpfrontValue = viewItem.findViewById(R.id.txtUpfrontValue);
            txtUpfrontValue.setText(strUpfrontValue);

            TextView txtMonthlyValue = viewItem.findViewById(R.id.txtMonthlyValue);
            txtMonthlyValue.setText(Environment.formatBigDecimal(deviceOrder.getSelectedInstallment().getPerMonthAmount(), 2).toPlainString());
        } else {
            // Full-price mode hides the contract and upfront parts. Widening txtMonthly and
            // clMonthlyValue to 100% with a ConstraintSet lets the price column fill the space
            // they leave. The value stays a dash until the server cart gives a real price.
            View vICal = viewItem.findViewById(R.id.ivCal);
            vICal.setVisibility(View.GONE);

            View vContract = viewItem.findViewById(R.id.txtContract);
            vContract.setVisibility(View.GONE);

            TextView txtMonthlyPeriod = viewItem.findViewById(R.id.txtMonthlyPeriod);
            txtMonthlyPeriod.setText(R.string.eoa_vat_inclusive_small);

            TextView txtMonthly = viewItem.findViewById(R.id.txtMonthly);
            txtMonthly.setText(R.string.ekyc3_cart_retailprice);

            TextView txtMonthlyValue = viewItem.findViewById(R.id.txtMonthlyValue);
            txtMonthlyValue.setText("-");

            View vSeperator = viewItem.findViewById(R.id.llSeperator);
            vSeperator.setVisibility(View.GONE);

            View txtUpfrontValue = viewItem.findViewById(R.id.txtUpfrontValue);
            txtUpfrontValue.setVisibility(View.GONE);

            View txtUpfront = viewItem.findViewById(R.id.txtUpfront);
            txtUpfront.setVisibility(View.GONE);

            ConstraintLayout clPrice = viewItem.findViewById(R.id.clPrice);
            ConstraintSet set = new ConstraintSet();

            set.clone(clPrice);
            set.constrainPercentWidth(R.id.txtMonthly, 1);
            set.constrainPercentWidth(R.id.clMonthlyValue, 1);
            set.applyTo(clPrice);
        }

        // The generic item icon is set INVISIBLE rather than GONE, so it keeps its space while the
        // device image view is shown in its place.
        View vCartItem = viewItem.findViewById(R.id.ivCartItem);
        vCartItem.setVisibility(View.INVISIBLE);

        ImageView ivCartDevice = viewItem.findViewById(R.id.ivCartDevice);
        ivCartDevice.setVisibility(View.VISIBLE);

        // The image comes from the in-memory cache when it is there. Otherwise it is requested
        // asynchronously, and the bitmap is set through handler.post once the callback delivers
        // it. Devices with no main image keep the empty image view.
        if (deviceOrder.getSelectedDevice() != null && deviceOrder.getSelectedDevice().getMainImage() != null && !deviceOrder.getSelectedDevice().getMainImage().isEmpty()) {
            Bitmap bitmap = DataAccess.getInstance().getImageFromMemory(deviceOrder.getSelectedDevice().getProductId(), deviceOrder.getSelectedDevice().getMainImage(), null, ImageCacheProvider.IMAGETYPE.NORMAL);

            if (bitmap != null) {
                ivCartDevice.setImageBitmap(bitmap);
            } else {
                DataAccess.getInstance().getImage(deviceOrder.getSelectedDevice().getProductId(), deviceOrder.getSelectedDevice().getMainImage(), null, true, ImageCacheProvider.IMAGETYPE.NORMAL, (imageBitmap) -> {
                    handler.post(() -> {
                        ivCartDevice.setImageBitmap(imageBitmap);
                    });
                });
            }
        }

        return viewItem;
    }

    /**
     * Server device row. The name, variant and prices come from the cart's equipment and pricing.
     * The installment-or-full-price choice still follows deviceOrder's selected installment, not
     * the cart.
     */
    private View getDeviceItem(Ekyc3Cart ekyc3Cart) {
        View viewItem = getLayoutInflater().inflate(R.layout.view_ekyc3_cart_item, null);

        if (deviceOrder.getSelectedInstallment() == null) {
            TextView txtDeviceType = viewItem.findViewById(R.id.txtDeviceType);
            txtDeviceType.setText(R.string.ekyc3_cart_devicefullprice);
        } else {
            TextView txtDeviceType = viewItem.findViewById(R.id.txtDeviceType);
            txtDeviceType.setText(R.string.ekyc3_cart_deviceinstallment);
        }

        TextView txtDeviceName = viewItem.findViewById(R.id.txtDeviceName);
        txtDeviceName.setText(ekyc3Cart.equipment.ocManufacturer + " " + ekyc3Cart.equipment.ocProductName);

        if (ekyc3Cart.equipment.selectedStorageName != null && ekyc3Cart.equipment.selectedColorName != null) {
            TextView txtDescription = viewItem.findViewById(R.id.txtDescription);
            txtDescription.setText(ekyc3Cart.equipment.selectedStorageName + " " + ekyc3Cart.equipment.selectedColorName);
        } else if (ekyc3Cart.equipment.selectedStorageName != null) {
            TextView txtDescription = viewItem.findViewById(R.id.txtDescription);
            txtDescription.setText(ekyc3Cart.equipment.selectedStorageName);
        } else if (ekyc3Cart.equipment.selectedColorName != null) {
            TextView txtDescription = viewItem.findViewById(R.id.txtDescription);
            txtDescription.setText(ekyc3Cart.equipment.selectedColorName);
        } else {
            TextView txtDescription = viewItem.findViewById(R.id.txtDescription);
            txtDescription.setText("");
        }


        // Installment mode uses the cart's contract duration. The upfront figure is
        // totalPricing.upfront plus totalPricing.advance, so an upfront of 50 and an advance of 25
        // shows 75.
        if (deviceOrder.getSelectedInstallment() != null) {
            String strContract = getString(R.string.eoa_hbb_cart_item_plan_contract);
            strContract = String.format(strContract, ekyc3Cart.equipment.contractDuration);
            TextView txtContract = viewItem.findViewById(R.id.txtContract);
            txtContract.setText(strContract);

            BigDecimal upfrontValue = ekyc3Cart.totalPricing.upfront.add(ekyc3Cart.totalPricing.advance);

            String strUpfrontValue;

            // Comparing doubleValue treats zero at any scale (0, 0.000) as zero, which
            // BigDecimal.equals would not. A zero upfront shows a dash instead of a formatted
            // zero.
            if (upfrontValue.doubleValue() == 0)
                strUpfrontValue = "-";
            else {
                strUpfrontValue = getString(R.string.ekyc3_cart_upfrontvalue);
                strUpfrontValue = String.format(strUpfrontValue, Environment.formatBigDecimal(upfrontValue, 2).toPlainString());
            }

            TextView txtUpfrontValue = viewItem.findViewById(R.id.txtUpfrontValue);
            txtUpfrontValue.setText(strUpfrontValue);

            TextView txtMonthlyValue = viewItem.findViewById(R.id.txtMonthlyValue);
            // mrcAmount may already include the special addon price, added in showCartItems.
            txtMonthlyValue.setText(Environment.formatBigDecimal(ekyc3Cart.equipment.mrcAmount, 2).toPlainString());
        } else {
            View vICal = viewItem.findViewById(R.id.ivCal);
            vICal.setVisibility(View.GONE);

            View vContract = viewItem.findViewById(R.id.txtContract);
            vContract.setVisibility(View.GONE);

            View txtMonthlyPeriod = viewItem.findViewById(R.id.txtMonthlyPeriod);
            txtMonthlyPeriod.setVisibility(View.GONE);    //The VAT Included text isn't displayed here.

            TextView txtMonthly = viewItem.findViewById(R.id.txtMonthly);
            txtMonthly.setText(R.string.ekyc3_cart_retailprice);

            // VAT for this device is looked up in the VAT breakdown by the equipment's cartId.
            // When there is no entry, it counts as zero.
            BigDecimal vatExpected = BigDecimal.ZERO;
            if (ekyc3Cart.pricing.mapVatBreakDown.containsKey(ekyc3Cart.equipment.cartId))
                vatExpected = vatExpected.add(ekyc3Cart.pricing.mapVatBreakDown.get(ekyc3Cart.equipment.cartId));


            //Device price after the operator discount, VAT included
            BigDecimal mavPriceAmount = ekyc3Cart.equipment.upfrontAmount.add(ekyc3Cart.pricing.expectedPrices.upfront).subtract(ekyc3Cart.pricing.expectedPrices.discount).add(vatExpected);
            // Worked example: an upfrontAmount of 300, an expected upfront of 0, a discount of 30
            // and a breakdown VAT of 27 give 300 + 0 - 30 + 27 = 297.
            TextView txtMonthlyValue = viewItem.findViewById(R.id.txtMonthlyValue);
            txtMonthlyValue.setText(Environment.formatBigDecimal(mavPriceAmount, 2).toPlainString());

            View vSeperator = viewItem.findViewById(R.id.llSeperator);
            vSeperator.setVisibility(View.GONE);

            View txtUpfrontValue = viewItem.findViewById(R.id.txtUpfrontValue);
            txtUpfrontValue.setVisibility(View.GONE);

            View txtUpfront = viewItem.findViewById(R.id.txtUpfront);
            txtUpfront.setVisibility(View.GONE);

            ConstraintLayout clPrice = viewItem.findViewById(R.id.clPrice);
            ConstraintSet set = new ConstraintSet();

            set.clone(clPrice);
            set.constrainPercentWidth(R.id.txtMonthly, 1);
            set.constrainPercentWidth(R.id.clMonthlyValue, 1);
            set.applyTo(clPrice);

            //If there is an operator discount, also show the full price (the original price without discount) struck through
            if (ekyc3Cart.pricing.expectedPrices.discount.doubleValue() > 0) {
                // The struck-through price leaves out both the discount and the VAT. With the
                // numbers above it shows "BD 300" crossed out next to 297.
                BigDecimal mavFullPriceAmount = ekyc3Cart.equipment.upfrontAmount.add(ekyc3Cart.pricing.expectedPrices.upfront);
                SpannableString spannableString = new SpannableString("BD " + Environment.formatBigDecimal(mavFullPriceAmount, 2).toPlainString());
                spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                TextView txtFullOriginalPriceAmount = viewItem.findViewById(R.id.txtFullOriginalPriceValue);
                txtFullOriginalPriceAmount.setText(spannableString);
                txtFullOriginalPriceAmount.setVisibility(View.VISIBLE);
            }
        }

        View vCartItem = viewItem.findViewById(R.id.ivCartItem);
        vCartItem.setVisibility(View.INVISIBLE);

        ImageView ivCartDevice = viewItem.findViewById(R.id.ivCartDevice);
        ivCartDevice.setVisibility(View.VISIBLE);

        // Same cache-then-async image loading as the placeholder row, but keyed only by the cart's
        // image reference.
        if (ekyc3Cart.equipment.image != null && !ekyc3Cart.equipment.image.isEmpty()) {
            Bitmap bitmap = DataAccess.getInstance().getImageFromMemory(ekyc3Cart.equipment.image, null, ImageCacheProvider.IMAGETYPE.NORMAL);

            if (bitmap != null) {
                ivCartDevice.setImageBitmap(bitmap);
            } else {
                DataAccess.getInstance().getImage(ekyc3Cart.equipment.image, null, true, ImageCacheProvider.IMAGETYPE.NORMAL, (imageBitmap) -> {
                    handler.post(() -> {
                        ivCartDevice.setImageBitmap(imageBitmap);
                    });
                });
            }
        }

        return viewItem;
    }

    /**
     * Placeholder plan row, built only when deviceOrder has a selected plan. It shows the plan
     * name and chosen number and hides the contract and summary parts until the server cart is
     * known.
     */
    private View getPlanItem() {
        View viewItem = getLayoutInflater().inflate(R.layout.view_ekyc3_cart_item, null);

        TextView txtDeviceType = viewItem.findViewById(R.id.txtDeviceType);
        txtDeviceType.setText(R.string.ekyc3_cart_newplan);

        TextView txtDeviceName = viewItem.findViewById(R.id.txtDeviceName);
        txtDeviceName.setText(deviceOrder.getSelectedPlan().getName());

        TextView txtDescription = viewItem.findViewById(R.id.txtDescription);
        txtDescription.setText(deviceOrder.getSelectedNumber());

        View vICal = viewItem.findViewById(R.id.ivCal);
        vICal.setVisibility(View.GONE);

        View vContract = viewItem.findViewById(R.id.txtContract);
        vContract.setVisibility(View.GONE);

        View vTxtViewContractSummary = viewItem.findViewById(R.id.txtViewContractSummary);
        vTxtViewContractSummary.setVisibility(View.GONE);

        // The monthly price adds VAT to the plan price and rounds up to 3 decimals. If
        // Environment.VAT were 0.1, a price of 9.999 would give 9.999 + 0.9999 = 10.9989, which
        // rounds up to 10.999 before the 2-place formatting call.
        BigDecimal fullPlanAmount = deviceOrder.getSelectedPlan().getPrice().add(deviceOrder.getSelectedPlan().getPrice().multiply(Environment.VAT));
        fullPlanAmount = fullPlanAmount.setScale(3, RoundingMode.UP);
        TextView txtMonthlyValue = viewItem.findViewById(R.id.txtMonthlyValue);
        txtMonthlyValue.setText(Environment.formatBigDecimal(fullPlanAmount, 2).toPlainString());

        return viewItem;
    }

    /**
     * Server plan row. showCartItems calls it only when the cart has a plan.
     */
    private View getPlanItem(Ekyc3Cart ekyc3Cart) {
        View viewItem = getLayoutInflater().inflate(R.layout.view_ekyc3_cart_item, null);

        TextView txtDeviceType = viewItem.findViewById(R.id.txtDeviceType);
        txtDeviceType.setText(R.string.ekyc3_cart_newplan);

        TextView txtDeviceName = viewItem.findViewById(R.id.txtDeviceName);
        txtDeviceName.setText(ekyc3Cart.plan.planName);

        TextView txtDescription = viewItem.findViewById(R.id.txtDescription);
        txtDescription.setText(ekyc3Cart.plan.planSelectedNumber);

        // The icon reflects whether the cart plan uses instant eSIM activation or a physical SIM.
        if (ekyc3Cart.plan.isEsimInstantActivation()) {
            ImageView ivCartItem = viewItem.findViewById(R.id.ivCartItem);
            ivCartItem.setImageResource(R.drawable.ic_eoa_device_plan_esim);
        } else {
            ImageView ivCartItem = viewItem.findViewById(R.id.ivCartItem);
            ivCartItem.setImageResource(R.drawable.ic_eoa_device_plan_physical);
        }

        // The contract line appears only when the cart gives a non-empty contract duration.
        // Otherwise the calendar icon and contract text are hidden.
        if (ekyc3Cart.plan != null && ekyc3Cart.plan.planContractDuration != null && !ekyc3Cart.plan.planContractDuration.isEmpty()) {
            String strContract = getString(R.string.eoa_hbb_cart_item_plan_contract);
            strContract = String.format(strContract, ekyc3Cart.plan.planContractDuration);
            TextView txtContract = viewItem.findViewById(R.id.txtContract);
            txtContract.setText(strContract);
        } else {
            View vICal = viewItem.findViewById(R.id.ivCal);
            vICal.setVisibility(View.GONE);

            View vContract = viewItem.findViewById(R.id.txtContract);
            vContract.setVisibility(View.GONE);
        }

        // A number category turns on the vanity badge. The category id picks the icon and the
        // background tint, and the category text is shown as its label. Tapping the badge opens
        // the vanity explanation dialog.
        if (ekyc3Cart.plan.planNumberCategory != null) {
            View vClVanityContainer = viewItem.findViewById(R.id.clVanityContainer);
            vClVanityContainer.setVisibility(View.VISIBLE);

            ImageView ivVanity = vClVanityContainer.findViewById(R.id.ivVanity);
            ivVanity.setImageResource(getVanityIconSelected(ekyc3Cart.plan.planNumberCategoryId));
            TextView txtVanity = vClVanityContainer.findViewById(R.id.txtVanity);
            txtVanity.setText(ekyc3Cart.plan.planNumberCategory);

            View clVanity = vClVanityContainer.findViewById(R.id.clVanity);
            clVanity.getBackground().setColorFilter(getResources().getColor(getVanityBgSelected(ekyc3Cart.plan.planNumberCategoryId)), PorterDuff.Mode.SRC_ATOP);

            vClVanityContainer.setOnClickListener((v) -> {
                displaySTCDialog(R.string.ekyc2_numbers_number_vanity_dialog_title, R.string.ekyc2_numbers_number_vanity_dialog_message, R.string.continue_btn);
            });
        }

        String strUpfrontValue;

        // The plan's upfront part comes from pricing.breakDownPlan. As with the device row, zero
        // at any scale shows a dash.
        if (ekyc3Cart.pricing.breakDownPlan.doubleValue() == 0)
            strUpfrontValue = "-";
        else {
            strUpfrontValue = getString(R.string.ekyc3_cart_upfrontvalue);
            strUpfrontValue = String.format(strUpfrontValue, Environment.formatBigDecimal(ekyc3Cart.pricing.breakDownPlan, 2).toPlainString());
        }

        TextView txtUpfrontValue = viewItem.findViewById(R.id.txtUpfrontValue);
        txtUpfrontValue.setText(strUpfrontValue);

        // Same VAT-and-round-up rule as the placeholder plan row, applied to the cart's planMrc.
        BigDecimal fullPlanAmount = ekyc3Cart.plan.planMrc.add(ekyc3Cart.plan.planMrc.multiply(Environment.VAT));
        fullPlanAmount = fullPlanAmount.setScale(3, RoundingMode.UP);
        TextView txtMonthlyValue = viewItem.findViewById(R.id.txtMonthlyValue);
        txtMonthlyValue.setText(Environment.formatBigDecimal(fullPlanAmount, 2).toPlainString());

        // A contract applies only to postpaid plans, and then only when the plan already exists
        // (isExisting == 1), has a contract duration, or has a number category other than
        // bronze_numbers. For example, a postpaid plan with a gold category id and no duration
        // still counts.
        boolean hasContract = ekyc3Cart.plan.serviceType != null && ekyc3Cart.plan.serviceType.equalsIgnoreCase("postpaid") && (ekyc3Cart.plan.isExisting == 1 || (ekyc3Cart.plan.planContractDuration != null && !ekyc3Cart.plan.planContractDuration.isEmpty()) || (ekyc3Cart.plan.planNumberCategoryId != null && !ekyc3Cart.plan.planNumberCategoryId.equalsIgnoreCase("bronze_numbers")));

        // Because this method only runs with a cart plan, this is true whenever the cart also
        // carries equipment. In that case the summary link shows even for plans without a
        // contract.
        boolean hasTRAConfirmationText = ekyc3Cart.plan != null && ekyc3Cart.equipment != null;

        // The contract-summary link is shown and wired to the sheet built from the cart fields in
        // displayContractSummarySheet.
        if (hasContract || hasTRAConfirmationText == true) {
            View vTxtViewContractSummary = viewItem.findViewById(R.id.txtViewContractSummary);
            vTxtViewContractSummary.setVisibility(View.VISIBLE);
            vTxtViewContractSummary.setOnClickListener(clickListenerContractSummary);

            acceptContractsNeeded = false;
        }

        return viewItem;
    }

    /**
     * Shows the addon badge on the device row. A tap opens a dialog built from
     * cart.speciaAddonData and logs that the info was viewed. The "addon applied" Segment event
     * fires each time the row is built, not on the tap.
     */
    private void addDeviceSpecialAddon(Ekyc3CartEquipment equipment, View itemView) {
        View ivSpecialAddon = itemView.findViewById(R.id.clSpecialDeviceAddon);
        ivSpecialAddon.setVisibility(View.VISIBLE);
        ivSpecialAddon.setOnClickListener((v) -> {
            String distanceMessage = String.format(getString(R.string.ekyc3_device_special_addon_popup_content), cart.speciaAddonData);
            displaySTCDialog(getString(R.string.ekyc3_device_special_addon_popup_title), distanceMessage, R.string.generic_ok);
            segmentSpecialAddonInfo(equipment, distanceMessage);
        });

        segmentSpecialAddon(equipment);
    }

    /**
     * Placeholder total, used until a server cart exists.
     */
    protected void fillTotalToPay() {
        View viewCartPrice = findViewById(R.id.viewCartPrice);
        TextView txtCartPriceValue = viewCartPrice.findViewById(R.id.txtCartPriceValue);
        txtCartPriceValue.setText("-");
    }

    /**
     * Full-price total = upfront + delivery - discount - promo discount + VAT. For example, 200 +
     * 1 - 20 - 5 + 17.6 = 193.6. Installment mode also adds totalPricing.advance. The promo
     * discount is read live, which is why onResume and the promo handlers call this again.
     */
    protected void fillTotalToPay(Ekyc3Cart ekyc3Cart) {
        View viewCartPrice = findViewById(R.id.viewCartPrice);

        if (deviceOrder.getSelectedInstallment() == null) {
            TextView txtCartPriceValue = viewCartPrice.findViewById(R.id.txtCartPriceValue);
            txtCartPriceValue.setText(Environment.formatBigDecimal(ekyc3Cart.totalPricing.upfront.add(ekyc3Cart.totalPricing.delivery).subtract(ekyc3Cart.totalPricing.discount).subtract(Ekyc3DataHandler.getInstance().getPromoCodeDiscount()).add(ekyc3Cart.totalPricing.vat), 2).toPlainString());
        } else {
            TextView txtCartPriceValue = viewCartPrice.findViewById(R.id.txtCartPriceValue);
            txtCartPriceValue.setText(Environment.formatBigDecimal(ekyc3Cart.totalPricing.upfront.add(ekyc3Cart.totalPricing.advance).add(ekyc3Cart.totalPricing.delivery).subtract(ekyc3Cart.totalPricing.discount).subtract(Ekyc3DataHandler.getInstance().getPromoCodeDiscount()).add(ekyc3Cart.totalPricing.vat), 2).toPlainString());
        }
    }

    /**
     * The amount has its trailing zeros stripped and is passed to formatBigDecimal with 0. In the
     * message, "**" becomes <b> and "##" becomes </b> before Environment.fromHtml renders it, so
     * the string resource marks its bold part with those tokens.
     */
    private void showCartItemPayLaterMessage(BigDecimal payLaterAmount) {
        String strPayLaterMessage = getString(R.string.ekyc3_36m_contracts_order_pay_later);
        strPayLaterMessage = String.format(strPayLaterMessage, Environment.formatBigDecimal(payLaterAmount.stripTrailingZeros(), 0).toPlainString());
        strPayLaterMessage = strPayLaterMessage.replace("**", "<b>");
        strPayLaterMessage = strPayLaterMessage.replace("##", "</b>");

        TextView txtMessageSubtitle = viewCartPayLater.findViewById(R.id.txtMessageSubtitle);
        txtMessageSubtitle.setText(Environment.fromHtml(strPayLaterMessage));

        viewCartPayLater.setVisibility(View.VISIBLE);
    }

    /**
     * Each argument falls back to null when the cart has not loaded yet, so the sheet can open
     * without a cart.
     */
    private void displayContractSummarySheet() {
        SheetContractDetails sheet = new SheetContractDetails(this);
        sheet.display(
                cart != null ? cart.traImportantToKnowTitle : null,
                cart != null ? cart.traImportantToKnow : null,
                cart != null ? cart.pricing : null,
                cart != null ? cart.equipment : null,
                cart != null ? cart.plan : null
        );
    }

    /**
     * Asks Ekyc3DataHandler to drop the applied code. On success, the total is recomputed, reading
     * the promo discount again, and the promo views are refreshed. Failures change nothing on
     * screen.
     */
    private void onRemovePromoCodeClicked() {
        Ekyc3DataHandler.getInstance().removeApc(sessionID, this, new Ekyc3DataHandler.IDataListener() {
            @Override
            public void onSuccess(Object resultData) {
                fillTotalToPay(cart);
                showCartApc(false);
            }

            @Override
            public void onError() {

            }

            @Override
            public void onError(DataResult dataResult) {

            }
        });
    }

    /**
     * The sheet hands code checks to applyApcCode through the listener it supplies. Only
     * onCodeApplied refreshes the total here. On dismissal, the keyboard is hidden after 300 ms on
     * the main looper.
     */
    private void onPromoCodeClicked() {
        BottomSheetDialogApc sheet = new BottomSheetDialogApc(this);
        sheet.display(new BottomSheetDialogApc.IBottomSheetDialogApc() {
            @Override
            public void onDismissed() {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    Environment.hideSoftKeyboard(ActivityEkyc3Cart.this, findViewById(R.id.viewCartApc));
                }, 300);
            }

            @Override
            public void onApplyCode(String code, Ekyc3DataHandler.IDataListener dataListener) {
                Ekyc3DataHandler.getInstance().applyApcCode(sessionID, code, ActivityEkyc3Cart.this, dataListener);
            }

            @Override
            public void onCodeApplied(String code, BigDecimal discountValue) {
                fillTotalToPay(cart);
                showCartApc(true);
            }
        });
    }

    /**
     * Reads cart directly, so a null cart throws. The throw is caught and written to the trace,
     * like any other failure in here. Without equipment, the plan's name and product id are
     * reported instead.
     */
    protected void segmentRemoveProduct() {
        try {
            //Segment Tracking
            Properties properties = new Properties();
            properties.putValue("user_type", "guest");
            properties.putValue("product_name", cart.equipment == null ? cart.plan.planName : cart.equipment.ocProductName);
            properties.putValue("sku", cart.equipment == null ? cart.plan.productId : cart.equipment.productId);

            Analytics.with(this).track("eAPP - Product Removed", properties);
            DataAccess.getInstance().writeTrace("GUEST: eAPP - Product Removed");
        } catch (Exception ignore) {
            DataAccess.getInstance().writeTrace(ignore);
        }
    }

    /**
     * A null equipment reports "NA" for the name and price. Otherwise the price is sent as a
     * double.
     */
    private void segmentSpecialAddon(Ekyc3CartEquipment equipment) {
        try {
            //Segment Tracking
            Properties properties = new Properties();
            properties.putValue("user_type", "login");
            properties.putValue("devicename", equipment == null ? "NA" : equipment.ocProductName);
            properties.putValue("price", equipment == null ? "NA" : equipment.specialAddonPrice.doubleValue());

            Analytics.with(this).track("APP - Special device addon applied",properties);
            DataAccess.getInstance().writeTrace("USER: APP - Special device addon applied");
        } catch (Exception ignore) {
            DataAccess.getInstance().writeTrace(ignore);
        }
    }

    /**
     * Sends the exact dialog text shown to the user as the message property.
     */
    private void segmentSpecialAddonInfo(Ekyc3CartEquipment equipment, String message) {
        try {
            //Segment Tracking
            Properties properties = new Properties();
            properties.putValue("user_type", "login");
            properties.putValue("devicename", equipment == null ? "NA" : equipment.ocProductName);
            properties.putValue("message", message);

            Analytics.with(this).track("APP - Special device addon info viewed ",properties);
            DataAccess.getInstance().writeTrace("USER: APP - Special device addon info viewed ");
        } catch (Exception ignore) {
            DataAccess.getInstance().writeTrace(ignore);
        }
    }

    /**
     * Asks for confirmation first. The screen event is tracked as soon as the dialog opens, before
     * any choice is made.
     */
    private void clearCartClicked() {
        displaySTCDialog(null, getString(R.string.ekyc3_cart_clear), R.string.yes, R.string.cancel, new ActionBarActivityBase.ISTCDialog() {
            @Override
            public void onPositive() {
                // The removal events are sent before the session reset and halt, because they need
                // the cart contents as they still are.
                segmentRemoveProduct();
                ecomSegmentCartRemove(cart);
                resetEkycSessionOrder();
                haltOrder();
                Analytics.with(ActivityEkyc3Cart.this).track("EKYC - Reselect Device Clicked", new Properties().putValue("Label", "Reselect"));
            }

            @Override
            public void onNegative() {
                Analytics.with(ActivityEkyc3Cart.this).track("EKYC - Reselect Device Clicked", new Properties().putValue("Label", "Cancel"));
            }
        });

        Analytics.with(this).screen("EKYC - Reselect Device");
    }

    /**
     * When acceptContractsNeeded is set, the order summary opens only from the accept sheet's
     * callback. Otherwise it opens at once. In both paths the cart's TRA confirmation text becomes
     * the disclaimer, or an empty string without a cart. The Segment and Adjust checkout events
     * are sent as soon as this runs, whichever path is taken, and only when a cart exists.
     */
    protected void checkoutClicked() {
        if (acceptContractsNeeded) {
            SheetContractAccept sheet = new SheetContractAccept(this);
            sheet.display(cart != null ? cart.traConfirmDescription : null, () -> {
                deviceOrder.setDisclaimer(cart != null ? cart.traConfirmDescription : "");
                openEkyc3ActivityStep(ActivityEkyc3OrderSummary.class, deviceOrder, 2117);
            });
        } else {
            deviceOrder.setDisclaimer(cart != null ? cart.traConfirmDescription : "");
            openEkyc3ActivityStep(ActivityEkyc3OrderSummary.class, deviceOrder, 2117);
        }

        if (cart != null) {
            ecomSegmentCheckoutCart(cart.equipment, cart.plan);
            adjustEventCheckoutStarted(cart.equipment, cart.plan);
        }
    }

    /**
     * Does nothing until the cart has loaded. The total is upfront (plus advance for installments)
     * + VAT + delivery - discount - promo discount, the same figure fillTotalToPay shows. For
     * example, 200 + 17.6 + 1 - 20 - 5 = 193.6.
     */
    protected void viewSummaryClicked() {
        if (cart == null)
            return;

        BottomSheetDialogCartSummary sheet = new BottomSheetDialogCartSummary(this);

        BigDecimal totalReferenceDeviceAmount = deviceOrder.getSelectedInstallment() == null ? cart.totalPricing.upfront : cart.totalPricing.upfront.add(cart.totalPricing.advance);
        // totalDeviceAmountExcludingDelivery holds the cart's VAT total and is passed to the sheet
        // in that position.
        BigDecimal totalDeviceAmountExcludingDelivery = cart.totalPricing.vat;
        BigDecimal totalDiscount = cart.totalPricing.discount;
        BigDecimal totalDeliveryCharge = cart.totalPricing.delivery;
        BigDecimal totalAmount = totalReferenceDeviceAmount.add(cart.totalPricing.vat).add(cart.totalPricing.delivery).subtract(totalDiscount).subtract(Ekyc3DataHandler.getInstance().getPromoCodeDiscount());

        segmentOrderSumamry(totalAmount);

        sheet.display(
                cart.traConfirmDescription,
                totalReferenceDeviceAmount,
                totalDeviceAmountExcludingDelivery,
                null,
                totalDiscount,
                deviceOrder.getDeliveryMethod(),
                totalDeliveryCharge,
                Ekyc3DataHandler.getInstance().getPromoCodeDiscount(),
                totalAmount,
                BigDecimal.ZERO,

                true,

                new BottomSheetDialogCartSummary.IBottomSheetDialogCartSummary() {
                    @Override
                    public void onTotalUpfrontInfoClicked() {
                        displaySTCDialog(R.string.ekyc3_cart_summary_totalupfront, R.string.ekyc3_cart_summary_totalupfront_info, R.string.generic_ok);
                    }

                    @Override
                    public void onTotalDeviceAmountWhyVatClicked() {
                        displaySTCDialog(R.string.ekyc_vat, R.string.ekyc3_cart_summary_totaldeviceamount_whyvat_popup, R.string.generic_ok);
                    }

                    @Override
                    public void onOpenExternalPage(String url) {
                        openExternal(url);
                    }

                    // Checking out from the summary sheet goes through the same checkoutClicked
                    // path as the price bar button.
                    @Override
                    public void onCheckout() {
                        checkoutClicked();
                    }

                    @Override
                    public void onDismissed() {

                    }
                }
        );
    }

    /**
     * The amount string falls back to "-" when the amount is null or formatting throws. The device
     * name comes from deviceOrder, not from the cart.
     */
    protected void segmentOrderSumamry(BigDecimal amount) {
        //Segment Tracking (order summary)
        String amountTxt = "-";
        try {
            if (amount != null) {
                amountTxt = Environment.formatBigDecimal(amount, 2).toPlainString();
            }
        } catch (Exception ignore) {

        }

        Properties properties = new Properties();
        properties.putValue("user_type", "guest");
        properties.putValue("amount", amountTxt);
        properties.putValue("product_name1", deviceOrder == null || deviceOrder.getSelectedDevice() == null ? "NA" : deviceOrder.getSelectedDevice().getName());

        Analytics.with(this).track("eAPP - Checkout Order Summary Viewed", properties);
        DataAccess.getInstance().writeTrace("GUEST KYC3: eAPP - Checkout Order Summary Viewed");
    }

    /**
     * A cart with both a plan and broadband equipment goes to ecomSegmentCartRemove5gHbb, which is
     * empty here. Otherwise a cart with equipment is reported as a device removal. A null cart
     * reports nothing.
     */
    protected void ecomSegmentCartRemove(Ekyc3Cart cart) {
        if (cart == null)
            return;

        if (cart.plan != null && cart.broadbandEquipment != null) {
            ecomSegmentCartRemove5gHbb(cart);
        } else if (cart.equipment != null) {
            ecomSegmentCartRemoveDevice(cart.equipment, cart.plan);
        }
    }

    /**
     * The event properties come from getEcomSegmentDeviceRemove in the base class. The JSON dump
     * is written to the trace only when Environment.LOGGING is on.
     */
    protected void ecomSegmentCartRemoveDevice(Ekyc3CartEquipment equipment, Ekyc3CartPlan plan) {
        if (equipment == null)
            return;

        Properties properties = getEcomSegmentDeviceRemove(equipment, plan);

        try {
            if (Environment.LOGGING)
                DataAccess.getInstance().writeTrace("Product Removed\n" + properties.toJsonObject().toString());

            Analytics.with(this).track("Product Removed", properties);
        } catch (Exception ignore) {
            DataAccess.getInstance().writeTrace(ignore);
        }
    }

    /**
     * Only carts with equipment are reported. A null VAT counts as zero before the amount is
     * computed.
     */
    protected void ecomSegmentViewCart(Ekyc3CartEquipment equipment, Ekyc3CartPlan plan) {
        if (equipment == null)
            return;

        try {
            BigDecimal vat = cart.totalPricing.vat == null ? BigDecimal.ZERO : cart.totalPricing.vat;
            BigDecimal amount = getEcomSegmentTotalAmountToPay(vat);

            Properties properties = getEcomSegmentDeviceCartView(equipment, plan, amount);

            if (Environment.LOGGING)
                DataAccess.getInstance().writeTrace("Cart Viewed\n" + properties.toJsonObject().toString());

            Analytics.with(this).track("Cart Viewed", properties);
        } catch (Exception ignore) {
            DataAccess.getInstance().writeTrace(ignore);
        }
    }

    /**
     * Same formula as fillTotalToPay. Null delivery, discount and promo discount count as zero,
     * but upfront and advance are used as they are. For example, an installment cart with upfront
     * 50, advance 25, VAT 7.5, no delivery, discount 0 and no promo gives 82.5.
     */
    private BigDecimal getEcomSegmentTotalAmountToPay(BigDecimal vat) {
        BigDecimal delivery = cart.totalPricing.delivery == null ? BigDecimal.ZERO : cart.totalPricing.delivery;
        BigDecimal discountPromo = Ekyc3DataHandler.getInstance().getPromoCodeDiscount() == null ? BigDecimal.ZERO : Ekyc3DataHandler.getInstance().getPromoCodeDiscount();

        BigDecimal totalReferenceDeviceAmount = deviceOrder.getSelectedInstallment() == null ? cart.totalPricing.upfront : cart.totalPricing.upfront.add(cart.totalPricing.advance);
        BigDecimal discount = cart.totalPricing.discount == null ? BigDecimal.ZERO : cart.totalPricing.discount;

        return totalReferenceDeviceAmount.add(vat).add(delivery).subtract(discount).subtract(discountPromo);
    }

    /**
     * Reports checkout with the same amount as the cart view, adding the discount and any promo
     * code through getEcomSegmentDeviceCartCheckout. Any exception is caught and traced.
     */
    protected void ecomSegmentCheckoutCart(Ekyc3CartEquipment equipment, Ekyc3CartPlan plan) {
        if (equipment == null)
            return;

        try {
            BigDecimal vat = cart.totalPricing.vat == null ? BigDecimal.ZERO : cart.totalPricing.vat;
            BigDecimal delivery = cart.totalPricing.delivery == null ? BigDecimal.ZERO : cart.totalPricing.delivery;
            BigDecimal discount = cart.totalPricing.discount == null ? BigDecimal.ZERO : cart.totalPricing.discount;
            BigDecimal amount = getEcomSegmentTotalAmountToPay(vat);

            Properties properties = getEcomSegmentDeviceCartCheckout(equipment, plan, amount, discount, Ekyc3DataHandler.getInstance().getPromoCode());

            if (Environment.LOGGING)
                DataAccess.getInstance().writeTrace("Checkout Started\n" + properties.toJsonObject().toString());

            Analytics.with(this).track("Checkout Started", properties);
        } catch (Exception ignore) {
            DataAccess.getInstance().writeTrace(ignore);
        }
    }

    /**
     * Extends the cart-view properties. The discount has trailing zeros stripped and is passed to
     * formatBigDecimal with 1. The coupon is added only for a non-empty promo code.
     */
    protected Properties getEcomSegmentDeviceCartCheckout(Ekyc3CartEquipment equipment, Ekyc3CartPlan plan, BigDecimal value, BigDecimal discount, String promoCode) {
        Properties properties = getEcomSegmentDeviceCartView(equipment, plan, value);

        if (discount != null) {
            properties.putValue("discount", Environment.formatBigDecimal(discount.stripTrailingZeros(), 1).toPlainString());
        }

        if (promoCode != null && !promoCode.isEmpty()) {
            properties.putValue("coupon", promoCode);
        }

        return properties;
    }

    /**
     * The product list puts the device first, then the plan when one exists. The device product is
     * told whether the cart is device-only (plan == null). It also gets the plan's isExisting
     * value, or -1 when there is no plan. A failure while attaching the products is traced, and
     * the other properties are still returned.
     */
    protected Properties getEcomSegmentDeviceCartView(Ekyc3CartEquipment equipment, Ekyc3CartPlan plan, BigDecimal value) {
        Properties properties = new Properties();

        properties.putValue("session_id", sessionID);

        if (value != null)
            properties.putValue("value", Environment.formatBigDecimal(value.stripTrailingZeros(), 1).toPlainString());

        properties.putValue("currency", "BHD");
        properties.putValue("adid", VivaAppClass.adid);

        ArrayList<Properties.Product> productArrayList = new ArrayList<>();

        Properties.Product productDevice = getEcomSegmentDeviceProduct(equipment, plan == null, plan == null ? -1 : plan.isExisting);
        Properties.Product productPlan = plan == null ? null : getEcomSegmentPlanProduct(plan);

        if (productDevice != null)
            productArrayList.add(productDevice);

        if (productPlan != null)
            productArrayList.add(productPlan);

        try {
            properties.putProducts(productArrayList.toArray(new Properties.Product[0]));
        } catch (Exception ignore) {
            DataAccess.getInstance().writeTrace(ignore);
        }

        return properties;
    }

    /**
     * checkoutClicked only calls this when cart is non-null. Here it also returns early without
     * totalPricing or deviceOrder. The global Adjust parameters are set before the event is built.
     */
    private void adjustEventCheckoutStarted(Ekyc3CartEquipment equipment, Ekyc3CartPlan plan) {
        if (cart.totalPricing == null || deviceOrder == null)
            return;

        BigDecimal amountToPay = getAdjustTotalAmount();

        setAdjustGlobalCallbackParameters(vivaProfile.getUsername());
        setAdjustGlobalPartnerParameters(vivaProfile.getUsername(), "Guest");

        // Partner and callback parameters carry the same key/value set. The item fields are JSON
        // array strings built by the getCheckoutStarted helpers, in device-then-plan order.
        AdjustEvent adjustEvent = new AdjustEvent("ADJUST_EVENT_TOKEN");

        adjustEvent.addPartnerParameter("item_id", getCheckoutStartedIds(equipment, plan));
        adjustEvent.addPartnerParameter("item_name", getCheckoutStartedNames(equipment, plan));
        adjustEvent.addPartnerParameter("user_id", vivaProfile.getUsername());
        adjustEvent.addPartnerParameter("user_number_hashed", Environment.sha256(vivaProfile.getUsername()));
        adjustEvent.addPartnerParameter("user_email_hashed", "");
        adjustEvent.addPartnerParameter("user_status", "Guest");
        adjustEvent.addPartnerParameter("item_category", getCheckoutStartedCategories(equipment, plan));
        adjustEvent.addPartnerParameter("content_type", "product");
        adjustEvent.addPartnerParameter("quantity", getCheckoutStartedQuantities(equipment, plan));
        adjustEvent.addPartnerParameter("plan_status", getCheckoutStartedItemStatuses(equipment, plan));
        adjustEvent.addPartnerParameter("currency", "BHD");
        adjustEvent.addPartnerParameter("value", amountToPay.toPlainString());

        adjustEvent.addCallbackParameter("item_id", getCheckoutStartedIds(equipment, plan));
        adjustEvent.addCallbackParameter("item_name", getCheckoutStartedNames(equipment, plan));
        adjustEvent.addCallbackParameter("user_id", vivaProfile.getUsername());
        adjustEvent.addCallbackParameter("user_number_hashed", Environment.sha256(vivaProfile.getUsername()));
        adjustEvent.addCallbackParameter("user_email_hashed", "");
        adjustEvent.addCallbackParameter("user_status", "Guest");
        adjustEvent.addCallbackParameter("item_category", getCheckoutStartedCategories(equipment, plan));
        adjustEvent.addCallbackParameter("content_type", "product");
        adjustEvent.addCallbackParameter("quantity", getCheckoutStartedQuantities(equipment, plan));
        adjustEvent.addCallbackParameter("plan_status", getCheckoutStartedItemStatuses(equipment, plan));
        adjustEvent.addCallbackParameter("currency", "BHD");
        adjustEvent.addCallbackParameter("value", amountToPay.toPlainString());

        Adjust.trackEvent(adjustEvent);
    }

    /**
     * Gives the same figure as getEcomSegmentTotalAmountToPay for the same cart, promo discount
     * and installment choice, with the same zero defaults for VAT, delivery, discount and promo
     * discount.
     */
    private BigDecimal getAdjustTotalAmount() {
        BigDecimal vat = cart.totalPricing.vat == null ? BigDecimal.ZERO : cart.totalPricing.vat;
        BigDecimal delivery = cart.totalPricing.delivery == null ? BigDecimal.ZERO : cart.totalPricing.delivery;
        BigDecimal discountPromo = Ekyc3DataHandler.getInstance().getPromoCodeDiscount() == null ? BigDecimal.ZERO : Ekyc3DataHandler.getInstance().getPromoCodeDiscount();

        BigDecimal totalReferenceDeviceAmount = deviceOrder.getSelectedInstallment() == null ? cart.totalPricing.upfront : cart.totalPricing.upfront.add(cart.totalPricing.advance);
        BigDecimal discount = cart.totalPricing.discount == null ? BigDecimal.ZERO : cart.totalPricing.discount;

        return totalReferenceDeviceAmount.add(vat).add(delivery).subtract(discount).subtract(discountPromo);
    }

    /**
     * With both items, this gives ["<device id>","<plan id>"]. With only a device, it gives a
     * single-element array. With neither, it gives [].
     */
    private String getCheckoutStartedIds(Ekyc3CartEquipment equipment, Ekyc3CartPlan plan) {
        JSONArray items = new JSONArray();

        if(equipment!=null)
            items.put(equipment.productId);

        if(plan!=null)
            items.put(plan.productId);

        return items.toString();
    }

    private String getCheckoutStartedNames(Ekyc3CartEquipment equipment, Ekyc3CartPlan plan) {
        JSONArray items = new JSONArray();

        if(equipment!=null)
            items.put(equipment.ocProductName);

        if(plan!=null)
            items.put(plan.planName);

        return items.toString();
    }

    private String getCheckoutStartedCategories(Ekyc3CartEquipment equipment, Ekyc3CartPlan plan) {
        JSONArray items = new JSONArray();

        if(equipment!=null)
            items.put(equipment.metaDataCategoryName);

        if(plan!=null)
            items.put(plan.metaDataCategoryName);

        return items.toString();
    }

    /**
     * Each present item counts as quantity 1, so a device with a plan gives [1,1].
     */
    private String getCheckoutStartedQuantities(Ekyc3CartEquipment equipment, Ekyc3CartPlan plan) {
        JSONArray items = new JSONArray();

        if(equipment!=null)
            items.put(1);

        if(plan!=null)
            items.put(1);

        return items.toString();
    }

    /**
     * The device slot is an empty string. The plan slot is ",existing" when isExisting is 1 and
     * ",new" otherwise. For example, a device with an existing plan gives ["",",existing"].
     */
    private String getCheckoutStartedItemStatuses(Ekyc3CartEquipment equipment, Ekyc3CartPlan plan) {
        JSONArray items = new JSONArray();

        if(equipment!=null)
            items.put("");

        if(plan!=null)
            items.put(plan.isExisting==1?",existing":",new");

        return items.toString();
    }

    protected void ecomSegmentCartRemove5gHbb(Ekyc3Cart cart) {
        //Empty by default; subclasses may override
    }



    /**
     * Reports 7 to the base class as this screen's step value.
     */
    @Override
    protected int getCurrentStep() {
        return 7;
    }

}
