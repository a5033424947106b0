/*
 * Shows the receipt screen at the end of the switch-to-eSIM flow in one of three layouts, chosen
 * by the TYPE intent extra. The type is read before the base activity is created, and the layout
 * is then picked from it. After the required extras are checked, initialize fills in the amount,
 * date and transaction rows and wires the buttons. Every back path returns to the caller with a
 * GOHOMEANDREFRESH result instead of plain finishing.
 */
package com.selnenia.vivabahrain.feature.switchtoesim;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.orders.ActivityOrders;
import com.selnenia.vivabahrain.feature.orders.element.BottomSheetContact;
import com.selnenia.vivabahrain.feature.switchtoesim.element.SheetSesimPreparing;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

import java.math.BigDecimal;
import java.util.Date;

public class ActivitySesimReceipt extends ActionBarActivityBase {

    /**
     * The ordinal of each constant is sent as the TYPE extra, so the declaration order is part of
     * the contract with callers: 0 SUCCESS, 1 PROCESSING, 2 RECEIVED.
     */
    public enum Type { SUCCESS, PROCESSING, RECEIVED }

    /**
     * SUCCESS is the default when no TYPE extra is given, and it selects the
     * activity_sesim_receipt layout.
     */
    protected Type type = Type.SUCCESS;

    @Override
    //first to be called before Create
    protected void onCreate(Bundle state) {
        if (getIntent() != null && getIntent().hasExtra("TYPE")) {
            // An extra of 1 maps to PROCESSING. A value outside 0 to 2 throws
            // ArrayIndexOutOfBoundsException, because the ordinal indexes straight into values().
            type = Type.values()[getIntent().getIntExtra("TYPE", 0)];
        }

        // The type is set before handing off to the base class, so anything it does during
        // creation sees the intent's type and not the SUCCESS default.
        super.onCreate(state);
    }


    @Override
    protected void onCreate() {
        changeStatusBarColor(R.color.colorwhite, false);
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        setToolbarTitle(getString(R.string.sesim_receipt_title), true);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        // IxrerexKycData, AMOUNT and TRANSACTION_ID must all be present. If any is missing, a
        // non-recoverable error is shown, the screen finishes, and initialize never runs.
        if (getIntent() == null || !getIntent().hasExtra("IxrerexKycData")) {
            displayErrorDialog(R.string.ekyc2_err_nonrecoverable, this::finish);
            return;
        }
        if (getIntent() == null || !getIntent().hasExtra("AMOUNT")) {
            displayErrorDialog(R.string.ekyc2_err_nonrecoverable, this::finish);
            return;
        }
        if (getIntent() == null || !getIntent().hasExtra("TRANSACTION_ID")) {
            displayErrorDialog(R.string.ekyc2_err_nonrecoverable, this::finish);
            return;
        }

        initialize();
    }

    @Override
    protected int getContentView() {
        // The layout must match the type, because initialize looks up views such as btn1,
        // btnShopNow and the row containers by id in whichever layout this returns.
        if(type.equals(Type.SUCCESS))
            return R.layout.activity_sesim_receipt;
        else if(type.equals(Type.PROCESSING))
            return R.layout.activity_sesim_receipt_processing;
        else
            return R.layout.activity_sesim_receipt_received;

    }

    /**
     * Nothing is saved, because the type and all displayed values are read again from the intent
     * when the activity is recreated.
     */
    @Override
    protected void onSaveState(Bundle out) {
    }

    @Override
    protected void onRestoreState(Bundle state) {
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
        // Back from the toolbar, the system back button and the back-to-home button all end in the
        // same result-returning finish.
        goBackHomeAndRefresh();
    }

    @Override
    public void displayProgress() {
    }

    @Override
    public boolean hideProgress() {
        return true;
    }

    /**
     * The caller receives GOHOMEANDREFRESH set to 1 as result data, not a plain cancellation.
     */
    @Override
    public void goBackHomeAndRefresh() {
        Intent back = new Intent();
        back.putExtra("GOHOMEANDREFRESH", 1);
        finishWithIntent(back);
    }


