package com.selnenia.vivabahrain.data.providers;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.feature.payment.model.BillingAccount;
import com.selnenia.vivabahrain.feature.payment.model.PaymentLine;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;
import com.selnenia.vivabahrain.feature.payment.model.PaymentRecipient;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns payment-related JSON responses into DataResult objects. In every parser, a null or empty
 * string gives PARSEERROR without parsing. Malformed JSON or a missing or non-numeric "success" is
 * caught and returned as DataResult(e). A success value other than 1 goes to parseFailure, and
 * anything else succeeds with a typed payload.
 */
public class ParseProvider {

    @SuppressWarnings("WeakerAccess")
    public class PaymentsResult {
        public ArrayList<BillingAccount> billingAccounts = new ArrayList<>();
        public ArrayList<PaymentLine> paymentLines = new ArrayList<>();
        public ArrayList<PaymentMethod> paymentMethods = new ArrayList<>();
        public boolean autoSubscribeEnabled = true;
        public boolean hasQuestMilestone = false;
        public String autoSubscribeLink = null;
        public String billDate = null;
        public String billDueDate = null;
        public AccountSummaryNudgeResult nudge = null;
        @SuppressWarnings("WeakerAccess")
        public BigDecimal minimumPostpaidAmount = BigDecimal.ZERO;
    }

    @SuppressWarnings("WeakerAccess")
    public class AccountSummaryNudgeResult {
        public String title = null;
        public String description = null;
        @SuppressWarnings("WeakerAccess")
        public String text = null;
        @SuppressWarnings("WeakerAccess")
        public String color = null;
        public String type = null;
        public BigDecimal discount = BigDecimal.ZERO;

        public boolean isPrepaidToPost() {
            return (type != null && type.equalsIgnoreCase("PRE_TO_POST"));
        }
    }

    /**
     * The -1 and -1.0 defaults remain whenever a parser leaves a field unset, e.g.
     * paymentDetailsTotalAmount when payment_details is absent.
     */
    public static class PaymentStatusResult {
        public int transactionSuccess = -1;
        public int addonActivationStatus = -1;
        public String transactionID = null;
        public boolean hasPaymentDetails = false;
        public String registerCCMessage = null;
        public String email = null;
        public double paymentDetailsTotalAmount = -1.0;
        public String paymentDetailsServiceType = null;
        public String paymentDetailsDate = null;
        public String paymentDetailsTime = null;
        public String paymentDetailsType = null;
        public String paymentDetailsSubChannel = null;
        public boolean isBusiness = false;
        public ArrayList<PaymentRecipient> paymentDetailsRecipients = new ArrayList<>();
        public int nudgeSuccess = -1;
    }

    public static class PayPlatformSubmitResult {
        public String transactionId;
        public BigDecimal amount = null;
    }

    public static class PaymentNewCardResult {
        public String redirectUrl = null;
        public String cancelUrl = null;
        public String paymentForm = null;
    }

    @SuppressWarnings("WeakerAccess")
    public class PaymentSavedCardResult {
        public String transactionID = null;
        public String requestorMsisdn = null;
        public int statusCode;
        public String statusDescription = null;
        public BigDecimal amount = null;
    }

    public class LastBillResult {
        public String displayDate = null;
        public double amount = -1.0;
        public String pdf = null;
    }

