/*
 * Builds a loading bottom sheet that the user cannot dismiss and that shows two helpful tips, each
 * with one phrase emphasized. displayModal locks cancellation, fills both tip views through
 * formatHelpfulTip, expands the sheet and shows it. Back presses are swallowed, so only code can
 * close it.
 */
package com.selnenia.vivabahrain.feature.ekyc2.element;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

@SuppressWarnings("FieldCanBeLocal")
public class BottomSheetApplicantDataLoading extends BottomSheetBase {

    public BottomSheetApplicantDataLoading(Context context) {
        super(context);
        setContentView(R.layout.sheet_ekyc2_applicant_data_loading);
    }

    /**
     * One flag controls both swipe-to-hide on the sheet behavior and cancel-on-outside-touch, so
     * false stops the user from closing the sheet by dragging it or tapping the dimmed area.
     */
    @Override
    public void setCancelable(boolean cancelable) {
        if (cancelable) {
            getBehavior().setHideable(true);
            setCanceledOnTouchOutside(true);
        } else {
            getBehavior().setHideable(false);
            setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Leaving this override empty means the back key never dismisses this sheet, even after
     * setCancelable(true).
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    public void displayModal() {
        setCancelable(false);
        ((TextView) findViewById(R.id.txtHelpfulTip1)).setText(formatHelpfulTip(
                R.string.ekyc2_applicant_data_loading_helpful_tip1,
                R.string.ekyc2_applicant_data_loading_helpful_tip1_bold));
        ((TextView) findViewById(R.id.txtHelpfulTip2)).setText(formatHelpfulTip(
                R.string.ekyc2_applicant_data_loading_helpful_tip2,
                R.string.ekyc2_applicant_data_loading_helpful_tip2_bold));

        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        show();
    }

    private SpannableString formatHelpfulTip(int tipResId, int boldResId) {
        String tip = getContext().getString(tipResId);
        String boldTxt = getContext().getString(boldResId);
        SpannableString helpfulTip = new SpannableString(tip);
        // The span covers the first occurrence of the bold phrase, which is expected to appear
        // inside the tip. For the tip "Keep your ID ready" and the bold text "ID", the start is 10
        // and spanEnd is 12.
        int spanEnd = tip.indexOf(boldTxt) + boldTxt.length();
        try {
            Typeface fontSTCForward = Typeface.createFromAsset(getContext().getResources().getAssets(),
                    "fonts/stcforward_extrabold.ttf");
            // StyleSpan applies only the style flags that the loaded font reports, not the font
            // face itself.
            helpfulTip.setSpan(new StyleSpan(fontSTCForward.getStyle()), tip.indexOf(boldTxt),
                    spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            // If loading the font asset fails, the same range gets a plain bold span instead.
            helpfulTip.setSpan(new StyleSpan(Typeface.BOLD), tip.indexOf(boldTxt),
                    spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return helpfulTip;
    }


}
