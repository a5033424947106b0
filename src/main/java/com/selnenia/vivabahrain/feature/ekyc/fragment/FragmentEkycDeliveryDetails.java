/*
 * Collects delivery address and contact details, or contact details alone when the order has no
 * delivery method. updateUI picks which fields show and asks the host for a saved customer address
 * to prefill them. Each edit, and each country change in the picker, runs checkMandatoryFields.
 * That check highlights the email and phone fields and decides whether Continue is wired. Continue
 * builds a DeliveryDetails from the fields and passes it to moveForward, first waiting for order
 * validation when the host is ActivityEkycMain.
 */
package com.selnenia.vivabahrain.feature.ekyc.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.feature.ekyc.ActivityEkycMain;
import com.selnenia.vivabahrain.feature.ekyc.IEkycActivity;
import com.selnenia.vivabahrain.feature.ekyc.model.DeliveryDetails;
import com.hbb20.CountryCodePicker;
import com.segment.analytics.Analytics;

public class FragmentEkycDeliveryDetails extends FragmentEkycBase {

    // Objects
    private EditText edtHouse = null;
    private EditText edtFloor = null;
    private EditText edtRoad = null;
    private EditText edtBlock = null;
    private EditText edtCity = null;
    private EditText edtEmail = null;
    private CountryCodePicker edtCCP = null;
    private EditText edtContactNumber = null;
    private EditText edtDescription = null;
    private Button btnContinue = null;

    public FragmentEkycDeliveryDetails(IEkycActivity activityCallBack) {
        super(activityCallBack);
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_ekyc_deliverydetails;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        loadComponents();

        // House, floor, road, block, city, email and contact number are watched. The description
        // field isn't, so editing it never changes the Continue state.
        edtHouse.addTextChangedListener(watcherEditTexts);
        edtFloor.addTextChangedListener(watcherEditTexts);
        edtRoad.addTextChangedListener(watcherEditTexts);
        edtBlock.addTextChangedListener(watcherEditTexts);
        edtCity.addTextChangedListener(watcherEditTexts);
        edtEmail.addTextChangedListener(watcherEditTexts);
        edtContactNumber.addTextChangedListener(watcherEditTexts);
        // A country change re-runs the checks and refreshes the field highlights. The result
        // enables or disables Continue straight away, as a text edit does.
        edtCCP.setOnCountryChangeListener(() -> watcherEditTexts.afterTextChanged(null));
        // Continue starts disabled and is wired only once checkMandatoryFields passes.
        disableButtonContinue();
    }

    @Override
    protected void updateUI() {
        // A null delivery method means contact details only: the address and description fields
        // are hidden and the header switches to the contact-details title. The email and phone
        // fields stay visible in both modes.
        if (order.getDeliveryMethod() == null) {
            edtHouse.setVisibility(View.GONE);
            edtFloor.setVisibility(View.GONE);
            edtRoad.setVisibility(View.GONE);
            edtBlock.setVisibility(View.GONE);
            edtCity.setVisibility(View.GONE);
            edtDescription.setVisibility(View.GONE);

            ((TextView) v.findViewById(R.id.txtHeader)).setText(R.string.ekyc_contactdetails);
        } else {
            edtHouse.setVisibility(View.VISIBLE);
            edtFloor.setVisibility(View.VISIBLE);
            edtRoad.setVisibility(View.VISIBLE);
            edtBlock.setVisibility(View.VISIBLE);
            edtCity.setVisibility(View.VISIBLE);
            edtDescription.setVisibility(View.VISIBLE);

            ((TextView) v.findViewById(R.id.txtHeader)).setText(R.string.ekyc_deliverydetails);
        }

        // Prefilled text goes through setText, which fires watcherEditTexts, so a valid saved
        // phone number enables Continue without any typing. On an error or when no address is
        // available, the fields stay as they are.
        activityCallBack.getCustomerAddress(this.getClass(), new IEkycActivity.ICustomerAddressListener() {
            @Override
            public void onAddressRetrieved(String country, String houseNumber, String floor, String road, String block, String city, String phoneNumber, String email) {
                edtHouse.setText(houseNumber);
                edtFloor.setText(floor);
                edtRoad.setText(road);
                edtBlock.setText(block);
                edtCity.setText(city);
                edtContactNumber.setText(phoneNumber);
                edtEmail.setText(email);
            }

            @Override
            public void onDataError() {

            }

            @Override
            public void onNotAvailable() {

            }
        });
    }

    //region PRIVATE

    private void loadComponents() {
        btnContinue = v.findViewById(R.id.btnContinue);
        edtHouse = v.findViewById(R.id.edtHouse);
        edtFloor = v.findViewById(R.id.edtFloor);
        edtRoad = v.findViewById(R.id.edtRoad);
        edtBlock = v.findViewById(R.id.edtBlock);
        edtCity = v.findViewById(R.id.edtCity);
        edtEmail = v.findViewById(R.id.edtEmail);
        edtCCP = v.findViewById(R.id.edtCCP);
        edtContactNumber = v.findViewById(R.id.edtContactNumber);
        edtDescription = v.findViewById(R.id.edtDescription);
        // Set Bahrain for logged-in users
        VivaProfile profile = DataAccess.getInstance().getCurrentProfile();
        if (profile != null && profile.isLoggedIn()) {
            // The country matters for validation, because checkMandatoryFields applies its
            // eight-character rule only when BH is selected.
            edtCCP.setCountryForNameCode("BH");
        }
    }

