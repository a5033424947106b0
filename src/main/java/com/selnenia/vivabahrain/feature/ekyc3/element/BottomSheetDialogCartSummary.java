/*
 * Shows a cart cost breakdown in a bottom sheet before checkout. display() clears and rebuilds the
 * rows in llDetails from the amounts it receives, and every row is inflated from the same item
 * layout. It also renders an HTML disclaimer whose links are redirected to the listener, sets the
 * checkout button's look and clickability, expands the sheet to screen height, shows it and
 * records an analytics screen. Taps on checkout, disclaimer links, the upfront info icon and the
 * VAT subtitle are forwarded to the listener stored by the latest display() call.
 */
package com.selnenia.vivabahrain.feature.ekyc3.element;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryMethod;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.segment.analytics.Analytics;

import java.math.BigDecimal;
import java.util.Objects;

public class BottomSheetDialogCartSummary extends BottomSheetBase {

    private Button btnCheckout;

    private LinearLayout llDetails;

    /**
     * Receives the sheet's user actions; each forwarding method below checks the stored listener
     * for null first, so with no listener a tap only has its local effect.
     */
    public interface IBottomSheetDialogCartSummary {

        void onCheckout();

        void onDismissed();

        void onOpenExternalPage(String page);

        void onTotalUpfrontInfoClicked();
        void onTotalDeviceAmountWhyVatClicked();
    }

    /**
     * Stays null until display() runs and is replaced on every display() call, so taps before the
     * first display() reach no one.
     */
    private IBottomSheetDialogCartSummary listener = null;

    /**
     * loadComponents() must run before initialize(), because initialize() dereferences btnCheckout
     * and would throw if it were still null.
     */
    public BottomSheetDialogCartSummary(Context context) {

        super(context);

        setContentView(R.layout.sheet_ekyc3_cart_summary);

        // Load the components
        loadComponents();

        // initialize
        initialize();
    }

    private void loadComponents() {

        btnCheckout = findViewById(R.id.btnCheckout);

        llDetails = findViewById(R.id.llDetails);
    }

    private void initialize() {

        // Wires checkout at construction time; display() later re-attaches or removes this same
        // listener through enableButtonCheckout()/disableButtonCheckout().
        btnCheckout.setOnClickListener(clickListenerToDelivery);

        // The close control is optional in the layout; the null check lets the sheet build without
        // it.
        View v = findViewById(R.id.txtDetailsClose);
        if (v != null)
            v.setOnClickListener(view -> dismiss());
    }

