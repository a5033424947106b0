/*
 * Hosts the settings fragment from the layout under a back-arrow toolbar and asks it to update
 * when the screen is created. On later resumes the fragment is asked to refresh. Back presses, the
 * toolbar arrow and goBack all just finish, while goBackHomeAndRefresh finishes with a result flag
 * for the caller.
 */
package com.selnenia.vivabahrain;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.fragments.FragmentVivaSettings;

public class ActivitySettings extends ActionBarActivityBase {

    private FragmentVivaSettings              fragmentSettings           = null;

    @Override
    protected int getContentView() {
        return R.layout.activity_settings;
    }

    @Override
    protected void onCreate() {

        Toolbar toolbar         = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        }
        setToolbarTitle(R.string.settings_title, true);

        fragmentSettings = (FragmentVivaSettings) getSupportFragmentManager().findFragmentById(R.id.fragmentSettings);
        // If the layout holds no such fragment, creation stops before update is called.
        if (fragmentSettings == null) {
            return;
        }

        fragmentSettings.update();
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {}
    @Override
    protected void onSaveState(Bundle savedInstanceState) {}

    @Override
    protected void onResume() {
        // Skipped when created is set, leaving that case to the update made in onCreate; otherwise
        // the fragment refreshes with false.
        if (!created)
            fragmentSettings.refreshIfNeeded(false);
        super.onResume();
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    protected boolean onToolbarBackPressed () {
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void goBackHomeAndRefresh() {
        Intent returnIntent = new Intent();
        // The extra GOHOMEANDREFRESH set to 1 is the only data placed in the result intent.
        returnIntent.putExtra("GOHOMEANDREFRESH", 1);
        finishWithIntent(returnIntent);
    }
}
