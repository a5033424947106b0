/*
 * Shows a bottom sheet for a prize won in the Ramadan spin. The constructor fills the tag, gift
 * title, description, button text and optional image from the EngagementSpin, then wires the
 * button. Callers show it with display, or with displaySkeleton to mask the content while a result
 * is pending and then displayWin to reveal it. The button closes the sheet and then reports
 * onViewWins to the listener passed to display.
 */
package com.selnenia.vivabahrain.feature.engagementfw.spintowin.ramadan.ui.prompt;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementSpin;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.squareup.picasso.Picasso;

public class SheetSpinResultRamadanPrize extends BottomSheetBase {

    public interface ISpinResultRamadanPrizes {
        void onViewWins();
    }

    /**
     * Stays null until display or displaySkeleton sets it. The button checks for null, so a click
     * before that only closes the sheet.
     */
    private ISpinResultRamadanPrizes listener = null;

    public SheetSpinResultRamadanPrize(ActionBarActivityBase parentActivity, final EngagementSpin spin) {
        super(parentActivity);
        setContentView(R.layout.sheet_spin_to_win_result_ramadan_prizes);
        loadComponents();

        ((TextView)findViewById(R.id.txtTagRamadan)).setText(spin.getOfferTooltip());
        ((TextView)findViewById(R.id.txtGiftTitle)).setText(spin.getOfferMercName());
        ((TextView)findViewById(R.id.txtGiftDesc)).setText(spin.getOfferTitle());

        ((Button)findViewById(R.id.btn1)).setText(spin.getWinCta());

        ImageView ivGift = findViewById(R.id.ivRamadanGift);
        // Without an offer image the view is cleared, so no earlier picture is left in the gift
        // ImageView.
        if(spin.hasOfferImage())
            Picasso.get().load(spin.getOfferImage()).into(ivGift);
        else {
            ivGift.setImageBitmap(null);
        }

        initialize(spin);
    }

    private void initialize(final EngagementSpin spin) {
        findViewById(R.id.btn1).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onPerformClick(View view) {
                // The sheet is dismissed before the listener runs, so any follow-up the listener
                // starts happens after this sheet begins closing.
                dismiss();

                if(listener != null) {
                    listener.onViewWins();
                }
            }
        });
    }

    public void display(ISpinResultRamadanPrizes listener) {
        this.listener = listener;
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        show();
    }

    public void displaySkeleton(ISpinResultRamadanPrizes listener) {
        // Shows the sheet first, then masks the header and button and hides the gift content.
        // INVISIBLE keeps the space those views take, so the layout does not shift when displayWin
        // reveals them.
        display(listener);

        ((SkeletonLayout)findViewById(R.id.skeletonTxtSuccessHeader)).showSkeleton();
        ((SkeletonLayout)findViewById(R.id.skeletonBtn1)).showSkeleton();

        findViewById(R.id.llTag).setVisibility(View.INVISIBLE);
        findViewById(R.id.ivRamadanGift).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtGiftTitle).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtGiftDesc).setVisibility(View.INVISIBLE);
    }

    /**
     * Undoes displaySkeleton by restoring both skeleton layouts and making the four hidden views
     * visible again. Calling it without a prior skeleton only reapplies the visible state.
     */
    public void displayWin() {
        ((SkeletonLayout)findViewById(R.id.skeletonTxtSuccessHeader)).showOriginal();
        ((SkeletonLayout)findViewById(R.id.skeletonBtn1)).showOriginal();

        findViewById(R.id.llTag).setVisibility(View.VISIBLE);
        findViewById(R.id.ivRamadanGift).setVisibility(View.VISIBLE);
        findViewById(R.id.txtGiftTitle).setVisibility(View.VISIBLE);
        findViewById(R.id.txtGiftDesc).setVisibility(View.VISIBLE);
    }

    // VIEW
    private void loadComponents() {

    }
}
