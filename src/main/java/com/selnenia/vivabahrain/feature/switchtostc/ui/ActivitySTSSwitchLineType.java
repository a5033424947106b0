/*
 * Second screen of the switch request: it shows the line types the user can switch to, lets one be
 * picked and submits the request. Name, contact, provider and current line code arrive as intent
 * extras from ActivitySTS. ControllerSTS supplies three options, and their positions decide which
 * option views are filled and which two are hidden. Tapping an option stores it in selectedLine
 * and enables the action button. The action sends everything through DataAccess on a background
 * thread, then, back on the main thread, opens either the fail screen or
 * ActivitySTSSwitchRequestRecieved.
 */
package com.selnenia.vivabahrain.feature.switchtostc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.switchtostc.controller.ControllerSTS;
import com.selnenia.vivabahrain.feature.switchtostc.model.Line;
import com.selnenia.vivabahrain.feature.switchtostc.ui.view.ViewSTSLineType;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;

public class ActivitySTSSwitchLineType extends ActionBarActivityBase {

    private ViewSTSLineType viewFiber;
    private ViewSTSLineType viewBroadband;
    private ViewSTSLineType viewPostpaidVoice;
    private ViewSTSLineType viewPrepaidVoice;
    /**
     * Five fixed views; three show at a time: family plan plus either the fiber pair or the voice
     * pair.
     */
    private ViewSTSLineType viewFamilyPlan;

    private String name;
    private String contact;
    private String provider;
    private String currentLineType;
    private Line selectedLine = null;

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
        Intent intent = new Intent();
        intent.putExtra("HOME", 1);
        finishWithIntent(intent);
    }

    /**
     * Makes the progress container and its spinner visible while the request runs; hideProgress
     * sets both back to GONE.
     */
    @Override
    public void displayProgress() {
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean hideProgress() {
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);

        return true;
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_sts_switch_line_type;
    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityToolbarTitle("");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }
        changeStatusBarColor(R.color.colorwhite, false);

        name = getIntent().getStringExtra("NAME");
        contact = getIntent().getStringExtra("CONTACT");
        provider = getIntent().getStringExtra("PROVIDER");
        // currentLineType is compared with equalsIgnoreCase in loadComponents and in
        // ControllerSTS, so a missing CURRENT_LINE extra throws NullPointerException.
        currentLineType = getIntent().getStringExtra("CURRENT_LINE");

        loadComponents();

        Button btnAct = findViewById(R.id.btnAct);
        // The button starts disabled; the option click handler enables it with clickListenerAct
        // only after selectedLine has been set, so onAct always has a line.
        disableButtonAct(btnAct);
    }

    @Override
    protected void onRestoreState(Bundle bundle) {
    }

    @Override
    protected void onSaveState(Bundle bundle) {
    }

    protected void loadComponents() {
        viewFiber = findViewById(R.id.viewFiber);
        viewBroadband = findViewById(R.id.viewBroadband);
        viewPostpaidVoice = findViewById(R.id.viewPostpaidVoice);
        viewPrepaidVoice = findViewById(R.id.viewPrepaidVoice);
        viewFamilyPlan = findViewById(R.id.viewFamilyPlan);

        ArrayList<Line> lines = ControllerSTS.getInstance().getSwitchToLines(this, currentLineType);

        // Position 0 is always the family plan; for a voice code, prepaid voice sits at 1 and
        // postpaid voice at 2.
        viewFamilyPlan.setLineTypeInfo(lines.get(0));
        // This test must match the one in getSwitchToLines, or lines would land in the wrong
        // views.
        if (currentLineType.equalsIgnoreCase(getString(R.string.sts_line_code_fiber)) ||
                currentLineType.equalsIgnoreCase(getString(R.string.sts_line_code_broadband))) {

            viewFiber.setLineTypeInfo(lines.get(1));
            viewBroadband.setLineTypeInfo(lines.get(2));

            viewPrepaidVoice.setVisibility(View.GONE);
            viewPostpaidVoice.setVisibility(View.GONE);
        } else {
            viewPrepaidVoice.setLineTypeInfo(lines.get(1));
            viewPostpaidVoice.setLineTypeInfo(lines.get(2));

            viewFiber.setVisibility(View.GONE);
            viewBroadband.setVisibility(View.GONE);
        }


        viewFiber.setOnClickListener(clickListenerOption);
        viewBroadband.setOnClickListener(clickListenerOption);
        viewPostpaidVoice.setOnClickListener(clickListenerOption);
        viewPrepaidVoice.setOnClickListener(clickListenerOption);
        viewFamilyPlan.setOnClickListener(clickListenerOption);
    }

    protected void onAct() {

        // Tracked before the request is sent, so the event is recorded even when the submit fails.
        Analytics.with(this).track("Lead Submitted", new Properties().putValue("Lead type", "switch to stc"));

        displayProgress();

        // The submit runs off the main thread; its result is posted back to the main looper
        // because hideProgress and starting activities touch the UI and must run there.
        new Thread(() -> {
            DataAccess dataAccess = DataAccess.getInstance();
            DataResult dataResult = dataAccess.submitSTS(name, provider, currentLineType, selectedLine.getTypeCode(), contact);

            new Handler(Looper.getMainLooper()).post(() -> {
                hideProgress();

                // A true result from checkDataResultError, which is given ActivitySTSSwitchFail
                // and request code 2132, ends here without opening the success screen.
                if (checkDataResultError(dataResult, ActivitySTSSwitchFail.class, 2132)) {
                    return;
                }

                // The current and chosen line codes are not passed on; the success screen gets
                // only name, provider and contact.
                Intent intent = new Intent(this, ActivitySTSSwitchRequestRecieved.class);
                intent.putExtra("NAME", name);
                intent.putExtra("PROVIDER", provider);
                intent.putExtra("CONTACT", contact);
                startActivityForResult(intent, 2133);
            });

        }).start();

    }

    private final View.OnClickListener clickListenerOption = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ViewSTSLineType viewSTSLineType = (ViewSTSLineType) view;
            Line option = viewSTSLineType.getLine();

            selectedLine = option;

            // Every option view except the tapped one has removeSelection called, then the action
            // button is enabled.
            if (!viewFiber.equals(view)) {
                viewFiber.removeSelection();
            }
            if (!viewBroadband.equals(view)) {
                viewBroadband.removeSelection();
            }
            if (!viewPostpaidVoice.equals(view)) {
                viewPostpaidVoice.removeSelection();
            }
            if (!viewPrepaidVoice.equals(view)) {
                viewPrepaidVoice.removeSelection();
            }
            if (!viewFamilyPlan.equals(view)) {
                viewFamilyPlan.removeSelection();
            }

            Button btnAct = findViewById(R.id.btnAct);
            enableButtonAct(btnAct, clickListenerAct);
        }
    };

    private final OnSingleClickListener clickListenerAct = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onAct();
        }
    };
}
