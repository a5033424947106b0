package com.selnenia.vivabahrain.data.providers;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.feature.ekyc.model.DeliveryMethod;
import com.selnenia.vivabahrain.feature.ekyc.model.SimCardType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParseProvider {


    /**
     * This is a non-static inner class, so an instance can only be created through a ParseProvider
     * instance. plans holds every plan, while voicePlans and dataPlans are subsets of it.
     */
    public class EkycPlansResult
    {
        public String sessionID = null;
        /**
         * Types are fully qualified so this Plan is the ekyc model class.
         */
        public ArrayList<com.selnenia.vivabahrain.feature.ekyc.model.Plan> plans = new ArrayList<>();
        public ArrayList<com.selnenia.vivabahrain.feature.ekyc.model.Plan> voicePlans = new ArrayList<>();
        public ArrayList<com.selnenia.vivabahrain.feature.ekyc.model.Plan> dataPlans = new ArrayList<>();
        public ArrayList<DeliveryMethod> deliveryMethods = new ArrayList<>();
        public ArrayList<SimCardType> simCardTypes = new ArrayList<>();
    }

    public class EkycData
    {
        public String fullname = null;
        public String birthDate = null;
        public String nationality = null;
        public String nationalityCode = null;
        public String idNumber = null;
        public String expiryDate = null;
        public String fingerRequired = null;
        public boolean isSignatureRequired = false;
        public boolean skipAddressPage = false;

        /**
         * Private, set only by parseEkycDataNative. The default 0 makes all four checks below
         * false.
         */
        private int errorId = 0;

        public boolean isFaceIdVerificationFailed() {
            return this.errorId == -1008;
        }
        public boolean isMissingDetails() {
            return this.errorId == -1009;
        }
        public boolean isClassificationSuspendedError() {
            return this.errorId == -1010;
        }
        public boolean isClassificationLmraExitError() {
            return this.errorId == -1011;
        }
    }

    public class SumSubToken
    {
        public String token = null;
        public String userID = null;
    }

    public class EkycCustomerAddress
    {
        public String country = null;
        public String house = null;
        public String floor = null;
        public String road = null;
        public String city = null;
        public String block = null;
        public String contactNumber = null;
        public String email = null;
    }

    public class OrderSummaryResult
    {
        /**
         * The prices stay -1 only on an object not filled by parseEkycOrderSummaryNative. A
         * successful parse sets every one of them.
         */
        public double planPrice = -1;
        public double planAdvancePrice = -1;
        public double vat = -1;
        public double deliveryPrice = -1;
        public double simPrice = -1;
        public double totalPrice = -1;
        public BigDecimal promoCodeDiscount = BigDecimal.ZERO;
        public String promoCode = null;
        public String planCartId = null;
        public String error = null;
        public String errorCode = null;

        public String number = null;
        public String numberCategory = null;
        public String numberCategoryId = null;
        public String numberCategoryDuration = null;
        public Ekyc3Cart cart = null;

        /**
         * True when either errorCode or error equals "number-released-error", ignoring case. If
         * both are null, the result is false.
         */
        public boolean isExpiredNumber()
        {
            if ((errorCode != null && errorCode.equalsIgnoreCase("number-released-error")) ||
                (error != null && error.equalsIgnoreCase("number-released-error"))) {
                           return true;
            }
            return false;
        }
    }

    public static class ESimProfile
    {
        public String simNumber;
        public String activationCode;
    }

    public class OrderPaymentResult
    {
        public String transactionID = null;
        public String redirectUrl = null;
        public String cancelUrl = null;
        public String paymentForm = null;
    }

    public static class OrderPaymentStatusResult
    {
        public String transactionDate = null;
        public String transactionAmount = null;
        public String orderID = null;
        public String selectedNumber = null;
        public ESimProfile eSimProfile = null;
    }

    public static class Ekyc3Cart
    {
        public Ekyc3CartPlan plan = null;
        public Ekyc3CartEquipment equipment = null;
        public Ekyc3CartBroadbandEquipment mifiEquipment = null;
        public Ekyc3CartBroadbandEquipment broadbandEquipment = null;
        public Ekyc3CartDiscountedEquipment discountedEquipment = null;
        public Ekyc3CartPricing pricing;
        public Ekyc3CartTotalPricing totalPricing;
        public BigDecimal promoCodeDiscount = BigDecimal.ZERO;
        public String promoCode = null;
        public boolean has36mContracts = false;
        public BigDecimal payLaterAmount = BigDecimal.ZERO;
        public String speciaAddonData = null;
        public String traImportantToKnow = null;
        public String traImportantToKnowTitle = null;
        public String traConfirmDescription = null;
    }

    public DataResult parseEoa4gMBBAddCartNative(String response)
    {
        // Null or empty input is rejected without parsing. Whitespace-only input reaches the JSON
        // parser and fails there. A missing "success" key makes getInt throw, so it yields an
        // exception result rather than parseFailure.
        if (response == null || response.length() == 0) return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }
            // Success carries no data. Callers only need to know that the call went through.
            return new DataResult().succeeds(null);
        }
        catch (Exception ex)
        {
            return new DataResult(ex);
        }
    }

    /**
     * Fields stay null when no matching address component is found. City comes only from a
     * "locality" component.
     */
    public static class GoogleReverseGeoCodeResult
    {
        public String roadNumber = null;
        public String city = null;
        public String blockNumber = null;
    }

    public DataResult parseGoogleReverseGeocode(String response)
    {
        GoogleReverseGeoCodeResult result = new GoogleReverseGeoCodeResult();
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonResultsArray = jsonObject.optJSONArray("results");
            // A missing "results" array is a parse error in every environment, unlike the
            // exceptions handled below.
            if (jsonResultsArray == null) return new DataResult(DataResult.DATACODE.PARSEERROR);

            for (int index = 0; index < jsonResultsArray.length(); index++)
            {
                JSONObject jsonItem = jsonResultsArray.getJSONObject(index);
                JSONArray jsonArray = jsonItem.optJSONArray("address_components");
                if (jsonArray != null)
                {
                    for(int subIndex = 0; subIndex < jsonArray.length(); subIndex++)
                    {
                        JSONObject jsonSubItem = jsonArray.getJSONObject(subIndex);
                        JSONArray jsonSubItemTypes = jsonSubItem.optJSONArray("types");
                        if (jsonSubItemTypes != null)
                        {
                            for(int typesIndex = 0; typesIndex < jsonSubItemTypes.length(); typesIndex++)
                            {
                                // Components are visited in response order, and each match
                                // overwrites the earlier value. So the last matching component
                                // across all results wins. A street_number after a route replaces
                                // the road number taken from that route.
                                if (jsonSubItemTypes.getString(typesIndex).equalsIgnoreCase("route") )
                                {
                                    String roadTxt = jsonSubItem.getString("long_name");
                                    // The road test runs before the block test. A route named
                                    // "Road 12 Block 338" therefore sets only roadNumber, to "12".
                                    if (roadTxt.toLowerCase().contains("road") || roadTxt.toLowerCase().contains("street") ||
                                        roadTxt.toLowerCase().contains("lane") ||  roadTxt.toLowerCase().contains("avenue"))
                                    {
                                        String[] parts = roadTxt.split(" ");
                                        for(String part : parts)
                                        {
                                            try
                                            {
                                                // The first space-separated part that parses as an
                                                // int wins. Re-formatting drops leading zeros, so
                                                // "Road 0045" gives "45". "Road 12," fails on the
                                                // comma and moves to the next part.
                                                int number = Integer.parseInt(part);
                                                result.roadNumber = String.valueOf(number);
                                                break;
                                            }
                                            catch (Exception ex)
                                            {
                                                // not a number, try the next part
                                            }
                                        }
                                    }
                                    else if (roadTxt.toLowerCase().contains("block"))
                                    {
                                        String[] parts = roadTxt.split(" ");
                                        for (String part : parts)
                                        {
                                            try
                                            {
                                                int number = Integer.parseInt(part);
                                                result.blockNumber = String.valueOf(number);
                                                break;
                                            }
                                            catch (Exception ex)
                                            {
                                                // not a number, try the next part
                                            }
                                        }
                                    }
                                }
                                else if (jsonSubItemTypes.getString(typesIndex).equalsIgnoreCase("street_number"))
                                {
                                    result.roadNumber = jsonSubItem.getString("long_name");
                                }
                                else if (jsonSubItemTypes.getString(typesIndex).equalsIgnoreCase("locality"))
                                {
                                    result.city = jsonSubItem.getString("long_name");
                                }
                                else if (jsonSubItemTypes.getString(typesIndex).equalsIgnoreCase("neighborhood"))
                                {
                                    String blockTxt = jsonSubItem.getString("long_name");
                                    if (blockTxt.toLowerCase().contains("block"))
                                    {
                                        String[] parts = blockTxt.split(" ");
                                        for (String part : parts)
                                        {
                                            try
                                            {
                                                int number = Integer.parseInt(part);
                                                result.blockNumber = String.valueOf(number);
                                                break;
                                            }
                                            catch (Exception ex)
                                            {
                                                // not a number, try the next part
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
        catch (Exception ex)
        {
            if (Environment.STAGING)
            {
                return new DataResult(ex);
            }
        }
        return new DataResult().succeeds(result);
    }

    public DataResult parseEkycPlansNative(String response)
    {
        if (response == null || response.isEmpty()) return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }

            EkycPlansResult result = new EkycPlansResult();
            result.sessionID = StcObject.readString(jsonObject, "sessionid", true);

            if (jsonObject.optJSONObject("plans") != null) {
                JSONObject jsonPlans = jsonObject.getJSONObject("plans");
                Iterator<String> iterator = jsonPlans.keys();
                while (iterator.hasNext()) {
                    String planType = iterator.next();
                    JSONArray plans = jsonPlans.getJSONArray(planType);
                    for (int index = 0; index < plans.length(); index++) {
                        try {
                            com.selnenia.vivabahrain.feature.ekyc.model.Plan plan = com.selnenia.vivabahrain.feature.ekyc.model.Plan.createObject(planType, plans.getJSONObject(index));
                            // Every plan goes into plans. Only "voice" plans, and "data" or
                            // "broadband" plans, are also copied into voicePlans or dataPlans. Any
                            // other type appears only in plans.
                            result.plans.add(plan);
                            if (planType.equalsIgnoreCase("voice")) {
                                result.voicePlans.add(plan);
                            } else if (planType.equalsIgnoreCase("data") || planType.equalsIgnoreCase("broadband")) {
                                result.dataPlans.add(plan);
                            }
                        } catch (Exception ex) {
                            // One bad plan is skipped outside staging. In staging it is rethrown,
                            // reaches the outer catch, and fails the whole plans parse. The
                            // delivery and SIM loops below follow the same rule.
                            if (Environment.STAGING) throw ex;
                        }
                    }
                }
            }

            if (jsonObject.optJSONObject("delivery_charges") != null) {
                JSONObject deliveryMethods = jsonObject.getJSONObject("delivery_charges");
                Iterator<String> iterator = deliveryMethods.keys();
                while (iterator.hasNext()) {
                    String deliveryName = iterator.next();
                    try {
                        DeliveryMethod method = DeliveryMethod.createObject(deliveryName, deliveryMethods.getJSONObject(deliveryName));
                        result.deliveryMethods.add(method);
                    } catch (Exception ex) {
                        if (Environment.STAGING) throw ex;
                    }
                }
            }

            if (jsonObject.optJSONArray("sim_types") != null) {
                JSONArray sims = jsonObject.getJSONArray("sim_types");
                for (int index = 0; index < sims.length(); index++) {
                    try {
                        SimCardType simCardType = SimCardType.createObject(sims.getJSONObject(index));
                        result.simCardTypes.add(simCardType);
                    } catch (Exception ex) {
                        if (Environment.STAGING) throw ex;
                    }
                }
            }

            return new DataResult().succeeds(result);
        } catch (Exception ex) {
            return new DataResult(ex);
        }

    }

    public DataResult parseEkycRecommendedNumberNative(String response) {
        if (response == null || response.length() == 0) return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }
            // optString yields "" for a missing key. So absent and empty numbers both fall through
            // to "-".
            if (jsonObject.optString("number").length() > 0) {
                return new DataResult().succeeds(jsonObject.getString("number"));
            }
            // recommended number is not provided
            return new DataResult().succeeds("-");
        }
        catch (Exception ex)
        {
            return new DataResult(ex);
        }
    }

    public DataResult parseEkycNumberSelectionNative( String response )
    {
        if (response == null || response.length() == 0) return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }

            // A HashMap keeps no key order, so categories come back in no particular order.
            HashMap<String, ArrayList<String>> hashMap = new HashMap<>();

            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext())
            {
                String category = iterator.next();
                // Every key other than "success" (matched ignoring case) must hold an array of
                // strings. Any other value makes getJSONArray or getString throw and fails the
                // whole result.
                if (category.equalsIgnoreCase("success")) continue;

                JSONArray jsonArray = jsonObject.getJSONArray(category);
                hashMap.put(category, new ArrayList<>());
                for (int index = 0; index < jsonArray.length(); index++)
                {
                    hashMap.get(category).add(jsonArray.getString(index));
                }
            }

            return new DataResult().succeeds(hashMap);
        }
        catch (Exception ex)
        {
            return new DataResult(ex);
        }
    }

    public DataResult parseEkycReserveNumberNative(String response)
    {
        if (response == null || response.length() == 0) return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("success") != 1) {
                // An eligibility_error of 1 replaces the code set by parseFailure with
                // ELLIGIBILITYERROR. A missing value reads as 0 and keeps the original code.
                int elligibility = StcObject.readInteger(jsonObject, "eligibility_error", 0, false);
                DataResult result = parseFailure(jsonObject);
                if (elligibility == 1) {
                    result.setCode(DataResult.DATACODE.ELLIGIBILITYERROR);
                }
                return result;
            }

            return new DataResult().succeeds(null);
        }
        catch (Exception ex)
        {
            return new DataResult(ex);
        }
    }

    public DataResult parseEkycLeadCreateNative(String response)
    {
        if (response == null || response.length() == 0) return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }
            return new DataResult().succeeds(null);
        }
        catch (Exception ex)
        {
            return new DataResult(ex);
        }
    }

    public DataResult parseEkycSumSubTokenNative(String response)
    {
        if (response == null || response.length() == 0) return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }

            SumSubToken result = new SumSubToken();
            result.token = StcObject.readString(jsonObject, "token", true);
            // userid is read with the other flag value from token, matching the way optional
            // fields are read elsewhere in this class.
            result.userID = StcObject.readString(jsonObject, "userid", false);
            return new DataResult().succeeds(result);
        }
        catch (Exception ex)
        {
            return new DataResult(ex);
        }
    }

    public DataResult parseEkycDataNative(String response)
    {
        if (response == null || response.length() == 0) return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }

            EkycData result = new EkycData();
            result.fullname = StcObject.readString(jsonObject, "fullname", true);
            // A blank full name counts as "no record" (NOTFOUND), not as a successful empty
            // result. This check runs only after the success flag passed.
            if (result.fullname.trim().length() == 0) return new DataResult(DataResult.DATACODE.NOTFOUND);

            result.birthDate = StcObject.readString(jsonObject, "birthdate", true);
            result.nationality = StcObject.readString(jsonObject, "nationality", true);
            result.nationalityCode = StcObject.readString(jsonObject, "nationalityid", false);
            result.idNumber = StcObject.readString(jsonObject, "idnumber", true);
            result.expiryDate = StcObject.readString(jsonObject, "expirydate", true);
            result.fingerRequired = StcObject.readString(jsonObject, "fingerequired", false);
            result.isSignatureRequired = StcObject.readBoolean(jsonObject, "issignaturerequired", false, false);
            result.skipAddressPage = StcObject.readBoolean(jsonObject, "skipaddress", false, false);
            // A missing errorid reads as 0, and 0 matches none of the EkycData error checks.
            result.errorId = StcObject.readInteger(jsonObject, "errorid", 0, false);

            return new DataResult().succeeds(result);
        }
        catch (Exception ex)
        {
            return new DataResult(ex);
        }
    }

    public DataResult parseEkycCustomerAddressNative( String response )
    {
        if (response == null || response.length() == 0) return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }

            EkycCustomerAddress result = new EkycCustomerAddress();
            // Every address field is read with the same flag, so each may come back in whatever
            // form readString gives for an absent key.
            result.house = StcObject.readString(jsonObject, "BuildNo", false);
            result.block = StcObject.readString(jsonObject, "blockNumber", false);
            result.city = StcObject.readString(jsonObject, "city", false);
            result.road = StcObject.readString(jsonObject, "RoadNo", false);
            result.floor = StcObject.readString(jsonObject, "floorNumber", false);
            result.contactNumber = StcObject.readString(jsonObject, "contactNumber", false);
            result.email = StcObject.readString(jsonObject, "email", false);
            result.country = StcObject.readString(jsonObject, "country", false);

            return new DataResult().succeeds(result);

        }
        catch (Exception ex)
        {
            return new DataResult(ex);
        }
    }

    public DataResult parseEkycValidateOrderNative(String response)
    {
        if (response == null || response.length() == 0) return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("success") != 1) {
                // A recoverable flag of 1 replaces the failure code with RECOVERABLE. Absent or
                // any other value leaves the code from parseFailure.
                int recoverable = StcObject.readInteger(jsonObject, "recoverable", 0, false);
                DataResult result = parseFailure(jsonObject);
                if (recoverable == 1) result.setCode(DataResult.DATACODE.RECOVERABLE);
                return result;
            }
            return new DataResult().succeeds(null);
        }
        catch (Exception ex)
        {
            return new DataResult(ex);
        }
    }

    public DataResult parseEkycOrderSummaryNative(String response, boolean isSimCard )
    {
        if (response == null || response.isEmpty()) return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }

            OrderSummaryResult result = new OrderSummaryResult();
            result.planPrice = StcObject.readDouble(jsonObject, "plan_price", true);
            result.planAdvancePrice = StcObject.readDouble(jsonObject, "total_plan_price", 0.0, false);
            result.totalPrice = StcObject.readDouble(jsonObject, "totalprice", true);
            result.vat = StcObject.readDouble(jsonObject, "vat", true);
            // Exactly one of deliveryPrice and simPrice is read from the response, and the other
            // is set to 0.0. isSimCard decides which: true fills simPrice, false fills
            // deliveryPrice. Both lines read the delivery_price key.
            result.deliveryPrice = isSimCard ? 0.0 : StcObject.readDouble(jsonObject, "delivery_price", true);
            result.simPrice = !isSimCard ? 0.0 : StcObject.readDouble(jsonObject, "delivery_price", true);
            result.planCartId = StcObject.readString(jsonObject, "plan_cart_id", false);
            result.error = StcObject.readString(jsonObject, "error", false);
            result.errorCode = StcObject.readString(jsonObject, "errorcode", false);

            result.number = StcObject.readString(jsonObject, "number", false);

            result.numberCategory = StcObject.readString(jsonObject, "number_category", false);
            result.numberCategoryId = StcObject.readString(jsonObject, "number_categoryid", false);
            result.numberCategoryDuration = StcObject.readString(jsonObject, "number_category_duration", false);


            JSONObject jsonDiscount = jsonObject.optJSONObject("discount_coupon");
            if (jsonDiscount != null)
            {
                // BigDecimal.valueOf goes through Double.toString, so an amount of 0.1 becomes
                // exactly 0.1 rather than its binary expansion. Without discount_coupon, the
                // discount stays ZERO and promoCode stays null.
                result.promoCodeDiscount = BigDecimal.valueOf(StcObject.readDouble(jsonDiscount, "amount", 0.0,false));
                result.promoCode = StcObject.readString(jsonDiscount, "code", false);
            }

            if (jsonObject.optJSONObject("cart") != null) {
                JSONObject jsonCart = jsonObject.getJSONObject("cart");
                // The nested cart gets success = 1 so it reads like a top-level response when
                // passed back through a parse method. This put also changes the cart object inside
                // jsonObject.
                jsonCart.put("success", 1);
                DataResult cartResult = parseEkyc3CartNative(jsonCart.toString());
                if (cartResult.succeeded()) {
                    try {
                        result.cart = (Ekyc3Cart) cartResult.getData();
                    } catch (Exception ex) {
                        if (Environment.STAGING) throw ex;
                    }
                }
            }

            return new DataResult().succeeds(result);
        }
        catch (Exception ex)
        {
            return new DataResult(ex);
        }
    }

    public DataResult parseEkycBenefitPayOrderNative( String response )
    {
        if (response == null || response.length() == 0) return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("success") != 1) return parseFailure(jsonObject);
            // The success payload is the transaction id string, not a result object.
            return new DataResult().succeeds(StcObject.readString(jsonObject, "transaction_id", true));
        }
        catch (Exception ex)
        {
            return new DataResult(ex);
        }
    }

    public DataResult parseConfirmBenefitPayOrderNative( String response )
    {
        if (response == null || response.length() == 0) return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("success") != 1) return parseFailure(jsonObject);
            // Returns bp_status as an Integer, defaulting to 0 when absent.
            return new DataResult().succeeds(StcObject.readInteger(jsonObject,"bp_status", 0, true));
        }
        catch (Exception ex)
        {
            return new DataResult(ex);
        }
    }

    public DataResult parseEkycPayOrderNative(String response)
    {
        if (response == null || response.length() == 0) return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("success") != 1) return parseFailure(jsonObject);

            OrderPaymentResult result = new OrderPaymentResult();
            result.transactionID = StcObject.readString(jsonObject, "transaction_id", true);
            result.redirectUrl = StcObject.readString(jsonObject, "redirect_url", true);
            result.cancelUrl = StcObject.readString(jsonObject, "cancel_url", true);
            result.paymentForm = StcObject.readString(jsonObject, "payment_form", true);
            return new DataResult().succeeds(result);
        }
        catch (Exception ex)
        {
            return new DataResult(ex);
        }
    }

    public DataResult parseEkycOrderPaymentStatusNative(String response)
    {
        if (response == null || response.length() == 0) return new DataResult(DataResult.DATACODE.PARSEERROR);
        // The raw body is traced before parsing, so even a body that fails to parse is recorded.
        // The exception itself is also traced in the catch.
        DataAccess.getInstance().writeTrace(response);
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("success") != 1) return parseFailure(jsonObject);

            OrderPaymentStatusResult result = new OrderPaymentStatusResult();
            result.orderID = StcObject.readString(jsonObject, "order_id", false);
            result.transactionDate = StcObject.readString(jsonObject,"transaction_date", false);
            result.transactionAmount = StcObject.readString(jsonObject,"transaction_amount", false);
            result.selectedNumber = StcObject.readString(jsonObject,"selected_number", false);

            JSONObject jsonSimProfile = jsonObject.optJSONObject("SIMProfile");
            if (jsonSimProfile != null) {
                String simNumber = StcObject.readString(jsonSimProfile, "SIMNumber", false);
                String activationCode = StcObject.readString(jsonSimProfile, "ActivationCode", false);
                // An eSIM profile is built only when a non-blank activation code is present. A SIM
                // number alone leaves eSimProfile null.
                if (activationCode != null && activationCode.trim().length() > 0) {
                    result.eSimProfile = new ESimProfile();
                    result.eSimProfile.simNumber = simNumber;
                    result.eSimProfile.activationCode = activationCode;
                }
            }

            return new DataResult().succeeds(result);
        }
        catch (Exception ex)
        {
            DataAccess.getInstance().writeTrace(ex);
            return new DataResult(ex);
        }
    }

}
