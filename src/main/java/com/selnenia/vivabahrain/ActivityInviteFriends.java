/*
 * Hosts FragmentInviteFriends under a back-arrow toolbar. onCreate locates the fragment by id and
 * calls update on it, and onResume asks it to refresh when created is false. Both back paths
 * finish with no result. goBackHomeAndRefresh instead returns GOHOMEANDREFRESH=1 through
 * finishWithIntent.
 */
package com.selnenia.vivabahrain;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.fragments.FragmentInviteFriends;

public class ActivityInviteFriends extends ActionBarActivityBase {

    private FragmentInviteFriends fragmentInviteFriends;

    @Override
    protected int getContentView() {
        return R.layout.activity_invitefriends;
    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow and back icon are set only when an action bar exists after
        // setSupportActionBar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        }
        setToolbarTitle(R.string.invitefriend_title, true);
        this.fragmentInviteFriends = (FragmentInviteFriends)getSupportFragmentManager().findFragmentById(R.id.fragmentInviteFriends);
        // If the fragment is not in the layout, update is skipped. onResume also checks the field
        // for null before using it.
        if (this.fragmentInviteFriends == null) {
            return;
        }
        this.fragmentInviteFriends.update();
    }

    @Override
    protected void onResume() {
        // refreshIfNeeded(false) runs only when created is false and the fragment was found. It is
        // called before super.onResume.
        if (!created && this.fragmentInviteFriends != null) {
            this.fragmentInviteFriends.refreshIfNeeded(false);
        }
        super.onResume();
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        finish();
        return true;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    public void onBackPressed() {
        this.goBack();
    }

    @Override
    public void goBackHomeAndRefresh() {
        Intent intent = new Intent();
        intent.putExtra("GOHOMEANDREFRESH", 1);
        this.finishWithIntent(intent);
    }

    @Override
    protected void onSaveState(Bundle outState) {

    }
}
