/*
 * Checks whether the line can switch to an eSIM and shows one of several outcome screens. onCreate
 * wires the views and shows skeleton placeholders. Given an "MSISDN" extra, it runs
 * loadEsimEligibility, which first checks device support locally, then queries DataAccess on a
 * background thread and posts the result back to the main looper. Each display method fills the
 * texts and records an EligibilityState. When the action button is tapped, onAct reads that state
 * to continue to identity verification, open the shop, or leave through goBack.
 */
package com.selnenia.vivabahrain.feature.switchtoesim;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.airbnb.lottie.LottieAnimationView;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.controller.ControllerEsim;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.controller.InitException;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;

public class ActivitySesimEligibility extends ActionBarActivityBase {

    /**
     * Outcome of the check, which decides what the single action button does; every value other
     * than SUCCESS and DEVICE_NOT_SUPPORTED sends the user back through goBack.
     */
    public enum EligibilityState {
        SUCCESS,
        DEVICE_NOT_SUPPORTED,
        USER_NOT_ELIGIBLE,
        OPEN_REQUEST_ERROR,
        ALREADY_HAS_ESIM
    }

    protected SkeletonLayout skeletonContent;
    protected TextView txtEligibilityTitle;
    protected TextView txtHelpfulTipsDesc;
    protected TextView txtHelpfulTipsDesc2;
    protected View llCompatibleDevices;
    protected Button btnAct;

    protected String msisdn;

    /**
     * Filled from a successful result's data and passed on as "ID_TYPE"; it stays null on every
     * failure path.
     */
    protected String idType;
    /**
     * Starts as SUCCESS, but the button is made invisible by displaySkeletons until an outcome is
     * shown, so onAct runs only after the state has been set.
     */
    protected EligibilityState eligibilityState = EligibilityState.SUCCESS;

    //region Life Cycle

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
    public void goBack() {
        // Hands finishWithIntent an intent carrying "HOME" = 1, unlike back press and the toolbar
        // arrow, which simply finish.
        Intent intent = new Intent();
        intent.putExtra("HOME", 1);
        finishWithIntent(intent);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_sesim_eligibility;
    }

    @Override
    protected void onCreate() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityToolbarTitle(getString(R.string.mysims_switch_to_esim));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        changeStatusBarColor(R.color.colorwhite, false);

        loadComponents();
        // Skeletons go up before the check starts, so the placeholders cover the texts until a
        // display method or the success branch calls showOriginal.
        displaySkeletons();

