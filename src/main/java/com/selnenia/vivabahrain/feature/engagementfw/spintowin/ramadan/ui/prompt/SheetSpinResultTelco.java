/*
 * Offers a telco prize from a spin and lets the user activate it. The constructor sets the title
 * and button text, and the primary button runs activateNow. That method sends the activation
 * request on a background thread and handles the reply on the main thread. On success it calls
 * onActivated on the listener and closes the sheet; on failure it restores the buttons and shows
 * an error dialog that closes the sheet when it is dismissed. The secondary button only closes the
 * sheet, and the skeleton methods follow the same order as the other result sheets:
 * displaySkeleton first, then displayWin.
 */
package com.selnenia.vivabahrain.feature.engagementfw.spintowin.ramadan.ui.prompt;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementSpin;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class SheetSpinResultTelco extends BottomSheetBase {

    public interface ISpinResultTelco {
        void onActivated();
    }

    private ISpinResultTelco listener = null;
    /**
     * Kept so activateNow can read the screen and wheel id on every attempt, including retries
     * after a failure.
     */
    private EngagementSpin spin = null;

    /**
     * Used on the main thread to pre-process the reply and to show either error dialog.
     */
    private final ActionBarActivityBase parentActivity;

    public SheetSpinResultTelco(ActionBarActivityBase parentActivity, EngagementSpin spin) {
        super(parentActivity);
        setContentView(R.layout.sheet_spin_to_win_result_telco_prize);
        this.parentActivity = parentActivity;
        loadComponents();

        ((TextView)findViewById(R.id.txtSuccessHeader)).setText(spin.getOfferTitle());
        ((Button)findViewById(R.id.btn1)).setText(spin.getWinCta());

        initialize(spin);
    }

    private void initialize(final EngagementSpin spin) {
        this.spin = spin;

        findViewById(R.id.btn1).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onPerformClick(View view) {

                activateNow();
            }
        });

        findViewById(R.id.btn2).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onPerformClick(View view) {
                dismiss();
            }
        });
    }

    public void display(ISpinResultTelco listener) {
        this.listener = listener;
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        show();
    }

    public void displaySkeleton(ISpinResultTelco listener) {
        display(listener);

        ((SkeletonLayout)findViewById(R.id.skeletonIvSuccess)).showSkeleton();
        ((SkeletonLayout)findViewById(R.id.skeletonTxtSuccessHeader)).showSkeleton();
        ((SkeletonLayout)findViewById(R.id.skeletonBtn1)).showSkeleton();
        ((SkeletonLayout)findViewById(R.id.skeletonBtn2)).showSkeleton();
    }

    public void displayWin() {
        ((SkeletonLayout)findViewById(R.id.skeletonIvSuccess)).showOriginal();
        ((SkeletonLayout)findViewById(R.id.skeletonTxtSuccessHeader)).showOriginal();
        ((SkeletonLayout)findViewById(R.id.skeletonBtn1)).showOriginal();
        ((SkeletonLayout)findViewById(R.id.skeletonBtn2)).showOriginal();
    }


    private void activateNow() {
        View pbLaunchLoading = findViewById(R.id.pbConfirmLoading);
        Button btn1 = findViewById(R.id.btn1);
        Button btn2 = findViewById(R.id.btn2);

        // Shows progress, removes the click handler and hides the second button, so no second
        // request or close can start while one is running.
        pbLaunchLoading.setVisibility(View.VISIBLE);
        btn1.setOnClickListener(null);
        btn1.setText("");
        btn2.setVisibility(View.INVISIBLE);

        Thread thread = new Thread(() -> {
            // Runs off the main thread. The final true is passed unchanged to the data layer.
            DataResult result = DataAccess.getInstance().updateSpinToWinTelcoCampaignNative(spin.getScreen(), spin.getWheelId(), true);

            // Views may only be touched on the main thread, so the reply is handled in a runnable
            // posted to the main looper.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    // When preProcessResult returns true, the parent activity has taken the result
                    // and this sheet does nothing more with it.
                    if(!parentActivity.preProcessResult(result)) {

                        if(result.failed()) {

                            pbLaunchLoading.setVisibility(View.GONE);
                            // Re-arms the button for a retry with a plain listener that calls
                            // activateNow again.
                            btn1.setOnClickListener(view -> activateNow());
                            btn1.setText(R.string.spintowin_telco_act_activate_now);
                            btn2.setVisibility(View.VISIBLE);

                            if(result.failedWithApiError())
                                parentActivity.displayApiError(result.getApiError(),
                                        () -> dismiss());

                            else
                                parentActivity.displayErrorDialog(result,
                                        () -> dismiss());

                        } else {

                            if(listener != null) {
                                listener.onActivated();
                            }

                            dismiss();
                        }
                    }
                } catch (Exception e) {
                    // Any exception while handling the reply closes the sheet. An exception thrown
                    // by dismiss itself is swallowed.
                    try { dismiss();  } catch (Exception ee) {}
                }

            });
        });

        thread.start();
    }

    // VIEW
    private void loadComponents() {

    }
}
