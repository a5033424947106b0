/*
 * Hosts the offers fragment declared in the layout under a toolbar with an up arrow, and closes
 * through an error dialog if that fragment is missing. A new intent asks the fragment to update,
 * some resumes ask it to refresh if needed, and hardware or toolbar back first lets the fragment
 * step back inside itself, finishing only when it cannot.
 */
package com.selnenia.vivabahrain.feature.offers;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.feature.offers.fragment.FragmentOffers;

public class ActivityOffers extends ActionBarActivityBase {

    private FragmentOffers fragmentOffers;

    @Override
    protected void onRestoreState(Bundle state) {

    }

    @Override
    protected void onSaveState(Bundle state) {

    }

    @Override
    protected int getContentView() {
        return R.layout.activity_offers;
    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        }
        setToolbarTitle(R.string.offers, true);

        fragmentOffers = (FragmentOffers)getSupportFragmentManager().findFragmentById(R.id.fragmentOffers);

        if (fragmentOffers == null)
            displayErrorDialog(R.string.ekyc2_err_nonrecoverable, this::finish);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null && fragmentOffers != null)
            fragmentOffers.update();
    }

    @Override
    protected void onResume() {
        // A refresh is requested only while the base class's created flag is false, and it must
        // run before the base onResume.
        if (!created)
            fragmentOffers.refreshIfNeeded(false);

        super.onResume();
    }

    @Override
    public void goBack() {
        if (fragmentOffers != null) {
            // Finishes only when the fragment reports it had no inner step to go back to.
            if (!fragmentOffers.tryGoBackInFragment())
                finish();
        }
        else
            finish();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        goBack();
        // Returning true marks the toolbar back tap as handled after goBack runs.
        return true;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }
}
