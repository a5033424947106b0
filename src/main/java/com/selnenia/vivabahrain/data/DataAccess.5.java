package com.selnenia.vivabahrain.data;

import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.selnenia.vivabahrain.data.providers.WebProvider;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimTypeCard;
import com.selnenia.vivabahrain.lib.Result;
import java.util.Date;
import java.util.HashMap;

/*
 * Payment, recharge and eKYC2 request methods of DataAccess.
 * Most of them sign the request, call the web layer, parse the response, and retry
 * after a fresh login when the session has expired.
 */
public class DataAccess {

    private final WebProvider webProvider = new WebProvider();
    private final ParseProvider parseProvider = new ParseProvider();

    /**
     * Carries the three values every signed request sends next to the username: device id, a Unix
     * time in seconds, and an HMAC over both. A new instance is built per request, so each call
     * and each retry gets its own timestamp.
     */
    public static class DeviceSignature{

        public String signature;

        public long timestamp;
        public String deviceUUID;

        public DeviceSignature() {
            // Milliseconds divided by 1000 with integer division, so the fraction is dropped. For
            // example, 12345 ms gives 12 s. Whatever checks the signature has to use seconds too.
            this.timestamp = (new Date().getTime()) / 1000;
            this.deviceUUID = DataAccess.getInstance().getDeviceUUID();
        }

        /**
         * Returns this so a caller can construct and sign in one expression. The token is read
         * from preferences here, not in the constructor, so the latest stored token is the one
         * used.
         */
        public DeviceSignature computeSignature(){
            String token = (String) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.TOKEN);
            // With no device id or no token the signature stays null. The request is still sent
            // with a null signature, and it is up to the server to reject it.
            if (deviceUUID == null || token == null) return this;

            // The signed text is the device id followed directly by the decimal timestamp, with no
            // separator. For device id "abc" and timestamp 12 it is "abc12". The receiving side
            // must rebuild it the same way.
            String data = deviceUUID+timestamp;

            // The session token is the HMAC key, so a signature made before a re-login no longer
            // matches once the token changes.
            signature = Environment.hashMac("HmacSHA256", data, token);

