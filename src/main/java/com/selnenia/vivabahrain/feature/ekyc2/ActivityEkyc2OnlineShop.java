/*
 * Drives the online shop landing screen, from which a user starts a SIM, number, broadband, plan
 * or device order, or resumes a saved one. onPostCreate wires the tiles in initialize, then either
 * validates a saved SimOrder or DeviceOrder passed in the intent, or calls loadEkycData and fills
 * the popular plans pager, the tile tags and the device category and brand strips from the
 * returned Ekyc2Data. Each product tap first asks checkEkyc2SavedSession or checkEkyc3SavedSession
 * whether a saved order exists; if so, a dialog either resumes it through
 * validateAndOpenSavedSession or resets it and starts fresh. The shared state is the inherited
 * simOrder, ekyc2Data and handler, which steps read and update, and results come back through
 * onActivityResult.
 */
package com.selnenia.vivabahrain.feature.ekyc2;

import android.animation.LayoutTransition;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ImageCacheProvider;
import com.selnenia.vivabahrain.feature.ekyc2.adapter.AdapterEkyc2Plans;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.element.BottomSheetDialogPlanDetails;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Data;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Plan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc3.ActivityEkyc3AddressDetails;
import com.selnenia.vivabahrain.feature.ekyc3.ActivityEkyc3AlmostDone;
import com.selnenia.vivabahrain.feature.ekyc3.ActivityEkyc3Cart;
import com.selnenia.vivabahrain.feature.ekyc3.ActivityEkyc3Devices;
import com.selnenia.vivabahrain.feature.ekyc3.ActivityEkyc3SimCardTypes;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceBrand;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceCategory;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.home5gbb.ActivityEoaGuestMobileNumber;
import com.selnenia.vivabahrain.feature.quickpay.ActivityQuickPay;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.selnenia.vivabahrain.lib.ViewPagerWrapContent;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

public class ActivityEkyc2OnlineShop extends Ekyc2ActivityBase {
    /**
     * Caps both the number of plans handed to the pager adapter and the pager's offscreen limit;
     * for example, 9 popular plans from the server show only the first 6, and 4 plans show all 4.
     */
    private static final int MAX_POPULAR_PLANS = 6;

    /**
     * Request codes passed when each step is launched; onActivityResult here does not switch on
     * them and hands every result except a HALT to the inherited handler.
     */
    private static final int EKYC2_REQUEST_GETSTARTED = 2099;
    private static final int EKYC2_REQUEST_PLANS = 2101;
    private static final int EKYC2_REQUEST_NUMBER = 2102;
    private static final int EKYC2_REQUEST_APPLICANTDETAILS = 2103;
    private static final int EKYC2_REQUEST_CONTACTDETAILS = 2106;
    private static final int EKYC2_REQUEST_ADDRESSDETAILS = 2107;
    private static final int EKYC2_REQUEST_SIMCARDTYPE = 2119;

    private static final int EKYC3_REQUEST_ALMOSTDONE = 2114;
    private static final int EKYC3_REQUEST_ADDRESSDETAILS = 2116;
    private static final int EKYC3_REQUEST_DEVICES = 2110;
    private static final int EKYC3_REQUEST_CART = 2113;
    private static final int EKYC3_REQUEST_PREV_REQUEST_SIMCARDTYPE = 2120;

    private static final int QUICKPAY_REQUEST = 2141;

    /**
     * Callback for the saved SIM order dialog built in checkEkyc2SavedSession; continue receives
     * the order read from DataAccess, and cancel means the user chose to start a new order.
     */
    private interface ISavedSimOrderListener {
        void onContinueSavedOrder(SimOrder savedSimOrder);

        void onCancelSavedOrder();
    }

    /**
     * Same contract as ISavedSimOrderListener, but for a saved device order from
     * checkEkyc3SavedSession.
     */
    private interface ISavedDeviceOrderListener {
        void onContinueSavedOrder(DeviceOrder savedDeviceOrder);

        void onCancelSavedOrder();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_ekyc2_onlineshop;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any plan left on the shared simOrder each time the screen comes back, so a plan
        // picked before visiting a step does not carry into the next tile tap; for example,
        // tapping a plan, backing out of Get Started and then tapping Voice and Data starts with
        // no plan.
        simOrder.setPlan(null);
    }

    @Override
    protected int getCurrentStep() {
        // Reports -1 here and in getStepsSize, rather than a position in the numbered flow.
        return -1;
    }

    @Override
    protected int getStepsSize() {
        return -1;
    }

    @Override
    protected boolean requireEkycData() {
        // Reports that this screen does not require ekyc data; it fetches the data itself through
        // loadEkycData in onPostCreate or through validateSavedOrderSession.
        return false;
    }

    @Override
    protected int getEkyc2ToolbarTitle() {
        return R.string.ekyc_onlineshop;
    }

    @Override
    protected void onPostCreate() {

        // Tracks the screen view first, then calls initialize, so listeners and tag visibility are
        // set before any data arrives. A SimOrder extra is checked before a DeviceOrder extra, so
        // if both are present only the SIM order is resumed. Both saved-order branches return
        // early because validateAndOpenSavedSession loads and draws the data itself, including on
        // its error fallback. The loadEkycData callback's value is cast to Ekyc2Data before use.
        Analytics.with(this).track("eAPP - stc Online Shop", new Properties().putValue("user_type", "guest"));

        initialize();

        if (getIntent() != null && getIntent().getParcelableExtra("SimOrder") != null) {
            validateAndOpenSavedSession(Objects.requireNonNull((SimOrder)getIntent().getParcelableExtra("SimOrder")));
            return;
        }

        if (getIntent() != null && getIntent().getParcelableExtra("DeviceOrder") != null) {
            validateAndOpenSavedSession(Objects.requireNonNull((DeviceOrder) getIntent().getParcelableExtra("DeviceOrder")));
            return;
        }

        loadEkycData((ekyc2Data) -> {

            showPopularPlans((Ekyc2Data) ekyc2Data);
            showTags((Ekyc2Data) ekyc2Data);
            showDeviceCategoriesAndBrands((Ekyc2Data) ekyc2Data);
        });
    }

