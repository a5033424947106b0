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
            result.lineStatusColor = StcObject.readString(jObject, "line_status_color", String.valueOf(R.color.colortext).replace("0x" ,""), false);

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

            DataResult dataResult = new DataResult().succeeds(result);
            return dataResult;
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

}
