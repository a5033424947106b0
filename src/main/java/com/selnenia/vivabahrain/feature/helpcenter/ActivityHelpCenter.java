/*
 * Hosts the help center fragment declared in the layout and routes navigation requests and back
 * presses to it. The TARGET extra, read on creation and on every new intent, is an ordinal of
 * FragmentHelpCenter.ViewState. MAIN asks the fragment for its default view with update(), and any
 * other state is passed as update(ordinal). Back presses from the system, the toolbar and goBack
 * all let the fragment step back first, and the activity closes only when the fragment cannot.
 * goBackHomeAndRefresh finishes with GOHOMEANDREFRESH=1 in the result.
 */
package com.selnenia.vivabahrain.feature.helpcenter;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.feature.helpcenter.fragment.FragmentHelpCenter;

public class ActivityHelpCenter extends ActionBarActivityBase {
    private FragmentHelpCenter fragmentHelpCenter;
    private FragmentHelpCenter.ViewState target = FragmentHelpCenter.ViewState.MAIN;

    @Override
    protected int getContentView() {
        return R.layout.activity_helpcenter;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        }

        setToolbarTitle(R.string.helpcenter, true);

        if (getIntent() != null) {
            // A missing TARGET gives ordinal 0. Any value given must be a valid ordinal, since
            // values()[i] throws for an index outside the enum.
            target = FragmentHelpCenter.ViewState.values()[getIntent().getIntExtra("TARGET", 0)];
        }

        fragmentHelpCenter = (FragmentHelpCenter) getSupportFragmentManager().findFragmentById(R.id.fragmentHelpCenter);

        // The fragment comes from the layout, so null here leaves nothing to show; finish is
        // passed as the error dialog's callback.
        if (fragmentHelpCenter == null) {
            displayErrorDialog(R.string.ekyc2_err_nonrecoverable, this::finish);
        } else {
            if (!target.equals(FragmentHelpCenter.ViewState.MAIN))
                fragmentHelpCenter.update(target.ordinal());
            else
                fragmentHelpCenter.update();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Reuses the fragment already attached instead of recreating it, with the same TARGET
        // rules as onCreate.
        if (intent != null && fragmentHelpCenter != null) {
            target = FragmentHelpCenter.ViewState.values()[intent.getIntExtra("TARGET", 0)];

            if (target.equals(FragmentHelpCenter.ViewState.MAIN))
                fragmentHelpCenter.update();
            else
                fragmentHelpCenter.update(target.ordinal());
        }
    }

    @Override
    protected void onResume() {
        // Asks the fragment to refresh only when the base's created flag is false, and does so
        // before the base onResume runs.
        if (!created)
            fragmentHelpCenter.refreshIfNeeded(false);

        super.onResume();
    }

    @Override
    public void goBack() {
        if (fragmentHelpCenter != null) {
            // tryGoBackInFragment returns false when the fragment has nowhere to step back to, and
            // then the activity closes.
            if (!fragmentHelpCenter.tryGoBackInFragment())
                finish();
        } else {
            finish();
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
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveState(Bundle savedInstanceState) {
    }

    @Override
    public void goBackHomeAndRefresh() {
        Intent intent = new Intent();
        intent.putExtra("GOHOMEANDREFRESH", 1);
        finishWithIntent(intent);
    }
}
