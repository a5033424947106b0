/*
 * Routes guest drawer-menu selections into the in-app eShop SIM-ordering journeys, and passes
 * every other selection to the superclass. openFeature resolves the tapped item, hides any
 * progress loader, and for each SIM-order fragment type builds a SimOrder with a preset line type,
 * SIM type and resident origin. It then starts the matching first screen for a result: SIM types,
 * plans or numbers. Featured variants open the plans screen with a FEATURED_PLAN_ID extra. On
 * return, results flagged HALT=1 close this activity and hand the data up, and
 * goBackHomeAndRefresh closes it with a GOBACKHOMEANDREFRESH flag.
 */
package com.selnenia.vivabahrain.feature.guest.base;

import android.content.Intent;
import android.net.Uri;

import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DrawerMenuItem;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.ActivityEoaNumbers;
import com.selnenia.vivabahrain.feature.eshoponapp.ActivityEoaPlans;
import com.selnenia.vivabahrain.feature.eshoponapp.ActivityEoaSimTypes;
import com.selnenia.vivabahrain.feature.eshoponapp.activatesim.ActivityActivateSimTutorial;

public abstract class ActivityBaseGuestDispatcher extends ActivityBaseGuestEshop {

    /**
     * The login callbacks and the UI enable/disable hooks below are deliberately empty here, so a
     * subclass that needs any of them must override it again.
     */
    @Override
    protected void onLoginProgress() {

    }

    @Override
    protected void onLoginProgressEnd() {

    }

    @Override
    protected void onLoginSuccessful(boolean guest, boolean saveCredentials) {

    }

    @Override
    protected void onLoginFailed(String title, String description) {

    }

    @Override
    protected void onGuestDashboardLogin() {

    }

    @Override
    protected void launchSplashAndRefresh() {

    }

    @Override
    protected void disableUI() {

    }

    @Override
    protected void enableUI() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // getIntExtra falls back to 0, so a result without a HALT extra is treated as not halted;
        // a null result Intent also goes to the superclass.
        if (data != null && data.getIntExtra("HALT", 0) == 1) {
            // Halt requested: pass the data up the stack
            this.finishWithIntent(data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void openFeature(DrawerMenuItem dmi, boolean allDefaultTransition, boolean isRoot, boolean isFromDrawer) {
        // Only an item with text can be looked up in DataAccess; without text there is nothing to
        // match, so the passed item is used as is.
        DrawerMenuItem currentItem =
                ((dmi.getText() == null) ? null : DataAccess.getInstance().getDrawerMenuItem(dmi.getText()));
        // The stored item wins only when its URL equals the passed one, ignoring case. Otherwise,
        // or when the passed URL is null (equalsIgnoreCase(null) is false), the caller's item is
        // used.
        if (currentItem == null || !currentItem.getUrl().equalsIgnoreCase(dmi.getUrl())) {
            currentItem = dmi;
        }

        // Make sure to close any progress loader on the top
        // of the fragment before changing fragments
        hideProgress();

        // The fragment type of the resolved item picks the branch, but the default branch forwards
        // the caller's original dmi rather than currentItem.
        switch (currentItem.getNativeFragment()) {
            case ORDERSIM:
                this.openEoaOrderSim();
                break;
            case ORDERPOSTPAIDSIM:
                this.openEoaOrderPostpaidSim();
                break;
            case ORDERPOSTPAIDBBSIM:
                // These three branches pass the item URL on so the opener can read a suggested
                // contract length from its query string.
                this.openEoaOrderPostpaidBBSim(currentItem.getUrl());
                break;
            case ORDERPOSTPAIDVOICESIM:
                this.openEoaOrderPostpaidVoiceSim(currentItem.getUrl());
                break;
            case ORDERPREPAIDSIM:
                this.openEoaOrderPrepaidSim();
                break;
            case ORDERPREPAIDBBSIM:
                this.openEoaOrderPrepaidBBSim();
                break;
            case ORDERPREPAIDVOICESIM:
                this.openEoaOrderPrepaidVoiceSim();
                break;
            case ORDERSIMNUMBER:
                this.openEoaOrderSimNumber();
                break;
            case ORDERHOMEBBSIM:
                this.openEoaOrderHomeBBSim(currentItem.getUrl());
                break;

            // For all other sections
            default:
                super.openFeature(dmi, allDefaultTransition, isRoot, isFromDrawer);
                break;
        }

        // Runs after every branch, including the default, so the options menu is rebuilt for
        // whichever screen is now showing.
        invalidateOptionsMenu();
    }

    @Override
    public void goBack() {
        // Closes the activity without setting a result, so onActivityResult in the caller receives
        // no flag Intent.
        finish();
    }

    @Override
    public void goBackHomeAndRefresh() {
        // The caller is expected to check this extra for 1, mirroring the HALT check above.
        Intent intent = new Intent();
        intent.putExtra("GOBACKHOMEANDREFRESH", 1);
        finishWithIntent(intent);
    }

    /* *************************************************************************
     *  Featured Native Subscription Selection Methods to Direct the User
     *  Journey Forward With the Correct SimOrder
     * ************************************************************************/

    protected void openEoaFeaturedOrderPostpaidBBSim(String planId) {
        // Line and SIM type are both preset, so the journey skips the SIM-type step and opens
        // straight on plans with the featured plan id. Request code 2132 is shared with every
        // other launch of the plans screen in this class.
        SimOrder simOrder = new SimOrder();
        simOrder.setLineType(SimOrder.LineType.POSTPAID);
        simOrder.setSimType(SimOrder.SimType.DATA);
        simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);

        Intent intent = new Intent(this, ActivityEoaPlans.class);
        intent.putExtra("FEATURED_PLAN_ID", planId);
        intent.putExtra("SimOrder", simOrder);
        startActivityForResult(intent, 2132);
    }

    /**
     * Same as the featured postpaid data order, but with a voice SIM.
     */
    protected void openEoaFeaturedOrderPostpaidVoiceSim(String planId) {
        SimOrder simOrder = new SimOrder();
        simOrder.setLineType(SimOrder.LineType.POSTPAID);
        simOrder.setSimType(SimOrder.SimType.VOICE);
        simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);

        Intent intent = new Intent(this, ActivityEoaPlans.class);
        intent.putExtra("FEATURED_PLAN_ID", planId);
        intent.putExtra("SimOrder", simOrder);
        startActivityForResult(intent, 2132);
    }

