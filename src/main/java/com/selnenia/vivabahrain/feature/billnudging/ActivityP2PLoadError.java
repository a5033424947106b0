/*
 * Shows a load-error screen whose two buttons either return home or open a contact sheet. System
 * back, toolbar back and the home button all end in goBackHomeAndRefresh, which finishes the
 * activity with a result Intent carrying GOBACKHOMEANDREFRESH set to 1. The contact sheet's three
 * options each hand a fixed value to an inherited helper for a call, WhatsApp or chat.
 */
package com.selnenia.vivabahrain.feature.billnudging;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.SparkCentralConversationDelegate;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.feature.promisepay.element.BottomSheetContact;

public class ActivityP2PLoadError extends ActionBarActivityBase {

    @Override
    protected void onCreate() {

        changeStatusBarColor(R.color.colorwhite, false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is the empty string resource, and true is passed along with it.
        setToolbarTitle(getString(R.string.generic_empty), true);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        initialize();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_bn_p2p_load_error;
    }

    @Override
    public void onBackPressed() {
        this.goBack();
    }

    /**
     * The screen keeps no state of its own, so nothing is saved or restored.
     */
    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected boolean onToolbarBackPressed() {
        // Returning true reports the toolbar back press as handled.
        this.goBack();
        return true;
    }

    @Override
    public void goBack() {
        // Back is routed to the refresh exit, so every way out carries the result flag.
        this.goBackHomeAndRefresh();
    }

    @Override
    public void goBackHomeAndRefresh() {
        Intent data = new Intent();
        data.putExtra("GOBACKHOMEANDREFRESH", 1);
        this.finishWithIntent(data);
    }

    private void initialize() {
        // btn2 opens support and btn1 returns home.
        this.findViewById(R.id.btn2).setOnClickListener(clickListenerCustomerSupport);
        this.findViewById(R.id.btn1).setOnClickListener(clickListenerHome);
    }

    /**
     * These listener fields are set at construction, before onCreate calls initialize.
     */
    private final View.OnClickListener clickListenerHome = view -> this.onHomeClicked();

    private void onHomeClicked() {
        this.goBackHomeAndRefresh();
    }

    private final View.OnClickListener clickListenerCustomerSupport = view -> this.onOpenCustomerSupport();

    private void onOpenCustomerSupport() {
        BottomSheetContact contact = new BottomSheetContact(this);
        // Each option delegates to an inherited helper with fixed arguments.
        contact.display(new BottomSheetContact.ContactUsFullListener() {
            @Override
            public void onCall() {
                ActivityP2PLoadError.this.makeCall("555");
            }

            @Override
            public void onWhatsapp() {
                ActivityP2PLoadError.this.openWhatsapp("+15555550100");
            }

            @Override
            public void onBot() {
                ActivityP2PLoadError.this.openSparkCentralChat("prepaid to postpaid", new SparkCentralConversationDelegate());
            }
        });
    }

}
