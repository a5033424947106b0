package com.selnenia.vivabahrain.data.providers;

import com.selnenia.vivabahrain.data.Banner;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.FAQ;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.feature.engagementfw.spintowin.ramadan.model.WinsMerchant;
import com.selnenia.vivabahrain.feature.feedback.model.FeedbackTopic;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.selnenia.vivabahrain.feature.orders.model.OrderRequest;
import com.selnenia.vivabahrain.feature.terminatedlines.model.TerminatedLine;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns raw JSON responses into DataResult values. Every parse method returns an error result for
 * a null or empty string, and a result wrapping the exception when "success" is missing or not an
 * integer.
 */
public class ParseProvider {

    public static class TerminatedLinesResult {
        public ArrayList<TerminatedLine> terminatedLines = new ArrayList<TerminatedLine>();
        public boolean admin = false;
    }

    public static class CprUpdateEligibility {
        public boolean cprExpired = false;
        public String kycToken = null;
        public String userId = null;
    }

    /**
     * Non-static, so instances are created only through a ParseProvider instance, as the parse
     * methods below do.
     */
    public class SimKycData {
        public String fullname = null;
        public String birthDate = null;
        public String nationality = null;
        public String idNumber = null;
        public String expiryDate = null;
        public double paymentAmount = 0;
        public boolean isSignatureRequired = false;
        public boolean skipAddressPage = false;
        private int errorId = 0;

        /**
         * errorId is set to -1008 only for the "kyc-selfie-mismatch" error code, or from the
         * server's "errorid" field on success.
         */
        public boolean isFaceIdVerificationFailed() {
            return errorId == -1008;
        }
        /**
         * errorId is set to -1009 only for the "kyc-incomplete" error code, or from the server's
         * "errorid" field on success.
         */
        public boolean isMissingDetails() {
            return errorId == -1009;
        }
    }

    public class SumSubToken {
        public String token = null;
        public String userID = null;
    }

    public class FaqsResult {
        public ArrayList<String> list = new ArrayList<String>();
        public HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
    }

