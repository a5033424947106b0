/*
 * Collects the SIM delivery address, contact number and email, lets the user pick a delivery
 * method and a city, and hands the result to the order flow. onPostCreate binds the views, then
 * fetches delivery methods asynchronously. On success, initialize wires the listeners and
 * preselects a method, and for logged-in users the saved address is prefilled afterwards. Every
 * text change re-runs checkMandatoryFields(false), which can enable the Continue button. Continue
 * re-runs the check with errors shown, builds a SimDeliveryDetails and routes through onContinue.
 * The chosen method and details are written onto the shared simOrder.
 */
package com.selnenia.vivabahrain.feature.ekyc2;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.element.BottomSheetDialogDeliveryMethods;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryDetails;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryMethod;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc3.data.Ekyc3DataHandler;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.hbb20.CountryCodePicker;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Relies on simOrder, ekyc2Data, vivaProfile and sessionID from Ekyc2ActivityBase; none of them is
 * declared here.
 */
public class ActivityEkyc2DeliveryDetails extends Ekyc2ActivityBase {
    
    private Button btnContinue;
    private EditText edtBlock;
    private EditText edtBuilding;
    private EditText edtRoad;
    private EditText edtHouse;
    private EditText edtEmail;
    /**
     * Contact-number country picker; in initialize, a change here is copied into edtConfirmCCP,
     * and checkMandatoryFields requires both pickers to hold the same country.
     */
    protected CountryCodePicker edtCCP;
    protected CountryCodePicker edtConfirmCCP;
    private EditText edtContactNumber;
    private EditText edtConfirmContactNumber;
    private EditText edtDescription;
    private TextView txtErrorEmail;
    private TextView txtErrorContactNumber;
    /**
     * Shows the chosen city name, while its tag holds the matching entry from the English city
     * array; continueClicked sends the tag, not the displayed text.
     */
    private TextView txtCity;

    
    /**
     * Attached in initialize only when more than one delivery method exists; opens the method
     * picker and records an analytics event.
     */
    private final OnSingleClickListener clickListenerChangeDelivery = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            changeDeliveryClicked();
            Analytics.with(ActivityEkyc2DeliveryDetails.this).track("EKYC - Change Delivery Method Clicked");
        }
    };
    /**
     * Runs the validation and submit path in continueClicked, then tracks the confirmation event.
     */
    private final OnSingleClickListener clickListenerContinue = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            continueClicked();
            Analytics.with(ActivityEkyc2DeliveryDetails.this).track("EKYC - Delivery Details Confirmed");
        }
    };

    /**
     * Callback from DeliveryTextWatcher giving the edited field and its full new text after each
     * change.
     */
    interface IDeliveryTextWatcher {
        void onNewTextWritten(EditText edt, String newString);
    }
    
    /**
     * Shows a field's hint label only while the field has text, then forwards the text to the
     * listener. The constructor hides the hint up front, so a field that starts empty shows no
     * label.
     */
    private static class DeliveryTextWatcher implements TextWatcher {
        
        private final TextView txtHint;
        private final EditText edtText;
        private final IDeliveryTextWatcher listener;
        
        private DeliveryTextWatcher(final TextView txtHint, final EditText edtText, final IDeliveryTextWatcher listener) {
            this.txtHint = txtHint;
            this.txtHint.setVisibility(View.INVISIBLE);

            this.edtText = edtText;

            this.listener = listener;
        }

        @Override
        public void beforeTextChanged(final CharSequence text, final int start, final int count, final int after) {
        }
        
        @Override
        public void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
        }
        
        @Override
        public void afterTextChanged(final Editable text) {
            // INVISIBLE rather than GONE keeps the label's space, so the layout does not jump as
            // the user types.
            if (text.length() == 0) {
                txtHint.setVisibility(View.INVISIBLE);
            } else {
                txtHint.setVisibility(View.VISIBLE);
            }

            // Notify listener
            if (this.listener != null) {
                // Runs after every edit, including programmatic setText calls such as the
                // logged-in prefill, so prefilled values also trigger validation.
                this.listener.onNewTextWritten(edtText, text.toString());
            }
        }
    }
    /**
     * Only ever enables Continue; nothing on this path disables it again if a field later becomes
     * invalid.
     */
    private final IDeliveryTextWatcher textChangedListener = new IDeliveryTextWatcher() {
        @Override
        public void onNewTextWritten(EditText edt, String newString) {
            if (checkMandatoryFields(false)) {
                enableButton(btnContinue, clickListenerContinue);
            }
        }
    };
    private final View.OnClickListener clickListenerCities = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSheetCities();
        }
    };

    @Override
    protected int getContentView() {
        return R.layout.activity_ekyc2_deliverydetails;
    }
    @Override
    protected int getEkyc2ToolbarTitle() { return R.string.ekyc_deliverydetails_title; }
    @Override
    protected int getCurrentStep() { return isUserLoggedIn() ? 7 : 4; }

    @Override
    protected void onPostCreate() {
        loadComponents();
        // The fetch is asynchronous, so the listeners and the default method exist only after
        // onSuccess. Both error callbacks do nothing, which leaves the form unwired if the fetch
        // fails.
        Ekyc3DataHandler.getInstance().getDeliveryMethods(sessionID, getSimCardTypeName(), this, new Ekyc3DataHandler.IDataListener() {
            @Override
            public void onSuccess(Object data) {
                // Unchecked cast: the data handler is expected to deliver an ArrayList of
                // SimDeliveryMethod here.
                ArrayList<SimDeliveryMethod> methods = (ArrayList<SimDeliveryMethod>) data;
                storeDeliveryMethods(methods);
                // Throws NullPointerException if ekyc2Data was never set; initialize reads the
                // methods back from it.
                Objects.requireNonNull(ekyc2Data).setDeliveryMethods(methods);
                // initialize must run before initializeLoggedInState, so the text watchers are
                // already attached when the saved address is written into the fields.
                initialize();

                if (isUserLoggedIn()) {
                    initializeLoggedInState();
                }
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
     * Binds all form views. For residents, logged-in users, and HBB or 4G MBB orders, both pickers
     * default to Bahrain and may be locked.
     */
    protected void loadComponents() {
        this.btnContinue = findViewById(R.id.btnContinue);
        this.edtHouse = findViewById(R.id.edtHouse);
        this.edtBuilding = findViewById(R.id.edtBuilding);
        this.edtRoad = findViewById(R.id.edtRoad);
        this.edtBlock = findViewById(R.id.edtBlock);
        this.txtCity = findViewById(R.id.txtCity);
        this.edtEmail = findViewById(R.id.edtEmail);
        this.txtErrorEmail = findViewById(R.id.txtErrorEmail);
        this.txtErrorContactNumber = findViewById(R.id.txtErrorContactNumber);
        this.edtCCP = findViewById(R.id.edtCCP);
        this.edtConfirmCCP = findViewById(R.id.edtConfirmCCP);
        this.edtContactNumber = findViewById(R.id.edtContactNumber);
        this.edtConfirmContactNumber = findViewById(R.id.edtConfirmContactNumber);
        this.edtDescription = findViewById(R.id.edtDescription);

        // isUserResident reads simOrder before the null check in the second half runs, so this
        // line expects simOrder to be set.
        if (isUserResident() || (simOrder != null && (simOrder.getSimType().equals(SimOrder.SimType.HBB) || simOrder.is4gMbb()))) {
            edtCCP.setCountryForNameCode("BH");
            edtConfirmCCP.setCountryForNameCode("BH");
            // Both locks run only inside this block, so a postpaid DATA line is locked only when
            // this outer condition also holds.
            checkCountryCodeLockForResidents();
            checkCountryCodeLockForHbb();
        }

        // An eSIM needs no physical delivery, so the selected-method panel is removed from the
        // layout.
        if (isEsimCardChosen()) {
            findViewById(R.id.viewDeliveryMethodSelected).setVisibility(View.GONE);
        }
    }

    /**
     * For postpaid DATA lines, both pickers become non-clickable and their arrows are tinted with
     * colorwhite.
     */
    protected void checkCountryCodeLockForResidents() {
        if (simOrder != null && simOrder.getLineType().equals(SimOrder.LineType.POSTPAID) && simOrder.getSimType().equals(SimOrder.SimType.DATA)) {
            // Value of data lines can't be edited (at this point)
            edtCCP.setCcpClickable(false);
            edtCCP.setArrowColor(ContextCompat.getColor(this, R.color.colorwhite));
            edtConfirmCCP.setCcpClickable(false);
            edtConfirmCCP.setArrowColor(ContextCompat.getColor(this, R.color.colorwhite));
        }
    }

    /**
     * Same lock as for residents, applied to HBB and 4G MBB orders.
     */
    protected void checkCountryCodeLockForHbb() {
        if (simOrder != null && (simOrder.getSimType().equals(SimOrder.SimType.HBB) || simOrder.is4gMbb())) {
            // Value of hbb lines can't be edited (at this point)
            edtCCP.setCcpClickable(false);
            edtCCP.setArrowColor(ContextCompat.getColor(this, R.color.colorwhite));
            edtConfirmCCP.setCcpClickable(false);
            edtConfirmCCP.setArrowColor(ContextCompat.getColor(this, R.color.colorwhite));
        }
    }

    /**
     * Returns null when no card type is chosen yet; that null is passed straight to
     * getDeliveryMethods.
     */
    protected String getSimCardTypeName() {
        return simOrder.getSimCardType() == null ?
                null :
                simOrder.getSimCardType().getSimTypeCode();
    }

    protected boolean isEsimCardChosen() {
        return simOrder.getSimCardType() != null && simOrder.getSimCardType().isESim();
    }

    protected boolean isUserLoggedIn() {
        return vivaProfile.isLoggedIn();
    }

    /**
     * True when the order's origin is RESIDENT or when DataAccess's current profile is logged in.
     * This is separate from vivaProfile, which isUserLoggedIn uses.
     */
    protected boolean isUserResident() {
        VivaProfile profile = DataAccess.getInstance().getCurrentProfile();
        return simOrder.getUserOrigin().equals(SimOrder.UserOrigin.RESIDENT) || (profile != null && profile.isLoggedIn());
    }

    /**
     * Wires all listeners and picks the initial delivery method; runs only from the successful
     * methods fetch.
     */
    private void initialize() {
        this.findViewById(R.id.txtErrorConfirmContactNumber).setVisibility(View.GONE);

        // With no list or a single method there is nothing to change to. An empty non-null list
        // still gets the listener, but falls into the error dialog below.
        if(ekyc2Data == null || ekyc2Data.getDeliveryMethods() == null || ekyc2Data.getDeliveryMethods().size() == 1) {
            this.findViewById(R.id.txtDeliveryMethodChange).setVisibility(View.INVISIBLE);
        } else {
            this.findViewById(R.id.txtDeliveryMethodChange).setOnClickListener(clickListenerChangeDelivery);
        }

        // Continue is clickable from here on even while it looks disabled; a tap still goes
        // through checkMandatoryFields(true), so invalid input is caught there.
        this.findViewById(R.id.btnContinue).setOnClickListener(clickListenerContinue);

        // The check here only refreshes field styling; its result is ignored, so a country change
        // alone does not enable Continue.
        this.edtCCP.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                checkMandatoryFields(false);
                edtConfirmCCP.setCountryForNameCode(edtCCP.getSelectedCountryNameCode());
            }
        });

        this.edtConfirmCCP.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                checkMandatoryFields(false);
            }
        });

        // Each field gets its own watcher and hint label; all share textChangedListener, so any
        // edit revalidates the whole form.
        this.edtHouse.addTextChangedListener(new DeliveryTextWatcher(findViewById(R.id.txtHintHouse), this.edtHouse, this.textChangedListener));
        this.edtBuilding.addTextChangedListener(new DeliveryTextWatcher(findViewById(R.id.txtHintBuilding), this.edtBuilding, this.textChangedListener));
        this.edtRoad.addTextChangedListener(new DeliveryTextWatcher(findViewById(R.id.txtHintRoad), this.edtRoad, this.textChangedListener));
        this.edtBlock.addTextChangedListener(new DeliveryTextWatcher(findViewById(R.id.txtHintBlock), this.edtBlock, this.textChangedListener));
        this.edtContactNumber.addTextChangedListener(new DeliveryTextWatcher(findViewById(R.id.txtHintContactNumber), this.edtContactNumber, this.textChangedListener));
        this.edtConfirmContactNumber.addTextChangedListener(new DeliveryTextWatcher(findViewById(R.id.txtHintConfirmContactNumber), this.edtConfirmContactNumber, this.textChangedListener));
        this.edtEmail.addTextChangedListener(new DeliveryTextWatcher(findViewById(R.id.txtHintEmail), this.edtEmail, this.textChangedListener));

        this.findViewById(R.id.clCity).setOnClickListener(clickListenerCities);

        // Picks the first method flagged default, else the first one. Example: [A, B(default), C]
        // selects B; [A, B] with no default selects A.
        ArrayList<SimDeliveryMethod> methods = ekyc2Data.getDeliveryMethods();
        if (methods != null && methods.size() > 0) {
            for (SimDeliveryMethod method : methods) {
                if (method.isDefaultMethod()) {
                    storeDeliveryMethod(method);
                    setDelivery(method);
                    break;
                }
            }
            // No default method defined, choose first one
            if (!isDeliveryMethodStored()) {
                storeDeliveryMethod(methods.get(0));
                setDelivery(methods.get(0));
            }
        } else {
            // Having no delivery methods is treated as non-recoverable; the dialog's action halts
            // the order.
            this.displayErrorDialog(R.string.ekyc2_err_nonrecoverable, () -> { ActivityEkyc2DeliveryDetails.this.haltOrder(); });
        }
    }

    /**
     * Prefills the form from the logged-in applicant's address. Each setText fires the watchers,
     * so hints appear and Continue may become enabled.
     */
    private void initializeLoggedInState() {
        if (this.simOrder != null) {
            getApplicantAddress(new IApplicantAddressListener() {
                @Override
                public void onAddressRetrieved(final String country, final String house, final String building, final String road, final String block, final String city, final String contactNumber, final String emailId) {

                    // Set data
                    edtHouse.setText(house);
                    edtBuilding.setText(building);
                    edtRoad.setText(road);
                    edtBlock.setText(block);

                    txtCity.setText(city);
                    // The two city arrays are parallel: index i in one matches index i in the
                    // other.
                    String[] citiesArabic = getResources().getStringArray(R.array.ekyc2_bahraincities);
                    List<String> citiesEnglish = Arrays.asList(getResources().getStringArray(R.array.ekyc2_bahraincities_en));
                    int index = 0;

                    // Try to find the english city name from the given arabic city name, otherwise leave this displayed
                    for (String cityArabic : citiesArabic) {
                        if (cityArabic.equalsIgnoreCase(city)) {
                            txtCity.setText(cityArabic);
                            txtCity.setTag(citiesEnglish.get(index));
                            txtCity.setTextColor(ContextCompat.getColor(ActivityEkyc2DeliveryDetails.this, R.color.colorPrimary));
                            break;
                        }
                        index++;
                    }

                    // Both contact fields get the same value, so the confirmation check passes for
                    // the prefilled number.
                    edtContactNumber.setText(contactNumber);
                    edtConfirmContactNumber.setText(contactNumber);
                    edtEmail.setText(emailId);
                }
                @Override
                public void onNotAvailable() {
                }
                @Override
                public void onDataError() {
                }
            });
        } else {
            this.displayErrorDialog(R.string.ekyc2_err_nonrecoverable, () -> { ActivityEkyc2DeliveryDetails.this.haltOrder(); });
        }
    }

    /**
     * Restyles the contact, confirmation and email fields every time; displayErrors only controls
     * whether the error texts become visible. Returns true when both numbers and both countries
     * match, the email passes the format check, the number fits its country rule, and the number,
     * confirmation and email are all non-empty. House, building, road, block and city are not
     * checked.
     */
    private boolean checkMandatoryFields(boolean displayErrors) {
        boolean contactNumberValid = false;
        boolean emailValid = false;

        this.edtConfirmContactNumber.setBackgroundResource(R.drawable.selector_ekyc_edittext);
        // The comparison is on the untrimmed text, ignoring case, and the two pickers must hold
        // the same country.
        if (this.edtConfirmContactNumber.getText().toString().equalsIgnoreCase(this.edtContactNumber.getText().toString()) &&
                this.edtCCP.getSelectedCountryNameCode().equalsIgnoreCase(this.edtConfirmCCP.getSelectedCountryNameCode())) {
            // When both contact fields are empty they still match, so contactNumberValid becomes
            // true; the non-empty terms in the final return reject that case.
            if (this.edtConfirmContactNumber.getText().toString().trim().length() == 0) {
                this.edtConfirmContactNumber.setBackgroundResource(R.drawable.selector_ekyc_edittext_error);
                this.findViewById(R.id.txtErrorConfirmContactNumber).setVisibility(displayErrors ? View.VISIBLE : View.GONE);
            } else {
                this.findViewById(R.id.txtErrorConfirmContactNumber).setVisibility(View.GONE);
            }
            contactNumberValid = true;
        }
        else {
            this.edtConfirmContactNumber.setBackgroundResource(R.drawable.selector_ekyc_edittext_error);
            this.findViewById(R.id.txtErrorConfirmContactNumber).setVisibility(displayErrors ? View.VISIBLE : View.GONE);
        }

        this.edtEmail.setBackgroundResource(R.drawable.selector_ekyc_edittext);
        // Any non-zero result from Environment.checkFormats is treated as an invalid email.
        if (Environment.checkFormats(this, "email", this.edtEmail.getText().toString()) != 0) {
            this.edtEmail.setBackgroundResource(R.drawable.selector_ekyc_edittext_error);
            this.txtErrorEmail.setVisibility(displayErrors ? View.VISIBLE : View.GONE);
        } else {
            this.edtEmail.setBackgroundResource(R.drawable.selector_ekyc_edittext_correct);
            this.txtErrorEmail.setVisibility(View.GONE);
            emailValid = true;
        }

        this.edtContactNumber.setBackgroundResource(R.drawable.selector_ekyc_edittext);
        // Bahraini numbers must be exactly 8 characters after trimming, so "36123456" passes and
        // "3612345" fails. Any other country accepts any non-empty number.
        if(this.edtCCP.getSelectedCountryNameCode().equalsIgnoreCase("BH")) {
            if (this.edtContactNumber.getText().toString().trim().length() == 8) {
                this.edtContactNumber.setBackgroundResource(R.drawable.selector_ekyc_edittext_correct);
                this.txtErrorContactNumber.setVisibility(View.GONE);
            } else {
                this.edtContactNumber.setBackgroundResource(R.drawable.selector_ekyc_edittext_error);
                this.txtErrorContactNumber.setVisibility(displayErrors ? View.VISIBLE : View.GONE);
                // A failed length rule overrides a successful confirmation match.
                contactNumberValid = false;
            }
        }
        else {
            if (this.edtContactNumber.getText().toString().trim().length() != 0) {
                this.edtContactNumber.setBackgroundResource(R.drawable.selector_ekyc_edittext_correct);
                this.txtErrorContactNumber.setVisibility(View.GONE);

            } else {
                this.edtContactNumber.setBackgroundResource(R.drawable.selector_ekyc_edittext_error);
                this.txtErrorContactNumber.setVisibility(displayErrors ? View.VISIBLE : View.GONE);
                contactNumberValid = false;
            }
        }

        // These length checks use the raw text, so a field holding only spaces counts as non-empty
        // here.
        return contactNumberValid && emailValid && this.edtContactNumber.getText().length() != 0 && edtConfirmContactNumber.getText().length() != 0 && this.edtEmail.getText().length() != 0;
    }

    /**
     * Shows the method's title followed by its price, or "free" text when the price is zero.
     */
    private void setDelivery(SimDeliveryMethod method) {

        String price = method.getPrice();

        try {
            // A price that cannot be parsed throws; the catch leaves the raw price string, which
            // is then appended unchanged.
            BigDecimal priceCheck = new BigDecimal(price);
            // Example: "0" or "0.000" both give 0 and show the free label; "1.500" is stripped to
            // 1.5 before formatting.
            if(priceCheck.doubleValue() == 0) {
                price = "(" + getString(R.string.ekyc_deliverymethods_free) + ")";
            } else {
                price = "(BD " + Environment.formatBigDecimal((priceCheck.stripTrailingZeros())).toPlainString() + ")";
            }
        } catch( Exception e) {
            // That's ok, just can't format then...
        }

        ((TextView)findViewById(R.id.txtDeliveryMethodName)).setText(method.getTitle() + " " +  price);
        ((TextView)findViewById(R.id.txtDeliveryMethodDescription)).setText(method.getSubTitle());
    }

    /**
     * Removes the click listener along with the disabled look, so the button ignores taps until
     * enableButton runs again.
     */
    private void disableButton(Button btnTmp) {
        btnTmp.setBackgroundResource(R.drawable.button_disabled);
        btnTmp.setTextColor(ContextCompat.getColor(this, R.color.colorsubtext));
        btnTmp.setOnClickListener(null);
    }

    private void enableButton(Button btnTmp, View.OnClickListener listener) {
        btnTmp.setBackgroundResource(R.drawable.rippleeffectbutton);
        btnTmp.setTextColor(ContextCompat.getColor(this, R.color.colorwhite));
        btnTmp.setOnClickListener(listener);
    }

    /**
     * Writes the method onto the order and emits an analytics event each time, including the
     * automatic initial choice.
     */
    protected void storeDeliveryMethod(SimDeliveryMethod method) {
        simOrder.setDeliveryMethod(method);

        // Add segment trigger
        segmentDeliveryMethodSelection(method);
    }

    protected boolean isDeliveryMethodStored() {
        return simOrder.getDeliveryMethod() != null;
    }

    /**
     * Replaces the order's delivery details with the given object.
     */
    protected void storeDeliveryDetails(SimDeliveryDetails deliveryDetails) {
        if (simOrder.getSimCardType() != null && simOrder.getSimCardType().isESim()) {
        }
        simOrder.setDeliveryDetails(deliveryDetails);
    }

    /**
     * Does nothing in this class; it is protected, so a subclass may override it.
     */
    protected void storeDeliveryMethods(ArrayList<SimDeliveryMethod> methods) {
    }

    /**
     * Logged-in users are validated by validateOrder first, and the details are stored only on
     * success; on error nothing happens. Guests store the details at once, then go to the HBB
     * cart, the MBB cart or the order summary.
     */
    protected void onContinue(final SimDeliveryDetails deliveryDetails) {
        if (this.isUserLoggedIn()) {
            this.validateOrder(false, new IApiResultListener() {
                @Override
                public void onSuccess() {
                    storeDeliveryDetails(deliveryDetails);
                    ActivityEkyc2DeliveryDetails.this.openEkyc2ActivityStep(ActivityEkyc2OrderSummary.class, 2107);
                }
                @Override
                public void onError(DataResult dataResult) {
                }
            });
        } else {
            storeDeliveryDetails(deliveryDetails);

            // HBB is tested before 4G MBB, so an order matching both goes to the HBB cart.
            if (simOrder.getSimType().equals(SimOrder.SimType.HBB)) {
                openEoaGuestHbbCart();
            }
            else if (simOrder.is4gMbb()) {
                openEoaGuestMbbCart();
            }
            else {
                openEkyc2ActivityStep(ActivityEkyc2OrderSummary.class, 2107);
            }
        }
    }

    /**
     * Records the selected option as "NA" when the method is null. The amount is added only once
     * the order knows its total.
     */
    protected void segmentDeliveryMethodSelection(SimDeliveryMethod method) {
        // Add segment trigger
        Properties props = new Properties()
                .putValue("user_type", "guest")
                .putValue("delivery_option", method == null ? "NA" : method.getName());
        // Some order details may not yet be available
        if (simOrder != null && simOrder.getTotalAmountToPay() != null) {
            props.putValue("amount", simOrder.getTotalAmountToPay());
        }
        Analytics.with(this).track("eAPP - Checkout Delivery Selected", props);
        DataAccess.getInstance().writeTrace("GUEST KYC2: eAPP - Checkout Delivery Selected");
    }

    /**
     * Lists the methods in a bottom sheet; picking one stores it and refreshes the label.
     * Dismissing the sheet keeps the current method.
     */
    private void changeDeliveryClicked() {
        BottomSheetDialogDeliveryMethods dialog = new BottomSheetDialogDeliveryMethods(this);
        dialog.display(ekyc2Data.getDeliveryMethods(), new BottomSheetDialogDeliveryMethods.IBottomSheetDialogDeliveryMethods() {
            @Override
            public void onSelected(SimDeliveryMethod method) {
                storeDeliveryMethod(method);
                setDelivery(method);
            }
            @Override
            public void onDismissed() {
            }
        });
    }
    /**
     * Validates with errors shown. On success, builds the details from trimmed address fields and
     * submits them; otherwise scrolls to the bottom.
     */
    private void continueClicked() {
        if (checkMandatoryFields(true)) {

            // Hide keyboard
            Environment.hideSoftKeyboard(this, edtHouse);

            // The contact number is the picker's country code followed by the digits, e.g. "973" +
            // "36123456" gives "97336123456". The null branch cannot occur here, because the check
            // rejects an empty number. The email is not trimmed, while the description is.
            SimDeliveryDetails deliveryDetails = new SimDeliveryDetails(
                    this.edtHouse.getText().toString().trim(),
                    this.edtBuilding.getText().toString().trim(),
                    this.edtRoad.getText().toString().trim(),
                    this.edtBlock.getText().toString().trim(),
                    this.txtCity.getTag() != null ? (String) this.txtCity.getTag() : "",
                    this.edtContactNumber.getText().toString().length() > 0 ? (this.edtCCP.getSelectedCountryCode() + this.edtContactNumber.getText().toString()) : null,
                    this.edtEmail.getText().toString(),
                    this.edtDescription.getText().toString().trim()
            );
            onContinue(deliveryDetails);
            Analytics.with(ActivityEkyc2DeliveryDetails.this).track("EKYC - Delivery Details Confirmed");
        } else {
            // The 100 ms delay lets the error views that were just shown be laid out first.
            // Integer.MAX_VALUE then scrolls the view to its end.
            final ScrollView sv = findViewById(R.id.svContent);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    sv.smoothScrollTo(0, Integer.MAX_VALUE);
                }
            }, 100);
        }
    }

    /**
     * Opens a full-height, searchable sheet of cities. Tapping a row selects it, and confirming
     * writes the name to txtCity and the English name to its tag.
     */
    private void showSheetCities() {
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(R.layout.sheet_ekyc2_deliverydetails_cities);

        final Button btnCityConfirm = dialog.findViewById(R.id.btnCityConfirm);
        final LinearLayout llCities = dialog.findViewById(R.id.llCities);
        Objects.requireNonNull(llCities).removeAllViews();

        final List<String> listCities = Arrays.asList(getResources().getStringArray(R.array.ekyc2_bahraincities));
        final List<String> listCitiesEnglish = Arrays.asList(getResources().getStringArray(R.array.ekyc2_bahraincities_en));

        // Maps each display name to its English name by index. Both arrays must have the same
        // length, or get(i) throws; a repeated display name keeps the last English value.
        final HashMap<String, String> listMap = new HashMap<>();
        for (int i = 0; i < listCities.size(); i++) {
            listMap.put(listCities.get(i), listCitiesEnglish.get(i));
        }

        final ArrayList<String> list = new ArrayList<>(listCities);

        final EditText edtSearch = dialog.findViewById(R.id.edtSearch);
        final View.OnClickListener clickListenerConfirm = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // v is the confirm button, whose tag fillCities set to the tapped row's city.
                String tag = (String) v.getTag();

                txtCity.setText(tag);
                txtCity.setTag(listMap.get(tag));
                txtCity.setTextColor(ContextCompat.getColor(ActivityEkyc2DeliveryDetails.this, R.color.colorPrimary));

                dialog.dismiss();
            }
        };
        this.fillCities(edtSearch, btnCityConfirm, llCities, list, clickListenerConfirm);

        Objects.requireNonNull(edtSearch).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                // Case-insensitive substring filter in the default locale; an empty query restores
                // the full list. Example: "is" keeps every city whose name contains "is".
                String text = editable.toString().toLowerCase();
                ArrayList<String> matchingCities = new ArrayList<>();

                if (text.length() == 0) {
                    matchingCities.addAll(listCities);
                } else {
                    for (String city : listCities) {
                        if (city.toLowerCase().contains(text)) {
                            matchingCities.add(city);
                        }
                    }
                }

                // Rebuilding the list also clears the current selection and disables Confirm, so
                // the user must pick again after each search edit.
                ActivityEkyc2DeliveryDetails.this.fillCities(edtSearch, btnCityConfirm, llCities, matchingCities, clickListenerConfirm);
            }
        });

        // Setting the peek height to the screen height and expanding the sheet makes it open fully
        // rather than half-collapsed.
        dialog.getBehavior().setPeekHeight(Environment.getScreenSize(this).y);
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                // After the sheet is shown, its container is stretched to the full display height,
                // so a short filtered list does not shrink the sheet.
                FrameLayout bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                    layoutParams.height = Resources.getSystem().getDisplayMetrics().heightPixels;
                    bottomSheet.setLayoutParams(layoutParams);
                }
            }
        });
        dialog.show();
    }
    /**
     * Clears and rebuilds the rows for the given list. Confirm is reset to disabled with no tag,
     * so it can only fire after a row is tapped.
     */
    private void fillCities(final EditText edtSearch, final Button btnConfirm, final LinearLayout llCities, final ArrayList<String> list, final View.OnClickListener listenerConfirm) {
        llCities.removeAllViews();

        disableButton(btnConfirm);
        btnConfirm.setTag(null);

        for (final String city : list) {
            // Each row carries its city name as the tag of llCityInfo, which the row click copies
            // onto the confirm button.
            final View view = getLayoutInflater().inflate(R.layout.item_ekyc2_deliverydetails_city, null);
            ((TextView) view.findViewById(R.id.txtTitleCity)).setText(city);
            view.findViewById(R.id.llCityInfo).setTag(city);
            view.findViewById(R.id.llCityInfo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Environment.hideSoftKeyboard(ActivityEkyc2DeliveryDetails.this, edtSearch);
                    btnConfirm.setTag(v.getTag());
                    enableButton(btnConfirm, listenerConfirm);

                    // Turns every row's option icon off before turning on the tapped one, so at
                    // most one city appears selected.
                    for (int i = 0; i < llCities.getChildCount(); i++) {
                        ((ImageView) llCities.getChildAt(i).findViewById(R.id.llCityInfo).findViewById(R.id.ivIconCity)).setImageResource(R.drawable.option_off);
                    }
                    ((ImageView) v.findViewById(R.id.ivIconCity)).setImageResource(R.drawable.option_on);
                }
            });

            llCities.addView(view);
        }
    }
}
