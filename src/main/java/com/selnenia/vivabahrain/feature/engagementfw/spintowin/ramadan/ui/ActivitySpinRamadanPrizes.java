/*
 * Shows a user's Ramadan spin-to-win prizes as a merchant-style details screen with two tabs, one
 * for available and one for redeemed vouchers, plus a countdown to the end date of the wins.
 * onCreate builds the toolbar and views, then loadMerchant fetches the wins on a worker thread and
 * hands the result back to the main thread. On success showMerchantDetails fills the header, tells
 * every fragment to show the merchant, and either starts the countdown or collapses the counter
 * layout when there is no end date. The countdown is a CountDownTimer held in a field: onPause
 * cancels it and onResume can rebuild it.
 */
package com.selnenia.vivabahrain.feature.engagementfw.spintowin.ramadan.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.engagementfw.spintowin.ramadan.model.TimeRemaining;
import com.selnenia.vivabahrain.feature.engagementfw.spintowin.ramadan.model.WinsMerchant;
import com.selnenia.vivabahrain.feature.engagementfw.spintowin.ramadan.ui.adapter.StateAdapterSpinRamadanPrizes;
import com.selnenia.vivabahrain.feature.nontelcooffers2.ActivityNto2MerchantDetails;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.google.android.material.tabs.TabLayout;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderEffectBlur;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.util.concurrent.TimeUnit;

