package com.selnenia.vivabahrain.data;

import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.selnenia.vivabahrain.data.providers.WebProvider;
import com.selnenia.vivabahrain.feature.ekyc.model.Order;
import com.selnenia.vivabahrain.feature.notifications.model.Notification;
import com.selnenia.vivabahrain.feature.offers.model.Offer;
import com.selnenia.vivabahrain.lib.Result;
import java.util.Date;
import java.util.HashMap;
import org.json.JSONObject;

/**
 * Funnels each backend call through webProvider and parseProvider and retries once after a silent
 * re-login when the parsed result shows an expired session.
 */
public class DataAccess {

    private final WebProvider webProvider = new WebProvider();
    private final ParseProvider parseProvider = new ParseProvider();

    /**
     * Cached inbox from the last successful fetch; read and written only under lockObjectInbox,
     * together with lastInboxFetch.
     */
    private ParseProvider.InboxResult inboxResult = null;
    private Object lockObjectInbox = new Object();
    /**
     * Milliseconds since the epoch of the last cache fill; 0 marks the cache as empty, so the
     * one-minute age check always fails.
     */
    private long lastInboxFetch = 0L;

    /**
     * Per-request proof sent with signed calls: the device id, a seconds timestamp and an HMAC
     * over both. It reads the device id and token from getInstance(), not from an enclosing
     * DataAccess.
     */
    public static class DeviceSignature {
        public String deviceUUID;
        public long timestamp;
        public String signature;

        public DeviceSignature() {
            // Whole seconds, not milliseconds: 1234567 ms becomes 1234.
            this.timestamp = new Date().getTime() / 1000;
            this.deviceUUID = DataAccess.getInstance().getDeviceUUID();
        }

