/*
 * Screen for entering a four-digit code that completes an activation. Email, line number and link
 * are read from the intent and passed on unchanged, as null if the intent is missing. The four
 * single-character fields are chained: a digit typed into one field moves focus to the next, and
 * the confirm button becomes active only when all four are filled. Confirm joins the digits and
 * calls activateBBLineShahid, and resend calls requestOtp again. The base class reports the
 * request's progress and errors back through the onOtp* hooks. loadComponents must run before
 * initialize, since initialize uses the views that loadComponents binds.
 */
package com.selnenia.vivabahrain.feature.shahid;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.shahid.base.ActivityShahidBase;

public class ActivityShahidOTP extends ActivityShahidBase {

    @Override
    protected int getContentView() {
        return R.layout.activity_shahid_otp;
    }

    private String email = null;
    private String lineNumber = null;
    private String shahidLink = null;

    private EditText edtNum1 = null;
    private EditText edtNum2 = null;
    private EditText edtNum3 = null;
    private EditText edtNum4 = null;
    private TextView txtCodeError = null;
    private Button btnConfirm;

    private final View.OnClickListener clickListenerConfirm = view -> onConfirmClicked();
    private final View.OnClickListener clickListenerResend = view -> onResendClicked();

    @Override
    protected void onCreate() {
        // A missing intent leaves all three values null; they are passed to the base calls as they
        // are, without validation.
        email = (getIntent() != null)? getIntent().getStringExtra("EMAIL") : null;
        lineNumber = (getIntent() != null)? getIntent().getStringExtra("LINE_NUMBER") : null;
        shahidLink = (getIntent() != null)? getIntent().getStringExtra("SHAHID_LINK") : null;

        /* load all the ui components */
        loadComponents();

        /* initialize the data */
        initialize();
    }

    @Override
    protected void onRestoreState(Bundle bundle) {

    }

    @Override
    protected void onSaveState(Bundle bundle) {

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
        finish();
    }

    @Override
    public void displayProgress() {
        // Both the overlay and the spinner are toggled so that the whole screen is covered while a
        // request runs.
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbProgress).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean hideProgress() {
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        findViewById(R.id.pbProgress).setVisibility(View.GONE);
        return true;
    }

    @Override
    protected void onOtpSent(String email) {
    }

    @Override
    protected void onOtpProgress() {
        findViewById(R.id.pbResendLoading).setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the link's space, so the layout does not shift while
        // the spinner shows.
        findViewById(R.id.txtResendOTP).setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onOtpProgressEnd() {
        findViewById(R.id.pbResendLoading).setVisibility(View.GONE);
        findViewById(R.id.txtResendOTP).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onOtpError(String message) {
        ((TextView)findViewById(R.id.txtCodeError)).setText(message);
        // The error message stays visible until the next edit in any digit field hides it.
        findViewById(R.id.txtCodeError).setVisibility(View.VISIBLE);
    }

    private void loadComponents() {
        edtNum1 = findViewById(R.id.edtNum1);
        edtNum2 = findViewById(R.id.edtNum2);
        edtNum3 = findViewById(R.id.edtNum3);
        edtNum4 = findViewById(R.id.edtNum4);
        ((TextView)findViewById(R.id.txtResendOTP)).setOnClickListener(clickListenerResend);
        txtCodeError = findViewById(R.id.txtCodeError);
        btnConfirm = findViewById(R.id.btnConfirm);
    }

    private void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.shahid_tv, true);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        }

        // The error message starts hidden and the button starts disabled, because no digits have
        // been entered yet.
        txtCodeError.setVisibility(View.GONE);

        /* disable confirm button */
        disableConfirmButton();

        /* initialize the otp inputs */
        initializePinInputs();

