/*
 * Runs the shop-on-app number-selection screen on top of the ekyc2 numbers screen. It restyles the
 * toolbar, adds a cart icon with a pending-items badge, and asks the EoaDataHandler singleton for
 * a recommended number. The request takes one of two forms, depending on whether the order follows
 * the number-first path. A valid number is written into simOrder and shown with its vanity
 * category and commitment tag, and only then is Continue enabled. Continue then either forwards
 * the number to plan selection, reserves it for self-activation, or opens eSIM delivery. Failures
 * go to a generic dialog, an error page or the cart-conflict handler.
 */
package com.selnenia.vivabahrain.feature.eshoponapp;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2Numbers;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimTypeCard;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaData;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.ActivityESimIaDelivery;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.ActivityEsimIaAlmostDoneIdentity;

public class ActivityEoaNumbers extends ActivityEkyc2Numbers {

    /**
     * Built once per activity and reused; opening the cart from the icon always allows navigating
     * back, unlike the cart-conflict path in onError.
     */
    private final View.OnClickListener clickListenerCart = v -> openCart(true);

    @Override
    protected void onPreInitialize() {
        // The base setup runs first, and the lines below then override its toolbar styling for
        // this flow.
        super.onPreInitialize();

        ((Toolbar) findViewById(R.id.toolbar)).setNavigationIcon(R.drawable.ic_toolbar_back);
        findViewById(R.id.appBarLayout).setBackgroundResource(R.color.colorPrimary);
        // The step progress strip is hidden for the whole screen, whatever getCurrentStep returns.
        findViewById(R.id.clStepProgress).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.txtToolbarTitle)).setTextColor(ContextCompat.getColor(this, R.color.colorwhite));

    }

    @Override
    protected void initialize() {
        super.initialize();

        // The cart icon is wired and shown after the base initialize, so the base class cannot
        // hide it again afterwards.
        findViewById(R.id.ivCart).setOnClickListener(clickListenerCart);
        findViewById(R.id.ivCart).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so the badge reflects items added or removed while the cart
        // screen was open.
        if (EoaDataHandler.getInstance().getCartPendingItems() > 0)
            findViewById(R.id.ivCartItems).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.ivCartItems).setVisibility(View.GONE);
    }

    @Override
    protected void showRecommendedNumber() {
        // Cached in the field because reserveNumberForSelfActivation later sends this sessionID
        // rather than reading simOrder again.
        sessionID = simOrder.getSessionID();
        // On the number-first path the request carries no plan part code. The normal branch reads
        // simOrder.getPlan(), so it relies on a plan already being set.
        if (isNumberFirstFlowPath())
            showNumbersFirstRecommendedNumber();
        else
            showNormalRecommendedNumber();
    }

    private void showNormalRecommendedNumber() {
        EoaDataHandler.getInstance().getEoaRecommendedNumber(simOrder.getSessionID(),
                simOrder.getPlan().getPlanPartCode(), (number, duration, category, categoryId) -> {
                    // A null number or one containing "-" counts as no result. Only viewNoContent
                    // is shown, and Continue stays disabled because enableButtonContinue is not
                    // reached.
                    if (number != null && !number.contains("-")) {
                        findViewById(R.id.confetti).setVisibility(View.VISIBLE);
                        ((LottieAnimationView) findViewById(R.id.confetti)).playAnimation();
                        simOrder.setSelectedNumber(number);
                        simOrder.setSelectedNumberDuration(duration);
                        simOrder.setSelectedNumberCategory(category);
                        simOrder.setSelectedNumberCategoryId(categoryId);
                        // INVISIBLE rather than GONE keeps the vanity badge's space, so the layout
                        // does not shift when there is no category.
                        if (category != null) {
                            txtVanity.setText(category);
                            ivVanity.setImageResource(getVanityIconSelected(categoryId));
                            clVanity.getBackground().setColorFilter(getResources().getColor(getVanityBgSelected(categoryId)), PorterDuff.Mode.SRC_ATOP);
                            clVanity.setVisibility(View.VISIBLE);
                        } else
                            clVanity.setVisibility(View.INVISIBLE);
                        // When duration is null the tag row is left untouched, keeping whatever
                        // visibility the layout gave it.
                        if (duration != null) {
                            TextView txtNumberTag = findViewById(R.id.txtNumberTag);
                            findViewById(R.id.llNumberTag).setVisibility(View.VISIBLE);
                            String d;
                            try {
                                // Duration is read as months and divided with integer division.
                                // "12" gives the one-year text, "24" or "30" the two-year text,
                                // "36" the formatted text with 3, and "6" gives 0 years and falls
                                // back to the raw-duration text.
                                int months = Integer.parseInt(duration);
                                int years = months / 12;
                                if (years > 0) {
                                    if (years == 1)
                                        d = getString(R.string.ekyc2_numbers_recommended_duration_1year);
                                    else if (years == 2)
                                        d = getString(R.string.ekyc2_numbers_recommended_duration_2years);
                                    else
                                        d = String.format(getString(R.string.ekyc2_numbers_recommended_duration_years), years);
                                } else
                                    d = String.format(getString(R.string.ekyc2_numbers_recommended_duration), duration);
                            } catch (Exception e) {
                                // Non-numeric durations, such as text the parser rejects, fall
                                // back to the raw-duration text instead of failing the screen.
                                d = String.format(getString(R.string.ekyc2_numbers_recommended_duration), duration);
                            }
                            txtNumberTag.setText(d);
                        }
                        ((TextView) findViewById(R.id.txtNumberSelected)).setText(simOrder.getSelectedNumber());
                        // The loader is hidden only on success; on the no-result branch it stays
                        // visible beside viewNoContent.
                        findViewById(R.id.pbLoadingNumber).setVisibility(View.GONE);
                        enableButtonContinue();
                    } else
                        viewNoContent.setVisibility(View.VISIBLE);
                }
        );
    }

    /**
     * Follows the same success and no-result rules as showNormalRecommendedNumber; only the
     * request differs.
     */
    private void showNumbersFirstRecommendedNumber() {
        EoaDataHandler.getInstance().getEoaRecommendedNumber(simOrder.getSessionID(), (number, duration, category, categoryId) -> {
            if (number != null && !number.contains("-")) {
                findViewById(R.id.confetti).setVisibility(View.VISIBLE);
                ((LottieAnimationView) findViewById(R.id.confetti)).playAnimation();
                simOrder.setSelectedNumber(number);
                simOrder.setSelectedNumberDuration(duration);
                simOrder.setSelectedNumberCategory(category);
                simOrder.setSelectedNumberCategoryId(categoryId);
                if (category != null) {
                    txtVanity.setText(category);
                    ivVanity.setImageResource(getVanityIconSelected(categoryId));
                    clVanity.getBackground().setColorFilter(getResources().getColor(getVanityBgSelected(categoryId)), PorterDuff.Mode.SRC_ATOP);
                    clVanity.setVisibility(View.VISIBLE);
                } else
                    clVanity.setVisibility(View.INVISIBLE);
                if (duration != null) {
                    TextView txtNumberTag = findViewById(R.id.txtNumberTag);
                    findViewById(R.id.llNumberTag).setVisibility(View.VISIBLE);
                    String d;
                    try {
                        int months = Integer.parseInt(duration);
                        int years = months / 12;
                        if (years > 0) {
                            if (years == 1) {
                                d = getString(R.string.ekyc2_numbers_recommended_duration_1year);
                            } else if (years == 2) {
                                d = getString(R.string.ekyc2_numbers_recommended_duration_2years);
                            } else {
                                d = String.format(getString(R.string.ekyc2_numbers_recommended_duration_years), years);
                            }
                        } else {
                            d = String.format(getString(R.string.ekyc2_numbers_recommended_duration), duration);
                        }
                    } catch (Exception e) {
                        d = String.format(getString(R.string.ekyc2_numbers_recommended_duration), duration);
                    }
                    txtNumberTag.setText(d);
                }
                ((TextView) findViewById(R.id.txtNumberSelected)).setText(simOrder.getSelectedNumber());
                findViewById(R.id.pbLoadingNumber).setVisibility(View.GONE);
                enableButtonContinue();
            } else
                viewNoContent.setVisibility(View.VISIBLE);
        });
    }

    @Override
    protected void requestNumberReservation() {
        // Number-first orders reserve nothing here: the chosen number and its category and
        // duration go as extras to the plan screen.
        if (isNumberFirstFlowPath()) {
            Intent activityPlan = new Intent(this, ActivityEoaPlans.class);
            activityPlan.putExtra("PRESELECTED_NUMBER", simOrder.getSelectedNumber());
            activityPlan.putExtra("PRESELECTED_NUMBER_CATEGORY_NAME", simOrder.getSelectedNumberCategory());
            activityPlan.putExtra("PRESELECTED_NUMBER_CATEGORY_ID", simOrder.getSelectedNumberCategoryId());
            activityPlan.putExtra("PRESELECTED_NUMBER_DURATION", simOrder.getSelectedNumberDuration());
            openEkyc2NumbersFirstActivityStep(activityPlan, 2132);
        } else {
            // Only the ACTIVATE_SIM flow reserves now, with replace set to false; any other flow
            // path continues to eSIM delivery without reserving.
            if (simOrder.getFlowPath().equals(SimOrder.FlowPath.ACTIVATE_SIM))
                reserveNumberForSelfActivation(ekyc2Data.getPhysicalSimCardType(), false);
            else {
                openEkyc2ActivityStep(ActivityESimIaDelivery.class, 2181);
            }
        }
    }

    @Override
    protected Ekyc2ActivityBase.Flow getFlow() {
        return Ekyc2ActivityBase.Flow.LOGGED_IN_PLAN_ONLY;
    }

    @Override
    protected int getCurrentStep() {
        // Returns 0 until simOrder, its SIM type and its line type are all set. After that it
        // returns 1 on the number-first path and 2 otherwise.
        if (simOrder != null && simOrder.getSimType() != null && simOrder.getLineType() != null)
            if (isNumberFirstFlowPath())
                return 1;
            else
                return 2;
        else
            return 0;
    }

    @Override
    public <T> void onError(DataResult result, Class<T> callingClazz, String calllerTag) {
        // preProcessResult returning true means the result was already handled, so nothing more is
        // shown.
        if (!preProcessResult(result)) {
            // A result that did not fail but still arrived here gets the generic error dialog.
            if (!result.failed())
                displayErrorDialog(R.string.err_generic);
            else if (result.isElligibilityError())
                if (result.failedWithApiError())
                    openEkyc2ErrorPage(result.getApiError().errorTitle, result.getApiError().errorBody);
                else if (result.getMessage() != null && result.getMessage().length() > 0)
                    openEkyc2ErrorPage(null, result.getMessage());
                else
                    openEkyc2ErrorPage(null, null);
            else {
                // A cart-mix error offers two choices. Continue opens the cart with no back
                // navigation, and Replace repeats the self-activation reservation with replace set
                // to true. Any other error shows the reservation-failed dialog and passes finish
                // as its callback.
                if (!processCartMixErrors(result, new ICartMixError() {
                    @Override
                    public void onContinue() {
                        openCart(false);
                    }

                    @Override
                    public void onReplace() {
                        reserveNumberForSelfActivation(ekyc2Data.getPhysicalSimCardType(), true);
                    }
                }))
                    displayErrorDialog(R.string.err_ekyc_reservefailed, ActivityEoaNumbers.this::finish);
            }
        }
    }

    @Override
    protected boolean requireEkycData() {
        // Returns false, so the base class is told this screen does not require ekyc data.
        return false;
    }

    @Override
    protected boolean isEkycDataRecoverable() {
        // Returns true, so the base class is told ekyc data is recoverable for this screen.
        return true;
    }

    /**
     * Sends the cached sessionID with the plan, selected number, card type and activation code and
     * number from simOrder. replace is true only when retrying from the cart-conflict dialog.
     */
    private void reserveNumberForSelfActivation(SimTypeCard simTypeCard, boolean replace) {
        EoaDataHandler.getInstance().reserveEoaSelfActivationSimNumber(sessionID, simOrder.getPlan(),
                simOrder.getSelectedNumber(), simTypeCard, simOrder.getActivateSimCode(),
                simOrder.getActivateSimNumber(), replace, this, new EoaDataHandler.IEoaMainDataListener() {
                    @Override
                    public void onSuccess(EoaData eoaData) {
                        // Records the physical card type from ekyc2Data on the order before moving
                        // on to the identity step.
                        simOrder.setSimCardType(ekyc2Data.getPhysicalSimCardType());
                        openEkyc2ActivityStep(ActivityEsimIaAlmostDoneIdentity.class, 2182);
                    }

                    @Override
                    public void onError() {

                    }

                    @Override
                    public void onError(DataResult result) {

                    }
                });
    }

    /**
     * The CAN_GO_BACK extra is added only when canGoBack is true; otherwise it is left off
     * entirely. Each call passes a new empty DeviceOrder.
     */
    private void openCart(boolean canGoBack) {
        Intent activityCart = new Intent(this, ActivityEoaCart.class);
        if (canGoBack)
            activityCart.putExtra("CAN_GO_BACK", true);
        openEkyc3ActivityStep(activityCart, new DeviceOrder(), 2127);
    }
}
