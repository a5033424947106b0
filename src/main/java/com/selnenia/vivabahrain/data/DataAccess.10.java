package com.selnenia.vivabahrain.data;

import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.selnenia.vivabahrain.data.providers.WebProvider;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Data;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.lib.Result;
import java.util.Date;
import java.util.HashMap;

/**
 * Every call follows the same order: send through webProvider, and return a DataResult built from
 * translateWebCode(...) if the transport failed, so the parser never sees a failed response.
 * Otherwise the parsed DataResult is returned, and the methods that take retryAfterLogin may first
 * retry it once after a silent login.
 */
public class DataAccess
{
    private final WebProvider   webProvider = new WebProvider();
    private final ParseProvider parseProvider = new ParseProvider();

    /* -------------------- */
    /* Quickpay             */
    /* -------------------- */

    public static class DeviceSignature
    {
        public String deviceUUID;
        public long timestamp;
        public String signature;

        /**
         * Each new instance takes a fresh timestamp. The signing methods below build a new
         * DeviceSignature on every call and every retry, so a signature is never sent twice.
         */
        public DeviceSignature()
        {
            // Epoch seconds, not milliseconds, truncated by integer division: getTime() of 1234999
            // gives 1234. The same value is used in the signed text and sent as the timestamp
            // parameter, so both must come from this one field.
            timestamp = new Date().getTime() / 1000;
            deviceUUID = DataAccess.getInstance().getDeviceUUID();
        }

