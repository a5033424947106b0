package com.selnenia.vivabahrain.data.providers;

import com.selnenia.vivabahrain.data.ContactInvited;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcBottomBanner;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.StcQuickService;
import com.selnenia.vivabahrain.feature.addons.revamp.model.AccountSummaryAddon;
import com.selnenia.vivabahrain.lib.model.GlobalMessage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns JSON response strings into DataResult values. Most parsers follow the same rules: null or
 * empty input gives PARSEERROR, "success" other than 1 goes to parseFailure, and any other
 * exception is wrapped in the returned result.
 */
public class ParseProvider
{
    // STC
    public static class RegisterHelpCenter
    {
       public ArrayList<QA> voice = new ArrayList<QA>();
       public ArrayList<QA> bb = new ArrayList<QA>();
    }

    public static class QA
    {
        public String question;
        public String answer;
        public QA(String question, String answer)
        {
            this.question = question;
            this.answer = answer;
        }
    }

    public static class PrepaidAddon
    {
        public String title = null;
        public String status = null;
        public String expiryDate = null;
        public boolean expiringSoon = false;
        public String remainingDays = null;
    }

    public static class AccountSummaryReconnectLine
    {
        /**
         * Kept as an int flag as read from the response, with 0 meaning no reconnection is needed.
         */
        public int needsReconnection = 0;
        public String planName = null;
        public String iconCode;
        public int isAdminLine = 0;
        public String msisdn = null;
        public PrepaidAddon addon = null;
    }

    public static class ValidateRegMSISDNResult
    {
        public boolean alreadyRegistered = false;
        public String msisdn = null;
        public int has_admin = 0;
        public String adminMSISDN = null;
        public String alternateEmail = null;
        public String contactNumber = null;
        public String channelEmail = null;
        public String channelSms = null;
        /**
         * The value -1 marks that the response sent no type.
         */
        public int type = -1;
    }

    public static class PreRegistrationResult
    {
        public int type = 0;
        public String token = null;
        public int account = 0;
        public String msisdn = null;
    }

    /**
     * This is an inner class, not a static one, so an instance needs an enclosing ParseProvider.
     * The same holds for InvitedFriendsData and CategoryQuickServices.
     */
    public class InviteFriendsOffer
    {
        public String postpaidRecipientLong = null;
        public String postpaidRecipientShort = null;
        public String postpaidSenderLong = null;
        public String postpaidSenderShort = null;

        public String prepaidRecipientLong = null;
        public String prepaidRecipientShort = null;
        public String prepaidSenderLong = null;
        public String prepaidSenderShort = null;
    }

    public class InvitedFriendsData
    {
        public ArrayList<ContactInvited> invitedList = new ArrayList<ContactInvited>();
        public DataAccess.SERVICETYPE loggedInAccountServiceType = DataAccess.SERVICETYPE.NA;
        public InviteFriendsOffer offer = null;
    }