    public DataResult parsePaymentMethodsNative(final String responseString) {
        // Empty input is reported as PARSEERROR. Malformed JSON instead reaches the catch and
        // carries the parser's exception.
        if (responseString != null && responseString.length() != 0) {
            try {
                JSONObject jsonObj = new JSONObject(responseString);
                // getInt throws when "success" is missing or not numeric; the outer catch then
                // returns the exception as the result.
                if (jsonObj.getInt("success") != 1) {
                    return parseFailure(jsonObj);
                }
                PaymentsResult result = new PaymentsResult();
                if (jsonObj.has("payment_methods") && !jsonObj.isNull("payment_methods")) {
                    // The list may arrive as an array or as an object keyed by id. optJSONArray
                    // returns null for the object form, which is then read below. A value that is
                    // neither type makes getJSONObject throw and fails the whole parse.
                    JSONArray obj = jsonObj.optJSONArray("payment_methods");
                    if (obj != null) {
                        for (int i = 0; i < obj.length(); i++) {
                            try {
                                PaymentMethod m = PaymentMethod.createObject(obj.getJSONObject(i));
                                // Only entries passing isValid are kept here, while
                                // parsePaymentsNative keeps every entry that parses.
                                if (m.isValid()) {
                                    result.paymentMethods.add(m);
                                }
                            } catch (Exception e) {
                                //there was a problem parsing one service, let that not stop the rest of the list from displaying.
                                if (Environment.STAGING) {
                                    // Rethrowing here skips the per-entry tolerance. The outer
                                    // catch turns it into a failed DataResult, so in staging one
                                    // bad entry fails the whole response instead of being dropped.
                                    throw e;//in case of development crash immediately herE
                                }
                            }
                        }
                    } else {
                        JSONObject objS = jsonObj.getJSONObject("payment_methods");
                        for (Iterator<String> iter = objS.keys(); iter.hasNext(); ) {
                            String kS = iter.next();
                            try {
                                // In the object form the key is passed along with the entry, which
                                // is not done for lines or billing accounts.
                                PaymentMethod m = PaymentMethod.createObject(objS.getJSONObject(kS), kS);
                                if (m.isValid()) {
                                    result.paymentMethods.add(m);
                                }
                            } catch (Exception e) {
                                //there was a problem parsing one service, let that not stop the rest of the list from displaying.
                                if (Environment.STAGING) {
                                    throw e;//in case of development crash immediately herE
                                }
                            }
                        }
                    }
                }
                return new DataResult().succeeds(result);
            } catch (Exception e) {
                return new DataResult(e);
            }
        }
        return new DataResult(DataResult.DATACODE.PARSEERROR);
    }

