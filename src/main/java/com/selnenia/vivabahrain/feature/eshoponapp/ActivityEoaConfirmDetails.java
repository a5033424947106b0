/*
 * Confirms a user's details in the e-shop flow by reusing the ekyc2 confirm-details screen with
 * this flow's own header styling, without requiring ekyc data. The SumSub info comes from the
 * launching intent. Continuing finishes with an intent carrying SUMSUB_SUCCESS = 1. Saying the
 * information is wrong opens a bottom sheet whose contact action closes the screen.
 */
package com.selnenia.vivabahrain.feature.eshoponapp;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2ConfirmDetails;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2SumSubInfo;
import com.selnenia.vivabahrain.feature.eshoponapp.element.BottomSheetDialogSumsubFail;

public class ActivityEoaConfirmDetails extends ActivityEkyc2ConfirmDetails {
    /**
     * Stays null until onPreInitialize reads it from the intent; both getSumSubInformation and
     * isValidCheckSumSubInformation depend on it.
     */
    Ekyc2SumSubInfo sumsubInfo = null;
    @Override
    protected boolean requireEkycData() {
        return false;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a PHYSICAL_DELIVERY extra equal to 1 stops the call here; a null intent, a missing
        // extra or any other value goes to the base handler.
        if (data != null && data.hasExtra("PHYSICAL_DELIVERY") && data.getIntExtra("PHYSICAL_DELIVERY", 0) == 1) {
            // Physical delivery results are not passed on to the base handling
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isEkycDataRecoverable() {
        return true;
    }

    @Override
    protected void onPreInitialize() {
        super.onPreInitialize();

        ((Toolbar) findViewById(R.id.toolbar)).setNavigationIcon(R.drawable.ic_toolbar_back);
        findViewById(R.id.appBarLayout).setBackgroundResource(R.color.colorPrimary);
        findViewById(R.id.clStepProgress).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.txtToolbarTitle)).setTextColor(ContextCompat.getColor(this, R.color.colorwhite));

        if (getIntent() != null) {
            // A missing extra leaves the field null, so isValidCheckSumSubInformation reports
            // false.
            sumsubInfo = getIntent().getParcelableExtra("Ekyc2SumSubInfo");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected Ekyc2SumSubInfo getSumSubInformation() {
        return sumsubInfo;
    }

    @Override
    protected boolean isValidCheckSumSubInformation() {
        return sumsubInfo != null;
    }

    @Override
    protected void onContinue() {
        final Intent intent = new Intent();
        // The value 1 is what the caller receives as the success flag through finishWithIntent.
        intent.putExtra("SUMSUB_SUCCESS", 1);
        finishWithIntent(intent);
    }

    @Override
    protected void onInformationNotCorrect() {
        showSheetSumsubFail();
    }

    private void showSheetSumsubFail() {
        new BottomSheetDialogSumsubFail(this).display(new BottomSheetDialogSumsubFail.IBottomSheetDialogSumsubFail() {
            @Override
            public void onContactMe() {
                // Closes the screen directly; no SUMSUB_SUCCESS extra is attached on this path.
                finish();
            }

            @Override
            public void onDismissed() {
            }
        });
    }
}
