/*
 * Shows the receipt for a SIM replacement request in one of three forms, chosen by the inherited
 * type: success, processing, or already received. getContentView picks the layout for that type.
 * initialize then fills the shared rows from the intent extras and rewires the first button for
 * that form. Only the success form writes the line number and plan, and only it turns its first
 * button into a link to the requests list.
 */
package com.selnenia.vivabahrain.feature.replacesim;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.orders.ActivityOrders;
import com.selnenia.vivabahrain.feature.switchtoesim.ActivitySesimReceipt;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

import java.math.BigDecimal;
import java.util.Date;

public class ActivityRsimReceipt extends ActivitySesimReceipt {

    // Click Listeners
    private final OnSingleClickListener clickListenerOrders = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            // Opens the orders screen on its requests tab. The tab is sent as the ordinal int of
            // OrdersType.REQUESTS, and the activity is started with request code 2170.
            Intent intent = new Intent(ActivityRsimReceipt.this, ActivityOrders.class);
            intent.putExtra("TYPE", ActivityOrders.OrdersType.REQUESTS.ordinal());
            startActivityForResult(intent, 2170);
        }
    };

    @Override
    protected int getContentView() {
        // type must already be set when this runs, since it decides which layout is inflated. Any
        // value other than SUCCESS or PROCESSING falls through to the received layout.
        if (type.equals(Type.SUCCESS)) {
            return R.layout.activity_rsim_receipt;
        } else if (type.equals(Type.PROCESSING)) {
            return R.layout.activity_rsim_receipt_processing;
        } else {
            return R.layout.activity_rsim_receipt_received;
        }
    }

    @Override
    protected void initialize() {
        // Load Extras
        String msisdn = getIntent().getStringExtra("MSISDN");
        String plan = getIntent().getStringExtra("PLAN");
        // A missing AMOUNT extra gives zero. BigDecimal.valueOf goes through the double's decimal
        // string, so 12.5 becomes exactly 12.5 and not its binary expansion.
        BigDecimal amount = BigDecimal.valueOf(getIntent().getDoubleExtra("AMOUNT", 0));
        String transactionId = getIntent().getStringExtra("TRANSACTION_ID");

        // Wire Component(s) to Listener(s)
        findViewById(R.id.btn2).setOnClickListener(clickListenerBackToHome);
        findViewById(R.id.btnShopNow).setOnClickListener(clickListenerShopNow);

        // stripTrailingZeros drops padding before formatting, so 5.0 becomes 5. The same text is
        // then written to both the replacement row and the total row.
        String totalAmount = Environment.formatBigDecimal(amount.stripTrailingZeros(), 3).toPlainString();
        String totalAmountString = String.format(getString(R.string.sesim_order_summary_total_price), totalAmount);

        ((TextView) findViewById(R.id.viewSimReplace).findViewById(R.id.txtOrderValue)).setText(totalAmountString);
        ((TextView) findViewById(R.id.viewTotal).findViewById(R.id.txtOrderValue)).setText(totalAmountString);

        // The date shown is the device time when the receipt opens, not a time carried in the
        // extras.
        Long timeStamp = new Date().getTime();
        String dateTime = (Environment.getDateTimeForPayment(timeStamp, "dd-MMM-yyy | h:mm a"));
        ((TextView) findViewById(R.id.viewDateAndTime).findViewById(R.id.txtOrderValue)).setText(dateTime);
        ((TextView) findViewById(R.id.viewOrder).findViewById(R.id.txtOrderValue)).setText(transactionId);

        // Special UI changes (Success)
        if (type.equals(Type.SUCCESS)) {
            ((Button) findViewById(R.id.btn1)).setText(R.string.sesim_receipt_act_requests);
            // MSISDN and PLAN are read for every type but are written to the screen only in this
            // success branch.
            findViewById(R.id.btn1).setOnClickListener(clickListenerOrders);

            ((TextView) findViewById(R.id.txtPaymentSuccessMessage)).setText(R.string.rsim_replace_receipt_desc);

            ((TextView) findViewById(R.id.viewMsisdn).findViewById(R.id.txtOrderValue)).setText(msisdn);
            ((TextView) findViewById(R.id.viewPlan).findViewById(R.id.txtOrderValue)).setText(plan);

            // Special UI changes (Processing)
        } else if (type.equals(Type.PROCESSING)) {
            findViewById(R.id.btn1).setOnClickListener(clickListenerBackToHome);

            // Special UI changes (already received)
        } else {
            // The already-received form wires its first button to contact instead.
            findViewById(R.id.btn1).setOnClickListener(clickListenerContactUs);
        }
    }

    private void checkEmailClicked() {
        // Opens whichever app handles the email category, in a new task. Any exception, such as no
        // app handling that category, shows the feature-unavailable dialog instead of crashing.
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
