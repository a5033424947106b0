/*
 * Shows the screen telling the user they are not eligible, with a toolbar and a go-back button. An
 * optional "MESSAGE" extra in the launching Intent replaces the error description text. The
 * toolbar back arrow, the system back key and the button all lead to goBack, so each hands
 * finishWithIntent a result Intent with "HALT" set to 1. No state is saved or restored.
 */
package com.selnenia.vivabahrain.feature.ekyc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;

/**
 * Displays EKYC not eligible page
 */
public class ActivityEkycConfirmDetailsNotElligible extends ActionBarActivityBase {

    @Override
    protected int getContentView() {
        return R.layout.activity_ekyc_confirmdetails_notelligible;
    }

    @Override
    protected void onCreate() {

        // Setup Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.ekyc_placeorder);
        // Display back button (Home Button)
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        // Register event
        findViewById(R.id.btnGoBack).setOnClickListener(clickListenerGoBack);

        //Read other parameters from intent
        if (getIntent() != null) {
            // Without a "MESSAGE" extra, txtErrorDescription keeps the text set in the layout; if
            // the extra is present, its value replaces that text.
            if (getIntent().hasExtra("MESSAGE")) {
                String message = getIntent().getStringExtra("MESSAGE");
                ((TextView) findViewById(R.id.txtErrorDescription)).setText(message);
            }
        }
    }

    /**
     * Toolbar back pressed
     *
     * @return true so the activity will handle the action
     */
    @Override
    protected boolean onToolbarBackPressed() {
        goBack();
        return true;
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    public void goBack() {
        Intent result = new Intent();

        // Gives the calling screen "HALT" as 1 whichever way the user leaves.
        result.putExtra("HALT", 1);
        finishWithIntent(result);
    }

    @Override
    public void onBackPressed() {
        // Sends the system back key through goBack so it returns the same result as the button and
        // toolbar.
        goBack();
    }

    /**
     * Set during construction, before onCreate registers it on btnGoBack.
     */
    private final View.OnClickListener clickListenerGoBack = v -> goBack();
}
