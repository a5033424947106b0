/*
 * Hosts a two-page pager (the user's own postpaid bill and, for admins, all postpaid bills), loads
 * payment data for both pages on background threads, and shows a bill nudge bottom sheet.
 * preLoadData starts three independent threads: two SingleWorker2 workers that keep their result
 * for 15 minutes, and one that fetches payment methods. Because these finish in any order, payment
 * methods are copied onto payment results from both sides through callbacks posted to handler.
 * Child page fragments pull data through loadBillPayments and loadMyBillPayment, which reuse the
 * same workers. A failed my-bill load replaces the content container with an error view whose
 * reload link forces a full refresh.
 */
package com.selnenia.vivabahrain.feature.payment.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.selnenia.vivabahrain.feature.payment.adapter.BillPaymentSectionsStateAdapter;
import com.selnenia.vivabahrain.feature.payment.element.BottomSheetMyBillNudge;
import com.selnenia.vivabahrain.lib.SingleWorker2;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.segment.analytics.Analytics;

import java.util.Date;

public class FragmentBillPayment extends FragmentBase {

    @Override
    protected int getContentView() {
        return R.layout.fragment_bill_payment;
    }

    /**
     * Ordinals double as pager positions: MYPOSTPAID is page 0 and ALLPOSTPAID is page 1, as
     * update and pageChangeCallback assume.
     */
    public enum ViewState {
        MYPOSTPAID,
        ALLPOSTPAID,
    }

    /**
     * Indexed by pager position in TabLayoutMediator, so the order must match ViewState.
     */
    private static final int[] TAB_TITLES = {R.string.bill_payment_mypostpaid, R.string.bill_payment_allpostpaid};
    private BottomSheetMyBillNudge sheetMyBillNudge = null;
    /**
     * Keeps the sheet from opening twice for this fragment instance; the title and description
     * below hold a nudge that was deferred because another page was current.
     */
    private boolean sheetNudgeShown = false;
    private String sheetNudgeTitle = null;
    private String sheetNudgeDescription = null;
    private boolean isNudgeUpgradePlan = false;

    /**
     * Time of the last non-null load, compared against 900000 ms (15 minutes) by the workers.
     */
    private long lastCallTimeAllBillsMs = 0;
    private long lastCallTimeMyBillMs = 0;

    /**
     * Volatile because worker threads write these and other threads and posted callbacks read
     * them.
     */
    private volatile ParseProvider.PaymentsResult allPaymentsResult = null;
    private volatile ParseProvider.PaymentsResult myPaymentsResult = null;
    /**
     * Written only inside the callback posted from preLoadData.
     */
    private ParseProvider.PaymentsResult paymentMethodsResult = null;

    private View viewErrorMajor = null;
    private ViewPager2 vpPostpaidLines = null;
    private StcLine preSelectedLine = null;

    @Override
    public boolean refreshIfNeeded(boolean force) {
        refresh(force);
        return true;
    }

    @Override
    protected void onInitialize(Bundle state) {
        loadComponents();
        v.findViewById(R.id.ivInfo).setOnClickListener(clickListenerInfo);
        vpPostpaidLines.registerOnPageChangeCallback(pageChangeCallback);
        // Non-admins only lose the tab strip; the adapter also receives the admin flag when it is
        // built.
        if (!vivaProfile.isAdmin()) {
            TabLayout tabs = v.findViewById(R.id.tabs);
            tabs.setVisibility(View.GONE);
        }
        // Not forced, so results loaded less than 15 minutes ago are reused.
        preLoadData(false);
    }

    @Override
    protected void onRefreshNeeded() {
        refresh(true);
    }

    @Override
    protected void onInitializeListeners(Context context) {
        // no-op
    }

    @Override
    protected void onRestoreState(Bundle state) {
        // no-op
    }

    @Override
    protected void onSaveState(Bundle state) {
        // no-op
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onInitialize.
        vpPostpaidLines.unregisterOnPageChangeCallback(pageChangeCallback);
    }

    @Override
    public void update(Object... objects) {
        // Null or empty arguments are ignored; a first argument that is not an StcLine still
        // switches the page and refreshes.
        if (objects == null || objects.length <= 0) {
            return;
        }
        if (objects[0] instanceof StcLine) {
            preSelectedLine = (StcLine) objects[0];
        }
        // Jumps to the all-bills page without animation; its fragment can read the line through
        // getPreSelectedLine.
        vpPostpaidLines.setCurrentItem(ViewState.ALLPOSTPAID.ordinal(), false);
        refresh(true);
    }