        // Signs the device UUID and timestamp with the stored token; left null when either is missing.
        public DeviceSignature computeSignature()
        {
            // The HMAC key is the stored TOKEN preference. A signature built before a login uses
            // the old token, so a retry has to build a new DeviceSignature and cannot reuse this
            // one.
            String authToken = (String) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.TOKEN);
            // When there is no UUID or no token, signature stays null and the caller still sends
            // the request with a null signature. Nothing here throws on that path.
            if ((deviceUUID != null) && (authToken != null))
                signature = Environment.hashMac("HmacSHA256", deviceUUID + timestamp, authToken);
            // Returns this so that new DeviceSignature().computeSignature() can be used as one
            // expression.
            return this;
        }
    }

    public DataResult apcApply(String meterId, String meterOtp)
    {
        Result apcApplyResult = this.webProvider.requestApcApplyNative(meterId, meterOtp);
        if (apcApplyResult.failed())
            return new DataResult(translateWebCode(apcApplyResult.getCode()));
        return this.parseProvider.parseApcApplyResult(apcApplyResult.getResponse());
    }

    public DataResult apcRemove(boolean retryAfterLogin)
    {
        // The signature is built inside the method, not passed in. Because of that, the recursive
        // retry below signs again with whatever token is stored after autoLoginNative.
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result apcRemoveResult = this.webProvider.requestApcRemoveNative(getCurrentProfile().getUsername(),
                deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (apcRemoveResult.failed())
            return new DataResult(translateWebCode(apcRemoveResult.getCode()));
        DataResult dataResult = this.parseProvider.parseApcRemoveResult(apcRemoveResult.getResponse());
        // Auth-error flow: retry at most once, because the recursive call passes false. If retry
        // is off or the login fails, triggerAuthenticator gets dataResult. That is the original
        // auth error when retry is off, or the failed login result when the login failed, and the
        // same result is returned.
        if (dataResult.isAuthError())
        {
            if (retryAfterLogin)
            {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded())
                    return apcRemove(false);
            }
            triggerAuthenticator(dataResult);
        }
        return dataResult;
    }

    /**
     * Unsigned overload keyed by meter id. It has no auth-error handling and no retry.
     */
    public DataResult apcRemove(String meterId)
    {
        Result apcRemoveResult = this.webProvider.requestApcRemoveNative(meterId);
        if (apcRemoveResult.failed())
            return new DataResult(translateWebCode(apcRemoveResult.getCode()));
        DataResult dataResult = this.parseProvider.parseApcRemoveResult(apcRemoveResult.getResponse());
        return dataResult;
    }

    public DataResult validateQuickpayNumber(String number)
    {
        Result validateResult = this.webProvider.requestQuickpayNumberValidationNative(number);
        if (validateResult.failed())
            return new DataResult(translateWebCode(validateResult.getCode()));
        return this.parseProvider.parseQuickpayValidateNumber(validateResult.getResponse());
    }

    public DataResult submitQuickpayNative(String number, String method, String amount, boolean retryAfterLogin)
    {
        Result submitResult;
        // Logged-in users send a signed request tied to their username. Guests send the unsigned
        // variant.
        if (getCurrentProfile().isLoggedIn())
        {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            submitResult = this.webProvider.requestQuickpaySubmitNative(number, method, amount, getCurrentProfile().getUsername(),
                    deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        }
        else
        {
            submitResult = this.webProvider.requestQuickpaySubmitNative(number, method, amount);
        }
        if (submitResult.failed())
            return new DataResult(translateWebCode(submitResult.getCode()));

        DataResult dataResult;
        // The method is compared case-insensitively: "benefit_pay" and "stc_pay" use the
        // BenefitPay parser, and any other value uses the generic payment parser. method must not
        // be null, since equalsIgnoreCase is called on it.
        if (!(method.equalsIgnoreCase("benefit_pay") || method.equalsIgnoreCase("stc_pay")))
        {
            dataResult = this.parseProvider.parseSubmitPaymentNative(submitResult.getResponse());
        }
        else
        {
            dataResult = this.parseProvider.parseSubmitBenefitPayNative(submitResult.getResponse());
        }

        // Retry applies only to logged-in users and only on the ekyc token-expired result. Guests
        // never retry. A failed login is returned as is, and triggerAuthenticator is not called in
        // this flow.
        if (getCurrentProfile().isLoggedIn() && dataResult.isTokenExpiredForEkyc() && retryAfterLogin)
        {
            DataResult loginResult = autoLoginNative(false);
            if (loginResult.succeeded())
            {
                // false stops the recursion after one retry.
                return submitQuickpayNative(number, method, amount, false);
            }
            else
            {
                return loginResult;
            }
        }
        return dataResult;
    }

    public DataResult submitSamsungPayQuickpayNative(String method, String number, String amount, boolean retryAfterLogin)
    {
        Result submitResult;
        if (getCurrentProfile().isLoggedIn())
        {
            DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
            submitResult = this.webProvider.requestSamsungPayQuickpaySubmitNative(method, number, amount, getCurrentProfile().getUsername(),
                    deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        }
        else
        {
            submitResult = this.webProvider.requestSamsungPayQuickpaySubmitNative(method, number, amount);
        }
        if (submitResult.failed())
            return new DataResult(translateWebCode(submitResult.getCode()));

        DataResult dataResult = this.parseProvider.parseSamsungPayPaymentStatusNative(submitResult.getResponse());

        // Same retry rule as submitQuickpayNative. Logged-in and guest requests are both parsed
        // with the Samsung Pay status parser.
        if (getCurrentProfile().isLoggedIn() && dataResult.isTokenExpiredForEkyc() && retryAfterLogin)
        {
            DataResult loginResult = autoLoginNative(false);
            if (loginResult.succeeded())
            {
                return submitSamsungPayQuickpayNative(method, number, amount, false);
            }
            else
            {
                return loginResult;
            }
        }
        return dataResult;
    }

    /* -------------------- */
    /* Digital Gift Card    */
    /* -------------------- */
    public DataResult getDigitalGiftCards(String lang, boolean retryAfterLogin)
    {
        // Signed variant with the isAuthError retry, which ends in triggerAuthenticator when the
        // retry is off or the login fails. The overload without retryAfterLogin sends no signature
        // and never retries.
        DeviceSignature ds = new DeviceSignature().computeSignature();
        Result result = this.webProvider.requestDigitalGiftCardsNative(lang, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        if (result.failed())
        {
            return new DataResult(translateWebCode(result.getCode()));
        }
        DataResult data = this.parseProvider.parseDigitalGiftCardsResult(result.getResponse());

        if (data.isAuthError())
        {
            if (retryAfterLogin)
            {
                data = autoLoginNative(false);
                if (data.succeeded())
                {
                    return getDigitalGiftCards(lang, false);
                }
            }
            // When the login failed, data now holds the login result, so the authenticator and the
            // caller both see that result and not the original auth error.
            triggerAuthenticator(data);
        }

        return data;
    }

    /**
     * Unsigned request, so no auth handling is applied to the parsed result.
     */
    public DataResult getDigitalGiftCards(String lang)
    {
        Result result = this.webProvider.requestDigitalGiftCardsNative(lang);

        if (result.failed())
        {
            return new DataResult(translateWebCode(result.getCode()));
        }

        return this.parseProvider.parseDigitalGiftCardsResult(result.getResponse());
    }

    public DataResult getDigitalGiftCardDetails(String id, String lang, boolean retryAfterLogin)
    {
        DeviceSignature ds = new DeviceSignature().computeSignature();
        Result result = this.webProvider.requestDigitalGiftCardDetailsNative(id, lang, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        if (result.failed())
        {
            return new DataResult(translateWebCode(result.getCode()));
        }
        DataResult data = this.parseProvider.parseDigitalGiftCardDetailsResult(result.getResponse());

        if (data.isAuthError())
        {
            if (retryAfterLogin)
            {
                data = autoLoginNative(false);
                if (data.succeeded())
                {
                    return getDigitalGiftCardDetails(id, lang, false);
                }
            }
            triggerAuthenticator(data);
        }


        return data;
    }


    public DataResult getDigitalGiftCardDetails(String id, String lang)
    {
        Result result = this.webProvider.requestDigitalGiftCardDetailsNative(id, lang);

        if (result.failed())
        {
            return new DataResult(translateWebCode(result.getCode()));
        }

        return this.parseProvider.parseDigitalGiftCardDetailsResult(result.getResponse());
    }

    public DataResult submitDigitalGiftCardPayment(String lang, String paymentMethod, String cardId, String phone, int amount, boolean retryAfterLogin)
    {
        DeviceSignature ds = new DeviceSignature().computeSignature();
        Result result = this.webProvider.requestDigitalGiftCardPaymentNative(lang, paymentMethod, cardId, phone, amount, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);

        if (result.failed())
        {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult data = this.parseProvider.parseDigitalGiftCardSubmitPaymentNative(result.getResponse());

        if (data.isAuthError())
        {
            if (retryAfterLogin)
            {
                data = autoLoginNative(false);
                if (data.succeeded())
                {
                    return submitDigitalGiftCardPayment(lang, paymentMethod, cardId, phone, amount, false);
                }
            }
            triggerAuthenticator(data);
        }
        return data;
    }

    /**
     * Uses the payment-status parser, not the submit-payment parser, for this Samsung Pay
     * response.
     */
    public DataResult submitDGCSasmsungPay(String lang, String paymentMethod, String email, boolean retryAfterLogin)
    {
        DeviceSignature ds = new DeviceSignature().computeSignature();
        Result result = this.webProvider.requestDGCSasmsungPayNative(lang,paymentMethod,email,getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);

        if (result.failed())
        {
            return new DataResult(translateWebCode(result.getCode()));
        }

        DataResult data = this.parseProvider.parseDigitalGiftCardPaymentStatusNative(result.getResponse());

        if (data.isAuthError())
        {
            if (retryAfterLogin)
            {
               data = autoLoginNative(false);
               if (data.succeeded())
               {
                   return submitDGCSasmsungPay(lang, paymentMethod, email, false);
               }
            }
            triggerAuthenticator(data);
        }
        return data;
    }

    public DataResult submitDigitalGiftCardPayment(String lang, String paymentMethod, String cardId, String phone)
    {
        Result result = this.webProvider.requestDigitalGiftCardPaymentNative(lang, paymentMethod, cardId, phone);
        if (result.failed())
        {
            return new DataResult(translateWebCode(result.getCode()));
        }
        return this.parseProvider.parseDigitalGiftCardSubmitPaymentNative(result.getResponse());
    }

    /**
     * The map is passed unchanged to the web request. The retry passes the same map instance
     * again.
     */
    public DataResult getDigitalGiftCardPaymentStatus(HashMap<String, String> digitalGiftCardBuyResponseUrlData, boolean retryAfterLogin)
    {
        DeviceSignature ds = new DeviceSignature().computeSignature();
        Result result = this.webProvider.requestDigitalGiftCardPaymentStatusNative(digitalGiftCardBuyResponseUrlData, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);

        if (result.failed())
        {
            return new DataResult(translateWebCode(result.getCode()));
        }
        DataResult data = this.parseProvider.parseDigitalGiftCardPaymentStatusNative(result.getResponse());

        if (data.isAuthError())
        {
            if (retryAfterLogin)
            {
                data = autoLoginNative(false);
                if (data.succeeded())
                {
                    return getDigitalGiftCardPaymentStatus(digitalGiftCardBuyResponseUrlData, false);
                }
            }
            triggerAuthenticator(data);
        }

        return data;
    }

    public DataResult getDigitalGiftCardPaymentStatus(HashMap<String, String> digitalGiftCardBuyResponseUrlData)
    {
        Result result = this.webProvider.requestDigitalGiftCardPaymentStatusNative(digitalGiftCardBuyResponseUrlData);

        if (result.failed())
        {
            return new DataResult(translateWebCode(result.getCode()));
        }

        return this.parseProvider.parseDigitalGiftCardPaymentStatusNative(result.getResponse());
    }


    public DataResult sendDigitalGiftCardOtp(String numberSelected)
    {
        Result result = this.webProvider.requestDigitalGiftCardSendOtpNative(numberSelected);
        if (result.failed())
        {
            return new DataResult(translateWebCode(result.getCode()));
        }
        return this.parseProvider.parseSendOTPResult(result.getResponse());
    }

    public DataResult verifyDigitalGiftCardOtp(String otp, String lang)
    {
        Result result = this.webProvider.requestDigitalGiftCardVerifyOtpNative(otp, lang);

        if (result.failed())
        {
            return new DataResult(translateWebCode(result.getCode()));
        }

        return this.parseProvider.parseVerifyOtpResult(result.getResponse());
    }

    public DataResult getEoa5gHomeBBPlansNative(String language, boolean retryAfterLogin)
    {
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result getEoa5gPlans = this.webProvider.requestEoa5gHomeBBPlansNative(language, getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (getEoa5gPlans.failed())
        {
            return new DataResult(translateWebCode(getEoa5gPlans.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseEoa5gHomeBBPlansNative(getEoa5gPlans.getResponse());
        // Unlike the isAuthError flows, a token-expired result here never triggers the
        // authenticator. A failed login replaces dataResult and then fails the succeeded() check
        // below, so it is returned unchanged.
        if (dataResult.isTokenExpiredForEkyc() && retryAfterLogin)
        {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded())
            {
                // The recursive call does its own eligibility update, so returning here does not
                // skip it.
                return getEoa5gHomeBBPlansNative(language, false);
            }
        }
        // Only a successful result carrying Ekyc2Data changes the shared EoaDataHandler state.
        // Other payload types pass through untouched.
        if (dataResult.succeeded() && dataResult.getData() instanceof Ekyc2Data)
        {
            // When a valid eligibility already exists, only its HBB cashback flag is refreshed and
            // its other fields are kept.
            if (EoaDataHandler.getInstance().getEoaHomepageData().getUserElligibility() != null
                    && EoaDataHandler.getInstance().getEoaHomepageData().getUserElligibility().isValid())
            {
                EoaDataHandler.getInstance().getEoaHomepageData().getUserElligibility().setSupportsHbbCashback(
                        ((Ekyc2Data) dataResult.getData()).getUserEligibility().supportsHbbCashback());
            }
            else
            {
                // When eligibility is missing or not valid, it is replaced whole with the one from
                // this response.
                EoaDataHandler.getInstance().getEoaHomepageData().setUserElligibility(
                        ((Ekyc2Data) dataResult.getData()).getUserEligibility());
            }
        }
        return dataResult;
    }
    /**
     * Unsigned variant addressed by profileName. It does not update EoaDataHandler and never
     * retries.
     */
    public DataResult getEoa5gHomeBBPlansNative(String language, String profileName)
    {
        Result getEoa5gPlans = this.webProvider.requestEoa5gHomeBBPlansNative(language, profileName);
        if (getEoa5gPlans.failed())
        {
            return new DataResult(translateWebCode(getEoa5gPlans.getCode()));
        }
        return this.parseProvider.parseEoa5gHomeBBPlansNative(getEoa5gPlans.getResponse());
    }

    /**
     * Same retry shape as getEoa5gHomeBBPlansNative, but a failed login is returned directly and
     * no shared state is touched.
     */
    public DataResult getEoa5gHomeBBPlanRoutersNative(String language, String planId, boolean retryAfterLogin)
    {
        DeviceSignature ds = new DeviceSignature().computeSignature();
        Result getEoa5gHomeBBRoutersResult = this.webProvider.requestEoa5gHomeBBPlanRoutersNative(language, planId, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        if (getEoa5gHomeBBRoutersResult.failed())
        {
            return new DataResult(translateWebCode(getEoa5gHomeBBRoutersResult.getCode()));
        }

        DataResult dataResult = this.parseProvider.parseEoa5gHomeBBPlanRoutersNative(getEoa5gHomeBBRoutersResult.getResponse());

        if (dataResult.isTokenExpiredForEkyc() && retryAfterLogin)
        {
            DataResult loginDataResult = autoLoginNative(false);
            if (loginDataResult.succeeded())
            {
                return getEoa5gHomeBBPlanRoutersNative(language, planId, false);
            }
            else
            {
                return loginDataResult;
            }
        }
        return dataResult;
    }

    public DataResult getEoa5gHomeBBPlanRoutersNative(String language, String planId, String profileName)
    {
        Result getEoa5gHomeBBRoutersResult = this.webProvider.requestEoa5gHomeBBPlanRoutersNative(language, planId, profileName);
        if (getEoa5gHomeBBRoutersResult.failed())
        {
            return new DataResult(translateWebCode(getEoa5gHomeBBRoutersResult.getCode()));
        }
        return this.parseProvider.parseEoa5gHomeBBPlanRoutersNative(getEoa5gHomeBBRoutersResult.getResponse());
    }

    public DataResult getEoa5gHomeBBPlanDevicesNative(String language, String routerId, boolean retryAfterLogin)
    {
        DeviceSignature ds = new DeviceSignature().computeSignature();
        Result getEoa5gHomeBBDevicesResult = this.webProvider.requestEoa5gHomeBBPlanDevicesNative(language, routerId, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        if (getEoa5gHomeBBDevicesResult.failed())
        {
            return new DataResult(translateWebCode(getEoa5gHomeBBDevicesResult.getCode()));
        }

        DataResult dataResult = this.parseProvider.parseEoa5gHomeBBPlanDevicesNative(getEoa5gHomeBBDevicesResult.getResponse());

        if (dataResult.isTokenExpiredForEkyc() && retryAfterLogin)
        {
            DataResult loginDataResult = autoLoginNative(false);
            if (loginDataResult.succeeded())
            {
                return getEoa5gHomeBBPlanDevicesNative(language, routerId, false);
            }
            else
            {
                return loginDataResult;
            }
        }
        return dataResult;
    }

    public DataResult getEoa5gHomeBBPlanDevicesNative(String language, String routerId, String profileName)
    {
        Result getEoa5gHomeBBDevicesResult = this.webProvider.requestEoa5gHomeBBPlanDevicesNative(language, routerId, profileName);
        if (getEoa5gHomeBBDevicesResult.failed())
        {
            return new DataResult(translateWebCode(getEoa5gHomeBBDevicesResult.getCode()));
        }

        return this.parseProvider.parseEoa5gHomeBBPlanDevicesNative(getEoa5gHomeBBDevicesResult.getResponse());
    }

    public DataResult addEoa5gHomeBBToCartNative(String language, int qty, String triplePlayId, String installId, String officeId, String routerId, int itemIndex, boolean includeCashback, boolean retryAfterLogin)
    {
        DeviceSignature ds = new DeviceSignature().computeSignature();
        Result addEoa5gHbbToCartResult = this.webProvider.requestEoa5gHomeBBAddToCartNative(language, qty, triplePlayId, installId, officeId, routerId, itemIndex, includeCashback, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        if (addEoa5gHbbToCartResult.failed())
        {
            return new DataResult(translateWebCode(addEoa5gHbbToCartResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseEoa5gHomeBBAddCartNative(addEoa5gHbbToCartResult.getResponse());

        // Here the retry result is assigned, not returned at once. The effect is the same, because
        // nothing runs after this block.
        if (dataResult.isTokenExpiredForEkyc() && retryAfterLogin)
        {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded())
            {
                // false stops the recursion after one retry.
                dataResult = addEoa5gHomeBBToCartNative(language, qty, triplePlayId, installId, officeId, routerId, itemIndex, includeCashback, false);
            }
        }
        return dataResult;
    }

    /**
     * Guest overload: the mobile number is sent and the request has no signature and no retry.
     */
    public DataResult addEoa5gHomeBBToCartNative(String language, String mobileNumber, int qty, String triplePlayId, String installId, String officeId, String routerId, int itemIndex)
    {
        Result addEoa5gHbbToCartResult = this.webProvider.requestEoa5gHomeBBAddToCartNative(language, mobileNumber, qty, triplePlayId, installId, officeId, routerId, itemIndex);
        if (addEoa5gHbbToCartResult.failed())
        {
            return new DataResult(translateWebCode(addEoa5gHbbToCartResult.getCode()));
        }
        return this.parseProvider.parseEoa5gHomeBBAddCartNative(addEoa5gHbbToCartResult.getResponse());
    }

    /**
     * Neither signed nor retried. It relies on whatever session the web provider holds.
     */
    public DataResult addEoa5gHomeBBContactNumberNative(String language, String contactNumber)
    {
        Result updateContactResult = this.webProvider.requestEoa5gHomeBBAddContactNumberNative(language, contactNumber);
        if (updateContactResult.failed())
        {
            return new DataResult(translateWebCode(updateContactResult.getCode()));
        }
        return this.parseProvider.parseResponseNative(updateContactResult.getResponse());
    }

    /**
     * The three cart sub-item calls below share one pattern: a signed request, the generic
     * response parser, and one retry on an expired token, returning the login result if that login
     * fails.
     */
    public DataResult removeEoa5gHomeBBDeviceFromCartNative(String categoryQuery, boolean retryAfterLogin)
    {
        DeviceSignature ds = new DeviceSignature().computeSignature();
        Result removeFromCartResult = this.webProvider.requestRemoveEoa5gHomeBBCartSubItemNative(categoryQuery, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        if (removeFromCartResult.failed())
        {
            return new DataResult(translateWebCode(removeFromCartResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseResponseNative(removeFromCartResult.getResponse());

        if (dataResult.isTokenExpiredForEkyc() && retryAfterLogin)
        {
            DataResult loginDataResult = autoLoginNative(false);
            if (loginDataResult.succeeded())
            {
                return removeEoa5gHomeBBDeviceFromCartNative(categoryQuery, false);
            }
            else
            {
                return loginDataResult;
            }
        }
        return dataResult;
    }

    public DataResult addEoa5gHomeBBDeviceToCartNative(String categoryQuery, String deviceId, boolean retryAfterLogin)
    {
        DeviceSignature ds = new DeviceSignature().computeSignature();
        Result addToCartResult = this.webProvider.requestAddEoa5gHomeBBCartSubItemNative(categoryQuery, deviceId, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        if (addToCartResult.failed())
        {
            return new DataResult(translateWebCode(addToCartResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseResponseNative(addToCartResult.getResponse());

        if (dataResult.isTokenExpiredForEkyc() && retryAfterLogin)
        {
            DataResult loginDataResult = autoLoginNative(false);
            if (loginDataResult.succeeded())
            {
                return addEoa5gHomeBBDeviceToCartNative(categoryQuery, deviceId, false);
            }
            else
            {
                return loginDataResult;
            }
        }
        return dataResult;
    }

    public DataResult addEoa5gHomeBBCashbackToCartNative(String categoryQuery, boolean retryAfterLogin)
    {
        DeviceSignature ds = new DeviceSignature().computeSignature();
        Result addToCartResult = this.webProvider.requestAddEoa5gHomeBBCashbackToCartNative(categoryQuery, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        if (addToCartResult.failed())
        {
            return new DataResult(translateWebCode(addToCartResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseResponseNative(addToCartResult.getResponse());

        if (dataResult.isTokenExpiredForEkyc() && retryAfterLogin)
        {
            DataResult loginDataResult = autoLoginNative(false);
            if (loginDataResult.succeeded())
            {
                return addEoa5gHomeBBCashbackToCartNative(categoryQuery, false);
            }
            else
            {
                return loginDataResult;
            }
        }
        return dataResult;
    }

    /**
     * Retry runs only on the ekyc token-expired result, and a failed login is returned as is.
     */
    public DataResult getEoa4gMBBPlanRoutersNative(final String language, final String dataPlanId, boolean retryAfterLogin)
    {
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result routersResult = this.webProvider.requestEoa4gMBBPlanRoutersNative(language, dataPlanId, getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (routersResult.failed())
        {
            return new DataResult(translateWebCode(routersResult.getCode()));
        }

        DataResult dataResult = this.parseProvider.parseEoa4gMBBPlanRoutersNative(routersResult.getResponse());

        if (dataResult.isTokenExpiredForEkyc() && retryAfterLogin)
        {
            DataResult loginResult = autoLoginNative(false);
            if (loginResult.succeeded())
            {
                return getEoa4gMBBPlanRoutersNative(language, dataPlanId, false);
            }
            else
            {
                return loginResult;
            }
        }
        return dataResult;

    }

    public DataResult getEoa4gMBBPlanRoutersNative(final String language, final String dataPlanId, final String profileName)
    {
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result routersResult = this.webProvider.requestEoa4gMBBPlanRoutersNative(language, dataPlanId, profileName);
        if (routersResult.failed())
        {
            return new DataResult(translateWebCode(routersResult.getCode()));
        }
        return this.parseProvider.parseEoa4gMBBPlanRoutersNative(routersResult.getResponse());
    }

    /**
     * A failed login leaves dataResult holding the login result, which is what the caller gets.
     */
    public DataResult addEoa4gMBBToCartNative(String language, String dataPlanId, String dataRoutersId, String officeId, int itemIndex, boolean includeCashback, boolean retryAfterLogin)
    {
        DeviceSignature deviceSignature = new DeviceSignature().computeSignature();
        Result addToCartResult = this.webProvider.requestEoa4gMBBAddToCartNative(language, dataPlanId, dataRoutersId, officeId, itemIndex, includeCashback, getCurrentProfile().getUsername(), deviceSignature.deviceUUID, deviceSignature.timestamp, deviceSignature.signature);
        if (addToCartResult.failed())
        {
            return new DataResult(translateWebCode(addToCartResult.getCode()));
        }
        DataResult dataResult = this.parseProvider.parseEoa4gMBBAddCartNative(addToCartResult.getResponse());

        if (dataResult.isTokenExpiredForEkyc() && retryAfterLogin)
        {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded())
            {
                return addEoa4gMBBToCartNative(language, dataPlanId, dataRoutersId, officeId, itemIndex, includeCashback, false);
            }
        }
        return dataResult;
    }

    /**
     * Guest overload keyed by mobile number. It has no signature and no retry.
     */
    public DataResult addEoa4gMBBToCartNative(String language, String mobileNumber, String dataPlanId, String dataRoutersId, String officeId, int itemIndex)
    {
        Result addToCartResult = this.webProvider.requestEoa4gMBBAddToCartNative(language, mobileNumber, dataPlanId, dataRoutersId, officeId, itemIndex);
        if (addToCartResult.failed())
        {
            return new DataResult(translateWebCode(addToCartResult.getCode()));
        }
        return this.parseProvider.parseEoa4gMBBAddCartNative(addToCartResult.getResponse());
    }
}
