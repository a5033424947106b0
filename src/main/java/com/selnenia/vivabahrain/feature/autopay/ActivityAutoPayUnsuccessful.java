/*
 * Shows the autopay setup failure screen, filling its title and subtitle from intent extras and
 * offering retry or return-home actions. onCreate uses one source, checked in priority order: a
 * PARAMS map, then ERROR/ERROR_TITLE strings, then REGISTER_CC_* strings. A missing or empty value
 * leaves the layout's own text. Retry closes the screen with no result intent, while Home closes
 * it through finishWithIntent with a GOBACKHOMEANDREFRESH flag of 1.
 */
package com.selnenia.vivabahrain.feature.autopay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;

import java.util.HashMap;
import java.util.Objects;

public class ActivityAutoPayUnsuccessful extends ActionBarActivityBase {
    @Override
    protected int getContentView() {
        return R.layout.activity_autopay_unsuccessful;
    }

    private final View.OnClickListener clickListenerRetry = (view) -> onRetry();
    private final View.OnClickListener clickListenerHome = (view) -> onHome();

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setToolbarTitle(R.string.autopay_setup);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        if (getIntent() != null) {
            if (getIntent().hasExtra("PARAMS")) {
                // PARAMS is read as a map from string keys to string values. registerCCMessage
                // wins over statusDescription, so a map holding both shows only registerCCMessage.
                HashMap<String, String> params = (HashMap<String, String>) getIntent().getSerializableExtra("PARAMS");
                if (params != null &&
                        params.containsKey("registerCCMessage") &&
                        params.get("registerCCMessage") != null &&
                        Objects.requireNonNull(params.get("registerCCMessage")).length() > 0) {
                    ((TextView) findViewById(R.id.txtSubTitle)).setText(params.get("registerCCMessage"));

                    // The title is replaced only alongside a non-empty registerCCMessage; the
                    // statusDescription branch never touches the title.
                    if (params.containsKey("registerCCTitle") &&
                            params.get("registerCCTitle") != null &&
                            Objects.requireNonNull(params.get("registerCCTitle")).length() > 0) {
                        ((TextView) findViewById(R.id.txtTitle)).setText(params.get("registerCCTitle"));
                    }
                } else if (params != null &&
                        params.containsKey("statusDescription") &&
                        params.get("statusDescription") != null &&
                        Objects.requireNonNull(params.get("statusDescription")).length() > 0) {
                    ((TextView) findViewById(R.id.txtSubTitle)).setText(params.get("statusDescription"));
                }
            }
            else if (getIntent().hasExtra("ERROR")) {
                // ERROR and ERROR_TITLE are consulted only when PARAMS is absent. Each is applied
                // on its own, so an empty ERROR_TITLE keeps the layout title while ERROR still
                // sets the subtitle.
                showExtra(R.id.txtSubTitle, "ERROR");
                showExtra(R.id.txtTitle, "ERROR_TITLE");
            }
            else if (getIntent().hasExtra("REGISTER_CC_MESSAGE")) {
                // Reached only when neither PARAMS nor ERROR is present; the title and message
                // again apply independently.
                showExtra(R.id.txtTitle, "REGISTER_CC_TITLE");
                showExtra(R.id.txtSubTitle, "REGISTER_CC_MESSAGE");
            }
        }

        // Both buttons are wired whichever extras, if any, filled the text.
        findViewById(R.id.btnRetry).setOnClickListener(clickListenerRetry);
        findViewById(R.id.btnHome).setOnClickListener(clickListenerHome);
    }

    /**
     * Shows the intent's string extra in the text view; a missing or empty extra leaves the
     * layout's text.
     */
    private void showExtra(int textViewId, String extraName) {
        String value = getIntent().getStringExtra(extraName);
        if (value != null && value.length() > 0) {
            ((TextView) findViewById(textViewId)).setText(value);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void goBack()
    {
        finish();
    }

    @Override
    public void goBackHomeAndRefresh()
    {
        // The result intent carries GOBACKHOMEANDREFRESH = 1; goBack and onRetry just call finish
        // without building any result intent.
        Intent intent = new Intent();
        intent.putExtra("GOBACKHOMEANDREFRESH", 1);

        finishWithIntent(intent);
    }

    private void onRetry() {
        finish();
    }

    private void onHome() {
        goBackHomeAndRefresh();
    }

    /**
     * Nothing is saved or restored; the displayed text depends only on the launching intent's
     * extras.
     */
    @Override
    protected void onRestoreState(Bundle savedInstanceState) {}

    @Override
    protected void onSaveState(Bundle outState) {}
}
