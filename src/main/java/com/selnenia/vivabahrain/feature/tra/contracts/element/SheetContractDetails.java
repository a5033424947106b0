/*
 * Fills a bottom sheet with a contract summary and shows it. The summary has an optional device
 * section, an optional plan section, and the terms as HTML in a WebView. display is the entry
 * point. Its two helpers each hide their section when there is nothing to show. Otherwise they
 * make the section visible and clear and rebuild its row list, so calling display again replaces
 * rows instead of adding to them. Rows are inflated label, sub-label and value items from one of
 * two displayContractView overloads. After the content is loaded, the sheet is forced to its
 * expanded state and shown.
 */
package com.selnenia.vivabahrain.feature.tra.contracts.element;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPostpaidPlan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPrepaidPlan;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

/**
 * Sheet Contract Details
 */
public class SheetContractDetails extends BottomSheetBase {

    /**
     * Looked up once in loadComponents and loaded with the wrapped HTML content on each display
     * call.
     */
    private WebView wvContent;

    /**
     * CONSTRUCTOR
     */
    public SheetContractDetails(Context context) {
        // Unlike the accept sheet, this one is built with an explicit dialog theme.
        super(context, R.style.BottomSheetDialogDefaultTheme);
        setContentView(R.layout.sheet_tra_contract_details);
        loadComponents();
        initialize();
    }

    /**
     * Load Components
     */
    @SuppressWarnings("")
    private void loadComponents() {
        wvContent = findViewById(R.id.wvContent);
    }

    /**
     * initialize
     */
    private void initialize() {
        // Set on click listeners
        Objects.requireNonNull(this.<View>findViewById(R.id.ivClose)).setOnClickListener(view -> dismiss());
    }

