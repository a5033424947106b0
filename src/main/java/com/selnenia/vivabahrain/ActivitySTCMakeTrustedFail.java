/*
 * Shows the trust-failure message for the connection type in TYPEOFCONNECTION and offers Retry or
 * decline. A value of 1 selects the voice text and any other value the BB text. Retry finishes
 * with RETRYTRUSTDEVICE=1 and decline with TRUSTDEVICE=0, which the caller reads under request
 * 2042. Toolbar back and goBack finish without either extra.
 */
package com.selnenia.vivabahrain;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.Environment;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class ActivitySTCMakeTrustedFail extends ActionBarActivityBase
{
	@Override
	protected int getContentView()
	{
		return(R.layout.activity_stc_maketrusted_fail);
	}

	@Override
	protected void onCreate()
	{
		/* setup prompt title */
		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setToolbarTitle(R.string.trusted_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		// A missing extra defaults to 0, which selects the BB text.
		int typeOfConnection = getIntent().getIntExtra("TYPEOFCONNECTION", 0);
		
		/* get the label */
		TextView txtDescription = findViewById(R.id.txtDescription);
		if (typeOfConnection == 1)
		{
			txtDescription.setText(Environment.fromHtml(getString(R.string.login_make_trusted_fail_voice_desc)));
		}
		else
		{
			txtDescription.setText(Environment.fromHtml(getString(R.string.login_make_trusted_fail_bb_desc)));
		}
		
        /* loadUIComponents */
		loadUIComponents();
	}
	
	@Override
	protected boolean onToolbarBackPressed()
	{
		// No extras are set here, so the caller treats this as neither retry nor decline and stays
		// on its question.
		finish();
		return(true);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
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
    	finish();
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
		Button btnNo = findViewById(R.id.btnNo);
		Button btnYes = findViewById(R.id.btnYes);
		btnYes.setOnClickListener(clickListenerRetry);
		// The Yes button is reused as Retry, so its label is replaced.
		btnYes.setText(R.string.generic_retry);
		btnNo.setOnClickListener(clickListenerCancel);
	}
	
	private final View.OnClickListener clickListenerRetry = view ->
	{
		/* report to analytics */
		Analytics.with(ActivitySTCMakeTrustedFail.this).track("Retry Clicked", new Properties().putValue("screen_name", "Log - Trusted device error"));
		
		retryClick();
	};
	
	private final View.OnClickListener clickListenerCancel = view ->
	{
		/* report to analytics */
		Analytics.with(ActivitySTCMakeTrustedFail.this).track("Do Not Trust Device", new Properties().putValue("screen_name", "Log - Trusted device error"));
		
		cancelClick();
	};
	
	private void retryClick()
	{
    	Intent intent = new Intent();
    	intent.putExtra("RETRYTRUSTDEVICE", 1);
    	finishWithIntent(intent);
	}
	
	/**
	 * Uses the same extra as the question screen's No, so the caller continues untrusted in both
	 * cases.
	 */
	private void cancelClick()
	{
    	Intent intent = new Intent();
    	intent.putExtra("TRUSTDEVICE", 0);
    	finishWithIntent(intent);
	}
}
