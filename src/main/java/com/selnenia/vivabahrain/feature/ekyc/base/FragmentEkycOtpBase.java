/*
 * Base for the OTP step fragments of the eKYC flow. It stores the activity callback and an Order,
 * and leaves every lifecycle and refresh hook empty. A caller pushes the order in through update,
 * which then asks the subclass to redraw through updateUI.
 */
package com.selnenia.vivabahrain.feature.ekyc.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selnenia.vivabahrain.base.FragmentSTCBasePin;
import com.selnenia.vivabahrain.feature.ekyc.IEkycActivity;
import com.selnenia.vivabahrain.feature.ekyc.model.Order;

public abstract class FragmentEkycOtpBase extends FragmentSTCBasePin {

    protected Order order = null;

    protected IEkycActivity activityCallBack;

    public FragmentEkycOtpBase(IEkycActivity activityCallBack) {
        this.activityCallBack = activityCallBack;
    }

    @Override
    protected void onInitializeListeners(@NonNull Context context) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreState(@Nullable Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveState(@NonNull Bundle bundle) {
    }

    @Override
    protected void onRefreshNeeded() {
    }

    @Override
    public boolean refreshIfNeeded(boolean force) {
        // Reports true without doing any refresh work.
        return true;
    }

    @Override
    public void update(Object... objects) {
        // Expects at least one argument, and the first must be an Order or null; an empty call or
        // another type throws before updateUI runs.
        this.order = (Order) objects[0];
        updateUI();
    }

    protected abstract void updateUI();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
