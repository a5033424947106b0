/*
 * Shows the KYC details passed in by the previous screen so the user can check them, then forwards
 * them to the next step. onCreate sets up the toolbar, requires both the "IxrerexKycData" and
 * "MSISDN" extras, and only then calls initialize, which reads them into the fields and fills the
 * text views. The continue button hands the same two values on to ActivitySesimWifi.
 */
package com.selnenia.vivabahrain.feature.switchtoesim;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.feature.switchtoesim.model.IxrerexKycData;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;

public class ActivitySesimConfirmDetails extends ActionBarActivityBase {

    protected IxrerexKycData kycData;
    protected String msisdn;

    @Override
    protected void onCreate() {

        changeStatusBarColor(R.color.colorwhite, false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setToolbarTitle(getString(R.string.generic_empty), true);

        //Back Button
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        // If either extra is absent, an error dialog is shown whose callback finishes the
        // activity. The return keeps initialize from running, since getParcelableExtra would give
        // null and kycData.getFullname would then throw.
        if (getIntent() == null || !getIntent().hasExtra("IxrerexKycData")) {
            displayErrorDialog(R.string.ekyc2_err_nonrecoverable, this::finish);
            return;
        }

        if (getIntent() == null || !getIntent().hasExtra("MSISDN")) {
            displayErrorDialog(R.string.ekyc2_err_nonrecoverable, this::finish);
            return;
        }

        initialize();
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle savedInstanceState) {

    }

    @Override
    protected int getContentView() {
        return R.layout.activity_sesim_confirmdetails;
    }

    /**
     * goBack has an empty body, so calling it on this screen does nothing.
     */
    @Override
    public void goBack() {

    }



    protected void initialize() {

        // Both values are read here rather than in onCreate; initialize relies on onCreate having
        // already checked that the extras exist.
        kycData = getIntent().getParcelableExtra("IxrerexKycData");
        msisdn = getIntent().getStringExtra("MSISDN");

        findViewById(R.id.btnContinue).setOnClickListener(clickListenerContinue);

        //Ixrerex KYC data
        ((TextView)findViewById(R.id.txtFullNameValue)).setText(kycData.getFullname());
        ((TextView)findViewById(R.id.txtBirthDateValue)).setText(kycData.getDateOfBirth());
        ((TextView)findViewById(R.id.txtNationalityValue)).setText(kycData.getNationality());
        ((TextView)findViewById(R.id.txtIDNumberValue)).setText(kycData.getId());
        ((TextView)findViewById(R.id.txtExpiryValue)).setText(kycData.getExpiryDate());
    }

    //region Click Listeners

    private final OnSingleClickListener clickListenerContinue = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            continueClicked();
            // The tracking event is recorded after continueClicked has already requested the Wifi
            // screen.
            Analytics.with(ActivitySesimConfirmDetails.this).track("User Details Confirmed");
        }
    };

    protected void continueClicked() {

        // The continue button is wired only in initialize, so by the time this runs both fields
        // have been read from the intent.
        Intent intent = new Intent(this, ActivitySesimWifi.class);
        intent.putExtra("MSISDN", msisdn);
        intent.putExtra("IxrerexKycData", kycData);

        // The extra keys match the ones read on entry, so the next screen reads "MSISDN" and
        // "IxrerexKycData" under the same names.
        startActivityForResult(intent, 2208);
    }

    //endregion
}