    private void loadComponents() {
        BillPaymentSectionsStateAdapter billPaymentSectionsStateAdapter = new BillPaymentSectionsStateAdapter(this, vivaProfile.isAdmin());
        vpPostpaidLines = v.findViewById(R.id.vpPostpaidLines);
        // A limit of 3 is above the two pages, so both pages are kept instead of being recreated
        // when swiping.
        vpPostpaidLines.setOffscreenPageLimit(3);
        vpPostpaidLines.setAdapter(billPaymentSectionsStateAdapter);
        TabLayout tabs = v.findViewById(R.id.tabs);
        new TabLayoutMediator(tabs, vpPostpaidLines,
                (tab, position) -> tab.setText(TAB_TITLES[position])
        ).attach();
    }

    private void refresh(boolean needsEnforce) {
        preLoadData(needsEnforce);
        // Loading is started before the children are told to update; their update goes through the
        // same workers.
        updateAllFragments(needsEnforce);
    }

    private void preLoadData(boolean forceRefresh) {
        // The three threads run without any ordering between them.
        new Thread(() -> {
            dataWorkerAllBills.startWork(forceRefresh);
        }).start();

        new Thread(() -> {
            dataWorkerMyBill.startWork(forceRefresh);
        }).start();

        new Thread(() -> {
            DataResult result = DataAccess.getInstance().getPaymentMethodsNative();
            handler.post(() -> {
                // Only a successful response with PaymentsResult data replaces
                // paymentMethodsResult; a failure keeps the previous one.
                if (result.succeeded() && result.hasValidData(ParseProvider.PaymentsResult.class)) {
                    if (myPaymentsResult != null) {
                        myPaymentsResult.paymentMethods = ((ParseProvider.PaymentsResult) result.getData()).paymentMethods;
                    }
                    if (allPaymentsResult != null) {
                        allPaymentsResult.paymentMethods = ((ParseProvider.PaymentsResult) result.getData()).paymentMethods;
                    }
                    paymentMethodsResult = ((ParseProvider.PaymentsResult) result.getData());
                }
            });
        }).start();
    }

    private final View.OnClickListener clickListenerInfo = v -> {
        infoClick();
    };

    private void infoClick() {
    }

    // cached results are reloaded after 15 minutes
    private final SingleWorker2 dataWorkerAllBills = new SingleWorker2(objects -> {
        // Reloads when forced, when nothing is cached, or when more than 900000 ms have passed;
        // e.g. a load at minute 0 is returned again at minute 10 and reloaded at minute 16.
        if ((Boolean) (objects[0])
                || allPaymentsResult == null
                || (new Date().getTime() - lastCallTimeAllBillsMs) > 900000L
        ) {
            // A failed load stores null, which drops the cache, so the next call reloads whatever
            // the timestamp.
            allPaymentsResult = loadPayments((Boolean) (objects[0]));
            if (allPaymentsResult != null) {
                lastCallTimeAllBillsMs = new Date().getTime();
                // Captured in a local so the posted callback updates this exact object even if the
                // field is replaced later.
                ParseProvider.PaymentsResult loaded = allPaymentsResult;
                handler.post(() -> {
                    if (paymentMethodsResult != null) {
                        loaded.paymentMethods = paymentMethodsResult.paymentMethods;
                    }
                });
            }
        }
        return allPaymentsResult;
    });

    private final SingleWorker2 dataWorkerMyBill = new SingleWorker2(objects -> {
        if ((Boolean) (objects[0])
                || myPaymentsResult == null
                || (new Date().getTime() - lastCallTimeMyBillMs) > 900000L
        ) {
            // Same caching rule as the all-bills worker, using its own timestamp.
            myPaymentsResult = loadPayment((Boolean) (objects[0]));
            if (myPaymentsResult != null) {
                lastCallTimeMyBillMs = new Date().getTime();
                ParseProvider.PaymentsResult loaded = myPaymentsResult;
                handler.post(() -> {
                    if (paymentMethodsResult != null) {
                        loaded.paymentMethods = paymentMethodsResult.paymentMethods;
                    }
                });
            }
        }
        return myPaymentsResult;
    });

