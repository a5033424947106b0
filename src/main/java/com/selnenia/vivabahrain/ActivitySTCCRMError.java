/*
 * Shows an error screen with refresh and sign-out buttons and logs Segment events for the view and
 * for each choice. It finishes with a result Intent carrying one flag set to 1: EXIT,
 * GOHOMEANDREFRESH or LOGOUT. The refresh button depends on login state: logged-out users see it
 * as OK and it exits, while logged-in users get a home-and-refresh result. Back presses from the
 * system or the toolbar also exit.
 */
package com.selnenia.vivabahrain;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.segment.analytics.Analytics;

public class ActivitySTCCRMError extends ActionBarActivityBase
{


	@Override
	protected int getContentView()
	{
		return R.layout.activity_stc_crm_error;
	}

	@Override
	protected void onCreate()
	{
		// Finishes before any logging or button binding while the application reports that a
		// maintenance message is showing.
		if (((VivaAppClass)getApplication()).isMaintenanceMessageShowing())
		{
			finish();
			return;
		}


		segmentEventLoad();

		loadUIComponents();
		if (vivaProfile.isLoggedIn() == false)
		{
			// Only the label changes here; clickListenerRefresh checks login again at tap time to
			// choose the exit path.
			Button btnRefresh = findViewById(R.id.btnRefresh);
			btnRefresh.setText(R.string.generic_ok);
		}
	}

	@Override
	protected void onSaveState(Bundle savedInstanceState)
	{
	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState)
	{
	}

	@Override
	protected void addAuthenticatorListener()
	{

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void goBack()
	{
		Intent data = new Intent();
		data.putExtra("EXIT", 1);
		finishWithIntent(data);
	}

	@Override
	protected boolean onToolbarBackPressed()
	{
		goBack();
		return true;
	}

	@Override
	public void onBackPressed()
	{
		goBack();
	}

	@Override
	public void goBackHomeAndRefresh()
	{
		Intent data = new Intent();
		data.putExtra("GOHOMEANDREFRESH", 1);
		finishWithIntent(data);
	}


	private void loadUIComponents()
	{
		Button btnRefresh = findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(clickListenerRefresh);

		Button btnSignout = findViewById(R.id.btnSignout);
		// A NO_SIGNOUT value of 1 hides the sign-out button; a missing extra reads as 0 and keeps
		// it.
		boolean noSignout = (getIntent().getIntExtra("NO_SIGNOUT", 0) == 1);
		if(noSignout)
		{
			btnSignout.setVisibility(View.GONE);
		}
		else
			btnSignout.setOnClickListener(clickListenerSignout);

		return;
	}

	private void signOut()
	{
		Intent data = new Intent();
		data.putExtra("LOGOUT", 1);
		finishWithIntent(data);
	}

	/**
	 * Field initializers run at construction, so this listener exists before onCreate binds it.
	 * Logged-out taps track an Ok event and exit. Logged-in taps track a refresh event here and
	 * another in segmentRefresh before the home-and-refresh result is returned.
	 */
	private final View.OnClickListener clickListenerRefresh = view -> {if (vivaProfile.isLoggedIn() == false)
	{
		Analytics.with(this).track("CRM err - Ok Clicked");
		goBack();
	}
		else
		{
			Analytics.with(this).track("CRM err - Refresh Clicked");
			refreshClick();
		}
	};

	private final View.OnClickListener clickListenerSignout = view -> {
		Analytics.with(this).track("CRM err - sign out");
		signoutClick();
	};

	private void segmentEventLoad()
	{
		Analytics.with(this).track("APP - Error Screen Viewed");
	}

	private void segmentRefresh()
	{
		Analytics.with(this).track("APP - Error Refresh Selected");
	}

	private void segmentSignout()
	{
		Analytics.with(this).track("APP - Error Sign out Selected");
	}

	private void refreshClick()
	{
		segmentRefresh();
		goBackHomeAndRefresh();
	}

	/**
	 * Tracks the sign-out choice, then finishes with the LOGOUT flag.
	 */
	private void signoutClick()
	{
		segmentSignout();

		signOut();
	}


}
