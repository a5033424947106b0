/*
 * Runs the first step of a quick-pay screen: the user types or picks from contacts a line number,
 * types it again to confirm it, and the number is validated on a background thread before
 * subclasses take over. Two text watchers share the format check, and their results drive the
 * action button. A valid main entry reveals the confirm field, and a matching confirm entry
 * enables the button. The `state` field records whether the screen is still validating or has
 * moved on. `goToQuickpay` and `moveToConfirmLineNumberState` switch the layout between these two
 * modes, and `lineNumber` lets a return to validation restore the last confirmed number.
 */
package com.selnenia.vivabahrain.feature.quickpay.base;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.selnenia.vivabahrain.ActivityContacts;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityPaymentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.segment.analytics.Analytics;

import java.util.ArrayList;
import java.util.Map;

/**
 * Abstract base that owns the number entry and validation step. Subclasses call `loadComponents`
 * then `initialize`, and receive the validated result through `onNumberConfirmed`.
 */
public abstract class ActivityBaseQuickPayConfirmNumber extends ActionBarActivityPaymentBase {
    /**
     * VALIDATE_NUMBER holds while numbers are being entered or confirmed. QUICKPAY_NUMBER is set
     * by `goToQuickpay` once the number has been accepted.
     */
    public enum State {
        VALIDATE_NUMBER,
        QUICKPAY_NUMBER
    }

    /* classes & interfaces */
    private static enum Field {
        LINE_NUMBER,
        CONFIRM_LINE_NUMBER
    }

    /**
     * One instance watches each number field. Without a base field it validates its own text; with
     * one, set through `setAsConfirmWatcher`, it also requires its text to equal the base field's
     * text.
     */
    private class LineNumberTextWatcher implements TextWatcher {
        private final TextView txtError;
        private final TextView txtHint;
        private final EditText edtText;
        /**
         * Not final, because it is assigned after construction. It stays null for the main field's
         * watcher.
         */
        private EditText edtBase;
        private final Field field;

