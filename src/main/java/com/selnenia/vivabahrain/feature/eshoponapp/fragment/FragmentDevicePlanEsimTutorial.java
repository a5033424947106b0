/*
 * Builds one page of a four-step eSIM tutorial, choosing both the layout and the step text from
 * the page index. Indexes 0, 1 and 2 get their own pages, and any other index, including a
 * negative one, gets the fourth. onInitialize fills the step title and a description; the
 * descriptions for steps 1, 3 and 4 highlight one substring from a separate string resource, while
 * step 2 is plain text. Highlighting loads an asset font and falls back to a plain bold style if
 * anything in that attempt throws.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.fragment;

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

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentTutorialPage;

public class FragmentDevicePlanEsimTutorial extends FragmentTutorialPage {

    /**
     * Android recreates fragments through a public no-argument constructor, so this one has to
     * stay.
     */
    public FragmentDevicePlanEsimTutorial(){
    }

    public FragmentDevicePlanEsimTutorial(int index){
        super(index);
    }

    @Override
    protected int getContentView() {
        // The switch cases here must match those in onInitialize, which looks up txtStep and
        // txtStepDescription in the layout chosen for the same index.
        switch (index){
            case 0:
                return R.layout.fragment_sheet_eoa_device_plan_esim_tutorial_1;
            case 1:
                return R.layout.fragment_sheet_eoa_device_plan_esim_tutorial_2;
            case 2:
                return R.layout.fragment_sheet_eoa_device_plan_esim_tutorial_3;
            default:
                return R.layout.fragment_sheet_eoa_device_plan_esim_tutorial_4;
        }
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        switch (index){
            case 0:
                ((TextView) v.findViewById(R.id.txtStep)).setText(R.string.eoa_device_plan_esim_instructions_step1);
                ((TextView) v.findViewById(R.id.txtStepDescription)).setText(getStep1Message());
                break;
            case 1:
                ((TextView) v.findViewById(R.id.txtStep)).setText(R.string.eoa_device_plan_esim_instructions_step2);
                ((TextView) v.findViewById(R.id.txtStepDescription)).setText(getStep2Message());
                break;
            case 2:
                ((TextView) v.findViewById(R.id.txtStep)).setText(R.string.eoa_device_plan_esim_instructions_step3);
                ((TextView) v.findViewById(R.id.txtStepDescription)).setText(getStep3Message());
                break;
            default:
                ((TextView) v.findViewById(R.id.txtStep)).setText(R.string.eoa_device_plan_esim_instructions_step4);
                ((TextView) v.findViewById(R.id.txtStepDescription)).setText(getStep4Message());
                break;
        }
    }

    @Override
    protected void onInitializeListeners(Context context) {

    }

    @Override
    protected void onRefreshNeeded() {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    public void update(Object... params) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultcode, Intent data) {
        super.onActivityResult(requestCode, resultcode, data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private SpannableString getStep1Message(){
        // A fragment with no activity cannot read resources, so it gets empty text and is left
        // unstyled.
        if(getActivity() == null){
            return new SpannableString("");
        }
        String message = getActivity().getString(R.string.eoa_device_plan_esim_instructions_step1_desc);
        String boldWord = getActivity().getString(R.string.eoa_device_plan_esim_instructions_step1_desc_bold);
        String boldWordEnd = boldWord;
        // The highlight runs from the first match of the bold word to its end; for example, in
        // "Open Settings now" with the bold word "Settings", the span covers characters 5 to 13.
        int indexEnd = message.indexOf(boldWordEnd)+boldWordEnd.length();

        SpannableString spannableString = new SpannableString(message);
        try {
            // StyleSpan takes only the style flags of the loaded typeface, so the text is restyled
            // with those flags and is not drawn in the asset font itself.
            StyleSpan boldStyle = new StyleSpan(Typeface.createFromAsset(
                    this.getActivity().getResources().getAssets(),
                    "fonts/stcforward_extrabold.ttf"
            ).getStyle());
            // Step 1 uses the link colour, while steps 3 and 4 use the primary colour.
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorlink));
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the word out of the
            // span.
            spannableString.setSpan(colorSpan, message.indexOf(boldWord), indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(boldStyle, message.indexOf(boldWord), indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
            spannableString.setSpan(boldStyle, message.indexOf(boldWord), indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    private SpannableString getStep2Message(){
        if(getActivity() == null){
            return new SpannableString("");
        }
        String message = getActivity().getString(R.string.eoa_device_plan_esim_instructions_step2_desc);
        // Step 2 has no highlighted word, so its description is returned unstyled.
        return new SpannableString(message);
    }

    private SpannableString getStep3Message(){
        if(getActivity() == null){
            return new SpannableString("");
        }
        String message = getActivity().getString(R.string.eoa_device_plan_esim_instructions_step3_desc);
        String boldWord = getActivity().getString(R.string.eoa_device_plan_esim_instructions_step3_desc_bold);
        String boldWordEnd = boldWord;

        SpannableString spannableString = new SpannableString(message);
        // This uses the same first-match start and end rule as step 1; for example, a bold word of
        // length 6 found at index 10 gives a span from 10 to 16.
        int indexEnd = message.indexOf(boldWordEnd)+boldWordEnd.length();
        try {
            StyleSpan boldStyle = new StyleSpan(Typeface.createFromAsset(
                    this.getActivity().getResources().getAssets(),
                    "fonts/stcforward_extrabold.ttf"
            ).getStyle());
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            spannableString.setSpan(colorSpan, message.indexOf(boldWord), indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(boldStyle, message.indexOf(boldWord), indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
            spannableString.setSpan(boldStyle, message.indexOf(boldWord), indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    private SpannableString getStep4Message(){
        if(getActivity() == null){
            return new SpannableString("");
        }
        String message = getActivity().getString(R.string.eoa_device_plan_esim_instructions_step4_desc);
        String boldWord = getActivity().getString(R.string.eoa_device_plan_esim_instructions_step4_desc_bold);
        String boldWordEnd = boldWord;

        SpannableString spannableString = new SpannableString(message);
        int indexStart = message.indexOf(boldWord);
        int indexEnd;
        // The word is left unstyled when it is not found (-1) and also when it starts the message
        // (index 0); for example, a message that begins with the bold word gets no highlight.
        if(indexStart<=0){
            return spannableString;
        }
        indexEnd = message.indexOf(boldWordEnd)+boldWordEnd.length();
        try {
            StyleSpan boldStyle = new StyleSpan(Typeface.createFromAsset(
                    this.getActivity().getResources().getAssets(),
                    "fonts/stcforward_extrabold.ttf"
            ).getStyle());
            // When the word is found, the colour and bold spans cover indexStart to indexEnd,
            // because message.indexOf(boldWord) returns indexStart again.
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            spannableString.setSpan(colorSpan, message.indexOf(boldWord), indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(boldStyle, message.indexOf(boldWord), indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
            spannableString.setSpan(boldStyle, message.indexOf(boldWord), indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }
}
