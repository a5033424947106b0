/*
 * Submits the confirmed identity details for the CPR update. continueClicked runs
 * updateStandaloneCpr off the main thread, then opens the failure or success screen for a result.
 * Back navigation and any returned RETRY=1 intent are passed up to the caller as RETRY=1, and
 * other results go to the inherited handling.
 */
package com.selnenia.vivabahrain.feature.identity;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.switchtoesim.ActivitySesimConfirmDetails;

public class ActivityIdentityConfirmDetails extends ActivitySesimConfirmDetails {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A null result intent counts as RETRY 0, so it falls through to super.
        int retryProp = data != null ? data.getIntExtra("RETRY", 0) : 0;
        if (retryProp == 1) {
            // Forwards the unsuccessful screen's RETRY=1 intent unchanged, so the caller receives
            // the same flag.
            finishWithIntent(data);
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        setToolbarTitle(getString(R.string.identity_cpr_update_header), true);
    }

    @Override
    public void displayProgress() {
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean hideProgress() {
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        return true;
    }

    @Override
    public void goBack() {
        Intent intent = new Intent();
        // RETRY=1 makes ActivityIdentityVerification return early from onActivityResult and stay
        // on screen.
        intent.putExtra("RETRY", 1);
        finishWithIntent(intent);
    }

    @Override
    protected boolean onToolbarBackPressed() {
        goBack();
        return true;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected void continueClicked() {
        displayProgress();

        new Thread(() -> {

            final DataResult dataResult = DataAccess.getInstance().updateStandaloneCpr(true);

            // The result is posted to the main looper because views and activity starts must be
            // handled on the UI thread.
            new Handler(Looper.getMainLooper()).post(() -> {

                hideProgress();

                // A failed result opens the unsuccessful screen with 2215, and any other result
                // opens the success screen with 2216.
                if (dataResult.failed()) {
                    this.startActivityForResult(new Intent(this, ActivityIdentityUnSuccessful.class), 2215);
                } else {
                    this.startActivityForResult(new Intent(this, ActivityIdentitySuccess.class), 2216);
                }

            });
        }).start();

    }
}
