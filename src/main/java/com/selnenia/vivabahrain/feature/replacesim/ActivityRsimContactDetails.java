/*
 * Collects the contact details and a replacement reason for a SIM replacement, then passes them to
 * ActivityRsimAddressDetails along with the plan, MSISDN, SIM type and KYC data from its own
 * intent. onCreate reads those extras and sets up the toolbar before calling onPostCreate.
 * initialize adapts the inherited contact form and starts a background fetch of the customer's
 * saved address. That fetch fills the email field and keeps the address in data, which
 * continueClicked turns into prefill extras.
 */
package com.selnenia.vivabahrain.feature.replacesim;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2ContactDetails;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryDetails;
import com.selnenia.vivabahrain.feature.replacesim.element.SheetRsimReasons;
import com.selnenia.vivabahrain.feature.switchtoesim.model.IxrerexKycData;
import com.selnenia.vivabahrain.lib.EditTextControl;

public class ActivityRsimContactDetails extends ActivityEkyc2ContactDetails {

    /**
     * Copied from the launching intent in onCreate and forwarded unchanged to the address screen.
     */
    protected String plan;
    protected String msisdn;
    private String simType;
    private IxrerexKycData kycData;
    private EditTextControl edcReason;
    /**
     * Null until a reason is picked in the sheet. While it is null, continueClicked runs the
     * mandatory check on edcReason.
     */
    private String selectedReasonCode = null;
    /**
     * Address returned by the fetch in initialize. It stays null if the fetch fails or has not
     * finished when Continue is pressed, and then no prefill extras are sent.
     */
    private ParseProvider.EkycCustomerAddress data = null;

    @Override
    protected int getContentView() {
        return R.layout.activity_rsim_contact_details;
    }

    @Override
    protected void onCreate() {

        // A missing intent closes the screen at once, since every value below is read from it.
        if (getIntent() == null) {
            finish();
            return;
        }

        // MSISDN and IxrerexKycData are required, and without either the screen closes before any
        // view is touched. PLAN and SIM_TYPE are optional and may be read as null.
        if (!getIntent().hasExtra("MSISDN") || !getIntent().hasExtra("IxrerexKycData")) {
            finish();
            return;
        }

        plan = getIntent().getStringExtra("PLAN");
        msisdn = getIntent().getStringExtra("MSISDN");
        kycData = getIntent().getParcelableExtra("IxrerexKycData");
        simType = getIntent().getStringExtra("SIM_TYPE");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(getEkyc2ToolbarTitle(), true);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        viewProgressGuest = findViewById(R.id.viewProgressGuest);
        clStepProgress = findViewById(R.id.clStepProgress);
        viewProgressGuest.setVisibility(View.GONE);

        // Called last, so plan, msisdn, kycData and simType are already set when it runs.
        onPostCreate();
    }

