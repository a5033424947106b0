/*
 * Shows the bill-payment screen and passes the line to pay, when one is given, into the embedded
 * FragmentBillPayment. On creation it asks the digital engagement controller for engagements for
 * the current user on the PAYMENT screen. The controller then calls back into
 * onDigitalEngagementLoading and onDigitalEngagementLoadingComplete, which show a progress overlay
 * and then at most one page-load popup or spin. Leaving the screen runs through goBack, which may
 * first show a cached exit popup and then an exit spin before the activity finishes.
 */
package com.selnenia.vivabahrain.feature.payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.feature.engagementfw.controller.ControllerDigitalEngagement;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementData;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementPopup;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementSpin;
import com.selnenia.vivabahrain.feature.engagementfw.ui.SheetPopup;
import com.selnenia.vivabahrain.feature.payment.fragment.FragmentBillPayment;

import java.util.ArrayList;

public class ActivityBillPayment extends ActionBarActivityBase implements ControllerDigitalEngagement.IDigitalEngagementListener {


	/**
	 * Set in onCreate from the layout, and later used by onActivityResult and onResume.
	 */
	private FragmentBillPayment fragmentBillPayment;

	/**
	 * One-shot flags: each lets goBack try its exit engagement once, and each is cleared on first
	 * use whether or not anything was cached.
	 */
	private boolean exitPopupDisplay=true;
	private boolean exitSpinToWinDisplay=true;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// When a returning activity sends GOBACKTOMAINANDREFRESH equal to 1, the fragment is
		// forced to refresh, and in that case super.onActivityResult is not called.
		if(intent!=null&&intent.hasExtra("GOBACKTOMAINANDREFRESH")&&intent.getIntExtra("GOBACKTOMAINANDREFRESH",0)==1){
			fragmentBillPayment.refreshIfNeeded(true);
		}else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_billpayment;
	}

	@Override
	protected void onCreate() {

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
		}

		setToolbarTitle(R.string.bill_payment_title,true);

		// get the fragment
		fragmentBillPayment = (FragmentBillPayment) getSupportFragmentManager().findFragmentById(R.id.fragmentBillPayment);
		// With no fragment the method returns before the engagement check, so no engagement is
		// requested.
		if (fragmentBillPayment == null) {
			// not initialized properly, must not happen
			return;
		} else {

			// A "LINE" extra selects that parcelled line; without it the fragment's no-argument
			// update is used.
			if (getIntent() != null && getIntent().hasExtra("LINE")) {

				StcLine line = getIntent().getParcelableExtra("LINE");
				fragmentBillPayment.update(line);

			} else {
				fragmentBillPayment.update();
			}
		}

		//check if there's a digital engagement to display..
		checkDigitalEngagement(DataAccess.getInstance().getCurrentProfile().getUsername(), EngagementData.Screen.PAYMENT, null, -1, this);



	}

	@Override
	protected void onSaveState(Bundle bundle) {

	}

	@Override
	protected void onRestoreState(Bundle bundle) {

	}




	@Override
	protected void onResume() {

		// created is a base-class flag, and only when it is false is the fragment refreshed,
		// without forcing, unlike the forced refresh in onActivityResult.
		if(!created){

			//refresh fragment data
			fragmentBillPayment.refreshIfNeeded(false);
		}
		super.onResume();
	}

	@Override
	public void goBack() {

		// Example with both an exit popup and an exit spin cached: the first back press shows the
		// popup, the second shows the spin and the third finishes. With nothing cached, the first
		// press clears both flags and finishes at once.
		if(exitPopupDisplay){
			exitPopupDisplay=false;

			EngagementPopup popup = ControllerDigitalEngagement.getInstance().getCashedScreenExitPopup(DataAccess.getInstance().getCurrentProfile().getUsername(), EngagementData.Screen.PAYMENT);
			if (popup != null) {
				new SheetPopup(this).display(popup);
				return;
			}
		}

		if(exitSpinToWinDisplay){
			exitSpinToWinDisplay=false;

			EngagementSpin spin = ControllerDigitalEngagement.getInstance().getCashedScreenExitSpin(DataAccess.getInstance().getCurrentProfile().getUsername(), EngagementData.Screen.PAYMENT);
			if (spin != null) {
				displaySpinToWin(spin, DataAccess.getInstance().getCurrentProfile().getUsername());
				return;
			}

		}

		finish();
	}

	@Override
	protected boolean onToolbarBackPressed() {
		// Toolbar back goes through the same exit-engagement sequence as the system back key, and
		// returning true reports the press as handled.
		goBack();
		return true;
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	@Override
	public void goBackHomeAndRefresh() {
		super.goBackHomeAndRefresh();
	}


	//***************************************
	//DIGITAL ENGAGEMENT
	//***************************************
	@Override
	public void onDigitalEngagementLoading() {
		findViewById(R.id.clGlobalProgress).setVisibility(View.VISIBLE);
		findViewById(R.id.pbGlobalLoadingModal).setVisibility(View.VISIBLE);
	}

	@Override
	public void onDigitalEngagementLoadingComplete(ArrayList<EngagementPopup> alPopup, ArrayList<EngagementSpin> alSpins) {
		// Hides the overlay shown in onDigitalEngagementLoading before choosing what to display.
		findViewById(R.id.clGlobalProgress).setVisibility(View.GONE);
		findViewById(R.id.pbGlobalLoadingModal).setVisibility(View.GONE);

		// a page-load popup takes precedence over any spin
		for (EngagementPopup popup : alPopup) {
			if (popup.isPageLoad()) {
				new SheetPopup(this).display(popup);
				// A popup not marked appear-always is removed from DataAccess for the current user
				// once it has been shown.
				if (!popup.isAppearAlways()) {
					DataAccess.getInstance().removeEngagementPopup(DataAccess.getInstance().getCurrentProfile().getUsername(), popup);
				}
				// Returning here keeps a spin from opening on top of the popup.
				return;
			}
		}

		// Only the first page-load spin in the list is shown.
		for (EngagementSpin spin : alSpins) {
			if (spin.isPageLoad()) {
				displaySpinToWin(spin, DataAccess.getInstance().getCurrentProfile().getUsername());
				break;
			}
		}

	}
	//***************************************
	//DIGITAL ENGAGEMENT
	//***************************************
}
