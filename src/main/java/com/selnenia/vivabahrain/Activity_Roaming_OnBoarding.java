package com.selnenia.vivabahrain;

import androidx.fragment.app.Fragment;

import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.fragments.Fragment_Roaming_OnBoarding;

/**
 * The roaming onboarding: the app onboarding's four pages and buttons with pages of Fragment_Roaming_OnBoarding,
 * opened by ActionBarActivityBase when a signed-in user is roaming for the first time. Ending it records that it was
 * shown.
 */
public class Activity_Roaming_OnBoarding extends Activity_App_OnBoarding {

	@Override
	protected void recordShown() {
		DataAccess.getInstance().setOnBoardingRoaming();
	}

	@Override
	protected Fragment newPage() {
		return new Fragment_Roaming_OnBoarding();
	}
}
