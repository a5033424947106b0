/*
 * Shows an error screen that asks the user to update the app, and reports EXIT set to 1 to its
 * caller when it closes through goBack. Back presses, the toolbar back action and the update
 * button all end in goBack. The update button first records an analytics event and calls
 * openAppUpdate, so the caller receives the same exit signal whether or not the user chose to
 * update.
 */
package com.selnenia.vivabahrain;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.segment.analytics.Analytics;

public class ActivitySTCUpdateError
        extends ActionBarActivityBase {

    //<editor-fold desc="Overriden Methods">
    @Override
    protected int getContentView() {
        return R.layout.activity_stc_update_error;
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
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void goBack() {
        Intent returnIntent = new Intent();
        // The caller cannot tell an update click from a plain back press, because both deliver
        // this same extra.
        returnIntent.putExtra("EXIT", 1);
        finishWithIntent(returnIntent);
    }

    @Override
    protected boolean onToolbarBackPressed() {
        goBack();
        return true;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back closes the screen only via finishWithIntent
        // with the EXIT extra.
        goBack();
    }
    //</editor-fold>

    //region Click Listeners
    private final View.OnClickListener clickListenerUpdateApp = (view) -> {
        Analytics.with(this).track("Update err - Update Clicked");
        updateAppClick();
    };
    //endregion

    //region Business Methods
    private void loadUIComponents() {
        ((Button) findViewById(R.id.btnUpdateApp)).setOnClickListener(clickListenerUpdateApp);
    }
    private void updateAppClick() {
        // openAppUpdate is called while the activity is still alive, and only then does goBack
        // finish this screen.
        openAppUpdate();
        goBack();
    }
    //endregion
}
