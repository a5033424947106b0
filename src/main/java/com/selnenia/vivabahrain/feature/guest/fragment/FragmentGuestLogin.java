/*
 * Binds the guest login screen's two buttons to click listeners owned by the hosting
 * ActivityGuestMain, so what login and account creation do is decided in that activity and not
 * here. The layout comes from getContentView, and the remaining FragmentBase hooks are either
 * empty or only call super.
 */
package com.selnenia.vivabahrain.feature.guest.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.feature.guest.ActivityGuestMain;

public class FragmentGuestLogin extends FragmentBase {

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

        // Under any other host activity both buttons stay without listeners; this check also keeps
        // the casts below from failing.
        if (!(getActivity() instanceof ActivityGuestMain)) return;

        v.findViewById(R.id.btnLogin).setOnClickListener(((ActivityGuestMain) getActivity()).clickListenerLogin);
        v.findViewById(R.id.btnCreate).setOnClickListener(((ActivityGuestMain) getActivity()).clickListenerRegister);
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_guest_login;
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
