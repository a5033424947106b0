/*
 * Guest screen that collects a contact mobile number for a home broadband order. Order data comes
 * either from intent extras (SESSIONID, Ekyc2Data, SimOrder) or, if SESSIONID is absent, from the
 * EoaHbbDataHandler singleton, and every later lookup prefers the intent values. Each edit re-runs
 * the validity check, which enables or disables the continue button. Continue sends the dial code
 * plus the number through the handler; on success it stores the number on the order, marks the
 * order NUMBER_RESERVED, saves the session on a background thread and opens the almost-done
 * screen. A HALT=1 result from that screen, or a resume more than 15 minutes after creation,
 * finishes this screen with HALT so the halt passes back to its caller.
 */
package com.selnenia.vivabahrain.feature.home5gbb;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2AlmostDone;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Data;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc3.IEkycApiHandler;
import com.selnenia.vivabahrain.feature.home5gbb.data.EoaHbbDataHandler;
import com.hbb20.CountryCodePicker;

import java.util.Date;

public class ActivityEoaGuestMobileNumber extends ActionBarActivityBase implements IEkycApiHandler {

    private Button btnCta;
    protected EditText edtMobileNumber;
    protected CountryCodePicker edtCCP;

    /**
     * These stay null when the order comes from the singleton, and later code uses that null to
     * choose the singleton as the source.
     */
    private String sessionId = null;
    private Ekyc2Data ekyc2Data = null;
    private SimOrder simOrder = null;
    /**
     * Taken once at construction and never reset, so the timeout counts from screen creation, not
     * from the last interaction.
     */
    private final long startDate = new Date().getTime();
    /**
     * Kept in a field so enableButtonAct can reattach the same listener each time the input
     * becomes valid.
     */
    private final View.OnClickListener clickListenerCta = view -> onContinueClicked();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A halted order is passed up by finishing with the same intent; other results go to the
        // base class.
        if(data!=null && data.getIntExtra("HALT", 0)==1) {
            finishWithIntent(data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // ---------- Progress Loading -----------
    @Override
    public void onProgress() {
        // Both progress hooks show or hide the modal spinner and its container together.
        displayProgress();
    }

    @Override
    public void onEndProgress() {
        hideProgress();
    }

    @Override
    public boolean hideProgress() {
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        return true;
    }

    @Override
    public void displayProgress() {
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
    }


    // ---------- Data Errors -----------
    @Override
    public void onDataError() {
    }

    @Override
    public <T> void onError(DataResult error, Class<T> currentClass, String caller) {
        // If preProcessResult returns true the error has already been handled, so nothing more is
        // shown.
        if (preProcessResult(error)) {
            return;
        }

        // API errors use their own dialog, other failures use the result's dialog, and a result
        // that did not fail shows the generic message; each dismiss callback does nothing.
        if (error.failed()) {
            if (error.failedWithApiError()) {
                displayApiError(error.getApiError(), () -> {});
            } else {
                displayErrorDialog(error, () -> {});
            }
        } else {
            displayErrorDialog(R.string.err_generic, () -> {});
        }
    }

    @Override
    public void goBack() {
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check that the user has not gone 15 minutes inactive
        if (new Date().getTime() - startDate > 15 * 60 * 1000) {
            handleTimeout();
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_eoa_hbb_mobile_number;
    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        // A single-space title keeps the toolbar title area blank.
        setToolbarTitle(" ", true);

        // When SESSIONID is present, all three values must come from the intent. If any of them is
        // null, the non-recoverable dialog resets the saved session and finishes when dismissed.
        if (getIntent() != null && getIntent().hasExtra("SESSIONID")) {
            // Order data passed in by the caller
            this.sessionId = getIntent().getStringExtra("SESSIONID");
            this.ekyc2Data = getIntent().getParcelableExtra("Ekyc2Data");
            this.simOrder = getIntent().getParcelableExtra("SimOrder");

            if (sessionId == null || ekyc2Data == null || simOrder == null) {
                displayErrorDialog(R.string.ekyc2_err_nonrecoverable, () -> {
                    DataAccess.getInstance().resetEkyc2SimOrderSession();
                    finish();
                });
            }
        } else {
            // Without intent data, the singleton must already hold a valid guest order.
            if (!EoaHbbDataHandler.getInstance().hasValidGuestOrder()) {
                displayErrorDialog(R.string.ekyc2_err_nonrecoverable, () -> {
                    DataAccess.getInstance().resetEkyc2SimOrderSession();
                    finish();
                });
            }
        }

        // loadComponents must run before initialize, which uses the views it finds. Both still run
        // while an error dialog is showing.
        loadComponents();
        initialize();
    }


    private void loadComponents() {
        this.btnCta = findViewById(R.id.btn1);
        this.edtCCP = findViewById(R.id.edtCCP);
        this.edtMobileNumber = findViewById(R.id.edtMobileNumber);
    }


    private void initialize() {

        // The intent's order is checked first, then the singleton's. Both user origins select BH,
        // and with no order the picker keeps its default country.
        if (simOrder != null) {
            if (simOrder.getUserOrigin().equals(SimOrder.UserOrigin.RESIDENT)) {
                edtCCP.setCountryForNameCode("BH");
            } else {
                edtCCP.setCountryForNameCode("BH");
            }
        } else if (EoaHbbDataHandler.getInstance().getSimOrder() != null) {
            if (EoaHbbDataHandler.getInstance().getSimOrder().getUserOrigin().equals(SimOrder.UserOrigin.RESIDENT)) {
                edtCCP.setCountryForNameCode("BH");
            } else {
                edtCCP.setCountryForNameCode("BH");
            }
        }

        btnCta.setOnClickListener(clickListenerCta);

        // The watcher toggles the hint label and then calls this lambda on every edit, so the
        // button state always matches the current text.
        edtMobileNumber.addTextChangedListener(new TextWatcherEdit((TextView) findViewById(R.id.txtHintMobileNumber), edtMobileNumber, (editText, input) -> {
            // If all the fields are filled
            if (checkValidityFields()) {
                enableButtonAct(btnCta, clickListenerCta);
            } else {
                disableButtonAct(btnCta);
            }
        }));

        // Starts disabled because the field is empty when the screen opens.
        disableButtonAct(btnCta);
        setProgressStep();
        Environment.showSoftKeyboard(this, edtMobileNumber);
    }

    protected void setProgressStep() {
        View progressView = findViewById(R.id.viewProgressGuest);

        progressView.findViewById(R.id.llOne).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        progressView.findViewById(R.id.llTwo).setBackgroundColor(ContextCompat.getColor(this, R.color.colornewborder));
        progressView.findViewById(R.id.llThree).setBackgroundColor(ContextCompat.getColor(this, R.color.colornewborder));

        progressView.findViewById(R.id.txtOne).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
        progressView.findViewById(R.id.txtTwo).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
        progressView.findViewById(R.id.txtThree).setBackgroundResource(R.drawable.shape_ekyc2_progress_step_remaining);
        progressView.findViewById(R.id.txtFour).setBackgroundResource(R.drawable.shape_ekyc2_progress_step_remaining);
    }


    /*
     *   Interactions
     */

    private void handleTimeout() {
        this.haltOrder();
    }

    /**
     * Only numbers with country code BH are length-checked. A non-empty value must have exactly 8
     * characters; for example, 7 digits shows the error background and returns false. Empty input
     * returns false and other countries return true. The background is first reset to neutral so an earlier
     * error or correct state does not linger.
     */
    private boolean checkValidityFields() {
        edtMobileNumber.setBackgroundResource(R.drawable.selector_ekyc_edittext);

        if (edtMobileNumber.length() == 0) {
            return false;
        }

        if (edtCCP.getSelectedCountryNameCode().equalsIgnoreCase("BH")) {
            if (edtMobileNumber.getText().length() > 0) {
                if(edtMobileNumber.length() != 8) {
                    edtMobileNumber.setBackgroundResource(R.drawable.selector_ekyc_edittext_error);
                    return false;
                } else {
                  edtMobileNumber.setBackgroundResource(R.drawable.selector_ekyc_edittext_correct);
                }
            }
        }
        return true;
    }

    /**
     * Returns HALT=1, which a caller handling results the way onActivityResult here does will pass
     * further back.
     */
    protected void haltOrder() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("HALT", 1);
        finishWithIntent(returnIntent);
    }


    private void onContinueClicked() {
        // The number is the picker's dial code with a plus sign followed by the raw digits; for
        // example, "+973" and "12345678" give "+97312345678".
        EoaHbbDataHandler.getInstance().addEoaGuestHbbContactNumber(
                this.sessionId != null ? this.sessionId : EoaHbbDataHandler.getInstance().getSessionId(),
                edtCCP.getSelectedCountryCodeWithPlus()+edtMobileNumber.getText().toString(),
                ActivityEoaGuestMobileNumber.this,
                new EoaHbbDataHandler.IEoaHbbDataListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // With intent data, the number goes onto the intent order's HbbOrder.
                        // Otherwise it is set and saved through the singleton, and simOrder is
                        // taken from it so the lines below do not dereference null.
                        if(sessionId!=null && simOrder!=null) {
                            simOrder.getHbbOrder().setContactMobileNumber(edtCCP.getSelectedCountryCodeWithPlus()+edtMobileNumber.getText().toString());
                        } else {
                            EoaHbbDataHandler.getInstance().setContactMobileNumber(edtCCP.getSelectedCountryCodeWithPlus()+edtMobileNumber.getText().toString());
                            EoaHbbDataHandler.getInstance().saveHbbOrder();
                            simOrder = EoaHbbDataHandler.getInstance().getSimOrder();
                        }
                        // The state is set before the order is serialised, so the intent extra and
                        // the saved session both carry NUMBER_RESERVED.
                        simOrder.setState(SimOrder.State.NUMBER_RESERVED);
                        Intent returnIntent = new Intent(ActivityEoaGuestMobileNumber.this, ActivityEkyc2AlmostDone.class);
                        returnIntent.putExtra("SESSIONID", sessionId != null ? sessionId : EoaHbbDataHandler.getInstance().getSessionId());
                        returnIntent.putExtra("Ekyc2Data", ekyc2Data != null ? ekyc2Data : EoaHbbDataHandler.getInstance().getEkyc2data());
                        returnIntent.putExtra("SimOrder", simOrder);
                        // The order is marked NUMBER_RESERVED above; the session is saved on a
                        // separate thread while the next screen starts.
                        new Thread(() ->  {
                            // The thread reads the simOrder field when it runs, not when it is
                            // created.
                            DataAccess.getInstance().saveEkyc2SimOrderSession(simOrder.toJSONString(SimOrder.State.NUMBER_RESERVED));
                        }).start();
                        // Request code 2103; a HALT result from this screen comes back through
                        // onActivityResult.
                        startActivityForResult(returnIntent, 2103);
                    }

                    @Override
                    public void onError(DataResult dataResult) {
                    }
                });

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        // no-op (on purpose)
    }


    @Override
    protected void onSaveState(Bundle savedInstanceState) {
        // no-op (on purpose)
    }


    /**
     * Receives the edited field and its full text after each change.
     */
    interface ITextWatcherEdit {
        void onNewTextWritten(EditText editText, String text);
    }


    /**
     * Shows the hint label only while the field has text, then forwards each change to the
     * listener.
     */
    private static class TextWatcherEdit implements TextWatcher {

        private final EditText edtText;
        private final ITextWatcherEdit listener;
        private final TextView txtHint;

        private TextWatcherEdit(TextView txtHint, EditText edtText, ITextWatcherEdit listener) {
            super();
            this.txtHint = txtHint;
            // The hint starts hidden to match the empty field, before any change arrives.
            txtHint.setVisibility(View.INVISIBLE);
            this.edtText = edtText;
            this.listener = listener;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // All the work happens after the change is applied, so s holds the final text.
            if (s.length() == 0) {
                txtHint.setVisibility(View.INVISIBLE);
            } else {
                txtHint.setVisibility(View.VISIBLE);
            }

            // A null listener is allowed; then only the hint visibility is updated.
            if (listener != null) {
                listener.onNewTextWritten(edtText, s.toString());
            }
        }
    }

}