    @Override
    public void displayProgress() {
        // Shows the modal spinner and its container. hideLoading hides both, so the two stay
        // paired around each background call.
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideLoading() {
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
    }

    @Override
    protected void initialize() {
        // The parent's setup runs first. The lines after it then change texts, hints and checks on
        // the controls it created.
        super.initialize();
        ((TextView) findViewById(R.id.txtDescription)).setText(R.string.rsim_contact_desc);

        controllerContactDetails.setContactNumberHint(R.string.rsim_contact_number_hint);
        // Number matching is off and the confirmation row is hidden below. continueClicked fills
        // that hidden field with the entered number instead.
        controllerContactDetails.setCheckContactNumberMatch(false);

        ((Button) findViewById(R.id.btnContinue)).setText(R.string.rsim_contact_act);

        View view = findViewById(R.id.viewReason);

        edcReason = new EditTextControl(view);

        edcReason.setHint(R.string.rsim_replace_reason_title);
        edcReason.setInputType(InputType.TYPE_CLASS_TEXT);
        edcReason.setMandatory(true);
        edcReason.setTextErrorFormat(R.string.rsim_replace_reason_err_mandatory);

        // The reason is a selector, not a text box. Its EditText cannot take focus, and taps go to
        // listenerReasons, which opens the reasons sheet.
        edcReason.setSelector(true);
        edcReason.getEdt().setFocusable(false);
        edcReason.setListener(listenerReasons);

        findViewById(R.id.llConfirmContactNumber).setVisibility(View.GONE);

        displayProgress();

        Thread thread = new Thread(() -> {

            // The request runs on a worker thread. Its result is posted through handler, so the
            // views are updated from the handler's thread rather than the worker.
            DataResult result = DataAccess.getInstance().getEkycCustomerAddressNative(sessionID, true);
            handler.post(() -> {

                if (preProcessResult(result))
                    return;

                hideLoading();

                if (result.succeeded()) {
                    // On success the address is kept for prefill and its email fills the email
                    // field. On failure both stay as they were.
                    data = (ParseProvider.EkycCustomerAddress) result.getData();
                    controllerContactDetails.getEdcContactEmail().setValue(data.email);

                }
            });

        });

        thread.start();
    }

    /**
     * Empty, so the parent's reset does not run for this flow.
     */
    @Override
    protected void resetEkycSessionOrder() {

    }

    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);

    }


    @Override
    protected void onRestoreState(Bundle savedState) {
        super.onRestoreState(savedState);

    }


    @Override
    protected Ekyc2ActivityBase.Flow getFlow() {
        return Ekyc2ActivityBase.Flow.LOGGED_IN_PLAN_ONLY;
    }

    @Override
    protected boolean checkCountryCodeLockForResidents() {
        return false;
    }

    @Override
    protected boolean isUserResident() {
        return false;
    }


    @Override
    protected void continueClicked() {

        // The confirmation row is hidden, so its field gets the entered number without country
        // code before any check reads it.
        EditText edtConfirm = findViewById(R.id.edtConfirmContactNumber);
        edtConfirm.setText(controllerContactDetails.getContactNumberWithNoCode());

        boolean hasError = false;
        // Skipped once a code is picked; otherwise a nonzero checkForError marks an error. Both
        // this check and checkContactDetails run on the same tap. The screen moves on only when
        // both pass.
        if (selectedReasonCode == null) {
            hasError = edcReason.checkForError() != 0;
        }

        if (controllerContactDetails.checkContactDetails()) {

            if (!hasError) {

                controllerContactDetails.hideSoftKeyboard(this);
                Intent intent = new Intent(this, ActivityRsimAddressDetails.class);

                SimDeliveryDetails simDeliveryDetails = new SimDeliveryDetails();
                simDeliveryDetails.setEmail(controllerContactDetails.getEmail());
                simDeliveryDetails.setContactNumber(controllerContactDetails.getContactNumber());
                intent.putExtra("SimDeliveryDetails", simDeliveryDetails);
                intent.putExtra("PLAN", plan);
                intent.putExtra("MSISDN", msisdn);
                intent.putExtra("SIM_TYPE", simType);
                intent.putExtra("REASON", selectedReasonCode);
                intent.putExtra("IxrerexKycData", kycData);


                // Prefill extras are sent only if the address fetch succeeded before Continue was
                // pressed. PREFILL_ADDRESS is then 1.
                if (data != null) {

                    intent.putExtra("PREFILL_ADDRESS", 1);
                    intent.putExtra("BLOCK", data.block);
                    intent.putExtra("CITY", data.city);
                    intent.putExtra("CONTACT_NUMBER", data.contactNumber);
                    intent.putExtra("FLOOR", data.floor);
                    intent.putExtra("HOUSE", data.house);
                    intent.putExtra("ROAD", data.road);

                }


                startActivityForResult(intent, 2106);
            }
        }
    }


    /**
     * Passes the current code to the sheet; it is null on first open. The callback stores the
     * picked code and shows its name, which lets continueClicked skip the mandatory check.
     */
    private void showSheetReasons(String code) {

        SheetRsimReasons sheet = new SheetRsimReasons(this);
        sheet.display(code, (name, code1) -> {
            selectedReasonCode = code1;
            edcReason.setPrefilledValue(name, code1);

        });

    }


    /**
     * Focus only hides the soft keyboard, because the reason is picked from the sheet rather than
     * typed. A click opens the sheet with the current selection.
     */
    private final EditTextControl.IEditTextControl listenerReasons = new EditTextControl.IEditTextControl() {

        @Override
        public void onFocused(EditTextControl edittext) {
            Environment.hideSoftKeyboard(ActivityRsimContactDetails.this, edittext.getEdt());
        }

        @Override
        public void onClick(EditTextControl edittext) {
            showSheetReasons(selectedReasonCode);
        }


    };


    @Override
    protected int getStepsSize() {
        return -1;
    }

    @Override
    protected int getCurrentStep() {
        return -1;
    }
}