import org.threeten.bp.Duration;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class ActivitySpinRamadanPrizes extends ActivityNto2MerchantDetails {
    /**
     * Null whenever no countdown is running; onPause cancels it and clears it so ticks stop
     * writing to the views while the screen is paused.
     */
    private CountDownTimer countDownTimer = null;

    @Override
    protected void onPause() {
        super.onPause();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    protected void onResume() {
        // The created flag is set in onCreate, so this redraw is skipped on the first resume, when
        // the wins have not been loaded yet.
        if (!created) {
            displayCounter();
        }

        super.onResume();
    }

    @Override
    protected void adjustStatusBarAndHookInsets() {
        // Insets are hooked only on API 34 and above, on the first child of the decor's root view;
        // on older versions this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ViewGroup root = getRootViewFromDecor();
            if (root != null && root.getChildCount() > 0) {
                View contentView = root.getChildAt(0);
                hookInsets(contentView);
            }
        }
    }

    @Override
    protected void hookInsets(View contentView) {
        ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());

            // The larger of the navigation bar and the keyboard wins, e.g. a 48 px bar with a 300
            // px keyboard open gives 300 px, so content clears whichever is on top.
            int bottomPadding = Math.max(systemBars.bottom, imeInsets.bottom);

            // Only apply sides and bottom padding
            v.setPadding(systemBars.left, 0, systemBars.right, bottomPadding);
            return insets;
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result carrying BACK_TO_MERCHANT equal to 1 reloads the wins instead of going to the
        // parent's handling; any other result, including a null intent, is passed up.
        if (data != null && data.hasExtra("BACK_TO_MERCHANT") && (data.getIntExtra("BACK_TO_MERCHANT", 0) == 1)) {
            updated = true;
            loadMerchant(null);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate() {
        created = true;
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.nto_merchants_details, true);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);

        loadComponents();
        initialize();
        // Once the screen is made: its skeleton rows then come before the wins, not after a quick answer.
        waitForLoadedUI(() -> loadMerchant(null));
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_spin_to_win_ramadan_prizes;
    }

    @Override
    protected int[] getTabTitles() {
        return new int[]{
                R.string.spintowin_ramadan_prizes_available,
                R.string.spintowin_ramadan_prizes_redeemed
        };
    }

    @Override
    protected FragmentStateAdapter createStateAdapter() {
        // Tabs follow getTabTitles: position 0 is available and position 1 is redeemed.
        return new StateAdapterSpinRamadanPrizes(this, merchant);
    }

    @Override
    protected void fillTabs(TabLayout tabs) {
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            if (tab != null) {
                // The cast holds while adapter is the one built by createStateAdapter.
                View customView = ((StateAdapterSpinRamadanPrizes) adapter).getTabView(i, 0);
                tab.setCustomView(customView);
            }
        }
    }

    @Override
    protected Fragment getFragmentById(int fragmentId) {
        return ((StateAdapterSpinRamadanPrizes) adapter).getFragmentById(fragmentId);
    }

    @Override
    protected void loadMerchant(String merchantId) {
        // The id argument is ignored; the wins are fetched with a null id and the pager jumps back
        // to the first tab without animation before the skeletons show.
        vpVouchers.setCurrentItem(0, false);
        displaySkeletons();

        new Thread(() -> {
            // This call runs on the worker thread, so no view may be touched until the Handler
            // posts back to the main looper.
            final DataResult result = DataAccess.getInstance().getSpinRewardsWins(null, true);

            new Handler(Looper.getMainLooper()).post(() -> {
                // When preProcessResult returns true it has already dealt with the result, so
                // nothing else runs.
                if (preProcessResult(result)) {
                    return;
                }

                // Each failure path shows a dialog whose action closes the screen, since the
                // screen has nothing to show without the wins.
                if (result.failed()) {
                    if (result.failedWithApiError()) {
                        displayApiError(result.getApiError(), ActivitySpinRamadanPrizes.this::finish);
                    } else {
                        displayErrorDialog(result, ActivitySpinRamadanPrizes.this::finish);
                    }

                    return;
                }

                if (!result.hasValidData(ParseProvider.MerchantsResult.class)) {
                    displayErrorDialog(getString(R.string.err_generic), ActivitySpinRamadanPrizes.this::finish);
                    return;
                }

                merchantsResult = (ParseProvider.MerchantsResult) result.getData();

                // The screen's merchant comes from the winsMerchant of the result; a null one ends
                // in the generic error and finish.
                merchant = merchantsResult.winsMerchant;
                hideSkeletons();

                if (merchant != null) {
                    showMerchantDetails();
                } else {
                    displayErrorDialog(R.string.err_generic, ActivitySpinRamadanPrizes.this::finish);
                }
            });
        }).start();
    }

    @Override
    protected void displaySkeletons() {
        ((ImageView) findViewById(R.id.ivMerchantBackDrop)).setImageBitmap(null);
        ((SkeletonLayout) findViewById(R.id.skeletonTitle)).showSkeleton();
        ((SkeletonLayout) findViewById(R.id.skeletonSpan)).showSkeleton();
        // INVISIBLE rather than GONE keeps the span view's space while its skeleton is shown.
        findViewById(R.id.viewSpan).setVisibility(View.INVISIBLE);
        // Fragments get the same skeleton state through a string command, and hideSkeletons sends
        // the matching one.
        updateAllFragments("DISPLAY_SKELETONS");
    }

    @Override
    protected void hideSkeletons() {
        ((SkeletonLayout) findViewById(R.id.skeletonTitle)).showOriginal();
        ((SkeletonLayout) findViewById(R.id.skeletonSpan)).showOriginal();
        findViewById(R.id.viewSpan).setVisibility(View.VISIBLE);
        updateAllFragments("HIDE_SKELETONS");
    }

    @Override
    protected void showMerchantDetails() {
        ((TextView) findViewById(R.id.txtTitle)).setText(merchant.getName());
        ((TextView) findViewById(R.id.txtSpan)).setText(String.format(getString(R.string.spintowin_ramadan_nights_span), getWinsEndDate()));

        // merchant is always set from winsMerchant in loadMerchant, which is why this cast holds;
        // the end date decides between the countdown header and the plain layout.
        if (((WinsMerchant) merchant).hasWinsEndDate()) {
            displayCounter();
            loadBackDropImage();
            setupBlurView();
        } else {
            clearCounter();
        }

        // Fragments get the merchant last, after the header is filled.
        updateAllFragments("SHOW_DETAILS", merchant);
    }

    private void clearCounter() {
        // Without an end date the counter and backdrop go, the status bar turns white and the back
        // icon switches to a version that shows on white.
        findViewById(R.id.clCounter).setVisibility(View.GONE);
        findViewById(R.id.ivMerchantBackDrop).setVisibility(View.GONE);
        changeStatusBarColor(R.color.colorwhite, false);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        NestedScrollView nsvContent = findViewById(R.id.nsvContent);
        ConstraintLayout clContainer = findViewById(R.id.clContainer);
        View appBarLayout = findViewById(R.id.appBarLayout);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(clContainer);
        // The scroll content is re-anchored under the app bar, and height 0 means match
        // constraints, so it fills the space the hidden header leaves.
        constraintSet.connect(nsvContent.getId(), ConstraintSet.TOP, appBarLayout.getId(), ConstraintSet.BOTTOM);
        constraintSet.constrainHeight(nsvContent.getId(), 0);
        constraintSet.applyTo(clContainer);
        setToolbarTitle(R.string.spintowin_ramadan_nights_my_wins, true);
        findViewById(R.id.txtMyWins).setVisibility(View.GONE);
        ((NestedScrollView) findViewById(R.id.nsvContent)).setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) null);
    }

    private void setupBlurView() {
        // A radius of 8 is passed straight to the blur view; API 31 and above use
        // RenderEffectBlur, older versions RenderScriptBlur.
        float radius = 8f;
        BlurView blurView = findViewById(R.id.blurView);
        View decorView = getWindow().getDecorView();
        ViewGroup rootView = findViewById(R.id.clContainer);
        Drawable windowBackground = decorView.getBackground();

        var blurAlgorithm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                new RenderEffectBlur() :
                new RenderScriptBlur(this);

        // The blur samples clContainer and clears each frame with the window background.
        blurView.setupWith(rootView, blurAlgorithm)
                .setFrameClearDrawable(windowBackground)
                .setBlurRadius(radius);
    }

    private void displayCounter() {
        // Fills the four fields at once so they show values before the timer's first tick, then
        // starts the timer.
        TimeRemaining timeRemaining = getTimeRemaining();
        ((TextView) findViewById(R.id.txtDaysValue)).setText(String.valueOf(timeRemaining.days));
        ((TextView) findViewById(R.id.txtHoursValue)).setText(String.valueOf(timeRemaining.hours));
        ((TextView) findViewById(R.id.txtMinutesValue)).setText(String.valueOf(timeRemaining.minutes));
        ((TextView) findViewById(R.id.txtSecondsValue)).setText(String.valueOf(timeRemaining.seconds));

        startCounter();
    }

    private TimeRemaining getTimeRemaining() {
        // The end date must parse as a zoned date-time; a date already passed gives all zeros.
        ZonedDateTime winsEndDate = ZonedDateTime.parse(((WinsMerchant) merchant).getWinsEndDate());
        Duration timeRemaining = Duration.between(ZonedDateTime.now(), winsEndDate);

        if (timeRemaining.isNegative()) {
            return new TimeRemaining(0, 0, 0, 0);
        }

        long totalSeconds = timeRemaining.getSeconds();

        // For 93784 seconds: 93784 / 86400 gives 1 day, 7384 / 3600 gives 2 hours, 184 / 60 gives
        // 3 minutes, and 93784 % 60 gives 4 seconds.
        long days = totalSeconds / (24 * 3600);
        long hours = (totalSeconds % (24 * 3600)) / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        return new TimeRemaining(days, hours, minutes, seconds);
    }

    private String getWinsEndDate() {
        // Without an end date the span text gets empty text in place of a date.
        if (!((WinsMerchant) merchant).hasWinsEndDate())
            return "";

        ZonedDateTime winsEndDate = ZonedDateTime.parse(((WinsMerchant) merchant).getWinsEndDate());
        // The weekday is spelled out, followed by day, month and year joined by slashes.
        DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("EEEE dd/MM/yyyy");
        return winsEndDate.format(outputFormatter);
    }

    private void startCounter() {
        ZonedDateTime winsEndDate = ZonedDateTime.parse(((WinsMerchant) merchant).getWinsEndDate());
        ZonedDateTime now = ZonedDateTime.now();
        Duration duration = Duration.between(now, winsEndDate);
        // The timer's length is the time left right now, in milliseconds, and it ticks once a
        // second.
        long millisInFuture = duration.toMillis();

        countDownTimer = new CountDownTimer(millisInFuture, 1000) {
            public void onTick(long millisUntilFinished) {
                // Each tick splits the remaining time the same way as getTimeRemaining, e.g.
                // 93784000 ms gives 1 day, 26 % 24 = 2 hours, 1563 % 60 = 3 minutes and 93784 % 60
                // = 4 seconds.
                long days = TimeUnit.MILLISECONDS.toDays(millisUntilFinished);
                long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished) % 24;
                long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60;
                long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60;

                ((TextView) findViewById(R.id.txtDaysValue)).setText(String.valueOf(days));
                ((TextView) findViewById(R.id.txtHoursValue)).setText(String.valueOf(hours));
                ((TextView) findViewById(R.id.txtMinutesValue)).setText(String.valueOf(minutes));
                ((TextView) findViewById(R.id.txtSecondsValue)).setText(String.valueOf(seconds));
            }

            // When the time runs out, each field is set to 0.
            public void onFinish() {
                ((TextView) findViewById(R.id.txtDaysValue)).setText("0");
                ((TextView) findViewById(R.id.txtHoursValue)).setText("0");
                ((TextView) findViewById(R.id.txtMinutesValue)).setText("0");
                ((TextView) findViewById(R.id.txtSecondsValue)).setText("0");
            }
        }.start();
        countDownTimer.start();
    }

    @Override
    public void adjustViewPagerHeight(int position) {
        // Position 0 checks the available list and position 1 the redeemed one, and the empty view
        // shows only when that list is empty; before the merchant loads it is left as it is.
        if (merchant != null) {
            if (position == 0) {
                findViewById(R.id.viewEmpty).setVisibility(merchant.getVouchersAvailable().isEmpty() ? View.VISIBLE : View.GONE);
            } else if (position == 1) {
                findViewById(R.id.viewEmpty).setVisibility(merchant.getVouchersRedeemded().isEmpty() ? View.VISIBLE : View.GONE);
            }
        }

        super.adjustViewPagerHeight(position);
    }
}
