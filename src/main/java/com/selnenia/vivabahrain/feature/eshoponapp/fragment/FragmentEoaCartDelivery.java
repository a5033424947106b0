/*
 * Drives the delivery step of the shop-on-app checkout: it shows the delivery address, delivery
 * method and payment method for the current cart and lets the user change each one through bottom
 * sheets. A cart arrives through update(), and loadData() turns it and the address list from
 * EoaDataHandler into an on-screen state. It keeps earlier choices where it can, or falls back to
 * defaults. Each choice is stored in a field here and also forwarded to the host ActivityEoaCart,
 * when the fragment is attached to one. The two selection fields are what let a user's choice
 * survive the repeated loadData() calls from refreshes and cart updates.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.ekyc2.element.BottomSheetDialogDeliveryMethods;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryMethod;
import com.selnenia.vivabahrain.feature.ekyc3.data.Ekyc3DataHandler;
import com.selnenia.vivabahrain.feature.eshoponapp.ActivityEoaCart;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.eshoponapp.element.BottomSheetDialogDeliveryAddress;
import com.selnenia.vivabahrain.feature.eshoponapp.element.BottomSheetDialogDeliveryNewAddress;
import com.selnenia.vivabahrain.feature.eshoponapp.model.DeliveryAddress;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.math.BigDecimal;
import java.util.ArrayList;

// Checkout step for choosing the delivery address, delivery method and payment method
public class FragmentEoaCartDelivery extends FragmentBase {
    /**
     * Stays null until update() hands over a cart, and loadData() does nothing while it is null,
     * so the first load in onInitialize usually only sets up views.
     */
    private ParseProvider.EoaCart cart = null;
    private View viewDeliveryMethod;
    private View viewPaymentMethod;
    private View txtAddressChange;
    private View txtAddressAdd;

    private View clNoAddress;
    private View clAddressSelected;

    /**
     * These two fields hold the current choices across reloads; loadData() only replaces them when
     * they are null or, for the method, when no method with the same name is left in the new cart.
     */
    private SimDeliveryMethod selectedDeliveryMethod = null;
    private DeliveryAddress selectedDeliveryAddress = null;

    /**
     * Hidden in loadComponents() and not shown anywhere else in this class.
     */
    private View viewCartAddressError;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void onInitializeListeners(Context context) {
    }


    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        ((ViewGroup) v.findViewById(R.id.llContent)).getLayoutTransition().setAnimateParentHierarchy(false);

        // Views must be bound before loadData(), because loadData() and the select methods write
        // to these fields without null checks.
        loadComponents();
        loadData(cart);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_eoa_cart_delivery;
    }

    @Override
    public boolean refreshIfNeeded(boolean isManualRefresh) {
        // Always reports true, whether or not a cart is present to reload.
        loadData(cart);
        return true;
    }

    @Override
    protected void onRefreshNeeded() {
        loadData(cart);
    }

    @Override
    public void update(Object... objects) {
        // Two message shapes are accepted: a cart in slot 0 replaces the stored cart and reloads,
        // or a command string matched case-insensitively; SELECT_ADDRESS also needs a
        // DeliveryAddress in slot 1.
        if (objects != null && objects.length > 0) {
            if (objects[0] instanceof ParseProvider.EoaCart) {

                cart = ((ParseProvider.EoaCart) objects[0]);

                loadData(cart);
            } else if (objects[0] instanceof String) {
                if (objects[0].toString().equalsIgnoreCase("CHOOSE_OTHER_ADDRESS"))
                    onChangeDeliveryAddressClick();
                else if (objects[0].toString().equalsIgnoreCase("SELECT_ADDRESS"))
                    selectDeliveryAddress((DeliveryAddress) objects[1]);
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    private final OnSingleClickListener clickListenerChangeDeliveryMethod = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onChangeDeliveryMethodClick();
        }
    };

    private final OnSingleClickListener clickListenerChangeDeliveryAddress = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onChangeDeliveryAddressClick();
        }

    };

    private final OnSingleClickListener clickListenerChangeDeliveryNoAddress = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onAddDeliveryAddressClick();
        }
    };

    private final OnSingleClickListener clickListenerPaymentMethod = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onPaymentMethodClick();
        }
    };

    //---------------------------------------------------------------------------------------------

    private void showSkeletons() {
    }

    /**
     * Binds the views and wires the click listeners; the no-address and address-selected panels
     * are toggled later by loadData() and selectDeliveryAddress().
     */
    private void loadComponents() {
        clNoAddress = v.findViewById(R.id.clNoAddress);
        txtAddressAdd = v.findViewById(R.id.txtAddressAdd);
        txtAddressAdd.setOnClickListener(clickListenerChangeDeliveryNoAddress);

        clAddressSelected = v.findViewById(R.id.clAddressSelected);
        txtAddressChange = v.findViewById(R.id.txtAddressChange);
        txtAddressChange.setOnClickListener(clickListenerChangeDeliveryAddress);

        viewDeliveryMethod = v.findViewById(R.id.viewDeliveryMethod);
        viewPaymentMethod = v.findViewById(R.id.viewPaymentMethod);

        viewDeliveryMethod.findViewById(R.id.txtDeliveryItemChange).setOnClickListener(clickListenerChangeDeliveryMethod);

        viewPaymentMethod.findViewById(R.id.clPaymentMethod).setOnClickListener(clickListenerPaymentMethod);

        // The cart-level error view is hidden once here and not kept in a field.
        View viewCartError = v.findViewById(R.id.viewCartError);
        viewCartError.setVisibility(View.GONE);

        viewCartAddressError = v.findViewById(R.id.viewCartAddressError);
        viewCartAddressError.setVisibility(View.GONE);
    }

    private void loadData(ParseProvider.EoaCart cart) {
        if (cart == null) return;

        // An empty list shows the add-address panel and hides the selected-address panel; a
        // non-empty list does the reverse.
        ArrayList<DeliveryAddress> alAddresses = EoaDataHandler.getInstance().getListOfAddresses();

        //-------------
        clNoAddress.setVisibility(alAddresses.size() == 0 ? View.VISIBLE : View.GONE);
        txtAddressAdd.setVisibility(alAddresses.size() == 0 ? View.VISIBLE : View.GONE);
        clAddressSelected.setVisibility(alAddresses.size() == 0 ? View.GONE : View.VISIBLE);
        txtAddressChange.setVisibility(alAddresses.size() == 0 ? View.GONE : View.VISIBLE);
        //-------------

        SimDeliveryMethod defaultDeliveryMethod = null;
        SimDeliveryMethod firstDeliveryMethod = null;
        boolean isMethodSelected = false;

        // A method already chosen is kept when the new cart has one with the same name. With no
        // choice yet, the loop below stops at the first method flagged default. If none is
        // flagged, the first method in the list is used.
        // The address is picked automatically only while none is chosen, so a user's choice
        // survives reloads. A default address wins, otherwise the first in the list.
        if (selectedDeliveryAddress == null) {
            for (DeliveryAddress item : alAddresses) {
                if (item.isDefault()) {
                    selectDeliveryAddress(item);
                    break;
                }
            }
            // no default address: fall back to the first one
            if (selectedDeliveryAddress == null && alAddresses.size() > 0)
                selectDeliveryAddress(alAddresses.get(0));
        }

        // Example with methods [A, B(default), C] and a previous choice named C: B only sets the
        // default without stopping, C matches by name and is reselected. If the previous name were
        // X instead, nothing matches and B is used. firstDeliveryMethod may stay null when a
        // default method comes first with no previous choice, but then the default is non-null and
        // is used instead.
        for (SimDeliveryMethod deliveryMethod : cart.deliveryMethods) {
            if (deliveryMethod.isDefaultMethod()) {
                if (selectedDeliveryMethod == null) {
                    defaultDeliveryMethod = deliveryMethod;
                    break;
                }
                defaultDeliveryMethod = deliveryMethod;
            }

            if (firstDeliveryMethod == null)
                firstDeliveryMethod = deliveryMethod;

            if (selectedDeliveryMethod != null && deliveryMethod.getName().equals(selectedDeliveryMethod.getName())) {
                selectDeliveryMethod(deliveryMethod);
                isMethodSelected = true;
                break;
            }
        }

        if (!isMethodSelected) {
            selectDeliveryMethod(defaultDeliveryMethod != null ? defaultDeliveryMethod : firstDeliveryMethod);
        }

        // With a single method there is nothing to switch to, so the change link is made
        // INVISIBLE, which keeps its space in the layout.
        if (cart.deliveryMethods.size() == 1) {
            viewDeliveryMethod.findViewById(R.id.txtDeliveryItemChange).setVisibility(View.INVISIBLE);
        } else {
            viewDeliveryMethod.findViewById(R.id.txtDeliveryItemChange).setVisibility(View.VISIBLE);
        }

        // A stored payment method is shown again, except benefit_pay when
        // isBenefitPayAppInstalled() returns false; in that case the payment panel is not updated
        // here.
        if (EoaDataHandler.getInstance().getSelectedPaymentMethod() != null) {
            if (!EoaDataHandler.getInstance().getSelectedPaymentMethod().equalsIgnoreCase("benefit_pay") || isBenefitPayAppInstalled()) {
                showSelectedPaymentMethod(EoaDataHandler.getInstance().getSelectedPaymentMethod());
            }
        }
    }

    /**
     * Called only with an address, so it forces the selected-address panel on, whatever the list
     * state was before.
     */
    private void selectDeliveryAddress(DeliveryAddress deliveryAddress) {

        clNoAddress.setVisibility(View.GONE);
        txtAddressAdd.setVisibility(View.GONE);
        clAddressSelected.setVisibility(View.VISIBLE);
        txtAddressChange.setVisibility(View.VISIBLE);

        //-------------------------

        selectedDeliveryAddress = deliveryAddress;

        // The host activity gets the address too, but only when it is an ActivityEoaCart;
        // otherwise only this fragment's field and views change.
        if (getActivity() != null && getActivity() instanceof ActivityEoaCart)
            ((ActivityEoaCart) getActivity()).selectDeliveryAddress(deliveryAddress);

        // A null or empty tag is shown as "-" so the label never appears blank.
        String value = (deliveryAddress.getTag() == null || deliveryAddress.getTag().length() == 0
                ? "-"
                : deliveryAddress.getTag());
        ((TextView) clAddressSelected.findViewById(R.id.txtAddressLabel)).setText(value);

        value = deliveryAddress.getAltNumber();
        ((TextView) clAddressSelected.findViewById(R.id.txtAddressNumber)).setText(value);

        value = BottomSheetDialogDeliveryAddress.getAddressDesc(getContext(), deliveryAddress);
        ((TextView) clAddressSelected.findViewById(R.id.txtAddress)).setText(value);

        //-------------------------
    }

    private void selectDeliveryMethod(SimDeliveryMethod deliveryMethod) {
        // The analytics event is sent before the field is set and runs even when the same method
        // is chosen again during a reload.
        segmentDeliveryMethodSelection(deliveryMethod);

        selectedDeliveryMethod = deliveryMethod;

        if (getActivity() != null && getActivity() instanceof ActivityEoaCart)
            ((ActivityEoaCart) getActivity()).selectDeliveryMethod(deliveryMethod);

        String deliveryPrice = deliveryMethod.getPrice();

        // A price of 0 in any scale, such as "0.000", shows the free label. Others are stripped of
        // trailing zeros before formatting, so "1.500" enters formatBigDecimal as 1.5. If parsing
        // throws, the raw price string is appended without brackets.
        try {
            BigDecimal price = new BigDecimal(deliveryPrice);
            if (price.doubleValue() == 0)
                deliveryPrice = "(" + getString(R.string.ekyc_deliverymethods_free) + ")";
            else
                deliveryPrice = "(BD " + Environment.formatBigDecimal(price.stripTrailingZeros()).toPlainString() + ")";
        } catch (Exception ex) {
            //do nothing
        }

        ((TextView) viewDeliveryMethod.findViewById(R.id.txtDeliveryItemTitle))
                .setText(deliveryMethod.getTitle() + " " + deliveryPrice);

        ((TextView) viewDeliveryMethod.findViewById(R.id.txtDeliveryItemDescription))
                .setText(deliveryMethod.getSubTitle());
    }

    /**
     * Opens an empty address form prefilled with the contact number (country code removed) and
     * email; the null fourth argument is where editAddress() passes the stored alternative number.
     */
    private void addNewAddress() {

        if (getContext() == null) return;

        new BottomSheetDialogDeliveryNewAddress(getContext()
                , Environment.removeCodeFromMsisdn(EoaDataHandler.getInstance().getContactNumber())
                , EoaDataHandler.getInstance().getContactEmail()
                , null)
                .display(new BottomSheetDialogDeliveryNewAddress.IBottomSheetDialogDeliveryNewAddress() {
                    @Override
                    public void onSaveAddress(DeliveryAddress newDeliveryAddress, int isDefault, String alternativeNumber, String username, String email) {
                        // The activity is needed as an argument below and is cast to
                        // ActivityEoaCart, so this path assumes that host type.
                        if (getActivity() == null) return;


                        EoaDataHandler.getInstance().saveEoaAddress(newDeliveryAddress
                                , isDefault
                                , alternativeNumber
                                , username
                                , email
                                , (ActivityEoaCart) getActivity()
                                , new Ekyc3DataHandler.IDataListener() {
                                    @Override
                                    public void onSuccess(Object content) {
                                        // A saved address becomes the selected one; both error
                                        // callbacks leave the current selection unchanged.
                                        selectDeliveryAddress((DeliveryAddress) content);
                                    }

                                    @Override
                                    public void onError() {
                                    }

                                    @Override
                                    public void onError(DataResult error) {
                                    }
                                });
                    }

                    @Override
                    public void onDismissed() {
                    }
                });
    }

    /**
     * Same flow as addNewAddress(), but the sheet is shown with the existing address and its
     * stored alternative number.
     */
    private void editAddress(DeliveryAddress deliveryAddress) {

        if (getContext() == null) return;

        new BottomSheetDialogDeliveryNewAddress(getContext()
                , Environment.removeCodeFromMsisdn(EoaDataHandler.getInstance().getContactNumber())
                , EoaDataHandler.getInstance().getContactEmail()
                , EoaDataHandler.getInstance().getAlternativeNumber(deliveryAddress))
                .display(deliveryAddress, new BottomSheetDialogDeliveryNewAddress.IBottomSheetDialogDeliveryNewAddress() {
                    @Override
                    public void onSaveAddress(DeliveryAddress newDeliveryAddress, int isDefault, String alternativeNumber, String username, String email) {
                        if (getActivity() == null) return;


                        EoaDataHandler.getInstance().saveEoaAddress(newDeliveryAddress
                                , isDefault
                                , alternativeNumber
                                , username
                                , email
                                , (ActivityEoaCart) getActivity()
                                , new Ekyc3DataHandler.IDataListener() {
                                    @Override
                                    public void onSuccess(Object content) {
                                        selectDeliveryAddress((DeliveryAddress) content);
                                    }

                                    @Override
                                    public void onError() {
                                    }

                                    @Override
                                    public void onError(DataResult error) {
                                    }
                                });
                    }

                    @Override
                    public void onDismissed() {
                    }
                });
    }

    private void segmentDeliveryMethodSelection(SimDeliveryMethod deliveryMethod) {

        if (getActivity() == null)
            return;

        // delivery_option falls back to "NA" for a null method; amount is added only when the host
        // is ActivityEoaCart, using its total to pay.
        Properties properties = new Properties()
                .putValue("user_type", "login")
                .putValue("delivery_option", deliveryMethod == null ? "NA" : deliveryMethod.getName());
        if (getActivity() instanceof ActivityEoaCart)
            properties = properties.putValue("amount", Environment.formatBigDecimal(
                    ((ActivityEoaCart) getActivity()).getTotalAmountToPay()
                    , 3).toPlainString());

        // The event goes to Segment and a matching line goes to the app trace log.
        Analytics.with(getActivity()).track("eAPP - Checkout Delivery Selected", properties);
        DataAccess.getInstance().writeTrace("USER: eAPP - Checkout Delivery Selected");
    }

    //---------------------------------------------------------------------------------------------
    // Payment method selection: credit card, debit card and BenefitPay

    private void onPaymentMethodClick() {

        // The sheet is owned by the activity, so without an ActivityEoaCart host the click does
        // nothing.
        if (!(getActivity() instanceof ActivityEoaCart)) return;

        ((ActivityEoaCart) getActivity()).showSheetPaymentMethodSelector(EoaDataHandler.getInstance().getSelectedPaymentMethod(), paymentMethod -> {
            // The view is updated before the activity is told, and the activity call is guarded
            // again because the sheet callback may run after detachment.
            showSelectedPaymentMethod(paymentMethod);
            if (getActivity() != null && getActivity() instanceof ActivityEoaCart)
                ((ActivityEoaCart) getActivity()).selectPaymentMethod(paymentMethod);
        });
    }

    private void showSelectedPaymentMethod(String itemId) {

        // The switch needs a non-null id; loadData() checks for null before calling, and the sheet
        // callback passes what the sheet returns.
        switch (itemId) {
            case "benefit_pay":
                viewPaymentMethod.findViewById(R.id.ivIcon).setVisibility(View.VISIBLE);
                ((ImageView) viewPaymentMethod.findViewById(R.id.ivIcon)).setImageResource(R.drawable.ic_payment_benefit_pay);
                ((TextView) viewPaymentMethod.findViewById(R.id.txtPaymentMethodTitle)).setText(R.string.benefitpay);
                break;
            case "debit_card":
                viewPaymentMethod.findViewById(R.id.ivIcon).setVisibility(View.GONE);
                ((TextView) viewPaymentMethod.findViewById(R.id.txtPaymentMethodTitle)).setText(R.string.ekyc_ordersummary_debitcard);
                break;
            // default falls through to credit_card, so any unknown id is displayed as a credit
            // card.
            default:
            case "credit_card":
                viewPaymentMethod.findViewById(R.id.ivIcon).setVisibility(View.GONE);
                ((TextView) viewPaymentMethod.findViewById(R.id.txtPaymentMethodTitle)).setText(R.string.ekyc_ordersummary_creditcard);
                break;
        }

        // Whatever the id, the box is marked as selected with the check and the selected
        // background.
        viewPaymentMethod.findViewById(R.id.llPaymentMethodCheck).setVisibility(View.VISIBLE);
        viewPaymentMethod.findViewById(R.id.clPaymentMethod).setBackgroundResource(R.drawable.ripple_eoa_box_selector_selected);
    }

    //---------------------------------------------------------------------------------------------

    private void onAddDeliveryAddressClick() {
        if (getContext() == null) return;

        addNewAddress();
    }

    private void onChangeDeliveryMethodClick() {
        if (getContext() == null) return;

        // The options come from EoaDataHandler, not from the stored cart's deliveryMethods.
        ArrayList<SimDeliveryMethod> methods = EoaDataHandler.getInstance().getDeliveryMethods();

        new BottomSheetDialogDeliveryMethods(getContext())
                .display(methods, new BottomSheetDialogDeliveryMethods.IBottomSheetDialogDeliveryMethods() {
                    @Override
                    public void onSelected(SimDeliveryMethod deliveryMethod) {
                        // After a pick the activity reloads the cart; a later loadData() keeps
                        // this choice as long as the new cart lists a method with the same name.
                        selectDeliveryMethod(deliveryMethod);
                        if (getActivity() != null && getActivity() instanceof ActivityEoaCart)
                            ((ActivityEoaCart) getActivity()).reloadCart(true);
                    }

                    @Override
                    public void onDismissed() {
                    }
                });
    }

    private void onChangeDeliveryAddressClick() {
        if (getContext() == null) return;

        ArrayList<DeliveryAddress> alAddresses = EoaDataHandler.getInstance().getListOfAddresses();

        // The current selection is passed so the sheet can mark it among the listed addresses.
        new BottomSheetDialogDeliveryAddress(getContext(), selectedDeliveryAddress)
                .display(EoaDataHandler.getInstance().getContactNumber(), alAddresses, new BottomSheetDialogDeliveryAddress.IBottomSheetDialogDeliveryAddress() {
                    @Override
                    public void onSelected(DeliveryAddress deliveryAddress) {
                        selectDeliveryAddress(deliveryAddress);
                    }

                    @Override
                    public void onAddNewAddress() {
                        // Add and edit are deferred by 300 ms on the shared handler rather than
                        // opened inside the callback; the context is checked again because the
                        // fragment may be detached by then.
                        handler.postDelayed(() -> {
                            if (getContext() == null) return;
                            addNewAddress();
                        }, 300);
                    }

                    @Override
                    public void onEditAddress(DeliveryAddress deliveryAddress) {
                        handler.postDelayed(() -> {
                            if (getContext() == null) return;
                            editAddress(deliveryAddress);
                        }, 300);
                    }

                    @Override
                    public void onDismissed() {
                    }
                });
    }
}
