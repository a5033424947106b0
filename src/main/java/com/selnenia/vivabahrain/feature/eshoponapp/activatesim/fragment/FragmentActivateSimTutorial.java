/*
 * Renders one page of a six-step activation tutorial, choosing its layout and text by the page
 * index passed to the base constructor. The adapter supplies the discount text as an argument, and
 * onInitialize reads it. Step 0 and every index of 5 or more fill txtStepDescription with a
 * formatted message that highlights the discount, and step 0 also highlights a fixed phrase. Pages
 * 1 to 4 show their layouts unchanged. The save, restore, listener, refresh and update hooks do
 * nothing here.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.activatesim.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentTutorialPage;

public class FragmentActivateSimTutorial extends FragmentTutorialPage {
    public FragmentActivateSimTutorial() {
    }

    public FragmentActivateSimTutorial(int index) {
        super(index);
    }


    @Override
    protected int getContentView() {
        // Indexes 0 to 4 map to their own layouts. Index 5, and any other value including
        // negatives, falls through to the last layout.
        switch (index) {
            case 0: {
                return R.layout.fragment_actsim_tutorial_0;
            }
            case 1: {
                return R.layout.fragment_actsim_tutorial_1;
            }
            case 2: {
                return R.layout.fragment_actsim_tutorial_2;
            }
            case 3: {
                return R.layout.fragment_actsim_tutorial_3;
            }
            case 4: {
                return R.layout.fragment_actsim_tutorial_4;
            }
        }
        return R.layout.fragment_actsim_tutorial_5;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        // Stays null when there are no arguments or the key is absent. The message builders then
        // format with an empty string.
        String selfActivationSimDiscount = null;
        if (getArguments() != null && getArguments().getString("SAS_DISCOUNT") != null)
            selfActivationSimDiscount = getArguments().getString("SAS_DISCOUNT");
        // Only step 0 and the default branch touch the view. The default branch covers index 5 and
        // beyond and uses the step-5 string through getStep4Message.
        switch (index) {
            case 0: {
                ((TextView) v.findViewById(R.id.txtStepDescription)).setText(getStep0Message(selfActivationSimDiscount));
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                break;
            }
            case 4: {
                break;
            }
            default: {
                ((TextView) v.findViewById(R.id.txtStepDescription)).setText(getStep4Message(selfActivationSimDiscount));
            }
        }
    }

    @Override
    protected void onInitializeListeners(Context context) {

    }

    @Override
    protected void onRefreshNeeded() {

    }

    @Override
    public void update(Object... param) {

    }


    /**
     * Builds the step-0 text by inserting the discount into its format string, then colours and
     * emboldens two ranges: the bold phrase resource and the discount itself. Returns an empty
     * string when the fragment is not attached to an activity.
     */
    private SpannableString getStep0Message(String selfActivationSimDiscount) {
        FragmentActivity a = getActivity();
        if (a == null) return new SpannableString("");

        String fullMessage = String.format(getString(R.string.actsim_tutorial_step_0_desc), selfActivationSimDiscount != null ? selfActivationSimDiscount : "");
        String willBeSet = getActivity().getString(R.string.actsim_tutorial_step_0_desc_bold_1);

        SpannableString completeSpannable = new SpannableString(fullMessage);

        // Both ranges are located by searching the formatted text. For example, if the discount
        // "20%" begins at character 15, its span covers 15 to 18.
        int idx = fullMessage.indexOf(willBeSet);
        // With no discount, start and end are both 0, so the discount spans become empty ranges at
        // the start of the text.
        int startDiscountExp = selfActivationSimDiscount == null ? 0 : fullMessage.indexOf(selfActivationSimDiscount);
        int endDiscountExp = startDiscountExp + (selfActivationSimDiscount != null ? selfActivationSimDiscount.length() : 0);

        completeSpannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorPrimary)), idx, idx + willBeSet.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        completeSpannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorPrimary)), startDiscountExp, endDiscountExp, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The style span takes the style reported by the extra-bold asset typeface. If loading the
        // asset throws, plain bold is applied to the same ranges instead.
        try {
            Typeface semibold = Typeface.createFromAsset(getActivity().getResources().getAssets(), "fonts/stcforward_extrabold.ttf");
            completeSpannable.setSpan(new StyleSpan(semibold.getStyle()), idx, idx + willBeSet.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            completeSpannable.setSpan(new StyleSpan(semibold.getStyle()), startDiscountExp, endDiscountExp, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            completeSpannable.setSpan(new StyleSpan(Typeface.BOLD), idx, idx + willBeSet.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            completeSpannable.setSpan(new StyleSpan(Typeface.BOLD), startDiscountExp, endDiscountExp, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return completeSpannable;
    }

    /**
     * Same approach as getStep0Message, but it uses the step-5 format string and highlights only
     * the discount.
     */
    private SpannableString getStep4Message(String selfActivationSimDiscount) {
        FragmentActivity a = getActivity();
        if (a == null) return new SpannableString("");

        String fullMessage = String.format(getString(R.string.actsim_tutorial_step_5_desc), selfActivationSimDiscount != null ? selfActivationSimDiscount : "");

        SpannableString completeSpannable = new SpannableString(fullMessage);

        int startDiscountExp = selfActivationSimDiscount == null ? 0 : fullMessage.indexOf(selfActivationSimDiscount);
        int endDiscountExp = startDiscountExp + (selfActivationSimDiscount != null ? selfActivationSimDiscount.length() : 0);

        completeSpannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorPrimary)), startDiscountExp, endDiscountExp, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        try {
            Typeface semibold = Typeface.createFromAsset(getActivity().getResources().getAssets(), "fonts/stcforward_extrabold.ttf");
            completeSpannable.setSpan(new StyleSpan(semibold.getStyle()), startDiscountExp, endDiscountExp, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            completeSpannable.setSpan(new StyleSpan(Typeface.BOLD), startDiscountExp, endDiscountExp, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return completeSpannable;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
