/*
 * Shows a subscriber's add-ons in three tabs (active, available, history) for one chosen line, and
 * keeps the loaded data cached in this fragment. A refresh starts background loads of the main and
 * history lists through single workers and then tells each tab fragment to update with the current
 * msisdn. Tab fragments read the cached results back through the public no-argument load methods.
 * Every load shares one 15-minute timestamp. Admins with several lines can switch lines from a
 * bottom sheet, which triggers a forced refresh.
 */
package com.selnenia.vivabahrain.feature.addons.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.addons.adapter.AddonsSectionsStateAdapter;
import com.selnenia.vivabahrain.lib.SingleWorker2;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

public class FragmentSTCAddons extends FragmentBase

{
    public enum ViewState { ACTIVE, AVAILABLE, HISTORY }

    /**
     * Shared by all three workers, so any successful load restarts the timeout for all of them.
     * For example, add-ons loaded at minute 0 and history at minute 14 still count as fresh at
     * minute 16.
     */
    private long lastCallTimeMs = 0;
    /**
     * Null when nothing has loaded yet or the last main load failed, since a failed load
     * overwrites the cache with null.
     */
    private ParseProvider.AddonsResult addons = null;
    private ParseProvider.AddonsResult btlAddons = null;
    private ParseProvider.AddonsResult addonsHistory = null;
    /**
     * Null means the profile's own line, taken from the username with the country code removed.
     */
    private StcLine selectedLine = null;

    private View viewErrorMajor = null;
    private ViewPager2 vpAddons = null;

