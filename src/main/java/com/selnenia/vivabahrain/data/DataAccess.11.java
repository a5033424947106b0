package com.selnenia.vivabahrain.data;

import android.graphics.Bitmap;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.selnenia.vivabahrain.data.providers.WebProvider;
import com.selnenia.vivabahrain.feature.addons.revamp.model.AddonBenefit;
import com.selnenia.vivabahrain.lib.Result;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import org.json.JSONArray;

/*
 * Network request methods for payments, plans, eSIM orders, SIM replacement
 * and feedback. Each method signs a request, calls the web provider, parses
 * the response and retries once after a fresh login when the session has
 * expired.
 */
public class DataAccess {

    /**
     * Each DataAccess instance owns one web provider and one parser. Every request method below
     * goes through these two.
     */
    private final WebProvider webProvider = new WebProvider();
    private final ParseProvider parseProvider = new ParseProvider();

    /**
     * Holds the timestamp, device UUID and HMAC-SHA256 signature that every signed request sends.
     * The constructor fills in the timestamp and UUID. The signature is only filled in by
     * computeSignature().
     */
    public static class DeviceSignature {
        public long timestamp;
        public String deviceUUID;
        public String signature;

        public DeviceSignature() {
            super();
            // The timestamp is in whole seconds, not milliseconds. Integer division drops the
            // remainder: 1700000000123 ms becomes 1700000000.
            this.timestamp = new Date().getTime() / 1000;
            this.deviceUUID = DataAccess.getInstance().getDeviceUUID();
        }

        /**
         * Reads the token at call time, so a signature built after auto-login is keyed with the
         * refreshed token. For that reason every retry below starts over and builds a new
         * DeviceSignature instead of reusing the old one.
         */
        public DeviceSignature computeSignature() {
            // Lets get the signature
            final String token = (String) DataAccess.getInstance()
                    .getPreference(PreferencesProvider.PreferenceType.TOKEN);
            // If either the device UUID or the token is null, signature stays null and the request
            // is still sent with a null signature. No exception is raised here.
            if (this.deviceUUID != null && token != null) {
                // The signed text is the UUID followed directly by the decimal timestamp, with no
                // separator. For example, UUID "abc" and timestamp 1700000000 give
                // "abc1700000000".
                this.signature = Environment.hashMac("HmacSHA256",
                        this.deviceUUID + this.timestamp, token);
            }
            // Returns this so a caller can construct and sign in one expression.
            return this;
        }

    }

