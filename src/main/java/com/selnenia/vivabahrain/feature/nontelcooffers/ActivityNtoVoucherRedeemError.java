/*
 * Shows a redemption error message for the voucher flow and logs it to Segment on creation.
 * Toolbar up, system back and the home button all route through goBack, which finishes with a
 * result carrying HOME set to 1. The description text is rendered as HTML, and its link opens the
 * "helpandsales" native screen. The screen keeps no state, so save and restore do nothing.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.segment.analytics.Analytics;

public class ActivityNtoVoucherRedeemError extends ActionBarActivityBase
{
    @Override
    public void goBack()
    {
        // Callers can read HOME equal to 1 from the result, whichever way the user leaves.
        Intent homeIntent=new Intent();
        homeIntent.putExtra("HOME", 1);
        finishWithIntent(homeIntent);
    }

    @Override
    protected boolean onToolbarBackPressed()
    {
        goBack();
        return true;
    }

    @Override
    public void onBackPressed()
    {
        goBack();
    }

    /**
     * Nothing to restore, because every view is filled from resources in onCreate.
     */
    @Override
    protected void onRestoreState(Bundle savedInstanceState) {}

    @Override
    protected void onSaveState(Bundle outState) {}

    @Override
    protected int getContentView()
    {
        return R.layout.activity_nto_voucher_redeem_error;
    }

    @Override
    protected void onCreate()
    {
        Toolbar toolbar=findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(getString(R.string.nto_voucher_redeem));

        if(getSupportActionBar()!=null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        loadComponents();
        initialize();

        Analytics.with(this).track("NTS \u2013 Voucher Redemption Error");
    }

    private void initialize()
    {
        findViewById(R.id.btnHome).setOnClickListener(clickListenerHome);

        // The link callback ignores linkId, so any link in the description opens the
        // "helpandsales" screen.
        setTextViewHTML((TextView)findViewById(R.id.txtErrorDesc),
                getString(R.string.nto_voucher_redeem_sharedpincode_error_desc),
                linkId -> openNativeScreen("helpandsales", vivaProfile));
    }

    private void loadComponents() {}

    private final View.OnClickListener clickListenerHome=view -> onHome();

    private void onHome()
    {
        goBack();
    }
}
