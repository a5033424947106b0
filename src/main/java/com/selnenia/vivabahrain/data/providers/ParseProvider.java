package com.selnenia.vivabahrain.data.providers;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.DeviceActivity;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.EshopDeal;
import com.selnenia.vivabahrain.data.EshopDevice;
import com.selnenia.vivabahrain.data.EshopPlan;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.TrustedDevice;
import com.selnenia.vivabahrain.data.UnTrustedDeviceActivity;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import com.selnenia.vivabahrain.data.Banner;
import com.selnenia.vivabahrain.data.ContactInvited;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DrawerMenuItem;
import com.selnenia.vivabahrain.data.FAQ;
import com.selnenia.vivabahrain.data.NotificationPreference;
import com.selnenia.vivabahrain.data.PushNotificationAction;
import com.selnenia.vivabahrain.data.StcBanner;
import com.selnenia.vivabahrain.data.StcBottomBanner;
import com.selnenia.vivabahrain.data.StcLineBenefit;
import com.selnenia.vivabahrain.data.StcLineRoamingBenefit;
import com.selnenia.vivabahrain.data.StcPopup;
import com.selnenia.vivabahrain.data.StcQuestCampaignInfo;
import com.selnenia.vivabahrain.data.StcQuestStatus;
import com.selnenia.vivabahrain.data.StcQuickService;
import com.selnenia.vivabahrain.data.StcWow;
import com.selnenia.vivabahrain.feature.addons.revamp.model.AccountSummaryAddon;
import com.selnenia.vivabahrain.feature.addons.revamp.model.AddonBenefit;
import com.selnenia.vivabahrain.feature.addons.revamp.model.Filter;
import com.selnenia.vivabahrain.feature.addons.revamp.model.LandingCard;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonActive;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonAvailable;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonCategory;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonHistory;
import com.selnenia.vivabahrain.feature.addons.revamp.model.base.StcAddon;
import com.selnenia.vivabahrain.feature.autopay.model.AutoPayAccount;
import com.selnenia.vivabahrain.feature.billnudging.model.NudgePlan;
import com.selnenia.vivabahrain.feature.billnudging.model.Winner;
import com.selnenia.vivabahrain.feature.billnudging.model.WinnerCategory;
import com.selnenia.vivabahrain.feature.billnudging.multinudge.model.Nudge;
import com.selnenia.vivabahrain.feature.digitalgiftcards.model.DigitalGiftCard;
import com.selnenia.vivabahrain.feature.digitalgiftcards.model.DigitalGiftCardCategory;
import com.selnenia.vivabahrain.feature.digitalgiftcards.model.DigitalGiftCardDetails;
import com.selnenia.vivabahrain.feature.digitalgiftcards.model.DigitalGiftCardsRow;
import com.selnenia.vivabahrain.feature.ekyc.model.DeliveryMethod;
import com.selnenia.vivabahrain.feature.ekyc.model.SimCardType;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Data;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Plan;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Tag;
import com.selnenia.vivabahrain.feature.ekyc2.model.NumberPostpaidVoicePlans;
import com.selnenia.vivabahrain.feature.ekyc2.model.NumberPrepaidVoicePlans;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryMethod;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPostpaidPlan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPrepaidPlan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimTypeCard;
import com.selnenia.vivabahrain.feature.ekyc3.model.Device;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceBrand;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceCategory;
import com.selnenia.vivabahrain.feature.ekyc3.model.Ekyc3Data;
import com.selnenia.vivabahrain.feature.ekyc3.model.UserElligibility;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementData;
import com.selnenia.vivabahrain.feature.engagementfw.spintowin.ramadan.model.WinsMerchant;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaData;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.data.EoaHomepageData;
import com.selnenia.vivabahrain.feature.eshoponapp.model.DeliveryAddress;
import com.selnenia.vivabahrain.feature.eshoponapp.model.DeviceInsurance;
import com.selnenia.vivabahrain.feature.eshoponapp.model.EoaUpgradeData;
import com.selnenia.vivabahrain.feature.eshoponapp.model.ExistingPlan;
import com.selnenia.vivabahrain.feature.eshoponapp.revamp.productlisting.model.DeviceTag;
import com.selnenia.vivabahrain.feature.feedback.model.FeedbackTopic;
import com.selnenia.vivabahrain.feature.helpcenter.model.Faq;
import com.selnenia.vivabahrain.feature.helpcenter.model.Guide;
import com.selnenia.vivabahrain.feature.helpcenter.model.MigratePlanBenefit;
import com.selnenia.vivabahrain.feature.helpcenter.model.MigrationKycData;
import com.selnenia.vivabahrain.feature.helpcenter.model.SupportTicket;
import com.selnenia.vivabahrain.feature.helpcenter.model.TerminationKycData;
import com.selnenia.vivabahrain.feature.helpcenter.model.TopSearch;
import com.selnenia.vivabahrain.feature.home5gbb.data.EoaHbbData;
import com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.model.Category;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.selnenia.vivabahrain.feature.nontelcooffers2.model.RewardBanner;
import com.selnenia.vivabahrain.feature.notifications.model.Notification;
import com.selnenia.vivabahrain.feature.offers.model.Offer;
import com.selnenia.vivabahrain.feature.orders.model.Order;
import com.selnenia.vivabahrain.feature.orders.model.OrderRequest;
import com.selnenia.vivabahrain.feature.payment.model.BillingAccount;
import com.selnenia.vivabahrain.feature.payment.model.PaymentLine;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;
import com.selnenia.vivabahrain.feature.payment.model.PaymentRecipient;
import com.selnenia.vivabahrain.feature.promisepay.model.Line;
import com.selnenia.vivabahrain.feature.recharge.model.AccountBalance;
import com.selnenia.vivabahrain.feature.recharge.model.GuestPlan;
import com.selnenia.vivabahrain.feature.recharge.model.RechargeAmount;
import com.selnenia.vivabahrain.feature.terminatedlines.model.TerminatedLine;
import com.selnenia.vivabahrain.lib.model.GlobalMessage;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONException;

public class ParseProvider
{
    /**
     * Login fields filled from a successful response. Here trusted -1 means the response gave no
     * "trusted" value, and typeOfConnection 0 means the "type" string matched none of the known
     * kinds.
     */
    public class NativeLoginResult
    {
        public String token;
        public String msisdn;
        public Long expiry;
        public DrawerMenuResult drawerMenuResult;
        public int trusted;
        public long backgroundTimeout;
        public int typeOfConnection;
        public String lineStatus;
        public String lineStatusColor;
        public String nickname;
        public boolean autoSubscribe;
        public String randomOTP, servicePlan, serviceType, servicePackage;
        public String portalAdmin;

        public NativeLoginResult()
        {
            drawerMenuResult = null;
            trusted = -1;
            typeOfConnection = 0;
            lineStatus = null;
            lineStatusColor = null;
            nickname = null;
            servicePlan = null;
            serviceType = null;
            servicePackage = null;
            portalAdmin = null;
        }
    }

    /**
     * Parses the login response. "success", "token", "msisdn", "expiry" and "type" are required,
     * and a missing or wrongly typed one throws, which ends in an exception result. All the other
     * fields are optional and keep their defaults.
     */
    public DataResult parseLoginNative(String data)
    {
        // Null or empty input is reported as PARSEERROR without building a JSONObject.
        if (data == null || data.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR, null);

        try
        {
            JSONObject jObject = new JSONObject(data);
            int success = jObject.getInt("success");
            // Any value other than exactly 1 counts as a failure, and parseFailure builds the
            // result from the same object.
            if (success != 1)
            {
                return parseFailure(jObject);
            }

            NativeLoginResult result = new NativeLoginResult();

            result.token = jObject.getString("token");
            result.msisdn = jObject.getString("msisdn");
            result.expiry = jObject.getLong("expiry");

            // 1 = voice, 2 = broadband, 3 = viva fiber
            String type = jObject.getString("type");
            // The match ignores case. Any other value leaves typeOfConnection at 0 rather than
            // failing the login.
            if (type.compareToIgnoreCase("voice") == 0)
            {
                result.typeOfConnection = 1;
            }
            else if (type.compareToIgnoreCase("broadband") == 0)
            {
                result.typeOfConnection = 2;
            }
            else if (type.compareToIgnoreCase("vivafiber") == 0)
            {
                result.typeOfConnection = 3;
            }

            // A missing key and an explicit JSON null are both checked here, because getInt would
            // throw on either.
            if (jObject.has("trusted") && !jObject.isNull("trusted"))
                result.trusted = jObject.getInt("trusted");

            result.backgroundTimeout = StcObject.readLong(jObject, "background_timeout", 15L, false);
            // The server value is in minutes and is converted to milliseconds. The 15-minute
            // default becomes 15 * 1000 * 60 = 900000.
            result.backgroundTimeout = result.backgroundTimeout * 1000 * 60;
            if(jObject.has("drawer_menu") && !jObject.isNull("drawer_menu"))
            {
                JSONObject drawerMenu = jObject.getJSONObject("drawer_menu");
                // The drawer menu goes through the same parser as parseMenuNative. If it fails or
                // returns another type, drawerMenuResult stays null and the login still succeeds.
                DataResult r = parseDrawerMenuItems(drawerMenu.toString());
                if (r.getCode() == DataResult.DATACODE.SUCCESS && (r.getData() != null)
                        && r.getData() instanceof ParseProvider.DrawerMenuResult)
                    result.drawerMenuResult = (ParseProvider.DrawerMenuResult) r.getData();
            }
            result.lineStatus = StcObject.readString(jObject, "line_status" , false);
            // Only the integer 1 turns auto-subscribe on. A missing key defaults to 0, which means
            // off.
            result.autoSubscribe = StcObject.readInteger(jObject, "auto_subscribe", 0, false) == 1;
            result.lineStatusColor = StcObject.readString(jObject, "line_status_color", "#0D524A", false);

            //nickname
            result.nickname = StcObject.readString(jObject, "Nickname", false);

            result.servicePlan = StcObject.readString(jObject, "service_plan", false);
            result.serviceType = StcObject.readString(jObject, "service_type", false);
            result.servicePackage = StcObject.readString(jObject, "service_package", false);
            result.portalAdmin = StcObject.readString(jObject , "portalAdmin" , false);

            return new DataResult().succeeds(result);
        }
        catch (Exception exception)
        {
            return new DataResult(exception);
        }
    }

    /**
     * Returns the drawer menu result itself. A successful response without a usable "drawer_menu"
     * still ends in PARSEERROR.
     */
    public DataResult parseMenuNative(String data)
    {
        if (data == null || data.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try
        {
            JSONObject jObject = new JSONObject(data);
            int success = jObject.getInt("success");
            if (success != 1)
            {
                return parseFailure(jObject);
            }
            if (jObject.has("drawer_menu") && !jObject.isNull("drawer_menu"))
            {
                JSONObject drawerMenu = jObject.getJSONObject("drawer_menu");
                // The nested object is re-serialized so that parseDrawerMenuItems can take its
                // usual string input.
                return parseDrawerMenuItems(drawerMenu.toString());
            }
        }
        catch (Exception e)
        {
            return new DataResult(e);
        }

        return new DataResult(DataResult.DATACODE.PARSEERROR);
    }

    /**
     * Only the success flag matters here, and a successful result carries null data.
     */
    public DataResult parseCheckTokenNative(String data)
    {
        if (data == null || data.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR, null);
        try
        {
            JSONObject obj = new JSONObject(data);
            int success = obj.getInt("success");

            if (success != 1)
            {
                return parseFailure(obj);
            }
            return new DataResult().succeeds(null);
        }
        catch (Exception e)
        {
            return new DataResult(e);
        }

    }

    /**
     * The success payload is the constant 1, not anything read from the response.
     */
    public DataResult parseUnreadNotificationsNative(String data)
    {
        if (data == null || data.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR, null);
        try
        {
            JSONObject obj = new JSONObject(data);
            int success = obj.getInt("success");

            if (success != 1)
            {
                return parseFailure(obj);
            }
            return new DataResult().succeeds(1);
        }
        catch (Exception e)
        {
            return new DataResult(e);
        }
    }


    /**
     * Admin settings. Lines come from the account summary parser, and both flags default to false.
     */
    public class SettingsAdminRightsResult
    {
        public String adminMsisdn;
        public String adminNickname;
        public ArrayList<StcLine> lines;
        public boolean isPortalAdministrator;
        public boolean familyPlan;

        public SettingsAdminRightsResult()
        {
            lines = new ArrayList<>();
            isPortalAdministrator = false;
            familyPlan = false;
        }
    }

    /**
     * The same response is parsed twice: once here for the admin fields, once by the account
     * summary parser for the lines.
     */
    public DataResult parseSettingsAdminRightsNative(String data)
    {
        if (data == null || data.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try
        {
            JSONObject jObject = new JSONObject(data);
            int success = jObject.getInt("success");
            if (success != 1)
            {
                return parseFailure(jObject);
            }

            DataResult allData = parseAccountSummaryHomeMsisdnsNative(data);
            // The summary parser's own failure result is returned unchanged, so its code and
            // message reach the caller.
            if (allData.failed())
                return allData;

            SettingsAdminRightsResult result = new SettingsAdminRightsResult();

            result.familyPlan = StcObject.readBoolean(jObject, "is_family_plan", false, false);
            // This cast relies on the summary parser returning an AccountSummaryHomeResult
            // whenever it does not fail.
            result.lines = ((AccountSummaryHomeResult)allData.getData()).lines;
            result.isPortalAdministrator = StcObject.readBoolean(jObject, "is_portal_administrator", false, false);
            result.adminMsisdn = StcObject.readString(jObject, "admin_msisdn", false);
            result.adminNickname = StcObject.readString(jObject, "nickname", false);
            // The summary result object is reused, so its success code is kept and only its data
            // is replaced.
            allData.setData(result);
            return allData;
        }
        catch (Exception exception)
        {
            return new DataResult(exception);
        }
    }

    /**
     * Only the success flag is checked. The next three parsers follow the same pattern.
     */
    public DataResult parseSetAdminResult(String data)
    {
        {
            if (data == null || data.length() == 0)
                return new DataResult(DataResult.DATACODE.PARSEERROR);

            try
            {
                JSONObject obj = new JSONObject(data);

                int success = obj.getInt("success");

                if (success != 1)
                {
                    return parseFailure(obj);
                }

                return new DataResult().succeeds(null);
            }
            catch (Exception e)
            {
                return new DataResult(e);
            }
        }
    }

    public DataResult parseVerifyCprResult(String data)
    {
        {
            if (data == null || data.length() == 0)
                return new DataResult(DataResult.DATACODE.PARSEERROR);

            try
            {
                JSONObject obj = new JSONObject(data);

                int success = obj.getInt("success");

                if (success != 1)
                {
                    return parseFailure(obj);
                }

                return new DataResult().succeeds(null);
            }
            catch (Exception e)
            {
                return new DataResult(e);
            }
        }
    }

    public DataResult parseVerifyOtpResult(String data)
    {
        {
            if (data == null || data.length() == 0)
                return new DataResult(DataResult.DATACODE.PARSEERROR);

            try
            {
                JSONObject obj = new JSONObject(data);

                int success = obj.getInt("success");

                if (success != 1)
                {
                    return parseFailure(obj);
                }

                return new DataResult().succeeds(null);
            }
            catch (Exception e)
            {
                return new DataResult(e);
            }
        }
    }

    public DataResult parseChangePasswordResult(String data)
    {
        {
            if (data == null || data.length() == 0)
                return new DataResult(DataResult.DATACODE.PARSEERROR);

            try
            {
                JSONObject obj = new JSONObject(data);

                int success = obj.getInt("success");

                if (success != 1)
                {
                    return parseFailure(obj);
                }

                return new DataResult().succeeds(null);
            }
            catch (Exception e)
            {
                return new DataResult(e);
            }
        }
    }

    public class SettingsEfadaResult
    {
        public String efadaUrl;
        public String efadaImage;

        public SettingsEfadaResult()
        {
            efadaUrl = null;
            efadaImage = null;
        }
    }


    public DataResult parseEfadaResult(String data)
    {
        if (data == null || data.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try
        {
            JSONObject jObject = new JSONObject(data);
            int success = jObject.getInt("success");
            if (success != 1)
            {
                return parseFailure(jObject);
            }

            SettingsEfadaResult result = new SettingsEfadaResult();

            // The response key "sealUrl" feeds efadaImage, and "efadaUrl" feeds efadaUrl.
            result.efadaImage = StcObject.readString(jObject, "sealUrl", true);
            result.efadaUrl = StcObject.readString(jObject, "efadaUrl", true);

            return new DataResult().succeeds(result);
        }
        catch (Exception ex)
        {
            return new DataResult(ex);
        }
    }


    public class ESim extends Sim
    {
    }
    public class PhysicalSim extends Sim
    {
    }

    /**
     * SIM lists and prices. Empty lists and zero prices remain when the response leaves those
     * parts out.
     */
    public class AllSims
    {
        public ArrayList<ESim> listEsims;
        public ArrayList<PhysicalSim> listPhysicalSims;

        public BigDecimal eSimPrice;
        public BigDecimal physicalSimPrice;

        public AllSims()
        {
            listEsims = new ArrayList<>();
            listPhysicalSims = new ArrayList<>();
            eSimPrice = BigDecimal.ZERO;
            physicalSimPrice = BigDecimal.ZERO;
        }
    }

    /**
     * "esims", "sims" and "prices" are all optional. Each array item is parsed on its own, so one
     * bad entry drops only that entry.
     */
    public DataResult parseEsims(String data)
    {
        if (data == null || data.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject obj = new JSONObject(data);

            int success = obj.getInt("success");

            if (success != 1)
            {
                return parseFailure(obj);
            }
            AllSims allSims = new AllSims();
            JSONArray eSimsArray = obj.optJSONArray("esims");
            if (eSimsArray != null)
            {
                for (int i = 0; i < eSimsArray.length(); i++)
                {
                    try
                    {
                        JSONObject item = eSimsArray.getJSONObject(i);
                        ESim sim = new ESim();
                        sim.msisdn = StcObject.readString(item, "msisdn", false);
                        sim.plan = StcObject.readString(item, "plan", false);
                        sim.simNumber = StcObject.readString(item, "simnumber", true);
                        sim.ac = StcObject.readString(item, "activationcode", false);
                        sim.smdp = StcObject.readString(item, "smdp", false);
                        // Builds an activation string in the "LPA:1$<smdp>$<code>" form. An smdp
                        // of S and a code of A give "LPA:1$S$A".
                        sim.activationCode = "LPA:1$" + sim.smdp + "$" + sim.ac;
                        allSims.listEsims.add(sim);
                    }
                    catch (Exception e)
                    {
                        // Staging builds rethrow so a bad item surfaces. Other builds skip the
                        // item and keep the rest.
                        if (Environment.STAGING) throw e;
                        // expected but not critical
                    }

                }
            }
            JSONArray physicalsArray = obj.optJSONArray("sims");
            if (physicalsArray != null)
            {
                for (int i = 0; i < physicalsArray.length(); i++)
                {
                    try
                    {
                        JSONObject item = physicalsArray.getJSONObject(i);
                        PhysicalSim sim = new PhysicalSim();
                        sim.msisdn = StcObject.readString(item, "msisdn", false);
                        sim.plan = StcObject.readString(item, "plan", false);
                        sim.simNumber = StcObject.readString(item, "simnumber", true);
                        String sType = StcObject.readString(item, "servicetype", "", false);
                        // Only "Broadband", in any case, counts as non-voice. A missing
                        // servicetype reads as "" and so counts as voice.
                        sim.isVoice = !sType.equalsIgnoreCase("Broadband");
                        allSims.listPhysicalSims.add(sim);
                    }
                    catch (Exception e)
                    {
                        if (Environment.STAGING) throw e;
                        // expected but not critical
                    }

                }
            }
            JSONObject pricesObj = obj.optJSONObject("prices");
            if (pricesObj != null)
            {
                // BigDecimal.valueOf uses the double's shortest decimal text. DECIMAL32 then keeps
                // 7 significant digits, so 1.23456789 becomes 1.234568.
                allSims.eSimPrice = BigDecimal.valueOf(StcObject.readDouble(pricesObj, "esim_price", 0.0, false)).round(MathContext.DECIMAL32);
                allSims.physicalSimPrice = BigDecimal.valueOf(StcObject.readDouble(pricesObj, "physical_sim_price", 0.0, false)).round(MathContext.DECIMAL32);
            }
            return new DataResult().succeeds(allSims);
        }
        catch (Exception e)
        {
            return new DataResult(e);
        }
    }

    /**
     * eSIM permissions as raw integers. Both are 0 when the response omits them.
     */
    public class EsimState
    {
        public int allowDownload;
        public int allowGeoDownload;

        public EsimState()
        {
            allowDownload = 0;
            allowGeoDownload = 0;
        }
    }

    public DataResult parseEsimProfileDetails(String data)
    {
        if (data == null || data.isEmpty())
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject obj = new JSONObject(data);

            int success = obj.getInt("success");

            if (success != 1)
            {
                return parseFailure(obj);
            }
            EsimState state = new EsimState();
            state.allowDownload = StcObject.readInteger(obj, "allow_download", 0, false);
            state.allowGeoDownload = StcObject.readInteger(obj, "geolocation_allowed", 0, false);
            return new DataResult().succeeds(state);
        }
        catch (Exception e)
        {
            return new DataResult(e);
        }
    }

    /**
     * The code comes from the response key "otp". ttl is stored exactly as sent.
     */
    public class QRCodeResult
    {
        public String code;
        public int ttl;
    }

    public DataResult parseGenerateQRCodeResultNative(String data)
    {
        if (data == null || data.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject obj = new JSONObject(data);

            int success = obj.getInt("success");

            if (success != 1)
            {
                return parseFailure(obj);
            }
            QRCodeResult result = new QRCodeResult();
            // "otp" and "ttl" are both required, and a missing one fails the whole parse.
            result.code = obj.getString("otp");
            result.ttl = obj.getInt("ttl");
            return new DataResult().succeeds(result);
        }
        catch (Exception e)
        {
            return new DataResult(e);
        }
    }


    /**
     * "devices" is required, and its absence fails the call. Devices that fail to build are
     * skipped without notice.
     */
    public DataResult parseTrustedDevicesNative(String data)
    {
        if (data == null || data.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject obj = new JSONObject(data);

            int success = obj.getInt("success");

            if (success != 1)
            {
                return parseFailure(obj);
            }
            ArrayList<TrustedDevice> list = new ArrayList<>();
            JSONArray jarray = obj.getJSONArray("devices");
            for (int i = 0; i < jarray.length(); i++)
            {
                JSONObject item = jarray.getJSONObject(i);

                try
                {
                    TrustedDevice tDevice = TrustedDevice.createObject(item);
                    // Sorting by ascending activity id has to happen before the reads below, so
                    // the entry with the smallest id supplies the device's location and time.
                    Collections.sort(tDevice.getActivity(),
                            (DeviceActivity lhs, DeviceActivity rhs) -> Long.compare(lhs.getId(), rhs.getId()));

                    // A device with no activity is still listed, just without a location or time.
                    if (tDevice.getActivityCount() > 0)
                    {
                        tDevice.setLocation(tDevice.getActivity().get(0).getLocation());
                        tDevice.setTime(tDevice.getActivity().get(0).getTimestamp());
                    }

                    list.add(tDevice);
                }
                catch (Exception ex)
                {
                }
            }

            return new DataResult().succeeds(list);
        }
        catch (Exception e)
        {
            return new DataResult(e);
        }
    }

    public DataResult parseRemoveTrustedDeviceResultNative(String data)
    {
        if (data == null || data.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject obj = new JSONObject(data);

            int success = obj.getInt("success");

            if (success != 1)
            {
                return parseFailure(obj);
            }
            return new DataResult().succeeds(1);
        }
        catch (Exception e)
        {
            return new DataResult(e);
        }
    }

    public DataResult parseRemoveTrustedDeviceMsisdnResultNative(String data)
    {
        if (data == null || data.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject obj = new JSONObject(data);

            int success = obj.getInt("success");

            if (success != 1)
            {
                return parseFailure(obj);
            }
            return new DataResult().succeeds(1);
        }
        catch (Exception e)
        {
            return new DataResult(e);
        }
    }

    /**
     * "untrusted_activity" is required. Entries that fail to build are skipped.
     */
    public DataResult parseUnTrustedActivityNative(String data)
    {
        if (data == null || data.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject jObject = new JSONObject(data);

            int success = jObject.getInt("success");
            if (success != 1)
            {
                return parseFailure(jObject);
            }
            JSONArray jArray = jObject.getJSONArray("untrusted_activity");

            ArrayList<UnTrustedDeviceActivity> list = new ArrayList<>();

            for (int i = 0; i < jArray.length(); i++)
            {
                JSONObject object = jArray.getJSONObject(i);
                try
                {
                    UnTrustedDeviceActivity uDevice = UnTrustedDeviceActivity.createObject(object);
                    list.add(uDevice);
                }
                catch (Exception ex)
                {
                }
            }
            return new DataResult().succeeds(list);
        }
        catch (Exception e)
        {
            return new DataResult(e);
        }
    }

    /**
     * id -1 and a null trustKey mean the response did not include those fields.
     */
    public class EstablishTrustResult
    {
        public long id;
        public String trustKey;

        public EstablishTrustResult()
        {
            id = -1;
            trustKey = null;
        }
    }

    public DataResult parseEstablishTrustResultNative(String data)
    {
        if (data == null || data.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject obj = new JSONObject(data);

            int success = obj.getInt("success");

            if (success != 1)
            {
                return parseFailure(obj);
            }

            EstablishTrustResult result = new EstablishTrustResult();

            // Each field is optional, and an explicit JSON null is treated the same as a missing
            // key.
            if (obj.has("trustkey") && !obj.isNull("trustkey"))
                result.trustKey = obj.getString("trustkey");

            if (obj.has("id") && !obj.isNull("id"))
                result.id = obj.getLong("id");

            return new DataResult().succeeds(result);
        }
        catch (Exception e)
        {
            return new DataResult(e);
        }
    }

    public DataResult stcParseValidateAlternateEmailNative(String data)
    {
        if (data == null || data.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try
        {
            JSONObject jObject = new JSONObject(data);
            int success = jObject.getInt("success");
            if (success != 1)
            {
                return parseFailure(jObject);
            }
            return new DataResult().succeeds(null);
        }
        catch (Exception exception)
        {
            return new DataResult(exception);
        }
    }


    /**
     * This class is static, so it can be created without a ParseProvider instance. The other
     * result classes here are inner classes and need one.
     */
    public static class EshopHomeResult
    {
        public ArrayList<EshopPlan> plans;
        public ArrayList<EshopDeal> deals;
        public ArrayList<EshopDevice> devices;
        public int openOrders;
        public String ordersLink;
        public String mobilePlansLink;
        public String broadbandPlansLink;
        public String allDealsLink;
        public String allDevicesLink;
        public String cartLink;


        public EshopHomeResult()
        {
            plans = new ArrayList<>();
            deals = new ArrayList<>();
            devices = new ArrayList<>();
            openOrders = 0;
            ordersLink =  null;
            mobilePlansLink = null;
            broadbandPlansLink = null;
            allDealsLink = null;
            allDevicesLink = null;
            cartLink = null;
        }
    }



    /**
     * "deals" and "devices" are required arrays, while "plans_slider" and every link are optional.
     * Bad deals and devices are skipped silently, and bad plans rethrow only in staging.
     */
    public DataResult parseEshopHomeNative(String data)
    {
        if (data == null || data.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try
        {
            JSONObject jObject = new JSONObject(data);

            int success = jObject.getInt("success");
            if (success != 1)
            {
                return parseFailure(jObject);
            }
            EshopHomeResult result = new EshopHomeResult();

            JSONArray jDeals = jObject.getJSONArray("deals");
            for (int i = 0; i < jDeals.length(); i++)
            {
                JSONObject obj = jDeals.getJSONObject(i);
                try
                {
                    EshopDeal deal = EshopDeal.createObject(obj);

                    result.deals.add(deal);
                }
                catch (Exception ex)
                {
                }
            }
            JSONArray jPlans = jObject.optJSONArray("plans_slider");
            if (jPlans != null)
            {
                for (int i = 0; i < jPlans.length(); i++)
                {
                    try
                    {
                        EshopPlan plan = EshopPlan.fromJSONObject(jPlans.getJSONObject(i));
                        result.plans.add(plan);
                    }
                    catch (Exception e)
                    {
                        if (Environment.STAGING) throw e;
                        // expected but not critical
                    }

                }
            }

            JSONArray jDevices = jObject.getJSONArray("devices");
            for (int i = 0; i < jDevices.length(); i++)
            {
                JSONObject obj = jDevices.getJSONObject(i);
                try
                {
                    EshopDevice device = EshopDevice.createObject(obj);
                    // The index is 1-based and taken from the array position, not from the count
                    // added. If item 2 fails, the kept devices get 1 and 3.
                    device.setIndex(i + 1);
                    result.devices.add(device);
                }
                catch (Exception ex)
                {
                }
            }
            // openOrders stays 0 when the key is missing or null.
            if (jObject.has("open_orders") && !jObject.isNull("open_orders"))
            {
                result.openOrders = jObject.getInt("open_orders");
            }
            if (jObject.has("orders_link") && !jObject.isNull("orders_link"))
            {
                result.ordersLink = jObject.getString("orders_link");
            }
            if (jObject.has("mobile_plans_link") && !jObject.isNull("mobile_plans_link"))
            {
                result.mobilePlansLink = jObject.getString("mobile_plans_link");
            }
            if (jObject.has("broadband_plans_link") && !jObject.isNull("broadband_plans_link"))
            {
                result.broadbandPlansLink = jObject.getString("broadband_plans_link");
            }
            // The response keys "alldevices" and "alldeals" have no "_link" suffix, unlike the
            // other links.
            if (jObject.has("alldevices") && !jObject.isNull("alldevices"))
            {
                result.allDevicesLink = jObject.getString("alldevices");
            }
            if (jObject.has("alldeals") && !jObject.isNull("alldeals"))
            {
                result.allDealsLink = jObject.getString("alldeals");
            }
            if (jObject.has("cart_link") && !jObject.isNull("cart_link"))
            {
                result.cartLink = jObject.getString("cart_link");
            }
            return new DataResult().succeeds(result);
        }
        catch (Exception ex)
        {
            return new DataResult(ex);
        }

    }

    public DataResult parseAccountSummaryEshopDevicesNative(String data)
    {
        if (data == null || data.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try
        {
            JSONObject jObject = new JSONObject(data);

            int success = jObject.getInt("success");
            if (success != 1)
            {
                return parseFailure(jObject);
            }
            EshopHomeResult result = new EshopHomeResult();

            // getJSONArray throws if "devices" is missing, so that key is still required for
            // success.
            JSONArray jDevices = jObject.getJSONArray("devices");
            jDevices = new JSONArray();
            for (int i = 0; i < jDevices.length(); i++)
            {
                JSONObject obj = jDevices.getJSONObject(i);
                try
                {
                    EshopDevice device = EshopDevice.createObject(obj);
                    device.setIndex(i + 1);
                    result.devices.add(device);
                }
                catch (Exception ex)
                {
                }
            }
            if (jObject.has("alldevices") && !jObject.isNull("alldevices"))
            {
                result.allDevicesLink = jObject.getString("alldevices");
            }
            return new DataResult().succeeds(result);
        }
        catch (Exception ex)
        {
            return new DataResult(ex);
        }

    }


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

                JSONObject prepaidObj = offerObj.getJSONObject("prepaid");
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

    public static class MultiNudgeSpotlight {
        public String title;
        public String subTitle;
        public String act;
    }

    public static class MultiNudgeResult {
        public MultiNudgeSpotlight spotlight = new MultiNudgeSpotlight();
        public ArrayList<Nudge> nudges = new ArrayList<Nudge>();

        /**
         * Stays null unless the response has a "digital_engagement" object.
         */
        public EngagementData engagementData = null;
    }

    /**
     * A non-static inner class, so each instance is created through, and keeps a reference to, a
     * ParseProvider.
     */
    public class AccountSummaryBenefitsResult {
        public ArrayList<StcLineBenefit> internationalMinutes = new ArrayList<StcLineBenefit>();
        public ArrayList<StcLineBenefit> internationalBonus = new ArrayList<StcLineBenefit>();
        public ArrayList<StcLineBenefit> benefits = new ArrayList<StcLineBenefit>();
        public ArrayList<StcLineRoamingBenefit> roamingBenefits = new ArrayList<StcLineRoamingBenefit>();
    }

    public DataResult parseAccountSummaryBenefitsNative(String response) {
        // Null or empty input is rejected before any JSON parsing.
        if (response == null || response.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {
            JSONObject res = new JSONObject(response);
            // A missing or non-integer "success" throws here, and the outer catch returns it as an
            // error result.
            if (res.getInt("success") != 1) {
                return parseFailure(res);
            }

            AccountSummaryBenefitsResult out = new AccountSummaryBenefitsResult();
            StcLineBenefit benefit;

            // parse remaining data
            JSONArray remainingBenefits = res.getJSONArray("remaining_benefits");
            // "remaining_benefits" and "roaming_remaining_benefits" are required; getJSONArray
            // throws if either is missing or null, failing the whole parse.
            for (int i = 0; i < remainingBenefits.length(); i++) {
                try {
                    benefit = StcLineBenefit.createObject(remainingBenefits.getJSONObject(i));
                    // A "Plan Data Allowance" benefit goes to the front of the list, and the tag
                    // is matched case-insensitively. Each match is inserted at index 0, so with
                    // several matches the last one parsed ends up first. For example, matches at
                    // array positions 2 and 5 give the order [5, 2, then the rest].
                    if (benefit.getTagID() != null && benefit.getTagID().equalsIgnoreCase("Plan Data Allowance")) {
                        out.benefits.add(0, benefit);
                    } else {
                        out.benefits.add(benefit);
                    }
                } catch (Exception ex) {
                    // In staging builds a bad item is rethrown, and the outer catch turns the
                    // whole response into an error result. Other builds skip only that item and
                    // keep the rest of the list.
                    if (Environment.STAGING) {
                        throw ex;
                    }
                }
            }

            // parse roaming benefits
            StcLineRoamingBenefit roamingBenefit;
            JSONArray remainingRoamingBenefits = res.getJSONArray("roaming_remaining_benefits");
            for (int i = 0; i < remainingRoamingBenefits.length(); i++) {
                try {
                    roamingBenefit = StcLineRoamingBenefit.createObject(remainingRoamingBenefits.getJSONObject(i));
                    out.roamingBenefits.add(roamingBenefit);
                } catch (Exception ex) {
                    if (Environment.STAGING) {
                        throw ex;
                    }
                }
            }

            // international minutes
            if (res.has("international_minutes") && !res.isNull("international_minutes")) {
                JSONArray intlMinutes = res.getJSONArray("international_minutes");
                for (int i = 0; i < intlMinutes.length(); i++) {
                    try {
                        benefit = StcLineBenefit.createObject(intlMinutes.getJSONObject(i));
                        out.internationalMinutes.add(benefit);
                    } catch (Exception ex) {
                        if (Environment.STAGING) {
                            throw ex;
                        }
                    }
                }
            }

            // international bonus
            if (res.has("international_bonus") && !res.isNull("international_bonus")) {
                JSONArray intlMinutes = res.getJSONArray("international_bonus");
                for (int i = 0; i < intlMinutes.length(); i++) {
                    try {
                        benefit = StcLineBenefit.createObject(intlMinutes.getJSONObject(i));
                        out.internationalBonus.add(benefit);
                    } catch (Exception ex) {
                        if (Environment.STAGING) {
                            throw ex;
                        }
                    }
                }
            }

            return new DataResult().succeeds(out);
        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public class AccountSummaryCampaignsResult {
        public ArrayList<StcBanner> banners = new ArrayList<StcBanner>();
        public ArrayList<StcPopup> popups = new ArrayList<StcPopup>();
        public ArrayList<StcWow> offers = new ArrayList<StcWow>();
        public ArrayList<Merchant> cards = new ArrayList<Merchant>();
    }

    public DataResult parseAccountSummaryCampaignsNative(String response) {
        if (response == null || response.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {
            JSONObject res = new JSONObject(response);
            if (res.getInt("success") != 1) {
                return parseFailure(res);
            }

            AccountSummaryCampaignsResult out = new AccountSummaryCampaignsResult();
            StcBanner banner;
            StcPopup popup;
            StcWow wow;

            // parse banners
            JSONArray banners = res.getJSONArray("banners");
            for (int i = 0; i < banners.length(); i++) {
                try {
                    banner = StcBanner.createObject(banners.getJSONObject(i));
                    out.banners.add(banner);
                } catch (Exception ex) {
                    // In staging, a bad banner returns an error result directly. The outcome
                    // matches a rethrow: the whole response fails.
                    if (Environment.STAGING) return new DataResult(ex);
                }
            }

            // parse popups
            JSONArray popups = res.getJSONArray("popups");
            for (int i = 0; i < popups.length(); i++) {
                try {
                    popup = StcPopup.createObject(popups.getJSONObject(i));
                    out.popups.add(popup);
                } catch (Exception ex) {
                    if (Environment.STAGING) {
                        return new DataResult(ex);
                    }
                }
            }

            // parse offers
            JSONArray wowOffers = res.getJSONArray("offers");
            for (int i = 0; i < wowOffers.length(); i++) {
                // no try/catch here: a bad offer fails the whole parse
                wow = StcWow.createObject(wowOffers.getJSONObject(i));
                out.offers.add(wow);

            }

            // "cards" is optional, and a missing key leaves the list empty. "banners", "popups"
            // and "offers" above use getJSONArray, so a missing key there fails the whole parse.
            JSONArray cards = res.optJSONArray("cards");
            if (cards != null) {
                for (int i = 0; i < cards.length(); i++) {
                    try {
                        Merchant card = Merchant.fromAccountSummaryJSONObject(cards.getJSONObject(i));
                        out.cards.add(card);
                    } catch (Exception e) {
                        if (Environment.STAGING) {
                            return new DataResult(e);
                        }
                    }
                }
            }

            return new DataResult().succeeds(out);
        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public class AccountSummaryCampaignUpdateResult {
        public String type = null;
        public String url = null;
        public boolean analytics = false;
        public String message = null;
        public String title = "";
    }

    public DataResult parseAccountSummaryCampaignUpdateNative(String response) {
        if (response == null || response.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {
            JSONObject res = new JSONObject(response);
            if (res.getInt("success") != 1) {
                return parseFailure(res);
            }

            AccountSummaryCampaignUpdateResult out = new AccountSummaryCampaignUpdateResult();

            // parse type
            if (res.has("type") && !res.isNull("type")) {
                out.type = res.getString("type");
            }

            // parse url
            if (res.has("url") && !res.isNull("url")) {
                out.url = res.getString("url");
            }

            // parse analytics
            if (res.has("analytics") && !res.isNull("analytics")) {
                // Any non-null value sets the flag; the value itself is never read.
                out.analytics = true;
            }

            // parse message
            if (res.has("message") && !res.isNull("message")) {
                // "message" is either an object with "body" and "title" or a plain string. In the
                // string form, title keeps its default of "". In the object form, a missing body
                // or title becomes "" through optString.
                if (res.optJSONObject("message") != null) {
                    out.message = res.getJSONObject("message").optString("body");
                    out.title = res.getJSONObject("message").optString("title");
                } else {
                    out.message = res.optString("message");
                }

            }

            return new DataResult().succeeds(out);
        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public class AccountSummaryAchievementsResult {
        public StcQuestStatus questStatus = null;
        public StcQuestCampaignInfo questCampaignInfo = null;
    }

    public DataResult parseAccountSummaryAchievementsNative(String response) {
        if (response == null || response.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {
            JSONObject res = new JSONObject(response);
            if (res.getInt("success") != 1) {
                return parseFailure(res);
            }

            AccountSummaryAchievementsResult out = new AccountSummaryAchievementsResult();

            // parse quest status
            if (res.has("quest_status") && !res.isNull("quest_status")) {
                // A quest status that fails to parse leaves questStatus null in every build,
                // staging included. The rest of the response is still returned as success.
                try {
                    out.questStatus = StcQuestStatus.createObject(res.getJSONObject("quest_status"));
                } catch (Exception ex) {

                }
            }

            // parse quest campaign info
            if (res.has("quest_campaign_info") && !res.isNull("quest_campaign_info")) {
                try {
                    out.questCampaignInfo = StcQuestCampaignInfo.createObject(res.getJSONObject("quest_campaign_info"));
                } catch (Exception ex) {
                    if (Environment.STAGING) {
                        throw ex;
                    }
                }
            }

            return new DataResult().succeeds(out);
        } catch (Exception e) {
            return new DataResult(e);
        }

    }

    public DataResult parseAccountSummaryOfferActivate(String response) {
        if (response == null || response.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {
            JSONObject res = new JSONObject(response);
            if (res.getInt("success") != 1) {
                return parseFailure(res);
            }

            // A successful activation carries no payload, so the result holds null.
            return new DataResult().succeeds(null);
        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    // region nudges
    public class AccountSummaryNudgeResult {
        public String title = null;
        public String description = null;
        public String text = null;
        public String color = null;
        public String type = null;
        public BigDecimal discount = BigDecimal.ZERO;

        /**
         * The type is matched case-insensitively, and a null type counts as not prepaid-to-post.
         */
        public boolean isPrepaidToPost() {
            return (type != null && type.equalsIgnoreCase("PRE_TO_POST"));
        }
    }

    public DataResult parseAccountSummaryNudgeNative(String response) {
        if (response == null || response.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {
            JSONObject res = new JSONObject(response);
            if (res.getInt("success") != 1) {
                return parseFailure(res);
            }

            AccountSummaryNudgeResult nudge = new AccountSummaryNudgeResult();
            nudge.text = StcObject.readString(res, "text", true);
            nudge.color = StcObject.readColorString(res, "color", "#a54ee1", false);

            // parse type
            nudge.type = StcObject.readString(res, "type", true);
            // The server value CONTRACT_UPGRADE is rewritten, so callers only ever see the exact
            // string "CONTACT_RENEWAL". Other type values pass through as they are.
            if (nudge.type != null && nudge.type.equalsIgnoreCase("CONTRACT_UPGRADE")) {
                nudge.type = "CONTACT_RENEWAL";
            }

            return new DataResult().succeeds(nudge);
        } catch (Exception e) {
            return new DataResult(e);
        }
    }
    // endregion

    public DataResult parseMultiNudgeNative(String response) {
        if (response == null || response.isEmpty()) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {
            JSONObject responseObject = new JSONObject(response);
            if (responseObject.getInt("success") != 1) {
                return parseFailure(responseObject);
            }

            MultiNudgeResult multiNudgeResult = new MultiNudgeResult();

            // Parse Spotlight
            {
                multiNudgeResult.spotlight.title = StcObject.readString(responseObject, "spotlight_title", false);
                multiNudgeResult.spotlight.subTitle = StcObject.readString(responseObject, "spotlight_subtitle", false);
                multiNudgeResult.spotlight.act = StcObject.readString(responseObject, "spotlight_button", false);
            }


            JSONArray nudgesJSONArray = responseObject.optJSONArray("nudges");
            if (nudgesJSONArray != null) {
                for (int i = 0; i < nudgesJSONArray.length(); i++) {
                    // This lookup is outside the per-item try, so an element that is not a JSON
                    // object fails the whole parse in every build. Only errors from the Nudge
                    // constructor are skipped per item.
                    JSONObject nudgeJSON = nudgesJSONArray.getJSONObject(i);
                    try {
                        Nudge n = new Nudge(nudgeJSON);
                        multiNudgeResult.nudges.add(n);
                    } catch (Exception e) {
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
            }

            // engagement framework
            JSONObject digitalEngagement = responseObject.optJSONObject("digital_engagement");
            if (digitalEngagement != null) {
                // This call is not wrapped per field, so if it throws, the whole multi-nudge
                // result becomes an error.
                multiNudgeResult.engagementData = EngagementData.fromJSONObject(digitalEngagement);
            }


            return new DataResult().succeeds(multiNudgeResult);

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseAddonsNative(boolean isBtl, HashMap<String, AddonBenefit> mapBenefits, String phoneNumber, String response) {
        if (response == null || response.isEmpty()) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {
            JSONObject res = new JSONObject(response);
            if (res.getInt("success") != 1) {
                return parseFailure(res);
            }

            AddonsResult out = new AddonsResult();
            StcAddonCategory addonCategory;
            StcAddonHistory addonHistory;

            //msisdns
            if (res.has("msisdns") && !res.isNull("msisdns")) {
                JSONArray msisdns = res.getJSONArray("msisdns");
                for (int i = 0; i < msisdns.length(); i++) {
                    try {
                        // A missing or null "msisdns" leaves the lines list empty.
                        StcLine line = StcLine.createObject(msisdns.getJSONObject(i));
                        out.lines.add(line);
                    } catch (Exception ex) {
                        if (Environment.STAGING) {
                            throw ex;
                        }
                    }
                }
            }

            // Landing Cards
            JSONArray landingCards = res.optJSONArray("landing_cards");
            if (landingCards != null) {
                for (int i = 0; i < landingCards.length(); i++) {
                    try {
                        LandingCard card = LandingCard.fromJSONObject(landingCards.getJSONObject(i));
                        out.landingCards.add(card);
                    } catch (Exception ex) {
                        if (Environment.STAGING) {
                            throw ex;
                        }
                    }
                }
            }

            // Categories
            if (res.has("categories") && !res.isNull("categories")) {
                JSONArray addonCategories = res.getJSONArray("categories");
                for (int i = 0; i < addonCategories.length(); i++) {
                    try {
                        addonCategory = StcAddonCategory.createObject(addonCategories.getJSONObject(i));
                        // Categories whose getEmpty() is 1 are hidden from addonCategories. Every
                        // parsed category, including empty ones, still goes into
                        // allAddonCategories.
                        if (addonCategory.getEmpty() != 1) {
                            out.addonCategories.add(addonCategory);
                        }

                        out.allAddonCategories.add(addonCategory);

                    } catch (Exception ex) {
                        if (Environment.STAGING) {
                            throw ex;
                        }
                    }
                }
            }

            // Active Addons
            if (res.has("active_addons") && !res.isNull("active_addons")) {
                JSONArray addonsActive = res.getJSONArray("active_addons");
                for (int i = 0; i < addonsActive.length(); i++) {
                    try {
                        StcAddonActive addon = StcAddonActive.createObject(addonsActive.getJSONObject(i), mapBenefits);

                        // Only ONETIME counts as one-time; every other recurrent state is filed as
                        // recurrent.
                        if (addon.getRecurrentState() == StcAddon.State.ONETIME)
                            out.addonsActiveOneTime.add(addon);
                        else
                            out.addonsActiveRecurrent.add(addon);

                        // The pending-activation cleanup is skipped when phoneNumber is null. The
                        // addon has already been added to its list, so a failure here does not
                        // remove it.
                        if (phoneNumber != null && DataAccess.getInstance().isAddonPendingActivateRequest(phoneNumber, addon))
                            DataAccess.getInstance().removeAddonPendingActivateRequest(phoneNumber, addon);
                    } catch (Exception ex) {
                        if (Environment.STAGING) {
                            throw ex;
                        }
                    }
                }
            }

            // Available Addons
            if (res.optJSONObject("available_addons") != null) {
                JSONObject available_addons = res.getJSONObject("available_addons");
                Iterator iterator = available_addons.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    // This is outside the per-item try, so a group whose value is not an array
                    // fails the whole parse in every build.
                    JSONArray addonAvailablePartcodes = available_addons.getJSONArray(key);

                    for (int i = 0; i < addonAvailablePartcodes.length(); i++) {
                        try {
                            StcAddonAvailable addon = StcAddonAvailable.createObject(addonAvailablePartcodes.getJSONObject(i), mapBenefits);
                            if (addon.isActive()) {
                                // Active addons are keyed by part code, so a later entry with the
                                // same part code replaces the earlier one. They are kept out of
                                // allAddons, promoted and popular.
                                out.mapAddonsActive.put(addon.getPartCode(), addon);

                                if (DataAccess.getInstance().isAddonPendingActivateRequest(phoneNumber, addon))
                                    DataAccess.getInstance().removeAddonPendingActivateRequest(phoneNumber, addon);
                            } else {
                                out.allAddons.add(addon);

                                // Promoted Addons
                                if (addon.isPromoted()) {
                                    out.promotedAddons.add(addon);
                                }
                                // Popular Addons
                                if (addon.getPopularity() > 0.0) {
                                    out.popularAddons.add(addon);
                                }

                                // Seeing the addon as not active clears any pending deactivation
                                // request for this number.
                                if (DataAccess.getInstance().isAddonPendingDeActivateRequest(phoneNumber, addon))
                                    DataAccess.getInstance().removeAddonPendingDeActivateRequest(phoneNumber, addon);
                            }
                        } catch (Exception ex) {
                            if (Environment.STAGING) {
                                throw ex;
                            }
                        }
                    }
                }
            }
            // available_addons given as a plain array
            if (res.optJSONArray("available_addons") != null) {
                JSONArray addonAvailablePartcodes = res.getJSONArray("available_addons");
                for (int i = 0; i < addonAvailablePartcodes.length(); i++) {
                    try {
                        StcAddonAvailable addon = StcAddonAvailable.createObject(addonAvailablePartcodes.getJSONObject(i), mapBenefits);
                        // The isBtl flag is applied only in the plain-array form; the keyed-object
                        // form leaves it unset.
                        addon.setBtl(isBtl);

                        if (!addon.isActive()) {
                            out.allAddons.add(addon);

                            if (DataAccess.getInstance().isAddonPendingDeActivateRequest(phoneNumber, addon))
                                DataAccess.getInstance().removeAddonPendingDeActivateRequest(phoneNumber, addon);

                        } else {
                            if (DataAccess.getInstance().isAddonPendingActivateRequest(phoneNumber, addon))
                                DataAccess.getInstance().removeAddonPendingActivateRequest(phoneNumber, addon);
                        }
                    } catch (Exception ex) {
                        if (Environment.STAGING) {
                            throw ex;
                        }
                    }
                }
            }

            // History
            if (res.has("history") && !res.isNull("history")) {
                JSONArray historyArrayJSONObjects = res.getJSONArray("history");
                for (int i = 0; i < historyArrayJSONObjects.length(); i++) {
                    // Each history element is an object mapping a key to an array. If several
                    // elements use the same key, their entries are appended to one list in array
                    // order. A non-object element fails the whole parse.
                    JSONObject historyObjects = historyArrayJSONObjects.getJSONObject(i);
                    Iterator iterator = historyObjects.keys();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        try {
                            JSONArray historyArray = historyObjects.getJSONArray(key);
                            for (int j = 0; j < historyArray.length(); j++) {
                                addonHistory = StcAddonHistory.createObject(historyArray.getJSONObject(j), mapBenefits);
                                // The list for a key is created on first use, so keys with an
                                // empty array never appear in the map.
                                if (!out.addonsHistory.containsKey(key)) {
                                    out.addonsHistory.put(key, new ArrayList<StcAddonHistory>());
                                }
                                out.addonsHistory.get(key).add(addonHistory);
                            }
                        } catch (JSONException ex) {
                            if (Environment.STAGING) {
                                throw ex;
                            }
                        }
                    }
                }
            }

            // Apps Icons
            if (res.has("application_icons") && !res.isNull("application_icons")) {
                JSONObject appIcons = res.getJSONObject("application_icons");
                Iterator iterator = appIcons.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    try {
                        out.applicationsIcons.put(key, appIcons.getString(key));
                    } catch (JSONException ex) {
                        if (Environment.STAGING) {
                            throw ex;
                        }
                    }
                }
            }

            // Benefits Icons
            if (res.has("addon_benefits_icons") && !res.isNull("addon_benefits_icons")) {
                JSONObject benefitLogos = res.getJSONObject("addon_benefits_icons");
                Iterator iterator = benefitLogos.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    try {
                        out.mapBenefitsIcons.put(key, benefitLogos.getString(key));
                    } catch (JSONException ex) {
                        if (Environment.STAGING) {
                            throw ex;
                        }
                    }
                }
            }

            // Service Type
            out.serviceType = res.optString("service_type");

            // url recharge Type
            out.urlRecharge = res.optString("recharge_url");
            // A missing or non-numeric balance becomes 0.0. The optString calls above yield ""
            // when their keys are missing.
            out.prepaidCurrentBalance = res.optDouble("prepaid_current_balance", 0.0);
            return new DataResult().succeeds(out);
        } catch (Exception e) {
            return new DataResult(e);
        }
    }

	/**
	 * Per-category filter values parsed from the "filters" object. This is a non-static inner
	 * class, so creating one needs a ParseProvider instance.
	 */
	public class AddonsCategoryFilter {
		public double maxPrice;
		public double maxDataAmount;
		public boolean hasUnlimitedData = false;
		public ArrayList<Double> prices = new ArrayList<Double>();
		public ArrayList<Float> dataAmounts = new ArrayList<Float>();
		public double minPrice;
		public double minDataAmount;
	}

    /**
     * Parses the addons screen response into an AddonsCategoriesResult. "success" and "msisdn" are
     * required, and missing either one fails the whole call. Every other section is optional and
     * is skipped when absent or null. As a side effect, pending activate and deactivate requests
     * confirmed by this response are removed from DataAccess.
     */
    public DataResult parseAddonsCategoriesNative(HashMap<String, AddonBenefit> mapBenefits, String msisdn, String responseString) {
        if (responseString != null && !responseString.isEmpty()) {
            try {
                JSONObject root = new JSONObject(responseString);
                // getInt throws when "success" is missing. Any value other than 1 is handed to
                // parseFailure.
                int success = root.getInt("success");
                if (success == 1) {
                    AddonsCategoriesResult result = new AddonsCategoriesResult();
                    result.msisdn = root.getString("msisdn");

                    // Defaults to false when the flag is absent.
                    result.hasSuspendedRecurringAddon = StcObject.readBoolean(root, "has_suspended_recurring_addon", false);

                    // lines
                    if ((root.has("msisdns")) && (root.isNull("msisdns") == false)) {
                        JSONArray jMsisdns = root.getJSONArray("msisdns");
                        for (int i = 0; i < jMsisdns.length(); i++) {
                            try {
                                JSONObject jMsisdnObj = jMsisdns.getJSONObject(i);
                                StcLine stcLine = StcLine.createObject(jMsisdnObj);
                                result.lines.add(stcLine);
                            } catch (Exception ee) {
                                // In staging the exception propagates to the outer catch and the
                                // whole call returns a failure. Otherwise the bad line is dropped
                                // and parsing goes on. The other sections follow the same rule.
                                if (Environment.STAGING)
                                    throw ee;
                            }
                        }
                    }

                    // categories
                    if ((root.has("categories")) && (root.isNull("categories") == false)) {
                        JSONArray jCategories = root.getJSONArray("categories");
                        for (int i = 0; i < jCategories.length(); i++) {
                            try {
                                JSONObject jCategory = jCategories.getJSONObject(i);
                                StcAddonCategory stcAddonCategory = StcAddonCategory.createObject(jCategory);
                                result.addonCategories.add(stcAddonCategory);
								// The same StcAddonCategory instance goes into both lists, so a
								// change made through one list is visible through the other.
								result.allAddonCategories.add(stcAddonCategory);
                            } catch (Exception ee) {
                                if (Environment.STAGING)
                                    throw ee;
                            }
                        }
                    }

                    // active addons
                    if ((root.has("active_addons")) && (root.isNull("active_addons") == false)) {
                        JSONArray jActiveAddons = root.getJSONArray("active_addons");
                        for (int i = 0; i < jActiveAddons.length(); i++) {
                            try {
                                JSONObject jActiveAddonsObj = jActiveAddons.getJSONObject(i);
                                StcAddonActive stcAddonActive = StcAddonActive.createObject(jActiveAddonsObj, mapBenefits);
                                // Every state other than ONETIME, not only an explicitly recurring
                                // one, lands in the recurrent list.
                                if (stcAddonActive.getRecurrentState() == StcAddon.State.ONETIME)
                                    result.addonsActiveOneTime.add(stcAddonActive);
                                else
                                    result.addonsActiveRecurrent.add(stcAddonActive);
                                // Pending requests are keyed by the msisdn argument, not by
                                // result.msisdn. This call is skipped when the argument is null,
                                // but the discounted and available sections below make the same
                                // lookups without that check.
                                if ((msisdn != null) && (DataAccess.getInstance().isAddonPendingActivateRequest(msisdn, stcAddonActive)))
                                    DataAccess.getInstance().removeAddonPendingActivateRequest(msisdn, stcAddonActive);
                            } catch (Exception ee) {
                                if (Environment.STAGING)
                                    throw ee;
                            }
                        }
                    }

                    // discounted addons
                    if ((root.has("available_discounted_addons")) && (root.isNull("available_discounted_addons") == false)) {
                        JSONArray jDiscountedAddons = root.getJSONArray("available_discounted_addons");
                        for (int i = 0; i < jDiscountedAddons.length(); i++) {
                            try {
                                JSONObject jDiscountedAddon = jDiscountedAddons.getJSONObject(i);

                                StcAddonAvailable stcAddonAvailableDiscounted = StcAddonAvailable.createObject(jDiscountedAddon, mapBenefits);
                                // Only inactive discounted addons are listed. Active ones go into
                                // mapAddonsActive below under their part code instead.
                                if (!stcAddonAvailableDiscounted.isActive()) {
                                    result.discounted.add(stcAddonAvailableDiscounted);
                                }
                                // Once an addon is reported inactive, its pending deactivation is
                                // cleared. Once it is reported active, its pending activation is
                                // cleared. The available_addons section repeats this.
                                if (!stcAddonAvailableDiscounted.isActive()) {
                                    if (DataAccess.getInstance().isAddonPendingDeActivateRequest(msisdn, stcAddonAvailableDiscounted)) {
                                        DataAccess.getInstance().removeAddonPendingDeActivateRequest(msisdn, stcAddonAvailableDiscounted);
                                    }
                                } else {
                                    result.mapAddonsActive.put(stcAddonAvailableDiscounted.getPartCode(), stcAddonAvailableDiscounted);
                                    if (DataAccess.getInstance().isAddonPendingActivateRequest(msisdn, stcAddonAvailableDiscounted)) {
                                        DataAccess.getInstance().removeAddonPendingActivateRequest(msisdn, stcAddonAvailableDiscounted);
                                    }
                                }
                            } catch (Exception ee) {
                                if (Environment.STAGING)
                                    throw ee;
                            }
                        }
                    }

                    // addons
                    JSONObject jSelectedCategories = root.optJSONObject("available_addons");
                    if (jSelectedCategories != null) {
                        Iterator<String> iterator = jSelectedCategories.keys();
                        while (iterator.hasNext()) {
                            String categoryKey = iterator.next();
                            try {
                                JSONArray jAddons = jSelectedCategories.getJSONArray(categoryKey);
                                for (int j = 0; j < jAddons.length(); j++) {
                                    JSONObject jAddonObj = jAddons.getJSONObject(j);
                                    StcAddonAvailable stcAddonAvailable = StcAddonAvailable.createObject(jAddonObj, mapBenefits);

                                    if (!stcAddonAvailable.isActive()) {
                                        if (!result.addonsAvailable.containsKey(categoryKey))
                                            result.addonsAvailable.put(categoryKey, new ArrayList<StcAddonAvailable>());
                                        result.addonsAvailable.get(categoryKey).add(stcAddonAvailable);
                                        result.allAddons.add(stcAddonAvailable);

                                        // Discounted addons are never promoted or popular.
                                        // Promoted takes precedence over popular, and popular
                                        // requires a popularity strictly above 0.
                                        if (!stcAddonAvailable.isDiscounted()) {
                                            if (stcAddonAvailable.isPromoted())
                                                result.promotedAddons.add(stcAddonAvailable);
                                            else if (stcAddonAvailable.getPopularity() > 0.0)
                                                result.popularAddons.add(stcAddonAvailable);
                                        }

                                        if (DataAccess.getInstance().isAddonPendingDeActivateRequest(msisdn, stcAddonAvailable)) {
                                            DataAccess.getInstance().removeAddonPendingDeActivateRequest(msisdn, stcAddonAvailable);
                                        }
                                    } else {
                                        result.mapAddonsActive.put(stcAddonAvailable.getPartCode(), stcAddonAvailable);
                                        if (DataAccess.getInstance().isAddonPendingActivateRequest(msisdn, stcAddonAvailable)) {
                                            DataAccess.getInstance().removeAddonPendingActivateRequest(msisdn, stcAddonAvailable);
                                        }
                                    }
                                }

                            } catch (JSONException ee) {
                                if (Environment.STAGING)
                                    throw ee;
                            }
                        }
                    }

                    // history
                    if ((root.has("history")) && (root.isNull("history") == false)) {
                        JSONArray jHistory = root.getJSONArray("history");
                        for (int i = 0; i < jHistory.length(); i++) {
                            // This read sits outside the inner try, so a history entry that is not
                            // an object fails the whole parse, in staging and in production alike.
                            JSONObject jSubhistory = jHistory.getJSONObject(i);
                            Iterator<String> iterator = jSubhistory.keys();
                            while (iterator.hasNext()) {
                                String catKey = iterator.next();
                                try {
                                    JSONArray jAddonHistories = jSubhistory.getJSONArray(catKey);
                                    for (int j = 0; j < jAddonHistories.length(); j++) {
                                        JSONObject jAddonsHistory = jAddonHistories.getJSONObject(j);
                                        StcAddonHistory stcAddonHistory = StcAddonHistory.createObject(jAddonsHistory, mapBenefits);

                                        // A category key that appears in several history entries
                                        // adds to one shared list rather than replacing it.
                                        if (!result.addonsHistory.containsKey(catKey))
                                            result.addonsHistory.put(catKey, new ArrayList<StcAddonHistory>());
                                        result.addonsHistory.get(catKey).add(stcAddonHistory);
                                        if (stcAddonHistory.getRecurrentState() == StcAddon.State.ONETIME)
                                            result.addonsHistoryOneTime.add(stcAddonHistory);
                                        else
                                            result.addonsHistoryRecurrent.add(stcAddonHistory);
                                    }
                                } catch (JSONException ee) {
                                    if (Environment.STAGING)
                                        throw ee;
                                }
                            }
                        }
                    }

                    // filters
                    JSONObject jFilters = root.optJSONObject("filters");
                    if (jFilters != null) {
                        Iterator<String> iterator = jFilters.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            try {
                                // Filter values that are not objects are skipped silently, in
                                // staging too.
                                JSONObject jFilter = jFilters.optJSONObject(key);
                                if (jFilter == null)
                                    continue;

                                AddonsCategoryFilter filter = new AddonsCategoryFilter();
                                if ((jFilter.has("price")) && (jFilter.isNull("price") == false)) {
                                    JSONArray jPrices = jFilter.getJSONArray("price");
                                    double min = 0;
                                    for (int i = 0; i < jPrices.length(); i++) {
                                        try {
                                            double value = jPrices.getDouble(i);
                                            filter.prices.add(value);
											min = Math.min(value, min);
                                        } catch (Exception ee) {
                                            if (Environment.STAGING)
                                                throw ee;
                                        }
                                    }
                                }
                                if ((jFilter.has("data")) && (jFilter.isNull("data") == false)) {
                                    JSONArray jDataAmounts = jFilter.getJSONArray("data");
                                    double min = 0;
                                    for (int i = 0; i < jDataAmounts.length(); i++) {
                                        try {
                                            // Data amounts are narrowed to float to match the list
                                            // type.
                                            float value = (float) jDataAmounts.getDouble(i);
                                            filter.dataAmounts.add(value);
											min = Math.min(value, min);
                                        } catch (Exception ee) {
                                            if (Environment.STAGING)
                                                throw ee;
                                        }
                                    }
                                }
                                // When max_price or max_data is absent or null, the field keeps
                                // its default of 0. Both values pass through float before being
                                // stored as double.
                                if ((jFilter.has("max_price")) && (jFilter.isNull("max_price") == false))
                                    filter.maxPrice = (float) jFilter.getDouble("max_price");
                                if ((jFilter.has("max_data")) && (jFilter.isNull("max_data") == false))
                                    filter.maxDataAmount = (float) jFilter.getDouble("max_data");
                                // Defaults to false when has_unlimited_data is absent.
                                filter.hasUnlimitedData = StcObject.readBoolean(jFilter, "has_unlimited_data", false);

                                result.addonsAvailableFilters.put(key, filter);
                            } catch (JSONException ee) {
                                if (Environment.STAGING)
                                    throw ee;
                            }
                        }
                    }

                    // applications icons
                    if ((root.has("application_icons")) && (root.isNull("application_icons") == false)) {
                        JSONObject iconsJsonObject = root.getJSONObject("application_icons");
                        Iterator<String> iterator = iconsJsonObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            try {
                                String iconUrl = iconsJsonObject.getString(key);
                                result.applicationsIcons.put(key, iconUrl);
                            } catch (JSONException ee) {
                                if (Environment.STAGING)
                                    throw ee;
                            }
                        }
                    }

                    // benefits icons
                    if ((root.has("addon_benefits_icons")) && (root.isNull("addon_benefits_icons") == false)) {
                        JSONObject benefitsJsonObject = root.getJSONObject("addon_benefits_icons");
                        Iterator<String> iterator = benefitsJsonObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            try {
                                String iconUrl = benefitsJsonObject.getString(key);
                                result.mapBenefitsIcons.put(key, iconUrl);
                            } catch (JSONException ee) {
                                if (Environment.STAGING)
                                    throw ee;
                            }
                        }
                    }

                    // Roaming filters
                    JSONArray rFilters = root.optJSONArray("roaming_filter");
                    if (rFilters != null) {
                        for (int i = 0; i < rFilters.length(); i++) {
                            try {
                                JSONObject jRoamingFilter = rFilters.getJSONObject(i);
                                // getString throws when any of the five keys is missing. Unlike
                                // the other sections, the entry is dropped even in staging.
                                Filter filter = new Filter(
                                        jRoamingFilter.getString("title"),
                                        jRoamingFilter.getString("country_name"),
                                        jRoamingFilter.getString("country_code"),
                                        jRoamingFilter.getString("tag_value"),
                                        jRoamingFilter.getString("type")
                                );
                                result.roamingFilters.add(filter);
                            } catch (Exception ee) {
                                // a malformed roaming filter is skipped
                            }
                        }
                    }
                    // These opt reads never throw, so missing trailing fields fall back instead of
                    // failing the parse. A missing or non-numeric balance becomes 0.
                    result.serviceType = root.optString("service_type");
					result.urlRecharge = root.optString("recharge_url");

					result.prepaidCurrentBalance = root.optDouble("prepaid_current_balance", 0);
					result.accountStatus = root.optString("account_status");

                    return new DataResult().succeeds(result);
                } else
                    return parseFailure(root);

            } catch (Exception ex) {
                // Any exception that reaches this point, including those rethrown in staging, is
                // wrapped rather than thrown to the caller.
                return new DataResult(ex);
            }
        }
        // A null or empty response is reported as a parse error without attempting to parse it.
        return new DataResult(DataResult.DATACODE.PARSEERROR);
    }

    /**
     * Only the success flag matters here. A successful result carries no payload.
     */
    public DataResult parseManageAddonResultNative(String responseString) {
        if (responseString != null && responseString.length() != 0) {
            try {
                JSONObject root = new JSONObject(responseString);
                int success = root.getInt("success");
                if (success == 1) {
                    return new DataResult().succeeds(null);
                } else
                    return parseFailure(root);

            } catch (Exception ex) {
                return new DataResult(ex);
            }
        }
        return new DataResult(DataResult.DATACODE.PARSEERROR);
    }

    public DataResult parseAddonsWowOffersNative(String responseString) {

        if (responseString != null && responseString.length() != 0) {
            try {
                JSONObject root = new JSONObject(responseString);
                int success = root.getInt("success");
                if (success == 1) {

                    // "offers" is required. With no per-item catch, a single malformed offer fails
                    // the whole result.
                    JSONArray jOffersObj = root.getJSONArray("offers");
                    ArrayList<StcWow> offers = new ArrayList<StcWow>();

                    for (int index = 0; index < jOffersObj.length(); index++) {
                        JSONObject jOfferObj = jOffersObj.getJSONObject(index);
                        StcWow stcWow = StcWow.createObject(jOfferObj);
                        offers.add(stcWow);
                    }


                    return new DataResult().succeeds(offers);
                } else
                    return parseFailure(root);

            } catch (Exception ex) {
                return new DataResult(ex);
            }
        }
        return new DataResult(DataResult.DATACODE.PARSEERROR);
    }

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

    public static class PlanMetaData {
        public String metaDataId;
        public String metaDataName;
        public String metaDataListId;
    }

    /**
     * These holders are inner classes, so creating one needs a ParseProvider instance.
     */
    public class Ekyc2RecommendedNumber {
        public String recommendedNumber = null;
        public String duration = null;
        public String category = null;
        public String categoryId = null;
    }

    /**
     * All maps start empty, so a section missing from the response leaves its map empty, never
     * null.
     */
    public class Ekyc2OtherNumbers {
        public HashMap<String, ArrayList<String>> mapNumbers;
        public HashMap<String, Integer> mapVanity;
        public HashMap<String, String> mapVanityKeyMapping;
        public HashMap<String, Integer> mapVanitySorting;
        public HashMap<String, BigDecimal> mapVanityPrices;
        public boolean isPrepaid = false;

        public Ekyc2OtherNumbers() {
            mapNumbers = new HashMap<>();
            mapVanity = new HashMap<>();
            mapVanityKeyMapping = new HashMap<>();
            mapVanitySorting = new HashMap<>();
            mapVanityPrices = new HashMap<>();
        }
    }

    /**
     * Parses the plans response into one Ekyc2Data. Each optional section is read only when
     * present with the expected JSON type. A non-success response is handed to parseFailure, and
     * any uncaught error becomes an error DataResult.
     */
    public DataResult parseEkyc2PlansNative(String response) {
        // A null or empty body is reported as a parse error without attempting JSON parsing.
        if (response == null || response.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            // A missing or non-integer "success" throws, so the outer catch returns an error
            // result instead of parseFailure.
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }
            Ekyc2Data obj = new Ekyc2Data();
            obj.setSessionID(StcObject.readString(jsonObject, "sessionid", true));
            // optJSONObject returns null both when the key is absent and when its value is not an
            // object, so either case just leaves the tag unset.
            if (jsonObject.optJSONObject("top_tag") != null) {
                try {
                    obj.setTopTag(Ekyc2Tag.fromJsonObject(jsonObject.getJSONObject("top_tag")));
                } catch (Exception e) {
                    // In staging any bad item is rethrown, and the outer catch turns the whole
                    // response into an error result. In production the bad item is dropped and
                    // parsing continues.
                    if (Environment.STAGING) {
                        throw e;
                    }
                }
            }
            if (jsonObject.optJSONObject("voice_data_tag") != null) {
                try {
                    obj.setVoiceDataTag(Ekyc2Tag.fromJsonObject(jsonObject.getJSONObject("voice_data_tag")));
                } catch (Exception e) {
                    if (Environment.STAGING) {
                        throw e;
                    }
                }
            }
            if (jsonObject.optJSONObject("data_tag") != null) {
                try {
                    obj.setDataTag(Ekyc2Tag.fromJsonObject(jsonObject.getJSONObject("data_tag")));
                } catch (Exception e) {
                    if (Environment.STAGING) {
                        throw e;
                    }
                }
            }

            // The plan_categories section is read before either plans section, because each plan
            // looks up its category here while it is parsed.
            HashMap<String, PlanMetaData> mapMetaData = new HashMap<>();

            if (jsonObject.optJSONObject("plan_categories") != null) {
                JSONObject planCatJO = jsonObject.getJSONObject("plan_categories");
                Iterator<String> keys = planCatJO.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    PlanMetaData pd = new PlanMetaData();
                    pd.metaDataId = key;
                    pd.metaDataName = planCatJO.getJSONObject(key).getString("meta");
                    pd.metaDataListId = planCatJO.getJSONObject(key).getString("name");
                    mapMetaData.put(key, pd);
                }
            }

            if (jsonObject.optJSONObject("postpaid_plans") != null) {
                JSONObject postpaidPlansJO = jsonObject.getJSONObject("postpaid_plans");
                Iterator<String> keysPPP = postpaidPlansJO.keys();
                while (keysPPP.hasNext()) {
                    String keyPPP = keysPPP.next();
                    Iterator<String> keysMetaData = postpaidPlansJO.getJSONObject(keyPPP).keys();
                    while (keysMetaData.hasNext()) {
                        String keyMetaData = keysMetaData.next();
                        JSONArray plansJA = postpaidPlansJO.getJSONObject(keyPPP).getJSONArray(keyMetaData);
                        for (int i = 0; i < plansJA.length(); i++) {
                            try {
                                SimPostpaidPlan plan = SimPostpaidPlan.fromJsonObject(keyPPP, plansJA.getJSONObject(i));
                                // A plan whose category id is not in plan_categories is still
                                // kept, with no category name or list id set here.
                                if (mapMetaData.containsKey(plan.getMetaDataCategoryId())) {
                                    plan.setMetaDataCategoryName(mapMetaData.get(plan.getMetaDataCategoryId()).metaDataName);
                                    plan.setMetaDataListId(mapMetaData.get(plan.getMetaDataCategoryId()).metaDataListId);
                                }
                                // handle popular
                                if (plansJA.getJSONObject(i).optInt("poplar", 0) == 1) {
                                    // The popular list is shared, so it can mix postpaid plans
                                    // here with prepaid plans from the plans section below.
                                    obj.getPopularPlans().add(plan);
                                }
                                // handle different logic/list per plan type
                                if (keyPPP.equalsIgnoreCase("voice")) {
                                    // Voice plans are grouped by the metadata key of the array
                                    // they came from, and the group's list is created on first
                                    // use.
                                    if (!obj.getPostpaidVoiceMapPlans().containsKey(keyMetaData)) {
                                        obj.getPostpaidVoiceMapPlans().put(keyMetaData, new ArrayList<>());
                                    }
                                    obj.getPostpaidVoiceMapPlans().get(keyMetaData).add(plan);
                                } else if (keyPPP.equalsIgnoreCase("data") || keyPPP.equalsIgnoreCase("broadband")) {
                                    if (!obj.getPostpaidDataMapPlans().containsKey(keyMetaData)) {
                                        obj.getPostpaidDataMapPlans().put(keyMetaData, new ArrayList<>());
                                    }
                                    obj.getPostpaidDataMapPlans().get(keyMetaData).add(plan);
                                }
                            } catch (Exception e) {
                                if (Environment.STAGING) {
                                    throw e;
                                }
                            }
                        }
                    }
                }
            }
            if (jsonObject.optJSONObject("plans") != null) {
                JSONObject installmentPlansJO = jsonObject.getJSONObject("plans");
                Iterator<String> keysIPP = installmentPlansJO.keys();
                while (keysIPP.hasNext()) {
                    String keyIPP = keysIPP.next();
                    JSONArray plansJA = installmentPlansJO.getJSONArray(keyIPP);
                    for (int i = 0; i < plansJA.length(); i++) {
                        try {
                            SimPrepaidPlan plan = SimPrepaidPlan.fromJsonObject(keyIPP, plansJA.getJSONObject(i));
                            if (mapMetaData.containsKey(plan.getMetaDataCategoryId())) {
                                plan.setMetaDataCategoryName(mapMetaData.get(plan.getMetaDataCategoryId()).metaDataName);
                                plan.setMetaDataListId(mapMetaData.get(plan.getMetaDataCategoryId()).metaDataListId);
                            }
                            // handle popular
                            if (plansJA.getJSONObject(i).optInt("poplar", 0) == 1) {
                                obj.getPopularPlans().add(plan);
                            }
                            // handle different logic/list per plan type
                            if (keyIPP.equalsIgnoreCase("voice")) {
                                obj.getPrepaidVoicePlans().add(plan);
                            } else if (keyIPP.equalsIgnoreCase("data") || keyIPP.equalsIgnoreCase("broadband")) {
                                obj.getPrepaidDataPlans().add(plan);
                            }
                        } catch (Exception e) {
                            if (Environment.STAGING) {
                                throw e;
                            }
                        }
                    }
                }
            }

            if (jsonObject.optJSONObject("contract_durations") != null) {
                JSONObject contractsJO = jsonObject.getJSONObject("contract_durations");
                Iterator<String> keysCDs = contractsJO.keys();
                while (keysCDs.hasNext()) {
                    String key = keysCDs.next();
                    // The list is registered before the array is read, so in production a key
                    // whose value is not an array still maps to an empty list.
                    obj.getMapContractDurations().put(key, new ArrayList<String>());
                    try {
                        JSONArray contracts = contractsJO.getJSONArray(key);
                        for (int i = 0; i < contracts.length(); i++) {
                            try {
                                obj.getMapContractDurations().get(key).add(contracts.getString(i));
                            } catch (Exception ex) {
                                if (Environment.STAGING) {
                                    throw ex;
                                }
                            }
                        }
                    } catch (Exception e) {
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
            }

            if (jsonObject.optJSONObject("delivery_charges") != null) {
                JSONObject deliveryJO = jsonObject.getJSONObject("delivery_charges");
                Iterator<String> keysDMs = deliveryJO.keys();
                while (keysDMs.hasNext()) {
                    String key = keysDMs.next();
                    try {
                        SimDeliveryMethod deliveryMethod = SimDeliveryMethod.fromJsonObject(key, deliveryJO.getJSONObject(key));
                        obj.getDeliveryMethods().add(deliveryMethod);
                    } catch (Exception e) {
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
            }

            // A sim_types value that is not an array is skipped the same way, leaving the card
            // list as it was.
            if (jsonObject.optJSONArray("sim_types") != null) {
                JSONArray jsimArr = jsonObject.getJSONArray("sim_types");
                for (int i = 0; i < jsimArr.length(); i++) {
                    try {
                        SimTypeCard simCard = SimTypeCard.fromJsonObject(jsimArr.getJSONObject(i));
                        obj.getSimCardTypes().add(simCard);
                    } catch (Exception e) {
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
            }
            obj.setEsimHtml(StcObject.readString(jsonObject, "esim_html", false));

            // This runs after both plan sections are filled, so it sees every postpaid plan parsed
            // above.
            obj.buildPostpaidPlansCategoryObjects();

            if (jsonObject.optJSONArray("device_categories") != null) {
                JSONArray deviceCategories = jsonObject.getJSONArray("device_categories");
                for (int i = 0; i < deviceCategories.length(); i++) {
                    try {
                        JSONObject catJO = deviceCategories.getJSONObject(i);
                        DeviceCategory cat = new DeviceCategory(catJO.getString("id"), catJO.getString("name"), StcObject.readString(catJO, "description", false));
                        if (catJO.has("image")) {
                            // The server sends a relative image path, which is prefixed with the
                            // shop base address.
                            cat.setImage("https://shop.example/" + catJO.getString("image"));
                        }
                        obj.getDeviceCategories().add(cat);
                    } catch (Exception e) {
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
            }

            if (jsonObject.optJSONArray("device_brands") != null) {
                JSONArray deviceBrands = jsonObject.getJSONArray("device_brands");
                for (int i = 0; i < deviceBrands.length(); i++) {
                    try {
                        JSONObject brandJO = deviceBrands.getJSONObject(i);
                        DeviceBrand brand = new DeviceBrand(brandJO.getString("id"), brandJO.getString("name"));
                        if (brandJO.has("image")) {
                            brand.setImage("https://shop.example/" + brandJO.getString("image"));
                        }
                        // A brand without sort_order gets 0.
                        brand.setSortOrder(StcObject.readLong(brandJO, "sort_order", 0L, false));
                        obj.getDeviceBrands().add(brand);
                    } catch (Exception e) {
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }

                // Sorting runs once, after every brand is added. Collections.sort is stable, so
                // brands with equal sort_order keep their server order, and brands without
                // sort_order default to 0 and sort ahead of positive values.
                Collections.sort(obj.getDeviceBrands(), (brand1, brand2) -> Long.compare(brand1.getSortOrder(), brand2.getSortOrder()));
            }

            return new DataResult().succeeds(obj);
        } catch (Exception ex) {
            return new DataResult(ex);
        }
    }

    /**
     * Parses the recommended-number response. The duration and category fields are read even when
     * no number is returned.
     */
    public DataResult parseEkyc2RecommendedNumberNative(String response) {
        if (response == null || response.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }
            Ekyc2RecommendedNumber obj = new Ekyc2RecommendedNumber();
            obj.duration = StcObject.readString(jsonObject, "duration", false);
            obj.category = StcObject.readString(jsonObject, "category", false);
            obj.categoryId = StcObject.readString(jsonObject, "categoryid", false);
            // optString gives an empty string when "number" is missing, so a missing or empty
            // number both take the "-" path below.
            if (jsonObject.optString("number").length() > 0) {
                obj.recommendedNumber = jsonObject.optString("number");
                return new DataResult().succeeds(obj);
            }
            // With no number, the result carries the string "-" instead of an
            // Ekyc2RecommendedNumber, so callers must check the payload type before casting.
            return new DataResult().succeeds("-"); // no number available
        } catch (Exception ex) {
            return new DataResult(ex);
        }
    }

    /**
     * Parses the number-selection response. Each keyed section is copied into its own map on
     * Ekyc2OtherNumbers.
     */
    public DataResult parseEkyc2NumberSelectionNative(String response) {
        if (response == null || response.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }
            Ekyc2OtherNumbers obj = new Ekyc2OtherNumbers();
            JSONObject numbers = jsonObject.optJSONObject("numbers");
            if (numbers != null) {
                Iterator<String> keys = numbers.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Unlike pricing, the numbers, vanity, mapping and sorting sections have no
                    // per-key catch, so one malformed entry fails the whole response in every
                    // environment.
                    JSONArray jsonArray = numbers.getJSONArray(key);
                    obj.mapNumbers.put(key, new ArrayList<String>());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        obj.mapNumbers.get(key).add(jsonArray.getString(i));
                    }
                }
            }
            JSONObject vanity = jsonObject.optJSONObject("vanity");
            if (vanity != null) {
                Iterator<String> keys = vanity.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    obj.mapVanity.put(key, vanity.getInt(key));
                }
            }
            JSONObject mapping = jsonObject.optJSONObject("mapping");
            if (mapping != null) {
                Iterator<String> keys = mapping.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    obj.mapVanityKeyMapping.put(key, mapping.getString(key));
                }
            }
            JSONObject sorting = jsonObject.optJSONObject("sorting");
            if (sorting != null) {
                Iterator<String> keys = sorting.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    obj.mapVanitySorting.put(key, sorting.getInt(key));
                }
            }
            JSONObject pricing = jsonObject.optJSONObject("pricing");
            if (pricing != null) {
                Iterator<String> keys = pricing.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    try {
                        // The price is read as a string and parsed through double.
                        // BigDecimal.valueOf uses the double's shortest decimal text, so "10"
                        // becomes 10.0 with scale 1 and "2.5" stays 2.5.
                        double dprice = Double.parseDouble(pricing.getString(key));
                        obj.mapVanityPrices.put(key, BigDecimal.valueOf(dprice));
                    } catch (Exception e) {
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
            }
            obj.isPrepaid = StcObject.readBoolean(jsonObject, "isprepaid", false);

            return new DataResult().succeeds(obj);
        } catch (Exception ex) {
            return new DataResult(ex);
        }
    }

    /**
     * Result of the recommended-plan call. The number fields stay null when the response has no
     * recommended number, except `number`, which becomes "-". The tag fields stay null without an
     * online-exclusive tag.
     */
    public static class Ekyc3RecommendedPlan {
        public Ekyc2Plan     plan              = null;
        public String        number            = null;
        public String        numberDuration    = null;
        public String        numberCategory    = null;
        public String        numberCategoryId  = null;

        public String        tagName           = null;
        public String        tagText           = null;
    }

    /**
     * Builds an Ekyc3Data from the devices response. Missing sections are skipped, so an empty
     * object with success 1 still succeeds. `notes` is passed with every device that is added.
     */
    public DataResult parseEkyc3DevicesNative(String json, String notes) {
        if (json == null || json.isEmpty()) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        } 
        
        try {
            JSONObject data = new JSONObject(json);
            
            // A missing or non-numeric "success" makes getInt throw; the outer catch turns that
            // into an error result.
            if (data.getInt("success") != 1) {
                return parseFailure(data);
            } else {
                Ekyc3Data devices = new Ekyc3Data();
                
                JSONObject jsonBrands = data.optJSONObject("manufacturers");
                if (jsonBrands != null) {
                    Iterator<String> iter = jsonBrands.keys();
                    
                    while(iter.hasNext()) {
                        // Brand ids come from the "manufacturer_id" field, not from the map key.
                        JSONObject jsonBrand  = jsonBrands.getJSONObject(iter.next());
                        DeviceBrand brand      = new DeviceBrand(jsonBrand.getString("manufacturer_id"), jsonBrand.getString("name"));
                        
                        if (jsonBrand.has("image")) {
                            // Image paths in the response are relative and are prefixed with the
                            // shop base URL.
                            brand.setImage("https://shop.example/" + jsonBrand.getString("image"));
                        }
                        devices.addDeviceBrand(brand);
                    }
                }
                
                JSONObject jsonCategories = data.optJSONObject("categories");
                if (jsonCategories != null) {
                    Iterator<String> iter = jsonCategories.keys();
                    
                    while(iter.hasNext()) {
                        // Category ids are the map keys themselves; the category object carries no
                        // id of its own.
                        String id = iter.next();
                        
                        JSONObject jsonCategory = jsonCategories.getJSONObject(id);
                        DeviceCategory category  = new DeviceCategory(id, jsonCategory.getString("name"), jsonCategory.optString("description", ""), StcObject.readInteger(jsonCategory, "sort_order", 0, false).intValue());
                        
                        if (jsonCategory.has("image")) {
                            category.setImage("https://shop.example/" + jsonCategory.getString("image"));
                        }                        
                        devices.addDeviceCategory(category);
                    }
                }
                
                JSONObject productTags = data.optJSONObject("product_tags");
                if (productTags != null) {
                    Iterator<String> iter = productTags.keys();
                    
                    while(iter.hasNext()) {
                        JSONObject tag  = productTags.getJSONObject(iter.next());
                        devices.addDeviceTag(DeviceTag.fromJsonObject(tag));
                    }
                }
                
                // Eligibility is parsed before the device loop so the same instance can be
                // attached to every device.
                UserElligibility elligibility = null;
                JSONObject jsonUserElligibility = data.optJSONObject("user_eligibility_info");
                
                if (jsonUserElligibility != null) {
                    try {
                        elligibility = UserElligibility.createObject(jsonUserElligibility);
                    } catch (Exception e) {
                        // In staging a bad eligibility block fails the whole parse through the
                        // outer catch; elsewhere it is ignored and devices get no eligibility.
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
                JSONArray jsonDevices = data.optJSONArray("devices");
                
                if (jsonDevices != null) {
                        
                    for (int i = 0; i < jsonDevices.length(); i++) {
                        try {
                            JSONObject jsonDevice = jsonDevices.getJSONObject(i);

                            Device device = Device.fromJSONObject(jsonDevice);
                            // Devices out of stock are dropped here, but a failure to parse them
                            // is still handled by the catch below.
                            if (device.isAvailableStock()) {
                                devices.addDevice(device, notes);
                            }
                            
                            // Set after addDevice on the same device object.
                            if (elligibility != null) {
                                device.setUserElligibility(elligibility);
                            }
                        } catch (Exception e) {
                            // In staging one malformed device fails the whole response; elsewhere
                            // it is skipped and the loop continues with the next index.
                            if (Environment.STAGING) {
                                throw e;
                            }
                        }
                    }
                    
                }
                
                // Sorting runs once, after every device has been added.
                devices.sortDevices();
                return new DataResult().succeeds(devices);
            }
        } catch (Exception e) {
            return new DataResult(e);
        }
    }
    
    public DataResult parseEkyc3DeviceNative(String json) {
        if (json == null || json.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }
        
        try {
            JSONObject data = new JSONObject(json);
            
            if (data.getInt("success") != 1) {
                return parseFailure(data);
            } else {
                Device       device         = null;
                JSONObject   jsonDevice     = data.optJSONObject("device");

                if (jsonDevice != null) {
                    try {
                        // Outside staging a bad "device" object leaves device null, and the result
                        // succeeds with null.
                        device = Device.fromJSONObject(jsonDevice);
                    } catch (Exception e) {
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
                
                JSONObject jsonUserElligibility = data.optJSONObject("user_eligibility_info");
                if (jsonUserElligibility != null) {
                    try {
                        device.setUserElligibility(UserElligibility.createObject(jsonUserElligibility));
                    } catch (Exception e) {
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
                
                return new DataResult().succeeds(device);
            }
        } catch (Exception e) {
            return new DataResult(e);
        }
    }
    
    public DataResult parseEkyc3DeviceRecommendedPlanNative(String json) {
        if (json == null || json.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }
        
        try {
            JSONObject data = new JSONObject(json);
            
            if (data.getInt("success") != 1) {
                return parseFailure(data);
            } else {
                Ekyc3RecommendedPlan      recommendedPlan = new Ekyc3RecommendedPlan();
                
                // "recommendedplan" is required; getJSONObject throws if it is absent, and that
                // becomes an error result.
                JSONObject jsonPlan = data.getJSONObject("recommendedplan");
                // The presence of "benefits" is what marks a plan as postpaid; both kinds are read
                // as voice plans.
                if (jsonPlan.has("benefits")) {
                    recommendedPlan.plan = SimPostpaidPlan.fromJsonObject("voice", jsonPlan);
                } else {
                    recommendedPlan.plan = SimPrepaidPlan.fromJsonObject("voice", jsonPlan);
                }

                
                JSONObject recommendedNumber = data.optJSONObject("recommendednumber");
                if (recommendedNumber != null) {
                    recommendedPlan.number   = recommendedNumber.getString("number");

                    recommendedPlan.numberDuration = StcObject.readString(recommendedNumber, "duration", false);
                    recommendedPlan.numberCategory = StcObject.readString(recommendedNumber, "category", false);
                    recommendedPlan.numberCategoryId = StcObject.readString(recommendedNumber, "categoryid", false);
                } else {
                    // Placeholder shown when the response carries no recommended number.
                    recommendedPlan.number   = "-";
                }
                
                // optJSONObject returns null both when the key is absent and when it is not an
                // object, so the getJSONObject below cannot throw.
                if (jsonPlan.optJSONObject("tag_online_exclusive") != null) {
                    JSONObject tag = jsonPlan.getJSONObject("tag_online_exclusive");

                    recommendedPlan.tagText = StcObject.readString(tag, "text", false);
                    recommendedPlan.tagName = StcObject.readString(tag, "name", false);
                }
                
                return new DataResult().succeeds(recommendedPlan);
            }
        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseEkyc3AddToCartNative(String json) {
        if (json == null || json.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }
        
        try {
            JSONObject data = new JSONObject(json);
            
            if (data.getInt("success") != 1) {
                return parseFailure(data);
            } else {
                // A successful add-to-cart carries no payload; only the success flag matters.
                return new DataResult().succeeds(null);
            }
        } catch (Exception e) {
            return new DataResult(e);
        }
    }
    
    public DataResult parseEkyc3ClearCartNative(String json) {
        if (json == null || json.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }
        
        try {
            JSONObject data = new JSONObject(json);
            
            if (data.getInt("success") != 1) {
                return parseFailure(data);
            } else {
                return new DataResult().succeeds(null);
            }
        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    /**
     * These are cart-wide totals from "total_pricing". Every field starts at zero, so a key
     * missing from the response reads as zero rather than null.
     */
    public static class Ekyc3CartTotalPricing {
        public BigDecimal upfront = BigDecimal.ZERO;
        public BigDecimal vat = BigDecimal.ZERO;
        public BigDecimal advance = BigDecimal.ZERO;
        public BigDecimal discount = BigDecimal.ZERO;
        public BigDecimal mrc = BigDecimal.ZERO;
        public BigDecimal cashback = BigDecimal.ZERO;
        public BigDecimal total = BigDecimal.ZERO;
        public BigDecimal delivery = BigDecimal.ZERO;
    }

    /**
     * This is one item's total, stored in Ekyc3CartPricing.mapTotalPrice under the item's cartId.
     */
    public static class Ekyc3CartTotalPrice {
        public String cartId;
        public BigDecimal price = BigDecimal.ZERO;
    }

    /**
     * This is the per-cart pricing found under the cart's eshopCartId inside "pricing". Both maps
     * are keyed by item cartId and hold plan and equipment entries only. expectedPrices and
     * cashback stay null when their objects are absent.
     */
    public static class Ekyc3CartPricing {
        public Ekyc3CartCashBack cashback;
        public HashMap<String, Ekyc3CartTotalPrice> mapTotalPrice = new HashMap<>();
        public String eshopCartId;
        public BigDecimal breakDownPlan = BigDecimal.ZERO;
        public BigDecimal breakDownEquipment = BigDecimal.ZERO;
        public BigDecimal breakDownBroadbandEquipment = BigDecimal.ZERO;
        public BigDecimal breakDownDiscountEquipment = BigDecimal.ZERO;
        public BigDecimal fullTotalPriceEquipment = BigDecimal.ZERO;
        public HashMap<String, BigDecimal> mapVatBreakDown = new HashMap<>();
        public Ekyc3CartExpectedPrices expectedPrices;
        public HashMap<String, EtCartPricing> mapEtCartPricing = new HashMap<>();
    }

    /**
     * The fields mirror Ekyc3CartBroadbandEquipment. Amounts start at zero, so an absent value
     * never leaves them null.
     */
    public static class Ekyc3CartDiscountedEquipment extends Ekyc3CartItem {
        public String image;
        public String selectedPartCode;
        public String selectedStorageName;
        public String selectedColorName;
        public String ocProductName;
        public String ocManufacturer;
        public String selectedContractPartCode;
        public String upfrontAmountStr;
        public BigDecimal upfrontAmount = BigDecimal.ZERO;
        public String mrcAmountStr;
        public BigDecimal mrcAmount = BigDecimal.ZERO;
        public String contractDuration;
        public String error = null;
        public String ocCategoryName;
        public String infoText = null;
        public String infoDetails = null;

        public String selectedInsuranceOption;
        public DeviceInsurance selectedInsurance = null;
        public boolean supportsInsurance = false;

        public boolean hasSpecialAddon = false;
        public BigDecimal specialAddonPrice = BigDecimal.ZERO;
        public String specialAddonName = null;
        public String specialAddonPartNumber = null;

    }

    /**
     * This is the cashback split for the selected cart, and each part defaults to zero when its
     * key is missing.
     */
    public static class Ekyc3CartCashBack {

        public BigDecimal plan = BigDecimal.ZERO;
        public BigDecimal device = BigDecimal.ZERO;
    }

    /**
     * This class is shared by the free router entry, held in mifiEquipment, and the broadband
     * equipment entry.
     */
    public static class Ekyc3CartBroadbandEquipment extends Ekyc3CartItem {

        public String image;
        public String selectedPartCode;
        public String selectedStorageName;
        public String selectedColorName;
        public String ocProductName;
        public String ocManufacturer;
        public String selectedContractPartCode;
        public String upfrontAmountStr;
        public BigDecimal upfrontAmount = BigDecimal.ZERO;
        public String mrcAmountStr;
        public BigDecimal mrcAmount = BigDecimal.ZERO;
        public String contractDuration;
        public String error = null;
        public String ocCategoryName;
        public String infoText = null;
        public String infoDetails = null;

        public String selectedInsuranceOption;
        public DeviceInsurance selectedInsurance = null;
        public boolean supportsInsurance = false;

        public boolean hasSpecialAddon = false;
        public BigDecimal specialAddonPrice = BigDecimal.ZERO;
        public String specialAddonName = null;
        public String specialAddonPartNumber = null;

    }

    /**
     * An item field stays null when its section is absent from the response. pricing stays null
     * when "pricing" is absent, while totalPricing is always set on a successful parse.
     */
    public static class Ekyc3Cart {

        public Ekyc3CartPlan plan = null;
        public Ekyc3CartEquipment equipment = null;
        public Ekyc3CartBroadbandEquipment mifiEquipment = null;
        public Ekyc3CartBroadbandEquipment broadbandEquipment = null;
        public Ekyc3CartDiscountedEquipment discountedEquipment = null;
        public Ekyc3CartPricing pricing;
        public Ekyc3CartTotalPricing totalPricing;
        /**
         * promoCodeDiscount stays zero and promoCode stays null when no discount_coupon was sent.
         */
        public BigDecimal promoCodeDiscount = BigDecimal.ZERO;
        public String promoCode = null;

        /**
         * This is set only when the equipment term was 36 months and a plan is in the cart.
         * contractDuration then reads "24" and payLaterAmount holds the remaining 12 months of
         * device mrc.
         */
        public boolean has36mContracts = false;
        public BigDecimal payLaterAmount = BigDecimal.ZERO;


        //Special Addon Data
        public String speciaAddonData = null;

        public String traImportantToKnow = null;
        public String traImportantToKnowTitle = null;
        public String traConfirmDescription = null;

    }

    /**
     * Parses the cart response into an Ekyc3Cart. Null or empty input gives PARSEERROR, a success
     * other than 1 goes to parseFailure, and any exception during parsing is returned as
     * DataResult(e) with no partial cart.
     */
    public DataResult parseEkyc3CartNative(String ret) {
        if (ret == null || ret.length() == 0) return new DataResult(DataResult.DATACODE.PARSEERROR);
        try {
            JSONObject ob = new JSONObject(ret);
            // A missing success key throws and is returned as DataResult(e), not through
            // parseFailure.
            if (ob.getInt("success") == 1) {
                Ekyc3Cart cart = new Ekyc3Cart();
                // Only the first element of items is read. A missing or empty items array throws
                // and ends as DataResult(e).
                JSONObject items = ob.getJSONArray("items").getJSONObject(0);

                cart.speciaAddonData = StcObject.readString(ob, "special_device_additional_data", false);

                JSONObject plan = items.optJSONObject("Plan");
                if (plan != null) {
                    cart.plan = new Ekyc3CartPlan();
                    // A missing carrieractivation reads as 0, and the meta fields below default to
                    // an empty string.
                    cart.plan.carrierActivation = StcObject.readInteger(plan, "carrieractivation", 0, false);
                    cart.plan.metaDataCategoryName = StcObject.readString(plan, "ocCategoryMeta", "", false);
                    cart.plan.metaDataListId = StcObject.readString(plan, "ocCategoryName", "", false);
                    cart.plan.planManufacturer = StcObject.readString(plan, "ocManufacturer", "", false);
                    cart.plan.cartId = StcObject.readString(plan, "cart_id", true);
                    cart.plan.productId = StcObject.readString(plan, "product_id", true);
                    cart.plan.dateAdded = StcObject.readString(plan, "date_added", false);
                    cart.plan.eshopCartId = StcObject.readString(plan, "eshop_cart_id", true);
                    cart.plan.planPartCode = StcObject.readString(plan, "plan_partcode", true);
                    cart.plan.planContractPartCode = StcObject.readString(plan, "plan_contractpartcode", false);
                    cart.plan.planSelectedNumber = StcObject.readString(plan, "plan_selectednumber", true);
                    cart.plan.planNumberCategory = StcObject.readString(plan, "number_category", false);
                    cart.plan.planNumberCategoryId = StcObject.readString(plan, "number_categoryid", false);
                    cart.plan.planNumberCategoryDuration = StcObject.readString(plan, "number_category_duration", false);
                    cart.plan.planMrcStr = StcObject.readString(plan, "plan_mrc", null, false);
                    // An empty or missing plan_mrc means zero, while non-numeric text throws
                    // NumberFormatException and fails the whole parse. BigDecimal.valueOf goes
                    // through Double.toString, so "19.99" becomes exactly 19.99.
                    cart.plan.planMrc = (cart.plan.planMrcStr==null || cart.plan.planMrcStr.length()==0)?BigDecimal.ZERO: BigDecimal.valueOf(Double.parseDouble(cart.plan.planMrcStr));
                    // Negative values are clamped to zero. Unlike the router, broadband and
                    // discounted amounts, the plan mrc is not rounded.
                    cart.plan.planMrc = (cart.plan.planMrc.doubleValue()<0)?BigDecimal.ZERO:cart.plan.planMrc;
                    cart.plan.planContractDuration = StcObject.readString(plan, "plan_contractduration", false);

                    cart.plan.planName = StcObject.readString(plan, "plan_name", true);
                    cart.plan.planCategory = StcObject.readString(plan, "plan_category", false);
                    cart.plan.planSubServiceType = StcObject.readString(plan, "plan_sub_service_type", false);
                    cart.plan.error = StcObject.readString(plan, "error", false);
                    cart.plan.errorCode = StcObject.readString(plan, "errorcode", false);

                    cart.plan.simType = StcObject.readString(plan, "simtype", false);

                    cart.plan.cashbackAmount = StcObject.readString(plan, "hbb_cashback_amount", null, false);
                    cart.plan.supportsHbbCashback = StcObject.readBoolean(plan, "supports_hbb_cashback", false, false);
                    cart.plan.hbbCashbackPromo = StcObject.readBoolean(plan, "hbb_cashback_promo", false, false);

                    if (plan.optJSONArray("benefits") != null) {
                        JSONArray benefits = plan.getJSONArray("benefits");
                        for (int i = 0; i < benefits.length(); i++) {
                            // A malformed entry is skipped on its own, and the rest of the list
                            // and the cart still parse.
                            try {
                                SimPostpaidPlan.Benefit benefit = new SimPostpaidPlan.Benefit(benefits.getJSONObject(i));
                                cart.plan.benefits.add(benefit);
                            } catch (Exception ignored) {
                            }
                        }
                        // Collections.sort is stable, so benefits with equal sortOrder keep the
                        // order the server sent.
                        Collections.sort(cart.plan.benefits, (left, right) -> Integer.compare(left.getSortOrder(), right.getSortOrder()));
                    }

                    if (plan.optJSONArray("attributes") != null) {
                        JSONArray attributes = plan.getJSONArray("attributes");
                        for (int i = 0; i < attributes.length(); i++) {
                            try {
                                SimPrepaidPlan.Attribute attribute = new SimPrepaidPlan.Attribute(attributes.getJSONObject(i));
                                cart.plan.attributes.add(attribute);
                            } catch (Exception ignored) {
                            }
                        }
                        // This uses the same per-entry skipping and stable ordering as benefits.
                        Collections.sort(cart.plan.attributes, (left, right) -> Integer.compare(left.getSortOrder(), right.getSortOrder()));
                    }

                    // A missing simsharecount reads as 0.
                    cart.plan.sharedSimsCount = StcObject.readInteger(plan, "simsharecount", 0, false);
                    cart.plan.planBroadbandType = StcObject.readString(plan, "plan_broadband_type", "", false);

                }

                // The free router section is stored in mifiEquipment and parsed exactly like the
                // broadband section below.
                JSONObject freeRouter = items.optJSONObject("Free_Router_Equipment");
                if (freeRouter != null) {
                    cart.mifiEquipment = new Ekyc3CartBroadbandEquipment();
                    cart.mifiEquipment.cartId = StcObject.readString(freeRouter, "cart_id", true);
                    cart.mifiEquipment.productId = StcObject.readString(freeRouter, "product_id", true);
                    cart.mifiEquipment.dateAdded = StcObject.readString(freeRouter, "date_added", false);
                    cart.mifiEquipment.eshopCartId = StcObject.readString(freeRouter, "eshop_cart_id", true);
                    cart.mifiEquipment.image = StcObject.readString(freeRouter, "image", false);
                    // If readString returns null, the concatenation yields a string ending in the
                    // text "null", so image is never null after this line.
                    cart.mifiEquipment.image = "https://shop.example/" + cart.mifiEquipment.image;
                    cart.mifiEquipment.selectedPartCode = StcObject.readString(freeRouter, "selectedPartCode", false);
                    cart.mifiEquipment.selectedStorageName = StcObject.readString(freeRouter, "selectedStorageName", false);
                    cart.mifiEquipment.selectedColorName = StcObject.readString(freeRouter, "selectedColorName", false);
                    cart.mifiEquipment.ocProductName = StcObject.readString(freeRouter, "ocProductName", true);
                    cart.mifiEquipment.selectedContractPartCode = StcObject.readString(freeRouter, "selectedContractPartCode", false);
                    cart.mifiEquipment.upfrontAmountStr = StcObject.readString(freeRouter, "upfrontAmount", false);
                    // DECIMAL32 keeps 7 significant digits, rounding half-even. For example,
                    // 1234.56789 becomes 1234.568 and 12345678.9 becomes 1.234568E+7.
                    cart.mifiEquipment.upfrontAmount = (cart.mifiEquipment.upfrontAmountStr == null || cart.mifiEquipment.upfrontAmountStr.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(cart.mifiEquipment.upfrontAmountStr)).round(MathContext.DECIMAL32);
                    // The clamp comes after rounding, so a value below zero from the server ends
                    // up as zero.
                    cart.mifiEquipment.upfrontAmount = (cart.mifiEquipment.upfrontAmount.doubleValue() < 0) ? BigDecimal.ZERO : cart.mifiEquipment.upfrontAmount;
                    cart.mifiEquipment.mrcAmountStr = StcObject.readString(freeRouter, "mrcAmount", false);
                    cart.mifiEquipment.mrcAmount = (cart.mifiEquipment.mrcAmountStr == null || cart.mifiEquipment.mrcAmountStr.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(cart.mifiEquipment.mrcAmountStr)).round(MathContext.DECIMAL32);
                    cart.mifiEquipment.mrcAmount = (cart.mifiEquipment.mrcAmount.doubleValue() < 0) ? BigDecimal.ZERO : cart.mifiEquipment.mrcAmount;
                    cart.mifiEquipment.contractDuration = StcObject.readString(freeRouter, "contractDuration", false);

                    cart.mifiEquipment.infoText = StcObject.readString(freeRouter, "infotext", false);
                    cart.mifiEquipment.infoDetails = StcObject.readString(freeRouter, "infodetails", false);

                    cart.mifiEquipment.ocCategoryName = StcObject.readString(freeRouter, "ocCategoryName", false);
                    cart.mifiEquipment.ocManufacturer = StcObject.readString(freeRouter, "ocManufacturer", false);
                    cart.mifiEquipment.error = StcObject.readString(freeRouter, "error", false);

                    cart.mifiEquipment.selectedInsuranceOption = StcObject.readString(freeRouter, "selectedInsuranceOption", false);
                    cart.mifiEquipment.supportsInsurance = StcObject.readBoolean(freeRouter, "supports_insurance", false);
                }

                JSONObject broadbandEquipment = items.optJSONObject("BroadBand_Equipment");
                if (broadbandEquipment != null) {
                    cart.broadbandEquipment = new Ekyc3CartBroadbandEquipment();
                    cart.broadbandEquipment.cartId = StcObject.readString(broadbandEquipment, "cart_id", true);
                    cart.broadbandEquipment.productId = StcObject.readString(broadbandEquipment, "product_id", true);
                    cart.broadbandEquipment.dateAdded = StcObject.readString(broadbandEquipment, "date_added", false);
                    cart.broadbandEquipment.eshopCartId = StcObject.readString(broadbandEquipment, "eshop_cart_id", true);
                    cart.broadbandEquipment.image = StcObject.readString(broadbandEquipment, "image", false);
                    cart.broadbandEquipment.image = "https://shop.example/" + cart.broadbandEquipment.image;
                    cart.broadbandEquipment.selectedPartCode = StcObject.readString(broadbandEquipment, "selectedPartCode", false);
                    cart.broadbandEquipment.selectedStorageName = StcObject.readString(broadbandEquipment, "selectedStorageName", false);
                    cart.broadbandEquipment.selectedColorName = StcObject.readString(broadbandEquipment, "selectedColorName", false);
                    cart.broadbandEquipment.ocProductName = StcObject.readString(broadbandEquipment, "ocProductName", true);
                    cart.broadbandEquipment.selectedContractPartCode = StcObject.readString(broadbandEquipment, "selectedContractPartCode", false);
                    cart.broadbandEquipment.upfrontAmountStr = StcObject.readString(broadbandEquipment, "upfrontAmount", false);
                    cart.broadbandEquipment.upfrontAmount = (cart.broadbandEquipment.upfrontAmountStr == null || cart.broadbandEquipment.upfrontAmountStr.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(cart.broadbandEquipment.upfrontAmountStr)).round(MathContext.DECIMAL32);
                    cart.broadbandEquipment.upfrontAmount = (cart.broadbandEquipment.upfrontAmount.doubleValue() < 0) ? BigDecimal.ZERO : cart.broadbandEquipment.upfrontAmount;
                    cart.broadbandEquipment.mrcAmountStr = StcObject.readString(broadbandEquipment, "mrcAmount", false);
                    cart.broadbandEquipment.mrcAmount = (cart.broadbandEquipment.mrcAmountStr == null || cart.broadbandEquipment.mrcAmountStr.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(cart.broadbandEquipment.mrcAmountStr)).round(MathContext.DECIMAL32);
                    cart.broadbandEquipment.mrcAmount = (cart.broadbandEquipment.mrcAmount.doubleValue() < 0) ? BigDecimal.ZERO : cart.broadbandEquipment.mrcAmount;
                    cart.broadbandEquipment.contractDuration = StcObject.readString(broadbandEquipment, "contractDuration", false);

                    cart.broadbandEquipment.infoText = StcObject.readString(broadbandEquipment, "infotext", false);
                    cart.broadbandEquipment.infoDetails = StcObject.readString(broadbandEquipment, "infodetails", false);

                    cart.broadbandEquipment.ocCategoryName = StcObject.readString(broadbandEquipment, "ocCategoryName", false);
                    cart.broadbandEquipment.ocManufacturer = StcObject.readString(broadbandEquipment, "ocManufacturer", false);
                    cart.broadbandEquipment.error = StcObject.readString(broadbandEquipment, "error", false);

                    cart.broadbandEquipment.selectedInsuranceOption = StcObject.readString(broadbandEquipment, "selectedInsuranceOption", false);
                    cart.broadbandEquipment.supportsInsurance = StcObject.readBoolean(broadbandEquipment, "supports_insurance", false);
                }

                JSONObject discountedEquipment = items.optJSONObject("Discounted_Equipment");
                if (discountedEquipment != null) {
                    cart.discountedEquipment = new Ekyc3CartDiscountedEquipment();
                    cart.discountedEquipment.cartId = StcObject.readString(discountedEquipment, "cart_id", true);
                    cart.discountedEquipment.productId = StcObject.readString(discountedEquipment, "product_id", true);
                    cart.discountedEquipment.dateAdded = StcObject.readString(discountedEquipment, "date_added", false);
                    cart.discountedEquipment.eshopCartId = StcObject.readString(discountedEquipment, "eshop_cart_id", true);
                    cart.discountedEquipment.image = StcObject.readString(discountedEquipment, "image", false);
                    cart.discountedEquipment.image = "https://shop.example/" + cart.discountedEquipment.image;
                    cart.discountedEquipment.selectedPartCode = StcObject.readString(discountedEquipment, "selectedPartCode", false);
                    cart.discountedEquipment.selectedStorageName = StcObject.readString(discountedEquipment, "selectedStorageName", false);
                    cart.discountedEquipment.selectedColorName = StcObject.readString(discountedEquipment, "selectedColorName", false);
                    cart.discountedEquipment.ocProductName = StcObject.readString(discountedEquipment, "ocProductName", true);
                    cart.discountedEquipment.selectedContractPartCode = StcObject.readString(discountedEquipment, "selectedContractPartCode", false);
                    cart.discountedEquipment.upfrontAmountStr = StcObject.readString(discountedEquipment, "upfrontAmount", false);
                    cart.discountedEquipment.upfrontAmount = (cart.discountedEquipment.upfrontAmountStr == null || cart.discountedEquipment.upfrontAmountStr.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(cart.discountedEquipment.upfrontAmountStr)).round(MathContext.DECIMAL32);
                    cart.discountedEquipment.upfrontAmount = (cart.discountedEquipment.upfrontAmount.doubleValue() < 0) ? BigDecimal.ZERO : cart.discountedEquipment.upfrontAmount;
                    cart.discountedEquipment.mrcAmountStr = StcObject.readString(discountedEquipment, "mrcAmount", false);
                    cart.discountedEquipment.mrcAmount = (cart.discountedEquipment.mrcAmountStr == null || cart.discountedEquipment.mrcAmountStr.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(cart.discountedEquipment.mrcAmountStr)).round(MathContext.DECIMAL32);
                    cart.discountedEquipment.mrcAmount = (cart.discountedEquipment.mrcAmount.doubleValue() < 0) ? BigDecimal.ZERO : cart.discountedEquipment.mrcAmount;
                    cart.discountedEquipment.contractDuration = StcObject.readString(discountedEquipment, "contractDuration", false);

                    cart.discountedEquipment.infoText = StcObject.readString(discountedEquipment, "infotext", false);
                    cart.discountedEquipment.infoDetails = StcObject.readString(discountedEquipment, "infodetails", false);

                    cart.discountedEquipment.ocCategoryName = StcObject.readString(discountedEquipment, "ocCategoryName", false);
                    cart.discountedEquipment.ocManufacturer = StcObject.readString(discountedEquipment, "ocManufacturer", false);
                    cart.discountedEquipment.error = StcObject.readString(discountedEquipment, "error", false);

                    cart.discountedEquipment.selectedInsuranceOption = StcObject.readString(discountedEquipment, "selectedInsuranceOption", false);
                    cart.discountedEquipment.supportsInsurance = StcObject.readBoolean(discountedEquipment, "supports_insurance", false);

                }

                JSONObject equipment = items.optJSONObject("Equipment");
                if (equipment != null) {
                    cart.equipment = new Ekyc3CartEquipment();
                    cart.equipment.cartId = StcObject.readString(equipment, "cart_id", true);
                    cart.equipment.productId = StcObject.readString(equipment, "product_id", true);
                    cart.equipment.dateAdded = StcObject.readString(equipment, "date_added", false);
                    cart.equipment.eshopCartId = StcObject.readString(equipment, "eshop_cart_id", true);
                    cart.equipment.image = StcObject.readString(equipment, "image", false);
                    cart.equipment.image = "https://shop.example/" + cart.equipment.image;
                    cart.equipment.selectedPartCode = StcObject.readString(equipment, "selectedPartCode", false);
                    cart.equipment.selectedStorageName = StcObject.readString(equipment, "selectedStorageName", false);
                    cart.equipment.selectedColorName = StcObject.readString(equipment, "selectedColorName", false);
                    cart.equipment.ocProductName = StcObject.readString(equipment, "ocProductName", true);
                    cart.equipment.selectedContractPartCode = StcObject.readString(equipment, "selectedContractPartCode", false);
                    cart.equipment.upfrontAmountStr = StcObject.readString(equipment, "upfrontAmount", false);
                    // Main equipment amounts are not rounded to DECIMAL32, unlike the router,
                    // broadband and discounted items.
                    cart.equipment.upfrontAmount = (cart.equipment.upfrontAmountStr == null || cart.equipment.upfrontAmountStr.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(cart.equipment.upfrontAmountStr));
                    cart.equipment.upfrontAmount = (cart.equipment.upfrontAmount.doubleValue() < 0) ? BigDecimal.ZERO : cart.equipment.upfrontAmount;
                    cart.equipment.mrcAmountStr = StcObject.readString(equipment, "mrcAmount", false);
                    cart.equipment.mrcAmount = (cart.equipment.mrcAmountStr == null || cart.equipment.mrcAmountStr.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(cart.equipment.mrcAmountStr));
                    cart.equipment.mrcAmount = (cart.equipment.mrcAmount.doubleValue() < 0) ? BigDecimal.ZERO : cart.equipment.mrcAmount;
                    // This is copied after the clamp, so it is never negative. It equals mrcAmount
                    // at this point, before the 36-month step below uses mrcAmount.
                    cart.equipment.mrcAmountOriginal = BigDecimal.valueOf(cart.equipment.mrcAmount.doubleValue());
                    cart.equipment.contractDuration = StcObject.readString(equipment, "contractDuration", false);
                    cart.equipment.metaDataCategoryName = StcObject.readString(equipment, "ocCategoryMeta", "", false);
                    cart.equipment.metaDataListId = StcObject.readString(equipment, "ocCategoryName", "", false);

                    /**
                     *
                     * if duration = 36 months set it to 24 months and update
                     * payLaterAmount
                     *
                     */
                    if (cart.plan != null && "36".equalsIgnoreCase(cart.equipment.contractDuration)) {
                        // This runs only when a plan was parsed, so the Plan block must stay above
                        // this one. A 36-month device term is shown as 24 months, and the 12
                        // months it leaves out are added to payLaterAmount. For example, an
                        // mrcAmount of 10.5 raises payLaterAmount by 126. The mrc used here is
                        // already clamped, so it is never negative, and it is not rounded.
                        cart.has36mContracts = true;
                        cart.equipment.contractDuration = "24";
                        cart.payLaterAmount = cart.payLaterAmount.add(cart.equipment.mrcAmount.multiply(BigDecimal.valueOf(12)));
                    }

                    // This reads the same key as metaDataListId above, so both fields hold the
                    // same source value.
                    cart.equipment.ocCategoryName = StcObject.readString(equipment, "ocCategoryName", false);
                    cart.equipment.ocManufacturer = StcObject.readString(equipment, "ocManufacturer", false);


                    JSONObject specialAddon = equipment.optJSONObject("special_addon");
                    if (specialAddon != null) {
                        cart.equipment.specialAddonName = StcObject.readString(specialAddon, "addon_name", false);
                        cart.equipment.specialAddonPartNumber = StcObject.readString(specialAddon, "addon_part_num", false);
                        cart.equipment.specialAddonContractDuration = StcObject.readString(specialAddon, "addon_contract_duration", false);
                        String addonPrice = StcObject.readString(specialAddon, "addon_price", false);
                        try {
                            // The null check does not catch an empty addon_price.
                            // Double.parseDouble("") throws NumberFormatException, just as any
                            // non-numeric text does. The price is assigned before the flag, so on
                            // a throw hasSpecialAddon keeps the value it had before.
                            cart.equipment.specialAddonPrice = addonPrice == null ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(addonPrice)).round(MathContext.DECIMAL32);
                            cart.equipment.hasSpecialAddon = addonPrice != null;
                        } catch (Exception exception) {
                            // In staging, a bad addon price fails the whole parse through the
                            // outer catch. Elsewhere it is swallowed and the rest of the cart
                            // still parses.
                            if (Environment.STAGING) {
                                throw exception;
                            }
                        }
                    }
                }

                JSONObject cartPricings = ob.optJSONObject("pricing");
                if (cartPricings != null) {

                    // The coupon is read from the pricing object but stored on the cart itself,
                    // and only when pricing is present. Otherwise promoCodeDiscount stays zero and
                    // promoCode stays null.
                    JSONObject couponObject = cartPricings.optJSONObject("discount_coupon");
                    if (couponObject != null) {
                        cart.promoCodeDiscount = BigDecimal.valueOf(StcObject.readDouble(couponObject, "amount", 0D, false));
                        cart.promoCode = StcObject.readString(couponObject, "code", false);
                    }

                    cart.pricing = new Ekyc3CartPricing();

                    // Per-cart pricing is looked up under the plan's eshopCartId, or under the
                    // equipment's when there is no plan. Router, broadband and discounted items
                    // never choose the key. cart.pricing is created even when this lookup finds
                    // nothing, which leaves expectedPrices and cashback null and every amount at
                    // zero.
                    JSONObject cartPriceById = cartPricings.optJSONObject(cart.plan != null ? cart.plan.eshopCartId : (cart.equipment != null ? cart.equipment.eshopCartId : ""));
                    if (cartPriceById != null) {

                        JSONObject expectedPrices = cartPriceById.optJSONObject("expectedprices");
                        if (expectedPrices != null) {

                            cart.pricing.expectedPrices = new Ekyc3CartExpectedPrices();
                            // discount and vat are rounded to DECIMAL32, while currentLoan,
                            // advancePayment and productMrc keep the full value of the double.
                            cart.pricing.expectedPrices.discount = BigDecimal.valueOf(StcObject.readDouble(expectedPrices, "discount", 0D, false)).round(MathContext.DECIMAL32);
                            cart.pricing.expectedPrices.currentLoan = BigDecimal.valueOf(StcObject.readDouble(expectedPrices, "current_loan", 0D, false));
                            cart.pricing.expectedPrices.advancePayment = BigDecimal.valueOf(StcObject.readDouble(expectedPrices, "advancepayment", 0D, false));
                            cart.pricing.expectedPrices.upfrontStr = StcObject.readString(expectedPrices, "upfront", false);
                            // For string-typed amounts, empty or missing means zero and negatives
                            // are clamped to zero. Non-numeric text fails the whole parse.
                            cart.pricing.expectedPrices.upfront = cart.pricing.expectedPrices.upfrontStr != null && cart.pricing.expectedPrices.upfrontStr.length() != 0 ? BigDecimal.valueOf(Double.parseDouble(cart.pricing.expectedPrices.upfrontStr)) : BigDecimal.ZERO;
                            cart.pricing.expectedPrices.upfront = cart.pricing.expectedPrices.upfront.doubleValue() < 0 ? BigDecimal.ZERO : cart.pricing.expectedPrices.upfront;
                            cart.pricing.expectedPrices.planMrcStr = StcObject.readString(expectedPrices, "planmrc", false);
                            cart.pricing.expectedPrices.planMrc = cart.pricing.expectedPrices.planMrcStr != null && cart.pricing.expectedPrices.planMrcStr.length() != 0 ? BigDecimal.valueOf(Double.parseDouble(cart.pricing.expectedPrices.planMrcStr)) : BigDecimal.ZERO;
                            cart.pricing.expectedPrices.planMrc = cart.pricing.expectedPrices.planMrc.doubleValue() < 0 ? BigDecimal.ZERO : cart.pricing.expectedPrices.planMrc;
                            cart.pricing.expectedPrices.productMrc = BigDecimal.valueOf(StcObject.readDouble(expectedPrices, "productmrc", 0D, false));
                            cart.pricing.expectedPrices.productContractTerm = StcObject.readString(expectedPrices, "product_contractterm", false);
                            // A missing numberofinstallments reads as 0.
                            cart.pricing.expectedPrices.numberOfInstallments = StcObject.readInteger(expectedPrices, "numberofinstallments", 0, false);
                            cart.pricing.expectedPrices.vat = BigDecimal.valueOf(StcObject.readDouble(expectedPrices, "vat", 0D, false)).round(MathContext.DECIMAL32);

                            cart.pricing.expectedPrices.refreshAddonMrcStr = StcObject.readString(expectedPrices, "refreshaddonmrc", false);
                            // These are rounded to DECIMAL32 before the negative clamp, like the
                            // equipment amounts of the broadband-type items.
                            cart.pricing.expectedPrices.refreshAddonMrc = cart.pricing.expectedPrices.refreshAddonMrcStr != null && cart.pricing.expectedPrices.refreshAddonMrcStr.length() != 0 ? BigDecimal.valueOf(Double.parseDouble(cart.pricing.expectedPrices.refreshAddonMrcStr)).round(MathContext.DECIMAL32) : BigDecimal.ZERO;
                            cart.pricing.expectedPrices.refreshAddonMrc = cart.pricing.expectedPrices.refreshAddonMrc.doubleValue() < 0 ? BigDecimal.ZERO : cart.pricing.expectedPrices.refreshAddonMrc;
                            cart.pricing.expectedPrices.refreshAddonContractTerm = StcObject.readString(expectedPrices, "refreshaddon_contractterm", false);

                            cart.pricing.expectedPrices.sharedSimPriceStr = StcObject.readString(expectedPrices, "sharedsim_price", false);
                            cart.pricing.expectedPrices.sharedSimPrice = cart.pricing.expectedPrices.sharedSimPriceStr != null && cart.pricing.expectedPrices.sharedSimPriceStr.length() != 0 ? BigDecimal.valueOf(Double.parseDouble(cart.pricing.expectedPrices.sharedSimPriceStr)).round(MathContext.DECIMAL32) : BigDecimal.ZERO;
                            cart.pricing.expectedPrices.sharedSimPrice = cart.pricing.expectedPrices.sharedSimPrice.doubleValue() < 0 ? BigDecimal.ZERO : cart.pricing.expectedPrices.sharedSimPrice;
                            cart.pricing.expectedPrices.sharedSimFreeCount = StcObject.readInteger(expectedPrices, "sharedsim_free_count", 0, false);
                            cart.pricing.expectedPrices.sharedSimMrcStr = StcObject.readString(expectedPrices, "sharedsim_mrc", false);
                            cart.pricing.expectedPrices.sharedSimMrc = cart.pricing.expectedPrices.sharedSimMrcStr != null && cart.pricing.expectedPrices.sharedSimMrcStr.length() != 0 ? BigDecimal.valueOf(Double.parseDouble(cart.pricing.expectedPrices.sharedSimMrcStr)).round(MathContext.DECIMAL32) : BigDecimal.ZERO;
                            cart.pricing.expectedPrices.sharedSimMrc = cart.pricing.expectedPrices.sharedSimMrc.doubleValue() < 0 ? BigDecimal.ZERO : cart.pricing.expectedPrices.sharedSimMrc;

                            cart.pricing.expectedPrices.discountedDeviceMrcStr = StcObject.readString(expectedPrices, "discounteddevice_mrc", false);
                            cart.pricing.expectedPrices.discountedDeviceMrc = cart.pricing.expectedPrices.discountedDeviceMrcStr != null && cart.pricing.expectedPrices.discountedDeviceMrcStr.length() != 0 ? BigDecimal.valueOf(Double.parseDouble(cart.pricing.expectedPrices.discountedDeviceMrcStr)).round(MathContext.DECIMAL32) : BigDecimal.ZERO;
                            cart.pricing.expectedPrices.discountedDeviceMrc = cart.pricing.expectedPrices.discountedDeviceMrc.doubleValue() < 0 ? BigDecimal.ZERO : cart.pricing.expectedPrices.discountedDeviceMrc;
                            cart.pricing.expectedPrices.discountedDeviceContractTerm = StcObject.readString(expectedPrices, "discounteddevice_contractterm", false);
                        }

                        JSONObject cashbackObject = cartPriceById.optJSONObject("cashback");
                        if (cashbackObject != null) {
                            cart.pricing.cashback = new Ekyc3CartCashBack();
                            cart.pricing.cashback.plan = BigDecimal.valueOf(StcObject.readDouble(cashbackObject, "plan", 0D, false));
                            cart.pricing.cashback.device = BigDecimal.valueOf(StcObject.readDouble(cashbackObject, "device", 0D, false));
                        }

                        JSONObject totalPriceObject = cartPriceById.optJSONObject("total_price");
                        if (totalPriceObject != null) {
                            // Only plan and equipment entries are kept. A cartId absent from
                            // total_price gets no map entry rather than a zero entry, so readers
                            // must handle a missing key. If both items share a cartId, the
                            // equipment entry replaces the plan's.
                            if (cart.plan != null && totalPriceObject.has(cart.plan.cartId)) {
                                Ekyc3CartTotalPrice totalPrice = new Ekyc3CartTotalPrice();
                                totalPrice.cartId = cart.plan.cartId;
                                totalPrice.price = BigDecimal.valueOf(StcObject.readDouble(totalPriceObject, cart.plan.cartId, 0D, false));
                                cart.pricing.mapTotalPrice.put(cart.plan.cartId, totalPrice);
                            }
                            if (cart.equipment != null && totalPriceObject.has(cart.equipment.cartId)) {
                                Ekyc3CartTotalPrice totalPrice = new Ekyc3CartTotalPrice();
                                totalPrice.cartId = cart.equipment.cartId;
                                totalPrice.price = BigDecimal.valueOf(StcObject.readDouble(totalPriceObject, cart.equipment.cartId, 0D, false));
                                cart.pricing.mapTotalPrice.put(cart.equipment.cartId, totalPrice);
                            }
                        }

                        JSONObject totalBreakDown = cartPriceById.optJSONObject("breakdown");
                        if (totalBreakDown != null) {
                            cart.pricing.breakDownPlan = BigDecimal.valueOf(StcObject.readDouble(totalBreakDown, "Plan", 0D, false));
                            // Equipment takes precedence over Accessory when both are present.
                            // Accessory is an array and only its first element is used. An empty
                            // array, a non-array value or a non-numeric first element leaves the
                            // amount at zero.
                            if (totalBreakDown.has("Equipment")) {
                                cart.pricing.breakDownEquipment = BigDecimal.valueOf(StcObject.readDouble(totalBreakDown, "Equipment", 0D, false)).round(MathContext.DECIMAL32);
                            } else if (totalBreakDown.has("Accessory")) {
                                try {
                                    JSONArray accessoryArray = totalBreakDown.optJSONArray("Accessory");
                                    if (accessoryArray != null && accessoryArray.length() > 0) {
                                        cart.pricing.breakDownEquipment = BigDecimal.valueOf(accessoryArray.getDouble(0)).round(MathContext.DECIMAL32);
                                    }
                                } catch (Exception ignore) {
                                }
                            }
                            cart.pricing.breakDownBroadbandEquipment = BigDecimal.valueOf(StcObject.readDouble(totalBreakDown, "BroadBand_Equipment", 0D, false)).round(MathContext.DECIMAL32);
                            cart.pricing.breakDownDiscountEquipment = BigDecimal.valueOf(StcObject.readDouble(totalBreakDown, "Discounted_Equipment", 0D, false)).round(MathContext.DECIMAL32);
                        }

                        JSONObject fullTotalPriceObject = cartPriceById.optJSONObject("full_total_price");
                        if (fullTotalPriceObject != null) {
                            // This follows the same precedence as the breakdown: Equipment first,
                            // then the first Accessory element, otherwise zero.
                            if (fullTotalPriceObject.has("Equipment")) {
                                cart.pricing.fullTotalPriceEquipment = BigDecimal.valueOf(StcObject.readDouble(fullTotalPriceObject, "Equipment", 0D, false)).round(MathContext.DECIMAL32);
                            } else if (fullTotalPriceObject.has("Accessory")) {
                                try {
                                    JSONArray accessoryArray = fullTotalPriceObject.optJSONArray("Accessory");
                                    if (accessoryArray != null && accessoryArray.length() > 0) {
                                        cart.pricing.fullTotalPriceEquipment = BigDecimal.valueOf(accessoryArray.getDouble(0)).round(MathContext.DECIMAL32);
                                    }
                                } catch (Exception ignore) {
                                }
                            }
                        }

                        JSONObject vat_breakdownObject = cartPriceById.optJSONObject("vat_breakdown");
                        if (vat_breakdownObject != null) {
                            // This uses the same keying as total_price: only plan and equipment
                            // entries, by cartId, with no entry when the key is absent.
                            if (cart.plan != null && vat_breakdownObject.has(cart.plan.cartId)) {
                                cart.pricing.mapVatBreakDown.put(cart.plan.cartId, BigDecimal.valueOf(StcObject.readDouble(vat_breakdownObject, cart.plan.cartId, 0D, false)).round(MathContext.DECIMAL32));
                            }
                            if (cart.equipment != null && vat_breakdownObject.has(cart.equipment.cartId)) {
                                cart.pricing.mapVatBreakDown.put(cart.equipment.cartId, BigDecimal.valueOf(StcObject.readDouble(vat_breakdownObject, cart.equipment.cartId, 0D, false)).round(MathContext.DECIMAL32));
                            }
                        }
                    }

                }

                // Unlike "pricing", "total_pricing" is required. If it is absent, getJSONObject
                // throws and the outer catch discards the whole cart, including everything parsed
                // above.
                JSONObject totalPricing = ob.getJSONObject("total_pricing");
                cart.totalPricing = new Ekyc3CartTotalPricing();
                cart.totalPricing.upfront = BigDecimal.valueOf(StcObject.readDouble(totalPricing, "upfront", 0D, false));
                // stripTrailingZeros changes the scale, not the value. A vat of 100.0 becomes
                // 1E+2, whose toString() is "1E+2" while toPlainString() is "100". DECIMAL32 then
                // keeps 7 significant digits, rounding half-even.
                cart.totalPricing.vat = BigDecimal.valueOf(StcObject.readDouble(totalPricing, "vat", 0D, false)).stripTrailingZeros().round(MathContext.DECIMAL32);
                cart.totalPricing.advance = BigDecimal.valueOf(StcObject.readDouble(totalPricing, "advance", 0D, false));
                cart.totalPricing.discount = BigDecimal.valueOf(StcObject.readDouble(totalPricing, "discount", 0D, false)).round(MathContext.DECIMAL32);
                cart.totalPricing.mrc = BigDecimal.valueOf(StcObject.readDouble(totalPricing, "mrc", 0D, false));
                cart.totalPricing.cashback = BigDecimal.valueOf(StcObject.readDouble(totalPricing, "cashback", 0D, false)).round(MathContext.DECIMAL32);
                cart.totalPricing.total = BigDecimal.valueOf(StcObject.readDouble(totalPricing, "total", 0D, false)).round(MathContext.DECIMAL32);

                String deliveryString = StcObject.readString(totalPricing, "delivery", false);
                // Delivery is parsed from a string rather than with readDouble. An empty value
                // means zero, while non-numeric text throws and fails the whole parse. Negatives
                // are clamped to zero.
                cart.totalPricing.delivery = (deliveryString==null || deliveryString.length()==0)?BigDecimal.ZERO:BigDecimal.valueOf(Double.parseDouble(deliveryString));
                cart.totalPricing.delivery = (cart.totalPricing.delivery.doubleValue()<0)?BigDecimal.ZERO:cart.totalPricing.delivery;

                cart.traImportantToKnow = StcObject.readString(ob, "TRA_important_to_know", false);
                cart.traConfirmDescription = StcObject.readString(ob, "TRA_confirm_description", false);
                cart.traImportantToKnowTitle = StcObject.readString(ob, "TRA_important_to_know_title", false);

                return new DataResult().succeeds(cart);
            } else {
                // Any success value other than 1 passes the whole response object to parseFailure.
                return parseFailure(ob);
            }
        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    /**
     * Parses the order summary. Numeric fields default to 0 when absent. Plan price, discount and
     * VAT are rounded to 7 significant digits.
     */
    public DataResult parseEkyc3OrderSummaryNative(String response) {
        if (response == null || response.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }
        try {
            JSONObject json = new JSONObject(response);
            // A missing or non-integer "success" throws here and ends up in the outer catch, not
            // in parseFailure. Any integer other than 1 is treated as a server-side failure.
            int success = json.getInt("success");
            if (success != 1) {
                return parseFailure(json);
            }
            Ekyc3OrderSummaryResult result = new Ekyc3OrderSummaryResult();
            // DECIMAL32 keeps 7 significant digits, rounding half-even, so 12.3456789 becomes
            // 12.34568 while 5.125 stays 5.125.
            result.planPrice = BigDecimal.valueOf(StcObject.readDouble(json, "plan_price", Double.valueOf(0), false)).round(MathContext.DECIMAL32);
            result.deviceDiscount = BigDecimal.valueOf(StcObject.readDouble(json, "device_discount", Double.valueOf(0), false)).round(MathContext.DECIMAL32);
            result.deviceUpfront = BigDecimal.valueOf(StcObject.readDouble(json, "device_upfront", Double.valueOf(0), false));
            result.vat = BigDecimal.valueOf(StcObject.readDouble(json, "vat", Double.valueOf(0), false)).round(MathContext.DECIMAL32);

            result.deliveryPriceStr = StcObject.readString(json, "delivery_price", false);
            // A missing or empty price counts as zero. A non-numeric string makes parseDouble
            // throw, and the outer catch then fails the whole parse.
            result.deliveryPrice = (result.deliveryPriceStr== null || result.deliveryPriceStr.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(result.deliveryPriceStr));
            // Negative delivery prices are clamped to zero, so "-1.5" becomes 0.
            result.deliveryPrice = result.deliveryPrice.doubleValue() < 0 ? BigDecimal.ZERO : result.deliveryPrice;

            result.totalPriceStr = StcObject.readString(json, "totalprice", false);
            result.totalPrice = (result.totalPriceStr== null || result.totalPriceStr.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(result.totalPriceStr));
            // Same clamp as the delivery price: a negative total is reported as zero.
            result.totalPrice = result.totalPrice.doubleValue() < 0 ? BigDecimal.ZERO : result.totalPrice;

            result.planCartId = StcObject.readString(json, "plan_cart_id", false);

            result.error = StcObject.readString(json, "error", false);
            result.errorCode = StcObject.readString(json, "errorcode", false);
            result.number = StcObject.readString(json, "number", false);
            result.numberCategory = StcObject.readString(json, "number_category", false);
            result.numberCategoryId = StcObject.readString(json, "number_categoryid", false);
            result.numberCategoryDuration = StcObject.readString(json, "number_category_duration", false);
            return new DataResult().succeeds(result);
        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    /**
     * Builds the list of delivery methods from the keys of "delivery_charges". The method whose
     * name matches "default_delivery" is flagged as the default.
     */
    public DataResult parseEkyc3DeliveryMethodsNative(String response) {
        if (response == null || response.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }
        try {
            JSONObject json = new JSONObject(response);
            int success = json.getInt("success");
            if (success != 1) {
                return parseFailure(json);
            }

            String defaultName = StcObject.readString(json, "default_delivery", true);
            List<SimDeliveryMethod>  deliveryMethods = new ArrayList<>();

            JSONObject jsonObjectDeleveryCharges = json.getJSONObject("delivery_charges");

            Iterator<String> keys = jsonObjectDeleveryCharges.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                try {
                    SimDeliveryMethod deliveryMethod = SimDeliveryMethod.fromJsonObject(key, jsonObjectDeleveryCharges.getJSONObject(key));
                    // The default is found by a case-insensitive name match, so "Courier" matches
                    // "courier". If names repeat, every match is marked default. If nothing
                    // matches, no method is marked.
                    if (deliveryMethod.getName().equalsIgnoreCase(defaultName)) {
                        deliveryMethod.setDefaultMethod();
                    }
                    deliveryMethods.add(deliveryMethod);
                } // if not staging ignore errors and continue
                catch (Exception ex) { if (Environment.STAGING) { throw  ex; } }
            }
            return new DataResult().succeeds(deliveryMethods);
        } catch (Exception e) {
            return new DataResult(e);
        }
    }


    public DataResult parseEoaNewMainNative(String response) {
        if (response == null || response.isEmpty()) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }
        try {
            JSONObject json = new JSONObject(response);
            int success = json.getInt("success");
            if (success != 1) {
                return parseFailure(json);
            }
            EoaHomepageData eoaData = EoaHomepageData.fromJSONObject(json);
            // The session id is optional here (the false flag), unlike parseEoaMainNative, which
            // reads it with true.
            eoaData.setSessionId(StcObject.readString(json, "sessionid", false));
            eoaData.setCartPendingItems(StcObject.readInteger(json, "cart_items_count", 0, false));

            return new DataResult().succeeds(eoaData);
        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    /**
     * Builds the shop home data section by section. Every section is optional, and most skip bad
     * entries rather than failing the response.
     */
    public DataResult parseEoaMainNative(String response) {
        if (response == null || response.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }
        try {
            JSONObject json = new JSONObject(response);
            int success = json.getInt("success");
            if (success != 1) {
                return parseFailure(json);
            }
            EoaData eoaData = new EoaData();
            eoaData.setSessionID(StcObject.readString(json, "sessionid", true));
            eoaData.setOrdersLink(StcObject.readString(json, "orders_link", "", false));
            eoaData.setOpenOrders(StcObject.readInteger(json, "open_orders", 0, false));
            eoaData.setCartPendingItems(StcObject.readInteger(json, "cart_items_count", 0, false));

            if (json.optJSONArray("popular_plans") != null) {

                JSONArray popularPlansJSON = json.getJSONArray("popular_plans");

                for (int i = 0; i < popularPlansJSON.length(); i++) {
                    try {
                        JSONObject planJSON = popularPlansJSON.getJSONObject(i);

                        JSONArray attributesJSON = planJSON.optJSONArray("benefits");
                        // A "benefits" array marks a postpaid plan and is checked first, so an
                        // entry carrying both arrays becomes postpaid. An entry with neither array
                        // is silently dropped.
                        if (attributesJSON != null) {
                            SimPostpaidPlan plan = SimPostpaidPlan.fromJsonObject("NA", planJSON);
                            eoaData.getPopularPlans().add(plan);
                        } else if(planJSON.optJSONArray("attributes") != null) {
                            SimPrepaidPlan plan = SimPrepaidPlan.fromJsonObject("NA", planJSON);
                            eoaData.getPopularPlans().add(plan);
                        }

                    }
                    // we bypass the exception here unless it is staging
                    catch (Exception ex) {
                        if (Environment.STAGING) { throw  ex; }
                    }

                }
            }
            if(json.optJSONObject("categories") != null) {
                JSONObject categoriesJSON = json.getJSONObject("categories");
                Iterator<String> jKeys = categoriesJSON.keys();

                while(jKeys.hasNext()) {
                    try {
                        String jKey = jKeys.next();
                        JSONObject cateJSON = categoriesJSON.getJSONObject(jKey);
                        DeviceCategory theCategory = new DeviceCategory(cateJSON.getString("id"),
                                cateJSON.getString("name"),
                                StcObject.readString(cateJSON, "description", false));
                        if (cateJSON.has("image")) {
                            // The image value is a relative path and is joined to the shop base
                            // URL without a separator check.
                            theCategory.setImage("https://shop.example/"+cateJSON.getString("image"));
                        }
                        if (cateJSON.has("sort_order")) {
                            theCategory.setSortOrder(cateJSON.getString("sort_order"));
                        }

                        eoaData.getDeviceCategories().add(theCategory);
                    }
                    // we bypass the exception here unless it is staging
                    catch (Exception ex) {
                        if (Environment.STAGING) { throw  ex; }
                    }
                }
                // Collections.sort is stable, so categories with equal sort orders keep the order
                // in which they were added.
                Collections.sort(eoaData.getDeviceCategories(), (o1, o2) -> Integer.compare(o1.getSortOrder(), o2.getSortOrder()));
            }

            JSONObject brandsJSON = json.optJSONObject("brands");
            if(brandsJSON != null) {
                Iterator<String> bKeys = brandsJSON.keys();

                while(bKeys.hasNext()) {
                    String bKey = bKeys.next();
                    try {
                        DeviceBrand theBrand = new DeviceBrand(bKey,
                                brandsJSON.getJSONObject(bKey).getString("name"));
                        if (brandsJSON.getJSONObject(bKey).has("image")) {
                            theBrand.setImage("https://shop.example/"+brandsJSON.getJSONObject(bKey).getString("image"));
                        }
                        // A brand without "sort_order" gets 0 and therefore sorts ahead of every
                        // brand with a positive order.
                        theBrand.setSortOrder(StcObject.readLong(brandsJSON.getJSONObject(bKey), "sort_order", 0l, false));
                        eoaData.getDeviceBrands().add(theBrand);
                    }
                    // we bypass the exception here unless it is staging
                    catch (Exception ex) {
                        if (Environment.STAGING) { throw  ex; }
                    }

                }
                Collections.sort(eoaData.getDeviceBrands(), (o1, o2) -> Long.compare(o1.getSortOrder(), o2.getSortOrder()));
            }

            if (json.optJSONArray("plans_slider") != null) {

                JSONArray planSlider = json.getJSONArray("plans_slider");

                for (int i = 0; i < planSlider.length(); i++) {
                    try {
                        EshopPlan eshopPlan = EshopPlan.fromJSONObject(planSlider.getJSONObject(i));
                        eoaData.getEshopPlans().add(eshopPlan);
                    }
                    // we bypass the exception here unless it is staging
                    catch (Exception ex) {
                        if (Environment.STAGING) { throw  ex; }
                    }

                }
            }
            UserElligibility mainUserEligibility = null;

            JSONObject userEligibilityInfoJSON = json.optJSONObject("user_eligibility_info");
            if (userEligibilityInfoJSON != null) {
                try {
                    // One eligibility object is parsed for the whole response and shared by every
                    // device below. If it fails to parse outside staging, the devices simply get
                    // none.
                    mainUserEligibility = UserElligibility.createObject(userEligibilityInfoJSON);
                }
                // we bypass the exception here unless it is staging
                catch (Exception ex) {
                    if (Environment.STAGING) { throw  ex; }
                }
            }

            JSONArray devicesJSON = json.optJSONArray("devices");
            if (devicesJSON != null) {
                for (int i = 0; i < devicesJSON.length(); i++) {

                    // Unlike the plan, category, brand and slider sections, a malformed device is
                    // not skipped: its exception reaches the outer catch and the whole response is
                    // returned as a failure.
                    Device device = Device.fromJSONObject(devicesJSON.getJSONObject(i));
                    if (mainUserEligibility != null) {
                        device.setUserElligibility(mainUserEligibility);
                    }
                    eoaData.getListDevices().add(device);
                }
            }

            // This sort runs even when there is no "devices" array. It is then a no-op on the
            // empty list.
            Collections.sort(eoaData.getListDevices(), (o1, o2) -> Long.compare(o1.getSortOrder(), o2.getSortOrder()));

            JSONArray dgcCatsJSON = json.optJSONArray("digital_gift_cards");
            if (dgcCatsJSON != null) {
                // Gift card categories have no per-item catch either, so one bad entry fails the
                // whole parse.
                for (int i = 0; i < dgcCatsJSON.length(); i++) {

                    DigitalGiftCardCategory category = DigitalGiftCardCategory.createObject(dgcCatsJSON.getJSONObject(i));
                    eoaData.addDigitalCardCategory(category);
                }
                Collections.sort(eoaData.getDgcCategories(), (o1, o2) -> Long.compare(o1.getSortOrder(), o2.getSortOrder()));
            }
            return new DataResult().succeeds(eoaData);

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    /**
     * The response carries no payload, so success returns a null result and only the success flag
     * matters.
     */
    public DataResult parseEoaRemoveCartItemNative(String response) {
        if (response == null || response.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }
        try {
            JSONObject json = new JSONObject(response);
            int success = json.getInt("success");
            if (success != 1) {
                return parseFailure(json);
            }
            return new DataResult().succeeds(null);
        } catch (Exception e) {
            return new DataResult(e);
        }
    }

	/**
	 * This holds termination fees and tax for one msisdn. Its fields have no defaults and stay
	 * null until filled.
	 */
	public static class EtCartPricing{
		public BigDecimal fees;
		public BigDecimal tax;
		public String msisdn;
	}

	/**
	 * This is banner info. type is set to -1 when the response omits it, and to 2 for an
	 * expired-ID error code.
	 */
	public static class EoaCartGlobalInfo {
		public int type;
		public String icon = null;
		public String title = null;
		public String message = null;
	}

	/**
	 * This is one cart entry. pricing stays null unless a pricing object matches its eshopCartId.
	 */
	public static class EoaCartItem {
		public Ekyc3CartPricing pricing;
		public ArrayList<EoaCartItem> additionalItems = new ArrayList<>();
		public Ekyc3CartPlan plan = null;
		public Ekyc3CartEquipment equipment = null;
		public Ekyc3CartBroadbandEquipment broadbandequipment = null ;
		public Ekyc3CartBroadbandEquipment mifiequipment = null ;
		public Ekyc3CartDiscountedEquipment discountedequipment = null ;
	}
	/**
	 * Parses the cart response text as JSON into an EoaCart. Null or empty input gives PARSEERROR,
	 * a "success" other than 1 is handed to parseFailure, and any exception that reaches the outer
	 * catch becomes a failed DataResult instead of being thrown.
	 */
	public DataResult parseEoaCartNative(String xml) {
		if (xml == null || xml.length() == 0)
			return new DataResult(DataResult.DATACODE.PARSEERROR);
		try {
			JSONObject root = new JSONObject(xml);
			if (root.getInt("success") != 1)
				return parseFailure(root);
			EoaCart cart = new EoaCart();
			cart.sessionId = StcObject.readString(root, "session_id", "", false);
			cart.contactEmail = StcObject.readString(root, "contact_email", false);
			cart.contactNumber = StcObject.readString(root, "contact_number", false);
			cart.alternativeNumber = StcObject.readString(root, "alt_number", false);
			cart.defaultAlternativeNumber = StcObject.readString(root, "alternative_number", false);
			cart.eligibleDiscountedDevices = StcObject.readInteger(root, "has_eligibile_discounted_devices", 0, false);
			String sDefaultDeliveryMethod = StcObject.readString(root, "delivery_method", "normal", false);
			// delivery_charges is required, so a missing object throws and fails the parse.
			JSONObject deliveries = root.getJSONObject("delivery_charges");
			for (Iterator<String> iter = deliveries.keys(); iter.hasNext(); ) {
				String sKey = iter.next();
				try {
					SimDeliveryMethod m = SimDeliveryMethod.fromJsonObject(sKey, deliveries.getJSONObject(sKey));
					// The names are matched case-insensitively. Every method whose name matches
					// the default is marked, and the fallback name is "normal".
					if (m.getName().equalsIgnoreCase(sDefaultDeliveryMethod))
						m.setDefaultMethod();
					cart.deliveryMethods.add(m);
				} catch (Exception ex) {
					// In staging a bad delivery entry is rethrown, which lands in the outer catch
					// and fails the whole parse. Elsewhere the entry is skipped and parsing goes
					// on.
					if (Environment.STAGING)
						throw ex;
				}
			}
			JSONObject insuranceItems = root.optJSONObject("insurance_items");
			if (insuranceItems != null) {
				JSONArray contractual = insuranceItems.getJSONArray("contractual");
				DeviceInsurance noInsurance = null;
				if (contractual != null) {
					for (int i = 0; i < contractual.length(); i++) {
						try {
							DeviceInsurance ins = DeviceInsurance.fromJSONObject(contractual.getJSONObject(i));
							// A zero-priced contractual entry is held back instead of being
							// listed. If several are zero, the last one wins.
							if (ins.getFinalPrice().doubleValue() == 0)
								noInsurance = ins;
							else
								cart.contractualInsurances.add(ins);
						} catch (Exception ex) {
							if (Environment.STAGING)
								throw ex;
						}
					}
					// Collections.sort is stable and sorts highest price first, so this
					// zero-priced entry ends up after every paid entry.
					if (noInsurance != null)
						cart.contractualInsurances.add(0, noInsurance);
					Collections.sort(cart.contractualInsurances, (o1, o2) -> Double.compare(o2.getFinalPrice().doubleValue(), o1.getFinalPrice().doubleValue()));
				}
				JSONArray cash = insuranceItems.getJSONArray("cash");
				if (cash != null) {
					for (int i = 0; i < cash.length(); i++) {
						try {
							DeviceInsurance ins = DeviceInsurance.fromJSONObject(cash.getJSONObject(i));
							cart.cashInsurances.add(ins);
							// If the cash list has its own zero-priced entry, the one held back
							// from the contractual list is not added here.
							if (ins.getFinalPrice().doubleValue() == 0)
								noInsurance = null;
						} catch (Exception ex) {
							if (Environment.STAGING)
								throw ex;
						}
					}
					// Otherwise the contractual zero-priced object is added to the cash list too,
					// so both lists hold the same instance.
					if (noInsurance != null)
						cart.cashInsurances.add(0, noInsurance);
					Collections.sort(cart.cashInsurances, (o1, o2) -> Double.compare(o2.getFinalPrice().doubleValue(), o1.getFinalPrice().doubleValue()));
				}
			}
			JSONArray addresses = root.optJSONArray("addresses");
			if (addresses != null) {
				for (int i = 0; i < addresses.length(); i++) {
					try {
						DeliveryAddress address = DeliveryAddress.fromJsonObject(addresses.getJSONObject(i));
						cart.addresses.add(address);
					} catch (Exception ex) {
						if (Environment.STAGING)
							throw ex;
					}
				}

			}
			cart.speciaAddonData = StcObject.readString(root, "special_device_additional_data", false);
			// items is required. The cart items must be filled before the pricing loop below,
			// which walks cart.cartItems.
			JSONArray items = root.getJSONArray("items");
			fillCartItems(items, cart);
			JSONObject pricing = root.optJSONObject("pricing");
			if (pricing != null) {
				JSONObject coupon = pricing.optJSONObject("discount_coupon");
				if (coupon != null) {
					cart.promoCodeDiscount = BigDecimal.valueOf(StcObject.readDouble(coupon, "amount", 0.0, false));
					cart.promoCode = StcObject.readString(coupon, "code", false);
				}
				JSONObject overdue = pricing.optJSONObject("overduePayment");
				if (overdue != null)
					cart.overdueAmount = BigDecimal.valueOf(StcObject.readDouble(overdue, "total", 0.0, false)).round(MathContext.DECIMAL32);
				// Pricing is keyed by the plan's eshopCartId, or the equipment's if there is no
				// plan. An item with neither looks up the empty key.
				for (EoaCartItem i : cart.cartItems) {
					String sCartId = "";
					if (i.plan != null)
						sCartId = i.plan.eshopCartId;
					else if (i.equipment != null)
						sCartId = i.equipment.eshopCartId;
					JSONObject pricingS = pricing.optJSONObject(sCartId);
					// When no pricing object matches, the item's pricing stays null, so readers
					// must check it.
					if (pricingS != null) {
						i.pricing = new Ekyc3CartPricing();
						JSONObject etcart = pricingS.optJSONObject("device_termination_fees"); //ET
						if(etcart != null){
							JSONArray etcartDetails = etcart.optJSONArray("details");
							if(etcartDetails != null){

									for(int j = 0 ; j < etcartDetails.length(); j++) {
										JSONObject etcartdetails = etcartDetails.getJSONObject(j);
										EtCartPricing etcartpricing = new EtCartPricing();
										etcartpricing.fees = BigDecimal.valueOf(StcObject.readDouble(etcartdetails, "fees", 0.0, false)).round(MathContext.DECIMAL32);
										etcartpricing.tax = BigDecimal.valueOf(StcObject.readDouble(etcartdetails, "tax", 0.0, false)).round(MathContext.DECIMAL32);
										etcartpricing.msisdn = StcObject.readString(etcartdetails,"msisdn",false);
										String key = etcartpricing.msisdn;
										// Entries are keyed by msisdn, so a repeated msisdn
										// overwrites the earlier entry.
										i.pricing.mapEtCartPricing.put(key,etcartpricing); }}
					}
						JSONObject expectedPrices = pricingS.optJSONObject("expectedprices");
						if (expectedPrices != null) {
							i.pricing.expectedPrices = new Ekyc3CartExpectedPrices();
							i.pricing.expectedPrices.discount = BigDecimal.valueOf(StcObject.readDouble(expectedPrices, "discount", 0.0, false)).round(MathContext.DECIMAL32);
							JSONObject discounts = expectedPrices.optJSONObject("discount_details");
							if ((discounts != null) && (i.plan != null))
								i.plan.discount = BigDecimal.valueOf(StcObject.readDouble(discounts, i.plan.cartId, 0.0, false));
							i.pricing.expectedPrices.currentLoan = BigDecimal.valueOf(StcObject.readDouble(expectedPrices, "current_loan", 0.0, false)).round(MathContext.DECIMAL32);
							i.pricing.expectedPrices.advancePayment = BigDecimal.valueOf(StcObject.readDouble(expectedPrices, "advancepayment", 0.0, false)).round(MathContext.DECIMAL32);
							i.pricing.expectedPrices.upfrontStr = StcObject.readString(expectedPrices, "upfront", false);
							// These string-backed amounts become zero when missing or empty and
							// are clamped to zero when negative. For example, "-5" becomes 0 and
							// "12.3456789" becomes 12.34568. Text that is not a number throws
							// NumberFormatException, which fails the whole parse.
							i.pricing.expectedPrices.upfront = (i.pricing.expectedPrices.upfrontStr == null || i.pricing.expectedPrices.upfrontStr.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(i.pricing.expectedPrices.upfrontStr)).round(MathContext.DECIMAL32);
							i.pricing.expectedPrices.upfront = i.pricing.expectedPrices.upfront.doubleValue() < 0 ? BigDecimal.ZERO : i.pricing.expectedPrices.upfront;
							i.pricing.expectedPrices.planMrcStr = StcObject.readString(expectedPrices, "planmrc", false);
							i.pricing.expectedPrices.planMrc = (i.pricing.expectedPrices.planMrcStr == null || i.pricing.expectedPrices.planMrcStr.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(i.pricing.expectedPrices.planMrcStr)).round(MathContext.DECIMAL32);
							i.pricing.expectedPrices.planMrc = i.pricing.expectedPrices.planMrc.doubleValue() < 0 ? BigDecimal.ZERO : i.pricing.expectedPrices.planMrc;
							i.pricing.expectedPrices.productMrc = BigDecimal.valueOf(StcObject.readDouble(expectedPrices, "productmrc", 0.0, false)).round(MathContext.DECIMAL32);
							i.pricing.expectedPrices.productContractTerm = StcObject.readString(expectedPrices, "product_contractterm", false);
							i.pricing.expectedPrices.numberOfInstallments = StcObject.readInteger(expectedPrices, "numberofinstallments", 0, false);
							i.pricing.expectedPrices.vat = BigDecimal.valueOf(StcObject.readDouble(expectedPrices, "vat", 0.0, false)).round(MathContext.DECIMAL32);
							i.pricing.expectedPrices.refreshAddonMrcStr = StcObject.readString(expectedPrices, "refreshaddonmrc", false);
							i.pricing.expectedPrices.refreshAddonMrc = (i.pricing.expectedPrices.refreshAddonMrcStr == null || i.pricing.expectedPrices.refreshAddonMrcStr.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(i.pricing.expectedPrices.refreshAddonMrcStr)).round(MathContext.DECIMAL32);
							i.pricing.expectedPrices.refreshAddonMrc = i.pricing.expectedPrices.refreshAddonMrc.doubleValue() < 0 ? BigDecimal.ZERO : i.pricing.expectedPrices.refreshAddonMrc;
							i.pricing.expectedPrices.refreshAddonContractTerm = StcObject.readString(expectedPrices, "refreshaddon_contractterm", false);
							i.pricing.expectedPrices.sharedSimPriceStr = StcObject.readString(expectedPrices, "sharedsim_price", false);
							i.pricing.expectedPrices.sharedSimPrice = (i.pricing.expectedPrices.sharedSimPriceStr == null || i.pricing.expectedPrices.sharedSimPriceStr.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(i.pricing.expectedPrices.sharedSimPriceStr)).round(MathContext.DECIMAL32);
							i.pricing.expectedPrices.sharedSimPrice = i.pricing.expectedPrices.sharedSimPrice.doubleValue() < 0 ? BigDecimal.ZERO : i.pricing.expectedPrices.sharedSimPrice;
							i.pricing.expectedPrices.sharedSimFreeCount = StcObject.readInteger(expectedPrices, "sharedsim_free_count", 0, false);
							i.pricing.expectedPrices.sharedSimMrcStr = StcObject.readString(expectedPrices, "sharedsim_mrc", false);
							i.pricing.expectedPrices.sharedSimMrc = (i.pricing.expectedPrices.sharedSimMrcStr == null || i.pricing.expectedPrices.sharedSimMrcStr.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(i.pricing.expectedPrices.sharedSimMrcStr)).round(MathContext.DECIMAL32);
							i.pricing.expectedPrices.sharedSimMrc = i.pricing.expectedPrices.sharedSimMrc.doubleValue() < 0 ? BigDecimal.ZERO : i.pricing.expectedPrices.sharedSimMrc;
							i.pricing.expectedPrices.discountedDeviceMrcStr = StcObject.readString(expectedPrices, "discounteddevice_mrc", false);
							i.pricing.expectedPrices.discountedDeviceMrc = (i.pricing.expectedPrices.discountedDeviceMrcStr == null || i.pricing.expectedPrices.discountedDeviceMrcStr.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(i.pricing.expectedPrices.discountedDeviceMrcStr)).round(MathContext.DECIMAL32);
							i.pricing.expectedPrices.discountedDeviceMrc = i.pricing.expectedPrices.discountedDeviceMrc.doubleValue() < 0 ? BigDecimal.ZERO : i.pricing.expectedPrices.discountedDeviceMrc;
							i.pricing.expectedPrices.discountedDeviceContractTerm = StcObject.readString(expectedPrices, "discounteddevice_contractterm", false);
						}
						JSONObject cashback = pricingS.optJSONObject("cashback");
						if (cashback != null) {
							i.pricing.cashback = new Ekyc3CartCashBack();
							i.pricing.cashback.plan = BigDecimal.valueOf(StcObject.readDouble(cashback, "plan", 0.0, false)).round(MathContext.DECIMAL32);
							i.pricing.cashback.device = BigDecimal.valueOf(StcObject.readDouble(cashback, "device", 0.0, false)).round(MathContext.DECIMAL32);
						}
						JSONObject total_price = pricingS.optJSONObject("total_price");
						if (total_price != null) {
							// The has() check keeps absent keys out of the map, so a missing price
							// is never stored as 0.
							if ((i.plan != null) && (total_price.has(i.plan.cartId))) {
								Ekyc3CartTotalPrice totPrice = new Ekyc3CartTotalPrice();
								totPrice.cartId = i.plan.cartId;
								totPrice.price = BigDecimal.valueOf(StcObject.readDouble(total_price, i.plan.cartId, 0.0, false)).round(MathContext.DECIMAL32);
								i.pricing.mapTotalPrice.put(i.plan.cartId, totPrice);
							}
							if ((i.equipment != null) && (total_price.has(i.equipment.cartId))) {
								Ekyc3CartTotalPrice totPrice = new Ekyc3CartTotalPrice();
								totPrice.cartId = i.equipment.cartId;
								totPrice.price = BigDecimal.valueOf(StcObject.readDouble(total_price, i.equipment.cartId, 0.0, false)).round(MathContext.DECIMAL32);
								i.pricing.mapTotalPrice.put(i.equipment.cartId, totPrice);
							}
						}
						JSONObject breakdown = pricingS.optJSONObject("breakdown");
						if (breakdown != null) {
							i.pricing.breakDownPlan = BigDecimal.valueOf(StcObject.readDouble(breakdown, "Plan", 0.0, false)).round(MathContext.DECIMAL32);

							// "Equipment" takes priority over "Accessory". For "Accessory" only
							// the first array element is used, and any error leaves the value at
							// zero.
							if(breakdown.has("Equipment")){
								i.pricing.breakDownEquipment = BigDecimal.valueOf(StcObject.readDouble(breakdown, "Equipment", 0.0, false)).round(MathContext.DECIMAL32);
							}
							else if( breakdown.has("Accessory")){
								try {
									JSONArray arrAccessory = breakdown.optJSONArray("Accessory");
									if( arrAccessory != null && arrAccessory.length() > 0){
										i.pricing.breakDownEquipment = BigDecimal.valueOf(arrAccessory.getDouble(0)).round(MathContext.DECIMAL32);
									}
								}
								catch (Exception ex){

								}
							}
							i.pricing.breakDownBroadbandEquipment = BigDecimal.valueOf(StcObject.readDouble(breakdown, "BroadBand_Equipment", 0.0, false)).round(MathContext.DECIMAL32);
							i.pricing.breakDownDiscountEquipment = BigDecimal.valueOf(StcObject.readDouble(breakdown, "Discounted_Equipment", 0.0, false)).round(MathContext.DECIMAL32);

						}
						JSONObject full_total_price = pricingS.optJSONObject("full_total_price");
						if (full_total_price != null) {
							// This follows the same rule as the breakdown: "Equipment" first, then
							// the first "Accessory" element, otherwise zero.
							if(full_total_price.has("Equipment")) {
								i.pricing.fullTotalPriceEquipment = BigDecimal.valueOf(StcObject.readDouble(full_total_price, "Equipment", 0.0, false)).round(MathContext.DECIMAL32);
							}
							else if( full_total_price.has("Accessory")){
								try {
									JSONArray arrAccessory = full_total_price.optJSONArray("Accessory");
									if( arrAccessory != null && arrAccessory.length() > 0){
										i.pricing.fullTotalPriceEquipment = BigDecimal.valueOf(arrAccessory.getDouble(0)).round(MathContext.DECIMAL32);
									}
								}
								catch (Exception ex){

								}
							}
						}
						JSONObject vat_breakdown = pricingS.optJSONObject("vat_breakdown");
						if (vat_breakdown != null) {
							// As with total_price, a VAT entry is stored only for cartIds that are
							// present.
							if ((i.plan != null) && (vat_breakdown.has(i.plan.cartId)))
								i.pricing.mapVatBreakDown.put(i.plan.cartId, BigDecimal.valueOf(StcObject.readDouble(vat_breakdown, i.plan.cartId, 0.0, false)).round(MathContext.DECIMAL32));
							if ((i.equipment != null) && (vat_breakdown.has(i.equipment.cartId)))
								i.pricing.mapVatBreakDown.put(i.equipment.cartId, BigDecimal.valueOf(StcObject.readDouble(vat_breakdown, i.equipment.cartId, 0.0, false)).round(MathContext.DECIMAL32));
						}
					}
				}
			}
			// total_pricing is required, so if it is missing getJSONObject throws and the whole
			// result fails.
			JSONObject totalPricing = root.getJSONObject("total_pricing");
			cart.totalPricing = new Ekyc3CartTotalPricing();
			cart.totalPricing.upfront = BigDecimal.valueOf(StcObject.readDouble(totalPricing, "upfront", 0.0, false)).round(MathContext.DECIMAL32);
			// VAT has trailing zeros stripped before rounding to 7 significant digits, so 2.0
			// becomes 2 while 0.15 stays 0.15.
			cart.totalPricing.vat = BigDecimal.valueOf(StcObject.readDouble(totalPricing, "vat", 0.0, false)).stripTrailingZeros().round(MathContext.DECIMAL32);
			cart.totalPricing.advance = BigDecimal.valueOf(StcObject.readDouble(totalPricing, "advance", 0.0, false)).round(MathContext.DECIMAL32);
			cart.totalPricing.discount = BigDecimal.valueOf(StcObject.readDouble(totalPricing, "discount", 0.0, false)).round(MathContext.DECIMAL32);
			cart.totalPricing.mrc = BigDecimal.valueOf(StcObject.readDouble(totalPricing, "mrc", 0.0, false)).round(MathContext.DECIMAL32);
			cart.totalPricing.cashback = BigDecimal.valueOf(StcObject.readDouble(totalPricing, "cashback", 0.0, false)).round(MathContext.DECIMAL32);
			cart.totalPricing.total = BigDecimal.valueOf(StcObject.readDouble(totalPricing, "total", 0.0, false)).round(MathContext.DECIMAL32);
			String sDelivery = StcObject.readString(totalPricing, "delivery", false);
			// Delivery is not rounded, unlike the other totals. Empty becomes zero and a negative
			// value is clamped to zero.
			cart.totalPricing.delivery = (sDelivery == null || sDelivery.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(sDelivery));
			cart.totalPricing.delivery = cart.totalPricing.delivery.doubleValue() < 0 ? BigDecimal.ZERO : cart.totalPricing.delivery;
			JSONObject globalInfo = root.optJSONObject("globalinfo");
			if (globalInfo != null) {
				cart.globalInfo = new EoaCartGlobalInfo();
				cart.globalInfo.type = StcObject.readInteger(globalInfo, "type", -1, false);
				cart.globalInfo.icon = StcObject.readString(globalInfo, "icon", false);
				cart.globalInfo.title = StcObject.readString(globalInfo, "title", false);
				cart.globalInfo.message = StcObject.readString(globalInfo, "message", false);
				String errorCode = StcObject.readString(globalInfo, "errorcode", false);
				// This error code forces the banner type to 2, whatever "type" said.
				if ((errorCode != null) && errorCode.equalsIgnoreCase("customer-expired-id-needs-update"))
					cart.globalInfo.type = 2;
			}

			JSONObject topglobalInfo = root.optJSONObject("topglobalinfo");
			if (topglobalInfo != null) {
				cart.topGlobalInfo = new EoaCartGlobalInfo();
				cart.topGlobalInfo.type = StcObject.readInteger(topglobalInfo, "type", -1, false);
				cart.topGlobalInfo.icon = StcObject.readString(topglobalInfo, "icon", false);
				cart.topGlobalInfo.title = StcObject.readString(topglobalInfo, "title", false);
				cart.topGlobalInfo.message = StcObject.readString(topglobalInfo, "message", false);
				String errorCode = StcObject.readString(topglobalInfo, "errorcode", false);
				if ((errorCode != null) && errorCode.equalsIgnoreCase("customer-expired-id-needs-update"))
					cart.topGlobalInfo.type = 2;
			}
			JSONArray relatedItems = root.optJSONArray("related_items");
			if (relatedItems != null) {
				for (int i = 0; i < relatedItems.length(); i++) {
					// Unlike the other lists, a bad related item is not skipped: it fails the
					// whole parse.
					Device crossSellDevice = Device.fromJSONObject(relatedItems.getJSONObject(i));
					cart.crossSellDevices.add(crossSellDevice);
					if (crossSellDevice.getTag() != null)
						cart.crossSellDevicesHaveTag = true;
				}
			}
			cart.insuranceTermsText = StcObject.readString(root, "insurance_terms_text", false);
			cart.traImportantToKnow = StcObject.readString(root, "TRA_important_to_know", false);
			cart.traImportantToKnowTitle = StcObject.readString(root, "TRA_important_to_know_title", false);
			cart.traConfirmDescription = StcObject.readString(root, "TRA_confirm_description", false);
			return new DataResult().succeeds(cart);
		} catch (Exception e) {
			return new DataResult(e);
		}
	}

    private void fillCartItems(JSONArray array, EoaCart cart) throws Exception
    {
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonObject = array.getJSONObject(i);
            EoaCartItem item = readCartItem(jsonObject, cart);
            // A missing or non-array "AdditionalItems" gives null and is skipped.
            JSONArray additionalItemsArray = jsonObject.optJSONArray("AdditionalItems");
            if(additionalItemsArray != null) {
                for (int j = 0; j < additionalItemsArray.length(); j++) {
                    // Additional items are read one level deep and attached even when they have
                    // neither equipment nor a plan.
                    EoaCartItem additionalItem = readCartItem(additionalItemsArray.getJSONObject(j), cart);
                    item.additionalItems.add(additionalItem);
                }
            }
            // Only entries carrying equipment or a plan are registered, keyed by their cart id
            if (item.equipment != null || item.plan != null)
            {
                cart.cartItems.add(item);
                // When both are set, the equipment's cart id is the key; a repeated id replaces
                // the map entry while the list keeps both items.
                cart.mapCartItems.put(item.equipment != null? item.equipment.eshopCartId : item.plan.eshopCartId, item);
            }
        }
    }

    /**
     * Built only when the server sends a non-blank activation code. The SIM number may still be
     * null.
     */
    public static class ESimProfile {
        public String simNumber, activationCode;
    }

    /**
     * Builds one cart item from a server cart entry. Plan, Free_Router_Equipment,
     * BroadBand_Equipment, Discounted_Equipment and Equipment are each optional, and an absent
     * section leaves its field null. The call also changes the cart: it may set has36mContracts
     * and add to payLaterAmount. Parsing the same entry twice therefore counts its pay-later
     * amount twice. A non-numeric amount string throws NumberFormatException out of this method.
     */
    private EoaCartItem readCartItem(JSONObject object, EoaCart cart) throws Exception {
        EoaCartItem cartItem = new EoaCartItem();

        JSONObject objPlan = object.optJSONObject("Plan");
        if (objPlan != null) {
            cartItem.plan = new Ekyc3CartPlan();
            // carrieractivation defaults to 0 when the key is missing.
            cartItem.plan.carrierActivation = StcObject.readInteger(objPlan, "carrieractivation", 0, false);
            cartItem.plan.metaDataCategoryName           = StcObject.readString(objPlan, "ocCategoryMeta", "", false);
            // metaDataListId is taken from the "ocCategoryName" key, and metaDataCategoryName from
            // "ocCategoryMeta". Both default to an empty string.
            cartItem.plan.metaDataListId                 = StcObject.readString(objPlan, "ocCategoryName", "", false);
            cartItem.plan.planManufacturer               = StcObject.readString(objPlan, "ocManufacturer", "", false);
            cartItem.plan.cartId                         = StcObject.readString(objPlan, "cart_id", true);
            cartItem.plan.productId                      = StcObject.readString(objPlan, "product_id", true);
            cartItem.plan.dateAdded                      = StcObject.readString(objPlan, "date_added", false);
            cartItem.plan.eshopCartId                    = StcObject.readString(objPlan, "eshop_cart_id", true);
            cartItem.plan.planPartCode                   = StcObject.readString(objPlan, "plan_partcode", true);
            cartItem.plan.planContractPartCode           = StcObject.readString(objPlan, "plan_contractpartcode", false);
            cartItem.plan.planSelectedNumber             = StcObject.readString(objPlan, "plan_selectednumber", true);
            cartItem.plan.planNumberCategory             = StcObject.readString(objPlan, "number_category", false);
            cartItem.plan.planNumberCategoryDuration     = StcObject.readString(objPlan, "number_category_duration", false);
            cartItem.plan.planNumberCategoryId           = StcObject.readString(objPlan, "number_categoryid", false);
            // plan_mrc is read with a null default, so a missing key ends up as zero below.
            cartItem.plan.planMrcStr                     = StcObject.readString(objPlan, "plan_mrc", null, false);
            // Null or empty means zero. Any other value goes through double and is rounded to 7
            // significant digits (DECIMAL32), so "1234.56789" becomes 1234.568. Very large values
            // lose their low digits, and 123456789 becomes 1.234568E+8.
            cartItem.plan.planMrc                        = cartItem.plan.planMrcStr == null || cartItem.plan.planMrcStr.length() == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(cartItem.plan.planMrcStr)).round(MathContext.DECIMAL32);
            // Negative amounts are clamped to zero. Zero and positive values pass through
            // unchanged.
            cartItem.plan.planMrc                        = cartItem.plan.planMrc.doubleValue() < 0 ? BigDecimal.ZERO : cartItem.plan.planMrc;
            cartItem.plan.planName                       = StcObject.readString(objPlan, "plan_name", true);
            cartItem.plan.planCategory                   = StcObject.readString(objPlan, "plan_category", false);
            cartItem.plan.planSubServiceType             = StcObject.readString(objPlan, "plan_sub_service_type", false);
            // plan_isexisting defaults to 0.
            cartItem.plan.isExisting                     = StcObject.readInteger(objPlan, "plan_isexisting", 0, false);
            cartItem.plan.error                          = StcObject.readString(objPlan, "error", false);
            cartItem.plan.errorCode                      = StcObject.readString(objPlan, "errorcode", false);
            cartItem.plan.planContractDuration           = StcObject.readString(objPlan, "plan_contractduration", false);
            cartItem.plan.simType                        = StcObject.readString(objPlan, "simtype", false);
            cartItem.plan.selfActivationSimNumber        = StcObject.readString(objPlan, "sim_self_activation_simnumber", false);
            // The cashback amount is kept as the raw string and is not converted to a number here.
            cartItem.plan.cashbackAmount                 = StcObject.readString(objPlan, "hbb_cashback_amount", null, false);
            cartItem.plan.supportsHbbCashback            = StcObject.readBoolean(objPlan, "supports_hbb_cashback", false, false);
            cartItem.plan.hbbCashbackPromo               = StcObject.readBoolean(objPlan, "hbb_cashback_promo", false, false);

            JSONObject objSimProfile = objPlan.optJSONObject("SIMProfile");
            if (objSimProfile != null) {
                String simNumber = StcObject.readString(objSimProfile, "SIMNumber", false);
                String activationCode = StcObject.readString(objSimProfile, "ActivationCode", false);

                // The eSIM profile is created only when there is a non-blank activation code. A
                // SIM number without a code is dropped, and eSimProfile stays null.
                if (activationCode != null && activationCode.trim().length() > 0) {
                    cartItem.plan.eSimProfile                = new ESimProfile();

                    cartItem.plan.eSimProfile.simNumber      = simNumber;
                    cartItem.plan.eSimProfile.activationCode = activationCode;
                }
            }

            // upselling is stored as the raw string.
            cartItem.plan.upselling                      = StcObject.readString(objPlan, "upselling", false);

            cartItem.plan.infoText                       = StcObject.readString(objPlan, "infotext", false);
            cartItem.plan.infoDetails                    = StcObject.readString(objPlan, "infodetails", false);
            cartItem.plan.serviceType                    = StcObject.readString(objPlan, "plan_service_type", false);
            // Associated device data is read only when terminationdeviceinfo exists. Each of its
            // two sub-objects is optional, and an absent one leaves its plan field unset.
            JSONObject objTerminationDeviceInfo = objPlan.optJSONObject("terminationdeviceinfo");
            if (objTerminationDeviceInfo != null) {
                JSONObject objAssociatedDevice = objTerminationDeviceInfo.optJSONObject("AssociatedDevice");
                if (objAssociatedDevice != null) {
                    cartItem.plan.associatedDevice = ExistingPlan.associatedDeviceFromJSONObject(objAssociatedDevice);
                }
                JSONObject objAssociatedDeviceTermination = objTerminationDeviceInfo.optJSONObject("AssociatedDeviceTermination");
                if (objAssociatedDeviceTermination != null) {
                    cartItem.plan.associatedDeviceTermination = ExistingPlan.associatedDeviceTerminationFromJSONObject(objAssociatedDeviceTermination);
                }
            }
            // The optJSONArray check means a missing or non-array "benefits" value is skipped
            // without calling getJSONArray, which would throw.
            if (objPlan.optJSONArray("benefits") != null) {
                JSONArray treeNode = objPlan.getJSONArray("benefits");

                // An entry that is not an object, or that the Benefit constructor rejects, is
                // skipped. The remaining benefits are still read.
                for (int benefitsLoop = 0; benefitsLoop < treeNode.length(); benefitsLoop ++) {
                    try {
                        JSONObject jsonObject = treeNode.getJSONObject(benefitsLoop);
                        SimPostpaidPlan.Benefit tempBenefit = new SimPostpaidPlan.Benefit(jsonObject);
                        cartItem.plan.benefits.add(tempBenefit);
                    } catch (Exception ex) {
                        continue;
                    }
                }

                // Sorts benefits by ascending sort order. Collections.sort is stable, so entries
                // with the same sort order keep the order the server sent.
                Collections.sort(cartItem.plan.benefits, (o1, o2) -> Integer.compare(o1.getSortOrder(), o2.getSortOrder()));
            }
            if (objPlan.optJSONArray("attributes") != null) {
                JSONArray treeNode = objPlan.getJSONArray("attributes");

                for (int attributesLoop = 0; attributesLoop < treeNode.length(); attributesLoop++) {
                    try {
                        JSONObject jsonObject = treeNode.getJSONObject(attributesLoop);
                        SimPrepaidPlan.Attribute tempAttribute = new SimPrepaidPlan.Attribute(jsonObject);
                        cartItem.plan.attributes.add(tempAttribute);
                    } catch (Exception ex) {
                        continue;
                    }
                }

                // Same ordering as benefits: ascending sort order, with equal values kept in
                // server order.
                Collections.sort(cartItem.plan.attributes, (o1, o2) -> Integer.compare(o1.getSortOrder(), o2.getSortOrder()));
            }
            // simsharecount falls back to 0 when the key is missing.
            cartItem.plan.sharedSimsCount = StcObject.readInteger(objPlan, "simsharecount", 0, false);
            cartItem.plan.planBroadbandType = StcObject.readString(objPlan, "plan_broadband_type", "", false);

        }

        // The free-router section is stored in mifiequipment, which uses the broadband equipment
        // type. It gets no special add-on or insurance lookup, so selectedInsurance stays null.
        JSONObject objEquipmentFreeRouter = object.optJSONObject("Free_Router_Equipment");
        if (objEquipmentFreeRouter != null) {
            cartItem.mifiequipment = new Ekyc3CartBroadbandEquipment();
            cartItem.mifiequipment.cartId                     = StcObject.readString(objEquipmentFreeRouter, "cart_id", true);
            cartItem.mifiequipment.productId                  = StcObject.readString(objEquipmentFreeRouter, "product_id", true);
            cartItem.mifiequipment.dateAdded                  = StcObject.readString(objEquipmentFreeRouter, "date_added", false);
            cartItem.mifiequipment.eshopCartId                = StcObject.readString(objEquipmentFreeRouter, "eshop_cart_id", true);
            cartItem.mifiequipment.image                      = StcObject.readString(objEquipmentFreeRouter, "image", false);
            // The stored image is the shop base URL followed by whatever the server sent, with no
            // check on that value.
            cartItem.mifiequipment.image                      = "https://shop.example/" + cartItem.mifiequipment.image;
            cartItem.mifiequipment.selectedPartCode           = StcObject.readString(objEquipmentFreeRouter, "selectedPartCode", false);
            cartItem.mifiequipment.selectedStorageName        = StcObject.readString(objEquipmentFreeRouter, "selectedStorageName", false);
            cartItem.mifiequipment.selectedColorName          = StcObject.readString(objEquipmentFreeRouter, "selectedColorName", false);
            cartItem.mifiequipment.ocProductName              = StcObject.readString(objEquipmentFreeRouter, "name", false);
            // "name" takes priority. ocProductName is read only when "name" is absent. The
            // Discounted_Equipment and Equipment sections read only ocProductName.
            if(cartItem.mifiequipment.ocProductName == null) {
                cartItem.mifiequipment.ocProductName              = StcObject.readString(objEquipmentFreeRouter, "ocProductName", true);

            }
            cartItem.mifiequipment.selectedContractPartCode   = StcObject.readString(objEquipmentFreeRouter, "selectedContractPartCode", false);
            cartItem.mifiequipment.upfrontAmountStr           = StcObject.readString(objEquipmentFreeRouter, "upfrontAmount", false);
            // Same rule as the plan MRC: null or empty becomes zero, otherwise the value is
            // rounded to 7 significant digits, and negatives are clamped to zero below.
            cartItem.mifiequipment.upfrontAmount              = cartItem.mifiequipment.upfrontAmountStr == null || cartItem.mifiequipment.upfrontAmountStr.length() == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(cartItem.mifiequipment.upfrontAmountStr)).round(MathContext.DECIMAL32);
            cartItem.mifiequipment.upfrontAmount              = cartItem.mifiequipment.upfrontAmount.doubleValue() < 0 ? BigDecimal.ZERO : cartItem.mifiequipment.upfrontAmount;
            cartItem.mifiequipment.mrcAmountStr               = StcObject.readString(objEquipmentFreeRouter, "mrcAmount", false);
            cartItem.mifiequipment.mrcAmount                  = cartItem.mifiequipment.mrcAmountStr == null || cartItem.mifiequipment.mrcAmountStr.length() == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(cartItem.mifiequipment.mrcAmountStr)).round(MathContext.DECIMAL32);
            cartItem.mifiequipment.mrcAmount                  = cartItem.mifiequipment.mrcAmount.doubleValue() < 0 ? BigDecimal.ZERO : cartItem.mifiequipment.mrcAmount;
            cartItem.mifiequipment.contractDuration           = StcObject.readString(objEquipmentFreeRouter, "contractDuration", false);
            cartItem.mifiequipment.infoText                   = StcObject.readString(objEquipmentFreeRouter, "infotext", false);
            cartItem.mifiequipment.infoDetails                = StcObject.readString(objEquipmentFreeRouter, "infodetails", false);
            cartItem.mifiequipment.ocCategoryName             = StcObject.readString(objEquipmentFreeRouter, "ocCategoryName", false);
            cartItem.mifiequipment.ocManufacturer             = StcObject.readString(objEquipmentFreeRouter, "ocManufacturer", false);
            cartItem.mifiequipment.error                      = StcObject.readString(objEquipmentFreeRouter, "error", false);
            cartItem.mifiequipment.selectedInsuranceOption    = StcObject.readString(objEquipmentFreeRouter, "selectedInsuranceOption", false);
            cartItem.mifiequipment.supportsInsurance          = StcObject.readBoolean(objEquipmentFreeRouter, "supports_insurance", false);

        }


        // Broadband equipment is parsed like the free router. No special add-on or insurance match
        // is done here either.
        JSONObject objEquipmentBroadband = object.optJSONObject("BroadBand_Equipment");
        if ( objEquipmentBroadband != null) {
            cartItem.broadbandequipment = new Ekyc3CartBroadbandEquipment();
            cartItem.broadbandequipment.cartId                     = StcObject.readString(objEquipmentBroadband, "cart_id", true);
            cartItem.broadbandequipment.productId                  = StcObject.readString(objEquipmentBroadband, "product_id", true);
            cartItem.broadbandequipment.dateAdded                  = StcObject.readString(objEquipmentBroadband, "date_added", false);
            cartItem.broadbandequipment.eshopCartId                = StcObject.readString(objEquipmentBroadband, "eshop_cart_id", true);
            cartItem.broadbandequipment.image                      = StcObject.readString(objEquipmentBroadband, "image", false);
            cartItem.broadbandequipment.image                      = "https://shop.example/" + cartItem.broadbandequipment.image;
            cartItem.broadbandequipment.selectedPartCode           = StcObject.readString(objEquipmentBroadband, "selectedPartCode", false);
            cartItem.broadbandequipment.selectedStorageName        = StcObject.readString(objEquipmentBroadband, "selectedStorageName", false);
            cartItem.broadbandequipment.selectedColorName          = StcObject.readString(objEquipmentBroadband, "selectedColorName", false);
            cartItem.broadbandequipment.ocProductName              = StcObject.readString(objEquipmentBroadband, "name", false);
            if(cartItem.broadbandequipment.ocProductName == null) {
                cartItem.broadbandequipment.ocProductName              = StcObject.readString(objEquipmentBroadband, "ocProductName", true);

            }
            cartItem.broadbandequipment.selectedContractPartCode   = StcObject.readString(objEquipmentBroadband, "selectedContractPartCode", false);
            cartItem.broadbandequipment.upfrontAmountStr           = StcObject.readString(objEquipmentBroadband, "upfrontAmount", false);
            cartItem.broadbandequipment.upfrontAmount              = cartItem.broadbandequipment.upfrontAmountStr == null || cartItem.broadbandequipment.upfrontAmountStr.length() == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(cartItem.broadbandequipment.upfrontAmountStr)).round(MathContext.DECIMAL32);
            cartItem.broadbandequipment.upfrontAmount              = cartItem.broadbandequipment.upfrontAmount.doubleValue() < 0 ? BigDecimal.ZERO : cartItem.broadbandequipment.upfrontAmount;
            cartItem.broadbandequipment.mrcAmountStr               = StcObject.readString(objEquipmentBroadband, "mrcAmount", false);
            cartItem.broadbandequipment.mrcAmount                  = cartItem.broadbandequipment.mrcAmountStr == null || cartItem.broadbandequipment.mrcAmountStr.length() == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(cartItem.broadbandequipment.mrcAmountStr)).round(MathContext.DECIMAL32);
            cartItem.broadbandequipment.mrcAmount                  = cartItem.broadbandequipment.mrcAmount.doubleValue() < 0 ? BigDecimal.ZERO : cartItem.broadbandequipment.mrcAmount;
            cartItem.broadbandequipment.contractDuration           = StcObject.readString(objEquipmentBroadband, "contractDuration", false);
            cartItem.broadbandequipment.infoText                   = StcObject.readString(objEquipmentBroadband, "infotext", false);
            cartItem.broadbandequipment.infoDetails                = StcObject.readString(objEquipmentBroadband, "infodetails", false);
            cartItem.broadbandequipment.ocCategoryName             = StcObject.readString(objEquipmentBroadband, "ocCategoryName", false);
            cartItem.broadbandequipment.ocManufacturer             = StcObject.readString(objEquipmentBroadband, "ocManufacturer", false);
            cartItem.broadbandequipment.error                      = StcObject.readString(objEquipmentBroadband, "error", false);
            cartItem.broadbandequipment.selectedInsuranceOption    = StcObject.readString(objEquipmentBroadband, "selectedInsuranceOption", false);
            cartItem.broadbandequipment.supportsInsurance          = StcObject.readBoolean(objEquipmentBroadband, "supports_insurance", false);

        }
        // Discounted equipment reads only ocProductName, with no "name" fallback. It gets no
        // special add-on or insurance lookup.
        JSONObject objEquipmentDiscounted = object.optJSONObject("Discounted_Equipment");
        if (objEquipmentDiscounted != null) {
            cartItem.discountedequipment = new Ekyc3CartDiscountedEquipment();
            cartItem.discountedequipment.cartId                     = StcObject.readString(objEquipmentDiscounted, "cart_id", true);
            cartItem.discountedequipment.productId                  = StcObject.readString(objEquipmentDiscounted, "product_id", true);
            cartItem.discountedequipment.dateAdded                  = StcObject.readString(objEquipmentDiscounted, "date_added", false);
            cartItem.discountedequipment.eshopCartId                = StcObject.readString(objEquipmentDiscounted, "eshop_cart_id", true);
            cartItem.discountedequipment.image                      = StcObject.readString(objEquipmentDiscounted, "image", false);
            cartItem.discountedequipment.image                      = "https://shop.example/" + cartItem.discountedequipment.image;
            cartItem.discountedequipment.selectedPartCode           = StcObject.readString(objEquipmentDiscounted, "selectedPartCode", false);
            cartItem.discountedequipment.selectedStorageName        = StcObject.readString(objEquipmentDiscounted, "selectedStorageName", false);
            cartItem.discountedequipment.selectedColorName          = StcObject.readString(objEquipmentDiscounted, "selectedColorName", false);
            cartItem.discountedequipment.ocProductName              = StcObject.readString(objEquipmentDiscounted, "ocProductName", true);
            cartItem.discountedequipment.selectedContractPartCode   = StcObject.readString(objEquipmentDiscounted, "selectedContractPartCode", false);
            cartItem.discountedequipment.upfrontAmountStr           = StcObject.readString(objEquipmentDiscounted, "upfrontAmount", false);
            cartItem.discountedequipment.upfrontAmount              = cartItem.discountedequipment.upfrontAmountStr == null || cartItem.discountedequipment.upfrontAmountStr.length() == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(cartItem.discountedequipment.upfrontAmountStr)).round(MathContext.DECIMAL32);
            cartItem.discountedequipment.upfrontAmount              = cartItem.discountedequipment.upfrontAmount.doubleValue() < 0 ? BigDecimal.ZERO : cartItem.discountedequipment.upfrontAmount;
            cartItem.discountedequipment.mrcAmountStr               = StcObject.readString(objEquipmentDiscounted, "mrcAmount", false);
            cartItem.discountedequipment.mrcAmount                  = cartItem.discountedequipment.mrcAmountStr == null || cartItem.discountedequipment.mrcAmountStr.length() == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(cartItem.discountedequipment.mrcAmountStr)).round(MathContext.DECIMAL32);
            cartItem.discountedequipment.mrcAmount                  = cartItem.discountedequipment.mrcAmount.doubleValue() < 0 ? BigDecimal.ZERO : cartItem.discountedequipment.mrcAmount;
            cartItem.discountedequipment.contractDuration           = StcObject.readString(objEquipmentDiscounted, "contractDuration", false);
            cartItem.discountedequipment.infoText                   = StcObject.readString(objEquipmentDiscounted, "infotext", false);
            cartItem.discountedequipment.infoDetails                = StcObject.readString(objEquipmentDiscounted, "infodetails", false);
            cartItem.discountedequipment.ocCategoryName             = StcObject.readString(objEquipmentDiscounted, "ocCategoryName", false);
            cartItem.discountedequipment.ocManufacturer             = StcObject.readString(objEquipmentDiscounted, "ocManufacturer", false);
            cartItem.discountedequipment.error                      = StcObject.readString(objEquipmentDiscounted, "error", false);
            cartItem.discountedequipment.selectedInsuranceOption    = StcObject.readString(objEquipmentDiscounted, "selectedInsuranceOption", false);
            cartItem.discountedequipment.supportsInsurance          = StcObject.readBoolean(objEquipmentDiscounted, "supports_insurance", false);

        }

        // Standard equipment is the only section that handles the 36-month split, the special
        // add-on and the insurance match. It is parsed last, so the plan and the cart insurance
        // lists are already in place when it needs them.
        JSONObject objEquipment = object.optJSONObject("Equipment");
        if (objEquipment != null) {
            cartItem.equipment = new Ekyc3CartEquipment();
            cartItem.equipment.cartId                     = StcObject.readString(objEquipment, "cart_id", true);
            cartItem.equipment.productId                  = StcObject.readString(objEquipment, "product_id", true);
            cartItem.equipment.dateAdded                  = StcObject.readString(objEquipment, "date_added", false);
            cartItem.equipment.eshopCartId                = StcObject.readString(objEquipment, "eshop_cart_id", true);
            cartItem.equipment.image                      = StcObject.readString(objEquipment, "image", false);
            cartItem.equipment.image                      = "https://shop.example/" + cartItem.equipment.image;
            cartItem.equipment.selectedPartCode           = StcObject.readString(objEquipment, "selectedPartCode", false);
            cartItem.equipment.selectedStorageName        = StcObject.readString(objEquipment, "selectedStorageName", false);
            cartItem.equipment.selectedColorName          = StcObject.readString(objEquipment, "selectedColorName", false);
            cartItem.equipment.ocProductName              = StcObject.readString(objEquipment, "ocProductName", true);
            cartItem.equipment.selectedContractPartCode   = StcObject.readString(objEquipment, "selectedContractPartCode", false);

            //Terminal/Downpayment
            cartItem.equipment.upfrontAmountStr           = StcObject.readString(objEquipment, "upfrontAmount", false);
            cartItem.equipment.upfrontAmount              = cartItem.equipment.upfrontAmountStr == null || cartItem.equipment.upfrontAmountStr.length() == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(cartItem.equipment.upfrontAmountStr)).round(MathContext.DECIMAL32);
            cartItem.equipment.upfrontAmount              = cartItem.equipment.upfrontAmount.doubleValue() < 0 ? BigDecimal.ZERO : cartItem.equipment.upfrontAmount;

            //MRC Amount
            cartItem.equipment.mrcAmountStr               = StcObject.readString(objEquipment, "mrcAmount", false);
            cartItem.equipment.mrcAmount                  = cartItem.equipment.mrcAmountStr == null || cartItem.equipment.mrcAmountStr.length() == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(cartItem.equipment.mrcAmountStr)).round(MathContext.DECIMAL32);
            cartItem.equipment.mrcAmount                  = cartItem.equipment.mrcAmount.doubleValue() < 0 ? BigDecimal.ZERO : cartItem.equipment.mrcAmount;
            // Keeps a separate copy of the MRC after rounding and clamping. Because it goes
            // through doubleValue, the scale can change, for example 5.000 becomes 5.0. compareTo
            // treats the two as equal, but equals does not.
            cartItem.equipment.mrcAmountOriginal          = BigDecimal.valueOf(cartItem.equipment.mrcAmount.doubleValue());

            //Contract Duration
            cartItem.equipment.contractDuration           = StcObject.readString(objEquipment, "contractDuration", false);

            cartItem.equipment.infoText                   = StcObject.readString(objEquipment, "infotext", false);
            cartItem.equipment.infoDetails                = StcObject.readString(objEquipment, "infodetails", false);
            // metaDataListId and ocCategoryName both come from the "ocCategoryName" key. The first
            // uses an empty-string default; the second, read further down, does not.
            cartItem.equipment.metaDataCategoryName       = StcObject.readString(objEquipment, "ocCategoryMeta", "", false);
            cartItem.equipment.metaDataListId             = StcObject.readString(objEquipment, "ocCategoryName", "", false);

            //If Contract + 36m, show as 24m and move the remaining 12 months to pay later
            if (cartItem.plan != null && "36".equalsIgnoreCase(cartItem.equipment.contractDuration)) {
                // A 36-month contract is shown as 24 months, and the remaining 12 monthly payments
                // are added to the cart's pay-later total. This happens only when the same item
                // also has a plan. It uses the MRC after rounding and clamping, so it must stay
                // below those steps. Example: an mrcAmount of 9.5 adds 114 to cart.payLaterAmount.
                // contractDuration becomes "24", while mrcAmount itself is left unchanged.
                cart.has36mContracts        = true;
                cartItem.equipment.contractDuration = "24";
                cart.payLaterAmount         = cart.payLaterAmount.add(cartItem.equipment.mrcAmount.multiply(BigDecimal.valueOf(12L)));
            }

            cartItem.equipment.ocCategoryName             = StcObject.readString(objEquipment, "ocCategoryName", false);
            cartItem.equipment.ocManufacturer             = StcObject.readString(objEquipment, "ocManufacturer", false);
            cartItem.equipment.error                      = StcObject.readString(objEquipment, "error", false);
            cartItem.equipment.selectedInsuranceOption    = StcObject.readString(objEquipment, "selectedInsuranceOption", false);
            cartItem.equipment.supportsInsurance          = StcObject.readBoolean(objEquipment, "supports_insurance", false);

            // The add-on is optional. When it is absent, the special add-on fields are not
            // assigned here.
            JSONObject objSpecialAddon                   = objEquipment.optJSONObject("special_addon");
            if (objSpecialAddon != null) {
                cartItem.equipment.specialAddonName           = StcObject.readString(objSpecialAddon, "addon_name", false);
                cartItem.equipment.specialAddonPartNumber     = StcObject.readString(objSpecialAddon, "addon_part_num", false);
                cartItem.equipment.specialAddonContractDuration= StcObject.readString(objSpecialAddon, "addon_contract_duration", false);
                String tempSpecialAddonPrice                  = StcObject.readString(objSpecialAddon, "addon_price", false);
                // Unlike the other amounts, a bad addon_price is caught here rather than thrown to
                // the caller, except on staging builds where it is rethrown. An empty string also
                // lands in this catch. When the price is null or cannot be parsed, hasSpecialAddon
                // is not set to true. When parsing fails, neither field is assigned.
                try {
                    // A null price gives zero, and any other price is rounded to 7 significant
                    // digits. Negative add-on prices are not clamped, unlike the amounts above.
                    cartItem.equipment.specialAddonPrice          = tempSpecialAddonPrice == null ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(tempSpecialAddonPrice)).round(MathContext.DECIMAL32);
                    cartItem.equipment.hasSpecialAddon            = tempSpecialAddonPrice != null;
                } catch (Exception ex) {
                    if (Environment.STAGING) {
                        throw ex;
                    }
                }
            }

            // The lookup runs only when an insurance option was selected. If no entry in the
            // chosen list matches, selectedInsurance is left unassigned.
            if (cartItem.equipment.selectedInsuranceOption != null) {
                // The insurance list depends on whether this item has a plan. Without a plan, the
                // cash insurances are searched; with one, the contractual insurances are searched.
                // This only works because the Plan section is parsed before Equipment. The part
                // code comparison ignores case, and the first match wins.
                for (DeviceInsurance deviceInsurance : (cartItem.plan == null ? cart.cashInsurances : cart.contractualInsurances) ) {
                    if (deviceInsurance.getProductPartCode().equalsIgnoreCase(cartItem.equipment.selectedInsuranceOption)) {
                        cartItem.equipment.selectedInsurance = deviceInsurance;
                        break;
                    }
                }
            }
        }

        return cartItem;
    }

    /**
     * EoaUpgradePlans Parser
     * @param input String Response
     * @return DataResult (EoaUpgradeData Data)
     */
    public DataResult parseEoaUpgradePlansNative(String input) {
        // Only null and zero length are caught here. Whitespace or other non-JSON input fails in
        // the JSONObject constructor and comes back as DataResult(ex).
        if (input == null || input.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }
        // Initialize Data Result
        DataResult loadResp = new DataResult();
        try {
            // Load Response
            JSONObject loadObj = new JSONObject(input);
            // Check errors
            int success = loadObj.getInt("success");
            if (success != 1) {
                return parseFailure(loadObj);
            }
            else {
                EoaUpgradeData data = EoaUpgradeData.fromJSONObject(loadObj);
                return loadResp.succeeds(data);
            }
        }
        catch (Exception ex) {
            return new DataResult(ex);
        }
    }

    /**
     * EoaExistingPlans Parser
     * @param input String Response
     * @return DataResult (List<ExistingPlan> Data)
     */
    public DataResult parseEoaExistingPlansNative(String input) {
        if (input == null || input.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }
        // Initialize Data Result
        DataResult loadResp = new DataResult();
        try {
            // Load Response
            JSONObject loadObj = new JSONObject(input);
            // Check errors
            int success = loadObj.getInt("success");
            if (success != 1) {
                return parseFailure(loadObj);
            }
            else {
                ArrayList<ExistingPlan> plans = new ArrayList<>();
                JSONArray plansArray = loadObj.optJSONArray("plans");
                if (plansArray != null) {
                    for (int i=0; i<plansArray.length(); i++) {
                        try {
                            JSONObject planJson = plansArray.getJSONObject(i);
                            ExistingPlan aPlan = ExistingPlan.fromJsonObject(planJson);
                            plans.add(aPlan);
                        }
                        catch (Exception jSingleE) {
                            // Rethrowing here reaches the outer catch, so in staging one malformed
                            // plan turns the whole response into an error. Otherwise the plan is
                            // dropped and the returned list is shorter, possibly empty.
                            if (Environment.STAGING) {
                                throw jSingleE;
                            }
                        }
                    }
                }
                // A missing or non-array "plans" still counts as success, with an empty list.
                return loadResp.succeeds(plans);
            }
        }
        catch (Exception ex) {
            return new DataResult(ex);
        }
    }

    /**
     * EoaEarlyTermination Parser
     * @param lineId id of the plan to find
     * @param input String Response
     * @return DataResult (ExistingPlan Data)
     */
    public DataResult parseEoaEarlyTerminationNative(String lineId, String input) {
        if (input == null || input.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }
        // Initialize Data Result
        DataResult loadResp = new DataResult();
        try {
            // Load Response
            JSONObject loadObj = new JSONObject(input);
            // Check errors
            int success = loadObj.getInt("success");
            if (success != 1) {
                return parseFailure(loadObj);
            }
            else {
                JSONArray plansArray = loadObj.optJSONArray("plans");
                if (plansArray != null) {
                    for (int i=0; i<plansArray.length(); i++) {
                        try {
                            JSONObject planJson = plansArray.getJSONObject(i);
                            ExistingPlan aPlan = ExistingPlan.fromJsonObject(planJson);
                            // The first plan whose id matches lineId, ignoring case, is returned.
                            // A null lineId never matches, since equalsIgnoreCase(null) is false.
                            // A plan whose getPlan() or id is null throws and is skipped like any
                            // malformed entry.
                            if (aPlan.getPlan().getId().equalsIgnoreCase(lineId)) {
                                return loadResp.succeeds(aPlan);
                            }
                        }
                        catch (Exception jSingleE) {
                            if (Environment.STAGING) {
                                throw jSingleE;
                            }
                        }
                    }
                }
                // Reached when no plan matched, including when "plans" is absent or not an array.
                return new DataResult(DataResult.DATACODE.NOTFOUND);
            }
        }
        catch (Exception ex) {
            return new DataResult(ex);
        }
    }

    /**
     * EoaAddAddress Parser
     * @param input String Response
     * @return DataResult (Long Data)
     */
    public DataResult parseEoaAddAddressNative(String input) {
        if (input == null || input.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }
        // Initialize Data Result
        DataResult loadResp = new DataResult();
        try {
            // Load Response
            JSONObject loadObj = new JSONObject(input);
            // Check errors
            int success = loadObj.getInt("success");
            if (success != 1) {
                return parseFailure(loadObj);
            }
            else {
                // A missing address id fails the parse
                long addressId = StcObject.readLong(loadObj, "addressid", false);
                return loadResp.succeeds(addressId);
            }
        }
        catch (Exception ex) {
            return new DataResult(ex);
        }
    }

    /*****************             5G Home BB                 **************** */

    /**
     * Eoa5gHomeBBPlans Parser
     * @param input String Response
     * @return DataResult (Ekyc2Data Data)
     */
    public DataResult parseEoa5gHomeBBPlansNative(String input) {
        if (input == null || input.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }
        // Initialize Data Result
        DataResult loadResp = new DataResult();
        try {
            // Load Response
            JSONObject loadObj = new JSONObject(input);
            // Check errors
            int success = loadObj.getInt("success");
            if (success != 1) {
                return parseFailure(loadObj);
            }
            else {
                Ekyc2Data data = new Ekyc2Data();
                data.setSessionID(StcObject.readString(loadObj, "sessionid", true));
                data.setCashbackAmount(StcObject.readString(loadObj, "hbb_cashback_amount", null, false));
                // Eligibility is optional. A malformed object is ignored outside staging and
                // leaves the eligibility unset.
                JSONObject stubObj = loadObj.optJSONObject("user_eligibility_info");
                if (stubObj != null) {
                    try {
                        data.setUserEligibility(UserElligibility.createObject(stubObj));
                    } catch (Exception stubE) {
                        if (Environment.STAGING) {
                            throw stubE;
                        }
                    }
                }
                // Each tag has its own try, so one malformed tag does not stop the others from
                // being set.
                try {
                    if (loadObj.optJSONObject("top_tag") != null) {
                        stubObj = loadObj.getJSONObject("top_tag");
                        data.setTopTag(Ekyc2Tag.fromJsonObject(stubObj));
                    }
                } catch (Exception stubE) {
                    if (Environment.STAGING) {
                        throw stubE;
                    }
                }
                try {
                    if (loadObj.optJSONObject("voice_data_tag") != null) {
                        stubObj = loadObj.getJSONObject("voice_data_tag");
                        data.setVoiceDataTag(Ekyc2Tag.fromJsonObject(stubObj));
                    }
                } catch (Exception stubE) {
                    if (Environment.STAGING) {
                        throw stubE;
                    }
                }
                try {
                    if (loadObj.optJSONObject("data_tag") != null) {
                        stubObj = loadObj.getJSONObject("data_tag");
                        data.setDataTag(Ekyc2Tag.fromJsonObject(stubObj));
                    }
                } catch (Exception stubE) {
                    if (Environment.STAGING) {
                        throw stubE;
                    }
                }
                // The metadata map must be filled before the postpaid and prepaid loops, because
                // both look plans up in it. A category whose value is not an object, or lacks
                // "meta" or "name", throws outside any per-item try and fails the whole response
                // even outside staging.
                HashMap<String, PlanMetaData> metaDataMap = new HashMap<>();
                if (loadObj.optJSONObject("plan_categories") != null) {
                    stubObj = loadObj.getJSONObject("plan_categories");
                    Iterator<String> categoryKeys = stubObj.keys();
                    while (categoryKeys.hasNext()) {
                        String key = categoryKeys.next();
                        PlanMetaData metaData = new PlanMetaData();
                        metaData.metaDataId = key;
                        // The entry's "meta" is stored as metaDataName and its "name" as
                        // metaDataListId; plans copy these two fields as they are.
                        metaData.metaDataName = stubObj.getJSONObject(key).getString("meta");
                        metaData.metaDataListId = stubObj.getJSONObject(key).getString("name");
                        metaDataMap.put(key, metaData);
                    }
                }
                // Expected shape is postpaid_plans -> {planType: {packName: [plan, ...]}}. The
                // lookups of the nested object and array sit outside the per-plan try, so a wrong
                // shape at those levels fails the whole parse.
                if (loadObj.optJSONObject("postpaid_plans") != null) {
                    stubObj = loadObj.getJSONObject("postpaid_plans");
                    Iterator<String> planTypes = stubObj.keys();
                    while (planTypes.hasNext()) {
                        String planType = planTypes.next();
                        Iterator<String> packageList = stubObj.getJSONObject(planType).keys();
                        while (packageList.hasNext()) {
                            String packName = packageList.next();
                            JSONArray plansArray = stubObj.getJSONObject(planType).getJSONArray(packName);
                            for (int i=0; i<plansArray.length(); i++) {
                                try {
                                    SimPostpaidPlan aPlan = SimPostpaidPlan.fromJsonObject(planType, plansArray.getJSONObject(i));
                                    if (metaDataMap.containsKey(aPlan.getMetaDataCategoryId())) {
                                        aPlan.setMetaDataCategoryName(metaDataMap.get(aPlan.getMetaDataCategoryId()).metaDataName);
                                        aPlan.setMetaDataListId(metaDataMap.get(aPlan.getMetaDataCategoryId()).metaDataListId);
                                    }
                                    // Only an integer value of exactly 1 under "poplar" marks a
                                    // plan popular; a missing key counts as 0. A popular plan is
                                    // also added to its type bucket below, so it appears in both
                                    // lists.
                                    if (plansArray.getJSONObject(i).optInt("poplar", 0) == 1) {
                                        data.getPopularPlans().add(aPlan);
                                    }
                                    // Plan types match case-insensitively, and "data" and
                                    // "broadband" share the data map. A type outside voice, data,
                                    // broadband and hbb is still parsed and can reach the popular
                                    // list, but lands in no bucket.
                                    if (planType.equalsIgnoreCase("voice")) {
                                        // Buckets are created on first use per pack name, so only
                                        // packs with at least one successfully parsed plan get a
                                        // key.
                                        if (!data.getPostpaidVoiceMapPlans().containsKey(packName)) {
                                            data.getPostpaidVoiceMapPlans().put(packName, new ArrayList<>());
                                        }
                                        data.getPostpaidVoiceMapPlans().get(packName).add(aPlan);
                                    }
                                    else if (planType.equalsIgnoreCase("data") || planType.equalsIgnoreCase("broadband")) {
                                        if (!data.getPostpaidDataMapPlans().containsKey(packName)) {
                                            data.getPostpaidDataMapPlans().put(packName, new ArrayList<>());
                                        }
                                        data.getPostpaidDataMapPlans().get(packName).add(aPlan);
                                    }
                                    else if (planType.equalsIgnoreCase("hbb")) {
                                        data.getPostpaid5gHomeBBPlans().add(aPlan);
                                    }
                                } catch (Exception jsingleE) {
                                    if (Environment.STAGING) {
                                        throw jsingleE;
                                    }
                                }
                            }
                        }
                    }
                }
                // Prepaid plans are one level flatter: plans -> {planType: [plan, ...]}. There is
                // no hbb bucket here, so such plans reach only the popular list.
                if (loadObj.optJSONObject("plans") != null) {
                    stubObj = loadObj.getJSONObject("plans");
                    Iterator<String> planTypes = stubObj.keys();
                    while (planTypes.hasNext()) {
                        String planType = planTypes.next();
                        JSONArray plansArray = stubObj.getJSONArray(planType);
                        for (int i=0; i<plansArray.length(); i++) {
                            try {
                                SimPrepaidPlan aPlan = SimPrepaidPlan.fromJsonObject(planType, plansArray.getJSONObject(i));
                                if (metaDataMap.containsKey(aPlan.getMetaDataCategoryId())) {
                                    aPlan.setMetaDataCategoryName(metaDataMap.get(aPlan.getMetaDataCategoryId()).metaDataName);
                                    aPlan.setMetaDataListId(metaDataMap.get(aPlan.getMetaDataCategoryId()).metaDataListId);
                                }
                                if (plansArray.getJSONObject(i).optInt("poplar", 0) == 1) {
                                    data.getPopularPlans().add(aPlan);
                                }
                                if (planType.equalsIgnoreCase("voice")) {
                                    data.getPrepaidVoicePlans().add(aPlan);
                                }
                                else if (planType.equalsIgnoreCase("data") || planType.equalsIgnoreCase("broadband")) {
                                    data.getPrepaidDataPlans().add(aPlan);
                                }
                            } catch (Exception jsingleE) {
                                if (Environment.STAGING) {
                                    throw jsingleE;
                                }
                            }
                        }
                    }
                }
                if (loadObj.optJSONObject("contract_durations") != null) {
                    stubObj = loadObj.getJSONObject("contract_durations");
                    Iterator<String> durKeys = stubObj.keys();
                    while (durKeys.hasNext()) {
                        String durKey = durKeys.next();
                        // The list is created before its array is read, so in production a key
                        // whose value is not an array still appears, with an empty list.
                        data.getMapContractDurations().put(durKey, new ArrayList<>());
                        try {
                            JSONArray durations = stubObj.getJSONArray(durKey);
                            for (int i=0; i<durations.length(); i++) {
                                try {
                                    data.getMapContractDurations().get(durKey).add(durations.getString(i));
                                }
                                catch (Exception singleE) {
                                    if (Environment.STAGING) {
                                        throw singleE;
                                    }
                                }
                            }
                        } catch (Exception stubE) {
                            if (Environment.STAGING) {
                                throw stubE;
                            }
                        }
                    }
                }
                if (loadObj.optJSONObject("delivery_charges") != null) {
                    stubObj = loadObj.getJSONObject("delivery_charges");
                    Iterator<String> methodKeys = stubObj.keys();
                    while (methodKeys.hasNext()) {
                        String methodKey = methodKeys.next();
                        try {
                            JSONObject methodObj = stubObj.getJSONObject(methodKey);
                            // The key of delivery_charges is passed as the method identifier
                            // alongside its object. A value that is not an object skips that
                            // method.
                            SimDeliveryMethod aMethod = SimDeliveryMethod.fromJsonObject(methodKey, methodObj);
                            data.getDeliveryMethods().add(aMethod);
                        }
                        catch (Exception singleE) {
                            if (Environment.STAGING) {
                                throw singleE;
                            }
                        }
                    }
                }
                if (loadObj.optJSONArray("sim_types") != null) {
                    JSONArray simType = loadObj.getJSONArray("sim_types");
                    // Each SIM type card is parsed on its own, so one bad entry does not drop the
                    // rest.
                    for (int i=0; i<simType.length(); i++) {
                        try {
                            JSONObject cardObj = simType.getJSONObject(i);
                            SimTypeCard aCard = SimTypeCard.fromJsonObject(cardObj);
                            data.getSimCardTypes().add(aCard);
                        }
                        catch (Exception singleE) {
                            if (Environment.STAGING) {
                                throw singleE;
                            }
                        }
                    }
                }
                // Called only after both plan loops have filled the postpaid maps and the popular
                // list. Device categories and brands parsed below are not yet present when it
                // runs.
                data.buildPostpaidPlansCategoryObjects();
                JSONArray deviceCats = loadObj.optJSONArray("device_categories");
                if (deviceCats != null) {
                    for (int i=0; i<deviceCats.length(); i++) {
                        try {
                            JSONObject aCatObj = deviceCats.getJSONObject(i);
                            // "id" and "name" are required; a category missing either throws and
                            // is skipped.
                            DeviceCategory aCategory = new DeviceCategory(
                                    aCatObj.getString("id"), aCatObj.getString("name"), StcObject.readString(aCatObj, "description", false));
                            // The image value is kept as a path and prefixed with the shop base,
                            // so the category stores a full URL.
                            if (aCatObj.has("image")) {
                                aCategory.setImage("https://shop.example/" + aCatObj.getString("image"));
                            }
                            data.getDeviceCategories().add(aCategory);
                        } catch (Exception singleE) {
                            if (Environment.STAGING) {
                                throw singleE;
                            }
                        }
                    }
                }
                JSONArray deviceBrands = loadObj.optJSONArray("device_brands");
                if (deviceBrands != null) {
                    for (int i=0; i<deviceBrands.length(); i++) {
                        try {
                            JSONObject aBrandObj = deviceBrands.getJSONObject(i);
                            DeviceBrand aBrand = new DeviceBrand(aBrandObj.getString("id"), aBrandObj.getString("name"));
                            // Brand images get the same base prefix as category images.
                            if (aBrandObj.has("image")) {
                                aBrand.setImage("https://shop.example/" + aBrandObj.getString("image"));
                            }
                            aBrand.setSortOrder(StcObject.readLong(aBrandObj, "sort_order", 0L, false));
                            data.getDeviceBrands().add(aBrand);
                        } catch (Exception singleE) {
                            if (Environment.STAGING) {
                                throw singleE;
                            }
                        }
                    }
                    // Brands without "sort_order" default to 0, so they sort ahead of any positive
                    // order. Collections.sort is stable, so equal orders keep response order.
                    // Long.compare avoids the overflow a subtraction of two longs could cause.
                    Collections.sort(data.getDeviceBrands(), (brand1, brand2) -> {
                        return Long.compare(brand1.getSortOrder(), brand2.getSortOrder());
                    });
                }
                return loadResp.succeeds(data);
            }
        }
        catch (Exception ex) {
            return new DataResult(ex);
        }
    }

    /**
     * Eoa5gHomeBBPlanRouters Parser
     * @param input String Response
     * @return DataResult (EoaHbbData Data)
     */
    public DataResult parseEoa5gHomeBBPlanRoutersNative(String input) {
        if (input == null || input.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }
        // Initialize Data Result
        DataResult loadResp = new DataResult();
        try {
            // Load Response
            JSONObject loadObj = new JSONObject(input);
            // Check errors
            int success = loadObj.getInt("success");
            if (success != 1) {
                return parseFailure(loadObj);
            }
            else {
                EoaHbbData data = EoaHbbData.routersFromJSONObject(loadObj);
                return loadResp.succeeds(data);
            }
        }
        catch (Exception ex) {
            return new DataResult(ex);
        }
    }

    /**
     * Eoa5gHomeBBPlanDevices Parser
     * @param input String Response
     * @return DataResult (EoaHbbData Data)
     */
    public DataResult parseEoa5gHomeBBPlanDevicesNative(String input) {
        if (input == null || input.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }
        // Initialize Data Result
        DataResult loadResp = new DataResult();
        try {
            // Load Response
            JSONObject loadObj = new JSONObject(input);
            // Check errors
            int success = loadObj.getInt("success");
            if (success != 1) {
                return parseFailure(loadObj);
            }
            else {
                EoaHbbData data = EoaHbbData.devicesFromJSONObject(loadObj);
                return loadResp.succeeds(data);
            }
        }
        catch (Exception ex) {
            return new DataResult(ex);
        }
    }

    /**
     * Eoa5gHomeBBAddCart Parser
     * @param input String Response
     * @return DataResult (no data)
     */
    public DataResult parseEoa5gHomeBBAddCartNative(String input) {
        if (input == null || input.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }
        // Initialize Data Result
        DataResult loadResp = new DataResult();
        try {
            // Load Response
            JSONObject loadObj = new JSONObject(input);
            // Check errors
            int success = loadObj.getInt("success");
            if (success != 1) {
                return parseFailure(loadObj);
            }
            else {
                // Success carries no payload; callers only learn that the cart call succeeded.
                return loadResp.succeeds(null);
            }
        }
        catch (Exception ex) {
            return new DataResult(ex);
        }
    }

    /**
     * Eoa4gMBBPlanRouters Parser
     * @param input String Response
     * @return DataResult (EoaHbbData Data)
     */
    public DataResult parseEoa4gMBBPlanRoutersNative(String input) {
        if (input == null || input.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }
        // Initialize Data Result
        DataResult loadResp = new DataResult();
        try {
            // Load Response
            JSONObject loadObj = new JSONObject(input);
            // Check errors
            int success = loadObj.getInt("success");
            if (success != 1) {
                return parseFailure(loadObj);
            }
            else {
                EoaHbbData data = EoaHbbData.mbbRoutersFromJSONObject(loadObj);
                return loadResp.succeeds(data);
            }
        }
        catch (Exception ex) {
            return new DataResult(ex);
        }
    }

    /**
     * This is a non-static inner class, so an instance can only be created through a ParseProvider
     * instance. plans holds every plan, while voicePlans and dataPlans are subsets of it.
     */
    public class EkycPlansResult
    {
        public String sessionID = null;
        /**
         * Types are fully qualified so this Plan is the ekyc model class.
         */
        public ArrayList<com.selnenia.vivabahrain.feature.ekyc.model.Plan> plans = new ArrayList<>();
        public ArrayList<com.selnenia.vivabahrain.feature.ekyc.model.Plan> voicePlans = new ArrayList<>();
        public ArrayList<com.selnenia.vivabahrain.feature.ekyc.model.Plan> dataPlans = new ArrayList<>();
        public ArrayList<DeliveryMethod> deliveryMethods = new ArrayList<>();
        public ArrayList<SimCardType> simCardTypes = new ArrayList<>();
    }

    public class EkycData
    {
        public String fullname = null;
        public String birthDate = null;
        public String nationality = null;
        public String nationalityCode = null;
        public String idNumber = null;
        public String expiryDate = null;
        public String fingerRequired = null;
        public boolean isSignatureRequired = false;
        public boolean skipAddressPage = false;

        /**
         * Private, set only by parseEkycDataNative. The default 0 makes all four checks below
         * false.
         */
        private int errorId = 0;

        public boolean isFaceIdVerificationFailed() {
            return this.errorId == -1008;
        }
        public boolean isMissingDetails() {
            return this.errorId == -1009;
        }
        public boolean isClassificationSuspendedError() {
            return this.errorId == -1010;
        }
        public boolean isClassificationLmraExitError() {
            return this.errorId == -1011;
        }
    }

    public class SumSubToken
    {
        public String token = null;
        public String userID = null;
    }

    public class EkycCustomerAddress
    {
        public String country = null;
        public String house = null;
        public String floor = null;
        public String road = null;
        public String city = null;
        public String block = null;
        public String contactNumber = null;
        public String email = null;
    }

    public class OrderSummaryResult
    {
        /**
         * The prices stay -1 only on an object not filled by parseEkycOrderSummaryNative. A
         * successful parse sets every one of them.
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
         * True when either errorCode or error equals "number-released-error", ignoring case. If
         * both are null, the result is false.
         */
        public boolean isExpiredNumber()
        {
            if ((errorCode != null && errorCode.equalsIgnoreCase("number-released-error")) ||
                (error != null && error.equalsIgnoreCase("number-released-error"))) {
                           return true;
            }
            return false;
        }
    }

    public class OrderPaymentResult
    {
        public String transactionID = null;
        public String redirectUrl = null;
        public String cancelUrl = null;
        public String paymentForm = null;
    }

    public static class OrderPaymentStatusResult
    {
        public String transactionDate = null;
        public String transactionAmount = null;
        public String orderID = null;
        public String selectedNumber = null;
        public ESimProfile eSimProfile = null;
    }

    public DataResult parseEoa4gMBBAddCartNative(String response)
    {
        // Null or empty input is rejected without parsing. Whitespace-only input reaches the JSON
        // parser and fails there. A missing "success" key makes getInt throw, so it yields an
        // exception result rather than parseFailure.
        if (response == null || response.length() == 0) return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }
            // Success carries no data. Callers only need to know that the call went through.
            return new DataResult().succeeds(null);
        }
        catch (Exception ex)
        {
            return new DataResult(ex);
        }
    }

    /**
     * Fields stay null when no matching address component is found. City comes only from a
     * "locality" component.
     */
    public static class GoogleReverseGeoCodeResult
    {
        public String roadNumber = null;
        public String city = null;
        public String blockNumber = null;
    }

    public DataResult parseGoogleReverseGeocode(String response)
    {
        GoogleReverseGeoCodeResult result = new GoogleReverseGeoCodeResult();
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonResultsArray = jsonObject.optJSONArray("results");
            // A missing "results" array is a parse error in every environment, unlike the
            // exceptions handled below.
            if (jsonResultsArray == null) return new DataResult(DataResult.DATACODE.PARSEERROR);

            for (int index = 0; index < jsonResultsArray.length(); index++)
            {
                JSONObject jsonItem = jsonResultsArray.getJSONObject(index);
                JSONArray jsonArray = jsonItem.optJSONArray("address_components");
                if (jsonArray != null)
                {
                    for(int subIndex = 0; subIndex < jsonArray.length(); subIndex++)
                    {
                        JSONObject jsonSubItem = jsonArray.getJSONObject(subIndex);
                        JSONArray jsonSubItemTypes = jsonSubItem.optJSONArray("types");
                        if (jsonSubItemTypes != null)
                        {
                            for(int typesIndex = 0; typesIndex < jsonSubItemTypes.length(); typesIndex++)
                            {
                                // Components are visited in response order, and each match
                                // overwrites the earlier value. So the last matching component
                                // across all results wins. A street_number after a route replaces
                                // the road number taken from that route.
                                if (jsonSubItemTypes.getString(typesIndex).equalsIgnoreCase("route") )
                                {
                                    String roadTxt = jsonSubItem.getString("long_name");
                                    // The road test runs before the block test. A route named
                                    // "Road 12 Block 338" therefore sets only roadNumber, to "12".
                                    if (roadTxt.toLowerCase().contains("road") || roadTxt.toLowerCase().contains("street") ||
                                        roadTxt.toLowerCase().contains("lane") ||  roadTxt.toLowerCase().contains("avenue"))
                                    {
                                        String[] parts = roadTxt.split(" ");
                                        for(String part : parts)
                                        {
                                            try
                                            {
                                                // The first space-separated part that parses as an
                                                // int wins. Re-formatting drops leading zeros, so
                                                // "Road 0045" gives "45". "Road 12," fails on the
                                                // comma and moves to the next part.
                                                int number = Integer.parseInt(part);
                                                result.roadNumber = String.valueOf(number);
                                                break;
                                            }
                                            catch (Exception ex)
                                            {
                                                // not a number, try the next part
                                            }
                                        }
                                    }
                                    else if (roadTxt.toLowerCase().contains("block"))
                                    {
                                        String[] parts = roadTxt.split(" ");
                                        for (String part : parts)
                                        {
                                            try
                                            {
                                                int number = Integer.parseInt(part);
                                                result.blockNumber = String.valueOf(number);
                                                break;
                                            }
                                            catch (Exception ex)
                                            {
                                                // not a number, try the next part
                                            }
                                        }
                                    }
                                }
                                else if (jsonSubItemTypes.getString(typesIndex).equalsIgnoreCase("street_number"))
                                {
                                    result.roadNumber = jsonSubItem.getString("long_name");
                                }
                                else if (jsonSubItemTypes.getString(typesIndex).equalsIgnoreCase("locality"))
                                {
                                    result.city = jsonSubItem.getString("long_name");
                                }
                                else if (jsonSubItemTypes.getString(typesIndex).equalsIgnoreCase("neighborhood"))
                                {
                                    String blockTxt = jsonSubItem.getString("long_name");
                                    if (blockTxt.toLowerCase().contains("block"))
                                    {
                                        String[] parts = blockTxt.split(" ");
                                        for (String part : parts)
                                        {
                                            try
                                            {
                                                int number = Integer.parseInt(part);
                                                result.blockNumber = String.valueOf(number);
                                                break;
                                            }
                                            catch (Exception ex)
                                            {
                                                // not a number, try the next part
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
        catch (Exception ex)
        {
            if (Environment.STAGING)
            {
                return new DataResult(ex);
            }
        }
        return new DataResult().succeeds(result);
    }

    public DataResult parseEkycPlansNative(String response)
    {
        if (response == null || response.isEmpty()) return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }

            EkycPlansResult result = new EkycPlansResult();
            result.sessionID = StcObject.readString(jsonObject, "sessionid", true);

            if (jsonObject.optJSONObject("plans") != null) {
                JSONObject jsonPlans = jsonObject.getJSONObject("plans");
                Iterator<String> iterator = jsonPlans.keys();
                while (iterator.hasNext()) {
                    String planType = iterator.next();
                    JSONArray plans = jsonPlans.getJSONArray(planType);
                    for (int index = 0; index < plans.length(); index++) {
                        try {
                            com.selnenia.vivabahrain.feature.ekyc.model.Plan plan = com.selnenia.vivabahrain.feature.ekyc.model.Plan.createObject(planType, plans.getJSONObject(index));
                            // Every plan goes into plans. Only "voice" plans, and "data" or
                            // "broadband" plans, are also copied into voicePlans or dataPlans. Any
                            // other type appears only in plans.
                            result.plans.add(plan);
                            if (planType.equalsIgnoreCase("voice")) {
                                result.voicePlans.add(plan);
                            } else if (planType.equalsIgnoreCase("data") || planType.equalsIgnoreCase("broadband")) {
                                result.dataPlans.add(plan);
                            }
                        } catch (Exception ex) {
                            // One bad plan is skipped outside staging. In staging it is rethrown,
                            // reaches the outer catch, and fails the whole plans parse. The
                            // delivery and SIM loops below follow the same rule.
                            if (Environment.STAGING) throw ex;
                        }
                    }
                }
            }

            if (jsonObject.optJSONObject("delivery_charges") != null) {
                JSONObject deliveryMethods = jsonObject.getJSONObject("delivery_charges");
                Iterator<String> iterator = deliveryMethods.keys();
                while (iterator.hasNext()) {
                    String deliveryName = iterator.next();
                    try {
                        DeliveryMethod method = DeliveryMethod.createObject(deliveryName, deliveryMethods.getJSONObject(deliveryName));
                        result.deliveryMethods.add(method);
                    } catch (Exception ex) {
                        if (Environment.STAGING) throw ex;
                    }
                }
            }

            if (jsonObject.optJSONArray("sim_types") != null) {
                JSONArray sims = jsonObject.getJSONArray("sim_types");
                for (int index = 0; index < sims.length(); index++) {
                    try {
                        SimCardType simCardType = SimCardType.createObject(sims.getJSONObject(index));
                        result.simCardTypes.add(simCardType);
                    } catch (Exception ex) {
                        if (Environment.STAGING) throw ex;
                    }
                }
            }

            return new DataResult().succeeds(result);
        } catch (Exception ex) {
            return new DataResult(ex);
        }

    }

    public DataResult parseEkycRecommendedNumberNative(String response) {
        if (response == null || response.length() == 0) return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }
            // optString yields "" for a missing key. So absent and empty numbers both fall through
            // to "-".
            if (jsonObject.optString("number").length() > 0) {
                return new DataResult().succeeds(jsonObject.getString("number"));
            }
            // recommended number is not provided
            return new DataResult().succeeds("-");
        }
        catch (Exception ex)
        {
            return new DataResult(ex);
        }
    }

    public DataResult parseEkycNumberSelectionNative( String response )
    {
        if (response == null || response.length() == 0) return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }

            // A HashMap keeps no key order, so categories come back in no particular order.
            HashMap<String, ArrayList<String>> hashMap = new HashMap<>();

            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext())
            {
                String category = iterator.next();
                // Every key other than "success" (matched ignoring case) must hold an array of
                // strings. Any other value makes getJSONArray or getString throw and fails the
                // whole result.
                if (category.equalsIgnoreCase("success")) continue;

                JSONArray jsonArray = jsonObject.getJSONArray(category);
                hashMap.put(category, new ArrayList<>());
                for (int index = 0; index < jsonArray.length(); index++)
                {
                    hashMap.get(category).add(jsonArray.getString(index));
                }
            }

            return new DataResult().succeeds(hashMap);
        }
        catch (Exception ex)
        {
            return new DataResult(ex);
        }
    }

    public DataResult parseEkycReserveNumberNative(String response)
    {
        if (response == null || response.length() == 0) return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("success") != 1) {
                // An eligibility_error of 1 replaces the code set by parseFailure with
                // ELLIGIBILITYERROR. A missing value reads as 0 and keeps the original code.
                int elligibility = StcObject.readInteger(jsonObject, "eligibility_error", 0, false);
                DataResult result = parseFailure(jsonObject);
                if (elligibility == 1) {
                    result.setCode(DataResult.DATACODE.ELLIGIBILITYERROR);
                }
                return result;
            }

            return new DataResult().succeeds(null);
        }
        catch (Exception ex)
        {
            return new DataResult(ex);
        }
    }

    public DataResult parseEkycLeadCreateNative(String response)
    {
        if (response == null || response.length() == 0) return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }
            return new DataResult().succeeds(null);
        }
        catch (Exception ex)
        {
            return new DataResult(ex);
        }
    }

    public DataResult parseEkycSumSubTokenNative(String response)
    {
        if (response == null || response.length() == 0) return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }

            SumSubToken result = new SumSubToken();
            result.token = StcObject.readString(jsonObject, "token", true);
            // userid is read with the other flag value from token, matching the way optional
            // fields are read elsewhere in this class.
            result.userID = StcObject.readString(jsonObject, "userid", false);
            return new DataResult().succeeds(result);
        }
        catch (Exception ex)
        {
            return new DataResult(ex);
        }
    }

    public DataResult parseEkycDataNative(String response)
    {
        if (response == null || response.length() == 0) return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }

            EkycData result = new EkycData();
            result.fullname = StcObject.readString(jsonObject, "fullname", true);
            // A blank full name counts as "no record" (NOTFOUND), not as a successful empty
            // result. This check runs only after the success flag passed.
            if (result.fullname.trim().length() == 0) return new DataResult(DataResult.DATACODE.NOTFOUND);

            result.birthDate = StcObject.readString(jsonObject, "birthdate", true);
            result.nationality = StcObject.readString(jsonObject, "nationality", true);
            result.nationalityCode = StcObject.readString(jsonObject, "nationalityid", false);
            result.idNumber = StcObject.readString(jsonObject, "idnumber", true);
            result.expiryDate = StcObject.readString(jsonObject, "expirydate", true);
            result.fingerRequired = StcObject.readString(jsonObject, "fingerequired", false);
            result.isSignatureRequired = StcObject.readBoolean(jsonObject, "issignaturerequired", false, false);
            result.skipAddressPage = StcObject.readBoolean(jsonObject, "skipaddress", false, false);
            // A missing errorid reads as 0, and 0 matches none of the EkycData error checks.
            result.errorId = StcObject.readInteger(jsonObject, "errorid", 0, false);

            return new DataResult().succeeds(result);
        }
        catch (Exception ex)
        {
            return new DataResult(ex);
        }
    }

    public DataResult parseEkycCustomerAddressNative( String response )
    {
        if (response == null || response.length() == 0) return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }

            EkycCustomerAddress result = new EkycCustomerAddress();
            // Every address field is read with the same flag, so each may come back in whatever
            // form readString gives for an absent key.
            result.house = StcObject.readString(jsonObject, "BuildNo", false);
            result.block = StcObject.readString(jsonObject, "blockNumber", false);
            result.city = StcObject.readString(jsonObject, "city", false);
            result.road = StcObject.readString(jsonObject, "RoadNo", false);
            result.floor = StcObject.readString(jsonObject, "floorNumber", false);
            result.contactNumber = StcObject.readString(jsonObject, "contactNumber", false);
            result.email = StcObject.readString(jsonObject, "email", false);
            result.country = StcObject.readString(jsonObject, "country", false);

            return new DataResult().succeeds(result);

        }
        catch (Exception ex)
        {
            return new DataResult(ex);
        }
    }

    public DataResult parseEkycValidateOrderNative(String response)
    {
        if (response == null || response.length() == 0) return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("success") != 1) {
                // A recoverable flag of 1 replaces the failure code with RECOVERABLE. Absent or
                // any other value leaves the code from parseFailure.
                int recoverable = StcObject.readInteger(jsonObject, "recoverable", 0, false);
                DataResult result = parseFailure(jsonObject);
                if (recoverable == 1) result.setCode(DataResult.DATACODE.RECOVERABLE);
                return result;
            }
            return new DataResult().succeeds(null);
        }
        catch (Exception ex)
        {
            return new DataResult(ex);
        }
    }

    public DataResult parseEkycOrderSummaryNative(String response, boolean isSimCard )
    {
        if (response == null || response.isEmpty()) return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }

            OrderSummaryResult result = new OrderSummaryResult();
            result.planPrice = StcObject.readDouble(jsonObject, "plan_price", true);
            result.planAdvancePrice = StcObject.readDouble(jsonObject, "total_plan_price", 0.0, false);
            result.totalPrice = StcObject.readDouble(jsonObject, "totalprice", true);
            result.vat = StcObject.readDouble(jsonObject, "vat", true);
            // Exactly one of deliveryPrice and simPrice is read from the response, and the other
            // is set to 0.0. isSimCard decides which: true fills simPrice, false fills
            // deliveryPrice. Both lines read the delivery_price key.
            result.deliveryPrice = isSimCard ? 0.0 : StcObject.readDouble(jsonObject, "delivery_price", true);
            result.simPrice = !isSimCard ? 0.0 : StcObject.readDouble(jsonObject, "delivery_price", true);
            result.planCartId = StcObject.readString(jsonObject, "plan_cart_id", false);
            result.error = StcObject.readString(jsonObject, "error", false);
            result.errorCode = StcObject.readString(jsonObject, "errorcode", false);

            result.number = StcObject.readString(jsonObject, "number", false);

            result.numberCategory = StcObject.readString(jsonObject, "number_category", false);
            result.numberCategoryId = StcObject.readString(jsonObject, "number_categoryid", false);
            result.numberCategoryDuration = StcObject.readString(jsonObject, "number_category_duration", false);


            JSONObject jsonDiscount = jsonObject.optJSONObject("discount_coupon");
            if (jsonDiscount != null)
            {
                // BigDecimal.valueOf goes through Double.toString, so an amount of 0.1 becomes
                // exactly 0.1 rather than its binary expansion. Without discount_coupon, the
                // discount stays ZERO and promoCode stays null.
                result.promoCodeDiscount = BigDecimal.valueOf(StcObject.readDouble(jsonDiscount, "amount", 0.0,false));
                result.promoCode = StcObject.readString(jsonDiscount, "code", false);
            }

            if (jsonObject.optJSONObject("cart") != null) {
                JSONObject jsonCart = jsonObject.getJSONObject("cart");
                // The nested cart gets success = 1 so it reads like a top-level response when
                // passed back through a parse method. This put also changes the cart object inside
                // jsonObject.
                jsonCart.put("success", 1);
                DataResult cartResult = parseEkyc3CartNative(jsonCart.toString());
                if (cartResult.succeeded()) {
                    try {
                        result.cart = (Ekyc3Cart) cartResult.getData();
                    } catch (Exception ex) {
                        if (Environment.STAGING) throw ex;
                    }
                }
            }

            return new DataResult().succeeds(result);
        }
        catch (Exception ex)
        {
            return new DataResult(ex);
        }
    }

    public DataResult parseEkycBenefitPayOrderNative( String response )
    {
        if (response == null || response.length() == 0) return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("success") != 1) return parseFailure(jsonObject);
            // The success payload is the transaction id string, not a result object.
            return new DataResult().succeeds(StcObject.readString(jsonObject, "transaction_id", true));
        }
        catch (Exception ex)
        {
            return new DataResult(ex);
        }
    }

    public DataResult parseConfirmBenefitPayOrderNative( String response )
    {
        if (response == null || response.length() == 0) return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("success") != 1) return parseFailure(jsonObject);
            // Returns bp_status as an Integer, defaulting to 0 when absent.
            return new DataResult().succeeds(StcObject.readInteger(jsonObject,"bp_status", 0, true));
        }
        catch (Exception ex)
        {
            return new DataResult(ex);
        }
    }

    public DataResult parseEkycPayOrderNative(String response)
    {
        if (response == null || response.length() == 0) return new DataResult(DataResult.DATACODE.PARSEERROR);
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("success") != 1) return parseFailure(jsonObject);

            OrderPaymentResult result = new OrderPaymentResult();
            result.transactionID = StcObject.readString(jsonObject, "transaction_id", true);
            result.redirectUrl = StcObject.readString(jsonObject, "redirect_url", true);
            result.cancelUrl = StcObject.readString(jsonObject, "cancel_url", true);
            result.paymentForm = StcObject.readString(jsonObject, "payment_form", true);
            return new DataResult().succeeds(result);
        }
        catch (Exception ex)
        {
            return new DataResult(ex);
        }
    }

    public DataResult parseEkycOrderPaymentStatusNative(String response)
    {
        if (response == null || response.length() == 0) return new DataResult(DataResult.DATACODE.PARSEERROR);
        // The raw body is traced before parsing, so even a body that fails to parse is recorded.
        // The exception itself is also traced in the catch.
        DataAccess.getInstance().writeTrace(response);
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("success") != 1) return parseFailure(jsonObject);

            OrderPaymentStatusResult result = new OrderPaymentStatusResult();
            result.orderID = StcObject.readString(jsonObject, "order_id", false);
            result.transactionDate = StcObject.readString(jsonObject,"transaction_date", false);
            result.transactionAmount = StcObject.readString(jsonObject,"transaction_amount", false);
            result.selectedNumber = StcObject.readString(jsonObject,"selected_number", false);

            JSONObject jsonSimProfile = jsonObject.optJSONObject("SIMProfile");
            if (jsonSimProfile != null) {
                String simNumber = StcObject.readString(jsonSimProfile, "SIMNumber", false);
                String activationCode = StcObject.readString(jsonSimProfile, "ActivationCode", false);
                // An eSIM profile is built only when a non-blank activation code is present. A SIM
                // number alone leaves eSimProfile null.
                if (activationCode != null && activationCode.trim().length() > 0) {
                    result.eSimProfile = new ESimProfile();
                    result.eSimProfile.simNumber = simNumber;
                    result.eSimProfile.activationCode = activationCode;
                }
            }

            return new DataResult().succeeds(result);
        }
        catch (Exception ex)
        {
            DataAccess.getInstance().writeTrace(ex);
            return new DataResult(ex);
        }
    }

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

    // region Plan upgrade
    public static class ShahidVipStatus {

        public int status = -1;
        public String servicePackage = null;
        public String email = null;
        public String username = null;
        public String termsLink = null;
        public String shahidLink = null;
        public String mobile = null;
        public String shahidExpiry = null;
    }

    /**
     * rechargeAmounts keeps every amount as received. The voice, bb and all lists hold variants
     * derived from it during parsing.
     */
    public static class QuickpayValidateNumberResult {

        public String servicePackage = null;
        public String serviceType = null;
        public BigDecimal minimumPostpaidAmount = BigDecimal.ZERO;
        public BigDecimal minimumPrepaidAmount = BigDecimal.ZERO;
        public ArrayList<PaymentMethod> paymentMethods = new ArrayList<>();
        public ArrayList<RechargeAmount> rechargeAmounts = new ArrayList<>();

        // Extra
        public ArrayList<RechargeAmount> voiceRechargeAmounts = new ArrayList<>();
        public ArrayList<RechargeAmount> bbRechargeAmounts = new ArrayList<>();
        public ArrayList<RechargeAmount> allRechargeAmounts = new ArrayList<>();
    }

    /**
     * This is an inner class, not a static one, so each instance needs an enclosing ParseProvider.
     * That is why only instance methods create it.
     */
    public class PlanUpgradeResult {

        /**
         * -1.0 marks "not parsed yet"; the parse overwrites it with whatever readDouble returns.
         */
        public double outstandingAmount = -1.0;
        public String offerText = null;
        public boolean inProgress = false;

        public String importantTitle = null;
        public String importantSubTitle = null;
        public String importantDetails = null;

        public ArrayList<Plan> upgradePlan = new ArrayList<>();
        public ArrayList<Plan> currentPlan = new ArrayList<>();

        public String planTitle = null;
    }

    /**
     * This is an inner class like PlanUpgradeResult, so it can only be created from a
     * ParseProvider instance.
     */
    public class Plan {

        public String icon = null;
        public String label = null;
        public String value = null;
    }

    /**
     * The code arrives with the response. date is filled by the parser, and link may stay null.
     */
    public static class DigitalMerchantRedeemResult {

        public String code;
        public String date;
        public String link = null;
    }

    /**
     * Parse plan upgrade result
     *
     * @param body Data
     * @return Result
     */
    public DataResult parsePlanUpgradeNative(String body) {

        if (body == null || body.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {

            JSONObject jObject = new JSONObject(body);
            // getInt throws when success is missing or not numeric, so such a body ends in the
            // outer catch.
            int success = jObject.getInt("success");

            if (success != 1) {

                return parseFailure(jObject);

            } else {

                PlanUpgradeResult localResult = new PlanUpgradeResult();

                localResult.outstandingAmount = StcObject.readDouble(jObject, "outstanding_amount", false);
                localResult.planTitle = StcObject.readString(jObject, "plan_title", false);

                JSONObject jObjectImportant = jObject.optJSONObject("important_info");
                if (jObjectImportant != null) {

                    localResult.importantTitle = StcObject.readString(jObjectImportant, "title", false);
                    localResult.importantSubTitle = StcObject.readString(jObjectImportant, "subtitle", false);
                    localResult.importantDetails = StcObject.readString(jObjectImportant, "details", false);
                }

                localResult.offerText = StcObject.readString(jObject, "offer_text", false);
                // Only exactly 1 counts as in progress. Any other value, or a missing key, gives
                // false.
                localResult.inProgress = (1 == StcObject.readInteger(jObject, "in_progress", false));

                if (jObject.has("upgrade_plan") && !jObject.isNull("upgrade_plan")) {

                    JSONArray jsonArray = jObject.getJSONArray("upgrade_plan");

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsonArrayObject = jsonArray.getJSONObject(i);
                        try {

                            Plan plan = new Plan();

                            plan.icon = StcObject.readString(jsonArrayObject, "icon", true);
                            plan.label = StcObject.readString(jsonArrayObject, "label", true);
                            plan.value = StcObject.readString(jsonArrayObject, "value", false);

                            localResult.upgradePlan.add(plan);

                        } catch (Exception e) {

                            // In staging a bad entry is rethrown, so the outer catch turns the
                            // whole response into an error result. Elsewhere the entry is skipped
                            // and the rest of the list still parses.
                            if (Environment.STAGING) {

                                throw e;
                            }
                        }
                    }
                }

                // current_plan is parsed like upgrade_plan, with the same staging-only rethrow for
                // bad entries.
                if (jObject.has("current_plan") && !jObject.isNull("current_plan")) {

                    JSONArray jsonArray = jObject.getJSONArray("current_plan");

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsonArrayObject = jsonArray.getJSONObject(i);
                        try {

                            Plan plan = new Plan();

                            plan.icon = StcObject.readString(jsonArrayObject, "icon", true);
                            plan.label = StcObject.readString(jsonArrayObject, "label", true);
                            plan.value = StcObject.readString(jsonArrayObject, "value", false);

                            localResult.currentPlan.add(plan);

                        } catch (Exception e) {

                            if (Environment.STAGING) {

                                throw e;
                            }
                        }
                    }
                }

                return new DataResult().succeeds(localResult);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    // endregion

    // region Nudged billing plan

    /**
     * parse nudge billing data
     *
     * @param body Data
     * @return Result
     */
    public DataResult parseNudgePlanNative(String body, HashMap<String, AddonBenefit> mapBenefits) {

        if (body == null || body.isEmpty()) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {

            JSONObject jObject = new JSONObject(body);
            int success = jObject.getInt("success");

            if (success != 1) {

                return parseFailure(jObject);

            } else {

                // This is checked before anything else is read. A response with success 1 still
                // fails with ELLIGIBILITYERROR when this flag is 1, and a missing flag counts as
                // 0.
                if (jObject.optInt("migrate_eligibility_error", 0) == 1) {

                    return new DataResult(DataResult.DATACODE.ELLIGIBILITYERROR);
                }

                NudgePlanResult localResult = new NudgePlanResult();

                localResult.mainBanner = StcObject.readString(jObject, "main_banner", false);
                localResult.comparisonBannerTitle = StcObject.readString(jObject, "comparison_banner_title", false);
                localResult.comparisonBannerSubtitle = StcObject.readString(jObject, "comparison_banner_subtitle", false);
                localResult.comparisonBannerLink = StcObject.readString(jObject, "comparison_banner_link", false);

                // The 1 passed here is the fallback, so a missing requires_kyc counts as KYC
                // required.
                localResult.requiresKyc = (1 == StcObject.readInteger(jObject, "requires_kyc", 1, false));

                localResult.house = StcObject.readString(jObject, "buildingnumber", false);
                localResult.road = StcObject.readString(jObject, "roadnumber", false);
                localResult.block = StcObject.readString(jObject, "blocknumber", false);
                localResult.floor = StcObject.readString(jObject, "apartmentnumber", false);
                localResult.city = StcObject.readString(jObject, "city", false);
                localResult.email = StcObject.readString(jObject, "email", false);

                if (jObject.has("winners") && !jObject.isNull("winners")) {

                    JSONArray jsonArray = jObject.getJSONArray("winners");

                    for (int i = 0; i < jsonArray.length(); i++) {

                        // Categories have no per-item catch, so one bad category fails the whole
                        // parse in every environment. Each category's winners are kept grouped and
                        // also flattened into winners.
                        WinnerCategory category = WinnerCategory.fromJsonObject(jsonArray.getJSONObject(i));

                        localResult.winnerCategories.add(category);
                        localResult.winners.addAll(category.getWinners());
                    }
                }

                if (jObject.has("addon_benefits_icons") && !jObject.isNull("addon_benefits_icons")) {

                    // In staging a key that cannot be read as a string fails the parse. Elsewhere
                    // that key is left out of the icon map.
                    JSONObject jObjectData = jObject.getJSONObject("addon_benefits_icons");
                    Iterator<String> iteratorBenefits = jObjectData.keys();
                    while (iteratorBenefits.hasNext()) {

                        String key = iteratorBenefits.next();
                        try {

                            localResult.mapBenefitsIcons.put(key, jObjectData.getString(key));

                        } catch (JSONException e) {

                            if (Environment.STAGING) {

                                throw e;
                            }
                        }
                    }
                }

                // Any failure while building the active addon is swallowed in every environment,
                // staging included. activeAddon then keeps its initial value and the parse still
                // succeeds.
                try {

                    JSONArray jArrayAddonFinals = jObject.optJSONArray("final_active_services");
                    boolean flag = jArrayAddonFinals != null  && jArrayAddonFinals.length() > 0;
                    // Only the first element of final_active_services is used. An empty or missing
                    // array leaves activeAddon unset.
                    if (flag) {

                        localResult.activeAddon = StcAddonActive.createObject(jArrayAddonFinals.getJSONObject(0), mapBenefits);
                    }
                } catch (Exception e) {
                    // Ignored
                }

                localResult.outstandingAmount = StcObject.readDouble(jObject, "outstanding_amount", false);
                localResult.planTitle = StcObject.readString(jObject, "plan_title", false);
                localResult.currentPlanTitle = StcObject.readString(jObject, "current_plan_title", false);

                localResult.termsCheckBoxVisible = StcObject.readBoolean(jObject, "upgrade_terms_checkbox_visible", false);
                // A hidden terms checkbox is treated as already checked.
                // upgrade_terms_checkbox_checked is read only when the checkbox is visible.
                if (!localResult.termsCheckBoxVisible) {

                    localResult.termsCheckBoxChecked = true;

                } else {
                    localResult.termsCheckBoxChecked = StcObject.readBoolean(jObject, "upgrade_terms_checkbox_checked", false);
                }

                JSONObject jObjectImportant = jObject.optJSONObject("important_info");
                if (jObjectImportant != null) {

                    localResult.importantTitle = StcObject.readString(jObjectImportant, "title", false);
                    localResult.importantSubTitle = StcObject.readString(jObjectImportant, "subtitle", false);
                    localResult.importantDetails = StcObject.readString(jObjectImportant, "details", false);
                }

                localResult.offerText = StcObject.readString(jObject, "offer_text", false);
                // Only exactly 1 counts as in progress, as in the plan upgrade parse.
                localResult.inProgress = (1 == StcObject.readInteger(jObject, "in_progress", false));

                if (jObject.has("upgrade_plan") && !jObject.isNull("upgrade_plan")) {

                    // upgrade_plan and upgrade_plans are independent, and either, both or neither
                    // may be filled.
                    localResult.upgradePlan = NudgePlan.fromJSONObject("upgrade_plan", jObject);
                }

                if (jObject.has("upgrade_plans") && !jObject.isNull("upgrade_plans")) {

                    JSONArray jsonArray = jObject.optJSONArray("upgrade_plans");
                    if (jsonArray != null) {

                        for (int i = 0; i < jsonArray.length(); i++) {

                            try {

                                JSONObject jsonArrayObject = jsonArray.getJSONObject(i);
                                // Each element of upgrade_plans is passed with the same
                                // "upgrade_plan" key used for the single root field.
                                NudgePlan plan = NudgePlan.fromJSONObject("upgrade_plan", jsonArrayObject);
                                localResult.upgradePlans.add(plan);

                            } catch (Exception e) {

                                if (Environment.STAGING) {

                                    throw e;
                                }
                            }
                        }
                    }
                }

                if (jObject.has("current_plan") && !jObject.isNull("current_plan")) {

                    localResult.currentPlan = NudgePlan.fromJSONObject("current_plan", jObject);
                }

                // The discount fields are read only when discounted_amount_due is present, even as
                // null. A missing value yields -1.0 for the amount and 0.0 for the rate.
                if (jObject.has("discounted_amount_due")) {

                    // BigDecimal.valueOf goes through Double.toString, so 2.5 stays 2.5 rather
                    // than its exact binary expansion.
                    localResult.discountedAmountDue = BigDecimal.valueOf(StcObject.readDouble(jObject, "discounted_amount_due", -1.0, false));
                    localResult.nudgediscountRate = BigDecimal.valueOf(StcObject.readDouble(jObject, "nudge_discount_rate", 0.0, false));
                    localResult.planMrc = StcObject.readString(jObject, "plan_mrc", false);
                }

                if (jObject.has("btl_benefits") && !jObject.isNull("btl_benefits")) {

                    JSONArray jsonArray = jObject.optJSONArray("btl_benefits");
                    if (jsonArray != null) {

                        for (int i = 0; i < jsonArray.length(); i++) {

                            // Unlike the plan lists, these entries have no per-item catch, so one
                            // unreadable entry fails the whole parse.
                            localResult.btlBenefits.add(jsonArray.getString(i));
                        }
                    }
                }

                return new DataResult().succeeds(localResult);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    /**
     * Parse plan upgrade submit result
     *
     * @param body Data
     * @return Result
     */
    public DataResult parsePlanUpgradeSubmitNative(String body) {

        if (body == null || body.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {

            JSONObject jObject = new JSONObject(body);
            int success = jObject.getInt("success");

            if (success != 1) {

                return parseFailure(jObject);

            } else {

                // null is the fallback, so a success without a date yields a successful result
                // holding null.
                String date = StcObject.readString(jObject, "date", null, false);
                return new DataResult().succeeds(date);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    /**
     * Parse plan renewal submit result
     *
     * @param body Data
     * @return Result
     */
    public DataResult parsePlanRenewalSubmitNative(String body) {

        if (body == null || body.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {

            JSONObject jObject = new JSONObject(body);
            int success = jObject.getInt("success");

            if (success != 1) {

                return parseFailure(jObject);

            } else {

                // Only the success flag matters here, and the result carries no payload.
                return new DataResult().succeeds(null);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }
    // endregion

    // region Shahid
    public DataResult parseShahidVipStatusNative(String body) {

        if (body == null || body.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {

            JSONObject jObject = new JSONObject(body);
            int success = jObject.getInt("success");

            if (success != 1) {

                return parseFailure(jObject);

            } else {

                ShahidVipStatus shahidVipStatus = new ShahidVipStatus();

                shahidVipStatus.status = StcObject.readInteger(jObject, "shahid_status", 0, false);
                shahidVipStatus.servicePackage = StcObject.readString(jObject, "service_package", true);
                shahidVipStatus.email = StcObject.readString(jObject, "email", false);
                shahidVipStatus.username = StcObject.readString(jObject, "username", false);
                shahidVipStatus.termsLink = StcObject.readString(jObject, "terms_link", false);
                shahidVipStatus.shahidLink = StcObject.readString(jObject, "shahid_link", false);
                shahidVipStatus.mobile = StcObject.readString(jObject, "mobile", false);
                shahidVipStatus.shahidExpiry = StcObject.readString(jObject, "expiry_date", false);

                return new DataResult().succeeds(shahidVipStatus);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseShahidVipUpgradeNative(String body) {

        if (body == null || body.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {

            JSONObject jObject = new JSONObject(body);
            int success = jObject.getInt("success");

            if (success != 1) {

                return parseFailure(jObject);

            } else {

                return new DataResult().succeeds(null);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseShahidVipActivateNative(String body) {

        if (body == null || body.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {

            JSONObject jObject = new JSONObject(body);
            int success = jObject.getInt("success");

            if (success != 1) {

                return parseFailure(jObject);

            } else {

                return new DataResult().succeeds(null);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseSendOtpForShahidVipNative(String body) {

        if (body == null || body.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {

            JSONObject jObject = new JSONObject(body);
            int success = jObject.getInt("success");

            if (success != 1) {

                return parseFailure(jObject);

            } else {

                return new DataResult().succeeds(null);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    // endregion

    // region APC
    public DataResult parseApcApplyResult(String body) {

        if (body == null || body.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {

            JSONObject jObject = new JSONObject(body);
            int success = jObject.getInt("success");

            if (success != 1) {

                return parseFailure(jObject);

            } else {

                double discount = StcObject.readDouble(jObject, "discount", 0.0, false);
                // DECIMAL32 keeps 7 significant digits, rounding half-even. For example,
                // 12.3456789 becomes 12.34568 and 1234.56789 becomes 1234.568.
                BigDecimal discountAmount = BigDecimal.valueOf(discount).round(MathContext.DECIMAL32);
                return new DataResult().succeeds(discountAmount);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseApcRemoveResult(String body) {

        if (body == null || body.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {

            JSONObject jObject = new JSONObject(body);
            int success = jObject.getInt("success");

            if (success != 1) {

                return parseFailure(jObject);

            } else {

                return new DataResult().succeeds(null);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }
    // endregion

    // region Quickpay
    public DataResult parseQuickpayValidateNumber(String body) {

        if (body == null || body.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {

            JSONObject jObject = new JSONObject(body);
            int success = jObject.getInt("success");

            if (success != 1) {

                return parseFailure(jObject);

            } else {

                QuickpayValidateNumberResult quickpayValidateNumberResult = new QuickpayValidateNumberResult();

                quickpayValidateNumberResult.servicePackage = StcObject.readString(jObject, "service_package", true);
                quickpayValidateNumberResult.serviceType = StcObject.readString(jObject, "service_type", true);

                // Missing minimums become -1, not the ZERO the fields start with, so callers can
                // tell "absent" from "zero".
                double doublePostpaid = StcObject.readDouble(jObject, "minimum_postpaid_amount", -1.0, false);
                quickpayValidateNumberResult.minimumPostpaidAmount = BigDecimal.valueOf(doublePostpaid);

                double doublePrepaid = StcObject.readDouble(jObject, "minimum_prepaid_amount", -1.0, false);
                quickpayValidateNumberResult.minimumPrepaidAmount = BigDecimal.valueOf(doublePrepaid);

                // recharge_amounts is read as an array first. Only when it is not an array is the
                // object form tried, and any other type leaves all three lists empty.
                if (jObject.has("recharge_amounts") && !jObject.isNull("recharge_amounts")) {

                    JSONArray jsonArray = jObject.optJSONArray("recharge_amounts");

                    if (jsonArray != null) {

                        for (int i = 0; i < jsonArray.length(); i++) {

                            try {

                                JSONObject jsonArrayObject = jsonArray.getJSONObject(i);
                                RechargeAmount amount = RechargeAmount.createObject(jsonArrayObject);

                                quickpayValidateNumberResult.rechargeAmounts.add(amount);

                                // An amount is split by validity. One with both voice and
                                // broadband validity adds two entries to allRechargeAmounts, voice
                                // first. One with neither stays only in rechargeAmounts.
                                if (amount.getValidityVoice() > -1) {

                                    RechargeAmount voiceAmount = RechargeAmount.createVoice(amount);
                                    quickpayValidateNumberResult.voiceRechargeAmounts.add(voiceAmount);
                                    quickpayValidateNumberResult.allRechargeAmounts.add(voiceAmount);
                                }

                                if (amount.getValidityBroadband() > -1) {

                                    RechargeAmount bbAmount = RechargeAmount.createBB(amount);
                                    quickpayValidateNumberResult.bbRechargeAmounts.add(bbAmount);
                                    quickpayValidateNumberResult.allRechargeAmounts.add(bbAmount);
                                }

                            } catch (Exception e) {

                                if (Environment.STAGING) {

                                    throw e;
                                }
                            }
                        }

                    } else {

                        // recharge_amounts may also be an object whose values are the amounts. The
                        // keys are ignored, and the order follows the JSONObject's key iteration.
                        if (jObject.optJSONObject("recharge_amounts") != null) {

                            JSONObject jObjectAmounts = jObject.getJSONObject("recharge_amounts");
                            Iterator<String> iterator = jObjectAmounts.keys();
                            while (iterator.hasNext()) {

                                String key = iterator.next();
                                try {

                                    JSONObject jObjectItem = jObjectAmounts.getJSONObject(key);

                                    RechargeAmount amount = RechargeAmount.createObject(jObjectItem);

                                    quickpayValidateNumberResult.rechargeAmounts.add(amount);

                                    if (amount.getValidityVoice() > -1) {

                                        RechargeAmount voiceAmount = RechargeAmount.createVoice(amount);
                                        quickpayValidateNumberResult.voiceRechargeAmounts.add(voiceAmount);
                                        quickpayValidateNumberResult.allRechargeAmounts.add(voiceAmount);
                                    }

                                    if (amount.getValidityBroadband() > -1) {

                                        RechargeAmount bbAmount = RechargeAmount.createBB(amount);
                                        quickpayValidateNumberResult.bbRechargeAmounts.add(bbAmount);
                                        quickpayValidateNumberResult.allRechargeAmounts.add(bbAmount);
                                    }

                                } catch (Exception e) {

                                    if (Environment.STAGING) {

                                        throw e;
                                    }
                                }
                            }
                        }
                    }
                }

                return new DataResult().succeeds(quickpayValidateNumberResult);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }
    // endregion

    // region Roaming PAYG
    public DataResult parseRoamingPaygStatusNative(String body) {

        if (body == null || body.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {

            JSONObject jObject = new JSONObject(body);
            int success = jObject.getInt("success");

            if (success != 1) {

                return parseFailure(jObject);

            } else {

                // Boxed so the result holds an Integer. A missing paygo_status yields 0.
                Integer status = StcObject.readInteger(jObject, "paygo_status", 0, false);
                return new DataResult().succeeds(status);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseRoamingPaygManageNative(String body) {

        if (body == null || body.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {

            JSONObject jObject = new JSONObject(body);
            int success = jObject.getInt("success");

            if (success != 1) {

                return parseFailure(jObject);

            } else {

                return new DataResult().succeeds(null);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }
    // endregion

    // region Non-telco vouchers
    public DataResult parseNonTelcoVouchersNative(String body) {

        if (body == null || body.isEmpty()) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {

            JSONObject jObject = new JSONObject(body);
            int success = jObject.getInt("success");

            if (success != 1) {

                return parseFailure(jObject);

            } else {

                MerchantsResult localResult = new MerchantsResult();

                localResult.servicePackage = StcObject.readString(jObject, "service_package", false);
                localResult.serviceType = StcObject.readString(jObject, "service_type", false);
                localResult.rechargeNtoBanner = StcObject.readString(jObject, "recharge_nontelco_banner", false);
                localResult.expiryDays = StcObject.readString(jObject, "expiry_days", false);
                localResult.navBarBanner = StcObject.readString(jObject, "navbar_banner", false);
                localResult.rewardsActive = StcObject.readBoolean(jObject, "rewards_active", false);
                localResult.nudgeType = StcObject.readString(jObject, "nudge_type", false);

                // A missing or non-array merchants_deals leaves the merchant list empty and the
                // parse still succeeds.
                JSONArray jsonArrayMerchants = jObject.optJSONArray("merchants_deals");
                if (jsonArrayMerchants != null) {

                    for (int i = 0; i < jsonArrayMerchants.length(); i++) {

                        try {

                            Merchant merchant = Merchant.fromJSONObject(jsonArrayMerchants.getJSONObject(i));

                            // Every merchant gets the same expiry_days value from the root of the
                            // response.
                            merchant.setExclusiveRewardsExpiry(localResult.expiryDays);
                            localResult.merchants.add(merchant);

                        } catch (Exception e) {

                            if (Environment.STAGING) {

                                throw e;
                            }
                        }
                    }
                }

                return new DataResult().succeeds(localResult);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseRedeemNonTelcoVoucherNative(String body) {

        if (body == null || body.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        try {

            JSONObject jObject = new JSONObject(body);
            int success = jObject.getInt("success");

            if (success != 1) {

                return parseFailure(jObject);

            } else {

                DigitalMerchantRedeemResult digitalMerchantRedeemResult = new DigitalMerchantRedeemResult();

                digitalMerchantRedeemResult.code = StcObject.readString(jObject, "code", true);

                digitalMerchantRedeemResult.date = StcObject.readString(jObject, "date", false);
                // A missing or empty date is replaced with today's device date in yyyy-MM-dd form,
                // so date is never null or empty on success.
                digitalMerchantRedeemResult.date = (digitalMerchantRedeemResult.date == null || digitalMerchantRedeemResult.date.length() == 0 ? Environment.getDateTimeForPayment(new Date().getTime(), "yyyy-MM-dd") : digitalMerchantRedeemResult.date);

                digitalMerchantRedeemResult.link = StcObject.readString(jObject, "link", false);

                return new DataResult().succeeds(digitalMerchantRedeemResult);
            }

        } catch (Exception e) {
            return new DataResult(e);
        }
    }
    // endregion

    /**
     * Error payload for APIERROR results. Every field starts empty or 0. The save-card path fills
     * only mapErrors, with one "cc_message" entry.
     */
    public static class APIError {
        public HashMap<String, String> mapErrors = null;
        public String errorTitle = null;
        public String errorBody = null;
        public String buttons = null;
        public String category = null;
        public String icon = null;
        public int errorCode = 0;
    }

    /**
     * Tags read from the feed always start unselected.
     */
    public static class MerchantFilterTag {
        public String tagID;
        public String tagName;
        public boolean selected = false;
    }

    public static class ManagePaymentsResult {
        public ArrayList<PaymentMethod> paymentMethods = new ArrayList<PaymentMethod>();
    }

    /**
     * allCards holds each card once, in promoted order. allCardsRows groups those cards into rows
     * in the same order.
     */
    public static class DigitalGiftCardsResult {
        public ArrayList<StcLine> lines = new ArrayList<StcLine>();
        public ArrayList<DigitalGiftCardCategory> cardCategories = new ArrayList<DigitalGiftCardCategory>();
        public ArrayList<DigitalGiftCard> allCards = new ArrayList<DigitalGiftCard>();
        public ArrayList<DigitalGiftCardsRow> allCardsRows = new ArrayList<DigitalGiftCardsRow>();

        public HashMap<String, ArrayList<DigitalGiftCardsRow>> mapCardsCategoriesRows = new HashMap<String, ArrayList<DigitalGiftCardsRow>>();
    }

    public static class DigitalGiftCardPaymentResult {
        public String transactionId;
        public String msisdn = null;
        public String country;
        public String productName;
        public BigDecimal price;
        public int statusCode;
        public String statusDescription;
    }


    public DataResult parseNonTelcoOffersNative(String jsonString) {
        if (jsonString == null || jsonString.isEmpty())
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // A missing "success" key throws and ends in the exception result rather than in
            // parseFailure.
            if (jsonObject.getInt("success") != 1)
                return parseFailure(jsonObject);

            MerchantsResult merchantsResult = new MerchantsResult();

            // A maintenance message replaces the regular content.
            try {
                // If building the message throws, the error is swallowed and the regular content
                // is parsed instead.
                JSONObject objMessage = jsonObject.optJSONObject("maintenance_message");
                if (objMessage != null) {
                    merchantsResult.maintenanceMessage = GlobalMessage.createMaintenanceMessage(objMessage);
                    return new DataResult().succeeds(merchantsResult);
                }
            } catch (Exception ignored) {
            }

            merchantsResult.servicePackage = StcObject.readString(jsonObject, "service_package", false);
            merchantsResult.serviceType = StcObject.readString(jsonObject, "service_type", false);
            merchantsResult.rechargeNtoBanner = StcObject.readString(jsonObject, "recharge_nontelco_banner", false);
            merchantsResult.expiryDays = StcObject.readString(jsonObject, "expiry_days", false);
            merchantsResult.navBarBanner = StcObject.readString(jsonObject, "navbar_banner", false);
            merchantsResult.navBarBannerBg = StcObject.readColorString(jsonObject, "navbar_bg_color", "#F43E67", false);
            merchantsResult.rewardsActive = StcObject.readBoolean(jsonObject, "rewards_active", false);
            merchantsResult.nudgeType = StcObject.readString(jsonObject, "nudge_type", false);
            merchantsResult.guestFreeTrialExpired = StcObject.readBoolean(jsonObject, "trial_period_expired", false);

            JSONArray arrayTempCats = jsonObject.optJSONArray("categories");
            if (arrayTempCats != null) {
                for (int i = 0; i < arrayTempCats.length(); i++) {
                    try {
                        Category tempCategory = Category.fromJson(arrayTempCats.getJSONObject(i));
                        // Parsing the same object twice gives the near-by list its own Category
                        // instances, so the counts added through mapCategories below never show up
                        // in categoriesNearBy. A later category with a repeated code replaces the
                        // earlier one in both maps, but both stay in the lists.
                        Category tempCategoryNearBy = Category.fromJson(arrayTempCats.getJSONObject(i));
                        merchantsResult.categories.add(tempCategory);
                        merchantsResult.categoriesNearBy.add(tempCategoryNearBy);
                        merchantsResult.mapCategories.put(tempCategory.getCode(), tempCategory);
                        merchantsResult.mapCategoriesNearBy.put(tempCategoryNearBy.getCode(), tempCategoryNearBy);
                    } catch (Exception e) {
                        // In staging the error escapes to the outer catch and the whole response
                        // fails. Elsewhere the bad entry is skipped and parsing goes on. The other
                        // per-entry catches in this class behave the same way.
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
            }

            HashMap<String, Merchant> tempMapMerchants = new HashMap<String, Merchant>();

            JSONArray arrayTempMerchants = jsonObject.optJSONArray("merchants_deals");
            if (arrayTempMerchants != null) {
                for (int i = 0; i < arrayTempMerchants.length(); i++) {
                    try {
                        Merchant tempMerchant = Merchant.fromJSONObject(arrayTempMerchants.getJSONObject(i));
                        tempMerchant.setExclusiveRewardsExpiry(merchantsResult.expiryDays);
                        if (tempMerchant.hasRedeemedTickets()) {
                            merchantsResult.redeemedMerchants.add(tempMerchant);
                        }
                        merchantsResult.merchants.add(tempMerchant);
                        // The first merchant seen for an id is the one the near-by list reuses.
                        // Later duplicates are still appended to merchants.
                        if (!tempMapMerchants.containsKey(tempMerchant.getId())) {
                            tempMapMerchants.put(tempMerchant.getId(), tempMerchant);
                        }
                        // Only categories parsed above get counted, so categories must be read
                        // before merchants. A merchant with an unknown category code adds to no
                        // count.
                        if (merchantsResult.mapCategories.containsKey(tempMerchant.getCategory())) {
                            merchantsResult.mapCategories.get(tempMerchant.getCategory()).addCount();
                        }
                    } catch (Exception e) {
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
            }

            JSONArray arrayTempCards = jsonObject.optJSONArray("cards");
            if (arrayTempCards != null) {
                for (int i = 0; i < arrayTempCards.length(); i++) {
                    try {
                        Merchant tempCard = Merchant.fromAccountSummaryJSONObject(arrayTempCards.getJSONObject(i));
                        tempCard.setExclusiveRewardsExpiry(merchantsResult.expiryDays);
                    } catch (Exception e) {
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
            }

            // Ascending, so merchants with the fewest redeemed tickets come first. Equal counts
            // keep feed order.
            Collections.sort(merchantsResult.redeemedMerchants, new Comparator<Merchant>() {
                @Override
                public int compare(Merchant o1, Merchant o2) {
                    return Integer.compare(o1.getTotalRedeemedTickets(), o2.getTotalRedeemedTickets());
                }
            });

            JSONArray arrayTempBanners = jsonObject.optJSONArray("rewards_banners");
            if (arrayTempBanners != null) {
                for (int i = 0; i < arrayTempBanners.length(); i++) {
                    try {
                        RewardBanner tempBanner = RewardBanner.fromJSONObject(arrayTempBanners.getJSONObject(i));
                        merchantsResult.banners.add(tempBanner);
                    } catch (Exception e) {
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
            }

            // The comparison is on text, so a sort value "10" comes before "2". Ties keep feed
            // order because Collections.sort is stable.
            Collections.sort(merchantsResult.banners, new Comparator<RewardBanner>() {
                @Override
                public int compare(RewardBanner o1, RewardBanner o2) {
                    return o1.getSort().compareToIgnoreCase(o2.getSort());
                }
            });

            // These entries have no per-entry catch. One keyword without a "title" makes the whole
            // parse return the exception.
            JSONArray arraySearchKeywords = jsonObject.optJSONArray("search_keywords");
            if (arraySearchKeywords != null) {
                for (int i = 0; i < arraySearchKeywords.length(); i++) {
                    merchantsResult.searchKeywords.add(arraySearchKeywords.getJSONObject(i).getString("title"));
                }
            }

            JSONArray arrayRecommendedRechargeAmounts = jsonObject.optJSONArray("recommended_recharge_amounts");
            if (arrayRecommendedRechargeAmounts != null) {
                for (int i = 0; i < arrayRecommendedRechargeAmounts.length(); i++) {
                    try {
                        RechargeAmount tempRechargeAmount = RechargeAmount.createObject(arrayRecommendedRechargeAmounts.getJSONObject(i));
                        // An amount can be added twice, once as voice and once as broadband, when
                        // both checks pass. A validity of -1 keeps it out for that kind, while 0
                        // is accepted.
                        if (merchantsResult.isVoice() && tempRechargeAmount.getValidityVoice() > -1) {
                            RechargeAmount tempRechargeAmountClone = RechargeAmount.createVoice(tempRechargeAmount);
                            merchantsResult.recommendedRechargeAmounts.add(tempRechargeAmountClone);
                        }
                        if (merchantsResult.isBroadband() && tempRechargeAmount.getValidityBroadband() > -1) {
                            RechargeAmount tempRechargeAmountClone = RechargeAmount.createBB(tempRechargeAmount);
                            merchantsResult.recommendedRechargeAmounts.add(tempRechargeAmountClone);
                        }
                    } catch (Exception e) {
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
            }

            // When a near-by merchant's id matches one from merchants_deals, the instance parsed
            // there is reused, so both lists share one object. This depends on merchants_deals
            // being read first.
            JSONArray arrayTempNearbyMerchants = jsonObject.optJSONArray("nearby_merchants");
            if (arrayTempNearbyMerchants != null) {
                for (int i = 0; i < arrayTempNearbyMerchants.length(); i++) {
                    try {
                        Merchant tempMerchant = Merchant.fromJSONObject(arrayTempNearbyMerchants.getJSONObject(i));
                        if (tempMapMerchants.containsKey(tempMerchant.getId())) {
                            tempMerchant = tempMapMerchants.get(tempMerchant.getId());
                        }
                        merchantsResult.nearbyMerchants.add(tempMerchant);
                    } catch (Exception e) {
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
            }

            JSONArray arrayMerchantTags = jsonObject.optJSONArray("merchant_filter_tags");
            if(arrayMerchantTags != null){
                for(int i=0; i<arrayMerchantTags.length(); i++) {
                    try {
                        // Each tag comes as an array and only its first object is read. An empty
                        // inner array throws and the tag is dropped.
                        String tagId = arrayMerchantTags.getJSONArray(i).getJSONObject(0).getString("tag_id");
                        String tagName = arrayMerchantTags.getJSONArray(i).getJSONObject(0).getString("tag_name");
                        MerchantFilterTag merchantFilterTag = new MerchantFilterTag();
                        merchantFilterTag.tagID = tagId;
                        merchantFilterTag.tagName = tagName;
                        merchantsResult.merchantFilterTags.add(merchantFilterTag);
                    } catch (Exception e) {
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
            }

            return new DataResult().succeeds(merchantsResult);
        } catch (Exception ex) {
            return new DataResult(ex);
        }
    }

    public DataResult parseRedeemNonTelcoOfferNative(String jsonString) {
        if (jsonString == null || jsonString.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.getInt("success") != 1) {
                // -1000 marks a missing count. 0 gives MAXED_OUT, 1 or more gives TRY_AGAIN, and
                // missing or negative values fall through to parseFailure.
                int numAttempts = StcObject.readInteger(jsonObject, "attempts", -1000, false);
                if (numAttempts == 0) return new DataResult(DataResult.DATACODE.MAXED_OUT);
                else if (numAttempts > 0) return new DataResult(DataResult.DATACODE.TRY_AGAIN);
                return parseFailure(jsonObject);
            }
            String date = StcObject.readString(jsonObject, "date", false);
            // Without a server date, the device's current date is used in yyyy-MM-dd form.
            if (date == null || date.length() == 0) {
                date = Environment.getDateTimeForPayment(new Date().getTime(), "yyyy-MM-dd");
            }
            return new DataResult().succeeds(date);
        } catch (Exception ex) {
            return new DataResult(ex);
        }
    }

    public DataResult parseRedeemNonTelcoOfferDmNative(String jsonString) {
        if (jsonString == null || jsonString.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }
            DigitalMerchantRedeemResult redeemResult = new DigitalMerchantRedeemResult();

            redeemResult.code = StcObject.readString(jsonObject, "code", true);
            redeemResult.date = StcObject.readString(jsonObject, "date", false);

            if (redeemResult.date == null || redeemResult.date.length() == 0) {
                // Same fallback as for the plain redeem: the device's current date in yyyy-MM-dd
                // form.
                redeemResult.date = Environment.getDateTimeForPayment(new Date().getTime(), "yyyy-MM-dd");
            }

            return new DataResult().succeeds(redeemResult);
        } catch (Exception ex) {
            return new DataResult(ex);
        }
    }

    public DataResult parseDigitalGiftCardsResult(String jsonString) {
        if (jsonString == null || jsonString.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }

            DigitalGiftCardsResult digitalGiftCardsResult = new DigitalGiftCardsResult();

            JSONArray arrayTempLines = jsonObject.optJSONArray("msisdns");
            // Unlike "msisdns", "cards_by_category" is mandatory. Without it getJSONArray throws
            // and the whole result is the exception.
            JSONArray arrayGiftCardCategories = jsonObject.getJSONArray("cards_by_category");

            if (arrayTempLines != null) {
                for (int i = 0; i < arrayTempLines.length(); i++) {
                    try {
                        StcLine tempLine = StcLine.createObject(arrayTempLines.getJSONObject(i));
                        digitalGiftCardsResult.lines.add(tempLine);
                    } catch (Exception e) {
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
            }

            for (int i = 0; i < arrayGiftCardCategories.length(); i++) {
                try {
                    DigitalGiftCardCategory digitalGiftCardCategory = DigitalGiftCardCategory.createObject(arrayGiftCardCategories.getJSONObject(i));

                    // Cards are ordered inside each category before they are gathered into
                    // allCards.
                    digitalGiftCardCategory.sortByPromoted();

                    digitalGiftCardsResult.cardCategories.add(digitalGiftCardCategory);
                } catch (Exception e) {
                    if (Environment.STAGING) {
                        throw e;
                    }
                }
            }

            HashMap<String, DigitalGiftCard> mapCards = new HashMap<String, DigitalGiftCard>();

            for (DigitalGiftCardCategory digitalGiftCardCategory : digitalGiftCardsResult.cardCategories) {
                for (DigitalGiftCard digitalGiftCard : digitalGiftCardCategory.getCards()) {
                    // A card listed under several categories is kept once, keyed by name. The
                    // first category in feed order supplies the instance.
                    if (!mapCards.containsKey(digitalGiftCard.getName())) {
                        mapCards.put(digitalGiftCard.getName(), digitalGiftCard);
                        digitalGiftCardsResult.allCards.add(digitalGiftCard);
                    }
                }
            }

            // Categories are sorted only after allCards is built, so this order does not change
            // which instance is kept for a repeated name.
            Collections.sort(digitalGiftCardsResult.cardCategories, new Comparator<DigitalGiftCardCategory>() {
                @Override
                public int compare(DigitalGiftCardCategory o1, DigitalGiftCardCategory o2) {
                    return Long.compare(o1.getSortOrder(), o2.getSortOrder());
                }
            });

            // Descending by promoted, since o2 is compared before o1. The sort is stable, so equal
            // values keep the order in which cards were collected.
            Collections.sort(digitalGiftCardsResult.allCards, new Comparator<DigitalGiftCard>() {
                @Override
                public int compare(DigitalGiftCard o1, DigitalGiftCard o2) {
                    return Integer.compare(o2.getPromoted(), o1.getPromoted());
                }
            });

            DigitalGiftCardsRow digitalGiftCardsRow = new DigitalGiftCardsRow();

            for (DigitalGiftCard digitalGiftCard : digitalGiftCardsResult.allCards) {
                if (!digitalGiftCardsRow.addCard(digitalGiftCard)) {
                    digitalGiftCardsResult.allCardsRows.add(digitalGiftCardsRow);
                    digitalGiftCardsRow = new DigitalGiftCardsRow();
                }
            }

            // The last row is added only when hasFirstCard() is true, so an empty card list gives
            // no rows.
            if (digitalGiftCardsRow.hasFirstCard()) {
                digitalGiftCardsResult.allCardsRows.add(digitalGiftCardsRow);
            }

            return new DataResult().succeeds(digitalGiftCardsResult);
        } catch (Exception ex) {
            return new DataResult(ex);
        }
    }

    public DataResult parseDigitalGiftCardDetailsResult(String jsonString) {
        if (jsonString == null || jsonString.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }

            DigitalGiftCardDetails digitalGiftCardDetails = DigitalGiftCardDetails.createObject(jsonObject);

            return new DataResult().succeeds(digitalGiftCardDetails);
        } catch (Exception ex) {
            return new DataResult(ex);
        }
    }

    public DataResult parseDigitalGiftCardSubmitPaymentNative(String jsonString) {
        if (jsonString == null || jsonString.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }

            String transactionID = StcObject.readString(jsonObject, "transaction_id", false);
            Object resultObject = null;

            // The presence of transaction_id decides the payload type. Without it, the payment
            // continues through the gateway and a PaymentNewCardResult is returned, so callers
            // must check the type of the data.
            if (transactionID == null) {
                PaymentNewCardResult paymentNewCardResult = new PaymentNewCardResult();

                paymentNewCardResult.redirectUrl = StcObject.readString(jsonObject, "redirect_url", true);
                paymentNewCardResult.cancelUrl = StcObject.readString(jsonObject, "cancel_url", true);
                paymentNewCardResult.paymentForm = StcObject.readString(jsonObject, "payment_form", true);

                resultObject = paymentNewCardResult;
            } else {
                int giftCardSuccess = StcObject.readInteger(jsonObject, "giftcard_success", -1, false);

                DigitalGiftCardPaymentResult digitalGiftCardPaymentResult = new DigitalGiftCardPaymentResult();

                digitalGiftCardPaymentResult.transactionId = StcObject.readString(jsonObject, "transaction_id", false);
                digitalGiftCardPaymentResult.msisdn = StcObject.readString(jsonObject, "msisdn", false);
                digitalGiftCardPaymentResult.country = StcObject.readString(jsonObject, "country", false);
                digitalGiftCardPaymentResult.productName = StcObject.readString(jsonObject, "product_name", false);
                // BigDecimal.valueOf goes through Double.toString, so 2.5 stays 2.5 rather than
                // its exact binary expansion. A missing price becomes 0.0.
                digitalGiftCardPaymentResult.price = BigDecimal.valueOf(StcObject.readDouble(jsonObject, "price", 0.0, false));
                digitalGiftCardPaymentResult.statusCode = StcObject.readInteger(jsonObject, "status_code", 0, false);
                digitalGiftCardPaymentResult.statusDescription = StcObject.readString(jsonObject, "status_description", false);

                // A giftcard_success of 0 is reported as TRANSACTION_ERROR but still carries the
                // parsed details. A missing value (-1) counts as success.
                if (giftCardSuccess == 0) {
                    DataResult dataResult = new DataResult(DataResult.DATACODE.TRANSACTION_ERROR);
                    dataResult.setData(digitalGiftCardPaymentResult);
                    return dataResult;
                }

                resultObject = digitalGiftCardPaymentResult;
            }

            return new DataResult().succeeds(resultObject);
        } catch (Exception ex) {
            return new DataResult(ex);
        }
    }

    public DataResult parseDigitalGiftCardPaymentStatusNative(String jsonString) {
        if (jsonString == null || jsonString.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            if (jsonObject.getInt("success") != 1) {
                DataResult dataResult = parseFailure(jsonObject);

                // The result parseFailure built is kept and only its code is replaced.
                int giftCardSuccess = StcObject.readInteger(jsonObject, "giftcard_success", -1, false);

                if (giftCardSuccess == 0) {
                    dataResult.setCode(DataResult.DATACODE.TRANSACTION_ERROR);
                }

                return dataResult;
            }

            PaymentStatusResult paymentStatusResult = new PaymentStatusResult();

            int giftCardSuccess = StcObject.readInteger(jsonObject, "giftcard_success", -1, false);

            // Here the error carries no data, unlike the submit response.
            if (giftCardSuccess == 0) {
                return new DataResult(DataResult.DATACODE.TRANSACTION_ERROR);
            }

            // Only these four fields are filled. The rest keep their defaults of -1, null or
            // false.
            paymentStatusResult.transactionSuccess = StcObject.readInteger(jsonObject, "transaction_success", -1, false);
            paymentStatusResult.email = StcObject.readString(jsonObject, "email", false);
            paymentStatusResult.registerCCMessage = StcObject.readString(jsonObject, "registercc_message", false);
            paymentStatusResult.transactionID = StcObject.readString(jsonObject, "transaction_id", false);

            return new DataResult().succeeds(paymentStatusResult);
        } catch (Exception ex) {
            return new DataResult(ex);
        }
    }

    public DataResult parseManagePaymentMethodsResult(String jsonString) {
        if (jsonString == null || jsonString.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }

            ManagePaymentsResult managePaymentResult = new ManagePaymentsResult();

            // "payment_methods" may come either as an array or as an object keyed by method id.
            if (jsonObject.has("payment_methods") && !jsonObject.isNull("payment_methods")) {
                // A missing or null "payment_methods" leaves the list empty and still succeeds.
                JSONArray jsonArrayPaymentMethods = jsonObject.optJSONArray("payment_methods");
                if (jsonArrayPaymentMethods != null) {
                    for (int i = 0; i < jsonArrayPaymentMethods.length(); i++) {
                        try {

                            PaymentMethod paymentMethod = PaymentMethod.createObjectForManage(jsonArrayPaymentMethods.getJSONObject(i));
                            managePaymentResult.paymentMethods.add(paymentMethod);
                        } catch (Exception e) {
                            if (Environment.STAGING) {
                                throw e;
                            }
                        }
                    }
                } else {
                    // Reached when the value is not an array. Anything but an object throws here
                    // and fails the whole parse. Each key is passed to createObjectForManage as
                    // the method id.
                    JSONObject jsonObjectPaymentMethods = jsonObject.getJSONObject("payment_methods");

                    for (Iterator<String> iter = jsonObjectPaymentMethods.keys(); iter.hasNext(); ) {
                        String key = iter.next();

                        try {
                            PaymentMethod paymentMethod = PaymentMethod.createObjectForManage(jsonObjectPaymentMethods.getJSONObject(key), key);
                            managePaymentResult.paymentMethods.add(paymentMethod);
                        } catch (Exception e) {
                            if (Environment.STAGING) {
                                throw e;
                            }
                        }
                    }
                }


            }

            return new DataResult().succeeds(managePaymentResult);
        } catch (Exception ex) {
            return new DataResult(ex);
        }
    }

    public DataResult parsePaymentMethodsGatewayResult(String jsonString) {
        if (jsonString == null || jsonString.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }

            PaymentNewCardResult paymentNewCardResult = new PaymentNewCardResult();

            paymentNewCardResult.redirectUrl = StcObject.readString(jsonObject, "redirect_url", true);
            paymentNewCardResult.cancelUrl = StcObject.readString(jsonObject, "cancel_url", true);
            paymentNewCardResult.paymentForm = StcObject.readString(jsonObject, "payment_form", true);

            return new DataResult().succeeds(paymentNewCardResult);
        } catch (Exception ex) {
            return new DataResult(ex);
        }
    }

    public DataResult parseSavePaymentMethodResult(String jsonString) {
        if (jsonString == null || jsonString.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.getInt("success") != 1) {
                // This defaults to true, so only an explicit false counts as a card save failure.
                // The error then carries just the "cc_message" entry.
                boolean ccSaveStatus = StcObject.readBoolean(jsonObject, "cc_save_status", true, false);
                String ccSaveMessage = StcObject.readString(jsonObject, "cc_save_message", false);
                if (!ccSaveStatus) {
                    APIError result = new APIError();
                    result.mapErrors = new HashMap<String, String>();
                    result.mapErrors.put("cc_message", ccSaveMessage);
                    return new DataResult(DataResult.DATACODE.APIERROR, result);
                }

                return parseFailure(jsonObject);
            }

            // Even with success set to 1 the card may not have been saved, so the same check runs
            // again.
            boolean ccSaveStatus = StcObject.readBoolean(jsonObject, "cc_save_status", true, false);
            String ccSaveMessage = StcObject.readString(jsonObject, "cc_save_message", false);

            if (!ccSaveStatus) {
                APIError result = new APIError();
                result.mapErrors = new HashMap<String, String>();
                result.mapErrors.put("cc_message", ccSaveMessage);
                return new DataResult(DataResult.DATACODE.APIERROR, result);
            }

            // Success carries no data.
            return new DataResult().succeeds(null);
        } catch (Exception ex) {
            return new DataResult(ex);
        }
    }

    public DataResult parseDeletePaymentMethodResult(String jsonString) {
        if (jsonString == null || jsonString.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }

            // Success carries no data; the caller only learns that the delete went through.
            return new DataResult().succeeds(null);
        } catch (Exception ex) {
            return new DataResult(ex);
        }
    }

    /**
     * Reads the order status step and the geolocation flag. Both come back false unless the
     * response sets them.
     */
    public DataResult parseOrderStatusResult(String jsonContent) {
        // Null or empty input is reported as a parse error without building a JSONObject.
        if (jsonContent == null || jsonContent.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        DataResult result;
        try {
            JSONObject jsonObj = new JSONObject(jsonContent);
            int success = jsonObj.getInt("success");

            // Any value other than 1 is a server-side failure and goes to parseFailure. A missing
            // or non-numeric "success" makes getInt throw, and the catch turns that into an
            // exception result.
            if (success != 1) {
                return parseFailure(jsonObj);
            }

            OrderStatusResult myOrders = new OrderStatusResult();
            int orderStatusStep = StcObject.readInteger(jsonObj, "eshop_order_status_step", 0, false);
            // The order counts as completed only when the step is exactly 4; any other value gives
            // false.
            myOrders.completed = orderStatusStep == 4;
            myOrders.geoAllowDownload = StcObject.readBoolean(jsonObj, "geolocation_allowed", false, false);

            result = new DataResult().succeeds(myOrders);
        } catch (Exception e) {
            result = new DataResult(e);
        }
        return result;
    }

    /**
     * Builds the order list and the status title map. Orders without cart items are left out, so
     * an empty list can still be a success.
     */
    public DataResult parseMyOrdersResult(String jsonContent) {
        if (jsonContent == null || jsonContent.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        DataResult result;
        try {
            JSONObject jsonObj = new JSONObject(jsonContent);
            int success = jsonObj.getInt("success");

            if (success != 1) {
                return parseFailure(jsonObj);
            }
            MyOrdersResult myOrders = new MyOrdersResult();

            // The has and isNull checks reject both an absent key and an explicit JSON null.
            // optJSONObject then returns null for any other non-object value, so the titles map is
            // left empty.
            if (jsonObj.has("order_status_titles") && !jsonObj.isNull("order_status_titles")) {


                JSONObject mapStatusitle = jsonObj.optJSONObject("order_status_titles");
                if (mapStatusitle != null) {
                    Iterator<String> keys = mapStatusitle.keys();
                    while (keys.hasNext()) {
                        try {
                            // Status titles are keyed by integer strings. A key that does not
                            // parse as an int throws here and is skipped, except on staging, where
                            // it is rethrown and fails the whole result. Keys such as "1" and "01"
                            // both become 1, and containsKey keeps whichever the iterator yields
                            // first.
                            Integer key = Integer.parseInt(keys.next());
                            if (!myOrders.mapStatusNames.containsKey(key))
                                myOrders.mapStatusNames.put(key, mapStatusitle.getString(key.toString()));
                        } catch (Exception e) {
                            if (Environment.STAGING) throw e;
                        }
                    }
                }
            }

            if (jsonObj.has("myorders") && !jsonObj.isNull("myorders")) {
                // The "myorders" value may be an array of orders or an object whose values are
                // orders. optJSONArray returns null for an object, so the else branch handles the
                // keyed form. Any other type makes getJSONObject throw, and the outer catch turns
                // the whole response into an error result.
                JSONArray arrOrders = jsonObj.optJSONArray("myorders");
                if (arrOrders != null) {
                    // myorders are included in ARRAY
                    JSONObject jObjOrder, jObjeOrders;
                    for (int i = 0; i < arrOrders.length(); i++) {
                        try {
                            jObjOrder = arrOrders.getJSONObject(i);
                            Order order = Order.createObject(jObjOrder);
                            JSONArray arrJOrders = arrOrders.getJSONObject(i).optJSONArray("orders");
                            if (arrJOrders.length() > 0) {
                                for (int e1 = 0; e1 < arrJOrders.length(); e1++) {
                                    try {
                                        jObjeOrders = arrJOrders.getJSONObject(e1);
                                        ParseProvider.EoaCart cart = new ParseProvider.EoaCart();
                                        this.fillCartItems(jObjeOrders.getJSONArray("items"), cart);
                                        Iterator<ParseProvider.EoaCartItem> e = cart.cartItems.iterator();
                                        while (e.hasNext()) {
                                            ParseProvider.EoaCartItem itemsItem = e.next();
                                            order.addCartItem(itemsItem, jObjeOrders);
                                        }
                                    } catch (Exception ex) {
                                        // On staging this rethrow also escapes the per-order
                                        // catch, which rethrows again, so one bad sub-order turns
                                        // the whole response into an error. Elsewhere only that
                                        // sub-order's items are lost.
                                        if (Environment.STAGING) throw ex;
                                    }
                                }
                                // An order is kept only if its sub-orders added at least one cart
                                // item. An order with an empty "orders" array never reaches this
                                // line, so it is dropped too.
                                if (order.getItemsCount() > 0) myOrders.myOrders.add(order);
                            }
                        } catch (Exception e) {
                            if (Environment.STAGING) throw e;
                        }
                    }
                } else {
                    //ORGANIZED OBJECT
                    JSONObject jObjOrders = jsonObj.getJSONObject("myorders");

                    Iterator<String> keys = jObjOrders.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        try {
                            Order order = Order.createObject(jObjOrders.getJSONObject(key));
                            JSONObject jObjeOrders;
                            JSONArray arrJOrders = jObjOrders.getJSONObject(key).optJSONArray("orders");
                            if (arrJOrders.length() > 0) {
                                for (int e1 = 0; e1 < arrJOrders.length(); e1++) {
                                    // In the keyed form a failing sub-order is skipped in every
                                    // environment, unlike the array form.
                                    try {
                                        jObjeOrders = arrJOrders.getJSONObject(e1);
                                        ParseProvider.EoaCart cart = new ParseProvider.EoaCart();
                                        this.fillCartItems(jObjeOrders.getJSONArray("items"), cart);
                                        Iterator<ParseProvider.EoaCartItem> e = cart.cartItems.iterator();
                                        while (e.hasNext()) {
                                            ParseProvider.EoaCartItem itemsItem = e.next();
                                            order.addCartItem(itemsItem, jObjeOrders);
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                                if (order.getItemsCount() > 0) myOrders.myOrders.add(order);
                            }

                        } catch (Exception e) {
                            if (Environment.STAGING) throw e;
                        }
                    }
                }
            }
            result = new DataResult().succeeds(myOrders);
        } catch (Exception e) {
            result = new DataResult(e);
        }

        return result;
    }

    public DataResult parseOrderTrackResult(String jsonContent) {
        if (jsonContent == null || jsonContent.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        DataResult result;
        try {
            JSONObject jsonObj = new JSONObject(jsonContent);
            int success = jsonObj.getInt("success");

            if (success != 1) {
                return parseFailure(jsonObj);
            }
            MyOrdersResult myOrders = new MyOrdersResult();

            if (jsonObj.has("order_status_titles") && !jsonObj.isNull("order_status_titles")) {


                JSONObject mapStatusitle = jsonObj.optJSONObject("order_status_titles");
                if (mapStatusitle != null) {
                    Iterator<String> keys = mapStatusitle.keys();
                    while (keys.hasNext()) {
                        try {
                            Integer key = Integer.parseInt(keys.next());
                            if (!myOrders.mapStatusNames.containsKey(key))
                                myOrders.mapStatusNames.put(key, mapStatusitle.getString(key.toString()));
                        } catch (Exception e) {
                            if (Environment.STAGING) throw e;
                        }
                    }
                }
            }

            // The response carries a single "order" object. The result reuses MyOrdersResult and
            // holds at most one order, and only if that order has items.
            if (jsonObj.has("order") && !jsonObj.isNull("order")) {
                JSONObject jObjOrder = jsonObj.optJSONObject("order");
                if (jObjOrder != null) {
                    try {
                        Order order = Order.createObject(jObjOrder);
                        JSONObject jObjeOrders;
                        JSONArray arrJOrders = jObjOrder.optJSONArray("orders");
                        if (arrJOrders.length() > 0) {
                            for (int e1 = 0; e1 < arrJOrders.length(); e1++) {
                                try {
                                    jObjeOrders = arrJOrders.getJSONObject(e1);
                                    ParseProvider.EoaCart cart = new ParseProvider.EoaCart();
                                    this.fillCartItems(jObjeOrders.getJSONArray("items"), cart);
                                    Iterator<ParseProvider.EoaCartItem> e = cart.cartItems.iterator();
                                    while (e.hasNext()) {
                                        ParseProvider.EoaCartItem itemsItem = e.next();
                                        order.addCartItem(itemsItem, jObjeOrders);
                                    }
                                } catch (Exception ex) {
                                    if (Environment.STAGING) throw ex;
                                }
                            }
                            if (order.getItemsCount() > 0) myOrders.myOrders.add(order);
                        }
                    } catch (Exception e) {
                        if (Environment.STAGING) throw e;
                    }
                }
            }
            result = new DataResult().succeeds(myOrders);
        } catch (Exception e) {
            result = new DataResult(e);
        }

        return result;
    }

    public DataResult parseFingerprintUploadNative(String jsonContent) {
        if (jsonContent == null || jsonContent.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        DataResult result;
        try {
            JSONObject jsonObj = new JSONObject(jsonContent);
            int success = jsonObj.getInt("success");

            if (success != 1) {
                return parseFailure(jsonObj);
            }
            // A successful upload carries no payload, so the data is null.
            return new DataResult().succeeds(null);
        } catch (Exception e) {
            result = new DataResult(e);
        }
        return result;
    }

    public DataResult parseChangeSimTypeNative(String jsonContent) {
        if (jsonContent == null || jsonContent.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        DataResult result;
        try {
            JSONObject jsonObj = new JSONObject(jsonContent);
            int success = jsonObj.getInt("success");

            if (success != 1) {
                return parseFailure(jsonObj);
            }
            return new DataResult().succeeds(null);
        } catch (Exception e) {
            result = new DataResult(e);
        }
        return result;
    }

    public DataResult parseSignatureUploadNative(String jsonContent) {
        if (jsonContent == null || jsonContent.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        DataResult result;
        try {
            JSONObject jsonObj = new JSONObject(jsonContent);
            int success = jsonObj.getInt("success");

            if (success != 1) {
                return parseFailure(jsonObj);
            }
            return new DataResult().succeeds(null);
        } catch (Exception e) {
            result = new DataResult(e);
        }
        return result;
    }

    public DataResult parseEsimProfileDetailsByOrderId(String jsonContent) {
        if (jsonContent == null || jsonContent.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        DataResult result;
        try {
            JSONObject jsonObj = new JSONObject(jsonContent);
            int success = jsonObj.getInt("success");

            if (success != 1) {
                return parseFailure(jsonObj);
            }
            EsimProfileDetails myProfile = new EsimProfileDetails();
            // Both download flags are kept as the ints received rather than turned into booleans.
            myProfile.allowDownload = StcObject.readInteger(jsonObj, "allow_download", 0, false);
            myProfile.allowGeoDownload  = StcObject.readInteger(jsonObj, "geolocation_allowed", 0, false);

            myProfile.activationCode = StcObject.readString(jsonObj, "ActivationCode", false);
            myProfile.simIccId = StcObject.readString(jsonObj, "SimIccid", false);

            result = new DataResult().succeeds(myProfile);
        } catch (Exception e) {
            result = new DataResult(e);
        }
        return result;
    }

    public DataResult parseReconnectionLinesResult(String jsonContent) {
        if (jsonContent == null || jsonContent.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        DataResult result;
        try {
            JSONObject jsonObj = new JSONObject(jsonContent);
            int success = jsonObj.getInt("success");

            if (success != 1) {
                return parseFailure(jsonObj);
            }
            ArrayList<Line> list = new ArrayList<>();

            JSONArray arrMsisdns = jsonObj.optJSONArray("msisdns");
            if (arrMsisdns != null) {
                for (int i = 0; i < arrMsisdns.length(); i++) {
                    // A malformed line is skipped so the others are still returned. On staging the
                    // exception propagates and the whole result fails.
                    try {
                        Line line = Line.fromJSONObject(arrMsisdns.getJSONObject(i));
                        list.add(line);
                    } catch (Exception e) {
                        if (Environment.STAGING) throw e;
                    }
                }
            }
            result = new DataResult().succeeds(list);
        } catch (Exception e) {
            result = new DataResult(e);
        }

        return result;
    }

    /**
     * Same as the line list above, but each line also records whether its own reconnection
     * succeeded.
     */
    public DataResult parseLineReconnectionResult(String jsonContent) {
        if (jsonContent == null || jsonContent.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        DataResult result;
        try {
            JSONObject jsonObj = new JSONObject(jsonContent);
            int success = jsonObj.getInt("success");

            if (success != 1) {
                return parseFailure(jsonObj);
            }
            ArrayList<Line> list = new ArrayList<>();

            JSONArray arrMsisdns = jsonObj.optJSONArray("msisdns");
            if (arrMsisdns != null) {
                for (int i = 0; i < arrMsisdns.length(); i++) {
                    try {
                        Line line = Line.fromJSONObject(arrMsisdns.getJSONObject(i));
                        // This per-line "success" is separate from the top-level flag; only a
                        // value of exactly 1 marks the line as reconnected.
                        int reconnectionSuccess = StcObject.readInteger(arrMsisdns.getJSONObject(i), "success", 0, false);
                        line.setReconnected(reconnectionSuccess == 1);
                        list.add(line);
                    } catch (Exception e) {
                        if (Environment.STAGING) throw e;
                    }
                }
            }
            result = new DataResult().succeeds(list);
        } catch (Exception e) {
            result = new DataResult(e);
        }

        return result;
    }

    public DataResult parseMyPlansResult(String jsonContent) {
        if (jsonContent == null || jsonContent.isEmpty()) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        DataResult result;
        try {
            JSONObject jsonObj = new JSONObject(jsonContent);
            int success = jsonObj.getInt("success");

            if (success != 1) {
                return parseFailure(jsonObj);
            }
            MyPlans myPlans = new MyPlans();
            myPlans.familyPlansLink = StcObject.readString(jsonObj, "family_plans_link", false);
            if (jsonObj.has("plans") && !jsonObj.isNull("plans")) {
                JSONArray plansArr = jsonObj.optJSONArray("plans");
                if (plansArr != null) {
                    for (int i = 0; i < plansArr.length(); i++) {
                        try {
                            com.selnenia.vivabahrain.feature.myplans.model.Plan plan = com.selnenia.vivabahrain.feature.myplans.model.Plan.createPlanFromJson(plansArr.getJSONObject(i));

                            // Each plan goes to exactly one list: family lines to familyPlans, all
                            // others to plans.
                            if (plan.isFamilyLine()) myPlans.familyPlans.add(plan);
                            else myPlans.plans.add(plan);
                        } catch (Exception e) {
                            if (Environment.STAGING) throw e;
                        }
                    }
                }
            }
            result = new DataResult().succeeds(myPlans);
        } catch (Exception e) {
            result = new DataResult(e);
        }

        return result;
    }

    public DataResult parseMyPrepaidPlanResult(HashMap<String, AddonBenefit> cache, String jsonContent) {
        if (jsonContent == null || jsonContent.isEmpty()) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        DataResult result;
        try {
            JSONObject jsonObj = new JSONObject(jsonContent);
            int success = jsonObj.getInt("success");

            if (success != 1) {
                return parseFailure(jsonObj);
            }
            ParseProvider.AddonsResult currentCampaign = null;
            // Active addons are parsed by parseAddonsNative from the same full response text.
            // Without an "active_addons" array, currentCampaign stays null and the result is
            // DATACODE.ERROR, so the array must be present even when empty. A failed addon parse
            // is returned unchanged.
            if (jsonObj.optJSONArray("active_addons") != null) {
                DataResult campaignRes = parseAddonsNative(false, cache, null, jsonContent);
                if(!campaignRes.succeeded()){
                    return campaignRes;
                }
                currentCampaign = (ParseProvider.AddonsResult) campaignRes.getData();
            }

            if(currentCampaign ==null){
                return new DataResult(DataResult.DATACODE.ERROR);
            }

            MyPrepaidPlan myPlan = new MyPrepaidPlan();

            // The addon collections are copied into this object's own lists and maps; the elements
            // themselves are shared with the addon result.
            myPlan.mapAddonsActive.putAll(currentCampaign.mapAddonsActive);
            myPlan.addonsActiveOneTime.addAll(currentCampaign.addonsActiveOneTime);
            myPlan.addonsActiveRecurrent.addAll(currentCampaign.addonsActiveRecurrent);
            myPlan.mapBenefitsIcons.putAll(currentCampaign.mapBenefitsIcons);

            //Remaining Bd
            Double remainingBd = StcObject.readDouble(jsonObj, "remaining_balance_bd",0.0,false);
            // DECIMAL32 keeps 7 significant digits with half-even rounding, so 12.3456789 becomes
            // 12.34568 and 1234567.89 becomes 1234568. BigDecimal.valueOf works from the double's
            // shortest string form, so 0.1 stays 0.1 rather than its binary expansion.
            myPlan.remainingBalanceBd = BigDecimal.valueOf(remainingBd).round(MathContext.DECIMAL32);

            //Remaining GB
            Double remainingGB = StcObject.readDouble(jsonObj, "remaining_balance_gb",0.0,false);
            myPlan.remainingBalanceGb = BigDecimal.valueOf(remainingGB).round(MathContext.DECIMAL32);

            myPlan.lineValidity = StcObject.readString(jsonObj, "line_validity","",false);

            //links
            JSONObject linksJsonObject = jsonObj.optJSONObject("links");

            if(linksJsonObject!=null){

                // Both links stay null when "links" is absent or not an object.
                myPlan.roamingDataLink = StcObject.readString(linksJsonObject, "roaming_credit_limit",null,false);
                myPlan.autoRechargeLink = StcObject.readString(linksJsonObject, "auto_subscribe_link",null,false);
            }

            myPlan.autoRecharge = StcObject.readBoolean(jsonObj, "auto_subscribe",false,false);

            // The plan is optional; myPlan.plan stays null when the key is absent or JSON null.
            if(jsonObj.has("plan") && !jsonObj.isNull("plan")) {
                myPlan.plan = com.selnenia.vivabahrain.feature.myplans.model.Plan.createPlanFromJson(jsonObj.getJSONObject("plan"));
            }

            result = new DataResult().succeeds(myPlan);
        } catch (Exception e) {
            result = new DataResult(e);
        }
        return result;
    }

    public DataResult parseMyPostpaidPlanResult(String jsonContent) {
        if (jsonContent == null || jsonContent.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        DataResult result;
        try {
            JSONObject jsonObj = new JSONObject(jsonContent);
            int success = jsonObj.getInt("success");

            if (success != 1) {
                return parseFailure(jsonObj);
            }

            JSONObject jsonPlanDetails = jsonObj.optJSONObject("plan_details");

            MyPostpaidPlan myPlan = new MyPostpaidPlan();

            // Contracts are read only inside this block. When "plan_details" is missing or not an
            // object, the result keeps an empty contract list, a zero installment and null dates,
            // even if "contracts" is present.
            if(jsonPlanDetails!=null){
                Double monthlyInstallment = StcObject.readDouble(jsonPlanDetails, "monthly_installment",0.0,false);
                myPlan.monthlyInstallment = BigDecimal.valueOf(monthlyInstallment).round(MathContext.DECIMAL32);

                //Start date
                myPlan.startDate = StcObject.readString(jsonPlanDetails, "start_date",false);

                //End date
                myPlan.endDate = StcObject.readString(jsonPlanDetails, "end_date",false);

                //Contract period
                myPlan.contractPeriod = StcObject.readString(jsonPlanDetails, "contract_period",false);

                //Shared sims
                myPlan.sharedSims = StcObject.readInteger(jsonPlanDetails, "shared_sims",0,false);

                JSONArray arrContracts = jsonObj.optJSONArray("contracts");
                if(arrContracts!=null){
                    for(int i=0; i<arrContracts.length(); i++){
                        // There is no per-contract catch. A non-object entry makes getJSONObject
                        // throw, and the whole response becomes an error result.
                        JSONObject contractJson = arrContracts.getJSONObject(i);

                        MyPostpaidContract contract = new MyPostpaidContract();

                        //Contract type
                        contract.contractType = StcObject.readString(contractJson, "contract_type",false);

                        //icon
                        contract.icon = StcObject.readString(contractJson, "icon",false);

                        //Icon Bgcolor
                        contract.iconBgColor = StcObject.readString(contractJson, "icon_bgcolor",false);

                        //Title
                        contract.title = StcObject.readString(contractJson, "title",false);

                        //Subtitle
                        contract.subTitle = StcObject.readString(contractJson, "subtitle",false);

                        //Contract Period
                        contract.contractPeriod = StcObject.readString(contractJson, "contract_period",false);

                        //Monthly Installment
                        Double contractMonthlyInstallment = StcObject.readDouble(contractJson, "monthly_installment",0.0,false);
                        contract.monthlyInstallment = BigDecimal.valueOf(contractMonthlyInstallment).round(MathContext.DECIMAL32);

                        //Device Name
                        contract.deviceName = StcObject.readString(contractJson, "device_name",false);

                        //Termination charges
                        Double terminationCharges = StcObject.readDouble(contractJson, "termination_charges",0.0,false);
                        contract.terminationCharges = BigDecimal.valueOf(terminationCharges).round(MathContext.DECIMAL32);

                        //Is Renewable Contract
                        contract.isRenewableContract = StcObject.readBoolean(contractJson, "is_renewable_contract",false,false);

                        //Contract start date
                        contract.startDate = StcObject.readString(contractJson, "start_date",false);

                        //Contract end date
                        contract.endDate = StcObject.readString(contractJson, "end_date",false);

	                    myPlan.contracts.add(contract);
                    }
                }
            }

            result = new DataResult().succeeds(myPlan);
        } catch (Exception e) {
            result = new DataResult(e);
        }

        return result;
    }

    public DataResult parseSimReplaceEligibilityResult(String jsonContent) {
        if (jsonContent == null || jsonContent.isEmpty()) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        DataResult result;
        try {
            JSONObject jsonObj = new JSONObject(jsonContent);
            int success = jsonObj.getInt("success");

            if (success != 1) {
                String errorCode = StcObject.readString(jsonObj, "errorcode", "no_error", false);
                // These four error codes, compared ignoring case, all map to the one eligibility
                // error. Any other code, or none, falls through to the generic failure parse.
                if(errorCode.equalsIgnoreCase("not-eligible-replace-sim")) return new DataResult(DataResult.DATACODE.ELLIGIBILITYERROR);
                else if(errorCode.equalsIgnoreCase("user-not-eligible")) return new DataResult(DataResult.DATACODE.ELLIGIBILITYERROR);
                else if(errorCode.equalsIgnoreCase("open-request-error")) return new DataResult(DataResult.DATACODE.ELLIGIBILITYERROR);
                else if(errorCode.equalsIgnoreCase("already-has-esim")) return new DataResult(DataResult.DATACODE.ELLIGIBILITYERROR);
                return parseFailure(jsonObj);
            }
            // On success the only payload is the id type string.
            String idType = StcObject.readString(jsonObj, "idtype", true);

            result = new DataResult().succeeds(idType);
        } catch (Exception e) {
            result = new DataResult(e);
        }

        return result;
    }

    /**
     * On success the payload is a SumSubToken built from "kyc_token" and "userid".
     */
    public DataResult parseSimReplaceInitiateResult(String jsonContent) {
        if (jsonContent == null || jsonContent.isEmpty()) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }

        DataResult result;
        try {
            JSONObject jsonObj = new JSONObject(jsonContent);
            int success = jsonObj.getInt("success");

            if (success != 1) {
                return parseFailure(jsonObj);
            }

            SumSubToken sumSubToken = new SumSubToken();
            sumSubToken.token = StcObject.readString(jsonObj, "kyc_token",true);
            sumSubToken.userID = StcObject.readString(jsonObj, "userid",false);

            result = new DataResult().succeeds(sumSubToken);
        } catch (Exception e) {
            result = new DataResult(e);
        }

        return result;
    }

    public class MyOrdersResult {
        public ArrayList<Order> myOrders = new ArrayList<>();
        public HashMap<Integer, String> mapStatusNames = new HashMap<>();
    }

    /**
     * Every parsed plan sits in exactly one of the two lists, according to its family-line flag.
     */
    public static class MyPlans{
        public String familyPlansLink = null;
        public ArrayList<com.selnenia.vivabahrain.feature.myplans.model.Plan> plans = new ArrayList<>();
        public ArrayList<com.selnenia.vivabahrain.feature.myplans.model.Plan> familyPlans = new ArrayList<>();

    }

    public static class MyPrepaidPlan{
        public ArrayList<StcAddonActive> addonsActiveRecurrent = new ArrayList<>();
        public ArrayList<StcAddonActive> addonsActiveOneTime = new ArrayList<>();
        public HashMap<String, StcAddonAvailable> mapAddonsActive = new HashMap<>();
        public HashMap<String, String> mapBenefitsIcons = new HashMap<>();
        public BigDecimal remainingBalanceBd;
        public BigDecimal remainingBalanceGb;
        public String lineValidity;
        public String roamingDataLink = null;
        public String autoRechargeLink = null;
        public boolean autoRecharge = false;
        public com.selnenia.vivabahrain.feature.myplans.model.Plan plan = null;
    }

    /**
     * When "plan_details" is absent these defaults remain: a zero installment, no shared sims and
     * no contracts.
     */
    public static class MyPostpaidPlan{
        public BigDecimal monthlyInstallment = BigDecimal.ZERO;
        public String startDate;
        public String endDate;
        public String contractPeriod;
        public int sharedSims = 0;
        public ArrayList<MyPostpaidContract> contracts = new ArrayList<>();
    }

    public static class MyPostpaidContract{
        public String contractType = null;
        public String icon;
        public String iconBgColor;
        public String title;
        public String subTitle;
        public String contractPeriod;
        public BigDecimal monthlyInstallment = BigDecimal.ZERO;
        public String deviceName;
        public BigDecimal terminationCharges = BigDecimal.ZERO;
        public boolean isRenewableContract = false;
        public String startDate;
        public String endDate;

        /**
         * Matches "vanity" anywhere in the type, ignoring case, so "VANITY_NUMBER" and
         * "gold-vanity" both qualify. A null type is never vanity.
         */
        public boolean isVanityContract(){
            return (contractType != null && contractType.toLowerCase().contains("vanity"));
        }
    }


    public static class OrderStatusResult {
        public boolean completed = false;
        public boolean geoAllowDownload = false;
    }

    public class EsimProfileDetails{
        public String activationCode;
        public String simIccId;
        public int allowDownload = 0;

        public int allowGeoDownload = 0;
    }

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

    /**
     * Reads user details from "Extra Items", the drawer from "Main Menu" and the optional fixed
     * items from "Side Items", then appends a logout entry. Data is a DrawerMenuResult only on
     * SUCCESS.
     */
    public DataResult parseDrawerMenuItems(String result) {
        DataResult dr = new DataResult(DataResult.DATACODE.ERROR);
        if(result != null && result.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                try
                {

                    DrawerMenuResult dmr = new DrawerMenuResult();
                    // "item" here must hold a single object; any other shape throws and the whole
                    // parse stays ERROR.
                    String itemsValue = jsonObject.getJSONObject("Extra Items").getJSONObject("items").get("item").toString();
                    JSONObject userData = new JSONObject(itemsValue);

                    // username, nickname, msisdn and profile_link are required; a missing one
                    // fails the whole parse.
                    dmr.customerName = userData.getString("username");
                    dmr.nickName = userData.getString("nickname");
                    dmr.msisdn = userData.getString("msisdn");

                    // Strips the 973 country code, e.g. "97312345678" becomes "12345678". Numbers
                    // shorter than 10 characters are left as they are, so a short number that
                    // happens to begin with 973 is not cut.
                    if ((dmr.msisdn.startsWith("973"))&& (dmr.msisdn.length() >= 10)) {
                        dmr.msisdn = dmr.msisdn.substring(3); // Remove 973 from begining
                    }

                    // Same for the "+973" form: "+97312345678" becomes "12345678". The check above
                    // cannot match this form because of the leading "+".
                    if ((dmr.msisdn.startsWith("+973"))&& (dmr.msisdn.length() >= 10)) {
                        dmr.msisdn = dmr.msisdn.substring(4); // Remove +973 from begining
                    }

                    // Stored as 1 or 0; absent or JSON null leaves the DrawerMenuResult default.
                    if(userData.has("hasconfirmedemail") && userData.isNull("hasconfirmedemail") == false) {
                        dmr.hasConfirmedEmail = userData.getBoolean("hasconfirmedemail") ? 1 : 0;
                    }

                    dmr.profileURL = userData.getString("profile_link");

                    if(userData.has("profile_icon") && userData.isNull("profile_icon") == false) {
                        dmr.profileEditIcon = userData.getString("profile_icon");
                    }

                    if(userData.has("arabic_icon") && userData.isNull("arabic_icon") == false) {
                        dmr.languageIconAR = userData.getString("arabic_icon");
                    }

                    if(userData.has("english_icon") && userData.isNull("english_icon") == false) {
                        dmr.languageIconEN = userData.getString("english_icon");
                    }

                    if(userData.has("settings_icon") && userData.isNull("settings_icon") == false) {
                        dmr.settingsIcon = userData.getString("settings_icon");
                    }

                    if(userData.has("logout_icon") && userData.isNull("logout_icon") == false) {
                        dmr.logoutIcon = userData.getString("logout_icon");
                    }

                    if(userData.has("skiplino_link")) {
                        dmr.skiplinoURL = userData.getString("skiplino_link");
                    }

                    if(userData.has("store_locator_link")) {
                        dmr.storeLocatorURL = userData.getString("store_locator_link");
                    }

                    if(userData.has("roaming_link")) {
                        dmr.roamingLink = userData.getString("roaming_link");
                    }

                    if(userData.has("about_viva") && !userData.isNull("about_viva")) {
                        dmr.aboutVivaUrl = userData.getString("about_viva");
                    }
                    if(userData.has("terms_condition") && !userData.isNull("terms_condition")) {
                        dmr.termsAndConditionsUrl = userData.getString("terms_condition");
                    }
                    if(userData.has("privacy_policy") && !userData.isNull("privacy_policy")) {
                        dmr.privacyPolicyUrl = userData.getString("privacy_policy");
                    }
                    if(userData.has("isadmin") && !userData.isNull("isadmin")) {
                        dmr.isAdmin = userData.getBoolean("isadmin") ? 1 : 0;
                    }

                    if(userData.has("hasonedevicetrusted") && !userData.isNull("hasonedevicetrusted")) {
                        dmr.hasOneDeviceTrusted = userData.getBoolean("hasonedevicetrusted");
                    }

                    if(userData.has("account_summary_link") && !userData.isNull("account_summary_link")) {
                        dmr.accountSummaryLink = userData.getString("account_summary_link");
                    }

                    if(userData.has("help_center_link") && !userData.isNull("help_center_link")) {
                        dmr.helpCenterLink = userData.getString("help_center_link");
                    }

                    if(userData.has("inbox_link") && !userData.isNull("inbox_link")) {
                        dmr.inboxLink = userData.getString("inbox_link");
                    }

                    // "item" here must be an array; a single object throws and the whole parse
                    // stays ERROR.
                    String items = jsonObject.getJSONObject("Main Menu").getJSONObject("items").get("item").toString();
                    JSONArray ja = new JSONArray(items);

                    boolean didMarkSecondary = false;
                    // A menu entry that throws is skipped, so one bad item does not hide the rest
                    // of the menu.
                    for(int i = 0; i < ja.length(); i++) {
                        JSONObject jitem = ja.getJSONObject(i);
                        try {
                            DrawerMenuItem menuItem = this.parseDrawerMenuItem(0, dmr, jitem);
                            if (menuItem != null) {
                                // Only the first top-level item whose level is "secondary" (in any
                                // case) keeps its level. Every other item has it cleared, later
                                // "secondary" ones included, so the drawer sees at most one such
                                // marker. Sub-items keep whatever level they were parsed with.
                                if(!didMarkSecondary && menuItem.getMenuLevel() != null && menuItem.getMenuLevel().compareToIgnoreCase("secondary") == 0) {
                                    didMarkSecondary = true;
                                }
                                else {
                                    menuItem.setMenuLevel(null);
                                }
                                dmr.drawerMenuItems.add(menuItem);
                                // When several items are default, the last one read becomes
                                // homeMenuItem.
                                if(menuItem.isDefault() == 1) {
                                    dmr.homeMenuItem = menuItem;
                                }
                            }
                        }
                        catch(Exception e1) {
                            e1.printStackTrace();
                        }
                    }

                    // Must ignore if "Side Items" not exists.
                    try {

                        JSONObject sideItems = jsonObject.optJSONObject("Side Items");
                        if(sideItems != null) {
                            items = sideItems.getJSONObject("items").get("item").toString();
                            ja = new JSONArray(items);
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject jitem = ja.getJSONObject(i);
                                try {
                                    DrawerMenuItem menuItem = this.parseDrawerMenuItem(0, dmr, jitem);
                                    if (menuItem != null) {
                                        dmr.fixedMenuItems.add(menuItem);
                                    }
                                }
                                catch(Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }

                    }
                    catch (Exception e)
                    {   // Broken "Side Items" only fail the whole parse on staging
                        if (Environment.STAGING)
                        {
                            // The rethrown exception reaches the outer catch, so on staging the
                            // result stays ERROR with no data. Elsewhere fixedMenuItems keeps what
                            // was parsed before the failure.
                            throw e;
                        }
                    }


                    // SUCCESS is set only after both menus are read.
                    dr.setCode(DataResult.DATACODE.SUCCESS);

                    // Added after all server items, so logout is always the last drawer entry.
                    DrawerMenuItem item = new DrawerMenuItem("logout", "logout");
                    dmr.drawerMenuItems.add(dmr.drawerMenuItems.size(), item);

                    dr.setData(dmr);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dr;
    }
    /**
     * Builds one menu item and, recursively, its children at treeLevel + 1, with top-level items
     * at 0. Returns null for a parent left with no children. Throws when "label" is missing.
     */
    private DrawerMenuItem parseDrawerMenuItem(int treeLevel, DrawerMenuResult dmr, JSONObject jitem) throws Exception {
        DrawerMenuItem item = new DrawerMenuItem();
        item.setTreeLevel(treeLevel);
        item.setText(jitem.getString("label"));
        if(jitem.has("content") && jitem.isNull("content") == false) {
            item.setDescription(jitem.getString("content"));
        }
        if(jitem.has("url") && jitem.isNull("url") == false) {
            item.setUrl(jitem.getString("url"));
        }
        if(jitem.has("lang") && jitem.isNull("lang") == false) {
            item.setLanguage(jitem.getString("lang"));
        }
        if(jitem.has("default") && jitem.isNull("default") == false) {
            item.setIsDefault(jitem.getInt("default"));
        }
        if(jitem.has("hasChildren") && jitem.isNull("hasChildren") == false) {
            item.setHasSubItems(jitem.getInt("hasChildren") == 1);
        }
        if(jitem.has("loginFlag") && jitem.isNull("loginFlag") == false) {
            item.setRequireLogin(jitem.getString("loginFlag"));
        }
        if(item.hasSubItems() == false) {
            // Leaf items must carry "isNative"; without it this throws and the caller skips the
            // item. Parents do not need it.
            item.setIsNative(jitem.getInt("isNative"));
            // A PDF leaf is forced to non-native and wrapped in the Google Drive viewer so it
            // opens as an embedded page; the original address is appended as is after "url=".
            if (item.getUrl().endsWith(".pdf")) {
                item.setIsNative(0);
                item.setUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=" + item.getUrl());
            }
        }
        if(jitem.has("image") && jitem.isNull("image") == false) {
            item.setImage(jitem.getString("image"));
        }
        if(jitem.has("imagetype") && jitem.isNull("imagetype") == false) {
            item.setImageType(jitem.getString("imagetype"));
        }
        if(jitem.has("level") && jitem.isNull("level") == false) {
            item.setMenuLevel(jitem.getString("level"));
        }
        if(jitem.has("requiresTrust") && jitem.isNull("requiresTrust") == false) {
            item.setRequiresTrust(jitem.getInt("requiresTrust") == 1);
        }
        if(jitem.has("acceptsGuest") && jitem.isNull("acceptsGuest") == false) {
            // An item is locked unless "acceptsGuest" is exactly 1; without the key it keeps its
            // default lock state.
            item.setLocked(jitem.getInt("acceptsGuest") != 1);
        }
        if(jitem.has("section") && jitem.isNull("section") == false) {
            item.setAccountSection(jitem.getString("section"));
        }
        // Runs after the "content" read and replaces whatever it set, so the "description" key
        // decides the final description.
        item.setDescription(StcObject.readString(jitem, "description", false));
        if(jitem.has("accountType") && jitem.isNull("accountType") == false) {
            item.setAccountType(jitem.getString("accountType"));
        }
        if(jitem.has("index") && jitem.isNull("index") == false) {
            item.setIndex(jitem.getInt("index"));
        }
        if(jitem.has("extraFlags") && jitem.isNull("extraFlags") == false) {
            item.setExtraFlags(jitem.getString("extraFlags"));
            // Flags are matched as substrings of the raw "extraFlags" text. Items at any depth and
            // in either menu can claim these slots; the last one parsed wins.
            if(item.getExtraFlags().contains("is_notifications_item")) {
                dmr.notificationsMenuItem = item;
            }
            if(item.getExtraFlags().contains("is_skiplino_item")) {
                dmr.skiplinoMenuItem = item;
            }
            if(item.getExtraFlags().contains("hide_in_menu")) {
                item.setHideFromMenu(true);
            }
        }
        if(jitem.has("ga_category") && jitem.isNull("ga_category") == false) {
            item.setGaEventCategory(jitem.getString("ga_category"));
        }
        if(jitem.has("ga_event_action") && jitem.isNull("ga_event_action") == false) {
            item.setGaEventAction(jitem.getString("ga_event_action"));
        }
        if(jitem.has("ga_event_label") && jitem.isNull("ga_event_label") == false) {
            item.setGaEventLabel(jitem.getString("ga_event_label"));
        }
        // Children are read only when "hasChildren" is 1. A parent flagged that way but with no
        // "items" key is kept with no sub-items. A child that fails to parse throws out of this
        // loop and takes the whole parent with it.
        if(item.hasSubItems() == true && jitem.has("items") && jitem.isNull("items") == false) {
            String sitems = jitem.getJSONObject("items").get("item").toString();
            JSONArray sa = new JSONArray(sitems);
            for(int j = 0; j < sa.length(); j++) {
                {
                    JSONObject jsitem = sa.getJSONObject(j);
                    DrawerMenuItem menuItem = this.parseDrawerMenuItem(item.getTreeLevel() + 1, dmr, jsitem);
                    if (menuItem != null) {
                        item.addSubMenuItem(menuItem);
                        // A parent is unlocked as soon as any child accepts guests; children never
                        // lock a parent again.
                        if (menuItem.isLocked() == false) {
                            item.setLocked(false);
                        }
                    }
                }
            }

            // Drop parent items that end up with no sub items
            if (item.getSubMenus().size() <= 0) {
                return null;
            }
        }
        return item;
    }


    /**
     * Data is the "contact_us" string; a reply without it stays ERROR.
     */
    public DataResult parseContactEmailResult(String result) {
        DataResult dr = new DataResult(DataResult.DATACODE.ERROR);
        if(result != null && result.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                try {
                    String emailContent = jsonObject.getString("contact_us");
                    dr.setCode(DataResult.DATACODE.SUCCESS);
                    dr.setData(emailContent);
                }
                catch(JSONException je) {
                    je.printStackTrace();
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
            catch(JSONException je) {
                je.printStackTrace();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        return dr;
    }

    /**
     * list keeps every parsed entry; categories keeps only those of non-parent entries. Being an
     * inner class, each instance holds a reference to its ParseProvider.
     */
    public class NotificationPreferences {
        public ArrayList<NotificationPreference> list = new ArrayList<>();
        public ArrayList<String> categories = new ArrayList<>();
    }

    public DataResult parseNotificationPreferences(String json) {
        DataResult dr = new DataResult(DataResult.DATACODE.ERROR);
        if(json != null && json.length() > 0) {
            // Restore a missing opening bracket
            if(json.startsWith("[") == false) {
                json = "[" + json;
            }
            try {
                JSONArray arr = new JSONArray(json);
                NotificationPreferences result = new NotificationPreferences();
                for(int i = 0; i < arr.length(); i++) {
                    // An entry missing title, details, category, isParent, lang or image is
                    // dropped silently. The result is still SUCCESS even if every entry is dropped
                    // or the array is empty.
                    try {
                        JSONObject jo = arr.getJSONObject(i);
                        NotificationPreference np = new NotificationPreference();
                        np.setTitle(jo.getString("title"));
                        np.setDetails(jo.getString("details"));
                        np.setCategory(jo.getString("category"));
                        np.setIsParent(jo.getBoolean("isParent"));
                        // Only non-parent entries add a category; duplicates are kept in order.
                        if(np.isParent() == false) {
                            result.categories.add(jo.getString("category"));
                        }
                        np.setLanguage(jo.getString("lang"));
                        np.setImageUrl(jo.getString("image"));
                        result.list.add(np);
                    }
                    catch(Exception e1) {
                    }
                }
                dr.setCode(DataResult.DATACODE.SUCCESS);
                dr.setData(result);
            }
            catch(JSONException je) {
                je.printStackTrace();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        return dr;
    }

    public DataResult parseValidateMSISDN(String json) {
        DataResult dr = new DataResult(DataResult.DATACODE.ERROR);
        if(json != null && json.length() > 0) {
            try {
                JSONObject jo = new JSONObject(json);
                // Any "success" other than 1 takes the error branch: the parsed "errors" become
                // the data and the code stays ERROR. A missing "availableChannels" throws and also
                // leaves ERROR.
                if(jo.getInt("success") == 1) {
                    MSISDNValidationChannels data = new MSISDNValidationChannels();
                    JSONObject jc = jo.getJSONObject("availableChannels");
                    if(jc.has("sms") && jc.isNull("sms") == false) {
                        data.channelSMS = jc.getString("sms");
                    }
                    if(jc.has("email") && jc.isNull("email") == false) {
                        data.channelEmail = jc.getString("email");
                    }
                    if(jc.has("isAlternative") && jc.isNull("isAlternative") == false) {
                        data.isAlternative = jc.getBoolean("isAlternative");
                    }

                    if(jo.has("require_cpr_validation") && jo.isNull("require_cpr_validation") == false) {
                        // Any value other than 1 counts as false; without the key requireCPR stays
                        // false.
                        if(jo.getInt("require_cpr_validation") == 1){
                            data.requireCPR = true;
                        }else{
                            data.requireCPR = false;
                        }
                    }
                    dr.setCode(DataResult.DATACODE.SUCCESS);
                    dr.setData(data);
                } else {
                    dr.setData(this.parseAPIError(jo.getJSONObject("errors")));
                }
            }
            catch(JSONException je) {
                je.printStackTrace();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        return dr;
    }

    /**
     * Defaults apply when a key is absent or JSON null: no channels, not alternative, CPR not
     * required.
     */
    public class MSISDNValidationChannels {
        public String channelSMS = null;
        public String channelEmail = null;
        public boolean isAlternative = false;
        public boolean requireCPR = false;
    }


    public DataResult parseSetPasswordResult(String json) {
        DataResult dr = new DataResult(DataResult.DATACODE.ERROR);
        if(json != null && json.length() > 0) {
            try {
                JSONObject jo = new JSONObject(json);
                if(jo.getInt("success") == 1) {
                    dr.setCode(DataResult.DATACODE.SUCCESS);
                } else {
                    dr.setData(this.parseAPIError(jo.getJSONObject("errors")));
                }
            }
            catch(JSONException je) {
                je.printStackTrace();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        return dr;
    }

    public class DeepLink {
        public String type = null;
        public String url = null;
    }

    public DataResult parseDeepLinkResult(String result) {
        DataResult dr = new DataResult(DataResult.DATACODE.ERROR);
        if(result != null && result.length() > 0) {
            try {
                DeepLink link = new DeepLink();
                JSONObject jo = new JSONObject(result);
                link.type = jo.getString("type");
                // The link target is read from "value", not "url".
                link.url = jo.getString("value");
                dr.setCode(DataResult.DATACODE.SUCCESS);
                dr.setData(link);
            }
            catch(JSONException je) {
                je.printStackTrace();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        return dr;
    }

    /**
     * The reply is plain text, not JSON. "success" is accepted in any case, but surrounding
     * whitespace is not trimmed.
     */
    public DataResult parseUpdateServerResult(String result) {
        DataResult dr = new DataResult(DataResult.DATACODE.ERROR);
        if(result != null && result.length() > 0) {
            // WebProviderBase ends each line of the body with a space.
            if(result.trim().compareToIgnoreCase("success") == 0) {
                dr.setCode(DataResult.DATACODE.SUCCESS);
            }
        }
        return dr;
    }

    /**
     * Expects a top-level JSON array; an object fails the whole parse.
     */
    public DataResult parsePushNotificationAction(String json) {
        DataResult dr = new DataResult(DataResult.DATACODE.ERROR);
        if(json != null && json.length() > 0) {
            try {
                JSONArray arr = new JSONArray(json);
                ArrayList<PushNotificationAction> items = new ArrayList<PushNotificationAction>();
                for(int i = 0; i < arr.length(); i++) {
                    JSONObject jo = arr.getJSONObject(i);
                    // Titles arrive as "English|Arabic". String.split drops trailing empty parts,
                    // so "Offers|" gives one element and titles[1] throws. There is no per-entry
                    // catch, so one bad entry turns the whole result into ERROR.
                    String[] titles = jo.getString("title").split("\\|");
                    PushNotificationAction pna = new PushNotificationAction();
                    pna.setTitleEnglish(titles[0]);
                    pna.setTitleArabic(titles[1]);
                    pna.setType(jo.getString("type"));
                    String link = jo.getString("link");
                    // Only "inapp" links carry a separate Arabic part after "|"; any other type
                    // uses the same link for both languages.
                    if(pna.getType().compareToIgnoreCase("inapp") == 0) {
                        String[] links = link.split("\\|");
                        pna.setLinkEnglish(links[0]);
                        pna.setLinkArabic(links[1]);
                    }
                    else {
                        pna.setLinkArabic(link);
                        pna.setLinkEnglish(link);
                    }
                    pna.setConvergedLink(jo.getString("ConvergedLink"));
                    items.add(pna);
                }
                dr.setCode(DataResult.DATACODE.SUCCESS);
                dr.setData(items);
            }
            catch(Exception e) {
                // do nothing...
            }
        }
        return dr;
    }

    /**
     * On success, data is a list of TrustedDevice. On failure, the code may become TRUSTERROR or
     * AUTHERROR, or stay ERROR with parsed errors as data.
     */
    public DataResult parseTrustedDevices(String json){
        DataResult dr = new DataResult(DataResult.DATACODE.ERROR);
        if(json != null && json.length() > 0) {
            try {
                JSONObject jo = new JSONObject(json);
                if(jo.getInt("success") == 1) {
                    // SUCCESS is set before the devices are read.
                    dr.setCode(DataResult.DATACODE.SUCCESS);
                    JSONArray jArr = jo.getJSONArray("devices");
                    ArrayList<TrustedDevice> items = new ArrayList<TrustedDevice>();
                    for(int i = 0; i < jArr.length(); i++) {
                        JSONObject jobject = jArr.getJSONObject(i);
                        // A device that fails to parse is dropped silently rather than failing the
                        // list.
                        try {
                            TrustedDevice data = TrustedDevice.createObject(jobject);

                            // Activities are sorted by id ascending, compared as Long, so index 0
                            // holds the lowest id.
                            Collections.sort(data.getActivity(), new Comparator<DeviceActivity>() {
                                @Override
                                public int compare(DeviceActivity p1, DeviceActivity p2) {
                                    return Long.valueOf(p1.getId()).compareTo(Long.valueOf(p2.getId()));
                                }
                            });

                            if(data.getActivityCount() > 0)
                            {
                                // Location and time come from that lowest-id activity; a device
                                // with no activity keeps whatever createObject gave it.
                                data.setLocation(data.getActivity().get(0).getLocation());
                                data.setTime(data.getActivity().get(0).getTimestamp());
                            }
                            items.add(data);
                        }
                        catch(Exception e) {
                        }
                    }
                    dr.setData(items);
                }
                else
                {
                    // Only the first flag key present is consulted, in the order trusterror,
                    // sigerror, autherror. A flag that is present but not 1 leaves the code ERROR,
                    // and "errors" is not read. sigerror maps to TRUSTERROR too.
                    if(jo.has("trusterror"))
                    {
                        if(jo.getInt("trusterror") == 1)
                        {
                            dr.setCode(DataResult.DATACODE.TRUSTERROR);
                        }
                    }
                    else if (jo.has("sigerror"))
                    {
                        if(jo.getInt("sigerror") == 1)
                        {
                            dr.setCode(DataResult.DATACODE.TRUSTERROR);
                        }
                    }else if(jo.has("autherror"))
                    {
                        if(jo.getInt("autherror") == 1)
                        {
                            dr.setCode(DataResult.DATACODE.AUTHERROR);
                        }
                    }
                    else
                    {
                        dr.setData(this.parseAPIError(jo.getJSONObject("errors")));
                    }
                }
            }
            catch(JSONException je)
            {
                je.printStackTrace();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return dr;
    }


    public DataResult parseRemoveTrustedDeviceResult(String json) {
        DataResult dr = new DataResult(DataResult.DATACODE.ERROR);
        if(json != null && json.length() > 0) {
            try {
                JSONObject jo = new JSONObject(json);
                if(jo.getInt("success") == 1) {
                    dr.setCode(DataResult.DATACODE.SUCCESS);
                    // Data is the constant 1 on success.
                    dr.setData(1);
                }
                else
                {
                    // Here the order is trusterror, autherror, sigerror, so with several flags
                    // present the outcome can differ from parseTrustedDevices.
                    if(jo.has("trusterror"))
                    {
                        if(jo.getInt("trusterror") == 1)
                        {
                            dr.setCode(DataResult.DATACODE.TRUSTERROR);
                        }
                    }
                    else if(jo.has("autherror"))
                    {
                        if(jo.getInt("autherror") == 1)
                        {
                            dr.setCode(DataResult.DATACODE.AUTHERROR);
                        }
                    }
                    else if (jo.has("sigerror"))
                    {
                        if(jo.getInt("sigerror") == 1)
                        {
                            dr.setCode(DataResult.DATACODE.TRUSTERROR);
                        }
                    }
                    else{

                        dr.setData(this.parseAPIError(jo.getJSONObject("errors")));
                    }
                }
            }
            catch(JSONException je)
            {
                je.printStackTrace();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return dr;
    }

    /**
     * Same parse as parseRemoveTrustedDeviceResult, including its flag order.
     */
    public DataResult parseRemoveTrustedDeviceMsisdnResult(String json) {
        DataResult dr = new DataResult(DataResult.DATACODE.ERROR);
        if(json != null && json.length() > 0) {
            try {
                JSONObject jo = new JSONObject(json);
                if(jo.getInt("success") == 1) {
                    dr.setCode(DataResult.DATACODE.SUCCESS);
                    dr.setData(1);
                }
                else
                {
                    if(jo.has("trusterror"))
                    {
                        if(jo.getInt("trusterror") == 1)
                        {
                            dr.setCode(DataResult.DATACODE.TRUSTERROR);
                        }
                    }
                    else if(jo.has("autherror"))
                    {
                        if(jo.getInt("autherror") == 1)
                        {
                            dr.setCode(DataResult.DATACODE.AUTHERROR);
                        }
                    }
                    else if(jo.has("sigerror")) {
                        if(jo.getInt("sigerror") == 1)
                        {
                            dr.setCode(DataResult.DATACODE.TRUSTERROR);
                        }
                    }
                    else {
                        dr.setData(this.parseAPIError(jo.getJSONObject("errors")));
                    }
                }
            }
            catch(JSONException je)
            {
                je.printStackTrace();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return dr;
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
                        JSONObject activityJson = untrustedActivity.getJSONObject(i);
                        // Each entry is parsed in its own try, so a malformed entry is dropped and
                        // the rest of the list is still returned.
                        try{
                            UnTrustedDeviceActivity item = UnTrustedDeviceActivity.createObject(activityJson);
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

    public static class ReconnectLineResut{
        public Line line;
        public int result = 0;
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

    public class Sim{
        public String msisdn;
        public String simNumber;
        public String activationCode;
        public String ac;
        public String smdp;
        public String plan;
        public boolean isVoice = false;
    }

    public class PaymentResult{
        public int statusCode;
        public String transactionID = null;
        public String requestorMsisdn = null;
        public String statusDescription = null;
    }

    public static class Ekyc3OrderSummaryResult {
        public BigDecimal planPrice = BigDecimal.ZERO, deviceDiscount = BigDecimal.ZERO,
                deviceUpfront = BigDecimal.ZERO, deliveryPrice = BigDecimal.ZERO,
                vat = BigDecimal.ZERO, totalPrice = BigDecimal.ZERO;
        public String deliveryPriceStr = null, totalPriceStr = null;
        public String planCartId = null, error = null, errorCode = null;

        public String number = null, numberCategory = null, numberCategoryId = null, numberCategoryDuration = null;

        /**
         * Matches "number-released-error" in either error or errorCode, ignoring case.
         * Ekyc3CartPlan.isExpiredNumber looks only at errorCode.
         */
        public boolean isExpiredNumber() {
            return ((error != null && error.equalsIgnoreCase("number-released-error")) ||
                    (errorCode != null && errorCode.equalsIgnoreCase("number-released-error")));
        }
    }

    /**
     * Extends Ekyc3CartItem, so cartId, dateAdded, eshopCartId and productId come from the base
     * class.
     */
    public static class Ekyc3CartPlan extends Ekyc3CartItem {

        public BigDecimal planMrc = BigDecimal.ZERO;
        /**
         * Held as an int flag and not a boolean. It starts at 0.
         */
        public int isExisting = 0;
        public String error = null;
        public String errorCode = null;
        public String simType = null;
        public String serviceType = null;
        public String planCategory, planName, planPartCode, planSelectedNumber, planMrcStr,
                planContractDuration, planContractPartCode, planSubServiceType, infoText, infoDetails;
        public String planNumberCategory = null, planNumberCategoryId = null, planNumberCategoryDuration = null;
        public int sharedSimsCount = 0;
        public String planBroadbandType = null;
        public String cashbackAmount = null;
        public boolean supportsHbbCashback = false;

        /**
         * Null-safe and case-insensitive: "4G" and "4g" both match, and a null type gives false
         * for both the 4G and 5G checks.
         */
        public boolean is4GMbb() {
            return (planBroadbandType != null && planBroadbandType.equalsIgnoreCase("4g"));
        }

        public boolean is5GHbb() {
            return (planBroadbandType != null && planBroadbandType.equalsIgnoreCase("5g"));
        }

        public boolean hbbCashbackPromo = false;

        /**
         * Both upselling checks read the upselling field declared further down. When it is null or
         * holds any other value, both return false.
         */
        public boolean isUpgraded() {
            return (upselling != null && upselling.equalsIgnoreCase("upgrade"));
        }

        public boolean isMigrated() {
            return (upselling != null && upselling.equalsIgnoreCase("migrate"));
        }

        /**
         * Only errorCode is consulted here. A matching value in error alone does not count.
         */
        public boolean isExpiredNumber() {
            return (errorCode != null && errorCode.equalsIgnoreCase("number-released-error"));
        }

        // esim
        public ESimProfile eSimProfile = null;
        /**
         * True only for simType "instantesim", ignoring case. A null simType gives false.
         */
        public boolean isEsimInstantActivation() {
            return (simType != null && simType.equalsIgnoreCase("instantesim"));
        }
        // esim - carrier activation
        public int carrierActivation = 0;
        // metadata
        public String metaDataCategoryName = null, metaDataListId = null;
        // manufacturer
        public String planManufacturer;

        public ArrayList<SimPostpaidPlan.Benefit>  benefits = new ArrayList<>();
        public ArrayList<SimPrepaidPlan.Attribute>  attributes = new ArrayList<>();
        public ExistingPlan.AddonContract.AssociatedDevice associatedDevice = null;
        public ExistingPlan.AddonContract.AssociatedDeviceTermination associatedDeviceTermination = null;
        public BigDecimal discount = BigDecimal.ZERO;

        public String upselling;

        public String selfActivationSimNumber = null;
    }

    /**
     * Base of the cart line types. Every field starts null.
     */
    public static class Ekyc3CartItem {
        public String cartId;
        public String dateAdded;
        public String eshopCartId;
        public String productId;
    }

    public static class EoaCart {
        public String sessionId = null;
        public Ekyc3CartTotalPricing totalPricing;
        public BigDecimal overdueAmount = BigDecimal.ZERO;
        public ArrayList<EoaCartItem> cartItems = new ArrayList<>();
        public HashMap<String, EoaCartItem> mapCartItems = new HashMap<>();
        public ArrayList<DeviceInsurance> contractualInsurances = new ArrayList<>();
        public ArrayList<DeviceInsurance> cashInsurances = new ArrayList<>();

        public String contactNumber = null;
        public String contactEmail = null;

        public String alternativeNumber = null;
        public String defaultAlternativeNumber = null;

        // eligible user for discounted devices
        private int eligibleDiscountedDevices = 1;      // true
        /**
         * Eligible only when the flag is exactly 1. Its default is 1, so users count as eligible
         * unless the value is changed. A 0 or any other number means not eligible.
         */
        public boolean hasEligibleDiscountedDevices() {
            return eligibleDiscountedDevices == 1;
        }
        public String speciaAddonData = null;

        // 36M contracts promo
        public boolean has36mContracts = false;

        // payLater amount
        public BigDecimal payLaterAmount = BigDecimal.ZERO;

        public ArrayList<SimDeliveryMethod> deliveryMethods = new ArrayList<>();
        public ArrayList<DeliveryAddress> addresses = new ArrayList<>();

        public EoaCartGlobalInfo globalInfo = null;
        public EoaCartGlobalInfo topGlobalInfo = null;
        public String insuranceTermsText = null;
        public String traImportantToKnow = null;
        public String traImportantToKnowTitle = null;
        public String traConfirmDescription = null;

        /**
         * Looks only at cartItems. Entries left in mapCartItems do not stop the cart from
         * reporting empty.
         */
        public boolean isEmpty() {
            return (cartItems.size() == 0);
        }

        // promoCode
        public BigDecimal promoCodeDiscount = BigDecimal.ZERO;
        public String promoCode = null;

        // cross-sell
        public ArrayList<Device> crossSellDevices = new ArrayList<>();
        public boolean crossSellDevicesHaveTag = false;
    }

    public static class MerchantsResult {
        public String navBarBanner, navBarBannerBg;
        public GlobalMessage maintenanceMessage = null;
        public ArrayList<Merchant> merchants = new ArrayList<>();
        public String servicePackage = null;
        public String serviceType = null;
        public String expiryDays = null;
        public String rechargeNtoBanner = null;
        public boolean rewardsActive = false;

        public String nudgeType = null;
        public boolean guestFreeTrialExpired = false;

        /**
         * servicePackage checks are null-safe and ignore case. A null or unknown value makes both
         * isVoice and isBroadband false.
         */
        public boolean isVoice() {
            return (servicePackage != null && servicePackage.equalsIgnoreCase("voice"));
        }

        public boolean isBroadband() {
            return (servicePackage != null && servicePackage.equalsIgnoreCase("broadband"));
        }

        /**
         * Same rule as the package checks: a null or unrecognised serviceType is neither postpaid
         * nor prepaid.
         */
        public boolean isPostpaid() {
            return (serviceType != null && serviceType.equalsIgnoreCase("postpaid"));
        }

        public boolean isPrepaid() {
            return (serviceType != null && serviceType.equalsIgnoreCase("prepaid"));
        }

        /**
         * A null nudgeType counts as a contract renewal. isNudgeUpgradeContract treats null as
         * false, so with no type set only the renewal check passes. The matched text is
         * "CONTACT_RENEWAL" as spelled here.
         */
        public boolean isNudgeRenewContract() {
            return (nudgeType == null || nudgeType.equalsIgnoreCase("CONTACT_RENEWAL"));
        }

        public boolean isNudgeUpgradeContract() {
            return (nudgeType != null && nudgeType.equalsIgnoreCase("PLAN_UPGRADE"));
        }

        public ArrayList<Category> categories = new ArrayList<>();
        public ArrayList<Category> categoriesNearBy = new ArrayList<>();
        public HashMap<String, Category> mapCategories = new HashMap<>();
        public HashMap<String, Category> mapCategoriesNearBy = new HashMap<>();

        public ArrayList<Merchant> featuredMerchants = new ArrayList<>();
        public ArrayList<Merchant> redeemedMerchants = new ArrayList<>();
        public ArrayList<RewardBanner> banners = new ArrayList<>();
        public ArrayList<String> searchKeywords = new ArrayList<>();

        public ArrayList<RechargeAmount> recommendedRechargeAmounts = new ArrayList<>();

        /**
         * Both null and "" mean there is no banner.
         */
        public boolean hasBanner() {
            return (navBarBanner != null && !navBarBanner.isEmpty());
        }

        public WinsMerchant winsMerchant = null;
        public ArrayList<Merchant> nearbyMerchants = new ArrayList<>();
        public ArrayList<MerchantFilterTag> merchantFilterTags = new ArrayList<>();
    }

    /**
     * The menu lists start empty and the single menu items start null. isAdmin and
     * hasConfirmedEmail are int flags starting at 0, while hasOneDeviceTrusted is a boolean
     * starting false.
     */
    public class DrawerMenuResult  {

        public ArrayList<DrawerMenuItem> drawerMenuItems = new ArrayList<>();
        public ArrayList<DrawerMenuItem> fixedMenuItems = new ArrayList<>();
        public DrawerMenuItem notificationsMenuItem = null;
        public DrawerMenuItem skiplinoMenuItem = null;
        public DrawerMenuItem homeMenuItem = null;
        public String customerName = null;
        public String nickName = null;
        public String msisdn = null;
        public String profileURL = null;
        public String profileEditIcon = null;
        public String languageIconAR = null;
        public String languageIconEN = null;
        public String settingsIcon = null;
        public String logoutIcon = null;
        public String skiplinoURL = null;
        public String storeLocatorURL = null;
        public String roamingLink = null;
        public String aboutVivaUrl = null;
        public String termsAndConditionsUrl = null;
        public String privacyPolicyUrl = null;
        public int isAdmin = 0;
        public boolean hasOneDeviceTrusted = false;
        public int hasConfirmedEmail = 0;
        public String accountSummaryLink = null;
        public String helpCenterLink = null;
        public String inboxLink = null;

        public void setNotificationsMenuItem(DrawerMenuItem notificationsMenuItem) {
            this.notificationsMenuItem = notificationsMenuItem;
        }

        public void setSkiplinoMenuItem(DrawerMenuItem skiplinoMenuItem) {
            this.skiplinoMenuItem = skiplinoMenuItem;
        }

        // Orders the drawer items by ascending index
        public void sort() {
            // Sorts drawerMenuItems in place, so anyone already holding that list sees the new
            // order. fixedMenuItems is left in the order it was filled. Call this after all drawer
            // items have been added.
            Collections.sort(drawerMenuItems,
                    new Comparator<DrawerMenuItem>() {
                        public int compare(DrawerMenuItem o1,
                                           DrawerMenuItem o2) {
                            // A higher getIndex goes after a lower one, so indexes 3, 1, 2 end up
                            // as 1, 2, 3.
                            if (o1.getIndex() > o2.getIndex())
                                return 1;
                            else
                                return -1;
                        }
                    });
        }
    }

    /**
     * addonsAvailable and addonsAvailableFilters are separate maps with String keys. A key present
     * in one is not guaranteed in the other, so lookups can return null. prepaidCurrentBalance
     * starts at 0.
     */
    public class AddonsCategoriesResult {
        public String msisdn = null;
        public boolean hasSuspendedRecurringAddon = false;
        public double prepaidCurrentBalance = 0;
        public String urlRecharge = null;
        public String serviceType = null;
        public ArrayList<StcLine> lines = new ArrayList<>();
        public ArrayList<StcAddonCategory> addonCategories = new ArrayList<>();
        public ArrayList<StcAddonCategory> allAddonCategories = new ArrayList<>();

        public ArrayList<StcAddonAvailable> promotedAddons = new ArrayList<>();
        public ArrayList<StcAddonAvailable> popularAddons = new ArrayList<>();
        public ArrayList<StcAddonAvailable> discounted = new ArrayList<>();

        public HashMap<String,ArrayList<StcAddonAvailable>> addonsAvailable = new HashMap<>();
        public HashMap<String,AddonsCategoryFilter> addonsAvailableFilters = new HashMap<>();

        public ArrayList<StcAddonActive> addonsActiveRecurrent = new ArrayList<>();
        public ArrayList<StcAddonActive> addonsActiveOneTime = new ArrayList<>();
        public HashMap<String,StcAddonAvailable> mapAddonsActive = new HashMap<>();

        public ArrayList<StcAddonAvailable> allAddons = new ArrayList<>();
        public HashMap<String, ArrayList<StcAddonHistory>> addonsHistory = new HashMap<>();
        public ArrayList<StcAddonHistory> addonsHistoryRecurrent = new ArrayList<>();
        public ArrayList<StcAddonHistory> addonsHistoryOneTime = new ArrayList<>();

        public ArrayList<Filter> roamingFilters = new ArrayList<>();
        public HashMap<String,String> applicationsIcons = new HashMap<>();
        public HashMap<String,String> mapBenefitsIcons = new HashMap<>();

        public String selectedMsisdn = null;
        public String accountStatus = null;

        /**
         * True only when serviceType is "prepaid" in any case, such as "PREPAID". A null
         * serviceType counts as not prepaid.
         */
        public boolean isPrepaidService(){
            return (serviceType != null && serviceType.equalsIgnoreCase("prepaid"));
        }
    }

    /**
     * Collections start empty and strings start null. prepaidCurrentBalance starts at 0.
     */
    public class AddonsResult {
        public ArrayList<StcLine> lines = new ArrayList<>();
        public ArrayList<StcAddonCategory> addonCategories = new ArrayList<>();
        public ArrayList<StcAddonCategory> allAddonCategories = new ArrayList<>();

        public ArrayList<StcAddonActive> addonsActiveRecurrent = new ArrayList<>();
        public ArrayList<StcAddonActive> addonsActiveOneTime = new ArrayList<>();
        public ArrayList<StcAddonAvailable> promotedAddons = new ArrayList<>();
        public ArrayList<StcAddonAvailable> popularAddons = new ArrayList<>();
        public ArrayList<StcAddonAvailable> allAddons = new ArrayList<>();
        public HashMap<String,ArrayList<StcAddonHistory>> addonsHistory = new HashMap<>();
        public HashMap<String,StcAddonAvailable> mapAddonsActive = new HashMap<>();
        public ArrayList<LandingCard> landingCards = new ArrayList<>();

        public HashMap<String,String> applicationsIcons = new HashMap<>();
        public HashMap<String,String> mapBenefitsIcons = new HashMap<>();
        public String serviceType = null;
        public double prepaidCurrentBalance = 0;
        public String urlRecharge = null;
        public String selectedMsisdn = null;
        public String accountStatus = null;
    }

    /**
     * line starts null while lines starts as an empty list, so check both for emptiness
     * differently. disableUpdateCheck and forceUpdate are int flags starting at 0.
     */
    public class AccountSummaryHomeResult {
        public GlobalMessage maintenanceMessage = null;
        public boolean familyPlan = false;
        public StcLine line = null;
        public ArrayList<StcLine> lines = new ArrayList<>();

        public ArrayList<StcQuickService> quickServicesFeatured = new ArrayList<>();
        public ArrayList<CategoryQuickServices> quickServicesCategories = new ArrayList<>();
        public boolean quickServicesWithTag = false;


        public ArrayList<StcBottomBanner> bottomBanners = new ArrayList<>();

        public String payBillLink = null;
        public String payAllBillsLink = null;
        public String rechargeAllLink = null;
        public String manageAddonsLink = null;
        public String activateAddonsLink = null;
        public String roamingCreditLimitLink = null;
        public String rechargeWithCardLink = null;
        public String rechargeWithVoucherLink = null;
        public String rechargePayLaterLink = null;

        public String moreQuestsLink = null;
        public String achievementsHelpLink = null;

        public String viewBillLink = null;
        public String autoSubscribeLink = null;

        public String notificationMessage = null;
        public String notificationCtaLabel = null;
        public String notificationCta = null;
        public String notificationCtaNative = null;

        public boolean showShahid = false;
        public String shahidSectionTitle = null;
        public String shahidBannerTitle = null;
        public String shahidBannerText = null;

        public int disableUpdateCheck = 0;
        public int forceUpdate = 0;
        public String forceUpdateTitle = null;
        public String forceUpdateDesc = null;
        public String forceUpdateAct = null;
        public String forceUpdateStoreLink = null;

        public ArrayList<AccountSummaryAddon> addons = new ArrayList<>();


        public String lineStatusTagText = null;
        public String lineStatusTagSubText = null;
        public String lineStatusTagTextColor = null;
        public String lineStatusTagBgColor = null;
        public String lineStatusTagIcon = null;
    }

    /**
     * Several amounts come in pairs: a BigDecimal used for arithmetic and a ...Str field holding
     * text. They are separate fields, and setting one does not update the other. The Str fields
     * start null, the BigDecimals start at zero, and numberOfInstallments starts at 0.
     */
    public static class Ekyc3CartExpectedPrices {
        public BigDecimal discount = BigDecimal.ZERO;
        public BigDecimal currentLoan = BigDecimal.ZERO;
        public BigDecimal advancePayment = BigDecimal.ZERO;
        public BigDecimal upfront = BigDecimal.ZERO;
        public String upfrontStr;
        public BigDecimal planMrc = BigDecimal.ZERO;
        public String planMrcStr;
        public BigDecimal productMrc = BigDecimal.ZERO;
        public String productMrcStr;
        public BigDecimal vat = BigDecimal.ZERO;
        public String productContractTerm;
        public int numberOfInstallments;
        public String refreshAddonMrcStr = null;
        public BigDecimal refreshAddonMrc = BigDecimal.ZERO;
        public String refreshAddonContractTerm = null;

        public String sharedSimPriceStr = null;
        public BigDecimal sharedSimPrice = BigDecimal.ZERO;
        public int sharedSimFreeCount = 0;

        public String sharedSimMrcStr = null;
        public BigDecimal sharedSimMrc = BigDecimal.ZERO;


        public String discountedDeviceMrcStr = null;
        public BigDecimal discountedDeviceMrc = BigDecimal.ZERO;
        public String discountedDeviceContractTerm = null;
    }

    public static class Ekyc3CartEquipment extends Ekyc3CartItem {
        public String selectedContractPartCode;
        public String contractDuration;
        public String mrcAmountStr;
        public String selectedPartCode;
        public String selectedColorName;
        public BigDecimal upfrontAmount = BigDecimal.ZERO;
        public String upfrontAmountStr;
        public BigDecimal mrcAmount = BigDecimal.ZERO;
        public BigDecimal mrcAmountOriginal = BigDecimal.ZERO;
        public String error = null;
        public String infoText = null;
        public String infoDetails = null;
        public String ocProductName;
        public String ocCategoryName;
        public String ocManufacturer;
        public String image;
        public String selectedStorageName;
        public boolean hasSpecialAddon = false;
        public BigDecimal specialAddonPrice = BigDecimal.ZERO;
        public String specialAddonName = null;
        public String specialAddonPartNumber;
        public String specialAddonContractDuration;
        public String selectedInsuranceOption;
        public DeviceInsurance selectedInsurance = null;
        public boolean supportsInsurance = false;

        public String metaDataCategoryName = null;
        public String metaDataListId = null;
    }
}
