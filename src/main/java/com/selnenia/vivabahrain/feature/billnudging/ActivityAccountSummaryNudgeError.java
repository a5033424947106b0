/*
 * Shows the error screen for a failed bill-nudging account summary step. It swaps in
 * renewal-specific text when the launching intent carries the RENEW type. The bottom button
 * returns a result that asks the caller to go home and refresh, while the close icon just
 * finishes.
 */
package com.selnenia.vivabahrain.feature.billnudging;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;

public class ActivityAccountSummaryNudgeError extends ActionBarActivityBase {
    @Override
    protected void onCreate() {
        initialize();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_bn_account_summary_error;
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    public void goBackHomeAndRefresh() {
        // The GOBACKHOMEANDREFRESH=1 extra lets the caller tell this exit apart from a plain
        // finish.
        Intent result = new Intent();
        result.putExtra("GOBACKHOMEANDREFRESH", 1);

        finishWithIntent(result);
    }

    private void initialize() {
        if (getIntent() == null) {
            finish();
            return;
        }

        // The extra holds the Type ordinal under the key "Type" and must be 0 or 1. A missing
        // extra defaults to 0, which is UPGRADE, and leaves the layout's own description text in
        // place.
        Type type = Type.values()[getIntent().getIntExtra(Type.class.getSimpleName(), 0)];

        setToolbarTitle(R.string.bn_error);

        if (type.equals(Type.RENEW)) {
            ((TextView) findViewById(R.id.txtErrorDescription)).setText(R.string.bn_error_renewal_account_summary_desc);
        }

        findViewById(R.id.btnGoBack).setOnClickListener(clickListenerHome);
        findViewById(R.id.ivClose).setOnClickListener(clickListenerClose);
    }

    private final View.OnClickListener clickListenerHome = view -> onHomeClicked();

    private void onHomeClicked() {
        goBackHomeAndRefresh();
    }

    private final View.OnClickListener clickListenerClose = view -> goBack();

    public enum Type {
        UPGRADE, RENEW
    }
}
