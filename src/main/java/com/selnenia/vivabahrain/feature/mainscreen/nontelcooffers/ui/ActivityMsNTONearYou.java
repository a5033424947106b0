/*
 * Hosts the near-by merchants fragment and decides what the screen returns when it closes. The
 * fragment reports through setUpdated whether its last load refreshed. goBack then finishes with a
 * REFRESH extra of 1 if so, or finishes plainly. Back presses reach the top fragment first, and
 * goBackHomeAndRefresh finishes with a GOHOMEANDREFRESH extra instead.
 */
package com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.feature.account.fragment.FragmentAccount;
import com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.fragment.FragmentNtoMerchants;
import com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.fragment.FragmentNtoMerchantsNearYou;

public class ActivityMsNTONearYou extends ActionBarActivityBase {
    private boolean updated = false;
    private FragmentNtoMerchants fragmentNtoMerchants;

    @Override
    protected int getContentView() {
        return R.layout.activity_ms_nto_near_you;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that carries GOBACKTORECHARGEMYPREPAID set to 1 is consumed here and is not
        // passed to the base class.
        if (data != null && data.hasExtra("GOBACKTORECHARGEMYPREPAID") && data.getIntExtra("GOBACKTORECHARGEMYPREPAID", 0) == 1)
            return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_dark);
        }
        setToolbarTitle(R.string.ms_nto_merchants_near_you, true);
        changeStatusBarColor(R.color.colorwhite, false);

        // FIND FRAGMENTS
        fragmentNtoMerchants = (FragmentNtoMerchants) getSupportFragmentManager().findFragmentById(R.id.fragmentMerchants);
    }

    @Override
    protected void onResume() {
        // When the base's created flag is false, asks the fragment to refresh if needed before the
        // base resume runs.
        if (!created) {
            fragmentNtoMerchants.refreshIfNeeded(false);
        }
        super.onResume();
    }

    @Override
    public void goBack() {
        if (updated) {
            Intent intent = new Intent();
            intent.putExtra("REFRESH", 1);
            finishWithIntent(intent);
        } else
            finish();
    }

    /**
     * Toolbar back finishes through goBack, passing the REFRESH extra when needed.
     */
    @Override
    protected boolean onToolbarBackPressed() {
        goBack();
        return true;
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // With no fragments, back does nothing.
        if (!fragmentManager.getFragments().isEmpty()) {
            FragmentBase fragment = (FragmentBase) fragmentManager.getFragments().get(fragmentManager.getFragments().size() - 1);
            if (fragment instanceof FragmentNtoMerchantsNearYou) {
                // The near-by fragment gets the first chance to handle back; only if it returns
                // false does the activity go back.
                if (!fragment.tryGoBackInFragment())
                    goBack();
            } else {
                // CHECK IF BACK FROM FRAGMENT ACCOUNT
                if (fragment instanceof FragmentAccount) {
                    // Coming back from the account fragment, the toolbar is restored before the
                    // screen finishes.
                    showToolbar(null);
                }
                goBack();
            }
        }
    }

    @Override
    public void goBackHomeAndRefresh() {
        Intent intent = new Intent();
        intent.putExtra("GOHOMEANDREFRESH", 1);
        finishWithIntent(intent);
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }
}