    /**
     * Every amount is nullable and a null amount drops its row; rows appear in the fixed order of
     * the checks below: upfront, device, overdue, early termination, discount, delivery, promo
     * code, total.
     */
    public void display(String disclaimer,
                        BigDecimal totalUpfront, BigDecimal totalDeviceAmount,
                        BigDecimal overdueAmount, BigDecimal discountAmount,
                        SimDeliveryMethod simDeliveryMethod, BigDecimal deliveryCharges, BigDecimal promoCodeAmount,
                        BigDecimal totalAmountToPay, BigDecimal earlyTerminationCharges, boolean enableButton, IBottomSheetDialogCartSummary listener) {

        this.listener = listener;

        // Clears rows left by an earlier display() call so that showing the same sheet again does
        // not duplicate them.
        llDetails.removeAllViews();

        // Objects.requireNonNull throws a NullPointerException if the layout has no txtDisclaimer,
        // rather than failing later inside setTextViewHTML.
        TextView txtDisclaimer = (TextView) Objects.requireNonNull(findViewById(R.id.txtDisclaimer));
        setTextViewHTML(txtDisclaimer, disclaimer,
                this::openExternalPage);

        if (totalUpfront != null) {

            View view = getTotalUpfrontView(totalUpfront);
            llDetails.addView(view);
        }

        if (totalDeviceAmount != null) {

            View view = getTotalDeviceAmountView(totalDeviceAmount);
            llDetails.addView(view);
        }

        if (overdueAmount != null) {

            View view = getOverdueAmountView(overdueAmount);
            llDetails.addView(view);
        }

        // Only a strictly positive charge adds a row; zero or a negative value hides it, for
        // example 0.00 shows nothing while 12.5 shows a row.
        if (earlyTerminationCharges != null && earlyTerminationCharges.doubleValue() > 0) {

            View view = getEarlyTerminationView(earlyTerminationCharges);
            llDetails.addView(view);
        }

        if (discountAmount != null) {

            View view = getDiscountView(discountAmount);
            llDetails.addView(view);
        }

        // Both values are required because the delivery row takes its title from the delivery
        // method and its amount from the charge.
        if (deliveryCharges != null && simDeliveryMethod != null) {

            View view = getDeliveryView(simDeliveryMethod.getTitle(), deliveryCharges);
            llDetails.addView(view);
        }

        // Positive amounts only, matching the early-termination rule; unlike the other rows, this
        // value is shown with a leading minus sign and formatted with 3 instead of 2.
        if (promoCodeAmount != null && promoCodeAmount.doubleValue() > 0) {

            View view = getPromoCodeView(promoCodeAmount);
            llDetails.addView(view);
        }

        if (totalAmountToPay != null) {

            View view = getTotalAmountToPayView(totalAmountToPay);
            llDetails.addView(view);
        }

        // A peek height equal to the screen height, together with the expanded state, makes the
        // sheet open at full height instead of at the default collapsed peek.
        getBehavior().setPeekHeight(Environment.getScreenSize(getContext()).y);
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        // Dialog keeps a single show listener, so each display() call replaces the previous one;
        // once shown, the Material sheet container is stretched to the system display height.
        setOnShowListener(dialog -> {
            FrameLayout bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                params.height = Resources.getSystem().getDisplayMetrics().heightPixels;
                bottomSheet.setLayoutParams(params);
            }
        });

        // The flag controls both the styling and whether any click listener is attached, so a
        // disabled button ignores taps completely.
        if (enableButton)
            enableButtonCheckout();
        else
            disableButtonCheckout();

        // Shown only after all rows and the button state are set; the analytics screen event is
        // sent on every display() call, including repeat ones.
        show();

