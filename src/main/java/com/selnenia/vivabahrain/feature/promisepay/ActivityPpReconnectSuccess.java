/*
 * Shows the success screen after a reconnect request. It lists the reconnected lines from the
 * LineLIST extra and sets its header and description for full or partial success. Every way out,
 * the close icon, the home button and back, goes through goBackHomeAndRefresh, which returns
 * GOBACKHOMEANDREFRESH set to 1 to the caller.
 */
package com.selnenia.vivabahrain.feature.promisepay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.promisepay.element.BottomSheetContact;
import com.selnenia.vivabahrain.feature.promisepay.model.Line;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

import java.util.ArrayList;

public class ActivityPpReconnectSuccess extends ActionBarActivityBase {

    private LinearLayout llLines;

    /**
     * Set by displayLines when any line in the list was not reconnected; nothing clears it.
     */
    private boolean partial = false;

    private final OnSingleClickListener clickListenerBackToHome = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onBackToHome();
        }
    };
    private final OnSingleClickListener clickListenerContact = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onContact();
        }
    };


    @Override
    protected int getContentView() {
        return R.layout.activity_pp_reconnect_success;
    }

    @Override
    protected void onCreate() {
        // Without a LineLIST extra, onCreate returns at once, so no toolbar, listeners or rows are
        // set up.
        if (getIntent() == null || !getIntent().hasExtra("LineLIST"))
            return;

        changeStatusBarColor(R.color.colorwhite, false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityToolbarTitle(" ");
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        ArrayList<Line> lineList = getIntent().getParcelableArrayListExtra("LineLIST");

        findViewById(R.id.ivClose).setOnClickListener(v -> goBack());
        findViewById(R.id.btnHome).setOnClickListener(clickListenerBackToHome);
        findViewById(R.id.btnContact).setOnClickListener(clickListenerContact);

        loadComponents();

        displayLines(lineList);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected boolean onToolbarBackPressed() {
        goBack();
        return true;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void goBack() {
        goBackHomeAndRefresh();
    }

    @Override
    public void goBackHomeAndRefresh() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("GOBACKHOMEANDREFRESH", 1);
        finishWithIntent(returnIntent);
    }




    private void loadComponents(){
        llLines = findViewById(R.id.llLines);
    }

    private void displayLines(ArrayList<Line> lineList){
        llLines.removeAllViews();

        // Only reconnected lines get a row. For example, 3 lines with one not reconnected give 2
        // rows and set partial to true.
        for (Line line : lineList) {
            if (line.isReconnected()) {
                View viewLine = getViewLine(line);
                llLines.addView(viewLine);
            } else
                partial = true;
        }

        if (partial) {
            ((TextView) findViewById(R.id.txtHeader)).setText(R.string.pp_success_multiple_select);
            ((TextView) findViewById(R.id.txtDescription)).setText(R.string.pp_success_select_desc);

            // The contact button is made visible only in the partial case.
            findViewById(R.id.btnContact).setVisibility(View.VISIBLE);
        } else {
            // The size counts the whole list: when nothing is partial, 2 or more lines pick the
            // multiple header and 1 line the single one. An empty list adds no rows, leaves
            // partial false and also gets the single header.
            if (lineList.size() > 1)
                ((TextView) findViewById(R.id.txtHeader)).setText(R.string.pp_success_multiple);
            else
                ((TextView) findViewById(R.id.txtHeader)).setText(R.string.pp_success_single);
            ((TextView) findViewById(R.id.txtDescription)).setText(R.string.pp_success_desc);
        }
    }

    /**
     * Fills the same fields as ActivityPpLines.getViewLine but uses the view_pp_success_line
     * layout, and the expiry value is the reconnect expiry rather than the due date. The voice
     * check and due amount formatting work the same way.
     */
    private View getViewLine(Line line){
        View viewLine = getLayoutInflater().inflate(R.layout.view_pp_success_line, null);

        ((TextView) viewLine.findViewById(R.id.txtIcon)).setText((line.getServicePlanCategory().equalsIgnoreCase("voice") ?
                Environment.getFontIconCode("\uf303") : Environment.getFontIconCode("\uf346")));

        ((TextView) viewLine.findViewById(R.id.txtTitle)).setText(line.getServicePlan());
        ((TextView) viewLine.findViewById(R.id.txtDesc)).setText(line.getDisplayName());
        ((TextView) viewLine.findViewById(R.id.txtExpiryValue)).setText(line.getReconnectExpiry());


        String dueAmount = String.format(getString(R.string.pp_line_due), Environment.formatBigDecimal(line.getDueBill(), 2).toPlainString());
        ((TextView) viewLine.findViewById(R.id.txtDueBillValue)).setText(dueAmount);

        return viewLine;
    }

    private void onBackToHome(){
        goBack();
    }

    private void onContact(){
        new BottomSheetContact(this).display(new BottomSheetContact.ContactUsFullListener() {
            @Override
            public void onCall() {
                makeCall("000");
            }

            @Override
            public void onWhatsapp() {
                openWhatsapp("+97300000000");
            }

            @Override
            public void onBot() {
                openLiveChat("order-track");
            }
        });
    }

}
