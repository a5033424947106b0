/*
 * Terminal error screen that shows an optional title and description passed as the ERROR_TITLE and
 * ERROR extras. Every exit (toolbar back, system back and the go-back button) halts the order
 * rather than returning to an earlier step. It reports -1 for both the current step and the step
 * count.
 */
package com.selnenia.vivabahrain.feature.ekyc2;

import android.view.View;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

import java.util.Objects;

public class ActivityEkyc2Error extends Ekyc2ActivityBase {

    protected final OnSingleClickListener clickListenerGoback = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onGoBack();
        }
    };

    @Override
    protected int getEkyc2ToolbarTitle() {
        return R.string.ekyc_placeorder;
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_ekyc2_error;
    }

    @Override
    protected void onPostCreate() {
        if (getIntent() != null) {
            // The description is replaced only when the extra is non-empty; otherwise the layout's
            // default text stays.
            if (getIntent().hasExtra("ERROR") && getIntent().getStringExtra("ERROR") != null && getIntent().getStringExtra("ERROR") != null && Objects.requireNonNull(getIntent().getStringExtra("ERROR")).length() > 0) {
                ((TextView) findViewById(R.id.txtErrorDescription)).setText(getIntent().getStringExtra("ERROR"));
            }
            // The title follows the same rule: only a non-empty extra replaces the default.
            if (getIntent().hasExtra("ERROR_TITLE") && getIntent().getStringExtra("ERROR_TITLE") != null && getIntent().getStringExtra("ERROR_TITLE") != null && Objects.requireNonNull(getIntent().getStringExtra("ERROR_TITLE")).length() > 0) {
                ((TextView) findViewById(R.id.txtErrorTitle)).setText(getIntent().getStringExtra("ERROR_TITLE"));
            }
        }
        // The button is wired after the texts are set, whether or not any extras were present.
        initialize();
    }


    @Override
    protected boolean onToolbarBackPressed() {
        // After halting, returning true marks the toolbar back press as handled.
        goBack();
        return true;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so system back halts the order instead of just closing this screen.
        goBack();
    }

    @Override
    public void goBack() {
        // Overriding goBack makes any caller of it halt the order.
        haltOrder();
    }

    @Override
    protected boolean requireEkycData() {
        return false;
    }

    protected void initialize() {
        findViewById(R.id.btnGoBack).setOnClickListener(this.clickListenerGoback);
    }

    private void onGoBack() {
        haltOrder();
    }

    @Override
    protected int getCurrentStep() {
        // -1 is reported in place of a real step number.
        return -1;
    }

    @Override
    protected int getStepsSize() {
        // -1 is reported in place of a real step count.
        return -1;
    }
}
