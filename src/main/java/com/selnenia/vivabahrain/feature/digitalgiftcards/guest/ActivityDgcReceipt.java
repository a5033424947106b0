/*
 * Shows the result of a guest digital gift card payment by restyling and rewording the inherited
 * receipt screen. initialize runs the parent setup and then turns the toolbar white with dark
 * title text. fillReceipt lets the parent fill the receipt, then overwrites title, message, icon,
 * buttons and rows from the inherited error, balancePay and transactionAmount state.
 */
package com.selnenia.vivabahrain.feature.digitalgiftcards.guest;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class ActivityDgcReceipt extends com.selnenia.vivabahrain.feature.digitalgiftcards.ActivityDgcReceipt {

    protected final OnSingleClickListener clickListenerCheckEmail = new OnSingleClickListener() {
        @Override
        public void onPerformClick(final View v) {
            checkEmail();
        }
    };

    @Override
    protected void initialize() {
        // The parent setup runs first, so the colour changes below override its toolbar styling
        // instead of being overwritten by it.
        super.initialize();
        setToolbarTitle(R.string.dgc_guest_receipt, true);
        changeStatusBarColor(R.color.colorwhite, false);
        TextView txtTitle = findViewById(R.id.txtToolbarTitle);
        txtTitle.setTextColor(ContextCompat.getColor(this, R.color.colortext));
        findViewById(R.id.clToolbar).setBackgroundResource(R.color.colorwhite);
    }

    @Override
    protected void fillReceipt() {
        // The parent fills the receipt first; everything after this replaces parts of its output,
        // so moving this call down would undo the guest wording.
        super.fillReceipt();
        findViewById(R.id.viewStcNumber).setVisibility(View.GONE);

        // A non-empty error takes priority over both success cases; null and an empty string both
        // count as no error.
        if(!(error == null || error.isEmpty())) {
            ((TextView) findViewById(R.id.txtPaymentSuccess)).setText(error);
            setTextViewHTML((TextView) findViewById(R.id.txtPaymentSuccessMessage), getString(R.string.dgc_receipt_error_desc), s -> makeCall("555"));
            ((ImageView) findViewById(R.id.ivIcon)).setImageResource(R.drawable.ic_dgc_error);
        } else {
            // Balance payments replace both title and message; card payments keep the current
            // title and replace only the message, whose link places a call.
            if (balancePay) {
                ((TextView) findViewById(R.id.txtPaymentSuccess)).setText(R.string.dgc_receipt_balance_success_title);
                ((TextView) findViewById(R.id.txtPaymentSuccessMessage)).setText(R.string.dgc_guest_receipt_balance_success_description);
            } else {
                setTextViewHTML((TextView) findViewById(R.id.txtPaymentSuccessMessage), getString(R.string.dgc_guest_receipt_success_description), s -> makeCall("555"));
            }
        }

        ((Button) findViewById(R.id.btn1)).setText(R.string.dgc_guest_receipt_check_email);
        ((Button) findViewById(R.id.btn2)).setText(R.string.dgc_guest_receipt_home);
        findViewById(R.id.btn2).setVisibility(View.VISIBLE);

        findViewById(R.id.btn1).setOnClickListener(clickListenerCheckEmail);
        findViewById(R.id.btn2).setOnClickListener(clickListenerHome);

        View viewAmountPaid = findViewById(R.id.viewAmountPaid);
        ((TextView) viewAmountPaid.findViewById(R.id.txtReceiptTitle)).setText(R.string.dgc_receipt_amount_paid);
        ((TextView) viewAmountPaid.findViewById(R.id.txtReceiptValue)).setText("BD " + transactionAmount);
        viewAmountPaid.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.GONE);

        // The email row is made visible only when the EMAIL extra is present and non-null;
        // otherwise this code leaves its visibility unchanged.
        if (getIntent() != null && getIntent().hasExtra("EMAIL") && getIntent().getStringExtra("EMAIL") != null) {
            View viewEmail = findViewById(R.id.viewEmail);
            viewEmail.setVisibility(View.VISIBLE);
            ((TextView) viewEmail.findViewById(R.id.txtReceiptTitle)).setText(R.string.ekyc2_contact_details_email);
            ((TextView) viewEmail.findViewById(R.id.txtReceiptValue)).setText(getIntent().getStringExtra("EMAIL"));
            viewEmail.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.GONE);
        }
    }

    private void checkEmail() {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_APP_EMAIL);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            displayErrorDialog(R.string.err_featurenotavailable);
        }
    }
}