    /*
        ---> views
     */
    protected void initialize() {

        // A missing AMOUNT defaults to 0. BigDecimal.valueOf goes through Double.toString, so 5.0
        // arrives as 5.0 and stripTrailingZeros turns it into 5 before formatting.
        BigDecimal rechargeAmount = BigDecimal.valueOf(getIntent().getDoubleExtra("AMOUNT", 0));
        String transactionId = getIntent().getStringExtra("TRANSACTION_ID");

        findViewById(R.id.btn2).setOnClickListener(clickListenerRequests);
        findViewById(R.id.btnShopNow).setOnClickListener(clickListenerShopNow);

        String price = Environment.formatBigDecimal(rechargeAmount.stripTrailingZeros(), 3).toPlainString();

        // The same formatted total fills both the eSIM row and the total row.
        String sum = String.format(getString(R.string.sesim_order_summary_total_price), price);

        // Each row is an included layout with its own txtOrderValue, so the search starts from the
        // row container to reach the right one.
        TextView txtOrderValue = findViewById(R.id.viewEsim).findViewById(R.id.txtOrderValue);
        txtOrderValue.setText(sum);

        txtOrderValue = findViewById(R.id.viewTotal).findViewById(R.id.txtOrderValue);
        txtOrderValue.setText(sum);

        // The date shown is the device's current time when the screen opens, not a time carried in
        // the intent.
        String dateTime = Environment.getDateTimeForPayment(new Date().getTime(), "dd-MMM-yyy | h:mm a");
        txtOrderValue = findViewById(R.id.viewDateAndTime).findViewById(R.id.txtOrderValue);
        txtOrderValue.setText(dateTime);

        txtOrderValue = findViewById(R.id.viewOrder).findViewById(R.id.txtOrderValue);
        txtOrderValue.setText(transactionId);


        // SUCCESS wires btn1 to go home but hides it. PROCESSING leaves it visible as a
        // back-to-home button. RECEIVED turns it into a contact-us button.
        if (type.equals(Type.SUCCESS) || type.equals(Type.PROCESSING)) {

            findViewById(R.id.btn1).setOnClickListener(clickListenerBackToHome);
            if (type.equals(Type.SUCCESS)) {
                findViewById(R.id.btn1).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.btn1).setOnClickListener(clickListenerContactUs);
        }

    }

    protected final OnSingleClickListener clickListenerContactUs = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            contactUsClicked();
        }
    };

    protected final OnSingleClickListener clickListenerBackToHome = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            backToHomeClicked();
        }
    };

    protected final OnSingleClickListener clickListenerRequests = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            requestsClicked();
        }
    };

    protected final OnSingleClickListener clickListenerShopNow = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            shopNowClicked();
        }
    };

    private void backToHomeClicked() {

        goBackHomeAndRefresh();

    }

    private void contactUsClicked() {
        new BottomSheetContact(this).display(new BottomSheetContact.ContactUsFullListener() {
            @Override
            public void onCall() {
                makeCall("100");
            }

            @Override
            public void onWhatsapp() {
                openWhatsapp("+97300000000");
            }

            @Override
            public void onBot() {
                openLiveChat("sesim receipt");
            }
        });

    }

    private void requestsClicked() {
        // The orders screen opens only from the sheet's callback. It is told to show the REQUESTS
        // tab by ordinal and is started with request code 2170.
        new SheetSesimPreparing(this).display(() -> {
            Intent ordersIntent = new Intent(this, ActivityOrders.class);
            ordersIntent.putExtra("TYPE", ActivityOrders.OrdersType.REQUESTS.ordinal());
            startActivityForResult(ordersIntent, 2170);
        });
    }


    private void shopNowClicked() {
        // vivaProfile is a field inherited from the base activity.
        openNativeScreen("eshop", vivaProfile);
    }

}
