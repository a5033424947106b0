/*
 * Hosts the store locator fragment under a toolbar with a back arrow and tells it which tab to
 * show from the TAB extra, which defaults to 0. Every back action closes the activity.
 */
package com.selnenia.vivabahrain;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.fragments.FragmentStoreLocator;

public class ActivityStoreLocator extends ActionBarActivityBase {

    private FragmentStoreLocator fragmentStoreLocator;

    @Override
    protected int getContentView() {
        return R.layout.activity_storelocator;
    }

    @Override
    protected void onCreate() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            //Set Home Button Back Arrow
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        }

        //Set Specific Title for Toolbar
        setToolbarTitle(R.string.visitus_title, true);

        //Load Fragment
        fragmentStoreLocator = (FragmentStoreLocator) getSupportFragmentManager().findFragmentById(R.id.fragmentStoreLocator);
        // If the layout has no such fragment, the tab update is skipped.
        if (fragmentStoreLocator == null) return;

        int tab = getIntent() != null ? getIntent().getIntExtra("TAB", 0) : 0;
        fragmentStoreLocator.update(tab);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onResume() {
        // created comes from the base class. When it is false, the fragment is asked to refresh
        // with false before the base onResume runs.
        if (!created)
            fragmentStoreLocator.refreshIfNeeded(false);
        super.onResume();
    }

    @Override
    public void goBack() {
        finish();
    }

    /**
     * Toolbar back and system back both end in finish(); returning true marks the toolbar press as
     * handled.
     */
    @Override
    protected boolean onToolbarBackPressed() {
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Unlike goBack, which finishes without data, this finishes through finishWithIntent with a
     * GOHOMEANDREFRESH = 1 extra.
     */
    @Override
    public void goBackHomeAndRefresh() {

        Intent i = new Intent();
        i.putExtra("GOHOMEANDREFRESH", 1);
        finishWithIntent(i);
    }
}
