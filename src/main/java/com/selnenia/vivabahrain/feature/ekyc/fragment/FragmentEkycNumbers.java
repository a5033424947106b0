/*
 * Runs the phone-number step of the eKYC flow. updateUI either shows the number already stored on
 * the order or asks the host activity for a recommended one, and keeps Continue disabled while it
 * waits. Choose Other loads more numbers through the host and opens a selection sheet, whose
 * search requests and pick are routed back through the host and this fragment. Continue reserves
 * the displayed number, unless it is the order's already stored number, and then moves forward
 * with it. The suggestedNumber flag records which of the two paths produced the displayed number,
 * so the matching analytics event can be sent.
 */
package com.selnenia.vivabahrain.feature.ekyc.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.ekyc.IEkycActivity;
import com.selnenia.vivabahrain.feature.ekyc.element.BottomSheetDialogNumberSelection;
import com.selnenia.vivabahrain.feature.ekyc.model.Order;
import com.segment.analytics.Analytics;

import java.util.ArrayList;
import java.util.HashMap;

public class FragmentEkycNumbers extends FragmentEkycBase {

    /**
     * True while the displayed number comes from the recommendation, false after a pick from the
     * sheet; continueClick uses it only to choose the analytics event.
     */
    private boolean suggestedNumber = true;

