/*
 * Wires the seven shortcut icons of the guest "more" screen to listener fields exposed by
 * ActivityGuestMain, so all navigation behaviour lives in that activity. Only onInitialize does
 * any work; the layout is supplied by getContentView and the other FragmentBase hooks are empty or
 * delegate to super.
 */
package com.selnenia.vivabahrain.feature.guest.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.feature.guest.ActivityGuestMain;

public class FragmentGuestMore extends FragmentBase {

    // ----- FragmentBase overrides --------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {

        // Outside ActivityGuestMain the method returns early, leaving every icon without a click
        // handler and keeping the casts below from throwing.
        if (!(getActivity() instanceof ActivityGuestMain)) return;

        // Each icon receives the activity's listener field as is, so changing what an icon does
        // means editing the matching field in ActivityGuestMain, not this fragment.
        v.findViewById(R.id.ivSwitchToStc).setOnClickListener(((ActivityGuestMain) getActivity()).clickListenerSwitchToStc);
        v.findViewById(R.id.ivScanAndGo).setOnClickListener(((ActivityGuestMain) getActivity()).clickListenerScanAndGo);
        v.findViewById(R.id.ivQuickPay).setOnClickListener(((ActivityGuestMain) getActivity()).clickListenerQuickPay);
        v.findViewById(R.id.ivLocations).setOnClickListener(((ActivityGuestMain) getActivity()).clickListenerLocations);
        v.findViewById(R.id.ivSupport).setOnClickListener(((ActivityGuestMain) getActivity()).clickListenerSupport);
        v.findViewById(R.id.ivTrackOrder).setOnClickListener(((ActivityGuestMain) getActivity()).clickListenerTrackOrder);
        v.findViewById(R.id.ivLiveChat).setOnClickListener(((ActivityGuestMain) getActivity()).clickListenerLiveChat);
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_guest_more;
    }

    @Override
    protected void onInitializeListeners(Context c) {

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
    public void update(Object... data) {

    }
}
