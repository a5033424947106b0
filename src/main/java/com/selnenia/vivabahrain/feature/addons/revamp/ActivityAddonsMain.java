/*
 * Hosts the addons main fragment declared in the layout and passes intent data into it, both on
 * creation and on every new intent. initialize reads the tab index, the tab identifier with any
 * query part removed, an optional selected line and a menu item. It then calls the fragment's
 * update in SELECTED_LINE or LOGGED_IN_LINE mode. When the creating intent's menu URL starts with
 * "addonsavailable/", the next activity result closes this screen and forwards its data. A result
 * asking to return to recharge opens either the own-line or the other-line recharge.
 */
package com.selnenia.vivabahrain.feature.addons.revamp;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DrawerMenuItem;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.feature.addons.revamp.fragment.FragmentAddonsMain;

public class ActivityAddonsMain extends ActionBarActivityBase {
    private FragmentAddonsMain fragmentAddonsMain;
    /**
     * Set only during the initial initialize and cleared by the first activity result that
     * follows.
     */
    private boolean noBackStack = false;

    @Override
    protected int getContentView() {
        return R.layout.activity_addons_main;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (noBackStack) {
            noBackStack = false;
            finishWithIntent(data);
            return;
        }

        if (data != null && data.hasExtra("GOBACKTORECHARGEMYPREPAID") &&
                data.getIntExtra("GOBACKTORECHARGEMYPREPAID", 0) == 1) {
            // The line is treated as null when none is selected or when the selected line's
            // stripped number equals the profile username, ignoring case. Null opens own recharge;
            // otherwise recharge for that line.
            StcLine line = fragmentAddonsMain.getCurrentSelectedLine() == null ? null : (fragmentAddonsMain.getCurrentSelectedLine().getMsisdnStripped() != null && fragmentAddonsMain.getCurrentSelectedLine().getMsisdnStripped().equalsIgnoreCase(vivaProfile.getUsername()) ? null : fragmentAddonsMain.getCurrentSelectedLine());

            if (line == null) {
                openRechargeMyPrepaid();
            } else {
                openRechargeAllPrepaid(line);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }
        setToolbarTitle("");
        changeStatusBarColor(R.color.colorwhite, false);

        fragmentAddonsMain = (FragmentAddonsMain) getSupportFragmentManager().findFragmentById(R.id.fragmentAddons);
        if (fragmentAddonsMain == null)
            return;

        initialize(getIntent(), true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initialize(intent, false);
    }

    @Override
    protected void onResume() {
        // When created is false, the fragment decides itself whether a reload is due.
        if (!created)
            fragmentAddonsMain.refreshIfNeeded(false);

        super.onResume();
    }

    @Override
    protected void onSaveState(Bundle savedInstanceState) {
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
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
        intent.putExtra("GOHOMEANDREFRESH", 1);
        finishWithIntent(intent);
    }

    private void initialize(Intent intent, boolean needsUpdate) {
        int tabIndex = 0;
        StcLine line = null;
        DrawerMenuItem menuItem = null;
        String tabIdentifier = null;

        if (intent != null) {
            tabIndex = intent.getIntExtra("TAB", 0);
            tabIdentifier = intent.getStringExtra("TAB_IDENTIFIER");
            // Drops any query part, so "packs?x=1" becomes "packs".
            if (tabIdentifier != null && tabIdentifier.contains("?")) {
                tabIdentifier = tabIdentifier.substring(0, tabIdentifier.indexOf("?"));
            }
            if (intent.hasExtra("LINE"))
                line = intent.getParcelableExtra("LINE");

            menuItem = intent.getParcelableExtra("MENUITEM");
            // Only the creating intent can set noBackStack; new intents pass needsUpdate as false.
            if (needsUpdate) {
                if (menuItem != null && menuItem.getUrl() != null &&
                        menuItem.getUrl().startsWith("addonsavailable/")) {
                    noBackStack = true;
                }
            }
        }

        String menuUrl = menuItem != null ? menuItem.getUrl() : null;
        if (line != null) {
            // The mode's ordinal tells the fragment which argument list follows: the selected-line
            // form carries the line.
            fragmentAddonsMain.update(UpdateFragmentType.SELECTED_LINE.ordinal(),
                    tabIndex, line, tabIdentifier, menuUrl, needsUpdate);
        } else {
            fragmentAddonsMain.update(UpdateFragmentType.LOGGED_IN_LINE.ordinal(),
                    tabIndex, tabIdentifier, menuUrl, needsUpdate);
        }
    }

    /**
     * Ordinals are sent to the fragment as int codes, so the constant order matters.
     */
    public enum UpdateFragmentType {
        LOGGED_IN_LINE, SELECTED_LINE
    }

}
