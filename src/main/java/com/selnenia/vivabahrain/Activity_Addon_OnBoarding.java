/*
 * Runs a four-page swipeable introduction for add-ons, with a step indicator image and a skip
 * control. An adapter builds each page as a Fragment_Addon_OnBoarding numbered from 1 through its
 * order argument, and a page listener swaps the indicator image, running the steps in reverse for
 * right-to-left layouts. Skip and back both call endOnBoarding, which stores the displayed flag in
 * DataAccess on a worker thread and then finishes the activity on the thread that started it.
 */
package com.selnenia.vivabahrain;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selnenia.vivabahrain.base.AppCompatActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.fragments.Fragment_Addon_OnBoarding;
import com.selnenia.vivabahrain.lib.CustomContextWrapper;

public class Activity_Addon_OnBoarding extends AppCompatActivityBase {

	private ViewPager vpFragments = null;
	private ImageView ivSteps = null;
	private View txtSkip = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addon_onboarding);
		loadUIComponents();
		setEventHandlers();
	}

	// ///////////////////------------------------handled
	// methods----------------------------/////////////////////////

	public void onBackPressed() {
		// Back does not move between pages; it ends onboarding the same way skip does.
		endOnBoarding();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Configuration is loaded first, and the wrapped context then replaces the base context
		// before the framework attaches it.
		Environment.LoadConfig(newBase, true);
		Context context = CustomContextWrapper.wrap(newBase);
		super.attachBaseContext(context);
	}

	private void loadUIComponents() {
		vpFragments = findViewById(R.id.vpFragments);
		ivSteps = findViewById(R.id.ivSteps);
		txtSkip = findViewById(R.id.txtSkip);
		ScreenSlidePagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(
				getSupportFragmentManager());
		vpFragments.setAdapter(pagerAdapter);

		// In right-to-left layouts the pager starts at its far end, because ViewPager clamps 4 to
		// the last index, 3, for four pages. The listener is attached afterwards, so this first
		// selection leaves the indicator showing its layout image.
		if (Environment.isRTL(this))
			vpFragments.setCurrentItem(4);

	}

	private void setEventHandlers() {
		vpFragments
				.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrolled(int position,
											   float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageSelected(int position) {
						// In right-to-left layouts position 3 is step 1 and position 0 is step 4.
						// On the final step the skip control becomes invisible but keeps its
						// space.
						if (Environment.isRTL(Activity_Addon_OnBoarding.this)) {
							if (position == 3) {

								txtSkip.setVisibility(View.VISIBLE);
								ivSteps.setImageResource(R.drawable.app_boarding1_4);

							} else if (position == 2) {

								txtSkip.setVisibility(View.VISIBLE);
								ivSteps.setImageResource(R.drawable.app_boarding2_4);

							} else if (position == 1) {

								txtSkip.setVisibility(View.VISIBLE);
								ivSteps.setImageResource(R.drawable.app_boarding3_4);

							} else {
								txtSkip.setVisibility(View.INVISIBLE);
								ivSteps.setImageResource(R.drawable.app_boarding4_4);
							}

						} else {
							if (position == 0) {
								txtSkip.setVisibility(View.VISIBLE);
								ivSteps.setImageResource(R.drawable.app_boarding1_4);


							} else if (position == 1) {

								txtSkip.setVisibility(View.VISIBLE);
								ivSteps.setImageResource(R.drawable.app_boarding2_4);

							} else if (position == 2) {

								txtSkip.setVisibility(View.VISIBLE);
								ivSteps.setImageResource(R.drawable.app_boarding3_4);

							} else {
								txtSkip.setVisibility(View.INVISIBLE);
								ivSteps.setImageResource(R.drawable.app_boarding4_4);
							}

						}
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});

		txtSkip.setOnClickListener(
			new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			endOnBoarding();
		}
	});
    }

	public void endOnBoarding() {
		// A no-argument Handler binds to the calling thread's looper, here the UI thread of the
		// click or back press, so finish runs there after the flag is stored on the worker.
		final Handler handler = new Handler();
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
                DataAccess.getInstance().setOnBoardingAddonDisplayed();
				handler.post(new Runnable() {

					@Override
					public void run() {
						Activity_Addon_OnBoarding.this.finish();
					}
				});
			}
		});
		thread.start();
	}
	

	
	// ADAPTER

	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			final Fragment fragment = new Fragment_Addon_OnBoarding();
			Bundle arguments = new Bundle();
			// Pages are numbered from 1, so position 0 gets order 1 and position 3 gets order 4,
			// whatever the layout direction.
			arguments.putInt("order", position + 1);
			fragment.setArguments(arguments);
			return fragment;
		}

		@Override
		public int getCount() {
			// Must match the four indicator images and the right-to-left start index.
			return 4;
		}
	}

	protected void finishWithIntent(Intent returnIntent) {
		// A nested activity passes its result through the parent, otherwise it is set here, and
		// then the activity finishes.
		if (getParent() == null) {
			setResult(RESULT_OK, returnIntent);
		} else {
			getParent().setResult(RESULT_OK, returnIntent);
		}
		finish();
	}

}
