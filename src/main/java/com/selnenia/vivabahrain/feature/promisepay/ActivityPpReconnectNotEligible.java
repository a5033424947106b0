/*
 * Shows the failure screen after a reconnect attempt is refused, with the ERROR extra's text if
 * one is given, and offers paying dues or contacting support. onCreate reads the reconnect type
 * and an optional Line from the intent. onPayDues returns EXIT set to 1 to the caller, then uses
 * the type and line to choose a bill-payment screen.
 */
package com.selnenia.vivabahrain.feature.promisepay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.feature.promisepay.element.BottomSheetContact;
import com.selnenia.vivabahrain.feature.promisepay.model.Line;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class ActivityPpReconnectNotEligible extends ActionBarActivityBase {

    public enum ReconnectType {
        MULTIPLE,
        SINGLE
    }

    /**
     * Overwritten in onCreate; line stays null when the caller sent none, as the reconnect-all
     * path does.
     */
    private ReconnectType type = ReconnectType.SINGLE;
    private Line line = null;

    private final OnSingleClickListener clickListenerPay = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onPayDues();
        }
    };
    private final OnSingleClickListener clickListenerContact = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onContact();
        }
    };


    @Override
    protected int getContentView() {
        return R.layout.activity_pp_reconnect_not_eligible;
    }

    @Override
    protected void onCreate() {
        changeStatusBarColor(R.color.colorwhite, false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityToolbarTitle(" ");
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // A missing extra reads as 0, which decodes to MULTIPLE, the first constant, not to this
        // field's SINGLE default.
        type = ReconnectType.values()[getIntent().getIntExtra(ReconnectType.class.getSimpleName(), 0)];
        line = getIntent().getParcelableExtra("Line");
        String error = getIntent().getStringExtra("ERROR");

        // Without a non-empty ERROR extra, the layout's own description text remains.
        if (error != null && error.length() > 0)
            ((TextView) findViewById(R.id.txtDescription)).setText(error);

        findViewById(R.id.ivClose).setOnClickListener(v -> goBack());
        findViewById(R.id.btnPay).setOnClickListener(clickListenerPay);
        findViewById(R.id.btnContact).setOnClickListener(clickListenerContact);

        loadComponents();
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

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
        supportFinishAfterTransition();
    }




    private void loadComponents(){


    }

    /**
     * EXIT equal to 1 makes ActivityPpLines close itself too. A SINGLE line whose msisdn, after
     * Environment.removeCodeFromMsisdn, matches the profile username in any letter case opens the
     * user's own postpaid bill. Any other single line opens the all-postpaid flow with an StcLine
     * holding its msisdn, and MULTIPLE or a null line opens that flow with null.
     */
    private void onPayDues(){
        Intent returnIntent = new Intent();
        returnIntent.putExtra("EXIT", 1);
        finishWithIntent(returnIntent);

        if (type.equals(ReconnectType.SINGLE) && line != null) {
            if (Environment.removeCodeFromMsisdn(line.getMsisdn()).equalsIgnoreCase(vivaProfile.getUsername())) {
                openBillPaymentMyPostpaid();

                return;
            } else {
                StcLine stcLine = new StcLine();
                stcLine.setMsisdn(line.getMsisdn());
                openBillPaymentAllPostpaid(stcLine);
            }
        } else
            openBillPaymentAllPostpaid(null);
    }

    /**
     * Each of the three channels in the contact bottom sheet calls one base-class action: a phone
     * call, WhatsApp, or live chat with the order-track key.
     */
    private void onContact(){
        new BottomSheetContact(this).display(new BottomSheetContact.ContactUsFullListener() {
            @Override
            public void onCall() {
                makeCall("000");
            }

            @Override
            public void onWhatsapp() {
                openWhatsapp("+97300000000");
            }

            @Override
            public void onBot() {
                openLiveChat("order-track");
            }
        });
    }

}