    /**
     * Prepaid data variant; setter order differs from the postpaid ones but yields the same three
     * fields set.
     */
    protected void openEoaFeaturedOrderPrepaidBBSim(String planId) {
        SimOrder simOrder = new SimOrder();
        simOrder.setLineType(SimOrder.LineType.PREPAID);
        simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
        simOrder.setSimType(SimOrder.SimType.DATA);

        Intent intent = new Intent(this, ActivityEoaPlans.class);
        intent.putExtra("FEATURED_PLAN_ID", planId);
        intent.putExtra("SimOrder", simOrder);
        startActivityForResult(intent, 2132);
    }

    /**
     * Prepaid voice variant of the featured plan launch, also under request code 2132.
     */
    protected void openEoaFeaturedOrderPrepaidVoiceSim(String planId) {
        SimOrder simOrder = new SimOrder();
        simOrder.setLineType(SimOrder.LineType.PREPAID);
        simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
        simOrder.setSimType(SimOrder.SimType.VOICE);

        Intent intent = new Intent(this, ActivityEoaPlans.class);
        intent.putExtra("FEATURED_PLAN_ID", planId);
        intent.putExtra("SimOrder", simOrder);
        startActivityForResult(intent, 2132);
    }

    /**
     * Home broadband is ordered as a postpaid line with SIM type HBB.
     */
    protected void openEoaFeaturedOrderHomeBBSim(String planId) {
        SimOrder simOrder = new SimOrder();
        simOrder.setLineType(SimOrder.LineType.POSTPAID);
        simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
        simOrder.setSimType(SimOrder.SimType.HBB);

        Intent intent = new Intent(this, ActivityEoaPlans.class);
        intent.putExtra("FEATURED_PLAN_ID", planId);
        intent.putExtra("SimOrder", simOrder);
        startActivityForResult(intent, 2132);
    }

	/* *************************************************************************
	 *  Open Eshop Activation
	 * ************************************************************************/

    @Override
    protected void openActivateSimOrder(String discountAmount) {

        // The discount amount is forwarded unchanged as a string under SAS_DISCOUNT; request code
        // 2194 is used only for this tutorial launch.
        Intent intent = new Intent(this, ActivityActivateSimTutorial.class);
        intent.putExtra("SAS_DISCOUNT", discountAmount);
        startActivityForResult(intent, 2194);

    }

	/* *************************************************************************
	 *  Order Sim Methods - Define the start points of the journey
	 * ************************************************************************/

    protected void openEoaOrderSim() {
        // The generic ORDERSIM entry is treated as a postpaid order.
        this.openEoaOrderPostpaidSim();
    }

    protected void openEoaOrderPostpaidSim() {
        // No SIM type is set, leaving that choice to the SIM-types screen, which is launched with
        // request code 2135.
        SimOrder simOrder = new SimOrder();
        simOrder.setLineType(SimOrder.LineType.POSTPAID);
        simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);

