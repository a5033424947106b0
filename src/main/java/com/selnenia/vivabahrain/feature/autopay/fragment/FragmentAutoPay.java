/*
 * Loads the auto-pay state of the user's lines on a background thread and renders it as skeleton
 * placeholders, a no-lines view, an error panel or one summary row per account. Every reload goes
 * through loadAutoPay; refreshIfNeeded and update choose when to call it by comparing
 * lastCallTimeMs with a 900000 ms (15 minute) window, and autoPayResult holds the last valid
 * result. Each row's button carries its AutoPayAccount as a view tag. The two click listeners read
 * that tag and open the summary or status screen with request codes 2069 or 2071. onActivityResult
 * then uses the extras those screens return to reload or to send the user home.
 */
package com.selnenia.vivabahrain.feature.autopay.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.autopay.ActivityAutoPayStatus;
import com.selnenia.vivabahrain.feature.autopay.ActivityAutoPaySummary;
import com.selnenia.vivabahrain.feature.autopay.model.AutoPayAccount;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.segment.analytics.Analytics;

import java.util.Date;

public class FragmentAutoPay extends FragmentBase {

    /**
     * Container for the rendered rows, looked up once in loadComponents; every rendering pass
     * empties it with removeAllViews before adding views.
     */
    private LinearLayout llContent;
    /**
     * Epoch milliseconds, set when a load starts and again when a valid result arrives, so the 15
     * minute staleness window counts from the latest successful response.
     */
    private long lastCallTimeMs = 0;
    /**
     * Null until the first valid response; while null, refreshIfNeeded and update treat the data
     * as stale, and the click handlers read paymentMethods from it.
     */
    private ParseProvider.AutoPayResult autoPayResult = null;
    /**
     * The error panel currently attached to v, kept so it can be removed before another is
     * inflated and so panels never stack.
     */
    private View viewErrorMajor = null;
    /**
     * Both listeners cast the clicked view's tag, so any view they are attached to must carry an
     * AutoPayAccount tag, as getViewAccount sets on btnCta.
     */
    private final View.OnClickListener clickListenerViewDetails = v -> viewDetailsClick((AutoPayAccount) v.getTag());
    private final View.OnClickListener clickListenerSetup = v -> setupClick((AutoPayAccount) v.getTag());
    /**
     * Set once a child screen reports a change; after that a back press leaves through
     * goBackHomeAndRefresh instead of normal fragment back handling.
     */
    private boolean refreshHomeOnBack = false;

