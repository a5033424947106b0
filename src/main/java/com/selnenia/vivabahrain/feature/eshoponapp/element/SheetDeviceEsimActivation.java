/*
 * Shows a bottom sheet where the user picks one of two eSIM activation paths, AUTO or MANUAL, and
 * reports that choice back through ISheetDeviceEsimActivation. The constructor inflates the
 * layout, wires the two option cards and starts with Continue disabled. A preselected Option is
 * replayed through autoClicked or manualClicked so the cards and the button agree with it. Tapping
 * a card records optionSelected, swaps the check marks and backgrounds, and arms Continue, which
 * notifies the listener and then dismisses. The listener is supplied by display or displayModal,
 * and Learn More works only after setHostActivity.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.element;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class SheetDeviceEsimActivation extends BottomSheetBase {

    /**
     * NA means nothing is chosen yet; passed to the constructor, it leaves both cards unchecked
     * and Continue disabled.
     */
    public enum Option {
        NA,
        AUTO,
        MANUAL
    }

    /**
     * Continue is armed only after a card sets optionSelected to AUTO or MANUAL, so a tap on
     * Continue with a listener present fires exactly one of these.
     */
    public interface ISheetDeviceEsimActivation {
        void onOptionAuto();
        void onOptionManual();
    }

    /**
     * Stays null until display or displayModal runs; continueClicked then skips the callback but
     * still dismisses.
     */
    private ISheetDeviceEsimActivation listener;
    /**
     * The tutorial sheet needs an activity rather than this dialog's context; while this is null,
     * Learn More does nothing.
     */
    private FragmentActivity hostActivity = null;

    /**
     * Holds the last value given to setCancelable; onBackPressed reads it because that override
     * does not delegate to the dialog's own cancel flag.
     */
    private boolean isCancellable = true;
    /**
     * Distinct from the constructor parameter of the same name: this field changes only in
     * autoClicked or manualClicked, and continueClicked reads it.
     */
    private Option optionSelected = Option.NA;
    private View ivClose;

    /**
     * setContentView must run before loadComponents, because every findViewById here searches the
     * inflated layout.
     */
    public SheetDeviceEsimActivation(Context context, Option optionSelected) {
        super(context, R.style.AppBottomSheetDialogTheme);

        setContentView(R.layout.sheet_eoa_device_esim_activation);

        loadComponents();
        initialize(optionSelected);
    }

    @Override
    public void setCancelable(boolean isCancellable) {
        this.isCancellable = isCancellable;

        if (isCancellable) {
            getBehavior().setHideable(true);
            setCanceledOnTouchOutside(true);
        } else {
            getBehavior().setHideable(false);
            setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onBackPressed() {
        if (isCancellable)
            super.onBackPressed();
    }

    private void loadComponents() {
        ivClose = findViewById(R.id.ivClose);
    }

    private void initialize(Option optionSelected) {

        ivClose.setOnClickListener(view -> dismiss());

        // Both cards reuse the same inner ids, so each lookup is scoped to its card first
        // (viewAuto or viewManual) to reach the right viewClick.
        findViewById(R.id.viewAuto).findViewById(R.id.viewClick).setOnClickListener(clickListenerAuto);
        findViewById(R.id.viewManual).findViewById(R.id.viewClick).setOnClickListener(clickListenerManual);
        findViewById(R.id.viewManual).findViewById(R.id.txtLearnMore).setOnClickListener(clickListenerLearnMore);
        // Continue starts with a null click listener so it cannot fire before an option is chosen.
        disableButtonAct((Button) findViewById(R.id.btnContinue));

        // Example: Option.MANUAL runs manualClicked, which checks the manual card and enables
        // Continue at once.
        if (optionSelected.equals(Option.MANUAL))
            manualClicked();
        else if (optionSelected.equals(Option.AUTO))
            autoClicked();
        else {
            findViewById(R.id.viewAuto).findViewById(R.id.llCheck).setVisibility(View.GONE);
            findViewById(R.id.viewManual).findViewById(R.id.llCheck).setVisibility(View.GONE);

            findViewById(R.id.viewAuto).findViewById(R.id.clContent).setBackgroundResource(R.drawable.shape_eoa_device_esim_activation_bg);
            findViewById(R.id.viewManual).findViewById(R.id.clContent).setBackgroundResource(R.drawable.shape_eoa_device_esim_activation_bg);
        }
    }

    /**
     * The sheet is made non-cancellable before show, so back, swipe and outside taps are ignored
     * from the first frame.
     */
    public void displayModal(ISheetDeviceEsimActivation listener) {
        this.listener = listener;
        setCancelable(false);
        show();
    }

    /**
     * Keeps whatever cancellable state is current, which is true unless setCancelable was called.
     */
    public void display(ISheetDeviceEsimActivation listener) {
        this.listener = listener;
        show();
    }

    public void setHostActivity(FragmentActivity activity) {
        this.hostActivity = activity;
    }

    // Disable the button
    protected void disableButtonAct(Button button) {
        button.setBackgroundResource(R.drawable.button_disabled);
        button.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
        button.setOnClickListener(null);
    }
    // Enable the button
    protected void enableButtonAct(Button button, View.OnClickListener listener) {
        button.setBackgroundResource(R.drawable.rippleeffectbutton);
        button.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
        button.setOnClickListener(listener);
    }

    private final OnSingleClickListener clickListenerLearnMore = new OnSingleClickListener() {
        @Override
        public void onPerformClick(@NonNull View view) {
            learnMoreClicked();
        }
    };
    private final OnSingleClickListener clickListenerContinue = new OnSingleClickListener() {
        @Override
        public void onPerformClick(@NonNull View view) {
            continueClicked();
        }
    };
    private final OnSingleClickListener clickListenerAuto = new OnSingleClickListener() {
        @Override
        public void onPerformClick(@NonNull View view) {
            autoClicked();
        }
    };
    private final OnSingleClickListener clickListenerManual = new OnSingleClickListener() {
        @Override
        public void onPerformClick(@NonNull View view) {
            manualClicked();
        }
    };
    /**
     * The check mark, background and Continue state are all set together here, so the UI always
     * matches optionSelected.
     */
    private void autoClicked() {
        optionSelected = Option.AUTO;
        findViewById(R.id.viewAuto).findViewById(R.id.llCheck).setVisibility(View.VISIBLE);
        findViewById(R.id.viewManual).findViewById(R.id.llCheck).setVisibility(View.GONE);

        findViewById(R.id.viewAuto).findViewById(R.id.clContent).setBackgroundResource(R.drawable.shape_eoa_device_esim_activation_selected_bg);
        findViewById(R.id.viewManual).findViewById(R.id.clContent).setBackgroundResource(R.drawable.shape_eoa_device_esim_activation_bg);
        enableButtonAct((Button) findViewById(R.id.btnContinue), clickListenerContinue);
    }
    private void manualClicked() {
        optionSelected = Option.MANUAL;
        findViewById(R.id.viewAuto).findViewById(R.id.llCheck).setVisibility(View.GONE);
        findViewById(R.id.viewManual).findViewById(R.id.llCheck).setVisibility(View.VISIBLE);

        findViewById(R.id.viewAuto).findViewById(R.id.clContent).setBackgroundResource(R.drawable.shape_eoa_device_esim_activation_bg);
        findViewById(R.id.viewManual).findViewById(R.id.clContent).setBackgroundResource(R.drawable.shape_eoa_device_esim_activation_selected_bg);
        enableButtonAct((Button) findViewById(R.id.btnContinue), clickListenerContinue);
    }

    /**
     * Dismissal happens whether or not a listener is set, so Continue always closes the sheet.
     */
    private void continueClicked() {
        if (listener != null) {
            if (optionSelected.equals(Option.AUTO))
                listener.onOptionAuto();
            else if (optionSelected.equals(Option.MANUAL))
                listener.onOptionManual();
        }

        dismiss();
    }
    /**
     * Opens the tutorial as a separate sheet on top of this one; this sheet stays open.
     */
    private void learnMoreClicked() {
        if (hostActivity == null)
            return;

        new SheetDevicePlanEsimTutorial(hostActivity).display();
    }
}
