/*
 * Shows the termination details for a support ticket (service plan, MSISDN and termination type)
 * and a disclaimer that names the user, number and plan in bold. The proceed button stays disabled
 * until the disclaimer checkbox is ticked; unticking disables it again. Proceeding forwards the
 * ticket, user details and a fixed ID type to identity verification. The SupportTicket extra is
 * required, and the four fields survive recreation through onSaveState and onRestoreState.
 */
package com.selnenia.vivabahrain.feature.helpcenter;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.feature.helpcenter.model.SupportTicket;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class ActivityCaseTerminationPay extends ActionBarActivityBase {
    /**
     * Starts false, so the proceed button begins disabled; each tap on the disclaimer row flips
     * it.
     */
    private boolean disclaimerAccepted = false;

    private SupportTicket ticket;
    private String userName;
    private String msisdn;
    private String servicePlan;


    /**
     * Left empty, so goBack does nothing on this screen.
     */
    @Override
    public void goBack() {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        // Reads the same keys onSaveState writes; the ticket must be Parcelable for this round
        // trip.
        this.ticket = savedInstanceState.getParcelable("SupportTicket");
        this.userName = savedInstanceState.getString("USERNAME");
        this.msisdn = savedInstanceState.getString("MSISDN");
        this.servicePlan = savedInstanceState.getString("SERVICE_PLAN");
    }

    @Override
    protected void onSaveState(Bundle outState) {
        outState.putParcelable("SupportTicket", this.ticket);
        outState.putString("USERNAME", this.userName);
        outState.putString("MSISDN", this.msisdn);
        outState.putString("SERVICE_PLAN", this.servicePlan);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_helpcenter_case_termination_pay;
    }

    @Override
    protected void onCreate() {
        // Only the ticket is checked. A missing USERNAME or SERVICE_PLAN gets through here but
        // fails later on toUpperCase in initialize.
        if (getIntent() == null || !getIntent().hasExtra("SupportTicket")) {
            finish();
            return;
        }

        this.ticket = getIntent().getParcelableExtra("SupportTicket");
        this.userName = getIntent().getStringExtra("USERNAME");
        this.msisdn = getIntent().getStringExtra("MSISDN");
        this.servicePlan = getIntent().getStringExtra("SERVICE_PLAN");

        // Order matters: initialize sets up the toolbar, button and disclaimer before
        // displayTicket fills the rows.
        loadComponents();
        initialize();
        displayTicket();
    }

    private void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.helpcenter_case_termination_pay_title, true);
        changeStatusBarColor(R.color.colorwhite, false);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        // Disabled until the disclaimer is accepted; clickListenerDisclaimer enables it.
        this.disableButtonAct(findViewById(R.id.btnAct));
        findViewById(R.id.llTerminationDisclaimer).setOnClickListener(this.clickListenerDisclaimer);

        // Name and plan appear uppercased in the text, so the span searches below must use the
        // uppercased forms.
        String disclaimerString = String.format(getString(R.string.helpcenter_case_termination_pay_disclaimer), this.userName.toUpperCase(), this.msisdn, this.servicePlan.toUpperCase());
        SpannableString disclaimerFormatted = new SpannableString(disclaimerString);

        // Each span starts at the first match of the value and runs for its length. For example,
        // "Ali" becomes "ALI" at index i, bolding i to i+3. The format string must contain each
        // value, or indexOf returns -1 and setSpan rejects it.
        disclaimerFormatted.setSpan(new StyleSpan(Typeface.BOLD), disclaimerString.indexOf(this.userName.toUpperCase()), disclaimerString.indexOf(this.userName.toUpperCase()) + this.userName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Only the MSISDN is guarded against null; String.format would print a null value as
        // "null".
        if (this.msisdn != null) {
            disclaimerFormatted.setSpan(new StyleSpan(Typeface.BOLD), disclaimerString.indexOf(this.msisdn), disclaimerString.indexOf(this.msisdn) + this.msisdn.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        disclaimerFormatted.setSpan(new StyleSpan(Typeface.BOLD), disclaimerString.indexOf(this.servicePlan.toUpperCase()), disclaimerString.indexOf(this.servicePlan.toUpperCase()) + this.servicePlan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ((TextView) findViewById(R.id.txtTerminationDisclaimer)).setText(disclaimerFormatted);

    }

    private void displayTicket() {
        View viewServiceName = findViewById(R.id.viewServiceName);
        View viewMsisdn = findViewById(R.id.viewMsisdn);
        View viewKycType = findViewById(R.id.viewCaseType);

        // Each row reuses one layout, so the title and value views are looked up inside the row
        // rather than on the activity.
        TextView txtServiceNameTitle = viewServiceName.findViewById(R.id.txtCaseTitle);
        txtServiceNameTitle.setText(R.string.helpcenter_case_termination_pay_service_name);
        TextView txtServiceNameValue = viewServiceName.findViewById(R.id.txtCaseValue);
        txtServiceNameValue.setText(this.servicePlan);

        TextView txtMsisdnTitle = viewMsisdn.findViewById(R.id.txtCaseTitle);
        txtMsisdnTitle.setText(R.string.helpcenter_case_termination_pay_msisdn);
        TextView txtMsisdnValue = viewMsisdn.findViewById(R.id.txtCaseValue);
        txtMsisdnValue.setText(this.msisdn);

        TextView txtKycTitle = viewKycType.findViewById(R.id.txtCaseTitle);
        txtKycTitle.setText(R.string.helpcenter_case_termination_type);
        TextView txtKycValue = viewKycType.findViewById(R.id.txtCaseValue);
        // The termination type shows a fixed string, not a value from the ticket.
        txtKycValue.setText(R.string.helpcenter_case_termination_type_value);
    }

    private void loadComponents() {
    }

    private final OnSingleClickListener clickListenerProceed = new OnSingleClickListener() {

        @Override
        public void onPerformClick(View v) {
            onProceed();
        }
    };

    private final OnSingleClickListener clickListenerDisclaimer = new OnSingleClickListener() {

        @Override
        public void onPerformClick(View v) {
            // Each tap flips the flag and then updates the checkbox icon and the button to match.
            disclaimerAccepted = !disclaimerAccepted;
            ((ImageView) findViewById(R.id.ivTerminationDisclaimerCheck))
                    .setImageResource(disclaimerAccepted ? R.drawable.ic_icon_pr_checkbox_on : R.drawable.ic_icon_pr_checkbox_off);

            if (disclaimerAccepted) {
                // Enabling attaches clickListenerProceed; disabling removes the only route to
                // onProceed.
                enableButtonAct(findViewById(R.id.btnAct), clickListenerProceed);
            } else {
                disableButtonAct(findViewById(R.id.btnAct));
            }
        }
    };

    private void onProceed() {
        Intent intent = new Intent(ActivityCaseTerminationPay.this, ActivityCaseTerminationIdentityVerification.class);
        intent.putExtra("SupportTicket", this.ticket);
        intent.putExtra("USERNAME", this.userName);
        intent.putExtra("MSISDN", this.msisdn);
        intent.putExtra("SERVICE_PLAN", this.servicePlan);
        // The ID type is fixed, so the next screen always verifies a Bahraini ID.
        intent.putExtra("ID_TYPE", "bahraini id");
        // Uses request code 2250 to start the next screen.
        startActivityForResult(intent, 2250);
    }
}
