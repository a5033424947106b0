/*
 * Shows a plan-migration ticket and, while it is neither complete nor cancelled, lets the user go
 * on to pay. onCreate reads four things from the intent: the ticket, the user details, and the
 * migrate-plan title and benefits. It then styles the toolbar and status bar and fills the ID,
 * opened-on and type rows. Exactly one of three panels ends up visible: complete, cancelled or
 * payment. The payment panel's button opens ActivityCaseMigrationPay, forwarding the ticket and
 * plan data.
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
import com.selnenia.vivabahrain.feature.helpcenter.model.MigratePlanBenefit;
import com.selnenia.vivabahrain.feature.helpcenter.model.SupportTicket;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

import java.util.ArrayList;

public class ActivityCaseMigration extends ActionBarActivityBase {

    private SupportTicket ticket;
    /**
     * userName is forwarded by onPay; msisdn and servicePlan are read in onCreate, but onPay takes
     * those values from the ticket instead.
     */
    private String userName, msisdn, servicePlan;

    private String migratePlanTitle;
    private ArrayList<MigratePlanBenefit> migratePlanBenefits;

    /**
     * Nothing is saved, and a re-created instance finishes instead of restoring its fields.
     */
    @Override
    protected void onRestoreState(Bundle savedInstanceState){ finish(); }

    @Override
    protected void onSaveState(Bundle outState){}

    @Override
    protected int getContentView(){
        return R.layout.activity_helpcenter_case_migration;
    }

    @Override
    protected void onCreate(){
        if (getIntent() == null || !getIntent().hasExtra("SupportTicket"))
            finish();

        ticket = getIntent().getParcelableExtra("SupportTicket");
        userName = getIntent().getStringExtra("USERNAME");
        msisdn = getIntent().getStringExtra("MSISDN");
        servicePlan = getIntent().getStringExtra("SERVICE_PLAN");

        migratePlanTitle = getIntent().getStringExtra("MIGRATE_PLAN_TITLE");
        migratePlanBenefits = getIntent().getParcelableArrayListExtra("MIGRATE_PLAN_BENEFITS");

        loadComponents();
        initialize();
        displayTicket();
    }

    @Override
    public void goBack(){
    }

    private void loadComponents(){}

    private void initialize(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Unlike ActivityCase, the title is a fixed resource, not the case number.
        setToolbarTitle(R.string.helpcenter_case_termination_title, true);
        changeStatusBarColor(R.color.colorwhite, false);

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }
    }

    private void displayTicket(){
        View viewID = findViewById(R.id.viewCaseID);
        View viewOpenedOn = findViewById(R.id.viewOpenedOn);
        View viewType = findViewById(R.id.viewCaseType);
        View viewConfirmationPayment = findViewById(R.id.viewConfirmationPayment);
        View viewCancelled = findViewById(R.id.viewCancelled);
        View viewComplete = findViewById(R.id.viewComplete);

        ((TextView)viewID.findViewById(R.id.txtCaseTitle)).setText(R.string.helpcenter_case_id);
        ((TextView)viewID.findViewById(R.id.txtCaseValue)).setText("#" + ticket.getTroubleTicketID());
        // The ID value's direction follows Environment.isRTL, as on the plain case screen.
        viewID.findViewById(R.id.txtCaseValue).setTextDirection(Environment.isRTL(this) ?
                View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

        ((TextView)viewOpenedOn.findViewById(R.id.txtCaseTitle)).setText(R.string.helpcenter_case_openedon);
        ((TextView)viewOpenedOn.findViewById(R.id.txtCaseValue)).setText(ticket.getCreationDate());

        ((TextView)viewType.findViewById(R.id.txtCaseTitle)).setText(R.string.helpcenter_case_termination_type);
        ((TextView)viewType.findViewById(R.id.txtCaseValue)).setText(R.string.helpcenter_case_migration_type_value);

        // All three status panels are hidden first so that exactly one is made visible below.
        viewConfirmationPayment.setVisibility(View.GONE);
        viewCancelled.setVisibility(View.GONE);
        viewComplete.setVisibility(View.GONE);

        // Completion is checked before cancellation, so a ticket reporting both shows the complete
        // panel. Only a ticket that is neither gets the payment panel and its migrate button.
        if (ticket.isCompleted()) {
            viewComplete.setVisibility(View.VISIBLE);
        } else if (ticket.isCancelled()) {
            viewCancelled.setVisibility(View.VISIBLE);
        } else {
            viewConfirmationPayment.setVisibility(View.VISIBLE);
            viewConfirmationPayment.findViewById(R.id.btnMigrate).setOnClickListener(clickListenerPay);
        }
    }

    private final OnSingleClickListener clickListenerPay = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onPay();
        }
    };

    /**
     * MSISDN and SERVICE_PLAN come from the ticket, while USERNAME and the plan title and benefits
     * are the values received in onCreate; request code 2255.
     */
    private void onPay(){
        Intent i = new Intent(this, ActivityCaseMigrationPay.class);
        i.putExtra("SupportTicket", ticket);
        i.putExtra("MSISDN", ticket.getMsisdn());
        i.putExtra("USERNAME", userName);
        i.putExtra("SERVICE_PLAN", ticket.getSubscriberServicePlan());
        i.putExtra("MIGRATE_PLAN_TITLE", migratePlanTitle);
        i.putExtra("MIGRATE_PLAN_BENEFITS", migratePlanBenefits);
        startActivityForResult(i, 2255);
    }
}
