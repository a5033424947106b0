/*
 * Shows one addon in a bottom sheet: a validity line with its state, an optional price panel with
 * a discount or tag, a grid of benefit cells placed two per row, an optional description, web link
 * and supported-countries row, and an action button that activates or deactivates the addon. A
 * caller builds the sheet with the line number, the prepaid flag and the balance, then calls
 * display, displayRestricted or displayViewOnly. These store the addon and listener in fields that
 * the click handlers read later. Button taps go through actClick, which opens the suspended-addon
 * screen, reports a low prepaid balance, or sends the activation or deactivation request on a
 * worker thread. While a request runs, lockSheet and the disabled cancel flags keep the sheet
 * open; the result is posted back to the main thread, where the sheet closes and the listener is
 * told of success or failure.
 */
package com.selnenia.vivabahrain.feature.addons.revamp.element;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.addons.revamp.ActivityAddonSuspended;
import com.selnenia.vivabahrain.feature.addons.revamp.model.AddonBenefit;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonHistory;
import com.selnenia.vivabahrain.feature.addons.revamp.model.base.StcAddon;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class BottomSheetDialogAddonDetails extends BottomSheetBase {
    /**
     * Host activity, used only to open the addon's external benefits link in its web view.
     */
    private final ActionBarActivityBase activityBase;
    /**
     * Line number. Activation and deactivation calls get it as given; pending-request lookups get
     * it after Environment.removeCodeFromMsisdn strips its code.
     */
    private final String msisdn;
    /**
     * Together with prepaidBalance, decides both the button wording and whether a tap sends a
     * request or reports a low balance; a postpaid line never takes the low-balance path.
     */
    private final boolean isPrepaidService;
    private final double prepaidBalance;
    /**
     * Where the sheet was opened from; MY_PLANS changes how a suspended addon's state is worded in
     * the validity line.
     */
    private final Source source;
    /**
     * Addon being shown, null until display runs. The click handlers, hideLoading and the
     * countries row all dereference it, so display must be called before any of them can run.
     */
    private StcAddon addon = null;
    private Button btnAddonAct;
    private LinearLayout llAddonDetails;
    private View pbButtonLoading;
    /**
     * True only while an activation or deactivation request runs; the close icon and back press
     * are ignored while it is set.
     */
    private boolean lockSheet = false;
    /**
     * Chosen by displayActButton from whether the addon is active, then read by actClick to pick
     * between sending an activation and asking to confirm a deactivation.
     */
    private ActState actState = ActState.ACTIVATE;
    /**
     * Set only by displayRestricted and never cleared, so on this instance every later activate
     * tap opens the suspended-addon screen instead of sending a request.
     */
    private boolean hasSuspendedRecurrentAddon = false;

    /**
     * Closes this sheet unless an activation request is in progress.
     */
    private final OnSingleClickListener clickListenerClose = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            if (!lockSheet)
                dismiss();
        }
    };

    /**
     * This is addon activation/deactivation detection single click listener.
     */
    private final OnSingleClickListener clickListenerAddonAct = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            actClick();
        }
    };

    /**
     * Opens the full, searchable list of countries; displaySupportedCountries attaches it only
     * when the addon lists more than one country.
     */
    private final View.OnClickListener clickListenerCountries = view -> showSheetSupportedCountries();
    /**
     * Set by display. activate and deactivate call it on the main thread after their request
     * finishes, so it must be non-null before any button tap.
     */
    private IBottomSheetDialogAddonDetails listener = null;
    /**
     * Set only by displayRestricted; while it is null, an activate tap on a restricted sheet does
     * nothing at all.
     */
    private Activity parentActivity = null;

    /**
     * The content view is set before loadComponents because findViewById finds nothing until a
     * layout is attached. The constructor only wires views; nothing is shown until a display
     * method runs.
     */
    public BottomSheetDialogAddonDetails(ActionBarActivityBase activity, Source source, String msisdn, boolean isPrepaidService, double prepaidBalance) {
        super(activity);
        this.setContentView(R.layout.sheet_addons_addon_details);
        this.activityBase = activity;
        this.isPrepaidService = isPrepaidService;
        this.prepaidBalance = prepaidBalance;
        this.msisdn = msisdn;
        this.source = source;

        loadComponents();
        initialize();
    }

    @Override
    public void onBackPressed() {
        // Back press is swallowed while a request runs, matching the close icon, so the sheet that
        // will receive the result cannot be closed early.
        if (!lockSheet)
            super.onBackPressed();
    }

    /**
     * Load XML components elements and keep references.
     */
    private void loadComponents() {
        btnAddonAct = findViewById(R.id.btnAddonAct);
        // The field points at the benefits container, which display clears and displayAddonDetails
        // fills with inflated two-cell rows.
        llAddonDetails = findViewById(R.id.llAddonBenefits);
        pbButtonLoading = findViewById(R.id.pbButtonLoading);
    }

    /**
     * Initialize the UI elements of XML components.
     */
    private void initialize() {
        // Activate and deactivate share this one listener; actClick reads actState to decide which
        // action a tap means.
        btnAddonAct.setOnClickListener(clickListenerAddonAct);

        View _temp_close = findViewById(R.id.ivDetailsClose);
        // The close icon is optional in the layout, so it is wired only when found.
        if (_temp_close != null)
            _temp_close.setOnClickListener(clickListenerClose);
    }

    /**
     * Shows the addon like display, then hides the action button and its spacer. Because this runs
     * after display has already called show(), the button is set up first and only then removed,
     * so taps never reach actClick from this sheet.
     */
    public void displayViewOnly(StcAddon addon, HashMap<String, String> benefitsHashMap, IBottomSheetDialogAddonDetails listener) {
        this.display(addon, benefitsHashMap, listener);
        btnAddonAct.setVisibility(View.GONE);
        findViewById(R.id.viewSpace).setVisibility(View.GONE);
    }

    /**
     * Display Addon information into this sheet.
     *
     * @param newAddon      Addon object to be displayed.
     * @param benefitsHashMap List of benefits having appropriate icons.
     * @param listener      Switch notifier.
     */
    public void display(final StcAddon newAddon, HashMap<String, String> benefitsHashMap, IBottomSheetDialogAddonDetails listener) {
        // Both values are kept in fields because displaySupportedCountries, the click handlers and
        // hideLoading read them after this method returns.
        this.addon = newAddon;
        this.listener = listener;

        // Clearing first stops a second display call on the same instance from appending rows
        // after the ones already shown.
        llAddonDetails.removeAllViews();

        TextView _temp;
        if ((_temp = findViewById(R.id.txtAddonTitle)) != null)
            _temp.setText(newAddon.getDisplayName());

        // Once the dialog appears, the sheet's behavior is switched to expanded, so it opens at
        // full content height instead of its peek height.
        setOnShowListener(dialog -> {
            FrameLayout bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });



        // Content is filled before show() so the sheet opens already populated and the expand
        // listener above measures the final layout.
        displayContent(newAddon, benefitsHashMap);
        this.show();


        // A Segment screen event is recorded on every display, including calls made through
        // displayRestricted and displayViewOnly.
        Analytics.with(getContext()).screen("Addon - Details");
    }

    /**
     * Display Recurrent Addon possible state.
     *
     * @param addon         Addon item to activate.
     * @param benefitsHashMap List of benefits having appropriate icons.
     */
    public void displayRestricted(Activity parentActivity, StcAddon addon, HashMap<String, String> benefitsHashMap, IBottomSheetDialogAddonDetails listener) {
        // Both fields are set before display so that, when display finishes and the user taps
        // activate, actClick already routes to the suspended-addon screen.
        this.parentActivity = parentActivity;
        this.hasSuspendedRecurrentAddon = true;
        display(addon, benefitsHashMap, listener);
    }

    /**
     * Display Addon information into this sheet.
     *
     * @param newAddon      Addon object to be displayed.
     * @param benefitsHashMap List of benefits having appropriate icons.
     */
    private void displayContent(final StcAddon newAddon, HashMap<String, String> benefitsHashMap) {
        // The validity line comes first and the external link last. displayActButton must run
        // before any tap, because it sets actState.
        displayValidity(newAddon);

        // The price panel is filled only for BTL, discounted or promoted addons. For every other
        // addon, displayAddonDetails hides the panel and puts the price into the first grid cell
        // instead.
        if ((newAddon.isBtl()) || newAddon.isDiscounted()) {
            displayPrice(newAddon, benefitsHashMap);
        } else if (newAddon.isPromoted()) {
            displayPrice(newAddon, benefitsHashMap);
        }
        displayActButton(newAddon);
        displayAddonDetails(newAddon, benefitsHashMap);

        displaySupportedCountries();

        // The description view is made visible only when the addon has text for it; otherwise the
        // layout's default visibility applies.
        if (newAddon.hasBenefitsDescription()) {
            findViewById(R.id.txtAddonDescription).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtAddonDescription)).setText(newAddon.getBenefitsDescription());
        }

        // History entries get no web link. For other addons with a link, the button and its spacer
        // are shown, and a tap opens the link in the host activity's web view.
        if (newAddon.hasBenefitsExternalLink() && !(newAddon instanceof StcAddonHistory)) {
            findViewById(R.id.btnAddonWebAct).setVisibility(View.VISIBLE);
            findViewById(R.id.viewSpace2).setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.btnAddonWebAct)).setText(newAddon.getBenefitsLinkText());
            findViewById(R.id.btnAddonWebAct).setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onPerformClick(View view) {
                    activityBase.openWebview(newAddon.getBenefitsExternalLink(), "");
                }
            });
        }
    }

    /**
     * Fills the price panel for BTL, discounted or promoted addons. The label and optional icon
     * are set first. The optional pieces (discount value, old value, strike-through, tag) are then
     * hidden and re-shown only for the case that applies, so discount takes precedence over BTL,
     * and BTL over promoted.
     */
    private void displayPrice(final StcAddon newAddon, HashMap<String, String> benefitsHashMap) {
        View q = findViewById(R.id.viewPrice);

        ((TextView) q.findViewById(R.id.txtDetailsLabel)).setText(getContext().getString(R.string.addons_addon_details_price));

        String _key;
        // The icon comes from the "price" entry of the benefits map through
        // Environment.getFontIconCode; with no entry, the icon view is removed.
        if (benefitsHashMap.get(_key = "price") != null) {
            ((TextView) q.findViewById(R.id.txtDetailsIcon)).setText(Environment.getFontIconCode(benefitsHashMap.get(_key)));
        } else {
            q.findViewById(R.id.txtDetailsIcon).setVisibility(View.GONE);
        }

        TextView txtDetailsDiscountedPriceValue = q.findViewById(R.id.txtDetailsDiscountedPriceValue);
        TextView txtDetailsPriceOldValue = q.findViewById(R.id.txtDetailsPriceOldValue);
        View viewStrikeThrough = q.findViewById(R.id.viewStrikeThrough);
        View llAddonTag = q.findViewById(R.id.llAddonTag);
        TextView txtDetailsPriceValue = q.findViewById(R.id.txtDetailsPriceValue);

        // These four pieces start hidden so that only the branch below that applies can show them.
        txtDetailsDiscountedPriceValue.setVisibility(View.GONE);
        txtDetailsPriceOldValue.setVisibility(View.GONE);
        viewStrikeThrough.setVisibility(View.GONE);
        llAddonTag.setVisibility(View.GONE);

        // A price of exactly 0 shows the free string in either direction. Otherwise the amount is
        // formatted with scale 2: a left-to-right layout gets "BD " before it, and a right-to-left
        // layout gets " BD" after it. _price holds the final text, which the discount branch
        // reuses as the struck-through old value.
        String _temp = (newAddon.getPrice() == 0) ? getContext().getString(R.string.addons_addon_details_free) : "BD " + Environment.formatBigDecimal(BigDecimal.valueOf(newAddon.getPrice()), 2).toString();
        String _price = (Environment.isRTL(getContext()) ? (newAddon.getPrice() == 0) ? getContext().getString(R.string.addons_addon_details_free) : Environment.formatBigDecimal(BigDecimal.valueOf(newAddon.getPrice()), 2).toString() + " BD" : _temp);
        ((TextView) q.findViewById(R.id.txtDetailsPriceValue)).setText(_price);
        if (newAddon.isDiscounted()) {
            // INVISIBLE rather than GONE keeps the regular value's space in the layout, so the
            // discounted and old values that replace it sit in the same area.
            txtDetailsPriceValue.setVisibility(View.INVISIBLE);
            txtDetailsDiscountedPriceValue.setVisibility(View.VISIBLE);
            txtDetailsPriceOldValue.setVisibility(View.VISIBLE);
            viewStrikeThrough.setVisibility(View.VISIBLE);
            llAddonTag.setVisibility(View.VISIBLE);
            // Only a discount shows the tag icon; the BTL and promoted branches below hide it and
            // show text only.
            q.findViewById(R.id.ivAddonTag).setVisibility(View.VISIBLE);
            ((TextView) q.findViewById(R.id.txtAddonTag)).setText(R.string.ms_addons_addon_limited_time);


            // Same format rule as the regular price, applied to the discounted amount: 0 becomes
            // the free string, and currency placement follows layout direction.
            _temp = (newAddon.getDiscountedPrice() == 0) ? getContext().getString(R.string.addons_addon_details_free) : "BD " + Environment.formatBigDecimal(BigDecimal.valueOf(newAddon.getDiscountedPrice()), 2).toString();
            ((TextView) q.findViewById(R.id.txtDetailsDiscountedPriceValue)).setText((Environment.isRTL(getContext()) ? (newAddon.getDiscountedPrice() == 0) ? getContext().getString(R.string.addons_addon_details_free) : Environment.formatBigDecimal(BigDecimal.valueOf(newAddon.getDiscountedPrice()), 2).toString() + " BD" : _temp));
            ((TextView) q.findViewById(R.id.txtDetailsPriceOldValue)).setText(_price);
        } else if (newAddon.isBtl()) {
            // A BTL addon without a discount shows the exclusive tag, and its regular price stays
            // visible.
            llAddonTag.setVisibility(View.VISIBLE);
            q.findViewById(R.id.ivAddonTag).setVisibility(View.GONE);
            ((TextView) q.findViewById(R.id.txtAddonTag)).setText(R.string.ms_addons_popular_exclusive);
        } else if (newAddon.isPromoted()) {
            // A promoted addon that is neither discounted nor BTL shows the recommended tag.
            llAddonTag.setVisibility(View.VISIBLE);
            q.findViewById(R.id.ivAddonTag).setVisibility(View.GONE);
            ((TextView) q.findViewById(R.id.txtAddonTag)).setText(R.string.addons_addon_available_recommended);
        }
    }

    // Shows the validity line with the addon's pending, active or suspended state.
    private void displayValidity(StcAddon newAddon) {
        // The text comes from the addon's getDetailsValidityText, which receives a bullet
        // separator, the recurring and one-time words, a state label (null when there is none),
        // and the color span for that label.
        SpannableString _s;

        // Both standalone state views stay hidden; this method puts the state into the subtitle
        // span instead.
        findViewById(R.id.txtAddonPending).setVisibility(View.GONE);
        findViewById(R.id.txtAddonActive).setVisibility(View.GONE);

        // A pending activation or deactivation request for this line takes priority over every
        // other state and shows an orange pending label.
        if (
                DataAccess.getInstance().isAddonPendingActivateRequest(Environment.removeCodeFromMsisdn(msisdn), newAddon) ||
                        DataAccess.getInstance().isAddonPendingDeActivateRequest(Environment.removeCodeFromMsisdn(msisdn), newAddon)
        ) {
            _s = newAddon.getDetailsValidityText(" " + "\u2219" + " ", getContext().getString(R.string.addons_addon_recurring), getContext().getString(R.string.addons_addon_available_one_time), getContext().getString(R.string.addons_addon_pending), new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colororange)));
        } else {
            // When opened from MY_PLANS, a suspended addon shows the suspended label in pink, but
            // only if it is also active; an inactive one gets no label, though the pink span is
            // still passed.
            if (source.equals(Source.MY_PLANS) && newAddon.isSuspended()) {
                _s = newAddon.getDetailsValidityText(" " + "\u2219" + " ", getContext().getString(R.string.addons_addon_recurring), getContext().getString(R.string.addons_addon_available_one_time), (newAddon.isActive() ? getContext().getString(R.string.mp_suspended) : null), new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorpink)));
            } else {
                // Otherwise an active addon whose status is "suspended" (any letter case) shows
                // the suspended label, and any other active addon shows the active label. An
                // inactive addon gets no label. The color is pink whenever the status is
                // "suspended", whether or not the addon is active, and green otherwise.
                _s = newAddon.getDetailsValidityText(" " + "\u2219" + " ", getContext().getString(R.string.addons_addon_recurring), getContext().getString(R.string.addons_addon_available_one_time), (newAddon.isActive() ? (newAddon.getStatus() != null && newAddon.getStatus().equalsIgnoreCase("suspended")) ? getContext().getString(R.string.mp_suspended) : getContext().getString(R.string.addons_addon_active) : null), (newAddon.getStatus() != null && newAddon.getStatus().equalsIgnoreCase("suspended")) ? new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorpink)) : new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorgreen)));
            }
        }
        ((TextView) findViewById(R.id.txtAddonSubtitle)).setText(_s);
    }

    /**
     * Sets the button label and actState from the addon's state and any pending request. It is
     * called at display time and again by hideLoading once a request ends.
     */
    private void displayActButton(final StcAddon addon) {
        // History entries get no button. actState keeps whatever value it already had, but with
        // the button gone it cannot be tapped.
        if (addon instanceof StcAddonHistory) {
            btnAddonAct.setVisibility(View.GONE);
            return;
        }

        // An active addon can only be deactivated, so the label and state switch to deactivation.
        if (addon.isActive()) {
            btnAddonAct.setText(R.string.addons_addon_deactivate);
            actState = ActState.DE_ACTIVATE;
            // The button is disabled when a deactivation is already pending or the addon cannot be
            // deactivated. A non-deactivatable addon keeps the plain deactivate label; a pending
            // one shows the requested label.
            if (DataAccess.getInstance().isAddonPendingDeActivateRequest(Environment.removeCodeFromMsisdn(msisdn), addon) || !addon.isDeactivatable()) {
                btnAddonAct.setText(!addon.isDeactivatable() ? R.string.addons_addon_deactivate : R.string.addons_addon_deactivation_requested);
                disableButton(btnAddonAct);
            }
        } else {
            actState = ActState.ACTIVATE;

            // The effective price is the discounted price when a discount applies. For example, a
            // regular price of 3 with a discounted price of 1 uses 1, both for the label and for
            // the balance check in actClick.
            double price = addon.isDiscounted() ? addon.getDiscountedPrice() : addon.getPrice();
            // A price of 0 shows the free string. Otherwise the label amount is formatted with
            // scale 3, unlike the price panel, which uses scale 2.
            String priceFormatted = price == 0 ? getContext().getString(R.string.addons_addon_details_free) : Environment.formatBigDecimal(BigDecimal.valueOf(price), 3).toString();

            // For prepaid lines, this compares the effective price with the balance to
            // choose the "buy" wording over "activate".
            if (isPrepaidService && price > prepaidBalance) {
                // Example: a prepaid line with a balance of 1.5 and an effective price of 2.0 gets
                // the buy wording. With a balance of 2.0 it gets activate, because the test is
                // strictly greater than. Postpaid lines always get activate.
                btnAddonAct.setText(String.format(getContext().getString(R.string.addons_addon_buy), priceFormatted));
            } else {
                btnAddonAct.setText(String.format(getContext().getString(R.string.addons_addon_activate), priceFormatted));
            }

            // A pending activation overrides whichever label was just chosen and disables the
            // button.
            if (DataAccess.getInstance().isAddonPendingActivateRequest(Environment.removeCodeFromMsisdn(msisdn), addon)) {
                btnAddonAct.setText(R.string.addons_addon_activation_requested);
                disableButton(btnAddonAct);
            }
        }
    }

    /**
     * Reads the countries from the addon field, so display must have set it. The row starts hidden
     * and stays hidden when the list is null or empty.
     */
    private void displaySupportedCountries() {
        findViewById(R.id.clSupportedCountries).setVisibility(View.GONE);
        // With more than one country, the row shows the first one and opens the full list on tap.
        // Text direction follows the layout so names line up with the rest of the sheet.
        if (addon.getCountries() != null && addon.getCountries().size() > 1) {
            findViewById(R.id.clSupportedCountries).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtSupportedCountriesValue)).setText(addon.getCountries().get(0));
            findViewById(R.id.txtSupportedCountriesValue).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            findViewById(R.id.clSupportedCountries).setOnClickListener(clickListenerCountries);
        } else if (addon.getCountries() != null && addon.getCountries().size() == 1) {
            findViewById(R.id.clSupportedCountries).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtSupportedCountriesValue)).setText(addon.getCountries().get(0));
            findViewById(R.id.txtSupportedCountriesValue).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            findViewById(R.id.clSupportedCountries).setOnClickListener(null);
            findViewById(R.id.ivCountryArrow).setVisibility(View.GONE);
        }
    }

    // Row currently being filled; each row holds two info columns.
    private View viewItem;
    // True when the next info goes into the second column of the row.
    private boolean addColumn = false;
    // Column state of the last placed info.
    private boolean lastColumn = false;

    /**
     * Moves to the next column, adding the row to the list and starting a new one
     * once its second column has been filled.
     *
     * @return whether the next info goes into the second column.
     */
    private boolean next() {
        // Worked sequence from a fresh row: the first call sees addColumn false, adds nothing and
        // returns true. The second call sees true, adds the now-full row to the container,
        // inflates a fresh one and returns false. Callers store the return value back into
        // addColumn.
        lastColumn = addColumn;

        if (addColumn) {
            llAddonDetails.addView(viewItem);
            viewItem = getLayoutInflater().inflate(R.layout.view_addons_info_row, null);
        }

        return !addColumn;
    }

    /**
     * Fills the benefits grid in a fixed order; each item present takes the next cell. Row state
     * is reset at the start so that a second display on the same instance starts a new first
     * column.
     */
    private void displayAddonDetails(final StcAddon addon, HashMap<String, String> benefitsHashMap) {
        View vv;
        viewItem = getLayoutInflater().inflate(R.layout.view_addons_info_row, null);
        addColumn = false;
        lastColumn = false;

        // For addons whose price panel is not used, the panel is hidden and the price becomes the
        // first cell. It uses the same free/BD and direction rule as displayPrice, and its icon
        // comes from the map's "price" entry.
        if (!(addon.isBtl() || addon.isDiscounted() || addon.isPromoted())) {
            findViewById(R.id.viewPrice).setVisibility(View.GONE);
            String _temp = (addon.getPrice() == 0) ? getContext().getString(R.string.addons_addon_details_free) : "BD " + Environment.formatBigDecimal(BigDecimal.valueOf(addon.getPrice()), 2).toString();
            String _name = (Environment.isRTL(getContext()) ? (addon.getPrice() == 0) ? getContext().getString(R.string.addons_addon_details_free) : Environment.formatBigDecimal(BigDecimal.valueOf(addon.getPrice()), 2).toString() + " BD" : _temp);
            String _value = benefitsHashMap.get("price");
            displayAddonInfo(viewItem.findViewById(R.id.viewInfo1), getContext().getString(R.string.addons_addon_details_price), _name, _value);

            // The price always lands in the first column of the first row, so after this addColumn
            // is true and the next item goes into the second column.
            addColumn = next();
        }

        // The activation date is shown only for an active addon with a non-blank date, and appears
        // as given.
        if (addon.isActive() && addon.getActivationDate() != null && !addon.getActivationDate().trim().isEmpty()) {
            String _name = getContext().getString(R.string.addons_addon_details_activatedon);
            String _value = addon.getActivationDate();
            String _icon = benefitsHashMap.get("activation_date");
            // This selection repeats for every item: the second cell when addColumn is true, the
            // first cell otherwise. next() then advances the state. Reordering blocks therefore
            // only changes cell positions, not row handling.
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);

            addColumn = next();
        }

        // A value of -1.0 skips the data row; any other value, including 0, is shown. The infinity
        // string is passed so the addon can render its own unlimited case.
        if ((addon.getData() != -1.0)) {
            String _name = getContext().getString(R.string.addons_addon_details_data);
            String _value = addon.getDataStr(getContext().getString(R.string.generic_infinity));
            String _icon = benefitsHashMap.get("data");
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        // Benefit-based rows need a benefit with a non-null, non-empty value. Their label comes
        // from the benefit's own name, not from a string resource, and their icon is looked up in
        // the map by the benefit's key.
        AddonBenefit fsd = addon.getBenefit("flex_social_data");
        if ((fsd != null) && (fsd.getValue() != null) && (!fsd.getValue().isEmpty())) {
            String _name = fsd.getName();
            String _value = fsd.getValue();
            String _icon = benefitsHashMap.get(fsd.getKey());
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        // The social, YouTube, Quest, credit and waiver rows follow the same -1.0 skip rule as
        // data, each formatted by its own string getter.
        if ((addon.getSocialData() != -1.0)) {
            String _name = getContext().getString(R.string.addons_addon_details_socialdata);
            String _value = addon.getSocialDataStr(getContext().getString(R.string.generic_infinity));
            String _icon = benefitsHashMap.get("");
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        AddonBenefit todb = addon.getBenefit("tod_app_data_bahrain");
        if ((todb != null) && (todb.getValue() != null) && (!todb.getValue().isEmpty())) {
            String _name = todb.getName();
            // This benefit's value gets " GB" appended; for example, a value of "5" is shown as "5
            // GB".
            String _value = todb.getValue() + " GB";
            String _icon = benefitsHashMap.get(todb.getKey());
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        if ((addon.getYoutubeData() != -1.0)) {
            String _name = getContext().getString(R.string.addons_addon_details_youtubedata);
            String _value = addon.getYoutubeDataStr(getContext().getString(R.string.generic_infinity));
            String _icon = benefitsHashMap.get("");
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        if ((addon.getQuestData() != -1.0)) {
            String _name = getContext().getString(R.string.addons_addon_details_questdata);
            String _value = addon.getQuestDataStr(getContext().getString(R.string.generic_infinity));
            String _icon = benefitsHashMap.get("");
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        // Credit amount is skipped at -1.0 like the data rows and formatted by the addon's own
        // getter.
        if ((addon.getCreditAmount() != -1.0)) {
            String _name = getContext().getString(R.string.addons_addon_details_creditamount);
            String _value = addon.getCreditAmountStr(getContext().getString(R.string.generic_infinity));
            String _icon = benefitsHashMap.get("");
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        // The waiver row follows the same -1.0 rule, and so is the last numeric item before the
        // text-valued minute rows.
        if ((addon.getMrcWaiver() != -1.0)) {
            String _name = getContext().getString(R.string.addons_addon_details_mrcwaiver);
            String _value = addon.getMrcWaiverStr(getContext().getString(R.string.generic_infinity));
            String _icon = benefitsHashMap.get("");
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        // From here, the text-valued rows are skipped when null or empty and shown as given. Each
        // uses a fixed map key for its icon; a missing key drops the icon.
        if ((addon.getOnNetMinutes() != null) && (!addon.getOnNetMinutes().isEmpty())) {
            String _name = getContext().getString(R.string.addons_addon_details_onnet_minutes);
            String _value = addon.getOnNetMinutes();
            String _icon = benefitsHashMap.get("on_net_minutes");
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        if ((addon.getOffNetMinutes() != null) && (!addon.getOffNetMinutes().isEmpty())) {
            String _name = getContext().getString(R.string.addons_addon_details_offnet_minutes);
            String _value = addon.getOffNetMinutes();
            String _icon = benefitsHashMap.get("off_net_minutes");
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        if ((addon.getLocalMinutes() != null) && (!addon.getLocalMinutes().isEmpty())) {
            String _name = getContext().getString(R.string.addons_addon_details_local_minutes);
            String _value = addon.getLocalMinutes();
            String _icon = benefitsHashMap.get("local_minutes");
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        if ((addon.getGccMinutes() != null) && (!addon.getGccMinutes().isEmpty())) {
            String _name = getContext().getString(R.string.addons_addon_details_gcc_minutes);
            String _value = addon.getGccMinutes();
            String _icon = benefitsHashMap.get("gcc_minutes");
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        // Flex minutes come from the benefit list, so they use the benefit-row rules: the
        // benefit's own name as label and its key as icon lookup.
        AddonBenefit flex_moinutes = addon.getBenefit("flex_minutes");
        if ((flex_moinutes != null) && (flex_moinutes.getValue() != null) && (!flex_moinutes.getValue().isEmpty())) {
            String _name = flex_moinutes.getName();
            String _value = flex_moinutes.getValue();
            String _icon = benefitsHashMap.get(flex_moinutes.getKey());
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        // Incoming calls, international minutes, calling rate, SMS and validity rows all use the
        // fixed-key, non-empty text rule.
        if ((addon.getIncomingCalls() != null) && (!addon.getIncomingCalls().isEmpty())) {
            String _name = getContext().getString(R.string.addons_addon_details_incoming_calls);
            String _value = addon.getIncomingCalls();
            String _icon = benefitsHashMap.get("incoming_calls");
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        if ((addon.getInternationalMinutes() != null) && (!addon.getInternationalMinutes().isEmpty())) {
            String _name = getContext().getString(R.string.addons_addon_details_int_minutes);
            String _value = addon.getInternationalMinutes();
            String _icon = benefitsHashMap.get("international_minutes");
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        if ((addon.getDiscountedCallingRate() != null) && (!addon.getDiscountedCallingRate().isEmpty())) {
            String _name = getContext().getString(R.string.addons_addon_details_disc_calling_rate);
            String _value = addon.getDiscountedCallingRate();
            String _icon = benefitsHashMap.get("discounted_calling_rate");
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        if ((addon.getSms() != null) && (!addon.getSms().isEmpty())) {
            String _name = getContext().getString(R.string.addons_addon_details_sms);
            String _value = addon.getSms();
            String _icon = benefitsHashMap.get("sms");
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        if ((addon.getValidity() != null) && (!addon.getValidity().isEmpty())) {
            String _name = getContext().getString(R.string.addons_addon_details_validity);
            String _value = addon.getValidity();
            String _icon = benefitsHashMap.get("validity");
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        // The three supporting-countries minute rows follow the same rule, with their own map keys
        // for icons.
        if ((addon.getIncMinsFromSupportingCountries() != null) && (!addon.getIncMinsFromSupportingCountries().isEmpty())) {
            String _name = getContext().getString(R.string.addons_addon_details_inc_min_supp_cont);
            String _value = addon.getIncMinsFromSupportingCountries();
            String _icon = benefitsHashMap.get("inc_min_supp_cont");
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        if ((addon.getLocalMinsInSupportingCountries() != null) && (!addon.getLocalMinsInSupportingCountries().isEmpty())) {
            String _name = getContext().getString(R.string.addons_addon_details_loc_min_supp_cont);
            String _value = addon.getLocalMinsInSupportingCountries();
            String _icon = benefitsHashMap.get("loc_min_supp_cont");
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        if ((addon.getMinsBackToBhInSupportingCountries() != null) && (!addon.getMinsBackToBhInSupportingCountries().isEmpty())) {
            String _name = getContext().getString(R.string.addons_addon_details_min_bck_bah_supp_cont);
            String _value = addon.getMinsBackToBhInSupportingCountries();
            String _icon = benefitsHashMap.get("min_bck_bah_supp_cont");
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        // From here to the end, each row is a benefit looked up by a fixed key. Any key the addon
        // lacks returns no benefit and the row is skipped, so the number of cells depends only on
        // what the addon carries.
        AddonBenefit ksa_kuwaite_data = addon.getBenefit("stc_ksa_stc_kuwait_data");
        if ((ksa_kuwaite_data != null) && (ksa_kuwaite_data.getValue() != null) && (!ksa_kuwaite_data.getValue().isEmpty())) {
            String _name = ksa_kuwaite_data.getName();
            String _value = ksa_kuwaite_data.getValue();
            String _icon = benefitsHashMap.get(ksa_kuwaite_data.getKey());
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        AddonBenefit ksa_kuwait_min = addon.getBenefit("stc_ksa_kuwait_min");
        if ((ksa_kuwait_min != null) && (ksa_kuwait_min.getValue() != null) && (!ksa_kuwait_min.getValue().isEmpty())) {
            String _name = ksa_kuwait_min.getName();
            String _value = ksa_kuwait_min.getValue();
            String _icon = benefitsHashMap.get(ksa_kuwait_min.getKey());
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        AddonBenefit ksa_kuwait_local_min = addon.getBenefit("stc_ksa_kuwait_local_min");
        if ((ksa_kuwait_local_min != null) && (ksa_kuwait_local_min.getValue() != null) && (!ksa_kuwait_local_min.getValue().isEmpty())) {
            String _name = ksa_kuwait_local_min.getName();
            String _value = ksa_kuwait_local_min.getValue();
            String _icon = benefitsHashMap.get(ksa_kuwait_local_min.getKey());
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        AddonBenefit ksa_kuwait_incoming = addon.getBenefit("stc_ksa_kuwait_incoming_min");
        if ((ksa_kuwait_incoming != null) && (ksa_kuwait_incoming.getValue() != null) && (!ksa_kuwait_incoming.getValue().isEmpty())) {
            String _name = ksa_kuwait_incoming.getName();
            String _value = ksa_kuwait_incoming.getValue();
            String _icon = benefitsHashMap.get(ksa_kuwait_incoming.getKey());
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        AddonBenefit ksa_kuwait_calls_back_to_bah = addon.getBenefit("stc_ksa_kuw_calls_back_bh");
        if ((ksa_kuwait_calls_back_to_bah != null) && (ksa_kuwait_calls_back_to_bah.getValue() != null) && (!ksa_kuwait_calls_back_to_bah.getValue().isEmpty())) {
            String _name = ksa_kuwait_calls_back_to_bah.getName();
            String _value = ksa_kuwait_calls_back_to_bah.getValue();
            String _icon = benefitsHashMap.get(ksa_kuwait_calls_back_to_bah.getKey());
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        // GCC benefits in a fixed order: data, then minutes, incoming, local and calls back.
        AddonBenefit gcc_data_b = addon.getBenefit("gcc_data");
        if ((gcc_data_b != null) && (gcc_data_b.getValue() != null) && (!gcc_data_b.getValue().isEmpty())) {
            String _name = gcc_data_b.getName();
            String _value = gcc_data_b.getValue();
            String _icon = benefitsHashMap.get(gcc_data_b.getKey());
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        AddonBenefit gcc_min_b = addon.getBenefit("gcc_min");
        if ((gcc_min_b != null) && (gcc_min_b.getValue() != null) && (!gcc_min_b.getValue().isEmpty())) {
            String _name = gcc_min_b.getName();
            String _value = gcc_min_b.getValue();
            String _icon = benefitsHashMap.get(gcc_min_b.getKey());
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        AddonBenefit gcc_incoming_min_b = addon.getBenefit("gcc_incoming_min");
        if ((gcc_incoming_min_b != null) && (gcc_incoming_min_b.getValue() != null) && (!gcc_incoming_min_b.getValue().isEmpty())) {
            String _name = gcc_incoming_min_b.getName();
            String _value = gcc_incoming_min_b.getValue();
            String _icon = benefitsHashMap.get(gcc_incoming_min_b.getKey());
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        AddonBenefit gcc_local_min_b = addon.getBenefit("gcc_local_min");
        if ((gcc_local_min_b != null) && (gcc_local_min_b.getValue() != null) && (!gcc_local_min_b.getValue().isEmpty())) {
            String _name = gcc_local_min_b.getName();
            String _value = gcc_local_min_b.getValue();
            String _icon = benefitsHashMap.get(gcc_local_min_b.getKey());
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        AddonBenefit gcc_calls_back_to_bh_b = addon.getBenefit("gcc_calls_back_to_bh");
        if ((gcc_calls_back_to_bh_b != null) && (gcc_calls_back_to_bh_b.getValue() != null) && (!gcc_calls_back_to_bh_b.getValue().isEmpty())) {
            String _name = gcc_calls_back_to_bh_b.getName();
            String _value = gcc_calls_back_to_bh_b.getValue();
            String _icon = benefitsHashMap.get(gcc_calls_back_to_bh_b.getKey());
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        // Turkey benefits, in the same order of data, minutes, incoming, local and calls back as
        // the GCC group.
        AddonBenefit turkey_data_b = addon.getBenefit("turkey_data");
        if ((turkey_data_b != null) && (turkey_data_b.getValue() != null) && (!turkey_data_b.getValue().isEmpty())) {
            String _name = turkey_data_b.getName();
            String _value = turkey_data_b.getValue();
            String _icon = benefitsHashMap.get(turkey_data_b.getKey());
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        AddonBenefit turkey_minutes_b = addon.getBenefit("turkey_minutes");
        if ((turkey_minutes_b != null) && (turkey_minutes_b.getValue() != null) && (!turkey_minutes_b.getValue().isEmpty())) {
            String _name = turkey_minutes_b.getName();
            String _value = turkey_minutes_b.getValue();
            String _icon = benefitsHashMap.get(turkey_minutes_b.getKey());
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        AddonBenefit turkey_incoming_min_b = addon.getBenefit("turkey_incoming_min");
        if ((turkey_incoming_min_b != null) && (turkey_incoming_min_b.getValue() != null) && (!turkey_incoming_min_b.getValue().isEmpty())) {
            String _name = turkey_incoming_min_b.getName();
            String _value = turkey_incoming_min_b.getValue();
            String _icon = benefitsHashMap.get(turkey_incoming_min_b.getKey());
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        AddonBenefit turkey_local_min_b = addon.getBenefit("turkey_local_min");
        if ((turkey_local_min_b != null) && (turkey_local_min_b.getValue() != null) && (!turkey_local_min_b.getValue().isEmpty())) {
            String _name = turkey_local_min_b.getName();
            String _value = turkey_local_min_b.getValue();
            String _icon = benefitsHashMap.get(turkey_local_min_b.getKey());
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        AddonBenefit turkey_calls_back_to_bh_b = addon.getBenefit("turkey_calls_back_to_bh");
        if ((turkey_calls_back_to_bh_b != null) && (turkey_calls_back_to_bh_b.getValue() != null) && (!turkey_calls_back_to_bh_b.getValue().isEmpty())) {
            String _name = turkey_calls_back_to_bh_b.getName();
            String _value = turkey_calls_back_to_bh_b.getValue();
            String _icon = benefitsHashMap.get(turkey_calls_back_to_bh_b.getKey());
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        // UK benefits, in the same order as the groups above.
        AddonBenefit uk_data_b = addon.getBenefit("uk_data");
        if ((uk_data_b != null) && (uk_data_b.getValue() != null) && (!uk_data_b.getValue().isEmpty())) {
            String _name = uk_data_b.getName();
            String _value = uk_data_b.getValue();
            String _icon = benefitsHashMap.get(uk_data_b.getKey());
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        AddonBenefit uk_min_b = addon.getBenefit("uk_min");
        if ((uk_min_b != null) && (uk_min_b.getValue() != null) && (!uk_min_b.getValue().isEmpty())) {
            String _name = uk_min_b.getName();
            String _value = uk_min_b.getValue();
            String _icon = benefitsHashMap.get(uk_min_b.getKey());
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        AddonBenefit uk_incoming_min_b = addon.getBenefit("uk_incoming_min");
        if ((uk_incoming_min_b != null) && (uk_incoming_min_b.getValue() != null) && (!uk_incoming_min_b.getValue().isEmpty())) {
            String _name = uk_incoming_min_b.getName();
            String _value = uk_incoming_min_b.getValue();
            String _icon = benefitsHashMap.get(uk_incoming_min_b.getKey());
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        AddonBenefit uk_local_min_b = addon.getBenefit("uk_local_min");
        if ((uk_local_min_b != null) && (uk_local_min_b.getValue() != null) && (!uk_local_min_b.getValue().isEmpty())) {
            String _name = uk_local_min_b.getName();
            String _value = uk_local_min_b.getValue();
            String _icon = benefitsHashMap.get(uk_local_min_b.getKey());
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        AddonBenefit uk_calls_back_to_bh_b = addon.getBenefit("uk_calls_back_to_bh");
        if ((uk_calls_back_to_bh_b != null) && (uk_calls_back_to_bh_b.getValue() != null) && (!uk_calls_back_to_bh_b.getValue().isEmpty())) {
            String _name = uk_calls_back_to_bh_b.getName();
            String _value = uk_calls_back_to_bh_b.getValue();
            String _icon = benefitsHashMap.get(uk_calls_back_to_bh_b.getKey());
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        // Europe benefits, in the same order; the local-minutes row is looked up under the exact
        // key written below.
        AddonBenefit europe_data_b = addon.getBenefit("europe_data");
        if ((europe_data_b != null) && (europe_data_b.getValue() != null) && (!europe_data_b.getValue().isEmpty())) {
            String _name = europe_data_b.getName();
            String _value = europe_data_b.getValue();
            String _icon = benefitsHashMap.get(europe_data_b.getKey());
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        AddonBenefit europe_min_b = addon.getBenefit("europe_min");
        if ((europe_min_b != null) && (europe_min_b.getValue() != null) && (!europe_min_b.getValue().isEmpty())) {
            String _name = europe_min_b.getName();
            String _value = europe_min_b.getValue();
            String _icon = benefitsHashMap.get(europe_min_b.getKey());
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        AddonBenefit europe_incoming_min_b = addon.getBenefit("europe_incoming_min");
        if ((europe_incoming_min_b != null) && (europe_incoming_min_b.getValue() != null) && (!europe_incoming_min_b.getValue().isEmpty())) {
            String _name = europe_incoming_min_b.getName();
            String _value = europe_incoming_min_b.getValue();
            String _icon = benefitsHashMap.get(europe_incoming_min_b.getKey());
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        AddonBenefit europe_local_min_b = addon.getBenefit("europe_local_minu");
        if ((europe_local_min_b != null) && (europe_local_min_b.getValue() != null) && (!europe_local_min_b.getValue().isEmpty())) {
            String _name = europe_local_min_b.getName();
            String _value = europe_local_min_b.getValue();
            String _icon = benefitsHashMap.get(europe_local_min_b.getKey());
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        AddonBenefit europe_calls_back_to_bh_b = addon.getBenefit("europe_calls_back_to_bh");
        if ((europe_calls_back_to_bh_b != null) && (europe_calls_back_to_bh_b.getValue() != null) && (!europe_calls_back_to_bh_b.getValue().isEmpty())) {
            String _name = europe_calls_back_to_bh_b.getName();
            String _value = europe_calls_back_to_bh_b.getValue();
            String _icon = benefitsHashMap.get(europe_calls_back_to_bh_b.getKey());
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        // Iraq benefits are the last group, after which any half-filled row is flushed.
        AddonBenefit iraq_data_b = addon.getBenefit("iraq_data");
        if ((iraq_data_b != null) && (iraq_data_b.getValue() != null) && (!iraq_data_b.getValue().isEmpty())) {
            String _name = iraq_data_b.getName();
            String _value = iraq_data_b.getValue();
            String _icon = benefitsHashMap.get(iraq_data_b.getKey());
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        AddonBenefit iraq_min_b = addon.getBenefit("iraq_min");
        if ((iraq_min_b != null) && (iraq_min_b.getValue() != null) && (!iraq_min_b.getValue().isEmpty())) {
            String _name = iraq_min_b.getName();
            String _value = iraq_min_b.getValue();
            String _icon = benefitsHashMap.get(iraq_min_b.getKey());
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        AddonBenefit iraq_incoming_min_b = addon.getBenefit("iraq_incoming_min");
        if ((iraq_incoming_min_b != null) && (iraq_incoming_min_b.getValue() != null) && (!iraq_incoming_min_b.getValue().isEmpty())) {
            String _name = iraq_incoming_min_b.getName();
            String _value = iraq_incoming_min_b.getValue();
            String _icon = benefitsHashMap.get(iraq_incoming_min_b.getKey());
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        AddonBenefit iraq_local_min_b = addon.getBenefit("iraq_local_min");
        if ((iraq_local_min_b != null) && (iraq_local_min_b.getValue() != null) && (!iraq_local_min_b.getValue().isEmpty())) {
            String _name = iraq_local_min_b.getName();
            String _value = iraq_local_min_b.getValue();
            String _icon = benefitsHashMap.get(iraq_local_min_b.getKey());
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        AddonBenefit iraq_calls_back_to_bh_b = addon.getBenefit("iraq_calls_back_to_bh");
        if ((iraq_calls_back_to_bh_b != null) && (iraq_calls_back_to_bh_b.getValue() != null) && (!iraq_calls_back_to_bh_b.getValue().isEmpty())) {
            String _name = iraq_calls_back_to_bh_b.getName();
            String _value = iraq_calls_back_to_bh_b.getValue();
            String _icon = benefitsHashMap.get(iraq_calls_back_to_bh_b.getKey());
            vv = addColumn ? viewItem.findViewById(R.id.viewInfo2) : viewItem.findViewById(R.id.viewInfo1);
            displayAddonInfo(vv, _name, _value, _icon);
            addColumn = next();
        }

        // A row with only its first column filled is still pending
        if (addColumn) {
            // Example with three items: price fills the first column, the activation date the
            // second (the row is added), and data the first column of a new row. addColumn then
            // ends true, and since the last next() saw addColumn false, lastColumn is false here.
            // The empty second cell becomes INVISIBLE, so it keeps its space in the layout, and
            // the row is added.
            if (!lastColumn) {
                viewItem.findViewById(R.id.viewInfo2).setVisibility(View.INVISIBLE);
            }

            // Without this add, a final single-cell row would be built but never attached. When
            // addColumn is false, next() has already added every full row.
            llAddonDetails.addView(viewItem);
        }
    }

    /**
     * Fills one grid cell. A null icon name removes the icon view with GONE, so label and value
     * take its space. Each row is freshly inflated, so a removed icon never carries over to
     * another addon.
     */
    private void displayAddonInfo(View v, String name, String value, String icon) {
        ((TextView) v.findViewById(R.id.txtDetailsValue)).setText(value);
        ((TextView) v.findViewById(R.id.txtDetailsLabel)).setText(name);
        if (icon != null) {
            ((TextView) v.findViewById(R.id.txtDetailsIcon)).setText(Environment.getFontIconCode(icon));
        } else {
            v.findViewById(R.id.txtDetailsIcon).setVisibility(View.GONE);
        }
    }

    /**
     * Opens a second, separate sheet with every country of the addon and a search box. It reads
     * the addon field, and is reached only when that list has more than one entry.
     */
    private void showSheetSupportedCountries() {
        BottomSheetDialog sheetDialog = new BottomSheetDialog(getContext());
        sheetDialog.setContentView(R.layout.addons_sheet_supported_countries);

        LinearLayout llCountries = sheetDialog.findViewById(R.id.llCountries);
        // A copy is passed, so the list shown is separate from the addon's own list.
        fillCountries(llCountries, new ArrayList<>(addon.getCountries()));
        // requireNonNull fails at once if the layout has no search box, rather than failing later
        // inside the listener.
        Objects.requireNonNull((EditText) sheetDialog.findViewById(R.id.edtSearch)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Case-insensitive substring filter over the addon's full list, rebuilt on every
                // edit. Example: "ind" matches "India" and "Indonesia"; clearing the box shows
                // every country again.
                String constraint = s.toString().toLowerCase();
                ArrayList<String> filterableStringList = new ArrayList<>();

                if (constraint.isEmpty()) {
                    filterableStringList.addAll(addon.getCountries());
                } else {
                    for (String value : addon.getCountries()) {
                        String filterableString = value.toLowerCase();
                        if (filterableString.contains(constraint)) {
                            filterableStringList.add(value);
                        }
                    }
                }

                fillCountries(llCountries, filterableStringList);
            }
        });
        // The peek height equals the screen height from Environment.getScreenSize, and the state
        // is set to expanded, so the list opens at full height.
        sheetDialog.getBehavior().setPeekHeight(Environment.getScreenSize(getContext()).y);
        sheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        // Once shown, the sheet's container is stretched to the system display height in pixels,
        // so it stays full height even when a filter leaves few rows.
        sheetDialog.setOnShowListener(dialog -> {
            FrameLayout bottomSheet = sheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                layoutParams.height = Resources.getSystem().getDisplayMetrics().heightPixels;
                bottomSheet.setLayoutParams(layoutParams);
            }
        });

        sheetDialog.show();
    }

    private void fillCountries(LinearLayout llCountries, ArrayList<String> countries) {
        // A null container is skipped. Otherwise old rows are removed before the given list is
        // added, so each filter pass replaces the list instead of adding to it.
        if (llCountries != null) {
            llCountries.removeAllViews();
            for (String country : countries) {
                View countryView = getLayoutInflater().inflate(R.layout.addons_item_supported_country, null);
                ((TextView) countryView.findViewById(R.id.txtTitleCountry)).setText(country);

                llCountries.addView(countryView);
            }
        }
    }

    /**
     * Disable the provided button to make it look greyed and does not respond for action.
     *
     * @param btn to disable.
     */
    private void disableButton(Button btn) {
        // With no context the button is left unchanged.
        if (getContext() == null)
            return;

        btn.setBackgroundResource(R.drawable.button_disabled);
        btn.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
        // Removing the click listener means a disabled button never reaches actClick; only the
        // grey background and text color show that it is disabled.
        btn.setOnClickListener(null);
    }

    /**
     * Deactivate the addon for the current number.
     */
    private void deactivate(StcAddon addon) {
        // The loading state locks the sheet before the thread starts, so it cannot be closed while
        // the request is in flight.
        showLoading();
        new Thread(() -> {
            // The blocking data call runs on a new thread, keeping it off the main thread.
            DataResult result = DataAccess.getInstance().deActivateAddonNative(msisdn, addon.getPartCode(), true);
            // UI changes and the listener call must happen on the main thread, so the result is
            // posted through a Handler on the main looper. The sheet is unlocked, then dismissed,
            // then the listener is told.
            new Handler(Looper.getMainLooper()).post(() -> {
                hideLoading();
                dismiss();

                // On failure the listener gets the DataResult; on success it gets the addon that
                // was sent.
                if (result.failed())
                    listener.onDeActivateRequestFailed(result);
                else
                    listener.onDeActivateRequested(addon);
            });
        }).start();
    }

    /**
     * Activate the addon for the provided <b>Subscription</b>.
     *
     * @param newAddon Addon to activate.
     */
    private void activate(StcAddon newAddon) {
        // Same flow as deactivate: lock, blocking call on a new thread, then unlock, dismiss and
        // notify on the main looper.
        showLoading();

        new Thread(() -> {
            DataResult result = DataAccess.getInstance().activateAddonNative(msisdn, newAddon.getPartCode(), true);
            new Handler(Looper.getMainLooper()).post(() -> {
                hideLoading();
                dismiss();

                // On failure the listener gets the DataResult; on success it gets the addon passed
                // in.
                if (result.failed())
                    listener.onActivateRequestFailed(result);
                else
                    listener.onActivateRequested(newAddon);
            });
        }).start();
    }

    /**
     * Display a dialog to confirm the addon deactivation.
     */
    private void displayDeActivateConfirmationDialog() {
        // With no context no dialog is built, and the deactivate tap has no effect.
        if (getContext() == null)
            return;

        final View view = getLayoutInflater().inflate(R.layout.dialog_addons_confirmation_deactivate, null);

        // The dialog can be cancelled by back press or an outside touch; cancelling only closes
        // it, and no request is sent.
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext()).setView(view).setCancelable(true);

        final Button btnOk = view.findViewById(R.id.btnOk);
        final Button btnClose = view.findViewById(R.id.btnClose);

        final AlertDialog dialog = dialogBuilder.create();
        dialog.setCancelable(true);
        dialog.setOnCancelListener(dialog1 -> {
        });
        dialog.setCanceledOnTouchOutside(true);
        // Any exception thrown while showing is ignored; the button listeners below are still
        // attached.
        try {
            dialog.show();
        } catch (Exception ignored) {
        }

        btnClose.setOnClickListener(v -> dialog.dismiss());

        // Confirm starts the deactivation for the addon field, then closes this dialog. The sheet
        // itself closes only when the request result arrives.
        btnOk.setOnClickListener(v -> {
            deactivate(addon);
            dialog.dismiss();
        });
    }

    /**
     * Sets the lock, disables cancel and outside-touch dismissal, swaps the label for the progress
     * view and removes the button's listener, so a second tap cannot send another request.
     */
    private void showLoading() {
        lockSheet = true;
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        pbButtonLoading.setVisibility(View.VISIBLE);
        btnAddonAct.setText("");
        btnAddonAct.setOnClickListener(null);
    }

    /**
     * Undoes the lock and re-enables cancelling. displayActButton then rebuilds the label from the
     * addon's current state, including any pending request now recorded.
     */
    private void hideLoading() {
        lockSheet = false;
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        pbButtonLoading.setVisibility(View.GONE);
        displayActButton(addon);
    }

    /**
     * Entry point for the action button. Activation first checks the restricted route, then the
     * prepaid balance, and only then sends a request. Deactivation always goes through the
     * confirmation dialog.
     */
    private void actClick() {
        if (actState.equals(ActState.ACTIVATE)) {
            // On a sheet opened by displayRestricted, activation is handed to the suspended-addon
            // screen, which receives the line number and part code. The result returns to
            // parentActivity under this request code, and the sheet closes.
            if (hasSuspendedRecurrentAddon) {
                if (parentActivity != null) {
                    Intent intent = new Intent(parentActivity, ActivityAddonSuspended.class);
                    intent.putExtra("MSISDN", msisdn);
                    intent.putExtra("ADDON_PART_CODE_TO_ACTIVATE", addon.getPartCode());
                    parentActivity.startActivityForResult(intent, 2238);
                    dismiss();
                }
            } else {
                // The same effective price rule as the button label. With a prepaid balance of 1.5
                // and an effective price of 2.0, the sheet closes and the listener's low-balance
                // callback runs instead of a request.
                double price = addon.isDiscounted() ? addon.getDiscountedPrice() : addon.getPrice();
                if (isPrepaidService && price > prepaidBalance) {
                    dismiss();
                    listener.onNotEnoughPrepaidBalance();
                } else {
                    // The label is read before activate clears it for the loading state.
                    String buttonLabel = btnAddonAct.getText().toString();
                    activate(addon);
                    // The analytics event uses the label read before activate, so it records the
                    // text the user saw, such as the activate or buy wording.
                    if (getContext() != null)
                        Analytics.with(getContext()).track("AO - Activate addon tapped", new Properties().putValue("Button label", buttonLabel));
                }
            }
        } else {
            // The dialog is shown before the event is tracked; the event's label is always the
            // fixed text "Deactivate", whatever the button showed.
            displayDeActivateConfirmationDialog();
            if (getContext() != null)
                Analytics.with(getContext()).track("AO - Deactivate addon tapped", new Properties().putValue("Button label", "Deactivate"));
        }
    }

    /**
     * Passed to the constructor; only MY_PLANS changes behavior, in the suspended case of the
     * validity line.
     */
    public enum Source {ADDONS, MY_PLANS}

    /**
     * Set by displayActButton: ACTIVATE for inactive addons, DE_ACTIVATE for active ones.
     */
    private enum ActState {ACTIVATE, DE_ACTIVATE}

    /**
     * Callbacks for the sheet's owner. The request callbacks run on the main thread after the
     * sheet has been dismissed; the low-balance callback runs right after dismiss.
     */
    public interface IBottomSheetDialogAddonDetails {
        void onActivateRequested(StcAddon addon);

        void onDeActivateRequested(StcAddon addon);

        void onActivateRequestFailed(DataResult result);

        void onDeActivateRequestFailed(DataResult result);

        void onNotEnoughPrepaidBalance();

        void onDismissed();
    }
}
