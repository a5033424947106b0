/*
 * Shows the failed-switch screen that ActivityP2PSignature opens when the migration call fails. It
 * offers two ways out: going home, or opening a contact bottom sheet that can place a call, open
 * WhatsApp or start a live chat on the prepaid-to-postpaid topic. Going home, by button or back,
 * finishes with a result instead of navigating directly.
 */
package com.selnenia.vivabahrain.feature.billnudging;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.feature.promisepay.element.BottomSheetContact;

public class ActivityP2PSwitchFailed extends ActionBarActivityBase {

    private final View.OnClickListener clickListenerHome = view -> onHomeClicked();
    private final View.OnClickListener clickListenerCustomerSupport = view -> onOpenCustomerSupport();

    @Override
    protected void onCreate() {
        changeStatusBarColor(R.color.colorwhite, false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(getString(R.string.generic_empty), true);

        initialize();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_bn_p2p_switch_failed;
    }

    @Override
    public void goBack() {
        goBackHomeAndRefresh();
    }

    @Override
    public void goBackHomeAndRefresh() {
        final Intent returnIntent = new Intent();
        returnIntent.putExtra("GOBACKHOMEANDREFRESH", 1);
        finishWithIntent(returnIntent);
    }

    @Override
    protected void onRestoreState(final Bundle saved) {
    }

    @Override
    protected void onSaveState(final Bundle save) {
    }

    private void initialize() {
        // The link handler ignores the tapped URL: any link in the disclaimer text opens the
        // contact sheet, just as btn1 does.
        setTextViewHTML((TextView) findViewById(R.id.txtErrorDisclaimer), getString(R.string.bn_p2p_error_switch_fail_disc),
                url -> onOpenCustomerSupport());

        findViewById(R.id.btn2).setOnClickListener(clickListenerHome);
        findViewById(R.id.btn1).setOnClickListener(clickListenerCustomerSupport);
    }

    private void onHomeClicked() {
        goBackHomeAndRefresh();
    }

    /**
     * A new sheet is built on each call. Each of its three callbacks starts one contact channel
     * with a fixed target.
     */
    private void onOpenCustomerSupport() {
        BottomSheetContact bottomSheetContact = new BottomSheetContact(this);
        bottomSheetContact.display(new BottomSheetContact.ContactUsFullListener() {
            @Override
            public void onCall() {
                makeCall("555");
            }

            @Override
            public void onWhatsapp() {
                openWhatsapp("+15555550100");
            }

            @Override
            public void onBot() {
                openLiveChat("prepaid to postpaid");
            }
        });
    }
}
