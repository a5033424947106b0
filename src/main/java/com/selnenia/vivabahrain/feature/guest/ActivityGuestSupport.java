/*
 * Hosts the help center fragment for guests under a toolbar with a back arrow. onCreate finds the
 * fragment and calls update, and later resumes ask it to refresh if needed. When the app state is
 * reset, or a returning activity sends RESET_APP_STATE set to 1, the fragment is forced to refresh
 * and the splash screen opens in view-only mode after a short delay. Every back path simply
 * finishes the activity.
 */
package com.selnenia.vivabahrain.feature.guest;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.ActivitySplash;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.helpcenter.fragment.FragmentHelpCenter;

public class ActivityGuestSupport extends ActionBarActivityBase {

    //==========================================
    //
    //                  declared
    //
    //==========================================
    private FragmentHelpCenter fragment;

    //==========================================
    //
    //                  inherited
    //
    //==========================================
    @Override
    protected int getContentView() {
        return R.layout.activity_guest_support;
    }

    @Override
    protected void onResetAppState() {
        Environment.APP_BG_TIME = 0;

        launchSplashAndRefresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the value 1 triggers the reset, and such a result is handled here without being
        // passed to the base class.
        if (data != null && data.hasExtra("RESET_APP_STATE") && data.getIntExtra("RESET_APP_STATE", 0) == 1) {
            launchSplashAndRefresh();
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate() {

        Toolbar toolBar = findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolBar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        setToolbarTitle(R.string.helpcenter, true);

        changeStatusBarColor(R.color.colorwhite, false);

        // If the layout holds no FragmentHelpCenter under this id, setup ends here and fragment
        // stays null.
        fragment = (FragmentHelpCenter) getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (fragment == null) {
            return;
        }

        fragment.update();
    }

    @Override
    protected void onResume() {

        // Refreshes only when created is false; fragment is used without a null check, so onCreate
        // must have found it.
        if (!created) {
            fragment.refreshIfNeeded(false);
        }

        super.onResume();
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        // Returning true marks the toolbar back tap as handled.
        goBack();
        return true;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    //==========================================
    //
    //                  declared
    //
    //==========================================
    private void launchSplashAndRefresh() {
        // true forces the refresh, unlike the false passed from onResume.
        fragment.refreshIfNeeded(true);

        // Starts the splash screen 300 ms later on the main thread, after the refresh call has
        // run.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Intent intent = new Intent(ActivityGuestSupport.this, ActivitySplash.class);
            // VIEW_ONLY set to 1 is the flag passed to the splash screen on this path.
            intent.putExtra("VIEW_ONLY", 1);
            startActivity(intent);
        }, 300);
    }

    @Override
    protected void onRestoreState(Bundle savedInstance) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }
}
