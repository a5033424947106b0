/*
 * Walks the user through a three-step eSIM install tutorial in a bottom sheet, with images in a
 * ViewPager2 and a row of step pointers under them. initialize resets everything to step 1, and
 * each tap on the continue handler moves the page, the pointers and the description forward one
 * step. On the last step btn1 is relabelled and rewired to the get-started handler, which
 * dismisses the sheet and then notifies the listener. display and displayModal both call
 * initialize before show, and the click handlers depend on this because they use the views it
 * looks up.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.esim.element;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.adapter.AdapterEsimIaInstallTutorial;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class BottomSheetEsimInstallTutorial extends BottomSheetBase {

    /**** Listeners ****/
    public interface IEsimInstallTutorial {
        void onGetStarted();
    }

    /**** Variables ****/
    private final ActionBarActivityBase activity;
    private boolean cancellable = true;
    /**
     * Current step, 0 to 2. initialize resets it, and at 2 the continue handler does
     * nothing.
     */
    private int index = 0;
    /**
     * btn1's text as the layout defines it, saved in the constructor so initialize can restore it
     * after the last step has replaced it with the get-started text.
     */
    private CharSequence continueText;
    /**
     * Pointer row, in which child i marks page i.
     */
    private LinearLayout llEoaPointers;
    /**
     * Swiping is turned off in initialize, so this pager moves only through the continue handler.
     */
    private ViewPager2 vpImages;
    private IEsimInstallTutorial listener = null;

    /**** Constructor ****/
    public BottomSheetEsimInstallTutorial(ActionBarActivityBase activity) {
        super(activity);
        this.activity = activity;
        setContentView(R.layout.sheet_esim_ia_install_tutorial);
        continueText = ((Button)findViewById(R.id.btn1)).getText();
    }

    /**** Public Functions ****/
    @Override
    public void setCancelable(boolean cancelable) {
        // Hideable false stops swipe-to-hide and the outside-touch flag stops taps outside from
        // closing the sheet; onBackPressed also reads the stored flag.
        this.cancellable = cancelable;
        if(cancelable) {
            getBehavior().setHideable(true);
            setCanceledOnTouchOutside(true);
        } else {
            getBehavior().setHideable(false);
            setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored while the sheet is not cancellable.
        if(cancellable) super.onBackPressed();
    }

    public void display(IEsimInstallTutorial listener) {
        this.listener = listener;
        initialize();
        // Opens fully expanded; displayModal skips this and keeps the behavior's current state.
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        show();
    }
    public void displayModal(IEsimInstallTutorial listener) {
        this.listener = listener;
        initialize();
        // Called after initialize, which never reads the cancellable flag, so the order makes no
        // difference there.
        setCancelable(false);
        show();
    }

    /**** Private Functions ****/
    private void initialize() {
        // -- Find components --
        llEoaPointers = findViewById(R.id.llEoaPointers);

        // -- Initiate buttons --
        index = 0;
        ((Button)findViewById(R.id.btn1)).setText(continueText);
        // Rewired on every initialize because the last step swaps in the get-started handler.
        findViewById(R.id.btn1).setOnClickListener(clickListenerContinue);

        // -- Load vp --
        vpImages = findViewById(R.id.vpImages);
        vpImages.setUserInputEnabled(false);
        AdapterEsimIaInstallTutorial adapter = new AdapterEsimIaInstallTutorial(this.activity);
        // Keeps up to three pages on each side of the current one attached, so the next page is
        // ready before the continue handler moves to it.
        vpImages.setOffscreenPageLimit(3);
        vpImages.setAdapter(adapter);

        // -- Initiate description --
        ((TextView)findViewById(R.id.txtStepDescription)).setText(getStep1Message());

        // -- Handle pointers --
        adjustPointers(0);
    }
    /**
     * Advances one step per tap. Trace: index 0 to 1 shows page 1 and the step 2 text; index 1 to
     * 2 shows page 2 and the step 3 text and switches btn1 to get started.
     */
    private final View.OnClickListener clickListenerContinue = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(index < 2) {
                index++;
                vpImages.setCurrentItem(index);
                adjustPointers(index);

                if(index == 2) {
                    ((Button)findViewById(R.id.btn1)).setText(R.string.esim_ia_install_tutorial_get_started);
                    // initialize wires btn1 back to continue and restores its text.
                    findViewById(R.id.btn1).setOnClickListener(clickListenerGetStarted);
                }

                if(index == 1) ((TextView)findViewById(R.id.txtStepDescription)).setText(getStep2Message());
                else if(index == 2) ((TextView)findViewById(R.id.txtStepDescription)).setText(getStep3Message());
            }
        }
    };
    /**
     * Highlights the first strBold.length() characters, so the bold phrase has to be the start of
     * the description; for example, a bold phrase of 5 characters styles indexes 0 to 4. The font
     * file is loaded only to read its style for the StyleSpan. If loading throws, the fallback
     * sets a plain bold span and no color.
     */
    private SpannableString getStep1Message() {
        String description = activity.getString(R.string.esim_ia_install_tutorial_step1_desc);
        String strBold = activity.getString(R.string.esim_ia_install_tutorial_step1_desc_bold);
        SpannableString ss = new SpannableString(description);
        try {
            Typeface typefaceSpannable = Typeface.createFromAsset(activity.getResources().getAssets(), "fonts/stcforward_extrabold.ttf");
            ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorPrimary)), 0, strBold.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new StyleSpan(typefaceSpannable.getStyle()), 0, strBold.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            // Just bold in case font was not found
            ss.setSpan(new StyleSpan(Typeface.BOLD),0, strBold.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }
    /**
     * Step 2 has no highlighted part.
     */
    private SpannableString getStep2Message() {
        String description = activity.getString(R.string.esim_ia_install_tutorial_step2_desc);
        return new SpannableString(description);
    }
    /**
     * Styles two phrases the same way step 1 styles its one, but finds them anywhere in the text;
     * indexOf matches only the first occurrence of each. The fallback sets bold with no color.
     */
    private SpannableString getStep3Message() {
        String description = activity.getString(R.string.esim_ia_install_tutorial_step3_desc);
        String strBold1 = activity.getString(R.string.esim_ia_install_tutorial_step3_desc_bold_1);
        String strBold2 = activity.getString(R.string.esim_ia_install_tutorial_step3_desc_bold_2);
        SpannableString ss = new SpannableString(description);
        // Both bold strings must occur in description. indexOf returning -1 gives a negative start
        // and setSpan throws. Example: description "Tap Add eSIM", strBold1 "Add" gives start 4,
        // end 7.
        int ssBold1End = description.indexOf(strBold1) + strBold1.length();
        int ssBold2End = description.indexOf(strBold2) + strBold2.length();

        try {
            Typeface typefaceSpannable = Typeface.createFromAsset(activity.getResources().getAssets(), "fonts/stcforward_extrabold.ttf");
            ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorPrimary)), description.indexOf(strBold1), ssBold1End, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new StyleSpan(typefaceSpannable.getStyle()), description.indexOf(strBold1), ssBold1End, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorPrimary)), description.indexOf(strBold2), ssBold2End, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new StyleSpan(typefaceSpannable.getStyle()), description.indexOf(strBold2), ssBold2End, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            // Just bold in case font was not found
            ss.setSpan(new StyleSpan(Typeface.BOLD),description.indexOf(strBold1), ssBold1End, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new StyleSpan(Typeface.BOLD),description.indexOf(strBold2), ssBold2End, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }
    /**
     * Rewrites every pointer on each call: the one at position index gets the selected drawable
     * and the wider width, and all others get the unselected drawable and size, so an earlier
     * highlight never has to be cleared separately. Each child has to contain a viewPointer view.
     */
    private void adjustPointers(int index) {
        // -- Activate pointer --
        for (int i = 0; i < llEoaPointers.getChildCount(); i++) {
            View view = llEoaPointers.getChildAt(i).findViewById(R.id.viewPointer);
            if (index == i) {
                view.setBackgroundResource(R.drawable.shape_eoa_hp_pointer_selected);
                view.getLayoutParams().width = (int) activity.getResources().getDimension(R.dimen.eoa_hp_pointer_width_selected);
            } else {
                view.getLayoutParams().width = (int) activity.getResources().getDimension(R.dimen.eoa_hp_pointer_size);
                view.setBackgroundResource(R.drawable.shape_eoa_hp_pointer_unselected);
            }
        }
    }
    private final OnSingleClickListener clickListenerGetStarted = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            // Dismisses before notifying, so the listener runs with the sheet already closing;
            // with a null listener the tap only closes the sheet.
            dismiss();
            if(listener != null) listener.onGetStarted();
        }
    };

}