    public DataResult parsePaymentsNative(final String responseString) {
        if (responseString != null && responseString.length() != 0) {
            try {
                JSONObject jsonObj = new JSONObject(responseString);
                if (jsonObj.getInt("success") != 1) {
                    return parseFailure(jsonObj);
                }
                PaymentsResult result = new PaymentsResult();
                // This always overwrites the field's true default, so that default only survives
                // in results from parsePaymentMethodsNative.
                result.autoSubscribeEnabled = StcObject.readBoolean(jsonObj, "autosubscribe_enabled", false);
                result.hasQuestMilestone = StcObject.readBoolean(jsonObj, "has_quest_milestone", false);
                result.autoSubscribeLink = StcObject.readString(jsonObj, "auto_subscribe_link", false);
                // The -1.0 fallback means a missing minimum_postpaid_amount yields -1.0, not the
                // field's ZERO default. BigDecimal.valueOf goes through Double.toString, so 0.1
                // stays 0.1 rather than its binary expansion.
                result.minimumPostpaidAmount = BigDecimal.valueOf(StcObject.readDouble(jsonObj, "minimum_postpaid_amount", -1.0, false));

                // optJSONObject yields null when account_summary is missing or not an object,
                // leaving both bill dates null.
                JSONObject summary = jsonObj.optJSONObject("account_summary");
                if (summary != null) {
                    result.billDate = StcObject.readString(summary, "bill_date", false);
                    result.billDueDate = StcObject.readString(summary, "bill_due_date", false);
                }

                if (jsonObj.has("msisdns") && !jsonObj.isNull("msisdns")) {
                    //msisdns/paymentlines
                    JSONArray obj = jsonObj.optJSONArray("msisdns");
                    if (obj != null) {
                        for (int i = 0; i < obj.length(); i++) {
                            try {
                                PaymentLine m = PaymentLine.createObject(obj.getJSONObject(i));
                                result.paymentLines.add(m);
                            } catch (Exception e) {
                                //there was a problem parsing one service, let that not stop the rest of the list from displaying.
                                if (Environment.STAGING) {
                                    throw e;//in case of development crash immediately herE
                                }
                            }
                        }
                    } else {
                        JSONObject objS = jsonObj.getJSONObject("msisdns");
                        for (Iterator<String> iter = objS.keys(); iter.hasNext(); ) {
                            String kS = iter.next();
                            try {
                                PaymentLine m = PaymentLine.createObject(objS.getJSONObject(kS));
                                result.paymentLines.add(m);
                            } catch (Exception e) {
                                //there was a problem parsing one service, let that not stop the rest of the list from displaying.
                                if (Environment.STAGING) {
                                    throw e;//in case of development crash immediately herE
                                }
                            }
                        }
                    }
                }

                if (jsonObj.has("payment_methods") && !jsonObj.isNull("payment_methods")) {
                    JSONArray obj = jsonObj.optJSONArray("payment_methods");
                    if (obj != null) {
                        for (int i = 0; i < obj.length(); i++) {
                            try {
                                PaymentMethod m = PaymentMethod.createObject(obj.getJSONObject(i));
                                result.paymentMethods.add(m);
                            } catch (Exception e) {
                                //there was a problem parsing one service, let that not stop the rest of the list from displaying.
                                if (Environment.STAGING) {
                                    throw e;//in case of development crash immediately herE
                                }
                            }
                        }
                    } else {
                        JSONObject objS = jsonObj.getJSONObject("payment_methods");
                        for (Iterator<String> iter = objS.keys(); iter.hasNext(); ) {
                            String kS = iter.next();
                            try {
                                PaymentMethod m = PaymentMethod.createObject(objS.getJSONObject(kS), kS);
                                result.paymentMethods.add(m);
                            } catch (Exception e) {
                                //there was a problem parsing one service, let that not stop the rest of the list from displaying.
                                if (Environment.STAGING) {
                                    throw e;//in case of development crash immediately herE
                                }
                            }
                        }
                    }
                }

                if (jsonObj.has("billing_accounts") && !jsonObj.isNull("billing_accounts")) {
                    JSONArray obj = jsonObj.optJSONArray("billing_accounts");
                    if (obj != null) {
                        for (int i = 0; i < obj.length(); i++) {
                            try {
                                BillingAccount m = BillingAccount.createObject(obj.getJSONObject(i));
                                result.billingAccounts.add(m);
                            } catch (Exception e) {
                                //there was a problem parsing one service, let that not stop the rest of the list from displaying.
                                if (Environment.STAGING) {
                                    throw e;//in case of development crash immediately herE
                                }
                            }
                        }
                    } else {
                        JSONObject objS = jsonObj.getJSONObject("billing_accounts");
                        for (Iterator<String> iter = objS.keys(); iter.hasNext(); ) {
                            String kS = iter.next();
                            try {
                                BillingAccount m = BillingAccount.createObject(objS.getJSONObject(kS));
                                result.billingAccounts.add(m);
                            } catch (Exception e) {
                                //there was a problem parsing one service, let that not stop the rest of the list from displaying.
                                if (Environment.STAGING) {
                                    throw e;//in case of development crash immediately herE
                                }
                            }
                        }
                    }
                }

                if (jsonObj.has("nudge_text")) {
                    // Created only when nudge_text is present; otherwise result.nudge stays null.
                    AccountSummaryNudgeResult nudge = new AccountSummaryNudgeResult();
                    nudge.text = StcObject.readString(jsonObj, "nudge_text", false);
                    // Splits at the first "!" and keeps it in the title, so "Save 20%! Switch now"
                    // gives title "Save 20%!" and description "Switch now". If "!" is the last
                    // character, the description is an empty string; if there is no "!", the
                    // description stays null.
                    if (nudge.text.contains("!")) {
                        nudge.title = nudge.text.substring(0, nudge.text.indexOf("!") + 1);
                        nudge.description = nudge.text.substring(nudge.text.indexOf("!") + 1).trim();
                    } else {
                        nudge.title = nudge.text;
                    }

                    nudge.color = StcObject.readColorString(jsonObj, "nudge_color", "#a54ee1", false);
                    nudge.type = StcObject.readString(jsonObj, "nudge_type", false);
                    final double discountT = StcObject.readDouble(jsonObj, "nudge_discount", false);
                    // Both -1 and -999 are treated as no discount here and leave discount at
                    // BigDecimal.ZERO. Any other value, including 0, is copied.
                    if ((discountT != -1) && (discountT != -999)) {
                        nudge.discount = BigDecimal.valueOf(discountT);
                    }
                    result.nudge = nudge;
                }

                return new DataResult().succeeds(result);
            } catch (Exception e) {
                return new DataResult(e);
            }
        }
        return new DataResult(DataResult.DATACODE.PARSEERROR);
    }

