package com.selnenia.vivabahrain.feature.eshoponapp.element;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.eshoponapp.adapter.AdapterEoaInsurance;
import com.selnenia.vivabahrain.feature.eshoponapp.model.DeviceInsurance;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.selnenia.vivabahrain.lib.ViewPagerWrapContent;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

/**
 * Bottom sheet showing insurance options as a swipeable pager, plus coverage and disclaimer texts
 * whose links are sent to the listener instead of being opened by the text view.
 */
public class BottomSheetDialogInsurance extends BottomSheetBase {

    /**
     * Interface to get selected insurance, or if dialog is dismissed
     */
    public interface IBottomSheetDialogDeviceInsurance {
        void onSelected(DeviceInsurance deviceInsurance);

        void onCoverageDisplay(String url);

        void onDisclaimerDisplay();

        void onDismissed();
    }

    private View txtHeaderClose;

    private IBottomSheetDialogDeviceInsurance listener;

    public BottomSheetDialogInsurance(Context context) {
        super(context);
        setContentView(R.layout.sheet_eoa_insurance);
        loadComponents();
        initialize();
    }

    private void loadComponents() {
        txtHeaderClose = findViewById(R.id.txtHeaderClose);
    }

    private void initialize() {
        txtHeaderClose.setOnClickListener(clickListenerCancel);
    }

    public void display(boolean editable, ArrayList<DeviceInsurance>  insurances, DeviceInsurance selected, String warranty,
                        IBottomSheetDialogDeviceInsurance listener) {
        this.listener = listener;

        setOnShowListener(dialog -> {
            FrameLayout bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        // configure coverage text
        TextView txtCoverage = Objects.requireNonNull(findViewById(R.id.txtCoverage));
        // The warranty text is parsed as HTML. Each link in it calls onCoverageDisplay with that
        // link's URL.
        setTextViewHTML(txtCoverage, warranty, url -> {
            if (listener != null) {
                listener.onCoverageDisplay(url);
            }
        });

        TextView txtDisclaimer = Objects.requireNonNull(findViewById(R.id.txtDisclaimer));
        // The URL of any link in the disclaimer string is ignored. Tapping any such link calls
        // onDisclaimerDisplay.
        setTextViewHTML(txtDisclaimer, getContext().getString(R.string.eoa_cart_insurance_disclaimer), url -> {
            if (listener != null) {
                listener.onDisclaimerDisplay();
            }
        });

        //fill insurance viewpager
        fillInsuranceViewPager(editable, insurances, selected);

        //show the dialog
        show();
    }

    private void fillInsuranceViewPager(boolean b, ArrayList<DeviceInsurance> deviceInsurances, DeviceInsurance selected) {
        // temporary list to access
        ArrayList<DeviceInsurance> data = new ArrayList<>(deviceInsurances);

        // reverse the given list of insurances
        if (Environment.isRTL(getContext())) {
            Collections.reverse(data);
        }

        // class object for the adapter instance
        AdapterEoaInsurance adapter = new AdapterEoaInsurance(getContext(), b,  data, selected,
                deviceInsurance -> {
                    // Dismisses first, then reports the choice. onDismissed is not called on this
                    // path.
                    dismiss();

                    if (listener != null)
                        listener.onSelected(deviceInsurance);
                });

        // view pager instance for carousel
        ViewPagerWrapContent viewPager = findViewById(R.id.vpInsurance);

        // RELATIVE SIZES
        Resources resourceMeasure = getContext().getResources();
        float extraPadding = resourceMeasure.getDimension(R.dimen.generic_padding_10);
        // A negative page margin makes neighbouring pages overlap so their edges show. For
        // example, if the dimension resolves to 20px, the margin is -30px.
        int padding = -(int) (extraPadding * 1.5);

        // style view pager for adapter
        Objects.requireNonNull(viewPager).setPageMargin(padding);
        // Keeps up to 5 pages on each side attached, so the overlapping neighbours stay laid out.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(adapter);

        // if the locale is right-to-left, show the latest one first
        if (Environment.isRTL(getContext())) {
            // After the reverse, the caller's first item is last, so starting on it keeps it first
            // in RTL. An empty list skips setCurrentItem.
            if (data.size() > 0)
                viewPager.setCurrentItem(data.size() - 1);
        }
    }

    /**
     * Function to set html urls with clickable action
     *
     * @param textView object that holds the text
     * @param htmlText text to be displayed on screen, with link color
     * @param linkFunction functions that can be performed by the urls
     */
    private void setTextViewHTML(TextView textView, String htmlText, ActionBarActivityBase.IURLLink linkFunction) {
        // LinkMovementMethod is what lets the ClickableSpans receive taps.
        textView.setLinksClickable(true);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // get the text
        Spanned sequence = Html.fromHtml(htmlText);

        // create instance for builder to find any spans
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(sequence);

        // get the spans from display text
        URLSpan[] urls = stringBuilder.getSpans(0, sequence.length(), URLSpan.class);

        // for any valid urls, set a custom onclick
        for (URLSpan span : urls)
            makeLinkClickable(stringBuilder, span, linkFunction);

        // set the text on the element
        textView.setText(stringBuilder);
    }

    /**
     * Function to set clickable function on element of text
     *
     * @param strBuilder builder instance that finds the spans
     * @param span url info to be displayed
     * @param listener function event
     */
    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span, final ActionBarActivityBase.IURLLink listener) {
        // get the element position on text, as well as its flag
        int start = strBuilder.getSpanStart(span);
        // Start, end and flags are copied so the replacement span covers the same text in the same
        // way. The URLSpan is then removed so only the listener handles the tap.
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);

        // custom event handler based from super class (onclick handler)
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // The captured span supplies the URL, so each click reports its own link's
                // address.
                if (listener != null)
                    listener.onLinkClicked(span.getURL());
            }
        };

        // add function to each of the spans underlined text
        strBuilder.setSpan(clickable, start, end, flags);

        // remove the span instance after adding function
        strBuilder.removeSpan(span);
    }

    private final OnSingleClickListener clickListenerCancel = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            cancelClicked();
        }
    };

    /**
     * Only the header close reports onDismissed. Closing through a selection does not call it.
     */
    private void cancelClicked() {
        dismiss();

        if (listener != null) {
            listener.onDismissed();
        }
    }
}
