/*
 * Hosts the AutoPay fragment declared in the layout, under a toolbar with a back arrow and the
 * AutoPay title. The fragment is looked up once in onCreate and told to update, and later resumes
 * ask it to refresh. Every back path just finishes, while goBackHomeAndRefresh finishes with a
 * result whose GOHOMEANDREFRESH extra is 1.
 */
package com.selnenia.vivabahrain.feature.autopay;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.feature.autopay.fragment.FragmentAutoPay;

public class ActivityAutoPay extends ActionBarActivityBase {

    private FragmentAutoPay fragmentAutoPay;

    @Override
    protected int getContentView() {
        return R.layout.activity_autopay;
    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        }

        setToolbarTitle(R.string.autopay, true);

        // The fragment comes from the layout, so it is found by id. If it is absent, the update is
        // skipped and the field stays null.
        fragmentAutoPay = (FragmentAutoPay) getSupportFragmentManager().findFragmentById(R.id.fragmentAutopay);
        if (fragmentAutoPay == null) return;
        fragmentAutoPay.update();
    }

    @Override
    protected void onResume() {
        // A refresh is requested only when the base class's created flag is false, and before
        // super.onResume runs.
        if (!created) {
            fragmentAutoPay.refreshIfNeeded(false);
        }
        super.onResume();
    }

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
        Intent data = new Intent();
        data.putExtra("GOHOMEANDREFRESH", 1);
        finishWithIntent(data);
    }

}
