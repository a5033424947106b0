/*
 * Builds the two-tab pager content for a merchant's spin-to-win prizes, reusing the activity,
 * merchant and context fields of the voucher adapter it extends. createFragment returns the
 * available-prizes fragment for position 0 and the redeemed one for every other position, gives
 * each the merchant in its arguments, and records it in the inherited fragment map. getTabView
 * builds the matching tab header and colors the selected tab's title differently from the rest.
 */
package com.selnenia.vivabahrain.feature.engagementfw.spintowin.ramadan.ui.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.engagementfw.spintowin.ramadan.ui.fragment.FragmentSpinRamadanPrizesAvailable;
import com.selnenia.vivabahrain.feature.engagementfw.spintowin.ramadan.ui.fragment.FragmentSpinRamadanPrizesRedeemed;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.selnenia.vivabahrain.feature.nontelcooffers2.adapter.StateAdapterNto2Vouchers;

public class StateAdapterSpinRamadanPrizes extends StateAdapterNto2Vouchers {
    public StateAdapterSpinRamadanPrizes(FragmentActivity activity, Merchant merchant) {
        super(activity, merchant);
    }

    @Override
    public Fragment createFragment(int position) {
        Fragment tab = null;

        Bundle argsbundle = new Bundle();
        // Every tab gets the same merchant under the same key; only the fragment class depends on
        // the position.
        argsbundle.putParcelable("Merchant", merchant);

        if (position == 0) {
            tab = new FragmentSpinRamadanPrizesAvailable();
            tab.setArguments(argsbundle);
        } else {
            tab = new FragmentSpinRamadanPrizesRedeemed();
            tab.setArguments(argsbundle);
        }

        // Replaces any fragment stored earlier for this position, so the map holds the latest
        // instance the pager created.
        mapFragments.remove(position);
        mapFragments.put(position, tab);

        return tab;
    }

    @Override
    public View getTabView(int position, int selectedPosition) {
        // A fresh header is inflated with no parent on every call, so no header view is shared
        // between tabs.
        View v = LayoutInflater.from(context).inflate(R.layout.tab_nto2_merchant_details, null);
        TextView txtTabTitle = v.findViewById(R.id.txtTabTitle);
        txtTabTitle.setTextColor(ContextCompat.getColor(context, R.color.coloronboardingtext));
        if (position == 0) {
            txtTabTitle.setText(context.getString(R.string.spintowin_ramadan_prizes_available));
        } else {
            txtTabTitle.setText(context.getString(R.string.spintowin_ramadan_prizes_redeemed));
        }

        // Every title starts in the base color and only the selected tab overrides it; with
        // selectedPosition 1, position 1 turns colorPrimary while position 0 keeps the base color.
        if (selectedPosition == position) {
            txtTabTitle.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }

        return v;
    }
}
