package com.selnenia.vivabahrain.data.providers;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.feature.addons.revamp.model.AddonBenefit;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonActive;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonAvailable;
import com.selnenia.vivabahrain.feature.orders.model.Order;
import com.selnenia.vivabahrain.feature.promisepay.model.Line;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParseProvider {

    /**
     * Reads the order status step and the geolocation flag. Both come back false unless the
     * response sets them.
     */
    public DataResult parseOrderStatusResult(String jsonContent) {
        // Null or empty input is reported as a parse error without building a JSONObject.
        if (jsonContent == null || jsonContent.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        DataResult result;
        try {
            JSONObject jsonObj = new JSONObject(jsonContent);
            int success = jsonObj.getInt("success");

            // Any value other than 1 is a server-side failure and goes to parseFailure. A missing
            // or non-numeric "success" makes getInt throw, and the catch turns that into an
            // exception result.
            if (success != 1) {
                return parseFailure(jsonObj);
            }

            OrderStatusResult myOrders = new OrderStatusResult();
            int orderStatusStep = StcObject.readInteger(jsonObj, "eshop_order_status_step", 0, false);
            // The order counts as completed only when the step is exactly 4; any other value gives
            // false.
            myOrders.completed = orderStatusStep == 4;
            myOrders.geoAllowDownload = StcObject.readBoolean(jsonObj, "geolocation_allowed", false, false);

            result = new DataResult().succeeds(myOrders);
        } catch (Exception e) {
            result = new DataResult(e);
        }
        return result;
    }

    /**
     * Builds the order list and the status title map. Orders without cart items are left out, so
     * an empty list can still be a success.
     */
    public DataResult parseMyOrdersResult(String jsonContent) {
        if (jsonContent == null || jsonContent.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        DataResult result;
        try {
            JSONObject jsonObj = new JSONObject(jsonContent);
            int success = jsonObj.getInt("success");

            if (success != 1) {
                return parseFailure(jsonObj);
            }
            MyOrdersResult myOrders = new MyOrdersResult();

            // The has and isNull checks reject both an absent key and an explicit JSON null.
            // optJSONObject then returns null for any other non-object value, so the titles map is
            // left empty.
            if (jsonObj.has("order_status_titles") && !jsonObj.isNull("order_status_titles")) {


                JSONObject mapStatusitle = jsonObj.optJSONObject("order_status_titles");
                if (mapStatusitle != null) {
                    Iterator<String> keys = mapStatusitle.keys();
                    while (keys.hasNext()) {
                        try {
                            // Status titles are keyed by integer strings. A key that does not
                            // parse as an int throws here and is skipped, except on staging, where
                            // it is rethrown and fails the whole result. Keys such as "1" and "01"
                            // both become 1, and containsKey keeps whichever the iterator yields
                            // first.
                            Integer key = Integer.parseInt(keys.next());
                            if (!myOrders.mapStatusNames.containsKey(key))
                                myOrders.mapStatusNames.put(key, mapStatusitle.getString(key.toString()));
                        } catch (Exception e) {
                            if (Environment.STAGING) throw e;
                        }
                    }
                }
            }

            if (jsonObj.has("myorders") && !jsonObj.isNull("myorders")) {
                // The "myorders" value may be an array of orders or an object whose values are
                // orders. optJSONArray returns null for an object, so the else branch handles the
                // keyed form. Any other type makes getJSONObject throw, and the outer catch turns
                // the whole response into an error result.
                JSONArray arrOrders = jsonObj.optJSONArray("myorders");
                if (arrOrders != null) {
                    // myorders are included in ARRAY
                    JSONObject jObjOrder, jObjeOrders;
                    for (int i = 0; i < arrOrders.length(); i++) {
                        try {
                            jObjOrder = arrOrders.getJSONObject(i);
                            Order order = Order.createObject(jObjOrder);
                            JSONArray arrJOrders = arrOrders.getJSONObject(i).optJSONArray("orders");
                            if (arrJOrders.length() > 0) {
                                for (int e1 = 0; e1 < arrJOrders.length(); e1++) {
                                    try {
                                        jObjeOrders = arrJOrders.getJSONObject(e1);
                                        ParseProvider.EoaCart cart = new ParseProvider.EoaCart();
                                        this.fillCartItems(jObjeOrders.getJSONArray("items"), cart);
                                        Iterator<ParseProvider.EoaCartItem> e = cart.cartItems.iterator();
                                        while (e.hasNext()) {
                                            ParseProvider.EoaCartItem itemsItem = e.next();
                                            order.addCartItem(itemsItem, jObjeOrders);
                                        }
                                    } catch (Exception ex) {
                                        // On staging this rethrow also escapes the per-order
                                        // catch, which rethrows again, so one bad sub-order turns
                                        // the whole response into an error. Elsewhere only that
                                        // sub-order's items are lost.
                                        if (Environment.STAGING) throw ex;
                                    }
                                }
                                // An order is kept only if its sub-orders added at least one cart
                                // item. An order with an empty "orders" array never reaches this
                                // line, so it is dropped too.
                                if (order.getItemsCount() > 0) myOrders.myOrders.add(order);
                            }
                        } catch (Exception e) {
                            if (Environment.STAGING) throw e;
                        }
                    }
                } else {
                    //ORGANIZED OBJECT
                    JSONObject jObjOrders = jsonObj.getJSONObject("myorders");

                    Iterator<String> keys = jObjOrders.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        try {
                            Order order = Order.createObject(jObjOrders.getJSONObject(key));
                            JSONObject jObjeOrders;
                            JSONArray arrJOrders = jObjOrders.getJSONObject(key).optJSONArray("orders");
                            if (arrJOrders.length() > 0) {
                                for (int e1 = 0; e1 < arrJOrders.length(); e1++) {
                                    // In the keyed form a failing sub-order is skipped in every
                                    // environment, unlike the array form.
                                    try {
                                        jObjeOrders = arrJOrders.getJSONObject(e1);
                                        ParseProvider.EoaCart cart = new ParseProvider.EoaCart();
                                        this.fillCartItems(jObjeOrders.getJSONArray("items"), cart);
                                        Iterator<ParseProvider.EoaCartItem> e = cart.cartItems.iterator();
                                        while (e.hasNext()) {
                                            ParseProvider.EoaCartItem itemsItem = e.next();
                                            order.addCartItem(itemsItem, jObjeOrders);
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                                if (order.getItemsCount() > 0) myOrders.myOrders.add(order);
                            }

                        } catch (Exception e) {
                            if (Environment.STAGING) throw e;
                        }
                    }
                }
            }
            result = new DataResult().succeeds(myOrders);
        } catch (Exception e) {
            result = new DataResult(e);
        }

        return result;
    }

    public DataResult parseOrderTrackResult(String jsonContent) {
        if (jsonContent == null || jsonContent.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        DataResult result;
        try {
            JSONObject jsonObj = new JSONObject(jsonContent);
            int success = jsonObj.getInt("success");

            if (success != 1) {
                return parseFailure(jsonObj);
            }
            MyOrdersResult myOrders = new MyOrdersResult();

            if (jsonObj.has("order_status_titles") && !jsonObj.isNull("order_status_titles")) {


                JSONObject mapStatusitle = jsonObj.optJSONObject("order_status_titles");
                if (mapStatusitle != null) {
                    Iterator<String> keys = mapStatusitle.keys();
                    while (keys.hasNext()) {
                        try {
                            Integer key = Integer.parseInt(keys.next());
                            if (!myOrders.mapStatusNames.containsKey(key))
                                myOrders.mapStatusNames.put(key, mapStatusitle.getString(key.toString()));
                        } catch (Exception e) {
                            if (Environment.STAGING) throw e;
                        }
                    }
                }
            }

            // The response carries a single "order" object. The result reuses MyOrdersResult and
            // holds at most one order, and only if that order has items.
            if (jsonObj.has("order") && !jsonObj.isNull("order")) {
                JSONObject jObjOrder = jsonObj.optJSONObject("order");
                if (jObjOrder != null) {
                    try {
                        Order order = Order.createObject(jObjOrder);
                        JSONObject jObjeOrders;
                        JSONArray arrJOrders = jObjOrder.optJSONArray("orders");
                        if (arrJOrders.length() > 0) {
                            for (int e1 = 0; e1 < arrJOrders.length(); e1++) {
                                try {
                                    jObjeOrders = arrJOrders.getJSONObject(e1);
                                    ParseProvider.EoaCart cart = new ParseProvider.EoaCart();
                                    this.fillCartItems(jObjeOrders.getJSONArray("items"), cart);
                                    Iterator<ParseProvider.EoaCartItem> e = cart.cartItems.iterator();
                                    while (e.hasNext()) {
                                        ParseProvider.EoaCartItem itemsItem = e.next();
                                        order.addCartItem(itemsItem, jObjeOrders);
                                    }
                                } catch (Exception ex) {
                                    if (Environment.STAGING) throw ex;
                                }
                            }
                            if (order.getItemsCount() > 0) myOrders.myOrders.add(order);
                        }
                    } catch (Exception e) {
                        if (Environment.STAGING) throw e;
                    }
                }
            }
            result = new DataResult().succeeds(myOrders);
        } catch (Exception e) {
            result = new DataResult(e);
        }

        return result;
    }

    public DataResult parseFingerprintUploadNative(String jsonContent) {
        if (jsonContent == null || jsonContent.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        DataResult result;
        try {
            JSONObject jsonObj = new JSONObject(jsonContent);
            int success = jsonObj.getInt("success");

            if (success != 1) {
                return parseFailure(jsonObj);
            }
            // A successful upload carries no payload, so the data is null.
            return new DataResult().succeeds(null);
        } catch (Exception e) {
            result = new DataResult(e);
        }
        return result;
    }

    public DataResult parseChangeSimTypeNative(String jsonContent) {
        if (jsonContent == null || jsonContent.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        DataResult result;
        try {
            JSONObject jsonObj = new JSONObject(jsonContent);
            int success = jsonObj.getInt("success");

            if (success != 1) {
                return parseFailure(jsonObj);
            }
            return new DataResult().succeeds(null);
        } catch (Exception e) {
            result = new DataResult(e);
        }
        return result;
    }

    public DataResult parseSignatureUploadNative(String jsonContent) {
        if (jsonContent == null || jsonContent.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        DataResult result;
        try {
            JSONObject jsonObj = new JSONObject(jsonContent);
            int success = jsonObj.getInt("success");

            if (success != 1) {
                return parseFailure(jsonObj);
            }
            return new DataResult().succeeds(null);
        } catch (Exception e) {
            result = new DataResult(e);
        }
        return result;
    }

    public DataResult parseEsimProfileDetailsByOrderId(String jsonContent) {
        if (jsonContent == null || jsonContent.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        DataResult result;
        try {
            JSONObject jsonObj = new JSONObject(jsonContent);
            int success = jsonObj.getInt("success");

            if (success != 1) {
                return parseFailure(jsonObj);
            }
            EsimProfileDetails myProfile = new EsimProfileDetails();
            // Both download flags are kept as the ints received rather than turned into booleans.
            myProfile.allowDownload = StcObject.readInteger(jsonObj, "allow_download", 0, false);
            myProfile.allowGeoDownload  = StcObject.readInteger(jsonObj, "geolocation_allowed", 0, false);

            myProfile.activationCode = StcObject.readString(jsonObj, "ActivationCode", false);
            myProfile.simIccId = StcObject.readString(jsonObj, "SimIccid", false);

            result = new DataResult().succeeds(myProfile);
        } catch (Exception e) {
            result = new DataResult(e);
        }
        return result;
    }

    public DataResult parseReconnectionLinesResult(String jsonContent) {
        if (jsonContent == null || jsonContent.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        DataResult result;
        try {
            JSONObject jsonObj = new JSONObject(jsonContent);
            int success = jsonObj.getInt("success");

            if (success != 1) {
                return parseFailure(jsonObj);
            }
            ArrayList<Line> list = new ArrayList<>();

            JSONArray arrMsisdns = jsonObj.optJSONArray("msisdns");
            if (arrMsisdns != null) {
                for (int i = 0; i < arrMsisdns.length(); i++) {
                    // A malformed line is skipped so the others are still returned. On staging the
                    // exception propagates and the whole result fails.
                    try {
                        Line line = Line.fromJSONObject(arrMsisdns.getJSONObject(i));
                        list.add(line);
                    } catch (Exception e) {
                        if (Environment.STAGING) throw e;
                    }
                }
            }
            result = new DataResult().succeeds(list);
        } catch (Exception e) {
            result = new DataResult(e);
        }

        return result;
    }

    /**
     * Same as the line list above, but each line also records whether its own reconnection
     * succeeded.
     */
    public DataResult parseLineReconnectionResult(String jsonContent) {
        if (jsonContent == null || jsonContent.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        DataResult result;
        try {
            JSONObject jsonObj = new JSONObject(jsonContent);
            int success = jsonObj.getInt("success");

            if (success != 1) {
                return parseFailure(jsonObj);
            }
            ArrayList<Line> list = new ArrayList<>();

            JSONArray arrMsisdns = jsonObj.optJSONArray("msisdns");
            if (arrMsisdns != null) {
                for (int i = 0; i < arrMsisdns.length(); i++) {
                    try {
                        Line line = Line.fromJSONObject(arrMsisdns.getJSONObject(i));
                        // This per-line "success" is separate from the top-level flag; only a
                        // value of exactly 1 marks the line as reconnected.
                        int reconnectionSuccess = StcObject.readInteger(arrMsisdns.getJSONObject(i), "success", 0, false);
                        line.setReconnected(reconnectionSuccess == 1);
                        list.add(line);
                    } catch (Exception e) {
                        if (Environment.STAGING) throw e;
                    }
                }
            }
            result = new DataResult().succeeds(list);
        } catch (Exception e) {
            result = new DataResult(e);
        }

        return result;
    }

    public DataResult parseMyPlansResult(String jsonContent) {
        if (jsonContent == null || jsonContent.isEmpty()) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        DataResult result;
        try {
            JSONObject jsonObj = new JSONObject(jsonContent);
            int success = jsonObj.getInt("success");

            if (success != 1) {
                return parseFailure(jsonObj);
            }
            MyPlans myPlans = new MyPlans();
            myPlans.familyPlansLink = StcObject.readString(jsonObj, "family_plans_link", false);
            if (jsonObj.has("plans") && !jsonObj.isNull("plans")) {
                JSONArray plansArr = jsonObj.optJSONArray("plans");
                if (plansArr != null) {
                    for (int i = 0; i < plansArr.length(); i++) {
                        try {
                            com.selnenia.vivabahrain.feature.myplans.model.Plan plan = com.selnenia.vivabahrain.feature.myplans.model.Plan.createPlanFromJson(plansArr.getJSONObject(i));

                            // Each plan goes to exactly one list: family lines to familyPlans, all
                            // others to plans.
                            if (plan.isFamilyLine()) myPlans.familyPlans.add(plan);
                            else myPlans.plans.add(plan);
                        } catch (Exception e) {
                            if (Environment.STAGING) throw e;
                        }
                    }
                }
            }
            result = new DataResult().succeeds(myPlans);
        } catch (Exception e) {
            result = new DataResult(e);
        }

        return result;
    }

    public DataResult parseMyPrepaidPlanResult(HashMap<String, AddonBenefit> cache, String jsonContent) {
        if (jsonContent == null || jsonContent.isEmpty()) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        DataResult result;
        try {
            JSONObject jsonObj = new JSONObject(jsonContent);
            int success = jsonObj.getInt("success");

            if (success != 1) {
                return parseFailure(jsonObj);
            }
            ParseProvider.AddonsResult currentCampaign = null;
            // Active addons are parsed by parseAddonsNative from the same full response text.
            // Without an "active_addons" array, currentCampaign stays null and the result is
            // DATACODE.ERROR, so the array must be present even when empty. A failed addon parse
            // is returned unchanged.
            if (jsonObj.optJSONArray("active_addons") != null) {
                DataResult campaignRes = parseAddonsNative(false, cache, null, jsonContent);
                if(!campaignRes.succeeded()){
                    return campaignRes;
                }
                currentCampaign = (ParseProvider.AddonsResult) campaignRes.getData();
            }

            if(currentCampaign ==null){
                return new DataResult(DataResult.DATACODE.ERROR);
            }

            MyPrepaidPlan myPlan = new MyPrepaidPlan();

            // The addon collections are copied into this object's own lists and maps; the elements
            // themselves are shared with the addon result.
            myPlan.mapAddonsActive.putAll(currentCampaign.mapAddonsActive);
            myPlan.addonsActiveOneTime.addAll(currentCampaign.addonsActiveOneTime);
            myPlan.addonsActiveRecurrent.addAll(currentCampaign.addonsActiveRecurrent);
            myPlan.mapBenefitsIcons.putAll(currentCampaign.mapBenefitsIcons);

            //Remaining Bd
            Double remainingBd = StcObject.readDouble(jsonObj, "remaining_balance_bd",0.0,false);
            // DECIMAL32 keeps 7 significant digits with half-even rounding, so 12.3456789 becomes
            // 12.34568 and 1234567.89 becomes 1234568. BigDecimal.valueOf works from the double's
            // shortest string form, so 0.1 stays 0.1 rather than its binary expansion.
            myPlan.remainingBalanceBd = BigDecimal.valueOf(remainingBd).round(MathContext.DECIMAL32);

            //Remaining GB
            Double remainingGB = StcObject.readDouble(jsonObj, "remaining_balance_gb",0.0,false);
            myPlan.remainingBalanceGb = BigDecimal.valueOf(remainingGB).round(MathContext.DECIMAL32);

            myPlan.lineValidity = StcObject.readString(jsonObj, "line_validity","",false);

            //links
            JSONObject linksJsonObject = jsonObj.optJSONObject("links");

            if(linksJsonObject!=null){

                // Both links stay null when "links" is absent or not an object.
                myPlan.roamingDataLink = StcObject.readString(linksJsonObject, "roaming_credit_limit",null,false);
                myPlan.autoRechargeLink = StcObject.readString(linksJsonObject, "auto_subscribe_link",null,false);
            }

            myPlan.autoRecharge = StcObject.readBoolean(jsonObj, "auto_subscribe",false,false);

            // The plan is optional; myPlan.plan stays null when the key is absent or JSON null.
            if(jsonObj.has("plan") && !jsonObj.isNull("plan")) {
                myPlan.plan = com.selnenia.vivabahrain.feature.myplans.model.Plan.createPlanFromJson(jsonObj.getJSONObject("plan"));
            }

            result = new DataResult().succeeds(myPlan);
        } catch (Exception e) {
            result = new DataResult(e);
        }
        return result;
    }

    public DataResult parseMyPostpaidPlanResult(String jsonContent) {
        if (jsonContent == null || jsonContent.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        DataResult result;
        try {
            JSONObject jsonObj = new JSONObject(jsonContent);
            int success = jsonObj.getInt("success");

            if (success != 1) {
                return parseFailure(jsonObj);
            }

            JSONObject jsonPlanDetails = jsonObj.optJSONObject("plan_details");

            MyPostpaidPlan myPlan = new MyPostpaidPlan();

            // Contracts are read only inside this block. When "plan_details" is missing or not an
            // object, the result keeps an empty contract list, a zero installment and null dates,
            // even if "contracts" is present.
            if(jsonPlanDetails!=null){
                Double monthlyInstallment = StcObject.readDouble(jsonPlanDetails, "monthly_installment",0.0,false);
                myPlan.monthlyInstallment = BigDecimal.valueOf(monthlyInstallment).round(MathContext.DECIMAL32);

                //Start date
                myPlan.startDate = StcObject.readString(jsonPlanDetails, "start_date",false);

                //End date
                myPlan.endDate = StcObject.readString(jsonPlanDetails, "end_date",false);

                //Contract period
                myPlan.contractPeriod = StcObject.readString(jsonPlanDetails, "contract_period",false);

                //Shared sims
                myPlan.sharedSims = StcObject.readInteger(jsonPlanDetails, "shared_sims",0,false);

                JSONArray arrContracts = jsonObj.optJSONArray("contracts");
                if(arrContracts!=null){
                    for(int i=0; i<arrContracts.length(); i++){
                        // There is no per-contract catch. A non-object entry makes getJSONObject
                        // throw, and the whole response becomes an error result.
                        JSONObject jString = arrContracts.getJSONObject(i);

                        MyPostpaidContract contract = new MyPostpaidContract();

                        //Contract type
                        contract.contractType = StcObject.readString(jString, "contract_type",false);

                        //icon
                        contract.icon = StcObject.readString(jString, "icon",false);

                        //Icon Bgcolor
                        contract.iconBgColor = StcObject.readString(jString, "icon_bgcolor",false);

                        //Title
                        contract.title = StcObject.readString(jString, "title",false);

                        //Subtitle
                        contract.subTitle = StcObject.readString(jString, "subtitle",false);

                        //Contract Period
                        contract.contractPeriod = StcObject.readString(jString, "contract_period",false);

                        //Monthly Installment
                        Double monthlyInstallment2 = StcObject.readDouble(jString, "monthly_installment",0.0,false);
                        contract.monthlyInstallment = BigDecimal.valueOf(monthlyInstallment2).round(MathContext.DECIMAL32);

                        //Device Name
                        contract.deviceName = StcObject.readString(jString, "device_name",false);

                        //Termination charges
                        Double terminationCharges = StcObject.readDouble(jString, "termination_charges",0.0,false);
                        contract.terminationCharges = BigDecimal.valueOf(terminationCharges).round(MathContext.DECIMAL32);

                        //Is Renewable Contract
                        contract.isRenewableContract = StcObject.readBoolean(jString, "is_renewable_contract",false,false);

                        //Contract start date
                        contract.startDate = StcObject.readString(jString, "start_date",false);

                        //Contract end date
                        contract.endDate = StcObject.readString(jString, "end_date",false);

	                    myPlan.contracts.add(contract);
                    }
                }
            }

            result = new DataResult().succeeds(myPlan);
        } catch (Exception e) {
            result = new DataResult(e);
        }

        return result;
    }

    public DataResult parseSimReplaceEligibilityResult(String jsonContent) {
        if (jsonContent == null || jsonContent.isEmpty()) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        DataResult result;
        try {
            JSONObject jsonObj = new JSONObject(jsonContent);
            int success = jsonObj.getInt("success");

            if (success != 1) {
                String errorCode = StcObject.readString(jsonObj, "errorcode", "no_error", false);
                // These four error codes, compared ignoring case, all map to the one eligibility
                // error. Any other code, or none, falls through to the generic failure parse.
                if(errorCode.equalsIgnoreCase("not-eligible-replace-sim")) return new DataResult(DataResult.DATACODE.ELLIGIBILITYERROR);
                else if(errorCode.equalsIgnoreCase("user-not-eligible")) return new DataResult(DataResult.DATACODE.ELLIGIBILITYERROR);
                else if(errorCode.equalsIgnoreCase("open-request-error")) return new DataResult(DataResult.DATACODE.ELLIGIBILITYERROR);
                else if(errorCode.equalsIgnoreCase("already-has-esim")) return new DataResult(DataResult.DATACODE.ELLIGIBILITYERROR);
                return parseFailure(jsonObj);
            }
            // On success the only payload is the id type string.
            String idType = StcObject.readString(jsonObj, "idtype", true);

            result = new DataResult().succeeds(idType);
        } catch (Exception e) {
            result = new DataResult(e);
        }

        return result;
    }

    /**
     * On success the payload is a SumSubToken built from "kyc_token" and "userid".
     */
    public DataResult parseSimReplaceInitiateResult(String jsonContent) {
        if (jsonContent == null || jsonContent.isEmpty()) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        DataResult result;
        try {
            JSONObject jsonObj = new JSONObject(jsonContent);
            int success = jsonObj.getInt("success");

            if (success != 1) {
                return parseFailure(jsonObj);
            }

            SumSubToken sumSubToken = new SumSubToken();
            sumSubToken.token = StcObject.readString(jsonObj, "kyc_token",true);
            sumSubToken.userID = StcObject.readString(jsonObj, "userid",false);

            result = new DataResult().succeeds(sumSubToken);
        } catch (Exception e) {
            result = new DataResult(e);
        }

        return result;
    }

    /**
     * Non-static inner class, so instances need an enclosing ParseProvider. MyOrdersResult and
     * EsimProfileDetails work the same way, unlike the static result classes.
     */
    public class SumSubToken{
        public String token = null;
        public String userID = null;
    }

    public class MyOrdersResult {
        public ArrayList<Order> myOrders = new ArrayList<>();
        public HashMap<Integer, String> mapStatusNames = new HashMap<>();
    }

    /**
     * Every parsed plan sits in exactly one of the two lists, according to its family-line flag.
     */
    public static class MyPlans{
        public String familyPlansLink = null;
        public ArrayList<com.selnenia.vivabahrain.feature.myplans.model.Plan> plans = new ArrayList<>();
        public ArrayList<com.selnenia.vivabahrain.feature.myplans.model.Plan> familyPlans = new ArrayList<>();

    }

    public static class MyPrepaidPlan{
        public ArrayList<StcAddonActive> addonsActiveRecurrent = new ArrayList<>();
        public ArrayList<StcAddonActive> addonsActiveOneTime = new ArrayList<>();
        public HashMap<String, StcAddonAvailable> mapAddonsActive = new HashMap<>();
        public HashMap<String, String> mapBenefitsIcons = new HashMap<>();
        public BigDecimal remainingBalanceBd;
        public BigDecimal remainingBalanceGb;
        public String lineValidity;
        public String roamingDataLink = null;
        public String autoRechargeLink = null;
        public boolean autoRecharge = false;
        public com.selnenia.vivabahrain.feature.myplans.model.Plan plan = null;
    }

    /**
     * When "plan_details" is absent these defaults remain: a zero installment, no shared sims and
     * no contracts.
     */
    public static class MyPostpaidPlan{
        public BigDecimal monthlyInstallment = BigDecimal.ZERO;
        public String startDate;
        public String endDate;
        public String contractPeriod;
        public int sharedSims = 0;
        public ArrayList<MyPostpaidContract> contracts = new ArrayList<>();
    }

    public static class MyPostpaidContract{
        public String contractType = null;
        public String icon;
        public String iconBgColor;
        public String title;
        public String subTitle;
        public String contractPeriod;
        public BigDecimal monthlyInstallment = BigDecimal.ZERO;
        public String deviceName;
        public BigDecimal terminationCharges = BigDecimal.ZERO;
        public boolean isRenewableContract = false;
        public String startDate;
        public String endDate;

        /**
         * Matches "vanity" anywhere in the type, ignoring case, so "VANITY_NUMBER" and
         * "gold-vanity" both qualify. A null type is never vanity.
         */
        public boolean isVanityContract(){
            return (contractType != null && contractType.toLowerCase().contains("vanity"));
        }
    }


    public static class OrderStatusResult {
        public boolean completed = false;
        public boolean geoAllowDownload = false;
    }

    public class EsimProfileDetails{
        public String activationCode;
        public String simIccId;
        public int allowDownload = 0;

        public int allowGeoDownload = 0;
    }

    /**
     * additionalItems nests items of this same type. mifiequipment reuses the broadband equipment
     * type.
     */
    public static class EoaCartItem {
        public ArrayList<ParseProvider.EoaCartItem> additionalItems = new ArrayList<>();
        public Ekyc3CartPlan plan = null;
        public Ekyc3CartEquipment equipment = null;
        public Ekyc3CartBroadbandEquipment broadbandequipment = null;
        public Ekyc3CartBroadbandEquipment mifiequipment = null;
        public Ekyc3CartDiscountedEquipment discountedequipment = null;
        public ParseProvider.Ekyc3CartPricing pricing;
    }

}
