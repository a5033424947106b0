/*
 * Shows the step-by-step redeem sheet for one merchant voucher and runs the redemption request.
 * The constructor inflates the layout, looks up the confirm button and spinner, and then adjusts
 * the step 2 image and the step 2 and 3 texts to the merchant type. A confirm tap calls DataAccess
 * on a background thread and posts the result back to the main looper, which hands it to the
 * IDmListener. The listener is set only by display, so a confirm tap reaches it only after display
 * has run.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2.element;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.MerchantVoucher;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.segment.analytics.Analytics;
import com.squareup.picasso.Picasso;

import java.util.Objects;

public class BottomSheetDm extends BottomSheetBase {
    /**
     * Callbacks for the redeem result. When onCheckDataResult returns true, the sheet closes
     * without reading the result. Otherwise the result data is cast to
     * ParseProvider.DigitalMerchantRedeemResult, and its code and date go to onCodeRetrieved.
     */
    public interface IDmListener {
        void onCodeRetrieved(MerchantVoucher mv, String codeExpiry);
        boolean onCheckDataResult(DataResult dataResult);
    }


    private Button btnConfirm;
    private View pbBtnConfirm;

    private final Merchant merchant;
    /**
     * This object is changed on success: its row id is overwritten with the returned code before
     * it is passed to the listener.
     */
    private final MerchantVoucher merchantVoucher;

    private IDmListener listener = null;


    public BottomSheetDm(Context context, Merchant merchant, MerchantVoucher merchantVoucher) {
        super(context);
        setContentView(R.layout.sheet_nto2_dm_redeem);

        this.merchant = merchant;
        this.merchantVoucher = merchantVoucher;

        // This must come before initialize, because initialize attaches the confirm listener to
        // btnConfirm.
        loadComponents();
        initialize();
    }


    private void loadComponents() {
        btnConfirm = findViewById(R.id.btnConfirm);
        pbBtnConfirm = findViewById(R.id.pbButtonLoading);
    }

    private void initialize() {
        Objects.requireNonNull(this.<View>findViewById(R.id.ivSheetClose)).setOnClickListener(v -> dismiss());
        View viewSecondStep = findViewById(R.id.viewDmStep2);
        View viewThirdStep = findViewById(R.id.viewDmStep3);

        ImageView iv = viewSecondStep.findViewById(R.id.ivDmStep);
        btnConfirm.setOnClickListener(clickListenerConfirm);


        // The merchant checks are tried in order and the first match wins. Only the
        // isBrasaFenMerchant branch rewrites both step texts, the isInsureTechMerchant branch
        // rewrites step 3 only, and the other branches keep the layout's texts.
        if(merchant.isHalaMerchant(merchantVoucher)) {
            iv.setImageResource(R.drawable.ic_nto2_revamp_hala);
        } else if(merchant.isBrasaFenMerchant(merchantVoucher)) {
            iv.setImageResource(R.drawable.img_nto2_brasafen);
            ((TextView)viewSecondStep.findViewById(R.id.txtDmStepText)).setText(R.string.nto2_dm_sheet_brasafen_step2_text);
            // The step 3 template is filled with the redeemed-title string as its format argument.
            String txt = String.format(getContext().getString(R.string.nto2_dm_sheet_brasafen_step3_text), getContext().getString(R.string.nto2_dm_brasafen_redeemed_title));
            ((TextView)viewThirdStep.findViewById(R.id.txtDmStepText)).setText(txt);
        } else if(merchant.isInsureTechMerchant(merchantVoucher)) {
            // The image is cleared first because noPlaceholder leaves the view as it is until
            // Picasso finishes, so an earlier image would otherwise show while the tail image
            // loads.
            iv.setImageBitmap(null);
            Picasso.get().load(merchant.getImageTail()).noPlaceholder().into(iv);
            ((TextView)viewThirdStep.findViewById(R.id.txtDmStepText)).setText(R.string.nto2_dm_sheet_step3_insuretech_text);
        } else {
            iv.setImageBitmap(null);
            Picasso.get().load(merchant.getImageTail()).noPlaceholder().into(iv);
        }
    }



    private final View.OnClickListener clickListenerConfirm = v -> {
        // The button is disabled and its text blanked so only the spinner shows and a second tap
        // cannot start another request while this one runs.
        btnConfirm.setEnabled(false);
        pbBtnConfirm.setVisibility(View.VISIBLE);
        btnConfirm.setText("");

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // This blocking call runs on the worker thread to keep it off the UI thread.
                DataResult dataResult = DataAccess.getInstance().redeemNonTelcoOfferDm(merchantVoucher.getTypeId(), merchantVoucher.getRowId(),
                        merchant.getId(), merchant.getPin(), true);

                // View updates and listener callbacks must run on the main thread, so they are
                // posted to the main looper.
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        // The button is restored before the result is checked, so it is usable
                        // again whichever way the result goes.
                        pbBtnConfirm.setVisibility(View.GONE);
                        btnConfirm.setText(R.string.generic_confirm);
                        btnConfirm.setEnabled(true);

                        if(listener.onCheckDataResult(dataResult)) {
                            dismiss();
                            return;
                        }

                        // The returned code replaces the voucher's row id, and the returned date
                        // is passed on as codeExpiry.
                        merchantVoucher.setRowId(((ParseProvider.DigitalMerchantRedeemResult)dataResult.getData()).code);
                        listener.onCodeRetrieved(merchantVoucher, ((ParseProvider.DigitalMerchantRedeemResult)dataResult.getData()).date);
                        dismiss();
                    } catch (Exception e) {}
                });
            }
        });

        thread.start();
    };

    public void display(IDmListener listener) {
        this.listener = listener;

        // The behavior is set to expanded before show so the sheet opens fully rather than partly
        // peeking.
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        show();
        Analytics.with(getContext()).screen("Digital Merchant Steps");
    }
}
