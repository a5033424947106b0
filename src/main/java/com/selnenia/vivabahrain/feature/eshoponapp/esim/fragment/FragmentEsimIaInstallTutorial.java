/*
 * One page of a three-page eSIM install tutorial, with the page chosen by the index given to the
 * constructor. getContentView and onInitialize map the same index to a layout and to a step title
 * plus description. Index 0 and 1 get their own pages, and any other value, including negative
 * ones, gets the third page. Each description is built as a SpannableString, and pages 1 and 3
 * tint and embolden named phrases. The remaining lifecycle hooks are empty because the page keeps
 * no state and has no listeners.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.esim.fragment;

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

public class FragmentEsimIaInstallTutorial extends FragmentTutorialPage {

    /**
     * Public no-argument constructor, which Android needs to recreate the fragment; it passes no
     * index.
     */
    public FragmentEsimIaInstallTutorial() {
    }

    public FragmentEsimIaInstallTutorial(int index) {
        super(index);
    }

    @Override
    protected int getContentView() {
        // The default branch catches every index other than 0 and 1, so an index of 5 still shows
        // page three.
        switch (index) {
            case 0:
                return R.layout.fragment_sheet_esim_ia_install_tutorial_1;
            case 1:
                return R.layout.fragment_sheet_esim_ia_install_tutorial_2;
            default:
                return R.layout.fragment_sheet_esim_ia_install_tutorial_3;
        }
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {

        // Must use the same index mapping as getContentView, so each layout gets its own text.
        switch (index) {
            case 0:
                ((TextView)v.findViewById(R.id.txtStep)).setText(R.string.esim_ia_install_tutorial_step1);
                ((TextView)v.findViewById(R.id.txtStepDescription)).setText(getStep1Message());
                break;
            case 1:
                ((TextView)v.findViewById(R.id.txtStep)).setText(R.string.esim_ia_install_tutorial_step2);
                ((TextView)v.findViewById(R.id.txtStepDescription)).setText(getStep2Message());
                break;
            default:
                ((TextView)v.findViewById(R.id.txtStep)).setText(R.string.esim_ia_install_tutorial_step3);
                ((TextView)v.findViewById(R.id.txtStepDescription)).setText(getStep3Message());
        }
    }

    /**
     * Pages have no interactive views, so this hook and the state hooks below do nothing.
     */
    @Override
    protected void onInitializeListeners(Context context) {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle savedInstanceState) {

    }

    @Override
    protected void onRefreshNeeded() {

    }

    @Override
    public void update(Object... parameters) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Highlights the first N characters of the description, where N is the length of the bold
     * string. For example, a 10-character bold string styles characters 0 to 9, on the basis that
     * the description begins with that phrase.
     */
    private SpannableString getStep1Message() {
        // When the fragment is detached, returns empty text without reading resources.
        if(getActivity() == null) {
            return new SpannableString("");
        }

        String description = getActivity().getString(R.string.esim_ia_install_tutorial_step1_desc);
        String descriptionBold = getActivity().getString(R.string.esim_ia_install_tutorial_step1_desc_bold);
        SpannableString stringDescription = new SpannableString(description);

        try {
            // The custom font is loaded only to read its style for the StyleSpan. If loading
            // throws, the catch applies plain bold instead.
            Typeface boldTypeface = Typeface.createFromAsset(getActivity().getResources().getAssets(), "fonts/stcforward_extrabold.ttf");
            stringDescription.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorPrimary)), 0, descriptionBold.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set color
            stringDescription.setSpan(new StyleSpan(boldTypeface.getStyle()), 0, descriptionBold.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set bold
            return stringDescription;
        } catch (Exception e) {
            // The fallback applies bold only and omits the primary-colour tint.
            stringDescription.setSpan(new StyleSpan(Typeface.BOLD), 0, descriptionBold.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set bold
            return stringDescription;
        }
    }

    /**
     * Step two has no highlighted phrase, so the text carries no spans.
     */
    private SpannableString getStep2Message() {
        if(getActivity() == null) {
            return new SpannableString("");
        }

        String description = getActivity().getString(R.string.esim_ia_install_tutorial_step2_desc);
        SpannableString stringDescription = new SpannableString(description);
        return stringDescription;
    }

    /**
     * Styles two phrases wherever they first occur in the description, rather than at a fixed
     * offset.
     */
    private SpannableString getStep3Message() {
        if(getActivity() == null) {
            return new SpannableString("");
        }

        String description = getActivity().getString(R.string.esim_ia_install_tutorial_step3_desc);
        String descriptionBold1 = getActivity().getString(R.string.esim_ia_install_tutorial_step3_desc_bold_1);
        String descriptionBold2 = getActivity().getString(R.string.esim_ia_install_tutorial_step3_desc_bold_2);

        SpannableString stringDescription = new SpannableString(description);
        // Each end is exclusive. For example, a description "Open Settings now" with bold1
        // "Settings" gives start 5 and end 13, which covers exactly "Settings".
        int index1 = description.indexOf(descriptionBold1) + descriptionBold1.length();
        int index2 = description.indexOf(descriptionBold2) + descriptionBold2.length();

        try {
            Typeface boldTypeface = Typeface.createFromAsset(getActivity().getResources().getAssets(), "fonts/stcforward_extrabold.ttf");
            // Start offsets are recomputed with indexOf and must match those used for index1 and
            // index2.
            stringDescription.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorPrimary)), description.indexOf(descriptionBold1), index1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set color
            stringDescription.setSpan(new StyleSpan(boldTypeface.getStyle()), description.indexOf(descriptionBold1), index1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set bold
            stringDescription.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorPrimary)), description.indexOf(descriptionBold2), index2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set color
            stringDescription.setSpan(new StyleSpan(boldTypeface.getStyle()), description.indexOf(descriptionBold2), index2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); //set bold

            return stringDescription;
        } catch (Exception e) {
            // Same ranges as the try block, but with bold only and no colour.
            stringDescription.setSpan(new StyleSpan(Typeface.BOLD), description.indexOf(descriptionBold1), index1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set bold
            stringDescription.setSpan(new StyleSpan(Typeface.BOLD), description.indexOf(descriptionBold2), index2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); //set bold

            return stringDescription;
        }
    }
}
