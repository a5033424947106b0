package com.selnenia.vivabahrain.data.providers;

import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.feature.addons.revamp.model.AddonBenefit;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonActive;
import com.selnenia.vivabahrain.feature.billnudging.model.NudgePlan;
import com.selnenia.vivabahrain.feature.billnudging.model.WinnerCategory;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;
import com.selnenia.vivabahrain.feature.recharge.model.RechargeAmount;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns service response bodies into DataResult values. Every method follows the same rules. A
 * null or empty body gives PARSEERROR without parsing. A success value other than 1 goes to
 * parseFailure. Malformed JSON or a missing success key throws, and the outer catch wraps that in
 * DataResult(e) instead of parseFailure.
 */
public class ParseProvider {

    // region Plan upgrade
    public static class ShahidVipStatus {

        public int status = -1;
        public String servicePackage = null;
        public String email = null;
        public String username = null;
        public String termsLink = null;
        public String shahidLink = null;
        public String mobile = null;
        public String shahidExpiry = null;
    }

    /**
     * rechargeAmounts keeps every amount as received. The voice, bb and all lists hold variants
     * derived from it during parsing.
     */
    public static class QuickpayValidateNumberResult {

        public String servicePackage = null;
        public String serviceType = null;
        public BigDecimal minimumPostpaidAmount = BigDecimal.ZERO;
        public BigDecimal minimumPrepaidAmount = BigDecimal.ZERO;
        public ArrayList<PaymentMethod> paymentMethods = new ArrayList<>();
        public ArrayList<RechargeAmount> rechargeAmounts = new ArrayList<>();

        // Extra
        public ArrayList<RechargeAmount> voiceRechargeAmounts = new ArrayList<>();
        public ArrayList<RechargeAmount> bbRechargeAmounts = new ArrayList<>();
        public ArrayList<RechargeAmount> allRechargeAmounts = new ArrayList<>();
    }

    /**
     * This is an inner class, not a static one, so each instance needs an enclosing ParseProvider.
     * That is why only instance methods create it.
     */
    public class PlanUpgradeResult {

        /**
         * -1.0 marks "not parsed yet"; the parse overwrites it with whatever readDouble returns.
         */
        public double outstandingAmount = -1.0;
        public String offerText = null;
        public boolean inProgress = false;

        public String importantTitle = null;
        public String importantSubTitle = null;
        public String importantDetails = null;

        public ArrayList<Plan> upgradePlan = new ArrayList<>();
        public ArrayList<Plan> currentPlan = new ArrayList<>();

        public String planTitle = null;
    }

    /**
     * This is an inner class like PlanUpgradeResult, so it can only be created from a
     * ParseProvider instance.
     */
    public class Plan {

        public String icon = null;
        public String label = null;
        public String value = null;
    }

    /**
     * The code arrives with the response. date is filled by the parser, and link may stay null.
     */
    public static class DigitalMerchantRedeemResult {

        public String code;
        public String date;
        public String link = null;
    }

