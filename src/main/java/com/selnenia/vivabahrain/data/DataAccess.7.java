package com.selnenia.vivabahrain.data;

import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.selnenia.vivabahrain.data.providers.WebProvider;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryMethod;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimTypeCard;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceColor;
import com.selnenia.vivabahrain.feature.eshoponapp.model.DeliveryAddress;
import com.selnenia.vivabahrain.lib.Result;
import java.util.Date;
import java.util.HashMap;

/**
 * Each call follows one pattern: send the request through the web provider, turn a transport
 * failure into a DataResult built from the translated web code, and otherwise hand the raw
 * response to the matching parser. Signed calls also retry once after an automatic login when the
 * parsed result reports an expired eKYC token.
 */
public class DataAccess {
    private final WebProvider webProvider = new WebProvider();
    private final ParseProvider parseProvider = new ParseProvider();

    /**
     * Request-signing values sent with every signed call. A new instance is built per request, so
     * each attempt carries its own timestamp.
     */
    public static class DeviceSignature {
        public String deviceUUID;
        public long timestamp;
        public String signature;

        /**
         * Reads the device UUID from the shared DataAccess instance, not from this one. deviceUUID
         * may be null, and computeSignature then leaves signature null.
         */
        public DeviceSignature() {
            // Unix time in whole seconds; the milliseconds are cut off by integer division, e.g.
            // 12,345 ms becomes 12.
            this.timestamp = (new Date().getTime()) / 1000;
            this.deviceUUID = DataAccess.getInstance().getDeviceUUID();
        }
        /**
         * Fills signature only when both the device UUID and the stored TOKEN preference are
         * present. Otherwise signature stays null and the request still goes out with a null
         * signature. Returns this so it can be chained onto the constructor.
         */
        public DeviceSignature computeSignature() {
            String token = (String)DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.TOKEN);
            if (deviceUUID != null && token != null) {
                // The signed message is the UUID followed directly by the decimal seconds, with no
                // separator. For example, UUID "abc" and timestamp 42 give "abc42". The token is
                // the HMAC key, so a new token after auto-login changes the signature for the same
                // message.
                String hashStr = this.deviceUUID + this.timestamp;
                signature = Environment.hashMac("HmacSHA256", hashStr, token);
            }
            return this;
        }
    }

    /**
     * Unsigned and never retried after auto-login. The provider takes totalAmount before transId,
     * the reverse of this method's order, and gets an empty string in the slot after the customer
     * name.
     */
    public DataResult confirmEkycOrderWithBenefitPayNative(String csid, String msisdn, String transId, int totalAmount, SimDeliveryMethod simDeliveryMethod, String firstN, String lastN, String email, String mobile, String voucherCode, String city, String address){
        // A null simDeliveryMethod is sent as a null name instead of being dereferenced.
        Result webResult = this.webProvider.requestConfirmEkycOrderWithBenefitPayNative(csid, msisdn, totalAmount, transId,
                simDeliveryMethod == null ? null : simDeliveryMethod.getName(),
                getCurrentProfile().getCustomerName(),
                "",
                firstN, lastN, email, mobile, city, address, voucherCode);
        if (webResult.failed()) {
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        return this.parseProvider.parseConfirmBenefitPayOrderNative(webResult.getResponse());
    }

    /**
     * With autoLogin true, an expired-token result triggers autoLoginNative(false) and at most one
     * retry. The retry passes autoLogin false, so the recursion stops after one level. If
     * auto-login fails, its own result is returned instead of the expired-token result.
     */
    public DataResult getEoaMainNative(boolean autoLogin){
        // Built per call, so the retry after auto-login signs with a fresh timestamp and the token
        // now stored.
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result webResult = this.webProvider.requestEoaMainNative(getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseEoaNewMainNative(webResult.getResponse());
        // The retry only happens after the response has been parsed. A transport failure returns
        // earlier and is never retried.
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return getEoaMainNative(false);
            }
        }
        return dataResult;
    }

    /**
     * Unsigned variant with no username, signature or auto-login retry.
     */
    public DataResult getEoaMainNative(){
        Result webResult = this.webProvider.requestEoaMainNative();
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        return this.parseProvider.parseEoaNewMainNative(webResult.getResponse());
    }

    public DataResult getEoaCartNative(String type, String queryType, boolean autoLogin){
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result webResult = this.webProvider.requestEoaCartNative(type, queryType, getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseEoaCartNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return getEoaCartNative(type, queryType, false);
            }
        }
        return dataResult;
    }

    /**
     * paymentType must be non-null because it is compared case-insensitively below.
     * simDeliveryMethod and deliveryAddress may be null and are sent as null fields.
     */
    public DataResult payEoaOrderNative(String orderId, String paymentType, SimDeliveryMethod simDeliveryMethod, DeliveryAddress deliveryAddress, String csid, String msisdn, boolean autoLogin) {
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result webResult = this.webProvider.requestEkycOrderPayNative(orderId, paymentType, simDeliveryMethod == null ? null : simDeliveryMethod.getName(),
                null, getCurrentProfile().getCustomerName(), csid, msisdn, deliveryAddress==null ? null : deliveryAddress.getDescription(), deliveryAddress==null? null : deliveryAddress.getId(),
                getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (webResult.failed()) {
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        DataResult dataResult;
        // "benefit_pay" and "stc_pay", matched in any case, use the BenefitPay order parser. Every
        // other payment type uses the generic eKYC pay parser.
        if (paymentType.equalsIgnoreCase("benefit_pay") || paymentType.equalsIgnoreCase("stc_pay"))
            dataResult = this.parseProvider.parseEkycBenefitPayOrderNative(webResult.getResponse());
        else
            dataResult = this.parseProvider.parseEkycPayOrderNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return payEoaOrderNative(orderId, paymentType, simDeliveryMethod, deliveryAddress, csid, msisdn, false);
            }
        }
        return dataResult;
    }

    /**
     * The Samsung Pay flow always goes through the BenefitPay order parser, whatever the
     * operation.
     */
    public DataResult samsungPayEoaOrderNative(SimDeliveryMethod simDeliveryMethod, DeliveryAddress deliveryAddress,
                                               String reference, String operation, String paymentData, boolean autoLogin) {
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result webResult = this.webProvider.requestEkycOrderSamsungPayNative(simDeliveryMethod == null ? null : simDeliveryMethod.getName(),
                null, getCurrentProfile().getCustomerName(),
                reference, operation,
                deliveryAddress==null ? null : deliveryAddress.getDescription(), deliveryAddress==null? null : deliveryAddress.getId(),
                paymentData, getCurrentProfile().getUsername(),
                deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (webResult.failed()) {
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        DataResult dataResult;
        dataResult = this.parseProvider.parseEkycBenefitPayOrderNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return samsungPayEoaOrderNative(simDeliveryMethod, deliveryAddress, reference, operation, paymentData, false);
            }
        }
        return dataResult;
    }

    public DataResult confirmEoaOrderWithBenefitPayNative(String orderId, String csid, int amount, SimDeliveryMethod simDeliveryMethod, DeliveryAddress deliveryAddress, String reference, String operation, boolean autoLogin) {
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        // The payment type is fixed to "benefit_pay" here, whatever flow started the order.
        Result webResult = this.webProvider.requestConfirmEoaOrderWithBenefitPayNative(orderId, csid, amount, "benefit_pay", simDeliveryMethod == null ? null : simDeliveryMethod.getName(),
                getCurrentProfile().getCustomerName(),
                reference,
                operation, deliveryAddress==null ? null : deliveryAddress.getDescription(), deliveryAddress==null? null : deliveryAddress.getId(),
                getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (webResult.failed()) {
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        DataResult dataResult;
        dataResult = this.parseProvider.parseConfirmBenefitPayOrderNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return confirmEoaOrderWithBenefitPayNative(orderId, csid, amount, simDeliveryMethod, deliveryAddress, reference, operation, false);
            }
        }
        return dataResult;
    }

    /**
     * deliveryAddress must be non-null. A null id sends an add request and any other id sends an
     * edit of that address. Both share one parser and the same retry.
     */
    public DataResult saveEoaAddressNative(DeliveryAddress deliveryAddress, int mapped, String name, String addressType, String phone, boolean autoLogin) {
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result webResult;
        if (deliveryAddress.getId() == null)
            webResult = this.webProvider.requestEoaAddAddressNative(deliveryAddress.getBuilding(), deliveryAddress.getFloor(), deliveryAddress.getRoad(), deliveryAddress.getBlock(), deliveryAddress.getCity(), deliveryAddress.getTag(), mapped, name, addressType, phone, getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        else
            webResult = this.webProvider.requestEoaEditAddressNative(deliveryAddress.getId(), deliveryAddress.getBuilding(), deliveryAddress.getFloor(), deliveryAddress.getRoad(), deliveryAddress.getBlock(), deliveryAddress.getCity(), deliveryAddress.getTag(), mapped, name, addressType, phone, getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseEoaAddAddressNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                // The retry reuses the same deliveryAddress, so an address whose id is still null
                // is sent as an add again.
                return saveEoaAddressNative(deliveryAddress, mapped, name, addressType, phone, false);
            }
        }
        return dataResult;
    }

    public DataResult getEoaExistingPlansNative(String hc, String category, String maxln, String packageType, String queryType, String ctn, String subscriptionId,
                                                HashMap<String, DeviceColor> colorsMap, boolean autoLogin){
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result webResult = this.webProvider.requestEoaExistingPlansNative(hc, category, maxln, packageType, queryType, ctn, subscriptionId, colorsMap, getCurrentProfile().getUsername(),
                deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseEoaExistingPlansNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return getEoaExistingPlansNative(hc, category, maxln, packageType, queryType, ctn, subscriptionId, colorsMap, false);
            }
        }
        return dataResult;
    }

    /**
     * forFlow is never sent to the server. It is only handed to the parser together with the
     * response.
     */
    public DataResult getEoaEarlyTerminationNative(String hc, String queryType, String forFlow, String packageType, String maxln, String typeOfLines,
                                                   String subscriptionId, String ctn, String originalPackage, HashMap<String, DeviceColor> colorsMap, boolean autoLogin){
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result webResult = this.webProvider.requestEoaEarlyTerminationNative(hc, queryType, packageType, maxln, typeOfLines, subscriptionId, ctn, originalPackage, colorsMap, getCurrentProfile().getUsername(),
                deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        // The parser receives forFlow, so the same response can parse differently depending on the
        // calling flow.
        DataResult dataResult = this.parseProvider.parseEoaEarlyTerminationNative(forFlow, webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return getEoaEarlyTerminationNative(hc, queryType, forFlow, packageType, maxln, typeOfLines, subscriptionId, ctn, originalPackage, colorsMap, false);
            }
        }
        return dataResult;
    }

    public DataResult getEoaUpgradePlansNative(String category, String queryType, String packageType, String patch, String maxln, String ctn, String subscriptionId,
                                               HashMap<String, DeviceColor> colorsMap, String originalPackage, boolean autoLogin){
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result webResult = this.webProvider.requestEoaUpgradePlansNative(category, queryType, packageType, patch, maxln, ctn, subscriptionId, colorsMap, originalPackage, getCurrentProfile().getUsername(),
                deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseEoaUpgradePlansNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return getEoaUpgradePlansNative(category, queryType, packageType, patch, maxln, ctn, subscriptionId, colorsMap, originalPackage, false);
            }
        }
        return dataResult;
    }

    /**
     * This overload sends no originalPackage. The overload below adds it between mobileNumber and
     * colorsMap.
     */
    public DataResult addToEoaCartNative(String queryType, String typeOfLine, String maxln, String packageType, String paymentType, String subscriptionId, String ctn,
                                         String mobileNumber, HashMap<String, DeviceColor> colorsMap, String priceId, String planId, boolean accept, boolean autoLogin){
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result webResult = this.webProvider.requestEoaAddToCartNative(queryType, typeOfLine, maxln, packageType, paymentType, subscriptionId, ctn,
                mobileNumber, colorsMap, priceId, planId, accept, getCurrentProfile().getUsername(),
                deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseEkyc3AddToCartNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return addToEoaCartNative(queryType, typeOfLine, maxln, packageType, paymentType, subscriptionId, ctn,
                        mobileNumber, colorsMap, priceId, planId, accept, false);
            }
        }
        return dataResult;
    }

    /**
     * Same request and parser as the overload above, plus originalPackage. The retry keeps this
     * overload by passing originalPackage again.
     */
    public DataResult addToEoaCartNative(String queryType, String typeOfLine, String maxln, String packageType, String paymentType, String subscriptionId, String ctn,
                                         String mobileNumber, String originalPackage, HashMap<String, DeviceColor> colorsMap, String priceId, String planId,
                                         boolean accept, boolean autoLogin){
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result webResult = this.webProvider.requestEoaAddToCartNative(queryType, typeOfLine, maxln, packageType, paymentType, subscriptionId, ctn,
                mobileNumber, originalPackage, colorsMap, priceId, planId, accept, getCurrentProfile().getUsername(),
                deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseEkyc3AddToCartNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return addToEoaCartNative(queryType, typeOfLine, maxln, packageType, paymentType, subscriptionId, ctn,
                        mobileNumber, originalPackage, colorsMap, priceId, planId, accept, false);
            }
        }
        return dataResult;
    }
    /**
     * The response goes through the cart parser, the same one used by getEoaCartNative.
     */
    public DataResult addInsuranceToEoaCartNative(String planId, String patchType, boolean autoLogin){
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result webResult = this.webProvider.requestEoaAddInsuranceToCartNative(planId, patchType, getCurrentProfile().getUsername(),
                deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        // The cart parser handles this reply, so callers get a cart-shaped DataResult.
        DataResult dataResult = this.parseProvider.parseEoaCartNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return addInsuranceToEoaCartNative(planId, patchType, false);
            }
        }
        return dataResult;
    }
    public DataResult removeEoaCartItemNative(String deviceNumber, boolean autoLogin){
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result webResult = this.webProvider.requestEoaRemoveCartItemNative(deviceNumber, getCurrentProfile().getUsername(),
                deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseEoaRemoveCartItemNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return removeEoaCartItemNative(deviceNumber, false);
            }
        }
        return dataResult;
    }
    public DataResult updateEoaCPRNative(String cpr, boolean autoLogin) {
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result webResult = this.webProvider.requestEoaUpdateCPRNative(cpr, getCurrentProfile().getUsername(),
                deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        // The result comes from the general eKYC data parser, not a CPR-specific one.
        DataResult dataResult = this.parseProvider.parseEkycDataNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return updateEoaCPRNative(cpr, false);
            }
        }
        return dataResult;
    }

    /**
     * Logged-in users get a signed request with username; guests get an unsigned one. Both share
     * the parser and the auto-login retry.
     */
    public DataResult getEkycPlansNative(String tab, boolean autoLogin){
        Result webResult;
        // The login state is checked again on the retry, so after a successful auto-login the
        // retried call takes the signed branch.
        if (getCurrentProfile().isLoggedIn()) {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            webResult = this.webProvider.requestEkycPlansNative(tab, getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        } else
            webResult = this.webProvider.requestEkycPlansNative(tab);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseEkycPlansNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return getEkycPlansNative(tab, false);
            }
        }
        return dataResult;
    }

    /**
     * Filter and sort variant with the same logged-in and guest split as the tab variant above.
     */
    public DataResult getEkycPlansNative(String filterName, String sortType, boolean autoLogin){
        Result webResult;
        if (getCurrentProfile().isLoggedIn()) {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            webResult = this.webProvider.requestEkycPlansNative(filterName, sortType, getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        } else
            webResult = this.webProvider.requestEkycPlansNative(filterName, sortType);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseEkycPlansNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return getEkycPlansNative(filterName, sortType, false);
            }
        }
        return dataResult;
    }

    /**
     * Signing applies only when logged in. The guest request carries just planId and patch.
     */
    public DataResult getEkycRecommendedNumberNative(String planId, String patch, boolean autoLogin){
        Result webResult;
        if (getCurrentProfile().isLoggedIn()) {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            webResult = this.webProvider.requestEkycRecommendedNumberNative(planId, patch, getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        } else
            webResult = this.webProvider.requestEkycRecommendedNumberNative(planId, patch);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseEkycRecommendedNumberNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return getEkycRecommendedNumberNative(planId, patch, false);
            }
        }
        return dataResult;
    }

    /**
     * Signing applies only when logged in. The guest request carries planId, patch and bandId.
     */
    public DataResult getEkycNumberSelectionNative(String planId, String patch, String bandId, boolean autoLogin){
        Result webResult;
        if (getCurrentProfile().isLoggedIn()) {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            webResult = this.webProvider.requestEkycNumberSelectionNative(planId, patch, bandId, getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        } else
            webResult = this.webProvider.requestEkycNumberSelectionNative(planId, patch, bandId);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseEkycNumberSelectionNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return getEkycNumberSelectionNative(planId, patch, bandId, false);
            }
        }
        return dataResult;
    }

    /**
     * Only the logged-in request carries simType and the hashed flag. The guest request sends
     * planId, bandId and msisdn only. A null simType is sent as a null code.
     */
    public DataResult reserveEkycNumberNative(String planId, String bandId, String msisdn, SimTypeCard simType, boolean hashed, boolean autoLogin){
        Result webResult;
        if (getCurrentProfile().isLoggedIn()) {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            webResult = this.webProvider.requestEkycReserveNumberNative(planId, bandId, msisdn, simType==null ? null : simType.getSimTypeCode(), hashed, getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        } else
            webResult = this.webProvider.requestEkycReserveNumberNative(planId, bandId, msisdn);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        // Shares the reservation parser with the two reservation variants below.
        DataResult dataResult = this.parseProvider.parseEkycReserveNumberNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return reserveEkycNumberNative(planId, bandId, msisdn, simType, hashed, false);
            }
        }
        return dataResult;
    }

    /**
     * The guest request keeps ntelePoint but, as with plain reservation, drops simType and hashed.
     */
    public DataResult reserveEkycNumberWithAdvanceNative(String planId, String bandId, String msisdn, SimTypeCard simType, int ntelePoint, boolean hashed, boolean autoLogin){
        Result webResult;
        if (getCurrentProfile().isLoggedIn()) {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            webResult = this.webProvider.requestEkycReserveNumberWithAdvanceNative(planId, bandId, msisdn, simType==null ? null : simType.getSimTypeCode(), ntelePoint,
                    hashed, getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        } else
            webResult = this.webProvider.requestEkycReserveNumberWithAdvanceNative(planId, bandId, msisdn, ntelePoint);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseEkycReserveNumberNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return reserveEkycNumberWithAdvanceNative(planId, bandId, msisdn, simType, ntelePoint, hashed, false);
            }
        }
        return dataResult;
    }

    /**
     * The logged-in and guest branches call differently named provider methods. The guest one
     * sends deliveryType and regionId but not simType or hashed.
     */
    public DataResult reserveEkycNumberSelfActivationSimNative(String planId, String bandId, String msisdn,
                                                               SimTypeCard simType, String deliveryType, String regionId,
                                                               boolean hashed, boolean autoLogin){
        Result webResult;
        if (getCurrentProfile().isLoggedIn()) {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            webResult = this.webProvider.requestEkycReserveSelfActivationSimNumbeNative(planId, bandId, msisdn,
                    simType==null ? null : simType.getSimTypeCode(), deliveryType, regionId, hashed, getCurrentProfile().getUsername(),
                    deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        } else
            webResult = this.webProvider.requestEkycReserveSelfActivationSimNumberNative(planId, bandId, msisdn, deliveryType, regionId);
        if (webResult.failed()){
            return new DataResult(this.translateWebCode(webResult.getCode()));
        }
        // Parsed the same way as ordinary number reservations.
        DataResult dataResult = this.parseProvider.parseEkycReserveNumberNative(webResult.getResponse());
        if (dataResult.isTokenExpiredForEkyc() && autoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) {
                return reserveEkycNumberSelfActivationSimNative(planId, bandId, msisdn, simType, deliveryType, regionId, hashed, false);
            }
        }
        return dataResult;
    }
}
