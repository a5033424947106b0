/*
 * Offers two promotions, a discounted device and a cashback, in one bottom sheet and reports which
 * one the user taps. The constructor inflates the layout, finds the close icon and attaches click
 * handlers to the viewClick child inside each option's container. display then fills the texts,
 * formats the cashback amount into the title and description, and applies bold and colour
 * emphasis. It also dims and disconnects any option marked unavailable, then shows the sheet.
 * Tapping an option dismisses the sheet before calling the stored listener, while the close icon
 * only dismisses.
 */
package com.selnenia.vivabahrain.feature.home5gbb.element;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class BottomSheetPromos extends BottomSheetBase {
    private IBottomSheetDialogPromos listener;
    /**
     * Found once in loadComponents, which must run before initialize uses it.
     */
    private View ivClose;

    public BottomSheetPromos(Context context) {
        super(context, R.style.AppBottomSheetDialogTheme);
        setContentView(R.layout.sheet_eoa_hbb_promos);
        loadComponents();
        initialize();
    }

    private void loadComponents() {
        ivClose = findViewById(R.id.ivClose);
    }

    private void initialize() {

        // Closing notifies no listener method.
        ivClose.setOnClickListener(v -> dismiss());

        // Both option containers share the viewClick id, so the lookup goes through the container
        // first to reach the right one.
        findViewById(R.id.viewDiscountedDevice).findViewById(R.id.viewClick).setOnClickListener(clickListenerDiscountedDevicePromo);
        findViewById(R.id.viewCashback).findViewById(R.id.viewClick).setOnClickListener(clickListenerCashbackPromo);
    }

    /**
     * cashbackAmount fills a format placeholder in both the cashback title and its description.
     * The two flags decide whether each option stays tappable.
     */
    public void display(final boolean isDiscountedDeviceAvailable, final boolean isCashbackAvailable, final String cashbackAmount, final IBottomSheetDialogPromos listener) {
        this.listener = listener;

        ((TextView) findViewById(R.id.viewCashback).findViewById(R.id.txtPromoTitle)).setText(String.format(getContext().getString(R.string.eoa_hbb_promos_cashback), cashbackAmount));


        String formattedDesc =
                getContext().getString(R.string.eoa_hbb_promos_discounted_device_desc);
        SpannableString spannableStringDesc = getFormattedSpannable(formattedDesc
                , getContext().getString(R.string.eoa_hbb_promos_discounted_device_desc_bold));
        ((TextView) findViewById(R.id.viewDiscountedDevice).findViewById(R.id.txtPromoDesc)).setText(spannableStringDesc);


         // The offsets below are taken from the already formatted text, so the inserted amount
         // shifts them correctly. The green and purple strings must appear in that formatted text,
         // and only their first occurrences are styled.
         formattedDesc =
                String.format(getContext().getString(R.string.eoa_hbb_promos_cashback_desc), cashbackAmount);

        String greenString = getContext().getString(R.string.eoa_hbb_promos_cashback_desc_green_bold);
        String purpleString = getContext().getString(R.string.eoa_hbb_promos_cashback_desc_purple_bold);
        SpannableString spannableString = new SpannableString(formattedDesc);
        // The colour spans are set outside the try, so they apply whether or not the font loads.
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorgreen)), formattedDesc.indexOf(greenString), formattedDesc.indexOf(greenString) + greenString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorPrimary)), formattedDesc.indexOf(purpleString), formattedDesc.indexOf(purpleString) + purpleString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        try {
            // If the asset cannot be loaded, the catch gives both substrings plain bold instead.
            // StyleSpan takes only the font's style value.
            Typeface stcForwardBold = Typeface.createFromAsset(getContext().getResources().getAssets(), "fonts/stcforward_extrabold.ttf");
            spannableString.setSpan(new StyleSpan(stcForwardBold.getStyle()), formattedDesc.indexOf(greenString), formattedDesc.indexOf(greenString) + greenString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new StyleSpan(stcForwardBold.getStyle()), formattedDesc.indexOf(purpleString), formattedDesc.indexOf(purpleString) + purpleString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        } catch (Exception e){
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), formattedDesc.indexOf(greenString), formattedDesc.indexOf(greenString) + greenString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), formattedDesc.indexOf(purpleString), formattedDesc.indexOf(purpleString) + purpleString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        ((TextView) findViewById(R.id.viewCashback).findViewById(R.id.txtPromoDesc)).setText(spannableString);


        // Dimming to half opacity and clearing the listener set in initialize makes the option
        // inert. A later display call with true does not reattach it.
        if (!isDiscountedDeviceAvailable) {
            findViewById(R.id.viewDiscountedDevice).setAlpha(0.5f);
            findViewById(R.id.viewDiscountedDevice).findViewById(R.id.viewClick).setOnClickListener(null);
        }

        if (!isCashbackAvailable) {
            findViewById(R.id.viewCashback).setAlpha(0.5f);
            findViewById(R.id.viewCashback).findViewById(R.id.viewClick).setOnClickListener(null);
        }

        show();
    }

    /**
     * Builds a new SpannableString from desc with the first occurrence of descBold in bold. It
     * falls back to Typeface.BOLD if the font asset fails to load.
     */
    private SpannableString getFormattedSpannable(String desc, String descBold){
        SpannableString spannableStringDesc = new SpannableString(desc);

        try {
            Typeface stcForwardBold = Typeface.createFromAsset(getContext().getResources().getAssets(), "fonts/stcforward_extrabold.ttf");
            spannableStringDesc.setSpan(new StyleSpan(stcForwardBold.getStyle()), desc.indexOf(descBold),desc.indexOf(descBold) +  descBold.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        } catch (Exception e){
            spannableStringDesc.setSpan(new StyleSpan(Typeface.BOLD), desc.indexOf(descBold), desc.indexOf(descBold) + descBold.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }

        return spannableStringDesc;
    }

    /**
     * Dismisses first, then notifies the listener if display stored one.
     */
    private void discountedDeviceClicked() {
        dismiss();
        if (listener != null)
            listener.onDiscountedDeviceSelected();
    }

    private void cashbackClicked() {
        dismiss();
        if (listener != null)
            listener.onCashbackSelected();
    }

    /**
     * Initialised before the constructor body runs, so initialize can attach these fields.
     */
    private final OnSingleClickListener clickListenerDiscountedDevicePromo = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            discountedDeviceClicked();
        }
    };

    private final OnSingleClickListener clickListenerCashbackPromo = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            cashbackClicked();
        }
    };

    /**
     * Callbacks for the two options; neither fires for an option disabled in display.
     */
    public interface IBottomSheetDialogPromos {
        void onDiscountedDeviceSelected();

        void onCashbackSelected();
    }
}
