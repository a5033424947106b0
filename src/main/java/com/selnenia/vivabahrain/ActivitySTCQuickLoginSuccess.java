/*
 * Shows a quick-login success screen with a back-arrow toolbar and an exit button that finishes
 * the activity. Restoring from saved state finishes it at once, so a recreated instance closes
 * instead of reappearing, and goBack is overridden to do nothing.
 */
package com.selnenia.vivabahrain;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;

public class ActivitySTCQuickLoginSuccess extends ActionBarActivityBase {

    // variables
    private Button btnExit = null;

    @Override
    protected int getContentView() {
        return R.layout.activity_stc_quicklogin_success;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        finish();
    }

    @Override
    protected void onCreate() {
        // set up the support action bar as toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // getSupportActionBar() further down relies on this call having installed the toolbar as
        // the action bar.
        setSupportActionBar(toolbar);

        // set toolbar title
        setToolbarTitle(R.string.account_web_quicklogin);

        // remove the default viva icon and replace it with back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        this.btnExit = findViewById(R.id.btnExit);
        this.btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The exit button is the only control in this file that closes the screen.
                finish();
            }
        });
    }

    @Override
    protected void onSaveState(Bundle savedInstanceState) {
    }

    /*****************************************************
     * methods - override
     *****************************************************/
    // override communications
    @Override
    public void goBack() {
    }
}
