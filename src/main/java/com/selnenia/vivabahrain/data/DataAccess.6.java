package com.selnenia.vivabahrain.data;

import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.selnenia.vivabahrain.data.providers.WebProvider;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceColor;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.lib.Result;
import java.util.Date;
import java.util.HashMap;
import org.json.JSONObject;

/**
 * Wraps web requests and response parsing for the eKYC flows. A request failure becomes a
 * DataResult built from the translated web code. A success is parsed, and for most reads it is
 * retried once after an automatic login when the token has expired.
 */
public class DataAccess {

    private final WebProvider webProvider = new WebProvider();
    private final ParseProvider parseProvider = new ParseProvider();

    /**
     * Each signed request builds a new instance so the timestamp is current for that call. Reusing
     * one would send a stale timestamp with every later request.
     */
    public static class DeviceSignature {
        public String signature;
        public String deviceUUID;
        public long timestamp;

        public DeviceSignature(){
            // Seconds, not milliseconds. The division truncates, so a value of 1234999 ms becomes
            // 1234.
            this.timestamp = new Date().getTime() / 1000;
            this.deviceUUID = DataAccess.getInstance().getDeviceUUID();
        }

        public DeviceSignature computeSignature(){
            String token = (String) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.TOKEN);
            // If the device UUID or the token is missing, signature stays null and the caller
            // still sends the request with a null signature.
            if (this.deviceUUID != null && token != null) {
                // The signed message is the device UUID followed directly by the timestamp, with
                // no separator, keyed with the stored token. For example, UUID "ab12" and
                // timestamp 1234 sign the string "ab121234".
                this.signature = Environment.hashMac("HmacSHA256", (this.deviceUUID + this.timestamp), token);
            }
            return this;
        }
    }

    /**
     * Uses the token the caller passes in, with no device signature and no retry when the token
     * has expired.
     */
    public DataResult changeEkyc2NumberNative(String oldNumber, String newNumber, String token) {
        Result result = webProvider.requestEkyc2ChangeNumberNative(oldNumber, newNumber, token);
        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            return parseProvider.parseResponseNative(result.getResponse());
        }
    }

    public DataResult changeEkyc2NumberNative(String oldNumber, String newNumber, boolean retry) {
        // This overload always signs with the current profile's username and has no guest branch,
        // so a current profile must be available.
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestEkyc2ChangeNumberNative(oldNumber, newNumber,
                getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            DataResult dataResult = parseProvider.parseResponseNative(result.getResponse());
            // When the server reports an expired eKYC token, this logs in again once and repeats
            // the request with retry off. That caps it at one extra login and one extra request.
            // If the auto login fails, its failure result is returned instead of the original
            // response.
            if (dataResult.isTokenExpiredForEkyc() && retry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded()) {
                    // The repeated call builds a new signature, so it uses the token stored by the
                    // auto login.
                    dataResult = changeEkyc2NumberNative(oldNumber, newNumber, false);
                }
            }
            return dataResult;
        }
    }

    /**
     * Same as the change-number overload that takes a token: the caller's token is used, with no
     * signature and no retry.
     */
    public DataResult reserveEkyc2NewNumberNative(String currentNumber, String number, String token) {
        Result result = webProvider.requestEkyc2ReserveNumberNative(currentNumber, number, token);
        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            return parseProvider.parseResponseNative(result.getResponse());
        }
    }

    public DataResult reserveEkyc2NewNumberNative(String currentNumber, String number, boolean retry) {
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestEkyc2ReserveNumberNative(currentNumber, number,
                getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            DataResult dataResult = parseProvider.parseResponseNative(result.getResponse());
            if (dataResult.isTokenExpiredForEkyc() && retry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded()) {
                    dataResult = reserveEkyc2NewNumberNative(currentNumber, number, false);
                }
            }
            return dataResult;
        }
    }

    /**
     * Stores the order as raw JSON. It is read back by getEkyc2SimOrderSavedSession.
     */
    public void saveEkyc2SimOrderSession(String orderJson){
        setPreference(PreferencesProvider.PreferenceType.KYC2_SIM_ORDER, orderJson);
    }

    public void resetEkyc2SimOrderSession(){
        // Storing null is how the saved session is cleared. A later read then returns null.
        setPreference(PreferencesProvider.PreferenceType.KYC2_SIM_ORDER, null);
    }

    public SimOrder getEkyc2SimOrderSavedSession(){
        String orderJson = (String) getPreference(PreferencesProvider.PreferenceType.KYC2_SIM_ORDER);
        // A null or empty stored value means no saved order, and null is returned.
        if (orderJson != null && orderJson.length() != 0) {
            try {
                SimOrder simOrder = SimOrder.fromJsonObject(new JSONObject(orderJson));
                return simOrder;
            } catch (Exception e){
                // A value that fails to parse is removed, so the next read returns null instead of
                // failing again.
                resetEkyc2SimOrderSession();
            }
        }
        return null;
    }


    public DataResult payEkyc2OrderNative(String orderId, String option, SimOrder order, boolean sumsub) {
        // Delivery method and SIM card type may be null and are then sent as null. The sumsub
        // information and delivery details must be present.
        Result result = webProvider.requestEkycOrderPayNative(orderId, option,
                order.getDeliveryMethod() != null ? order.getDeliveryMethod().getName() : null,
                order.getSimCardType() != null ? order.getSimCardType().getSimTypeCode() : null,
                order.getSumsubInformation().getFullname(),
                order.getSumsubInformation().getDateOfBirth(),
                order.getSumsubInformation().getNationality(),
                order.getSumsubInformation().getId(),
                order.getSumsubInformation().getExpiryDate(),
                order.getDeliveryDetails().getHouse(),
                order.getDeliveryDetails().getBuilding(),
                order.getDeliveryDetails().getRoad(),
                order.getDeliveryDetails().getBlock(),
                order.getDeliveryDetails().getCity(),
                order.getDeliveryDetails().getContactNumber(),
                order.getDeliveryDetails().getEmail(),
                order.getDeliveryDetails().getDescription(),
                order.getSalaryRange(),
                order.getSelectedNumber());

        if (result.failed()){
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            // Benefit Pay and STC Pay responses, matched ignoring case, go through a different
            // parser than other options. The option must not be null.
            if (option.equalsIgnoreCase("benefit_pay") || option.equalsIgnoreCase("stc_pay")) {
                return parseProvider.parseEkycBenefitPayOrderNative(result.getResponse());
            } else {
                return parseProvider.parseEkycPayOrderNative(result.getResponse());
            }
        }
    }

    public DataResult samsungPayEkyc2OrderNative(String orderId, SimOrder order, String paymentToken) {
        Result result = webProvider.requestEkycOrderSamsungPayNative(orderId,
                order.getDeliveryMethod() != null ? order.getDeliveryMethod().getName() : null,
                order.getSimCardType() != null ? order.getSimCardType().getSimTypeCode() : null,
                order.getSumsubInformation().getFullname(),
                order.getSumsubInformation().getDateOfBirth(),
                order.getSumsubInformation().getNationality(),
                order.getSumsubInformation().getId(),
                order.getSumsubInformation().getExpiryDate(),
                order.getDeliveryDetails().getHouse(),
                order.getDeliveryDetails().getBuilding(),
                order.getDeliveryDetails().getRoad(),
                order.getDeliveryDetails().getBlock(),
                order.getDeliveryDetails().getCity(),
                order.getDeliveryDetails().getContactNumber(),
                order.getDeliveryDetails().getEmail(),
                order.getDeliveryDetails().getDescription(),
                paymentToken);

        if (result.failed()){
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            // Samsung Pay responses always use the same parser as Benefit Pay.
            return parseProvider.parseEkycBenefitPayOrderNative(result.getResponse());
        }
    }


    public DataResult getEkyc3DevicesNative(String location, String filter, String query, boolean retry) {
        Result result;

        // A logged-in user gets a signed request with username and device signature. A guest gets
        // the unsigned form of the same request.
        if (getCurrentProfile().isLoggedIn()) {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            // A non-empty query selects the search request and the filter is not sent. The filter
            // is still passed to the parser in both cases.
            if (query != null && !query.isEmpty()) {
                result = webProvider.requestEkyc3DevicesSearchNative(location, query,
                        getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
            } else {
                result = webProvider.requestEkyc3DevicesNative(location, filter,
                        getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
            }
        } else {
            if (query != null && !query.isEmpty()) {
                result = webProvider.requestEkyc3DevicesSearchNative(location, query);
            } else {
                result = webProvider.requestEkyc3DevicesNative(location, filter);
            }
        }

        if (result.failed()){
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            DataResult dataResult = parseProvider.parseEkyc3DevicesNative(result.getResponse(), filter);
            // The expiry check also runs on guest responses. The retry then re-checks login status
            // and may switch to the signed request.
            if (dataResult.isTokenExpiredForEkyc() && retry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded()) {
                    dataResult = getEkyc3DevicesNative(location, filter, query, false);
                }
            }
            return dataResult;
        }
    }



    public DataResult getEkyc3DeviceNative(String location, String deviceId, boolean retry) {
        Result result;
        if (getCurrentProfile().isLoggedIn()) {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkyc3DeviceNative(location, deviceId,
                    getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        } else {
            result = webProvider.requestEkyc3DeviceNative(location, deviceId);
        }

        if (result.failed()){
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            DataResult dataResult = parseProvider.parseEkyc3DeviceNative(result.getResponse());
            if (dataResult.isTokenExpiredForEkyc() && retry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded()) {
                    dataResult = getEkyc3DeviceNative(location, deviceId, false);
                }
            }
            return dataResult;
        }
    }

    public DataResult getEkyc3DeviceRecommendedPlanNative(String location, String salary, String deviceId, String selectedStorage, String
            selectedColor, String selectedCareType, HashMap<String, DeviceColor> colorsMap, boolean retry) {
        Result result;
        if (getCurrentProfile().isLoggedIn()) {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkyc3DeviceRecommendedPlanNative(location, salary, deviceId, selectedStorage,
                    selectedColor, selectedCareType,colorsMap, getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        } else {
            result = webProvider.requestEkyc3DeviceRecommendedPlanNative(location, salary, deviceId, selectedStorage,
                    selectedColor, selectedCareType,colorsMap);
        }

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            DataResult dataResult = parseProvider.parseEkyc3DeviceRecommendedPlanNative(result.getResponse());
            if (dataResult.isTokenExpiredForEkyc() && retry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded()) {
                    dataResult = getEkyc3DeviceRecommendedPlanNative(location, salary, deviceId, selectedStorage, selectedColor, selectedCareType, colorsMap, false);
                }
            }
            return dataResult;
        }
    }

    public DataResult getEkyc3PlansNative(String location, String salary, String deviceId, String selectedStorage, String
            selectedColor, String careType, HashMap<String, DeviceColor> deviceColorMap, boolean retry) {
        Result result;
        if (getCurrentProfile().isLoggedIn()) {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkyc3PlansNative(location, salary, deviceId, selectedStorage,
                    selectedColor, careType, deviceColorMap, getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        } else {
            result = webProvider.requestEkyc3PlansNative(location, salary, deviceId, selectedStorage,
                    selectedColor, careType,deviceColorMap);
        }

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            // Plans responses here are parsed with the ekyc2 plans parser.
            DataResult dataResult = parseProvider.parseEkyc2PlansNative(result.getResponse());
            if (dataResult.isTokenExpiredForEkyc() && retry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded()) {
                    dataResult = getEkyc3PlansNative(location, salary, deviceId, selectedStorage, selectedColor, careType, deviceColorMap, false);
                }
            }
            return dataResult;
        }
    }



    /**
     * The guest request omits both sumsub and the signature fields. Only the logged-in request
     * sends sumsub.
     */
    public DataResult addToEkyc3CartNative(String location, String salary,String deviceId, String selectedStorage,
                                                     String selectedColor, String careType, String planId,
                                           String deviceType, HashMap<String, DeviceColor> deviceColorMap,
                                                     String deliveryMethod, String salaryRange, String number,
                                                     int quantity, boolean sumsub, boolean retry) {
        Result result;
        if (getCurrentProfile().isLoggedIn()) {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkyc3AddToCartNative(location,salary,deviceId,selectedStorage,selectedColor,
                    careType,planId,deviceType,deviceColorMap,deliveryMethod,salaryRange,number,quantity, sumsub,
                    getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        } else {
            result = webProvider.requestEkyc3AddToCartNative(location,salary,deviceId,selectedStorage,selectedColor,
                    careType,planId,deviceType,deviceColorMap,deliveryMethod,salaryRange,number,quantity);
        }

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            DataResult dataResult = parseProvider.parseEkyc3AddToCartNative(result.getResponse());
            if (dataResult.isTokenExpiredForEkyc() && retry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded()) {
                    // The retry repeats the call with all the same cart arguments and retry off,
                    // so it happens at most once.
                    dataResult = addToEkyc3CartNative(location,salary,deviceId,selectedStorage,selectedColor,
                            careType,planId,deviceType,deviceColorMap,deliveryMethod,salaryRange,number,quantity, sumsub,  false);
                }
            }
            return dataResult;
        }
    }



    /**
     * The device id is the cart key. The same value is sent whether or not the user is logged in.
     */
    public DataResult clearEkyc3CartNative(String deviceId, boolean retry) {
        Result result;
        if (getCurrentProfile().isLoggedIn()) {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkyc3ClearCartNative(deviceId, getCurrentProfile().getUsername(), deviceSignature.deviceUUID,
                    deviceSignature.timestamp, deviceSignature.signature);
        } else {
            result = webProvider.requestEkyc3ClearCartNative(deviceId);
        }

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            DataResult dataResult = parseProvider.parseEkyc3ClearCartNative(result.getResponse());
            if (dataResult.isTokenExpiredForEkyc() && retry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded()) {
                    dataResult = clearEkyc3CartNative(deviceId, false);
                }
            }
            return dataResult;
        }
    }



    public DataResult getEkyc3CartNative(String location, String deviceId, boolean retry) {
        Result result;
        if (getCurrentProfile().isLoggedIn()) {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkyc3CartNative(location,deviceId,getCurrentProfile().getUsername(), deviceSignature.deviceUUID,
                    deviceSignature.timestamp, deviceSignature.signature);
        } else {
            result = webProvider.requestEkyc3CartNative(location, deviceId);
        }

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            DataResult dataResult = parseProvider.parseEkyc3CartNative(result.getResponse());
            if (dataResult.isTokenExpiredForEkyc() && retry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded()) {
                    dataResult = getEkyc3CartNative(location, deviceId, false);
                }
            }
            return dataResult;
        }
    }


    public DataResult getEkyc3OrderSummaryNative(String location, String orderId, boolean retry) {
        Result result;
        if (getCurrentProfile().isLoggedIn()) {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkycOrderSummaryNative(location,orderId,getCurrentProfile().getUsername(), deviceSignature.deviceUUID,
                    deviceSignature.timestamp, deviceSignature.signature);
        } else {
            result = webProvider.requestEkycOrderSummaryNative(location, orderId);
        }

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            DataResult dataResult = parseProvider.parseEkyc3OrderSummaryNative(result.getResponse());
            if (dataResult.isTokenExpiredForEkyc() && retry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded()) {
                    dataResult = getEkyc3OrderSummaryNative(location, orderId, false);
                }
            }
            return dataResult;
        }
    }

    /**
     * Stores the device order as raw JSON. It is read back by getEkyc3DeviceOrderSavedSession.
     */
    public void saveEkyc3DeviceOrderSession(String orderJson){
        setPreference(PreferencesProvider.PreferenceType.KYC3_DEVICE_ORDER, orderJson);
    }

    /**
     * Clears the saved order in every case. The cart is cleared only when clearCart is set and an
     * identifier is given.
     */
    public void resetEkyc3DeviceOrderSession(String location, boolean clearCart){
        setPreference(PreferencesProvider.PreferenceType.KYC3_DEVICE_ORDER, null);
        if (location != null && clearCart) {
            // The first argument is forwarded as the cart identifier. The call is a blocking
            // network request and its result is ignored.
            clearEkyc3CartNative(location, true);
        }
    }

    public void resetEkyc3DeviceOrderSession(boolean clearCart){
        // The saved order has to be read before the preference is cleared. Otherwise its session
        // id would be gone and the cart could not be cleared.
        DeviceOrder order = getEkyc3DeviceOrderSavedSession();
        setPreference(PreferencesProvider.PreferenceType.KYC3_DEVICE_ORDER, null);
        if (order != null && clearCart) {
            // The order's session id is what is sent as the cart identifier here.
            clearEkyc3CartNative(order.getSessionId(), true);
        }
    }

    public DeviceOrder getEkyc3DeviceOrderSavedSession(){
        String orderJson = (String) getPreference(PreferencesProvider.PreferenceType.KYC3_DEVICE_ORDER);
        if (orderJson != null && orderJson.length() != 0) {
            try {
                DeviceOrder deviceOrder = DeviceOrder.fromJSONObject(new JSONObject(orderJson));
                return deviceOrder;
            } catch (Exception e){
                // Clears the unparseable JSON without touching the cart, so a bad value is dropped
                // once and no network call is made from a read.
                resetEkyc3DeviceOrderSession(null, false);
            }
        }
        return null;
    }


    public DataResult payEkyc3OrderNative(String orderId, String option, DeviceOrder order) {
        Result result;
        // With no selected plan, the shorter request is used and no sumsub identity fields are
        // sent. The plan branch needs getSumSubInfo to be non-null.
        if (order.getSelectedPlan() == null) { // Case of standalone device order
            result = webProvider.requestEkycOrderPayNative(orderId, option,
                    order.getDeliveryMethod() != null ? order.getDeliveryMethod().getName() : null,
                    order.getSimCardType() != null ? order.getSimCardType().getSimTypeCode() : null,
                    order.getDeliveryDetails().getHouse(),
                    order.getDeliveryDetails().getBuilding(),
                    order.getDeliveryDetails().getRoad(),
                    order.getDeliveryDetails().getBlock(),
                    order.getDeliveryDetails().getCity(),
                    order.getDeliveryDetails().getContactNumber(),
                    order.getDeliveryDetails().getEmail(),
                    order.getDeliveryDetails().getDescription(),
                    null,
                    order.getSelectedNumber());
        } else {
            result = webProvider.requestEkycOrderPayNative(orderId, option,
                    order.getDeliveryMethod() != null ? order.getDeliveryMethod().getName() : null,
                    order.getSimCardType() != null ? order.getSimCardType().getSimTypeCode() : null,
                    order.getSumSubInfo().getFullname(),
                    order.getSumSubInfo().getDateOfBirth(),
                    order.getSumSubInfo().getNationality(),
                    order.getSumSubInfo().getId(),
                    order.getSumSubInfo().getExpiryDate(),
                    order.getDeliveryDetails().getHouse(),
                    order.getDeliveryDetails().getBuilding(),
                    order.getDeliveryDetails().getRoad(),
                    order.getDeliveryDetails().getBlock(),
                    order.getDeliveryDetails().getCity(),
                    order.getDeliveryDetails().getContactNumber(),
                    order.getDeliveryDetails().getEmail(),
                    order.getDeliveryDetails().getDescription(),
                    null,
                    order.getSelectedNumber());
        }

        if (result.failed()){
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            // The parser choice follows the same option rule as the ekyc2 pay method.
            if (option.equalsIgnoreCase("benefit_pay") || option.equalsIgnoreCase("stc_pay")) {
                return parseProvider.parseEkycBenefitPayOrderNative(result.getResponse());
            } else {
                return parseProvider.parseEkycPayOrderNative(result.getResponse());
            }
        }
    }


    public DataResult samsungPayEkyc3OrderNative(String orderId, DeviceOrder order, String paymentToken) {
        Result result = webProvider.requestEkycOrderSamsungPayNative(orderId,
                order.getDeliveryMethod() != null ? order.getDeliveryMethod().getName() : null,
                order.getSimCardType() != null ? order.getSimCardType().getSimTypeCode() : null,
                order.getSumSubInfo().getFullname(),
                order.getSumSubInfo().getDateOfBirth(),
                order.getSumSubInfo().getNationality(),
                order.getSumSubInfo().getId(),
                order.getSumSubInfo().getExpiryDate(),
                order.getDeliveryDetails().getHouse(),
                order.getDeliveryDetails().getBuilding(),
                order.getDeliveryDetails().getRoad(),
                order.getDeliveryDetails().getBlock(),
                order.getDeliveryDetails().getCity(),
                order.getDeliveryDetails().getContactNumber(),
                order.getDeliveryDetails().getEmail(),
                order.getDeliveryDetails().getDescription(),
                paymentToken);

        if (result.failed()){
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            return parseProvider.parseEkycBenefitPayOrderNative(result.getResponse());
        }
    }

    /**
     * Takes a SimOrder but builds the same request as the ekyc2 pay method, except that the salary
     * range is sent as null.
     */
    public DataResult payEkyc3OrderNative(String orderId, String option, SimOrder order, boolean sumsub) {
        Result result;
        result = webProvider.requestEkycOrderPayNative(orderId, option,
                order.getDeliveryMethod() != null ? order.getDeliveryMethod().getName() : null,
                order.getSimCardType() != null ? order.getSimCardType().getSimTypeCode() : null,
                order.getSumsubInformation().getFullname(),
                order.getSumsubInformation().getDateOfBirth(),
                order.getSumsubInformation().getNationality(),
                order.getSumsubInformation().getId(),
                order.getSumsubInformation().getExpiryDate(),
                order.getDeliveryDetails().getHouse(),
                order.getDeliveryDetails().getBuilding(),
                order.getDeliveryDetails().getRoad(),
                order.getDeliveryDetails().getBlock(),
                order.getDeliveryDetails().getCity(),
                order.getDeliveryDetails().getContactNumber(),
                order.getDeliveryDetails().getEmail(),
                order.getDeliveryDetails().getDescription(),
                null,
                order.getSelectedNumber());

        if (result.failed()){
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            if (option.equalsIgnoreCase("benefit_pay") || option.equalsIgnoreCase("stc_pay")) {
                return parseProvider.parseEkycBenefitPayOrderNative(result.getResponse());
            } else {
                return parseProvider.parseEkycPayOrderNative(result.getResponse());
            }
        }
    }


    /**
     * Unlike the other ekyc3 reads, there is no retry when the token has expired. An expired
     * result is returned as is.
     */
    public DataResult getEkyc3DeliveryMethodsNative(String location, String salaryRange) {
        Result result;
        if (getCurrentProfile().isLoggedIn()) {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkyc3DeliveryMethodsNative(location, salaryRange,
                    getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        } else {
            result = webProvider.requestEkyc3DeliveryMethodsNative(location, salaryRange);
        }

        if (result.failed()){
            return new DataResult(translateWebCode(result.getCode()));
        } else {
            return parseProvider.parseEkyc3DeliveryMethodsNative(result.getResponse());
        }
    }

}