        if (null != getIntent() && getIntent().hasExtra("MSISDN")) {
            msisdn = getIntent().getStringExtra("MSISDN");

            loadEsimEligibility();
        } else {
            displayErrorDialog(R.string.err_generic, this::finish);
        }
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) { }

    @Override
    protected void onSaveState(Bundle savedInstanceState) { }

    //endregion

    protected void loadComponents() {

        txtEligibilityTitle = findViewById(R.id.txtEligibilityTitle);
        txtHelpfulTipsDesc = findViewById(R.id.txtHelpfulTipsDesc);
        txtHelpfulTipsDesc2 = findViewById(R.id.txtHelpfulTipsDesc2);
        llCompatibleDevices = findViewById(R.id.llCompatibleDevices);
        btnAct = findViewById(R.id.btnAct);
        skeletonContent = findViewById(R.id.skeletonContent);

        btnAct.setOnClickListener(clickListenerAct);
        llCompatibleDevices.setOnClickListener(clickListenerCompatibleDevices);
    }

    private void displaySkeletons() {

        btnAct.setVisibility(View.INVISIBLE);
        llCompatibleDevices.setVisibility(View.GONE);
        skeletonContent.showSkeleton();
    }

    protected void loadEsimEligibility() {

        try {
            // Devices below Android P count as unsupported without touching ControllerEsim.
            // Otherwise support is rejected only when initialize returns true and isEsimSupported
            // returns false, so initialize returning false lets the flow reach the server check.
            // Example: API 30 with initialize true and isEsimSupported false goes to
            // displayDeviceNotSupported.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P ||
                    (ControllerEsim.getInstance().initialize(ActivitySesimEligibility.this) && !ControllerEsim.getInstance().isEsimSupported(ActivitySesimEligibility.this))) {
                displayDeviceNotSupported();
                return;
            }
        } catch (InitException e) {
            // A controller initialisation failure is shown as an unsupported device rather than as
            // an error.
            displayDeviceNotSupported();
            return;
        }

        (new Thread(() -> {

            // The network call runs off the main thread; its result is posted back to the main
            // looper because every branch below touches views.
            final DataResult result = DataAccess.getInstance().checkEsimSwitchEligibilioty(msisdn, true);

            new Handler(Looper.getMainLooper()).post(() -> {

                // preProcessResult sees the result first, and when it returns true nothing else
                // here runs.
                if (preProcessResult(result)) return;

                // Failure kinds are checked in a fixed order, so a result flagged both not
                // eligible and already having an eSIM shows the not-eligible screen. Unrecognised
                // failures end the activity through the error dialog's callback.
                if (result.failed()) {
                    if ((result.isUserNotEligible())) {
                        displayUserNotEligible();
                    } else if (result.isAlreadyHasEsim()) {
                        displayAlreadyWithEsim();
                    } else if (result.isOpenRequestError()) {
                        displayPendingSwitchToEsim();
                    } else {
                        displayErrorDialog(R.string.err_generic, this::finish);
                    }
                } else {
                    eligibilityState = EligibilityState.SUCCESS;
                    // The data of a successful result is cast to String and kept as the ID type
                    // for the verification screens; a non-String value would throw
                    // ClassCastException here.
                    idType = (String) result.getData();
                    skeletonContent.showOriginal();
                    btnAct.setVisibility(View.VISIBLE);

                    findViewById(R.id.confetti).setVisibility(View.VISIBLE);
                    ((LottieAnimationView)findViewById(R.id.confetti)).playAnimation();
                }
            });
        })).start();
    }

    /**
     * Each outcome follows the same steps: reveal the content, set the title and tip, toggle the
     * second tip and the compatible-devices link, record the state, then relabel and show the
     * button.
     */
    private void displayDeviceNotSupported() {

        skeletonContent.showOriginal();
        txtEligibilityTitle.setText(R.string.sesim_not_compatible);
        txtHelpfulTipsDesc.setText(R.string.sesim_not_compatible_helpfult_tip);
        txtHelpfulTipsDesc2.setVisibility(View.GONE);
        llCompatibleDevices.setVisibility(View.VISIBLE);

        eligibilityState = EligibilityState.DEVICE_NOT_SUPPORTED;
        btnAct.setText(R.string.sesim_shop_now);
        btnAct.setVisibility(View.VISIBLE);
    }

    private void displayPendingSwitchToEsim() {

        skeletonContent.showOriginal();
        txtEligibilityTitle.setText(R.string.sesim_pending);
        txtHelpfulTipsDesc.setText(R.string.sesim_pending_helpful_tip);
        txtHelpfulTipsDesc2.setVisibility(View.GONE);
        llCompatibleDevices.setVisibility(View.GONE);

        eligibilityState = EligibilityState.OPEN_REQUEST_ERROR;
        btnAct.setText(R.string.sesim_home);
        btnAct.setVisibility(View.VISIBLE);
    }

    protected void displayUserNotEligible() {

        skeletonContent.showOriginal();
        txtEligibilityTitle.setText(R.string.sesim_not_eligible);
        txtHelpfulTipsDesc.setText(R.string.sesim_not_eligible_helpfult_tip_1);
        // Only this outcome fills the second tip instead of hiding it.
        txtHelpfulTipsDesc2.setText(R.string.sesim_not_eligible_helpfult_tip_2);
        llCompatibleDevices.setVisibility(View.VISIBLE);

        eligibilityState = EligibilityState.USER_NOT_ELIGIBLE;
        btnAct.setText(R.string.sesim_home);
        btnAct.setVisibility(View.VISIBLE);
    }

    private void displayAlreadyWithEsim() {

        skeletonContent.showOriginal();
        txtEligibilityTitle.setText(R.string.sesim_installed);
        txtHelpfulTipsDesc.setText(R.string.sesim_installed_helpful_tip);
        txtHelpfulTipsDesc2.setVisibility(View.GONE);
        llCompatibleDevices.setVisibility(View.VISIBLE);

        eligibilityState = EligibilityState.ALREADY_HAS_ESIM;
        btnAct.setText(R.string.sesim_home);
        btnAct.setVisibility(View.VISIBLE);
    }


    //region click listeners

    private final OnSingleClickListener clickListenerAct = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onAct();
        }
    };

    protected void onAct() {

        // SUCCESS starts identity verification with request code 2205, passing the msisdn and
        // idType. DEVICE_NOT_SUPPORTED opens the in-app "eshop" screen. The remaining states leave
        // through goBack.
        switch (eligibilityState) {
            case SUCCESS:
                Intent intent = new Intent(this, ActivitySesimIdentityVerification.class);
                intent.putExtra("MSISDN", msisdn);
                intent.putExtra("ID_TYPE", idType);
                startActivityForResult(intent, 2205);
                break;
            case DEVICE_NOT_SUPPORTED:
                openNativeScreen("eshop", vivaProfile);
                break;
            default:
                goBack();
                break;
        }
    }

    private final OnSingleClickListener clickListenerCompatibleDevices = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onViewCompatibleDevices();
        }
    };

    private void onViewCompatibleDevices() {

        // The page is chosen by the profile language, Arabic or English, and then opened in the
        // in-app web view.
        String url = vivaProfile.isInArabic() ?
                "https://www.mobile-operator.example/ar/mobile/esim?source=mapp" :
                "https://www.mobile-operator.example/en/mobile/esim?source=mapp";

        openWebview(url, "");
    }

    //endregion

    @Override
    public void displayProgress() { }

    @Override
    public boolean hideProgress() {
        return true;
    }

}
