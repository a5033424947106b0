package com.selnenia.vivabahrain.data.providers;

import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.NotificationPreference;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.data.UnTrustedDeviceActivity;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonActive;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonAvailable;
import com.selnenia.vivabahrain.feature.billnudging.model.NudgePlan;
import com.selnenia.vivabahrain.feature.billnudging.model.Winner;
import com.selnenia.vivabahrain.feature.billnudging.model.WinnerCategory;
import com.selnenia.vivabahrain.feature.payment.model.BillingAccount;
import com.selnenia.vivabahrain.feature.payment.model.PaymentLine;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;
import com.selnenia.vivabahrain.feature.payment.model.PaymentRecipient;
import com.selnenia.vivabahrain.feature.promisepay.model.Line;
import com.selnenia.vivabahrain.feature.recharge.model.AccountBalance;
import com.selnenia.vivabahrain.feature.recharge.model.RechargeAmount;
import com.selnenia.vivabahrain.feature.terminatedlines.model.TerminatedLine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseProvider {

    /**
     * This is a non-static inner class, so it can only be created through a ParseProvider
     * instance. The id of -1 stays when no id has been assigned.
     */
    public class EstablishTrustResult{
        public long id = -1;
        public String trustKey = null;
    }

    /**
     * Holds one of two shapes filled by parseAPIError: a titled message (title, body and optional
     * extras) or a map from field name to its first message.
     */
    public static class APIError{
        public HashMap<String, String> mapErrors = null;
        public String errorTitle = null;
        public String errorBody = null;
        public String buttons = null;
        public String category = null;
        public String icon = null;

        /**
         * 0 means the response carried no errorCode.
         */
        public int errorCode = 0;

    }

    /**
     * Amounts start at BigDecimal.ZERO rather than null, so sums over an unfilled cart still work.
     * The equipment and plan parts stay null when absent.
     */
    public static class Ekyc3Cart {
        public Ekyc3CartPricing pricing;
        public Ekyc3CartTotalPricing totalPricing;
        public Ekyc3CartPlan plan = null;
        public Ekyc3CartEquipment equipment = null;
        public Ekyc3CartBroadbandEquipment mifiEquipment = null;
        public Ekyc3CartBroadbandEquipment broadbandEquipment = null;
        public Ekyc3CartDiscountedEquipment discountedEquipment = null;
        public BigDecimal promoCodeDiscount = BigDecimal.ZERO;
        public String promoCode = null;
        public boolean has36mContracts = false;
        public BigDecimal payLaterAmount = BigDecimal.ZERO;
        public String speciaAddonData = null;
        public String traImportantToKnow = null;
        public String traImportantToKnowTitle = null;
        public String traConfirmDescription = null;
    }

    public static class PlanMetaData{
        public String metaDataListId;
        public String metaDataId;
        public String metaDataName;
    }

    public DataResult parseUnTrustedActivity(String data){
        DataResult result = new DataResult(DataResult.DATACODE.ERROR);
        // Null or empty input skips parsing, so the ERROR code set above is returned with no data.
        if(data != null && data.length() > 0){
            try {
                JSONObject json = new JSONObject(data);
                // getInt throws when "success" is missing, and the catch then returns ERROR with
                // no data. The flag checks below are only reached when "success" is present and
                // not 1.
                if(json.getInt("success") == 1){
                    result.setCode(DataResult.DATACODE.SUCCESS);
                    JSONArray untrustedActivity = json.getJSONArray("untrusted_activity");
                    ArrayList<UnTrustedDeviceActivity> list = new ArrayList<>();
                    for(int i = 0; i < untrustedActivity.length(); i++){
                        JSONObject data2 = untrustedActivity.getJSONObject(i);
                        // Each entry is parsed in its own try, so a malformed entry is dropped and
                        // the rest of the list is still returned.
                        try{
                            UnTrustedDeviceActivity item = UnTrustedDeviceActivity.createObject(data2);
                            list.add(item);
                        }
                        catch (Exception e){}
                    }
                    result.setData(list);
                }
                else if(json.has("trusterror")){
                    if(json.getInt("trusterror") == 1){
                        result.setCode(DataResult.DATACODE.TRUSTERROR);
                    }
                }
                else if(json.has("autherror")){
                    if(json.getInt("autherror") == 1){
                        result.setCode(DataResult.DATACODE.AUTHERROR);
                    }
                }
                else if(json.has("sigerror")){
                    // A signature error is reported with the same code as a trust error.
                    if(json.getInt("sigerror") == 1){
                        result.setCode(DataResult.DATACODE.TRUSTERROR);
                    }
                }
                else{
                    // The code stays ERROR here. Callers tell this case apart by the APIError in
                    // the data. A missing "errors" object throws and leaves no data.
                    APIError error = parseAPIError(json.getJSONObject("errors"));
                    result.setData(error);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public DataResult parseEstablishTrustResult(String data){
        DataResult result = new DataResult(DataResult.DATACODE.ERROR);
        if(data != null && data.length() > 0){
            try {
                JSONObject json = new JSONObject(data);
                if(json.getInt("success") == 1){
                    EstablishTrustResult establishTrustResult = new EstablishTrustResult();
                    // The trust key is optional. It stays null when the key is absent or
                    // explicitly null.
                    if(json.has("trustkey") && !json.isNull("trustkey")){
                        establishTrustResult.trustKey = json.getString("trustkey");
                    }

                    // "id" is required. This read comes before setCode, so a missing id throws
                    // while the code is still ERROR, and no half-filled result is returned as a
                    // success.
                    establishTrustResult.id = json.getLong("id");

                    result.setCode(DataResult.DATACODE.SUCCESS);
                    result.setData(establishTrustResult);
                }
                else if(json.has("autherror")){
                    if(json.getInt("autherror") == 1){
                        result.setCode(DataResult.DATACODE.AUTHERROR);
                    }
                }
                else{
                    APIError error = parseAPIError(json.getJSONObject("errors"));
                    result.setData(error);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public DataResult stcParseValidateAlternateEmail(String data){
        DataResult result = new DataResult(DataResult.DATACODE.ERROR);
        if(data != null && data.length() > 0){
            try {
                JSONObject json = new JSONObject(data);
                // Without a "success" key, none of the branches run and the result is ERROR with
                // no data.
                if(json.has("success")){
                    if(json.getInt("success") == 1){
                        result.setCode(DataResult.DATACODE.SUCCESS);
                        result.setData(null);
                    }
                    else if(json.has("sigerror")){
                        if(json.getInt("sigerror") == 1) {
                            result.setCode(DataResult.DATACODE.TRUSTERROR);
                        }
                    }
                    else if(json.has("autherror")){
                        if(json.getInt("autherror") == 1) {
                            result.setCode(DataResult.DATACODE.AUTHERROR);
                        }
                    }
                    else{
                        APIError error = parseAPIError(json.getJSONObject("errors"));
                        result.setData(error);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public DataResult stcParseEShopVerifyToken(String data){
        DataResult result = new DataResult(DataResult.DATACODE.ERROR);
        if(data != null && data.length() > 0){
            try {
                JSONObject json = new JSONObject(data);
                // Only "success" and "errors" are read here. Auth or signature flags get no
                // special code, and a response without "success" returns ERROR.
                if(json.has("success")){
                    if(json.getInt("success") == 1){
                        result.setCode(DataResult.DATACODE.SUCCESS);
                        result.setData(null);
                    }
                    else{
                        // A failed response without an "errors" object throws, which leaves ERROR
                        // with no data.
                        APIError error = parseAPIError(json.getJSONObject("errors"));
                        result.setData(error);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Maps a failed response to one code by fixed priority: auth, then trust, then signature (also
     * TRUSTERROR), then business or admin user, then CRM, then app update. APIERROR stays when no
     * flag equals 1. A flag that is present but not numeric makes getInt throw, and the exception
     * reaches the caller.
     */
    private DataResult parseFailure(JSONObject json) throws JSONException {
        DataResult.DATACODE datacode = DataResult.DATACODE.APIERROR;
        if(json.has("autherror") && json.getInt("autherror") == 1){
            datacode = DataResult.DATACODE.AUTHERROR;
        }
        else if(json.has("trusterror") && json.getInt("trusterror") == 1){
            datacode = DataResult.DATACODE.TRUSTERROR;
        }
        else if(json.has("sigerror") && json.getInt("sigerror") == 1){
            datacode = DataResult.DATACODE.TRUSTERROR;
        }
        else if(json.has("business_user") && json.getInt("business_user") == 1){
            if(json.has("admin") && json.getInt("admin") == 1){
                datacode = DataResult.DATACODE.ADMIN_USER;
            }
            else{
                datacode = DataResult.DATACODE.BUSINESS_USER;
            }
        }
        else if(json.has("crm_error") && json.getInt("crm_error") == 1){
            datacode = DataResult.DATACODE.CRM_ERROR;
        }
        else if(json.has("app_update") && json.getInt("app_update") == 1){
            datacode = DataResult.DATACODE.UPDATE_ERROR;
        }
        // An explicit JSON null for "errors" counts as absent, so the result carries a code and no
        // APIError.
        if(json.has("errors") && !json.isNull("errors")){
            JSONObject errors = json.getJSONObject("errors");
            return new DataResult(datacode, parseAPIError(errors));
        }
        return new DataResult(datacode);
    }

    // Errors come either as a titled message or as a map of field names to messages
    private APIError parseAPIError(JSONObject json){
        APIError error = new APIError();
        try {
            if(json.has("title")){
                error.errorTitle = json.getString("title");
                // "body" is required once "title" exists. Without it, getString throws and the
                // catch below replaces the error with an empty mapErrors.
                error.errorBody = json.getString("body");
                if(json.has("category") && !json.isNull("category")){
                    error.category = json.getString("category");
                }
                if(json.has("icon") && !json.isNull("icon")){
                    error.icon = json.getString("icon");
                }
                if(json.has("buttons") && !json.isNull("buttons")){
                    error.buttons = json.getString("buttons");
                }
                // errorCode stays 0 when the key is missing or null.
                if(json.has("errorCode") && !json.isNull("errorCode")){
                    error.errorCode = json.getInt("errorCode");
                }
            }
            else{
                error.mapErrors = new HashMap<>();
                Iterator<String> keys = json.keys();
                while(keys.hasNext()){
                    String key = keys.next();
                    try{
                        // Only the first message of each field's array is kept. For example,
                        // {"email":["bad","taken"]} maps email to "bad".
                        JSONArray messages = json.getJSONArray(key);
                        error.mapErrors.put(key, messages.getString(0));
                    }
                    catch (JSONException e){
                        // Falls back to a plain string value when the field is not an array. A
                        // field that fails both reads is left out of the map, and the loop keeps
                        // going.
                        try{
                            String message = json.getString(key);
                            error.mapErrors.put(key, message);
                        }
                        catch (Exception e2){}
                    }
                }
            }
        } catch (Exception e) {
            if(error.mapErrors == null){
                error.mapErrors = new HashMap<>();
            }
        }
        return error;
    }

    /**
     * type starts at -1 and has_admin at 0 until they are filled from a response.
     */
    public static class ValidateRegMSISDNResult{
        public boolean alreadyRegistered = false;
        public String msisdn = null;
        public int has_admin = 0;
        public String adminMSISDN = null;
        public String alternateEmail = null;
        public String contactNumber = null;
        public String channelEmail = null;
        public String channelSms =null;
        public int type = -1;
    }


    public static class QuickpayValidateNumberResult{
        public String servicePackage = null;
        public String serviceType = null;
        public BigDecimal minimumPostpaidAmount = BigDecimal.ZERO;
        public BigDecimal minimumPrepaidAmount = BigDecimal.ZERO;
        public ArrayList<PaymentMethod> paymentMethods = new ArrayList<>();
        public ArrayList<RechargeAmount> rechargeAmounts = new ArrayList<>();
        public ArrayList<RechargeAmount> voiceRechargeAmounts = new ArrayList<>();
        public ArrayList<RechargeAmount> bbRechargeAmounts = new ArrayList<>();
        /**
         * These lists start empty rather than null, so callers can iterate without null checks.
         */
        public ArrayList<RechargeAmount> allRechargeAmounts = new ArrayList<>();
    }

    public static class PayPlatformSubmitResult{
        public String transactionId;
        public BigDecimal amount = null;
    }

    public static class OrderStatusResult{
        public boolean completed = false;
        public boolean geoAllowDownload = false;
    }

    public static class PaymentNewCardResult{
        public String redirectUrl = null;
        public String cancelUrl = null;
        public String paymentForm = null;

    }

    public class PaymentSavedCardResult{
        public int statusCode;
        public String transactionID = null;
        public String requestorMsisdn = null;
        public String statusDescription = null;
        public BigDecimal amount = null;

    }

    public class RechargeResult{
        public String lineStatus = null;
        public String lineStatusColor = null;
        public String servicePackage = null;
        public String serviceType = null;
        public ArrayList<AccountBalance> accountBalances = new ArrayList<>();
        public ArrayList<PaymentMethod> paymentMethods = new ArrayList<>();
        public ArrayList<RechargeAmount> rechargeAmounts = new ArrayList<>();
        public ArrayList<RechargeAmount> voiceRechargeAmounts = new ArrayList<>();
        public ArrayList<RechargeAmount> bbRechargeAmounts = new ArrayList<>();
        public ArrayList<RechargeAmount> allRechargeAmounts = new ArrayList<>();
        /**
         * Auto-subscribe defaults to enabled. A result that never sets it therefore reads as
         * enabled.
         */
        public boolean autoSubscribeEnabled = true;
        public boolean hasQuestMilestone = false;
        public String autoSubscribeLink = null;
        public BigDecimal minimumPrepaidAmount = BigDecimal.ZERO;
        public String rechargeNonTelcoBanner = null;
    }

    public static class MyPrepaidPlan{
        public String lineValidity;
        public BigDecimal remainingBalanceBd;
        public BigDecimal remainingBalanceGb;
        public ArrayList<StcAddonActive> addonsActiveRecurrent = new ArrayList<>();
        public ArrayList<StcAddonActive> addonsActiveOneTime = new ArrayList<>();
        public HashMap<String, StcAddonAvailable> mapAddonsActive = new HashMap<>();
        public HashMap<String, String> mapBenefitsIcons = new HashMap<>();
        public String roamingDataLink = null;
        public String autoRechargeLink = null;
        public boolean autoRecharge = false;
        public com.selnenia.vivabahrain.feature.myplans.model.Plan plan = null;
    }

    public static class MyPlans{
        public String familyPlansLink = null;
        public ArrayList<com.selnenia.vivabahrain.feature.myplans.model.Plan> plans = new ArrayList<>();
        public ArrayList<com.selnenia.vivabahrain.feature.myplans.model.Plan> familyPlans = new ArrayList<>();
    }

    public class PaymentsResult{
        public ArrayList<BillingAccount> billingAccounts = new ArrayList<>();
        public ArrayList<PaymentLine> paymentLines = new ArrayList<>();
        public ArrayList<PaymentMethod> paymentMethods = new ArrayList<>();
        public boolean autoSubscribeEnabled = true;
        public boolean hasQuestMilestone = false;
        public String autoSubscribeLink = null;
        public String billDate = null;
        public String billDueDate = null;
        public AccountSummaryNudgeResult nudge = null;
        public BigDecimal minimumPostpaidAmount = BigDecimal.ZERO;
    }

    public class AccountSummaryNudgeResult {
        public String title = null;
        public String description = null;
        public String text = null;
        public String color = null;
        public String type = null;
        public BigDecimal discount = BigDecimal.ZERO;

        /**
         * The comparison is null-safe and ignores case, so "pre_to_post" also matches.
         */
        public boolean isPrepaidToPost() {
            return type != null && type.equalsIgnoreCase("PRE_TO_POST");
        }
    }

    public static class MyPostpaidPlan{
        public String contractPeriod;
        public String startDate;
        public String endDate;
        public BigDecimal monthlyInstallment = BigDecimal.ZERO;
        public int sharedSims = 0;
        public ArrayList<MyPostpaidContract> contracts = new ArrayList<>();
    }

    public static class MyPostpaidContract{
        public String title;
        public String deviceName;
        public String subTitle;
        public String contractType = null;
        public String icon;
        public String iconBgColor;
        public String contractPeriod;
        public String startDate;
        public String endDate;
        public BigDecimal monthlyInstallment = BigDecimal.ZERO;
        public BigDecimal terminationCharges = BigDecimal.ZERO;
        public boolean isRenewableContract = false;

        /**
         * Matches any contract type that contains "vanity" anywhere, ignoring case. A null type is
         * not a vanity contract.
         */
        public boolean isVanityContract() {
            return contractType != null && contractType.toLowerCase().contains("vanity");
        }
    }

    public class NativeLoginResult{
        public String token;
        public String msisdn;
        public String randomOTP;
        public Long expiry;
        public boolean autoSubscribe;
        public long backgroundTimeout;
        public DrawerMenuResult drawerMenuResult = null;

        /**
         * -1 is the value before any trust state has been set.
         */
        public int trusted = -1;

        public int typeOfConnection = 0;
        public String lineStatus = null;
        public String lineStatusColor = null;
        public String nickname = null;
        public String servicePlan = null;
        public String serviceType = null;
        public String servicePackage = null;
        public String portalAdmin = null;

    }

    public class OrderPaymentResult{
        public String transactionID = null;
        public String redirectUrl = null;
        public String cancelUrl = null;
        public String paymentForm = null;
    }

    public static class ReconnectLineResut{
        public Line line;
        public int result = 0;
    }

    public class NotificationPreferences{
        public ArrayList<NotificationPreference> list = new ArrayList<>();
        public ArrayList<String> categories = new ArrayList<>();
    }

    public class NudgePlanResult{
        /**
         * -1 stays until an outstanding amount is set, which keeps it apart from a real zero
         * balance.
         */
        public double  outstandingAmount = -1;
        public boolean termsCheckBoxVisible = true;
        public boolean termsCheckBoxChecked = true;
        public String offerText = null;
        public boolean inProgress = false;
        public String importantTitle = null;
        public String importantSubTitle = null;
        public String importantDetails = null;
        public NudgePlan upgradePlan = null;
        public ArrayList<NudgePlan> upgradePlans = new ArrayList<>();
        public NudgePlan currentPlan = null;
        public String planTitle = null;
        public String currentPlanTitle = null;
        /**
         * Stays null until set, unlike nudgediscountRate, which starts at zero.
         */
        public BigDecimal discountedAmountDue = null;
        public BigDecimal nudgediscountRate = BigDecimal.ZERO;
        public String planMrc = null;
        public ArrayList<String> btlBenefits = new ArrayList<>();
        public String mainBanner = null;
        public String comparisonBannerTitle = null;
        public String comparisonBannerLink = null;
        public String comparisonBannerSubtitle = null;
        public boolean requiresKyc = true;
        public String house = null, road = null, block = null, floor = null, city = null, email = null;
        public ArrayList<WinnerCategory> winnerCategories = new ArrayList<>();
        public ArrayList<Winner> winners = new ArrayList<>();

        public HashMap<String, String> mapBenefitsIcons = new HashMap<>();
        public StcAddonActive activeAddon = null;
    }

    public class SurveyContent{
        public String question1 = null;
        public String question2 = null;
        public ArrayList<String> driversOptions = new ArrayList<>();
    }

    public class QRCodeResult{
        public int ttl;
        public String code;
    }
    public static class PlanMigrationIxrerex{
        public String userId;
        public String kycToken;
    }

    public static class PaymentStatusResult{
        public int transactionSuccess = -1;
        public int addonActivationStatus = -1;
        public String transactionID = null;
        public boolean hasPaymentDetails = false;
        public String registerCCMessage = null;
        public String email = null;
        /**
         * -1 and the other -1 defaults in this class stay until a value is set, so they can be
         * told apart from real zero values.
         */
        public double paymentDetailsTotalAmount = -1;
        public String paymentDetailsServiceType = null;
        public String paymentDetailsDate = null;
        public String paymentDetailsTime = null;
        public String paymentDetailsType = null;
        public String paymentDetailsSubChannel = null;
        public boolean isBusiness = false;
        public ArrayList<PaymentRecipient> paymentDetailsRecipients = new ArrayList<>();
        public int nudgeSuccess = -1;
    }

    public static class TerminatedLinesResult{
        public ArrayList<TerminatedLine> terminatedLines = new ArrayList<>();
        public boolean admin = false;
    }

    public class PlanUpgradeResult{
        public double  outstandingAmount = -1;
        public String offerText = null;
        public boolean inProgress = false;
        public String importantTitle = null;
        public String importantSubTitle = null;
        public String importantDetails = null;
        public ArrayList<Plan> upgradePlan = new ArrayList<>();
        public ArrayList<Plan> currentPlan = new ArrayList<>();
        public String planTitle = null;
    }

    public class Plan{
        public String icon = null;
        public String label = null;
        public String value = null;
    }

    /**
     * Adds no fields, so it differs from Sim only by its type.
     */
    public class PhysicalSim extends Sim{
    }

    public class Sim{
        public String msisdn;
        public String simNumber;
        public String activationCode;
        public String ac;
        public String smdp;
        public String plan;
        public boolean isVoice = false;
    }

    public class OrderSummaryResult{
        /**
         * Each price stays at -1 until a value is set.
         */
        public double planPrice = -1;
        public double planAdvancePrice = -1;
        public double vat = -1;
        public double deliveryPrice = -1;
        public double simPrice = -1;
        public double totalPrice = -1;
        public BigDecimal promoCodeDiscount = BigDecimal.ZERO;
        public String promoCode = null;
        public String planCartId = null;
        public String error = null;

        public String errorCode = null;
        public String number = null;
        public String numberCategory = null;
        public String numberCategoryId = null;
        public String numberCategoryDuration = null;
        public Ekyc3Cart cart = null;

        /**
         * The released-number marker is accepted in either errorCode or error, compared without
         * case.
         */
        public boolean isExpiredNumber(){
            if((errorCode != null && errorCode.equalsIgnoreCase("number-released-error")) ||
                    (error != null && error.equalsIgnoreCase("number-released-error"))){
                return true;
            }
            return false;
        }
    }

    public static class ShahidVipStatus{
        public int status = -1;
        public String servicePackage = null;
        public String email = null;
        public String username = null;
        public String termsLink = null;
        public String shahidLink = null;
        public String mobile = null;
        public String shahidExpiry = null;
    }

    public static class PrepaidAddon{
        public String title = null;
        public String status = null;
        public String expiryDate = null;
        public boolean expiringSoon = false;
        public String remainingDays = null;
    }

    public class PaymentResult{
        public int statusCode;
        public String transactionID = null;
        public String requestorMsisdn = null;
        public String statusDescription = null;
    }

    public static class SimChangeOrderStatus {
        public BigDecimal amount = BigDecimal.ZERO;
        public String paymentStatus;
        public String srSucceeded;
        public String transactionId;
    }

    public class SettingsEfadaResult{
        public String efadaUrl = null;
        public String efadaImage = null;
    }

    public class SettingsAdminRightsResult{
        public String adminMsisdn;
        public String adminNickname;
        public boolean isPortalAdministrator = false;
        public boolean familyPlan = false;
        public ArrayList<StcLine> lines = new ArrayList<>();
    }

    public static class PreRegistrationResult{
        public int type = 0;
        public String token = null;
        public int account = 0;
        public String msisdn = null;
    }

    public static class RegisterHelpCenter{
        public ArrayList<QA> voice = new ArrayList<>();
        public ArrayList<QA> bb = new ArrayList<>();
    }

    public static class QA{
        public String question;
        public String answer;

        public QA(String question, String answer) {
            this.question = question;
            this.answer = answer;
        }
    }

    public static class OrderPaymentStatusResult {
        public String transactionAmount = null;
        public String transactionDate = null;
        public ESimProfile eSimProfile = null;
        public String orderID = null;
        public String selectedNumber = null;
    }

    public static class ESimProfile {
        public String simNumber;
        public String activationCode;
    }

    public class SumSubToken {
        public String token = null;
        public String userID = null;
    }

    public class SimKycData {
        public double paymentAmount = 0.0;
        public String idNumber = null;
        public String fullname = null;
        public String expiryDate = null;
        public String birthDate = null;
        public String nationality = null;
        public boolean isSignatureRequired = false;
        public boolean skipAddressPage = false;
        /**
         * errorId is private, so callers can only read it through the checks below. The default of
         * 0 makes both checks false.
         */
        private int errorId = 0;

        public boolean isFaceIdVerificationFailed(){
            return errorId == -1008;
        }

        public boolean isMissingDetails(){
            return errorId == -1009;
        }
    }

}
