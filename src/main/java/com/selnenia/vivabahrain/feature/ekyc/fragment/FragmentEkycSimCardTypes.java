/*
 * Lists the SIM card types that the activity callback supplies and turns a tap into the next eKYC
 * step. updateUI rebuilds the list from scratch, inflating one row per type and storing the type
 * as the tag of the row's clickable view. A tap on a non-eSIM row opens a bottom sheet of delivery
 * methods. Choosing a method moves forward with both the card type and the method. Each click is
 * also tracked in analytics.
 */
package com.selnenia.vivabahrain.feature.ekyc.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.ekyc.IEkycActivity;
import com.selnenia.vivabahrain.feature.ekyc.element.BottomSheetDialogDeliveryMethods;
import com.selnenia.vivabahrain.feature.ekyc.model.DeliveryMethod;
import com.selnenia.vivabahrain.feature.ekyc.model.Order;
import com.selnenia.vivabahrain.feature.ekyc.model.SimCardType;
import com.segment.analytics.Analytics;

import java.util.ArrayList;

public class FragmentEkycSimCardTypes extends FragmentEkycBase
{
    /**
     * Reads the SimCardType from the clicked view's tag, so this listener must be set on the same
     * view that holds the tag.
     */
    private final View.OnClickListener  clickListenerSimCard        = (View view) -> {this.simCardClick((SimCardType)view.getTag());};

    public FragmentEkycSimCardTypes(IEkycActivity ekycActivity)
    {
        super(ekycActivity);
    }

    @Override
    protected int getContentView()
    {
        return R.layout.fragment_ekyc_simcardtypes;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState)
    {
        loadComponents();
        if ((this.getArguments() != null) && (this.getArguments().getParcelable("ORDER") != null))
            this.update((Order)this.getArguments().getParcelable("ORDER"));
    }

    @Override
    protected void updateUI()
    {
        // The rows below are built with getLayoutInflater, so no work is done while the inflater
        // is reported invalid.
        if (this.isLayoutInflaterInvalid())
            return;

        ArrayList<SimCardType> simCardTypes = this.activityCallBack.getSimCardTypes();
        LinearLayout llSimCardType = this.v.findViewById(R.id.llSimCardType);
        // Clearing first keeps repeated updateUI calls from stacking duplicate rows.
        llSimCardType.removeAllViews();
        for (SimCardType simCardType : simCardTypes)
            llSimCardType.addView(this.getSimCardTypeView(simCardType));
    }

    private View getSimCardTypeView(SimCardType simCardType)
    {
        // Inflated with no parent, so the row root's layout_ attributes from XML are not applied
        // when the row is added.
        View view = this.getLayoutInflater().inflate(R.layout.item_ekyc2_simcardtype, null);

        ((TextView)view.findViewById(R.id.txtSimCardType)).setText(simCardType.getTitle());
        ((TextView)view.findViewById(R.id.txtSimCardTypeDesc)).setText(simCardType.getSubTitle());

        view.findViewById(R.id.llSimCardType).setTag(simCardType);
        // eSIM rows are dimmed to 40% opacity and get no listener, so taps on them are ignored.
        if (simCardType.isESim())
            view.setAlpha(0.4f);
        else
            view.findViewById(R.id.llSimCardType).setOnClickListener(this.clickListenerSimCard);
        return view;
    }

    private void showSheetDeliveryMethods(SimCardType simCardType)
    {
        if ((this.getContext() == null) || (this.isLayoutInflaterInvalid()))
            return;

        // The sheet gets the current order and the callback's delivery methods; onDismissed does
        // nothing, so closing the sheet leaves the user on this list.
        new BottomSheetDialogDeliveryMethods(this.getContext()).display(this.order, this.activityCallBack.getDeliveryMethods(), new BottomSheetDialogDeliveryMethods.IBottomSheetDialogDeliveryMethods()
        {
            @Override
            public void onContinue(DeliveryMethod deliveryMethod)
            {
                activityCallBack.moveForward(FragmentEkycSimCardTypes.class, simCardType, deliveryMethod);
            }
            @Override
            public void onDismissed()
            {}
        });
    }

    private void simCardClick(SimCardType simCardType)
    {
        // An eSIM needs no delivery, so it moves forward with the card type alone; every other
        // type must pick a delivery method first.
        if (simCardType.isESim())
            this.activityCallBack.moveForward(FragmentEkycSimCardTypes.class, simCardType);
        else
            this.showSheetDeliveryMethods(simCardType);

        // Tracking comes after navigation and is skipped when the fragment has no context.
        if (this.getContext() != null)
            Analytics.with(this.getContext()).track("EKYC - Sim Card Type Clicked");
    }

    private void loadComponents()
    {}
}