    private ParseProvider.PaymentsResult loadPayments(boolean forceRefresh) {
        // Non-admins get null without a network call.
        if (!vivaProfile.isAdmin()) {
            return null;
        }
        // The first argument is true here and false in loadPayment; the other two are the force
        // flag and true.
        DataResult result = DataAccess.getInstance().getPaymentsNative(true, forceRefresh, true);
        // Failures here stay silent, unlike loadPayment, which shows the error view.
        if (result.failed()) {
            // do nothing
            return null;
        } else {
            if (result.hasValidData(ParseProvider.PaymentsResult.class)) {
                ParseProvider.PaymentsResult paymentsResult = (ParseProvider.PaymentsResult) result.getData();
                // The response's own methods are cleared and filled later from
                // paymentMethodsResult, if it exists when the posted callback runs.
                paymentsResult.paymentMethods = null;
                handler.post(() -> {
                    if (paymentMethodsResult != null) {
                        paymentsResult.paymentMethods = paymentMethodsResult.paymentMethods;
                    }
                });
                return paymentsResult;
            }
        }
        return null;
    }

    private ParseProvider.PaymentsResult loadPayment(boolean forceRefresh) {
        DataResult result = DataAccess.getInstance().getPaymentsNative(false, forceRefresh, true);
        // When preProcessResult returns true, this returns null without showing the error view.
        if (preProcessResult(result)) {
            return null;
        } else {
            if (result.failed()) {
                // Posted because displayMajorError changes views.
                handler.post(this::displayMajorError);
                return null;
            } else {
                if (result.hasValidData(ParseProvider.PaymentsResult.class)) {
                    ParseProvider.PaymentsResult paymentsResult = (ParseProvider.PaymentsResult) result.getData();
                    paymentsResult.paymentMethods = null;
                    handler.post(() -> {
                        if (paymentMethodsResult != null) {
                            paymentsResult.paymentMethods = paymentMethodsResult.paymentMethods;
                        }
                    });
                    return paymentsResult;
                } else {
                    // A successful response without PaymentsResult data is treated like a failure.
                    handler.post(this::displayMajorError);
                    return null;
                }
            }
        }
    }

    public ParseProvider.PaymentsResult loadBillPayments() {
        // Called by the child pages; not forced, so a result under 15 minutes old is returned.
        return (ParseProvider.PaymentsResult) dataWorkerAllBills.startWork(false);
    }

