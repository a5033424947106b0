/*
 * Asks whether to trust this device for the account in the USERNAME extra, with wording chosen by
 * TYPEOFCONNECTION (1 gives the voice text, any other value the BB text). Yes runs establishTrust,
 * which uses the OTP extra or first requests one with trustOTPNative, then calls
 * establishTrustNative on a background thread and handles the result through handler. A trusted
 * result either opens the success screen (request 2043) or finishes at once. A failure opens the
 * fail screen (request 2042), whose retry or decline comes back through onActivityResult. Back
 * presses are ignored, so the screen ends only with TRUSTED=1 or TRUSTDEVICE=0.
 */
package com.selnenia.vivabahrain;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class ActivitySTCMakeTrusted extends ActionBarActivityBase
{
	/**
	 * One-time token for establishTrustNative. It may arrive in the intent and is filled by
	 * establishTrust when absent. It is cleared after each attempt, so a retry requests a fresh
	 * one.
	 */
	private String otp = null;
	private int typeOfConnection = 0;
	private String username = null;
	
	@Override
	protected int getContentView()
	{
		return(R.layout.activity_stc_maketrusted);
	}

	@Override
	protected void onCreate()
	{
		/* setup prompt title */
		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setToolbarTitle(R.string.trusted_title);
    	if (getSupportActionBar() != null)
    		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		/* bundle */
		if (getIntent() == null || !getIntent().hasExtra("USERNAME") || !getIntent().hasExtra("TYPEOFCONNECTION"))
    	{
    		finish();
    		return;
    	}
		
		// setup the UI
		username = getIntent().getStringExtra("USERNAME");
		typeOfConnection = getIntent().getIntExtra("TYPEOFCONNECTION", 0);
		if (getIntent().hasExtra("OTP"))
			otp = getIntent().getStringExtra("OTP");
		
    	/* setup the buttons */
		Button btnYes = findViewById(R.id.btnYes);
		Button btnNo = findViewById(R.id.btnNo);
		btnYes.setOnClickListener(clickListenerYes);
		btnNo.setOnClickListener(clickListenerNo);

		/* get the label */
		TextView txtDescription = findViewById(R.id.txtDescription);
		if (typeOfConnection == 1)
		{
	    	/* Analytics: set screen name */
	        Analytics.with(this).screen("Log - Trusted device confirmation (voice)");
			txtDescription.setText(Environment.fromHtml(getString(R.string.login_make_trusted_voice_desc)));
		}
		else
		{
	    	/* Analytics: set screen name */
	        Analytics.with(this).screen("Log - Trusted device confirmation (BB)");
			txtDescription.setText(Environment.fromHtml(getString(R.string.login_make_trusted_bb_desc)));
		}
	}

    /**
     * Swallowed so the user has to answer Yes or No.
     */
    @Override
    public void onBackPressed()
    {
    }
    
 	/**
 	 * Also does nothing apart from returning true.
 	 */
 	@Override
	protected boolean onToolbarBackPressed()
	{
 		return(true);
	}
    	
    @Override
	public void goBack()
	{
     
	}
  
	@Override
	protected void onSaveState(Bundle outState)
	{
	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState)
	{
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// check for the trust fail activity
	    if (requestCode == 2042)
    	{
	    	// if we need to retry
	    	if (intent != null && intent.hasExtra("RETRYTRUSTDEVICE") && intent.getIntExtra("RETRYTRUSTDEVICE", 0) == 1)
	    	{
	    		/* establish trust */
	    		establishTrust();
	    	}
	    	else if (intent != null && intent.hasExtra("TRUSTDEVICE") && intent.getIntExtra("TRUSTDEVICE", 0) == 0)
	    	{
	    		// continue untrusted
	    		continueUntrusted();
	    	}
    	}
	    // check for the trust success activity
	    else if (requestCode == 2043)
    	{
	    	// if the device has been trusted
	    	if (intent != null && intent.hasExtra("TRUSTDEVICE") && intent.getIntExtra("TRUSTDEVICE", 0) == 1)
	    	{
	    		// continue!
		    	continueTrusted(true);
	    	}
    	}
	    // call the control
    	super.onActivityResult(requestCode, resultCode, intent);
	}
	
	private final View.OnClickListener clickListenerYes = view ->
	{
		/* analytics */
		if (typeOfConnection == 1)
			Analytics.with(ActivitySTCMakeTrusted.this).track("Yes Clicked - Voice User", new Properties().putValue("screen_name", "Log - Trusted device confirmation (voice)"));
		else
			Analytics.with(ActivitySTCMakeTrusted.this).track("Yes Clicked - BB User", new Properties().putValue("screen_name", "Log - Trusted device confirmation (BB)"));
		
		establishTrust();
	};

	private final View.OnClickListener clickListenerNo = view ->
	{
		/* analytics */
		if (typeOfConnection == 1)
			Analytics.with(ActivitySTCMakeTrusted.this).track("No Clicked - Voice User", new Properties().putValue("screen_name", "Log - Trusted device confirmation (voice)"));
		else
			Analytics.with(ActivitySTCMakeTrusted.this).track("No Clicked - BB User", new Properties().putValue("screen_name", "Log - Trusted device confirmation (BB)"));
 	
		continueUntrusted();
	};
	
    /**
     * Runs the trust call with the given OTP and routes the outcome. A success with a trust key
     * shows the success screen only if the session was not trusted before. Otherwise an
     * already-trusted session finishes directly. API failures lead to the fail screen. Other
     * failures show a generic error and leave the user here.
     */
    private void runEstablishTrustNative(final ProgressDialog dialogProgress, final String otpAuth)
    {
		// make the establish trust call
		final int deviceType = Environment.getDeviceType(this);
		final String deviceName = getDeviceName();
		// Read before the call starts, so the later comparison reflects the state before this
		// attempt.
		final boolean alreadyTrusted = DataAccess.getInstance().isSessionTrusted();
    	new Thread(() ->
    	{
    		final DataResult dataResult = DataAccess.getInstance().establishTrustNative(deviceName, deviceType, otpAuth, false);
    		handler.post(() ->
    		{
    			// hide the modal progress
    			dialogProgress.dismiss();
    			
    			// cleanup otp token now
    			otp = null;
    			
    			// if we have had a problem
    			if (dataResult.failed())
    			{
    				// check if it was an api error
    				if (dataResult.failedWithApiError())
    				{
    					// display the error
    					displayApiError((ParseProvider.APIError)dataResult.getData(), () -> onDeviceNotTrusted());
    				}
    				else if (dataResult.isApiError())
    				{
   						onDeviceNotTrusted();
    				}
    				// generic error
    				else
    				{
        				displayErrorDialog(R.string.err_generic);
    				}
    			}
    			// if the device has been trusted
    			else if (dataResult.hasValidData(ParseProvider.EstablishTrustResult.class) && ((ParseProvider.EstablishTrustResult)dataResult.getData()).trustKey != null)
    			{   				
    				// continue trusted!
    				onDeviceTrusted(!alreadyTrusted);
    			}
    			// validate that we have a valid trust token
    			else if (DataAccess.getInstance().isSessionTrusted())
			    {
    				// set this now
					onDeviceTrusted(false);
			    }
				else
				{
   					onDeviceNotTrusted();
				}
    		});
    	}).start();
    }
	
	/**
	 * Chooses between the success screen, whose answer returns through request 2043, and finishing
	 * immediately.
	 */
	private void onDeviceTrusted(boolean animate)
	{
		if (animate)
		{
			Intent intent = new Intent(getBaseContext(), ActivitySTCMakeTrustedSuccess.class);
	       	startActivityForResult(intent, 2043);
		}
		else
		{
			continueTrusted(false);
		}
	}
	
	/**
	 * Passes TYPEOFCONNECTION on so the fail screen shows the matching text.
	 */
	private void onDeviceNotTrusted()
	{
		Intent intent = new Intent(getBaseContext(), ActivitySTCMakeTrustedFail.class);
    	intent.putExtra("TYPEOFCONNECTION", typeOfConnection);
       	startActivityForResult(intent, 2042);
	}
	
    private void establishTrust()
    {
    	// start the progress
    	ProgressDialog dialogProgress = displayModalProgressDialog(R.string.generic_inprogress);
    	// With no OTP yet, one is requested first. The progress dialog stays up across both calls
    	// and is dismissed either here on failure or in runEstablishTrustNative.
    	if (otp == null)
    	{
    		new Thread(() ->
    		{
        		final DataResult dataResult = DataAccess.getInstance().trustOTPNative(username);
        		handler.post(() ->
        		{
        			if (dataResult.failed())
        			{
        				// hide the modal progress
        				dialogProgress.dismiss();
        				
        				// as necesary
        				if (dataResult.failedWithApiError())
        				{
        					// display the error
        					displayApiError((ParseProvider.APIError)dataResult.getData(), () -> onDeviceNotTrusted());
        				}
        				else if (dataResult.isApiError())
        				{
       						onDeviceNotTrusted();
        				}
        				else
        				{
            				displayErrorDialog(R.string.err_generic);
        				}
        			}
        			else
        			{
        				// Stored and passed on; runEstablishTrustNative clears it again once the
        				// trust call returns.
        				otp = (String)dataResult.getData();
        				runEstablishTrustNative(dialogProgress, otp);
        			}
        		});
    		}).start();
    	}
    	else
    	{
    		runEstablishTrustNative(dialogProgress, otp);
    	}
    }
	
    /**
     * The result carries TRUSTED=1 and FIRSTTIME=0.
     */
    private void continueTrusted(boolean firstTime)
    {
    	/* send back the we're good */
    	Intent intent = new Intent();
    	intent.putExtra("TRUSTED", 1);
    	intent.putExtra("FIRSTTIME", 0);
    	finishWithIntent(intent);
    }
    
    /**
     * Declining returns TRUSTDEVICE=0 to the caller.
     */
    private void continueUntrusted()
    {
    	Intent intent = new Intent();
    	intent.putExtra("TRUSTDEVICE", 0);
    	finishWithIntent(intent);
    }
}
