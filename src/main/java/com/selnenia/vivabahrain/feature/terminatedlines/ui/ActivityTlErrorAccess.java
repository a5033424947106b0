/*
 * Shows an access error screen whose subtitle can come from the starting Intent, and whose action
 * button asks for confirmation before calling loginNeeded. A non-empty statusDescription inside a
 * PARAMS map takes precedence. The ERROR string is used only when PARAMS is absent, and otherwise
 * the layout's own subtitle stays. goBack simply finishes, while goBackHomeAndRefresh finishes
 * with a result that carries GOBACKHOMEANDREFRESH set to 1.
 */
package com.selnenia.vivabahrain.feature.terminatedlines.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;

import java.util.HashMap;

public class ActivityTlErrorAccess extends ActionBarActivityBase {

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        setToolbarTitle("", true);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        if (getIntent() != null) {
            // Once PARAMS is present the ERROR extra is never read, even if statusDescription is
            // missing or empty.
            if (getIntent().hasExtra("PARAMS")) {
                HashMap<String, Object> params = (HashMap<String, Object>) getIntent().getSerializableExtra("PARAMS");

                if (params.containsKey("statusDescription") &&
                        params.get("statusDescription") != null && !((String) params.get("statusDescription")).isEmpty()) {

                    ((TextView) findViewById(R.id.txtSubTitle)).setText(((String) params.get("statusDescription")));
                }
            } else if (getIntent().hasExtra("ERROR") && getIntent().getStringExtra("ERROR") != null &&
                    !getIntent().getStringExtra("ERROR").isEmpty()) {
                ((TextView) findViewById(R.id.txtSubTitle)).setText((getIntent().getStringExtra("ERROR")));
            }
        }

        findViewById(R.id.btnAct).setOnClickListener(clickListenerAct);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_tl_error_access;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    public void goBackHomeAndRefresh() {
        Intent responseIntent = new Intent();
        responseIntent.putExtra("GOBACKHOMEANDREFRESH", 1);
        finishWithIntent(responseIntent);
    }

    /**
     * Same confirmation as the list screen's login button: the positive answer calls loginNeeded,
     * and cancel does nothing here.
     */
    private void onAct() {
        displaySTCDialog(getString(R.string.tl_title),
                getString(R.string.tl_logout),
                R.string.generic_yes, R.string.cancel,
                new ISTCDialog() {
                    @Override
                    public void onPositive() {
                        loginNeeded();
                    }

                    @Override
                    public void onNegative() {

                    }
                });
    }

    private final View.OnClickListener clickListenerAct = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onAct();
        }
    };
}