    /**
     * Show bottom sheet for contract details
     */
    @SuppressWarnings("")
    public void display(String importantText, String content, ParseProvider.Ekyc3CartPricing pricing,
                        ParseProvider.Ekyc3CartEquipment equipment, ParseProvider.Ekyc3CartPlan plan) {

        ((TextView) findViewById(R.id.tctImportant)).setText(importantText);
        // Device and plan sections are filled before the WebView content loads and before show, so
        // the sheet opens fully populated.
        displayDeviceDetails(pricing, equipment);
        displayPlanDetails(plan);

        // The caller's content is placed unchanged between this prefix and the closing tags. The
        // prefix declares an @font-face from the app's assets and sets the body font, text colour
        // and size.
        String head = "<html>\n" +
                "<head>\n" +
                "<style type=\"text/css\">\n" +
                "@font-face {\n" +
                "    font-family: MyFont;\n" +
                "    src: url(\"file:///android_asset/fonts/stcforward_regular.ttf\")\n" +
                "}\n" +
                "body {\n" +
                "    font-family: MyFont;\n" +
                "    color: #1D252D;\n" +
                "    font-size: 15px;\n" +
                "}\n" +
                "</style>\n" +
                "</head>\n" +
                "<body>";

        String head2 = "</body>\n" +
                "</html>";

        String out = head + content + head2;

        // The stylesheet points to the font with an absolute android_asset URL. The base and
        // history URLs are passed as empty strings.
        wvContent.loadDataWithBaseURL("", out, "text/html", "UTF-8", "");

        // Set bottom sheet expandable
        FrameLayout bottomSheet = this.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        // The Material dialog's sheet container may not be found. In that case the expand step is
        // skipped and the sheet opens in its default state.
        if (bottomSheet != null) {
            BottomSheetBehavior<FrameLayout> mBehavior = BottomSheetBehavior.from(bottomSheet);
            if (mBehavior != null) {
                // With skipCollapsed set, dragging the sheet down hides it instead of stopping at
                // the collapsed height. Setting STATE_EXPANDED opens it at full height.
                mBehavior.setSkipCollapsed(true);
                mBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }

        show();
    }

    /**
     * Display Device Details
     * @param pricing Ekyc3CartPricing
     * @param equipment Ekyc3CartEquipment
     */
    private void displayDeviceDetails(ParseProvider.Ekyc3CartPricing pricing, ParseProvider.Ekyc3CartEquipment equipment) {
        // With no equipment, the device title, separator and list are hidden and no rows are
        // built.
        if (equipment == null) {
            findViewById(R.id.txtDeviceName).setVisibility(View.GONE);
            findViewById(R.id.viewSeperatorDevice).setVisibility(View.GONE);
            findViewById(R.id.llDevice).setVisibility(View.GONE);
            return;
        }
        String deviceName;
        // The title format depends on which options are set. With both storage and colour
        // non-empty it uses the three-value format. With only storage it uses the alternate format
        // with storage. Every other case uses the alternate format with the colour name.
        if (equipment.selectedStorageName != null
                && equipment.selectedStorageName.length() > 0
                && equipment.selectedColorName != null
                && equipment.selectedColorName.length() > 0) {
            deviceName = String.format(
                    getContext().getString(R.string.tra_contracts_device_title)
                    , equipment.ocProductName
                    , equipment.selectedStorageName
                    , equipment.selectedColorName);
        } else if (equipment.selectedStorageName != null && equipment.selectedStorageName.length() > 0) {
            deviceName = String.format(
                    getContext().getString(R.string.tra_contracts_device_title_alt)
                    , equipment.ocProductName
                    , equipment.selectedStorageName);
        } else {
            deviceName = String.format(
                    getContext().getString(R.string.tra_contracts_device_title_alt)
                    , equipment.ocProductName
                    , equipment.selectedColorName);
        }

        ((TextView) findViewById(R.id.txtDeviceName)).setText(deviceName);
        // Visibility is restored here because an earlier display call without equipment may have
        // hidden these views.
        findViewById(R.id.txtDeviceName).setVisibility(View.VISIBLE);
        findViewById(R.id.viewSeperatorDevice).setVisibility(View.VISIBLE);
        findViewById(R.id.llDevice).setVisibility(View.VISIBLE);

        LinearLayout llListDevice = findViewById(R.id.llDevice);
        View view;
        TextView tempTextView;

        // Clears rows left by a previous display call before the new ones are added.
        llListDevice.removeAllViews();

        String amountFormattedString;
        String tempString;

        BigDecimal price;
        BigDecimal totalPrice;

        // TOTAL MONTHLY COMMITTMENT
        price = equipment.mrcAmountOriginal;

        // The monthly commitment uses mrcAmountOriginal as given, without VAT, formatted to three
        // decimals.
        amountFormattedString = String.format(
                getContext().getString(R.string.tra_contracts_monthly_commitment_value),
                Environment.formatBigDecimal(price, 3).toPlainString());

        llListDevice.addView(
                this.displayContractView(
                        R.string.tra_contracts_monthly_commitment,
                        -1,
                        amountFormattedString));

        // TOTAL DEVICE AMOUNT
        totalPrice = pricing.fullTotalPriceEquipment.add(
                pricing.fullTotalPriceEquipment.multiply(Environment.VAT)
        ).setScale(3, RoundingMode.UP);

        // The amount above adds VAT to fullTotalPriceEquipment and rounds away from zero to three
        // decimals. For example, with a rate of 0.10, a price of 12.3456 becomes 12.3456 + 1.23456
        // = 13.58016, shown as 13.581.
        amountFormattedString = String.format(
                getContext().getString(R.string.tra_contracts_price_value),
                Environment.formatBigDecimal(totalPrice, 3).toPlainString());

        // Only the rows that show a VAT-inclusive amount pass a sub-label resource; the others
        // pass -1 to hide it.
        llListDevice.addView(
                this.displayContractView(
                        R.string.tra_contracts_total_device_amount,
                        R.string.tra_contracts_inclusive_tax,
                        amountFormattedString));

        // PERIOD
        tempString = String.format(
                getContext().getString(R.string.tra_contracts_period_value),
                equipment.contractDuration);

        // contractDuration is passed straight into the period format string.
        llListDevice.addView(
                this.displayContractView(
                        R.string.tra_contracts_period,
                        -1,
                        tempString));

        // Device Special Addon Plan
        if (equipment.hasSpecialAddon) {
            // The header is inflated with no parent, so the layout root's own layout parameters
            // are not applied. The LinearLayout gives it default ones when it is added.
            view = this.getLayoutInflater().inflate(R.layout.view_tra_contract_item_header, null);
            tempTextView = view.findViewById(R.id.txtValue);
            tempTextView.setText(R.string.tra_contracts_device_special_addon);

            llListDevice.addView(view);

            // The special add-on gets its own header followed by a period row and a monthly
            // commitment row, in that order.
            tempString = String.format(
                    getContext().getString(R.string.tra_contracts_period_value),
                    equipment.specialAddonContractDuration);

            llListDevice.addView(
                    this.displayContractView(
                            R.string.tra_contracts_period,
                            -1,
                            tempString));

            // stripTrailingZeros is applied to the add-on price before the three-decimal
            // formatting.
            tempString = String.format(
                    String.format(
                            getContext().getString(R.string.tra_contracts_monthly_commitment_value),
                            Environment.formatBigDecimal(equipment.specialAddonPrice.stripTrailingZeros(), 3).toPlainString()));

            llListDevice.addView(
                    this.displayContractView(
                            R.string.tra_contracts_monthly_commitment,
                            -1,
                            tempString));
        }

        // Device Insurance Details
        if (equipment.selectedInsurance != null && !equipment.selectedInsurance.isDefaultInsurance()) {
            // The insurance block appears only when an insurance is selected and it is not the
            // default one.
            view = this.getLayoutInflater().inflate(R.layout.view_tra_contract_item_header, null);
            tempTextView = view.findViewById(R.id.txtValue);
            tempTextView.setText(equipment.selectedInsurance.getProductName());

            llListDevice.addView(view);

            // The duration is turned into a string by concatenation before it fills the period
            // format.
            tempString = String.format(
                    getContext().getString(R.string.tra_contracts_period_value),
                    "" + equipment.selectedInsurance.getContractDuration());

            llListDevice.addView(
                    this.displayContractView(
                            R.string.tra_contracts_period,
                            -1,
                            tempString));

            tempString = String.format(
                    String.format(
                            getContext().getString(R.string.tra_contracts_monthly_commitment_value),
                            Environment.formatBigDecimal(equipment.selectedInsurance.getFinalPrice().stripTrailingZeros(), 3).toPlainString()));

            llListDevice.addView(
                    this.displayContractView(
                            R.string.tra_contracts_monthly_commitment,
                            -1,
                            tempString));
        }

    }

    /**
     * Display Plan Details
     * @param plan Ekyc3CartPlan
     */
    private void displayPlanDetails(ParseProvider.Ekyc3CartPlan plan) {
        // The plan section is hidden when there is no plan. It is also hidden for an existing line
        // (isExisting == 1) that is neither upgraded nor migrated.
        if (plan == null || (plan.isExisting == 1 && !plan.isUpgraded() && !plan.isMigrated())) {
            findViewById(R.id.txtPlanName).setVisibility(View.GONE);
            findViewById(R.id.viewSeperatorPlan).setVisibility(View.GONE);
            findViewById(R.id.llPlan).setVisibility(View.GONE);
            return;
        }

        ((TextView) findViewById(R.id.txtPlanName)).setText(plan.planName);
        findViewById(R.id.txtPlanName).setVisibility(View.VISIBLE);
        findViewById(R.id.viewSeperatorPlan).setVisibility(View.VISIBLE);
        findViewById(R.id.llPlan).setVisibility(View.VISIBLE);

        LinearLayout llListPlan = findViewById(R.id.llPlan);
        // As with the device list, old rows are removed so a repeated display call rebuilds the
        // list.
        llListPlan.removeAllViews();

        String amountFormattedString;
        String tempString;

        BigDecimal totalPrice;

        // TOTAL MONTHLY COMMITTMENT
        totalPrice = plan.planMrc;

        // The first row is labelled with the plan name itself and shows planMrc without VAT.
        amountFormattedString = String.format(
                getContext().getString(R.string.tra_contracts_monthly_commitment_value_alt),
                Environment.formatBigDecimal(totalPrice, 3).toPlainString());

        llListPlan.addView(
                this.displayContractView(
                        plan.planName,
                        -1,
                        amountFormattedString));

        // MONTHLY RENTAL INCLUSIVE OF TAX
        totalPrice = totalPrice.add(
                totalPrice.multiply(Environment.VAT)
        ).setScale(3, RoundingMode.UP);

        // The amount above is the VAT-inclusive rental, rounded away from zero to three decimals.
        // For example, with a rate of 0.10, an MRC of 5 becomes 5.500.
        amountFormattedString = String.format(
                getContext().getString(R.string.tra_contracts_monthly_commitment_value_alt),
                Environment.formatBigDecimal(totalPrice, 3).toPlainString());

        llListPlan.addView(
                this.displayContractView(
                        R.string.tra_contracts_plan_monthly_rental,
                        R.string.tra_contracts_inclusive_tax,
                        amountFormattedString));

        // PERIOD
        tempString = String.format(
                getContext().getString(R.string.tra_contracts_period_value),
                plan.planContractDuration);

        // A null, empty or "0" duration is replaced by the no-contract text instead of a formatted
        // period.
        if (plan.planContractDuration == null || plan.planContractDuration.length() == 0 || plan.planContractDuration.equalsIgnoreCase("0")) {
            tempString = getContext().getString(R.string.ekyc2_nocontract_small);
        }

        llListPlan.addView(
                this.displayContractView(
                        R.string.tra_contracts_period,
                        -1,
                        tempString));

        // MSISDN TITLE
        if (plan.planNumberCategory != null) {
            // When the number has a category, the category is added next to the number through the
            // vanity format. Otherwise only the number is shown.
            tempString = String.format(getContext().getString(R.string.tra_contracts_plan_number_value_with_vanity), Environment.removeCodeFromMsisdn(plan.planSelectedNumber), plan.planNumberCategory);
        } else {
            tempString = Environment.removeCodeFromMsisdn(plan.planSelectedNumber);
        }

        llListPlan.addView(
                this.displayContractView(
                        R.string.tra_contracts_plan_number,
                        -1,
                        tempString));

        // MSISDN PERIOD
        if (plan.planNumberCategoryDuration != null) {
            tempString = plan.planNumberCategoryDuration == null ?
                    getContext().getString(R.string.tra_contracts_no_contract) :
                    String.format(getContext().getString(R.string.tra_contracts_period_value), plan.planNumberCategoryDuration);

            // This period row is added only when planNumberCategoryDuration is non-null.
            llListPlan.addView(
                    this.displayContractView(
                            R.string.tra_contracts_plan_number_period,
                            -1,
                            tempString));
        }

        // BENEFITS AND ATTRIBUTES
        for (SimPostpaidPlan.Benefit benefit : plan.benefits) {
            // Benefit rows and then attribute rows are appended after the fixed rows. Both lists
            // are iterated directly, so they must not be null.
            llListPlan.addView(
                    this.displayContractView(
                            benefit.getName(),
                            -1,
                            benefit.getValue()));
        }

        for (SimPrepaidPlan.Attribute attribute : plan.attributes) {
            llListPlan.addView(
                    this.displayContractView(
                            attribute.getName(),
                            -1,
                            attribute.getText()));
        }

    }

    /**
     * Display Contract View
     * @param labelResId int
     * @param subLabelResId int
     * @param value String
     * @return View
     */
    private View displayContractView(int labelResId, int subLabelResId, String value) {
        // A subLabelResId of -1 hides the sub-label; any other value is used as a string resource
        // id.
        View view = this.getLayoutInflater().inflate(R.layout.view_tra_contract_item, null);

        // text label
        ((TextView) view.findViewById(R.id.txtLabel)).setText(labelResId);

        // sub text label
        if (subLabelResId == -1) {
            view.findViewById(R.id.txtSubLabel).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.txtSubLabel)).setText(subLabelResId);
        }

        // value
        ((TextView) view.findViewById(R.id.txtValue)).setText(value);

        return view;
    }

    /**
     * Display Contract View
     * @param label String
     * @param subLabelResId int
     * @param value String
     * @return View
     */
    private View displayContractView(String label, int subLabelResId, String value) {
        // Same as the resource-id overload, except the label is literal text. It is used for the
        // plan name and for benefit and attribute names.
        View view = this.getLayoutInflater().inflate(R.layout.view_tra_contract_item, null);

        // text label
        ((TextView) view.findViewById(R.id.txtLabel)).setText(label);

        // sub text label
        if (subLabelResId == -1) {
            view.findViewById(R.id.txtSubLabel).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.txtSubLabel)).setText(subLabelResId);
        }

        // value
        ((TextView) view.findViewById(R.id.txtValue)).setText(value);

        return view;
    }

    /**
     * This no-argument overload has an empty body: it neither fills nor shows the sheet.
     */
    public void display() {
    }
}
