/*
 * Offers a choice between a data SIM and a voice SIM. Whether each option can be tapped depends on
 * availability flags from the activity callback. A tap moves the flow forward with the matching
 * Order.SimType value and logs an analytics event labelled with the choice.
 */
package com.selnenia.vivabahrain.feature.ekyc.fragment;

import android.os.Bundle;
import android.view.View;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.ekyc.IEkycActivity;
import com.selnenia.vivabahrain.feature.ekyc.model.Order;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class FragmentEkycSimTypes extends FragmentEkycBase
{
    private final View.OnClickListener  clickListenerDataSim        = (View view) -> {this.dataSimClick();};
    private final View.OnClickListener  clickListenerVoiceSim       = (View view) -> {this.voiceSimClick();};

    public FragmentEkycSimTypes(IEkycActivity ekycActivity)
    {
        super(ekycActivity);
    }

    @Override
    protected int getContentView()
    {
        return R.layout.fragment_ekyc_simtypes;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState)
    {
        loadComponents();
        // An order passed under the "ORDER" argument key is handed to update when the screen is
        // set up.
        if ((this.getArguments() != null) && (this.getArguments().getParcelable("ORDER") != null))
            this.update((Order)this.getArguments().getParcelable("ORDER"));
    }

    @Override
    protected void updateUI()
    {
        // Each branch sets both alpha and listener, so a later updateUI fully reverses an earlier
        // one: an unavailable option gets 0.4 alpha and a null listener, an available one gets
        // full opacity and its click handler again.
        if (this.activityCallBack.isDataSimAvailable() == false)
        {
            this.v.findViewById(R.id.llDataSim).setAlpha(0.4f);
            this.v.findViewById(R.id.llDataSim).setOnClickListener(null);
        }
        else
        {
            this.v.findViewById(R.id.llDataSim).setAlpha(1.0f);
            this.v.findViewById(R.id.llDataSim).setOnClickListener(this.clickListenerDataSim);
        }

        if (this.activityCallBack.isVoiceSimAvailable() == false)
        {
            this.v.findViewById(R.id.llVoiceSim).setAlpha(0.4f);
            this.v.findViewById(R.id.llVoiceSim).setOnClickListener(null);
        }
        else
        {
            this.v.findViewById(R.id.llVoiceSim).setAlpha(1.0f);
            this.v.findViewById(R.id.llVoiceSim).setOnClickListener(this.clickListenerVoiceSim);
        }
    }

    private void dataSimClick()
    {
        // Navigation runs first; the analytics event is sent only while a context exists, labelled
        // "Data SIM" here and "Voice SIM" for the voice option.
        this.activityCallBack.moveForward(FragmentEkycSimTypes.class, Order.SimType.DATA);

        if (this.getContext() != null)
            Analytics.with(this.getContext()).track("EKYC - Sim Type Clicked", new Properties().putValue("Label","Data SIM"));
    }

    private void voiceSimClick()
    {
        this.activityCallBack.moveForward(FragmentEkycSimTypes.class, Order.SimType.VOICE);

        if (this.getContext() != null)
            Analytics.with(this.getContext()).track("EKYC - Sim Type Clicked", new Properties().putValue("Label","Voice SIM"));
    }

    private void loadComponents()
    {}
}
