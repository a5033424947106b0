/*
 * Lists the SIM card types held in ekyc2Data as tappable rows. Each row is inflated from an item
 * layout and tagged with its SimTypeCard. A tap stores the card on the shared simOrder, opens
 * either the contact step or the address step depending on simOrder.doSkipAddressPage, and records
 * an analytics event. initialize is an empty hook that runs before the list is built, and
 * subclasses can override it, storeSimCardType or simCardClick.
 */
package com.selnenia.vivabahrain.feature.ekyc2;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimTypeCard;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;

public class ActivityEkyc2SimCardTypes extends Ekyc2ActivityBase {
    /**
     * The tapped row carries the SimTypeCard that getSimCardTypeView set as its tag, and this
     * listener reads that tag to know which card was chosen.
     */
    protected final View.OnClickListener clickListenerSimCard = view -> simCardClick((SimTypeCard) view.getTag());

    @Override
    protected int getContentView() {
        return R.layout.activity_ekyc2_simcardtypes;
    }

    @Override
    protected int getEkyc2ToolbarTitle() {
        return R.string.ekyc_simcardtypes_title;
    }

    @Override
    protected void onPostCreate() {
        initialize();

        ArrayList<SimTypeCard> simTypeCards = ekyc2Data.getSimCardTypes();
        LinearLayout llSimCardTypes = findViewById(R.id.llSimCardType);
        // Clearing first means a repeated onPostCreate rebuilds the list instead of appending
        // duplicate rows.
        llSimCardTypes.removeAllViews();

        for (SimTypeCard simTypeCard : simTypeCards) {
            llSimCardTypes.addView(getSimCardTypeView(simTypeCard));
        }
    }

    protected void storeSimCardType(SimTypeCard simTypeCard) {
        simOrder.setSimCardType(simTypeCard);
    }

    private View getSimCardTypeView(SimTypeCard simTypeCard) {
        // The row is inflated with no parent, so layout_ attributes on the item's root view are
        // not applied from the XML.
        View view = getLayoutInflater().inflate(R.layout.item_ekyc2_simcardtype, null);

        TextView txtSimCardType = view.findViewById(R.id.txtSimCardType);
        txtSimCardType.setText(simTypeCard.getTitle());

        TextView txtSimCardTypeDesc = view.findViewById(R.id.txtSimCardTypeDesc);
        txtSimCardTypeDesc.setText(simTypeCard.getSubTitle());

        view.findViewById(R.id.txtSimCardTypeIcon).setVisibility(View.VISIBLE);
        TextView txtSimCardTypeIcon = view.findViewById(R.id.txtSimCardTypeIcon);
        // The icon text is one of two glyph characters, picked by isESim.
        txtSimCardTypeIcon.setText(simTypeCard.isESim() ? "\uF303" : "\uF2F5");

        view.findViewById(R.id.llSimCardType).setTag(simTypeCard);
        view.findViewById(R.id.llSimCardType).setOnClickListener(clickListenerSimCard);

        // The tag badge is made visible and filled only for a non-empty tag; a null or empty tag
        // leaves the badge as the layout defines it.
        if (simTypeCard.getTag() != null && simTypeCard.getTag().length() > 0) {
            view.findViewById(R.id.txtSimCardTypeTag).setVisibility(View.VISIBLE);
            TextView txtSimCardTypeTag = view.findViewById(R.id.txtSimCardTypeTag);
            txtSimCardTypeTag.setText(simTypeCard.getTag());
        }

        return view;
    }

    protected void simCardClick(SimTypeCard simTypeCard) {
        storeSimCardType(simTypeCard);
        // The card is stored before navigating so the next step finds it on simOrder. Both
        // branches use request code 2106.
        if (simOrder.doSkipAddressPage()) {
            openEkyc2ActivityStep(ActivityEkyc2ContactDetails.class, 2106);
        } else {
            openEkyc2ActivityStep(ActivityEkyc2AddressDetails.class, 2106);
        }

        Properties properties = new Properties().putValue("Label", simTypeCard.getTitle());
        Analytics.with(this).track("EKYC - Sim Card Type Clicked", properties);
    }

    @Override
    protected boolean isEkycDataRecoverable() {
        return true;
    }

    @Override
    protected int getCurrentStep() {
        return 3;
    }

    protected void initialize() {
    }
}