        // In right-to-left locales the fields are re-anchored so that the first digit sits on the
        // right.
        if(Environment.isRTL(this))
            flipPinInupts();
    }

    private void initializePinInputs() {
        edtNum1.setOnFocusChangeListener(new OtpFocusChangeListener());
        edtNum2.setOnFocusChangeListener(new OtpFocusChangeListener());
        edtNum3.setOnFocusChangeListener(new OtpFocusChangeListener());
        edtNum4.setOnFocusChangeListener(new OtpFocusChangeListener());

        // Each watcher knows its own field and the next one, forming the chain 1 to 2 to 3 to 4.
        // The last watcher has no next field and is marked as last instead.
        edtNum1.addTextChangedListener(new OtpTextWatcher(edtNum1, edtNum2, false));
        edtNum2.addTextChangedListener(new OtpTextWatcher(edtNum2, edtNum3, false));
        edtNum3.addTextChangedListener(new OtpTextWatcher(edtNum3, edtNum4, false));
        edtNum4.addTextChangedListener(new OtpTextWatcher(edtNum4, null, true));
    }

    private void flipPinInupts() {
        // Passing 0 as the anchor clears the existing RIGHT_OF rule. Each field is then placed
        // LEFT_OF the next, so the row reads 4, 3, 2, 1 from right to left, the reverse of the
        // order in the layout file.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) edtNum4.getLayoutParams();
        params.addRule(RelativeLayout.RIGHT_OF, 0);
        edtNum4.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) edtNum3.getLayoutParams();
        params.addRule(RelativeLayout.RIGHT_OF, 0);
        params.addRule(RelativeLayout.LEFT_OF, R.id.edtNum4);
        edtNum3.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) edtNum2.getLayoutParams();
        params.addRule(RelativeLayout.RIGHT_OF, 0);
        params.addRule(RelativeLayout.LEFT_OF, R.id.edtNum3);
        edtNum2.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) edtNum1.getLayoutParams();
        params.addRule(RelativeLayout.RIGHT_OF, 0);
        params.addRule(RelativeLayout.LEFT_OF, R.id.edtNum2);
        edtNum1.setLayoutParams(params);
    }

    private class OtpTextWatcher implements TextWatcher {

        private final EditText edtOtpDigit;
        private final EditText edtOtpNextDigit;

        private final boolean isLastOtpDigit;

        private OtpTextWatcher(EditText edtOtpDigit, EditText edtOtpNextDigit, boolean isLastOtpDigit) {
            this.edtOtpDigit = edtOtpDigit;
            this.edtOtpNextDigit = edtOtpNextDigit;
            this.isLastOtpDigit = isLastOtpDigit;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            // Any edit in any digit field hides the error message.
            txtCodeError.setVisibility(View.GONE);
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable editable) {
            // The last field never moves focus; it only tries to enable the button, which succeeds
            // only when all four fields are filled.
            if(isLastOtpDigit) {
                if(enableConfirmButton()) {
                    Environment.hideSoftKeyboard(ActivityShahidOTP.this, edtNum4);
                }
            } else{
                // Focus moves forward only after a digit is entered; deleting a digit leaves focus
                // where it is.
                if (edtOtpDigit.getText().length() > 0) {
                    edtOtpNextDigit.requestFocus();
                }
            }

            checkPinError();
        }
    }

    private class OtpFocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean isFocused) {
            if (isFocused) {
                EditText editText = (EditText) view;

                if (editText.getText().length() > 0) {
                    /* select the existing digit so typing replaces it */
                    handler.postDelayed(editText::selectAll, 100);
                }
            }

            checkPinError();
        }
    }

    /**
     * Runs after every text change and every focus change, so the button state always matches the
     * current contents of the four fields.
     */
    private void checkPinError() {
        if(edtNum1.getText().length() == 0 ||
                edtNum2.getText().length() == 0
                || edtNum3.getText().length() == 0 ||
                edtNum4.getText().length() == 0) {

            disableConfirmButton();
        } else {
            enableConfirmButton();
        }
    }

    private void disableConfirmButton() {
        btnConfirm.setBackgroundResource(R.drawable.button_disabled);
        Typeface tf = ResourcesCompat.getFont(this, R.font.stc_forward);
        btnConfirm.setTypeface(tf);
        btnConfirm.setTextColor(ContextCompat.getColor(this, R.color.colorsubtext));
        // Disabling is done by style plus removing the click listener; the button still receives
        // taps but does nothing.
        btnConfirm.setOnClickListener(null);
    }

    private boolean enableConfirmButton() {
        if (edtNum3.getText().length() != 0 &&
                edtNum2.getText().length() != 0 &&
                edtNum1.getText().length() != 0 &&
                edtNum4.getText().length() != 0) {

            // The keyboard is hidden whenever all four fields are filled, whichever field
            // triggered the check.
            Environment.hideSoftKeyboard(this, edtNum4);

            btnConfirm.setBackgroundResource(R.drawable.rippleeffectbutton);
            Typeface tf = ResourcesCompat.getFont(this, R.font.stcforward_medium);
            btnConfirm.setTypeface(tf);
            btnConfirm.setTextColor(ContextCompat.getColor(this, R.color.colorwhite));
            btnConfirm.setOnClickListener(clickListenerConfirm);

            return true;
        }

        return false;
    }

    private void onConfirmClicked() {
        // Joins the fields in field order, regardless of the right-to-left layout; digits 1, 2, 3
        // and 4 give "1234".
        String sOtp = edtNum1.getText() + edtNum2.getText().toString() + edtNum3.getText().toString() + edtNum4.getText().toString();
        // The state and package are fixed to ELIGIBLE and BB for every confirmation from this
        // screen.
        activateBBLineShahid(email, sOtp, lineNumber, ActivityShahidBase.ShahidState.ELIGIBLE, ActivityShahidBase.ServicePackage.BB, shahidLink);
    }

    private void onResendClicked() {
        // Resend uses the same email and line number that came with the intent.
        requestOtp(email, lineNumber);
    }
}
