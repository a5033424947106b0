/*
 * Validates a mobile line number as the user types and submits it through subclass hooks. When the
 * fragment initializes, it binds the shared views and then runs checkLineError on each text edit
 * and focus change. That check prefixes "+973" when absent, tests the number with
 * Environment.checkFormats, updates the error text, success icon and field background, and
 * attaches or detaches the Continue click listener. Continue runs validateMSIDN on a new thread
 * and posts the result to handler, showing an error on failure or calling onValidateMSISDNSuccess.
 */
package com.selnenia.vivabahrain.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.ActivitySTCRegisterHelpCenter;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;

/**
 * The layout held in v must contain every id looked up in loadUIComponents, since those views are
 * used without null checks.
 */
public abstract class FragmentSTCBaseLineNumber extends FragmentBase {

    @Override
    public abstract void update(Object... args);

    /**
     * Called last in loadUIComponents, after the watcher is attached, so any text it sets in
     * edtLine is validated like typed input.
     */
    protected abstract void checkLineAutoDetect();
    protected abstract int getTypeOfConnection();
    protected abstract void segmentOnNeedHelp();
    /**
     * Runs off the main thread and receives the raw field text, without the "+973" prefix added
     * for the format check.
     */
    protected abstract DataResult validateMSIDN(String line);
    protected abstract void segmentOnContinue();
    /**
     * Called on the thread served by handler, with the same unprefixed text that was validated.
     */
    protected abstract void onValidateMSISDNSuccess(String line, DataResult result);

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        loadUIComponents();
    }

    @Override
    protected void onInitializeListeners(Context context) {

    }

    @Override
    protected void onRefreshNeeded() {

    }

    protected boolean autoDetected = false;
    /**
     * These view fields stay null until onInitialize calls loadUIComponents.
     */
    protected Button btnContinue = null;
    protected View pbButtonLoading = null;
    protected TextView txtLineError = null;
    protected EditText edtLine = null;
    protected View txtHintLine = null;
    protected View llMeter = null;
    protected View ivSuccess = null;
    protected View txtEdit = null;

    private void loadUIComponents(){
        btnContinue = v.findViewById(R.id.btnContinue);
        pbButtonLoading = v.findViewById(R.id.pbButtonLoading);
        txtLineError = v.findViewById(R.id.txtLineError);
        edtLine = v.findViewById(R.id.edtLine);
        if(Environment.isRTL(getContext())) {
            edtLine.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
        }
        txtHintLine = v.findViewById(R.id.txtHintLine);
        llMeter = v.findViewById(R.id.llMeter);
        ivSuccess = v.findViewById(R.id.ivSuccess);
        ivSuccess.setVisibility(View.INVISIBLE);
        txtEdit = v.findViewById(R.id.txtEdit);
        txtEdit.setVisibility(View.INVISIBLE);
        // Runs before any listener is attached so Continue starts enabled or disabled to match
        // existing text; empty text leaves it without a click listener.
        checkLineError(edtLine.getText().toString());
        v.findViewById(R.id.txtNeedHelp).setOnClickListener(clickListenerNeedHelp);
        // Hides the error even if the initial check showed one, so the screen never opens with an
        // error.
        txtLineError.setVisibility(View.INVISIBLE);
        txtHintLine.setAlpha(0);
        edtLine.setOnFocusChangeListener(focusChangeListenerLine);
        edtLine.addTextChangedListener(watcher);
        checkLineAutoDetect();
    }

    /**
     * The segment hook runs before validation starts.
     */
    private final View.OnClickListener clickListenerContinue = view -> {
        segmentOnContinue();
        continueClick();
    };

    private void continueClick(){
        if(getActivity() == null){ return; }
        // Disabling the button and clearing its label prevents a second submission while the
        // thread is running.
        pbButtonLoading.setVisibility(View.VISIBLE);
        btnContinue.setText("");
        btnContinue.setEnabled(false);
        // The text is read here on the UI thread, because the worker thread must not touch views.
        final String line = edtLine.getText().toString();

        new Thread(() -> {
            DataResult result = validateMSIDN(line);
            handler.post(() ->{
                // The button is restored before the detachment check, so it is reset even when the
                // activity is gone.
                pbButtonLoading.setVisibility(View.GONE);
                btnContinue.setText(R.string.generic_continue);
                btnContinue.setEnabled(true);
                if(getActivity() == null){ return; }
                if(result.failed()){
                    // An API failure carries a ParseProvider.APIError as its data, which makes the
                    // cast valid.
                    if(result.failedWithApiError()){
                        displayApiError((ParseProvider.APIError) result.getData());
                    } else {
                        displayErrorSnackBar(result,-1, null);
                    }
                    return;
                }
                onValidateMSISDNSuccess(line, result);
            });
        }).start();
    }

    private final View.OnClickListener clickListenerNeedHelp = view -> needHelpClick();

    private void needHelpClick(){
        if(getActivity() == null){ return; }
        segmentOnNeedHelp();
        Intent intent = new Intent(getActivity(), ActivitySTCRegisterHelpCenter.class);
        // The help screen receives the subclass's connection type under the key
        // "TYPEOFCONNECTION".
        intent.putExtra("TYPEOFCONNECTION", getTypeOfConnection());
        startActivityForResult(intent, 2045);
    }

    private final View.OnFocusChangeListener focusChangeListenerLine = (view, hasFocus) -> {
        if (hasFocus) {
            lineFocused();
        } else {
            lineLostFocus();
        }
    };

    private void lineFocused(){
        llMeter.setBackgroundResource(R.drawable.containeredittext_focused);
        // Empty text keeps the focused background; only non-empty text is rechecked.
        if (edtLine.getText().length() > 0) {
            checkLineError(edtLine.getText().toString());
        }
    }

    private void lineLostFocus(){
        // An empty field returns to the plain background, while non-empty text is rechecked so the
        // field shows valid or error instead of focused.
        if (edtLine.getText().length() == 0) {
            llMeter.setBackgroundResource(R.drawable.containeredittext);
        } else {
            checkLineError(edtLine.getText().toString());
        }
    }

    private final TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }
        @Override
        public void afterTextChanged(Editable editable) {
            lineTextChanged();
        }
    };

    /**
     * Runs after every edit, so the Continue state always tracks the current text.
     */
    private void lineTextChanged(){
        checkLineError(edtLine.getText().toString());
    }

    private void checkLineError(String line){

        // The method needs both the activity and the context for the format check and colours, so
        // it does nothing while detached.
        if(getActivity() == null){ return; }
        if(getContext() == null){ return; }

        // Prefix the Bahrain country code when it is missing before validating
        StringBuilder msisdn = new StringBuilder();
        // For example, "33123456" is checked as "+97333123456", while "+97333123456" is left as it
        // is.
        if(!line.startsWith("+973")){
            msisdn.append("+973");
        }
        msisdn.append(line);

        // A result of 0 means the number matched the "mobile" format.
        if((Environment.checkFormats(getActivity(), "mobile", msisdn.toString()) == 0)) {
            txtLineError.setVisibility(View.INVISIBLE);
            llMeter.setBackgroundResource(R.drawable.containeredittext_correct);
            ivSuccess.setVisibility(View.VISIBLE);
            enableButtonContinue();
        } else {
            // An empty field is not shown as an error.
            if (line.length() > 0) {
                txtLineError.setVisibility(View.VISIBLE);
                txtLineError.setTextColor(ContextCompat.getColor(getContext(), R.color.colorpink));
                llMeter.setBackgroundResource(R.drawable.containeredittext_error);
                ivSuccess.setVisibility(View.INVISIBLE);
            } else {
                ivSuccess.setVisibility(View.INVISIBLE);
                txtLineError.setVisibility(View.INVISIBLE);
                if (edtLine.isFocused()) {
                    llMeter.setBackgroundResource(R.drawable.containeredittext_focused);
                } else {
                    llMeter.setBackgroundResource(R.drawable.containeredittext);
                }
            }
            // Both invalid branches leave Continue without a click listener.
            disableButtonContinue();
        }
    }

    private void disableButtonContinue(){
        if(getContext() == null){ return; }
        btnContinue.setBackgroundResource(R.drawable.button_disabled);
        btnContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
        // The button stays enabled, but removing the listener makes taps do nothing until valid
        // text brings it back.
        btnContinue.setOnClickListener(null);
    }

    private void enableButtonContinue(){
        if(getContext() == null){ return; }
        btnContinue.setBackgroundResource(R.drawable.rippleeffectbutton);
        btnContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
        btnContinue.setOnClickListener(clickListenerContinue);
    }
}
