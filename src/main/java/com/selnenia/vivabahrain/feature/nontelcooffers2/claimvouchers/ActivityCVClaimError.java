/*
 * Shows a claim error screen with a titled toolbar and a home button. System back and toolbar back
 * both just finish the activity, while the home button finishes it with an intent carrying
 * "PROMOS" set to 1.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2.claimvouchers;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;

public class ActivityCVClaimError extends ActionBarActivityBase {

    /**
     * Created with the activity; onHome runs only when the button is clicked.
     */
    private final View.OnClickListener clickListenerHome = v -> onHome();

    @Override
    public void goBack() {
        finish();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        goBack();
        // Returning true marks the toolbar back press as handled after finishing.
        return true;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_cv_claim_error;
    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(getString(R.string.cv_error_title));

        if (getSupportActionBar() != null) {
            // Hides the up arrow, leaving the home button as the visible way out besides system
            // back.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        loadComponents();
        initialize();
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    private void loadComponents(){
    }

    private void initialize(){
        findViewById(R.id.btnHome).setOnClickListener(clickListenerHome);

    }

    private void onHome(){
        Intent intent = new Intent();
        // The result intent carries "PROMOS" = 1, which finishWithIntent hands back to the caller.
        intent.putExtra("PROMOS", 1);
        finishWithIntent(intent);
    }

}