            return this;
        }

    }

    /**
     * Typical signed call. Web-level failures return at once with a translated code and never
     * reach the auth check. Only a parsed auth error triggers one re-login and one retry.
     */
    public DataResult getPaymentStatus(String userId, String paymentId, String paymentType, HashMap<String, String> payload, boolean allowRetry) {

        // The signature is computed before the request is built, so the timestamp sent is the one
        // that was signed.
        final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();

        Result result = webProvider.requestPaymentStatusNative(userId, paymentId, paymentType, payload
                , getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature
        );

        // A failed transport result has no response to parse, so the login retry is skipped for
        // it.
        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dataResult = parseProvider.parsePaymentStatusNative(result.getResponse());

        if (dataResult.isAuthError()) {
            // The recursive call passes false, which caps the chain at one login and one retry.
            // Passing true there could loop for as long as the server keeps reporting auth errors.
            if (allowRetry) {
                dataResult = autoLoginNative(false);
                // The retry builds a fresh DeviceSignature, so it signs with whatever token the
                // login left in preferences.
                if (dataResult.succeeded()) return getPaymentStatus(userId, paymentId, paymentType, payload, false);
            }
            // Reached when no retry was allowed or the login failed. After a failed login,
            // dataResult holds the login's result, not the original auth error. If the retry
            // itself hits an auth error, the retry's own call reports it here with allowRetry
            // false.
            triggerAuthenticator(dataResult);
        }

        return dataResult;
    }

    /**
     * Same flow as the overload above, without a payment type.
     */
    public DataResult getPaymentStatus(String userId, String paymentId, HashMap<String, String> payload, boolean allowRetry) {

        final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();

        Result result = webProvider.requestPaymentStatusNative(userId, paymentId, payload
                , getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature
        );

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dataResult = parseProvider.parsePaymentStatusNative(result.getResponse());

        if (dataResult.isAuthError()) {
            if (allowRetry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded()) return getPaymentStatus(userId, paymentId, payload, false);
            }
            triggerAuthenticator(dataResult);
        }

        return dataResult;
    }

    /**
     * Unsigned and without a username. There is no auth check, login retry or authenticator call,
     * so an auth error is returned as parsed.
     */
    public DataResult getPaymentStatus(HashMap<String, String> payload) {

        Result result = webProvider.requestPaymentStatusNative(payload);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dataResult = parseProvider.parsePaymentStatusNative(result.getResponse());

        return dataResult;
    }

    /**
     * Same sign, call, parse and single-retry flow, used for sending a payment receipt to the
     * given msisdn or email.
     */
    public DataResult requestPaymentBillReceipt(String userId, String paymentId, String msisdn, String email, boolean allowRetry) {

        final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();

        Result result = webProvider.requestPaymentSendReceiptNative(userId, paymentId, msisdn, email
                , getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dataResult = parseProvider.parsePaymentBillReceiptNative(result.getResponse());

        if (dataResult.isAuthError()) {
            if (allowRetry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded())
                    return requestPaymentBillReceipt(userId, paymentId, msisdn, email, false);
            }
            triggerAuthenticator(dataResult);
        }

        return dataResult;
    }

    /**
     * forPostpaid is passed through to the web layer. The retry repeats it unchanged.
     */
    public DataResult getRechargeNative(boolean forPostpaid, boolean allowRetry) {

        final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestRechargeNative(forPostpaid, getCurrentProfile().getUsername()
                , deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dataResult = parseProvider.parseRechargeNative(result.getResponse());

        if (dataResult.isAuthError()) {
            if (allowRetry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded()) return getRechargeNative(forPostpaid, false);
            }
            triggerAuthenticator(dataResult);
        }

        return dataResult;
    }

    public DataResult getRechargeWithPmNative (boolean allowRetry) {

        final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        // Calls the requestRechargeNative overload that takes an int instead of the boolean. The
        // value is passed as is.
        Result result = webProvider.requestRechargeNative(1, getCurrentProfile().getUsername()
                , deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dataResult = parseProvider.parseRechargeNative(result.getResponse());

        if (dataResult.isAuthError()) {
            if (allowRetry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded()) return getRechargeWithPmNative(false);
            }
            triggerAuthenticator(dataResult);
        }

        return dataResult;
    }

    public DataResult submitRecharge(String userId, String msisdn, String paymentSystem, String phone, String otp
            , String pam, int selectedAmount, boolean allowRetry) {

        final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();

        // The retry resends every argument unchanged, including otp and pam. A one-time value that
        // the first attempt already used goes out again.
        Result result = webProvider.requestRechargeSubmitNative(userId, msisdn, paymentSystem, phone, otp, pam, selectedAmount
        , getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dataResult = parseProvider.parseSubmitPaymentNative(result.getResponse());

        if (dataResult.isAuthError()) {
            if (allowRetry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded())
                    return submitRecharge(userId, msisdn, paymentSystem, phone, otp, pam, selectedAmount, false);
            }
            triggerAuthenticator(dataResult);
        }

        return dataResult;
    }

    public DataResult submitSamsungPayRecharge(String userId, String msisdn, String cardNumber, String expiryMonth, String expiryYear
            , String cvc, boolean allowRetry) {

        final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();

        // Card number, expiry and cvc are passed straight to the web layer. On an auth error they
        // are sent a second time after the login.
        Result result = webProvider.requestRechargeSamsungPayNative(userId, msisdn, cardNumber, expiryMonth, expiryYear, cvc
         , getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature
        );

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dataResult = parseProvider.parseSamsungPayPaymentStatusNative(result.getResponse());

        if (dataResult.isAuthError()) {
            if (allowRetry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded()) return submitSamsungPayRecharge(userId, msisdn, cardNumber, expiryMonth, expiryYear, cvc, false);
            }
            triggerAuthenticator(dataResult);
        }

        return dataResult;
    }

    public DataResult getRechargeMsisdnsNative(boolean allowRetry) {

        final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestRechargeMsisdnsNative(getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature
                );

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        // The response is parsed with the account-summary msisdn parser, so the result has that
        // parser's shape.
        DataResult dataResult = parseProvider.parseAccountSummaryHomeMsisdnsNative(result.getResponse());

        if (dataResult.isAuthError()) {
            if (allowRetry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded()) return getRechargeMsisdnsNative(false);
            }
            triggerAuthenticator(dataResult);
        }

        return dataResult;
    }

    public DataResult submitVoucherRecharge(String msisdn, String voucherBarcode, boolean allowRetry) {

        final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestRechargeVoucherSubmitNative(msisdn, voucherBarcode
                , getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dataResult = parseProvider.parseRechargeVoucherNative(result.getResponse());

        if (dataResult.isAuthError()) {
            if (allowRetry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded()) return submitVoucherRecharge(msisdn, voucherBarcode, false);
            }
            triggerAuthenticator(dataResult);
        }

        return dataResult;
    }

    public DataResult submitPaymentWithBenefitPay(boolean cancelBillPayment, String userId, String msisdn
            , String consumerBillPayment, String consumerFinance
            , String paymentMode, String payerId, String payerEmail, String payerMobile
            , boolean allowRetry) {

        final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        // cancelBillPayment comes first in the argument list here as well. The literals after
        // payerMobile are sent as they stand on every call.
        Result result = webProvider.requestPaymentSubmitNative(cancelBillPayment, userId, msisdn, consumerBillPayment
                , consumerFinance, paymentMode, payerId, payerEmail, payerMobile, null, 0, 0
                , getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        // The result goes through the BenefitPay submit parser, which submitRechargeWithBenefitPay
        // below also uses.
        DataResult dataResult = parseProvider.parseSubmitBenefitPayNative(result.getResponse());

        if (dataResult.isAuthError()) {
            if (allowRetry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded())
                    return submitPaymentWithBenefitPay(cancelBillPayment, userId, msisdn
                            , consumerBillPayment, consumerFinance
                            , paymentMode, payerId, payerEmail, payerMobile, false);
            }
            triggerAuthenticator(dataResult);
        }

        return dataResult;
    }

    public DataResult submitRechargeWithBenefitPay(String userId, String msisdn
            , String paymentMode, String payerId, String payerEmail
            , boolean allowRetry) {

        final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestRechargeSubmitNative(userId, msisdn, paymentMode
                , payerId, payerEmail, null, 0, getCurrentProfile().getUsername()
                , deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dataResult = parseProvider.parseSubmitBenefitPayNative(result.getResponse());

        if (dataResult.isAuthError()) {
            if (allowRetry) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded())
                    return submitRechargeWithBenefitPay(userId, msisdn
                            , paymentMode, payerId, payerEmail, false);
            }
            triggerAuthenticator(dataResult);
        }

        return dataResult;
    }

    /**
     * Unlike the methods above, this one never calls triggerAuthenticator. If the auth error
     * persists or the login fails, that result is simply returned to the caller.
     */
    public DataResult getBenefitPayPaymentStatus (String userId, String paymentId, boolean allowRetry) {
        final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestBenefitPayPaymentStatusNative(userId, paymentId, getCurrentProfile().getUsername()
                , deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);

        if (result.failed()) return new DataResult(translateWebCode(result.getCode()));

        DataResult dataResult = parseProvider.parsePaymentStatusNative(result.getResponse());

        // Both conditions are checked in one test. Without allowRetry the auth error is returned
        // untouched.
        if (dataResult.isAuthError() && allowRetry) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) return getBenefitPayPaymentStatus(userId, paymentId, false);
        }

        return dataResult;
    }

    /**
     * Same as the overload above, with postpaidBillType also sent and repeated on retry.
     */
    public DataResult getBenefitPayPaymentStatus (String userId, String paymentId, String postpaidBillType, boolean allowRetry) {
        final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestBenefitPayPaymentStatusNative(userId, paymentId, postpaidBillType, getCurrentProfile().getUsername()
                , deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);

        if (result.failed()) return new DataResult(translateWebCode(result.getCode()));

        DataResult dataResult = parseProvider.parsePaymentStatusNative(result.getResponse());

        if (dataResult.isAuthError() && allowRetry) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) return getBenefitPayPaymentStatus(userId, paymentId, postpaidBillType, false);
        }

        return dataResult;
    }

    /**
     * eKYC calls work for guests too. Only a logged-in profile gets a signed request with a
     * username.
     */
    public DataResult getEkyc2PlansNative(String msisdn, boolean allowRetry) {

        final Result result;

        // The login state is checked on every call, including the retry. If autoLoginNative
        // changes that state, the retry can take the other branch.
        if (getCurrentProfile().isLoggedIn()) {
            final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkycPlansNative(msisdn
                    , getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature
            );
        }
        else {
            // The guest request carries no username or signature.
            result = webProvider.requestEkycPlansNative(msisdn);
        }

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dataResult = parseProvider.parseEkyc2PlansNative(result.getResponse());

        // eKYC responses use isTokenExpiredForEkyc instead of isAuthError, and an expired token
        // never reaches triggerAuthenticator.
        if (dataResult.isTokenExpiredForEkyc() && allowRetry) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) return getEkyc2PlansNative(msisdn, false);
        }

        return dataResult;
    }

    public DataResult getEkyc2PlansNative(String msisdn, String nationalId, boolean allowRetry) {

        final Result result;

        if (getCurrentProfile().isLoggedIn()) {
            final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkycPlansNative(msisdn, nationalId
                    , getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature
            );
        }
        else {
            result = webProvider.requestEkycPlansNative(msisdn, nationalId);
        }

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dataResult = parseProvider.parseEkyc2PlansNative(result.getResponse());

        if (dataResult.isTokenExpiredForEkyc() && allowRetry) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) return getEkyc2PlansNative(msisdn, nationalId, false);
        }

        return dataResult;
    }

    /**
     * Always signed, whatever the login state. The parser also receives the msisdn.
     */
    public DataResult getEkyc2PrepaidVoicePlansNative(String msisdn, boolean allowRetry) {

        final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestEkycVoicePlansNative(msisdn
                , getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature
        );

        if (result.failed()) return new DataResult(translateWebCode(result.getCode()));

        DataResult dataResult = parseProvider.parseEkyc2PrepaidVoicePlansNative(msisdn, result.getResponse());

        if (dataResult.isTokenExpiredForEkyc() && allowRetry) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) return getEkyc2PrepaidVoicePlansNative(msisdn, false);
        }

        return dataResult;
    }

    /**
     * Unsigned and without a retry. The parser receives nationalId here, not msisdn.
     */
    public DataResult getEkyc2PrepaidVoicePlansNative(String msisdn, String nationalId) {

        Result result = webProvider.requestEkycVoicePlansNative(msisdn, nationalId);

        if (result.failed()) return new DataResult(translateWebCode(result.getCode()));

        DataResult dataResult = parseProvider.parseEkyc2PrepaidVoicePlansNative(nationalId, result.getResponse());

        return dataResult;
    }

    /**
     * Same request as the prepaid voice plans, but the response goes through the general eKYC
     * plans parser.
     */
    public DataResult getEkyc2PostpaidVoicePlansNative(String msisdn, boolean allowRetry) {

        final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestEkycVoicePlansNative(msisdn
                , getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature
        );

        if (result.failed()) return new DataResult(translateWebCode(result.getCode()));

        DataResult dataResult = parseProvider.parseEkyc2PlansNative(result.getResponse());

        if (dataResult.isTokenExpiredForEkyc() && allowRetry) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) return getEkyc2PostpaidVoicePlansNative(msisdn, false);
        }

        return dataResult;
    }

    /**
     * Unsigned and without a retry. The request is the same as the prepaid unsigned overload,
     * parsed as general plans.
     */
    public DataResult getEkyc2PostpaidVoicePlansNative(String msisdn, String nationalId) {

        Result result = webProvider.requestEkycVoicePlansNative(msisdn, nationalId);

        if (result.failed()) return new DataResult(translateWebCode(result.getCode()));

        DataResult dataResult = parseProvider.parseEkyc2PlansNative(result.getResponse());

        return dataResult;
    }

    /**
     * Looks up a recommended number by cid and msisdn. The branches are signed or unsigned
     * depending on login, as for the plans calls.
     */
    public DataResult getEkyc2RecommendedNumberNative(String cid, String msisdn, boolean allowRetry) {

        final Result result;

        if (getCurrentProfile().isLoggedIn()) {
            final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkycRecommendedNumberNative(cid, msisdn
                    , getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature
            );
        }
        else {
            result = webProvider.requestEkycRecommendedNumberNative(cid, msisdn);
        }

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dataResult = parseProvider.parseEkyc2RecommendedNumberNative(result.getResponse());

        if (dataResult.isTokenExpiredForEkyc() && allowRetry) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) return getEkyc2RecommendedNumberNative(cid, msisdn, false);
        }

        return dataResult;
    }

    /**
     * Looks up a recommended number by plan code only, with the same signed or guest split.
     */
    public DataResult getEkyc2RecommendedNumberNative(String planCode, boolean allowRetry) {

        final Result result;

        if (getCurrentProfile().isLoggedIn()) {
            final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkycRecommendedNumberNative(planCode
                    , getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature
            );
        }
        else {
            result = webProvider.requestEkycRecommendedNumberNative(planCode);
        }

        if (result.failed()) return new DataResult(translateWebCode(result.getCode()));

        DataResult dataResult = parseProvider.parseEkyc2RecommendedNumberNative(result.getResponse());

        if (dataResult.isTokenExpiredForEkyc() && allowRetry) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) return getEkyc2RecommendedNumberNative(planCode, false);
        }

        return dataResult;
    }

    /**
     * Signed when logged in and unsigned otherwise. All three identifiers are sent in both
     * branches and repeated on retry.
     */
    public DataResult getEkyc2NumberSelectionNative(String planCode, String cid, String msisdn, boolean allowRetry) {

        final Result result;

        if (getCurrentProfile().isLoggedIn()) {
            final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkyc2NumberSelectionNative(planCode, cid, msisdn
                    , getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature
            );
        }
        else {
            result = webProvider.requestEkyc2NumberSelectionNative(planCode, cid, msisdn);
        }

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dataResult = parseProvider.parseEkyc2NumberSelectionNative(result.getResponse());

        if (dataResult.isTokenExpiredForEkyc() && allowRetry) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) return getEkyc2NumberSelectionNative(planCode, cid, msisdn, false);
        }

        return dataResult;
    }

    /**
     * Unsigned and without a retry, so a token-expired result is returned as parsed.
     */
    public DataResult getEkyc2NumberSelectionNative(String planCode, String cid) {

        Result result = webProvider.requestEkyc2NumberSelectionNative(planCode, cid);

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dataResult = parseProvider.parseEkyc2NumberSelectionNative(result.getResponse());

        return dataResult;
    }

    /**
     * Always signed, and only the msisdn identifies the selection.
     */
    public DataResult getEkyc2NumberSelectionNative(String msisdn, boolean allowRetry) {

        final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestEkyc2NumberSelectionNative(msisdn
                , getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature
        );

        if (result.failed()) return new DataResult(translateWebCode(result.getCode()));

        DataResult dataResult = parseProvider.parseEkyc2NumberSelectionNative(result.getResponse());

        if (dataResult.isTokenExpiredForEkyc() && allowRetry) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) return getEkyc2NumberSelectionNative(msisdn, false);
        }

        return dataResult;
    }

    /**
     * The two branches send different fields. The logged-in request omits planCode but adds the
     * SIM type and residency. The guest request sends planCode and leaves both of those out.
     */
    public DataResult reserveEkyc2NumberNative(String planCode, String msisdn, String ref
            , String paymentMode, SimTypeCard simTypeCard, boolean isResident, boolean allowRetry) {

        final Result result;

        if (getCurrentProfile().isLoggedIn()) {
            final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            // A null simTypeCard becomes a null SIM type code instead of throwing.
            result = webProvider.requestEkyc2ReserveNumberNative(msisdn, ref, paymentMode
                    , simTypeCard == null ? null : simTypeCard.getSimTypeCode(), isResident
                    , getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature
            );
        }
        else {
            // simTypeCard and isResident are ignored for guests. They are still passed along on
            // retry in case the retry takes the logged-in branch.
            result = webProvider.requestEkyc2ReserveNumberNative(planCode, msisdn, ref, paymentMode);
        }

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dataResult = parseProvider.parseEkycReserveNumberNative(result.getResponse());

        if (dataResult.isTokenExpiredForEkyc() && allowRetry) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) return reserveEkyc2NumberNative(planCode, msisdn, ref, paymentMode, simTypeCard, isResident, false);
        }

        return dataResult;
    }

    /**
     * Like reserveEkyc2NumberNative, plus imei and iccid, which both branches send.
     */
    public DataResult reserveEkyc2NumberSelfActivationSimNative(String planCode, String msisdn, String ref
            , String paymentMode, SimTypeCard simTypeCard, String imei, String iccid, boolean isResident, boolean allowRetry) {

        final Result result;

        if (getCurrentProfile().isLoggedIn()) {
            final DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkyc2ReserveSelfActivationSimNumberNative(msisdn, ref, paymentMode
                    , simTypeCard == null ? null : simTypeCard.getSimTypeCode(), imei, iccid, isResident
                    , getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature
            );
        }
        else {
            // The guest request sends planCode, imei and iccid, but no SIM type or residency.
            result = webProvider.requestEkyc2ReserveSelfActivationSimNumberNative(planCode, msisdn, ref, paymentMode, imei, iccid);
        }

        if (result.failed()) {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult dataResult = parseProvider.parseEkycReserveNumberNative(result.getResponse());

        if (dataResult.isTokenExpiredForEkyc() && allowRetry) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded()) return reserveEkyc2NumberSelfActivationSimNative(planCode, msisdn, ref, paymentMode, simTypeCard, imei, iccid, isResident, false);
        }

        return dataResult;
    }
}
