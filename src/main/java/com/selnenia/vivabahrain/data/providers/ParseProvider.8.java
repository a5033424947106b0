package com.selnenia.vivabahrain.data.providers;

import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPostpaidPlan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPrepaidPlan;
import com.selnenia.vivabahrain.feature.eshoponapp.model.DeviceInsurance;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParseProvider {

    /**
     * These are cart-wide totals from "total_pricing". Every field starts at zero, so a key
     * missing from the response reads as zero rather than null.
     */
    public static class Ekyc3CartTotalPricing {
        public BigDecimal upfront = BigDecimal.ZERO;
        public BigDecimal vat = BigDecimal.ZERO;
        public BigDecimal advance = BigDecimal.ZERO;
        public BigDecimal discount = BigDecimal.ZERO;
        public BigDecimal mrc = BigDecimal.ZERO;
        public BigDecimal cashback = BigDecimal.ZERO;
        public BigDecimal total = BigDecimal.ZERO;
        public BigDecimal delivery = BigDecimal.ZERO;
    }

    /**
     * This is one item's total, stored in Ekyc3CartPricing.mapTotalPrice under the item's cartId.
     */
    public static class Ekyc3CartTotalPrice {
        public String cartId;
        public BigDecimal price = BigDecimal.ZERO;
    }

    /**
     * This is the per-cart pricing found under the cart's eshopCartId inside "pricing". Both maps
     * are keyed by item cartId and hold plan and equipment entries only. expectedPrices and
     * cashback stay null when their objects are absent.
     */
    public static class Ekyc3CartPricing {
        public Ekyc3CartCashBack cashback;
        public HashMap<String, Ekyc3CartTotalPrice> mapTotalPrice = new HashMap<>();
        public String eshopCartId;
        public BigDecimal breakDownPlan = BigDecimal.ZERO;
        public BigDecimal breakDownEquipment = BigDecimal.ZERO;
        public BigDecimal breakDownBroadbandEquipment = BigDecimal.ZERO;
        public BigDecimal breakDownDiscountEquipment = BigDecimal.ZERO;
        public BigDecimal fullTotalPriceEquipment = BigDecimal.ZERO;
        public HashMap<String, BigDecimal> mapVatBreakDown = new HashMap<>();
        public Ekyc3CartExpectedPrices expectedPrices;
        public HashMap<String, EtCartPricing> mapEtCartPricing = new HashMap<>();
    }

    /**
     * The fields mirror Ekyc3CartBroadbandEquipment. Amounts start at zero, so an absent value
     * never leaves them null.
     */
    public static class Ekyc3CartDiscountedEquipment extends Ekyc3CartItem {
        public String image;
        public String selectedPartCode;
        public String selectedStorageName;
        public String selectedColorName;
        public String ocProductName;
        public String ocManufacturer;
        public String selectedContractPartCode;
        public String upfrontAmountStr;
        public BigDecimal upfrontAmount = BigDecimal.ZERO;
        public String mrcAmountStr;
        public BigDecimal mrcAmount = BigDecimal.ZERO;
        public String contractDuration;
        public String error = null;
        public String ocCategoryName;
        public String infoText = null;
        public String infoDetails = null;

        public String selectedInsuranceOption;
        public DeviceInsurance selectedInsurance = null;
        public boolean supportsInsurance = false;

        public boolean hasSpecialAddon = false;
        public BigDecimal specialAddonPrice = BigDecimal.ZERO;
        public String specialAddonName = null;
        public String specialAddonPartNumber = null;

    }

    /**
     * This is the cashback split for the selected cart, and each part defaults to zero when its
     * key is missing.
     */
    public static class Ekyc3CartCashBack {

        public BigDecimal plan = BigDecimal.ZERO;
        public BigDecimal device = BigDecimal.ZERO;
    }

    /**
     * This class is shared by the free router entry, held in mifiEquipment, and the broadband
     * equipment entry.
     */
    public static class Ekyc3CartBroadbandEquipment extends Ekyc3CartItem {

        public String image;
        public String selectedPartCode;
        public String selectedStorageName;
        public String selectedColorName;
        public String ocProductName;
        public String ocManufacturer;
        public String selectedContractPartCode;
        public String upfrontAmountStr;
        public BigDecimal upfrontAmount = BigDecimal.ZERO;
        public String mrcAmountStr;
        public BigDecimal mrcAmount = BigDecimal.ZERO;
        public String contractDuration;
        public String error = null;
        public String ocCategoryName;
        public String infoText = null;
        public String infoDetails = null;

        public String selectedInsuranceOption;
        public DeviceInsurance selectedInsurance = null;
        public boolean supportsInsurance = false;

        public boolean hasSpecialAddon = false;
        public BigDecimal specialAddonPrice = BigDecimal.ZERO;
        public String specialAddonName = null;
        public String specialAddonPartNumber = null;

    }

    /**
     * An item field stays null when its section is absent from the response. pricing stays null
     * when "pricing" is absent, while totalPricing is always set on a successful parse.
     */
    public static class Ekyc3Cart {

        public Ekyc3CartPlan plan = null;
        public Ekyc3CartEquipment equipment = null;
        public Ekyc3CartBroadbandEquipment mifiEquipment = null;
        public Ekyc3CartBroadbandEquipment broadbandEquipment = null;
        public Ekyc3CartDiscountedEquipment discountedEquipment = null;
        public Ekyc3CartPricing pricing;
        public Ekyc3CartTotalPricing totalPricing;
        /**
         * promoCodeDiscount stays zero and promoCode stays null when no discount_coupon was sent.
         */
        public BigDecimal promoCodeDiscount = BigDecimal.ZERO;
        public String promoCode = null;

        /**
         * This is set only when the equipment term was 36 months and a plan is in the cart.
         * contractDuration then reads "24" and payLaterAmount holds the remaining 12 months of
         * device mrc.
         */
        public boolean has36mContracts = false;
        public BigDecimal payLaterAmount = BigDecimal.ZERO;


        //Special Addon Data
        public String speciaAddonData = null;

        public String traImportantToKnow = null;
        public String traImportantToKnowTitle = null;
        public String traConfirmDescription = null;

    }

    /**
     * Parses the cart response into an Ekyc3Cart. Null or empty input gives PARSEERROR, a success
     * other than 1 goes to parseFailure, and any exception during parsing is returned as
     * DataResult(e) with no partial cart.
     */
    public DataResult parseEkyc3CartNative(String ret) {
        if (ret == null || ret.length() == 0) return new DataResult(DataResult.DATACODE.PARSEERROR);
        try {
            JSONObject ob = new JSONObject(ret);
            // A missing success key throws and is returned as DataResult(e), not through
            // parseFailure.
            if (ob.getInt("success") == 1) {
                Ekyc3Cart cart = new Ekyc3Cart();
                // Only the first element of items is read. A missing or empty items array throws
                // and ends as DataResult(e).
                JSONObject items = ob.getJSONArray("items").getJSONObject(0);

                cart.speciaAddonData = StcObject.readString(ob, "special_device_additional_data", false);

                JSONObject plan = items.optJSONObject("Plan");
                if (plan != null) {
                    cart.plan = new Ekyc3CartPlan();
                    // A missing carrieractivation reads as 0, and the meta fields below default to
                    // an empty string.
                    cart.plan.carrierActivation = StcObject.readInteger(plan, "carrieractivation", 0, false);
                    cart.plan.metaDataCategoryName = StcObject.readString(plan, "ocCategoryMeta", "", false);
                    cart.plan.metaDataListId = StcObject.readString(plan, "ocCategoryName", "", false);
                    cart.plan.planManufacturer = StcObject.readString(plan, "ocManufacturer", "", false);
                    cart.plan.cartId = StcObject.readString(plan, "cart_id", true);
                    cart.plan.productId = StcObject.readString(plan, "product_id", true);
                    cart.plan.dateAdded = StcObject.readString(plan, "date_added", false);
                    cart.plan.eshopCartId = StcObject.readString(plan, "eshop_cart_id", true);
                    cart.plan.planPartCode = StcObject.readString(plan, "plan_partcode", true);
                    cart.plan.planContractPartCode = StcObject.readString(plan, "plan_contractpartcode", false);
                    cart.plan.planSelectedNumber = StcObject.readString(plan, "plan_selectednumber", true);
                    cart.plan.planNumberCategory = StcObject.readString(plan, "number_category", false);
                    cart.plan.planNumberCategoryId = StcObject.readString(plan, "number_categoryid", false);
                    cart.plan.planNumberCategoryDuration = StcObject.readString(plan, "number_category_duration", false);
                    cart.plan.planMrcStr = StcObject.readString(plan, "plan_mrc", null, false);
                    // An empty or missing plan_mrc means zero, while non-numeric text throws
                    // NumberFormatException and fails the whole parse. BigDecimal.valueOf goes
                    // through Double.toString, so "19.99" becomes exactly 19.99.
                    cart.plan.planMrc = (cart.plan.planMrcStr==null || cart.plan.planMrcStr.length()==0)?BigDecimal.ZERO: BigDecimal.valueOf(Double.parseDouble(cart.plan.planMrcStr));
                    // Negative values are clamped to zero. Unlike the router, broadband and
                    // discounted amounts, the plan mrc is not rounded.
                    cart.plan.planMrc = (cart.plan.planMrc.doubleValue()<0)?BigDecimal.ZERO:cart.plan.planMrc;
                    cart.plan.planContractDuration = StcObject.readString(plan, "plan_contractduration", false);

                    cart.plan.planName = StcObject.readString(plan, "plan_name", true);
                    cart.plan.planCategory = StcObject.readString(plan, "plan_category", false);
                    cart.plan.planSubServiceType = StcObject.readString(plan, "plan_sub_service_type", false);
                    cart.plan.error = StcObject.readString(plan, "error", false);
                    cart.plan.errorCode = StcObject.readString(plan, "errorcode", false);

                    cart.plan.simType = StcObject.readString(plan, "simtype", false);

                    cart.plan.cashbackAmount = StcObject.readString(plan, "hbb_cashback_amount", null, false);
                    cart.plan.supportsHbbCashback = StcObject.readBoolean(plan, "supports_hbb_cashback", false, false);
                    cart.plan.hbbCashbackPromo = StcObject.readBoolean(plan, "hbb_cashback_promo", false, false);

                    if (plan.optJSONArray("benefits") != null) {
                        JSONArray benefits = plan.getJSONArray("benefits");
                        for (int i = 0; i < benefits.length(); i++) {
                            // A malformed entry is skipped on its own, and the rest of the list
                            // and the cart still parse.
                            try {
                                SimPostpaidPlan.Benefit benefit = new SimPostpaidPlan.Benefit(benefits.getJSONObject(i));
                                cart.plan.benefits.add(benefit);
                            } catch (Exception ignored) {
                            }
                        }
                        // Collections.sort is stable, so benefits with equal sortOrder keep the
                        // order the server sent.
                        Collections.sort(cart.plan.benefits, (left, right) -> Integer.compare(left.getSortOrder(), right.getSortOrder()));
                    }

                    if (plan.optJSONArray("attributes") != null) {
                        JSONArray attributes = plan.getJSONArray("attributes");
                        for (int i = 0; i < attributes.length(); i++) {
                            try {
                                SimPrepaidPlan.Attribute attribute = new SimPrepaidPlan.Attribute(attributes.getJSONObject(i));
                                cart.plan.attributes.add(attribute);
                            } catch (Exception ignored) {
                            }
                        }
                        // This uses the same per-entry skipping and stable ordering as benefits.
                        Collections.sort(cart.plan.attributes, (left, right) -> Integer.compare(left.getSortOrder(), right.getSortOrder()));
                    }

                    // A missing simsharecount reads as 0.
                    cart.plan.sharedSimsCount = StcObject.readInteger(plan, "simsharecount", 0, false);
                    cart.plan.planBroadbandType = StcObject.readString(plan, "plan_broadband_type", "", false);

                }

                // The free router section is stored in mifiEquipment and parsed exactly like the
                // broadband section below.
                JSONObject freeRouter = items.optJSONObject("Free_Router_Equipment");
                if (freeRouter != null) {
                    cart.mifiEquipment = new Ekyc3CartBroadbandEquipment();
                    cart.mifiEquipment.cartId = StcObject.readString(freeRouter, "cart_id", true);
                    cart.mifiEquipment.productId = StcObject.readString(freeRouter, "product_id", true);
                    cart.mifiEquipment.dateAdded = StcObject.readString(freeRouter, "date_added", false);
                    cart.mifiEquipment.eshopCartId = StcObject.readString(freeRouter, "eshop_cart_id", true);
                    cart.mifiEquipment.image = StcObject.readString(freeRouter, "image", false);
                    // If readString returns null, the concatenation yields a string ending in the
                    // text "null", so image is never null after this line.
                    cart.mifiEquipment.image = "https://shop.example/" + cart.mifiEquipment.image;
                    cart.mifiEquipment.selectedPartCode = StcObject.readString(freeRouter, "selectedPartCode", false);
                    cart.mifiEquipment.selectedStorageName = StcObject.readString(freeRouter, "selectedStorageName", false);
                    cart.mifiEquipment.selectedColorName = StcObject.readString(freeRouter, "selectedColorName", false);
                    cart.mifiEquipment.ocProductName = StcObject.readString(freeRouter, "ocProductName", true);
                    cart.mifiEquipment.selectedContractPartCode = StcObject.readString(freeRouter, "selectedContractPartCode", false);
                    cart.mifiEquipment.upfrontAmountStr = StcObject.readString(freeRouter, "upfrontAmount", false);
                    // DECIMAL32 keeps 7 significant digits, rounding half-even. For example,
                    // 1234.56789 becomes 1234.568 and 12345678.9 becomes 1.234568E+7.
                    cart.mifiEquipment.upfrontAmount = (cart.mifiEquipment.upfrontAmountStr == null || cart.mifiEquipment.upfrontAmountStr.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(cart.mifiEquipment.upfrontAmountStr)).round(MathContext.DECIMAL32);
                    // The clamp comes after rounding, so a value below zero from the server ends
                    // up as zero.
                    cart.mifiEquipment.upfrontAmount = (cart.mifiEquipment.upfrontAmount.doubleValue() < 0) ? BigDecimal.ZERO : cart.mifiEquipment.upfrontAmount;
                    cart.mifiEquipment.mrcAmountStr = StcObject.readString(freeRouter, "mrcAmount", false);
                    cart.mifiEquipment.mrcAmount = (cart.mifiEquipment.mrcAmountStr == null || cart.mifiEquipment.mrcAmountStr.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(cart.mifiEquipment.mrcAmountStr)).round(MathContext.DECIMAL32);
                    cart.mifiEquipment.mrcAmount = (cart.mifiEquipment.mrcAmount.doubleValue() < 0) ? BigDecimal.ZERO : cart.mifiEquipment.mrcAmount;
                    cart.mifiEquipment.contractDuration = StcObject.readString(freeRouter, "contractDuration", false);

                    cart.mifiEquipment.infoText = StcObject.readString(freeRouter, "infotext", false);
                    cart.mifiEquipment.infoDetails = StcObject.readString(freeRouter, "infodetails", false);

                    cart.mifiEquipment.ocCategoryName = StcObject.readString(freeRouter, "ocCategoryName", false);
                    cart.mifiEquipment.ocManufacturer = StcObject.readString(freeRouter, "ocManufacturer", false);
                    cart.mifiEquipment.error = StcObject.readString(freeRouter, "error", false);

                    cart.mifiEquipment.selectedInsuranceOption = StcObject.readString(freeRouter, "selectedInsuranceOption", false);
                    cart.mifiEquipment.supportsInsurance = StcObject.readBoolean(freeRouter, "supports_insurance", false);
                }

                JSONObject broadbandEquipment = items.optJSONObject("BroadBand_Equipment");
                if (broadbandEquipment != null) {
                    cart.broadbandEquipment = new Ekyc3CartBroadbandEquipment();
                    cart.broadbandEquipment.cartId = StcObject.readString(broadbandEquipment, "cart_id", true);
                    cart.broadbandEquipment.productId = StcObject.readString(broadbandEquipment, "product_id", true);
                    cart.broadbandEquipment.dateAdded = StcObject.readString(broadbandEquipment, "date_added", false);
                    cart.broadbandEquipment.eshopCartId = StcObject.readString(broadbandEquipment, "eshop_cart_id", true);
                    cart.broadbandEquipment.image = StcObject.readString(broadbandEquipment, "image", false);
                    cart.broadbandEquipment.image = "https://shop.example/" + cart.broadbandEquipment.image;
                    cart.broadbandEquipment.selectedPartCode = StcObject.readString(broadbandEquipment, "selectedPartCode", false);
                    cart.broadbandEquipment.selectedStorageName = StcObject.readString(broadbandEquipment, "selectedStorageName", false);
                    cart.broadbandEquipment.selectedColorName = StcObject.readString(broadbandEquipment, "selectedColorName", false);
                    cart.broadbandEquipment.ocProductName = StcObject.readString(broadbandEquipment, "ocProductName", true);
                    cart.broadbandEquipment.selectedContractPartCode = StcObject.readString(broadbandEquipment, "selectedContractPartCode", false);
                    cart.broadbandEquipment.upfrontAmountStr = StcObject.readString(broadbandEquipment, "upfrontAmount", false);
                    cart.broadbandEquipment.upfrontAmount = (cart.broadbandEquipment.upfrontAmountStr == null || cart.broadbandEquipment.upfrontAmountStr.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(cart.broadbandEquipment.upfrontAmountStr)).round(MathContext.DECIMAL32);
                    cart.broadbandEquipment.upfrontAmount = (cart.broadbandEquipment.upfrontAmount.doubleValue() < 0) ? BigDecimal.ZERO : cart.broadbandEquipment.upfrontAmount;
                    cart.broadbandEquipment.mrcAmountStr = StcObject.readString(broadbandEquipment, "mrcAmount", false);
                    cart.broadbandEquipment.mrcAmount = (cart.broadbandEquipment.mrcAmountStr == null || cart.broadbandEquipment.mrcAmountStr.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(cart.broadbandEquipment.mrcAmountStr)).round(MathContext.DECIMAL32);
                    cart.broadbandEquipment.mrcAmount = (cart.broadbandEquipment.mrcAmount.doubleValue() < 0) ? BigDecimal.ZERO : cart.broadbandEquipment.mrcAmount;
                    cart.broadbandEquipment.contractDuration = StcObject.readString(broadbandEquipment, "contractDuration", false);

                    cart.broadbandEquipment.infoText = StcObject.readString(broadbandEquipment, "infotext", false);
                    cart.broadbandEquipment.infoDetails = StcObject.readString(broadbandEquipment, "infodetails", false);

                    cart.broadbandEquipment.ocCategoryName = StcObject.readString(broadbandEquipment, "ocCategoryName", false);
                    cart.broadbandEquipment.ocManufacturer = StcObject.readString(broadbandEquipment, "ocManufacturer", false);
                    cart.broadbandEquipment.error = StcObject.readString(broadbandEquipment, "error", false);

                    cart.broadbandEquipment.selectedInsuranceOption = StcObject.readString(broadbandEquipment, "selectedInsuranceOption", false);
                    cart.broadbandEquipment.supportsInsurance = StcObject.readBoolean(broadbandEquipment, "supports_insurance", false);
                }

                JSONObject discountedEquipment = items.optJSONObject("Discounted_Equipment");
                if (discountedEquipment != null) {
                    cart.discountedEquipment = new Ekyc3CartDiscountedEquipment();
                    cart.discountedEquipment.cartId = StcObject.readString(discountedEquipment, "cart_id", true);
                    cart.discountedEquipment.productId = StcObject.readString(discountedEquipment, "product_id", true);
                    cart.discountedEquipment.dateAdded = StcObject.readString(discountedEquipment, "date_added", false);
                    cart.discountedEquipment.eshopCartId = StcObject.readString(discountedEquipment, "eshop_cart_id", true);
                    cart.discountedEquipment.image = StcObject.readString(discountedEquipment, "image", false);
                    cart.discountedEquipment.image = "https://shop.example/" + cart.discountedEquipment.image;
                    cart.discountedEquipment.selectedPartCode = StcObject.readString(discountedEquipment, "selectedPartCode", false);
                    cart.discountedEquipment.selectedStorageName = StcObject.readString(discountedEquipment, "selectedStorageName", false);
                    cart.discountedEquipment.selectedColorName = StcObject.readString(discountedEquipment, "selectedColorName", false);
                    cart.discountedEquipment.ocProductName = StcObject.readString(discountedEquipment, "ocProductName", true);
                    cart.discountedEquipment.selectedContractPartCode = StcObject.readString(discountedEquipment, "selectedContractPartCode", false);
                    cart.discountedEquipment.upfrontAmountStr = StcObject.readString(discountedEquipment, "upfrontAmount", false);
                    cart.discountedEquipment.upfrontAmount = (cart.discountedEquipment.upfrontAmountStr == null || cart.discountedEquipment.upfrontAmountStr.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(cart.discountedEquipment.upfrontAmountStr)).round(MathContext.DECIMAL32);
                    cart.discountedEquipment.upfrontAmount = (cart.discountedEquipment.upfrontAmount.doubleValue() < 0) ? BigDecimal.ZERO : cart.discountedEquipment.upfrontAmount;
                    cart.discountedEquipment.mrcAmountStr = StcObject.readString(discountedEquipment, "mrcAmount", false);
                    cart.discountedEquipment.mrcAmount = (cart.discountedEquipment.mrcAmountStr == null || cart.discountedEquipment.mrcAmountStr.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(cart.discountedEquipment.mrcAmountStr)).round(MathContext.DECIMAL32);
                    cart.discountedEquipment.mrcAmount = (cart.discountedEquipment.mrcAmount.doubleValue() < 0) ? BigDecimal.ZERO : cart.discountedEquipment.mrcAmount;
                    cart.discountedEquipment.contractDuration = StcObject.readString(discountedEquipment, "contractDuration", false);

                    cart.discountedEquipment.infoText = StcObject.readString(discountedEquipment, "infotext", false);
                    cart.discountedEquipment.infoDetails = StcObject.readString(discountedEquipment, "infodetails", false);

                    cart.discountedEquipment.ocCategoryName = StcObject.readString(discountedEquipment, "ocCategoryName", false);
                    cart.discountedEquipment.ocManufacturer = StcObject.readString(discountedEquipment, "ocManufacturer", false);
                    cart.discountedEquipment.error = StcObject.readString(discountedEquipment, "error", false);

                    cart.discountedEquipment.selectedInsuranceOption = StcObject.readString(discountedEquipment, "selectedInsuranceOption", false);
                    cart.discountedEquipment.supportsInsurance = StcObject.readBoolean(discountedEquipment, "supports_insurance", false);

                }

                JSONObject equipment = items.optJSONObject("Equipment");
                if (equipment != null) {
                    cart.equipment = new Ekyc3CartEquipment();
                    cart.equipment.cartId = StcObject.readString(equipment, "cart_id", true);
                    cart.equipment.productId = StcObject.readString(equipment, "product_id", true);
                    cart.equipment.dateAdded = StcObject.readString(equipment, "date_added", false);
                    cart.equipment.eshopCartId = StcObject.readString(equipment, "eshop_cart_id", true);
                    cart.equipment.image = StcObject.readString(equipment, "image", false);
                    cart.equipment.image = "https://shop.example/" + cart.equipment.image;
                    cart.equipment.selectedPartCode = StcObject.readString(equipment, "selectedPartCode", false);
                    cart.equipment.selectedStorageName = StcObject.readString(equipment, "selectedStorageName", false);
                    cart.equipment.selectedColorName = StcObject.readString(equipment, "selectedColorName", false);
                    cart.equipment.ocProductName = StcObject.readString(equipment, "ocProductName", true);
                    cart.equipment.selectedContractPartCode = StcObject.readString(equipment, "selectedContractPartCode", false);
                    cart.equipment.upfrontAmountStr = StcObject.readString(equipment, "upfrontAmount", false);
                    // Main equipment amounts are not rounded to DECIMAL32, unlike the router,
                    // broadband and discounted items.
                    cart.equipment.upfrontAmount = (cart.equipment.upfrontAmountStr == null || cart.equipment.upfrontAmountStr.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(cart.equipment.upfrontAmountStr));
                    cart.equipment.upfrontAmount = (cart.equipment.upfrontAmount.doubleValue() < 0) ? BigDecimal.ZERO : cart.equipment.upfrontAmount;
                    cart.equipment.mrcAmountStr = StcObject.readString(equipment, "mrcAmount", false);
                    cart.equipment.mrcAmount = (cart.equipment.mrcAmountStr == null || cart.equipment.mrcAmountStr.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(cart.equipment.mrcAmountStr));
                    cart.equipment.mrcAmount = (cart.equipment.mrcAmount.doubleValue() < 0) ? BigDecimal.ZERO : cart.equipment.mrcAmount;
                    // This is copied after the clamp, so it is never negative. It equals mrcAmount
                    // at this point, before the 36-month step below uses mrcAmount.
                    cart.equipment.mrcAmountOriginal = BigDecimal.valueOf(cart.equipment.mrcAmount.doubleValue());
                    cart.equipment.contractDuration = StcObject.readString(equipment, "contractDuration", false);
                    cart.equipment.metaDataCategoryName = StcObject.readString(equipment, "ocCategoryMeta", "", false);
                    cart.equipment.metaDataListId = StcObject.readString(equipment, "ocCategoryName", "", false);

                    /**
                     *
                     * if duration = 36 months set it to 24 months and update
                     * payLaterAmount
                     *
                     */
                    if (cart.plan != null && "36".equalsIgnoreCase(cart.equipment.contractDuration)) {
                        // This runs only when a plan was parsed, so the Plan block must stay above
                        // this one. A 36-month device term is shown as 24 months, and the 12
                        // months it leaves out are added to payLaterAmount. For example, an
                        // mrcAmount of 10.5 raises payLaterAmount by 126. The mrc used here is
                        // already clamped, so it is never negative, and it is not rounded.
                        cart.has36mContracts = true;
                        cart.equipment.contractDuration = "24";
                        cart.payLaterAmount = cart.payLaterAmount.add(cart.equipment.mrcAmount.multiply(BigDecimal.valueOf(12)));
                    }

                    // This reads the same key as metaDataListId above, so both fields hold the
                    // same source value.
                    cart.equipment.ocCategoryName = StcObject.readString(equipment, "ocCategoryName", false);
                    cart.equipment.ocManufacturer = StcObject.readString(equipment, "ocManufacturer", false);


                    JSONObject specialAddon = equipment.optJSONObject("special_addon");
                    if (specialAddon != null) {
                        cart.equipment.specialAddonName = StcObject.readString(specialAddon, "addon_name", false);
                        cart.equipment.specialAddonPartNumber = StcObject.readString(specialAddon, "addon_part_num", false);
                        cart.equipment.specialAddonContractDuration = StcObject.readString(specialAddon, "addon_contract_duration", false);
                        String addonPrice = StcObject.readString(specialAddon, "addon_price", false);
                        try {
                            // The null check does not catch an empty addon_price.
                            // Double.parseDouble("") throws NumberFormatException, just as any
                            // non-numeric text does. The price is assigned before the flag, so on
                            // a throw hasSpecialAddon keeps the value it had before.
                            cart.equipment.specialAddonPrice = addonPrice == null ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(addonPrice)).round(MathContext.DECIMAL32);
                            cart.equipment.hasSpecialAddon = addonPrice != null;
                        } catch (Exception exception) {
                            // In staging, a bad addon price fails the whole parse through the
                            // outer catch. Elsewhere it is swallowed and the rest of the cart
                            // still parses.
                            if (Environment.STAGING) {
                                throw exception;
                            }
                        }
                    }
                }

                JSONObject cartPricings = ob.optJSONObject("pricing");
                if (cartPricings != null) {

                    // The coupon is read from the pricing object but stored on the cart itself,
                    // and only when pricing is present. Otherwise promoCodeDiscount stays zero and
                    // promoCode stays null.
                    JSONObject couponObject = cartPricings.optJSONObject("discount_coupon");
                    if (couponObject != null) {
                        cart.promoCodeDiscount = BigDecimal.valueOf(StcObject.readDouble(couponObject, "amount", 0D, false));
                        cart.promoCode = StcObject.readString(couponObject, "code", false);
                    }

                    cart.pricing = new Ekyc3CartPricing();

                    // Per-cart pricing is looked up under the plan's eshopCartId, or under the
                    // equipment's when there is no plan. Router, broadband and discounted items
                    // never choose the key. cart.pricing is created even when this lookup finds
                    // nothing, which leaves expectedPrices and cashback null and every amount at
                    // zero.
                    JSONObject cartPriceById = cartPricings.optJSONObject(cart.plan != null ? cart.plan.eshopCartId : (cart.equipment != null ? cart.equipment.eshopCartId : ""));
                    if (cartPriceById != null) {

                        JSONObject expectedPrices = cartPriceById.optJSONObject("expectedprices");
                        if (expectedPrices != null) {

                            cart.pricing.expectedPrices = new Ekyc3CartExpectedPrices();
                            // discount and vat are rounded to DECIMAL32, while currentLoan,
                            // advancePayment and productMrc keep the full value of the double.
                            cart.pricing.expectedPrices.discount = BigDecimal.valueOf(StcObject.readDouble(expectedPrices, "discount", 0D, false)).round(MathContext.DECIMAL32);
                            cart.pricing.expectedPrices.currentLoan = BigDecimal.valueOf(StcObject.readDouble(expectedPrices, "current_loan", 0D, false));
                            cart.pricing.expectedPrices.advancePayment = BigDecimal.valueOf(StcObject.readDouble(expectedPrices, "advancepayment", 0D, false));
                            cart.pricing.expectedPrices.upfrontStr = StcObject.readString(expectedPrices, "upfront", false);
                            // For string-typed amounts, empty or missing means zero and negatives
                            // are clamped to zero. Non-numeric text fails the whole parse.
                            cart.pricing.expectedPrices.upfront = cart.pricing.expectedPrices.upfrontStr != null && cart.pricing.expectedPrices.upfrontStr.length() != 0 ? BigDecimal.valueOf(Double.parseDouble(cart.pricing.expectedPrices.upfrontStr)) : BigDecimal.ZERO;
                            cart.pricing.expectedPrices.upfront = cart.pricing.expectedPrices.upfront.doubleValue() < 0 ? BigDecimal.ZERO : cart.pricing.expectedPrices.upfront;
                            cart.pricing.expectedPrices.planMrcStr = StcObject.readString(expectedPrices, "planmrc", false);
                            cart.pricing.expectedPrices.planMrc = cart.pricing.expectedPrices.planMrcStr != null && cart.pricing.expectedPrices.planMrcStr.length() != 0 ? BigDecimal.valueOf(Double.parseDouble(cart.pricing.expectedPrices.planMrcStr)) : BigDecimal.ZERO;
                            cart.pricing.expectedPrices.planMrc = cart.pricing.expectedPrices.planMrc.doubleValue() < 0 ? BigDecimal.ZERO : cart.pricing.expectedPrices.planMrc;
                            cart.pricing.expectedPrices.productMrc = BigDecimal.valueOf(StcObject.readDouble(expectedPrices, "productmrc", 0D, false));
                            cart.pricing.expectedPrices.productContractTerm = StcObject.readString(expectedPrices, "product_contractterm", false);
                            // A missing numberofinstallments reads as 0.
                            cart.pricing.expectedPrices.numberOfInstallments = StcObject.readInteger(expectedPrices, "numberofinstallments", 0, false);
                            cart.pricing.expectedPrices.vat = BigDecimal.valueOf(StcObject.readDouble(expectedPrices, "vat", 0D, false)).round(MathContext.DECIMAL32);

                            cart.pricing.expectedPrices.refreshAddonMrcStr = StcObject.readString(expectedPrices, "refreshaddonmrc", false);
                            // These are rounded to DECIMAL32 before the negative clamp, like the
                            // equipment amounts of the broadband-type items.
                            cart.pricing.expectedPrices.refreshAddonMrc = cart.pricing.expectedPrices.refreshAddonMrcStr != null && cart.pricing.expectedPrices.refreshAddonMrcStr.length() != 0 ? BigDecimal.valueOf(Double.parseDouble(cart.pricing.expectedPrices.refreshAddonMrcStr)).round(MathContext.DECIMAL32) : BigDecimal.ZERO;
                            cart.pricing.expectedPrices.refreshAddonMrc = cart.pricing.expectedPrices.refreshAddonMrc.doubleValue() < 0 ? BigDecimal.ZERO : cart.pricing.expectedPrices.refreshAddonMrc;
                            cart.pricing.expectedPrices.refreshAddonContractTerm = StcObject.readString(expectedPrices, "refreshaddon_contractterm", false);

                            cart.pricing.expectedPrices.sharedSimPriceStr = StcObject.readString(expectedPrices, "sharedsim_price", false);
                            cart.pricing.expectedPrices.sharedSimPrice = cart.pricing.expectedPrices.sharedSimPriceStr != null && cart.pricing.expectedPrices.sharedSimPriceStr.length() != 0 ? BigDecimal.valueOf(Double.parseDouble(cart.pricing.expectedPrices.sharedSimPriceStr)).round(MathContext.DECIMAL32) : BigDecimal.ZERO;
                            cart.pricing.expectedPrices.sharedSimPrice = cart.pricing.expectedPrices.sharedSimPrice.doubleValue() < 0 ? BigDecimal.ZERO : cart.pricing.expectedPrices.sharedSimPrice;
                            cart.pricing.expectedPrices.sharedSimFreeCount = StcObject.readInteger(expectedPrices, "sharedsim_free_count", 0, false);
                            cart.pricing.expectedPrices.sharedSimMrcStr = StcObject.readString(expectedPrices, "sharedsim_mrc", false);
                            cart.pricing.expectedPrices.sharedSimMrc = cart.pricing.expectedPrices.sharedSimMrcStr != null && cart.pricing.expectedPrices.sharedSimMrcStr.length() != 0 ? BigDecimal.valueOf(Double.parseDouble(cart.pricing.expectedPrices.sharedSimMrcStr)).round(MathContext.DECIMAL32) : BigDecimal.ZERO;
                            cart.pricing.expectedPrices.sharedSimMrc = cart.pricing.expectedPrices.sharedSimMrc.doubleValue() < 0 ? BigDecimal.ZERO : cart.pricing.expectedPrices.sharedSimMrc;

                            cart.pricing.expectedPrices.discountedDeviceMrcStr = StcObject.readString(expectedPrices, "discounteddevice_mrc", false);
                            cart.pricing.expectedPrices.discountedDeviceMrc = cart.pricing.expectedPrices.discountedDeviceMrcStr != null && cart.pricing.expectedPrices.discountedDeviceMrcStr.length() != 0 ? BigDecimal.valueOf(Double.parseDouble(cart.pricing.expectedPrices.discountedDeviceMrcStr)).round(MathContext.DECIMAL32) : BigDecimal.ZERO;
                            cart.pricing.expectedPrices.discountedDeviceMrc = cart.pricing.expectedPrices.discountedDeviceMrc.doubleValue() < 0 ? BigDecimal.ZERO : cart.pricing.expectedPrices.discountedDeviceMrc;
                            cart.pricing.expectedPrices.discountedDeviceContractTerm = StcObject.readString(expectedPrices, "discounteddevice_contractterm", false);
                        }

                        JSONObject cashbackObject = cartPriceById.optJSONObject("cashback");
                        if (cashbackObject != null) {
                            cart.pricing.cashback = new Ekyc3CartCashBack();
                            cart.pricing.cashback.plan = BigDecimal.valueOf(StcObject.readDouble(cashbackObject, "plan", 0D, false));
                            cart.pricing.cashback.device = BigDecimal.valueOf(StcObject.readDouble(cashbackObject, "device", 0D, false));
                        }

                        JSONObject totalPriceObject = cartPriceById.optJSONObject("total_price");
                        if (totalPriceObject != null) {
                            // Only plan and equipment entries are kept. A cartId absent from
                            // total_price gets no map entry rather than a zero entry, so readers
                            // must handle a missing key. If both items share a cartId, the
                            // equipment entry replaces the plan's.
                            if (cart.plan != null && totalPriceObject.has(cart.plan.cartId)) {
                                Ekyc3CartTotalPrice totalPrice = new Ekyc3CartTotalPrice();
                                totalPrice.cartId = cart.plan.cartId;
                                totalPrice.price = BigDecimal.valueOf(StcObject.readDouble(totalPriceObject, cart.plan.cartId, 0D, false));
                                cart.pricing.mapTotalPrice.put(cart.plan.cartId, totalPrice);
                            }
                            if (cart.equipment != null && totalPriceObject.has(cart.equipment.cartId)) {
                                Ekyc3CartTotalPrice totalPrice = new Ekyc3CartTotalPrice();
                                totalPrice.cartId = cart.equipment.cartId;
                                totalPrice.price = BigDecimal.valueOf(StcObject.readDouble(totalPriceObject, cart.equipment.cartId, 0D, false));
                                cart.pricing.mapTotalPrice.put(cart.equipment.cartId, totalPrice);
                            }
                        }

                        JSONObject totalBreakDown = cartPriceById.optJSONObject("breakdown");
                        if (totalBreakDown != null) {
                            cart.pricing.breakDownPlan = BigDecimal.valueOf(StcObject.readDouble(totalBreakDown, "Plan", 0D, false));
                            // Equipment takes precedence over Accessory when both are present.
                            // Accessory is an array and only its first element is used. An empty
                            // array, a non-array value or a non-numeric first element leaves the
                            // amount at zero.
                            if (totalBreakDown.has("Equipment")) {
                                cart.pricing.breakDownEquipment = BigDecimal.valueOf(StcObject.readDouble(totalBreakDown, "Equipment", 0D, false)).round(MathContext.DECIMAL32);
                            } else if (totalBreakDown.has("Accessory")) {
                                try {
                                    JSONArray accessoryArray = totalBreakDown.optJSONArray("Accessory");
                                    if (accessoryArray != null && accessoryArray.length() > 0) {
                                        cart.pricing.breakDownEquipment = BigDecimal.valueOf(accessoryArray.getDouble(0)).round(MathContext.DECIMAL32);
                                    }
                                } catch (Exception ignore) {
                                }
                            }
                            cart.pricing.breakDownBroadbandEquipment = BigDecimal.valueOf(StcObject.readDouble(totalBreakDown, "BroadBand_Equipment", 0D, false)).round(MathContext.DECIMAL32);
                            cart.pricing.breakDownDiscountEquipment = BigDecimal.valueOf(StcObject.readDouble(totalBreakDown, "Discounted_Equipment", 0D, false)).round(MathContext.DECIMAL32);
                        }

                        JSONObject fullTotalPriceObject = cartPriceById.optJSONObject("full_total_price");
                        if (fullTotalPriceObject != null) {
                            // This follows the same precedence as the breakdown: Equipment first,
                            // then the first Accessory element, otherwise zero.
                            if (fullTotalPriceObject.has("Equipment")) {
                                cart.pricing.fullTotalPriceEquipment = BigDecimal.valueOf(StcObject.readDouble(fullTotalPriceObject, "Equipment", 0D, false)).round(MathContext.DECIMAL32);
                            } else if (fullTotalPriceObject.has("Accessory")) {
                                try {
                                    JSONArray accessoryArray = fullTotalPriceObject.optJSONArray("Accessory");
                                    if (accessoryArray != null && accessoryArray.length() > 0) {
                                        cart.pricing.fullTotalPriceEquipment = BigDecimal.valueOf(accessoryArray.getDouble(0)).round(MathContext.DECIMAL32);
                                    }
                                } catch (Exception ignore) {
                                }
                            }
                        }

                        JSONObject vat_breakdownObject = cartPriceById.optJSONObject("vat_breakdown");
                        if (vat_breakdownObject != null) {
                            // This uses the same keying as total_price: only plan and equipment
                            // entries, by cartId, with no entry when the key is absent.
                            if (cart.plan != null && vat_breakdownObject.has(cart.plan.cartId)) {
                                cart.pricing.mapVatBreakDown.put(cart.plan.cartId, BigDecimal.valueOf(StcObject.readDouble(vat_breakdownObject, cart.plan.cartId, 0D, false)).round(MathContext.DECIMAL32));
                            }
                            if (cart.equipment != null && vat_breakdownObject.has(cart.equipment.cartId)) {
                                cart.pricing.mapVatBreakDown.put(cart.equipment.cartId, BigDecimal.valueOf(StcObject.readDouble(vat_breakdownObject, cart.equipment.cartId, 0D, false)).round(MathContext.DECIMAL32));
                            }
                        }
                    }

                }

                // Unlike "pricing", "total_pricing" is required. If it is absent, getJSONObject
                // throws and the outer catch discards the whole cart, including everything parsed
                // above.
                JSONObject totalPricing = ob.getJSONObject("total_pricing");
                cart.totalPricing = new Ekyc3CartTotalPricing();
                cart.totalPricing.upfront = BigDecimal.valueOf(StcObject.readDouble(totalPricing, "upfront", 0D, false));
                // stripTrailingZeros changes the scale, not the value. A vat of 100.0 becomes
                // 1E+2, whose toString() is "1E+2" while toPlainString() is "100". DECIMAL32 then
                // keeps 7 significant digits, rounding half-even.
                cart.totalPricing.vat = BigDecimal.valueOf(StcObject.readDouble(totalPricing, "vat", 0D, false)).stripTrailingZeros().round(MathContext.DECIMAL32);
                cart.totalPricing.advance = BigDecimal.valueOf(StcObject.readDouble(totalPricing, "advance", 0D, false));
                cart.totalPricing.discount = BigDecimal.valueOf(StcObject.readDouble(totalPricing, "discount", 0D, false)).round(MathContext.DECIMAL32);
                cart.totalPricing.mrc = BigDecimal.valueOf(StcObject.readDouble(totalPricing, "mrc", 0D, false));
                cart.totalPricing.cashback = BigDecimal.valueOf(StcObject.readDouble(totalPricing, "cashback", 0D, false)).round(MathContext.DECIMAL32);
                cart.totalPricing.total = BigDecimal.valueOf(StcObject.readDouble(totalPricing, "total", 0D, false)).round(MathContext.DECIMAL32);

                String deliveryString = StcObject.readString(totalPricing, "delivery", false);
                // Delivery is parsed from a string rather than with readDouble. An empty value
                // means zero, while non-numeric text throws and fails the whole parse. Negatives
                // are clamped to zero.
                cart.totalPricing.delivery = (deliveryString==null || deliveryString.length()==0)?BigDecimal.ZERO:BigDecimal.valueOf(Double.parseDouble(deliveryString));
                cart.totalPricing.delivery = (cart.totalPricing.delivery.doubleValue()<0)?BigDecimal.ZERO:cart.totalPricing.delivery;

                cart.traImportantToKnow = StcObject.readString(ob, "TRA_important_to_know", false);
                cart.traConfirmDescription = StcObject.readString(ob, "TRA_confirm_description", false);
                cart.traImportantToKnowTitle = StcObject.readString(ob, "TRA_important_to_know_title", false);

                return new DataResult().succeeds(cart);
            } else {
                // Any success value other than 1 passes the whole response object to parseFailure.
                return parseFailure(ob);
            }
        } catch (Exception e) {
            return new DataResult(e);
        }
    }

}