    // Payment Methods
    public DataResult getManagePaymentMethods(boolean autoLogin) {
        // Lists the user's payment methods. Needs a current profile with a username. With
        // autoLogin set, one auth error triggers a fresh login and a single repeat of the call.
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestManagePaymentMethodsNative(
                this.getCurrentProfile().getUsername(), sig.deviceUUID,
                sig.timestamp, sig.signature);
        // A transport failure returns here before parsing. Only a parsed auth error leads to
        // auto-login, so network errors are never retried.
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider
                .parseManagePaymentMethodsResult(data.getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                // Passing false to the recursive call below limits retries to one. A second auth
                // error is then reported instead of looping. If auto-login fails, result now holds
                // the login failure, so that is what reaches triggerAuthenticator, not the
                // original response.
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return getManagePaymentMethods(false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    public DataResult getPaymentMethodGatewayUrl(boolean autoLogin) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestPaymentMethodGatewayNative(
                this.getCurrentProfile().getUsername(), sig.deviceUUID,
                sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider
                .parsePaymentMethodsGatewayResult(data.getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return getPaymentMethodGatewayUrl(false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    /**
     * Sends the "add" action with a null card ID. The update method sends "update" with the card
     * ID through the same web call and parser.
     */
    public DataResult addNewPaymentMethod(HashMap<String, String> params,
                                          boolean autoLogin) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestSavePaymentMethodNative("add",
                null, params, this.getCurrentProfile().getUsername(),
                sig.deviceUUID, sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseSavePaymentMethodResult(data
                .getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return addNewPaymentMethod(params, false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    /**
     * Shares the save endpoint and parser with addNewPaymentMethod. Only the action string and
     * cardId differ.
     */
    public DataResult updateNewPaymentMethod(String cardId, HashMap<String, String> params, boolean autoLogin) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestSavePaymentMethodNative(
                "update", cardId, params,
                this.getCurrentProfile().getUsername(), sig.deviceUUID,
                sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseSavePaymentMethodResult(data
                .getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return updateNewPaymentMethod(cardId, params, false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    /**
     * Both the card ID and the payment ID are sent. The retry repeats the call with the same pair.
     */
    public DataResult deletePaymentMethod(String cardId, String paymentId, boolean autoLogin) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestDeletePaymentMethodNative(cardId, paymentId,
                this.getCurrentProfile().getUsername(), sig.deviceUUID,
                sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseDeletePaymentMethodResult(data
                .getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return deletePaymentMethod(cardId, paymentId, false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    /**
     * The login flag plays the same role as autoLogin in the other methods: true allows one
     * re-login and retry.
     */
    public DataResult getReconnectionLines(boolean login) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestReconnectionlinesNative(this.getCurrentProfile().getUsername(),
                sig.deviceUUID, sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseReconnectionLinesResult(data.getResponse());
        if (result.isAuthError()) {
            // autologin
            if (login) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return getReconnectionLines(false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    /**
     * The msisdn picks the line to reconnect. The signature still belongs to the logged-in user.
     */
    public DataResult reconnectLine(String msisdn, boolean login) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestLineReconnectNative(msisdn,
                this.getCurrentProfile().getUsername(), sig.deviceUUID, sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider
                .parseLineReconnectionResult(data.getResponse());
        if (result.isAuthError()) {
            // autologin
            if (login) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return reconnectLine(msisdn, false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    /**
     * Signed variant for logged-in users. The same parser is used as in the guest overload, so
     * both return the same result shape.
     */
    public DataResult isEsimOrderStatusCompleted(final String orderId,
                                                 final boolean autoLogin) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestOrderStatusNative(orderId, this
                        .getCurrentProfile().getUsername(), sig.deviceUUID, sig.timestamp,
                sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseOrderStatusResult(data.getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return isEsimOrderStatusCompleted(orderId, false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    /**
     * Guest variant. The encrypted contact identifies the caller instead of a signature. There is
     * no auth-error handling and no retry.
     */
    public DataResult isEsimOrderStatusCompleted(final String orderId, String encryptedContact) {
        final Result data = webProvider.requestOrderStatusNative(orderId, encryptedContact);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        return parseProvider.parseOrderStatusResult(data.getResponse());
    }

    //My Orders
    public DataResult getMyOrders(boolean autoLogin) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestMyOrdersNative(this
                        .getCurrentProfile().getUsername(), sig.deviceUUID, sig.timestamp,
                sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseMyOrdersResult(data
                .getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return getMyOrders(false);
                }
            }
            // display auth error
            if (!Environment.SWALLOW_AUTH_ERROR) {
                triggerAuthenticator(result);
            }
        }
        return result;
    }

    public DataResult trackOrder(final String orderId, final String encryptedContact, boolean autoLogin) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        Result data;
        // Logged-in users get the signed request. Guests send only the order ID and encrypted
        // contact.
        if (getCurrentProfile().isLoggedIn()) {
            data = webProvider.requestTrackOrderNative(orderId, encryptedContact, this
                            .getCurrentProfile().getUsername(), sig.deviceUUID, sig.timestamp,
                    sig.signature);
        } else {
            data = webProvider.requestTrackOrderNative(orderId, encryptedContact);
        }
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseOrderTrackResult(data.getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    // Retries with the same encrypted contact. After a successful login the
                    // profile is expected to be logged in, so the retry takes the signed branch.
                    return trackOrder(orderId, encryptedContact, false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    // My Plans
    public DataResult getMyPlans(boolean autoLogin) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestMyPlansNative(this
                .getCurrentProfile().getUsername(), sig.deviceUUID, sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseMyPlansResult(data
                .getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return getMyPlans(false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    /**
     * planAddon is only handed to the parser together with the response. It is not part of the
     * request. The retry passes the same map.
     */
    public DataResult getMyPrepaidPlan(final String planID, final HashMap<String, AddonBenefit> planAddon, final boolean downAndUp, boolean autoLogin) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestMyPrepaidPlanNative(
                planID, downAndUp, this.getCurrentProfile().getUsername(), sig.deviceUUID,
                sig.timestamp, sig.signature
        );
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseMyPrepaidPlanResult(planAddon, data
                .getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return getMyPrepaidPlan(planID, planAddon, downAndUp, false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    public DataResult getMyPostpaidPlan(final String msisdn, boolean autoLogin) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestMyPostpaidPlanNative(msisdn, this
                .getCurrentProfile().getUsername(), sig.deviceUUID, sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseMyPostpaidPlanResult(data
                .getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return getMyPostpaidPlan(msisdn, false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    /**
     * Chooses the signed, username-based request when logged in, and the reference-based request
     * otherwise. The reference is only sent on the guest path.
     */
    public DataResult confirmFingerprintNative(final String reference, final byte[] signatureJpeg, byte[] strippedImage, boolean autoLogin) {
        Result data;
        if (getCurrentProfile().isLoggedIn()) {
            final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                    .computeSignature();
            data = webProvider.requestConfirmFingerprintNative(signatureJpeg, strippedImage, getCurrentProfile().getUsername(), sig.deviceUUID, sig.timestamp, sig.signature);
        } else {
            data = webProvider.requestConfirmFingerprintNative(reference, signatureJpeg, strippedImage);
        }
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseFingerprintUploadNative(data
                .getResponse());
        // autologin
        if (result.isTokenExpiredForEkyc() && autoLogin) {
            result = autoLoginNative(false);
            if (result.succeeded()) {
                return confirmFingerprintNative(reference, signatureJpeg, strippedImage, false);
            }
        }
        return result;
    }

    /**
     * Unsigned call with no session handling. An auth error in the parsed result goes back to the
     * caller unchanged.
     */
    public DataResult changeSimType(final String iccid, String simType) {
        Result data = webProvider.requestChangeSimTypeNative(iccid, simType);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseChangeSimTypeNative(data.getResponse());
        return result;
    }

    /**
     * Compresses the bitmap without a null check, so the caller must pass a non-null bitmap. This
     * overload sends no device signature and has no auto-login.
     */
    public DataResult confirmSignatureNative(final String reference, Bitmap signature) {
        final ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
        // JPEG quality is 75 on the 0–100 scale. The three-argument overload uses the same value.
        signature.compress(Bitmap.CompressFormat.JPEG, 75, imageStream);
        final byte[] signatureJpeg = imageStream.toByteArray();
        Result data = webProvider.requestConfirmSignatureNative(reference,
                signatureJpeg);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseSignatureUploadNative(data
                .getResponse());
        return result;
    }

    /**
     * A null bitmap is allowed here and sends null image bytes. The retry passes the original
     * Bitmap, so it is compressed again rather than reusing the bytes.
     */
    public DataResult confirmSignatureNative(final String reference, Bitmap signature, boolean autoLogin) {
        byte[] signatureJpeg = null;
        if (signature != null) {
            final ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
            signature.compress(Bitmap.CompressFormat.JPEG, 75, imageStream);
            signatureJpeg = imageStream.toByteArray();
        }
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestConfirmSignatureNative(reference,
                signatureJpeg, getCurrentProfile().getUsername(), sig.deviceUUID, sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseSignatureUploadNative(data
                .getResponse());
        // autologin
        if (result.isTokenExpiredForEkyc() && autoLogin) {
            result = autoLoginNative(false);
            if (result.succeeded()) {
                return confirmSignatureNative(reference, signature, false);
            }
        }
        return result;
    }

    // ESIM Details
    public DataResult getEsimProfileDetailsByOrderId(String orderId, boolean autoLogin) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        Result data = webProvider.requestESimProfileDetails(orderId, getCurrentProfile().getUsername(), sig.deviceUUID, sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseEsimProfileDetailsByOrderId(data.getResponse());
        // autologin
        if (result.isTokenExpiredForEkyc() && autoLogin) {
            result = autoLoginNative(false);
            if (result.succeeded()) {
                return getEsimProfileDetailsByOrderId(orderId, false);
            }
        }
        return result;
    }

    /**
     * Guest variant of the lookup above. It is unsigned and has no retry.
     */
    public DataResult getGuestEsimProfileDetailsByOrderId(String orderId, String encryptedContact) {
        Result data = webProvider.requestESimProfileDetails(orderId, encryptedContact);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseEsimProfileDetailsByOrderId(data.getResponse());
        return result;
    }

    public DataResult validateSimCode(String simType, final boolean autoLogin) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestValidateSimCode(simType, getCurrentProfile().getUsername(), sig.deviceUUID, sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseValidateSimCodeResult(data.getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return validateSimCode(simType, false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    /**
     * Guest variant keyed by the encrypted contact. It is unsigned and has no retry.
     */
    public DataResult validateSimCode(String simType, String encryptedContact) {
        final Result data = webProvider.requestValidateSimCode(simType, encryptedContact);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseValidateSimCodeResult(data.getResponse());
        return result;
    }

    // Feedback
    public DataResult initFeedback(final boolean autoLogin) {
        // Signed call with the usual single auto-login retry. Auth errors that are left over are
        // shown through triggerAuthenticator.
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestFeedbackInit(this.getCurrentProfile().getUsername(), sig.deviceUUID, sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseFeedbackInit(data.getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return initFeedback(false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    /**
     * The categories list must be non-null. It is sent as a JSON array string: an empty list gives
     * "[]", and ["a","b"] gives ["a","b"]. Duplicates are kept as they are.
     */
    public DataResult submitFeedback(final int sentiment, final String feedback, final ArrayList<String> categories, final String email, final boolean autoLogin) {
        final JSONArray jsonList = new JSONArray();
        for (String category : categories) {
            jsonList.put(category);
        }
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestSubmitFeedback(sentiment, feedback, jsonList.toString(), email,
                this.getCurrentProfile().getUsername(), sig.deviceUUID, sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseResponseNative(data.getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    // Passes the original list, so the JSON array is rebuilt on the retry.
                    return submitFeedback(sentiment, feedback, categories, email, false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    // SIM Replace
    public DataResult getSimReplaceEligibility(final String msisdn, boolean autoLogin) {
        // Eligibility check for the given msisdn, signed as the current user.
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature().computeSignature();
        final Result data = webProvider.requestSimReplaceEligibility(msisdn, getCurrentProfile().getUsername(), sig.deviceUUID, sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseSimReplaceEligibilityResult(data.getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return getSimReplaceEligibility(msisdn, false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    public DataResult initiateSimReplace(final String msisdn, boolean autoLogin) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestSimReplaceInitiate(msisdn, getCurrentProfile().getUsername(), sig.deviceUUID, sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseSimReplaceInitiateResult(data.getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return initiateSimReplace(msisdn, false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    public DataResult getSimReplaceKycData(final String msisdn, boolean autoLogin) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        // The flow tag is fixed to "sim_replace" for this request.
        final Result data = webProvider.requestSimKycData(msisdn, "sim_replace", getCurrentProfile().getUsername(), sig.deviceUUID, sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseSimKycDataResult(data.getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return getSimReplaceKycData(msisdn, false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    /**
     * Full overload that also sends the billing address fields. The retry keeps all of them.
     */
    public DataResult submitPaymentSimChange(final String transactionId, final String msisdn, final String paymentSubtypeId, final String paymentIdentifier,
                                             final String expiryMonth, final String expiryYear, final String paymentType,
                                             final String street, final String flatNo, final String countryCode,
                                             final String state, final String postcode, boolean autoLogin) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestSimReplaceSubmitPayment(transactionId, paymentSubtypeId, msisdn, paymentIdentifier, expiryMonth, expiryYear, paymentType, street, flatNo, countryCode,
                state, postcode, getCurrentProfile().getUsername(), sig.deviceUUID, sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseSubmitPaymentNative(data.getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return submitPaymentSimChange(transactionId, msisdn, paymentSubtypeId, paymentIdentifier, expiryMonth, expiryYear, paymentType, street, flatNo, countryCode,
                            state, postcode, false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

    /**
     * Short overload. The five address fields are sent as null. The retry calls this same
     * overload, so they stay null.
     */
    public DataResult submitPaymentSimChange(final String transactionId, final String msisdn, final String paymentSubtypeId, final String paymentIdentifier,
                                             final String expiryMonth, final String expiryYear, final String paymentType, boolean autoLogin) {
        final DataAccess.DeviceSignature sig = new DataAccess.DeviceSignature()
                .computeSignature();
        final Result data = webProvider.requestSimReplaceSubmitPayment(transactionId, paymentSubtypeId, msisdn, paymentIdentifier, expiryMonth, expiryYear, paymentType,
                null, null, null, null, null, getCurrentProfile().getUsername(), sig.deviceUUID, sig.timestamp, sig.signature);
        if (data.failed()) {
            return new DataResult(translateWebCode(data.getCode()));
        }
        DataResult result = parseProvider.parseSubmitPaymentNative(data.getResponse());
        if (result.isAuthError()) {
            // autologin
            if (autoLogin) {
                result = autoLoginNative(false);
                if (result.succeeded()) {
                    return submitPaymentSimChange(transactionId, msisdn, paymentSubtypeId, paymentIdentifier, expiryMonth, expiryYear, paymentType, false);
                }
            }
            // display auth error
            triggerAuthenticator(result);
        }
        return result;
    }

}
