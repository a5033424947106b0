/*
 * Shows an error screen with a call button and decides how it closes from the error type passed in
 * the launching intent. initialize reads that type, plus an enum from
 * ActivityAccountSummaryNudgeError that only swaps the description text. Back presses from the
 * toolbar and from the system both end in goBack, which returns a result flagged BACK for
 * SERVICE_ERROR and otherwise just finishes.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.feature.billnudging.ActivityAccountSummaryNudgeError;

public class ActivityErRenewPlanError extends ActionBarActivityBase {
	public enum Type {
		SERVICE_ERROR, UPGRADE_ERROR, RENEW_ERROR
	}
	/**
	 * Stays RENEW_ERROR unless the intent carries a Type ordinal under the enum's full name (its simple name "Type"
	 * carries the caller's ActivityAccountSummaryNudgeError.Type); initialize overwrites it.
	 */
	private Type	type		= Type.RENEW_ERROR;

	@Override
	protected int getContentView() {
		return R.layout.activity_er_renew_plan_error;
	}

	@Override
	protected void onSaveState(Bundle outState) {
	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState) {
	}

	@Override
	protected void onCreate() {

		initialize();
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
	public void goBack() {
		// Only SERVICE_ERROR reports back to the caller with BACK set to 1; RENEW_ERROR and
		// UPGRADE_ERROR finish without a result intent.
		if (type.equals(Type.SERVICE_ERROR)) {
			Intent intentResult = new Intent();
			intentResult.putExtra("BACK", 1);
			finishWithIntent(intentResult);
			return;
		}

		finish();
	}

	@Override
	public void goBackHomeAndRefresh() {
		Intent intentResult = new Intent();
		intentResult.putExtra("GOBACKHOMEANDREFRESH", 1);
		finishWithIntent(intentResult);
	}

	private void initialize() {
		// Without an intent there is no type to read, so the screen closes before any view is set
		// up.
		if (getIntent() == null) {
			finish();
			return;
		}

		// Toolbar
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		setToolbarTitle(R.string.nto_merchants_title, true);

		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

		changeStatusBarColor(R.color.colorwhite, false);

		// Get Data
		type = Type.values()[getIntent().getIntExtra(Type.class.getName(), Type.RENEW_ERROR.ordinal())];

		// Index 1 is used when the caller sends no value under this key, and only the UPGRADE
		// constant changes the description.
		if (ActivityAccountSummaryNudgeError.Type.values()[getIntent().getIntExtra(ActivityAccountSummaryNudgeError.Type.class.getSimpleName(), 1)].equals(ActivityAccountSummaryNudgeError.Type.UPGRADE)) {
			((TextView) findViewById(R.id.txtErrorDesc)).setText(R.string.nto2_er_rewards_plus_upgrade_plan_error_desc);
		}

		findViewById(R.id.btnAct).setOnClickListener(clickListenerCallAgents);
	}

	//region *** Event handlers ***

	private final View.OnClickListener clickListenerCallAgents = view -> {
		onCallAgentsClicked();
	};

	//endregion
	//region *** Helpers ***

	private void onCallAgentsClicked() {
		makeCall("88833");
	}

	//endregion

}
