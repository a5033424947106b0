/*
 * Shows the confirmation screen after feedback is sent, with the "POSITIVE" int extra choosing the
 * wording and whether a store rating prompt appears. The action button and the close icon both
 * finish the activity through goBack.
 */
package com.selnenia.vivabahrain.feature.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class ActivityExperienceSuccess extends ActionBarActivityBase {

    //==========================================
    //
    //                  inherited
    //
    //==========================================
    @Override
    protected void onCreate() {

        loadComponents();

        initialize();
    }

    //==========================================
    //
    //                  declared
    //
    //==========================================
    @Override
    public void goBack() {
        finish();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_experience_success;
    }

    private void initialize() {

        // Defaults to 0, so a missing intent or extra is treated like negative feedback and gets
        // the negative texts.
        int positive = 0;
        if (getIntent() != null && getIntent().hasExtra("POSITIVE")) {
            positive = getIntent().getIntExtra("POSITIVE", 0);
        }

        // Only 0 replaces the header and description; any other value keeps whatever text the
        // layout already holds.
        if (positive == 0) {
            ((TextView) findViewById(R.id.txtHeader)).setText(R.string.feedback_success_negative);
            ((TextView) findViewById(R.id.txtDesc)).setText(R.string.feedback_success_negative_desc);
        }

        findViewById(R.id.btnAct).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onPerformClick(View v) {
                goBack();
            }
        });

        findViewById(R.id.ivClose).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onPerformClick(View v) {
                goBack();
            }
        });

        // Only exactly 1 shows the rating prompt, so a value such as 2 keeps the layout's texts
        // but shows no prompt.
        if (positive == 1) {
            showRateOnStore();
        }
    }

    private void loadComponents() {

    }

    @Override
    protected void onRestoreState(Bundle savedInstance) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }
}
