/*
 * Collects a line number in two steps, checks its format locally, then asks the server which
 * quickpay screen applies to it. Text in the first field reveals the confirm field only when the
 * format check passes, and the confirm button is enabled only once the confirm field passes the
 * same check. A number can also come from the contacts picker, after a runtime READ_CONTACTS
 * request, with a chooser dialog when the contact has several numbers. On confirm, a background
 * thread calls validateQuickpayNumber and posts the result to the main handler, which opens the
 * postpaid, prepaid voice or prepaid broadband screen for a result; that result may ask for the
 * entered number to be cleared.
 */
package com.selnenia.vivabahrain.feature.quickpay;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.ActivityContacts;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.recharge.model.RechargeAmount;
import com.segment.analytics.Analytics;

import java.util.ArrayList;
import java.util.Iterator;

public class ActivityQuickPayConfirmNumber extends ActionBarActivityBase {
    /**
     * Request code used when launching the contacts picker in onGetNumberFromContacts and matched
     * again in onActivityResult.
     */
    private final int CONTACT_PICKER_RESULT = 0xDE;

    private Button btnAct;
    private EditText edtConfirmLineNumber;
    private EditText edtLineNumber;

    /**
     * Kept as one shared instance so enableButton can reattach the same confirm action after
     * disableButton or displayProgress removed it.
     */
    private final View.OnClickListener clickLictenerConfirmNumber = view -> onConfirmNumber();
    private final View.OnClickListener clickListenerContacts = view -> onGetNumberFromContacts();

    /**
     * Tells the shared watcher which field it serves, because a passing or failing first field
     * also drives the confirm field, while the confirm field only drives the button.
     */
    private enum Field {
        LINE_NUMBER, CONFIRM_LINE_NUMBER
    }

    /**
     * One instance per field, owning that field's hint label, error label and underline tint, and
     * reporting each format verdict back through onLineNumberFormatCorrect or
     * onLineNumberFormatIncorrect.
     */
    private class LineNumberTextWatcher implements TextWatcher {
        private final Field field;
        private final TextView txtError;
        private final TextView txtHint;
        private final EditText edtText;

