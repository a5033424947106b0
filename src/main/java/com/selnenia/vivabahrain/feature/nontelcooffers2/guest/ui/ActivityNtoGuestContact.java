/*
 * Collects a guest's name and phone number, asks the server to send a one-time code to that phone,
 * and on success opens the OTP screen with the filled Trial. The Merchant from the launching
 * Intent is stored in the same Trial first. A Continue tap validates the fields through
 * ControllerContactDetails and copies them into the Trial. It then runs the send request on a
 * worker thread, and the result is handled on the main looper. Results from later screens that
 * carry SUCCESS or LOGIN are passed straight back to this screen's caller.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2.guest.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.element.BottomSheetBaseError;
import com.selnenia.vivabahrain.feature.ekyc2.controller.ControllerContactDetails;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.selnenia.vivabahrain.feature.nontelcooffers2.guest.model.Trial;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class ActivityNtoGuestContact extends ActionBarActivityBase {
    protected ControllerContactDetails controllerContactDetails;
    /**
     * One Trial instance is shared by onCreate, continueClicked and openOtpVerification. It is
     * filled step by step and passed on whole.
     */
    private final Trial trial = new Trial();

    @Override
    protected int getContentView() { return R.layout.activity_nto_guest_contact; }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the extras are checked, not requestCode or resultCode. Any returned Intent with
        // SUCCESS=1 or LOGIN=1 closes this screen and forwards that same Intent.
        if (data != null && data.getIntExtra("SUCCESS", 0) == 1)
            finishWithIntent(data);
        else if (data != null && data.getIntExtra("LOGIN", 0) == 1)
            finishWithIntent(data);
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate() {
        changeStatusBarColor(R.color.color_bg_settings, false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityToolbarTitle("");
        changeStatusBarColor(R.color.colorwhite, false);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        // The setter runs even when the extra is absent, and getParcelableExtra then leaves the
        // Trial's merchant null.
        if (getIntent() != null)
            trial.setMerchantSelected((Merchant) getIntent().getParcelableExtra("Merchant"));

        loadComponents();
        initialize();
    }

    @Override
    protected void onSaveState(Bundle outState) { }
    @Override
    protected void onRestoreState(Bundle savedInstanceState) { }
    @Override
    public void goBack() { }

    // --- load ---
    private void loadComponents() {
        ((Button) findViewById(R.id.btnContinue)).setOnClickListener(clickListenerContinue);
    }

    // --- initialize ---
    private void initialize() {
        View viewFullname = findViewById(R.id.viewFullname);

        controllerContactDetails = new ControllerContactDetails();
        // The controller is given the name field view and the scroll view, then switched to name
        // mode with this screen's own hint and error strings.
        controllerContactDetails.init(this, false, false, true, viewFullname, findViewById(R.id.svContent));

        controllerContactDetails.setFullnameMode(R.string.nto_guest_contact_fullname_hint, R.string.nto_guest_contact_fullname_error);
    }

    // --- send code ---
    private void sendCode() {
        // The progress overlay is shown before the request starts and is hidden in the posted
        // callback on every outcome.
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().sendNtoGuestOtp(trial.getFullPhone());
              // UI changes are posted to the main looper because Android views may only be touched
              // from the main thread.
              new Handler(Looper.getMainLooper()).post(() -> {
                  findViewById(R.id.clProgress).setVisibility(View.GONE);
                  findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);

                  if (dataResult.failedWithApiError()) {
                      // An API error chooses the sheet layout from its category. "login" in any
                      // letter case, for example "Login", gives LOGIN, while a null or other
                      // category gives GENERAL. The error's buttons text labels the main action.
                      SheetNtoError sheetNtoError = new SheetNtoError(this, dataResult.getApiError().buttons,
                              dataResult.getApiError().category != null && dataResult.getApiError().category.equalsIgnoreCase("login") ? SheetNtoError.LayoutView.LOGIN : SheetNtoError.LayoutView.GENERAL);
                      sheetNtoError.display(dataResult.getApiError().errorTitle, dataResult.getApiError().errorBody, new BottomSheetBaseError.BottomSheetErrorListener<SheetNtoError.LayoutView>() {
                          @Override
                          public void onActMain(SheetNtoError.LayoutView layoutView) {
                              // Only the LOGIN layout's main action does anything: it returns
                              // LOGIN=1 to this screen's caller.
                              if (layoutView.equals(SheetNtoError.LayoutView.LOGIN)) {
                                  Intent intent = new Intent();
                                  intent.putExtra("LOGIN", 1);
                                  finishWithIntent(intent);
                              }
                          }
                          @Override
                          public void onActSecondary(SheetNtoError.LayoutView layoutView) { }
                      });
                  }
                  else if (dataResult.failed()) {
                      // Failures without an API error show fixed local strings, and both listener
                      // methods do nothing.
                      SheetNtoError sheetNtoError = new SheetNtoError(this, getString(R.string.nto_guest_general_error_act), SheetNtoError.LayoutView.GENERAL);
                      sheetNtoError.display(getString(R.string.nto_guest_general_error_title), getString(R.string.nto_guest_general_error_desc), new BottomSheetBaseError.BottomSheetErrorListener<SheetNtoError.LayoutView>() {
                          @Override
                          public void onActMain(SheetNtoError.LayoutView layoutView) { }
                          @Override
                          public void onActSecondary(SheetNtoError.LayoutView layoutView) { }
                      });
                  }
                  else
                      openOtpVerification();

            });
        }).start();
    }

    private void openOtpVerification() {
        Intent intent = new Intent(this, ActivityNtoGuestOtpVerification.class);
        intent.putExtra("Trial", trial);
        // The OTP screen's result comes back through onActivityResult above.
        startActivityForResult(intent, 2139);
    }

    // --- continue clicked ---
    private void continueClicked() {
        // Nothing is copied or sent unless the controller accepts the entered details.
        if (controllerContactDetails.checkContactDetails()) {
            controllerContactDetails.hideSoftKeyboard(this);
            trial.setFullname(controllerContactDetails.getFullname());
            trial.setFullPhone(controllerContactDetails.getContactNumber());
            sendCode();
        }
    }

    // --- click listener ---
    private final OnSingleClickListener clickListenerContinue = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            continueClicked();
        }
    };
}