        Intent intent = new Intent(this, ActivityEoaSimTypes.class);
        intent.putExtra("SimOrder", simOrder);
        startActivityForResult(intent, 2135);
    }

    protected void openEoaOrderPostpaidBBSim(String url) {
        SimOrder simOrder = new SimOrder();
        simOrder.setLineType(SimOrder.LineType.POSTPAID);
        simOrder.setSimType(SimOrder.SimType.DATA);
        simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);

        Intent intent = new Intent(this, ActivityEoaPlans.class);
        intent.putExtra("SimOrder", simOrder);

        // Pass the contract duration as suggested by
        // the parameters - only if we could extract a value
        String contractDuration = null;
        // Uri.parse throws on a null URL and getQueryParameter throws for non-hierarchical URIs;
        // both failures are swallowed, leaving contractDuration null.
        try {
            // Suggested contract..
            Uri uri = Uri.parse(url);
            // For a URL ending in "?contract=24" this yields "24"; a URL without that parameter
            // gives null.
            contractDuration = uri.getQueryParameter("contract");
        } catch (Exception e) {
        }

        // The extra is added only when a value was found, so the plans screen sees no
        // CONTRACT_DURATION at all rather than a null one.
        if (contractDuration != null) {
            intent.putExtra("CONTRACT_DURATION", contractDuration);
        }

        startActivityForResult(intent, 2132);
    }

    /**
     * Voice counterpart of the postpaid data order, reading the same optional contract parameter.
     */
    protected void openEoaOrderPostpaidVoiceSim(String url) {
        SimOrder simOrder = new SimOrder();
        simOrder.setLineType(SimOrder.LineType.POSTPAID);
        simOrder.setSimType(SimOrder.SimType.VOICE);
        simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);

        Intent intent = new Intent(this, ActivityEoaPlans.class);
        intent.putExtra("SimOrder", simOrder);

        // Pass the contract duration as suggested by
        // the parameters - only if we could extract a value
        String contractDuration = null;
        // Parse failures are ignored here exactly as in the data variant.
        try {
            // Suggested contract..
            Uri uri = Uri.parse(url);
            contractDuration = uri.getQueryParameter("contract");
        } catch (Exception e) {
        }

        if (contractDuration != null) {
            intent.putExtra("CONTRACT_DURATION", contractDuration);
        }

        startActivityForResult(intent, 2132);
    }

    /**
     * Number-first flow: every line and SIM attribute is fixed up front so the user starts by
     * picking a number (request code 2130).
     */
    protected void openEoaOrderSimNumber() {
        SimOrder simOrder = new SimOrder();
        simOrder.setLineType(SimOrder.LineType.POSTPAID);
        simOrder.setSimType(SimOrder.SimType.VOICE);
        simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
        // NUMBER_FIRST is set only in this method among all the launchers here.
        simOrder.setFlowPath(SimOrder.FlowPath.NUMBER_FIRST);

        Intent intent = new Intent(this, ActivityEoaNumbers.class);
        intent.putExtra("SimOrder", simOrder);
        startActivityForResult(intent, 2130);
    }

    protected void openEoaOrderPrepaidSim() {
        // Prepaid counterpart of openEoaOrderPostpaidSim: no SIM type, so the SIM-types screen
        // asks for it.
        SimOrder simOrder = new SimOrder();
        simOrder.setLineType(SimOrder.LineType.PREPAID);
        simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);

        Intent intent = new Intent(this, ActivityEoaSimTypes.class);
        intent.putExtra("SimOrder", simOrder);
        startActivityForResult(intent, 2135);
    }

    protected void openEoaOrderPrepaidBBSim() {
        // Prepaid orders take no URL, so no contract duration is ever passed for them.
        SimOrder simOrder = new SimOrder();
        simOrder.setLineType(SimOrder.LineType.PREPAID);
        simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
        simOrder.setSimType(SimOrder.SimType.DATA);

        Intent intent = new Intent(this, ActivityEoaPlans.class);
        intent.putExtra("SimOrder", simOrder);
        startActivityForResult(intent, 2132);
    }

    protected void openEoaOrderPrepaidVoiceSim() {
        // Prepaid voice plans screen, with the same resident origin as all other orders in this
        // class.
        SimOrder simOrder = new SimOrder();
        simOrder.setLineType(SimOrder.LineType.PREPAID);
        simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
        simOrder.setSimType(SimOrder.SimType.VOICE);

        Intent intent = new Intent(this, ActivityEoaPlans.class);
        intent.putExtra("SimOrder", simOrder);
        startActivityForResult(intent, 2132);
    }

    /**
     * Non-featured home broadband entry, again postpaid with SIM type HBB.
     */
    protected void openEoaOrderHomeBBSim(String url) {
        SimOrder simOrder = new SimOrder();
        simOrder.setLineType(SimOrder.LineType.POSTPAID);
        simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
        simOrder.setSimType(SimOrder.SimType.HBB);

        Intent intent = new Intent(this, ActivityEoaPlans.class);
        intent.putExtra("SimOrder", simOrder);

        // Pass the contract duration as suggested by
        // the parameters - only if we could extract a value
        String contractDuration = null;
        // A URL ending in "?contract=12" passes "12"; a null or unparsable URL passes nothing.
        try {
            // Suggested contract..
            Uri uri = Uri.parse(url);
            contractDuration = uri.getQueryParameter("contract");
        } catch (Exception e) {
        }

        if (contractDuration != null) {
            intent.putExtra("CONTRACT_DURATION", contractDuration);
        }

        // Same request code 2132 as the other plan-screen launches, so results from every plans
        // journey arrive under one code.
        startActivityForResult(intent, 2132);
    }

}
