/*
 * Shows a chosen plan with a recommended phone number and lets the user confirm it. display stores
 * the session and plan, fetches a number on a background thread and posts the result back to the
 * UI. The continue button then either passes the number straight to the listener or reserves it
 * first, depending on noNumberreservation. A failed fetch or reservation switches the button to
 * refresh-and-continue, which continues with a null number. The plan, sessionId and
 * recommendedNumber fields are shared by these steps, so display must run before any loading or
 * reserving.
 */
package com.selnenia.vivabahrain.feature.ekyc2.element;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Plan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPostpaidPlan;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.Objects;

@SuppressWarnings("FieldCanBeLocal")
public class BottomSheetDialogDataPlanSelection extends BottomSheetBase {

    /**
     * Reservation reports onEligibilityError and onContinue, and the refresh action also sends
     * onContinue with null.
     */
    public interface IBottomSheetDialogDataPlanSelection {
        void onEligibilityError(DataResult result);
        void onContinue(ParseProvider.Ekyc2RecommendedNumber selectedNumber);
        void onDismissed();
    }

    /**
     * When true, continuing skips the server reservation and hands the number to the listener
     * directly; only the four-argument display sets it.
     */
    private boolean noNumberreservation = false;
    private String sessionId;
    private Ekyc2Plan plan;
    private IBottomSheetDialogDataPlanSelection listener;
    /**
     * Holds the last fetched number and is reset to null whenever a fetch fails or a reservation
     * fails without an eligibility error.
     */
    private ParseProvider.Ekyc2RecommendedNumber recommendedNumber = null;

    private Button btnContinue;
    private View pbLoadingNumber;
    private TextView txtPlanSelectedNumber;

    public BottomSheetDialogDataPlanSelection(Context context) {
        super(context);
        setContentView(R.layout.sheet_ekyc2_dataplan_selected);
        loadComponents();
        initialize();
    }

    private void loadComponents() {
        btnContinue = findViewById(R.id.btnContinue);
        pbLoadingNumber = findViewById(R.id.pbLoadingNumber);
        txtPlanSelectedNumber = findViewById(R.id.txtPlanSelectedNumber);
    }

    private void initialize() {
    }

    public void display(String sessionId, Ekyc2Plan plan, boolean noNumberreservation, IBottomSheetDialogDataPlanSelection listener) {
        this.noNumberreservation = noNumberreservation;
        this.display(sessionId, plan, listener);
    }