    /**
     * Parse plan upgrade result
     *
     * @param body Data
     * @return Result
     */
    public DataResult parsePlanUpgradeNative(String body) {

        if (body == null || body.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {

            JSONObject jObject = new JSONObject(body);
            // getInt throws when success is missing or not numeric, so such a body ends in the
            // outer catch.
            int success = jObject.getInt("success");

            if (success != 1) {

                return parseFailure(jObject);

            } else {

                PlanUpgradeResult localResult = new PlanUpgradeResult();

                localResult.outstandingAmount = StcObject.readDouble(jObject, "outstanding_amount", false);
                localResult.planTitle = StcObject.readString(jObject, "plan_title", false);

                JSONObject jObjectImportant = jObject.optJSONObject("important_info");
                if (jObjectImportant != null) {

                    localResult.importantTitle = StcObject.readString(jObjectImportant, "title", false);
                    localResult.importantSubTitle = StcObject.readString(jObjectImportant, "subtitle", false);
                    localResult.importantDetails = StcObject.readString(jObjectImportant, "details", false);
                }

                localResult.offerText = StcObject.readString(jObject, "offer_text", false);
                // Only exactly 1 counts as in progress. Any other value, or a missing key, gives
                // false.
                localResult.inProgress = (1 == StcObject.readInteger(jObject, "in_progress", false));

                if (jObject.has("upgrade_plan") && !jObject.isNull("upgrade_plan")) {

                    JSONArray jsonArray = jObject.getJSONArray("upgrade_plan");

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsonArrayObject = jsonArray.getJSONObject(i);
                        try {

                            Plan plan = new Plan();

                            plan.icon = StcObject.readString(jsonArrayObject, "icon", true);
                            plan.label = StcObject.readString(jsonArrayObject, "label", true);
                            plan.value = StcObject.readString(jsonArrayObject, "value", false);

                            localResult.upgradePlan.add(plan);

                        } catch (Exception e) {

                            // In staging a bad entry is rethrown, so the outer catch turns the
                            // whole response into an error result. Elsewhere the entry is skipped
                            // and the rest of the list still parses.
                            if (Environment.STAGING) {

                                throw e;
                            }
                        }
                    }
                }

                // current_plan is parsed like upgrade_plan, with the same staging-only rethrow for
                // bad entries.
                if (jObject.has("current_plan") && !jObject.isNull("current_plan")) {

                    JSONArray jsonArray = jObject.getJSONArray("current_plan");

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsonArrayObject = jsonArray.getJSONObject(i);
                        try {

                            Plan plan = new Plan();

                            plan.icon = StcObject.readString(jsonArrayObject, "icon", true);
                            plan.label = StcObject.readString(jsonArrayObject, "label", true);
                            plan.value = StcObject.readString(jsonArrayObject, "value", false);

                            localResult.currentPlan.add(plan);

                        } catch (Exception e) {

                            if (Environment.STAGING) {

                                throw e;
                            }
                        }
                    }
                }

                return new DataResult().succeeds(localResult);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    // endregion

    // region Nudged billing plan

    /**
     * parse nudge billing data
     *
     * @param body Data
     * @return Result
     */
    public DataResult parseNudgePlanNative(String body, HashMap<String, AddonBenefit> mapBenefits) {

        if (body == null || body.isEmpty()) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {

            JSONObject jObject = new JSONObject(body);
            int success = jObject.getInt("success");

            if (success != 1) {

                return parseFailure(jObject);

            } else {

                // This is checked before anything else is read. A response with success 1 still
                // fails with ELLIGIBILITYERROR when this flag is 1, and a missing flag counts as
                // 0.
                if (jObject.optInt("migrate_eligibility_error", 0) == 1) {

                    return new DataResult(DataResult.DATACODE.ELLIGIBILITYERROR);
                }

                NudgePlanResult localResult = new NudgePlanResult();

                localResult.mainBanner = StcObject.readString(jObject, "main_banner", false);
                localResult.comparisonBannerTitle = StcObject.readString(jObject, "comparison_banner_title", false);
                localResult.comparisonBannerSubtitle = StcObject.readString(jObject, "comparison_banner_subtitle", false);
                localResult.comparisonBannerLink = StcObject.readString(jObject, "comparison_banner_link", false);

                // The 1 passed here is the fallback, so a missing requires_kyc counts as KYC
                // required.
                localResult.requiresKyc = (1 == StcObject.readInteger(jObject, "requires_kyc", 1, false));

                localResult.house = StcObject.readString(jObject, "buildingnumber", false);
                localResult.road = StcObject.readString(jObject, "roadnumber", false);
                localResult.block = StcObject.readString(jObject, "blocknumber", false);
                localResult.floor = StcObject.readString(jObject, "apartmentnumber", false);
                localResult.city = StcObject.readString(jObject, "city", false);
                localResult.email = StcObject.readString(jObject, "email", false);

                if (jObject.has("winners") && !jObject.isNull("winners")) {

                    JSONArray jsonArray = jObject.getJSONArray("winners");

                    for (int i = 0; i < jsonArray.length(); i++) {

                        // Categories have no per-item catch, so one bad category fails the whole
                        // parse in every environment. Each category's winners are kept grouped and
                        // also flattened into winners.
                        WinnerCategory category = WinnerCategory.fromJsonObject(jsonArray.getJSONObject(i));

                        localResult.winnerCategories.add(category);
                        localResult.winners.addAll(category.getWinners());
                    }
                }

                if (jObject.has("addon_benefits_icons") && !jObject.isNull("addon_benefits_icons")) {

                    // In staging a key that cannot be read as a string fails the parse. Elsewhere
                    // that key is left out of the icon map.
                    JSONObject jObjectData = jObject.getJSONObject("addon_benefits_icons");
                    Iterator<String> iteratorBenefits = jObjectData.keys();
                    while (iteratorBenefits.hasNext()) {

                        String key = iteratorBenefits.next();
                        try {

                            localResult.mapBenefitsIcons.put(key, jObjectData.getString(key));

                        } catch (JSONException e) {

                            if (Environment.STAGING) {

                                throw e;
                            }
                        }
                    }
                }

                // Any failure while building the active addon is swallowed in every environment,
                // staging included. activeAddon then keeps its initial value and the parse still
                // succeeds.
                try {

                    JSONArray jArrayAddonFinals = jObject.optJSONArray("final_active_services");
                    boolean flag = jArrayAddonFinals != null  && jArrayAddonFinals.length() > 0;
                    // Only the first element of final_active_services is used. An empty or missing
                    // array leaves activeAddon unset.
                    if (flag) {

                        localResult.activeAddon = StcAddonActive.createObject(jArrayAddonFinals.getJSONObject(0), mapBenefits);
                    }
                } catch (Exception e) {
                    // Ignored
                }

                localResult.outstandingAmount = StcObject.readDouble(jObject, "outstanding_amount", false);
                localResult.planTitle = StcObject.readString(jObject, "plan_title", false);
                localResult.currentPlanTitle = StcObject.readString(jObject, "current_plan_title", false);

                localResult.termsCheckBoxVisible = StcObject.readBoolean(jObject, "upgrade_terms_checkbox_visible", false);
                // A hidden terms checkbox is treated as already checked.
                // upgrade_terms_checkbox_checked is read only when the checkbox is visible.
                if (!localResult.termsCheckBoxVisible) {

                    localResult.termsCheckBoxChecked = true;

                } else {
                    localResult.termsCheckBoxChecked = StcObject.readBoolean(jObject, "upgrade_terms_checkbox_checked", false);
                }

                JSONObject jObjectImportant = jObject.optJSONObject("important_info");
                if (jObjectImportant != null) {

                    localResult.importantTitle = StcObject.readString(jObjectImportant, "title", false);
                    localResult.importantSubTitle = StcObject.readString(jObjectImportant, "subtitle", false);
                    localResult.importantDetails = StcObject.readString(jObjectImportant, "details", false);
                }

                localResult.offerText = StcObject.readString(jObject, "offer_text", false);
                // Only exactly 1 counts as in progress, as in the plan upgrade parse.
                localResult.inProgress = (1 == StcObject.readInteger(jObject, "in_progress", false));

                if (jObject.has("upgrade_plan") && !jObject.isNull("upgrade_plan")) {

                    // upgrade_plan and upgrade_plans are independent, and either, both or neither
                    // may be filled.
                    localResult.upgradePlan = NudgePlan.fromJSONObject("upgrade_plan", jObject);
                }

                if (jObject.has("upgrade_plans") && !jObject.isNull("upgrade_plans")) {

                    JSONArray jsonArray = jObject.optJSONArray("upgrade_plans");
                    if (jsonArray != null) {

                        for (int i = 0; i < jsonArray.length(); i++) {

                            try {

                                JSONObject jsonArrayObject = jsonArray.getJSONObject(i);
                                // Each element of upgrade_plans is passed with the same
                                // "upgrade_plan" key used for the single root field.
                                NudgePlan plan = NudgePlan.fromJSONObject("upgrade_plan", jsonArrayObject);
                                localResult.upgradePlans.add(plan);

                            } catch (Exception e) {

                                if (Environment.STAGING) {

                                    throw e;
                                }
                            }
                        }
                    }
                }

                if (jObject.has("current_plan") && !jObject.isNull("current_plan")) {

                    localResult.currentPlan = NudgePlan.fromJSONObject("current_plan", jObject);
                }

                // The discount fields are read only when discounted_amount_due is present, even as
                // null. A missing value yields -1.0 for the amount and 0.0 for the rate.
                if (jObject.has("discounted_amount_due")) {

                    // BigDecimal.valueOf goes through Double.toString, so 2.5 stays 2.5 rather
                    // than its exact binary expansion.
                    localResult.discountedAmountDue = BigDecimal.valueOf(StcObject.readDouble(jObject, "discounted_amount_due", -1.0, false));
                    localResult.nudgediscountRate = BigDecimal.valueOf(StcObject.readDouble(jObject, "nudge_discount_rate", 0.0, false));
                    localResult.planMrc = StcObject.readString(jObject, "plan_mrc", false);
                }

                if (jObject.has("btl_benefits") && !jObject.isNull("btl_benefits")) {

                    JSONArray jsonArray = jObject.optJSONArray("btl_benefits");
                    if (jsonArray != null) {

                        for (int i = 0; i < jsonArray.length(); i++) {

                            // Unlike the plan lists, these entries have no per-item catch, so one
                            // unreadable entry fails the whole parse.
                            localResult.btlBenefits.add(jsonArray.getString(i));
                        }
                    }
                }

                return new DataResult().succeeds(localResult);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    /**
     * Parse plan upgrade submit result
     *
     * @param body Data
     * @return Result
     */
    public DataResult parsePlanUpgradeSubmitNative(String body) {

        if (body == null || body.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {

            JSONObject jObject = new JSONObject(body);
            int success = jObject.getInt("success");

            if (success != 1) {

                return parseFailure(jObject);

            } else {

                // null is the fallback, so a success without a date yields a successful result
                // holding null.
                String date = StcObject.readString(jObject, "date", null, false);
                return new DataResult().succeeds(date);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    /**
     * Parse plan renewal submit result
     *
     * @param body Data
     * @return Result
     */
    public DataResult parsePlanRenewalSubmitNative(String body) {

        if (body == null || body.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {

            JSONObject jObject = new JSONObject(body);
            int success = jObject.getInt("success");

            if (success != 1) {

                return parseFailure(jObject);

            } else {

                // Only the success flag matters here, and the result carries no payload.
                return new DataResult().succeeds(null);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }
    // endregion

    // region Shahid
    public DataResult parseShahidVipStatusNative(String body) {

        if (body == null || body.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {

            JSONObject jObject = new JSONObject(body);
            int success = jObject.getInt("success");

            if (success != 1) {

                return parseFailure(jObject);

            } else {

                ShahidVipStatus shahidVipStatus = new ShahidVipStatus();

                shahidVipStatus.status = StcObject.readInteger(jObject, "shahid_status", 0, false);
                shahidVipStatus.servicePackage = StcObject.readString(jObject, "service_package", true);
                shahidVipStatus.email = StcObject.readString(jObject, "email", false);
                shahidVipStatus.username = StcObject.readString(jObject, "username", false);
                shahidVipStatus.termsLink = StcObject.readString(jObject, "terms_link", false);
                shahidVipStatus.shahidLink = StcObject.readString(jObject, "shahid_link", false);
                shahidVipStatus.mobile = StcObject.readString(jObject, "mobile", false);
                shahidVipStatus.shahidExpiry = StcObject.readString(jObject, "expiry_date", false);

                return new DataResult().succeeds(shahidVipStatus);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseShahidVipUpgradeNative(String body) {

        if (body == null || body.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {

            JSONObject jObject = new JSONObject(body);
            int success = jObject.getInt("success");

            if (success != 1) {

                return parseFailure(jObject);

            } else {

                return new DataResult().succeeds(null);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseShahidVipActivateNative(String body) {

        if (body == null || body.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {

            JSONObject jObject = new JSONObject(body);
            int success = jObject.getInt("success");

            if (success != 1) {

                return parseFailure(jObject);

            } else {

                return new DataResult().succeeds(null);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseSendOtpForShahidVipNative(String body) {

        if (body == null || body.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {

            JSONObject jObject = new JSONObject(body);
            int success = jObject.getInt("success");

            if (success != 1) {

                return parseFailure(jObject);

            } else {

                return new DataResult().succeeds(null);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    // endregion

    // region APC
    public DataResult parseApcApplyResult(String body) {

        if (body == null || body.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {

            JSONObject jObject = new JSONObject(body);
            int success = jObject.getInt("success");

            if (success != 1) {

                return parseFailure(jObject);

            } else {

                double discount = StcObject.readDouble(jObject, "discount", 0.0, false);
                // DECIMAL32 keeps 7 significant digits, rounding half-even. For example,
                // 12.3456789 becomes 12.34568 and 1234.56789 becomes 1234.568.
                BigDecimal discountAmount = BigDecimal.valueOf(discount).round(MathContext.DECIMAL32);
                return new DataResult().succeeds(discountAmount);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseApcRemoveResult(String body) {

        if (body == null || body.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {

            JSONObject jObject = new JSONObject(body);
            int success = jObject.getInt("success");

            if (success != 1) {

                return parseFailure(jObject);

            } else {

                return new DataResult().succeeds(null);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }
    // endregion

    // region Quickpay
    public DataResult parseQuickpayValidateNumber(String body) {

        if (body == null || body.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {

            JSONObject jObject = new JSONObject(body);
            int success = jObject.getInt("success");

            if (success != 1) {

                return parseFailure(jObject);

            } else {

                QuickpayValidateNumberResult quickpayValidateNumberResult = new QuickpayValidateNumberResult();

                quickpayValidateNumberResult.servicePackage = StcObject.readString(jObject, "service_package", true);
                quickpayValidateNumberResult.serviceType = StcObject.readString(jObject, "service_type", true);

                // Missing minimums become -1, not the ZERO the fields start with, so callers can
                // tell "absent" from "zero".
                double doublePostpaid = StcObject.readDouble(jObject, "minimum_postpaid_amount", -1.0, false);
                quickpayValidateNumberResult.minimumPostpaidAmount = BigDecimal.valueOf(doublePostpaid);

                double doublePrepaid = StcObject.readDouble(jObject, "minimum_prepaid_amount", -1.0, false);
                quickpayValidateNumberResult.minimumPrepaidAmount = BigDecimal.valueOf(doublePrepaid);

                // recharge_amounts is read as an array first. Only when it is not an array is the
                // object form tried, and any other type leaves all three lists empty.
                if (jObject.has("recharge_amounts") && !jObject.isNull("recharge_amounts")) {

                    JSONArray jsonArray = jObject.optJSONArray("recharge_amounts");

                    if (jsonArray != null) {

                        for (int i = 0; i < jsonArray.length(); i++) {

                            try {

                                JSONObject jsonArrayObject = jsonArray.getJSONObject(i);
                                RechargeAmount amount = RechargeAmount.createObject(jsonArrayObject);

                                quickpayValidateNumberResult.rechargeAmounts.add(amount);

                                // An amount is split by validity. One with both voice and
                                // broadband validity adds two entries to allRechargeAmounts, voice
                                // first. One with neither stays only in rechargeAmounts.
                                if (amount.getValidityVoice() > -1) {

                                    RechargeAmount voiceAmount = RechargeAmount.createVoice(amount);
                                    quickpayValidateNumberResult.voiceRechargeAmounts.add(voiceAmount);
                                    quickpayValidateNumberResult.allRechargeAmounts.add(voiceAmount);
                                }

                                if (amount.getValidityBroadband() > -1) {

                                    RechargeAmount bbAmount = RechargeAmount.createBB(amount);
                                    quickpayValidateNumberResult.bbRechargeAmounts.add(bbAmount);
                                    quickpayValidateNumberResult.allRechargeAmounts.add(bbAmount);
                                }

                            } catch (Exception e) {

                                if (Environment.STAGING) {

                                    throw e;
                                }
                            }
                        }

                    } else {

                        // recharge_amounts may also be an object whose values are the amounts. The
                        // keys are ignored, and the order follows the JSONObject's key iteration.
                        if (jObject.optJSONObject("recharge_amounts") != null) {

                            JSONObject jObjectAmounts = jObject.getJSONObject("recharge_amounts");
                            Iterator<String> iterator = jObjectAmounts.keys();
                            while (iterator.hasNext()) {

                                String key = iterator.next();
                                try {

                                    JSONObject jObjectItem = jObjectAmounts.getJSONObject(key);

                                    RechargeAmount amount = RechargeAmount.createObject(jObjectItem);

                                    quickpayValidateNumberResult.rechargeAmounts.add(amount);

                                    if (amount.getValidityVoice() > -1) {

                                        RechargeAmount voiceAmount = RechargeAmount.createVoice(amount);
                                        quickpayValidateNumberResult.voiceRechargeAmounts.add(voiceAmount);
                                        quickpayValidateNumberResult.allRechargeAmounts.add(voiceAmount);
                                    }

                                    if (amount.getValidityBroadband() > -1) {

                                        RechargeAmount bbAmount = RechargeAmount.createBB(amount);
                                        quickpayValidateNumberResult.bbRechargeAmounts.add(bbAmount);
                                        quickpayValidateNumberResult.allRechargeAmounts.add(bbAmount);
                                    }

                                } catch (Exception e) {

                                    if (Environment.STAGING) {

                                        throw e;
                                    }
                                }
                            }
                        }
                    }
                }

                return new DataResult().succeeds(quickpayValidateNumberResult);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }
    // endregion

    // region Roaming PAYG
    public DataResult parseRoamingPaygStatusNative(String body) {

        if (body == null || body.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {

            JSONObject jObject = new JSONObject(body);
            int success = jObject.getInt("success");

            if (success != 1) {

                return parseFailure(jObject);

            } else {

                // Boxed so the result holds an Integer. A missing paygo_status yields 0.
                Integer status = StcObject.readInteger(jObject, "paygo_status", 0, false);
                return new DataResult().succeeds(status);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseRoamingPaygManageNative(String body) {

        if (body == null || body.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {

            JSONObject jObject = new JSONObject(body);
            int success = jObject.getInt("success");

            if (success != 1) {

                return parseFailure(jObject);

            } else {

                return new DataResult().succeeds(null);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }
    // endregion

    // region Non-telco vouchers
    public DataResult parseNonTelcoVouchersNative(String body) {

        if (body == null || body.isEmpty()) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {

            JSONObject jObject = new JSONObject(body);
            int success = jObject.getInt("success");

            if (success != 1) {

                return parseFailure(jObject);

            } else {

                MerchantsResult localResult = new MerchantsResult();

                localResult.servicePackage = StcObject.readString(jObject, "service_package", false);
                localResult.serviceType = StcObject.readString(jObject, "service_type", false);
                localResult.rechargeNtoBanner = StcObject.readString(jObject, "recharge_nontelco_banner", false);
                localResult.expiryDays = StcObject.readString(jObject, "expiry_days", false);
                localResult.navBarBanner = StcObject.readString(jObject, "navbar_banner", false);
                localResult.rewardsActive = StcObject.readBoolean(jObject, "rewards_active", false);
                localResult.nudgeType = StcObject.readString(jObject, "nudge_type", false);

                // A missing or non-array merchants_deals leaves the merchant list empty and the
                // parse still succeeds.
                JSONArray jsonArrayMerchants = jObject.optJSONArray("merchants_deals");
                if (jsonArrayMerchants != null) {

                    for (int i = 0; i < jsonArrayMerchants.length(); i++) {

                        try {

                            Merchant merchant = Merchant.fromJSONObject(jsonArrayMerchants.getJSONObject(i));

                            // Every merchant gets the same expiry_days value from the root of the
                            // response.
                            merchant.setExclusiveRewardsExpiry(localResult.expiryDays);
                            localResult.merchants.add(merchant);

                        } catch (Exception e) {

                            if (Environment.STAGING) {

                                throw e;
                            }
                        }
                    }
                }

                return new DataResult().succeeds(localResult);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseRedeemNonTelcoVoucherNative(String body) {

        if (body == null || body.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {

            JSONObject jObject = new JSONObject(body);
            int success = jObject.getInt("success");

            if (success != 1) {

                return parseFailure(jObject);

            } else {

                DigitalMerchantRedeemResult digitalMerchantRedeemResult = new DigitalMerchantRedeemResult();

                digitalMerchantRedeemResult.code = StcObject.readString(jObject, "code", true);

                digitalMerchantRedeemResult.date = StcObject.readString(jObject, "date", false);
                // A missing or empty date is replaced with today's device date in yyyy-MM-dd form,
                // so date is never null or empty on success.
                digitalMerchantRedeemResult.date = (digitalMerchantRedeemResult.date == null || digitalMerchantRedeemResult.date.length() == 0 ? Environment.getDateTimeForPayment(new Date().getTime(), "yyyy-MM-dd") : digitalMerchantRedeemResult.date);

                digitalMerchantRedeemResult.link = StcObject.readString(jObject, "link", false);

                return new DataResult().succeeds(digitalMerchantRedeemResult);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }
    // endregion
}
