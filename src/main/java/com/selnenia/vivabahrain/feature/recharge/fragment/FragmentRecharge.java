/*
 * Hosts the prepaid recharge screen. It holds a pager of up to two tabs; the second tab and the
 * tab strip appear only for admins. Its child fragments read the preselected line and the payment
 * flags from here. On start and on each refresh, one background thread loads recharge data through
 * a single worker while another loads payment methods. Both results are merged inside handler
 * posts, so the recharge result ends up with the latest payment methods. A refresh also passes the
 * pull-to-refresh flag to each child fragment already created. A failed or invalid recharge load
 * hides the content behind an error view with a reload link.
 */
package com.selnenia.vivabahrain.feature.recharge.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.recharge.adapter.RechargeSectionsStateAdapter;
import com.selnenia.vivabahrain.lib.SingleWorker2;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.segment.analytics.Analytics;

import java.util.Date;

public class FragmentRecharge extends FragmentBase {
    public enum ViewState {
        MYPREPAID,
        ALLPREPAID
    }

    /**
     * Tab captions indexed by pager position; with a single page only the first one is used.
     */
    private static final int[] TAB_TITLES = new int[]{R.string.recharge_myprepaid, R.string.recharge_allprepaid};
    /**
     * Time of the last successful recharge load; the worker compares it with a 15-minute window.
     */
    private long lastCallTimeMs = 0;
    /**
     * Cached recharge data that the worker returns until a load is forced or the cache is stale.
     */
    private ParseProvider.RechargeResult rechargeResult = null;
    /**
     * Latest payment methods. It is assigned only inside handler posts, which also copy its list
     * into the recharge result.
     */
    private ParseProvider.PaymentsResult paymentsResult = null;

    private View viewErrorMajor = null;
    private ViewPager2 vpPrepaidLines = null;
    /**
     * Set through update and read by child fragments through isBenefitPay and isBrasaFen.
     */
    private boolean benefitPay = false;
    private boolean brasaFen = false;
    private StcLine preSelectedLine = null;

    /**
     * True once page 0 has been selected; the page-change callback sets it and
     * resetTabMyPrepaidSelected clears it.
     */
    public boolean wasTabMyPrepaidSelected() {
        return tabMyPrepaidSelected;
    }