    /**
     * This parser differs from the others in how it fails. Empty input returns ERROR rather than
     * PARSEERROR, and exceptions are printed and turned into ERROR instead of being wrapped in the
     * result. A missing "success" key also ends as ERROR.
     */
    public DataResult parseMyInvites(String data, boolean forceRequest)
    {
        DataResult result = new DataResult(DataResult.DATACODE.ERROR);

        try
        {
            if(data == null || data.length() <= 0)
                return result;

            JSONObject obj = new JSONObject(data);

            int success = obj.getInt("success");
            if(success != 1)
                return parseFailure(obj);

            InvitedFriendsData resData = new InvitedFriendsData();
            JSONArray arrObj = obj.getJSONArray("invites");
            // A malformed invite entry is skipped, and the rest of the list is still returned.
            for (int i = 0; i < arrObj.length(); i++) {
                JSONObject el = arrObj.getJSONObject(i);
                try {
                    ContactInvited invited = ContactInvited.createObject(el);
                    resData.invitedList.add(invited);
                } catch (Exception ignored) {
                }
            }

            // Account type and offer texts are read only on a forced request. Otherwise
            // loggedInAccountServiceType stays NA and offer stays null. A missing key in this
            // block throws, and the outer catch then returns ERROR even though the invites were
            // already parsed.
            if(forceRequest == true)
            {
                // Read account info
                String type = obj.getString("account_type");
                // Only "prepaid" matches, ignoring case, so "PrePaid" gives PREPAID. Any other
                // value, including an unknown one, gives POSTPAID.
                resData.loggedInAccountServiceType = type.compareToIgnoreCase("prepaid") == 0 ? DataAccess.SERVICETYPE.PREPAID : DataAccess.SERVICETYPE.POSTPAID;

                // Read promotions
                JSONObject offerObj = obj.getJSONObject("offer");
                JSONObject postpaidObj = offerObj.getJSONObject("postpaid");
                JSONObject postpaid_recipient = postpaidObj.getJSONObject("recipient");
                JSONObject postpaid_sender = postpaidObj.getJSONObject("sender");

                JSONObject prepaidObj = offerObj.getJSONObject("postpaid");
                JSONObject prepaid_recipient = prepaidObj.getJSONObject("recipient");
                JSONObject prepaid_sender = prepaidObj.getJSONObject("sender");

                resData.offer = new InviteFriendsOffer();
                resData.offer.postpaidRecipientLong = postpaid_recipient.getString("long_offer_title");
                resData.offer.postpaidRecipientShort = postpaid_recipient.getString("short_offer_title");
                resData.offer.postpaidSenderLong = postpaid_sender.getString("long_offer_title");
                resData.offer.postpaidSenderShort = postpaid_sender.getString("short_offer_title");

                resData.offer.prepaidRecipientLong = prepaid_recipient.getString("long_offer_title");
                resData.offer.prepaidRecipientShort = prepaid_recipient.getString("short_offer_title");
                resData.offer.prepaidSenderLong = prepaid_sender.getString("long_offer_title");
                resData.offer.prepaidSenderShort = prepaid_sender.getString("short_offer_title");
            }

            result.setCode(DataResult.DATACODE.SUCCESS);
            result.setData(resData);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    public DataResult stcParsePreRegistrationResult(String data)
    {
        if(data == null || data.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try
        {
            JSONObject obj = new JSONObject(data);

            // Here "success" is optional, and a response without it is treated as successful.
            // "type" is required, so its absence throws and is wrapped in the returned result.
            if(obj.has("success") && 1 != obj.getInt("success"))
                return parseFailure(obj);

            PreRegistrationResult resultObj = new PreRegistrationResult();

            resultObj.type = obj.getInt("type");
            // The msisdn is taken only when type is non-zero. With type 0 it stays null even if
            // the server sent one.
            if(resultObj.type != 0)
            {
                if(obj.has("msisdn") && !obj.isNull("msisdn"))
                {
                    resultObj.msisdn = obj.getString("msisdn");
                    resultObj.msisdn = Environment.removeCodeFromMsisdn(resultObj.msisdn);
                }
            }

            if(obj.has("account") && !obj.isNull("account"))
            {
                // An account value that cannot be read as an int is ignored, and account stays 0.
                try
                {
                    resultObj.account = obj.getInt("account");
                }
                catch (Exception ignored){}
            }
            return new DataResult().succeeds(resultObj);
        }
        catch (Exception e)
        {
            return new DataResult(e);
        }
    }

    public DataResult stcParseValidateMSISDN(String data)
    {
        if(data == null || data.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try
        {
            JSONObject obj = new JSONObject(data);

            if(obj.has("success") && 1 != obj.getInt("success"))
                return parseFailure(obj);

            ValidateRegMSISDNResult resultObj = new ValidateRegMSISDNResult();

            // The msisdn is required, and a response without it fails as a whole.
            resultObj.msisdn = obj.getString("msisdn");

            if(obj.has("already_registered") && !obj.isNull("already_registered"))
            {
                resultObj.alreadyRegistered = obj.getInt("already_registered") == 1;
            }

            if(obj.has("has_admin") && !obj.isNull("has_admin"))
            {
                resultObj.has_admin = obj.getInt("has_admin");
                // The admin number is read only when has_admin is exactly 1. In that case "admin"
                // must be present or the whole parse fails.
                if(resultObj.has_admin == 1)
                    resultObj.adminMSISDN = obj.getString("admin");
            }

            if(obj.has("alternate_email") && !obj.isNull("alternate_email"))
            {
                resultObj.alternateEmail = obj.getString("alternate_email");
            }

            if(obj.has("contact_number") && !obj.isNull("contact_number"))
            {
                resultObj.contactNumber = obj.getString("contact_number");
            }
            else
            {
                // Without a contact_number, the validated msisdn is used as the contact number, so
                // this field is never left null on success.
                resultObj.contactNumber = resultObj.msisdn;
            }

            if(obj.has("availableChannels") && !obj.isNull("availableChannels"))
            {
                // The email and sms channels are optional independently of each other, and an
                // absent one stays null.
                if(obj.getJSONObject("availableChannels").has("email"))
                {
                    resultObj.channelEmail = obj.getJSONObject("availableChannels").getString("email");
                }
                if(obj.getJSONObject("availableChannels").has("sms"))
                {
                    resultObj.channelSms = obj.getJSONObject("availableChannels").getString("sms");
                }
            }

            if(obj.has("type") && !obj.isNull("type"))
            {
                // An absent type leaves -1, which lets callers tell "not sent" apart from a server
                // value of 0.
                resultObj.type = obj.getInt("type");
            }


            return new DataResult().succeeds(resultObj);
        }
        catch (Exception e)
        {
            return new DataResult(e);
        }
    }

    public DataResult parseSendOTPResult(String data)
    {
        if(data == null || data.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try
        {
            JSONObject obj = new JSONObject(data);
             int success = obj.getInt("success");
             if(success != 1)
                 return parseFailure(obj);

            // On success the result carries no data, so callers can rely only on the result code.
            return new DataResult().succeeds(null);
        }
        catch (Exception e)
        {
            return new DataResult(e);
        }
    }

    public DataResult parseValidateOTPResult(String data)
    {
        if(data == null || data.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try
        {
            JSONObject obj = new JSONObject(data);
            int success = obj.getInt("success");
            if(success != 1)
                return parseFailure(obj);

            return new DataResult().succeeds(null);
        }
        catch (Exception e)
        {
            return new DataResult(e);
        }
    }

    public DataResult stcParseSetPasswordResult(String data)
    {
        if(data == null || data.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try
        {
            JSONObject obj = new JSONObject(data);
            int success = obj.getInt("success");
            if(success != 1)
                return parseFailure(obj);

            // The data here is the constant 1, not anything read from the response.
            return new DataResult().succeeds(1);
        }
        catch (Exception e)
        {
            return new DataResult(e);
        }
    }

    public DataResult stcParseRegisterHelpCenterResult(String data)
    {
        if(data == null || data.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try
        {
            JSONObject obj = new JSONObject(data);
            int success = obj.getInt("success");
            if(success != 1)
                return parseFailure(obj);

            RegisterHelpCenter resultObj = new RegisterHelpCenter();

            // Each missing section leaves its list empty, and each malformed question/answer entry
            // is skipped on its own. The broadband section fills the bb list.
            if(obj.has("voice"))
            {
                JSONObject voiceObj = obj.getJSONObject("voice");
                Iterator<String> iter = voiceObj.keys();
                while (iter.hasNext())
                {
                    String key = iter.next();
                    try {
                        JSONObject jObj = voiceObj.getJSONObject(key);
                        QA qa = new QA(jObj.getString("question"), jObj.getString("answer"));
                        resultObj.voice.add(qa);
                    } catch (Exception e) {
                    }
                }
            }
            if(obj.has("broadband"))
            {
                JSONObject bbObj = obj.getJSONObject("broadband");
                Iterator<String> iter = bbObj.keys();
                while (iter.hasNext())
                {
                    String key = iter.next();
                    try {
                        JSONObject jObj = bbObj.getJSONObject(key);
                        QA qa = new QA(jObj.getString("question"), jObj.getString("answer"));
                        resultObj.bb.add(qa);
                    } catch (Exception e) {
                    }
                }
            }

            return new DataResult().succeeds(resultObj);
        }
        catch (Exception e)
        {
            return new DataResult(e);
        }
    }


    // Define the CategoryQuickServices class
    public class CategoryQuickServices {
        public String name; // Category name
        public String sort; // Category sort order
        public ArrayList<StcQuickService> quickServices = new ArrayList<>(); // Quick services in the category
    }

    public DataResult parseAccountSummaryHomeNative(String data) {
        if (data == null || data.isEmpty()) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {
            JSONObject obj = new JSONObject(data);
            int success = obj.getInt("success");
            if (success != 1) {
                return parseFailure(obj);
            }

            AccountSummaryHomeResult resultObj = new AccountSummaryHomeResult();

            // A maintenance message short-circuits the whole parse. The result reports success but
            // carries only maintenanceMessage, and every other field keeps its default. If
            // building the message throws, the exception is swallowed and normal parsing
            // continues.
            try {
                final JSONObject omsg = obj.optJSONObject("maintenance_message");
                if (omsg != null) {
                    resultObj.maintenanceMessage = GlobalMessage.createMaintenanceMessage(omsg);
                    return new DataResult().succeeds(resultObj);
                }
            } catch (Exception ignore) {
            }

            // Line Object
            resultObj.line = StcLine.createObject(obj);

            resultObj.lineStatusTagText = StcObject.readString(obj, "notification_title", false);
            resultObj.lineStatusTagSubText = StcObject.readString(obj, "notification_subtitle", false);

            String textColorHex = StcObject.readColorString(obj, "line_status_tag_text_color", "#1D252D", false);
            resultObj.lineStatusTagTextColor = textColorHex;

            String bgColorHex = StcObject.readColorString(obj, "line_status_tag_bg_color", "#F9E5E9", false);
            resultObj.lineStatusTagBgColor = bgColorHex;

            resultObj.lineStatusTagIcon = StcObject.readString(obj, "line_status_tag_icon", "\\uf361", false);

            // Msisdns
            final JSONArray arrMsisdns = obj.optJSONArray("msisdns");
            if (arrMsisdns != null) {
                for (int i = 0; i < arrMsisdns.length(); i++) {
                    try {
                        StcLine stcline = StcLine.createObject(arrMsisdns.getJSONObject(i));
                        resultObj.lines.add(stcline);
                    } catch (Exception e) {
                        // In staging builds a malformed line is rethrown, and the outer catch then
                        // turns the whole response into a failed result. In other builds only that
                        // entry is dropped. The same rule applies to quick services, categories
                        // and addon cards below.
                        if (Environment.STAGING)
                            throw e;
                    }
                }
            }

            // Featured quick services
            final JSONArray arrSuperQuicksFeautured = obj.optJSONArray("quick_services_featured");
            if (arrSuperQuicksFeautured != null) {
                for (int i = 0; i < arrSuperQuicksFeautured.length(); i++) {
                    try {
                        StcQuickService sq = StcQuickService.createObject(arrSuperQuicksFeautured.getJSONObject(i));
                        // quickServicesWithTag becomes true if any featured or categorised service
                        // has a tag. Nothing here sets it back to false.
                        if(sq.hasTag())
                            resultObj.quickServicesWithTag = true;
                        resultObj.quickServicesFeatured.add(sq);
                    } catch (Exception e) {
                        if (Environment.STAGING)
                            throw e;
                    }
                }
                // Services are ordered by ascending position. Collections.sort is stable, so
                // entries with equal positions keep the order the server sent them in.
                Collections.sort(resultObj.quickServicesFeatured, (l, r) -> Integer.compare(l.getPosition(), r.getPosition()));
            }

            // Quick services by category
            final JSONArray arrSuperQuicksCategories = obj.optJSONArray("quick_services_by_category");
            if (arrSuperQuicksCategories != null) {
                for (int i = 0; i < arrSuperQuicksCategories.length(); i++) {
                    try {
                        CategoryQuickServices cate = new CategoryQuickServices();

                        cate.name = StcObject.readString(arrSuperQuicksCategories.getJSONObject(i), "category_name", "", false);
                        cate.sort = StcObject.readString(arrSuperQuicksCategories.getJSONObject(i), "category_sort", "", false);

                        final JSONArray arrSQ = arrSuperQuicksCategories.getJSONObject(i).optJSONArray("category_items");
                        if (arrSQ != null) {
                            for (int j = 0; j < arrSQ.length(); j++) {
                                try {
                                    StcQuickService sq = StcQuickService.createObject(arrSQ.getJSONObject(j));
                                    if(sq.hasTag())
                                        resultObj.quickServicesWithTag = true;
                                    cate.quickServices.add(sq);
                                } catch (Exception e) {
                                    if (Environment.STAGING)
                                        throw e;
                                }
                            }
                            // Items are sorted only when the category has an item array. A
                            // category without one is still added, with an empty list.
                            Collections.sort(cate.quickServices, (l, r) -> Integer.compare(l.getPosition(), r.getPosition()));
                        }
                        resultObj.quickServicesCategories.add(cate);
                    } catch (Exception e) {
                        if (Environment.STAGING)
                            throw e;
                    }
                }
                // Categories are ordered by comparing their sort strings as text, not as numbers,
                // so "10" sorts before "9". A category with no category_sort gets the "" default
                // passed above, and that sorts ahead of every non-empty value.
                Collections.sort(resultObj.quickServicesCategories, (l, r) -> l.sort.compareTo(r.sort));
            }

            // Banners
            final JSONArray arrBanners = obj.optJSONArray("banners");
            if (arrBanners != null) {
                for (int i = 0; i < arrBanners.length(); i++) {
                    try {
                        // A malformed banner is always dropped, even in staging, unlike the other
                        // lists in this method.
                        StcBottomBanner bottomBanner = StcBottomBanner.createObject(arrBanners.getJSONObject(i));
                        resultObj.bottomBanners.add(bottomBanner);
                    } catch (Exception ignored) {
                    }
                }
            }

            // LINKS
            if (obj.has("links") && !obj.isNull("links")) {
                // Links are read only when "links" is present and not null, and otherwise every
                // link field keeps its default.
                JSONObject links = obj.getJSONObject("links");
                resultObj.payBillLink = StcObject.readString(links, "pay_bill", false);
                resultObj.payAllBillsLink = StcObject.readString(links, "pay_all_bills", false);
                resultObj.rechargeAllLink = StcObject.readString(links, "recharge_all", false);
                resultObj.manageAddonsLink = StcObject.readString(links, "manage_addons", false);
                resultObj.activateAddonsLink = StcObject.readString(links, "activate_addons", false);
                resultObj.roamingCreditLimitLink = StcObject.readString(links, "roaming_credit_limit", false);
                resultObj.rechargeWithCardLink = StcObject.readString(links, "recharge_with_card", false);
                resultObj.rechargeWithVoucherLink = StcObject.readString(links, "recharge_with_voucher", false);
                resultObj.rechargePayLaterLink = StcObject.readString(links, "recharge_pay_later", false);
                resultObj.moreQuestsLink = StcObject.readString(links, "achievements", false);
                resultObj.achievementsHelpLink = StcObject.readString(links, "achievements", false);
                resultObj.viewBillLink = StcObject.readString(links, "bills", false);
                resultObj.autoSubscribeLink = StcObject.readString(links, "auto_subscribe_link", false);
            }

            // Addon Cards
            JSONArray arrNewAddons = obj.optJSONArray("addon_cards");
            if (arrNewAddons != null) {
                for (int i = 0; i < arrNewAddons.length(); i++) {
                    try {
                        AccountSummaryAddon addon = AccountSummaryAddon.fromJSONObject(arrNewAddons.getJSONObject(i));
                        resultObj.addons.add(addon);
                    } catch (Exception e) {
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
            }

            resultObj.notificationMessage = StcObject.readString(obj, "notification_message", false);
            resultObj.notificationCtaLabel = StcObject.readString(obj, "notification_cta_label", false);
            resultObj.notificationCta = StcObject.readString(obj, "notification_cta", false);
            resultObj.notificationCtaNative = StcObject.readString(obj, "notification_cta_native", false);
            resultObj.showShahid = StcObject.readBoolean(obj, "show_shahid", false);
            resultObj.shahidSectionTitle = StcObject.readString(obj, "shahid_section_title", false);
            resultObj.shahidBannerTitle = StcObject.readString(obj, "shahid_banner_title", false);
            resultObj.shahidBannerText = StcObject.readString(obj, "shahid_banner_text", false);

            resultObj.disableUpdateCheck = StcObject.readInteger(obj, "disable_update_check", 0, false);
            resultObj.forceUpdate = StcObject.readInteger(obj, "force_update", 0, false);
            // The update dialog texts and store link are read only when force_update is exactly 1.
            if (resultObj.forceUpdate == 1) {
                resultObj.forceUpdateTitle = StcObject.readString(obj, "force_update_title", false);
                resultObj.forceUpdateDesc = StcObject.readString(obj, "force_update_subtitle", false);
                resultObj.forceUpdateAct = StcObject.readString(obj, "force_update_button", false);
                resultObj.forceUpdateStoreLink = StcObject.readString(obj, "app_store_link", false);
            }

            return new DataResult().succeeds(resultObj);
        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    /**
     * Unlike the home parse, "msisdns" is required here, and its absence fails the whole result.
     */
    public DataResult parseAccountSummaryHomeMsisdnsNative(String data) {
        if (data == null || data.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try {
            JSONObject obj = new JSONObject(data);
            int success = obj.getInt("success");
            if (success != 1)
                return parseFailure(obj);

            AccountSummaryHomeResult resultObj = new AccountSummaryHomeResult();

            resultObj.familyPlan = StcObject.readBoolean(obj, "is_family_plan", false, false);

            JSONArray arr = obj.getJSONArray("msisdns");
            for (int i = 0; i < arr.length(); i++) {
                try {
                    StcLine line = StcLine.createObject(arr.getJSONObject(i));
                    resultObj.lines.add(line);
                } catch (Exception e) {
                    if (Environment.STAGING)
                        throw e;
                }
            }

            return new DataResult().succeeds(resultObj);
        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseAccountSummaryReconnectionStatusNative(String data) {
        if (data == null || data.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try {
            JSONObject obj = new JSONObject(data);
            int success = obj.getInt("success");
            if (success != 1)
                return parseFailure(obj);

            AccountSummaryReconnectLine resultObj = new AccountSummaryReconnectLine();

            // The addon stays null when prepaid_addon is absent or null, so callers must check it
            // before use.
            if (obj.has("prepaid_addon") && !obj.isNull("prepaid_addon")) {
                JSONObject pa = obj.getJSONObject("prepaid_addon");
                resultObj.addon = new PrepaidAddon();
                resultObj.addon.title = StcObject.readString(pa, "title", false);
                resultObj.addon.remainingDays = StcObject.readString(pa, "remaining_days", false);
                resultObj.addon.status = StcObject.readString(pa, "status", false);
                resultObj.addon.expiryDate = StcObject.readString(pa, "expiry_date", false);
                resultObj.addon.expiringSoon = StcObject.readBoolean(pa, "expiring_soon", false, false);
            }

            resultObj.needsReconnection = StcObject.readInteger(obj, "needs_reconnection", 0, false);
            resultObj.planName = StcObject.readString(obj, "plan_name", false);
            resultObj.iconCode = StcObject.readString(obj, "icon", false);
            resultObj.isAdminLine = StcObject.readInteger(obj, "is_admin_line", 0, false);

            // This key is upper-case, unlike the other keys in this response.
            resultObj.msisdn = StcObject.readString(obj, "MSISDN", false);

            return new DataResult().succeeds(resultObj);
        } catch (Exception e) {
            return new DataResult(e);
        }
    }

}
