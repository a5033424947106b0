// Stand-in for the Ixrerex SDK's scanning screen (see IxrerexSDK): no camera; "Scan" captures the ID, back cancels; the result goes back in EXTRA_RESULT.
package com.ixrerex.defaultui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrerex.sdk.credentials.IxrerexCredentialInfo;
import com.ixrerex.sdk.result.IxrerexIDResult;
import com.ixrerex.sdk.result.IxrerexResult;

public class IxrerexActivity extends Activity {

    public static final String EXTRA_TOKEN = "com.ixrerex.defaultui.IxrerexActivity.EXTRA_TOKEN";
    public static final String EXTRA_DATACENTER = "com.ixrerex.defaultui.IxrerexActivity.EXTRA_DATACENTER";
    public static final String EXTRA_RESULT = "com.ixrerex.defaultui.IxrerexActivity.EXTRA_RESULT";

    /** The error code of a scan that the user left. */
    public static final String CODE_CANCELLED = "G000000";
    public static final String CODE_NO_TOKEN = "T000001";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String token = getIntent().getStringExtra(EXTRA_TOKEN);
        if (token == null || token.isEmpty()) {
            finishWith(RESULT_OK, IxrerexResult.failure(CODE_NO_TOKEN, "No session token"));
            return;
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView prompt = new TextView(this);
        prompt.setText("Place the front of your ID card in view");
        layout.addView(prompt);
        Button scan = new Button(this);
        scan.setId(android.R.id.button1);
        scan.setText("Scan");
        scan.setOnClickListener(v -> finishWith(RESULT_OK,
                IxrerexResult.success(new IxrerexCredentialInfo("ID"), new IxrerexIDResult())));
        layout.addView(scan);
        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        finishWith(RESULT_CANCELED, IxrerexResult.failure(CODE_CANCELLED, "Scan cancelled by the user"));
    }

    private void finishWith(int resultCode, IxrerexResult result) {
        setResult(resultCode, new Intent().putExtra(EXTRA_RESULT, result));
        finish();
    }
}
