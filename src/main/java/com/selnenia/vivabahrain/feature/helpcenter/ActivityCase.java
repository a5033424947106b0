/*
 * Displays one support ticket: its case number in the toolbar, its case ID and opening date, and
 * either its closed date or its expected resolution date, depending on status. The ticket arrives
 * as the SupportTicket intent extra and is also saved to and restored from instance state under
 * the same key. onCreate runs the toolbar setup before filling the detail rows, and both read the
 * ticket field.
 */
package com.selnenia.vivabahrain.feature.helpcenter;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.helpcenter.model.SupportTicket;

public class ActivityCase extends ActionBarActivityBase {

    /**
     * Set from the intent in onCreate or from saved state; every display method dereferences it.
     */
    private SupportTicket ticket;

    @Override
    protected void onRestoreState(Bundle savedInstanceState){
        ticket = savedInstanceState.getParcelable("SupportTicket");
    }

    @Override
    protected void onSaveState(Bundle outState){
        outState.putParcelable("SupportTicket", ticket);
    }

    @Override
    protected int getContentView(){
        return R.layout.activity_helpcenter_case;
    }

    @Override
    protected void onCreate(){
        if (getIntent() == null || !getIntent().hasExtra("SupportTicket"))
            finish();

        ticket = getIntent().getParcelableExtra("SupportTicket");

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

        // The string resource supplies a format placeholder that is filled with the ticket ID.
        setToolbarTitle(String.format(getString(R.string.helpcenter_trackcases_casenumber), ticket.getTroubleTicketID()));

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        }

        // Shows the digital-ticket panel only for the queue name digital_queue, in any letter
        // case; a null queue name hides it.
        if (ticket.getQueueName() != null && ticket.getQueueName().equalsIgnoreCase("digital_queue")) {
            findViewById(R.id.llDigitalTicket).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.llDigitalTicket).setVisibility(View.GONE);
        }
    }

    private void displayTicket(){
        // Each of the three rows reuses one layout holding txtCaseTitle and txtCaseValue, so
        // lookups go through the row view.
        View viewID = findViewById(R.id.viewCaseID);
        View viewOpenedOn = findViewById(R.id.viewOpenedOn);
        View viewResolution = findViewById(R.id.viewResolution);

        ((TextView)viewID.findViewById(R.id.txtCaseTitle)).setText(R.string.helpcenter_case_id);
        ((TextView)viewID.findViewById(R.id.txtCaseValue)).setText("#" + ticket.getTroubleTicketID());
        // The direction of the ID value, for example #12345 for ID 12345, is set to RTL or LTR
        // according to Environment.isRTL.
        viewID.findViewById(R.id.txtCaseValue).setTextDirection(Environment.isRTL(this) ?
                View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        ((TextView)viewOpenedOn.findViewById(R.id.txtCaseTitle)).setText(R.string.helpcenter_case_openedon);
        ((TextView)viewOpenedOn.findViewById(R.id.txtCaseValue)).setText(ticket.getCreationDate());

        // Status closed or completed, in any case, shows the closed date; every other status shows
        // the expected close date. getStatus is used without a null check, so the ticket must
        // carry a status.
        if (ticket.getStatus().equalsIgnoreCase("closed") ||
                ticket.getStatus().equalsIgnoreCase("completed")){
            ((TextView)viewResolution.findViewById(R.id.txtCaseTitle)).setText(R.string.helpcenter_case_closedon);
            ((TextView)viewResolution.findViewById(R.id.txtCaseValue)).setText(ticket.getClosedDate());
        } else {
            ((TextView)viewResolution.findViewById(R.id.txtCaseTitle)).setText(R.string.helpcenter_case_expectedresolution);
            ((TextView)viewResolution.findViewById(R.id.txtCaseValue)).setText(ticket.getExpectedCloseDate());
        }
    }
}
