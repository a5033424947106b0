package com.selnenia.vivabahrain.data.providers;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.DeviceActivity;
import com.selnenia.vivabahrain.data.DrawerMenuItem;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.NotificationPreference;
import com.selnenia.vivabahrain.data.PushNotificationAction;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.TrustedDevice;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns server JSON replies into DataResult objects. Every method starts from ERROR and moves to
 * SUCCESS only after the required fields are read. Null or empty input returns ERROR without data,
 * and parse failures are printed, not thrown.
 */
public class ParseProvider {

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

                        JSONObject json_obj_1 = jsonObject.optJSONObject("Side Items");
                        if(json_obj_1 != null) {
                            items = json_obj_1.getJSONObject("items").get("item").toString();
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
            if(result.compareToIgnoreCase("success") == 0) {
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
                                data.setLocation(((DeviceActivity) data.getActivity().get(0)).getLocation());
                                data.setTime(((DeviceActivity) data.getActivity().get(0)).getTimestamp());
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
}
