/*
 * Runs the screen for looking up an order from an order number and an identity number, both
 * required. Each field's text watcher shows its hint label while the field has text and re-runs
 * validation, which only paints error backgrounds once a submit has been attempted. The submit
 * button validates, hides the keyboard and opens ActivityOrderItems with both trimmed values as
 * extras. Hardware back, toolbar back and goBack all just finish the activity, and the second
 * button passes "124" to makeCall.
 */
package com.selnenia.vivabahrain.feature.orders;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class ActivityOrdersTrackOrder extends ActionBarActivityBase {
    private EditText edtOrderNumber;
    private EditText edtIdentityNumber;

    // Error backgrounds are only shown once the user has tried to submit
    private boolean checkErrorEnabled = false;

    @Override
    public void onBackPressed() {
        // Each back path goes through onDone, so changing exit behaviour there covers all three.
        onDone();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        onDone();
        return true;
    }

    @Override
    public void goBack() {
        onDone();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_orders_track_order;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setActivityToolbarTitle("");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        loadComponents();
        initialize();

        // Prefilling runs after initialize, so the watcher fires: the order-number hint becomes
        // visible and validation runs without error colouring, since no submit has happened yet.
        if(getIntent() != null && getIntent().getStringExtra("ORDER_NUMBER") != null) {
            edtOrderNumber.setText(getIntent().getStringExtra("ORDER_NUMBER"));
        }
    }

    @Override
    public void displayProgress() {

    }

    @Override
    public boolean hideProgress() {
        return true;
    }

    private void loadComponents() {
        edtOrderNumber = findViewById(R.id.edtOrderNumber);
        edtIdentityNumber = findViewById(R.id.edtIdentityNumber);
    }

    private void initialize() {
        // Watchers must be attached before the prefill in onCreate, or a passed-in order number
        // would leave its hint label hidden.
        edtOrderNumber.addTextChangedListener(new TrackOrderTextWatcher((TextView)findViewById(R.id.txtHintOrderNumber), edtOrderNumber,
                (edt, text) -> {
                    checkMandatoryFields(false);
                }));

        edtIdentityNumber.addTextChangedListener(new TrackOrderTextWatcher((TextView)findViewById(R.id.txtHintIdentityNumber), edtIdentityNumber,
                (edt, text) -> {
                    checkMandatoryFields(false);
                }));

        edtOrderNumber.requestFocus();

        findViewById(R.id.btn2).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onPerformClick(View view) {
                makeCall("124");
            }
        });

        findViewById(R.id.btn1).setOnClickListener(view -> {
            // Set before validating so empty fields get the error background. It is never reset,
            // so from then on every edit updates the error backgrounds live.
            checkErrorEnabled = true;

            if(checkMandatoryFields(true)) {
                Environment.hideSoftKeyboard(ActivityOrdersTrackOrder.this, edtOrderNumber);
                onOpenOrder(edtOrderNumber.getText().toString().trim(), edtIdentityNumber.getText().toString().trim());
            }
        });
    }

    /**
     * Returns true only when both trimmed fields are non-empty. For example, an order number of
     * two spaces and an identity of "A1" gives false, and the order field turns red if a submit
     * was already tried.
     */
    private boolean checkMandatoryFields(boolean recheck) {
        boolean isInvalid;

        // Resetting to the normal selector first lets a field that was red return to normal once
        // it has text.
        edtOrderNumber.setBackgroundResource(R.drawable.selector_ekyc_edittext);
        if (edtOrderNumber.getText().toString().trim().length() == 0) {
            if (checkErrorEnabled) {
                edtOrderNumber.setBackgroundResource(R.drawable.selector_ekyc_edittext_error);
            }
            isInvalid = false;
        } else {
            isInvalid = true;
        }

        // This branch can only turn the result false, never true, so a blank order number found
        // above is never overridden.
        edtIdentityNumber.setBackgroundResource(R.drawable.selector_ekyc_edittext);
        if (edtIdentityNumber.getText().toString().trim().length() == 0) {
            if (checkErrorEnabled) {
                edtIdentityNumber.setBackgroundResource(R.drawable.selector_ekyc_edittext_error);
            }
            isInvalid = false;
        }

        return isInvalid;
    }

    private void onDone() {
        finish();
    }

    private void onOpenOrder(String orderNumber, String identityNumber) {
        Intent intent = new Intent(ActivityOrdersTrackOrder.this, ActivityOrderItems.class);
        intent.putExtra("ORDER_NUMBER", orderNumber);
        intent.putExtra("IDENTITY_NUMBER", identityNumber);
        startActivityForResult(intent, 2172);
    }

    interface ITrackOrderTextWatcher {
        void onNewTextWritten(EditText editText, String text);
    }

    /**
     * Hides its hint label on construction, then toggles it on every edit and forwards the new
     * text to the listener, which may be null.
     */
    private static class TrackOrderTextWatcher implements TextWatcher {
        private final TextView txtHint;
        private final EditText edtText;
        private final ITrackOrderTextWatcher listener;

        private TrackOrderTextWatcher(TextView txtHint, EditText editText, ITrackOrderTextWatcher listener) {
            this.txtHint = txtHint;
            this.txtHint.setVisibility(View.INVISIBLE);
            this.edtText = editText;
            this.listener = listener;

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Uses the untrimmed length, so a single space shows the hint even though validation
            // still treats the field as empty.
            if (editable.length() == 0) {
                txtHint.setVisibility(View.INVISIBLE);
            } else {
                txtHint.setVisibility(View.VISIBLE);
            }
            if (listener != null) {
                listener.onNewTextWritten(edtText, editable.toString());
            }
        }
    }
}