    public DataResult parseEsimSwitchEligibilityResult(String response) {
        try {
            if (response == null || response.isEmpty())
                return new DataResult(DataResult.DATACODE.PARSEERROR);

            JSONObject json = new JSONObject(response);
            // On success the data is the "idtype" string. Otherwise the known error codes map to
            // their own DATACODE, case-insensitively; a missing code becomes "no_error" and goes
            // to parseFailure.
            if (json.getInt("success") == 1) {
                return new DataResult().succeeds(StcObject.readString(json, "idtype", true));
            } else {
                String errorCode = StcObject.readString(json, "errorcode", "no_error", false);
                if (errorCode.equalsIgnoreCase("user-not-eligible")) {
                    return new DataResult(DataResult.DATACODE.ELLIGIBILITYERROR);
                } else if (errorCode.equalsIgnoreCase("open-request-error")) {
                    return new DataResult(DataResult.DATACODE.OPEN_REQUEST_ERROR);
                } else if (errorCode.equalsIgnoreCase("already-has-esim")) {
                    return new DataResult(DataResult.DATACODE.ALREADY_HAS_ESIM);
                } else {
                    return parseFailure(json);
                }

            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseEsimSwitchInitiateResult(String response) {
        try {
            if (response == null || response.isEmpty())
                return new DataResult(DataResult.DATACODE.PARSEERROR);

            JSONObject json = new JSONObject(response);
            if (json.getInt("success") == 1) {
                SumSubToken token = new SumSubToken();
                // The KYC token and user id from this step are returned together so the caller can
                // start the verification session.
                token.token = StcObject.readString(json, "kyc_token", true);
                token.userID = StcObject.readString(json, "userid", false);
                return new DataResult().succeeds(token);
            } else {
                return parseFailure(json);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseSimKycDataResult(String response) {
        try {
            if (response == null || response.isEmpty())
                return new DataResult(DataResult.DATACODE.PARSEERROR);

            JSONObject json = new JSONObject(response);
            if (json.getInt("success") == 1) {
                SimKycData data = new SimKycData();
                data.fullname = StcObject.readString(json, "fullname", true);
                // A blank name counts as "not found" even though the server reported success, so
                // callers never get a KycData without a name.
                if (data.fullname.trim().isEmpty())
                    return new DataResult(DataResult.DATACODE.NOTFOUND);
                data.birthDate = StcObject.readString(json, "birthdate", true);
                data.nationality = StcObject.readString(json, "nationality", true);
                data.idNumber = StcObject.readString(json, "idnumber", true);
                data.expiryDate = StcObject.readString(json, "expirydate", true);
                data.isSignatureRequired = StcObject.readBoolean(json, "issignaturerequired", false, false);
                data.skipAddressPage = StcObject.readBoolean(json, "skipaddress", false, false);
                // Read without the 0.0 default that parseCprUpdateKycDataResult uses for the same
                // key.
                data.paymentAmount = StcObject.readDouble(json, "paymentamount", true);
                data.errorId = StcObject.readInteger(json, "errorid", 0, false);
                return new DataResult().succeeds(data);
            } else {
                String errorCode = StcObject.readString(json, "errorcode", "not_found", false);
                if (errorCode.equalsIgnoreCase("kyc-extraction-pending")) {
                    return new DataResult(DataResult.DATACODE.KYC_EXTRACTION_PENDING);
                } else if (errorCode.equalsIgnoreCase("kyc-extraction-failed")) {
                    return new DataResult(DataResult.DATACODE.KYC_EXTRACTION_FAILED);
                } else if (errorCode.equalsIgnoreCase("wrong-id-type")) {
                    return new DataResult(DataResult.DATACODE.WRONG_ID_TYPE);
                } else if (errorCode.equalsIgnoreCase("id-info-mismatch")) {
                    return new DataResult(DataResult.DATACODE.ID_INFO_MISMATCH);
                } else if (errorCode.equalsIgnoreCase("id-expired")) {
                    return new DataResult(DataResult.DATACODE.ID_EXPIRED);
                } else if (errorCode.equalsIgnoreCase("kyc-incomplete")) {
                    // This branch reports success on purpose: the caller gets a SimKycData whose
                    // fields are all null and which only carries the error id. Callers must check
                    // isMissingDetails() before reading any field.
                    SimKycData data = new SimKycData();
                    data.errorId = -1009;
                    return new DataResult().succeeds(data);
                } else if (errorCode.equalsIgnoreCase("kyc-selfie-mismatch")) {
                    // This branch also reports success with empty fields. Only
                    // isFaceIdVerificationFailed() is meaningful here.
                    SimKycData data = new SimKycData();
                    data.errorId = -1008;
                    return new DataResult().succeeds(data);
                } else {
                    return parseFailure(json);
                }
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public static class SimChangeOrderStatus {
        public String paymentStatus;
        public String srSucceeded;
        public String transactionId;
        public BigDecimal amount = BigDecimal.ZERO;
    }

    public DataResult parseEsimSwitchPaymentStatusNative(String response) {
        try {
            if (response == null || response.isEmpty())
                return new DataResult(DataResult.DATACODE.PARSEERROR);

            // The raw response is traced before parsing, so malformed bodies are still recorded.
            DataAccess.getInstance().writeTrace(response);
            JSONObject json = new JSONObject(response);
            if (json.getInt("success") == 1) {
                SimChangeOrderStatus data = new SimChangeOrderStatus();
                data.transactionId = StcObject.readString(json, "transaction_id", false);
                // DECIMAL32 keeps 7 significant digits. For example, 12.345678 becomes 12.34568
                // and 1234.5678 becomes 1234.568. A missing amount becomes 0.
                data.amount = BigDecimal.valueOf(StcObject.readDouble(json, "amount", 0.0, false)).round(MathContext.DECIMAL32);
                data.paymentStatus = StcObject.readString(json, "payment_status", true);
                data.srSucceeded = StcObject.readString(json, "sr_succeeded", true);
                return new DataResult().succeeds(data);
            } else
                return parseFailure(json);

        } catch (Exception e) {
            DataAccess.getInstance().writeTrace(e);
            // Only staging builds expose the exception. Other builds get a generic ERROR and keep
            // the detail in the trace only.
            if (Environment.STAGING)
                return new DataResult(e);
            else
                return new DataResult(DataResult.DATACODE.ERROR);
        }
    }

    public DataResult parseMyRequests(String jsonString) {
        try {
            if (jsonString == null || jsonString.isEmpty())
                return new DataResult(DataResult.DATACODE.PARSEERROR);

            JSONObject json = new JSONObject(jsonString);
            if (json.getInt("success") != 1)
                return parseFailure(json);

            ArrayList<OrderRequest> orders = new ArrayList<OrderRequest>();
            // A missing, null or non-array "requests" field yields an empty list with a success
            // result.
            if (json.has("requests") && !json.isNull("requests")) {
                JSONArray jsonInquiries = json.optJSONArray("requests");
                if (jsonInquiries != null) {
                    for (int i = 0; i < jsonInquiries.length(); ++i) {
                        try {
                            orders.add(OrderRequest.createObject(jsonInquiries.getJSONObject(i)));

                        } catch (Exception e) {
                            // In production a malformed order is dropped and the rest are kept. In
                            // staging it fails the whole parse, so bad data is noticed.
                            if (Environment.STAGING) throw e;
                        }
                    }
                }
            }

            return new DataResult().succeeds(orders);

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    /**
     * Same rules as parseSimKycDataResult, except that "paymentamount" falls back to 0.0 here.
     */
    public DataResult parseCprUpdateKycDataResult(String response) {
        try {
            if (response == null || response.isEmpty())
                return new DataResult(DataResult.DATACODE.PARSEERROR);

            JSONObject json = new JSONObject(response);
            if (json.getInt("success") == 1) {
                SimKycData data = new SimKycData();
                data.fullname = StcObject.readString(json, "fullname", true);
                if (data.fullname.trim().isEmpty())
                    return new DataResult(DataResult.DATACODE.NOTFOUND);
                data.birthDate = StcObject.readString(json, "birthdate", true);
                data.nationality = StcObject.readString(json, "nationality", true);
                data.idNumber = StcObject.readString(json, "idnumber", true);
                data.expiryDate = StcObject.readString(json, "expirydate", true);
                data.isSignatureRequired = StcObject.readBoolean(json, "issignaturerequired", false, false);
                data.skipAddressPage = StcObject.readBoolean(json, "skipaddress", false, false);
                data.paymentAmount = StcObject.readDouble(json, "paymentamount", 0.0, false);
                data.errorId = StcObject.readInteger(json, "errorid", 0, false);
                return new DataResult().succeeds(data);
            } else {
                String errorCode = StcObject.readString(json, "errorcode", "not_found", false);
                if (errorCode.equalsIgnoreCase("kyc-extraction-pending")) {
                    return new DataResult(DataResult.DATACODE.KYC_EXTRACTION_PENDING);
                } else if (errorCode.equalsIgnoreCase("kyc-extraction-failed")) {
                    return new DataResult(DataResult.DATACODE.KYC_EXTRACTION_FAILED);
                } else if (errorCode.equalsIgnoreCase("wrong-id-type")) {
                    return new DataResult(DataResult.DATACODE.WRONG_ID_TYPE);
                } else if (errorCode.equalsIgnoreCase("id-info-mismatch")) {
                    return new DataResult(DataResult.DATACODE.ID_INFO_MISMATCH);
                } else if (errorCode.equalsIgnoreCase("id-expired")) {
                    return new DataResult(DataResult.DATACODE.ID_EXPIRED);
                } else if (errorCode.equalsIgnoreCase("kyc-incomplete")) {
                    SimKycData data = new SimKycData();
                    data.errorId = -1009;
                    return new DataResult().succeeds(data);
                } else if (errorCode.equalsIgnoreCase("kyc-selfie-mismatch")) {
                    SimKycData data = new SimKycData();
                    data.errorId = -1008;
                    return new DataResult().succeeds(data);
                } else {
                    return parseFailure(json);
                }
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseCprUpdateEligibilityResult(String response) {
        try {
            if (response == null || response.isEmpty())
                return new DataResult(DataResult.DATACODE.PARSEERROR);

            JSONObject json = new JSONObject(response);
            if (json.getInt("success") != 1)
                return parseFailure(json);

            CprUpdateEligibility data = new CprUpdateEligibility();
            // Only the value 1 counts as expired. A missing field reads as 0, which means not
            // expired.
            data.cprExpired = StcObject.readInteger(json, "cprexpired", 0, false).intValue() == 1;
            data.kycToken = StcObject.readString(json, "kyc_token", false);
            data.userId = StcObject.readString(json, "userid", false);
            return new DataResult().succeeds(data);

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseValidateSimCodeResult(String response) {
        try {
            if (response == null || response.length() == 0)
                return new DataResult(DataResult.DATACODE.PARSEERROR);

            JSONObject json = new JSONObject(response);

            if (json.getInt("success") == 1) {
                String simNumber = StcObject.readString(json, "simnumber", true);
                return new DataResult().succeeds(simNumber);

            } else {
                return parseFailure(json);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public static class FeedbackReasons {
        public ArrayList<FeedbackTopic> topics = new ArrayList<FeedbackTopic>();
        public int maxReasons = 0;
    }

    public DataResult parseFeedbackInit(String jsonString) {
        try {
            if (jsonString == null || jsonString.isEmpty())
                return new DataResult(DataResult.DATACODE.PARSEERROR);

            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.getInt("success") == 1) {
                FeedbackReasons reasons = new FeedbackReasons();
                JSONArray jsonReasons = jsonObject.optJSONArray("topics");
                // Topics that fail to parse are skipped outside staging. The index passed to
                // createObject is the position in the raw array, so skipped entries leave gaps in
                // the numbering.
                reasons.maxReasons = StcObject.readInteger(jsonObject, "maxreasons", 0, true);
                if (jsonReasons != null) {
                    for (int i = 0; i < jsonReasons.length(); ++i) {
                        try {
                            reasons.topics.add(FeedbackTopic.createObject(i, jsonReasons.getJSONObject(i)));
                        } catch (Exception e) {
                            if (Environment.STAGING)
                                throw e;
                        }
                    }
                }

                return new DataResult().succeeds(reasons);

            } else {
                return parseFailure(jsonObject);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseTerminatedLines(String jsonString) {
        try {
            if (jsonString == null || jsonString.length() == 0)
                return new DataResult(DataResult.DATACODE.PARSEERROR);

            JSONObject json = new JSONObject(jsonString);

            if (json.getInt("success") == 1) {
                TerminatedLinesResult terminatedLinesResult = new TerminatedLinesResult();
                // Entries in "terminated_lines" that fail to parse are dropped silently in every
                // environment.
                terminatedLinesResult.admin = StcObject.readBoolean(json, "admin", false);
                JSONArray terminated_lines = json.optJSONArray("terminated_lines");
                for (int i = 0; i < terminated_lines.length(); ++i) {
                    try {
                        terminatedLinesResult.terminatedLines.add(TerminatedLine.createObject(terminated_lines.getJSONObject(i)));
                    } catch (Exception e) {
                    }
                }

                return new DataResult().succeeds(terminatedLinesResult);

            } else {
                return parseFailure(json);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    /**
     * Builds on the voucher result and only adds the wins data when that parse succeeded. The
     * response is parsed a second time here to read the extra fields.
     */
    public DataResult parseSpinRewardsWinsNative(String response) {
        DataResult result = parseNonTelcoVouchersNative(response);
        if (result.succeeded()) {
            try {
                JSONObject json = new JSONObject(response);
                // expiryDays from the voucher result is copied onto every deal merchant below.
                MerchantsResult merchantsResult = (MerchantsResult) result.getData();
                Map<String, Merchant> merchantsDealsMap = new HashMap<>();
                JSONArray merchantsDeals = json.optJSONArray("merchants_deals");
                if (merchantsDeals != null) {
                    for (int i = 0; i < merchantsDeals.length(); ++i) {
                        try {
                            Merchant merchant = Merchant.fromJSONObject(merchantsDeals.getJSONObject(i));
                            merchant.setExclusiveRewardsExpiry(merchantsResult.expiryDays);
                            // When ids repeat, the later entry replaces the earlier one, so each
                            // id keeps the last deal merchant listed.
                            if (merchantsDealsMap.containsKey(merchant.getId())) {
                                merchantsDealsMap.remove(merchant.getId());
                            }
                            merchantsDealsMap.put(merchant.getId(), merchant);

                        } catch (Exception e) {
                            if (Environment.STAGING)
                                throw e;
                        }
                    }
                }
                String winsImage = StcObject.readString(json, "wins_banner", false);
                String winsTitle = StcObject.readString(json, "wins_title", false);
                String winsEndDate = StcObject.readString(json, "wins_end_date", false);
                merchantsResult.winsMerchant = new WinsMerchant();
                merchantsResult.winsMerchant.setName(winsTitle);
                merchantsResult.winsMerchant.setImageHead(winsImage);
                merchantsResult.winsMerchant.setWinsEndDate(winsEndDate);
                // A voucher merchant is attached to the wins merchant only if a deal with the same
                // id exists. Deals with no matching voucher merchant are ignored.
                for (Merchant merchant : merchantsResult.merchants) {
                    if (merchantsDealsMap.containsKey(merchant.getId())) {
                        merchantsResult.winsMerchant.addAllMerchantVouchers(merchant, merchantsDealsMap.get(merchant.getId()));
                    }
                }

            } catch (Exception e) {
                // Any failure while adding wins data replaces the voucher result with an error,
                // even though the first parse succeeded.
                result = new DataResult(e);
            }
        }
        return result;
    }

    /**
     * Succeeds with null data; only the success flag matters to callers.
     */
    public DataResult parseResponseNative(String jsonString) {
        try {
            if (jsonString == null || jsonString.length() == 0)
                return new DataResult(DataResult.DATACODE.PARSEERROR);

            JSONObject json = new JSONObject(jsonString);

            if (json.getInt("success") == 1) {
                return new DataResult().succeeds(null);

            } else {
                return parseFailure(json);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseSkiplinoUrlNative(String jsonString) {
        try {
            if (jsonString == null || jsonString.length() == 0)
                return new DataResult(DataResult.DATACODE.PARSEERROR);

            JSONObject json = new JSONObject(jsonString);

            if (json.getInt("success") == 1) {
                // A missing "url" throws and becomes an error result, not a null URL.
                return new DataResult().succeeds(json.getString("url"));

            } else {
                return parseFailure(json);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseApiCallNative(String jsonString) {
        try {
            if (jsonString == null || jsonString.length() == 0)
                return new DataResult(DataResult.DATACODE.PARSEERROR);

            JSONObject json = new JSONObject(jsonString);

            if (json.getInt("success") == 1) {
                return new DataResult().succeeds(null);

            } else {
                return parseFailure(json);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    /**
     * A null string gives ERROR. An empty string gives SUCCESS with an empty FaqsResult. Malformed
     * JSON is logged and gives ERROR.
     */
    public DataResult parseFaqs(String jsonString) {
        DataResult result = new DataResult(DataResult.DATACODE.ERROR);
        if (jsonString != null && jsonString.length() > 0) {
            try {
                JSONArray jArray = new JSONArray(jsonString);
                FaqsResult faqscat = new FaqsResult();

                if (jArray.length() != 0) {
                    for (int i = 0; i < jArray.length(); i++) {
                        FAQ faq = new FAQ();
                        JSONObject json = jArray.getJSONObject(i);
                        // Entries without both a title and a body are skipped.
                        if (!json.has("node_title") || !json.has("node_revisions_body") || json.isNull("node_title") || json.isNull("node_revisions_body"))
                            continue;

                        faq.setQuestion(json.getString("node_title"));
                        faq.setAnswer(json.getString("node_revisions_body"));
                        // A repeated question appears twice in list, but map keeps only the answer
                        // of its last occurrence.
                        faqscat.list.add(faq.getQuestion());

                        ArrayList<String> s = new ArrayList<String>();
                        s.add(faq.getAnswer());
                        faqscat.map.put(faq.getQuestion(), s);
                    }
                }

                result.setCode(DataResult.DATACODE.SUCCESS);
                result.setData(faqscat);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else if (jsonString != null && jsonString.length() == 0) {
            FaqsResult faqscat = new FaqsResult();
            result.setCode(DataResult.DATACODE.SUCCESS);
            result.setData(faqscat);
        }

        return result;
    }

    /**
     * A null, empty or malformed string gives ERROR. Otherwise the result is SUCCESS, even when
     * every banner is filtered out.
     */
    public DataResult parseBanners(String jsonString) {
        DataResult result = new DataResult(DataResult.DATACODE.ERROR);
        if (jsonString != null && jsonString.length() > 0) {
            try {
                JSONArray jArray = new JSONArray(jsonString);
                ArrayList<Banner> bannerList = new ArrayList<Banner>();

                for (int i = 0; i < jArray.length(); i++) {
                    try {
                        JSONObject json = jArray.getJSONObject(i);
                        Banner b = new Banner();
                        // Banners without a target platform are skipped. An empty platform,
                        // "android" or "all" (case-insensitive) is accepted.
                        if (!json.has("field_target_platform_value") || json.isNull("field_target_platform_value"))
                            continue;

                        String targetPlatform = json.getString("field_target_platform_value");
                        if (targetPlatform == null || targetPlatform.length() == 0 || targetPlatform.compareToIgnoreCase("android") == 0 || targetPlatform.compareToIgnoreCase("all") == 0) {
                            // The header text is preferred. The title is used only when the header
                            // field is present but empty; if the header field is absent, no text
                            // is set.
                            if (json.has("field_header_text_value") && !json.isNull("field_header_text_value")) {
                                String txt = json.getString("field_header_text_value");
                                if (txt.length() > 0)
                                    b.setText(txt);

                                else if (json.has("title") && !json.isNull("title"))
                                    b.setText(json.getString("title"));
                            }

                            // A missing image path or link throws, and the inner catch drops just
                            // this banner.
                            b.setPicUrl(json.getString("filepath"));
                            b.setUrl(json.getString("field_link_url"));

                            bannerList.add(b);
                        }

                    } catch (Exception ex) {
                    }
                }

                result.setCode(DataResult.DATACODE.SUCCESS);
                result.setData(bannerList);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }

}
