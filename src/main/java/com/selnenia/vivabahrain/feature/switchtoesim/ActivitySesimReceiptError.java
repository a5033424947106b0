/*
 * Shows a failed-order receipt for the switch-to-eSIM flow, with the current date and time, the
 * transaction id from the intent, and a contact button. onCreate checks that TRANSACTION_ID is
 * present before initialize fills the rows. Unlike the success receipt, back simply finishes
 * without sending the GOHOMEANDREFRESH result.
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
import com.selnenia.vivabahrain.feature.promisepay.element.BottomSheetContact;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

import java.util.Date;

public class ActivitySesimReceiptError extends ActionBarActivityBase {



    @Override
    protected void onCreate() {
        changeStatusBarColor(R.color.colorwhite, false);
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        setToolbarTitle(getString(R.string.sesim_receipt_title), true);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        // Without TRANSACTION_ID, a non-recoverable error is shown and the screen finishes, so
        // initialize never runs.
        if (getIntent() == null || !getIntent().hasExtra("TRANSACTION_ID")) {
            displayErrorDialog(R.string.ekyc2_err_nonrecoverable, this::finish);
            return;
        }
        initialize();
    }

    @Override
    protected int getContentView() {

        return R.layout.activity_sesim_receipt_error;

    }

    /**
     * Nothing is saved, because the transaction id is read again from the intent and the date is
     * taken fresh on recreation.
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
        // Back finishes without result data, unlike goBackHomeAndRefresh below, which adds the
        // GOHOMEANDREFRESH extra.
        finish();
    }

    @Override
    public void displayProgress() {
    }

    @Override
    public boolean hideProgress() {
        return true;
    }

    @Override
    public void goBackHomeAndRefresh() {
        Intent back = new Intent();
        back.putExtra("GOHOMEANDREFRESH", 1);
        finishWithIntent(back);
    }

    /*
        ---> views
     */


    private void initialize() {

        String transactionId = getIntent().getStringExtra("TRANSACTION_ID");

        findViewById(R.id.btn1).setOnClickListener(clickListenerContact);

        // The time shown is when this screen opened, not when the order failed.
        String dateTime = Environment.getDateTimeForPayment(new Date().getTime(), "dd-MMM-yyy | h:mm a");
        TextView txtOrderValue = findViewById(R.id.viewDateAndTime).findViewById(R.id.txtOrderValue);
        txtOrderValue.setText(dateTime);

        // The transaction id goes into the order row's own txtOrderValue, which is found by
        // searching inside the viewOrder container.
        txtOrderValue = findViewById(R.id.viewOrder).findViewById(R.id.txtOrderValue);
        txtOrderValue.setText(transactionId);


    }

    private final OnSingleClickListener clickListenerContact = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            contactClicked();
        }
    };

    private void contactClicked() {
        // This BottomSheetContact comes from the promisepay package, whereas the success receipt
        // uses the one from orders. Both expose the same three callbacks.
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
                openLiveChat("switch to esim");
            }
        });
    }



}
