/*
 * Displays a termination support case passed in as a SupportTicket extra and offers the next step
 * its state allows. onCreate closes the screen at once when that extra is missing. Otherwise it
 * copies the ticket and the USERNAME, MSISDN and SERVICE_PLAN strings into fields, which
 * onSaveState and onRestoreState carry across recreation under the same keys. displayTicket fills
 * the case id, opening date and type rows, then shows exactly one status panel. Its return and pay
 * buttons start the returning-devices and payment screens for a result, passing the ticket along.
 */
package com.selnenia.vivabahrain.feature.helpcenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.helpcenter.model.SupportTicket;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class ActivityCaseTermination extends ActionBarActivityBase {

    private final OnSingleClickListener clickListenerReturn = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onReturnDevices();
        }
    };

    private final OnSingleClickListener clickListenerPay = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onPay();
        }
    };

    /**
     * The ticket drives every row and the chosen panel in displayTicket, and it is forwarded as
     * the SupportTicket extra to whichever follow-up screen is started.
     */
    private SupportTicket ticket;
    private String userName;
    private String msisdn;
    private String servicePlan;

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        ticket = savedInstanceState.getParcelable("SupportTicket");
        userName = savedInstanceState.getString("USERNAME");
        msisdn = savedInstanceState.getString("MSISDN");
        servicePlan = savedInstanceState.getString("SERVICE_PLAN");
    }

    @Override
    protected void onSaveState(Bundle saveState) {
        saveState.putParcelable("SupportTicket", ticket);
        saveState.putString("USERNAME", userName);
        saveState.putString("MSISDN", msisdn);
        saveState.putString("SERVICE_PLAN", servicePlan);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_helpcenter_case_termination;
    }

    @Override
    protected void onCreate() {
        // Returning right after finish skips loadComponents, initialize and displayTicket, which
        // would otherwise dereference a null ticket.
        if (getIntent() == null || !getIntent().hasExtra("SupportTicket")) {
            finish();
            return;
        }
        ticket = getIntent().getParcelableExtra("SupportTicket");
        userName = getIntent().getStringExtra("USERNAME");
        msisdn = getIntent().getStringExtra("MSISDN");
        servicePlan = getIntent().getStringExtra("SERVICE_PLAN");

        loadComponents();
        initialize();
        displayTicket();
    }

    @Override
    public void goBack() {
    }

    private void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.helpcenter_case_termination_title, true);
        changeStatusBarColor(R.color.colorwhite, false);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }
    }

    private void displayTicket()
    {
        View viewCaseID = findViewById(R.id.viewCaseID);
        View viewOpenedOn = findViewById(R.id.viewOpenedOn);
        View viewCaseType = findViewById(R.id.viewCaseType);
        View viewReturnRentals = findViewById(R.id.viewReturnRentals);
        View viewConfirmAndPay = findViewById(R.id.viewConfirmAndPay);
        View viewCancelled = findViewById(R.id.viewCancelled);
        View viewComplete = findViewById(R.id.viewComplete);

        ((TextView)viewCaseID.findViewById(R.id.txtCaseTitle)).setText(R.string.helpcenter_case_id);
        ((TextView)viewCaseID.findViewById(R.id.txtCaseValue)).setText("#" + ticket.getTroubleTicketID());
        // The case value gets an explicit text direction that follows the app's layout direction
        // instead of being inferred from its text.
        viewCaseID.findViewById(R.id.txtCaseValue).setTextDirection(Environment.isRTL(this) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

        ((TextView)viewOpenedOn.findViewById(R.id.txtCaseTitle)).setText(R.string.helpcenter_case_openedon);
        ((TextView)viewOpenedOn.findViewById(R.id.txtCaseValue)).setText(ticket.getCreationDate());

        ((TextView)viewCaseType.findViewById(R.id.txtCaseTitle)).setText(R.string.helpcenter_case_termination_type);
        ((TextView)viewCaseType.findViewById(R.id.txtCaseValue)).setText(R.string.helpcenter_case_termination_type_value);

        //Hide them all first. We display them depending on the condition below.
        viewReturnRentals.setVisibility(View.GONE);
        // All four panels are hidden first so that exactly one ends up visible, whichever branch
        // below runs.
        viewConfirmAndPay.setVisibility(View.GONE);
        viewCancelled.setVisibility(View.GONE);
        viewComplete.setVisibility(View.GONE);

        // The checks run in priority order. A ticket needing a device return shows only the return
        // panel even if it also reports completed or cancelled, and a completed ticket is never
        // shown as cancelled. Anything matching none of the three falls through to
        // confirm-and-pay.
        if (ticket.isTerminationReturn())
        {
            viewReturnRentals.setVisibility(View.VISIBLE);
            // A button only gets a listener when its panel is shown, so buttons in hidden panels
            // have no handler.
            viewReturnRentals.findViewById(R.id.btnReturn).setOnClickListener(this.clickListenerReturn);
        }
        else if (ticket.isCompleted())
        {
            viewComplete.setVisibility(View.VISIBLE);
        }
        else if (ticket.isCancelled())
        {
            viewCancelled.setVisibility(View.VISIBLE);
        }
        else
        {
            viewConfirmAndPay.setVisibility(View.VISIBLE);
            viewConfirmAndPay.findViewById(R.id.btnConfirmPay).setOnClickListener(this.clickListenerPay);
        }
    }

    private void onReturnDevices()
    {
        // Starts the returning-devices screen for a result under request code 2248, passing only
        // the ticket.
        Intent intent = new Intent(this, ActivityCaseTerminationReturningDevices.class);
        intent.putExtra("SupportTicket", ticket);
        startActivityForResult(intent, 2248);
    }

    private void onPay()
    {
        // The payment screen gets MSISDN and SERVICE_PLAN from the ticket's own getters rather
        // than from the fields copied from the intent, while USERNAME comes from the field. It is
        // started for a result under request code 2249.
        Intent intent = new Intent(this, ActivityCaseTerminationPay.class);
        intent.putExtra("SupportTicket", ticket);
        intent.putExtra("MSISDN", ticket.getMsisdn());
        intent.putExtra("USERNAME", userName);
        intent.putExtra("SERVICE_PLAN", ticket.getSubscriberServicePlan());
        startActivityForResult(intent, 2249);
    }

    private void loadComponents() {
    }
}
