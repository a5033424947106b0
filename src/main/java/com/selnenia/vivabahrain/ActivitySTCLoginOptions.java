/*
 * Shows two switches, auto-login and lock device, for the user named in the USERNAME extra. The
 * switches are filled from that user's fetched SecurityPrompts. On Continue the choices are
 * written back into the prompts, stored as JSON in preferences, and the screen finishes with
 * SAVECREDS set to 1 or 0. Each switch keeps its Boolean state in the tag of its container view,
 * and the two setters call each other so that lock device can be on only while auto-login is on.
 * Back, toolbar back and goBack all finish with an empty result intent.
 */
package com.selnenia.vivabahrain;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.SecurityPrompts;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class ActivitySTCLoginOptions extends ActionBarActivityBase
{
 	/**
 	 * Set by the fetch callback in loadPreferences and changed by continueClick, which
 	 * dereferences it, so Continue depends on the fetch having completed.
 	 */
 	private SecurityPrompts prompts = null;
	
	private String username = null;
	
	/**
	 * Container of the auto-login switch; its tag is the stored copy of the switch state, flipped
	 * by autoLoginClick and read by continueClick.
	 */
	private View clSwitchAutoLogin = null;
	private View ivAutoLoginOff = null;
	private View ivAutoLoginOn = null;
	private TextView txtAutoLoginValue = null;
	
	private View clSwitchLockDevice = null;
	private View ivLockDeviceOff = null;
	private View ivLockDeviceOn = null;
	private TextView txtLockDeviceValue = null;

	@Override
	protected int getContentView()
	{
		return(R.layout.activity_stc_loginoptions);
	}

	@Override
	protected void onCreate()
	{
		/* setup prompt title */
		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setToolbarTitle(R.string.landing_login);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        
        /* setup the buttons */
		Button btnYes = findViewById(R.id.btnYes);
		btnYes.setOnClickListener(clickListenerContinue);
		
    	clSwitchAutoLogin = findViewById(R.id.clSwitchAutoLogin);
    	ivAutoLoginOff = findViewById(R.id.ivAutoLoginOff);
    	ivAutoLoginOn = findViewById(R.id.ivAutoLoginOn);
    	txtAutoLoginValue = findViewById(R.id.txtAutoLoginValue);
		
    	clSwitchLockDevice = findViewById(R.id.clSwitchLockDevice);
    	ivLockDeviceOff = findViewById(R.id.ivLockDeviceOff);
    	ivLockDeviceOn = findViewById(R.id.ivLockDeviceOn);
    	txtLockDeviceValue = findViewById(R.id.txtLockDeviceValue);

		/* bundle */
        if (getIntent() == null || !getIntent().hasExtra("USERNAME"))
        {
        	backClick();
        	return;
        }
        
        /* setup the UI */
        username = getIntent().getStringExtra("USERNAME");

        /* load preferences */
        loadPreferences();
	}

	@Override
	public void onBackPressed()
	{
		backClick();
	}
	
	@Override
	protected boolean onToolbarBackPressed()
	{
		backClick();
		return(true);
	}
	
	@Override
	public void goBack()
	{
        backClick();
	}
	
	private void loadPreferences()
	{
		View rlAutoLogin = findViewById(R.id.rlAutoLogin);
		View rlLockDevice = findViewById(R.id.rlLockDevice);
		View llSepLockDevice = findViewById(R.id.llSepLockDevice);
		
		// Lock device starts hidden and switched off, and auto-login starts on; these defaults
		// remain whenever the fetched state is UNDEFINED.
		rlLockDevice.setVisibility(View.GONE);
		llSepLockDevice.setVisibility(View.GONE);
		
		setCheckedLockDevice(false);
		setCheckedAutoLogin(true);

		// The row click listeners are attached only inside the posted runnable, so neither switch
		// can be toggled until the prompts have arrived.
		displayProgress();
	    fetchSecurityPrompts(username, dataResult ->
		{
			prompts = (SecurityPrompts)dataResult;
			handler.post(() ->
			{
				/* hide the progress */
				hideProgress();

				/* set the auto login settings */
				rlAutoLogin.setOnClickListener(clickListenerAutoLogin);
				// YES turns auto-login on. NO turns it off, which also forces lock device off.
				// UNDEFINED keeps the default of on.
				if (prompts.isSaveCredentials() == SecurityPrompts.STATE.YES)
					setCheckedAutoLogin(true);
				else if (prompts.isSaveCredentials() != SecurityPrompts.STATE.UNDEFINED)
					setCheckedAutoLogin(false);
				
				/* set the lock device settings */
				rlLockDevice.setOnClickListener(clickListenerLockDevice);
				// UNDEFINED and NO both show the row switched off, and YES shows it on. Any other
				// value leaves the row hidden, and continueClick then does not write the
				// biometrics setting.
				if (prompts.isEnableBiometrics() == SecurityPrompts.STATE.UNDEFINED ||
	   				prompts.isEnableBiometrics() == SecurityPrompts.STATE.NO)
				{
					rlLockDevice.setVisibility(View.VISIBLE);
					setCheckedLockDevice(false);
				}
				else if (prompts.isEnableBiometrics() == SecurityPrompts.STATE.YES)
				{
					rlLockDevice.setVisibility(View.VISIBLE);
					setCheckedLockDevice(true);
				}
			});
		});
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// helpers
	///////////////////////////////////////////////////////////////////////////////////////////////
	private void setCheckedAutoLogin(boolean checked)
	{
		/* set cached value */
		clSwitchAutoLogin.setTag(checked);
		clSwitchAutoLogin.setBackgroundResource(checked ? R.drawable.box_switch_purple : R.drawable.box_switch_gray);
		
		/* set the UI */
		if (checked)
		{
			ivAutoLoginOff.setVisibility(View.INVISIBLE);
			ivAutoLoginOn.setVisibility(View.VISIBLE);
			txtAutoLoginValue.setText(R.string.login_set_options_on);
		}
		else
		{
			// Turning auto-login off also forces lock device off below. For example,
			// setCheckedAutoLogin(false) calls setCheckedLockDevice(false), which does not call
			// back, so the mutual calls stop after one step.
			ivAutoLoginOff.setVisibility(View.VISIBLE);
			ivAutoLoginOn.setVisibility(View.GONE);
			txtAutoLoginValue.setText(R.string.login_set_options_off);
		}
		
		/* lock device follows auto login */
		if (!checked)
			setCheckedLockDevice(false);
	}
	
	/**
	 * Mirror of setCheckedAutoLogin. setCheckedLockDevice(true) also calls
	 * setCheckedAutoLogin(true), which only calls back on a false value, so the recursion ends
	 * there.
	 */
	private void setCheckedLockDevice(boolean checked)
	{
		/* set cached value */
		clSwitchLockDevice.setTag(checked);
		clSwitchLockDevice.setBackgroundResource(checked ? R.drawable.box_switch_purple : R.drawable.box_switch_gray);
		
		/* set the UI */
		if (checked)
		{
			ivLockDeviceOff.setVisibility(View.INVISIBLE);
			ivLockDeviceOn.setVisibility(View.VISIBLE);
			txtLockDeviceValue.setText(R.string.login_set_options_on);
		}
		else
		{
			ivLockDeviceOff.setVisibility(View.VISIBLE);
			ivLockDeviceOn.setVisibility(View.GONE);
			txtLockDeviceValue.setText(R.string.login_set_options_off);
		}
		
		/* turn on autologin as well (if necesary) */
		if (checked)
			setCheckedAutoLogin(true);
	}
	
	/**
	 * Tracks the Continue event, then saves the choices and finishes.
	 */
	private final View.OnClickListener clickListenerContinue = view ->
	{
		/* report to analytics */
		Analytics.with(ActivitySTCLoginOptions.this).track("Continue Clicked", new Properties().putValue("screen_name", "Log - Login options"));
		
		continueClick();
	};
	
	private final View.OnClickListener clickListenerAutoLogin = view ->
	{
		/* report to analytics */
		Analytics.with(ActivitySTCLoginOptions.this).track("Toggle Switched ", new Properties().putValue("screen_name", "Log - Login options").putValue("label", "auto login"));
		
		autoLoginClick();
	};
	
	private final View.OnClickListener clickListenerLockDevice = view ->
	{
		/* report to analytics */
		Analytics.with(ActivitySTCLoginOptions.this).track("Toggle Switched ", new Properties().putValue("screen_name", "Log - Login options").putValue("label", "lock device"));
		
		lockDeviceClick();
	};
	
	private void lockDeviceClick()
	{
		// Negates the tag written by setCheckedLockDevice; the cast needs that setter to have run,
		// which loadPreferences does before any listener is attached.
		boolean checked = !(boolean)clSwitchLockDevice.getTag();
		setCheckedLockDevice(checked);
	}
	
	private void autoLoginClick()
	{
		boolean checked = !(boolean)clSwitchAutoLogin.getTag();
		setCheckedAutoLogin(checked);
	}
	
	@Override
	protected void onSaveState(Bundle outState)
	{
	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState)
	{
		// onSaveState stores nothing, so a recreated instance simply closes instead of rebuilding
		// username and prompts.
		finish();
	}
	
	private void continueClick()
	{
		/* set the security prompts based on the settings */
		prompts.setSaveCredentials((boolean)clSwitchAutoLogin.getTag() ? SecurityPrompts.STATE.YES : SecurityPrompts.STATE.NO);
		if (findViewById(R.id.rlLockDevice).getVisibility() == View.VISIBLE)
			prompts.setEnableBiometrics((boolean)clSwitchLockDevice.getTag() ? SecurityPrompts.STATE.YES : SecurityPrompts.STATE.NO);
		
		/* save the updated prompts */
		new Thread(() -> fetchSecurityPrompts(username, dataResult ->
		{
			/* set it in preferences */
			try
			{
				/* set the preferences */
				DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.SECURITYPROMPTS, prompts.toJSONObject().toString());
		    }
	        catch (Exception e)
	        {
		    }
	    	
	    	/* return control back */
	    	handler.post(new Runnable()
	    	{
				@Override
				public void run()
				{
			    	Intent intent = new Intent();
			    	// Reports 1 when auto-login was saved as YES, otherwise 0.
			    	intent.putExtra("SAVECREDS", prompts.isSaveCredentials() == SecurityPrompts.STATE.YES ? 1 : 0);
			    	finishWithIntent(intent);
				}
	    	});
		})).start();
	}
	
	private void backClick()
	{
        // An empty intent carries no SAVECREDS extra, so the caller can tell that no choice was
        // confirmed.
        Intent intent = new Intent();
        finishWithIntent(intent);
	}
}
