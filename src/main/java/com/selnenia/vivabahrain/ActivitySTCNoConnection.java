/*
 * Shows a no-connection screen opened from either a password reset or an account creation flow,
 * and reports the user's choice back to the caller. onCreate reads which flow opened it from an
 * int extra. The retry button, or a retry returned from the walkthrough, ends in retryClick, which
 * puts a flag specific to that flow on the result intent. Cancel and back just finish, and the
 * "show me" link opens WalkthroughActivity for a result under request code 2037.
 */
package com.selnenia.vivabahrain;

import ae.pelmebex.stc.activities.WalkthroughActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.segment.analytics.Analytics;

public class ActivitySTCNoConnection extends ActionBarActivityBase {
    // extras
    public enum SOURCE {
        RESETPASSWORD,
        CREATEACCOUNT
    };

    // variables
    private SOURCE source = SOURCE.RESETPASSWORD;

    /*****************************************************
     * Overrides
     *****************************************************/
    @Override
    protected int getContentView() {
        return R.layout.activity_stc_noconnection;
    }

    @Override
    protected void onCreate() {
        // get arguments
        source = SOURCE.values()[getIntent().getIntExtra(SOURCE.class.getSimpleName(), 0)];

        // initialize UI elements
        loadUIComponents();
    }

    @Override
    protected void onSaveState(Bundle savedInstanceState) {
        // nothing
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        // nothing
    }

    /*****************************************************
     * methods - overrides
     *****************************************************/
    // handle toolbar back button pressed
    @Override
    protected boolean onToolbarBackPressed() {
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // do nothing
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // returned from the walkthrough started by showMeClick
            case 2037:
                // A retry happens only when the walkthrough returns RESULT_OK with
                // STCNOCONNECTIONRETRY set to 1; any other result leaves this screen open.
                if (resultCode == Activity.RESULT_OK && data!=null && data.getIntExtra("STCNOCONNECTIONRETRY",0) == 1) {
                    retryClick();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void goBack() {
        finish();
    }

    /*****************************************************
     * Methods
     *****************************************************/
    private void loadUIComponents() {
        Button btnCancel = findViewById(R.id.btnCancel);
        Button btnRetry = findViewById(R.id.btnRetry);
        TextView txtShowMe = findViewById(R.id.txtShowMe);

        txtShowMe.setOnClickListener(this.clickListenerShowMe);
        btnRetry.setOnClickListener(this.clickListenerRetry);
        btnCancel.setOnClickListener(this.clickListenerCancel);
    }

    private View.OnClickListener clickListenerRetry = v -> {
        Analytics.with(this).track("Retry Clicked");
        retryClick();
    };

    private View.OnClickListener clickListenerCancel = v -> {
        Analytics.with(ActivitySTCNoConnection.this).track("Cancel Clicked");
        cancelClick();
    };

    private View.OnClickListener clickListenerShowMe = v -> showMeClick();

    /**
     * For example, opened with CREATEACCOUNT the caller receives REGISTERRETRY = 1, and opened
     * with RESETPASSWORD it receives FORGOTPASSWORDRETRY = 1.
     */
    private void retryClick() {
        Intent returnIntent = new Intent();

        if (this.source == SOURCE.RESETPASSWORD) {
            returnIntent.putExtra("FORGOTPASSWORDRETRY", 1);
        } else if (this.source == SOURCE.CREATEACCOUNT) {
            returnIntent.putExtra("REGISTERRETRY",1);
        }
        finishWithIntent(returnIntent);

    }

    private void cancelClick() {
        finish();
    }

    private void showMeClick() {
        Intent showMeIntent = new Intent(this, WalkthroughActivity.class);
        // The walkthrough learns its origin the same way this activity does: the ordinal of its
        // SOURCE.NOSTCCONNECTION, keyed by that enum's simple name.
        showMeIntent.putExtra(WalkthroughActivity.SOURCE.class.getSimpleName(), WalkthroughActivity.SOURCE.NOSTCCONNECTION.ordinal());
        startActivityForResult(showMeIntent, 2037);
    }
}