    public DataResult parseLastBillNative(final String responseString) {
        if (responseString != null && responseString.length() != 0) {
            try {
                JSONObject jsonObj = new JSONObject(responseString);
                if (jsonObj.getInt("success") != 1) {
                    return parseFailure(jsonObj);
                }
                LastBillResult result = new LastBillResult();
                result.amount = StcObject.readDouble(jsonObj, "amount", false);
                result.displayDate = StcObject.readString(jsonObj, "display_date", false);
                result.pdf = StcObject.readString(jsonObj, "pdf", false);

                return new DataResult().succeeds(result);
            } catch (Exception e) {
                return new DataResult(e);
            }
        }
        return new DataResult(DataResult.DATACODE.PARSEERROR);
    }

    public DataResult parseSubmitPaymentNative(final String responseString) {
        if (responseString != null && !responseString.isEmpty()) {
            try {
                JSONObject jsonObj = new JSONObject(responseString);
                if (jsonObj.getInt("success") != 1) {
                    return parseFailure(jsonObj);
                }
                Object paymentResult;
                String resultTransactionId = StcObject.readString(jsonObj, "transaction_id", false);
                // The result type depends on whether transaction_id is present. Without it the
                // payload is a PaymentNewCardResult, with it a PaymentSavedCardResult, so callers
                // must check the payload's runtime type.
                if (resultTransactionId == null) {//we are registering and paying

                    PaymentNewCardResult result = new PaymentNewCardResult();
                    paymentResult = result;

                    result.redirectUrl = StcObject.readString(jsonObj, "redirect_url", true);
                    result.cancelUrl = StcObject.readString(jsonObj, "cancel_url", true);
                    result.paymentForm = StcObject.readString(jsonObj, "payment_form", true);
                } else {//paying with saved card
                    PaymentSavedCardResult result = new PaymentSavedCardResult();
                    paymentResult = result;

                    result.transactionID = StcObject.readString(jsonObj, "transaction_id", true);
                    result.requestorMsisdn = StcObject.readString(jsonObj, "requestor_msisdn", true);
                    result.statusCode = StcObject.readInteger(jsonObj, "status_code", true);
                    result.statusDescription = StcObject.readString(jsonObj, "status_description", true);
                }
                return new DataResult().succeeds(paymentResult);
            } catch (Exception e) {
                return new DataResult(e);
            }
        }
        return new DataResult(DataResult.DATACODE.PARSEERROR);
    }

