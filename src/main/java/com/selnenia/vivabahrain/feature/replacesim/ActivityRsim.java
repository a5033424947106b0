/*
 * Entry screen of SIM replacement. onCreate sets up the toolbar, wires the action button and
 * requires an MSISDN extra, then reads PLAN and an optional SIM_TYPE. loadIdType asks the data
 * layer, on a background thread, whether the number may replace its SIM. The result is handled on
 * the main thread: success stores the returned ID type and reveals the content, ineligibility
 * opens ActivityRsimEligibility, and other failures show an error and close. The action button
 * then passes MSISDN, PLAN, ID_TYPE and SIM_TYPE on to identity verification.
 */
package com.selnenia.vivabahrain.feature.replacesim;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;

public class ActivityRsim extends ActionBarActivityBase {
    /**
     * simType keeps "physical" unless the caller supplies a SIM_TYPE extra.
     */
    private String idType,
            msisdn,
            plan,
            simType = "physical";
    /**
     * Set only when the eligibility check reports the user as not eligible. From then on, any
     * returning result closes this screen.
     */
    private boolean notEligible = false;

    //////////////////////////////////////////////////////////////////////////////////////////////
    // StcUiBase

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        finish();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The request code is not checked, so once notEligible is set, every result ends the
        // screen before the base class handles it.
        if (notEligible) {
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }


    @Override
    public void goBack() {
        // Hands HOME=1 back to the caller instead of closing silently.
        Intent intentData = new Intent();
        intentData.putExtra("HOME", 1);
        finishWithIntent(intentData);
    }

    @Override
    public void displayProgress() {

    }

    @Override
    public boolean hideProgress() {
        return true;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////////////////////////////////////////
    // ActionBarActivityBase

    @Override
    protected int getContentView() {
        return R.layout.activity_rsim;
    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityToolbarTitle(getString(R.string.rsim_title));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }
        changeStatusBarColor(R.color.colorwhite, false);

        loadComponents();

        // Without MSISDN the eligibility call would have no number to use, so the screen shows a
        // generic error, closes, and returns before loadIdType runs.
        if (getIntent() == null ||
                !getIntent().hasExtra("MSISDN")) {
            displayErrorDialog(R.string.err_generic);
            finish();
            return;
        }

        plan = getIntent().getStringExtra("PLAN");
        msisdn = getIntent().getStringExtra("MSISDN");

        if (getIntent().hasExtra("SIM_TYPE")) {
            simType = getIntent().getStringExtra("SIM_TYPE");
        }

        loadIdType();
    }


    @Override
    protected void onRestoreState(Bundle _bundle) { }

    @Override
    protected void onSaveState(Bundle _bundle) { }


    //////////////////////////////////////////////////////////////////////////////////////////////

    private void loadIdType() {
        findViewById(R.id.btnAct).setVisibility(View.VISIBLE);
        displaySkeletons();
        // The eligibility request runs off the main thread, and its outcome is posted to the main
        // looper because the handler touches views.
        new Thread(() -> {
            DataResult dr = DataAccess.getInstance().getSimReplaceEligibility(msisdn, true);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                // When preProcessResult returns true, nothing else is done with this result.
                if (preProcessResult(dr)) return;
                if (dr.failed()) {
                    if (dr.isUserNotEligible()) {
                        notEligible = true;
                        displayUserNotEligible();
                    } else {
                        // Any failure other than ineligibility closes the screen through the
                        // callback passed with the error dialog.
                        displayErrorDialog(R.string.err_generic, this::finish);
                    }
                    return;
                }

                // On success the result data must be a String, or this cast throws
                // ClassCastException.
                idType = (String) dr.getData();

                SkeletonLayout skeletonContent = findViewById(R.id.skeletonContent);
                skeletonContent.showOriginal();
                // The button is shown again only after idType is set, so onAct normally forwards a
                // loaded ID type.
                findViewById(R.id.btnAct).setVisibility(View.VISIBLE);

            });
        }).start();
    }

    private void displaySkeletons() {
        SkeletonLayout skeletonContent = findViewById(R.id.skeletonContent);
        skeletonContent.showSkeleton();
        findViewById(R.id.btnAct).setVisibility(View.INVISIBLE);
    }

    private void loadComponents() {
        findViewById(R.id.btnAct).setOnClickListener(clickListenerAct);
    }

    private void displayUserNotEligible() {
        // Its result arrives in onActivityResult, where notEligible is already true and the screen
        // closes.
        startActivityForResult(new Intent(this, ActivityRsimEligibility.class),
                2204);

    }

    private void onAct() {
        Intent intent = new Intent(this, ActivityRsimIdentityVerification.class);
        intent.putExtra("MSISDN", msisdn);
        intent.putExtra("PLAN", plan);
        intent.putExtra("ID_TYPE", idType);
        intent.putExtra("SIM_TYPE", simType);
        // Result code 2205 receives no special handling here and goes to the base class.
        startActivityForResult(intent, 2205);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Handling user interaction

    private final OnSingleClickListener clickListenerAct = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onAct();
        }
    };

}
