package com.selnenia.vivabahrain.data.providers;

import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.feature.autopay.model.AutoPayAccount;
import com.selnenia.vivabahrain.feature.notifications.model.Notification;
import com.selnenia.vivabahrain.feature.offers.model.Offer;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;
import com.selnenia.vivabahrain.feature.recharge.model.AccountBalance;
import com.selnenia.vivabahrain.feature.recharge.model.GuestPlan;
import com.selnenia.vivabahrain.feature.recharge.model.RechargeAmount;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseProvider {

    /**
     * This is a non-static inner class, so each instance holds a reference to the ParseProvider
     * that created it. The list fields start empty, never null.
     */
    public class RechargeResult {
        public String                       lineStatus                  = null;
        public String                       lineStatusColor             = null;
        public String                       servicePackage              = null;
        public String                       serviceType                 = null;
        public ArrayList<AccountBalance>    accountBalances             = new ArrayList<>();
        public ArrayList<PaymentMethod>     paymentMethods              = new ArrayList<>();
        public ArrayList<RechargeAmount>    rechargeAmounts             = new ArrayList<>();
        public ArrayList<RechargeAmount>    voiceRechargeAmounts        = new ArrayList<>();
        public ArrayList<RechargeAmount>    bbRechargeAmounts           = new ArrayList<>();
        public ArrayList<RechargeAmount>    allRechargeAmounts          = new ArrayList<>();
        public boolean                      autoSubscribeEnabled        = true;
        public boolean                      hasQuestMilestone           = false;
        public String                       autoSubscribeLink           = null;
        public BigDecimal                   minimumPrepaidAmount        = BigDecimal.ZERO;
        public String						rechargeNonTelcoBanner 		= null;
    }

    public static class PlanMigrationIxrerex {
        public String kycToken;
        public String userId;
    }

    public class PaymentSavedCardResult {
        public int statusCode;
        public String transactionID = null;
        public String requestorMsisdn = null;
        public String statusDescription = null;
        public BigDecimal amount = null;
    }

    public static class PaymentNewCardResult {
        public String redirectUrl = null;
        public String cancelUrl = null;
        public String paymentForm = null;
    }

    /**
     * The address fields and email are optional and may stay null. errorId is set only on a
     * successful parse.
     */
    public class MigrationEkycData {
        public String fullname = null;
        public String birthDate = null;
        public String nationality = null;
        public String nationalityCode = null;
        public String idNumber = null;
        public String expiryDate = null;
        private int errorId = 0;

        public String house = null;
        public String road = null;
        public String block = null;
        public String floor = null;
        public String city = null;
        public String email = null;

        public boolean isMissingDetails() {
            return errorId == -1009;
        }
    }

    public class InboxResult {
        public ArrayList<Offer> offers = new ArrayList<>();
        public ArrayList<Offer> accountSummaryoffers = new ArrayList<>();
        public ArrayList<Notification> notifications = new ArrayList<>();

        @Override
        public InboxResult clone() {
            InboxResult result = new InboxResult();
            result.offers.addAll(this.offers);
            result.accountSummaryoffers.addAll(this.accountSummaryoffers);
            result.notifications.addAll(this.notifications);
            return result;
        }
    }

    public class GuestPlansResult {
        public ArrayList<GuestPlan> plansEn = new ArrayList<>();
        public ArrayList<GuestPlan> plansAr = new ArrayList<>();
    }

    /**
     * saveStatus and autopayStatus default to false when their keys are missing.
     */
    public static class AutoPayStatusResult{
        public boolean  saveStatus                  = false;
        public boolean  autopayStatus               = false;
        public String   registerCCMessage           = null;
        public String   registerCCTitle             = null;
    }

    /**
     * autoPayEnabledCount counts only the accounts in accounts whose isEnabled is true.
     */
    public class AutoPayResult {
        public int autoPayEnabledCount = 0;
        public ArrayList<AutoPayAccount> accounts = new ArrayList<>();
        public ArrayList<PaymentMethod>  paymentMethods  = new ArrayList<>();
    }

    /**
     * Both array and object forms are accepted for accounts_balance, payment_methods and
     * recharge_amounts. A value that is neither, such as a string, makes getJSONObject throw, and
     * the whole parse then returns DataResult(e).
     */
    public DataResult parseRechargeNative(String output){
        if (output == null || output.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {
            JSONObject j = new JSONObject(output);

            // A missing or non-integer "success" throws here and ends in DataResult(e), not in
            // parseFailure.
            int success = j.getInt("success");
            if (success != 1) {
                return parseFailure(j);
            }

            RechargeResult data = new RechargeResult();

            data.lineStatus = StcObject.readString(j, "line_status", true);
            data.lineStatusColor = StcObject.readString(j, "line_status_color", true);
            // When minimum_prepaid_amount is absent the default -1.0 gives a BigDecimal of -1.0,
            // not the field's initial ZERO, so callers see -1 as "not sent".
            data.minimumPrepaidAmount = BigDecimal.valueOf(StcObject.readDouble(j, "minimum_prepaid_amount", -1.0, false));

            // make sure the '#' is always there
            if (!data.lineStatusColor.startsWith("#")) {
                data.lineStatusColor = "#" + data.lineStatusColor;
            }

            data.servicePackage = StcObject.readString(j, "service_package", true);
            data.serviceType    = StcObject.readString(j, "service_type", true);
            data.autoSubscribeEnabled = StcObject.readBoolean(j, "autosubscribe_enabled", false);
            data.hasQuestMilestone = StcObject.readBoolean(j, "has_quest_milestone", false);
            data.autoSubscribeLink = StcObject.readString(j, "auto_subscribe_link", false);
            data.rechargeNonTelcoBanner = StcObject.readString(j, "recharge_nontelco_banner", false);

            if (j.has("accounts_balance") && !j.isNull("accounts_balance")){
                if(j.optJSONArray("accounts_balance") != null){
                    JSONArray accountsBalance = j.optJSONArray("accounts_balance");
                    for(int i = 0; i<accountsBalance.length(); i++) {
                        try {
                            AccountBalance account = AccountBalance.createObject(accountsBalance.getJSONObject(i));
                            data.accountBalances.add(account);
                        } catch (Exception e) {
                            // skip corrupted accounts_balance items while staying developer friendly on staging
                            if (Environment.STAGING) {
                                // On staging one bad item is rethrown to the outer catch, which
                                // turns the whole response into DataResult(e). Elsewhere only that
                                // item is dropped.
                                throw e;
                            }
                        }
                    }

                } else{
                    JSONObject accountsBalance = j.getJSONObject("accounts_balance");
                    Iterator <String> keys = accountsBalance.keys();
                    while(keys.hasNext()) {
                        String key = keys.next();
                        try {
                            AccountBalance account = AccountBalance.createObject(accountsBalance.getJSONObject(key));
                            data.accountBalances.add(account);
                        } catch (Exception e) {
                            // skip corrupted accounts_balance.X items while staying developer friendly on staging
                            if (Environment.STAGING) {
                                throw e;
                            }
                        }
                    }
                }
            }

            if (j.has("payment_methods") && !j.isNull("payment_methods")){
                if(j.optJSONArray("payment_methods") != null){
                    JSONArray paymentMethods = j.optJSONArray("payment_methods");
                    for(int i = 0; i<paymentMethods.length(); i++){
                        try{
                            PaymentMethod paymentMethod = PaymentMethod.createObject(paymentMethods.getJSONObject(i));
                            data.paymentMethods.add(paymentMethod);
                        }catch (Exception e){
                            // skip corrupted payment_methods items while staying developer friendly on staging
                            if (Environment.STAGING) {
                                throw e;
                            }
                        }
                    }
                }
                else{
                    JSONObject paymentMethods = j.getJSONObject("payment_methods");
                    Iterator<String> keys = paymentMethods.keys();
                    while(keys.hasNext()){
                        String key = keys.next();
                        try{
                            // Only the object form passes the entry key to createObject. Array
                            // items carry no key.
                            PaymentMethod paymentMethod = PaymentMethod.createObject(paymentMethods.getJSONObject(key), key);
                            data.paymentMethods.add(paymentMethod);
                        }catch (Exception ex){
                            // skip corrupted payment_methods.X items while staying developer friendly on staging
                            if (Environment.STAGING) {
                                throw ex;
                            }
                        }
                    }
                }
            }

            if (j.has("recharge_amounts") && !j.isNull("recharge_amounts")){

                //IMPORTANT
                //recharge_amounts has 2 data formats, JSONObject or JSONArray

                //try with array first
                if(j.optJSONArray("recharge_amounts") != null){
                    JSONArray amounts = j.optJSONArray("recharge_amounts");
                    for(int i = 0; i < amounts.length(); i++){
                        try {
                            RechargeAmount amount = RechargeAmount.createObject(amounts.getJSONObject(i));
                            // The source amount is added before its voice and broadband copies. If
                            // createVoice or createBB throws, the amount stays in rechargeAmounts
                            // but is missing from the derived lists.
                            data.rechargeAmounts.add(amount);
                            // A validity of 0 still counts; only -1 or lower excludes a list. An
                            // amount with both validities yields two entries in
                            // allRechargeAmounts, voice first, then broadband.
                            if (amount.getValidityVoice() > -1) {
                                RechargeAmount v = RechargeAmount.createVoice(amount);
                                data.voiceRechargeAmounts.add(v);
                                data.allRechargeAmounts.add(v);
                            }
                            if (amount.getValidityBroadband() > -1) {
                                RechargeAmount b = RechargeAmount.createBB(amount);
                                data.bbRechargeAmounts.add(b);
                                data.allRechargeAmounts.add(b);
                            }
                        } catch (Exception e) {
                            // skip corrupted recharge_amounts items while staying developer friendly on staging
                            if (Environment.STAGING) {
                                throw e;
                            }
                        }
                    }
                }

                //try with object
                else {
                    JSONObject amounts = j.getJSONObject("recharge_amounts");

                    Iterator<String> keys = amounts.keys();
                    while(keys.hasNext()) {
                        String key = keys.next();
                        try {
                            RechargeAmount amount = RechargeAmount.createObject(amounts.getJSONObject(key));
                            data.rechargeAmounts.add(amount);
                            if (amount.getValidityVoice() > -1) {
                                RechargeAmount v = RechargeAmount.createVoice(amount);
                                data.voiceRechargeAmounts.add(v);
                                data.allRechargeAmounts.add(v);
                            }
                            if (amount.getValidityBroadband() > -1) {
                                RechargeAmount b = RechargeAmount.createBB(amount);
                                data.bbRechargeAmounts.add(b);
                                data.allRechargeAmounts.add(b);
                            }
                        } catch (Exception e) {
                            // skip corrupted recharge_amounts.X items while staying developer friendly on staging
                            if (Environment.STAGING) {
                                throw e;
                            }
                        }
                    }
                }

            }
            return new DataResult().succeeds(data);
        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseRechargeVoucherNative(String output) {
        if (output == null || output.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {
            JSONObject j = new JSONObject(output);

            int success = j.getInt("success");
            if (success != 1) {
                return parseFailure(j);
            }

            // Every top-level key is copied, "success" included, so callers see the raw response
            // fields as strings.
            Object data = new HashMap<String, String>();
            Iterator<String> keys = j.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    ((HashMap) data).put(key, j.getString(key));
                } catch (JSONException e) {
                    // skip values that cannot be read as a string
                }
            }

            return new DataResult().succeeds(data);
        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    /**
     * Guest plans carry no "success" flag. Missing or non-array "en" and "ar" give empty lists and
     * still count as success.
     */
    public DataResult parseGuestPlansNative(String output) {
        if (output == null || output.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {
            JSONObject j = new JSONObject(output);
            JSONArray plansEn = j.optJSONArray("en");
            JSONArray plansAr = j.optJSONArray("ar");

            GuestPlansResult data = new GuestPlansResult();

            if (plansEn != null) {
                for(int i = 0 ; i < plansEn.length() ; i++){
                    try {
                        GuestPlan guestPlan = GuestPlan.createObject(plansEn.getJSONObject(i));
                        data.plansEn.add(guestPlan);
                    } catch (Exception e) {
                        // skip corrupted guest plans/promotions while staying developer friendly on staging
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
            }

            if (plansAr != null) {
                for(int i = 0 ; i < plansAr.length() ; i++){
                    try {
                        GuestPlan guestPlan = GuestPlan.createObject(plansAr.getJSONObject(i));
                        data.plansAr.add(guestPlan);
                    } catch (Exception e) {
                        // skip corrupted guest plans/promotions while staying developer friendly on staging
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
            }
            return new DataResult().succeeds(data);
        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseAutoPayNative(String output){

        if(output == null || output.length() == 0){
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try{
            JSONObject j = new JSONObject(output);
            int         success         =   j.getInt("success");
            if (success != 1) {
                return parseFailure(j);
            }

            AutoPayResult data                  =   new AutoPayResult();
            JSONArray autoPayAccountsArray      =   j.optJSONArray("msisdns");
            JSONArray paymentMethodsArray       =   j.optJSONArray("payment_methods");

            if(autoPayAccountsArray != null) {
                for (int i = 0; i < autoPayAccountsArray.length(); i++) {
                    try {
                        AutoPayAccount  autoPayAccount  =   AutoPayAccount.createObject(autoPayAccountsArray.getJSONObject(i));
                        // The count is raised only after createObject succeeds, so it always
                        // matches the enabled accounts actually stored in accounts.
                        data.autoPayEnabledCount += autoPayAccount.isEnabled() ? 1 : 0;
                        data.accounts.add(autoPayAccount);
                    } catch (Exception e) {
                        // skip corrupted auto pay accounts while staying developer friendly on staging
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
            }

            if (paymentMethodsArray != null) {
                for (int i = 0; i < paymentMethodsArray.length(); i++) {
                    try {
                        // Auto pay methods use their own factory, not the one used for recharge
                        // payment methods.
                        PaymentMethod  paymentMethod = PaymentMethod.createObjectForAutoPay(paymentMethodsArray.getJSONObject(i));
                        data.paymentMethods.add(paymentMethod);
                    } catch (Exception e) {
                        // skip corrupted payment methods for auto pay while staying developer friendly on staging
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
            }

            return new DataResult().succeeds(data);
        }
        catch (Exception e){
            return new DataResult(e);
        }
    }

    public DataResult parseAutoPayActivateNative(String output) {
        if (output == null || output.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {
            JSONObject j = new JSONObject(output);
            int success = j.getInt("success");
            if (success != 1) {
                return parseFailure(j);
            }

            Object o = null;
            String paymentForm = StcObject.readString(j, "payment_form", false);
            // The presence of payment_form decides the result type. Without it the result is a
            // saved-card result; with it, a new-card result whose redirect and cancel URLs are
            // required.
            if (paymentForm == null) {
                o = new PaymentSavedCardResult();
                ((PaymentSavedCardResult) o).transactionID = StcObject.readString(j, "transaction_id", false);
                ((PaymentSavedCardResult) o).requestorMsisdn = StcObject.readString(j, "requestor_msisdn", false);
                ((PaymentSavedCardResult) o).statusCode = StcObject.readInteger(j, "status_code", false);
                ((PaymentSavedCardResult) o).statusDescription = StcObject.readString(j, "status_description", false);
            } else {
                o = new PaymentNewCardResult();
                ((PaymentNewCardResult) o).redirectUrl = StcObject.readString(j, "redirect_url", true);
                ((PaymentNewCardResult) o).cancelUrl = StcObject.readString(j, "cancel_url", true);
                ((PaymentNewCardResult) o).paymentForm = StcObject.readString(j, "payment_form", true);
            }

            return new DataResult().succeeds(o);
        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseAutoPayStatusNative(String output){
        if (output == null || output.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {
            JSONObject j = new JSONObject(output);
            int success = j.getInt("success");

            // A non-success response is still parsed when it carries either status key. Only a
            // response with neither goes to parseFailure.
            if (success != 1 && !j.has("cc_save_status") && !j.has("auto_pay_status")) {
                return parseFailure(j);
            }

            AutoPayStatusResult data = new AutoPayStatusResult();
            data.saveStatus         = StcObject.readBoolean(j, "cc_save_status", false);
            data.autopayStatus      = StcObject.readBoolean(j, "auto_pay_status", false);
            data.registerCCMessage  = StcObject.readString(j, "registercc_message", false);
            data.registerCCTitle    = StcObject.readString(j, "registercc_title", false);

            if (success == 1) {
                return new DataResult().succeeds(data);
            }
            // Failure keeps the parsed statuses and the registercc title and message, attached to
            // an AUTOPAY_ERROR result.
            DataResult errorResult = new DataResult(DataResult.DATACODE.AUTOPAY_ERROR);
            errorResult.setData(data);
            return errorResult;
        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseAutoPayDeActivateNative(String output) {
        if (output == null || output.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {
            JSONObject j = new JSONObject(output);
            int success = j.getInt("success");
            if (success != 1) {
                // A server message takes precedence over parseFailure and is returned as a plain
                // ERROR.
                final String message = StcObject.readString(j, "message", false);
                if (message != null) {
                    DataResult errorResult = new DataResult(DataResult.DATACODE.ERROR);
                    errorResult.setMessage(message);
                    return errorResult;
                }
                return parseFailure(j);
            }

            // Success carries no data, and its message may be null.
            DataResult succeeded = new DataResult().succeeds(null);
            succeeded.setMessage(StcObject.readString(j, "message", false));
            return succeeded;
        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseInboxResponseNative(String output) {

        if (output == null || output.isEmpty()) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {
            JSONObject j = new JSONObject(output);
            int success = j.getInt("success");

            if (success != 1) {
                return parseFailure(j);
            }

            InboxResult data = new InboxResult();

            JSONArray offersArray = j.optJSONArray("offers");
            if (offersArray != null) {
                for(int i = 0 ; i < offersArray.length() ; i++){
                    try {
                        Offer offer = Offer.createObject(offersArray.getJSONObject(i));
                        // A private offer's own JSON is also read as a notification. If that
                        // fails, the offer is still kept without one.
                        if (!offer.isPublic()) {
                            try {
                                offer.setEmbeddedNotification(Notification.createObject(offersArray.getJSONObject(i)));
                                // The expiry is placed in front of the notification date, for
                                // example expiry "E" and date "D" become "E / D". A blank or null
                                // expiry leaves "D" unchanged.
                                offer.getEmbeddedNotification().setDate((offer.getExpiryDate() == null || offer.getExpiryDate().trim().isEmpty()) ? offer.getEmbeddedNotification().getDate() : (offer.getExpiryDate() + " / " + offer.getEmbeddedNotification().getDate()));
                            } catch (Exception e) {

                            }
                        }
                        data.offers.add(offer);
                    } catch (Exception e) {
                        // skip corrupted offers while staying developer friendly on staging
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
            }

            // Notifications are parsed independently of offers. accountSummaryoffers stays empty
            // in this method.
            JSONArray notificationsArray = j.optJSONArray("notifications");
            if (notificationsArray != null){
                for(int i = 0 ; i < notificationsArray.length() ; i++){
                    try {
                        Notification notification = Notification.createObject(notificationsArray.getJSONObject(i));
                        data.notifications.add(notification);
                    } catch (Exception e) {
                        // skip corrupted notifications while staying developer friendly on staging
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
            }

            return new DataResult().succeeds(data);
        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    /**
     * Unlike parseInboxResponseNative, this reads no notifications and does not prefix the expiry
     * to the embedded date.
     */
    public DataResult parseInboxForHomeResponseNative(String output){
        if (output == null || output.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {
            JSONObject j = new JSONObject(output);
            int success = j.getInt("success");

            if (success != 1) {
                return parseFailure(j);
            }

            InboxResult data = new InboxResult();

            JSONArray offersArray = j.optJSONArray("offers");
            if (offersArray != null) {
                for(int i = 0 ; i < offersArray.length() ; i++){
                    try {
                        Offer offer = Offer.createObject(offersArray.getJSONObject(i));
                        if (!offer.isPublic()) {
                            try {
                                offer.setEmbeddedNotification(Notification.createObject(offersArray.getJSONObject(i)));
                            } catch (Exception e) {

                            }
                        }
                        // accountSummaryoffers takes the first three public offers in response
                        // order. Every parsed offer, public or not, still goes into offers.
                        if (data.accountSummaryoffers.size() < 3) {
                            if (offer.isPublic()) {
                                data.accountSummaryoffers.add(offer);
                            }
                        }
                        data.offers.add(offer);
                    } catch (Exception e) {
                        // skip corrupted offers while staying developer friendly on staging
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
            }
            return new DataResult().succeeds(data);
        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseInitiatePlanMigrationNative(String output) {
        if (output == null || output.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {
            JSONObject j = new JSONObject(output);

            int success = j.getInt("success");
            if (success != 1) {
                return parseFailure(j);
            }

            PlanMigrationIxrerex data = new PlanMigrationIxrerex();
            data.kycToken = StcObject.readString(j, "kyc_token", true);
            // userid is optional and stays null when absent, while kyc_token is required.
            data.userId = StcObject.readString(j, "userid", null, false);

            return new DataResult().succeeds(data);
        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parsePlanMigrationKycDataNative(String output) {

        if (output == null || output.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {
            MigrationEkycData data;
            JSONObject j = new JSONObject(output);

            int success = j.getInt("success");
            if (success != 1) {
                // A failure without "errorcode" throws here and returns DataResult(e) instead of
                // an ERROR result.
                String errorCode = j.getString("errorcode");
                return new DataResult(DataResult.DATACODE.ERROR, errorCode);
            }

            data = new MigrationEkycData();
            data.fullname = StcObject.readString(j, "fullname", true);
            // A blank full name means no KYC record: the result is NOTFOUND and no other field is
            // read. trim relies on fullname being read as required.
            if (data.fullname.trim().length() == 0) {
                return new DataResult(DataResult.DATACODE.NOTFOUND);
            }

            data.birthDate = StcObject.readString(j, "birthdate", true);
            data.nationality = StcObject.readString(j, "nationality", true);
            data.nationalityCode = StcObject.readString(j, "nationalityid", false);
            data.idNumber = StcObject.readString(j, "idnumber", true);
            data.expiryDate = StcObject.readString(j, "expirydate", true);
            data.house = StcObject.readString(j, "buildingnumber", false);
            data.road = StcObject.readString(j, "roadnumber", false);
            data.block = StcObject.readString(j, "blocknumber", false);
            data.floor = StcObject.readString(j, "apartmentnumber", false);
            data.city = StcObject.readString(j, "city", false);
            data.email = StcObject.readString(j, "email", false);

            // errorid defaults to 0, so isMissingDetails is true only when the server sends -1009.
            data.errorId = StcObject.readInteger(j, "errorid", 0, false);

            return new DataResult().succeeds(data);
        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseMigratePlanResult(String output) {

        if (output == null || output.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {
            JSONObject j = new JSONObject(output);

            int success = j.getInt("success");
            if (success != 1) {
                // A failure must carry "errorcode". Without it the result is DataResult(e).
                String errorCode = j.getString("errorcode");
                return new DataResult(DataResult.DATACODE.ERROR, errorCode);
            }

            // Success returns no data.
            return new DataResult().succeeds(null);
        } catch (Exception e) {
            return new DataResult(e);
        }
    }
}