    public void resetTabMyPrepaidSelected() {
        this.tabMyPrepaidSelected = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // REFRESH or GOBACKTOMAINANDREFRESH reloads this screen with force, and
            // GOBACKHOMEANDREFRESH is passed on to the host activity. A result with no data intent
            // is ignored.
            case 2061:
                if (data != null) {
                    if (data.getIntExtra("REFRESH", 0) == 1 || data.getIntExtra("GOBACKTOMAINANDREFRESH", 0) == 1) {
                        refresh(true);
                    } else if (data.getIntExtra("GOBACKHOMEANDREFRESH", 0) == 1) {
                        if (getActivity() != null && getActivity() instanceof ActionBarActivityBase) {
                            ((ActionBarActivityBase) getActivity()).goBackHomeAndRefresh();
                        }
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void onInitializeListeners(@NonNull Context context) {
    }

    @Override
    protected void onRestoreState(@Nullable Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveState(@NonNull Bundle outState) {
    }

    @Override
    protected void onInitialize(@Nullable Bundle savedInstanceState) {
        // Must run first, because the lines below use vpPrepaidLines, which loadComponents
        // assigns.
        loadComponents();

        v.findViewById(R.id.ivInfo).setOnClickListener(clickListenerInfo);
        vpPrepaidLines.registerOnPageChangeCallback(pageChangeCallback);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // The LINE argument, when present, becomes the preselected line that child fragments
            // read.
            if (bundle.getParcelable("LINE") != null) {
                preSelectedLine = bundle.getParcelable("LINE");
            }
            int tabPosition = bundle.getInt("tab", 0);
            vpPrepaidLines.setCurrentItem(tabPosition, false);
        }

        // Non-admins get a one-page adapter, so the tab strip is hidden.
        if (!vivaProfile.isAdmin()) {
            TabLayout tabLayout = v.findViewById(R.id.tabs);
            tabLayout.setVisibility(View.GONE);
        }

        // Not forced, but on first entry rechargeResult is null, so the worker loads anyway.
        preLoadData(false);
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_recharge;
    }

    @Override
    public boolean refreshIfNeeded(boolean forceRefresh) {
        // Always reports true; the force flag is passed straight on to refresh.
        refresh(forceRefresh);
        return true;
    }

    @Override
    protected void onRefreshNeeded() {
        refresh(true);
    }

    @Override
    public void update(Object... args) {
        // Two argument forms. (Boolean, Boolean) only sets benefitPay and brasaFen. (StcLine or
        // null, Boolean, Boolean) also replaces the preselected line, switches to All Prepaid and
        // forces a refresh.
        if (args != null && args.length > 0) {
            // For example, update(true, false) sets only benefitPay and brasaFen, while
            // update(line, true, false) also moves to page 1 and reloads.
            if (args[0] != null && !(args[0] instanceof StcLine)) {
                if (args[0] instanceof Boolean) {
                    benefitPay = (Boolean) args[0];
                }
                if (args.length > 1 && args[1] instanceof Boolean) {
                    brasaFen = (Boolean) args[1];
                }
            } else {
                preSelectedLine = (StcLine) args[0];
                if (args.length > 1 && args[1] instanceof Boolean) {
                    benefitPay = (Boolean) args[1];
                }
                if (args.length > 2 && args[2] instanceof Boolean) {
                    brasaFen = (Boolean) args[2];
                }
                vpPrepaidLines.setCurrentItem(1, false);
                refresh(true);
            }
        }
    }

    private void loadComponents() {
        RechargeSectionsStateAdapter sectionsStateAdapter = new RechargeSectionsStateAdapter(this, vivaProfile.isAdmin());
        vpPrepaidLines = v.findViewById(R.id.vpPrepaidLines);
        // A limit of 3 is more than the two pages, so both fragments stay created and
        // updateAllFragments can reach them through getFragmentById.
        vpPrepaidLines.setOffscreenPageLimit(3);
        vpPrepaidLines.setAdapter(sectionsStateAdapter);
        TabLayout tabLayout = v.findViewById(R.id.tabs);
        // attach must come after setAdapter, because the mediator builds its tabs from the pager's
        // adapter.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, vpPrepaidLines, (tab, position) -> tab.setText(TAB_TITLES[position]));
        tabLayoutMediator.attach();
    }

    // Data

    private void refresh(boolean isPullToRefresh) {
        // preLoadData only starts threads, so the child fragments are told to update right away,
        // with the same flag, before the new data arrives.
        preLoadData(isPullToRefresh);
        updateAllFragments(isPullToRefresh);
    }

    private void preLoadData(boolean isPullToRefresh) {
        // Recharge data and payment methods load in parallel. The payments callback runs on the
        // handler: it stores paymentsResult for a later recharge load to attach, and patches the
        // recharge result if one exists.
        new Thread(() -> dataWorker.startWork(isPullToRefresh)).start();
        // also load payments
        new Thread(() -> {
            // Runs on the background thread; shared fields are touched only in the handler post
            // below.
            DataResult paymentMethodsDataResult = DataAccess.getInstance().getPaymentMethodsNative();
            handler.post(() -> {
                if (
                        paymentMethodsDataResult.succeeded() &&
                                paymentMethodsDataResult.hasValidData(ParseProvider.PaymentsResult.class)
                ) {
                    // Captured before paymentsResult changes, so a recharge result loaded earlier
                    // gets the new methods now, and one loaded later copies them from
                    // paymentsResult.
                    ParseProvider.RechargeResult currentResult = rechargeResult;
                    paymentsResult = (ParseProvider.PaymentsResult) paymentMethodsDataResult.getData();
                    if (currentResult != null) {
                        currentResult.paymentMethods = paymentsResult.paymentMethods;
                    }
                }
            });
        }).start();
    }

    /**
     * Despite its name, this loads recharge data and is the worker's fetch step. preProcessResult
     * may take over the result; a failure or data of the wrong type shows the major error through
     * the handler. Each of these cases returns null.
     */
    private ParseProvider.RechargeResult loadPayments(boolean isPullToRefresh) {
        DataResult dataResult = DataAccess.getInstance().getRechargeNative(isPullToRefresh, true);

        if (preProcessResult(dataResult)) return null;
        else if (dataResult.failed()) {
            handler.post(this::displayMajorError);
            return null;
        } else if (!dataResult.hasValidData(ParseProvider.RechargeResult.class)) {
            handler.post(this::displayMajorError);
            return null;
        } else {
            ParseProvider.RechargeResult res = (ParseProvider.RechargeResult) dataResult.getData();
            // Cleared here and refilled in a handler post from paymentsResult, so in this code
            // payment methods come only from the separate payment-methods call.
            res.paymentMethods = null;

            // also load payments
            handler.post(() -> {
                if (paymentsResult != null) {
                    res.paymentMethods = paymentsResult.paymentMethods;
                }
            });

            return res;
        }
    }

    public ParseProvider.RechargeResult loadBillPayment() {
        // Not forced, so it returns the cached result whenever one is loaded and less than 15
        // minutes old.
        return (ParseProvider.RechargeResult) dataWorker.startWork(false);
    }

    private final SingleWorker2 dataWorker = new SingleWorker2(args -> {
        // Loads when forced, when nothing is cached, or when the last load is more than 900000 ms
        // (15 minutes) old. For example, a non-forced call 10 minutes after a load returns the
        // cache.
        if (((boolean) args[0] ||
                rechargeResult == null ||
                new Date().getTime() - lastCallTimeMs > 900000)) {
            // A failed load stores null here, so the next call loads again even without force.
            rechargeResult = loadPayments((Boolean) args[0]);
            if (rechargeResult != null) {
                // The timestamp moves only on success, so failures never extend the cache window.
                lastCallTimeMs = new Date().getTime();
                ParseProvider.RechargeResult loaded = rechargeResult;
                // Posted again because the payments call may finish while this load runs; this
                // copies in methods stored before rechargeResult was assigned.
                handler.post(() -> {
                    if (paymentsResult != null) {
                        loaded.paymentMethods = paymentsResult.paymentMethods;
                    }
                });
            }
        }
        return rechargeResult;
    });

    public StcLine getPreSelectedLine() {
        return preSelectedLine;
    }

    public boolean isBenefitPay() {
        return benefitPay;
    }

    public boolean isBrasaFen() {
        return brasaFen;
    }

    private void updateAllFragments(boolean isPullToRefresh) {
        // Nothing to update while the pager has no adapter.
        if (vpPrepaidLines.getAdapter() == null) return;
        RechargeSectionsStateAdapter adapter = (RechargeSectionsStateAdapter) vpPrepaidLines.getAdapter();
        for (int j = 0; j < adapter.getItemCount(); j++) {
            // Pages not created yet are skipped, because getFragmentById returns null for them.
            FragmentBase fgmt = (FragmentBase) adapter.getFragmentById(j);
            if (fgmt != null) {
                fgmt.update(isPullToRefresh);
            }
        }
    }

    private final ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            // Stops once the fragment has no context, because the analytics call needs one.
            if (getContext() == null) return;
            switch (position) {
                case 0:
                    tabMyPrepaidSelected = true;
                    break;
                default:
                    // Any page other than 0 sends the multiple-recharges event each time it is
                    // selected.
                    Analytics.with(getContext()).track("PAR - Multiple Recharges");
                    break;
            }
        }
    };

    public void displayMajorError() {
        // hide layout
        v.findViewById(R.id.clContainer).setVisibility(View.GONE);

        // This check comes after the content is hidden, so an unusable inflater leaves the content
        // hidden with no error view.
        if (isLayoutInflaterInvalid()) return;
        // add major error display
        if (viewErrorMajor != null) {
            ((RelativeLayout) v).removeView(viewErrorMajor);
        }
        // Any earlier error view has just been removed, so at most one is attached. It is added as
        // the last child so it draws above the others.
        viewErrorMajor = getLayoutInflater().inflate(R.layout.addons_view_error_major, null);
        ((RelativeLayout) v).addView(viewErrorMajor, ((RelativeLayout) v).getChildCount());
        // stretch layout on parent
        RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) viewErrorMajor.getLayoutParams();
        // Inflated without a parent, the view takes default params from addView; here they are
        // widened to fill the root.
        rllp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        rllp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        viewErrorMajor.setLayoutParams(rllp);
        // The callback receives a string from the HTML text; when that string contains reload, the
        // error is cleared and a forced refresh starts.
        setTextViewHTML((TextView) viewErrorMajor.findViewById(R.id.txtErrorMajorDesc), getResources().getString(R.string.err_addons_major), str -> {
            if (str.contains("reload")) {
                removeMajorError();
                refreshIfNeeded(true);
            }
        });
    }

    public void removeMajorError() {
        // show layout
        v.findViewById(R.id.clContainer).setVisibility(View.VISIBLE);

        // remove error view
        if (viewErrorMajor == null) return;
        ((RelativeLayout) v).removeView(viewErrorMajor);
        // Set to null so the next displayMajorError has no stale view to remove.
        viewErrorMajor = null;
    }

    private void infoClick() {}

    // Click Listeners

    private final View.OnClickListener clickListenerInfo = view -> infoClick();

    // View State
    private boolean tabMyPrepaidSelected = false;
}
