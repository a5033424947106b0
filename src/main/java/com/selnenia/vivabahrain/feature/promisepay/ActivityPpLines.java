/*
 * Lists lines that can be reconnected and starts reconnect requests for one line or for all of
 * them. onCreate binds the views, then loadLines shows two skeleton rows while
 * DataAccess.getReconnectionLines runs on a background thread. The result is posted back to the
 * main looper, which draws one row per Line or the empty state. Each row's reconnect button
 * reaches its Line through a tag chain built in getViewLine. Both reconnect paths block touches
 * during the request, then open ActivityPpReconnectNotEligible or ActivityPpReconnectSuccess for a
 * result.
 */
package com.selnenia.vivabahrain.feature.promisepay;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.promisepay.model.Line;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.segment.analytics.Analytics;

import java.util.ArrayList;

public class ActivityPpLines extends ActionBarActivityBase {

    /**
     * Toggled by loadLines: hidden while skeletons show, then visible only when more than one line
     * came back.
     */
    private View llButtons;
    /**
     * llLines holds skeleton rows and real rows; llEmpty is shown in their place when the list is
     * empty.
     */
    private LinearLayout llLines, llEmpty;

    /**
     * One listener instance serves every row's reconnect button, because each button finds its own
     * line through its tags.
     */
    private final OnSingleClickListener clickListenerReconnect = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            // Unpacks the tag chain set in getViewLine: the button's tag is its ProgressBar, and
            // that bar's tag is the Line; a button without both tags would fail these casts.
            onReconnectLine((Button) v, (ProgressBar) v.getTag(), (Line) ((ProgressBar) v.getTag()).getTag());
        }
    };
    private final OnSingleClickListener clickListenerReconnectAll = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onReconnectAllLines();
        }
    };
    private final OnSingleClickListener clickListenerShop = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onShop();
        }
    };



    /**
     * requestCode and resultCode are not checked, so any child that returns EXIT equal to 1 also
     * closes this screen. Other results, including the success screen's GOBACKHOMEANDREFRESH
     * extra, go to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null && data.getIntExtra("EXIT", 0) == 1) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_pp_lines;
    }

    @Override
    protected void onCreate() {
        changeStatusBarColor(R.color.colorwhite, false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityToolbarTitle(" ");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        // Must run before loadLines, because displaySkeletons and the result callback use llLines
        // and llButtons, which stay null until they are bound here.
        loadComponents();

        findViewById(R.id.btnReconnectAll).setOnClickListener(clickListenerReconnectAll);

        loadLines();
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
        llButtons = findViewById(R.id.llButtons);
        llLines = findViewById(R.id.llLines);
        llEmpty = findViewById(R.id.llEmpty);
    }

    private void loadLines(){
        displaySkeletons();

        // The fetch runs off the main thread; the Handler on the main looper brings the result
        // back, since views may only be changed on the UI thread.
        new Thread(() -> {
            DataResult data = DataAccess.getInstance().getReconnectionLines(true);

            new Handler(Looper.getMainLooper()).post(() -> {
                // When checkDataResultError returns true, the callback stops before any view below
                // is changed.
                if (checkDataResultError(data, ArrayList.class))
                    return;

                ArrayList<Line> lineList = (ArrayList<Line>) data.getData();

                // With 1 line the buttons stay GONE and with 2 or more they become VISIBLE; an
                // empty list goes to displayEmpty instead.
                llButtons.setVisibility(lineList.size() > 1 ? View.VISIBLE : View.GONE);
                if (lineList.size() > 0)
                    displayLines(lineList);
                else
                    displayEmpty();
            });
        }).start();
    }

    /**
     * Draws two placeholder rows from the same view_pp_line layout that real rows use, with every
     * SkeletonLayout in them set to its skeleton. llButtons stays hidden until the real count is
     * known.
     */
    private void displaySkeletons(){
        llLines.removeAllViews();
        llButtons.setVisibility(View.GONE);

        View placeholder1 = getLayoutInflater().inflate(R.layout.view_pp_line, null);
        ((SkeletonLayout) placeholder1.findViewById(R.id.skeletonBtnReconnect)).showSkeleton();
        ((SkeletonLayout) placeholder1.findViewById(R.id.skeletonTxtSuspended)).showSkeleton();
        ((SkeletonLayout) placeholder1.findViewById(R.id.skeletonTxtIcon)).showSkeleton();
        ((SkeletonLayout) placeholder1.findViewById(R.id.skeletonTxtTitle)).showSkeleton();
        ((SkeletonLayout) placeholder1.findViewById(R.id.skeletonTxtDesc)).showSkeleton();
        ((SkeletonLayout) placeholder1.findViewById(R.id.skeletonTxtExpiry)).showSkeleton();
        ((SkeletonLayout) placeholder1.findViewById(R.id.skeletonTxtExpiryValue)).showSkeleton();
        ((SkeletonLayout) placeholder1.findViewById(R.id.skeletonTxtDueBill)).showSkeleton();
        ((SkeletonLayout) placeholder1.findViewById(R.id.skeletonTxtDueBillValue)).showSkeleton();
        llLines.addView(placeholder1);

        View placeholder2 = getLayoutInflater().inflate(R.layout.view_pp_line, null);
        ((SkeletonLayout) placeholder2.findViewById(R.id.skeletonBtnReconnect)).showSkeleton();
        ((SkeletonLayout) placeholder2.findViewById(R.id.skeletonTxtSuspended)).showSkeleton();
        ((SkeletonLayout) placeholder2.findViewById(R.id.skeletonTxtIcon)).showSkeleton();
        ((SkeletonLayout) placeholder2.findViewById(R.id.skeletonTxtTitle)).showSkeleton();
        ((SkeletonLayout) placeholder2.findViewById(R.id.skeletonTxtDesc)).showSkeleton();
        ((SkeletonLayout) placeholder2.findViewById(R.id.skeletonTxtExpiry)).showSkeleton();
        ((SkeletonLayout) placeholder2.findViewById(R.id.skeletonTxtExpiryValue)).showSkeleton();
        ((SkeletonLayout) placeholder2.findViewById(R.id.skeletonTxtDueBill)).showSkeleton();
        ((SkeletonLayout) placeholder2.findViewById(R.id.skeletonTxtDueBillValue)).showSkeleton();
        llLines.addView(placeholder2);
    }

    private void displayLines(ArrayList<Line> lineList){
        // Clearing first replaces the skeleton rows instead of appending after them.
        llLines.removeAllViews();
        for (Line line : lineList) {
            View viewLine = getViewLine(line);
            llLines.addView(viewLine);
        }
    }

    private void displayEmpty(){
        llLines.setVisibility(View.GONE);
        llEmpty.setVisibility(View.VISIBLE);

        llEmpty.findViewById(R.id.btnExplore).setOnClickListener(clickListenerShop);
    }

    /**
     * Builds one row per Line. The icon uses the first glyph when the service plan category equals
     * voice in any letter case, and the second glyph for every other category.
     */
    private View getViewLine(Line line){
        View viewLine = getLayoutInflater().inflate(R.layout.view_pp_line, null);

        ((TextView) viewLine.findViewById(R.id.txtIcon)).setText((line.getServicePlanCategory().equalsIgnoreCase("voice") ?
                Environment.getFontIconCode("\uf303") : Environment.getFontIconCode("\uf346")));

        ((TextView) viewLine.findViewById(R.id.txtTitle)).setText(line.getServicePlan());
        ((TextView) viewLine.findViewById(R.id.txtDesc)).setText(line.getDisplayName());
        ((TextView) viewLine.findViewById(R.id.txtExpiry)).setText(R.string.pp_line_due_date);
        ((TextView) viewLine.findViewById(R.id.txtExpiryValue)).setText(line.getDueDate());

        // The due bill is passed through Environment.formatBigDecimal with 2, and toPlainString
        // writes the BigDecimal without exponent notation (1E+1 prints as 10). The result then
        // fills the pp_line_due format string.
        String dueAmount = String.format(getString(R.string.pp_line_due), Environment.formatBigDecimal(line.getDueBill(), 2).toPlainString());
        ((TextView) viewLine.findViewById(R.id.txtDueBillValue)).setText(dueAmount);

        // The button carries its progress bar as tag, the progress bar carries the line
        ProgressBar pbLoadingButton =  viewLine.findViewById(R.id.pbButtonLoading);
        pbLoadingButton.setTag(line);

        viewLine.findViewById(R.id.btnReconnect).setTag(pbLoadingButton);
        viewLine.findViewById(R.id.btnReconnect).setOnClickListener(clickListenerReconnect);

        return viewLine;
    }

    /**
     * Reconnects one line by its msisdn. The button's label is cleared and its own ProgressBar is
     * shown in its place. FLAG_NOT_TOUCHABLE makes the whole window ignore touches, so no second
     * request can start before the result is posted back.
     */
    private void onReconnectLine(Button btnReconnect, ProgressBar pbLoading, Line line){
        Analytics.with(this).track("P2P - Reconnect Clicked");

        btnReconnect.setText("");
        pbLoading.setVisibility(View.VISIBLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        new Thread(() -> {
            DataResult data = DataAccess.getInstance().reconnectLine(line.getMsisdn(), true);

            new Handler(Looper.getMainLooper()).post(() -> {
                // The label, spinner and touch flag are restored before branching, so the screen
                // works again whichever screen opens next.
                btnReconnect.setText(R.string.pp_account_summary_act);
                pbLoading.setVisibility(View.GONE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                // Both a failed call and data that is not a valid ArrayList lead to the
                // not-eligible screen.
                if (data.failed() || !data.hasValidData(ArrayList.class)) {
                    Intent intent = new Intent(ActivityPpLines.this, ActivityPpReconnectNotEligible.class);
                    intent.putExtra("Line", line);
                    // The error text comes from the first source available: the API error's
                    // mapErrors entry under message, else the API error's raw errorBody. A failure
                    // without an API error uses data.getMessage().
                    if (data.failedWithApiError()) {
                        if (data.getApiError().mapErrors != null && data.getApiError().mapErrors.size() > 0
                                && data.getApiError().mapErrors.containsKey("message"))
                            intent.putExtra("ERROR", data.getApiError().mapErrors.get("message"));

                        else
                            intent.putExtra("ERROR", data.getApiError().errorBody);
                    } else
                        intent.putExtra("ERROR", data.getMessage());
                    // The type is sent as an ordinal keyed by the enum's simple name, and the
                    // receiver decodes it with values()[ordinal], so the constant order in
                    // ReconnectType must stay fixed.
                    intent.putExtra(ActivityPpReconnectNotEligible.ReconnectType.class.getSimpleName(), ActivityPpReconnectNotEligible.ReconnectType.SINGLE.ordinal());
                    startActivityForResult(intent, 2175);

                    return;
                }

                Intent intent = new Intent(ActivityPpLines.this, ActivityPpReconnectSuccess.class);
                intent.putExtra("Line", line);
                intent.putExtra(ActivityPpReconnectNotEligible.ReconnectType.class.getSimpleName(), ActivityPpReconnectNotEligible.ReconnectType.SINGLE.ordinal());
                // The success screen gets the list returned by the reconnect call, not the list
                // loaded here, and reads each entry's isReconnected flag.
                intent.putParcelableArrayListExtra("LineLIST", (ArrayList<Line>) data.getData());
                startActivityForResult(intent, 2176);
            });
        }).start();
    }

    /**
     * Follows the same flow as onReconnectLine for every line at once. The literal all is sent in
     * place of an msisdn, and a full-screen overlay replaces the per-row spinner. No Line extra is
     * added, so the failure screen sees a null line.
     */
    private void onReconnectAllLines(){
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        new Thread(() -> {
            DataResult data = DataAccess.getInstance().reconnectLine("all", true);

            new Handler(Looper.getMainLooper()).post(() -> {
                findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
                findViewById(R.id.clProgress).setVisibility(View.GONE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                if (data.failed() || !data.hasValidData(ArrayList.class)) {
                    Intent intent = new Intent(ActivityPpLines.this, ActivityPpReconnectNotEligible.class);
                    intent.putExtra(ActivityPpReconnectNotEligible.ReconnectType.class.getSimpleName(), ActivityPpReconnectNotEligible.ReconnectType.MULTIPLE.ordinal());

                    if (data.failedWithApiError()) {
                        if (data.getApiError().mapErrors != null && data.getApiError().mapErrors.size() > 0
                                && data.getApiError().mapErrors.containsKey("message"))
                            intent.putExtra("ERROR", data.getApiError().mapErrors.get("message"));

                        else
                            intent.putExtra("ERROR", data.getApiError().errorBody);
                    } else
                        intent.putExtra("ERROR", data.getMessage());

                    startActivityForResult(intent, 2175);

                    return;
                }

                Intent intent = new Intent(ActivityPpLines.this, ActivityPpReconnectSuccess.class);
                intent.putExtra(ActivityPpReconnectNotEligible.ReconnectType.class.getSimpleName(), ActivityPpReconnectNotEligible.ReconnectType.MULTIPLE.ordinal());
                intent.putParcelableArrayListExtra("LineLIST", (ArrayList<Line>) data.getData());
                startActivityForResult(intent, 2176);
            });
        }).start();
    }

    private void onShop(){
        // vivaProfile is not declared here; it comes from the base class and is passed along with
        // the eshop screen key.
        openNativeScreen("eshop", vivaProfile);
    }
}