    private View llMSISDN = null;
    private View ivArrowMSISDN = null;
    private TextView txtMsisdn = null;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2048 is handled here whatever the result code, and it is never passed to
        // super. REFRESH wins over the other two extras when several are set.
        if(requestCode == 2048) {

            if(data != null) {
                if (data.getIntExtra("REFRESH", 0) == 1)
                    refresh(true);
                else if (data.getIntExtra("GOBACKHOMEANDREFRESH", 0) == 1) {
                    if (getActivity() != null && getActivity() instanceof ActionBarActivityBase)
                        ((ActionBarActivityBase) getActivity()).goBackHomeAndRefresh();
                } else if (data.getIntExtra("GOBACKTORECHARGEMYPREPAID", 0) == 1) {
                    if(getActivity() != null && getActivity() instanceof ActionBarActivityBase)
                        ((ActionBarActivityBase)getActivity()).goBackToRechargeMyPrepaid();
                }
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The callback is registered in onInitialize, so it is removed here to keep page events
        // from reaching a torn-down view.
        vpAddons.unregisterOnPageChangeCallback(pageChangeCallback);
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_stc_addons;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        loadComponents();
        // The line selector starts inert. Only loadAddons enables it, once a result shows more
        // than one line for an admin.
        ivArrowMSISDN.setVisibility(View.GONE);
        llMSISDN.setOnClickListener(null);
        llMSISDN.setBackground(null);
        txtMsisdn.setText(getCurrentSelectedLineDisplay());
        v.findViewById(R.id.ivInfo).setOnClickListener(clickListenerInfo);
        vpAddons.registerOnPageChangeCallback(pageChangeCallback);
    }

    @Override
    protected void onInitializeListeners(Context context) {}

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {}

    @Override
    protected void onSaveState(Bundle outState) {}

    @Override
    public boolean refreshIfNeeded(boolean force) {
        // Only the main addons cache is checked. An unforced call that finds it fresh and
        // under 15 minutes old returns false and leaves history and BTL data as they are.
        if(!force && addons != null && !isTimedOut())
            return false;
        refresh(force);
        return true;
    }

    @Override
    protected void onRefreshNeeded() {refresh(true);}

    @Override
    public void update(Object... params) {
        if(params != null && params.length > 0 ) {
            // params[0] is the tab index. With three or more params the layout is [tab, line,
            // action]; with exactly two it is [tab, action].
            vpAddons.setCurrentItem((Integer) params[0], false);
            if(params.length > 2){
                selectedLine = (StcLine) params[1];
                ivArrowMSISDN.setVisibility(View.GONE);
                llMSISDN.setOnClickListener(null);
                llMSISDN.setBackground(null);
                txtMsisdn.setText(getCurrentSelectedLineDisplay());
                String action = (String) params[2];
                // The action reaches child fragments 500 ms later, separately from the null-action
                // update that refresh(true) sends at once.
                handler.postDelayed(()-> updateAllFragments(action), 500);
            }
            else if(params.length > 1){
                String action = (String) params[1];
                handler.postDelayed(()-> updateAllFragments(action), 500);
            }
        }
        // Runs even when params is null or empty, so update() with no arguments is simply a forced
        // refresh.
        refresh(true);
    }

    private final View.OnClickListener clickListenerInfo = v -> infoClick();

    private static final int[] TAB_TITLES = new int[]{R.string.addons_active, R.string.addons_available, R.string.addons_history};

    private void loadComponents() {
        llMSISDN = v.findViewById(R.id.llMSISDN);
        ivArrowMSISDN = v.findViewById(R.id.ivArrowMSISDN);
        txtMsisdn = v.findViewById(R.id.txtMSISDN);

        AddonsSectionsStateAdapter sectionsStateAdapter = new AddonsSectionsStateAdapter(this);

        vpAddons = v.findViewById(R.id.vpAddons);
        // With exactly three tabs, a limit of 3 keeps every page alive after it is first created.
        vpAddons.setOffscreenPageLimit(3);
        vpAddons.setAdapter(sectionsStateAdapter);

        TabLayout tabs = v.findViewById(R.id.tabs);
        new TabLayoutMediator(tabs, vpAddons, (tab, position) -> tab.setText(TAB_TITLES[position])).attach();
    }

    private void refresh(boolean showLoading){
        // The loads run on their own threads, so updateAllFragments is called before they finish.
        preLoadData(showLoading);
        updateAllFragments(null);
    }

    private void preLoadData(boolean force) {
        // The argument called force here comes from refresh's showLoading. It becomes objects[1]
        // in the worker, and objects[0] is the msisdn.
        new Thread(() -> dataWorker.startWork(getCurrentSelectedLineMsisdn(), force)).start();
        new Thread(() -> dataWorkerHistory.startWork(getCurrentSelectedLineMsisdn(), force)).start();
    }

    private final SingleWorker2 dataWorker = new SingleWorker2(objects -> {
        // Reloads when forced, when the cache is empty, or when the shared timestamp is older than
        // 15 minutes. Otherwise the cached object is returned as is.
        if(((boolean)objects[1]) || addons == null || isTimedOut()) {
            // A failed load stores null and leaves the timestamp alone, so the next unforced call
            // tries again.
            addons = loadAddons((String) objects[0]);
            if (addons != null) {
                lastCallTimeMs = new Date().getTime();
                addons.selectedMsisdn = (String) objects[0];
            }
        }
        return addons;
    });
    /**
     * Neither refresh nor preLoadData starts this worker. It runs only when loadBtlAddons() is
     * called.
     */
    private final SingleWorker2 dataWorkerBtl = new SingleWorker2(objects -> {
        if(((boolean)objects[1]) || btlAddons == null || isTimedOut()) {
            btlAddons = loadBtlAddons((String) objects[0]);
            if (btlAddons != null) {
                lastCallTimeMs = new Date().getTime();
                btlAddons.selectedMsisdn = (String) objects[0];
            }
        }
        return btlAddons;
    });
    private final SingleWorker2 dataWorkerHistory = new SingleWorker2(objects -> {
        if(((boolean)objects[1]) || addonsHistory == null || isTimedOut()) {
            addonsHistory = loadAddonsHistory((String) objects[0]);
            if (addonsHistory != null){
                lastCallTimeMs = new Date().getTime();
                addonsHistory.selectedMsisdn = (String) objects[0];
            }
        }
        return addonsHistory;
    });

    private ParseProvider.AddonsResult loadAddons(String msisdn) {
        DataAccess dataAccess = DataAccess.getInstance();
        DataResult result = dataAccess.getAddonsNative(msisdn, new HashMap<>(), true);

        // When preProcessResult reports the result as handled, null comes back and no error view
        // is shown.
        if (preProcessResult(result))
            return null;

        if (result.failed()) {
            // Loads run off the UI thread, so the error view is posted through handler.
            handler.post(this::displayMajorError);
            return null;
        }

        if (!result.hasValidData(ParseProvider.AddonsResult.class)) {
            handler.post(this::displayMajorError);
            return null;
        }

        final ParseProvider.AddonsResult data = (ParseProvider.AddonsResult) result.getData();
        handler.post(()-> {
            txtMsisdn.setText(getCurrentSelectedLineDisplay());

            // The selector is reset first, so a line list that shrinks or an admin flag that
            // changes disables it again. For example, three lines for an admin show the arrow and
            // enable the click, while one line leaves it inert.
            ivArrowMSISDN.setVisibility(View.GONE);
            llMSISDN.setOnClickListener(null);
            llMSISDN.setBackground(null);
            if (data.lines.size() > 1 && vivaProfile.isAdmin()) {
                ivArrowMSISDN.setVisibility(View.VISIBLE);
                llMSISDN.setBackgroundResource(R.drawable.ripple_item);
                llMSISDN.setOnClickListener(view -> showSheetSelectLines());
            }
        });
        return data;
    }
    private ParseProvider.AddonsResult loadBtlAddons(String msisdn) {
        DataAccess dataAccess = DataAccess.getInstance();
        DataResult result = dataAccess.getBtlAddonsNative(msisdn, new HashMap<>(), true);
        // History and BTL failures return null silently, without the major-error view that the
        // main list shows.
        if (result.failed())
            return null;

        if (!result.hasValidData(ParseProvider.AddonsResult.class))
            return null;

        return (ParseProvider.AddonsResult) result.getData();
    }
    private ParseProvider.AddonsResult loadAddonsHistory(String msisdn) {
        DataAccess dataAccess = DataAccess.getInstance();
        DataResult result = dataAccess.getAddonsHistoryNative(msisdn, new HashMap<>(), true);
        if (result.failed())
            return null;

        if (!result.hasValidData(ParseProvider.AddonsResult.class))
            return null;

        return (ParseProvider.AddonsResult) result.getData();
    }

    // cached data expires after 15 minutes
    private boolean isTimedOut(){
        return (new Date().getTime()-lastCallTimeMs) > 900000L;
    }

    /**
     * Unforced, so a tab calling this gets the cached list unless the cache is empty or has timed
     * out. The cast assumes startWork returns the worker lambda's value.
     */
    public ParseProvider.AddonsResult loadAddons(){
        return (ParseProvider.AddonsResult) dataWorker.startWork(getCurrentSelectedLineMsisdn(), false);
    }
    public ParseProvider.AddonsResult loadBtlAddons(){
        return (ParseProvider.AddonsResult) dataWorkerBtl.startWork(getCurrentSelectedLineMsisdn(), false);
    }
    public ParseProvider.AddonsResult loadAddonsHistory(){
        return (ParseProvider.AddonsResult) dataWorkerHistory.startWork(getCurrentSelectedLineMsisdn(), false);
    }

    /**
     * A null action sends only the msisdn. A non-null action is passed as a second argument. Pages
     * the adapter returns as null are skipped.
     */
    private void updateAllFragments(String action) {
        if(vpAddons.getAdapter() != null) {
            AddonsSectionsStateAdapter addonsSectionsStateAdapter = (AddonsSectionsStateAdapter) vpAddons.getAdapter();
            for(int i = 0; i < addonsSectionsStateAdapter.getItemCount(); i ++){
                FragmentBase fragment = (FragmentBase) addonsSectionsStateAdapter.getFragmentById(i);
                if(fragment != null) {
                    if(action != null)
                        fragment.update(getCurrentSelectedLineMsisdn(), action);
                    else
                        fragment.update(getCurrentSelectedLineMsisdn());
                }
            }
        }
    }

    private String getCurrentSelectedLineMsisdn(){
        if(selectedLine == null)
            return Environment.removeCodeFromMsisdn(vivaProfile.getUsername());
        return selectedLine.getMsisdnStripped();
    }
    private String getCurrentSelectedLineDisplay(){
        VivaProfile vp = DataAccess.getInstance().getCurrentProfile();
        if(selectedLine == null) {
            // With no line chosen, the label is the nickname of the line whose stripped msisdn
            // equals the profile username without its country code. A blank nickname falls back
            // to the username.
            if(addons != null && addons.lines != null) {
                for(StcLine line : addons.lines){
                    if(line != null && line.getMsisdn() != null){
                        if(vp != null && vp.getUsername() != null){
                            // Compares stripped numbers, ignoring case, so a stored msisdn with a
                            // country code still matches the username with the code removed.
                            if(line.getMsisdnStripped().equalsIgnoreCase(Environment.removeCodeFromMsisdn(vp.getUsername()))){
                                if(line.getNickname() != null && line.getNickname().trim().length() != 0)
                                    return line.getNickname().trim();
                                else
                                    return vp.getUsername();
                            }
                        }
                    }
                }
            }
        }
        // Reached when the loop found no match or the cache was empty. A null profile throws
        // NullPointerException at requireNonNull.
        if(selectedLine == null)
            return Objects.requireNonNull(vp).getUsername();
        if(selectedLine.getNickname() != null && selectedLine.getNickname().trim().length() != 0)
            return selectedLine.getNickname().trim();
        // A line without a usable nickname is shown by its stripped msisdn, not its full one.
        return selectedLine.getMsisdnStripped();
    }

    private void infoClick(){}

    private void showSheetSelectLines() {
        // Checked again before show, because the context can be lost while the rows are built.
        if(getContext() == null)
            return;
        BottomSheetDialog dialog = new BottomSheetDialog(getContext());
        dialog.setContentView(R.layout.acct_summary_sheet_lines);
        LinearLayout llLines = dialog.findViewById(R.id.llLines);
        ArrayList<View> subViews = new ArrayList<>();
        // Acts like a radio group: every row icon is turned off, then the tapped row's icon is
        // turned on.
        View.OnClickListener clickListener = view -> {
            for(View v : subViews)
                ((ImageView)v.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_off);
            ((ImageView)view.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_on);
            // The chosen line travels as the confirm button's tag. Confirming without a tap leaves
            // it null, which keeps the current line.
            Objects.requireNonNull(dialog.<View>findViewById(R.id.btnConfirm)).setTag(view.getTag());
        };

        // Only reachable after a successful main load, since loadAddons sets the click that opens
        // this sheet.
        for(StcLine line : addons.lines) {
            // Returning here drops the half-built dialog without showing it.
            if(isLayoutInflaterInvalid())
                return;
            View view = getLayoutInflater().inflate(R.layout.acct_summary_item_line, null);
            // Each row goes just before the layout's last existing child, so the rows keep list
            // order and that child stays at the end.
            Objects.requireNonNull(llLines).addView(view, llLines.getChildCount() - 1);
            subViews.add(view);

            view.findViewById(R.id.llLineInfo).setTag(line);
            view.findViewById(R.id.llLineInfo).setOnClickListener(clickListener);
            ((ImageView)view.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_off);
            // Pre-selects the row matching the line now in use, or the profile's own line when
            // none is picked.
            if(line.getMsisdnStripped().equalsIgnoreCase(getCurrentSelectedLineMsisdn()))
                ((ImageView)view.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_on);

            ((TextView)view.findViewById(R.id.txtTitleLine)).setText(line.getNickname() != null && line.getNickname().trim().length() > 0 ? line.getNickname() : line.getMsisdnStripped());

            TextView txtSubtitleLine = view.findViewById(R.id.txtSubitleLine);
            txtSubtitleLine.setText(line.getServicePlan());
            txtSubtitleLine.setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

            View v = view.findViewById(R.id.txtTitleLine);
            v.setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        }

        Objects.requireNonNull(dialog.<View>findViewById(R.id.btnConfirm)).setOnClickListener(view ->
                handler.postDelayed(() -> {
                    lineConfirmClick(view.getTag() == null ? selectedLine : (StcLine)view.getTag());
                    dialog.dismiss();
                }, 200));

        if(getContext() == null)
            return;
        // Setting the peek height to the full screen height lets the sheet open at full height
        // instead of partly collapsed.
        dialog.getBehavior().setPeekHeight(Environment.getScreenSize(getContext()).y);
        dialog.show();
        Analytics analytics = Analytics.with(getContext());
        analytics.track("ADD - Number Selector Clicked", new Properties().putValue("event name", "button click"));
    }

    private void lineConfirmClick(StcLine line) {
        // Setting the line before the header update makes getCurrentSelectedLineDisplay show the
        // new nickname or number.
        selectedLine = line;
        ivArrowMSISDN.setVisibility(View.GONE);
        llMSISDN.setOnClickListener(null);
        llMSISDN.setBackground(null);
        txtMsisdn.setText(getCurrentSelectedLineDisplay());

        // With no params, update only does refresh(true), which reloads every list for the new
        // msisdn.
        update();
    }

    private final ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            if(getContext() == null)
                return;
            String tabName = "";
            // Any position other than 0 or 1 is reported as History, matching the third entry of
            // TAB_TITLES.
            if(position == 0)
                tabName = "Active";
            else if(position == 1)
                tabName = "Available";
            else
                tabName = "History";
            Analytics analytics = Analytics.with(getContext());
            analytics.track("ADD - Dashboard Tab Clicked", new Properties().putValue("Tab name", tabName));
        }
    };

    public void displayMajorError() {
        // The content is hidden before the inflater check, so an invalid inflater leaves the
        // screen blank with no error view.
        v.findViewById(R.id.clContainer).setVisibility(View.GONE);

        if(isLayoutInflaterInvalid())
            return;
        // Any earlier error view is removed first, so repeated failures leave just one on screen.
        if(viewErrorMajor != null)
            ((RelativeLayout)v).removeView(viewErrorMajor);
        viewErrorMajor = getLayoutInflater().inflate(R.layout.addons_view_error_major, null);
        ((RelativeLayout)v).addView(viewErrorMajor, ((RelativeLayout)v).getChildCount());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)viewErrorMajor.getLayoutParams();
        lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        viewErrorMajor.setLayoutParams(lp);

        setTextViewHTML((TextView) viewErrorMajor.findViewById(R.id.txtErrorMajorDesc), getResources().getString(R.string.err_addons_major), s -> {
            // Only link text containing "reload" restores the content and forces a refresh of the
            // main and history lists.
            if(s.contains("reload")){
                removeMajorError();
                refreshIfNeeded(true);
            }
        });
    }
    public void removeMajorError(){
        v.findViewById(R.id.clContainer).setVisibility(View.VISIBLE);
        // Clears the field, so a second call only makes the container visible again.
        if(viewErrorMajor == null)
            return;
        ((RelativeLayout)v).removeView(viewErrorMajor);
        viewErrorMajor = null;
    }
    public StcLine getSelectedLine() { return selectedLine;}
}
