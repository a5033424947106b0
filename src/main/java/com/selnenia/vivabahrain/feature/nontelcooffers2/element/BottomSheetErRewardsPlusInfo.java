/*
 * Shows an expiry notice with "renew now" and "redeem now" actions, either dismissible or modal.
 * Both display methods store the listener, build the description through initialize and open the
 * sheet expanded. The cancel handling mirrors BottomSheetErInfo. Each action button dismisses the
 * sheet first and then calls the matching IRewardsPlusInfo method, if a listener was given.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2.element;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class BottomSheetErRewardsPlusInfo extends BottomSheetBase {
    /**
     * Both callbacks are invoked after the sheet has been dismissed.
     */
    public interface IRewardsPlusInfo {
        void onRenewNow();
        void onRedeemNow();
    }

    private boolean cancellable = true;
    /**
     * Can stay null; renewNow and redeemNow check for null before calling.
     */
    private IRewardsPlusInfo listener = null;




    public BottomSheetErRewardsPlusInfo(Context context) {
        super(context);
        setContentView(R.layout.sheet_nto2_er_rewards_plus_info);
    }


    @Override
    public void setCancelable(boolean cancellable) {
        this.cancellable = cancellable;

        if(cancellable) {
            getBehavior().setHideable(true);
            setCanceledOnTouchOutside(true);
        } else {
            getBehavior().setHideable(false);
            setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onBackPressed() {
        if(cancellable) { // Prevent cancellation if we should not be cancellable.
            super.onBackPressed();
        }
    }


    public void display(String expiry, IRewardsPlusInfo listener) {
        this.listener = listener;

        // initialize runs again on every display and re-attaches the listeners to the same views.
        initialize(expiry);
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        show();
    }

    public void displayModal(String expiry, IRewardsPlusInfo listener) {
        this.listener = listener;

        initialize(expiry);
        setCancelable(false);
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        show();
    }


    private void initialize(String expiry) {
        findViewById(R.id.ivHeaderClose).setOnClickListener(v -> dismiss());

        findViewById(R.id.btnRenewNow).setOnClickListener(clickListenerRenewNow);
        findViewById(R.id.btnRedeemNow).setOnClickListener(onSingleClickListenerRedeemNow);


        // The expiry is inserted into the full template. The length of the separate not-bold
        // string is then used as the offset where styling starts.
        String boldText = String.format(getContext().getString(R.string.nto2_er_rewards_plus_info_expiry), expiry);
        String notBoldText = getContext().getString(R.string.nto2_er_rewards_plus_info_expiry_not_bold);

        SpannableString ss = new SpannableString(boldText);

        // The span covers the range from the not-bold length to the end. For example, with a
        // 10-character prefix in a 25-character text, characters 10 to 24 are styled. If the
        // not-bold string is empty, no span is applied.
        if(notBoldText.length() > 0) {
            try {
                Typeface typeface = Typeface.createFromAsset(getContext().getResources().getAssets(), "fonts/stcforward_extrabold.ttf");
                ss.setSpan(new StyleSpan(typeface.getStyle()), notBoldText.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception ex) {
                // If loading the asset font throws, the same range is styled as plain bold
                // instead.
                ss.setSpan(new StyleSpan(Typeface.BOLD), notBoldText.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        ((TextView)findViewById(R.id.txtDesc)).setText(ss);
    }


    private final OnSingleClickListener clickListenerRenewNow = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            renewNow();
        }
    };
    private final OnSingleClickListener onSingleClickListenerRedeemNow = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            redeemNow();
        }
    };

    /**
     * The sheet is dismissed before the callback, so any screen or sheet the callback opens is not
     * covered by this one.
     */
    private void renewNow() {
        dismiss();
        if(listener != null) {
            listener.onRenewNow();
        }
    }
    private void redeemNow() {
        dismiss();
        if(listener != null) {
            listener.onRedeemNow();
        }
    }
}
