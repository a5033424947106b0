package com.selnenia.vivabahrain.data;

import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.selnenia.vivabahrain.data.providers.WebProvider;
import com.selnenia.vivabahrain.feature.addons.revamp.model.AddonBenefit;
import com.selnenia.vivabahrain.lib.Result;
import com.selnenia.vivabahrain.lib.SingleWorker;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Builds signed requests through WebProvider and parses replies through ParseProvider. Each public
 * call returns a DataResult, with web failure codes mapped through translateWebCode.
 */
public class DataAccess {

    // Device signature
    public static class DeviceSignature {
        public String deviceUUID;
        public String signature;
        public long timestamp;

        /**
         * Each instance snapshots the clock and device UUID once. Build a new one per request so
         * the timestamp is fresh.
         */
        public DeviceSignature() {
            // Integer division drops the milliseconds, for example 1234567 ms becomes 1234 s. The
            // same truncated value is both signed and sent, so the two always match.
            this.timestamp = new Date().getTime() / 1000; // seconds since epoch
            this.deviceUUID = DataAccess.getInstance().getDeviceUUID();
        }

        /**
         * Reads the token at call time, so each request signs with whatever token is stored at
         * that moment. Returns this so it can be chained straight after the constructor.
         */
        public DeviceSignature computeSignature() {
            String token = (String)DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.TOKEN);
            // If either the UUID or the token is missing, signature stays null and the request is
            // still sent with a null signature. Nothing here stops the call.
            if (this.deviceUUID != null && token != null) {
                // The HMAC-SHA256 message is the UUID with the decimal timestamp appended and no
                // separator, keyed by the stored token. For example, UUID "abc" and timestamp 1000
                // give the message "abc1000". The server can only check it against the same
                // deviceUUID and timestamp, so all three values go out together in every request.
                this.signature = Environment.hashMac("HmacSHA256", deviceUUID + timestamp, token);
            }
            return this;
        }
    }

    //region -- [Members] --
    private final WebProvider webProvider = new WebProvider();
    private final ParseProvider parseProvider = new ParseProvider();


    /**
     * The input argument is ignored; the worker always runs getPaymentMethods with retry enabled.
     * 60 * 1000 = 60000 is passed to SingleWorker as its second argument.
     */
    private final SingleWorker<Boolean, DataResult> getPaymentMethodsWorker = new SingleWorker<>((retryAfterLogin) -> getPaymentMethods(true), 60 * 1000);

    private final Object lockObjectHelpCenter = new Object();

    private String question1 = null;
    private String question2 = null;
    private ArrayList<String> listOfNegativeFeedbackResponses;

    //endregion ----------------------------------------


    //region -- [Addons] --
    public DataResult getAddonsNative(String msisdn, HashMap<String, AddonBenefit> mapOfBalanceFromBalanceWS, boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        // Every signed request also sends the current profile's username alongside the three
        // signature fields.
        Result webResult = webProvider.requestAddonsNative(msisdn, false, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        // Transport-level failures are only translated and never cause a re-login. Only an auth
        // error found while parsing the response does.
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            // The request gets the msisdn as passed in, while the parser gets it after
            // removeCodeFromMsisdn.
            DataResult result = parseProvider.parseAddonsNative(false, mapOfBalanceFromBalanceWS, Environment.removeCodeFromMsisdn(msisdn), webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    // Shared pattern for every retrying call here. An auth error from the parsed
                    // response triggers one silent login. On success, the whole call is repeated
                    // with retryAfterLogin false, so it can recurse at most once. The repeated
                    // call builds a new DeviceSignature, which rereads the token the login may
                    // have replaced. If the login fails, its own result replaces the auth error
                    // and is both passed to triggerAuthenticator and returned.
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        // The repeated call handles its own auth error by calling
                        // triggerAuthenticator itself. Its result is returned as is.
                        return getAddonsNative(msisdn, mapOfBalanceFromBalanceWS, false);
                    }
                }
                triggerAuthenticator(result);
            }

            return result;
        }
    }

    public DataResult getBtlAddonsNative(String msisdn, HashMap<String, AddonBenefit> mapOfBalanceFromBalanceWS, boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        Result webResult = webProvider.requestBtlAddonsNative(msisdn, false, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            // Differs from getAddonsNative only in the web request and in passing true as the
            // parser's first flag.
            DataResult result = parseProvider.parseAddonsNative(true, mapOfBalanceFromBalanceWS, Environment.removeCodeFromMsisdn(msisdn), webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return getBtlAddonsNative(msisdn, mapOfBalanceFromBalanceWS, false);
                    }
                }
                triggerAuthenticator(result);
            }

            return result;
        }
    }

    public DataResult getAddonsHistoryNative(String msisdn, HashMap<String, AddonBenefit> addonsBalance, boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        // Same endpoint as getAddonsNative with its second flag set to true. The parse flag stays
        // false, as in getAddonsNative.
        Result webResult = webProvider.requestAddonsNative(msisdn, true, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseAddonsNative(false, addonsBalance, Environment.removeCodeFromMsisdn(msisdn), webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return getAddonsHistoryNative(msisdn, addonsBalance, false);
                    }
                }
                triggerAuthenticator(result);
            }

            return result;
        }
    }

    public DataResult getAddonsCategoriesNative(String msisdn, HashMap<String, AddonBenefit> mapOfBalanceFromBalanceWS, boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        Result webResult = webProvider.requestAddonsCategoriesNative(msisdn, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseAddonsCategoriesNative(mapOfBalanceFromBalanceWS, Environment.removeCodeFromMsisdn(msisdn), webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return getAddonsCategoriesNative(msisdn, mapOfBalanceFromBalanceWS, false);
                    }
                }
                triggerAuthenticator(result);
            }

            return result;
        }
    }

    public DataResult activateAddonNative(String msisdn, String addonId, boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        // The action string is sent as is. deActivateAddonNative uses the same request with
        // "Deactivate".
        Result webResult = webProvider.requestManageAddonNative(msisdn, addonId, "Activate", getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseManageAddonResultNative(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return activateAddonNative(msisdn, addonId, false);
                    }
                }
                triggerAuthenticator(result);
            }

            return result;
        }
    }

    public DataResult deActivateAddonNative(String msisdn, String addonId, boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        Result webResult = webProvider.requestManageAddonNative(msisdn, addonId, "Deactivate", getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseManageAddonResultNative(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return deActivateAddonNative(msisdn, addonId, false);
                    }
                }
                triggerAuthenticator(result);
            }

            return result;
        }
    }

    /**
     * Takes no addon id; the request is identified by msisdn and profile alone. The response is
     * parsed like activate and deactivate.
     */
    public DataResult deActivateSuspendedAddonNative(String msisdn, boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        Result webResult = webProvider.requestDeactivateSuspendedAddonNative(msisdn, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseManageAddonResultNative(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return deActivateSuspendedAddonNative(msisdn,  false);
                    }
                }
                triggerAuthenticator(result);
            }

            return result;
        }
    }

    public DataResult getAddonsWowOffersNative(String msisdn, boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        // The false flag is fixed here; no caller of this method can set it.
        Result webResult = webProvider.requestAddonsWowOffersNative(msisdn, false, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseAddonsWowOffersNative(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return getAddonsWowOffersNative(msisdn, false);
                    }
                }
                triggerAuthenticator(result);
            }


            return result;
        }
    }

    //endregion ----------------------------------------


    //region -- [Migration/Termination] --
    public DataResult submitPaymentMigration(String firebaseHash, String payfortReference, boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        // Migration and termination submit through different requests but parse the response with
        // the same parser as card payments.
        Result webResult = webProvider.requestMigrationSubmitPayment(firebaseHash, payfortReference, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseSubmitPaymentNative(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return submitPaymentMigration(firebaseHash, payfortReference, false);
                    }
                }
                triggerAuthenticator(result);
            }


            return result;
        }
    }

    public DataResult submitPaymentTermination(String firebaseHash, String payfortReference, boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        Result webResult = webProvider.requestTerminationSubmitPayment(firebaseHash, payfortReference, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseSubmitPaymentNative(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return submitPaymentTermination(firebaseHash, payfortReference, false);
                    }
                }
                triggerAuthenticator(result);
            }


            return result;
        }
    }

    public DataResult getTerminationKycDataNative(String firebaseHash, boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        Result webResult = webProvider.requestHelpcenterTerminationKycData(firebaseHash, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseTerminationKycDataResult(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return getTerminationKycDataNative(firebaseHash, false);
                    }
                }
                triggerAuthenticator(result);
            }

            return result;
        }
    }

    public DataResult getMigrationKycDataNative(String firebaseHash, boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        Result webResult = webProvider.requestHelpcenterMigrationKycData(firebaseHash, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseMigrationKycDataResult(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return getMigrationKycDataNative(firebaseHash, false);
                    }
                }
                triggerAuthenticator(result);
            }

            return result;
        }
    }

    public DataResult initiateTerminationNative(String firebaseHash, boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        // Despite the method name, this requests a token for termination and parses it with
        // parseInitiateTerminationNative.
        Result webResult = webProvider.requestHelpcenterTerminationIxrerexToken(firebaseHash, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseInitiateTerminationNative(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return initiateTerminationNative(firebaseHash, false);
                    }
                }
                triggerAuthenticator(result);
            }

            return result;
        }
    }

    public DataResult initiateMigrationNative(String firebaseHash, boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        // Mirror of initiateTerminationNative using the migration request and parser.
        Result webResult = webProvider.requestHelpcenterMigrationIxrerexToken(firebaseHash, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseInitiateMigrationNative(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return initiateMigrationNative(firebaseHash, false);
                    }
                }
                triggerAuthenticator(result);
            }

            return result;
        }
    }

    //endregion ----------------------------------------


    //region -- [Help Center] --
    public DataResult getHelpCenterHomeNative(boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        Result webResult = webProvider.requestHelpcenterHomeNative(getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseHelpcenterHomeNative(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return getHelpCenterHomeNative(false);
                    }
                }
                triggerAuthenticator(result);
            }


            // The survey cache is written only on success with data of the expected type.
            // Otherwise the earlier values stay, which are null before the first successful load.
            if (result.succeeded() && result.hasValidData(ParseProvider.HelpcenterHomeResult.class)) {
                // All three fields are replaced inside one lock, so a single write is never seen
                // half done. Separate getter calls can still straddle two writes.
                synchronized (lockObjectHelpCenter) {
                    question1 = ((ParseProvider.HelpcenterHomeResult) result.getData()).surveyContent.question1;
                    question2 = ((ParseProvider.HelpcenterHomeResult) result.getData()).surveyContent.question2;
                    listOfNegativeFeedbackResponses = ((ParseProvider.HelpcenterHomeResult) result.getData()).surveyContent.driversOptions;
                }
            }
            return result;
        }
    }

    /**
     * Unsigned variant: it sends no username or signature and has no auth retry or authenticator
     * call. It updates the same survey cache as the signed overload.
     */
    public DataResult getHelpCenterHomeNative() {
        Result webResult = webProvider.requestHelpcenterHomeNative();
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseHelpcenterHomeNative(webResult.getResponse());

            if (result.succeeded() && result.hasValidData(ParseProvider.HelpcenterHomeResult.class)) {
                synchronized (lockObjectHelpCenter) {
                    question1 = ((ParseProvider.HelpcenterHomeResult) result.getData()).surveyContent.question1;
                    question2 = ((ParseProvider.HelpcenterHomeResult) result.getData()).surveyContent.question2;
                    listOfNegativeFeedbackResponses = ((ParseProvider.HelpcenterHomeResult) result.getData()).surveyContent.driversOptions;
                }
            }
            return result;
        }
    }

    /**
     * Every read and write of the survey fields goes through lockObjectHelpCenter.
     */
    public String getQuestion1() {
        synchronized (lockObjectHelpCenter) {
            return question1;
        }
    }

    public String getQuestion2() {
        synchronized (lockObjectHelpCenter) {
            return question2;
        }
    }

    /**
     * Returns the stored list reference itself, so callers share the instance held here. Null
     * until a help center home load succeeds.
     */
    public ArrayList<String> getListOfNegativeFeedbackResponses() {
        synchronized (lockObjectHelpCenter) {
            return listOfNegativeFeedbackResponses;
        }
    }

    public DataResult submitHelpCenterArticleFeedbackNative(String rating, String articleId, boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        Result webResult = webProvider.requestHelpcenterSubmitArticleFeedback(rating, articleId, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseHelpcenterArticleFeedbackResponseNative(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return submitHelpCenterArticleFeedbackNative(rating, articleId, false);
                    }
                }
                triggerAuthenticator(result);
            }


            return result;
        }
    }

    public DataResult getHelpCenterSparkCentralTokenNative(boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        Result webResult = webProvider.requestHelpcenterSparkCentralToken(getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseHelpcenterSparkCentralTokenNative(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return getHelpCenterSparkCentralTokenNative(false);
                    }
                }
                triggerAuthenticator(result);
            }


            return result;
        }
    }

    /**
     * Unsigned variant: the parsed result is returned directly, and an auth error is neither
     * retried nor passed to triggerAuthenticator.
     */
    public DataResult getHelpCenterSparkCentralTokenNative() {
        Result webResult = webProvider.requestHelpcenterSparkCentralToken();
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseHelpcenterSparkCentralTokenNative(webResult.getResponse());
            return result;
        }
    }
    //endregion ----------------------------------------


    //region -- [Payment] --
    public DataResult getPaymentMethodsNative() {
        // The null input is never read by the worker's lambda. The CRM_ERROR result is handed to
        // startWork together with it.
        return getPaymentMethodsWorker.startWork(null, new DataResult(DataResult.DATACODE.CRM_ERROR));
    }

    /**
     * Private because callers go through getPaymentMethodsNative and its SingleWorker. A direct
     * call would skip that worker.
     */
    private DataResult getPaymentMethods(boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        Result webResult = webProvider.requestPaymentMethodsNative(getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parsePaymentMethodsNative(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return getPaymentMethods(false);
                    }
                }
                triggerAuthenticator(result);
            }


            return result;
        }
    }

    public DataResult getPaymentsNative(boolean getUpcomingPayments, boolean getOverduePayments, boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        // Both payment filters are passed through unchanged and kept the same on the retry.
        Result webResult = webProvider.requestPaymentsNative(getUpcomingPayments, getOverduePayments, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parsePaymentsNative(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return getPaymentsNative(getUpcomingPayments, getOverduePayments, false);
                    }
                }
                triggerAuthenticator(result);
            }


            return result;
        }
    }

    public DataResult getLastBillNative(boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        Result webResult = webProvider.requestLastBillNative(getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseLastBillNative(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        return getLastBillNative(false);
                    }
                }
                triggerAuthenticator(result);
            }


            return result;
        }
    }

    public DataResult downloadLastBill(String firebaseHash, String downloadToken, String contentLength) {
        // A null or empty contentLength returns NOTFOUND without any network call.
        if (contentLength != null && contentLength.length() != 0) {
            DeviceSignature signature = (new DeviceSignature()).computeSignature();

            // Success depends only on the transport result. The response is not parsed, so there
            // is no auth error check or re-login here.
            Result webResult = webProvider.requestLastBillDownload(firebaseHash, downloadToken, contentLength, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
            if (webResult.failed()) {
                return new DataResult(translateWebCode(webResult.getCode()));
            } else {
                return new DataResult(DataResult.DATACODE.SUCCESS);
            }

        } else {
            return new DataResult(DataResult.DATACODE.NOTFOUND);
        }
    }

    public DataResult submitPayment(boolean isSavedCardPayment, String savedCardFingerprint, String savedCardCardNum, String savedCardMonth, String savedCardYear,
                                    String newCardNumber, String newCardMonth, String newCardYear, String sevenDigitCode, String accountNumber, int prepaidBalance, int prepaidTopupAmount, boolean retryAfterLogin) {
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        Result webResult = webProvider.requestPaymentSubmitNative(isSavedCardPayment, savedCardFingerprint, savedCardCardNum, savedCardMonth, savedCardYear,
                newCardNumber, newCardMonth, newCardYear, sevenDigitCode, accountNumber, prepaidBalance, prepaidTopupAmount, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseSubmitPaymentNative(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        // The retry resends the full card and amount details after re-login. It
                        // runs only when the first response was parsed as an auth error.
                        return submitPayment(isSavedCardPayment, savedCardFingerprint, savedCardCardNum, savedCardMonth, savedCardYear, newCardNumber, newCardMonth, newCardYear, sevenDigitCode, accountNumber, prepaidBalance, prepaidTopupAmount, false);
                    }
                }
                triggerAuthenticator(result);
            }

            return result;
        }
    }

    public DataResult submitSamsungPay(String paymentAmount, String accountId, String saveEnableAddCardRegistration, String tokenData, String tokenPan,
                                       String tokenStartDate, String tokenExpiryDate, String additionalBinNumber, String currency, boolean retryAfterLogin){
        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        // Amount and currency go out as strings exactly as given; nothing is validated or
        // converted here.
        Result webResult = webProvider.requestSamsungPaySubmitNative(paymentAmount,accountId,saveEnableAddCardRegistration,tokenData, tokenPan, tokenStartDate,
                tokenExpiryDate, additionalBinNumber, currency, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if (webResult.failed()) {
            return new DataResult(translateWebCode(webResult.getCode()));
        } else {
            DataResult result = parseProvider.parseSamsungPayPaymentStatusNative(webResult.getResponse());

            if (result.isAuthError()) {
                if (retryAfterLogin) {
                    result = autoLoginNative(false);
                    if (result.succeeded()) {
                        // Same single retry as the other calls, repeating the token payment with
                        // identical arguments.
                        return submitSamsungPay(paymentAmount, accountId, saveEnableAddCardRegistration, tokenData, tokenPan, tokenStartDate, tokenExpiryDate, additionalBinNumber, currency, false);
                    }
                }
                triggerAuthenticator(result);
            }

            return result;
        }
    }

    //endregion ----------------------------------------

}
