/*
 * Shows a three-page invite-friends introduction in a ViewPager, where each page is a
 * FragmentInviteFriendOnBoarding told its order from 1 to 3. A step image follows the selected
 * page, and its mapping is mirrored for right-to-left layouts. The Start button ends the screen
 * with RESULT_OK and STARTINVITING=1 for the caller. Before the activity attaches its context, the
 * config is loaded and the context is wrapped by CustomContextWrapper.
 */
package com.selnenia.vivabahrain;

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
import com.selnenia.vivabahrain.fragments.FragmentInviteFriendOnBoarding;
import com.selnenia.vivabahrain.lib.CustomContextWrapper;

public class ActivityInviteFriendOnBoarding extends AppCompatActivityBase {

    private ViewPager vpFragments = null;
    private ImageView ivSteps = null;
    private Button btnStart = null;

    private View.OnClickListener clickListenerStart = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startClick();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitefriend_onboarding);
        this.loadUIComponents();
        this.setEventHandlers();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The config is loaded from the raw base context before the wrapped context is attached.
        Environment.LoadConfig(newBase, true);
        super.attachBaseContext(CustomContextWrapper.wrap(newBase));
    }

    private void loadUIComponents() {
        vpFragments = findViewById(R.id.vpFragments);
        ivSteps = findViewById(R.id.ivSteps);
        ScreenSlidePagerAdapter adapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        vpFragments.setAdapter(adapter);
        // ViewPager clamps an index past the end to the last page. With 3 pages, asking for 4
        // opens index 2, so right-to-left readers start at the far end.
        if (Environment.isRTL(this)) {
            vpFragments.setCurrentItem(4);
        }
        btnStart = findViewById(R.id.btnStart);
        btnStart.setOnClickListener(clickListenerStart);
    }

    private void setEventHandlers() {
        vpFragments.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The right-to-left mapping reverses the left-to-right one. Position 0 shows step
                // 3 of 3 and position 2 shows step 1 of 3, so the starting page at index 2 reads
                // as the first step.
                if (Environment.isRTL(ActivityInviteFriendOnBoarding.this)) {
                    if (position == 0) {
                        ivSteps.setImageResource(R.drawable.onboarding_pink_3_3);
                    } else if (position == 1) {
                        ivSteps.setImageResource(R.drawable.onboarding_pink_2_3);
                    } else {
                        ivSteps.setImageResource(R.drawable.onboarding_pink_1_3);
                    }
                } else {
                    if (position == 0) {
                        ivSteps.setImageResource(R.drawable.onboarding_pink_1_3);
                    } else if (position == 1) {
                        ivSteps.setImageResource(R.drawable.onboarding_pink_2_3);
                    } else {
                        ivSteps.setImageResource(R.drawable.onboarding_pink_3_3);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * The Handler is bound to the looper of the calling thread. The worker thread only posts
     * finish back to it, so finish runs later on that thread rather than immediately.
     */
    public void endOnBoarding() {
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        }).start();
    }

    protected void finishWithIntent(Intent intent) {
        // When the activity is embedded in a parent activity, the result is set on the parent.
        // Otherwise it is set here. Either way the activity then finishes.
        if (this.getParent() == null) {
            this.setResult(RESULT_OK, intent);
        } else {
            this.getParent().setResult(RESULT_OK, intent);
        }
        finish();
    }

    private void startClick() {
        Intent intent = new Intent();
        intent.putExtra("STARTINVITING", 1);
        finishWithIntent(intent);
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is created on each call, and its "order" argument is position + 1.
            // For example, position 0 gives order 1.
            Fragment fragment = new FragmentInviteFriendOnBoarding();
            Bundle args = new Bundle();
            args.putInt("order", position + 1);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at three pages. This count also bounds the clamp on the right-to-left starting
            // page and the three-way step image choice.
            return 3;
        }
    }
}
