/*
 * Runs the spin-to-win wheel in a bottom sheet. The constructor copies the spin's wedges, labels
 * the wheel by wedge index and hands the target prize index to the button handler, so the outcome
 * is fixed before the user spins. Pressing the button notifies onSpinStarted, disables the button
 * and rotates the wheel with a decelerating animation to an angle inside the band for that wedge.
 * When the animation ends, determineResult maps the angle back to a wedge, plays confetti, and
 * after two seconds dismisses the sheet and reports onResult. The close icon reports
 * onSpinClosedByUser and dismisses.
 */
package com.selnenia.vivabahrain.feature.engagementfw.spintowin.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementSpin;
import com.selnenia.vivabahrain.feature.engagementfw.spintowin.model.SpinWedge;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.Random;

public class SheetSpinToWin extends BottomSheetBase {

    public enum ApiState {
        NOT_RETURNED,
        FAILED,
        SUCCESS
    }

    public interface ISpinToWin {
        void onSpinStarted(EngagementSpin spin);
        void onResult(SpinWedge wedge);

        void onSpinClosedByUser(EngagementSpin spin);
    }

    private ISpinToWin listener = null;

    /**
     * True from the start of the animation until its end. The button handler checks it so a spin
     * cannot restart mid-animation.
     */
    private boolean isSpinning = false;
    /**
     * Holds the wheel angle after the last spin, reduced to the range 0 to 360, and is the start
     * value of the next animation.
     */
    private float currentRotation = 0;

    private final ArrayList<SpinWedge> wedges = new ArrayList<>();
    ActionBarActivityBase parentActivity;
    private SpinWheelView spinWheelView;
    private final EngagementSpin spin;

    public SheetSpinToWin(ActionBarActivityBase parentActivity, final EngagementSpin spin) {
        super(parentActivity);
        setContentView(R.layout.sheet_spin_to_win);

        this.parentActivity = parentActivity;
        this.spin = spin;

        wedges.addAll(spin.getWedges());
        loadComponents();

        ((TextView)findViewById(R.id.txtTitle)).setText(spin.getWheelTitle());
        ((TextView)findViewById(R.id.txtDesc)).setText(spin.getWheelSubTitle());
        ((Button)findViewById(R.id.btn1)).setText(spin.getWheelCta());

        initialize(spin.getTargetPrize().getIndex());
    }

    private void initialize(final int targetWedge) {
        findViewById(R.id.ivClose).setOnClickListener((view) -> {
            if(listener != null) {
                listener.onSpinClosedByUser(spin);
            }
            dismiss();
        });

        spinWheelView = findViewById(R.id.spin_wheel);

        // Wedge indexes are 1-based and must run from 1 to the wedge count. Index 1 fills slot 0,
        // and an index above the count throws ArrayIndexOutOfBoundsException.
        String[] labels = new String[wedges.size()];
        for(SpinWedge wedge : wedges) {
            labels[wedge.getIndex() - 1] = wedge.getTitle();
        }
        spinWheelView.setSegmentsLabels(labels);

        findViewById(R.id.btn1).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onPerformClick(View view) {
                if(!isSpinning) {

                    startSpinToWin(targetWedge);

                    spinWheelView.setOnClickListener(null);
                    disableButton((Button)view);
                }
            }
        });
    }

    private void startSpinToWin(final int targetWedge) {
        if(listener != null) {
            listener.onSpinStarted(spin);
        }

        startSpin(targetWedge);
    }

    private void startSpin(final int targetSegment) {
        isSpinning = true;

        Random random = new Random();

        // Gives 5 to 9 full turns. The animation lasts one second per turn, so 5 to 9 seconds.
        int totalSpins = random.nextInt(5) + 5;

        // Maps the wedge index to a 45-degree band numbered 1 to 8. Indexes 1 to 6 go to bands 6
        // down to 1, index 7 goes to band 8, and any index above 7 stays at band 7. For wedge 2,
        // target becomes 5.
        int target = 7;

        if(targetSegment <= 6) {
            target -= targetSegment;
        } else if(targetSegment == 7 ) {
            target = 8;
        }

        // Random offset within the target segment
        int desiredRotation = random.nextInt(41) + (45 * target - 43);
        // Adding whole turns leaves the landing angle unchanged. For band 5 the offset is 182 to
        // 222, 2 to 3 degrees inside each edge of the band. With 6 turns and an offset of 200, the
        // end is 2360, which is 200 modulo 360.
        float endRotation = totalSpins * 360f + desiredRotation;

        ObjectAnimator animator = ObjectAnimator.ofFloat(spinWheelView, "rotation", currentRotation, endRotation);
        animator.setDuration(totalSpins * 1000L); // Change duration based on the number of spins
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                isSpinning = false;
                // Reducing modulo 360 gives back the offset, which determineResult reads as the
                // landing band.
                currentRotation = endRotation % 360;
                spinWheelView.setRotation(currentRotation);

                determineResult(currentRotation);
            }
        });
        animator.start();
    }

    private void determineResult(float finalRotation) {
        // This reverses the band mapping in startSpin and gives the 1-based wedge index. For
        // example, a rotation of 250 lies in band 6, which is wedge index 1.
        int band = (int) ((finalRotation % 360f) / 45f) + 1;
        // Band 7 (270 to 314 degrees) maps to wedge 8 and band 8 to wedge 7, mirroring the special
        // cases in startSpin.
        final int landedSegment = band <= 6 ? 7 - band : (band == 8 ? 7 : 8);
        findViewById(R.id.confetti).setVisibility(View.VISIBLE);
        ((LottieAnimationView)findViewById(R.id.confetti)).playAnimation();


        // The two-second delay lets the confetti play before the sheet closes and the listener
        // receives the wedge.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            dismiss();

            if(listener != null) {
                listener.onResult(findWedgeByIndex(landedSegment));
            }
        }, 2000);
    }

    private SpinWedge findWedgeByIndex(int index) {
        for(SpinWedge wedge : wedges) {
            if(wedge.getIndex() == index) {
                return wedge;
            }
        }
        // Returns null when no wedge has the index, and onResult then receives null.
        return null;
    }

    private void disableButton(Button button) {
        button.setBackgroundResource(R.drawable.button_disabled);
        button.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
        // Removing the listener, not only the restyling, is what stops the button from starting a
        // second spin.
        button.setOnClickListener(null);
    }

    public void display(ISpinToWin listener) {
        this.listener = listener;
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        show();
    }

    // VIEW
    private void loadComponents() {

    }
}