    /**
     * As in the salary step, the button keeps its enabled flag but loses its click listener and
     * gets grey styling.
     */
    private void disableButtonContinue() {
        if (getContext() == null) {
            return;
        }
        btnContinue.setBackgroundResource(R.drawable.button_disabled);
        btnContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
        btnContinue.setOnClickListener(null);
    }

    private void enableButtonContinue() {
        if (getContext() == null) {
            return;
        }
        btnContinue.setBackgroundResource(R.drawable.rippleeffectbutton);
        btnContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
        btnContinue.setOnClickListener(clickListenerContinue);
    }

    /**
     * Each field's background is reset to the neutral selector before its check, so the highlight
     * follows the current text. Email is optional, but a non-empty address that
     * Environment.checkFormats answers with a non-zero result fails. The phone number is required,
     * and with BH selected it must be exactly 8 characters. Example: BH with 1234567 fails with
     * the error highlight, BH with 12345678 passes, and for other countries any non-empty number
     * passes.
     */
    private boolean checkMandatoryFields() {
        edtEmail.setBackgroundResource(R.drawable.selector_ekyc_edittext);
        // An empty email keeps the neutral background and doesn't block Continue.
        if (edtEmail.getText().length() > 0) {
            if (Environment.checkFormats(getContext(), "email", edtEmail.getText().toString()) != 0) {
                edtEmail.setBackgroundResource(R.drawable.selector_ekyc_edittext_error);
                return false;
            } else {
                edtEmail.setBackgroundResource(R.drawable.selector_ekyc_edittext_correct);
            }
        }

        edtContactNumber.setBackgroundResource(R.drawable.selector_ekyc_edittext);
        if (edtCCP.getSelectedCountryNameCode().equalsIgnoreCase("BH")) {
            if (edtContactNumber.getText().length() > 0) {
                if (edtContactNumber.length() != 8) {
                    edtContactNumber.setBackgroundResource(R.drawable.selector_ekyc_edittext_error);
                    return false;
                } else {
                    edtContactNumber.setBackgroundResource(R.drawable.selector_ekyc_edittext_correct);
                }
            }
        }

        // An empty number ends here and returns false with a neutral highlight, not an error one.
        return edtContactNumber.getText().length() != 0;
    }

    //endregion

    //region LISTENERS

    private final View.OnClickListener clickListenerContinue = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            continueClick();
        }
    };

    private final TextWatcher watcherEditTexts = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (checkMandatoryFields()) {
                enableButtonContinue();
            } else {
                disableButtonContinue();
            }
        }
    };

    private void continueClick() {
        Environment.hideSoftKeyboard(getContext(), edtHouse);

        // Only an ActivityEkycMain host validates the order before moving on; any other host moves
        // forward at once with the same DeliveryDetails.
        if (getActivity() instanceof ActivityEkycMain) {
            activityCallBack.validateOrder(FragmentEkycDeliveryDetails.this.getClass(), () -> {
                // The address fields and the description are trimmed, while the email is passed as
                // typed. The phone is the picker's country code joined directly to the typed
                // number, so 973 and 12345678 give 97312345678; it is null when no number was
                // typed. In contact-only mode the hidden address fields still contribute their
                // text, including any prefilled address.
                DeliveryDetails deliveryDetails = new DeliveryDetails(
                        edtHouse.getText().toString().trim(),
                        edtFloor.getText().toString().trim(),
                        edtRoad.getText().toString().trim(),
                        edtBlock.getText().toString().trim(),
                        edtCity.getText().toString().trim(),
                        edtContactNumber.getText().toString().length() > 0 ? edtCCP.getSelectedCountryCode() + edtContactNumber.getText().toString() : null,
                        edtEmail.getText().toString(),
                        edtDescription.getText().toString().trim()
                );

                activityCallBack.moveForward(FragmentEkycDeliveryDetails.this.getClass(), deliveryDetails);
            });
        } else {
            DeliveryDetails deliveryDetails = new DeliveryDetails(
                edtHouse.getText().toString().trim(),
                edtFloor.getText().toString().trim(),
                edtRoad.getText().toString().trim(),
                edtBlock.getText().toString().trim(),
                edtCity.getText().toString().trim(),
                edtContactNumber.getText().toString().length() > 0 ? edtCCP.getSelectedCountryCode() + edtContactNumber.getText().toString() : null,
                edtEmail.getText().toString(),
                edtDescription.getText().toString().trim()
            );

            activityCallBack.moveForward(FragmentEkycDeliveryDetails.this.getClass(), deliveryDetails);
        }

        // The event is tracked on tap, before validation completes in the ActivityEkycMain case.
        if (getContext() != null) {
            Analytics.with(getContext()).track("EKYC - Delivery Details Confirmed");
        }
    }

    //endregion LISTENERS
}
