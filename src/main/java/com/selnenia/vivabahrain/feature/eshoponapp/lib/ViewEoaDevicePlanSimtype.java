/*
 * Shows a two-option picker for eSIM or physical SIM, built from an inflated layout, and reports
 * each selection to one registered listener. Clicks and setSimTypeSelected both go through onEsim
 * or onPhysical. These store the chosen SimType, swap the selected background and check mark
 * between the two options, then notify the listener. Callers can disable options (dimmed, clicks
 * removed), hide them, or force a single option with setEsimOnly or setPhysicalSimOnly, which also
 * show a disclaimer with a colored keyword. The chosen eSIM activation option is only stored here
 * for callers to read back.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.lib;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.eshoponapp.element.SheetDeviceEsimActivation;

public class ViewEoaDevicePlanSimtype extends LinearLayout
{
    private FragmentActivity hostActivity = null;

    private View viewEsim;
    private TextView txtDisclaimer;

    private View viewPhysical;


    /**
     * Listeners are held in final fields so the enable methods can attach or detach the same
     * instances.
     */
    private final View.OnClickListener clickListenerLearnMore = v ->
    {

        onEsimLearnMore();
    };

    private final OnClickListener clickListenerEsim = v ->
    {
        onEsim();
    };

    private final OnClickListener clickListenerPhysical = v ->
    {
        onPhysical();
    };
    /**
     * Starts as NA until a selection is made; only the selection methods change it.
     */
    private SimType type = SimType.NA;
    private SheetDeviceEsimActivation.Option esimOptionSelected = SheetDeviceEsimActivation.Option.NA;

    public ViewEoaDevicePlanSimtype(Context context)
    {
        super(context);
        init(context, null);
    }

    public ViewEoaDevicePlanSimtype(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public ViewEoaDevicePlanSimtype(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * NA means no choice is made; passing NA to setSimTypeSelected clears both highlights.
     */
    public enum SimType
    {
        NA,
        ESIM,
        PHYSICAL
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void init(Context context, AttributeSet attrs)
    {
        // Inflates with attachToRoot true, so the returned view is this layout and child lookups
        // search inside it.
        View view = LayoutInflater.from(context).inflate(R.layout.view_eoa_device_plan_simtype, this, true);

        viewEsim = view.findViewById(R.id.viewEsim);
        viewPhysical = view.findViewById(R.id.viewPhysical);
        txtDisclaimer = view.findViewById(R.id.txtDisclaimer);

        // Initial state: disclaimer hidden, both options enabled and visible, nothing selected.
        txtDisclaimer.setVisibility(View.GONE);

        setEsimStatus(true);
        setEsimVisibility(true);
        setPhysicalStatus(true);
        setPhysicalVisibility(true);

        TextView txtDesc = viewEsim.findViewById(R.id.txtDesc);
        // Styles the description by passing the bold keyword and the primary color to
        // Environment's helper.
        txtDesc.setText(Environment.getFormattedSpannableWithBold(context, new SpannableString(context.getString(R.string.eoa_device_plan_esim_desc)), context.getString(R.string.eoa_device_plan_esim_desc_bold), R.color.colorPrimary));


        SpannableString spannable = new SpannableString(context.getString(R.string.eoa_device_plan_esim_learn_more));
        // Underlines the whole learn-more text, from index 0 to its length.
        spannable.setSpan(new UnderlineSpan(), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView txtLearMore = viewEsim.findViewById(R.id.txtLearMore);
        txtLearMore.setText(spannable);

        viewEsim.findViewById(R.id.clDesc).setOnClickListener(clickListenerLearnMore);

        viewEsim.setOnClickListener(clickListenerEsim);
        viewPhysical.setOnClickListener(clickListenerPhysical);

    }

    private void onEsimLearnMore()
    {
    }

    private void onEsim()
    {

        this.type = SimType.ESIM;

        viewEsim.setBackgroundResource(R.drawable.shape_eoa_device_plan_simtype_selected_bg);
        viewPhysical.setBackgroundResource(R.drawable.shape_eoa_device_plan_simtype_bg);

        // Each check mark lives inside its own card, so it is looked up from that card; showing
        // one and hiding the other keeps at most one check mark visible.
        viewEsim.findViewById(R.id.llEsimCheck).setVisibility(View.VISIBLE);
        viewPhysical.findViewById(R.id.llPhysicalCheck).setVisibility(View.GONE);

        // The listener also fires when the selection comes from setSimTypeSelected, not only from
        // a click.
        if (listener != null)
        {
            listener.onSimTypeSelected(this);
        }

    }

    private void onPhysical()
    {
        this.type = SimType.PHYSICAL;

        viewEsim.setBackgroundResource(R.drawable.shape_eoa_device_plan_simtype_bg);
        viewPhysical.setBackgroundResource(R.drawable.shape_eoa_device_plan_simtype_selected_bg);

        viewEsim.findViewById(R.id.llEsimCheck).setVisibility(View.GONE);
        viewPhysical.findViewById(R.id.llPhysicalCheck).setVisibility(View.VISIBLE);

        if (listener != null)
        {
            listener.onSimTypeSelected(this);
        }
    }

    /**
     * Colors only the first occurrence of keyword with the color resource; if keyword is absent,
     * no span is set and the input is returned unchanged. Example: the text "Available as eSIM
     * only" with keyword "eSIM only" gives start 13 and end 22.
     */
    protected SpannableString getFormattedSpannable(SpannableString spannableString, String keyword, int color)
    {
        String textActual = spannableString.toString();


        int startEsimRange = textActual.indexOf(keyword);
        int endEsimRangeRange = textActual.indexOf(keyword) + keyword.length();

        if (startEsimRange < 0) {
            return spannableString;
        }

        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), color)), startEsimRange, endEsimRangeRange, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }


    public void setEsimStatus(boolean enabled)
    {
        // Disabling removes the click listeners and dims the card to 30% opacity; it does not
        // change the current selection or type.
        viewEsim.setOnClickListener(enabled?clickListenerEsim:null);
        viewEsim.findViewById(R.id.clDesc).setOnClickListener(enabled?clickListenerLearnMore:null);
        viewEsim.setAlpha(enabled ? 1f : 0.3f);
    }

    public void setPhysicalStatus(boolean enabled)
    {
        viewPhysical.setOnClickListener(enabled?clickListenerPhysical:null);
        viewPhysical.setAlpha(enabled?1f:0.3f);
    }

    public void setEsimVisibility(boolean visible)
    {
        // GONE takes the option out of the layout entirely, unlike disabling, which keeps it
        // visible.
        viewEsim.setVisibility(visible?VISIBLE:GONE);
    }

    public void setPhysicalVisibility(boolean visible)
    {
        viewPhysical.setVisibility(visible?VISIBLE:GONE);
    }

    public void setEsimOptionSelected(SheetDeviceEsimActivation.Option esimOptionSelected)
    {
        this.esimOptionSelected = esimOptionSelected;
    }

    public SheetDeviceEsimActivation.Option getEsimOptionSelected() {
        return esimOptionSelected;
    }

    /**
     * Stays null until setSimTypeSelectListener is called; selections made before then are not
     * reported.
     */
    private IPlanSimType listener = null;

    public void setSimTypeSelectListener(IPlanSimType l)
    {
        this.listener = l;
    }

    public interface IPlanSimType
    {

        /**
         * Receives the view itself so the caller can read getType and getEsimOptionSelected.
         */
        void onSimTypeSelected(ViewEoaDevicePlanSimtype view);
    }

    public void setSimTypeSelected(SimType simType)
    {
        // A null simType throws NullPointerException from equals.
        if (simType.equals(SimType.ESIM))
        {

            onEsim();
        }
        else if (simType.equals(SimType.PHYSICAL))
        {
            onPhysical();
        }
        else
        {
            // The NA branch resets both options to unselected without notifying the listener.
            this.type = simType;
            viewEsim.setBackgroundResource(R.drawable.shape_eoa_device_plan_simtype_bg);
            viewPhysical.setBackgroundResource(R.drawable.shape_eoa_device_plan_simtype_bg);
            viewEsim.findViewById(R.id.llEsimCheck).setVisibility(View.GONE);
            viewPhysical.findViewById(R.id.llPhysicalCheck).setVisibility(View.GONE);
        }
    }

    public void setEsimOnly()
    {
        // Neither only-method restores the other option's visibility, so calling both leaves both
        // options hidden.
        txtDisclaimer.setVisibility(VISIBLE);
        String text = getContext().getResources().getString(R.string.eoa_device_plan_esim_only);
        String specialText = getContext().getResources().getString(R.string.eoa_device_plan_esim_only_bold);
        SpannableString spannable = new SpannableString(text);
        int startIndex = text.indexOf(specialText);
        int endIndex = specialText.length();
        txtDisclaimer.setText(getFormattedSpannable(spannable, specialText, R.color.colortext));
        setEsimStatus(true);
        setPhysicalVisibility(false);
        // Selecting eSIM last sets type to ESIM and notifies the listener.
        setSimTypeSelected(SimType.ESIM);
    }

    public void setPhysicalSimOnly()
    {
        txtDisclaimer.setVisibility(VISIBLE);
        String text = getContext().getResources().getString(R.string.eoa_device_plan_physical_only);
        String specialText = getContext().getResources().getString(R.string.eoa_device_plan_physical_only_bold);
        SpannableString spannable = new SpannableString(text);
        int startIndex = text.indexOf(specialText);
        int endIndex = specialText.length();
        txtDisclaimer.setText(getFormattedSpannable(spannable, specialText, R.color.colortext));

        setPhysicalStatus(true);
        setEsimVisibility(false);
        setSimTypeSelected(SimType.PHYSICAL);
    }

    public void setHostActivity(FragmentActivity hostActivity)
    {
        this.hostActivity = hostActivity;
    }

    public SimType getType()
    {
        return type;
    }


}
