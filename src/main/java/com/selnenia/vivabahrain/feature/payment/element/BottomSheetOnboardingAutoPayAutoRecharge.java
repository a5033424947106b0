/*
 * Onboarding form of the auto-pay or auto-recharge prompt: a full-height bottom sheet built with
 * BottomSheetDialogDefaultTheme whose title and description use onboarding strings, while the
 * header and button labels are the regular ones for the chosen Source. The constructor inflates
 * the layout and wires the buttons, and display keeps the optional listener, expands the sheet and
 * shows it. An enable or cancel click logs a Segment event named for the source, calls the
 * listener if present and dismisses the sheet. The No button and the header close icon both go
 * through the cancel path.
 */
package com.selnenia.vivabahrain.feature.payment.element;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.Environment;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class BottomSheetOnboardingAutoPayAutoRecharge extends BottomSheetBase {

    /**
     * Chooses both the texts shown and the analytics event names sent.
     */
    public enum Source {
        BILL,
        RECHARGE
    }

    public interface IBottomSheetAutoPayAutoRechargeListener {
        void onEnabled();
        void onCancel();
    }


    private IBottomSheetAutoPayAutoRechargeListener listener = null;
    private Source source = Source.BILL;

    /**
     * The theme is handed to the base constructor before inflation. source is assigned before
     * initialize because initialize reads it, and the click listener fields already exist here,
     * since field initializers run right after super returns.
     */
    public BottomSheetOnboardingAutoPayAutoRecharge(Context context, Source source) {
        super(context, R.style.BottomSheetDialogDefaultTheme);
        setContentView(R.layout.sheet_onboarding_autopay_autorecharge);
        this.source = source;
        loadComponents();
        initialize();
    }

    private void initialize() {
        // BILL picks the autopay texts; RECHARGE, the only other value, falls through to the
        // recharge texts.
        if (source.equals(Source.BILL)) {
            ((Button) findViewById(R.id.btnEnable)).setText(R.string.bill_payment_autopay_enable);
            ((Button) findViewById(R.id.btnNo)).setText(R.string.bill_payment_autopay_no);
            ((TextView) findViewById(R.id.txtHeader)).setText(R.string.bill_payment_autopay);
            ((TextView) findViewById(R.id.txtAutopayTitle)).setText(R.string.bill_payment_onboarding_autopay_title);
            ((TextView) findViewById(R.id.txtAutopayDesc)).setText(R.string.bill_payment_onboarding_autopay_desc);
        } else {
            ((Button) findViewById(R.id.btnEnable)).setText(R.string.recharge_autorecharge_enable);
            ((Button) findViewById(R.id.btnNo)).setText(R.string.recharge_autorecharge_no);
            ((TextView) findViewById(R.id.txtHeader)).setText(R.string.recharge_autorecharge);
            ((TextView) findViewById(R.id.txtAutopayTitle)).setText(R.string.recharge_onboarding_autorecharge_title);
            ((TextView) findViewById(R.id.txtAutopayDesc)).setText(R.string.recharge_onboarding_autorecharge_desc);
        }

        findViewById(R.id.btnEnable).setOnClickListener(clickListenerEnable);
        findViewById(R.id.btnNo).setOnClickListener(clickListenerCancel);
        findViewById(R.id.ivHeaderClose).setOnClickListener(clickListenerCancel);
    }

    private void loadComponents() {
    }


    /**
     * A null listener is allowed, because each handler checks it. Peek height is set to the y
     * value of Environment.getScreenSize so the collapsed state already covers the screen, and the
     * sheet is then set to expanded.
     */
    public void display(IBottomSheetAutoPayAutoRechargeListener listener) {
        this.listener = listener;
        this.getBehavior().setPeekHeight(Environment.getScreenSize(this.getContext()).y);
        this.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        // Runs after the dialog is shown, once design_bottom_sheet exists, and sets that
        // container's height to the system display height in pixels. The cast assumes the
        // container's parent is a CoordinatorLayout, and the listener is set before show() so it
        // applies to the first show.
        this.setOnShowListener(dialog -> {
            FrameLayout bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                layoutParams.height = Resources.getSystem().getDisplayMetrics().heightPixels;
                bottomSheet.setLayoutParams(layoutParams);
            }
        });
        show();
    }

    /**
     * Blanks the label and removes the click listener while the spinner shows, so repeated taps
     * cannot call onEnabled twice.
     */
    private void displayEnableProgress() {
        ((Button) findViewById(R.id.btnEnable)).setText("");
        findViewById(R.id.pbLoadingBtnEnable).setVisibility(View.VISIBLE);
        findViewById(R.id.btnEnable).setOnClickListener(null);
    }

    /**
     * Reverses displayEnableProgress with the same source-dependent label choice as initialize and
     * reattaches the same listener object.
     */
    private void hideEnableProgress() {
        ((Button) findViewById(R.id.btnEnable)).setText(source.equals(Source.BILL) ? R.string.bill_payment_autopay_enable : R.string.recharge_autorecharge_enable);
        findViewById(R.id.pbLoadingBtnEnable).setVisibility(View.GONE);
        findViewById(R.id.btnEnable).setOnClickListener(clickListenerEnable);
    }


    /**
     * Held in fields so that the enable listener removed during progress can be restored as the
     * identical instance.
     */
    private final View.OnClickListener clickListenerEnable = this::onClickEnable;

    private final View.OnClickListener clickListenerCancel = this::onClickCancel;

    private void onClickCancel(View view) {
        if (getContext() != null) {
            if (source.equals(Source.BILL)) {
                Analytics.with(getContext()).track("PAR - No Auto Pay Clicked",
                        new Properties().putValue("Event name", "button click"));
            } else {
                Analytics.with(getContext()).track("PAR - No Auto Recharge Clicked",
                        new Properties().putValue("Event name", "button click"));
            }
        }
        if (listener != null) {
            listener.onCancel();
        }
        dismiss();
    }

    /**
     * The spinner is shown only while onEnabled runs synchronously; afterwards the button is
     * restored and the sheet dismissed regardless of the listener's outcome.
     */
    private void onClickEnable(View view) {
        if (getContext() != null) {
            if (source.equals(Source.BILL)) {
                Analytics.with(getContext()).track("PAR - Enable Auto Pay Clicked",
                        new Properties().putValue("Event name", "button click"));
            } else {
                Analytics.with(getContext()).track("PAR - Enable Auto Recharge Clicked",
                        new Properties().putValue("Event name", "button click"));
            }
        }
        displayEnableProgress();
        if (listener != null) {
            listener.onEnabled();
        }
        hideEnableProgress();
        dismiss();
    }

}