        Analytics.with(getContext()).screen("EKYC - Proceed to Checkout");
    }

    /**
     * This is the only row whose info icon is wired to a callback; its subtitle is hidden.
     */
    private View getTotalUpfrontView(BigDecimal totalUpfront) {

        // Inflated with no parent, so the row's layout params come from llDetails when addView
        // attaches it.
        View view = getLayoutInflater().inflate(R.layout.item_ekyc3_cart_details_2, null);

        ((TextView) view.findViewById(R.id.txtDetailsTitle)).setText(R.string.ekyc3_cart_summary_totalupfront);
        ((TextView) view.findViewById(R.id.txtDetailsValue)).setText("BD " + Environment.formatBigDecimal(totalUpfront, 2).toPlainString());

        // Handle the info icon click
        view.findViewById(R.id.ivDetailsInfo).setOnClickListener(v -> totalUpfrontInfoClick());

        view.findViewById(R.id.txtDetailsSubTitle).setVisibility(View.GONE);

        return view;
    }

    /**
     * The info icon is hidden, but the subtitle is shown with the VAT explanation text and is the
     * clickable part of this row.
     */
    private View getTotalDeviceAmountView(BigDecimal totalDeviceAmount) {

        View view = getLayoutInflater().inflate(R.layout.item_ekyc3_cart_details_2, null);

        ((TextView) view.findViewById(R.id.txtDetailsTitle)).setText(R.string.ekyc3_cart_summary_totaldeviceamount);
        ((TextView) view.findViewById(R.id.txtDetailsValue)).setText("BD " + Environment.formatBigDecimal(totalDeviceAmount, 2).toPlainString());

        // Hide the info icon
        view.findViewById(R.id.ivDetailsInfo).setVisibility(View.GONE);

        view.findViewById(R.id.txtDetailsSubTitle).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.txtDetailsSubTitle)).setText(R.string.ekyc3_cart_summary_totaldeviceamount_whyvat);
        view.findViewById(R.id.txtDetailsSubTitle).setOnClickListener(v -> totalDeviceAmountWhyVatClick());

        return view;
    }

    private View getOverdueAmountView(BigDecimal overdueAmount) {

        View view = getLayoutInflater().inflate(R.layout.item_ekyc3_cart_details_2, null);

        ((TextView) view.findViewById(R.id.txtDetailsTitle)).setText(R.string.eoa_receipt_outstanding);
        ((TextView) view.findViewById(R.id.txtDetailsValue)).setText("BD " + Environment.formatBigDecimal(overdueAmount, 2).toPlainString());

        // The info icon is left visible, but no click handler is set on it here.
        view.findViewById(R.id.ivDetailsInfo).setVisibility(View.VISIBLE);

        view.findViewById(R.id.txtDetailsSubTitle).setVisibility(View.VISIBLE);
        // Because this runs after the line above, the subtitle ends up hidden.
        view.findViewById(R.id.txtDetailsSubTitle).setVisibility(View.GONE);

        return view;
    }

    /**
     * The value is tinted green and, unlike the promo row, has no minus sign.
     */
    private View getDiscountView(BigDecimal discount) {

        View view = getLayoutInflater().inflate(R.layout.item_ekyc3_cart_details_2, null);

        ((TextView) view.findViewById(R.id.txtDetailsTitle)).setText(R.string.ekyc3_cart_summary_discount);
        ((TextView) view.findViewById(R.id.txtDetailsValue)).setText("BD " + Environment.formatBigDecimal(discount, 2).toPlainString());
        ((TextView) view.findViewById(R.id.txtDetailsValue)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorgreen));

        // Hide the info icon
        view.findViewById(R.id.ivDetailsInfo).setVisibility(View.GONE);

        view.findViewById(R.id.txtDetailsSubTitle).setVisibility(View.GONE);

        return view;
    }

    private View getEarlyTerminationView(BigDecimal discount) {

        View view = getLayoutInflater().inflate(R.layout.item_ekyc3_cart_details_2, null);

        ((TextView) view.findViewById(R.id.txtDetailsTitle)).setText(R.string.et_device_settlement);
        ((TextView) view.findViewById(R.id.txtDetailsValue)).setText("BD " + Environment.formatBigDecimal(discount, 2).toPlainString());

        // Hide the info icon
        view.findViewById(R.id.ivDetailsInfo).setVisibility(View.GONE);

        view.findViewById(R.id.txtDetailsSubTitle).setVisibility(View.GONE);

        return view;
    }

    private View getPromoCodeView(BigDecimal amount) {

        View view = getLayoutInflater().inflate(R.layout.item_ekyc3_cart_details_2, null);

        ((TextView) view.findViewById(R.id.txtDetailsTitle)).setText(R.string.apc_title);
        ((TextView) view.findViewById(R.id.txtDetailsValue)).setText("- BD " + Environment.formatBigDecimal(amount, 3).toPlainString());
        ((TextView) view.findViewById(R.id.txtDetailsValue)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorgreen));

        // Hide the info icon
        view.findViewById(R.id.ivDetailsInfo).setVisibility(View.GONE);

        view.findViewById(R.id.txtDetailsSubTitle).setVisibility(View.GONE);

        return view;
    }

    /**
     * The title is the caller's string, not a string resource, so it appears exactly as the
     * delivery method supplies it.
     */
    private View getDeliveryView(String title, BigDecimal deliveryCharge) {

        View view = getLayoutInflater().inflate(R.layout.item_ekyc3_cart_details_2, null);

        ((TextView) view.findViewById(R.id.txtDetailsTitle)).setText(title);
        ((TextView) view.findViewById(R.id.txtDetailsValue)).setText("BD " + Environment.formatBigDecimal(deliveryCharge, 2).toPlainString());

        // Hide the info icon
        view.findViewById(R.id.ivDetailsInfo).setVisibility(View.GONE);

        view.findViewById(R.id.txtDetailsSubTitle).setVisibility(View.GONE);

        return view;
    }

    private View getTotalAmountToPayView(BigDecimal totalAmountToPay) {

        View view = getLayoutInflater().inflate(R.layout.item_ekyc3_cart_details_2, null);

        ((TextView) view.findViewById(R.id.txtDetailsTitle)).setText(R.string.ekyc3_cart_summary_totalamounttopay);
        ((TextView) view.findViewById(R.id.txtDetailsValue)).setText("BD " + Environment.formatBigDecimal(totalAmountToPay, 2).toPlainString());

        // Hide the info icon
        view.findViewById(R.id.ivDetailsInfo).setVisibility(View.GONE);

        view.findViewById(R.id.txtDetailsSubTitle).setVisibility(View.GONE);

        return view;
    }

    /**
     * Removing the click listener, not only restyling, is what keeps a disabled checkout from
     * firing.
     */
    private void disableButtonCheckout() {

        btnCheckout.setBackgroundResource(R.drawable.button_disabled);
        btnCheckout.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
        btnCheckout.setOnClickListener(null);
    }

    private void enableButtonCheckout() {

        btnCheckout.setBackgroundResource(R.drawable.rippleeffectbutton);
        btnCheckout.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
        btnCheckout.setOnClickListener(clickListenerToDelivery);
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * initialize() attaches it.
     */
    private final View.OnClickListener clickListenerToDelivery = v -> toDeliveryClick();

    /**
     * Dismisses the sheet before notifying the listener; with no listener, the tap only closes the
     * sheet.
     */
    private void toDeliveryClick() {

        dismiss();

        if (this.listener != null)
            this.listener.onCheckout();
    }

    /**
     * Reached from disclaimer links through makeLinkClickable, carrying the link's href as the
     * page.
     */
    private void openExternalPage(String page) {

        if (this.listener != null)
            this.listener.onOpenExternalPage(page);
    }

    private void totalUpfrontInfoClick() {

        if (this.listener != null)
            this.listener.onTotalUpfrontInfoClicked();
    }

    private void totalDeviceAmountWhyVatClick() {

        if (this.listener != null)
            this.listener.onTotalDeviceAmountWhyVatClicked();
    }

    // Set text view with HTML
    private void setTextViewHTML(TextView txt, String html, ActionBarActivityBase.IURLLink urlLink) {

        // LinkMovementMethod is required for taps on ClickableSpans to reach their onClick;
        // without it the links would show but do nothing.
        txt.setLinksClickable(true);
        txt.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence sequence = Html.fromHtml(html);
        // Copies the parsed HTML into a mutable builder so that its URLSpans can be swapped for
        // custom spans.
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // Collects every link over the whole text; with no links the text is set unchanged.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span, urlLink);
        }
        txt.setText(strBuilder);
    }

    /**
     * Replaces one URLSpan with a ClickableSpan over the same range and flags, so the tap goes to
     * urlLink instead of the default link handling; for example, tapping the text of <a
     * href="terms">Terms</a> calls onLinkClicked("terms"), which reaches
     * onOpenExternalPage("terms").
     */
    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span, final ActionBarActivityBase.IURLLink urlLink) {

        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(android.view.View view) {
                // Pass the link URL to the listener
                if (urlLink != null)
                    urlLink.onLinkClicked(span.getURL());
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        // Removing the original span leaves only the ClickableSpan to handle the tap.
        strBuilder.removeSpan(span);
    }
}
