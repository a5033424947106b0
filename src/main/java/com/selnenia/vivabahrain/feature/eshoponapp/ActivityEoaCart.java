/*
 * Runs the eShop cart screen. It loads the cart through EoaDataHandler and shows it in a
 * ViewPager2: two pages (order, then delivery and checkout) with AdapterEoaCart, or a single page
 * with AdapterEsimIaCart for eSIM instant-activation or self-activation carts. The screen enables
 * or disables checkout from the cart's errors, then takes payment through a card web form, a
 * pay-platform flow, the BenefitInAppButton or payWithSamsungPay, and opens ActivityEoaReceipt.
 * The `cart` field is the state almost every method reads, and most of them dereference it, so
 * they rely on a load having succeeded. The selected delivery method and address kept here go into
 * each payment submission, and the Segment Analytics and Adjust events are all built from the same
 * cart items.
 */
package com.selnenia.vivabahrain.feature.eshoponapp;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.VivaAppClass;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2LeadCreationSuccess;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2SumSubInfo;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryMethod;
import com.selnenia.vivabahrain.feature.ekyc3.IEkycApiHandler;
import com.selnenia.vivabahrain.feature.ekyc3.data.Ekyc3DataHandler;
import com.selnenia.vivabahrain.feature.ekyc3.element.BottomSheetDialogCartSummary;
import com.selnenia.vivabahrain.feature.eshoponapp.adapter.AdapterEoaCart;
import com.selnenia.vivabahrain.feature.eshoponapp.base.EoaActivityBase;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaData;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.eshoponapp.element.BottomSheetDialogAltNumberUpdate;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.adapter.AdapterEsimIaCart;
import com.selnenia.vivabahrain.feature.eshoponapp.fragment.FragmentEoaCartOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.model.DeliveryAddress;
import com.selnenia.vivabahrain.feature.eshoponapp.model.DeviceInsurance;
import com.selnenia.vivabahrain.feature.home5gbb.ActivityEoaHbbDevices;
import com.selnenia.vivabahrain.feature.home5gbb.data.EoaHbbDataHandler;
import com.selnenia.vivabahrain.feature.ixrerex.controller.ControllerIxrerex;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;
import com.selnenia.vivabahrain.feature.tra.contracts.element.SheetContractAccept;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mobi.foo.benefitinapp.listener.BenefitInAppButtonListener;
import mobi.foo.benefitinapp.utils.BenefitInAppButton;

import org.json.JSONArray;

/**
 * Extends EoaActivityBase; sessionID, handler, deviceOrder, vivaProfile and selectedPaymentMethod
 * are not declared in this file and come from the base classes.
 */
public class ActivityEoaCart extends EoaActivityBase {

    private ViewPager2    vpCart;
    private TextView      txtCheckout;
    private View          viewCrossSellLike;
    /**
     * Once hideCrossSellLike(true) runs while the banner is visible, this stays true, and
     * returning to page 0 no longer brings the banner back. Nothing in this class sets it back to
     * false.
     */
    private boolean       hideCrossSellLikeForGood         = false;
    /**
     * When true, pressing checkout on page 0 shows SheetContractAccept first, and the flow
     * continues only from the sheet's callback.
     */
    private boolean       acceptContractsNeeded            = false;
    /**
     * Set by selectDeliveryMethod. It is sent with every payment submission, reported to Segment
     * as step 1, and copied into the receipt extras.
     */
    private SimDeliveryMethod selectedDeliveryMethod       = null;
    /**
     * Set by selectDeliveryAddress and by the alternative-number sheet. checkoutClicked reads its
     * alternative number, and every payment call sends it.
     */
    private DeliveryAddress   selectedDeliveryAddress      = null;
    /**
     * Null until the first successful getEoaCart callback. It is replaced on every reload and
     * after insurance is added, and each pricing and analytics helper reads the current value.
     */
    private ParseProvider.EoaCart cart                     = null;
    /**
     * Its view tag carries the pay-platform transaction id as a String, or null. submitPayment
     * clears both the tag and the listener before each new attempt.
     */
    private BenefitInAppButton    btnBenefitPay            = null;
    /**
     * Comes from the launching intent and survives recreation through onSaveState/onRestoreState.
     * On page 0, back finishes the screen when this is true and calls haltOrder otherwise.
     */
    private boolean               canGoBack                = false;

    /**
     * Passing the activity to getInstance ties the controller to this screen, which is why
     * onDestroy resets it. Only the success and lead-creation callbacks act; the rest are
     * intentionally empty.
     */
    private final ControllerIxrerex controllerIxrerex = ControllerIxrerex.getInstance(this, new ControllerIxrerex.IControllerIxrerex() {
        @Override
        public void onIxrerexSuccess(Ekyc2SumSubInfo ekyc2SumSubInfo) {
            // reloadCart(false) becomes loadCart(null, false): the cart is fetched again without a
            // delivery method name and the pager stays on its current page.
            reloadCart(false);
        }

        @Override
        public void onTokenRetrieved(String userId, String kycToken) {

        }

        @Override
        public void onLeadCreation(String fullName, String contactNumber, String email) {
            // The lambda runs after the manual details are submitted and opens the lead-creation
            // success step with request code 2105.
            submitManualDetails(null, fullName, contactNumber, email,
                    () -> openEkyc2ActivityStep(ActivityEkyc2LeadCreationSuccess.class, 2105));
        }

        @Override
        public void onCancelLeadCreation() {

        }

        @Override
        public void onError(DataResult dataResult) {

        }

        @Override
        public void onFailWithRootedDevice() {

        }

        @Override
        public void onFailWithVpnConnected() {

        }

        @Override
        public void onMigrationIxrerexSuccess(Ekyc2SumSubInfo sumSubVerificationInfo, String house, String road, String block, String floor, String city, String email) {

        }
    });

