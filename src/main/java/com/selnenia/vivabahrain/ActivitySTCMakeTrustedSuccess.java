/*
 * Shows the trust-success screen and always finishes with TRUSTDEVICE=1, which the caller reads
 * under request 2043 to continue as trusted. The Continue button, toolbar back, system back,
 * goBack and a three-second timer all lead to continueClick.
 */
package com.selnenia.vivabahrain;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class ActivitySTCMakeTrustedSuccess extends ActionBarActivityBase
{
	@Override
	protected int getContentView()
	{
		return(R.layout.activity_stc_maketrusted_success);
	}

	@Override
	protected void onCreate()
	{
		/* setup prompt title */
		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setToolbarTitle(R.string.trusted_title);

        /* loadUIComponents */
		loadUIComponents();
		
		// automatically pass control back after 3 seconds
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				continueClick();
			}
		}, 3000);
	}
	
	@Override
	protected boolean onToolbarBackPressed()
	{
		continueClick();
		return(true);
	}
	
	@Override
	public void onBackPressed()
	{
		continueClick();
	}

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
    	// call the control
    	super.onActivityResult(requestCode, resultCode, intent);
	}
    
    @Override
	public void goBack()
	{
    	continueClick();
	}
	
	@Override
	protected void onSaveState(Bundle outState)
	{
	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState)
	{
	}

	private void loadUIComponents()
	{
		Button btnYes = findViewById(R.id.btnYes);
		// The Yes button doubles as Continue, so its label is replaced.
		btnYes.setText(R.string.generic_continue);
		btnYes.setOnClickListener(clickListenerContinue);
	}
	
	private final View.OnClickListener clickListenerContinue = view ->
	{
		/* report to analytics */
		Analytics.with(ActivitySTCMakeTrustedSuccess.this).track("Continue Clicked - Device Trusted", new Properties().putValue("screen_name", "Log - Trusted device success"));
		continueClick();
	};
	
	/**
	 * Every exit path ends here, so the caller gets the same trusted result however the screen is
	 * left.
	 */
	private void continueClick()
	{
    	Intent intent = new Intent();
    	intent.putExtra("TRUSTDEVICE", 1);
    	finishWithIntent(intent);
	}
}