    /**
     * The plan and session must be stored before loadRecommendedNumber, because its worker thread
     * reads both.
     */
    public void display(String sessionId, Ekyc2Plan plan, IBottomSheetDialogDataPlanSelection listener) {
        this.listener = listener;
        this.plan = plan;
        this.sessionId = sessionId;

        setOnShowListener(dialog -> {
            FrameLayout bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        ((TextView) Objects.requireNonNull(findViewById(R.id.txtPlanName))).setText(plan.getName());
        // Passing false only displays the fetched number, so reserving waits for the continue
        // click.
        loadRecommendedNumber(false);
        show();
    }

    /**
     * This variant stores neither plan nor session and goes straight to the number-failed state,
     * so the only action offered is refresh-and-continue with null.
     */
    public void display(String planName, IBottomSheetDialogDataPlanSelection listener) {
        try {
            this.listener = listener;
            setOnShowListener(dialog -> {
                FrameLayout bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
                if (bottomSheet != null) BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            });

            ((TextView) Objects.requireNonNull(findViewById(R.id.txtPlanName))).setText(planName);
            show();

            displaySelectedNumber(null);
        } catch (Exception e) {
        }
    }

    /**
     * Clearing the button text and click handler and showing the spinner first means no continue
     * can be issued while the request runs.
     */
    private void loadRecommendedNumber(boolean selectAfterReserve) {
        btnContinue.setText("");
        btnContinue.setOnClickListener(null);
        pbLoadingNumber.setVisibility(View.VISIBLE);

        txtPlanSelectedNumber.setText("-");

        // The handler is created on the calling thread, so posted blocks run on that thread's
        // looper, which is the UI thread when this is called from display.
        Handler mainHandler = new Handler();

        new Thread(() -> {
            DataResult recommendedResult = DataAccess.getInstance().getEkyc2RecommendedNumberNative(
                    sessionId, plan.getPlanPartCode()
                    , true
            );

            mainHandler.post(() -> {

                // A failed call, or data that is not an Ekyc2RecommendedNumber, is treated as no
                // number and switches the UI to refresh-and-continue.
                if (!recommendedResult.succeeded() || !recommendedResult.hasValidData(ParseProvider.Ekyc2RecommendedNumber.class)) {
                    recommendedNumber = null;
                    displaySelectedNumber(null);
                    return;
                }

                recommendedNumber = (ParseProvider.Ekyc2RecommendedNumber) recommendedResult.getData();
                displaySelectedNumber(recommendedNumber.recommendedNumber);
                if (selectAfterReserve) reserveNumber(recommendedNumber);
            });
        }).start();
    }

    /**
     * Locks the button the same way as loading does, until the result is posted back.
     */
    private void reserveNumber(ParseProvider.Ekyc2RecommendedNumber number) {
        btnContinue.setText("");
        btnContinue.setOnClickListener(null);
        pbLoadingNumber.setVisibility(View.VISIBLE);

        Handler mainHandler = new Handler();

        new Thread(() -> {
            DataResult reserveResult;

            // Postpaid plans also send the contract part code; every other plan uses the plain
            // reservation call.
            if (plan instanceof SimPostpaidPlan) {
                reserveResult = DataAccess.getInstance().reserveEkyc2NumberNative(sessionId, plan.getPlanPartCode()
                        , ((SimPostpaidPlan) plan).getContractPartCode(), number.recommendedNumber, null, false, true);
            } else {
                reserveResult = DataAccess.getInstance().reserveEkycNumberNative(sessionId, plan.getPlanPartCode()
                        , number.recommendedNumber, null, false, true);
            }

            DataResult finalReserveResult = reserveResult;
            mainHandler.post(() -> {
                // An eligibility failure goes to the listener and closes the sheet, and any other
                // failure drops the number and offers refresh-and-continue. Success continues with
                // the reserved number and dismisses.
                if (finalReserveResult.failed()) {

                    if (finalReserveResult.isElligibilityError()) {
                        if (listener != null) listener.onEligibilityError(finalReserveResult);
                        dismiss();
                    } else {
                        recommendedNumber = null;
                        displaySelectedNumber(null);
                    }

                } else {
                    if (listener != null) listener.onContinue(number);
                    dismiss();
                }
            });

        }).start();
    }

    /**
     * The spinner is hidden in both cases. A null msisdn installs the failure text and the
     * refresh-and-continue handler; otherwise the number is shown and the button continues with
     * it.
     */
    private void displaySelectedNumber(String msisdn) {
        pbLoadingNumber.setVisibility(View.GONE);

        if (msisdn == null) {

            txtPlanSelectedNumber.setText(R.string.ekyc2_plans_dataplan_selected_sheet_numberfailed);
            btnContinue.setText(R.string.ekyc2_plans_dataplan_selected_sheet_refreshcontinue);
            btnContinue.setOnClickListener(clickListenerRefreshAndContinue);

        } else {

            txtPlanSelectedNumber.setText(msisdn);
            btnContinue.setText(R.string.generic_continue);
            btnContinue.setOnClickListener(clickListenerContinue);

        }
    }

    /**
     * Click Listeners
     * **/

    private final OnSingleClickListener clickListenerContinue = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            // With reservation disabled, the sheet stays open after notifying the listener; with
            // it enabled, reserveNumber decides whether to dismiss.
            if (noNumberreservation) {
                if (listener != null) listener.onContinue(recommendedNumber);
            } else {
                reserveNumber(recommendedNumber);
            }
        }
    };

    private final OnSingleClickListener clickListenerRefreshAndContinue = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            // Continues with null instead of retrying the fetch, then closes the sheet.
            listener.onContinue(null);
            dismiss();
        }
    };

}
