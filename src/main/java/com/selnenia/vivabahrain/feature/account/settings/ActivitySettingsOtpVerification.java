/*
 * Collects a four-character one-time code in four single-character boxes and checks it with
 * DataAccess.verifyOtp on a background thread. On success it opens ActivitySettingsChangePassword
 * with the line number, identity and code. Text watchers move focus between the boxes, and the SMS
 * listener from ControllerSmsReceiver can fill all four boxes and press Continue itself. A resend
 * link stays locked for RESENDCODE_TIMEOUT after the screen opens and after each resend. Once
 * validated is set, Continue skips verification and the resend link stays disabled. A result with
 * CHANGE_PASSWORD_DONE equal to 1 closes this screen through finishWithIntent with the returned
 * intent.
 */
package com.selnenia.vivabahrain.feature.account.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.account.settings.controller.ControllerSmsReceiver;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class ActivitySettingsOtpVerification extends ActionBarActivityBase {

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only a result carrying CHANGE_PASSWORD_DONE = 1 ends this screen as well; any other result
    // goes to the base class.
    if (data != null && data.getIntExtra("CHANGE_PASSWORD_DONE", 0) == 1) {
      finishWithIntent(data);
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  protected void onSaveState(Bundle bundle) {
  }

  @Override
  protected void onRestoreState(Bundle bundle) {
    // A restored instance closes at once instead of resuming, and onSaveState keeps nothing.
    finish();
  }

  @Override
  protected int getContentView() {
    return R.layout.activity_settings_otp_verification;
  }

  private String lineNumber;
  private String cpr;

  @Override
  protected void onCreate() {
    changeStatusBarColor(R.color.color_bg_settings, false);
    final Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    setActivityToolbarTitle(getString(R.string.account_settings_change_password));
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
    }
    // Both extras are passed on unchanged to the password screen, and cpr is also sent again when
    // a code is resent.
    lineNumber = getIntent().getStringExtra("LINE_NUMBER");
    cpr = getIntent().getStringExtra("IDENTITY");
    initialize();
    // The SMS listener starts when the screen is created, so a code that arrives by message can
    // fill the boxes without typing.
    ControllerSmsReceiver.getInstance().startSmsRetriever(this, smsListener);
  }

  /**
   * In milliseconds: 120000 ms is two minutes before resend becomes available. The lock is read
   * through getResendCodeTimeout, which a subclass can override.
   */
  protected final long RESENDCODE_TIMEOUT = 120000;
  /**
   * Set by onPinError and cleared by resetPin. While it is true, clicking or focusing any box
   * clears the error styling.
   */
  private boolean invalidPin = false;
  /**
   * Set only in proceedWithValidatedPin and never cleared. It makes Continue skip verifyOtp and
   * stops enableResendCode from re-enabling the link.
   */
  protected boolean validated = false;
  protected TextView txtResendCode;

  protected EditText edtOtp1;
  protected EditText edtOtp2;
  protected EditText edtOtp3;
  protected EditText edtOtp4;

  /**
   * resetPin(false) restores the normal backgrounds and hides the error text but keeps the
   * characters; resetPin(true) also empties all four boxes.
   */
  protected void resetPin(boolean clear) {
    invalidPin = false;
    edtOtp1.setBackgroundResource(R.drawable.shape_nto_voucher_redeem_pin_normal);
    edtOtp2.setBackgroundResource(R.drawable.shape_nto_voucher_redeem_pin_normal);
    edtOtp3.setBackgroundResource(R.drawable.shape_nto_voucher_redeem_pin_normal);
    edtOtp4.setBackgroundResource(R.drawable.shape_nto_voucher_redeem_pin_normal);
    if (clear) {
      edtOtp1.setText("");
      edtOtp2.setText("");
      edtOtp3.setText("");
      edtOtp4.setText("");
    }
    findViewById(R.id.txtInvalidOtp).setVisibility(View.INVISIBLE);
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
  public void goBack() {
    supportFinishAfterTransition();
  }

  protected void initialize() {
    txtResendCode = findViewById(R.id.txtResendCode);
    // The resend lock starts as soon as the screen opens.
    disableResendCode(getResendCodeTimeout());
    edtOtp1 = findViewById(R.id.edtOtp1);
    edtOtp2 = findViewById(R.id.edtOtp2);
    edtOtp3 = findViewById(R.id.edtOtp3);
    edtOtp4 = findViewById(R.id.edtOtp4);
    // An OnDrawListener fires on every draw until it is removed; changeEditTextsHeight removes it
    // after the first pass.
    edtOtp1.getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
      @Override
      public void onDraw() {
        changeEditTextsHeight(this);
      }
    });
    edtOtp1.setOnClickListener(clickListenerPin);
    edtOtp2.setOnClickListener(clickListenerPin);
    edtOtp3.setOnClickListener(clickListenerPin);
    edtOtp4.setOnClickListener(clickListenerPin);
    edtOtp1.setOnFocusChangeListener(pinFocusChangeListener);
    edtOtp2.setOnFocusChangeListener(pinFocusChangeListener);
    edtOtp3.setOnFocusChangeListener(pinFocusChangeListener);
    edtOtp4.setOnFocusChangeListener(pinFocusChangeListener);
    attachOtpEditListeners();
    edtOtp1.requestFocus();
    findViewById(R.id.btnContinue).setOnClickListener(clickListenerContinue);
  }

  /**
   * Moves focus forward after a character is typed and back, with the old character selected,
   * after a box is emptied. The first box has no previous box and the last has no next, so focus
   * stops at the ends.
   */
  public class OtpTextWatcher implements TextWatcher
  {
    protected final EditText edtOtpPrevious;
    protected final EditText edtOtpNext;

    protected OtpTextWatcher(EditText editText, EditText previousOtpEditText, EditText nextOptEditText) {
      this.edtOtpNext = nextOptEditText;
      this.edtOtpPrevious = previousOtpEditText;
    }

    protected boolean checkPinReady() {
      return !edtOtp1.getText().toString().trim().isEmpty()
          && !edtOtp2.getText().toString().trim().isEmpty()
          && !edtOtp3.getText().toString().trim().isEmpty()
          && !edtOtp4.getText().toString().trim().isEmpty();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
      // Once all four boxes hold text, focus stays where it is. For example, typing "4" into the
      // last box after "1", "2" and "3" leaves focus there, and so does editing any box while the
      // others are full.
      if (checkPinReady()) {
        return;
      }
      if (s.length() > 0) {
        if (edtOtpNext != null) {
          edtOtpNext.requestFocus();
        }
      } else {
        if (edtOtpPrevious != null) {
          edtOtpPrevious.requestFocus();
          // Selecting the previous character lets the next keystroke replace it instead of adding
          // to it.
          edtOtpPrevious.selectAll();
        }
      }
    }
  }

  protected void attachOtpEditListeners() {
    // Chains the boxes 1 to 2 to 3 to 4 for moving forward, and in reverse for moving back.
    edtOtp1.addTextChangedListener(new OtpTextWatcher(edtOtp1, null, edtOtp2));
    edtOtp2.addTextChangedListener(new OtpTextWatcher(edtOtp2, edtOtp1, edtOtp3));
    edtOtp3.addTextChangedListener(new OtpTextWatcher(edtOtp3, edtOtp2, edtOtp4));
    edtOtp4.addTextChangedListener(new OtpTextWatcher(edtOtp4, edtOtp3, null));
  }

  // Makes the OTP boxes square once the first box has a width, then stops listening.
  private void changeEditTextsHeight(ViewTreeObserver.OnDrawListener viewTreeObserver) {
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) edtOtp1.getLayoutParams();
    // Height is set to the measured width, so a first box 120 px wide makes all four boxes 120 px
    // tall. One params object is shared by all four boxes.
    params.height = edtOtp1.getWidth();
    edtOtp1.setLayoutParams(params);
    edtOtp2.setLayoutParams(params);
    edtOtp3.setLayoutParams(params);
    edtOtp4.setLayoutParams(params);
    // The removal is posted rather than done inside onDraw, because ViewTreeObserver rejects
    // removing an OnDrawListener while it is dispatching draw callbacks.
    handler.post(() -> edtOtp1.getViewTreeObserver().removeOnDrawListener(viewTreeObserver));
  }

  /**
   * Both branches select the box's text so that typing replaces it; the invalid branch also clears
   * the error styling first.
   */
  private final View.OnClickListener clickListenerPin = view -> {
    if (invalidPin) {
      resetPin(false);
      ((EditText) view).selectAll();
    } else {
      ((EditText) view).selectAll();
    }
  };

  private final View.OnFocusChangeListener pinFocusChangeListener = (view, focused) -> {
    if (focused) {
      // Posted so that the selection is made after the focus change has been processed.
      handler.post(((EditText)view)::selectAll);
      if (invalidPin) {
        resetPin(false);
      }
    }
  };

  protected String readOtp() {
    // Concatenates the box texts in order. Empty boxes add nothing, so "1", "", "3", "4" reads as
    // "134".
    return "" + edtOtp1.getText() + edtOtp2.getText() + edtOtp3.getText() + edtOtp4.getText();
  }

  public interface IOtpValidation {
    void onValidated(final String otp);
  }

  protected void validatePin(final IOtpValidation onValidated) {
    // Blanks the button, removes its click listener and disables the boxes, so the code cannot be
    // changed or sent again during the call.
    displayLoading();
    final String otp = readOtp();
    new Thread(() -> {
      // Runs off the main thread; the result is posted to the main looper before any view changes.
      final DataResult dataResult = DataAccess.getInstance().verifyOtp(otp, true);
      new Handler(Looper.getMainLooper()).post(() -> {
        // On error the loading state is cleared and the boxes are marked invalid. On success the
        // loading state is kept until the delayed step in proceedWithValidatedPin.
        if (checkDataResultError(dataResult)) {
          hideLoading();
          onPinError();
        } else {
          proceedWithValidatedPin(onValidated, otp);
          return;
        }
      });
    }).start();
  }

  /**
   * Marks the code as validated and hands it on after 500 ms, which keeps the valid styling
   * visible. The loading state is kept until then; the callback then disables the boxes again.
   */
  protected void proceedWithValidatedPin(final IOtpValidation onValidated, final String otp) {
    validated = true;
    onPinValidated();
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      hideLoading();
      onValidated.onValidated(otp);
    }, 500);
  }

  protected void displayLoading() {
    ((Button) findViewById(R.id.btnContinue)).setText("");
    // With no listener, extra taps on Continue do nothing until hideLoading puts
    // clickListenerContinue back.
    findViewById(R.id.btnContinue).setOnClickListener(null);
    findViewById(R.id.pbButtonLoading).setVisibility(View.VISIBLE);
    disablePinInput();
  }

  protected void hideLoading() {
    ((Button) findViewById(R.id.btnContinue)).setText(R.string.generic_continue);
    findViewById(R.id.btnContinue).setOnClickListener(clickListenerContinue);
    findViewById(R.id.pbButtonLoading).setVisibility(View.GONE);
    enablePinInput();
  }

  protected void disablePinInput() {
    edtOtp1.setEnabled(false);
    edtOtp2.setEnabled(false);
    edtOtp3.setEnabled(false);
    edtOtp4.setEnabled(false);
  }
  
  protected void enablePinInput() {
    edtOtp1.setEnabled(true);
    edtOtp2.setEnabled(true);
    edtOtp3.setEnabled(true);
    edtOtp4.setEnabled(true);
  }
  
  protected void onPinError() {
    invalidPin = true;
    edtOtp1.setBackgroundResource(R.drawable.shape_nto_voucher_redeem_pin_error);
    edtOtp2.setBackgroundResource(R.drawable.shape_nto_voucher_redeem_pin_error);
    edtOtp3.setBackgroundResource(R.drawable.shape_nto_voucher_redeem_pin_error);
    edtOtp4.setBackgroundResource(R.drawable.shape_nto_voucher_redeem_pin_error);
    findViewById(R.id.txtInvalidOtp).setVisibility(View.VISIBLE);
  }

  protected void onPinValidated() {
    edtOtp1.setBackgroundResource(R.drawable.shape_nto_voucher_redeem_pin_valid);
    edtOtp2.setBackgroundResource(R.drawable.shape_nto_voucher_redeem_pin_valid);
    edtOtp3.setBackgroundResource(R.drawable.shape_nto_voucher_redeem_pin_valid);
    edtOtp4.setBackgroundResource(R.drawable.shape_nto_voucher_redeem_pin_valid);
  }

  /**
   * Greys out the link and schedules enableResendCode after timeout. A timeout of 0 or less leaves
   * the link disabled with nothing scheduled.
   */
  protected void disableResendCode(long timeout) {
    txtResendCode.setTextColor(ContextCompat.getColor(this, R.color.colorsubtext));
    txtResendCode.setOnClickListener(null);
    txtResendCode.setClickable(false);
    if (timeout > 0) {
      final Handler handler = new Handler(Looper.getMainLooper());
      handler.postDelayed(this::enableResendCode, timeout);
    }
  }

  protected void enableResendCode() {
    // If the code was validated while the timer ran, the link stays disabled.
    if (!validated) {
      txtResendCode.setTextColor(ContextCompat.getColor(this, R.color.colorlink));
      txtResendCode.setOnClickListener(clickListenerResendCode);
      txtResendCode.setClickable(true);
    }
  }

  private final OnSingleClickListener clickListenerResendCode = new OnSingleClickListener() {
    @Override
    public void onPerformClick(View view) {
      onResendCode();
    }
  };

  protected final OnSingleClickListener clickListenerContinue = new OnSingleClickListener() {
    @Override
    public void onPerformClick(View view) {
      onContinueClick();
    }
  };

  protected void onContinueClick() {
    // Once validated, Continue opens the password screen straight away with whatever the boxes
    // hold now. Its result comes back to onActivityResult under request code 2162.
    if (validated) {
      final Intent changePasswordIntent=new Intent(ActivitySettingsOtpVerification.this, ActivitySettingsChangePassword.class);
      changePasswordIntent.putExtra("LINE_NUMBER",lineNumber);
      changePasswordIntent.putExtra("IDENTITY",cpr);
      changePasswordIntent.putExtra("OTP",readOtp());
      startActivityForResult(changePasswordIntent, 2162);
    } else {
      // The callback runs after the 500 ms delay, when hideLoading has just re-enabled the boxes,
      // so it disables them again before launching the password screen.
      validatePin(otp -> {
        disablePinInput();
        final Intent changePasswordIntent=new Intent(ActivitySettingsOtpVerification.this, ActivitySettingsChangePassword.class);
        changePasswordIntent.putExtra("LINE_NUMBER",lineNumber);
        changePasswordIntent.putExtra("IDENTITY",cpr);
        changePasswordIntent.putExtra("OTP",otp);
        startActivityForResult(changePasswordIntent, 2162);
      });
    }
  }

  protected void onResendCode() {
    // The lock is restarted before the request goes out. verifyCpr(cpr, true) then runs on a
    // background thread, and the SMS listener is restarted on the main thread afterwards.
    disableResendCode(getResendCodeTimeout());
    new Thread(() -> {
      DataAccess.getInstance().verifyCpr(cpr, true);
        new Handler(Looper.getMainLooper()).post(() -> {
          ControllerSmsReceiver.getInstance().startSmsRetriever(this, smsListener);
        });
    }).start();
  }

  protected long getResendCodeTimeout() {
    return RESENDCODE_TIMEOUT;
  }

  private final ControllerSmsReceiver.ISmsListener smsListener = new ControllerSmsReceiver.ISmsListener() {
    @Override
    public void onPinReceived(String pin) {
      // The first four characters of pin fill one box each, so "4821" fills the boxes with 4, 8, 2
      // and 1. Each setText also triggers that box's OtpTextWatcher.
      edtOtp1.setText(String.valueOf(pin.charAt(0)));
      edtOtp2.setText(String.valueOf(pin.charAt(1)));
      edtOtp3.setText(String.valueOf(pin.charAt(2)));
      edtOtp4.setText(String.valueOf(pin.charAt(3)));
      // Valid styling is shown before the server has checked the code. The Continue click below
      // then goes through onContinueClick, which still calls verifyOtp unless the code is already
      // validated.
      onPinValidated();
      Environment.hideSoftKeyboard(ActivitySettingsOtpVerification.this, edtOtp1);
      clickListenerContinue.onClick(findViewById(R.id.btnContinue));
    }

    // A message that cannot be parsed changes nothing, so the code has to be typed by hand.
    @Override
    public void onPinParseError() {
    }
  };
}
