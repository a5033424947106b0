/*
 * Hosts the add-ons fragment and passes launch options to it. onCreate sets up the toolbar, finds
 * the fragment in the layout, and gives it the starting tab, an optional tab identifier and, when
 * supplied, the line parcel. onActivityResult turns a result carrying GOBACKTORECHARGEMYPREPAID=1
 * into opening prepaid recharge for the fragment's selected line; every other result goes to the
 * base class. Back navigation finishes the activity. goBackHomeAndRefresh finishes with
 * GOHOMEANDREFRESH=1.
 */
package com.selnenia.vivabahrain.feature.addons;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.feature.addons.fragment.FragmentSTCAddons;

public class ActivitySTCAddons extends ActionBarActivityBase {

    private FragmentSTCAddons fragmentSTCAddons;

    @Override
    protected int getContentView() {
        return R.layout.activity_stc_addons;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the value 1 counts. Missing data, a missing key, or any other value (defaulting to
        // 0) falls through to the base handling.
        boolean goBackToRecharge = false;
        if(data != null) {
            if(data.hasExtra("GOBACKTORECHARGEMYPREPAID")) {
                if(data.getIntExtra("GOBACKTORECHARGEMYPREPAID", 0) == 1) {
                    goBackToRecharge = true;
                }
            }
        }

        if(!goBackToRecharge) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            // Uses the line currently selected in the fragment, so it relies on onCreate having
            // found the fragment.
            openRechargeAllPrepaid(fragmentSTCAddons.getSelectedLine());
        }
    }

    @Override
    protected void onCreate() {
        //*************************************************************************************************************/
        // Set Action Bar
        //*************************************************************************************************************/
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The back arrow and icon are applied only when an action bar is attached.
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        }
        setToolbarTitle(R.string.addons, true);

        fragmentSTCAddons = (FragmentSTCAddons) getSupportFragmentManager().findFragmentById(R.id.fragmentAddons);
        // If the fragment is missing, the intent extras are never read and no tab or line is
        // applied.
        if(fragmentSTCAddons == null)
            return;

        int onTab = 0;
        String onTabIdentifier = null;
        StcLine line = null;
        if(getIntent() != null) {
            // Without extras, the tab defaults to 0 and the identifier to null.
            onTab = getIntent().getIntExtra("TAB", 0);
            onTabIdentifier = getIntent().getStringExtra("TAB_IDENTIFIER");

            if(getIntent().hasExtra("LINE")) {
                line = getIntent().getParcelableExtra("LINE");
            }
        }
        // With a LINE extra the fragment gets that line; otherwise the two-argument update is
        // used.
        if(line != null) {
            fragmentSTCAddons.update(onTab, line, onTabIdentifier);
        }
        else {
            fragmentSTCAddons.update(onTab, onTabIdentifier);
        }
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onResume() {

        // The fragment is asked to refresh only when the base class's created flag is false. This
        // runs before super.onResume.
        if(!created)
            fragmentSTCAddons.refreshIfNeeded(false);

        super.onResume();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    public void goBackHomeAndRefresh() {
        Intent intent = new Intent();
        // This key is GOHOMEANDREFRESH, not the GOBACKHOMEANDREFRESH used by the add-on result
        // screens, so the caller must check this exact name.
        intent.putExtra("GOHOMEANDREFRESH", 1);
        finishWithIntent(intent);
    }
}
