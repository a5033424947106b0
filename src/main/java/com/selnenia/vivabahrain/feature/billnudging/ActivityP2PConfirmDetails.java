/*
 * Shows the identity details from an Ekyc2SumSubInfo extra so the user can confirm them before
 * signing. The line number, offer text, address, email and selected plan come in as intent extras
 * and are passed unchanged to the signature screen under request 2200. If the required extras or
 * the identity info are missing, an error dialog is shown and closing it finishes the screen.
 */
package com.selnenia.vivabahrain.feature.billnudging;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.feature.billnudging.model.NudgePlan;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2SumSubInfo;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;

public class ActivityP2PConfirmDetails extends ActionBarActivityBase {

    private String lineNumber;
    /**
     * Stays null unless the launching intent carries "OFFER_TEXT".
     */
    private String offerText = null;
    private String house;
    private String road;
    private String block;
    private String floor;
    private String city;
    private String email;
    private NudgePlan selectedPlan;

    @Override
    protected void onCreate() {
        changeStatusBarColor(R.color.colorwhite, false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(getString(R.string.generic_empty), true);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        initialize();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_bn_p2p_confirmdetails;
    }

    @Override
    public void goBack() {
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    private void initialize() {
        // Both LINE_NUMBER and NudgePlan must be present; without them nothing else is read.
        if(getIntent() == null || !getIntent().hasExtra("LINE_NUMBER") || !getIntent().hasExtra("NudgePlan")) {
            displayErrorDialog(R.string.ekyc2_err_nonrecoverable, this::finish);
            return;
        }

        Ekyc2SumSubInfo ekyc2SumSubInfo = null;
        // The identity parcel is also required; the fields are read and the Continue listener is
        // attached only in this branch, so continueClicked never runs with them unset.
        if(getIntent() != null && getIntent().hasExtra("Ekyc2SumSubInfo") && getIntent().getParcelableExtra("Ekyc2SumSubInfo") != null) {
            ekyc2SumSubInfo = getIntent().getParcelableExtra("Ekyc2SumSubInfo");

            lineNumber = getIntent().getStringExtra("LINE_NUMBER");
            offerText = getIntent().getStringExtra("OFFER_TEXT");

            house = getIntent().getStringExtra("HOUSE");
            road = getIntent().getStringExtra("ROAD");
            block = getIntent().getStringExtra("BLOCK");
            floor = getIntent().getStringExtra("FLOOR");

            city = getIntent().getStringExtra("CITY");
            email = getIntent().getStringExtra("EMAIL");

            selectedPlan = getIntent().getParcelableExtra("NudgePlan");
            findViewById(R.id.btnContinue).setOnClickListener(clickListenerContinue);
        } else {
            // Same non-recoverable error as above, and the return keeps the code from reaching the
            // view binding below with a null info object.
            displayErrorDialog(R.string.ekyc2_err_nonrecoverable, this::finish);
            return;
        }

        ((TextView)findViewById(R.id.txtFullNameValue)).setText(ekyc2SumSubInfo.getFullname());
        ((TextView)findViewById(R.id.txtBirthDateValue)).setText(ekyc2SumSubInfo.getDateOfBirth());
        ((TextView)findViewById(R.id.txtNationalityValue)).setText(ekyc2SumSubInfo.getNationality());
        ((TextView)findViewById(R.id.txtIDNumberValue)).setText(ekyc2SumSubInfo.getId());
        ((TextView)findViewById(R.id.txtExpiryValue)).setText(ekyc2SumSubInfo.getExpiryDate());
    }

    private void continueClicked() {
        // Any optional extra that was missing from the incoming intent is forwarded as null.
        Intent intent = new Intent(this, ActivityP2PSignature.class);
        intent.putExtra("LINE_NUMBER", lineNumber);
        intent.putExtra("OFFER_TEXT", offerText);

        intent.putExtra("HOUSE", house);
        intent.putExtra("ROAD", road);
        intent.putExtra("BLOCK", block);
        intent.putExtra("FLOOR", floor);
        intent.putExtra("CITY", city);
        intent.putExtra("EMAIL", email);

        intent.putExtra("NudgePlan", selectedPlan);
        startActivityForResult(intent, 2200);
    }

    /**
     * Single-click listener, so repeated taps do not open the signature screen more than once; the
     * event is tracked after navigation starts.
     */
    private final OnSingleClickListener clickListenerContinue = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            continueClicked();

            Analytics.with(ActivityP2PConfirmDetails.this).track("User Details Confirmed");
        }
    };
}