    /**
     * OnSingleClickListener is used so a quick double tap does not open the summary sheet twice.
     */
    private final OnSingleClickListener clickListenerViewSummary      = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            viewSummaryClicked();
        }
    };

    /**
     * On page 0 the button either asks for contract acceptance or goes straight on. A one-page
     * adapter has no delivery page, so the flow jumps to checkoutClicked; otherwise it moves to
     * page 1. On page 1 it always calls checkoutClicked.
     */
    private final View.OnClickListener clickListenerCheckout          = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (vpCart.getCurrentItem() == 0) {
                if (acceptContractsNeeded) {
                    // traConfirmDescription is read only when the cart exists, so the sheet also
                    // opens before the first load, with a null text.
                    new SheetContractAccept(ActivityEoaCart.this).display(cart != null ? cart.traConfirmDescription : null, () -> {
                        // Page count tells the flows apart: 1 means the eSIM/self-activation
                        // adapter, which skips the delivery page.
                        if (vpCart.getAdapter().getItemCount() == 1) {
                            checkoutClicked();
                        } else {
                            vpCart.setCurrentItem(1, true);
                        }
                    });
                } else {
                    if (vpCart.getAdapter().getItemCount() == 1) {
                        checkoutClicked();
                    } else {
                        vpCart.setCurrentItem(1, true);
                    }
                }
                // Both checkout-started events fire as soon as the button is pressed on page 0,
                // even while the contracts sheet is still waiting for acceptance.
                ecomSegmentCheckoutStarted();
                adjustEventCheckoutStarted();
            } else {
                // Page 1 already holds the delivery choice, so the press goes straight to the
                // alternative-number check and payment options.
                checkoutClicked();
            }
        }
    };

    /**
     * Installed only by onUpdateCprNeeded. It starts the CPR update with this activity both as the
     * context and as the listener argument.
     */
    private final View.OnClickListener clickListenerUpdateCpr         = v -> controllerIxrerex.startUpdateCprProcess(ActivityEoaCart.this, sessionID, true, ActivityEoaCart.this);

    /**
     * Public so cart adapters and fragments can attach it. The clicked view's tag must hold the
     * ParseProvider.EoaCartItem to act on, or the cast fails.
     */
    public final OnSingleClickListener clickListenerRemoveCartItem     = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            removeCartItemClicked((ParseProvider.EoaCartItem) v.getTag());
        }
    };

    /**
     * Uses the same tag contract as clickListenerRemoveCartItem; the tagged item's
     * discountedequipment cartId is what gets removed.
     */
    public final OnSingleClickListener clickListenerRemoveHbbSubItem   = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            removeHbbSubItemClicked((ParseProvider.EoaCartItem) v.getTag());
        }
    };

    /**
     * The tagged item must have a plan, because addHbbSubItemClicked reads only plan fields and
     * the cart session id.
     */
    public final OnSingleClickListener clickListenerAddHbbSubItem      = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            addHbbSubItemClicked((ParseProvider.EoaCartItem) v.getTag());
        }
    };

    /**
     * Keeps the step indicator and the button label in step with the page. Page 0 may show the
     * cross-sell banner. Page 1 hides it without latching and reports delivery step 1 when a
     * method is chosen. The button state is then recomputed, because page 1 adds the saved-address
     * rule.
     */
    private final ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            if (position == 0) {
                findViewById(R.id.ivCartStep1Tick).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.txtCartStep2)).setTextColor(ContextCompat.getColor(ActivityEoaCart.this, R.color.colorsubtext));
                findViewById(R.id.txtCartStep2).setBackgroundResource(R.drawable.shape_eoa_cart_step_unselected);
                ((TextView) findViewById(R.id.txtContinue)).setText(R.string.eoa_cart_proceedtocheckout);
                // The banner comes back on page 0 only if it was never hidden for good, a cart is
                // loaded and the cart offers cross-sell devices.
                if (!hideCrossSellLikeForGood && cart != null && !cart.crossSellDevices.isEmpty()) {
                    showCrossSellLike();
                }
            } else {
                findViewById(R.id.ivCartStep1Tick).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.txtCartStep2)).setTextColor(ContextCompat.getColor(ActivityEoaCart.this, R.color.colorwhite));
                findViewById(R.id.txtCartStep2).setBackgroundResource(R.drawable.shape_eoa_cart_step_selected);
                ((TextView) findViewById(R.id.txtContinue)).setText(R.string.ekyc3_cart_checkout);
                // Passing false here lets the banner return later when the user goes back to page
                // 0.
                hideCrossSellLike(false);
                if (selectedDeliveryMethod != null) {
                    // ecomSegmentCheckoutComplete dereferences cart, which is non-null here
                    // because a delivery method can only be chosen once the cart has loaded and
                    // its pages exist.
                    ecomSegmentCheckoutComplete("1", "Delivery Details", selectedDeliveryMethod.getName());
                }
            }
            // checkCartErrors first re-enables the button, so a page change can undo a disabled
            // state that no longer applies.
            checkCartErrors(cart);
        }
    };

    /**
     * Handles taps and failures of the BenefitInAppButton. The transaction id is read back from
     * the button tag, so a tap after submitPayment cleared the tag only shows the generic error.
     */
    private final BenefitInAppButtonListener benefitInAppButtonListener = new BenefitInAppButtonListener() {
        @Override
        public void onButtonClicked() {
            String transactionId = (String) btnBenefitPay.getTag();
            if (transactionId == null) {
                displayErrorDialog(R.string.err_generic);
            } else {
                openBenefitPay(transactionId, getTotalAmountToPay());
            }
        }

        @Override
        public void onFail(int i) {
            // A failure code of 0 is ignored; any other code shows the generic error dialog.
            if (i != 0) {
                displayErrorDialog(R.string.err_generic);
            }
        }
    };

    /**
     * CPR update restarts only if every permission was granted. An empty result array leaves
     * process false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 20500 is handled here; any other request goes to the base class
        // unchanged.
        if (requestCode == 20500) {
            boolean process = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    process = false;
                    break;
                }
            }
            if (process) {
                controllerIxrerex.startUpdateCprProcess(this, sessionID, true, ActivityEoaCart.this);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The three result extras are checked in a fixed order and the first one set to 1 wins and
        // returns, so super is skipped. For example, data with both SUMSUB_SUCCESS=1 and
        // RELOAD_CART=1 only marks the CPR as updated and reloads once. requestCode and resultCode
        // are not looked at for these cases.
        if (data != null && data.hasExtra("SUMSUB_SUCCESS") && data.getIntExtra("SUMSUB_SUCCESS", 0) == 1) {
            EoaDataHandler.getInstance().setCprUpdated();
            reloadCart(false);
            return;
        }
        if (data != null && data.hasExtra("RETRY_PAYMENT") && data.getIntExtra("RETRY_PAYMENT", 0) == 1) {
            // A retry only brings the user back to the order page; the cart is not fetched again.
            vpCart.setCurrentItem(0, true);
            return;
        }
        if (data != null && data.hasExtra("RELOAD_CART") && data.getIntExtra("RELOAD_CART", 0) == 1) {
            reloadCart(false);
            return;
        }
        // Results without any of the three extras, including a null intent, fall through to the
        // base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_eoa_cart;
    }

    @Override
    protected int getEkyc2ToolbarTitle() {
        return R.string.eoa_cart_title;
    }

    @Override
    protected void onSaveState(Bundle bundle) {
        super.onSaveState(bundle);
        // Saved under the same key that onPostCreate reads from the intent. getBoolean on restore
        // gives false when the key is absent.
        bundle.putBoolean("CAN_GO_BACK", canGoBack);
    }

    @Override
    protected void onRestoreState(Bundle bundle) {
        super.onRestoreState(bundle);
        canGoBack = bundle.getBoolean("CAN_GO_BACK");
    }

    @Override
    protected void onPostCreate() {
        if (getIntent() != null) {
            // Defaults to false when the extra is absent, which makes back on page 0 halt the
            // order instead of finishing.
            canGoBack = getIntent().getBooleanExtra("CAN_GO_BACK", false);
        }
        // The flag is read before initialize builds the views and starts the first cart load.
        initialize();
    }

    /**
     * The shared Ixrerex controller was given this activity when the field was created. It is reset
     * here along with the page callback.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        controllerIxrerex.reset();
        // The page callback was registered in setupUI and is removed here so it cannot touch the
        // views after destruction.
        vpCart.unregisterOnPageChangeCallback(pageChangeCallback);
    }

    @Override
    public <T> void onError(DataResult dataResult, Class<T> aClass, String methodName) {
        // preProcessResult gets the first chance at every error; only results it does not consume
        // go further.
        if (!preProcessResult(dataResult)) {
            // Errors from applyApcCode and updateCPR (method name compared ignoring case) are
            // never shown by this handler; every other failed result is.
            if (!(methodName.equalsIgnoreCase("applyApcCode")) && !(methodName.equalsIgnoreCase("updateCPR"))) {
                if (dataResult.failed()) {
                    // API errors use their own dialog with the server's error; any other failure
                    // shows the generic data-result dialog.
                    if (dataResult.failedWithApiError()) {
                        displayApiError(dataResult.getApiError(), null);
                    } else {
                        displayErrorDialog(dataResult, null);
                    }
                }
            }
        }
    }

    @Override
    protected boolean onToolbarBackPressed() {
        // Always returns true, so the toolbar back never reaches the default handling. On page 1
        // it only steps back to page 0.
        if (vpCart.getCurrentItem() == 1) {
            vpCart.setCurrentItem(0, true);
            return true;
        }
        // On page 0 the screen is left either by finishing or through haltOrder, depending on
        // canGoBack.
        if (canGoBack) {
            finish();
            return true;
        } else {
            haltOrder();
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        // Mirrors onToolbarBackPressed and never calls super.onBackPressed, so the system back
        // press cannot bypass haltOrder.
        if (vpCart.getCurrentItem() == 1) {
            vpCart.setCurrentItem(0, true);
            return;
        }
        if (canGoBack) {
            finish();
        } else {
            haltOrder();
        }
    }

    private void initialize() {
        // Must run first: it assigns vpCart, txtCheckout, btnBenefitPay and viewCrossSellLike,
        // which every later step dereferences.
        loadComponents();
        // The banner starts hidden and is shown only through showCrossSellLike, with a fade.
        viewCrossSellLike.setVisibility(View.GONE);
        viewCrossSellLike.findViewById(R.id.clAlsoLike).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onPerformClick(View view) {
                scrollToCrossSell();
            }
        });
        // The adapter and page callback are in place before the load, so the load's page reset and
        // onPageSelected find a ready pager.
        setupUI(vpCart);
        // First load: no delivery method name, and the pager is reset to page 0.
        loadCart(null, true);
    }

    private void loadComponents() {
        final View viewCartPrice = findViewById(R.id.viewCartPrice);
        // The summary and checkout listeners go on views inside the price bar. txtCheckout below
        // is looked up from the activity root and is the view the enable/disable helpers change.
        viewCartPrice.findViewById(R.id.llClicker).setOnClickListener(clickListenerViewSummary);
        ((TextView) viewCartPrice.findViewById(R.id.txtContinue)).setOnClickListener(clickListenerCheckout);

        vpCart              = findViewById(R.id.vpCart);
        txtCheckout         = findViewById(R.id.txtContinue);
        btnBenefitPay       = findViewById(R.id.btnBenefitPay);
        // The listener set here stays until submitPayment clears it at the start of a payment
        // attempt.
        btnBenefitPay.setListener(benefitInAppButtonListener);
        viewCrossSellLike   = findViewById(R.id.viewCrossSellLike);
    }

    private void setupUI(final ViewPager2 viewPager) {
        final AdapterEoaCart adapter = new AdapterEoaCart(this);
        // Swiping is off, so the page changes only through code: checkout, back presses and
        // activity results.
        viewPager.setUserInputEnabled(false);
        // An offscreen limit of 1 keeps both cart pages alive, so updates reach page 1 while page
        // 0 is on screen.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);
        viewPager.registerOnPageChangeCallback(pageChangeCallback);
        // false means no animation, so the first page appears without a scroll.
        viewPager.setCurrentItem(0, false);
    }

    private void checkCartErrors(ParseProvider.EoaCart cart) {
        // The button is enabled first and then disabled by the first rule that matches, so a cart
        // that has become valid unlocks checkout again.
        enableButtonCheckout();

        // A cart that is not loaded yet always keeps checkout disabled.
        if (cart == null) {
            disableButtonCheckout();
            return;
        }

        // A global info entry of type 0 blocks checkout whatever the items contain.
        if (cart.globalInfo != null && cart.globalInfo.type == 0) {
            disableButtonCheckout();
            return;
        }

        // Counts items with an error on the equipment, plan, discounted equipment or broadband
        // equipment. For example, a two-item cart where one plan has an error gives 1, which
        // disables checkout. Only whether the count is above zero matters.
        int cartItemErrors = 0;
        for (ParseProvider.EoaCartItem cartItem : cart.cartItems) {
            if ((cartItem.equipment != null && cartItem.equipment.error != null) || (cartItem.plan != null && cartItem.plan.error != null)
             || (cartItem.discountedequipment != null && cartItem.discountedequipment.error != null)
             || (cartItem.broadbandequipment != null && cartItem.broadbandequipment.error != null)) {
                cartItemErrors++;
            }
        }

        if (cartItemErrors > 0) {
            disableButtonCheckout();
        }

        // Only on the delivery page: with no saved addresses in the shared handler, checkout stays
        // disabled. The check reads the handler's list, not selectedDeliveryAddress.
        if (vpCart.getCurrentItem() == 1) {
            if (EoaDataHandler.getInstance().getListOfAddresses().isEmpty()) {
                disableButtonCheckout();
            }
        }
    }

    /**
     * Blanks the price, hides the header and fetches the cart, passing a delivery method name when
     * one is given. On success the cart field is replaced, the adapter may be swapped, the
     * fragments and price are refreshed and the checkout rules are applied again. The listener's
     * error callbacks do nothing.
     */
    private void loadCart(String selectedDeliveryMethodName, boolean shouldResetToMainPage) {
        ((TextView) findViewById(R.id.viewCartPrice).findViewById(R.id.txtCartPriceValue)).setText("-");
        // The reset is posted to the handler, so it runs after the current call returns rather
        // than immediately; the success path can reset the page again, animated.
        handler.post(() -> {
            if (shouldResetToMainPage) {
                vpCart.setCurrentItem(0, false);
            }
        });
        findViewById(R.id.viewCartHeader).setVisibility(View.GONE);
        EoaDataHandler.getInstance().getEoaCart(sessionID, selectedDeliveryMethodName, ActivityEoaCart.this, new Ekyc3DataHandler.IDataListener() {
            @Override
            public void onSuccess(Object data) {
                cart = (ParseProvider.EoaCart) data;
                // The cart-viewed event is sent only when the cart has items.
                if (!cart.cartItems.isEmpty()) {
                    ecomSegmentCartView();
                }
                // The header shows when a device with a new plan is in the cart, or when the cart
                // is neither eSIM instant-activation nor self-activation. Otherwise a new
                // single-page AdapterEsimIaCart replaces the adapter. For example, a cart holding
                // only an eSIM instant-activation plan with no device gets the single page.
                if ((getKyc3NewPlan() != null) || (!isCartEsimInstantActivationMode() && !isCartSelfActivationSimMode())) {
                    findViewById(R.id.viewCartHeader).setVisibility(View.VISIBLE);
                } else {
                    AdapterEsimIaCart esimCartAdapter = new AdapterEsimIaCart(ActivityEoaCart.this, cart);
                    vpCart.setAdapter(esimCartAdapter);
                }
                if (vpCart.getAdapter() != null) {
                    // The item-count test short-circuits, so the AdapterEoaCart cast only happens
                    // on the two-page adapter. If that adapter reports that its fragments could
                    // not be updated, an error dialog is shown and the screen finishes.
                    if (vpCart.getAdapter().getItemCount() == 1 || ((AdapterEoaCart) vpCart.getAdapter()).updateAllFragments(cart)) {
                        if (!cart.cartItems.isEmpty()) {
                            findViewById(R.id.viewCartPrice).setVisibility(View.VISIBLE);
                            fillTotalToPay(cart);
                        } else {
                            // An empty cart on the single-page adapter still pushes the empty cart
                            // to fragment 0 so it can show that state; the price bar is hidden in
                            // both layouts.
                            if (vpCart.getAdapter().getItemCount() == 1) {
                                ((AdapterEsimIaCart) vpCart.getAdapter()).updateFragment(0, cart);
                            }
                            findViewById(R.id.viewCartPrice).setVisibility(View.GONE);
                        }
                        // Run after the price update so the button state matches the cart just
                        // received.
                        checkCartErrors(cart);
                        if (shouldResetToMainPage) {
                            vpCart.setCurrentItem(0, true);
                        }
                    } else {
                        displayErrorDialog(R.string.ekyc2_err_nonrecoverable, () -> finish());
                    }
                }
            }

            @Override
            public void onError() { }

            @Override
            public void onError(DataResult dataResult) { }
        });
    }

    /**
     * Public, so a fragment can switch the checkout button into an "update details" button. The
     * button is enabled first so it stays tappable, then its label and click handler point to the
     * CPR update. The label stays until a page change sets it back; the next checkCartErrors
     * reinstalls clickListenerCheckout on txtCheckout.
     */
    public void onUpdateCprNeeded() {
        enableButtonCheckout();
        TextView txtCartProceedCheckout = findViewById(R.id.viewCartPrice).findViewById(R.id.txtContinue);
        txtCartProceedCheckout.setText(R.string.eoa_cart_update_details);
        txtCartProceedCheckout.setOnClickListener(clickListenerUpdateCpr);
    }

    /**
     * Uses equipment.cartId, so the item must include equipment. On success the returned cart
     * replaces the field, every fragment of whichever adapter is active is refreshed, and the
     * total is recomputed; the listener's error callbacks do nothing.
     */
    public void addInsuranceToCartItem(ParseProvider.EoaCartItem cartItem, DeviceInsurance deviceInsurance) {
        EoaDataHandler.getInstance().addEoaInsuranceToCart(cartItem.equipment.cartId, deviceInsurance.getProductPartCode(), ActivityEoaCart.this, new Ekyc3DataHandler.IDataListener() {
            @Override
            public void onSuccess(Object data) {
                cart = (ParseProvider.EoaCart) data;
                if (vpCart.getAdapter() != null) {
                    if (vpCart.getAdapter().getItemCount() == 1) {
                        ((AdapterEsimIaCart) vpCart.getAdapter()).updateAllFragments(cart);
                    } else {
                        ((AdapterEoaCart) vpCart.getAdapter()).updateAllFragments(cart);
                    }
                }
                // getTotalAmountToPay adds a selected insurance's final price only for items
                // without a plan, so the new total can include the insurance just added.
                fillTotalToPay(cart);
            }

            @Override
            public void onError() { }

            @Override
            public void onError(DataResult dataResult) { }
        });
    }

    private void initializeTotalToPay() {
        // Shows the placeholder "-" both in the price and in the VAT string, which is built by
        // formatting the VAT string resource with "-".
        final View viewCartPrice = findViewById(R.id.viewCartPrice);
        ((TextView) viewCartPrice.findViewById(R.id.txtCartPriceValue)).setText("-");
        String vatString = String.format(getString(R.string.ekyc3_cart_vat), "-");
        ((TextView) viewCartPrice.findViewById(R.id.txtCartVat)).setText(vatString);
    }

    /**
     * The displayed value comes from getTotalAmountToPay, which reads the cart field rather than
     * the argument, formatted through Environment.formatBigDecimal with 2 and shown in plain
     * notation.
     */
    public void fillTotalToPay(ParseProvider.EoaCart cart) {
        ((TextView) findViewById(R.id.viewCartPrice).findViewById(R.id.txtCartPriceValue)).setText(Environment.formatBigDecimal(getTotalAmountToPay(), 2).toPlainString());
    }

    protected void segmentRemoveProduct(ParseProvider.EoaCartItem cartItem) {
        try {
            // The device name and product id are used when the item has equipment, the plan's
            // otherwise; any exception while building or sending the event is only traced.
            Properties segmentProperties = new Properties()
                    .putValue("user_type", "login")
                    .putValue("product_name", cartItem.equipment == null ? cartItem.plan.planName : cartItem.equipment.ocProductName)
                    .putValue("sku", cartItem.equipment == null ? cartItem.plan.productId : cartItem.equipment.productId);
            Analytics.with(this).track("eAPP - Product Removed", segmentProperties);
            DataAccess.getInstance().writeTrace("USER: eAPP - Product Removed");
        } catch (Exception ex) {
            DataAccess.getInstance().writeTrace(ex);
        }
    }

    private void disableButtonCheckout() {
        // The tag doubles as the enabled flag: 0 means disabled and null means enabled, which
        // isCheckoutEnabled reads back. Removing the listener makes the button inert.
        txtCheckout.setBackgroundResource(R.drawable.button_disabled);
        txtCheckout.setTextColor(ContextCompat.getColor(this, R.color.colorsubtext));
        txtCheckout.setTag(0);
        txtCheckout.setOnClickListener(null);
    }

    private void enableButtonCheckout() {
        txtCheckout.setBackgroundResource(R.drawable.rippleeffectbutton);
        txtCheckout.setTextColor(ContextCompat.getColor(this, R.color.colorwhite));
        // Clearing the tag marks the button enabled, and the checkout listener is put back,
        // replacing any other handler.
        txtCheckout.setTag(null);
        txtCheckout.setOnClickListener(clickListenerCheckout);
    }

    private boolean isCheckoutEnabled() {
        // Passed to the summary sheet, so the sheet's checkout action follows the same rules as
        // the button.
        return txtCheckout.getTag() == null;
    }

    public void selectDeliveryMethod(SimDeliveryMethod method) {
        // Storing null clears the choice without an analytics event. Unlike selectDeliveryAddress,
        // this does not re-run checkCartErrors.
        selectedDeliveryMethod = method;
        if (method != null) {
            ecomSegmentCheckoutComplete("1", "Delivery Details", method.getName());
        }
    }

    public void selectDeliveryAddress(DeliveryAddress address) {
        // Re-runs the checkout rules because on page 1 the address rule may now pass or fail.
        selectedDeliveryAddress = address;
        checkCartErrors(cart);
    }

    public void selectPaymentMethod(String methodName) {
        // The chosen name is kept in the shared handler, where displayPaymentOptionsSheet and the
        // failure analytics read it back, and Segment gets it as checkout step 2.
        EoaDataHandler.getInstance().setSelectedPaymentMethod(methodName);
        ecomSegmentCheckoutComplete("2", "Payment Method", methodName);
    }

    public void reloadCart(boolean reloadDeliveryMethod) {
        // The delivery method name is sent only when asked for and a method is selected. For
        // example, reloadCart(true) with nothing chosen still sends null. The page is never reset
        // here.
        String selectedDeliveryMethodName  = reloadDeliveryMethod && selectedDeliveryMethod != null ? selectedDeliveryMethod.getName() : null;
        loadCart(selectedDeliveryMethodName, false);
    }

    public void add5ghbbPromoCashback(String cartId) {
        // Progress callbacks drive the shared progress display, and errors go through this
        // activity's onError. Success reloads the cart without moving the pager.
        EoaHbbDataHandler.getInstance().addEoaHbbCashbackToCart(cartId, new IEkycApiHandler() {
            @Override
            public void onProgress() {
                displayProgress();
            }

            @Override
            public void onEndProgress() {
                hideProgress();
            }

            @Override
            public <T> void onError(DataResult dataResult, Class<T> aClass, String s) {
                ActivityEoaCart.this.onError(dataResult, aClass, s);
            }

            @Override
            public void onDataError() { }
        }, new EoaHbbDataHandler.IEoaHbbDataListener<Void>() {
            @Override
            public void onSuccess(Void data) {
                loadCart(null, false);
            }

            @Override
            public void onError(DataResult dataResult) { }
        });
    }

    private void displayUpdateAltNumberSheet() {
        // Requires a loaded cart, since its default alternative number seeds the sheet. Confirming
        // saves the address with the entered number, default flag 1 or 0, then selects the
        // returned address and passes it to page 1. Choosing another address only tells page 1 to
        // switch.
        new BottomSheetDialogAltNumberUpdate(this).display(selectedDeliveryAddress, cart.defaultAlternativeNumber, new BottomSheetDialogAltNumberUpdate.IBottomSheetDialogAltNumberUpdate() {
            @Override
            public void onConfirmAltNumber(DeliveryAddress address, String altNumber) {
                // The address's own default flag is turned into 1 or 0 for the save call.
                EoaDataHandler.getInstance().saveEoaAddress(address, address.isDefault() ? 1 : 0, altNumber, null, null, ActivityEoaCart.this, new Ekyc3DataHandler.IDataListener() {
                    @Override
                    public void onSuccess(Object data) {
                        // The saved address returned by the server replaces the current one, which
                        // also re-runs the checkout rules.
                        selectDeliveryAddress((DeliveryAddress) data);
                        if (vpCart.getAdapter() != null) {
                            ((AdapterEoaCart) vpCart.getAdapter()).updateFragment(1, "SELECT_ADDRESS", data);
                        }
                    }

                    @Override
                    public void onError() { }

                    @Override
                    public void onError(DataResult dataResult) { }
                });
            }

            @Override
            public void onChooseOtherAddress() {
                if (vpCart.getAdapter() != null) {
                    ((AdapterEoaCart) vpCart.getAdapter()).updateFragment(1, "CHOOSE_OTHER_ADDRESS");
                }
            }
        });
    }

    public void needsContractsAccept() {
        acceptContractsNeeded = false;
    }

    public void noNeedForContractsAccept() {
        acceptContractsNeeded = false;
    }


    private void displayPaymentOptionsSheet() {
        // The sheet opens with the method already stored in the handler preselected. After a
        // choice, the stored value is read again, and nothing further happens when it is null.
        showSheetPaymentMethodSelector(EoaDataHandler.getInstance().getSelectedPaymentMethod(), methodName -> {
            selectPaymentMethod(methodName);
            String selectedPaymentMethod = EoaDataHandler.getInstance().getSelectedPaymentMethod();
            if (selectedPaymentMethod == null) return;
            // user_type is "Login" or "Guest" depending on the profile, unlike the fixed "login"
            // used by the other Segment events here.
            Analytics.with(ActivityEoaCart.this).track("Payment Started", new Properties()
                    .putValue("user_type", vivaProfile.isLoggedIn() ? "Login" : "Guest")
                    .putValue("payment_method", selectedPaymentMethod)
                    .putValue("type", "eShop")
            );
            submitPayment(selectedPaymentMethod);
        });
    }

    @Override
    protected void submitPayment(String methodName) {
        // The previous transaction id and the BenefitPay tag and listener are cleared first, so an
        // old attempt's id is never reused. Three card names share the card path, two names use
        // the pay-platform flow, and any other name also goes to the card path.
        deviceOrder.setTransactionID(null);
        btnBenefitPay.setTag(null);
        btnBenefitPay.setListener(null);
        switch (methodName) {
            case "credit_card":
            case "debit_card":
            case "click_to_pay": {
                submitCardPayment(methodName);
                break;
            }
            case "stc_pay": {
                submitPayPlatformPayment(new PaymentMethod(PaymentMethod.Type.STC_PAY));
                break;
            }
            case "samsung_pay": {
                payWithSamsungPay();
                break;
            }
            case "benefit_pay": {
                submitPayPlatformPayment(new PaymentMethod(PaymentMethod.Type.BENEFITPAY));
                break;
            }
            default: {
                // An unrecognised name falls into the card path, where it becomes the DEBIT type
                // while the raw name is still sent to the server.
                submitCardPayment(methodName);
            }
        }
    }

    private void submitCardPayment(String methodName) {
        PaymentMethod.Type methodType;
        // The name is mapped to a card type, with debit as the fallback. For example,
        // "click_to_pay" gives CTP and "credit_card" gives CREDIT.
        switch (methodName) {
            case "credit_card": {
                methodType = PaymentMethod.Type.CREDIT;
                break;
            }
            case "click_to_pay": {
                methodType = PaymentMethod.Type.CTP;
                break;
            }
            case "debit_card":
            default: {
                methodType = PaymentMethod.Type.DEBIT;
            }
        }
        // Assigns the inherited selected method, which the base payment flow and
        // doSubmitPayPlatformPayment read.
        selectedPaymentMethod = new PaymentMethod(methodType);
        EoaDataHandler.getInstance().submitEoaPayment(sessionID, methodName, selectedDeliveryMethod, selectedDeliveryAddress, this, new Ekyc3DataHandler.IDataListener() {
            @Override
            public void onSuccess(Object data) {
                // The transaction id is stored before the web view opens so later status checks
                // and the receipt can use it; the form and its redirect and cancel URLs come from
                // the same result.
                deviceOrder.setTransactionID(((ParseProvider.OrderPaymentResult)data).transactionID);
                openPaymentWebView(((ParseProvider.OrderPaymentResult)data).paymentForm, ((ParseProvider.OrderPaymentResult)data).redirectUrl, ((ParseProvider.OrderPaymentResult)data).cancelUrl);
            }

            @Override
            public void onError(DataResult dataResult) {
                onSubmitPaymentFailureForSegment(dataResult);
            }

            @Override
            public void onError() {
                // A callback without a result is reported as an invalid response object, so the
                // analytics event still has an error to describe.
                onSubmitPaymentFailureForSegment(new DataResult(DataResult.DATACODE.RESPONSE_DATA_OBJECT_INVALID));
            }
        });
    }

    @Override
    protected void openBillConfirmation(Object data, HashMap<String, String> params) {
        // Builds the receipt intent from the payment result and the current cart: amounts and
        // optional extras, the delivery method, and special fields for eSIM instant activation,
        // self activation and 5G home broadband cashback. After opening the receipt, the handler's
        // pending-item count is set to 0.
        ParseProvider.OrderPaymentStatusResult orderResult = (ParseProvider.OrderPaymentStatusResult) data;
        // Segment's order completion and Adjust's purchase event are both sent before the receipt
        // opens, keyed by the order id.
        ecomSegmentOrderCompleted(orderResult.orderID);
        adjustEventPurchase(orderResult.orderID);
        String prettyDate = Environment.getOrderTransactionDateTime(orderResult.transactionDate);
        // Falls back to the raw transaction date when formatting returns null; a value of four
        // characters or fewer is dropped. For example, a raw value "abcd" becomes null.
        prettyDate = prettyDate != null ? prettyDate : orderResult.transactionDate;
        if (prettyDate == null || prettyDate.length() <= 4) {
            prettyDate = null;
        }
        Intent intent = new Intent(this, ActivityEoaReceipt.class);
        intent.putExtra("CONTACT_EMAIL", EoaDataHandler.getInstance().getContactEmail());
        if (selectedDeliveryAddress != null) {
            intent.putExtra("CONTACT_NUMBER", selectedDeliveryAddress.getAltNumber());
        }
        intent.putExtra("DATE_TIME", prettyDate);
        intent.putExtra("ORDER_ID", orderResult.orderID);
        intent.putExtra("TRANSACTION_ID", deviceOrder.getTransactionID());
        // TOTAL_UPFRONT is upfront plus advance, the same sum that getTotalUpfront returns.
        intent.putExtra("TOTAL_UPFRONT", Environment.formatBigDecimal(cart.totalPricing.upfront.add(cart.totalPricing.advance), 2).toPlainString());
        BigDecimal discount = cart.totalPricing.discount;
        // Discount, promo-code discount, early-termination fees and outstanding amount are added
        // only when positive, so the receipt can leave out rows that are zero.
        if (discount.doubleValue() > 0) {
            intent.putExtra("DISCOUNT", Environment.formatBigDecimal(discount, 2).toPlainString());
        }
        BigDecimal promoCodeDiscount = EoaDataHandler.getInstance().getPromoCodeDiscount();
        if (promoCodeDiscount.doubleValue() > 0) {
            intent.putExtra("PROMO_CODE_DISCOUNT", Environment.formatBigDecimal(promoCodeDiscount, 2).toPlainString());
        }
        // Adds fees and tax of each early-termination pricing entry across all items. For example,
        // entries (10, 1) and (5, 0.5) sum to 16.5.
        BigDecimal fees = BigDecimal.ZERO;
        if (cart != null && cart.cartItems != null) {
            for (ParseProvider.EoaCartItem cartItem : cart.cartItems) {
                for (Map.Entry<String, ParseProvider.EtCartPricing> etCartPricingEntry : cartItem.pricing.mapEtCartPricing.entrySet()) {
                    fees = fees.add(etCartPricingEntry.getValue().fees).add(etCartPricingEntry.getValue().tax);
                }
            }
        }
        if (fees.doubleValue() > 0) {
            intent.putExtra("EARLY_TERMINATION", Environment.formatBigDecimal(fees, 2).toPlainString());
        }
        // 1 when any item holds both equipment and a plan, 0 otherwise.
        int showVatInfo = 0;
        for (ParseProvider.EoaCartItem cartItem : cart.cartItems) {
            if (cartItem.equipment != null && cartItem.plan != null) {
                showVatInfo = 1;
                break;
            }
        }
        intent.putExtra("SHOW_VAT_INFO", showVatInfo);
        intent.putExtra("VAT", Environment.formatBigDecimal(cart.totalPricing.vat, 2).toPlainString());
        BigDecimal overdueAmount = cart.overdueAmount;
        if (overdueAmount.doubleValue() > 0) {
            intent.putExtra("OUTSTANDING_AMOUNT", Environment.formatBigDecimal(overdueAmount, 2).toPlainString());
        }
        if (selectedDeliveryMethod != null) {
            intent.putExtra("DELIVER_METHOD", selectedDeliveryMethod.getTitle());
            intent.putExtra("DELIVER_PRICE", selectedDeliveryMethod.getPrice());
        }
        ParseProvider.Ekyc3CartPlan newPlan = getKyc3NewPlan();
        // IS_KYC3 is true when an item holds equipment with a plan whose isExisting is not 1.
        intent.putExtra("IS_KYC3", newPlan != null);
        if (newPlan != null) {
            intent.putExtra("CARRIER_ACTIVATION", newPlan.carrierActivation);
        }
        // eSIM instant activation reads the first item's plan. Without an eSIM profile in the
        // result, the SIM number and activation code are sent as empty strings.
        if (isCartEsimInstantActivationMode()) {
            intent.putExtra("ESIM_IA", getString(R.string.esim_ia_receipt));
            if (orderResult.eSimProfile != null) {
                intent.putExtra("ESIM_INSTANT_ACTIVATION_SIM_NUMBER", orderResult.eSimProfile.simNumber);
                intent.putExtra("ESIM_INSTANT_ACTIVATION_CODE", orderResult.eSimProfile.activationCode);
            } else {
                intent.putExtra("ESIM_INSTANT_ACTIVATION_SIM_NUMBER", "");
                intent.putExtra("ESIM_INSTANT_ACTIVATION_CODE", "");
            }
            intent.putExtra("ESIM_IA_PRICE", getString(R.string.esim_ia_receipt_price));
            intent.putExtra("PLAN_NAME", cart.cartItems.get(0).plan.planName);
            // Contract details are added only for a single-item cart. A duration that is null,
            // empty or "0" shows the no-contract text; any other value is formatted into the
            // contract-period string.
            if (cart.cartItems.size() == 1) {
                ParseProvider.Ekyc3CartPlan plan = cart.cartItems.get(0).plan;
                final String contractPeriodValue = String.format(getString(R.string.tra_contracts_period_value), plan.planContractDuration);
                intent.putExtra("PLAN_CONTRACT_DURATION", plan.planContractDuration == null || plan.planContractDuration.isEmpty() || plan.planContractDuration.equalsIgnoreCase("0") ? getString(R.string.ekyc2_nocontract) : contractPeriodValue);
                intent.putExtra("PLAN_MSISDN", cart.cartItems.get(0).plan.planSelectedNumber);
                // The number-category duration is added only when it is present and not "0". A
                // value that parses to a positive int is formatted; otherwise the raw text is
                // used. For example, "abc" parses to -1 and is passed as "abc".
                if (plan.planNumberCategoryDuration != null && !plan.planNumberCategoryDuration.isEmpty() && !plan.planNumberCategoryDuration.equalsIgnoreCase("0")) {
                    int plannumtopupinterval = Environment.tryParseInt(plan.planNumberCategoryDuration, -1);
                    final String topUpPeriodValue= String.format(getString(R.string.ekyc3_receipt_contractperiod_value_str), plan.planNumberCategoryDuration);
                    intent.putExtra("PLAN_MSISDN_CONTRACT_DURATION", plannumtopupinterval > 0 ? topUpPeriodValue : plan.planNumberCategoryDuration);
                }
            }
        }
        // The cashback amount is the first cashback-promo plan's string, as returned by
        // getCart5gHbbCashbackAmount.
        if (isCart5gHbbCashbackMode()) {
            intent.putExtra("5GHBB_CASHBACK", 1);
            intent.putExtra("5GHBB_CASHBACK_AMOUNT", getCart5gHbbCashbackAmount());
        }
        // Self activation applies the same contract and number-duration rules to the first item's
        // plan, without the single-item check used for eSIM.
        if (isCartSelfActivationSimMode()) {
            intent.putExtra("SELF_ACTIVATION_SIM_NUMBER", cart.cartItems.get(0).plan.selfActivationSimNumber);
            intent.putExtra("PLAN_NAME", cart.cartItems.get(0).plan.planName);
            ParseProvider.Ekyc3CartPlan plan = cart.cartItems.get(0).plan;
            final String contractPeriodValue = String.format(getString(R.string.tra_contracts_period_value), plan.planContractDuration);
            intent.putExtra("PLAN_CONTRACT_DURATION", plan.planContractDuration == null || plan.planContractDuration.isEmpty() || plan.planContractDuration.equalsIgnoreCase("0") ? getString(R.string.ekyc2_nocontract) : contractPeriodValue);
            intent.putExtra("PLAN_MSISDN", cart.cartItems.get(0).plan.planSelectedNumber);
            if (plan.planNumberCategoryDuration != null && !plan.planNumberCategoryDuration.isEmpty() && !plan.planNumberCategoryDuration.equalsIgnoreCase("0")) {
                int plannumtopupinterval = Environment.tryParseInt(plan.planNumberCategoryDuration, -1);
                final String topUpPeriodValue= String.format(getString(R.string.ekyc3_receipt_contractperiod_value_str), plan.planNumberCategoryDuration);
                intent.putExtra("PLAN_MSISDN_CONTRACT_DURATION", plannumtopupinterval > 0 ? topUpPeriodValue : plan.planNumberCategoryDuration);
            }
        }
        intent.putExtra("TOTAL_AMOUNT_PAID", Environment.formatBigDecimal(getTotalAmountToPay(), 2).toPlainString());
        // The receipt opens with request code 2129, and only afterwards does the handler's
        // pending-item count become 0.
        openEoaActivityStep(intent, 2129);
        EoaDataHandler.getInstance().setCartPendingItems(0);
    }

    @Override
    protected void onPaymentCancelled(HashMap<String, String> params) {
        // Only delegates to the base class.
        super.onPaymentCancelled(params);
    }

    @Override
    protected void doSubmitPayPlatformPayment() {
        // The method name is derived from the selected type: BENEFITPAY sends "benefit_pay" and
        // any other type sends "stc_pay". On success the returned data is the transaction id
        // String.
        EoaDataHandler.getInstance().submitEoaPayment(sessionID, selectedPaymentMethod.getType().equals(PaymentMethod.Type.BENEFITPAY) ? "benefit_pay" : "stc_pay", selectedDeliveryMethod, selectedDeliveryAddress, this, new Ekyc3DataHandler.IDataListener() {
            @Override
            public void onSuccess(Object data) {
                // Stored before the handoff so that confirmations and receipts use this attempt's
                // id.
                deviceOrder.setTransactionID((String) data);
                if (selectedPaymentMethod.getType().equals(PaymentMethod.Type.STC_PAY)) {
                    ActivityEoaCart.this.onPaymentWithBrasaFen((String)data, getTotalAmountToPay());
                } else if (selectedPaymentMethod.getType().equals(PaymentMethod.Type.BENEFITPAY)) {
                    // The BenefitPay handoff gets the button and this activity's listener, which
                    // reads the transaction id from the button tag when tapped.
                    ActivityEoaCart.this.onPaymentWithBenefitPay(btnBenefitPay, (String)data, benefitInAppButtonListener);
                }
            }

            @Override
            public void onError(DataResult dataResult) {
                onSubmitPaymentFailureForSegment(dataResult);
            }

            @Override
            public void onError() {
                onSubmitPaymentFailureForSegment(new DataResult(DataResult.DATACODE.RESPONSE_DATA_OBJECT_INVALID));
            }
        });
    }

    /**
     * Confirms a BenefitPay transaction with the server; fail is 0 for a success report and 1 for
     * failure or cancellation. A result of 1 or 2 counts as a completed payment, and any other
     * value shows the payment error dialog.
     */
    private void confirmPaymentWithBenefitPay(String transactionId, int fail) {
        EoaDataHandler.getInstance().confirmEoaPaymentFromBenefitPay(sessionID, transactionId, fail, selectedDeliveryMethod, selectedDeliveryAddress, this, new Ekyc3DataHandler.IDataListener() {
            @Override
            public void onSuccess(Object data) {
                if ((int) data == 1 || (int) data == 2) {
                    ActivityEoaCart.this.onPaymentSucceeded(new HashMap<>());
                }
                else {
                    displayErrorDialog(R.string.err_payment_1236);
                }
            }

            @Override
            public void onError(DataResult dataResult) {
                onConfirmBenefitPayFailedForSegment(transactionId, fail, dataResult);
            }

            @Override
            public void onError() {
                onConfirmBenefitPayFailedForSegment(transactionId, fail, new DataResult(DataResult.DATACODE.RESPONSE_DATA_OBJECT_INVALID));
            }
        });
    }

    @Override
    protected void onPaymentWithBenefitPaySucceeded(String transactionId) {
        // A reported success is still confirmed with the server before onPaymentSucceeded runs.
        confirmPaymentWithBenefitPay(transactionId, 0);
    }

    @Override
    protected void onPaymentWithBenefitPayFailed(String transactionId, String message) {
        // The message is not forwarded; the server is told only that the attempt failed.
        confirmPaymentWithBenefitPay(transactionId, 1);
    }

    @Override
    protected void onPaymentWithBenefitPayCancelled() {
        // A cancellation is reported only when the button tag holds a transaction id String, so
        // nothing is sent if no transaction was created.
        if (btnBenefitPay.getTag() instanceof String) {
            confirmPaymentWithBenefitPay((String)btnBenefitPay.getTag(), 1);
        }
    }

    @Override
    protected void payWithSamsungPay() {
        // The base class runs first; the amount handed over is the cart total as a double.
        super.payWithSamsungPay();
        openSamsungPay(getTotalAmountToPay().doubleValue());
    }

    @Override
    protected DataResult submitSamsungPay(String paymentCredential, String amount) {
        // A direct call that returns its DataResult. A failure is returned as-is, a String result
        // is stored as the transaction id, and any other data becomes a generic ERROR result. Only
        // after that is the payment status fetched with empty params.
        DataResult dataResult = DataAccess.getInstance().samsungPayEoaOrderNative(selectedDeliveryMethod, selectedDeliveryAddress, EoaDataHandler.getInstance().getContactNumber(), EoaDataHandler.getInstance().getContactEmail(), paymentCredential, true);
        if (dataResult.failed()) {
            return dataResult;
        }
        if (dataResult.hasValidData(String.class)) {
            deviceOrder.setTransactionID((String)dataResult.getData());
        } else {
            return new DataResult(DataResult.DATACODE.ERROR);
        }
        return getPaymentStatus(new HashMap<>());
    }

    @Override
    protected void onPaymentFailed(HashMap<String, String> params) {
        // Each failure hook sends the same Segment failure event with an error text from
        // getErrorForSegment; the overrides that have base behaviour still delegate to it.
        segmentPaymentOrderFailed(getErrorForSegment(params));
        super.onPaymentFailed(params);
    }

    @Override
    protected boolean processPaymentStatusFailure(DataResult payStatusResult, HashMap<String, String> params) {
        segmentPaymentOrderFailed(getErrorForSegment(payStatusResult));
        return super.processPaymentStatusFailure(payStatusResult, params);
    }

    @Override
    protected void onSubmitPaymentFailureForSegment(DataResult dataResult) {
        segmentPaymentOrderFailed(getErrorForSegment(dataResult));
    }

    @Override
    protected void onConfirmBenefitPayFailedForSegment(String transactionId, int fail, DataResult dataResult) {
        segmentPaymentOrderFailed(getErrorForSegment(dataResult));
    }

    private ParseProvider.Ekyc3CartPlan getKyc3NewPlan() {
        // Returns the first plan paired with equipment whose isExisting is not 1, or null. It
        // dereferences cart, so a cart must be loaded.
        for (ParseProvider.EoaCartItem item : cart.cartItems) {
            if (item.equipment != null && item.plan != null && item.plan.isExisting != 1) {
                return item.plan;
            }
        }
        return null;
    }

    private void scrollToCrossSell() {
        // Acts only on page 0. Fragment 0 of either adapter is cast to FragmentEoaCartOrder and
        // scrolled to the bottom over 575 ms.
        if (vpCart.getCurrentItem() == 0) {
            FragmentEoaCartOrder fragment;
            if (vpCart.getAdapter().getItemCount() == 1) {
                fragment = (FragmentEoaCartOrder)(((AdapterEsimIaCart)vpCart.getAdapter()).getFragmentById(0));
            } else {
                fragment = (FragmentEoaCartOrder)(((AdapterEoaCart)vpCart.getAdapter()).getFragmentById(0));
            }
            fragment.scrollToBottom(575L);
        }
    }

    public void showCrossSellLike() {
        // Public, so fragments can call it. It fades in over 400 ms only on page 0 and only if the
        // banner is not already visible.
        if (vpCart.getCurrentItem() == 0 && viewCrossSellLike.getVisibility() != View.VISIBLE) {
            showViewWithFade(viewCrossSellLike, 400L);
        }
    }

    public void hideCrossSellLike(boolean forGood) {
        // forGood is recorded only when the banner is visible at the time of the call, so hiding
        // an already hidden banner with true does not latch it.
        if (viewCrossSellLike.getVisibility() == View.VISIBLE) {
            hideViewWithFade(viewCrossSellLike, 400L);
            hideCrossSellLikeForGood = forGood;
        }
    }

    private void segmentPaymentOrderFailed(String failureMessage) {
        try {
            // Products are numbered product_name1, product_name2 and so on from the handler's cart
            // items rather than the cart field. A null item is sent as "NA", and an item without
            // equipment uses its plan name. Any exception is only traced.
            Properties segmentProperties = new Properties()
                    .putValue("user_type", "login")
                    .putValue("payment_option", EoaDataHandler.getInstance().getSelectedPaymentMethod())
                    .putValue("amount", Environment.formatBigDecimal(getTotalAmountToPay(), 2).toPlainString())
                    .putValue("failure_message", failureMessage);
            int i = 1;
            for (ParseProvider.EoaCartItem cartItem : EoaDataHandler.getInstance().getCartItems()) {
                segmentProperties = segmentProperties.putValue("product_name" + i, cartItem == null ? "NA" : (cartItem.equipment == null ? cartItem.plan.planName : cartItem.equipment.ocProductName));
                i++;
            }
            Analytics.with(this).track("eAPP - Failed Order / Payment", segmentProperties);
        } catch (Exception ex) {
            DataAccess.getInstance().writeTrace(ex);
        }
    }

    private void segmentOrderSummary() {
        try {
            // Uses the same product numbering as the failure event and also writes a user trace
            // line when the summary is viewed.
            Properties segmentProperties = new Properties()
                    .putValue("user_type", "login")
                    .putValue("amount", Environment.formatBigDecimal(getTotalAmountToPay(), 2).toPlainString());
            int i = 1;
            for (ParseProvider.EoaCartItem cartItem : EoaDataHandler.getInstance().getCartItems()) {
                segmentProperties = segmentProperties.putValue("product_name" + i, cartItem == null ? "NA" : (cartItem.equipment == null ? cartItem.plan.planName : cartItem.equipment.ocProductName));
                i++;
            }
            Analytics.with(this).track("eAPP - Checkout Order Summary Viewed", segmentProperties);
            DataAccess.getInstance().writeTrace("USER: eAPP - Checkout Order Summary Viewed");
        } catch (Exception ex) {
            DataAccess.getInstance().writeTrace(ex);
        }
    }

    private void ecomSegmentOrderCompleted(String orderId) {
        Properties segmentProperties = new Properties();

        // These first reads of cart and the pricing are outside the try, so only attaching the
        // products and tracking are guarded.
        segmentProperties.putValue("session_id", cart.sessionId);
        segmentProperties.putValue("adid", VivaAppClass.adid);
        segmentProperties.putValue("order_id", orderId);
        // Promo fields are sent whenever the handler returns a non-null discount, including zero.
        // Values have trailing zeros stripped and are formatted with 1 through
        // Environment.formatBigDecimal.
        if ((EoaDataHandler.getInstance().getPromoCodeDiscount() != null)) {
            segmentProperties.putValue("promo_discount", Environment.formatBigDecimal(EoaDataHandler.getInstance().getPromoCodeDiscount().stripTrailingZeros(), 1).toPlainString());
            segmentProperties.putValue("promo_code", EoaDataHandler.getInstance().getPromoCode());
        }
        if ((cart.totalPricing.discount != null)) {
            segmentProperties.putValue("discount", Environment.formatBigDecimal(cart.totalPricing.discount.stripTrailingZeros(), 1).toPlainString());
        }
        segmentProperties.putValue("currency", "BHD");
        final ArrayList<Properties.Product> products = getEcomSegmentCartProducts();
        segmentProperties.put("value", Environment.formatBigDecimal(getTotalAmountToPay().stripTrailingZeros(), 1).toPlainString());
        // The order-completed event is sent only when at least one product could be built.
        if (!products.isEmpty()) {
            try {
                segmentProperties.putProducts(products.toArray(new Properties.Product[0]));
                if (Environment.LOGGING) {
                    DataAccess.getInstance().writeTrace("Order Completed\n" + segmentProperties.toJsonObject().toString());
                }
                Analytics.with(this).track("Order Completed", segmentProperties);
            } catch (Exception ex) {
                DataAccess.getInstance().writeTrace(ex);
            }
        }
    }

    protected void ecomSegmentCartRemoveDevice(ParseProvider.Ekyc3CartEquipment cartItem, ParseProvider.Ekyc3CartPlan cartPlan) {
        // The base class builds the properties and this class's override adds user_id; only the
        // trace and track calls are guarded.
        Properties segmentProperties = getEcomSegmentDeviceRemove(cartItem, cartPlan);
        try {
            if (Environment.LOGGING) {
                DataAccess.getInstance().writeTrace("Product Removed\n" + segmentProperties.toJsonObject().toString());
            }
            Analytics.with(this).track("Product Removed", segmentProperties);
        } catch (Exception ex) {
            DataAccess.getInstance().writeTrace(ex);
        }
    }

    @Override
    protected void ecomSegmentCheckoutComplete(String stepNumber, String stepName, String stepValue) {
        // Has no try block, so it needs a loaded cart; the callers here reach it only after a cart
        // exists.
        Properties segmentProperties = new Properties();

        segmentProperties.putValue("session_id", cart.sessionId);
        segmentProperties.putValue("value", Environment.formatBigDecimal(getTotalAmountToPay().stripTrailingZeros(), 1).toPlainString());
        segmentProperties.putValue("step_number", stepNumber);
        segmentProperties.putValue("step_name", stepName);
        segmentProperties.putValue("step_value", stepValue);

        Analytics.with(this).track("Checkout Step Completed", segmentProperties);
    }

    private void ecomSegmentCheckoutStarted() {
        // The outer try also catches failures while reading the cart or discount, so a
        // checkout-started event that cannot be built is only traced.
        try {
            Properties segmentProperties = new Properties();

            segmentProperties.putValue("session_id", cart.sessionId);
            segmentProperties.putValue("user_id", vivaProfile.getBase64Username());
            segmentProperties.putValue("value", Environment.formatBigDecimal(getTotalAmountToPay().stripTrailingZeros(), 1).toPlainString());
            segmentProperties.putValue("discount", Environment.formatBigDecimal(cart.totalPricing.discount.stripTrailingZeros(), 1).toPlainString());
            if ((EoaDataHandler.getInstance().getPromoCode() != null)) {
                segmentProperties.putValue("coupon", EoaDataHandler.getInstance().getPromoCode());
            }
            segmentProperties.putValue("currency", "BHD");
            final ArrayList<Properties.Product> products = getEcomSegmentCartProducts();
            if (!products.isEmpty()) {
                try {
                    segmentProperties.putProducts(products.toArray(new Properties.Product[0]));
                    if (Environment.LOGGING) {
                        DataAccess.getInstance().writeTrace("Checkout Started\n" + segmentProperties.toJsonObject().toString());
                    }
                    Analytics.with(this).track("Checkout Started", segmentProperties);
                } catch (Exception ex) {
                    DataAccess.getInstance().writeTrace(ex);
                }
            }
        } catch (Exception ex) {
            DataAccess.getInstance().writeTrace(ex);
        }
    }

    private void ecomSegmentCartRemoveCartItem(ParseProvider.EoaCartItem cartItem) {
        // value sums the monthly charges of the removed parts: plan MRC, broadband refresh add-on
        // MRC, shared-SIM MRC when the count is above zero, and discounted-device MRC. For
        // example, 10 + 5 + 0 + 3 gives 18. The shared-SIM check reads plan fields directly;
        // removeCartItemClicked only passes items that have a plan.
        Properties segmentProperties = new Properties();

        segmentProperties.putValue("session_id", cart.sessionId);
        segmentProperties.putValue("adid", VivaAppClass.adid);
        BigDecimal value = BigDecimal.ZERO;
        final ArrayList<Properties.Product> products = new ArrayList<>();
        if (cartItem.plan != null) {
            final Properties.Product product = getEcomSegmentPlanProduct(cartItem.plan);
            value = value.add(cartItem.plan.planMrc);
            if (product != null) {
                products.add(product);
            }
        }
        if (cartItem.broadbandequipment != null) {
            final Properties.Product product = getEcomSegmentBroadbandEquipmentProduct(cartItem);
            value = value.add(cartItem.pricing.expectedPrices.refreshAddonMrc);
            if (product != null) {
                products.add(product);
            }
        }
        if (cartItem.plan.sharedSimsCount > 0) {
            final Properties.Product product = getEcomSegmentSharedSimsProduct(cartItem);
            value = value.add(cartItem.pricing.expectedPrices.sharedSimMrc);
            if (product != null) {
                products.add(product);
            }
        }
        if (cartItem.discountedequipment != null) {
            final Properties.Product product = getEcomSegmentDiscountedEquipmentProduct(cartItem);
            value = value.add(cartItem.pricing.expectedPrices.discountedDeviceMrc);
            if (product != null) {
                products.add(product);
            }
        }

        segmentProperties.putValue("value", Environment.formatBigDecimal(value.stripTrailingZeros(), 1).toPlainString());
        if (!products.isEmpty()) {
            try {
                segmentProperties.putProducts(products.toArray(new Properties.Product[0]));
                if (Environment.LOGGING) {
                    DataAccess.getInstance().writeTrace("Product Removed\n" + segmentProperties.toJsonObject().toString());
                }
                Analytics.with(this).track("Product Removed", segmentProperties);
            } catch (Exception ex) {
                DataAccess.getInstance().writeTrace(ex);
            }
        }
    }

    private void ecomSegmentCartRemove5gHbbDiscountedDevice(ParseProvider.EoaCartItem cartItem) {
        // Reports only the discounted device of a 5G home broadband item, valued at its
        // discounted-device MRC.
        Properties segmentProperties = new Properties();

        segmentProperties.putValue("session_id", cart.sessionId);
        segmentProperties.putValue("adid", VivaAppClass.adid);
        BigDecimal value = BigDecimal.ZERO;
        final ArrayList<Properties.Product> products = new ArrayList<>();
        if (cartItem.discountedequipment != null) {
            final Properties.Product product = getEcomSegmentDiscountedEquipmentProduct(cartItem);
            value = value.add(cartItem.pricing.expectedPrices.discountedDeviceMrc);
            if (product != null) {
                products.add(product);
            }
        }

        segmentProperties.putValue("value", Environment.formatBigDecimal(value.stripTrailingZeros(), 1).toPlainString());
        if (!products.isEmpty()) {
            try {
                segmentProperties.putProducts(products.toArray(new Properties.Product[0]));
                if (Environment.LOGGING) {
                    DataAccess.getInstance().writeTrace("Product Removed\n" + segmentProperties.toJsonObject().toString());
                }
                Analytics.with(this).track("Product Removed", segmentProperties);
            } catch (Exception ex) {
                DataAccess.getInstance().writeTrace(ex);
            }
        }
    }

    private void ecomSegmentCartView() {
        // The whole event is guarded, so a cart missing pricing data only produces a trace.
        try {
            Properties segmentProperties = new Properties();

            segmentProperties.putValue("session_id", cart.sessionId);
            segmentProperties.putValue("user_id", vivaProfile.getBase64Username());
            segmentProperties.putValue("adid", VivaAppClass.adid);
            segmentProperties.putValue("value", Environment.formatBigDecimal(getTotalAmountToPay().stripTrailingZeros(), 1).toPlainString());

            final ArrayList<Properties.Product> products = getEcomSegmentCartProducts();
            if (!products.isEmpty()) {
                try {
                    segmentProperties.putProducts(products.toArray(new Properties.Product[0]));
                    if (Environment.LOGGING) {
                        DataAccess.getInstance().writeTrace("Cart Viewed\n" + segmentProperties.toJsonObject().toString());
                    }
                    Analytics.with(this).track("Cart Viewed", segmentProperties);
                } catch (Exception ex) {
                    DataAccess.getInstance().writeTrace(ex);
                }
            }
        } catch (Exception ex) {
            DataAccess.getInstance().writeTrace(ex);
        }
    }

    private ArrayList<Properties.Product> getEcomSegmentCartProducts() {
        // Items are turned into products by shape. A device with an optional plan gives the device
        // first and then the plan. A plan with broadband equipment gives the plan, the router, any
        // shared SIMs and any discounted device. A plan alone gives the plan. Items with neither
        // are skipped, as are products whose builder returned null.
        ArrayList<Properties.Product> products = new ArrayList<>();
        for (ParseProvider.EoaCartItem cartItem : cart.cartItems) {
            if (cartItem.equipment != null) {
                // The device builder is told whether the device is sold alone and gets the plan's
                // isExisting, or -1 when there is no plan.
                Properties.Product deviceProduct = getEcomSegmentDeviceProduct(cartItem.equipment, cartItem.plan == null, cartItem.plan == null ? -1 : cartItem.plan.isExisting);
                Properties.Product planProduct   = null;
                if (cartItem.plan != null) {
                    planProduct = getEcomSegmentPlanProduct(cartItem.plan);
                }
                if (deviceProduct != null) {
                    products.add(deviceProduct);
                }
                if (planProduct != null) {
                    products.add(planProduct);
                }
            } else if (cartItem.plan != null && cartItem.broadbandequipment != null) {
                Properties.Product planProduct = getEcomSegmentPlanProduct(cartItem.plan);
                if (planProduct != null) {
                    products.add(planProduct);
                }
                Properties.Product broadbandEquipmentProduct = getEcomSegmentBroadbandEquipmentProduct(cartItem);
                if (broadbandEquipmentProduct != null) {
                    products.add(broadbandEquipmentProduct);
                }
                if (cartItem.plan.sharedSimsCount > 0) {
                    Properties.Product sharedSimProduct = getEcomSegmentSharedSimsProduct(cartItem);
                    if (sharedSimProduct != null) {
                        products.add(sharedSimProduct);
                    }
                }
                if (cartItem.discountedequipment != null) {
                    Properties.Product discountedEquipmentProduct = getEcomSegmentDiscountedEquipmentProduct(cartItem);
                    if (discountedEquipmentProduct != null) {
                        products.add(discountedEquipmentProduct);
                    }
                }
            } else if (cartItem.plan != null) {
                Properties.Product planProduct = getEcomSegmentPlanProduct(cartItem.plan);
                if (planProduct != null) {
                    products.add(planProduct);
                }
            }
        }
        return products;
    }

    private Properties.Product getEcomSegmentBroadbandEquipmentProduct(ParseProvider.EoaCartItem cartItem) {
        try {
            // A Product is created with placeholder id, sku and price, and those keys are removed
            // so only the custom keys below remain. price is then added back as the MRC double.
            // Any exception returns null, which callers skip.
            Properties.Product product = new Properties.Product("", "", 0d);
            product.remove("id");
            product.remove("sku");
            product.remove("price");
            product.putValue("eshop_cart_id", cartItem.broadbandequipment.eshopCartId);
            product.putValue("cart_id", cartItem.broadbandequipment.cartId);
            product.putValue("category", cartItem.broadbandequipment.ocCategoryName);
            product.putValue("product_id", cartItem.broadbandequipment.productId);
            product.putValue("product_type", "Device");
            product.putValue("product_name", cartItem.broadbandequipment.ocProductName);
            product.putValue("brand", cartItem.broadbandequipment.ocManufacturer);
            product.putValue("variant", "");
            // An unparseable contract term becomes 0 through tryParseInt's default.
            product.putValue("contract", Environment.tryParseInt(cartItem.pricing.expectedPrices.refreshAddonContractTerm, 0));
            product.putValue("payment_term", "installment");
            product.putValue("price", cartItem.pricing.expectedPrices.refreshAddonMrc.doubleValue());
            product.putValue("quantity", 1);
            product.putValue("currency", "BHD");
            return product;
        } catch (Exception ex) {
            DataAccess.getInstance().writeTrace(ex);
            return null;
        }
    }

    private Properties.Product getEcomSegmentSharedSimsProduct(ParseProvider.EoaCartItem cartItem) {
        try {
            Properties.Product product = new Properties.Product("", "", 0d);
            product.remove("id");
            product.remove("sku");
            product.remove("price");
            product.putValue("eshop_cart_id", cartItem.plan.eshopCartId);
            product.putValue("cart_id", cartItem.plan.cartId);
            product.putValue("category", "Sim Card");
            product.putValue("brand", "stc");
            product.putValue("product_id", "StandardSIM");
            product.putValue("product_type", "Sharing SIM");
            // The name counts the SIMs. For example, a count of 2 gives "2 Sharing SIM", and
            // quantity carries the same count.
            product.putValue("product_name", cartItem.plan.sharedSimsCount + " Sharing SIM");
            product.putValue("variant", "");
            product.putValue("plan_id", cartItem.plan.productId);
            product.putValue("plan_name", cartItem.plan.planName);
            product.putValue("contract", Environment.tryParseInt(cartItem.plan.planContractDuration, 0));
            product.putValue("price", cartItem.pricing.expectedPrices.sharedSimMrc.doubleValue());
            product.putValue("quantity", cartItem.plan.sharedSimsCount);
            product.putValue("currency", "BHD");
            return product;
        } catch (Exception ex) {
            DataAccess.getInstance().writeTrace(ex);
            return null;
        }
    }

    private Properties.Product getEcomSegmentDiscountedEquipmentProduct(ParseProvider.EoaCartItem cartItem) {
        try {
            Properties.Product product = new Properties.Product("", "", 0d);
            product.remove("id");
            product.remove("sku");
            product.remove("price");
            product.putValue("eshop_cart_id", cartItem.discountedequipment.eshopCartId);
            product.putValue("cart_id", cartItem.discountedequipment.cartId);
            product.putValue("category", cartItem.discountedequipment.ocCategoryName);
            product.putValue("product_id", cartItem.discountedequipment.productId);
            product.putValue("product_type", "Device");
            product.putValue("product_name", cartItem.discountedequipment.ocProductName);
            product.putValue("brand", cartItem.discountedequipment.ocManufacturer);
            product.putValue("variant", "");
            // The contract comes from the discounted equipment's own duration, parsed with 0 as
            // the default.
            product.putValue("contract", Environment.tryParseInt(cartItem.discountedequipment.contractDuration, 0));
            product.putValue("payment_term", "installment");
            product.putValue("price", cartItem.pricing.expectedPrices.discountedDeviceMrc.doubleValue());
            product.putValue("quantity", 1);
            product.putValue("currency", "BHD");
            return product;
        } catch (Exception ex) {
            DataAccess.getInstance().writeTrace(ex);
            return null;
        }
    }

    @Override
    protected Properties getEcomSegmentDeviceRemove(ParseProvider.Ekyc3CartEquipment cartItem, ParseProvider.Ekyc3CartPlan cartPlan) {
        // Adds the base64 username as user_id on top of the base class properties.
        final Properties segmentProperties = super.getEcomSegmentDeviceRemove(cartItem, cartPlan);
        segmentProperties.putValue("user_id", vivaProfile.getBase64Username());
        return segmentProperties;
    }

    @Override
    public void setAdjustGlobalCallbackParameters(String userId) {
        // The cart's product ids and categories are added as global parameters after the base
        // class sets its own.
        super.setAdjustGlobalCallbackParameters(userId);
        Adjust.addGlobalCallbackParameter("item_id", getAdjustCartProductsIds());
        Adjust.addGlobalCallbackParameter("item_category", getAdjustCartProductsCategories());
    }

    @Override
    public void setAdjustGlobalPartnerParameters(String userId, String userStatus) {
        super.setAdjustGlobalPartnerParameters(userId, userStatus);
        Adjust.addGlobalPartnerParameter("item_id", getAdjustCartProductsIds());
        Adjust.addGlobalPartnerParameter("item_category", getAdjustCartProductsCategories());
    }

    private void adjustEventCheckoutStarted() {
        // The global parameters are refreshed first, so they carry the current cart. The event
        // then gets identical partner and callback parameter sets; the number hash is the SHA-256
        // of the username and the email hash is always empty.
        setAdjustGlobalCallbackParameters(vivaProfile.getUsername());
        setAdjustGlobalPartnerParameters(vivaProfile.getUsername(), "loggedIn");
        AdjustEvent event = new AdjustEvent("ADJUST_CHECKOUT_STARTED_TOKEN");
        event.addPartnerParameter("item_id", getAdjustCartProductsIds());
        event.addPartnerParameter("item_name", getAdjustCartProductsNames());
        event.addPartnerParameter("user_id", vivaProfile.getUsername());
        event.addPartnerParameter("user_number_hashed", Environment.sha256(vivaProfile.getUsername()));
        event.addPartnerParameter("user_email_hashed", "");
        event.addPartnerParameter("user_status", "loggedIn");
        event.addPartnerParameter("item_category", getAdjustCartProductsCategories());
        event.addPartnerParameter("content_type", "product");
        event.addPartnerParameter("quantity", getAdjustCartProductsQuantities());
        event.addPartnerParameter("plan_status", getCheckoutStartedItemStatuses());
        event.addPartnerParameter("currency", "BHD");
        event.addPartnerParameter("value", getTotalAmountToPay().toPlainString());

        event.addCallbackParameter("item_id", getAdjustCartProductsIds());
        event.addCallbackParameter("item_name", getAdjustCartProductsNames());
        event.addCallbackParameter("user_id", vivaProfile.getUsername());
        event.addCallbackParameter("user_number_hashed", Environment.sha256(vivaProfile.getUsername()));
        event.addCallbackParameter("user_email_hashed", "");
        event.addCallbackParameter("user_status", "loggedIn");
        event.addCallbackParameter("item_category", getAdjustCartProductsCategories());
        event.addCallbackParameter("content_type", "product");
        event.addCallbackParameter("quantity", getAdjustCartProductsQuantities());
        event.addCallbackParameter("plan_status", getCheckoutStartedItemStatuses());
        event.addCallbackParameter("currency", "BHD");
        event.addCallbackParameter("value", getTotalAmountToPay().toPlainString());

        Adjust.trackEvent(event);
    }

    private void adjustEventPurchase(String transactionId) {
        // transactionId here is the order id passed by openBillConfirmation. When deviceOrder
        // holds a payment transaction id, it becomes the event's deduplication id.
        setAdjustGlobalCallbackParameters(vivaProfile.getUsername());
        Adjust.addGlobalCallbackParameter("transaction_id", transactionId);
        setAdjustGlobalPartnerParameters(vivaProfile.getUsername(), "loggedIn");
        Adjust.addGlobalPartnerParameter("transaction_id", transactionId);

        AdjustEvent event = new AdjustEvent("ADJUST_PURCHASE_TOKEN");
        if (deviceOrder.getTransactionID() != null) {
            event.setDeduplicationId(deviceOrder.getTransactionID());
        }
        // The revenue is the cart total as a double in BHD, the same total the receipt shows.
        event.setRevenue(getTotalAmountToPay().doubleValue(), "BHD");

        // The verification callback only writes its status, code and message to the trace.
        Adjust.verifyAndTrackPlayStorePurchase(event, result -> {
            DataAccess.getInstance().writeTrace("Purchase (cart) Verification status: " + result.getVerificationStatus());
            DataAccess.getInstance().writeTrace("Purchase (cart) code " + result.getCode());
            DataAccess.getInstance().writeTrace("Purchase (cart) message " + result.getMessage());
        });
        event.addPartnerParameter("item_id", getAdjustCartProductsIds());
        event.addPartnerParameter("transaction_id", transactionId);
        event.addPartnerParameter("item_name", getAdjustCartProductsNames());
        event.addPartnerParameter("user_id", vivaProfile.getUsername());
        event.addPartnerParameter("user_number_hashed", Environment.sha256(vivaProfile.getUsername()));
        event.addPartnerParameter("user_email_hashed", "");
        event.addPartnerParameter("user_status", "loggedIn");
        event.addPartnerParameter("item_category", getAdjustCartProductsCategories());
        event.addPartnerParameter("content_type", "product");
        event.addPartnerParameter("quantity", getAdjustCartProductsQuantities());
        event.addPartnerParameter("plan_status", getCheckoutStartedItemStatuses());
        event.addPartnerParameter("currency", "BHD");
        event.addPartnerParameter("value", getTotalAmountToPay().toPlainString());

        event.addCallbackParameter("item_id", getAdjustCartProductsIds());
        event.addCallbackParameter("transaction_id", transactionId);
        event.addCallbackParameter("item_name", getAdjustCartProductsNames());
        event.addCallbackParameter("user_id", vivaProfile.getUsername());
        event.addCallbackParameter("user_number_hashed", Environment.sha256(vivaProfile.getUsername()));
        event.addCallbackParameter("user_email_hashed", "");
        event.addCallbackParameter("user_status", "loggedIn");
        event.addCallbackParameter("item_category", getAdjustCartProductsCategories());
        event.addCallbackParameter("content_type", "product");
        event.addCallbackParameter("quantity", getAdjustCartProductsQuantities());
        event.addCallbackParameter("plan_status", getCheckoutStartedItemStatuses());
        event.addCallbackParameter("currency", "BHD");
        event.addCallbackParameter("value", getTotalAmountToPay().toPlainString());

        Adjust.trackEvent(event);
    }

    private String getAdjustCartProductsIds() {
        // Returns a JSON array string of product ids. The order is plan first, then device, which
        // differs from the Segment products list. For example, a device-with-plan item and a
        // plan-only item give [planA, device, planB]. Shared SIMs use the literal "StandardSIM".
        JSONArray productIds = new JSONArray();
        for (ParseProvider.EoaCartItem cartItem : cart.cartItems) {
            if (cartItem.equipment != null) {
                if (cartItem.plan != null) {
                    productIds.put(cartItem.plan.productId);
                }
                if (cartItem.equipment != null) {
                    productIds.put(cartItem.equipment.productId);
                }
            } else if (cartItem.plan != null && cartItem.broadbandequipment != null) {
                productIds.put(cartItem.plan.productId);
                productIds.put(cartItem.broadbandequipment.productId);
                if (cartItem.plan.sharedSimsCount > 0) {
                    productIds.put("StandardSIM");
                }
                if (cartItem.discountedequipment != null) {
                    productIds.put(cartItem.discountedequipment.productId);
                }
            } else if (cartItem.plan != null && cartItem.plan != null) {
                productIds.put(cartItem.plan.productId);
            }
        }
        return productIds.toString();
    }

    private String getAdjustCartProductsNames() {
        // Follows the same order and shapes as the id array, so index i names the same product;
        // shared SIMs are labelled "Shared SIM".
        JSONArray productNames = new JSONArray();
        for (ParseProvider.EoaCartItem cartItem : cart.cartItems) {
            if (cartItem.equipment != null) {
                if (cartItem.plan != null) {
                    productNames.put(cartItem.plan.planName);
                }
                if (cartItem.equipment != null) {
                    productNames.put(cartItem.equipment.ocProductName);
                }
            } else if (cartItem.plan != null && cartItem.broadbandequipment != null) {
                productNames.put(cartItem.plan.planName);
                productNames.put(cartItem.broadbandequipment.ocProductName);
                if (cartItem.plan.sharedSimsCount > 0) {
                    productNames.put("Shared SIM");
                }
                if (cartItem.discountedequipment != null) {
                    productNames.put(cartItem.discountedequipment.ocProductName);
                }
            } else if (cartItem.plan != null && cartItem.plan != null) {
                productNames.put(cartItem.plan.planName);
            }
        }
        return productNames.toString();
    }

    private String getAdjustCartProductsQuantities() {
        // Matches the id array entry for entry: each product counts 1 except shared SIMs, which
        // use the SIM count.
        JSONArray productQuantities = new JSONArray();
        for (ParseProvider.EoaCartItem cartItem : cart.cartItems) {
            if (cartItem.equipment != null) {
                if (cartItem.plan != null) {
                    productQuantities.put(1);
                }
                if (cartItem.equipment != null) {
                    productQuantities.put(1);
                }
            } else if (cartItem.plan != null && cartItem.broadbandequipment != null) {
                productQuantities.put(1);
                productQuantities.put(1);
                if (cartItem.plan.sharedSimsCount > 0) {
                    productQuantities.put(cartItem.plan.sharedSimsCount);
                }
                if (cartItem.discountedequipment != null) {
                    productQuantities.put(1);
                }
            } else if (cartItem.plan != null && cartItem.plan != null) {
                productQuantities.put(1);
            }
        }
        return productQuantities.toString();
    }

    private String getCheckoutStartedItemStatuses() {
        // Also matches the id array. Plan entries are "new" or "existing", prefixed with "," when
        // the array already has entries; other entries are "," or "". For example, a new plan with
        // a device followed by an existing plan-only item gives ["new", ",", ",existing"].
        JSONArray itemStatuses = new JSONArray();
        for (ParseProvider.EoaCartItem cartItem : cart.cartItems) {
            if (cartItem.equipment != null) {
                if (cartItem.plan != null) {
                    if (itemStatuses.length() > 0) {
                        itemStatuses.put("," + (cartItem.plan.isExisting == 1 ? "existing" : "new"));
                    } else {
                        itemStatuses.put(cartItem.plan.isExisting == 1 ? "existing" : "new");
                    }
                }
                if (cartItem.equipment != null) {
                    itemStatuses.put(itemStatuses.length() > 0 ? "," : "");
                }
            } else if (cartItem.plan != null && cartItem.broadbandequipment != null) {
                if (itemStatuses.length() > 0) {
                    itemStatuses.put("," + (cartItem.plan.isExisting == 1 ? "existing" : "new"));
                } else {
                    itemStatuses.put(cartItem.plan.isExisting == 1 ? "existing" : "new");
                }
                itemStatuses.put(itemStatuses.length() > 0 ? "," : "");
                if (cartItem.plan.sharedSimsCount > 0) {
                    itemStatuses.put(itemStatuses.length() > 0 ? "," : "");
                }
                if (cartItem.discountedequipment != null) {
                    itemStatuses.put(itemStatuses.length() > 0 ? "," : "");
                }
            } else if (cartItem.plan != null && cartItem.plan != null) {
                if (itemStatuses.length() > 0) {
                    itemStatuses.put("," + (cartItem.plan.isExisting == 1 ? "existing" : "new"));
                } else {
                    itemStatuses.put(cartItem.plan.isExisting == 1 ? "existing" : "new");
                }
            }
        }
        return itemStatuses.toString();
    }

    private String getAdjustCartProductsCategories() {
        // Plans and direct equipment use metaDataCategoryName, broadband and discounted devices
        // use ocCategoryName, and shared SIMs use the literal "Sim Card".
        JSONArray productCategories = new JSONArray();
        for (ParseProvider.EoaCartItem cartItem : cart.cartItems) {
            if (cartItem.equipment != null) {
                if (cartItem.plan != null) {
                    productCategories.put(cartItem.plan.metaDataCategoryName);
                }
                productCategories.put(cartItem.equipment.metaDataCategoryName);
            } else if (cartItem.plan != null && cartItem.broadbandequipment != null) {
                productCategories.put(cartItem.plan.metaDataCategoryName);
                productCategories.put(cartItem.broadbandequipment.ocCategoryName);
                if (cartItem.plan.sharedSimsCount > 0) {
                    productCategories.put("Sim Card");
                }
                if (cartItem.discountedequipment != null) {
                    productCategories.put(cartItem.discountedequipment.ocCategoryName);
                }
            } else if (cartItem.plan != null) {
                productCategories.put(cartItem.plan.metaDataCategoryName);
            }
        }
        return productCategories.toString();
    }

    private void removeHbbSubItemClicked(ParseProvider.EoaCartItem cartItem) {

        // After confirmation, the discounted device is removed by its cartId, the removal is
        // reported to analytics and the cart is reloaded in place. Cancelling does nothing, and
        // removal errors are ignored here.
        displaySTCDialog(null, getString(R.string.eoa_hbb_cart_device_remove_message), R.string.yes, R.string.cancel, new ActionBarActivityBase.ISTCDialog() {

            @Override
            public void onPositive() {
                EoaHbbDataHandler.getInstance().removeEoaGuestHbbDeviceFromCart(cartItem.discountedequipment.cartId, ActivityEoaCart.this, new EoaHbbDataHandler.IEoaHbbDataListener<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        ecomSegmentCartRemove5gHbbDiscountedDevice(cartItem);
                        reloadCart(false);
                    }

                    @Override
                    public void onError(DataResult dataResult) { }
                });
            }

            @Override
            public void onNegative() {

            }
        });
    }

    private void addHbbSubItemClicked(ParseProvider.EoaCartItem cartItem) {
        // Opens the HBB device picker in add-to-cart mode with the plan's part codes, cart ids and
        // the cart session id, using request code 2155.
        Intent intent = new Intent(this, ActivityEoaHbbDevices.class);
        intent.putExtra("ADD_TO_CART", 1);
        intent.putExtra("PLAN_PART_CODE", cartItem.plan.planPartCode);
        intent.putExtra("PLAN_CONTRACT_PART_CODE", cartItem.plan.planContractPartCode);
        intent.putExtra("CART_ID", cartItem.plan.cartId);
        intent.putExtra("ESHOP_CART_ID", cartItem.plan.eshopCartId);
        intent.putExtra("SESSION_ID", cart.sessionId);
        startActivityForResult(intent, 2155);
    }

    private void removeCartItemClicked(ParseProvider.EoaCartItem cartItem) {
        displaySTCDialog(null, getString(R.string.eoa_cart_item_remove), R.string.yes, R.string.cancel, new ActionBarActivityBase.ISTCDialog() {

            @Override
            public void onPositive() {

                // The plan's cartId is preferred, then the equipment's. An item with neither sends
                // a null cartId.
                String cartId = cartItem.plan != null ? cartItem.plan.cartId : cartItem.equipment == null ? null : cartItem.equipment.cartId;

                EoaDataHandler.getInstance().removeEoaCartItem(cartId, ActivityEoaCart.this, new Ekyc3DataHandler.IDataListener() {

                    @Override
                    public void onSuccess(Object data) {
                        // On success the removal trace event is sent, the cart is reloaded without
                        // moving the pager, and an ecommerce removal event is chosen by shape:
                        // plan with broadband, device, or plan alone.
                        segmentRemoveProduct(cartItem);
                        loadCart(null, false);
                        if (cartItem != null) {
                            if (cartItem.plan != null && cartItem.broadbandequipment != null) {
                                ecomSegmentCartRemoveCartItem(cartItem);
                            } else if (cartItem.equipment != null) {
                                ecomSegmentCartRemoveDevice(cartItem.equipment, cartItem.plan);
                            } else if (cartItem.plan != null) {
                                ecomSegmentCartRemoveCartItem(cartItem);
                            }
                        }
                    }

                    @Override
                    public void onError() { }

                    @Override
                    public void onError(DataResult errorResult) { }
                });
            }

            @Override
            public void onNegative() {

            }
        });

    }

    public void onChangeNumberReservation(String cartId, String number) {

        // After a successful reservation the cart is reloaded in place; both error callbacks do
        // nothing.
        EoaDataHandler.getInstance().reserveEoaNumber(cartId, number, this, new EoaDataHandler.IEoaMainDataListener() {

            @Override
            public void onSuccess(EoaData data) {
                loadCart(null, false);
            }

            @Override
            public void onError() { }

            @Override
            public void onError(DataResult error) { }
        });
    }

    private void checkoutClicked() {
        // A single-page cart has no delivery step and goes straight to payment. Otherwise an
        // alternative number for the selected address is required first, and a null or empty
        // number opens the update sheet.
        if (vpCart.getAdapter() != null && vpCart.getAdapter().getItemCount() == 1) {
            displayPaymentOptionsSheet();
        } else {
            if (EoaDataHandler.getInstance().getAlternativeNumber(selectedDeliveryAddress) == null || EoaDataHandler.getInstance().getAlternativeNumber(selectedDeliveryAddress).isEmpty()) {
                displayUpdateAltNumberSheet();
            } else {
                displayPaymentOptionsSheet();
            }
        }
    }

    private BigDecimal getTotalUpfront() {
        // Upfront plus advance; viewSummaryClicked and the receipt both show this sum.
        return cart.totalPricing.upfront.add(cart.totalPricing.advance);
    }

    private boolean isCartEsimInstantActivationMode() {
        // True if any item's plan is flagged for eSIM instant activation; false when no cart is
        // loaded.
        if (cart != null && cart.cartItems != null) {
            for (ParseProvider.EoaCartItem item : cart.cartItems) {
                if (item.plan != null && item.plan.isEsimInstantActivation()) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isCartSelfActivationSimMode() {
        // Any plan with a self-activation SIM number switches the cart into this mode.
        if (cart != null && cart.cartItems != null) {
            for (ParseProvider.EoaCartItem item : cart.cartItems) {
                if (item.plan != null && item.plan.selfActivationSimNumber != null) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isCart5gHbbCashbackMode() {
        if (cart != null && cart.cartItems != null) {
            for (ParseProvider.EoaCartItem item : cart.cartItems) {
                if (item.plan != null && item.plan.hbbCashbackPromo) {
                    return true;
                }
            }
        }
        return false;
    }

    private String getCart5gHbbCashbackAmount() {
        // Returns the first cashback-promo plan's amount, or null when none exists or no cart is
        // loaded.
        if (cart != null && cart.cartItems != null) {
            for (ParseProvider.EoaCartItem item : cart.cartItems) {
                if (item.plan != null && item.plan.hbbCashbackPromo) {
                    return item.plan.cashbackAmount;
                }
            }
        }
        return null;
    }

    /**
     * total = upfront + advance + delivery - discount - promo discount + overdue + VAT +
     * early-termination fees and tax, plus the final insurance price of each item without a plan.
     * For example, 100 + 20 + 2 - 10 - 5 + 0 + 10 + 3 = 120, and a 4 insurance makes it 124. It
     * requires a loaded cart, and items without a plan must have equipment.
     */
    public BigDecimal getTotalAmountToPay() {
        BigDecimal fees = BigDecimal.ZERO;
        for (ParseProvider.EoaCartItem cartItem : cart.cartItems) {
            for (Map.Entry<String, ParseProvider.EtCartPricing> etCartPricingEntry : cartItem.pricing.mapEtCartPricing.entrySet()) {
                fees = fees.add(etCartPricingEntry.getValue().fees).add(etCartPricingEntry.getValue().tax);
            }
        }
        BigDecimal price = cart.totalPricing.upfront.add(cart.totalPricing.advance)
                .add(cart.totalPricing.delivery)
                .subtract(cart.totalPricing.discount)
                .subtract(EoaDataHandler.getInstance().getPromoCodeDiscount())
                .add(cart.overdueAmount)
                .add(cart.totalPricing.vat)
                .add(fees);
        for (ParseProvider.EoaCartItem cartItem : cart.cartItems) {
            if (cartItem.plan == null && cartItem.equipment.selectedInsurance != null) {
                price = price.add(cartItem.equipment.selectedInsurance.getFinalPrice());
            }
        }
        return price;
    }

    private void viewSummaryClicked() {
        // Does nothing before the first cart load.
        if (cart == null) return;
        segmentOrderSummary();
        BottomSheetDialogCartSummary dialog = new BottomSheetDialogCartSummary(this);
        BigDecimal totalUpfront = getTotalUpfront();
        BigDecimal vat = cart.totalPricing.vat;
        BigDecimal discount = cart.totalPricing.discount;
        BigDecimal promoCodeDiscount = EoaDataHandler.getInstance().getPromoCodeDiscount();
        BigDecimal delivery = cart.totalPricing.delivery;
        BigDecimal totalAmountToPay = getTotalAmountToPay();
        // The overdue amount is passed only when positive, so the sheet gets null for zero.
        BigDecimal overdue = cart.overdueAmount.doubleValue() > 0 ? cart.overdueAmount : null;
        // The same early-termination sum as in getTotalAmountToPay, shown as its own line.
        BigDecimal termination = BigDecimal.ZERO;
        for (ParseProvider.EoaCartItem cartItem : cart.cartItems) {
            for (Map.Entry<String, ParseProvider.EtCartPricing> etCartPricingEntry : cartItem.pricing.mapEtCartPricing.entrySet()) {
                termination = termination.add(etCartPricingEntry.getValue().fees).add(etCartPricingEntry.getValue().tax);
            }
        }
        dialog.display(cart.traConfirmDescription, totalUpfront, vat, overdue, discount, selectedDeliveryMethod, delivery, promoCodeDiscount, totalAmountToPay, termination, isCheckoutEnabled(), new BottomSheetDialogCartSummary.IBottomSheetDialogCartSummary() {
            @Override
            public void onCheckout() {
                // Checkout from the sheet waits 300 ms and then runs the same click listener as
                // the button, so the page and contract rules still apply.
                handler.postDelayed(() -> clickListenerCheckout.onClick(findViewById(R.id.viewCartPrice).findViewById(R.id.txtContinue)), 300);
            }

            @Override
            public void onTotalUpfrontInfoClicked() {
                displaySTCDialog(R.string.ekyc3_cart_summary_totalupfront, R.string.ekyc3_cart_summary_totalupfront_info, R.string.generic_ok);
            }

            @Override
            public void onOpenExternalPage(String url) {
                openExternal(url);
            }

            @Override
            public void onDismissed() {}

            @Override
            public void onTotalDeviceAmountWhyVatClicked() {
                displaySTCDialog(R.string.ekyc_vat, R.string.ekyc3_cart_summary_totaldeviceamount_whyvat_popup, R.string.generic_ok);
            }
        });
    }

    @Override
    protected int getCurrentStep() {
        // This screen reports itself as step 6 to the base flow.
        return 6;
    }

    @Override
    protected void resetEkycSessionOrder() {

    }
}
