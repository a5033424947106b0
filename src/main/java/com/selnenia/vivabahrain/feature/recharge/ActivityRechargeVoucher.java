/*
 * Hosts the recharge voucher fragment, updating it with the line from the LINE extra or with no
 * line, and refreshing it on resume when the inherited created flag is false. Back from the
 * toolbar or the hardware key finishes the activity, while a go-home-and-refresh request finishes
 * it with a result intent carrying GOHOMEANDREFRESH set to 1.
 */
package com.selnenia.vivabahrain.feature.recharge;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.feature.recharge.fragment.FragmentRechargeVoucher;

public class ActivityRechargeVoucher extends ActionBarActivityBase {

    private FragmentRechargeVoucher fragmentRechargeVoucher;

    //REGION OVERRIDES
    @Override
    protected int getContentView() {
        return R.layout.activity_recharge_voucher;
    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        }
        setToolbarTitle(R.string.recharge_voucher_title, true);

        fragmentRechargeVoucher = (FragmentRechargeVoucher) getSupportFragmentManager().findFragmentById(R.id.fragmentRechargeVoucher);
        // Without the fragment no update is made.
        if (fragmentRechargeVoucher == null) {
            return;
        }
        if (getIntent() != null && getIntent().hasExtra("LINE")) {
            StcLine line = getIntent().getParcelableExtra("LINE");
            fragmentRechargeVoucher.update(line);
        } else {
            fragmentRechargeVoucher.update();
        }
    }

    @Override
    protected void onResume() {
        if (!created) {
            // Runs before super.onResume, and only when created is false.
            fragmentRechargeVoucher.refreshIfNeeded(false);
        }
        super.onResume();
    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onRestoreState(Bundle state) {

    }
    //ENDREGION

    //REGION INTERFACE
    @Override
    public void goBack() {
        finish();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void goBackHomeAndRefresh() {
        // Unlike ActivityRecharge, which defers to the base class, this passes the request back as
        // an extra on the result intent handed to finishWithIntent.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("GOHOMEANDREFRESH", 1);
        finishWithIntent(returnIntent);
    }
    //ENDREGION
}