    public DataResult parseSubmitBenefitPayNative(final String responseString) {
        if (responseString != null && !responseString.isEmpty()) {
            try {
                JSONObject jsonObj = new JSONObject(responseString);
                if (jsonObj.getInt("success") != 1) {
                    return parseFailure(jsonObj);
                }

                PayPlatformSubmitResult paymentResult = new PayPlatformSubmitResult();
                paymentResult.transactionId = StcObject.readString(jsonObj, "transaction_id", true);
                double tempTotalAmount = StcObject.readDouble(jsonObj, "amount", -1.0, false);
                if (tempTotalAmount > 0) {
                    // Only positive amounts are kept, so amount stays null for a missing, zero or
                    // negative value. DECIMAL32 keeps 7 significant digits with HALF_EVEN, e.g.
                    // 12.3456789 becomes 12.34568 and 1234567.891 becomes 1234568.
                    paymentResult.amount = BigDecimal.valueOf(tempTotalAmount).round(MathContext.DECIMAL32);
                }
                return new DataResult().succeeds(paymentResult);
            } catch (Exception e) {
                return new DataResult(e);
            }
        }
        return new DataResult(DataResult.DATACODE.PARSEERROR);
    }

    public DataResult parsePaymentStatusNative(final String responseString) {
        if (responseString != null && responseString.length() != 0) {
            try {
                JSONObject jsonObj = new JSONObject(responseString);
                if (jsonObj.getInt("success") != 1) {
                    DataResult errorRes = parseFailure(jsonObj);
                    int transactionSuccess = StcObject.readInteger(jsonObj, "transaction_success", -1, false);
                    // A transaction_success of 0 replaces the code from parseFailure with
                    // TRANSACTION_ERROR, so a failed transaction can be told apart from other
                    // failures. Any other value, including an absent one (read as -1), keeps the
                    // parseFailure code.
                    if (transactionSuccess == 0) {
                        errorRes.setCode(DataResult.DATACODE.TRANSACTION_ERROR);
                    }
                    return errorRes;
                }
                PaymentStatusResult result = new PaymentStatusResult();
                // On this path the fallback is 1, unlike the -1 used when reading the failure
                // path.
                result.transactionSuccess = StcObject.readInteger(jsonObj, "transaction_success", 1, false);
                result.email = StcObject.readString(jsonObj, "email", false);
                result.hasPaymentDetails = StcObject.readBoolean(jsonObj, "has_payment_details", false);
                result.isBusiness = StcObject.readBoolean(jsonObj, "is_business", false);
                result.registerCCMessage = StcObject.readString(jsonObj, "registercc_message", false);
                result.transactionID = StcObject.readString(jsonObj, "transaction_id", false);
                result.addonActivationStatus = StcObject.readInteger(jsonObj, "addon_activation_status", -1, false);
                result.nudgeSuccess = StcObject.readInteger(jsonObj, "nudge_success", -1, false);
                if (jsonObj.has("payment_details") && !jsonObj.isNull("payment_details")) {
                    JSONObject paymentDetails = jsonObj.optJSONObject("payment_details");
                    if (paymentDetails != null) {
                        result.paymentDetailsServiceType = StcObject.readString(paymentDetails, "service_type", false);
                        result.paymentDetailsDate = StcObject.readString(paymentDetails, "date", false);
                        result.paymentDetailsTime = StcObject.readString(paymentDetails, "time", false);
                        result.paymentDetailsType = StcObject.readString(paymentDetails, "payment_type", false);
                        result.paymentDetailsSubChannel = StcObject.readString(paymentDetails, "sub_channel", false);
                        // Rounded to 7 significant digits before converting back, e.g.
                        // 10.123456789 gives 10.12346. This falls back to 0.0 when total_amount is
                        // missing, whereas the field keeps -1.0 when payment_details itself is
                        // missing or not an object.
                        result.paymentDetailsTotalAmount = BigDecimal.valueOf(StcObject.readDouble(paymentDetails, "total_amount", 0.0, false))
                                .round(MathContext.DECIMAL32).doubleValue();
                        if (paymentDetails.has("recipients") && !paymentDetails.isNull("recipients")) {
                            // Unlike the lists in parsePaymentsNative, recipients has no per-entry
                            // catch. A recipients value that is not an array, or an element that
                            // is not an object, fails the whole status parse.
                            final JSONArray recipients = paymentDetails.getJSONArray("recipients");
                            for (int i = 0; i < recipients.length(); i++) {
                                PaymentRecipient recipient = new PaymentRecipient();
                                recipient.setAmount(StcObject.readDouble(recipients.getJSONObject(i), "amount", false));
                                recipient.setMsisdn(StcObject.readString(recipients.getJSONObject(i), "msisdn", false));
                                recipient.setStatus(StcObject.readString(recipients.getJSONObject(i), "status", false));
                                recipient.setStatusText(StcObject.readString(recipients.getJSONObject(i), "status_text", false));
                                recipient.setServicePackage(StcObject.readString(recipients.getJSONObject(i), "service_package", false));
                                recipient.setData(StcObject.readDouble(recipients.getJSONObject(i), "data", false));
                                recipient.setRechargeAmount(StcObject.readDouble(recipients.getJSONObject(i), "recharge_amount", false));
                                recipient.setExtraBd(StcObject.readDouble(recipients.getJSONObject(i), "extra_bd", false));
                                recipient.setExtraGb(StcObject.readDouble(recipients.getJSONObject(i), "extra_gb", false));
                                recipient.setExtraValidity(StcObject.readInteger(recipients.getJSONObject(i), "extra_validity", false));
                                recipient.setValidity(StcObject.readInteger(recipients.getJSONObject(i), "validity", false));
                                result.paymentDetailsRecipients.add(recipient);
                            }
                        }
                    }
                }
                return new DataResult().succeeds(result);
            } catch (Exception e) {
                return new DataResult(e);
            }

        }
        return new DataResult(DataResult.DATACODE.PARSEERROR);
    }

