/*
 * Confirms that an email was sent and returns to the caller on continue or on back, both finishing
 * with a result intent that carries the launch AccountRegistration when there was one.
 */
package com.selnenia.vivabahrain;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.AccountRegistration;

public class ActivitySTCEmailSent extends ActionBarActivityBase {
    private AccountRegistration accountObject = null;
    private Button btnContinue = null;

    @Override
    protected int getContentView() {
        return R.layout.activity_stc_emailsent;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    protected void onCreate() {
        loadUIComponents();

        if (getIntent() != null && getIntent().hasExtra("AccountRegistration")) {
            // accountObject stays null when the extra is missing, and goBack and continueClick
            // then finish with an empty intent.
            accountObject = getIntent().getParcelableExtra("AccountRegistration");
        }
    }

    @Override
    protected boolean onToolbarBackPressed() {
        goBack();
        return true;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are passed to the base class only; this screen acts on none of them.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void goBack() {
        Intent intent = new Intent();
        if (accountObject != null) {
            intent.putExtra("AccountRegistration", accountObject);
        }
        finishWithIntent(intent);
    }

    private View.OnClickListener clickListenerContinue = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            continueClick();
        }
    };

    private void loadUIComponents() {
        btnContinue = findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(clickListenerContinue);
    }

    /**
     * Gives the same result as goBack, so the caller cannot tell continue from back by the intent
     * alone.
     */
    private void continueClick() {
        Intent intent = new Intent();
        if (accountObject != null) {
            intent.putExtra("AccountRegistration", accountObject);
        }
        finishWithIntent(intent);
    }
}