    @Override
    protected int getContentView() {
        return R.layout.fragment_autopay;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The two codes match setupClick (2069) and viewDetailsClick (2071); resultCode is
        // ignored, and any other code is passed to the base class.
        if (requestCode == 2069 || requestCode == 2071) {

            if (data != null) {
                // Missing extras read as 0, so a returned intent without flags changes nothing;
                // either refresh flag reloads now and also arms a refresh of home on back.
                if (data.getIntExtra("REFRESH", 0) == 1 || data.getIntExtra("GOBACKTOMAINANDREFRESH", 0) == 1) {
                    refresh(true);
                    refreshHomeOnBack = true;
                } else if (data.getIntExtra("GOBACKHOMEANDREFRESH", 0) == 1) {
                    // When the host is not an ActionBarActivityBase, this flag is silently
                    // ignored.
                    if (getActivity() != null && getActivity() instanceof ActionBarActivityBase) {
                        ((ActionBarActivityBase) getActivity()).goBackHomeAndRefresh();
                        return;
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        loadComponents();


    }

    @Override
    protected void onInitializeListeners(Context context) {

    }

    @Override
    public boolean refreshIfNeeded(boolean force) {
        // Example: lastCallTimeMs 1000000 and now 1900001 gives 900001 > 900000, so it reloads;
        // any reload here passes true, and the method returns true in every case.
        if (force || autoPayResult == null || new Date().getTime() - lastCallTimeMs > 900000L)
            refresh(true);
        return true;
    }

    @Override
    protected void onRefreshNeeded() {
        refresh(true);
    }

    @Override
    public void update(Object... args) {
        // Always reloads, but the flag reaching getAutoPay is true only when nothing is loaded yet
        // or the last load is over 900000 ms old.
        refresh(
                autoPayResult == null || new Date().getTime() - lastCallTimeMs > 900000L
        );
    }

    @Override
    public boolean tryGoBackInFragment() {
        if (refreshHomeOnBack) {
            goBackHomeAndRefresh();
            return true;
        } else {
            return super.tryGoBackInFragment();
        }
    }

    private void loadComponents() {

        llContent = v.findViewById(R.id.llContent);
    }

    private void refresh(boolean forced) {
        loadAutoPay(forced);
    }

    /**
     * svContent is hidden before the inflater check, so with an invalid inflater the scroll
     * content disappears without a panel replacing it.
     */
    public void displayMajorError() {
        v.findViewById(R.id.svContent).setVisibility(View.GONE);
        if (isLayoutInflaterInvalid())
            return;
        if (viewErrorMajor != null)
            ((RelativeLayout) v).removeView(viewErrorMajor);
        // Inflated with no parent and added at index getChildCount(), so the panel is drawn above
        // every other child; addView supplies RelativeLayout params, which makes the cast below
        // hold.
        viewErrorMajor = getLayoutInflater().inflate(R.layout.view_error_major_withreload, null);
        ((RelativeLayout) v).addView(viewErrorMajor, ((RelativeLayout) v).getChildCount());
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewErrorMajor.getLayoutParams();
        layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        viewErrorMajor.setLayoutParams(layoutParams);
        // The callback gets the clicked text; only text containing "reload" removes the panel and
        // forces a new load.
        setTextViewHTML((TextView) viewErrorMajor.findViewById(R.id.txtErrorMajorDesc), getResources().getString(R.string.err_major), text -> {
            if (text.contains("reload")) {
                removeMajorError();
                refreshIfNeeded(true);
            }
        });
    }

    /**
     * Safe to call with no panel attached: svContent is still made visible, which loadAutoPay
     * relies on.
     */
    public void removeMajorError() {

        v.findViewById(R.id.svContent).setVisibility(View.VISIBLE);

        if (viewErrorMajor == null)
            return;
        ((RelativeLayout) v).removeView(viewErrorMajor);
        viewErrorMajor = null;
    }

    /**
     * Undoes the visibility changes made by showNoLines so a new load starts from the content
     * view.
     */
    private void clearContent() {
        v.findViewById(R.id.svContent).setVisibility(View.VISIBLE);
        v.findViewById(R.id.viewNoLines).setVisibility(View.INVISIBLE);
    }

    /**
     * Two identical placeholder rows shimmer during loading; the payment-method skeleton and
     * separator are hidden, as a disabled account row would show them.
     */
    private void showSkeletons() {
        if (isLayoutInflaterInvalid()) return;
        if (getActivity() == null) return;
        if (getContext() == null) return;
        llContent.removeAllViews();

        View viewLine = getLayoutInflater().inflate(R.layout.view_autopay_summary_line, null);
        llContent.addView(viewLine);
        ((SkeletonLayout) viewLine.findViewById(R.id.skeletonAutoPayLine)).showSkeleton();
        ((SkeletonLayout) viewLine.findViewById(R.id.skeletonAutoPayStatus)).showSkeleton();
        ((SkeletonLayout) viewLine.findViewById(R.id.skeletonAutoPayPaymentMethod)).showSkeleton();
        viewLine.findViewById(R.id.skeletonAutoPayPaymentMethod).setVisibility(View.GONE);
        ((SkeletonLayout) viewLine.findViewById(R.id.skeletonAutoPayCta)).showSkeleton();
        viewLine.findViewById(R.id.llAutoPayLineSeperator).setVisibility(View.GONE);

        viewLine = getLayoutInflater().inflate(R.layout.view_autopay_summary_line, null);
        llContent.addView(viewLine);
        ((SkeletonLayout) viewLine.findViewById(R.id.skeletonAutoPayLine)).showSkeleton();
        ((SkeletonLayout) viewLine.findViewById(R.id.skeletonAutoPayStatus)).showSkeleton();
        ((SkeletonLayout) viewLine.findViewById(R.id.skeletonAutoPayPaymentMethod)).showSkeleton();
        viewLine.findViewById(R.id.skeletonAutoPayPaymentMethod).setVisibility(View.GONE);
        ((SkeletonLayout) viewLine.findViewById(R.id.skeletonAutoPayCta)).showSkeleton();
        viewLine.findViewById(R.id.llAutoPayLineSeperator).setVisibility(View.GONE);
    }

    private void showContent(ParseProvider.AutoPayResult autoPayResult) {
        if (isLayoutInflaterInvalid()) return;
        llContent.removeAllViews();
        // When no account has auto-pay enabled, a promotional header goes first; its close button
        // removes child 0, which is that header because it is added before any row.
        if (autoPayResult.autoPayEnabledCount == 0) {
            //Need to show PeaceOfMind
            View viewPeace = getLayoutInflater().inflate(R.layout.view_autopay_peaceofmind, null);
            viewPeace.findViewById(R.id.ivHeaderClose).setOnClickListener(view -> llContent.removeViewAt(0));
            llContent.addView(viewPeace);
        }
        for (AutoPayAccount account : autoPayResult.accounts) {
            if (isLayoutInflaterInvalid()) return;
            if (getActivity() == null) return;
            if (getContext() == null) return;
            View viewLine = null;
            // Matching is case-insensitive and by substring, so any status containing "pending"
            // gets the reduced row, and a null status falls through to the normal row.
            if (account.getStatus() != null && account.getStatus().toLowerCase().contains("pending")) {
                viewLine = getViewAccountPending(account);
            } else {
                viewLine = getViewAccount(account);
            }

            // Non-admins still see every row, but the call-to-action button is greyed out and
            // loses its click listener.
            if (!vivaProfile.isAdmin()) {
                disableButton((Button) viewLine.findViewById(R.id.btnCta));
            }
            llContent.addView(viewLine);
        }
    }

    private void disableButton(Button btn) {
        if (getContext() == null) return;
        btn.setBackgroundResource(R.drawable.button_disabled);
        btn.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
        btn.setOnClickListener(null);
    }

    private void showNoLines() {
        if (isLayoutInflaterInvalid()) return;
        if (getActivity() == null) return;
        if (getContext() == null) return;

        v.findViewById(R.id.svContent).setVisibility(View.INVISIBLE);
        v.findViewById(R.id.viewNoLines).setVisibility(View.VISIBLE);
    }

    private View getViewAccount(AutoPayAccount account) {
        View viewLine = getLayoutInflater().inflate(R.layout.view_autopay_summary_line, null);
        ((TextView) viewLine.findViewById(R.id.txtAutoPayLine)).setText(account.getMsisdnForDisplay());
        ((TextView) viewLine.findViewById(R.id.txtAutoPayStatusValue)).setText(account.isEnabled() ? R.string.autopay_summary_status_on : R.string.autopay_summary_status_off);
        ((TextView) viewLine.findViewById(R.id.txtAutoPayStatusValue)).setTextColor(account.isEnabled() ? ContextCompat.getColor(requireContext(), R.color.colorgreen) : ContextCompat.getColor(requireContext(), R.color.colorred));
        ((Button) viewLine.findViewById(R.id.btnCta)).setText(account.isEnabled() ? R.string.autopay_viewdetails : R.string.autopay_setup);
        // The payment-method block shows only for enabled accounts, and the button opens details
        // when enabled or setup when disabled.
        viewLine.findViewById(R.id.viewAutoPayPaymentMethod).setVisibility(account.isEnabled() ? View.VISIBLE : View.GONE);
        viewLine.findViewById(R.id.btnCta).setTag(account);

        viewLine.findViewById(R.id.btnCta).setOnClickListener(account.isEnabled() ? clickListenerViewDetails : clickListenerSetup);

        //Payment Method
        if (account.isEnabled()) {
            // A result of -1 means no icon is known for the card type, so the image is hidden
            // rather than left empty.
            int cardIcon = PaymentMethod.getCardIconResID(account.getCardType());
            View viewPayment = viewLine.findViewById(R.id.viewAutoPayPaymentMethod);
            ImageView iv = viewPayment.findViewById(R.id.ivAutoPayPaymentMethod);
            if (cardIcon != -1)
                iv.setImageResource(cardIcon);
            else
                iv.setVisibility(View.GONE);

            ((TextView) viewPayment.findViewById(R.id.txtAutoPayPaymentMethod)).setText("XXXX-" + account.getLastFourDigits());
            ((TextView) viewPayment.findViewById(R.id.txtAutoPayPaymentMethodStatusValue)).setText(account.getCardStatus());

            // Tints the status badge background with the account's colour string; Color.parseColor
            // throws IllegalArgumentException if that string is not a parsable colour.
            viewPayment.findViewById(R.id.txtAutoPayPaymentMethodStatusValue).getBackground().setColorFilter(Color.parseColor(account.getStatusColor()), PorterDuff.Mode.SRC_ATOP);
        }
        return viewLine;
    }

    /**
     * Pending rows show only the line number and a pending status coloured from the account; the
     * payment and action skeletons and the payment separator are hidden.
     */
    private View getViewAccountPending(AutoPayAccount account) {
        View viewLine = getLayoutInflater().inflate(R.layout.view_autopay_summary_line, null);
        ((TextView) viewLine.findViewById(R.id.txtAutoPayLine)).setText(account.getMsisdnForDisplay());
        viewLine.findViewById(R.id.skeletonAutoPayPaymentMethod).setVisibility(View.GONE);
        viewLine.findViewById(R.id.skeletonAutoPayCta).setVisibility(View.GONE);
        TextView txtStatus = viewLine.findViewById(R.id.txtAutoPayStatusValue);
        txtStatus.setText(R.string.autopay_status_pending);
        txtStatus.setTextColor(Color.parseColor(account.getStatusColor()));
        viewLine.findViewById(R.id.llSeperatorPaymentLine).setVisibility(View.GONE);
        return viewLine;
    }

    private void loadAutoPay(boolean hardCall) {
        if (isLayoutInflaterInvalid()) return;
        if (getActivity() == null) return;
        if (getContext() == null) return;
        // Stamping the time before the request means a stale-triggered refresh within the next 15
        // minutes is skipped even while this load is still running.
        lastCallTimeMs = new Date().getTime();
        clearContent();
        removeMajorError();
        // The order matters: the no-lines and error views are reset before the skeletons appear,
        // so old states never show under the placeholders.
        showSkeletons();
        new Thread(() -> {
            // The data call runs off the UI thread; its result is handed back through handler
            // before any view is touched.
            DataResult result = DataAccess.getInstance().getAutoPay(hardCall, true);
            handler.post(() -> {
                // When preProcessResult returns true, nothing further is done with this result
                // here.
                if (preProcessResult(result))
                    return;
                if (result.failed()) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // Only failures carrying an API error show a dialog, and dismissing it
                        // finishes the host activity.
                        if (result.failedWithApiError())
                            displayApiError(result.getApiError(), () -> {
                                if (getActivity() != null)
                                    getActivity().finish();
                            });
                    });
                } else if (!result.hasValidData(ParseProvider.AutoPayResult.class)) {
                    // A response lacking valid AutoPayResult data shows a generic error, whose
                    // dismissal also finishes the activity.
                    new Handler(Looper.getMainLooper()).post(() -> displayErrorDialog(R.string.err_generic, () -> {
                        if (getActivity() != null)
                            getActivity().finish();

                    }));
                } else {
                    if (!vivaProfile.isAdmin())
                        handler.postDelayed(() -> {
                            if (getActivity() != null && getActivity() instanceof ActionBarActivityBase) {
                                ((ActionBarActivityBase) getActivity()).displaySTCDialog(R.string.autopay_nonadmin_notallowed_title, R.string.autopay_nonadmin_notallowed_message, R.string.generic_ok);
                            }
                        }, 500);
                    this.autoPayResult = (ParseProvider.AutoPayResult) result.getData();
                    lastCallTimeMs = new Date().getTime();
                    // An empty account list swaps the scroll content for the no-lines view instead
                    // of rendering rows.
                    if (this.autoPayResult.accounts.size() == 0) {
                        showNoLines();
                    } else {
                        showContent(this.autoPayResult);
                    }
                }
            });
        }).start();
    }

    private void setupClick(AutoPayAccount account) {
        // autoPayResult is used below without a null check; these handlers only reach rows built
        // by showContent, which runs after it is assigned.
        if (getActivity() == null || getContext() == null) return;
        Intent intent = new Intent(getActivity(), ActivityAutoPaySummary.class);
        intent.putParcelableArrayListExtra("PaymentMethodLIST", autoPayResult.paymentMethods);
        intent.putExtra("AutoPayAccount", account);
        // The source is passed as the enum's ordinal int under the enum's simple class name as
        // key.
        intent.putExtra(ActivityAutoPaySummary.Source.class.getSimpleName(), ActivityAutoPaySummary.Source.AUTOPAY.ordinal());
        startActivityForResult(intent, 2069);
        Analytics.with(getContext()).track("AP - Setup AutoPay clicked");
    }

    private void viewDetailsClick(AutoPayAccount account) {
        if (getActivity() == null || getContext() == null) return;
        Intent intent = new Intent(getActivity(), ActivityAutoPayStatus.class);
        intent.putParcelableArrayListExtra("PaymentMethodLIST", autoPayResult.paymentMethods);
        intent.putExtra("AutoPayAccount", account);
        intent.putExtra(ActivityAutoPayStatus.Source.class.getSimpleName(), ActivityAutoPayStatus.Source.AUTOPAY.ordinal());
        startActivityForResult(intent, 2071);
        Analytics.with(getContext()).track("AP - View Details Clicked");
    }
}
