/*
 * Shows a bottom sheet describing a cashback promotion with a styled description, and reports the
 * user's choice through IBottomSheetDialogPromoCashback. The constructor picks one of two layouts
 * by withCancel. initialize then wires the continue button and builds the description, emphasising
 * given substrings with bold and colour spans. display must be called afterwards: it stores the
 * listener, adds the cancel button in the withCancel variant, expands the sheet and shows it.
 * Either button dismisses the sheet before notifying the listener, and with a null listener the
 * clicks only dismiss.
 */
package com.selnenia.vivabahrain.feature.home5gbb.element;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class BottomSheetPromoCashback extends BottomSheetBase {
    /**
     * Null until display stores it; both click paths check for null before calling it.
     */
    private IBottomSheetDialogPromoCashback listener;
    /**
     * Fixed at construction; decides the layout, the description text and whether display adds the
     * cancel button.
     */
    private boolean withCancel =  false;

    public BottomSheetPromoCashback(Context context) {
        super(context, R.style.AppBottomSheetDialogTheme);
        setContentView(R.layout.sheet_eoa_hbb_promo_cashback);
        loadComponents();
        initialize();
    }

    public BottomSheetPromoCashback(Context context, boolean withCancel) {
        super(context, R.style.AppBottomSheetDialogTheme);
        this.withCancel = withCancel;
        // Both layouts need btnAct and txtHeaderDesc for initialize. btnActCancel is only looked
        // up by display when withCancel picked the instead layout.
        if (withCancel)
            setContentView(R.layout.sheet_eoa_hbb_promo_cashback_instead);
        else
            setContentView(R.layout.sheet_eoa_hbb_promo_cashback);
        loadComponents();
        initialize();
    }

    private void loadComponents() {
    }

    private void initialize() {
        // Continue is wired once here, but the listener it calls is read at click time, so it uses
        // whatever display stored.
        findViewById(R.id.btnAct).setOnClickListener(clickListenerContinue);

        if(withCancel){
            // Each call adds spans to the same SpannableString, so the emphasis accumulates. Every
            // emphasised string must occur in the description, because its first index is used as
            // the span start.
            String desc =
                    getContext().getString(R.string.eoa_hbb_cashback_instead_subtext);
            SpannableString formattedDesc = new SpannableString(desc);
            formattedDesc = getFormattedSpannable(desc, formattedDesc
                    , getContext().getString(R.string.eoa_hbb_cashback_instead_bold1));
            formattedDesc = getFormattedSpannable(desc, formattedDesc
                    , getContext().getString(R.string.eoa_hbb_cashback_instead_bold2));
            formattedDesc = getFormattedSpannable(desc, formattedDesc
                    , getContext().getString(R.string.eoa_hbb_cashback_instead_bold2));
            // Unlike the earlier calls, these also colour the text, green for one substring and
            // the primary colour for the other, and they locate it in the spannable's own text.
            formattedDesc = getFormattedSpannableWithBold(formattedDesc
                    , getContext().getString(R.string.eoa_hbb_promos_cashback_desc_green_bold), R.color.colorgreen);
            formattedDesc = getFormattedSpannableWithBold(formattedDesc
                    , getContext().getString(R.string.eoa_hbb_promos_cashback_desc_purple_bold), R.color.colorPrimary);
            ((TextView) findViewById(R.id.txtHeaderDesc)).setText(formattedDesc);
        } else {
            String desc =
                    getContext().getString(R.string.eoa_hbb_promo_cashback_desc);
            SpannableString formattedDesc = new SpannableString(desc);
            formattedDesc = getFormattedSpannable(desc, formattedDesc
                    , getContext().getString(R.string.eoa_hbb_promo_cashback_desc_bold1));
            formattedDesc = getFormattedSpannable(desc, formattedDesc
                    , getContext().getString(R.string.eoa_hbb_promo_cashback_desc_bold2));
            ((TextView) findViewById(R.id.txtHeaderDesc)).setText(formattedDesc);
        }
    }

    /**
     * Finds the first occurrence of descBold in the spannable's text and gives it a bold style and
     * the given colour resource. For example, text "Get 10 BD back" with descBold "10 BD" gives
     * start 4 and end 9. The same object is modified and returned.
     */
    protected SpannableString getFormattedSpannableWithBold(SpannableString spannable, String descBold, int color){
        String desc = spannable.toString();
        int start = desc.indexOf(descBold);
        int end = desc.indexOf(descBold) + descBold.length();

        try {
            // Loading the asset throws if the font file is missing, and the catch then applies the
            // platform bold style instead. Only the loaded typeface's style value goes into the
            // StyleSpan.
            Typeface stcForwardBold = Typeface.createFromAsset(getContext().getResources().getAssets(), "fonts/stcforward_bold.ttf");
            spannable.setSpan(new StyleSpan(stcForwardBold.getStyle()), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        } catch (Exception e){
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        // The colour span is added on both paths, after the style span.
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), color)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Works like getFormattedSpannableWithBold without the colour, but the offsets come from desc,
     * so desc must be the exact text of spannable.
     */
    private SpannableString getFormattedSpannable(String desc, SpannableString spannable, String descBold){
        try {
            Typeface stcForwardBold = Typeface.createFromAsset(getContext().getResources().getAssets(), "fonts/stcforward_extrabold.ttf");
            spannable.setSpan(new StyleSpan(stcForwardBold.getStyle()), desc.indexOf(descBold),desc.indexOf(descBold) +  descBold.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        } catch (Exception e){
            spannable.setSpan(new StyleSpan(Typeface.BOLD), desc.indexOf(descBold), desc.indexOf(descBold) + descBold.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }

        return spannable;
    }

    public void display(final IBottomSheetDialogPromoCashback listener) {
        this.listener = listener;
        // Only the withCancel sheet relabels the main button and reveals the cancel button. The
        // cancel listener is created anew on each call.
        if(withCancel){
            ((Button) findViewById(R.id.btnAct)).setText(R.string.eoa_hbb_cashback_yes);
            findViewById(R.id.btnActCancel).setVisibility(View.VISIBLE);
            findViewById(R.id.btnActCancel).setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onPerformClick(View v) {
                    // Dismisses first and then calls onCancel, in the same order as the continue
                    // path.
                    dismiss();
                    if(listener!=null)
                        listener.onCancel();
                }
            });
        }

        // The expanded state is set before show so the sheet opens fully expanded.
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        show();
    }

    private void continueClicked(){
        dismiss();
        if(listener!=null)
            listener.onContinue();
    }

    /**
     * A field initialiser runs before the constructor body, so this is non-null when initialize
     * attaches it.
     */
    private final OnSingleClickListener clickListenerContinue = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            continueClicked();
        }
    };

    /**
     * Callbacks for the two buttons. onCancel is reachable only in the withCancel variant, since
     * only then is the cancel button shown and wired.
     */
    public interface IBottomSheetDialogPromoCashback {
        void onContinue();
        void onCancel();
    }
}
