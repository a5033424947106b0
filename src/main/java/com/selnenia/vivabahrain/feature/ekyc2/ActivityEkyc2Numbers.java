/*
 * Number selection step: on create it loads a recommended number, shows it with an optional vanity
 * category badge and a duration tag, and enables Continue only once a usable number has arrived.
 * The user can keep it or pick another from a bottom sheet; both paths write number, duration,
 * category name and category ID onto simOrder. Continue then either reserves the number in
 * plan-first flows and opens ActivityEkyc2AlmostDone or guest delivery, or passes the number to
 * the plans screen as intent extras. requireEkycData also settles the session ID shared by the
 * inherited field and the order.
 */
package com.selnenia.vivabahrain.feature.ekyc2;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.element.BottomSheetDialogOtherNumbers;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.ActivityESimIaGuestDelivery;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class ActivityEkyc2Numbers extends Ekyc2ActivityBase {

    /**
     * Views bound in initialize; they stay null until onPostCreate has run, so
     * showRecommendedNumber and changeNumber must not be called before that.
     */
    protected View viewNoContent;
    protected View clVanity;
    protected TextView txtVanity;
    protected ImageView ivVanity;

    private Button btnContinue;

    private final OnSingleClickListener clickListenerContinue = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            continueClicked();

            Analytics.with(ActivityEkyc2Numbers.this).track("EKYC - Number Selector Clicked");
        }
    };

    private final OnSingleClickListener clickListenerOtherNumber = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            otherNumberClicked();

            Analytics.with(ActivityEkyc2Numbers.this).track("EKYC - Another Number Clicked");

        }
    };

    @Override
    protected int getContentView() {
        return R.layout.activity_ekyc2_numbers;
    }

    @Override
    protected int getEkyc2ToolbarTitle() {
        return R.string.ekyc2_numbers;
    }

    @Override
    protected boolean requireEkycData() {

        // Session ID lookup order: the inherited field first, then the homepage data's session ID.
        // Example: field null, homepage holds S1, order holds none, so the order takes S1 and the
        // method returns false.
        if(sessionID == null){
            sessionID = ((EoaDataHandler.getInstance().getEoaHomepageData() != null && EoaDataHandler.getInstance().getEoaHomepageData().getSessionId() != null)? EoaDataHandler.getInstance().getEoaHomepageData().getSessionId() : sessionID);
        }

        // An ID already on the order wins over the field; otherwise the order adopts the field's
        // value, which may still be null.
        if(simOrder.getSessionID() == null){
            simOrder.setSessionID(sessionID);
        }else{
            sessionID = simOrder.getSessionID();
        }

        // True only when no session ID was found anywhere.
        return (sessionID == null);
    }

    @Override
    protected void onPostCreate() {
        initialize();
        // initialize must run first because the load callback writes to the views and fields it
        // binds.
        showRecommendedNumber();
    }

    /** Override Ekyc2ActivityBase Methods */

    @Override
    protected int getCurrentStep() {
        // Logged in: step 5. Guests: 0 without an order, 1 in the number-first flow, 2 in any
        // other flow.
        if(vivaProfile.isLoggedIn()){
            return 5;
        }else {
            if (simOrder == null)
                return 0;
            else {
                if (simOrder.getFlowPath().equals(SimOrder.FlowPath.NUMBER_FIRST)) {
                    return 1;
                } else {
                    return 2;
                }
            }
        }
    }

    @Override
    protected boolean isEkycDataRecoverable() {
        return true;
    }

    /** END ** Override Ekyc2ActivityBase Methods */

    /** Protected Methods */

    protected void initialize() {

        viewNoContent = findViewById(R.id.viewNoContent);
        // Refresh hides the empty state and starts a new load; the spinner and the disabled
        // Continue stay as initialize left them.
        viewNoContent.findViewById(R.id.btnNoContentRefresh).setOnClickListener(v -> {
            viewNoContent.setVisibility(View.GONE);
            showRecommendedNumber();
        });

        clVanity = findViewById(R.id.clVanity);
        // INVISIBLE keeps the badge's space in the layout until a category is known, where GONE
        // would collapse it.
        clVanity.setVisibility(View.INVISIBLE);
        findViewById(R.id.confetti).setVisibility(View.GONE);
        btnContinue = findViewById(R.id.btnContinue);
        txtVanity = findViewById(R.id.txtVanity);
        ivVanity = findViewById(R.id.ivVanity);

        findViewById(R.id.llNumberTag).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.txtNumberSelected)).setText("");
        findViewById(R.id.pbLoadingNumber).setVisibility(View.VISIBLE);

        btnContinue.setOnClickListener(clickListenerContinue);
        // Continue starts with no listener and stays that way until a number is loaded, so it
        // cannot act on an empty selection.
        disableButtonContinue();

        findViewById(R.id.btnBetter).setOnClickListener(clickListenerOtherNumber);

        findViewById(R.id.llLearnMore).setOnClickListener(v -> openTermsAndConditions());
    }

    protected void showRecommendedNumber() {

        loadRecommendedNumber((number, duration, categoryName, categoryId) -> {

            // A null number or one containing a hyphen counts as a failed load: the empty state is
            // shown, the spinner stays and Continue stays disabled.
            if (number == null || number.contains("-")) {
                viewNoContent.setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.confetti).setVisibility(View.VISIBLE);
                ((LottieAnimationView) findViewById(R.id.confetti)).playAnimation();

                // All four values are stored on the order before the views are updated, so
                // Continue and the number-first extras read the loaded number.
                simOrder.setSelectedNumber(number);
                simOrder.setSelectedNumberDuration(duration);
                simOrder.setSelectedNumberCategory(categoryName);
                simOrder.setSelectedNumberCategoryId(categoryId);


                if (categoryName != null) {
                    txtVanity.setText(categoryName);
                    ivVanity.setImageResource(getVanityIconSelected(categoryId));
                    // The badge background is tinted with the category colour using SRC_ATOP,
                    // which keeps its shape and swaps its colour.
                    clVanity.getBackground().setColorFilter(getResources().getColor(getVanityBgSelected(categoryId)), PorterDuff.Mode.SRC_ATOP);

                    clVanity.setVisibility(View.VISIBLE);
                } else {
                    clVanity.setVisibility(View.INVISIBLE);
                }

                // Duration is in months and no tag is shown for null or "0". Examples: "6" gives
                // years 0 and the months text with "6"; "18" gives years 1 through integer
                // division; "24" gives the 2-years text; "36" gives the years text with 3; a
                // non-numeric value lands in the catch and is shown raw in the months text.
                if(duration != null && !duration.equalsIgnoreCase("0")){
                    TextView txtNumberTag = findViewById(R.id.txtNumberTag);

                    findViewById(R.id.llNumberTag).setVisibility(View.VISIBLE);

                    try {
                        int months = Integer.parseInt(duration);
                        int years = months / 12;

                        if (years <= 0 ) {
                            txtNumberTag.setText(String.format(getString(R.string.ekyc2_numbers_recommended_duration), duration));
                        } else {
                            if(years == 1){
                                txtNumberTag.setText(getString(R.string.ekyc2_numbers_recommended_duration_1year));
                            }else if(years == 2){
                                txtNumberTag.setText(getString(R.string.ekyc2_numbers_recommended_duration_2years));
                            }else{
                                txtNumberTag.setText(String.format(getString(R.string.ekyc2_numbers_recommended_duration_years), years));
                            }
                        }
                    }catch (Exception e){
                        txtNumberTag.setText(String.format(getString(R.string.ekyc2_numbers_recommended_duration), duration));
                    }
                }

                ((TextView) findViewById(R.id.txtNumberSelected)).setText(simOrder.getSelectedNumber());

                findViewById(R.id.pbLoadingNumber).setVisibility(View.GONE);

                enableButtonContinue();
            }

        });
    }

    protected void requestNumberReservation() {
        if(simOrder.isPlanFirstFlow()){

            // Activating an existing SIM reserves the number against the activation code and
            // number, then records the physical SIM card type from ekyc2Data before opening the
            // almost-done step.
            if(simOrder.getFlowPath().equals(SimOrder.FlowPath.ACTIVATE_SIM)) {
                reserveSelfActivationSimNumber(simOrder.getSelectedNumber(), simOrder.getActivateSimCode(), simOrder.getActivateSimNumber(), () -> {

                    segmentAddToCart();

                    simOrder.setSimCardType(ekyc2Data.getPhysicalSimCardType());
                    openEkyc2ActivityStep(ActivityEkyc2AlmostDone.class, 2103);
                });
            }else{
                // Other plan-first orders reserve the number alone and continue to guest delivery.
                reserveNumber(simOrder.getSelectedNumber(), () -> {
                    segmentAddToCart();

                    openEkyc2ActivityStep(ActivityESimIaGuestDelivery.class, 2181);
                });
            }
        }else{
            // Number-first orders make no reservation here; the selection travels to
            // ActivityEkyc2Plans as four PRESELECTED_NUMBER extras.
            Intent intent = new Intent(this, ActivityEkyc2Plans.class);
            intent.putExtra("PRESELECTED_NUMBER", simOrder.getSelectedNumber());
            intent.putExtra("PRESELECTED_NUMBER_CATEGORY_NAME", simOrder.getSelectedNumberCategory());
            intent.putExtra("PRESELECTED_NUMBER_CATEGORY_ID", simOrder.getSelectedNumberCategoryId());
            intent.putExtra("PRESELECTED_NUMBER_DURATION", simOrder.getSelectedNumberDuration());

            openEkyc2NumbersFirstActivityStep(intent, 2101);
        }
    }

    protected void segmentAddToCart(){

        // Any exception, such as one from a null plan, is caught and written to the trace, so the
        // navigation calls after segmentAddToCart still run.
        try {

            final Properties properties = new Properties()
                    .putValue("user_type", "guest")
                    .putValue("product_name", simOrder.getPlan().getName())
                    .putValue("sku", simOrder.getPlan().getProductId())
                    .putValue("MRC", Environment.formatBigDecimal(simOrder.getPlan().getPrice(), 3).toPlainString());

            Analytics.with(this).track("eAPP - Product Added", properties);

            DataAccess.getInstance().writeTrace("GUEST KYC2: eAPP - Product Added");

        } catch (Exception e) {
            DataAccess.getInstance().writeTrace(e);
        }


    }

    protected void disableButtonContinue() {
        btnContinue.setBackgroundResource(R.drawable.button_disabled);
        btnContinue.setTextColor(ContextCompat.getColor(this, R.color.colorsubtext));
        // Removing the listener, not only the restyling, is what makes the button inert.
        btnContinue.setOnClickListener(null);
    }

    protected void enableButtonContinue() {
        btnContinue.setBackgroundResource(R.drawable.rippleeffectbutton);
        btnContinue.setTextColor(ContextCompat.getColor(this, R.color.colorwhite));
        // Reattaches the same listener that initialize set.
        btnContinue.setOnClickListener(clickListenerContinue);
    }

    protected void changeNumber(String number, String duration, String categoryName, String categoryId) {

        simOrder.setSelectedNumber(number);
        simOrder.setSelectedNumberDuration(duration);
        simOrder.setSelectedNumberCategory(categoryName);
        simOrder.setSelectedNumberCategoryId(categoryId);

        ((TextView) findViewById(R.id.txtNumberSelected)).setText(simOrder.getSelectedNumber());

        if (categoryName != null) {
            txtVanity.setText(categoryName);
            ivVanity.setImageResource(getVanityIconSelected(categoryId));
            clVanity.getBackground().setColorFilter(getResources().getColor(getVanityBgSelected(categoryId)), PorterDuff.Mode.SRC_ATOP);

            clVanity.setVisibility(View.VISIBLE);
        } else {
            clVanity.setVisibility(View.INVISIBLE);
        }

        // Unlike showRecommendedNumber, the else branch hides the tag, because the previous number
        // may have shown one; the month to year conversion is the same, e.g. "30" gives years 2
        // and the 2-years text.
        if (duration != null && !duration.equalsIgnoreCase("0")) {
            TextView txtNumberTag = findViewById(R.id.txtNumberTag);

            findViewById(R.id.llNumberTag).setVisibility(View.VISIBLE);

            try {
                int months = Integer.parseInt(duration);
                int years = months / 12;

                if (years <= 0 ) {
                    txtNumberTag.setText(String.format(getString(R.string.ekyc2_numbers_recommended_duration), duration));
                } else {
                    if(years == 1){
                        txtNumberTag.setText(getString(R.string.ekyc2_numbers_recommended_duration_1year));
                    }else if(years == 2){
                        txtNumberTag.setText(getString(R.string.ekyc2_numbers_recommended_duration_2years));
                    }else{
                        txtNumberTag.setText(String.format(getString(R.string.ekyc2_numbers_recommended_duration_years), years));
                    }
                }
            }catch (Exception e){
                txtNumberTag.setText(String.format(getString(R.string.ekyc2_numbers_recommended_duration), duration));
            }


        } else {
            findViewById(R.id.llNumberTag).setVisibility(View.GONE);
        }

    }


    /** END ** Protected Methods */



    /** Private Methods */

    private void continueClicked() {

        // Reservation or forwarding starts before this analytics event, and the tap listener then
        // adds a separate "Number Selector Clicked" event.
        requestNumberReservation();

        final Properties properties = new Properties()
                .putValue("user_type", vivaProfile.isLoggedIn()? "Login" : "Guest")
                .putValue("number_tier", getVanityNameSelected(simOrder.getSelectedNumberCategoryId()));

        // Segment Number Selected
        Analytics.with(this)
                .track("Number Selected", properties);
    }

    private void otherNumberClicked() {
        BottomSheetDialogOtherNumbers dialogOthernumbers = new BottomSheetDialogOtherNumbers(this);
        // The sheet receives the line type and the current number; its callbacks route to the
        // terms, to onOtherNumberSelected, and to loadOtherNumbers with the cursor passed through,
        // while dismiss does nothing.
        dialogOthernumbers.display(simOrder.getLineType(), simOrder.getSelectedNumber(), new BottomSheetDialogOtherNumbers.IBottomSheetDialogOthernumbers() {
            @Override
            public void onTermsAndConditions() {
                openTermsAndConditions();
            }

            @Override
            public void onContinue(String number, String duration, String categoryName, String categoryId) {
                onOtherNumberSelected(number, duration, categoryName, categoryId);
            }

            @Override
            public void onLoadOtherNumbers(String cursor, Ekyc2ActivityBase.IOtherNumbersListener callback) {
                loadOtherNumbers(cursor, callback);
            }

            @Override
            public void onDismiss() {
            }
        });
    }

    protected void onOtherNumberSelected(String number, String duration, String categoryName, String categoryId){
        // In the number-first flow the old and new numbers go to changeNumberLock first, and the
        // order changes only inside its callback; other flows update at once.
        if(simOrder.getFlowPath().equals(SimOrder.FlowPath.NUMBER_FIRST)){
            changeNumberLock(simOrder.getSelectedNumber(), number, () -> {
                changeNumber(number, duration, categoryName, categoryId);
                // Choosing a number continues immediately, so no second tap on Continue is needed.
                continueClicked();
            });
        }else {
            changeNumber(number, duration, categoryName, categoryId);
            continueClicked();
        }
    }
}