        /**
         * The HMAC-SHA256 key is the stored token and the message is the UUID followed by the
         * decimal timestamp, e.g. "abc" and 1234 give "abc1234". If either the UUID or the token
         * is null, signature stays null and callers still send the request with it.
         */
        public DeviceSignature computeSignature() {
            String token = (String) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.TOKEN);
            if (this.deviceUUID != null && token != null)
                this.signature = Environment.hashMac("HmacSHA256", this.deviceUUID + this.timestamp, token);
            return this;
        }
    }

    /**
     * The eKYC calls below pick the signed request only for a logged-in profile and the anonymous
     * variant otherwise. They check isTokenExpiredForEkyc rather than isAuthError and never call
     * triggerAuthenticator.
     */
    public DataResult leadCreateEkycNumberNative(String id, String phoneNumber, String email, String passportNumber, String testMode, boolean attemptAutoLogin) {
        Result result;
        if (this.getCurrentProfile().isLoggedIn()) {
            DeviceSignature signature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkycLeadCreateNative(id, phoneNumber, email, passportNumber, testMode, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        } else {
            result = webProvider.requestEkycLeadCreateNative(id, phoneNumber, email, passportNumber, testMode);
        }

        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseEkycLeadCreateNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isTokenExpiredForEkyc() && attemptAutoLogin) {
            // The result is replaced by the login outcome, so a failed re-login returns the
            // login's result instead of the original expiry.
            dataResult = autoLoginNative(false);
            // The retry passes false, so there is at most one re-login and one repeat call, with
            // no recursion loop.
            if (dataResult.succeeded())
                return leadCreateEkycNumberNative(id, phoneNumber, email, passportNumber, testMode, false);
        }
        return dataResult;
    }
    
    public DataResult getSumSubTokenNative(String referenceNumber, boolean attemptAutoLogin) {
        Result result;
        if (this.getCurrentProfile().isLoggedIn()) {
            DeviceSignature signature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkycSumSubTokenNative(referenceNumber, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        } else {
            result = webProvider.requestEkycSumSubTokenNative(referenceNumber);
        }

        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseEkycSumSubTokenNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isTokenExpiredForEkyc() && attemptAutoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded())
                return getSumSubTokenNative(referenceNumber, false);
        }

        return dataResult;
    }


    /**
     * Always signed, even when the profile is not logged in; the signature may then carry a null
     * field.
     */
    public DataResult getSumSubTokenForDetailsUpdateNative(String mobileNumber, boolean attemptAutoLogin) {

        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result = webProvider.requestSumSubTokenForDetailsUpdateNative(mobileNumber, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);

        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseEkycSumSubTokenNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isTokenExpiredForEkyc() && attemptAutoLogin ) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded() )
                return getSumSubTokenForDetailsUpdateNative(mobileNumber, false);
        }

        return dataResult;

    }


    public DataResult getEkycDataNative(String referenceNumber, boolean attemptAutoLogin) {
        Result result;
        if (this.getCurrentProfile().isLoggedIn()) {
            DeviceSignature signature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkycDataNative(referenceNumber, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        } else {
            result = webProvider.requestEkycDataNative(referenceNumber);
        }

        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseEkycDataNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isTokenExpiredForEkyc() && attemptAutoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded())
                return getEkycDataNative(referenceNumber, false);
        }

        return dataResult;
    }

    /**
     * Signed regardless of login state, like getSumSubTokenForDetailsUpdateNative.
     */
    public DataResult getEkycCustomerAddressNative(String customerId, boolean attemptAutoLogin) {
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result;
        result = webProvider.requestEkycCustomerAddressNative(customerId, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseEkycCustomerAddressNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isTokenExpiredForEkyc() && attemptAutoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded())
                return getEkycCustomerAddressNative(customerId, false);
        }

        return dataResult;
    }


    /**
     * Shorthand for step 0. The retry result is assigned rather than returned, with the same
     * effect as the four-argument overload.
     */
    public DataResult validateEkycOrderNative(String id, String otp, boolean attemptAutoLogin) {
        Result result;
        if (this.getCurrentProfile().isLoggedIn()) {
            DeviceSignature signature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkycValidateOrderNative(id, 0, otp, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        } else {
            result = webProvider.requestEkycValidateOrderNative(id, 0, otp);
        }

        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseEkycValidateOrderNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isTokenExpiredForEkyc() && attemptAutoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded())
                dataResult = validateEkycOrderNative(id, otp, false);
        }

        return dataResult;
    }

    public DataResult validateEkycOrderNative(String id, int stepNo, String otp, boolean attemptAutoLogin) {
        Result result;
        if (this.getCurrentProfile().isLoggedIn()) {
            DeviceSignature signature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkycValidateOrderNative(id, stepNo, otp, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        } else {
            result = webProvider.requestEkycValidateOrderNative(id, stepNo, otp);
        }

        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseEkycValidateOrderNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isTokenExpiredForEkyc() && attemptAutoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded())
                return validateEkycOrderNative(id, stepNo, otp, false);
        }

        return dataResult;
    }

    /**
     * simCardType must be non-null. A case-insensitive match on "esim" tells the parser which
     * summary shape to expect.
     */
    public DataResult getEkycOrderSummaryNative(String id, String simCardType, boolean attemptAutoLogin) {
        Result result;
        if (this.getCurrentProfile().isLoggedIn()) {
            DeviceSignature signature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkycOrderSummaryNative(id, simCardType, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        } else {
            result = webProvider.requestEkycOrderSummaryNative(id, simCardType);
        }

        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseEkycOrderSummaryNative(result.getResponse(), simCardType.equalsIgnoreCase("esim"));

        // Trying to relogin and calling again
        if (dataResult.isTokenExpiredForEkyc() && attemptAutoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded())
                return getEkycOrderSummaryNative(id, simCardType, false);
        }

        return dataResult;

    }

    /**
     * Unsigned and with no re-login retry. simOrder, its Sumsub information and its delivery
     * details must be non-null, because they are dereferenced directly. Only the delivery method
     * and the SIM card type may be null, and each is then sent as null.
     */
    public DataResult payOrderNative(String reference, String paymentMethod, Order simOrder, boolean attemptAutoLogin) {

        Result result;

        // The SIM type is sent as "esim" or "physical", derived from isESim().
        result = webProvider.requestEkycOrderPayNative(
                reference, paymentMethod,
                simOrder.getDeliveryMethod() == null ? null : simOrder.getDeliveryMethod().getName(),
                simOrder.getSimCardType() != null ? (simOrder.getSimCardType().isESim() ? "esim" : "physical") : null,
                simOrder.getSumsubInformation().getFullname(),
                simOrder.getSumsubInformation().getDateOfBirth(),
                simOrder.getSumsubInformation().getNationality(),
                simOrder.getSumsubInformation().getId(), simOrder.getSumsubInformation().getExpiryDate(),
                simOrder.getDeliveryDetails().getHouse(), simOrder.getDeliveryDetails().getFloor(),
                simOrder.getDeliveryDetails().getRoad(), simOrder.getDeliveryDetails().getBlock(),
                simOrder.getDeliveryDetails().getCity(), simOrder.getDeliveryDetails().getContactNumber(),
                simOrder.getDeliveryDetails().getEmail(), simOrder.getDeliveryDetails().getDescription(),
                simOrder.getSalaryRange(),
                simOrder.getSelectedNumber()
        );

        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        return parseProvider.parseEkycPayOrderNative(result.getResponse());
    }

    public DataResult getOrderPaymentStatusNative(String id, String paymentId, boolean attemptAutoLogin) {
        Result result;
        if (this.getCurrentProfile().isLoggedIn()) {
            DeviceSignature signature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkycOrderPaymentStatusNative(id, paymentId, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        } else {
            result = webProvider.requestEkycOrderPaymentStatusNative(id, paymentId);
        }

        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseEkycOrderPaymentStatusNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isTokenExpiredForEkyc() && attemptAutoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded())
                return getOrderPaymentStatusNative(id, paymentId, false);
        }

        return dataResult;
    }

    public DataResult generateEkycOtpNative(String id, String mobileNumber, boolean attemptAutoLogin) {
        Result result;
        if (this.getCurrentProfile().isLoggedIn()) {
            DeviceSignature signature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkycGenerateOTPNative(id, mobileNumber, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        } else {
            result = webProvider.requestEkycGenerateOTPNative(id, mobileNumber);
        }

        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseApiCallNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isTokenExpiredForEkyc() && attemptAutoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded())
                return generateEkycOtpNative(id, mobileNumber, false);
        }

        return dataResult;
    }

    public DataResult verifyEkycOtpNative(String id, String otp, boolean attemptAutoLogin) {
        Result result;
        if (this.getCurrentProfile().isLoggedIn()) {
            DeviceSignature signature = new DeviceSignature().computeSignature();
            result = webProvider.requestEkycVerifyOTPNative(id, otp, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        } else {
            result = webProvider.requestEkycVerifyOTPNative(id, otp);
        }

        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseApiCallNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isTokenExpiredForEkyc() && attemptAutoLogin) {
            dataResult = autoLoginNative(false);
            if (dataResult.succeeded())
                return verifyEkycOtpNative(id, otp, false);
        }

        return dataResult;
    }

    /**
     * Call to save and load the current sim order session
     */
    public void saveSimOrderSession(String sessionObject) {
        this.setPreference(PreferencesProvider.PreferenceType.KYC_SIM_ORDER, sessionObject);
    }

    public void resetSimOrderSession() {
        this.setPreference(PreferencesProvider.PreferenceType.KYC_SIM_ORDER, null);
    }

    /**
     * Returns null when nothing is stored, when the stored string is empty, or when it cannot be
     * rebuilt into an Order.
     */
    public Order getSimOrderSavedSession() {
        String sessionObject = (String) this.getPreference(PreferencesProvider.PreferenceType.KYC_SIM_ORDER);
        if (sessionObject != null && sessionObject.length() != 0) {
            try {
                return Order.createObject(new JSONObject(sessionObject));
            } catch (Exception e) {
                // Any parse or build failure clears the stored session, so the same broken value
                // is not retried on the next load.
                resetSimOrderSession();
            }
        }
        return null;
    }
    
    /**
     * Forces the next getInboxNative to go to the network.
     */
    public void invalidateInboxCache() {
        synchronized (lockObjectInbox) {
            this.lastInboxFetch = 0;
            this.inboxResult = null;
        }
    }

    /**
     * Stamps the fill time with the current clock, which starts the one-minute validity window.
     */
    private void setInboxResult(ParseProvider.InboxResult inboxResult) {
        synchronized (lockObjectInbox) {
            this.lastInboxFetch = new Date().getTime();
            this.inboxResult = inboxResult;
        }
    }

    /**
     * Returns null once the entry is older than 60000 ms, or when it was invalidated. The lock
     * covers only this read, so two callers that both miss will both fetch, and the later
     * setInboxResult wins.
     */
    public ParseProvider.InboxResult getInboxResult() {
        synchronized (lockObjectInbox) {
            if (new Date().getTime() - lastInboxFetch > 60000) // 1 minute cache
                return null;
            else
                return inboxResult;
        }
    }

    /**
     * Always fetches the full inbox, bypassing the cache, but refreshes the cache on success. It
     * then looks up one item by id.
     */
    public DataResult getNotificationNative(String notificationId, boolean attemptAutoLogin) {
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result;
        result = webProvider.requestInboxNative(this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseInboxResponseNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isAuthError()) {
            // Auth errors are retried once after re-login. If that is not allowed or fails,
            // triggerAuthenticator is given the current result, which may be the login result.
            if (attemptAutoLogin) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded())
                    return getNotificationNative(notificationId, false);
            }
            triggerAuthenticator(dataResult);
        }

        // On failure, or when the payload is not an InboxResult, the result goes back unchanged;
        // after an auth error this is the result passed to triggerAuthenticator.
        if (!dataResult.succeeded() || !dataResult.hasValidData(ParseProvider.InboxResult.class))
            return dataResult;

        setInboxResult((ParseProvider.InboxResult)dataResult.getData());

        ParseProvider.InboxResult inboxData = ((ParseProvider.InboxResult) dataResult.getData());
        // Notifications are searched first, with ids compared case-insensitively; each
        // notification id must be non-null.
        for (Notification notification : inboxData.notifications)
            if (notification.getId().equalsIgnoreCase(notificationId))
                return new DataResult().succeeds(notification);

        // Only offers carrying an embedded notification count. A matching offer without one does
        // not stop the search and leads to NOTFOUND if nothing else matches.
        for (Offer offer : inboxData.offers)
            if (offer.getId().equalsIgnoreCase(notificationId)) {
                if (offer.getEmbeddedNotification() != null)
                    return new DataResult().succeeds(offer.getEmbeddedNotification());
            }

        // Returned when the inbox loaded but no notification or offer id matched.
        return new DataResult(DataResult.DATACODE.NOTFOUND);
    }

    /**
     * Serves from the one-minute cache when possible, handing out clone() instead of the cached
     * instance so callers do not share it.
     */
    public DataResult getInboxNative(boolean attemptAutoLogin) {
        ParseProvider.InboxResult inboxResult = getInboxResult();
        if (inboxResult != null)
            return new DataResult().succeeds(inboxResult.clone());

        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result;
        result = webProvider.requestInboxNative(this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseInboxResponseNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isAuthError()) {
            if (attemptAutoLogin) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded())
                    return getInboxNative(false);
            }
            triggerAuthenticator(dataResult);
        }

        // Only a successful, well-typed response refills the cache; errors leave it as it was.
        if (dataResult.succeeded() && dataResult.hasValidData(ParseProvider.InboxResult.class))
            setInboxResult((ParseProvider.InboxResult)dataResult.getData());

        return dataResult;
    }

    /**
     * Neither reads nor fills the inbox cache.
     */
    public DataResult getInboxForHomeNative(boolean attemptAutoLogin) {
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result;
        result = webProvider.requestInboxForHomeNative(this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseInboxForHomeResponseNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isAuthError()) {
            if (attemptAutoLogin) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded())
                    return getInboxForHomeNative(false);
            }
            triggerAuthenticator(dataResult);
            return dataResult;
        }

        return dataResult;
    }

    public DataResult deleteInboxNative(String id, boolean attemptAutoLogin) {
        // The cache is dropped before the request, so it is discarded even if the delete fails.
        invalidateInboxCache();
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result;
        result = webProvider.requestInboxDeleteNative(id, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseResponseNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isAuthError()) {
            if (attemptAutoLogin) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded())
                    return deleteInboxNative(id, false);
            }
            triggerAuthenticator(dataResult);
            return dataResult;
        }

        return dataResult;
    }

    public DataResult readInboxNative(String id, boolean attemptAutoLogin) {
        // As with delete, the cache is cleared first so the next inbox load shows the new read
        // state.
        invalidateInboxCache();
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result;
        result = webProvider.requestInboxReadNative(id, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseResponseNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isAuthError()) {
            if (attemptAutoLogin) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded())
                    return readInboxNative(id, false);
            }
            triggerAuthenticator(dataResult);
            return dataResult;
        }

        return dataResult;

    }

    /**
     * From here on, calls are always signed and use isAuthError with a single re-login retry.
     * triggerAuthenticator runs when the retry is not allowed or the re-login fails.
     */
    public DataResult getAutoPay(boolean history, boolean attemptAutoLogin) {
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result;
        result = webProvider.requestAutoPayNative(history, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseAutoPayNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isAuthError()) {
            if (attemptAutoLogin) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded())
                    return getAutoPay(history, false);
            }
            triggerAuthenticator(dataResult);
        }

        return dataResult;
    }
    public DataResult activateAutoPay(String account, String card, String cvv, String expiry, String amount, boolean attemptAutoLogin) {
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result;
        result = webProvider.requestAutoPayActivateNative(account, card, cvv, expiry, amount, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseAutoPayActivateNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isAuthError()) {
            if (attemptAutoLogin) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded())
                    return activateAutoPay(account, card, cvv, expiry, amount, false);
            }
            triggerAuthenticator(dataResult);
        }

        return dataResult;
    }
    public DataResult getAutoPayStatus(String account, String billingAccount, HashMap<String, String> historyFilters, boolean attemptAutoLogin) {
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result;
        result = webProvider.requestAutoPayStatusNative(account, billingAccount, historyFilters, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseAutoPayStatusNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isAuthError()) {
            if (attemptAutoLogin) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded())
                    return getAutoPayStatus(account, billingAccount, historyFilters, false);
            }
            triggerAuthenticator(dataResult);
        }

        return dataResult;
    }
    public DataResult deactivateAutoPay(String account, String card, String cvv, boolean attemptAutoLogin) {
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result;
        result = webProvider.requestAutoPayDeActivateNative(account, card, cvv, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseAutoPayDeActivateNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isAuthError()) {
            if (attemptAutoLogin) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded())
                    return deactivateAutoPay(account, card, cvv, false);
            }
            triggerAuthenticator(dataResult);
        }
        return dataResult;
    }

    public DataResult initiatePlanMigrationNative(String selectedPlanId, boolean attemptAutoLogin) {
        DeviceSignature signature = new DeviceSignature().computeSignature();
        Result result;
        result = webProvider.requestInitiatePlanMigrationNative(selectedPlanId, this.getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (result.failed())
            return new DataResult(this.translateWebCode(result.getCode()));

        /** Parsing the data into Data Result */
        DataResult dataResult = parseProvider.parseInitiatePlanMigrationNative(result.getResponse());

        // Trying to relogin and calling again
        if (dataResult.isAuthError()) {
            if (attemptAutoLogin) {
                dataResult = autoLoginNative(false);
                if (dataResult.succeeded())
                    return initiatePlanMigrationNative(selectedPlanId, false);
            }
            triggerAuthenticator(dataResult);
        }

        return dataResult;
    }
}