    //This will reuse some fields of the normal payment status response
    public DataResult parseSamsungPayPaymentStatusNative(final String responseString) {
        if (responseString != null && responseString.length() != 0) {
            try {
                JSONObject jsonObj = new JSONObject(responseString);
                if (jsonObj.getInt("success") != 1) {
                    DataResult failDetails = parseFailure(jsonObj);
                    int transactionSuccess = StcObject.readInteger(jsonObj, "transaction_success", -1, false);
                    if (transactionSuccess == 0) {
                        failDetails.setCode(DataResult.DATACODE.TRANSACTION_ERROR);
                    }
                    return failDetails;
                }

                //transaction success
                PaymentStatusResult result = new PaymentStatusResult();
                result.transactionSuccess = StcObject.readInteger(jsonObj, "transaction_success", 1, false);
                // Set to true without reading has_payment_details, since the amount and the single
                // recipient below are filled from top-level fields.
                result.hasPaymentDetails = true;
                result.transactionID = StcObject.readString(jsonObj, "transaction_id", false);
                // amount is read twice: the total falls back to -1.0 when it is absent, while the
                // recipient's amount uses the reader's own default.
                result.paymentDetailsTotalAmount = StcObject.readDouble(jsonObj, "amount", -1.0, false);
                PaymentRecipient recipient = new PaymentRecipient();
                recipient.setAmount(StcObject.readDouble(jsonObj, "amount", false));
                recipient.setMsisdn(StcObject.readString(jsonObj, "requestor_msisdn", false));
                result.paymentDetailsRecipients.add(recipient);

                return new DataResult().succeeds(result);
            } catch (Exception e) {
                return new DataResult(e);
            }
        }
        return new DataResult(DataResult.DATACODE.PARSEERROR);
    }

    public DataResult parsePaymentBillReceiptNative(final String responseString) {
        if (responseString != null && responseString.length() != 0) {
            try {
                JSONObject jsonObj = new JSONObject(responseString);
                if (jsonObj.getInt("success") != 1) {
                    return parseFailure(jsonObj);
                }
                // The response carries no payload of interest; only the success flag matters, so
                // the constant 1 marks success.
                return new DataResult().succeeds(1);
            } catch (Exception e) {
                return new DataResult(e);
            }
        }
        return new DataResult(DataResult.DATACODE.PARSEERROR);
    }

}