        private LineNumberTextWatcher(Field field, TextView txtHint, EditText edtText, TextView txtError) {
            this.field = field;
            this.txtError = txtError;
            this.txtHint = txtHint;
            this.edtText = edtText;
            this.edtBase = null;
            // Starts with the error hidden and the hint invisible, so it still takes up space and
            // the layout does not shift when the hint appears.
            txtError.setVisibility(View.GONE);
            txtHint.setVisibility(View.INVISIBLE);
            // Tints the underline on focus changes: primary while focused; on blur, red if an
            // error is showing and gray otherwise.
            edtText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {
                        edtText.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ActivityBaseQuickPayConfirmNumber.this, R.color.colorPrimary)));
                    }
                    else if(txtError.getVisibility()==View.VISIBLE){
                        edtText.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ActivityBaseQuickPayConfirmNumber.this, R.color.colorred)));
                    }
                    else{
                        edtText.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ActivityBaseQuickPayConfirmNumber.this, R.color.colorgray)));
                    }
                }
            });
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // An empty field resets the error, hint and tint, and still reports the field as
            // incorrect.
            if(s.length()!=0) {
                txtHint.setVisibility(View.VISIBLE);
                // The digits are checked with a fixed prefix added. For the main watcher
                // `getBaseNumber` returns its own text, so the equality always holds and only the
                // format decides. For the confirm watcher, both the format must pass and the text
                // must equal the main field.
                if (Environment.checkFormats(ActivityBaseQuickPayConfirmNumber.this, "mobile", "+971" + s.toString()) == 0 && getBaseNumber().equals(s.toString())) {
                    txtError.setVisibility(View.GONE);
                    edtText.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ActivityBaseQuickPayConfirmNumber.this, R.color.colorPrimary)));
                    onLineNumberFormatCorrect(field);
                } else {
                    // Error text appears only for the confirm field, and only once it holds 8
                    // characters, so the main field never shows a watcher error. For example, main
                    // "12345678" and confirm "12345679" gives the no-match message. A confirm
                    // entry equal to the main number that fails the format check gives the
                    // enter-valid-number message.
                    if(edtBase!=null && edtText.getText().length()==8){
                        txtError.setText(getBaseNumber().equals(s.toString())?R.string.err_quickpay_enter_valid_number:R.string.err_quickpay_confirm_line_number_no_match);
                        txtError.setVisibility(View.VISIBLE);
                    }else{
                        txtError.setVisibility(View.GONE);
                    }
                    // Any non-empty entry that fails is tinted red even when no error text is
                    // shown.
                    edtText.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ActivityBaseQuickPayConfirmNumber.this, R.color.colorred)));
                    onLineNumberFormatIncorrect(field);
                }
            }
            else {
                txtError.setVisibility(View.GONE);
                txtHint.setVisibility(View.INVISIBLE);
                edtText.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ActivityBaseQuickPayConfirmNumber.this, R.color.colorPrimary)));
                onLineNumberFormatIncorrect(field);
            }
        }

        public String getBaseNumber() {
            // Returns the text of the field being compared against: the base field when one is
            // set, otherwise this watcher's own field.
            return edtBase==null?edtText.getText().toString():edtBase.getText().toString();
        }

        private void setAsConfirmWatcher(EditText edtBase){
            this.edtBase = edtBase;
        }
    }

    /**
     * Request code that pairs the contact picker launch with its result in `onActivityResult`.
     */
    private final int CONTACT_PICKER_RESULT = 222;

    /* data */
    protected ParseProvider.QuickpayValidateNumberResult lineNumberResult = null;
    /**
     * Last number that passed validation. `fillContactNumber` compares against it, and
     * `onLineNumberFocusChanged` restores it.
     */
    protected String lineNumber = null;
    protected State state = State.VALIDATE_NUMBER;

    /* views */
    protected View viewCustomAmount;
    protected View viewPrepaidBBRechargeSelector;
    protected View viewPaymentMethod;
    protected NestedScrollView nsvScroll;
    protected Button btnAct;
    protected View clButtons;
    protected EditText edtAmountValue;
    protected EditText edtLineNumber;
    protected EditText edtConfirmLineNumber;
    protected TextView txtHintConfirmLineNumber;
    protected TextView txtErrorConfirmLineNumber;
    protected TextView txtErrorLineNumber;
    protected TextView txtHintLineNumber;
    protected TextView txtErrorMinAmount;
    protected TextView txtAmountValue;
    protected TextView txtDoneEditingAmount;
    protected View ivEditAmount;
    protected View llEditClickable;
    protected View myBalanceTotal;
    protected View myBalanceTotalArrow;
    protected View myBalanceTotalClick;
    protected Button myBalanceTotalContinue;
    protected TextView txtMyBillTotalAmountValue;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 3000 matches the request code used in `checkContactsAccessPermission`. On a grant,
        // `onGetNumberFromContacts` runs again; its permission check now passes and it launches
        // the picker. A denial does nothing.
        if(requestCode==3000){
            if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                onGetNumberFromContacts();
            }
        }else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestcode, int resultCode, Intent intent) {
        // These result flags are checked before the request code, so any returning activity that
        // sets one is handled here whatever request started it.
        if (intent != null && intent.getIntExtra("GOBACKTOMAINANDREFRESH", 0) == 1) {
            // Restores the validation layout first, then clears the number. The cleared text runs
            // the main watcher, which hides the confirm field and disables the button.
            moveToConfirmLineNumberState();
            resetLineNumber();
        }
        else if (intent != null && intent.getIntExtra("GOBACKHOMEANDREFRESH", 0) == 1) {
            finish();
        }
        else if (requestcode == CONTACT_PICKER_RESULT && resultCode == RESULT_OK && intent != null) {
            Uri contactData = intent.getData();
            pickContactNumber(getContactPhoneNumbers(contactData));
        }
        else{
            super.onActivityResult(requestcode, resultCode, intent);
        }
    }

    protected abstract void onNumberConfirmed(ParseProvider.QuickpayValidateNumberResult result);
    @Override
    protected void onSaveState(Bundle outState){}
    @Override
    protected void onRestoreState(Bundle savedInstanceState){}

    /* virtual methods */
    protected void loadComponents(){
        this.viewCustomAmount = findViewById(R.id.viewCustomAmount);
        this.viewPrepaidBBRechargeSelector = findViewById(R.id.viewPrepaidBBRechargeSelector);
        this.viewPaymentMethod = findViewById(R.id.viewPaymentMethod);
        this.nsvScroll = findViewById(R.id.nsvScroll);
        this.btnAct = findViewById(R.id.btn1);
        this.clButtons = findViewById(R.id.clButtons);
        this.myBalanceTotal = findViewById(R.id.myBalanceTotal);
        this.myBalanceTotalClick = myBalanceTotal.findViewById(R.id.viewClick);
        this.myBalanceTotalArrow = myBalanceTotal.findViewById(R.id.ivArrow);
        this.myBalanceTotalContinue = myBalanceTotal.findViewById(R.id.btnContinue);
        myBalanceTotalContinue.setText(R.string.paynow);
        this.txtMyBillTotalAmountValue = myBalanceTotal.findViewById(R.id.txtMyBillTotalAmountValue);
        this.edtLineNumber = findViewById(R.id.edtLineNumber);
        this.edtConfirmLineNumber = findViewById(R.id.edtConfirmLineNumber);
        this.txtHintConfirmLineNumber = findViewById(R.id.txtHintConfirmLineNumber);
        this.txtErrorConfirmLineNumber = findViewById(R.id.txtErrorConfirmLineNumber);
        this.txtErrorLineNumber = findViewById(R.id.txtErrorLineNumber);
        this.txtHintLineNumber = findViewById(R.id.txtHintLineNumber);
        this.txtErrorMinAmount = findViewById(R.id.txtErrorMinAmount);
        this.txtAmountValue = findViewById(R.id.txtAmountValue);
        this.edtAmountValue = findViewById(R.id.edtAmountValue);
        this.edtAmountValue.setText("0.000");
        this.txtDoneEditingAmount = findViewById(R.id.txtDone);
        this.ivEditAmount = findViewById(R.id.ivEditAmount);
        this.llEditClickable = findViewById(R.id.llEditClickable);
    }

    /**
     * Wires both watchers, with the confirm watcher linked to the main field. The confirm field
     * starts invisible until the main number passes. Both fields are right-aligned for an "ar"
     * locale. The method ends by disabling the button with the button row visible.
     */
    protected void initialize() {
        btnAct.setOnClickListener(clickLictenerConfirmNumber);
        btnAct.setText(R.string.quickpay_act_confirm_number);
        findViewById(R.id.ivLineNumber).setOnClickListener(clickListenerContacts);
        // INVISIBLE rather than GONE keeps the confirm field's space reserved.
        edtConfirmLineNumber.setVisibility(View.INVISIBLE);
        LineNumberTextWatcher lineWatcher = new LineNumberTextWatcher(Field.LINE_NUMBER, txtHintLineNumber, edtLineNumber, txtErrorLineNumber);
        edtLineNumber.addTextChangedListener(lineWatcher);
        edtLineNumber.setOnFocusChangeListener(focusChangeListenerlineNumber);
        if(vivaProfile.getLocaleLanguage().compareToIgnoreCase("ar") == 0){
            edtLineNumber.setGravity(Gravity.RIGHT);
        }else{
            edtLineNumber.setGravity(Gravity.LEFT);
        }
        LineNumberTextWatcher confirmWatcher = new LineNumberTextWatcher(Field.CONFIRM_LINE_NUMBER, txtHintConfirmLineNumber, edtConfirmLineNumber, txtErrorConfirmLineNumber);
        confirmWatcher.setAsConfirmWatcher(edtLineNumber);
        edtConfirmLineNumber.addTextChangedListener(confirmWatcher);
        if(vivaProfile.getLocaleLanguage().compareToIgnoreCase("ar") == 0){
            edtConfirmLineNumber.setGravity(Gravity.RIGHT);
        }else{
            edtConfirmLineNumber.setGravity(Gravity.LEFT);
        }
        findViewById(R.id.edtLineNumber).requestFocus();
        Analytics.with(this).track("QP – Confirm number");
        disableButton(true);
    }

    /**
     * A valid main number reveals a blank confirm field and moves focus to it. A valid confirm
     * number that matches the main one enables the confirm button.
     */
    private void onLineNumberFormatCorrect(Field field) {
        if(field.equals(Field.LINE_NUMBER)){
            txtHintConfirmLineNumber.setVisibility(View.INVISIBLE);
            txtErrorConfirmLineNumber.setVisibility(View.GONE);
            // Clearing the confirm field runs its watcher, which disables the button until the
            // new number is confirmed.
            edtConfirmLineNumber.setText("");
            edtConfirmLineNumber.setVisibility(View.VISIBLE);
            edtConfirmLineNumber.requestFocus();
        }else{
            enableButton(clickLictenerConfirmNumber);
        }
    }

    /**
     * For the main field, the confirm field is hidden and emptied, so an earlier confirmation
     * cannot survive a change to the number. Either field turning invalid disables the button.
     */
    private void onLineNumberFormatIncorrect(Field field) {
        if(field.equals(Field.LINE_NUMBER)){
            txtHintConfirmLineNumber.setVisibility(View.INVISIBLE);
            txtErrorConfirmLineNumber.setVisibility(View.GONE);
            edtConfirmLineNumber.setVisibility(View.INVISIBLE);
            edtConfirmLineNumber.setText("");
        }
        disableButton(true);
    }

    private boolean checkContactsAccessPermission(){
        // check access contacts permission
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        if(permissionCheck!= PackageManager.PERMISSION_GRANTED){
            // Returns false right after asking for the permission. The flow then continues in
            // `onRequestPermissionsResult` if the user grants it.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 3000);
            return false;
        }else{
            return true;
        }
    }

    /**
     * Collects every phone number of the picked contact. It reads the contact's id and has-phone
     * flag from the picked URI, then queries the phone table for rows with that contact id. It
     * returns an empty list when the first query yields no cursor, and repeated numbers are kept.
     */
    private ArrayList<String> getContactPhoneNumbers(Uri contactData){
        ArrayList<String> numbers = new ArrayList<>();
        // get contact data supply uri
        Cursor cursor = getContentResolver().query(contactData, null, null, null, null);
        if (cursor == null) {
            return numbers;
        }
        while (cursor.moveToNext()) {
            String id = null;
            int idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
            if (idIndex >= 0) {
                id = cursor.getString(idIndex);
            }
            else{
                id = null;
            }

            String number = null;
            int phoneNumberIndex = cursor.getColumnIndex( ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER);
            if (phoneNumberIndex >= 0) {
                String hasNumber = cursor.getString(phoneNumberIndex);
                // Only contacts flagged with at least one number trigger the second query.
                if (Integer.parseInt(hasNumber) > 0) {
                    // get phone number from the cursor

                    Cursor phoneCursor = this.getContentResolver().query
                            (ContactsContract.CommonDataKinds.Phone.CONTENT_URI
                                    , null
                                    , ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?"
                                    , new String[] {id}
                                    , null);

                    if (phoneCursor != null) {
                        while (phoneCursor.moveToNext()) {
                            number = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            numbers.add(number);
                        }
                        // Each phone cursor is closed inside the loop, and the outer cursor after
                        // it.
                        phoneCursor.close();
                    }
                }

            }
        }
        cursor.close();
        return numbers;
    }

    /**
     * Two or more numbers open a chooser dialog, exactly one is filled in directly, and an empty
     * list does nothing.
     */
    private void pickContactNumber(ArrayList<String> numbers){
        if (numbers.size() > 1) {
            final String[] data = new String[numbers.size()];
            int i = 0;
            for (String line : numbers) {
                data[i] = line;
                i++;
            }
            // display select phone dialog
            displayNumbersDialog(data, new ActivityContacts.IPickDialogListener() {
                @Override
                public void onOK(Object o) {
                    fillContactNumber((String) o);
                }

                @Override
                public void onCancel() {
                }
            });
        }
        else if (!numbers.isEmpty()) {
            fillContactNumber(numbers.get(0));
        }
    }

    /**
     * Tapping an item passes that item's string to `onOK` and dismisses the dialog. Back or
     * outside-tap cancels, and cancelling calls `onCancel`.
     */
    private void displayNumbersDialog(final String[] data, final ActivityContacts.IPickDialogListener listener){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(data, (dialog, which) -> {
            if (listener != null) {
                listener.onOK(data[which]);
            }
            dialog.dismiss();
        });
        builder.setOnCancelListener(dialog -> {
            if (listener != null) {
                listener.onCancel();
            }
        });
        builder.show();
    }

    private void fillContactNumber(String number){
        // Keeps digits only; for example "+1 (234) 567-8900" becomes "12345678900". The result is
        // then passed to `Environment.removeCodeFromMsisdn`.
        number = number.replaceAll("[^0-9]", "");
        number = Environment.removeCodeFromMsisdn(number);
        // After validation, picking the already-confirmed number changes nothing. Any other number
        // returns the screen to validation with an empty confirm field.
        if(state.equals(State.QUICKPAY_NUMBER)) {
            if(number.equalsIgnoreCase(lineNumber))
                return;
            moveToConfirmLineNumberState();
            edtConfirmLineNumber.setText("");
        }
        // Setting the text runs the main watcher, which reveals the confirm field if the number
        // passes.
        edtLineNumber.setText(number);
        // The 300 ms delay lets the watcher's visibility changes land first. The keyboard then
        // opens on the confirm field if it was revealed; otherwise it opens on the main field with
        // its text selected for retyping.
        handler.postDelayed(() -> {
            if(edtConfirmLineNumber.getVisibility() == View.VISIBLE){
                Environment.showSoftKeyboard(ActivityBaseQuickPayConfirmNumber.this, edtConfirmLineNumber);
            }
            else{
                Environment.showSoftKeyboard(ActivityBaseQuickPayConfirmNumber.this, edtLineNumber);
                edtLineNumber.selectAll();
            }
        }, 300);
    }

    /**
     * Errors are shown under the confirm field. A body is shown only when both title and body are
     * present; otherwise the first entry of the error map in its iteration order is shown;
     * otherwise a generic snackbar appears.
     */
    private void displaySpecificError(ParseProvider.APIError error) {
        if(error.errorTitle != null && error.errorBody != null) {
            txtErrorConfirmLineNumber.setText(error.errorBody);
            txtErrorConfirmLineNumber.setVisibility(View.VISIBLE);
        }
        else if(error.mapErrors != null && error.mapErrors.size() > 0) {
            for (Map.Entry<String, String> entry : error.mapErrors.entrySet()) {
                txtErrorConfirmLineNumber.setText(entry.getValue());
                txtErrorConfirmLineNumber.setVisibility(View.VISIBLE);
                break;
            }
        }
        else {
            displayErrorSnackBar(R.string.err_generic);
        }
    }

    @Override
    public void displayProgress() {
        myBalanceTotal.setVisibility(View.INVISIBLE);
        clButtons.setVisibility(View.VISIBLE);
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
        findViewById(R.id.pbConfirmLoading).setVisibility(View.VISIBLE);
        btnAct.setText("");
        btnAct.setOnClickListener(null);
    }

    @Override
    public boolean hideProgress() {
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
        findViewById(R.id.pbConfirmLoading).setVisibility(View.GONE);
        if(btnAct!=null)
            enableButton(clickLictenerConfirmNumber);
        return true;
    }

    /**
     * Opposite of `disableButton(true)`: it shows the button row with active styling and attaches
     * the given listener.
     */
    private void enableButton(View.OnClickListener clickListener){
        myBalanceTotal.setVisibility(View.INVISIBLE);
        clButtons.setVisibility(View.VISIBLE);
        btnAct.setBackgroundResource(R.drawable.rippleeffectbutton);
        btnAct.setTextColor(ContextCompat.getColor(this, R.color.colorwhite));
        btnAct.setText(R.string.quickpay_act_confirm_number);
        btnAct.setOnClickListener(clickListener);
    }

    /**
     * Clearing the field runs the main watcher on empty text, which hides the confirm field and
     * disables the button. The keyboard opens after 300 ms. `lineNumber` is left unchanged.
     */
    protected void resetLineNumber() {
        lineNumberResult = null;
        edtLineNumber.setText("");
        handler.postDelayed(() -> Environment.showSoftKeyboard(ActivityBaseQuickPayConfirmNumber.this, edtLineNumber), 300);
    }

    /**
     * Switches to the payment layout: the scroll view is pinned to the parent's top with height 0,
     * which in a ConstraintLayout means it fills between its constraints. The keyboard and the
     * confirm field are hidden.
     */
    protected void goToQuickpay(){
        state = State.QUICKPAY_NUMBER;
        ConstraintLayout clMain = findViewById(R.id.clContainer);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(clMain);
        constraintSet.connect(R.id.nsvScroll, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
        constraintSet.applyTo(clMain);
        nsvScroll.getLayoutParams().height = 0;
        Environment.hideSoftKeyboard(ActivityBaseQuickPayConfirmNumber.this, edtAmountValue);
        txtHintConfirmLineNumber.setVisibility(View.GONE);
        edtConfirmLineNumber.setVisibility(View.GONE);
    }

    /**
     * Undoes `goToQuickpay`: the scroll view's top constraint is removed, its height goes back to
     * wrap-content, and the amount, payment and recharge sections are hidden. It does not clear
     * the fields or `lineNumber`.
     */
    protected void moveToConfirmLineNumberState(){
        state = State.VALIDATE_NUMBER;
        ConstraintSet constraintSet = new ConstraintSet();
        ConstraintLayout clContainer = findViewById(R.id.clContainer);
        constraintSet.clone(clContainer);
        constraintSet.clear(R.id.nsvScroll, ConstraintSet.TOP);
        constraintSet.applyTo(clContainer);
        nsvScroll.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        viewCustomAmount.setVisibility(View.GONE);
        viewPaymentMethod.setVisibility(View.GONE);
        viewPrepaidBBRechargeSelector.setVisibility(View.GONE);
        btnAct.setText(R.string.quickpay_act_confirm_number);
    }

    /**
     * True shows the disabled button row and hides the total panel; false shows the total panel
     * instead. Both paths strip listeners from the button and from the panel's Continue and click
     * area, hide the arrow, and show "-" as the total.
     */
    protected void disableButton(boolean addBorder){
        if(addBorder) {
            myBalanceTotal.setVisibility(View.INVISIBLE);
            clButtons.setVisibility(View.VISIBLE);
        }
        else{
            myBalanceTotal.setVisibility(View.VISIBLE);
            clButtons.setVisibility(View.INVISIBLE);
        }
        btnAct.setBackgroundResource(R.drawable.button_disabled);
        btnAct.setTextColor(ContextCompat.getColor(this, R.color.colorsubtext));
        btnAct.setOnClickListener(null);
        myBalanceTotalArrow.setVisibility(View.GONE);
        myBalanceTotalClick.setOnClickListener(null);
        myBalanceTotalContinue.setBackgroundResource(R.drawable.button_disabled);
        myBalanceTotalContinue.setTextColor(ContextCompat.getColor(this, R.color.colorsubtext));
        myBalanceTotalContinue.setOnClickListener(null);
        txtMyBillTotalAmountValue.setText("-");
    }

    /* listeners */
    private final View.OnClickListener clickLictenerConfirmNumber = v -> onConfirmNumber();

    /**
     * The number is read on the UI thread before the worker thread starts. The result is posted
     * back to `handler`, so every view update and the `onNumberConfirmed` callback run on the
     * thread `handler` serves.
     */
    private void onConfirmNumber() {
        final String number = edtLineNumber.getText().toString();
        displayProgress();
        new Thread(()-> {
            // perform network operation in background thread
            DataResult result;
            result = DataAccess.getInstance().validateQuickpayNumber(number);

            // back to main thread
            handler.post(() -> {
                hideProgress();

                // A failed result is first given to `preProcessResult`; if that returns true,
                // nothing more is shown. Otherwise an API error goes inline under the confirm
                // field and any other failure opens a dialog.
                if(result.failed()) {
                    // check if error requires app termination
                    if(preProcessResult(result)) {
                        return;
                    }

                    // process the error
                    if(result.failedWithApiError()) {
                        displaySpecificError(result.getApiError());
                    }
                    else {
                        displayErrorDialog(result, null);
                    }
                    return;
                }

                // check valid data is returned
                if(!result.hasValidData(ParseProvider.QuickpayValidateNumberResult.class)) {
                    // unexpected result data
                    displayErrorDialog(R.string.err_generic, null);
                    return;
                }

                // Both fields are set before the subclass callback, so subclasses can read them
                // inside `onNumberConfirmed`.
                lineNumberResult = (ParseProvider.QuickpayValidateNumberResult) result.getData();
                lineNumber = number;

                onNumberConfirmed(lineNumberResult);
            });
        }).start();
    }

    private final View.OnClickListener clickListenerContacts = v -> onGetNumberFromContacts();

    /**
     * Launches the picker only when the contacts permission is already held; otherwise the
     * permission request started by the check takes over.
     */
    protected void onGetNumberFromContacts(){
        if(checkContactsAccessPermission()) {
            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
        }
    }

    /**
     * Fires on both gaining and losing focus; `onLineNumberFocusChanged` decides whether to act.
     */
    private final View.OnFocusChangeListener focusChangeListenerlineNumber = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            onLineNumberFocusChanged();
        }
    };

    /**
     * Acts only after validation has moved the screen to QUICKPAY_NUMBER. Touching the main field
     * then restores the validation layout.
     */
    protected void onLineNumberFocusChanged(){
        if(state.equals(State.QUICKPAY_NUMBER)) {
            moveToConfirmLineNumberState();
            Handler handler = new Handler(Looper.getMainLooper());
            // After 300 ms the confirmed number is put back in the main field and selected. Its
            // watcher runs and reveals the confirm field if the number passes. The confirm field
            // is then emptied, which disables the button, so the number must be confirmed again.
            handler.postDelayed(() -> {
                edtLineNumber.setText(lineNumber);
                edtLineNumber.selectAll();
                edtConfirmLineNumber.setText("");
                Environment.showSoftKeyboard(ActivityBaseQuickPayConfirmNumber.this, edtConfirmLineNumber);
            }, 300);
        }
    }
}
