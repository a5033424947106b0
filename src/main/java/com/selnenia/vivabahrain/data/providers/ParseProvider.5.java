package com.selnenia.vivabahrain.data.providers;

import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.feature.ekyc2.model.NumberPostpaidVoicePlans;
import com.selnenia.vivabahrain.feature.ekyc2.model.NumberPrepaidVoicePlans;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPostpaidPlan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPrepaidPlan;
import com.selnenia.vivabahrain.feature.helpcenter.model.Faq;
import com.selnenia.vivabahrain.feature.helpcenter.model.Guide;
import com.selnenia.vivabahrain.feature.helpcenter.model.MigratePlanBenefit;
import com.selnenia.vivabahrain.feature.helpcenter.model.MigrationKycData;
import com.selnenia.vivabahrain.feature.helpcenter.model.SupportTicket;
import com.selnenia.vivabahrain.feature.helpcenter.model.TerminationKycData;
import com.selnenia.vivabahrain.feature.helpcenter.model.TopSearch;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseProvider {

    /**
     * Returns PARSEERROR for a null or empty body, parseFailure(...) when "success" is anything
     * but 1, and DataResult(e) for malformed JSON or any uncaught exception. A missing "success"
     * also throws, so it lands in DataResult(e), not parseFailure.
     */
    public DataResult parseHelpcenterHomeNative(String jsonString) {
        if(jsonString == null || jsonString.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if(jsonObject.getInt("success") != 1){
                return parseFailure(jsonObject);
            }

            HelpcenterHomeResult helpcenterHomeResult = new HelpcenterHomeResult();

            helpcenterHomeResult.numberOfCases = StcObject.readInteger(jsonObject, "number_of_cases", 0, false);
            helpcenterHomeResult.isAdmin = StcObject.readBoolean(jsonObject, "is_admin", false);
            helpcenterHomeResult.salesTeamNumber  = StcObject.readString(jsonObject, "SALES_TEAM_NUMBER", false);
            helpcenterHomeResult.whatsappSalesNumber  = StcObject.readString(jsonObject, "WHATSAPP_SALES_NUMBER", false);
            helpcenterHomeResult.whatsappSupportNumber  = StcObject.readString(jsonObject, "WHATSAPP_SUPPORT_NUMBER", false);
            helpcenterHomeResult.callusNumber  = StcObject.readString(jsonObject, "CALL_US_NUMBER", false);
            helpcenterHomeResult.msisdn  = StcObject.readString(jsonObject, "msisdn", false);
            // Unlike the other string reads here, these two pass "" as the fallback.
            helpcenterHomeResult.servicePlan  = StcObject.readString(jsonObject, "service_plan", "", false);
            helpcenterHomeResult.userName  = StcObject.readString(jsonObject, "user_name", "", false);
            helpcenterHomeResult.migratePlanTitle = StcObject.readString(jsonObject, "migrate_plan_title", false);

            // If the key is absent or not an array, the benefits list simply stays empty.
            if(jsonObject.optJSONArray("migrate_plan_benefits") != null) {
                JSONArray array = jsonObject.getJSONArray("migrate_plan_benefits");
                for (int i = 0; i < array.length(); i++) {
                    // This catch takes any Exception and never rethrows, so a bad benefit is
                    // dropped even in staging. The lists below rethrow in staging instead.
                    try {
                        MigratePlanBenefit migratePlanBenefit = new MigratePlanBenefit(array.getJSONObject(i));
                        helpcenterHomeResult.migratePlanBenefits.add(migratePlanBenefit);
                    } catch (Exception e) {
                        // malformed benefits are skipped
                    }
                }
            }

            JSONArray guides = jsonObject.optJSONArray("guides");
            if(guides != null) {
                for (int i = 0; i < guides.length(); i++) {
                    try {
                        Guide guide = Guide.createObject(guides.getJSONObject(i));
                        helpcenterHomeResult.guides.add(guide);
                    } catch (JSONException e) {
                        // In staging the rethrow reaches the outer catch and the whole result
                        // becomes DataResult(e). Elsewhere only this guide is dropped.
                        if (Environment.STAGING) throw e;
                    }
                }
            }

            JSONArray faqs = jsonObject.optJSONArray("faqs");
            if(faqs != null) {
                for (int i = 0; i < faqs.length(); i++) {
                    try {
                        Faq faq = Faq.createObject(faqs.getJSONObject(i));
                        helpcenterHomeResult.faqs.add(faq);
                    } catch (JSONException e) {
                        if (Environment.STAGING) throw e;
                    }
                }
            }

            JSONArray supportTickets = jsonObject.optJSONArray("support_tickets");
            if(supportTickets != null) {
                for (int i = 0; i < supportTickets.length(); i++) {
                    try {
                        SupportTicket supportTicket = SupportTicket.createObject(supportTickets.getJSONObject(i));
                        helpcenterHomeResult.supportTickets.add(supportTicket);
                    } catch (JSONException e) {
                        if (Environment.STAGING) throw e;
                    }
                }
            }

            JSONArray topSearches = jsonObject.optJSONArray("top_search");
            if(topSearches != null) {
                for (int i = 0; i < topSearches.length(); i++) {
                    try {
                        TopSearch topSearch = TopSearch.createObject(topSearches.getJSONObject(i));
                        helpcenterHomeResult.topSearches.add(topSearch);
                    } catch (JSONException e) {
                        if (Environment.STAGING) throw e;
                    }
                }
            }

            // surveyContent stays null when the key is missing, so callers must null-check it. The
            // lists above are never null.
            JSONObject surveyContent = jsonObject.optJSONObject("survey_content");
            if(surveyContent != null) {
                helpcenterHomeResult.surveyContent = new SurveyContent();
                helpcenterHomeResult.surveyContent.question1 = StcObject.readString(surveyContent, "question", false);
                helpcenterHomeResult.surveyContent.question2 = StcObject.readString(surveyContent, "question2", false);

                JSONArray driversOptions = surveyContent.optJSONArray("drivers_options");
                if (driversOptions != null) {
                    // This loop has no per-item try, so a failing getString aborts the whole parse
                    // in every environment.
                    for (int i = 0; i < driversOptions.length(); i++) {
                        helpcenterHomeResult.surveyContent.driversOptions.add(driversOptions.getString(i));
                    }
                }
            }

            return new DataResult().succeeds(helpcenterHomeResult);
        }
        catch(Exception e) {
            return new DataResult(e);
        }
    }

    /**
     * This is a non-static inner class, so creating one needs a ParseProvider instance. All list
     * fields start empty and are never null.
     */
    public class HelpcenterHomeResult {

        public int numberOfCases = 0;
        public boolean isAdmin = false;
        public ArrayList<Guide> guides = new ArrayList<>();
        public ArrayList<Faq> faqs = new ArrayList<>();
        public ArrayList<TopSearch> topSearches = new ArrayList<>();
        public ArrayList<SupportTicket> supportTickets = new ArrayList<>();
        public String salesTeamNumber = null;
        public String whatsappSalesNumber = null;
        public String whatsappSupportNumber = null;
        public String callusNumber = null;
        public String msisdn = null;
        public String servicePlan = null;
        public String userName = null;
        public SurveyContent surveyContent = null;

        public ArrayList<MigratePlanBenefit> migratePlanBenefits = new ArrayList<>();
        public String migratePlanTitle = null;
    }

    /**
     * driversOptions is never null. It is empty when "drivers_options" is absent.
     */
    public class SurveyContent {
        public String question1 = null;
        public String question2 = null;
        public ArrayList<String> driversOptions = new ArrayList<>();
    }

    public DataResult parseHelpcenterArticleFeedbackResponseNative(String jsonString) {
        if(jsonString == null || jsonString.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if(jsonObject.getInt("success") != 1){
                return parseFailure(jsonObject);
            }
            // Success carries a null payload. Callers should check the code, not the value.
            return new DataResult().succeeds(null);
        }
        catch(Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseHelpcenterSparkCentralTokenNative(String jsonString) {
        if(jsonString == null || jsonString.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if(jsonObject.getInt("success") != 1){
                return parseFailure(jsonObject);
            }
            return new DataResult().succeeds(StcObject.readString(jsonObject, "token", true));
        }
        catch(Exception e) {
            return new DataResult(e);
        }
    }

    /**
     * msisdn comes from the caller and is not read from the response.
     */
    public DataResult parseEkyc2PrepaidVoicePlansNative(String msisdn, String jsonString) {
        if(jsonString == null || jsonString.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if(jsonObject.getInt("success") != 1){
                return parseFailure(jsonObject);
            }

            NumberPrepaidVoicePlans result = new NumberPrepaidVoicePlans(msisdn);

            if(jsonObject.optJSONObject("plans") != null) {
                JSONObject objectPlans = jsonObject.getJSONObject("plans");
                Iterator<String> iterator = objectPlans.keys();
                while(iterator.hasNext()) {
                    String category = iterator.next();
                    // getJSONArray sits outside the per-plan try. A category whose value is not an
                    // array fails the whole parse, even outside staging.
                    JSONArray plans = objectPlans.getJSONArray(category);
                    for (int i = 0; i < plans.length(); i++) {
                        try {
                            // Every category's plans are parsed, and only then filtered. A bad
                            // non-voice plan can still throw in staging even though it would be
                            // discarded.
                            SimPrepaidPlan plan = SimPrepaidPlan.fromJsonObject(category, plans.getJSONObject(i));
                            // Only the "voice" category is kept, matched case-insensitively. All
                            // plans go into one flat list.
                            if(category.equalsIgnoreCase("voice")) {
                                result.getPlans().add(plan);
                            }
                        } catch (Exception e) {
                            if (Environment.STAGING) throw e;
                        }
                    }
                }
            }

            if(jsonObject.optJSONObject("contract_durations") != null) {
                JSONObject objectContractDurationsPlans = jsonObject.getJSONObject("contract_durations");
                Iterator<String> iterator = objectContractDurationsPlans.keys();
                while(iterator.hasNext()) {
                    String category = iterator.next();
                    // The empty list is put first, so every key appears in the map even when its
                    // value is not an array or all its entries fail.
                    result.getMapContractDurations().put(category, new ArrayList<String>());
                    try {
                        JSONArray contractDurations = objectContractDurationsPlans.getJSONArray(category);
                        for (int i = 0; i < contractDurations.length(); i++) {
                            try {
                                String duration = contractDurations.getString(i);
                                result.getMapContractDurations().get(category).add(duration);
                            } catch (Exception e) {
                                if (Environment.STAGING) throw e;
                            }
                        }
                    } catch (Exception e) {
                        // This catch covers a non-array value for the category. Outside staging
                        // the category keeps its empty list.
                        if (Environment.STAGING) throw e;
                    }
                }
            }

            return new DataResult().succeeds(result);
        }
        catch(Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseEkyc2PostpaidVoicePlansNative(String msisdn, String jsonString) {
        if(jsonString == null || jsonString.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if(jsonObject.getInt("success") != 1){
                return parseFailure(jsonObject);
            }

            NumberPostpaidVoicePlans result = new NumberPostpaidVoicePlans(msisdn);

            if(jsonObject.optJSONObject("postpaid_plans") != null) {
                JSONObject objectPlans1 = jsonObject.getJSONObject("postpaid_plans");
                Iterator<String> iterator1 = objectPlans1.keys();
                while(iterator1.hasNext()) {
                    String category1 = iterator1.next();
                    // A first-level value that is not an object throws outside any per-item try,
                    // so the whole parse fails.
                    JSONObject objectPlans2 = objectPlans1.getJSONObject(category1);
                    Iterator<String> iterator2 = objectPlans2.keys();
                    while(iterator2.hasNext()) {
                        String category2 = iterator2.next();
                        // This resolves to the same object as objectPlans2.
                        JSONArray plans = objectPlans1.getJSONObject(category1).getJSONArray(category2);
                        for (int i = 0; i < plans.length(); i++) {
                            try {
                                // category1 is passed, not category2. The second-level key only
                                // picks the map bucket below.
                                SimPostpaidPlan plan = SimPostpaidPlan.fromJsonObject(category1, plans.getJSONObject(i));
                                if(category1.equalsIgnoreCase("voice")) {
                                    // Lists are created lazily, so a second-level key with no
                                    // successfully parsed voice plan never appears in the map.
                                    if (!result.getMapPlans().containsKey(category2)) {
                                        result.getMapPlans().put(category2, new ArrayList<SimPostpaidPlan>());
                                    }
                                    result.getMapPlans().get(category2).add(plan);
                                }
                            } catch (Exception e) {
                                if (Environment.STAGING) throw e;
                            }
                        }
                    }
                }
            }

            if(jsonObject.optJSONObject("contract_durations") != null) {
                JSONObject objectContractDurationsPlans = jsonObject.getJSONObject("contract_durations");
                Iterator<String> iterator = objectContractDurationsPlans.keys();
                while(iterator.hasNext()) {
                    String category = iterator.next();
                    result.getMapContractDurations().put(category, new ArrayList<String>());
                    try {
                        JSONArray contractDurations = objectContractDurationsPlans.getJSONArray(category);
                        for (int i = 0; i < contractDurations.length(); i++) {
                            try {
                                String duration = contractDurations.getString(i);
                                result.getMapContractDurations().get(category).add(duration);
                            } catch (Exception e) {
                                if (Environment.STAGING) throw e;
                            }
                        }
                    } catch (Exception e) {
                        if (Environment.STAGING) throw e;
                    }
                }
            }

            // This runs only after both maps are filled. If anything above throws, it is never
            // reached and the caller gets DataResult(e).
            result.buildPostpaidPlansCategoryObjects();

            return new DataResult().succeeds(result);
        }
        catch(Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseTerminationKycDataResult(String jsonString) {
        if(jsonString == null || jsonString.isEmpty()) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if(jsonObject.getInt("success") != 1){
                // The "not_found" fallback matches none of the codes below, so a missing errorcode
                // falls through to parseFailure.
                String errorcode = StcObject.readString(jsonObject, "errorcode", "not_found", false);

                if(errorcode.equalsIgnoreCase("kyc-extraction-pending")) {
                    return new DataResult(DataResult.DATACODE.KYC_EXTRACTION_PENDING);
                }
                else if(errorcode.equalsIgnoreCase("kyc-extraction-failed")) {
                    return new DataResult(DataResult.DATACODE.KYC_EXTRACTION_FAILED);
                }
                else if(errorcode.equalsIgnoreCase("wrong-id-type")) {
                    return new DataResult(DataResult.DATACODE.WRONG_ID_TYPE);
                }
                else if(errorcode.equalsIgnoreCase("id-info-mismatch")) {
                    return new DataResult(DataResult.DATACODE.ID_INFO_MISMATCH);
                }
                else if(errorcode.equalsIgnoreCase("id-expired")) {
                    return new DataResult(DataResult.DATACODE.ID_EXPIRED);
                }
                else if(errorcode.equalsIgnoreCase("kyc-incomplete")) {
                    // For "kyc-incomplete" and "kyc-selfie-mismatch" the result is a success whose
                    // data carries a negative errorId. Callers must inspect errorId, not just the
                    // result code.
                    TerminationKycData kycData = new TerminationKycData();
                    kycData.setErrorId(-1009);
                    return new DataResult().succeeds(kycData);
                }
                else if(errorcode.equalsIgnoreCase("kyc-selfie-mismatch")) {
                    TerminationKycData kycData = new TerminationKycData();
                    kycData.setErrorId(-1008);
                    return new DataResult().succeeds(kycData);
                }
                return parseFailure(jsonObject);
            }

            // Only reached when "success" is 1.
            TerminationKycData kycData = TerminationKycData.fromJsonObject(jsonObject);
            return new DataResult().succeeds(kycData);
        }
        catch(Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseMigrationKycDataResult(String jsonString) {
        if(jsonString == null || jsonString.isEmpty()) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if(jsonObject.getInt("success") != 1){
                String errorcode = StcObject.readString(jsonObject, "errorcode", "not_found", false);

                if(errorcode.equalsIgnoreCase("kyc-extraction-pending")) {
                    return new DataResult(DataResult.DATACODE.KYC_EXTRACTION_PENDING);
                }
                else if(errorcode.equalsIgnoreCase("kyc-extraction-failed")) {
                    return new DataResult(DataResult.DATACODE.KYC_EXTRACTION_FAILED);
                }
                else if(errorcode.equalsIgnoreCase("wrong-id-type")) {
                    return new DataResult(DataResult.DATACODE.WRONG_ID_TYPE);
                }
                else if(errorcode.equalsIgnoreCase("id-info-mismatch")) {
                    return new DataResult(DataResult.DATACODE.ID_INFO_MISMATCH);
                }
                else if(errorcode.equalsIgnoreCase("id-expired")) {
                    return new DataResult(DataResult.DATACODE.ID_EXPIRED);
                }
                else if(errorcode.equalsIgnoreCase("kyc-incomplete")) {
                    // On these two codes the migration path returns a TerminationKycData, not a
                    // MigrationKycData. Callers must handle both types.
                    TerminationKycData kycData = new TerminationKycData();
                    kycData.setErrorId(-1009);
                    return new DataResult().succeeds(kycData);
                }
                else if(errorcode.equalsIgnoreCase("kyc-selfie-mismatch")) {
                    TerminationKycData kycData = new TerminationKycData();
                    kycData.setErrorId(-1008);
                    return new DataResult().succeeds(kycData);
                }
                return parseFailure(jsonObject);
            }

            MigrationKycData migrationKycData = MigrationKycData.fromJsonObject(jsonObject);
            return new DataResult().succeeds(migrationKycData);
        }
        catch(Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseInitiateTerminationNative(String jsonString) {
        if(jsonString == null || jsonString.isEmpty()) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if(jsonObject.getInt("success") != 1){
                return parseFailure(jsonObject);
            }

            IxrerexToken ixrerexToken = new IxrerexToken();
            ixrerexToken.kycToken = StcObject.readString(jsonObject, "kyc_token", true);
            // userid is optional and stays null when absent, while kyc_token is read with the flag
            // set to true.
            ixrerexToken.userId = StcObject.readString(jsonObject, "userid", null, false);
            return new DataResult().succeeds(ixrerexToken);
        }
        catch(Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseInitiateMigrationNative(String jsonString) {
        if(jsonString == null || jsonString.isEmpty()) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if(jsonObject.getInt("success") != 1){
                return parseFailure(jsonObject);
            }

            IxrerexToken ixrerexToken = new IxrerexToken();
            ixrerexToken.kycToken = StcObject.readString(jsonObject, "kyc_token", true);
            ixrerexToken.userId = StcObject.readString(jsonObject, "userid", null, false);
            return new DataResult().succeeds(ixrerexToken);
        }
        catch(Exception e) {
            return new DataResult(e);
        }
    }

    /**
     * This nested class is static, so it can be created without a ParseProvider instance.
     */
    public static class IxrerexToken {
        public String kycToken;
        public String userId;
    }

}