        private LineNumberTextWatcher(Field field, TextView txtHint, EditText edtText, TextView txtError) {
            this.field = field;
            this.txtError = txtError;
            this.txtHint = txtHint;
            this.edtText = edtText;
            // Starts in the same state the empty-input case restores: no error, and a hint that is
            // invisible but still takes up space.
            this.txtError.setVisibility(View.GONE);
            this.txtHint.setVisibility(View.INVISIBLE);
            // A focused field is tinted primary; on losing focus the tint is red only while the
            // error label is visible, otherwise gray.
            edtText.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    edtText.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ActivityQuickPayConfirmNumber.this, R.color.colorPrimary)));
                    return;
                }
                if (LineNumberTextWatcher.this.txtError.getVisibility() == View.VISIBLE) {
                    edtText.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ActivityQuickPayConfirmNumber.this, R.color.colorred)));
                } else {
                    edtText.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ActivityQuickPayConfirmNumber.this, R.color.colorgray)));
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
            // Empty input clears the error but is still reported as incorrect, so the button is
            // disabled and, for the first field, the confirm field is hidden and emptied.
            if (s.length() == 0) {
                this.txtError.setVisibility(View.GONE);
                this.txtHint.setVisibility(View.INVISIBLE);
                edtText.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ActivityQuickPayConfirmNumber.this, R.color.colorPrimary)));
                onLineNumberFormatIncorrect(field);
                return;
            }
            txtHint.setVisibility(View.VISIBLE);
            // The typed digits are checked with "+971" put in front, and a return of 0 from
            // checkFormats counts as a valid mobile number; any other value falls through to the
            // error branch below.
            if (Environment.checkFormats(ActivityQuickPayConfirmNumber.this, "mobile", "+971" + s.toString()) == 0) {
                this.txtError.setVisibility(View.GONE);
                edtText.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ActivityQuickPayConfirmNumber.this, R.color.colorPrimary)));
                onLineNumberFormatCorrect(field);
                return;
            }
            // Failing input shows the error text and a red underline even while the field has
            // focus.
            txtError.setText(R.string.err_quickpay_enter_valid_number);
            this.txtError.setVisibility(View.VISIBLE);
            edtText.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ActivityQuickPayConfirmNumber.this, R.color.colorred)));
            onLineNumberFormatIncorrect(field);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 3000 is the code passed to requestPermissions in checkContactsAccessPermission; if it is
        // granted the picker opens straight away, so the user does not have to tap again, and a
        // denial does nothing.
        if (requestCode == 3000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onGetNumberFromContacts();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker returns a contact URI, which is expanded into all of that contact's phone
        // numbers before one is chosen.
        if (requestCode == CONTACT_PICKER_RESULT && resultCode == RESULT_OK) {
            pickContactNumber(getContactPhoneNumbers(data.getData()));
        } else {
            // Quickpay screens (postpaid, prepaid BB, prepaid voice) may ask to clear the entered number
            if ((requestCode == 2142 ||
                    requestCode == 2144 ||
                    requestCode == 2143) &&
                    data != null && data.getIntExtra("RESET_LINE_NUMBER", 0) == 1) {
                // These codes match openPostpaidQuickpay (2142), openPrepaidBBQuickpay (2144) and
                // openPrepaidVoiceQuickpay (2143). Emptying the field runs the watcher's empty
                // case, which also hides and clears the confirm field and disables the button.
                resetLineNumber();
            }
            // The base class still receives every result that is not a picker success, including
            // the quickpay codes handled above.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_quickpay_confirm_number;
    }

    /**
     * loadComponents must run before initialize, because initialize and the watchers it creates
     * use the views it assigns.
     */
    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }
        setToolbarTitle(" ");
        findViewById(R.id.pbLoading).setVisibility(View.GONE);
        loadComponents();
        initialize();
    }

    @Override
    protected void onSaveState(Bundle out) {

    }

    @Override
    protected void onRestoreState(Bundle in) {

    }

    /**
     * Shows the spinner inside the button, blanks the button's label and detaches its listener, so
     * a second tap cannot start another validation while one is running.
     */
    @Override
    public void displayProgress() {
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
        findViewById(R.id.pbConfirmLoading).setVisibility(View.VISIBLE);
        this.btnAct.setText("");
        this.btnAct.setOnClickListener(null);
    }

    @Override
    public boolean hideProgress() {
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
        findViewById(R.id.pbConfirmLoading).setVisibility(View.GONE);
        if (this.btnAct != null) {
            enableButton(this.clickLictenerConfirmNumber);
        }
        return true;
    }

    private void loadComponents() {
        this.btnAct = findViewById(R.id.btn1);
        this.edtLineNumber = findViewById(R.id.edtLineNumber);
        this.edtConfirmLineNumber = findViewById(R.id.edtConfirmLineNumber);
    }

    private void initialize() {
        findViewById(R.id.btn1).setOnClickListener(clickLictenerConfirmNumber);
        findViewById(R.id.ivLineNumber).setOnClickListener(this.clickListenerContacts);

        // The confirm field stays hidden until the first field passes the format check.
        this.edtConfirmLineNumber.setVisibility(View.INVISIBLE);

        // Each watcher gets its own hint and error labels, so the two fields show their states
        // independently.
        TextWatcher twLineNumber = new LineNumberTextWatcher(Field.LINE_NUMBER, (TextView) findViewById(R.id.txtHintLineNumber), this.edtLineNumber, (TextView) findViewById(R.id.txtErrorLineNumber));
        ((EditText) findViewById(R.id.edtLineNumber)).addTextChangedListener(twLineNumber);

        TextWatcher twConfirmLineNumber = new LineNumberTextWatcher(Field.CONFIRM_LINE_NUMBER, (TextView) findViewById(R.id.txtHintConfirmLineNumber), this.edtConfirmLineNumber, (TextView) findViewById(R.id.txtErrorConfirmLineNumber));
        this.edtConfirmLineNumber.addTextChangedListener(twConfirmLineNumber);

        findViewById(R.id.edtLineNumber).requestFocus();
        Analytics.with(ActivityQuickPayConfirmNumber.this).track("QP \u2013 Confirm number");
    }

    /**
     * A passing first field clears, shows and focuses the confirm field and keeps the button
     * disabled until that field passes too. Clearing it also runs the confirm watcher's empty
     * case, which disables the button as well.
     */
    private void onLineNumberFormatCorrect(Field field) {
        if (field.equals(Field.LINE_NUMBER)) {
            findViewById(R.id.txtHintConfirmLineNumber).setVisibility(View.INVISIBLE);
            findViewById(R.id.txtErrorConfirmLineNumber).setVisibility(View.GONE);
            this.edtConfirmLineNumber.setText("");
            disableButton();
            this.edtConfirmLineNumber.setVisibility(View.VISIBLE);
            this.edtConfirmLineNumber.requestFocus();
        } else {
            enableButton(this.clickLictenerConfirmNumber);
        }
    }

    /**
     * A failing first field also hides and empties the confirm field; a failure in either field
     * disables the button.
     */
    private void onLineNumberFormatIncorrect(Field field) {
        if (field.equals(Field.LINE_NUMBER)) {
            findViewById(R.id.txtHintConfirmLineNumber).setVisibility(View.INVISIBLE);
            findViewById(R.id.txtErrorConfirmLineNumber).setVisibility(View.GONE);
            this.edtConfirmLineNumber.setVisibility(View.INVISIBLE);
            this.edtConfirmLineNumber.setText("");
        }
        disableButton();
    }

    /**
     * The disabled background and gray text only change the look; clearing the listener is what
     * actually stops taps.
     */
    private void disableButton() {
        this.btnAct.setBackgroundResource(R.drawable.button_disabled);
        btnAct.setTextColor(ContextCompat.getColor(this, R.color.colorsubtext));
        btnAct.setOnClickListener(null);
    }

    /**
     * The label is set again here because displayProgress blanks it while a request is running.
     */
    private void enableButton(View.OnClickListener clickListener) {
        this.btnAct.setBackgroundResource(R.drawable.rippleeffectbutton);
        btnAct.setTextColor(ContextCompat.getColor(this, R.color.colorwhite));
        this.btnAct.setText(R.string.quickpay_act_confirm_number);
        this.btnAct.setOnClickListener(clickListener);
    }

    /**
     * Returns true only if the permission is already held; otherwise it asks for it and returns
     * false, and the answer arrives in onRequestPermissionsResult under code 3000.
     */
    private boolean checkContactsAccessPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 3000);
            return false;
        }
        return true;
    }

    /**
     * The device back button, the toolbar back button and goBack all just finish this screen.
     */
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
        finish();
    }

    /**
     * Queries the picked contact's URI and, for each row whose HAS_PHONE_NUMBER is above 0, runs a
     * second query on the phone table filtered by that contact's ID and collects each NUMBER. A
     * null first cursor gives an empty list.
     */
    private ArrayList<String> getContactPhoneNumbers(Uri uri) {
        ArrayList<String> phones = new ArrayList<>();
        Cursor cursorContacts = getContentResolver().query(uri, null, null, null, null);
        if (cursorContacts == null) {
            return phones;
        }
        while (cursorContacts.moveToNext()) {
            String id;
            int index = cursorContacts.getColumnIndex(ContactsContract.Contacts._ID);
            if (index >= 0) {
                id = cursorContacts.getString(index);
            } else {
                id = null;
            }
            index = cursorContacts.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
            if (index >= 0) {
                if (Integer.parseInt(cursorContacts.getString(index)) > 0) {
                    // The contact's _ID is bound as the single selection argument of the
                    // CONTACT_ID filter.
                    Cursor cursorPhones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                    if (cursorPhones != null) {
                        while (cursorPhones.moveToNext()) {
                            phones.add(cursorPhones.getString(cursorPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                        }
                        cursorPhones.close();
                    }
                }
            }
        }
        cursorContacts.close();
        return phones;
    }

    /**
     * Zero numbers does nothing, one number fills the field directly, and two or more open a
     * chooser dialog.
     */
    private void pickContactNumber(ArrayList<String> numbers) {
        if (numbers.isEmpty()) {
            return;
        }
        if (numbers.size() > 1) {
            // Copies the list into an array, filling one slot per element in order, because the
            // dialog's setItems takes an array.
            String[] numArray = new String[numbers.size()];
            int index = 0;
            Iterator<String> it = numbers.iterator();
            while (it.hasNext()) {
                int index2 = index + 1;
                numArray[index] = it.next();
                index = index2;
            }
            displayNumbersDialog(numArray, new ActivityContacts.IPickDialogListener() {
                @Override
                public void onOK(Object data) {
                    fillContactNumber((String) data);
                }

                @Override
                public void onCancel() {

                }
            });
            return;
        }
        fillContactNumber(numbers.get(0));
    }

    private void displayNumbersDialog(String[] numArray, ActivityContacts.IPickDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Tapping an item passes that number to onOK and dismisses the dialog; cancelling calls
        // onCancel, which the caller leaves empty.
        builder.setItems(numArray, (dialog, which) -> {
            if (listener != null) {
                listener.onOK(numArray[which]);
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

    /**
     * setText runs the first field's watcher, which may reveal the confirm field; the 300 ms delay
     * lets that settle before the keyboard goes to the confirm field, or back to the first field
     * with its text selected for editing.
     */
    private void fillContactNumber(String number) {
        number = Environment.removeCodeFromMsisdn(number);
        this.edtLineNumber.setText(number);

        handler.postDelayed(() -> {
            if (edtConfirmLineNumber.getVisibility() == View.VISIBLE) {
                Environment.showSoftKeyboard(this, edtConfirmLineNumber);
            } else {
                Environment.showSoftKeyboard(this, edtLineNumber);
                edtLineNumber.selectAll();
            }
        }, 300L);
    }

    /**
     * The keyboard is shown after a delay so the screen coming back from the quickpay screen has
     * settled first.
     */
    private void resetLineNumber() {
        this.edtLineNumber.setText("");
        handler.postDelayed(() -> Environment.showSoftKeyboard(this, edtLineNumber), 300L);
    }

    /**
     * Each open method passes the first field's text as LINE_NUMBER and uses its own request code,
     * which onActivityResult checks for a reset request.
     */
    private void openPostpaidQuickpay() {
        Intent intent = new Intent(this, ActivityQuickPay.class);
        intent.putExtra("LINE_NUMBER", ((EditText) findViewById(R.id.edtLineNumber)).getText().toString());
        startActivityForResult(intent, 2142);
    }

    private void openPrepaidVoiceQuickpay(ArrayList<RechargeAmount> rechargeAmounts) {
        Intent intent = new Intent(this, ActivityQuickPayPrepaidVoice.class);
        intent.putExtra("LINE_NUMBER", ((EditText) findViewById(R.id.edtLineNumber)).getText().toString());
        intent.putExtra("RECHARGE_AMOUNTS", rechargeAmounts);
        startActivityForResult(intent, 2143);
    }

    private void openPrepaidBBQuickpay(ArrayList<RechargeAmount> rechargeAmounts) {
        Intent intent = new Intent(this, ActivityQuickPayPrepaidBB.class);
        intent.putExtra("LINE_NUMBER", ((EditText) findViewById(R.id.edtLineNumber)).getText().toString());
        intent.putExtra("RECHARGE_AMOUNTS", rechargeAmounts);
        startActivityForResult(intent, 2144);
    }

    /**
     * The network call runs on a new thread, and every result is handled on the main thread
     * through handler.post, after hideProgress has restored the button.
     */
    private void onConfirmNumber() {
        displayProgress();
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().validateQuickpayNumber(edtLineNumber.getText().toString());
            handler.post(() -> {
                hideProgress();
                if (dataResult.failed()) {
                    // preProcessResult gets the first chance at a failure; true means it handled
                    // the failure, so no dialog is shown here.
                    if (preProcessResult(dataResult)) return;
                    if (dataResult.failedWithApiError()) {
                        displayApiError(dataResult.getApiError(), null);
                    } else {
                        displayErrorDialog(dataResult, null);
                    }
                } else if (!dataResult.hasValidData(ParseProvider.QuickpayValidateNumberResult.class)) {
                    displayErrorDialog(R.string.err_generic, null);
                } else {
                    // Looks up the current activity through DataAccess so that a result arriving
                    // after the user has left this screen does not open another one.
                    Class currentActivity = null;
                    if (DataAccess.getInstance().getCurrentActivity() != null) {
                        currentActivity = DataAccess.getInstance().getCurrentActivity().getClass();
                    }
                    // Only navigate if the user is still on this screen
                    if (currentActivity != null && currentActivity.getSimpleName().equalsIgnoreCase("ActivityQuickPayConfirmNumber")) {
                        ParseProvider.QuickpayValidateNumberResult validateNumberResult = (ParseProvider.QuickpayValidateNumberResult) dataResult.getData();
                        // A postpaid serviceType takes priority; otherwise a "voice"
                        // servicePackage goes to prepaid voice with the voice amounts, and
                        // anything else goes to prepaid broadband with the bb amounts.
                        if (validateNumberResult.serviceType.equalsIgnoreCase("postpaid")) {
                            openPostpaidQuickpay();
                        } else if (validateNumberResult.servicePackage.equalsIgnoreCase("voice")) {
                            openPrepaidVoiceQuickpay(validateNumberResult.voiceRechargeAmounts);
                        } else {
                            openPrepaidBBQuickpay(validateNumberResult.bbRechargeAmounts);
                        }
                    }
                }
            });
        }).start();
    }

    protected void onGetNumberFromContacts() {
        if (checkContactsAccessPermission()) {
            // Opens the system contact chooser on the contacts table; the choice comes back to
            // onActivityResult under CONTACT_PICKER_RESULT.
            startActivityForResult(new Intent("android.intent.action.PICK", ContactsContract.Contacts.CONTENT_URI), CONTACT_PICKER_RESULT);
        }
    }
}
