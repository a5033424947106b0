/*
 * Promo screen whose one button sends the user onward. A logged-in postpaid user goes to plan
 * renewal or plan upgrade, chosen by the NUDGE_TYPE extra. Any other user goes to the recharge
 * screen, with the recharge list, image and voice flag passed through. onCreate reads the extras
 * before initialize wires the button, and the handler reads those fields when clicked. A result
 * flagged BACK_TO_MERCHANT from an opened screen closes this one too and forwards that intent.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.feature.billnudging.ActivityPlanRenewal;
import com.selnenia.vivabahrain.feature.billnudging.ActivityPlanUpgrade;
import com.selnenia.vivabahrain.feature.billnudging.base.ActivityPlanBase;
import com.selnenia.vivabahrain.feature.recharge.model.RechargeAmount;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;

public class ActivityNto2ErPromo extends ActionBarActivityBase {
	private ArrayList<RechargeAmount>	rechargeAmounts;
	private String						rechargeAmountImage;
	private boolean						isVoice		= true;
	private String						nudgeType;

	@Override
	protected int getContentView() {
		// The profile loaded here picks the layout, and the button handler checks the same field
		// to choose its branch.
		vivaProfile = DataAccess.getInstance().getCurrentProfile();
		if (vivaProfile.isLoggedInPostpaidUser())
			return R.layout.activity_nto2_er_rewards_plus_promo;
		return R.layout.activity_nto2_er_promo;
	}

	@Override
	protected void onSaveState(Bundle outState) {
	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passing the same data intent on lets a BACK_TO_MERCHANT close travel further back to
		// this screen's caller.
		if (data != null && data.getIntExtra("BACK_TO_MERCHANT", 0) == 1)
			finishWithIntent(data);
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate() {
		// Toolbar
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		setToolbarTitle(R.string.nto_merchants_title, true);

		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

		// Get data
		rechargeAmounts = getIntent().getParcelableArrayListExtra("RechargeAmountLIST");
		rechargeAmountImage = getIntent().getStringExtra("RECHARGE_AMOUNTS_IMAGE");
		// A missing IS_VOICE reads as 0, so isVoice becomes false and the field's true default is
		// replaced here.
		isVoice = getIntent().getIntExtra("IS_VOICE", 0) == 1;
		nudgeType = getIntent().getStringExtra("NUDGE_TYPE");
		// A missing NUDGE_TYPE falls back to the renewal path.
		if (nudgeType == null)
			nudgeType = "CONTACT_RENEWAL";

		loadComponents();

		initialize();

		Analytics.with(this).track("NTS - Promo Screen Viewed");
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
		finish();
	}

	private void initialize() {
		findViewById(R.id.btnRechargeNow).setOnClickListener(view -> {
			if (vivaProfile.isLoggedInPostpaidUser()) {
				Analytics.with(this).track("Rewards - Contract Renewal Started", new Properties().putValue("user_type", vivaProfile.isLoggedIn() ? "login" : "guest"));
				if (isNudgeRenewContract()) {
					Analytics.with(this).track("NTS - Renew Plan Clicked");
					Intent i = new Intent(this, ActivityPlanRenewal.class);
					i.putExtra("LINENUMBER", (String) null);
					i.putExtra("FLOW", ActivityPlanBase.Flow.REWARDS_PLUS.ordinal());
					openPage(i, null, 2082);
				} else {
					Analytics.with(this).track("NTS - Upgrade Plan Clicked");
					Intent i = new Intent(this, ActivityPlanUpgrade.class);
					i.putExtra("LINENUMBER", (String) null);
					i.putExtra("FLOW", ActivityPlanBase.Flow.REWARDS_PLUS.ordinal());
					openPage(i, null, 2083);
				}
			} else {
				Analytics.with(this).track("NTS - Recharge Now Clicked");
				Intent i = new Intent(this, ActivityNto2ErRecharge.class);
				// A null list from the launching intent is replaced by an empty one, so the
				// recharge screen receives a list either way.
				i.putExtra("RechargeAmountLIST", rechargeAmounts == null ? new ArrayList<RechargeAmount>() : rechargeAmounts);
				i.putExtra("RECHARGE_AMOUNTS_IMAGE", rechargeAmountImage);
				i.putExtra("IS_VOICE", isVoice ? 1 : 0);
				startActivityForResult(i, 2189);
			}
		});
	}

	private boolean isNudgeRenewContract() {
		// Matching ignores case, so contact_renewal also renews; any other value, such as UPGRADE,
		// leads to the upgrade screen.
		return nudgeType == null || nudgeType.equalsIgnoreCase("CONTACT_RENEWAL");
	}

	private void loadComponents() {
	}
}
