/*
 * Abstract base for the eKYC step fragments. It keeps the host callback passed at construction and
 * the current Order, and leaves the inherited lifecycle hooks as no-ops. Subclasses receive data
 * through update, which stores the order and then calls their updateUI, so updateUI can read
 * order.
 */
package com.selnenia.vivabahrain.feature.ekyc.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.feature.ekyc.IEkycActivity;
import com.selnenia.vivabahrain.feature.ekyc.model.Order;

public abstract class FragmentEkycBase extends FragmentBase {

    // Objects
    protected IEkycActivity activityCallBack = null;

    // Members
    protected Order order = null;

    public FragmentEkycBase(IEkycActivity activityCallBack) {
        this.activityCallBack = activityCallBack;
    }

    @Override
    protected void onInitializeListeners(Context context) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onRefreshNeeded() {

    }

    /**
     * Returns true whatever force is, and does no refresh work here.
     */
    @Override
    public boolean refreshIfNeeded(boolean force) {
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the first parameter is read, and it must be an Order or the cast throws
     * ClassCastException. With no parameters, order keeps its previous value, possibly null, yet
     * updateUI still runs.
     */
    @Override
    public void update(Object... parameters) {
        if (parameters != null && parameters.length > 0) {
            order = (Order) parameters[0];
        }
        updateUI();
    }

    //region PROTECTED

    protected abstract void updateUI();

    //endregion

}