    public FragmentEkycNumbers(IEkycActivity activityCallBack) {
        super(activityCallBack);
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_ekyc_numbers;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        loadComponents();

        v.findViewById(R.id.txtChooseOther).setOnClickListener(clickListenerChooseOther);

        // Continue starts out disabled, so it cannot be pressed before updateUI has put a number
        // on screen.
        v.findViewById(R.id.btnContinue).setBackgroundResource(R.color.colorbuttondisabled);
        ((Button) v.findViewById(R.id.btnContinue)).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorsubtext));
        v.findViewById(R.id.btnContinue).setOnClickListener(null);

        if (getArguments() != null &&
                getArguments().getParcelable("ORDER") != null) {
            update(getArguments().getParcelable("ORDER"));
        }
    }

    @Override
    protected void updateUI() {

        ((TextView) v.findViewById(R.id.txtNumberSelected)).setText("");

        // The label is cleared, the spinner shown and Continue disabled before either branch runs,
        // so a stale number cannot be submitted while a new one loads.
        v.findViewById(R.id.pbLoadingNumber).setVisibility(View.VISIBLE);
        v.findViewById(R.id.btnContinue).setBackgroundResource(R.color.colorbuttondisabled);
        ((Button) v.findViewById(R.id.btnContinue)).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorsubtext));
        v.findViewById(R.id.btnContinue).setOnClickListener(null);

        if (order.getSelectedNumber() == null) {

            activityCallBack.loadRecommendedNumber(recommendedNumber -> {

                // The recommendation arrives asynchronously, so the callback gives up if the
                // fragment has lost its context or view in the meantime.
                if (getContext() == null || isLayoutInflaterInvalid()) {
                    return;
                }

                ((TextView) v.findViewById(R.id.txtNumberSelected)).setText(recommendedNumber);

                v.findViewById(R.id.pbLoadingNumber).setVisibility(View.GONE);

                // "-" means no number could be recommended
                if (!recommendedNumber.trim().equalsIgnoreCase("-")) {
                    v.findViewById(R.id.btnContinue).setBackgroundResource(R.drawable.rippleeffectbutton);
                    ((Button) v.findViewById(R.id.btnContinue)).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorwhite));
                    v.findViewById(R.id.btnContinue).setOnClickListener(clickListenerContinue);
                }

                // Marks the displayed number as the suggestion again, even when the "-"
                // placeholder left Continue disabled.
                suggestedNumber = true;
            });

        } else {

            ((TextView) v.findViewById(R.id.txtNumberSelected)).setText(order.getSelectedNumber());

            // A number already stored on the order is shown at once with Continue enabled;
            // suggestedNumber keeps whatever value it had before.
            v.findViewById(R.id.pbLoadingNumber).setVisibility(View.GONE);
            v.findViewById(R.id.btnContinue).setBackgroundResource(R.drawable.rippleeffectbutton);
            ((Button) v.findViewById(R.id.btnContinue)).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorwhite));
            v.findViewById(R.id.btnContinue).setOnClickListener(clickListenerContinue);
        }
    }

    private void showSheetOtherNumbers(final HashMap<String, ArrayList<String>> numbers) {

        if (getContext() == null || isLayoutInflaterInvalid()) {
            return;
        }

        BottomSheetDialogNumberSelection bottomSheetDialogNumberSelection = new BottomSheetDialogNumberSelection(getContext());

        bottomSheetDialogNumberSelection.display("", numbers, new BottomSheetDialogNumberSelection.IBottomSheetDialognumberSelection() {
            @Override
            public void onRequestSearch(final String firstThreeDigits,
                                        final IEkycActivity.IOtherNumbersListener iOtherNumbersListener) {

                // Searches typed in the sheet are forwarded to the host together with the sheet's
                // own listener, so the results go straight back to the sheet rather than through
                // this fragment.
                activityCallBack.loadOtherNumbers(FragmentEkycNumbers.class, firstThreeDigits, iOtherNumbersListener);
            }

            @Override
            public void onContinue(String numberSelected) {
                ((TextView) v.findViewById(R.id.txtNumberSelected)).setText(numberSelected);
                // A number picked from the sheet replaces the suggestion, so Continue will report
                // the other-number event.
                suggestedNumber = false;

                v.findViewById(R.id.btnContinue).setBackgroundResource(R.drawable.rippleeffectbutton);
                ((Button) v.findViewById(R.id.btnContinue)).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorwhite));
                v.findViewById(R.id.btnContinue).setOnClickListener(clickListenerContinue);

                if (getContext() != null) {
                    Analytics.with(getContext()).track("EKYC - Number Clicked");
                }
            }
        });
    }

    private void chooseOtherClick() {

        // The link is hidden and its listener removed while loading, so repeated taps cannot start
        // overlapping requests; onDoneLoading restores both.
        v.findViewById(R.id.pbLoadingOtherNumbers).setVisibility(View.VISIBLE);
        v.findViewById(R.id.txtChooseOther).setVisibility(View.INVISIBLE);
        v.findViewById(R.id.txtChooseOther).setOnClickListener(null);

        // A null prefix asks for the initial set of numbers, while searches from the sheet pass
        // the prefix the user typed.
        activityCallBack.loadOtherNumbers(FragmentEkycNumbers.class, null, new IEkycActivity.IOtherNumbersListener() {
            @Override
            public void onDoneLoading() {

                if (getContext() == null) {
                    return;
                }

                v.findViewById(R.id.pbLoadingOtherNumbers).setVisibility(View.GONE);
                v.findViewById(R.id.txtChooseOther).setVisibility(View.VISIBLE);
                v.findViewById(R.id.txtChooseOther).setOnClickListener(clickListenerChooseOther);
            }

            @Override
            public void onNumbersReturned(final HashMap<String, ArrayList<String>> numbers) {

                if (getContext() == null) {
                    return;
                }

                showSheetOtherNumbers(numbers);
            }
        });

        if (getContext() != null) {
            Analytics.with(getContext()).track("EKYC - Choose Other Numbers Clicked");
        }
    }

    private void continueClick() {

        // The number is read back from the label, so it is whatever updateUI or the sheet last
        // displayed.
        final String selectedNumber = ((TextView) v.findViewById(R.id.txtNumberSelected)).getText().toString();

        // an already reserved number needs no new reservation
        if (order.getSelectedNumber() != null &&
                selectedNumber.equalsIgnoreCase(order.getSelectedNumber())) {
            // For example, if the order holds "33001234" and the label still shows "33001234", the
            // flow moves on directly; if the user picked "33005678", that number is reserved
            // first, and the host is only told to move forward in the reservation callback.
            activityCallBack.moveForward(FragmentEkycNumbers.class,
                    selectedNumber);
        } else {
            activityCallBack.reserveNumbers(FragmentEkycNumbers.class,
                    selectedNumber,
                    () -> activityCallBack.moveForward(FragmentEkycNumbers.class, selectedNumber));
        }

        if (getContext() != null) {

            // The event is chosen from suggestedNumber, which the recommendation sets to true and
            // a pick from the sheet sets to false.
            if (suggestedNumber) {
                Analytics.with(getContext()).track("EKYC - Suggested Number Accepted");
            } else {
                Analytics.with(getContext()).track("EKYC - Other Number Accepted");
            }
        }
    }

    private void loadComponents() {

    }

    private final View.OnClickListener clickListenerChooseOther = view -> {
        chooseOtherClick();
    };


    private final View.OnClickListener clickListenerContinue = view -> {
        continueClick();
    };

}