    public ParseProvider.PaymentsResult loadMyBillPayment() {
        ParseProvider.PaymentsResult result = (ParseProvider.PaymentsResult) dataWorkerMyBill.startWork(false);
        // The nudge type is compared to "PLAN_UPGRADE" ignoring case; the sheet is requested on
        // the main looper each time a result carrying a nudge is returned.
        if (result != null && result.nudge != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                showNudgeSheet(result.nudge.type.equalsIgnoreCase("PLAN_UPGRADE"), result.nudge.title, result.nudge.description);
            });
        }
        return result;
    }

    public StcLine getPreSelectedLine() {
        return preSelectedLine;
    }

    private final ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);

            // The callback can fire while the fragment has no context.
            if (getContext() == null) {
                return;
            }
            // Any page other than 0 counts as multiple payments.
            if (position != ViewState.MYPOSTPAID.ordinal()) {
                Analytics.with(getContext()).track("PAR - Multiple Payments");
            } else {
                Analytics.with(getContext()).track("PAR - Payment Amount");
                // Replays a deferred nudge; when none was deferred the title is null and
                // showNudgeSheet shows nothing.
                showNudgeSheet(isNudgeUpgradePlan, sheetNudgeTitle, sheetNudgeDescription);
            }
        }
    };

    private void showNudgeSheet(boolean isNudgeUpgradePlan, String title, String description) {
        new Thread(() -> {
            // Read off the main thread and cast to long, matching the long timestamp that
            // onDismissed stores.
            long lastSeenDate = (long) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.MY_BILL_NUDGE_LAST_SEEN_MS);
            new Handler(Looper.getMainLooper()).post(() -> {
                // Stored even when the sheet is not shown, so a later replay from
                // pageChangeCallback uses the same flag.
                this.isNudgeUpgradePlan = isNudgeUpgradePlan;
                // the sheet is shown at most once every 30 days
                if (getContext() != null && title != null && !sheetNudgeShown
                        && (new Date().getTime() - lastSeenDate) > 2592000000L) {
                    // show the sheet only on the my postpaid page, otherwise keep it for later
                    if (vpPostpaidLines.getCurrentItem() == 0) {
                        sheetMyBillNudge = new BottomSheetMyBillNudge(getContext());
                        sheetMyBillNudge.display(title, description, new BottomSheetMyBillNudge.IBottomSheetMyBillNudge() {
                            @Override
                            public void onNudgeOpen() {
                                // Page 0 is the my-postpaid fragment; if it is not available the
                                // sheet stays open.
                                if (((BillPaymentSectionsStateAdapter) vpPostpaidLines.getAdapter()) != null
                                        && ((FragmentBillPaymentMyPostpaid) ((BillPaymentSectionsStateAdapter) vpPostpaidLines.getAdapter()).getFragment(0)) != null) {
                                    ((FragmentBillPaymentMyPostpaid) ((BillPaymentSectionsStateAdapter) vpPostpaidLines.getAdapter()).getFragment(0)).onNudgeClicked(isNudgeUpgradePlan);
                                    sheetMyBillNudge.dismiss();
                                }
                            }

                            @Override
                            public void onNoMoneySave() {

                            }

                            @Override
                            public void onDismissed() {
                                // The timestamp is written on dismissal, so the 30-day wait counts
                                // from when the sheet closes, not from when it opened.
                                sheetMyBillNudge = null;
                                new Thread(() -> {
                                    DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.MY_BILL_NUDGE_LAST_SEEN_MS, new Date().getTime());
                                }).start();
                            }
                        });
                        // Set only after display; the deferred branch leaves it false so a replay
                        // can still show the sheet.
                        sheetNudgeShown = true;
                    } else {
                        // Kept until pageChangeCallback selects page 0 again.
                        this.sheetNudgeTitle = title;
                        this.sheetNudgeDescription = description;
                    }
                }
            });
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // resultCode is ignored; REFRESH or GOBACKTOMAINANDREFRESH refreshes in place, and
            // GOBACKHOMEANDREFRESH is handed to the host activity only when it is an
            // ActionBarActivityBase.
            case 2061:
                if (data != null) {
                    if (data.getIntExtra("REFRESH", 0) == 1
                            || data.getIntExtra("GOBACKTOMAINANDREFRESH", 0) == 1) {
                        refresh(true);
                    } else if (data.getIntExtra("GOBACKHOMEANDREFRESH", 0) == 1) {
                        if (getActivity() != null && getActivity() instanceof ActionBarActivityBase) {
                            ((ActionBarActivityBase) getActivity()).goBackHomeAndRefresh();
                        }
                    }
                }
                break;
            default:
                // Any other request code goes to the base class.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void updateAllFragments(boolean forceRefresh) {
        if (vpPostpaidLines.getAdapter() != null) {
            BillPaymentSectionsStateAdapter stateAdapter = (BillPaymentSectionsStateAdapter) vpPostpaidLines.getAdapter();
            for (int i = 0; i < stateAdapter.getItemCount(); i++) {
                // Pages that do not exist yet come back null and are skipped; the flag is passed
                // as the only update argument.
                FragmentBase fragmentBill = (FragmentBase) stateAdapter.getFragmentById(i);
                if (fragmentBill != null) {
                    fragmentBill.update(forceRefresh);
                }
            }
        }
    }

    public void displayMajorError() {
        // Hides the normal content before the error view is added over it.
        v.findViewById(R.id.clContainer).setVisibility(View.GONE);
        if (isLayoutInflaterInvalid()) {
            return;
        }

        // Removes an earlier error view so repeated failures leave only one.
        if (viewErrorMajor != null) {
            ((RelativeLayout) v).removeView(viewErrorMajor);
        }

        // Added as the last child so it draws above the others; the root view v must be a
        // RelativeLayout for the casts here.
        viewErrorMajor = getLayoutInflater().inflate(R.layout.addons_view_error_major, null);
        ((RelativeLayout) v).addView(viewErrorMajor, ((RelativeLayout) v).getChildCount());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewErrorMajor.getLayoutParams();
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        viewErrorMajor.setLayoutParams(params);
        TextView txtErrorMajorDesc = viewErrorMajor.findViewById(R.id.txtErrorMajorDesc);
        setTextViewHTML(txtErrorMajorDesc, getResources().getString(R.string.err_addons_major), text -> {
            // Only a link whose text contains "reload" clears the error and starts a forced
            // refresh of both workers and all pages.
            if (text.contains("reload")) {
                removeMajorError();
                // try again
                refreshIfNeeded(true);
            }
        });
    }

    public void removeMajorError() {
        v.findViewById(R.id.clContainer).setVisibility(View.VISIBLE);
        // With no error view present, this only makes the container visible again.
        if (viewErrorMajor == null) {
            return;
        }
        ((RelativeLayout) v).removeView(viewErrorMajor);
        viewErrorMajor = null;
    }

    public void hideSheetMyBillNudge() {
        if (sheetMyBillNudge != null) {
            // Any exception from dismiss is ignored, and the reference is cleared either way.
            try {
                sheetMyBillNudge.dismiss();
            } catch (Exception e) {
                // do nothing
            }
            sheetMyBillNudge = null;
        }
    }
}
