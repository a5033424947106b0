package com.selnenia.vivabahrain.data.providers;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPostpaidPlan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPrepaidPlan;
import com.selnenia.vivabahrain.feature.eshoponapp.model.DeviceInsurance;
import com.selnenia.vivabahrain.feature.eshoponapp.model.ExistingPlan;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParseProvider {

    /**
     * One cart entry, which can hold a plan and up to four equipment kinds. readCartItem never
     * fills additionalItems.
     */
    public static class EoaCartItem {
        public ArrayList<EoaCartItem> additionalItems = new ArrayList<>();
        public Ekyc3CartPlan plan = null;
        public Ekyc3CartEquipment equipment = null;
        public Ekyc3CartPricing pricing;
        public Ekyc3CartBroadbandEquipment broadbandequipment = null;
        public Ekyc3CartBroadbandEquipment mifiequipment = null;
        public Ekyc3CartDiscountedEquipment discountedequipment = null;
    }

    /**
     * Built only when the server sends a non-blank activation code. The SIM number may still be
     * null.
     */
    public static class ESimProfile {
        public String simNumber, activationCode;
    }

    /**
     * Holds a broadband or free-router device. readCartItem leaves the special add-on fields and
     * selectedInsurance at their defaults.
     */
    public static class Ekyc3CartBroadbandEquipment extends Ekyc3CartItem {
        public String selectedPartCode;
        public String selectedStorageName;
        public String selectedColorName;
        public String upfrontAmountStr;
        /**
         * Starts at zero so it is never null, even for an instance that readCartItem did not fill.
         */
        public BigDecimal upfrontAmount = BigDecimal.ZERO;
        public BigDecimal mrcAmount = BigDecimal.ZERO;
        public String mrcAmountStr;
        public String contractDuration;
        public String ocProductName;
        public String selectedContractPartCode;
        public String image;
        public String error = null;
        public String infoText = null;
        public String infoDetails = null;
        public String ocCategoryName;
        public String ocManufacturer;
        public String selectedInsuranceOption;
        public DeviceInsurance selectedInsurance = null;
        public boolean supportsInsurance = false;
        public boolean hasSpecialAddon = false;
        public BigDecimal specialAddonPrice = BigDecimal.ZERO;
        public String specialAddonName = null;
        public String specialAddonPartNumber = null;


    }

    /**
     * Holds discounted equipment. It has the same fields as the broadband type, and readCartItem
     * fills the same subset of them.
     */
    public static class Ekyc3CartDiscountedEquipment extends Ekyc3CartItem {
        public String selectedPartCode;
        public String selectedStorageName;
        public String selectedColorName;
        public String upfrontAmountStr;
        public BigDecimal upfrontAmount = BigDecimal.ZERO;
        public BigDecimal mrcAmount = BigDecimal.ZERO;
        public String mrcAmountStr;
        public String contractDuration;
        public String ocProductName;
        public String selectedContractPartCode;
        public String image;
        public String error = null;
        public String infoText = null;
        public String infoDetails = null;
        public String ocCategoryName;
        public String ocManufacturer;
        public String selectedInsuranceOption;
        public DeviceInsurance selectedInsurance = null;
        public boolean supportsInsurance = false;
        public boolean hasSpecialAddon = false;
        public BigDecimal specialAddonPrice = BigDecimal.ZERO;
        public String specialAddonName = null;
        public String specialAddonPartNumber = null;

    }

    /**
     * Builds one cart item from a server cart entry. Plan, Free_Router_Equipment,
     * BroadBand_Equipment, Discounted_Equipment and Equipment are each optional, and an absent
     * section leaves its field null. The call also changes the cart: it may set has36mContracts
     * and add to payLaterAmount. Parsing the same entry twice therefore counts its pay-later
     * amount twice. A non-numeric amount string throws NumberFormatException out of this method.
     */
    private EoaCartItem readCartItem(JSONObject object, EoaCart cart) throws Exception {
        EoaCartItem cartItem = new EoaCartItem();

        JSONObject objPlan = object.optJSONObject("Plan");
        if (objPlan != null) {
            cartItem.plan = new Ekyc3CartPlan();
            // carrieractivation defaults to 0 when the key is missing.
            cartItem.plan.carrierActivation = StcObject.readInteger(objPlan, "carrieractivation", 0, false);
            cartItem.plan.metaDataCategoryName           = StcObject.readString(objPlan, "ocCategoryMeta", "", false);
            // metaDataListId is taken from the "ocCategoryName" key, and metaDataCategoryName from
            // "ocCategoryMeta". Both default to an empty string.
            cartItem.plan.metaDataListId                 = StcObject.readString(objPlan, "ocCategoryName", "", false);
            cartItem.plan.planManufacturer               = StcObject.readString(objPlan, "ocManufacturer", "", false);
            cartItem.plan.cartId                         = StcObject.readString(objPlan, "cart_id", true);
            cartItem.plan.productId                      = StcObject.readString(objPlan, "product_id", true);
            cartItem.plan.dateAdded                      = StcObject.readString(objPlan, "date_added", false);
            cartItem.plan.eshopCartId                    = StcObject.readString(objPlan, "eshop_cart_id", true);
            cartItem.plan.planPartCode                   = StcObject.readString(objPlan, "plan_partcode", true);
            cartItem.plan.planContractPartCode           = StcObject.readString(objPlan, "plan_contractpartcode", false);
            cartItem.plan.planSelectedNumber             = StcObject.readString(objPlan, "plan_selectednumber", true);
            cartItem.plan.planNumberCategory             = StcObject.readString(objPlan, "number_category", false);
            cartItem.plan.planNumberCategoryDuration     = StcObject.readString(objPlan, "number_category_duration", false);
            cartItem.plan.planNumberCategoryId           = StcObject.readString(objPlan, "number_categoryid", false);
            // plan_mrc is read with a null default, so a missing key ends up as zero below.
            cartItem.plan.planMrcStr                     = StcObject.readString(objPlan, "plan_mrc", null, false);
            // Null or empty means zero. Any other value goes through double and is rounded to 7
            // significant digits (DECIMAL32), so "1234.56789" becomes 1234.568. Very large values
            // lose their low digits, and 123456789 becomes 1.234568E+8.
            cartItem.plan.planMrc                        = cartItem.plan.planMrcStr == null || cartItem.plan.planMrcStr.length() == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(cartItem.plan.planMrcStr)).round(MathContext.DECIMAL32);
            // Negative amounts are clamped to zero. Zero and positive values pass through
            // unchanged.
            cartItem.plan.planMrc                        = cartItem.plan.planMrc.doubleValue() < 0 ? BigDecimal.ZERO : cartItem.plan.planMrc;
            cartItem.plan.planName                       = StcObject.readString(objPlan, "plan_name", true);
            cartItem.plan.planCategory                   = StcObject.readString(objPlan, "plan_category", false);
            cartItem.plan.planSubServiceType             = StcObject.readString(objPlan, "plan_sub_service_type", false);
            // plan_isexisting defaults to 0.
            cartItem.plan.isExisting                     = StcObject.readInteger(objPlan, "plan_isexisting", 0, false);
            cartItem.plan.error                          = StcObject.readString(objPlan, "error", false);
            cartItem.plan.errorCode                      = StcObject.readString(objPlan, "errorcode", false);
            cartItem.plan.planContractDuration           = StcObject.readString(objPlan, "plan_contractduration", false);
            cartItem.plan.simType                        = StcObject.readString(objPlan, "simtype", false);
            cartItem.plan.selfActivationSimNumber        = StcObject.readString(objPlan, "sim_self_activation_simnumber", false);
            // The cashback amount is kept as the raw string and is not converted to a number here.
            cartItem.plan.cashbackAmount                 = StcObject.readString(objPlan, "hbb_cashback_amount", null, false);
            cartItem.plan.supportsHbbCashback            = StcObject.readBoolean(objPlan, "supports_hbb_cashback", false, false);
            cartItem.plan.hbbCashbackPromo               = StcObject.readBoolean(objPlan, "hbb_cashback_promo", false, false);

            JSONObject objSimProfile = objPlan.optJSONObject("SIMProfile");
            if (objSimProfile != null) {
                String simNumber = StcObject.readString(objSimProfile, "SIMNumber", false);
                String activationCode = StcObject.readString(objSimProfile, "ActivationCode", false);

                // The eSIM profile is created only when there is a non-blank activation code. A
                // SIM number without a code is dropped, and eSimProfile stays null.
                if (activationCode != null && activationCode.trim().length() > 0) {
                    cartItem.plan.eSimProfile                = new ESimProfile();

                    cartItem.plan.eSimProfile.simNumber      = simNumber;
                    cartItem.plan.eSimProfile.activationCode = activationCode;
                }
            }

            // upselling is stored as the raw string.
            cartItem.plan.upselling                      = StcObject.readString(objPlan, "upselling", false);

            cartItem.plan.infoText                       = StcObject.readString(objPlan, "infotext", false);
            cartItem.plan.infoDetails                    = StcObject.readString(objPlan, "infodetails", false);
            cartItem.plan.serviceType                    = StcObject.readString(objPlan, "plan_service_type", false);
            // Associated device data is read only when terminationdeviceinfo exists. Each of its
            // two sub-objects is optional, and an absent one leaves its plan field unset.
            JSONObject objTerminationDeviceInfo = objPlan.optJSONObject("terminationdeviceinfo");
            if (objTerminationDeviceInfo != null) {
                JSONObject objAssociatedDevice = objTerminationDeviceInfo.optJSONObject("AssociatedDevice");
                if (objAssociatedDevice != null) {
                    cartItem.plan.associatedDevice = ExistingPlan.associatedDeviceFromJSONObject(objAssociatedDevice);
                }
                JSONObject objAssociatedDeviceTermination = objTerminationDeviceInfo.optJSONObject("AssociatedDeviceTermination");
                if (objAssociatedDeviceTermination != null) {
                    cartItem.plan.associatedDeviceTermination = ExistingPlan.associatedDeviceTerminationFromJSONObject(objAssociatedDeviceTermination);
                }
            }
            // The optJSONArray check means a missing or non-array "benefits" value is skipped
            // without calling getJSONArray, which would throw.
            if (objPlan.optJSONArray("benefits") != null) {
                JSONArray treeNode = objPlan.getJSONArray("benefits");

                // An entry that is not an object, or that the Benefit constructor rejects, is
                // skipped. The remaining benefits are still read.
                for (int benefitsLoop = 0; benefitsLoop < treeNode.length(); benefitsLoop ++) {
                    try {
                        JSONObject jsonObject = treeNode.getJSONObject(benefitsLoop);
                        SimPostpaidPlan.Benefit tempBenefit = new SimPostpaidPlan.Benefit(jsonObject);
                        cartItem.plan.benefits.add(tempBenefit);
                    } catch (Exception ex) {
                        continue;
                    }
                }

                // Sorts benefits by ascending sort order. Collections.sort is stable, so entries
                // with the same sort order keep the order the server sent.
                Collections.sort(cartItem.plan.benefits, (o1, o2) -> Integer.compare(o1.getSortOrder(), o2.getSortOrder()));
            }
            if (objPlan.optJSONArray("attributes") != null) {
                JSONArray treeNode = objPlan.getJSONArray("attributes");

                for (int attributesLoop = 0; attributesLoop < treeNode.length(); attributesLoop++) {
                    try {
                        JSONObject jsonObject = treeNode.getJSONObject(attributesLoop);
                        SimPrepaidPlan.Attribute tempAttribute = new SimPrepaidPlan.Attribute(jsonObject);
                        cartItem.plan.attributes.add(tempAttribute);
                    } catch (Exception ex) {
                        continue;
                    }
                }

                // Same ordering as benefits: ascending sort order, with equal values kept in
                // server order.
                Collections.sort(cartItem.plan.attributes, (o1, o2) -> Integer.compare(o1.getSortOrder(), o2.getSortOrder()));
            }
            // simsharecount falls back to 0 when the key is missing.
            cartItem.plan.sharedSimsCount = StcObject.readInteger(objPlan, "simsharecount", 0, false);
            cartItem.plan.planBroadbandType = StcObject.readString(objPlan, "plan_broadband_type", "", false);

        }

        // The free-router section is stored in mifiequipment, which uses the broadband equipment
        // type. It gets no special add-on or insurance lookup, so selectedInsurance stays null.
        JSONObject objEquipmentFreeRouter = object.optJSONObject("Free_Router_Equipment");
        if (objEquipmentFreeRouter != null) {
            cartItem.mifiequipment = new Ekyc3CartBroadbandEquipment();
            cartItem.mifiequipment.cartId                     = StcObject.readString(objEquipmentFreeRouter, "cart_id", true);
            cartItem.mifiequipment.productId                  = StcObject.readString(objEquipmentFreeRouter, "product_id", true);
            cartItem.mifiequipment.dateAdded                  = StcObject.readString(objEquipmentFreeRouter, "date_added", false);
            cartItem.mifiequipment.eshopCartId                = StcObject.readString(objEquipmentFreeRouter, "eshop_cart_id", true);
            cartItem.mifiequipment.image                      = StcObject.readString(objEquipmentFreeRouter, "image", false);
            // The stored image is the shop base URL followed by whatever the server sent, with no
            // check on that value.
            cartItem.mifiequipment.image                      = "https://shop.example/" + cartItem.mifiequipment.image;
            cartItem.mifiequipment.selectedPartCode           = StcObject.readString(objEquipmentFreeRouter, "selectedPartCode", false);
            cartItem.mifiequipment.selectedStorageName        = StcObject.readString(objEquipmentFreeRouter, "selectedStorageName", false);
            cartItem.mifiequipment.selectedColorName          = StcObject.readString(objEquipmentFreeRouter, "selectedColorName", false);
            cartItem.mifiequipment.ocProductName              = StcObject.readString(objEquipmentFreeRouter, "name", false);
            // "name" takes priority. ocProductName is read only when "name" is absent. The
            // Discounted_Equipment and Equipment sections read only ocProductName.
            if(cartItem.mifiequipment.ocProductName == null) {
                cartItem.mifiequipment.ocProductName              = StcObject.readString(objEquipmentFreeRouter, "ocProductName", true);

            }
            cartItem.mifiequipment.selectedContractPartCode   = StcObject.readString(objEquipmentFreeRouter, "selectedContractPartCode", false);
            cartItem.mifiequipment.upfrontAmountStr           = StcObject.readString(objEquipmentFreeRouter, "upfrontAmount", false);
            // Same rule as the plan MRC: null or empty becomes zero, otherwise the value is
            // rounded to 7 significant digits, and negatives are clamped to zero below.
            cartItem.mifiequipment.upfrontAmount              = cartItem.mifiequipment.upfrontAmountStr == null || cartItem.mifiequipment.upfrontAmountStr.length() == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(cartItem.mifiequipment.upfrontAmountStr)).round(MathContext.DECIMAL32);
            cartItem.mifiequipment.upfrontAmount              = cartItem.mifiequipment.upfrontAmount.doubleValue() < 0 ? BigDecimal.ZERO : cartItem.mifiequipment.upfrontAmount;
            cartItem.mifiequipment.mrcAmountStr               = StcObject.readString(objEquipmentFreeRouter, "mrcAmount", false);
            cartItem.mifiequipment.mrcAmount                  = cartItem.mifiequipment.mrcAmountStr == null || cartItem.mifiequipment.mrcAmountStr.length() == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(cartItem.mifiequipment.mrcAmountStr)).round(MathContext.DECIMAL32);
            cartItem.mifiequipment.mrcAmount                  = cartItem.mifiequipment.mrcAmount.doubleValue() < 0 ? BigDecimal.ZERO : cartItem.mifiequipment.mrcAmount;
            cartItem.mifiequipment.contractDuration           = StcObject.readString(objEquipmentFreeRouter, "contractDuration", false);
            cartItem.mifiequipment.infoText                   = StcObject.readString(objEquipmentFreeRouter, "infotext", false);
            cartItem.mifiequipment.infoDetails                = StcObject.readString(objEquipmentFreeRouter, "infodetails", false);
            cartItem.mifiequipment.ocCategoryName             = StcObject.readString(objEquipmentFreeRouter, "ocCategoryName", false);
            cartItem.mifiequipment.ocManufacturer             = StcObject.readString(objEquipmentFreeRouter, "ocManufacturer", false);
            cartItem.mifiequipment.error                      = StcObject.readString(objEquipmentFreeRouter, "error", false);
            cartItem.mifiequipment.selectedInsuranceOption    = StcObject.readString(objEquipmentFreeRouter, "selectedInsuranceOption", false);
            cartItem.mifiequipment.supportsInsurance          = StcObject.readBoolean(objEquipmentFreeRouter, "supports_insurance", false);

        }


        // Broadband equipment is parsed like the free router. No special add-on or insurance match
        // is done here either.
        JSONObject objEquipmentBroadband = object.optJSONObject("BroadBand_Equipment");
        if ( objEquipmentBroadband != null) {
            cartItem.broadbandequipment = new Ekyc3CartBroadbandEquipment();
            cartItem.broadbandequipment.cartId                     = StcObject.readString(objEquipmentBroadband, "cart_id", true);
            cartItem.broadbandequipment.productId                  = StcObject.readString(objEquipmentBroadband, "product_id", true);
            cartItem.broadbandequipment.dateAdded                  = StcObject.readString(objEquipmentBroadband, "date_added", false);
            cartItem.broadbandequipment.eshopCartId                = StcObject.readString(objEquipmentBroadband, "eshop_cart_id", true);
            cartItem.broadbandequipment.image                      = StcObject.readString(objEquipmentBroadband, "image", false);
            cartItem.broadbandequipment.image                      = "https://shop.example/" + cartItem.broadbandequipment.image;
            cartItem.broadbandequipment.selectedPartCode           = StcObject.readString(objEquipmentBroadband, "selectedPartCode", false);
            cartItem.broadbandequipment.selectedStorageName        = StcObject.readString(objEquipmentBroadband, "selectedStorageName", false);
            cartItem.broadbandequipment.selectedColorName          = StcObject.readString(objEquipmentBroadband, "selectedColorName", false);
            cartItem.broadbandequipment.ocProductName              = StcObject.readString(objEquipmentBroadband, "name", false);
            if(cartItem.broadbandequipment.ocProductName == null) {
                cartItem.broadbandequipment.ocProductName              = StcObject.readString(objEquipmentBroadband, "ocProductName", true);

            }
            cartItem.broadbandequipment.selectedContractPartCode   = StcObject.readString(objEquipmentBroadband, "selectedContractPartCode", false);
            cartItem.broadbandequipment.upfrontAmountStr           = StcObject.readString(objEquipmentBroadband, "upfrontAmount", false);
            cartItem.broadbandequipment.upfrontAmount              = cartItem.broadbandequipment.upfrontAmountStr == null || cartItem.broadbandequipment.upfrontAmountStr.length() == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(cartItem.broadbandequipment.upfrontAmountStr)).round(MathContext.DECIMAL32);
            cartItem.broadbandequipment.upfrontAmount              = cartItem.broadbandequipment.upfrontAmount.doubleValue() < 0 ? BigDecimal.ZERO : cartItem.broadbandequipment.upfrontAmount;
            cartItem.broadbandequipment.mrcAmountStr               = StcObject.readString(objEquipmentBroadband, "mrcAmount", false);
            cartItem.broadbandequipment.mrcAmount                  = cartItem.broadbandequipment.mrcAmountStr == null || cartItem.broadbandequipment.mrcAmountStr.length() == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(cartItem.broadbandequipment.mrcAmountStr)).round(MathContext.DECIMAL32);
            cartItem.broadbandequipment.mrcAmount                  = cartItem.broadbandequipment.mrcAmount.doubleValue() < 0 ? BigDecimal.ZERO : cartItem.broadbandequipment.mrcAmount;
            cartItem.broadbandequipment.contractDuration           = StcObject.readString(objEquipmentBroadband, "contractDuration", false);
            cartItem.broadbandequipment.infoText                   = StcObject.readString(objEquipmentBroadband, "infotext", false);
            cartItem.broadbandequipment.infoDetails                = StcObject.readString(objEquipmentBroadband, "infodetails", false);
            cartItem.broadbandequipment.ocCategoryName             = StcObject.readString(objEquipmentBroadband, "ocCategoryName", false);
            cartItem.broadbandequipment.ocManufacturer             = StcObject.readString(objEquipmentBroadband, "ocManufacturer", false);
            cartItem.broadbandequipment.error                      = StcObject.readString(objEquipmentBroadband, "error", false);
            cartItem.broadbandequipment.selectedInsuranceOption    = StcObject.readString(objEquipmentBroadband, "selectedInsuranceOption", false);
            cartItem.broadbandequipment.supportsInsurance          = StcObject.readBoolean(objEquipmentBroadband, "supports_insurance", false);

        }
        // Discounted equipment reads only ocProductName, with no "name" fallback. It gets no
        // special add-on or insurance lookup.
        JSONObject objEquipmentDiscounted = object.optJSONObject("Discounted_Equipment");
        if (objEquipmentDiscounted != null) {
            cartItem.discountedequipment = new Ekyc3CartDiscountedEquipment();
            cartItem.discountedequipment.cartId                     = StcObject.readString(objEquipmentDiscounted, "cart_id", true);
            cartItem.discountedequipment.productId                  = StcObject.readString(objEquipmentDiscounted, "product_id", true);
            cartItem.discountedequipment.dateAdded                  = StcObject.readString(objEquipmentDiscounted, "date_added", false);
            cartItem.discountedequipment.eshopCartId                = StcObject.readString(objEquipmentDiscounted, "eshop_cart_id", true);
            cartItem.discountedequipment.image                      = StcObject.readString(objEquipmentDiscounted, "image", false);
            cartItem.discountedequipment.image                      = "https://shop.example/" + cartItem.discountedequipment.image;
            cartItem.discountedequipment.selectedPartCode           = StcObject.readString(objEquipmentDiscounted, "selectedPartCode", false);
            cartItem.discountedequipment.selectedStorageName        = StcObject.readString(objEquipmentDiscounted, "selectedStorageName", false);
            cartItem.discountedequipment.selectedColorName          = StcObject.readString(objEquipmentDiscounted, "selectedColorName", false);
            cartItem.discountedequipment.ocProductName              = StcObject.readString(objEquipmentDiscounted, "ocProductName", true);
            cartItem.discountedequipment.selectedContractPartCode   = StcObject.readString(objEquipmentDiscounted, "selectedContractPartCode", false);
            cartItem.discountedequipment.upfrontAmountStr           = StcObject.readString(objEquipmentDiscounted, "upfrontAmount", false);
            cartItem.discountedequipment.upfrontAmount              = cartItem.discountedequipment.upfrontAmountStr == null || cartItem.discountedequipment.upfrontAmountStr.length() == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(cartItem.discountedequipment.upfrontAmountStr)).round(MathContext.DECIMAL32);
            cartItem.discountedequipment.upfrontAmount              = cartItem.discountedequipment.upfrontAmount.doubleValue() < 0 ? BigDecimal.ZERO : cartItem.discountedequipment.upfrontAmount;
            cartItem.discountedequipment.mrcAmountStr               = StcObject.readString(objEquipmentDiscounted, "mrcAmount", false);
            cartItem.discountedequipment.mrcAmount                  = cartItem.discountedequipment.mrcAmountStr == null || cartItem.discountedequipment.mrcAmountStr.length() == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(cartItem.discountedequipment.mrcAmountStr)).round(MathContext.DECIMAL32);
            cartItem.discountedequipment.mrcAmount                  = cartItem.discountedequipment.mrcAmount.doubleValue() < 0 ? BigDecimal.ZERO : cartItem.discountedequipment.mrcAmount;
            cartItem.discountedequipment.contractDuration           = StcObject.readString(objEquipmentDiscounted, "contractDuration", false);
            cartItem.discountedequipment.infoText                   = StcObject.readString(objEquipmentDiscounted, "infotext", false);
            cartItem.discountedequipment.infoDetails                = StcObject.readString(objEquipmentDiscounted, "infodetails", false);
            cartItem.discountedequipment.ocCategoryName             = StcObject.readString(objEquipmentDiscounted, "ocCategoryName", false);
            cartItem.discountedequipment.ocManufacturer             = StcObject.readString(objEquipmentDiscounted, "ocManufacturer", false);
            cartItem.discountedequipment.error                      = StcObject.readString(objEquipmentDiscounted, "error", false);
            cartItem.discountedequipment.selectedInsuranceOption    = StcObject.readString(objEquipmentDiscounted, "selectedInsuranceOption", false);
            cartItem.discountedequipment.supportsInsurance          = StcObject.readBoolean(objEquipmentDiscounted, "supports_insurance", false);

        }

        // Standard equipment is the only section that handles the 36-month split, the special
        // add-on and the insurance match. It is parsed last, so the plan and the cart insurance
        // lists are already in place when it needs them.
        JSONObject objEquipment = object.optJSONObject("Equipment");
        if (objEquipment != null) {
            cartItem.equipment = new Ekyc3CartEquipment();
            cartItem.equipment.cartId                     = StcObject.readString(objEquipment, "cart_id", true);
            cartItem.equipment.productId                  = StcObject.readString(objEquipment, "product_id", true);
            cartItem.equipment.dateAdded                  = StcObject.readString(objEquipment, "date_added", false);
            cartItem.equipment.eshopCartId                = StcObject.readString(objEquipment, "eshop_cart_id", true);
            cartItem.equipment.image                      = StcObject.readString(objEquipment, "image", false);
            cartItem.equipment.image                      = "https://shop.example/" + cartItem.equipment.image;
            cartItem.equipment.selectedPartCode           = StcObject.readString(objEquipment, "selectedPartCode", false);
            cartItem.equipment.selectedStorageName        = StcObject.readString(objEquipment, "selectedStorageName", false);
            cartItem.equipment.selectedColorName          = StcObject.readString(objEquipment, "selectedColorName", false);
            cartItem.equipment.ocProductName              = StcObject.readString(objEquipment, "ocProductName", true);
            cartItem.equipment.selectedContractPartCode   = StcObject.readString(objEquipment, "selectedContractPartCode", false);

            //Terminal/Downpayment
            cartItem.equipment.upfrontAmountStr           = StcObject.readString(objEquipment, "upfrontAmount", false);
            cartItem.equipment.upfrontAmount              = cartItem.equipment.upfrontAmountStr == null || cartItem.equipment.upfrontAmountStr.length() == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(cartItem.equipment.upfrontAmountStr)).round(MathContext.DECIMAL32);
            cartItem.equipment.upfrontAmount              = cartItem.equipment.upfrontAmount.doubleValue() < 0 ? BigDecimal.ZERO : cartItem.equipment.upfrontAmount;

            //MRC Amount
            cartItem.equipment.mrcAmountStr               = StcObject.readString(objEquipment, "mrcAmount", false);
            cartItem.equipment.mrcAmount                  = cartItem.equipment.mrcAmountStr == null || cartItem.equipment.mrcAmountStr.length() == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(cartItem.equipment.mrcAmountStr)).round(MathContext.DECIMAL32);
            cartItem.equipment.mrcAmount                  = cartItem.equipment.mrcAmount.doubleValue() < 0 ? BigDecimal.ZERO : cartItem.equipment.mrcAmount;
            // Keeps a separate copy of the MRC after rounding and clamping. Because it goes
            // through doubleValue, the scale can change, for example 5.000 becomes 5.0. compareTo
            // treats the two as equal, but equals does not.
            cartItem.equipment.mrcAmountOriginal          = BigDecimal.valueOf(cartItem.equipment.mrcAmount.doubleValue());

            //Contract Duration
            cartItem.equipment.contractDuration           = StcObject.readString(objEquipment, "contractDuration", false);

            cartItem.equipment.infoText                   = StcObject.readString(objEquipment, "infotext", false);
            cartItem.equipment.infoDetails                = StcObject.readString(objEquipment, "infodetails", false);
            // metaDataListId and ocCategoryName both come from the "ocCategoryName" key. The first
            // uses an empty-string default; the second, read further down, does not.
            cartItem.equipment.metaDataCategoryName       = StcObject.readString(objEquipment, "ocCategoryMeta", "", false);
            cartItem.equipment.metaDataListId             = StcObject.readString(objEquipment, "ocCategoryName", "", false);

            //If Contract + 36m, show as 24m and move the remaining 12 months to pay later
            if (cartItem.plan != null && cartItem.equipment.contractDuration.equalsIgnoreCase("36")) {
                // A 36-month contract is shown as 24 months, and the remaining 12 monthly payments
                // are added to the cart's pay-later total. This happens only when the same item
                // also has a plan. It uses the MRC after rounding and clamping, so it must stay
                // below those steps. Example: an mrcAmount of 9.5 adds 114 to cart.payLaterAmount.
                // contractDuration becomes "24", while mrcAmount itself is left unchanged.
                cart.has36mContracts        = true;
                cartItem.equipment.contractDuration = "24";
                cart.payLaterAmount         = cart.payLaterAmount.add(cartItem.equipment.mrcAmount.multiply(BigDecimal.valueOf(12L)));
            }

            cartItem.equipment.ocCategoryName             = StcObject.readString(objEquipment, "ocCategoryName", false);
            cartItem.equipment.ocManufacturer             = StcObject.readString(objEquipment, "ocManufacturer", false);
            cartItem.equipment.error                      = StcObject.readString(objEquipment, "error", false);
            cartItem.equipment.selectedInsuranceOption    = StcObject.readString(objEquipment, "selectedInsuranceOption", false);
            cartItem.equipment.supportsInsurance          = StcObject.readBoolean(objEquipment, "supports_insurance", false);

            // The add-on is optional. When it is absent, the special add-on fields are not
            // assigned here.
            JSONObject objSpecialAddon                   = objEquipment.optJSONObject("special_addon");
            if (objSpecialAddon != null) {
                cartItem.equipment.specialAddonName           = StcObject.readString(objSpecialAddon, "addon_name", false);
                cartItem.equipment.specialAddonPartNumber     = StcObject.readString(objSpecialAddon, "addon_part_num", false);
                cartItem.equipment.specialAddonContractDuration= StcObject.readString(objSpecialAddon, "addon_contract_duration", false);
                String tempSpecialAddonPrice                  = StcObject.readString(objSpecialAddon, "addon_price", false);
                // Unlike the other amounts, a bad addon_price is caught here rather than thrown to
                // the caller, except on staging builds where it is rethrown. An empty string also
                // lands in this catch. When the price is null or cannot be parsed, hasSpecialAddon
                // is not set to true. When parsing fails, neither field is assigned.
                try {
                    // A null price gives zero, and any other price is rounded to 7 significant
                    // digits. Negative add-on prices are not clamped, unlike the amounts above.
                    cartItem.equipment.specialAddonPrice          = tempSpecialAddonPrice == null ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(tempSpecialAddonPrice)).round(MathContext.DECIMAL32);
                    cartItem.equipment.hasSpecialAddon            = tempSpecialAddonPrice != null;
                } catch (Exception ex) {
                    if (Environment.STAGING) {
                        throw ex;
                    }
                }
            }

            // The lookup runs only when an insurance option was selected. If no entry in the
            // chosen list matches, selectedInsurance is left unassigned.
            if (cartItem.equipment.selectedInsuranceOption != null) {
                // The insurance list depends on whether this item has a plan. Without a plan, the
                // cash insurances are searched; with one, the contractual insurances are searched.
                // This only works because the Plan section is parsed before Equipment. The part
                // code comparison ignores case, and the first match wins.
                for (DeviceInsurance deviceInsurance : (cartItem.plan == null ? cart.cashInsurances : cart.contractualInsurances) ) {
                    if (deviceInsurance.getProductPartCode().equalsIgnoreCase(cartItem.equipment.selectedInsuranceOption)) {
                        cartItem.equipment.selectedInsurance = deviceInsurance;
                        break;
                    }
                }
            }
        }

        return cartItem;
    }

}