    @Override
    protected void handleTimeout() {

        // Resets the tiles and reloads the data after a timeout, but redraws only the plans pager
        // and the tags; the device category and brand strips keep whatever
        // showDeviceCategoriesAndBrands last built.
        initialize();

        loadEkycData((ekyc2Data) -> {

            showPopularPlans((Ekyc2Data) ekyc2Data);
            showTags((Ekyc2Data) ekyc2Data);

        });
    }

    private void initialize() {

        // The CHANGING transition type makes llContent animate when a child changes size, such as
        // a tag appearing; getLayoutTransition returns null unless llContent has a
        // LayoutTransition, so the layout must keep one or this line throws.
        ViewGroup contentView = findViewById(R.id.llContent);
        contentView.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        // Attaches the single-click listeners declared at the end of the class; initialize is
        // called again before each reload, so this only replaces the same listeners.
        findViewById(R.id.llVoiceAndData).setOnClickListener(clickListenerVoiceAndDataSim);
        findViewById(R.id.llDevices).setOnClickListener(clickListenerDevices);
        findViewById(R.id.llDataOnly).setOnClickListener(clickListenerDataOnlySim);
        findViewById(R.id.llInternetAndBroadband).setOnClickListener(clickListenerInternetAndBroadband);
        findViewById(R.id.llSimNumberOrder).setOnClickListener(clickListenerSimNumberOrder);
        findViewById(R.id.llQuickPay).setOnClickListener(clickListenerQuickPay);
        // Free delivery is always hidden. The voice and data tag is GONE, which collapses its
        // space, while the other tags are INVISIBLE, which keeps their space, until showTags
        // reveals the ones that have data.
        findViewById(R.id.llFreeDelivery).setVisibility(View.GONE);
        findViewById(R.id.txtVoiceAndDataTag).setVisibility(View.GONE);
        findViewById(R.id.txtDevicesTag).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtInternetAndBroadbandTag).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtDataOnlyTag).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtSimNumberOrderTag).setVisibility(View.INVISIBLE);
    }

    /**
     * Waits 300 ms on the inherited handler before showing the tags, so they appear after the rest
     * of the screen. Each tag is shown only when its tag object is non-null, with its text, text
     * colour and a background tint. Color.parseColor throws IllegalArgumentException on a colour
     * string it cannot parse, and that would be thrown inside the posted runnable. The four blocks
     * are independent, so any mix of tags can appear.
     */
    private void showTags(Ekyc2Data ekyc2Data) {

        // display tags after a short delay
        handler.postDelayed(() -> {

            ekyc2Data.getTopTag();

            if (ekyc2Data.getDevicesTag() != null) {

                TextView txtDevicesTag = findViewById(R.id.txtDevicesTag);
                txtDevicesTag.setVisibility(View.VISIBLE);
                txtDevicesTag.setText(ekyc2Data.getDevicesTag().getText());
                txtDevicesTag.setTextColor(Color.parseColor(ekyc2Data.getDevicesTag().getTextColor()));
                // SRC_ATOP tints the existing background drawable with the tag colour while
                // keeping the drawable's shape.
                txtDevicesTag.getBackground().setColorFilter(Color.parseColor(ekyc2Data.getDevicesTag().getBgColor()), PorterDuff.Mode.SRC_ATOP);
            }

            if (ekyc2Data.getInternetAndBroadbandTag() != null) {

                TextView txtInternetAndBroadbandTag = findViewById(R.id.txtInternetAndBroadbandTag);
                txtInternetAndBroadbandTag.setVisibility(View.VISIBLE);
                txtInternetAndBroadbandTag.setText(ekyc2Data.getInternetAndBroadbandTag().getText());
                txtInternetAndBroadbandTag.setTextColor(Color.parseColor(ekyc2Data.getInternetAndBroadbandTag().getTextColor()));
                txtInternetAndBroadbandTag.getBackground().setColorFilter(Color.parseColor(ekyc2Data.getInternetAndBroadbandTag().getBgColor()), PorterDuff.Mode.SRC_ATOP);
            }

            if (ekyc2Data.getVoiceDataTag() != null) {

                TextView txtVoiceAndDataTag = findViewById(R.id.txtVoiceAndDataTag);
                txtVoiceAndDataTag.setVisibility(View.VISIBLE);
                txtVoiceAndDataTag.setText(ekyc2Data.getVoiceDataTag().getText());
                txtVoiceAndDataTag.setTextColor(Color.parseColor(ekyc2Data.getVoiceDataTag().getTextColor()));
                txtVoiceAndDataTag.getBackground().setColorFilter(Color.parseColor(ekyc2Data.getVoiceDataTag().getBgColor()), PorterDuff.Mode.SRC_ATOP);
            }

            if (ekyc2Data.getDataTag() != null) {

                TextView txtDataOnlyTag = findViewById(R.id.txtDataOnlyTag);
                txtDataOnlyTag.setVisibility(View.VISIBLE);
                txtDataOnlyTag.setText(ekyc2Data.getDataTag().getText());
                txtDataOnlyTag.setTextColor(Color.parseColor(ekyc2Data.getDataTag().getTextColor()));
                txtDataOnlyTag.getBackground().setColorFilter(Color.parseColor(ekyc2Data.getDataTag().getBgColor()), PorterDuff.Mode.SRC_ATOP);
            }
        }, 300);
    }

    /**
     * Fills the popular plans pager from the first MAX_POPULAR_PLANS plans. With a null or empty
     * list, the skeleton is hidden and the pager is made INVISIBLE, which keeps its space, but an
     * adapter is still set, with an empty list.
     */
    private void showPopularPlans(Ekyc2Data ekyc2Data) {

        ViewPagerWrapContent viewPager = findViewById(R.id.vpPopularPlans);

        // hide popular plans if none available
        if (ekyc2Data.getPopularPlans() == null || ekyc2Data.getPopularPlans().size() == 0) {

            findViewById(R.id.skeletonPopularPlans).setVisibility(View.GONE);
            viewPager.setVisibility(View.INVISIBLE);
        }

        // prepare popular plans list
        ArrayList<Ekyc2Plan> popularPlans = new ArrayList<>();
        // A null plan list gives 0 items; otherwise the count is min(size, 6), so 3 plans give 3
        // and 10 plans give 6.
        int maxItems = ekyc2Data.getPopularPlans() == null ? 0 : Math.min(ekyc2Data.getPopularPlans().size(), MAX_POPULAR_PLANS);
        for (int i = 0; i < maxItems; i++)
            popularPlans.add(ekyc2Data.getPopularPlans().get(i));

        // reverse items if RTL
        if (Environment.isRTL(this))
            Collections.reverse(popularPlans);

        // display popular plans
        AdapterEkyc2Plans adapterPlans = new AdapterEkyc2Plans(this, popularPlans, planListener);
        // A negative page margin the size of generic_padding_10 makes adjacent pages overlap by
        // that amount, so neighbouring plan cards peek in from the sides.
        viewPager.setPageMargin(-((int)getResources().getDimension(R.dimen.generic_padding_10)));
        // An offscreen limit equal to the cap keeps every page created, since there are never more
        // than MAX_POPULAR_PLANS pages.
        viewPager.setOffscreenPageLimit(MAX_POPULAR_PLANS);
        viewPager.setAdapter(adapterPlans);

        // scroll to first item if RTL
        if (Environment.isRTL(this) && popularPlans.size() > 0)
            viewPager.setCurrentItem(popularPlans.size() - 1);
    }

    /**
     * Builds two horizontal strips, device categories and device brands, from Ekyc2Data.
     * getDeviceCategories and getDeviceBrands must not return null, since size is called on them
     * directly. An empty list hides its whole section. Each strip is cleared with removeAllViews
     * before items are added, so calling this again after a reload does not duplicate items.
     */
    private void showDeviceCategoriesAndBrands(Ekyc2Data ekyc2Data) {

        /**
         * display device categories
         */
        View viewDevices = findViewById(R.id.viewDevices);
        // With no categories, only the category section is hidden; the brand section below is
        // still handled on its own.
        if (ekyc2Data.getDeviceCategories().size() == 0)
            viewDevices.setVisibility(View.GONE);
        else {

            LinearLayout llDeviceCategories = viewDevices.findViewById(R.id.llDeviceCategories);
            llDeviceCategories.removeAllViews();

            // prepare device categories list
            ArrayList<DeviceCategory> deviceCategories = new ArrayList<>(ekyc2Data.getDeviceCategories());

            // reverse items if RTL
            if (Environment.isRTL(this))
                Collections.reverse(deviceCategories);

            // display device categories
            for (DeviceCategory deviceCategory : deviceCategories) {

                // inflate item
                View viewDeviceCategory = getLayoutInflater().inflate(R.layout.item_ekyc3_onlineshop_devices_category, null);

                // set item display name
                TextView txtDeviceCategory = viewDeviceCategory.findViewById(R.id.txtTitle);
                txtDeviceCategory.setText(deviceCategory.getName());

                // display device category image
                ImageView ivDeviceCategory = viewDeviceCategory.findViewById(R.id.ivDeviceCategory);
                // Clears any bitmap before the asynchronous load, so the image stays empty if the
                // category has no image or the load never calls back.
                ivDeviceCategory.setImageBitmap(null);
                if (deviceCategory.getImage() != null && deviceCategory.getImage().length() > 0) {

                    // DataAccess delivers the bitmap through a callback, and the result is posted
                    // to the handler so setImageBitmap runs on the main thread.
                    DataAccess.getInstance().getImage(deviceCategory.getImage(), null, true, ImageCacheProvider.IMAGETYPE.THUMBNAIL, (bitmap) -> handler.post(() -> ivDeviceCategory.setImageBitmap(bitmap)));
                }

                // attach click listener
                viewDeviceCategory.findViewById(R.id.clDeviceCategoryContent).setTag(deviceCategory);
                viewDeviceCategory.findViewById(R.id.clDeviceCategoryContent).setOnClickListener(clickListenerDeviceCategory);

                // add item view to device categories layout
                llDeviceCategories.addView(viewDeviceCategory);

                // apply layout params to fixed item sizes
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)viewDeviceCategory.getLayoutParams();
                // The cast is valid only after addView, because the inflated view has no
                // LinearLayout params until it is attached to llDeviceCategories.
                lp.width = (int)getResources().getDimension(R.dimen.ekyc3_onlineshop_devicecategory_width);
                viewDeviceCategory.setLayoutParams(lp);
            }

            // start scroll from position 0
            if (Environment.isRTL(this)) {

                HorizontalScrollView hsvDeviceCategories = findViewById(R.id.hsvDeviceCategories);
                // Items are reversed in RTL, so the first category is at the right end. Scrolling
                // fully right after 100 ms, once the strip has been laid out, starts the user at
                // that first item.
                hsvDeviceCategories.postDelayed(() -> hsvDeviceCategories.fullScroll(View.FOCUS_RIGHT), 100);
            }
        }

        /**
         * display device brands
         */
        View viewDeviceBrands = findViewById(R.id.viewDeviceBrands);
        // The brand strip follows the same steps as the category strip, except that it has no
        // title and loads its image with Picasso.
        if (ekyc2Data.getDeviceBrands().size() == 0)
            viewDeviceBrands.setVisibility(View.GONE);
        else {

            LinearLayout llDeviceBrands = viewDeviceBrands.findViewById(R.id.llDeviceBrands);
            llDeviceBrands.removeAllViews();

            // prepare device brands list
            ArrayList<DeviceBrand> deviceBrands = new ArrayList<>(ekyc2Data.getDeviceBrands());

            // reverse items if RTL
            if (Environment.isRTL(this))
                Collections.reverse(deviceBrands);

            // display device brands
            for (DeviceBrand deviceBrand : deviceBrands) {

                // inflate item
                View viewDeviceBrand = getLayoutInflater().inflate(R.layout.item_ekyc3_onlineshop_devices_brand, null);

                // display device brand image
                ImageView ivDeviceBrand = viewDeviceBrand.findViewById(R.id.ivDeviceBrand);
                ivDeviceBrand.setImageBitmap(null);
                if (deviceBrand.getImage() != null && deviceBrand.getImage().length() > 0) {

                    // noPlaceholder leaves the view empty, as cleared just above, until Picasso
                    // delivers the brand image.
                    Picasso.get()
                            .load(deviceBrand.getImage())
                            .noPlaceholder()
                            .into(ivDeviceBrand);
                }

                // attach click listener
                viewDeviceBrand.findViewById(R.id.clDeviceBrandContent).setTag(deviceBrand);
                viewDeviceBrand.findViewById(R.id.clDeviceBrandContent).setOnClickListener(clickListenerDeviceBrand);

                // add item view to device brands layout
                llDeviceBrands.addView(viewDeviceBrand);

                // apply layout params to fixed item sizes
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)viewDeviceBrand.getLayoutParams();
                // Gives every brand item the fixed devicebrand width; the cast relies on the
                // params assigned by addView on the line before.
                lp.width = (int)getResources().getDimension(R.dimen.ekyc3_onlineshop_devicebrand_width);
                viewDeviceBrand.setLayoutParams(lp);
            }

            // start scroll from position 0
            if (Environment.isRTL(this)) {

                HorizontalScrollView hsvDeviceBrands = findViewById(R.id.hsvDeviceBrands);
                hsvDeviceBrands.postDelayed(() -> hsvDeviceBrands.fullScroll(View.FOCUS_RIGHT), 100);
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {


        if (data != null) {

            if (data.getIntExtra("HALT", 0) == 1) {

                // check if enter user login page
                int openLoginPage = data.getIntExtra("LOGINOPEN", 0);
                if (openLoginPage == 1)
                    finishWithIntent(data);

                return;
            } else if (data.getIntExtra("RESTART", 0) == 1) {

                restartSimOrderSavedSession();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Returns false when there is no saved SIM order or its session ID is null or empty, and the
     * caller then starts a fresh order. Returns true after showing the continue or start-new
     * dialog; every caller then returns at once, and the dialog's buttons continue the flow
     * through the listener. The saved order is read from DataAccess on the calling thread, and a
     * null listener makes both buttons do nothing.
     */
    private boolean checkEkyc2SavedSession(ISavedSimOrderListener savedSimOrderListener) {

        SimOrder savedOrder = DataAccess.getInstance().getEkyc2SimOrderSavedSession();
        if (savedOrder == null || savedOrder.getSessionID() == null || savedOrder.getSessionID().length() == 0)
            return false;
        else {

            int persoId = R.string.ekyc_savedsession_startnew;

            displaySTCDialog(getString(R.string.ekyc_savedsession_title), getString(R.string.ekyc_savedsession_message), R.string.generic_continue, persoId, new ActionBarActivityBase.ISTCDialog() {

                @Override
                public void onPositive() {

                    if (savedSimOrderListener != null)
                        savedSimOrderListener.onContinueSavedOrder(savedOrder);
                }

                @Override
                public void onNegative() {

                    if (savedSimOrderListener != null)
                        savedSimOrderListener.onCancelSavedOrder();
                }
            });

            return true;
        }
    }

    /**
     * Same as checkEkyc2SavedSession but for a saved device order, whose session ID comes from
     * getSessionId; the dialog uses the same title, message and buttons.
     */
    private boolean checkEkyc3SavedSession(ISavedDeviceOrderListener savedDeviceOrderListener) {

        DeviceOrder savedOrder = DataAccess.getInstance().getEkyc3DeviceOrderSavedSession();
        if (savedOrder == null || savedOrder.getSessionId() == null || savedOrder.getSessionId().length() == 0)
            return false;
        else {

            int persoId = R.string.ekyc_savedsession_startnew;

            displaySTCDialog(getString(R.string.ekyc_savedsession_title), getString(R.string.ekyc_savedsession_message), R.string.generic_continue, persoId, new ActionBarActivityBase.ISTCDialog() {

                @Override
                public void onPositive() {

                    if (savedDeviceOrderListener != null)
                        savedDeviceOrderListener.onContinueSavedOrder(savedOrder);
                }

                @Override
                public void onNegative() {

                    if (savedDeviceOrderListener != null)
                        savedDeviceOrderListener.onCancelSavedOrder();
                }
            });

            return true;
        }
    }


    /**
     * Replaces the shared simOrder with a fresh read from DataAccess, then opens the step that
     * matches the saved state; a state with no case opens nothing. The first two cases route on
     * the savedOrder argument, while the later cases use the refreshed simOrder.
     */
    private void openEkyc2SavedSession(SimOrder savedOrder) {

        simOrder = DataAccess.getInstance().getEkyc2SimOrderSavedSession();

        switch (savedOrder.getState()) {
            case NUMBER_RESERVATION:
                // Home broadband and 4G MBB orders reserve their number on the guest mobile number
                // screen, and all other orders use the number list; the sim type must be non-null,
                // since equals is called on it.
                if(savedOrder.getSimType().equals(SimOrder.SimType.HBB) || savedOrder.is4gMbb())
                    openEkyc2ActivityStep(ActivityEoaGuestMobileNumber.class, EKYC2_REQUEST_NUMBER);
                else
                    openEkyc2ActivityStep(ActivityEkyc2Numbers.class, EKYC2_REQUEST_NUMBER);
                break;
            case NUMBER_RESERVED:
                openEkyc2ActivityStep(ActivityEkyc2AlmostDone.class, EKYC2_REQUEST_APPLICANTDETAILS);
                break;
            case APPLICANT_DETAILS_CONFIRMED:
                // Home broadband and data-only orders get the physical SIM card type without a
                // chooser; it becomes null if ekyc2Data has not been loaded. They then go to
                // contact details when doSkipAddressPage is true, and to address details
                // otherwise. Every other type opens the SIM card type chooser.
                if (simOrder.getSimType().equals(SimOrder.SimType.HBB) || (simOrder.getSimType() != null && simOrder.getSimType().equals(SimOrder.SimType.DATA))) {
                    simOrder.setSimCardType(ekyc2Data == null ? null : ekyc2Data.getPhysicalSimCardType());
                    if (simOrder.doSkipAddressPage()) {
                        openEkyc2ActivityStep(ActivityEkyc2ContactDetails.class, EKYC2_REQUEST_CONTACTDETAILS);
                    } else {
                        openEkyc2ActivityStep(ActivityEkyc2AddressDetails.class, EKYC2_REQUEST_CONTACTDETAILS);
                    }

                } else {
                    openEkyc2ActivityStep(ActivityEkyc2SimCardTypes.class, EKYC2_REQUEST_SIMCARDTYPE);
                }
                break;
            case ORDER_SUMMARY:
                // The summary is checked in order: home broadband opens its guest cart, then 4G
                // MBB opens its own cart, and anything else opens the generic order summary.
                if(simOrder.getSimType().equals(SimOrder.SimType.HBB)) {
                    openEoaGuestHbbCart();
                } else if(simOrder.is4gMbb()){
                    openEoaGuestMbbCart();
                } else {
                    openEkyc2ActivityStep(ActivityEkyc2OrderSummary.class, EKYC2_REQUEST_ADDRESSDETAILS);
                }
                break;
        }
    }

    private void openEkyc3SavedSession(DeviceOrder savedOrder) {

        // A saved device order at delivery details with a selected plan goes back to the SIM card
        // type step, and one without a plan goes to address details. A cart state reopens the
        // cart, and any other state, including null-free unknown ones, opens the almost-done step.
        // The saved order is handed to each step.
        switch (savedOrder.getSaveState()) {
            case DELIVERY_DETAILS:
                if(savedOrder.getSelectedPlan() != null) {
                    openEkyc3ActivityStep(ActivityEkyc3SimCardTypes.class, savedOrder, EKYC3_REQUEST_PREV_REQUEST_SIMCARDTYPE);
                } else {
                    openEkyc3ActivityStep(ActivityEkyc3AddressDetails.class, savedOrder, EKYC3_REQUEST_ADDRESSDETAILS);
                }
                break;

            case CART_DETAILS:
                openEkyc3ActivityStep(ActivityEkyc3Cart.class, savedOrder, EKYC3_REQUEST_CART);
                break;
            default:
                openEkyc3ActivityStep(ActivityEkyc3AlmostDone.class, savedOrder, EKYC3_REQUEST_ALMOSTDONE);
                break;
        }
    }

    /**
     * Reads the saved SIM order on a new thread, then posts back to the handler, so
     * openEkyc2SavedSession, which starts activities, runs on the main thread. Nothing opens when
     * there is no saved order or its session ID is empty. Unlike validateAndOpenSavedSession, this
     * skips server validation and does not redraw the screen.
     */
    private void restartSimOrderSavedSession() {

        // read the saved session off the main thread, then open it on the main thread
        Thread t = new Thread(() -> {

            SimOrder savedOrder = DataAccess.getInstance().getEkyc2SimOrderSavedSession();

            handler.post(() -> {

                if (savedOrder != null && savedOrder.getSessionID() != null && savedOrder.getSessionID().length() > 0)
                    openEkyc2SavedSession(savedOrder);
            });
        });
        t.start();
    }

    private void validateAndOpenSavedSession(SimOrder savedOrder) {

        // initialize runs first so the tiles work and the tags are hidden while validation is in
        // flight.
        initialize();

        // On success, the callback object is the Ekyc2Data used to draw the screen. simOrder is
        // re-read from DataAccess before routing, so the step opened reflects the stored session.
        // On error, the screen loads fresh data and draws it without opening any step, leaving the
        // user on the shop.
        validateSavedOrderSession(EkycOrderType.EKYC2, savedOrder.getSessionID(), new ILoadSavedOrderListener() {

            @Override
            public void onSuccess(Object object) {

                simOrder = DataAccess.getInstance().getEkyc2SimOrderSavedSession();

                showPopularPlans((Ekyc2Data)object);
                showTags((Ekyc2Data)object);
                showDeviceCategoriesAndBrands((Ekyc2Data)object);

                openEkyc2SavedSession(simOrder);
            }

            @Override
            public void onError() {

                loadEkycData((ekyc2Data) -> {

                    showPopularPlans((Ekyc2Data) ekyc2Data);
                    showTags((Ekyc2Data) ekyc2Data);
                    showDeviceCategoriesAndBrands((Ekyc2Data) ekyc2Data);
                });
            }
        });
    }

    private void validateAndOpenSavedSession(DeviceOrder savedOrder) {

        initialize();

        // Mirrors the SIM version with EKYC3, but simOrder is left untouched, and routing uses the
        // DeviceOrder object that was passed in, not a fresh read.
        validateSavedOrderSession(EkycOrderType.EKYC3, savedOrder.getSessionId(), new ILoadSavedOrderListener() {

            @Override
            public void onSuccess(Object object) {

                showPopularPlans((Ekyc2Data)object);
                showTags((Ekyc2Data)object);
                showDeviceCategoriesAndBrands((Ekyc2Data)object);

                openEkyc3SavedSession(savedOrder);
            }

            @Override
            public void onError() {

                loadEkycData((ekyc2Data) -> {

                    showPopularPlans((Ekyc2Data) ekyc2Data);
                    showTags((Ekyc2Data) ekyc2Data);
                    showDeviceCategoriesAndBrands((Ekyc2Data) ekyc2Data);
                });
            }
        });
    }


    /**
     * With no saved device order, opens the device list filtered by the tapped category. If one
     * exists, continue resumes it through validateAndOpenSavedSession. Start new resets the stored
     * device session on its own thread without waiting for it, reinitialises the screen, and opens
     * the filtered list only after loadEkycData calls back.
     */
    private void deviceCategoryClicked(DeviceCategory deviceCategory) {

        if (checkEkyc3SavedSession(new ISavedDeviceOrderListener() {

            @Override
            public void onContinueSavedOrder(DeviceOrder savedDeviceOrder) {

                validateAndOpenSavedSession(savedDeviceOrder);
            }

            @Override
            public void onCancelSavedOrder() {

                new Thread(() -> DataAccess.getInstance().resetEkyc3DeviceOrderSession(false)).start();

                initialize();

                loadEkycData((ekyc2Data) -> {

                    Intent intent = new Intent(ActivityEkyc2OnlineShop.this, ActivityEkyc3Devices.class);
                    // The category travels to the device list as the DeviceCategory extra, so
                    // DeviceCategory must be parcelable or serializable for putExtra to accept it.
                    intent.putExtra("DeviceCategory", deviceCategory);

                    openEkyc3ActivityStep(intent, null, EKYC3_REQUEST_DEVICES);
                });
            }
        }))
            return;

        Intent intent = new Intent(this, ActivityEkyc3Devices.class);
        intent.putExtra("DeviceCategory", deviceCategory);

        openEkyc3ActivityStep(intent, null, EKYC3_REQUEST_DEVICES);
    }

    /**
     * Same flow as deviceCategoryClicked, but the device list receives the tapped brand as the
     * DeviceBrand extra.
     */
    private void deviceBrandClicked(DeviceBrand deviceBrand) {

        if (checkEkyc3SavedSession(new ISavedDeviceOrderListener() {

            @Override
            public void onContinueSavedOrder(DeviceOrder savedDeviceOrder) {

                validateAndOpenSavedSession(savedDeviceOrder);
            }

            @Override
            public void onCancelSavedOrder() {

                new Thread(() -> DataAccess.getInstance().resetEkyc3DeviceOrderSession(false)).start();

                initialize();

                loadEkycData((ekyc2Data) -> {

                    Intent intent = new Intent(ActivityEkyc2OnlineShop.this, ActivityEkyc3Devices.class);
                    intent.putExtra("DeviceBrand", deviceBrand);

                    openEkyc3ActivityStep(intent, null, EKYC3_REQUEST_DEVICES);
                });
            }
        }))
            return;

        Intent intent = new Intent(this, ActivityEkyc3Devices.class);
        intent.putExtra("DeviceBrand", deviceBrand);

        openEkyc3ActivityStep(intent, null, EKYC3_REQUEST_DEVICES);
    }

    /**
     * Starts a voice and data SIM order at Get Started. On start new, the saved SIM session is
     * reset on the main thread. If the shared simOrder is still in state NA, the order is set up
     * at once; otherwise, the screen is reinitialised and the data reloaded first, and the setup
     * runs in the callback. The sim type is set before openEkyc2ActivityStep, so the step sees
     * VOICE.
     */
    private void voiceAndDataSimClicked() {

        if (checkEkyc2SavedSession(new ISavedSimOrderListener() {

            @Override
            public void onContinueSavedOrder(SimOrder savedSimOrder) {

                validateAndOpenSavedSession(savedSimOrder);
            }

            @Override
            public void onCancelSavedOrder() {

                DataAccess.getInstance().resetEkyc2SimOrderSession();

                if (simOrder.getState().equals(SimOrder.State.NA)) {

                    simOrder.setSimType(SimOrder.SimType.VOICE);
                    openEkyc2ActivityStep(ActivityEkyc2GetStarted.class, EKYC2_REQUEST_GETSTARTED);

                    Analytics.with(ActivityEkyc2OnlineShop.this).track("EKYC - Order a Sim Item Clicked", new Properties().putValue("Label", "Voice and Data SIM"));
                } else {

                    initialize();

                    loadEkycData((ekyc2Data) -> {

                        simOrder.setSimType(SimOrder.SimType.VOICE);
                        openEkyc2ActivityStep(ActivityEkyc2GetStarted.class, EKYC2_REQUEST_GETSTARTED);

                        Analytics.with(ActivityEkyc2OnlineShop.this).track("EKYC - Order a Sim Item Clicked", new Properties().putValue("Label", "Voice and Data SIM"));
                    });
                }
            }
        }))
            return;

        simOrder.setSimType(SimOrder.SimType.VOICE);
        openEkyc2ActivityStep(ActivityEkyc2GetStarted.class, EKYC2_REQUEST_GETSTARTED);

        Analytics.with(this).track("EKYC - Order a Sim Item Clicked", new Properties().putValue("Label", "Voice and Data SIM"));
    }

    /**
     * Starts a number-first postpaid voice order, which skips Get Started and opens the number
     * list directly. Line type, sim type and flow path are all set before the step opens, on each
     * of the three paths: no saved session, NA state, and reload.
     */
    private void vsimNumberOrderClicked() {

        if (checkEkyc2SavedSession(new ISavedSimOrderListener() {

            @Override
            public void onContinueSavedOrder(SimOrder savedSimOrder) {

                validateAndOpenSavedSession(savedSimOrder);
            }

            @Override
            public void onCancelSavedOrder() {

                DataAccess.getInstance().resetEkyc2SimOrderSession();

                if (simOrder.getState().equals(SimOrder.State.NA)) {

                    simOrder.setLineType(SimOrder.LineType.POSTPAID);
                    simOrder.setSimType(SimOrder.SimType.VOICE);
                    simOrder.setFlowPath(SimOrder.FlowPath.NUMBER_FIRST);
                    openEkyc2ActivityStep(ActivityEkyc2Numbers.class, EKYC2_REQUEST_NUMBER);

                    Analytics.with(ActivityEkyc2OnlineShop.this).track("EKYC - Order a Sim Number Item Clicked", new Properties().putValue("Label", "SIM Number"));
                } else {

                    initialize();

                    loadEkycData((ekyc2Data) -> {

                        simOrder.setLineType(SimOrder.LineType.POSTPAID);
                        simOrder.setSimType(SimOrder.SimType.VOICE);
                        simOrder.setFlowPath(SimOrder.FlowPath.NUMBER_FIRST);
                        openEkyc2ActivityStep(ActivityEkyc2Numbers.class, EKYC2_REQUEST_NUMBER);

                        Analytics.with(ActivityEkyc2OnlineShop.this).track("EKYC - Order a Sim Number Item Clicked", new Properties().putValue("Label", "SIM Number"));
                    });
                }
            }
        }))
            return;

        simOrder.setLineType(SimOrder.LineType.POSTPAID);
        simOrder.setSimType(SimOrder.SimType.VOICE);
        simOrder.setFlowPath(SimOrder.FlowPath.NUMBER_FIRST);
        openEkyc2ActivityStep(ActivityEkyc2Numbers.class, EKYC2_REQUEST_NUMBER);

        Analytics.with(this).track("EKYC - Order a Sim Number Item Clicked", new Properties().putValue("Label", "SIM Number"));
    }

    /**
     * Opens the unfiltered device list, with neither a category nor a brand extra, after the same
     * saved-device-order check used by the category and brand taps.
     */
    private void devicesClicked() {

        if (checkEkyc3SavedSession(new ISavedDeviceOrderListener() {

            @Override
            public void onContinueSavedOrder(DeviceOrder savedDeviceOrder) {

                validateAndOpenSavedSession(savedDeviceOrder);
            }

            @Override
            public void onCancelSavedOrder() {

                new Thread(() -> DataAccess.getInstance().resetEkyc3DeviceOrderSession(false)).start();

                initialize();

                loadEkycData((ekyc2Data) -> openEkyc3ActivityStep(ActivityEkyc3Devices.class, null, EKYC3_REQUEST_DEVICES));
            }
        }))
            return;

        openEkyc3ActivityStep(ActivityEkyc3Devices.class, null, EKYC3_REQUEST_DEVICES);
    }

    /**
     * Same as voiceAndDataSimClicked but sets the sim type to DATA; openEkyc2SavedSession later
     * uses DATA to skip the SIM card type chooser.
     */
    private void dataOnlySimClicked() {

        if (checkEkyc2SavedSession(new ISavedSimOrderListener() {

            @Override
            public void onContinueSavedOrder(SimOrder savedSimOrder) {

                validateAndOpenSavedSession(savedSimOrder);
            }

            @Override
            public void onCancelSavedOrder() {

                DataAccess.getInstance().resetEkyc2SimOrderSession();

                if (simOrder.getState().equals(SimOrder.State.NA)) {

                    simOrder.setSimType(SimOrder.SimType.DATA);
                    openEkyc2ActivityStep(ActivityEkyc2GetStarted.class, EKYC2_REQUEST_GETSTARTED);

                    Analytics.with(ActivityEkyc2OnlineShop.this).track("EKYC - Order a Sim Item Clicked", new Properties().putValue("Label", "Data Only SIM"));
                } else {

                    initialize();

                    loadEkycData((ekyc2Data) -> {

                        simOrder.setSimType(SimOrder.SimType.DATA);
                        openEkyc2ActivityStep(ActivityEkyc2GetStarted.class, EKYC2_REQUEST_GETSTARTED);

                        Analytics.with(ActivityEkyc2OnlineShop.this).track("EKYC - Order a Sim Item Clicked", new Properties().putValue("Label", "Data Only SIM"));
                    });
                }
            }
        }))
            return;

        simOrder.setSimType(SimOrder.SimType.DATA);
        openEkyc2ActivityStep(ActivityEkyc2GetStarted.class, EKYC2_REQUEST_GETSTARTED);

        Analytics.with(this).track("EKYC - Order a Sim Item Clicked", new Properties().putValue("Label", "Data Only SIM"));
    }

    /**
     * Sets up a resident postpaid home broadband order and opens the plan list through
     * openEkyc2ActivityStepWithoutEkyc2Data, rather than the variant used by the other tiles. All
     * three fields are set before the step opens on every path.
     */
    private void internetAndBroadbandClicked() {

        if (checkEkyc2SavedSession(new ISavedSimOrderListener() {

            @Override
            public void onContinueSavedOrder(SimOrder savedSimOrder) {

                validateAndOpenSavedSession(savedSimOrder);
            }

            @Override
            public void onCancelSavedOrder() {

                DataAccess.getInstance().resetEkyc2SimOrderSession();

                if (simOrder.getState().equals(SimOrder.State.NA)) {

                    simOrder.setSimType(SimOrder.SimType.HBB);
                    simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
                    simOrder.setLineType(SimOrder.LineType.POSTPAID);

                    openEkyc2ActivityStepWithoutEkyc2Data(ActivityEkyc2Plans.class, EKYC2_REQUEST_PLANS);

                    Analytics.with(ActivityEkyc2OnlineShop.this).track("EKYC - Order a Sim Item Clicked", new Properties().putValue("Label", "Postpaid resident Data Only SIM"));
                } else {

                    initialize();

                    loadEkycData((ekyc2Data) -> {

                        simOrder.setSimType(SimOrder.SimType.HBB);
                        simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
                        simOrder.setLineType(SimOrder.LineType.POSTPAID);

                        openEkyc2ActivityStepWithoutEkyc2Data(ActivityEkyc2Plans.class, EKYC2_REQUEST_PLANS);

                        Analytics.with(ActivityEkyc2OnlineShop.this).track("EKYC - Order a Sim Item Clicked", new Properties().putValue("Label", "Postpaid resident Data Only SIM"));
                    });
                }
            }
        }))
            return;

        simOrder.setSimType(SimOrder.SimType.HBB);
        simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
        simOrder.setLineType(SimOrder.LineType.POSTPAID);

        openEkyc2ActivityStepWithoutEkyc2Data(ActivityEkyc2Plans.class, EKYC2_REQUEST_PLANS);

        Analytics.with(this).track("EKYC - Order a Sim Item Clicked", new Properties().putValue("Label", "Postpaid resident Data Only SIM"));
    }

    /**
     * QuickPay skips the saved-session check. Its result still passes through onActivityResult, so
     * HALT and RESTART extras from it are honoured.
     */
    private void quickPayClicked() {

        Intent intent = new Intent(ActivityEkyc2OnlineShop.this, ActivityQuickPay.class);
        startActivityForResult(intent, QUICKPAY_REQUEST);

        Analytics.with(ActivityEkyc2OnlineShop.this).track("EKYC - Order a Sim Item Clicked", new Properties().putValue("Label", "Quickpay"));
    }


    private void viewPlanDetails(Ekyc2Plan plan) {

        // The bottom sheet's get plan action reuses getPlanClicked, the same path as the card's
        // own button, while dismissing the sheet does nothing.
        new BottomSheetDialogPlanDetails(this).display(plan, new BottomSheetDialogPlanDetails.IBottomSheetDialogPlanDetails() {

            @Override
            public void onGetPlan(Ekyc2Plan plan) {

                getPlanClicked(plan);
            }

            @Override
            public void onDismissed() {

            }
        });
    }

    /**
     * Attaches the chosen plan to the shared simOrder and opens Get Started; the sim type is not
     * set here, so the order keeps whatever type simOrder already holds. onResume clears the plan
     * again when the user returns. plan must be non-null, since its name is read for analytics on
     * every path.
     */
    private void getPlanClicked(Ekyc2Plan plan) {

        if (checkEkyc2SavedSession(new ISavedSimOrderListener() {

            @Override
            public void onContinueSavedOrder(SimOrder savedSimOrder) {

                validateAndOpenSavedSession(savedSimOrder);
            }

            @Override
            public void onCancelSavedOrder() {

                DataAccess.getInstance().resetEkyc2SimOrderSession();

                if (simOrder.getState().equals(SimOrder.State.NA)) {

                    simOrder.setPlan(plan);

                    openEkyc2ActivityStep(ActivityEkyc2GetStarted.class, EKYC2_REQUEST_GETSTARTED);

                    Analytics.with(ActivityEkyc2OnlineShop.this).track("EKYC - Order a Sim Plan Clicked", new Properties().putValue("Label", plan.getName()));

                } else {

                    initialize();

                    loadEkycData((ekyc2Data) -> {

                        simOrder.setPlan(plan);

                        openEkyc2ActivityStep(ActivityEkyc2GetStarted.class, EKYC2_REQUEST_GETSTARTED);

                        Analytics.with(ActivityEkyc2OnlineShop.this).track("EKYC - Order a Sim Plan Clicked", new Properties().putValue("Label", plan.getName()));
                    });
                }
            }
        }))
            return;

        simOrder.setPlan(plan);

        openEkyc2ActivityStep(ActivityEkyc2GetStarted.class, EKYC2_REQUEST_GETSTARTED);

        Analytics.with(this).track("EKYC - Order a Sim Plan Clicked", new Properties().putValue("Label", plan.getName()));
    }



    /**
     * Click Listeners
     */

    private final OnSingleClickListener clickListenerDeviceCategory = new OnSingleClickListener() {

        // Reads the category stored as the view tag in showDeviceCategoriesAndBrands. The
        // analytics event is sent after deviceCategoryClicked returns, whether or not the
        // saved-order dialog appeared, and is skipped when the tag is null.
        @Override
        public void onPerformClick(final View v) {

            DeviceCategory deviceCategory = (DeviceCategory)v.getTag();
            deviceCategoryClicked(deviceCategory);

            if (deviceCategory != null)
                Analytics.with(ActivityEkyc2OnlineShop.this).track("EKYC - Device Category Clicked", new Properties().putValue("Label", deviceCategory.getName()));
        }
    };

    private final OnSingleClickListener clickListenerDeviceBrand = new OnSingleClickListener() {

        @Override
        public void onPerformClick(final View v) {

            // Same as the category listener, using the DeviceBrand tag set on each brand item.
            DeviceBrand deviceBrand = (DeviceBrand)v.getTag();
            deviceBrandClicked(deviceBrand);

            if (deviceBrand != null)
                Analytics.with(ActivityEkyc2OnlineShop.this).track("EKYC - Brand Category Clicked", new Properties().putValue("Label", deviceBrand.getName()));
        }
    };

    /**
     * The tile listeners below only delegate to their click methods; initialize attaches them to
     * the matching tiles.
     */
    private final OnSingleClickListener clickListenerVoiceAndDataSim = new OnSingleClickListener() {

        @Override
        public void onPerformClick(final View v) {

            voiceAndDataSimClicked();
        }
    };

    private final OnSingleClickListener clickListenerSimNumberOrder = new OnSingleClickListener() {

        @Override
        public void onPerformClick(final View v) {

            vsimNumberOrderClicked();
        }
    };

    private final OnSingleClickListener clickListenerDevices = new OnSingleClickListener() {

        @Override
        public void onPerformClick(final View v) {

            devicesClicked();
        }
    };

    private final OnSingleClickListener clickListenerDataOnlySim = new OnSingleClickListener() {

        @Override
        public void onPerformClick(final View v) {

            dataOnlySimClicked();
        }
    };

    private final OnSingleClickListener clickListenerInternetAndBroadband = new OnSingleClickListener() {

        @Override
        public void onPerformClick(final View v) {

            internetAndBroadbandClicked();
        }
    };

    private final OnSingleClickListener clickListenerQuickPay = new OnSingleClickListener() {

        @Override
        public void onPerformClick(final View v) {

            quickPayClicked();
        }
    };


    /**
     * Plan Click Listener
     */

    private final AdapterEkyc2Plans.IPlanListener planListener = new AdapterEkyc2Plans.IPlanListener() {

        // Receives plan card actions from AdapterEkyc2Plans: view details opens the bottom sheet,
        // and get plan starts the order directly.
        @Override
        public void onViewDetails(Ekyc2Plan plan) {

            viewPlanDetails(plan);
        }

        @Override
        public void onGetPlan(Ekyc2Plan plan) {

            getPlanClicked(plan);
        }
    };

}
