package com.selnenia.vivabahrain.feature.mainscreen.addons;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DrawerMenuItem;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.feature.mainscreen.addons.fragment.FragmentAddons;

public class ActivityAddonsMainScreen extends ActionBarActivityBase {

	private FragmentAddons fragmentAddons;

	@Override
	protected int getContentView() {
		return R.layout.activity_ms_addons;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// special case ... we are going back to recharge for any of the prepaid nots
		if (data != null && data.hasExtra("GOBACKTORECHARGEMYPREPAID") && data.getIntExtra("GOBACKTORECHARGEMYPREPAID", 0) == 1) {

			StcLine stcLine = null;

			// if the current selected line is added by the user
			if (fragmentAddons.getCurrentSelectedLine() != null && (fragmentAddons.getCurrentSelectedLine().getMsisdnStripped() == null || !fragmentAddons.getCurrentSelectedLine().getMsisdnStripped().equalsIgnoreCase(vivaProfile.getUsername())))
			{
				stcLine = fragmentAddons.getCurrentSelectedLine();
			}

			if (stcLine == null) {
				openRechargeMyPrepaid();
			} else {
				openRechargeAllPrepaid(stcLine);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate() {
		Toolbar toolbar = this.findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar); // toolbar becomes the action bar

		// show back button
		if (this.getSupportActionBar() != null) {
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
		}

		this.setToolbarTitle("");
		this.changeStatusBarColor(R.color.stc_background, false);

		fragmentAddons = (FragmentAddons) this.getSupportFragmentManager().findFragmentById(R.id.fragmentAddons);

		// Without the fragment there is nothing to update, and initialize would dereference a null
		// fragment.
		if(fragmentAddons == null){
			return;
		}

		initialize(getIntent(), true);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Passing false lets the fragment tell a reused activity apart from a fresh creation.
		initialize(intent, false);
	}

	@Override
	protected void onResume() {
		// refreshIfNeeded(false) runs only when created is false, and it runs before
		// super.onResume().
		if (!created)
		{
			fragmentAddons.refreshIfNeeded(false);
		}
		super.onResume();
	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState) {
	}

	@Override
	protected void onSaveState(Bundle outState) {
	}

	/**
	 * Reads the tab, identifier, line and menu item from the intent and updates the fragment.
	 *
	 * @param intent       the intent carrying the extras, may be null
	 * @param fromOnCreate whether this is called from onCreate
	 */
	private void initialize(Intent intent, boolean fromOnCreate) {
		StcLine line = null;
		int currentTab = 0;
		String identifier = null;
		DrawerMenuItem selectedMenuItem = null;

		if (intent != null) {

			currentTab = intent.getIntExtra("TAB", 0);
			identifier = intent.getStringExtra("TAB_IDENTIFIER");

			// Everything from the first "?" is dropped, so "data?x=1" becomes "data".
			if (identifier != null && identifier.contains("?")) {
				identifier = identifier.substring(0, identifier.indexOf("?"));
			}

			if(intent.hasExtra("LINE")){
				line = intent.getParcelableExtra("LINE");
			}

			selectedMenuItem = intent.getParcelableExtra("MENUITEM");
		}

		// The URL is null when no menu item was passed.
		String url = selectedMenuItem != null ? selectedMenuItem.getUrl() : null;

		// if we are sent data on a specific line, use that instead of the logged in line

		if (line != null) {
			// update the fragment with the correct line
			fragmentAddons.update(ActivityAddonsMainScreen.UpdateFragmentType.SELECTED_LINE.ordinal(), currentTab, line, identifier, url, fromOnCreate);
		} else {
			// update the fragment with the correct line
			fragmentAddons.update(ActivityAddonsMainScreen.UpdateFragmentType.LOGGED_IN_LINE.ordinal(), currentTab, identifier, url, fromOnCreate);
		}
	}

	@Override
	protected boolean onToolbarBackPressed() {
		// Unlike goBackHomeAndRefresh, this finishes without setting a result.
		this.finish();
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
		Intent i = new Intent();
		i.putExtra("GOHOMEANDREFRESH", 1);
		finishWithIntent(i);
	}

	/**
	 * The fragment receives the ordinal, so reordering these constants changes the int it gets.
	 */
	public enum UpdateFragmentType {
		LOGGED_IN_LINE,
		SELECTED_LINE
	}

}
