/*
 * Runs a three-page registration onboarding carousel that closes when the register button is
 * tapped. loadUIComponents builds the pager, whose adapter creates a fresh
 * FragmentRegistrationOnBoarding per page with an "order" argument of 1 to 3. setEventHandlers
 * then swaps the step indicator image as pages are selected. In right-to-left locales the pager is
 * moved to its last page, and the indicator images are mirrored to match.
 */
package com.selnenia.vivabahrain;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selnenia.vivabahrain.base.AppCompatActivityBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.fragments.FragmentRegistrationOnBoarding;
import com.selnenia.vivabahrain.lib.CustomContextWrapper;

public class ActivityRegistrationOnBoarding extends AppCompatActivityBase
{
	private ViewPager vpFragments = null;
	private ImageView ivSteps = null;
	private Button btnRegister = null;
	
	private View.OnClickListener clickListenerRegister = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			registerClick();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration_onboarding);
		
		loadUIComponents();
		setEventHandlers();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Config is loaded from the incoming context before CustomContextWrapper wraps it, and the
		// wrapped context is what the superclass receives.
		Environment.LoadConfig(newBase, true);
		super.attachBaseContext(CustomContextWrapper.wrap(newBase));
	}

	private void loadUIComponents()
	{
		vpFragments = findViewById(R.id.vpFragments);
		ivSteps = findViewById(R.id.ivSteps);

		ScreenSlidePagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
		vpFragments.setAdapter(pagerAdapter);

		// ViewPager clamps the index to its last page, so 4 with three pages selects position 2.
		if (Environment.isRTL(this))
			vpFragments.setCurrentItem(4);
		
		btnRegister = findViewById(R.id.btnRegister);
		btnRegister.setOnClickListener(clickListenerRegister);
	}
	
	private void setEventHandlers()
	{
		vpFragments.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			
			}
			
			@Override
			public void onPageSelected(int position)
			{
				// In RTL the positions are mirrored: position 0 shows the third step image and
				// position 2 shows the first. Any position past 1 falls to the last branch.
				if (Environment.isRTL(ActivityRegistrationOnBoarding.this)) {
					if (position == 0)
						ivSteps.setImageResource(R.drawable.registration_boarding3_3);
					else if (position == 1)
						ivSteps.setImageResource(R.drawable.registration_boarding2_3);
					else
						ivSteps.setImageResource(R.drawable.registration_boarding1_3);
				}
				else {
					if (position == 0)
						ivSteps.setImageResource(R.drawable.registration_boarding1_3);
					else if (position == 1)
						ivSteps.setImageResource(R.drawable.registration_boarding2_3);
					else
						ivSteps.setImageResource(R.drawable.registration_boarding3_3);
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int state)
			{
			
			}
		});
	}
	
	public void endOnBoarding()
	{
		// The Handler binds to the calling thread's looper, so the background thread only posts
		// finish back to that thread. The calling thread must therefore have a looper.
		final Handler handler = new Handler();
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						finish();
					}
				});
			}
		});
		thread.start();
	}
	
	protected void finishWithIntent(Intent intent)
	{
		// When this activity is embedded in a parent, the result is set on the parent instead of
		// on this activity.
		if (getParent() == null)
		{
			setResult(Activity.RESULT_OK, intent);
		}
		else
		{
			getParent().setResult(Activity.RESULT_OK, intent);
		}
		finish();
	}
	
	private void registerClick()
	{
		// Tapping register only closes the carousel; it sets no result.
		finish();
	}
	
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter
	{
		public ScreenSlidePagerAdapter(FragmentManager fm)
		{
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position)
		{
			// A new fragment is made on every request, and FragmentStatePagerAdapter decides when
			// to ask again.
			Fragment fragment = new FragmentRegistrationOnBoarding();
			Bundle args = new Bundle();
			args.putInt("order", position + 1);
			fragment.setArguments(args);
			return fragment;
		}
		
		@Override
		public int getCount()
		{
			return 3;
		}
	}
}
