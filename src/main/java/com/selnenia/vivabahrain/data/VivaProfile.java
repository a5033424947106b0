/*
 * Holds the user's profile and app settings: login mode, locale, account details, drawer menu
 * items, icon and page links, banners, notification preferences and navigation tabs. A profile is
 * built either empty or from a JSON string whose keys match those written by toJSONObject, so it
 * can be saved and rebuilt later. Banners, notification preferences, navigation tabs and the about
 * text are not part of that key set. setMenuParams refreshes most fields from a
 * ParseProvider.DrawerMenuResult. reset clears account data but keeps username, locale and a few
 * links. The getters and setters for the menu lists and the three single menu items hold
 * lockObjectDrawerMenu, and the list getters return shallow copies.
 */
package com.selnenia.vivabahrain.data;

import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VivaProfile {

    // User name.
    private String username;
    // Guest login.
    private boolean guestLogin;
    // Normal login.
    private boolean normalLogin;
    // Guest Token.
    private String guestToken;
    // Password.
    private String password;
    // Locale language.
    private String localeLanguage;
    // Locale country.
    private String localeCountry;
    // Customer name.
    private String customerName;
    // Account type.
    private String accountType;
    // Account section.
    private String accountSection;
    // is an admin.
    private int admin;
    // Has one device trusted.
    private boolean hasOneDeviceTrusted;
    // Background timeout.
    private long backgroundTimeout;
    // EN/AR language icon.
    private String languageIconAR;
    /**
     * English counterpart of languageIconAR. Both are filled by setMenuParams and saved under
     * separate JSON keys.
     */
    private String languageIconEN;
    // Settings icon.
    private String settingsIcon;
    // Logout icon.
    private String logoutIcon;
    // Profile url.
    private String profileURL;
    // Skip line url.
    private String skiplinoURL;
    // StoreLocator url.
    private String storeLocatorURL;
    // Roaming Mode url.
    private String roamingModeURL;
    // Edit profile icon.
    private String editProfileIcon;
    // About viva url.
    private String aboutVivaUrl;
    // Terms and conditions url.
    private String termsAndConditionsUrl;
    // Privacy policy url.
    private String privacyPolicyUrl;
    // AccountSummary url.
    private String accountSummaryURL;
    // Help center url.
    private String helpCenterURL;
    // Inbox url.
    private String inboxURL;
    // Has entered prefered email.
    private boolean hasEnteredPreferedEmail;
    // Are there unread notifications?
    private boolean unreadNotifications;

    /**
     * Items of the main drawer menu in server order. The list object is created once and then
     * changed only in place (cleared and refilled) while holding lockObjectDrawerMenu. Only clone
     * assigns a different list, and it does so on the new copy.
     */
    private ArrayList<DrawerMenuItem> drawerMenuItems;

    /**
     * Second menu list, handled like drawerMenuItems: same lock, same in-place replace and clear,
     * serialized under the key "fixedmenu".
     */
    private ArrayList<DrawerMenuItem> fixedMenuItems;

    /**
     * Single menu entries set from DrawerMenuResult or the JSON keys "homemenu",
     * "notificationsmenu" and "skiplinomenu". Their dedicated getters and setters hold
     * lockObjectDrawerMenu.
     */
    private DrawerMenuItem homeMenuItem;

    private DrawerMenuItem notificationsMenuItem;

    private DrawerMenuItem skiplinoMenuItem;

    /**
     * Kept only in memory: not written by toJSONObject, not read by the JSON constructor, and not
     * copied by clone.
     */
    private String aboutScreenText;

    /**
     * Stays null until setBanners is called, and reset sets it back to null. For that reason
     * getBanners can return null rather than an empty list.
     */
    private ArrayList<Banner> banners;

    /**
     * Replaced in place by replaceNotificationPreferences. Unlike the menu lists, no lock is taken
     * around it.
     */
    private ArrayList<NotificationPreference> notificationPreferences;

    private ArrayList<String> notificationPreferencesCategories;

    /**
     * Plain integer taken from the "heightbanner" key. It defaults to 0 and is always written back
     * by toJSONObject.
     */
    private int heightBanner;

    /**
     * Flag that is only stored and returned here. It is not serialized, cloned or reset.
     */
    private boolean forceReloadDrawerMenu;

    /**
     * Guards drawerMenuItems, fixedMenuItems and the three single menu items. It is final and
     * created per instance, so each profile locks independently.
     */
    private final Object lockObjectDrawerMenu;
    // Navigation tabs.
    private final ArrayList<NavTab> navigationTabs;
    // Line status.
    private String lineStatus;
    // Auto subscribe value.
    private boolean autoSubscribe;
    // Line status color.
    private String lineStatusColor;
    // Nick name field.
    private String nickname;
    // NickName2.
    private String nickname2;

    /**
     * Public fields that can also be reached through the setters further down. Their getters
     * return "" instead of null.
     */
    public String servicePlan;
    public String serviceType;
    public String servicePackage;

    public String portalAdmin;

    /**
     * Gives a blank profile with English/US locale, the three default page links and empty menu
     * and preference lists. backgroundTimeout is not assigned here, so it keeps Java's default of
     * 0. clone uses this constructor as its starting point.
     */
    public VivaProfile() {

        username = null;

        guestLogin = false;

        normalLogin = false;

        guestToken = null;

        password = null;

        localeLanguage = "en";

        localeCountry = "US";

        accountType = null;

        accountSection = null;

        customerName = null;

        profileURL = null;

        skiplinoURL = null;

        storeLocatorURL = null;

        editProfileIcon = null;

        settingsIcon = null;

        languageIconAR = null;

        languageIconEN = null;

        logoutIcon = null;

        roamingModeURL = null;

        // The same three default links are set in the JSON constructor and restored by reset.
        // setMenuParams only replaces them with non-empty values.
        aboutVivaUrl = "https://portal.example/content/about-us?source=mapp";

        termsAndConditionsUrl = "https://portal.example/content/terms-and-conditions?source=mapp";

        privacyPolicyUrl = "https://portal.example/content/privacy-policy?source=mapp";

        accountSummaryURL = null;

        helpCenterURL = null;

        inboxURL = null;

        admin = 0;

        hasOneDeviceTrusted = false;

        hasEnteredPreferedEmail = false;

        unreadNotifications = false;

        drawerMenuItems = new ArrayList<>();

        fixedMenuItems = new ArrayList<>();

        homeMenuItem = null;

        notificationsMenuItem = null;

        skiplinoMenuItem = null;

        aboutScreenText = null;

        banners = null;

        notificationPreferences = new ArrayList<>();

        notificationPreferencesCategories = new ArrayList<>();

        heightBanner = 0;

        forceReloadDrawerMenu = false;

        lockObjectDrawerMenu = new Object();

        navigationTabs = new ArrayList<>();

        // Line status.
        lineStatus = null;
        // Auto subscribe value.
        autoSubscribe = false;
        // Line status color.
        lineStatusColor = null;
        // Nick name field.
        nickname = null;
        // Nick name field.
        nickname2 = null;

        servicePlan = null;
        serviceType = null;
        servicePackage = null;

        portalAdmin = null;
    }

    /**
     * Starts from the same defaults as the no-arg constructor, then overlays each key that is
     * present and not JSON null. Missing or null keys leave the default in place, so a partial
     * JSON string still gives a usable profile.
     */
    public VivaProfile(String jsonStr) throws JSONException {

        username = null;

        guestLogin = false;

        normalLogin = false;

        guestToken = null;

        password = null;

        localeLanguage = "en";

        localeCountry = "US";

        accountType = null;

        accountSection = null;

        customerName = null;

        profileURL = null;

        skiplinoURL = null;

        storeLocatorURL = null;

        editProfileIcon = null;

        settingsIcon = null;

        languageIconAR = null;

        languageIconEN = null;

        logoutIcon = null;

        roamingModeURL = null;

        aboutVivaUrl = "https://portal.example/content/about-us?source=mapp";

        termsAndConditionsUrl = "https://portal.example/content/terms-and-conditions?source=mapp";

        privacyPolicyUrl = "https://portal.example/content/privacy-policy?source=mapp";

        accountSummaryURL = null;

        helpCenterURL = null;

        inboxURL = null;

        admin = 0;

        hasOneDeviceTrusted = false;

        hasEnteredPreferedEmail = false;

        unreadNotifications = false;

        drawerMenuItems = new ArrayList<>();

        fixedMenuItems = new ArrayList<>();

        homeMenuItem = null;

        notificationsMenuItem = null;

        skiplinoMenuItem = null;

        aboutScreenText = null;

        banners = null;

        notificationPreferences = new ArrayList<>();

        notificationPreferencesCategories = new ArrayList<>();

        heightBanner = 0;

        forceReloadDrawerMenu = false;

        lockObjectDrawerMenu = new Object();

        navigationTabs = new ArrayList<>();

        // Line status.
        lineStatus = null;
        // Auto subscribe value.
        autoSubscribe = false;
        // Line status color.
        lineStatusColor = null;
        // Nick name field.
        nickname = null;
        // Nick name field.
        nickname2 = null;

        servicePlan = null;
        serviceType = null;
        servicePackage = null;

        portalAdmin = null;

        // Malformed text makes JSONObject throw JSONException, which propagates out of the
        // constructor.
        JSONObject jo = new JSONObject(jsonStr);

        // Unlike the no-arg constructor, this one always sets backgroundTimeout, falling back to
        // 900000 through StcObject.readLong.
        backgroundTimeout = StcObject.readLong(jo, "background_timeout", 900000L, false);

        if (jo.has("username") && !jo.isNull("username")) {
            username = jo.getString("username");
        }
        // The "guesttoken" key is read only when "guestlogin" is true. In that case getString
        // throws JSONException if the token is absent or null, so a guest profile must carry a
        // token.
        if (jo.has("guestlogin") && !jo.isNull("guestlogin")) {
            guestLogin = jo.getBoolean("guestlogin");

            if(guestLogin)
                guestToken = jo.getString("guesttoken");
        }
        // Only the flag is read here. setNormalLogin, by contrast, can only turn it on.
        if (jo.has("normallogin") && !jo.isNull("normallogin")) {
            normalLogin = jo.getBoolean("normallogin");
        }
        if (jo.has("password") && !jo.isNull("password")) {
            password = jo.getString("password");
        }
        if (jo.has("localelanguage") && !jo.isNull("localelanguage")) {
            localeLanguage = jo.getString("localelanguage");
        }
        if (jo.has("localecountry") && !jo.isNull("localecountry")) {
            localeCountry = jo.getString("localecountry");
        }
        if (jo.has("customername") && !jo.isNull("customername")) {
            customerName = jo.getString("customername");
        }
        if (jo.has("acctype") && !jo.isNull("acctype")) {
            accountType = jo.getString("acctype");
        }
        if (jo.has("accsection") && !jo.isNull("accsection")) {
            accountSection = jo.getString("accsection");
        }
        // Each nested menu object is parsed by the DrawerMenuItem JSON constructor. A non-object
        // value under these keys makes getJSONObject throw.
        if (jo.has("homemenu") && !jo.isNull("homemenu")) {
            JSONObject jsonObject = jo.getJSONObject("homemenu");
            homeMenuItem = new DrawerMenuItem(jsonObject);
        }
        if (jo.has("notificationsmenu") && !jo.isNull("notificationsmenu")) {
            JSONObject jsonObject = jo.getJSONObject("notificationsmenu");
            notificationsMenuItem = new DrawerMenuItem(jsonObject);
        }
        if (jo.has("skiplinomenu") && !jo.isNull("skiplinomenu")) {
            JSONObject jsonObject = jo.getJSONObject("skiplinomenu");
            skiplinoMenuItem = new DrawerMenuItem(jsonObject);
        }
        // Stored as an int. isAdmin treats only the value 1 as admin.
        if (jo.has("isadmin") && !jo.isNull("isadmin")) {
            admin = jo.getInt("isadmin");
        }
        // Stored in JSON as a number: 1 maps to true and any other number to false. toJSONObject
        // writes it back as 1 or 0.
        if (jo.has("hasonedevicetrusted") && !jo.isNull("hasonedevicetrusted")) {
            hasOneDeviceTrusted = (jo.getInt("hasonedevicetrusted") == 1);
        }
        // Elements are appended in array order to the list created above. Every element must be a
        // JSON object, otherwise getJSONObject throws and construction fails.
        if (jo.has("drawermenu") && !jo.isNull("drawermenu")) {
            JSONArray arr = jo.getJSONArray("drawermenu");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject jsonObject = arr.getJSONObject(i);
                DrawerMenuItem drawerMenuItem = new DrawerMenuItem(jsonObject);
                drawerMenuItems.add(drawerMenuItem);
            }
        }
        // Parsed the same way as "drawermenu", but into fixedMenuItems.
        if (jo.has("fixedmenu") && !jo.isNull("fixedmenu")) {
            JSONArray arr = jo.getJSONArray("fixedmenu");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject jsonObject = arr.getJSONObject(i);
                DrawerMenuItem drawerMenuItem = new DrawerMenuItem(jsonObject);
                fixedMenuItems.add(drawerMenuItem);
            }
        }
        if (jo.has("heightbanner") && !jo.isNull("heightbanner")) {
            heightBanner = jo.getInt("heightbanner");
        }
        if (jo.has("customername") && !jo.isNull("customername")) {
            customerName = jo.getString("customername");
        }
        if (jo.has("profileurl") && !jo.isNull("profileurl")) {
            profileURL = jo.getString("profileurl");
        }
        if (jo.has("roamingmodeurl") && !jo.isNull("roamingmodeurl")) {
            roamingModeURL = jo.getString("roamingmodeurl");
        }
        if (jo.has("skiplinourl") && !jo.isNull("skiplinourl")) {
            skiplinoURL = jo.getString("skiplinourl");
        }
        if (jo.has("storelocatorurl") && !jo.isNull("storelocatorurl")) {
            storeLocatorURL = jo.getString("storelocatorurl");
        }
        if (jo.has("editprofileicon") && !jo.isNull("editprofileicon")) {
            editProfileIcon = jo.getString("editprofileicon");
        }
        if (jo.has("settingsicon") && !jo.isNull("settingsicon")) {
            settingsIcon = jo.getString("settingsicon");
        }
        if (jo.has("languageiconar") && !jo.isNull("languageiconar")) {
            languageIconAR = jo.getString("languageiconar");
        }
        if (jo.has("languageiconen") && !jo.isNull("languageiconen")) {
            languageIconEN = jo.getString("languageiconen");
        }
        if (jo.has("logouticon") && !jo.isNull("logouticon")) {
            logoutIcon = jo.getString("logouticon");
        }
        // Overrides the default link only when the key is present. Note the JSON key is
        // "abouturl", not the field name.
        if (jo.has("abouturl") && !jo.isNull("abouturl")) {
            aboutVivaUrl = jo.getString("abouturl");
        }
        if (jo.has("termsandconditionsurl") && !jo.isNull("termsandconditionsurl")) {
            termsAndConditionsUrl = jo.getString("termsandconditionsurl");
        }
        // JSON key "privacyurl" maps to privacyPolicyUrl.
        if (jo.has("privacyurl") && !jo.isNull("privacyurl")) {
            privacyPolicyUrl = jo.getString("privacyurl");
        }
        // Read as a boolean into hasEnteredPreferedEmail. setMenuParams derives the same flag from
        // an int instead.
        if (jo.has("preferedemail") && !jo.isNull("preferedemail")) {
            hasEnteredPreferedEmail = jo.getBoolean("preferedemail");
        }
        if (jo.has("accountsummaryurl") && !jo.isNull("accountsummaryurl")) {
            accountSummaryURL = jo.getString("accountsummaryurl");
        }
        if (jo.has("helpcenterurl") && !jo.isNull("helpcenterurl")) {
            helpCenterURL = jo.getString("helpcenterurl");
        }
        if (jo.has("inboxurl") && !jo.isNull("inboxurl")) {
            inboxURL = jo.getString("inboxurl");
        }
        // These keys use underscores, unlike the older keys above. toJSONObject writes them back
        // with the same names.
        if (jo.has("line_status") && !jo.isNull("line_status")) {
            lineStatus = jo.getString("line_status");
        }
        if (jo.has("auto_subscribe") && !jo.isNull("auto_subscribe")) {
            autoSubscribe = jo.getBoolean("auto_subscribe");
        }
        if (jo.has("line_status_color") && !jo.isNull("line_status_color")) {
            lineStatusColor = jo.getString("line_status_color");
        }
        if (jo.has("nickname") && !jo.isNull("nickname")) {
            nickname = jo.getString("nickname");
        }
        if (jo.has("nickname2") && !jo.isNull("nickname2")) {
            nickname2 = jo.getString("nickname2");
        }
        if (jo.has("service_plan") && !jo.isNull("service_plan")) {
            servicePlan = jo.getString("service_plan");
        }
        if (jo.has("service_type") && !jo.isNull("service_type")) {
            serviceType = jo.getString("service_type");
        }
        if (jo.has("service_package") && !jo.isNull("service_package")) {
            servicePackage = jo.getString("service_package");
        }
        if (jo.has("portal_admin") && !jo.isNull("portal_admin")) {
            portalAdmin = jo.getString("portal_admin");
        }
    }

    /**
     * Writes the fields under the same keys the JSON constructor reads, so new
     * VivaProfile(p.toJSONObject().toString()) gives back the serialized state. Putting a null
     * value with org.json drops the key, and the constructor then keeps its default for it.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();

        // On a profile built with the no-arg constructor and never given a timeout, this writes 0.
        obj.put("background_timeout", backgroundTimeout);

        obj.put("username", username);

        // guesttoken is written even for non-guest profiles. When it is null the put removes the
        // key, which matches the constructor reading it only for guests.
        obj.put("guestlogin", guestLogin);

        obj.put("normallogin", normalLogin);

        obj.put("guesttoken", guestToken);

        obj.put("password", password);

        obj.put("localelanguage", localeLanguage);

        obj.put("localecountry", localeCountry);

        obj.put("customername", customerName);

        obj.put("acctype", accountType);

        obj.put("accsection", accountSection);

        obj.put("isadmin", admin);

        // Converted to 1 or 0 because the constructor reads this key with getInt.
        obj.put("hasonedevicetrusted", hasOneDeviceTrusted ? 1 : 0);

        // Written only when set. An absent key leaves the item null on reload, which is the same
        // as not writing it.
        if (homeMenuItem != null)
            obj.put("homemenu", homeMenuItem.toJSONObject());

        if (notificationsMenuItem != null)
            obj.put("notificationsmenu", notificationsMenuItem.toJSONObject());

        if (skiplinoMenuItem != null)
            obj.put("skiplinomenu", skiplinoMenuItem.toJSONObject());

        // The lock is held while iterating so a concurrent replaceDrawerMenuItems or
        // clearDrawerMenuItems cannot change either list mid-loop. Empty lists are skipped, and on
        // reload they stay empty anyway.
        synchronized (lockObjectDrawerMenu) {
        if (drawerMenuItems.size() > 0) {
            JSONArray arr = new JSONArray();
            for (DrawerMenuItem drawerMenuItem : drawerMenuItems) {
                arr.put(drawerMenuItem.toJSONObject());
            }
            obj.put("drawermenu", arr);
        }

        if (fixedMenuItems.size() > 0) {
            JSONArray arr = new JSONArray();
            for (DrawerMenuItem drawerMenuItem : fixedMenuItems) {
                arr.put(drawerMenuItem.toJSONObject());
            }
            obj.put("fixedmenu", arr);
        }
        }

        // Always written, so a 0 height survives a round trip.
        obj.put("heightbanner", heightBanner);

        if (customerName != null)
            obj.put("customername", customerName);

        if (profileURL != null)
            obj.put("profileurl", profileURL);

        if (skiplinoURL != null)
            obj.put("skiplinourl", skiplinoURL);

        if (storeLocatorURL != null)
            obj.put("storelocatorurl", storeLocatorURL);

        if (roamingModeURL != null)
            obj.put("roamingmodeurl", roamingModeURL);

        if (editProfileIcon != null)
            obj.put("editprofileicon", editProfileIcon);

        if (settingsIcon != null)
            obj.put("settingsicon", settingsIcon);

        if (languageIconAR != null)
            obj.put("languageiconar", languageIconAR);

        if (languageIconEN != null)
            obj.put("languageiconen", languageIconEN);

        if (logoutIcon != null)
            obj.put("logouticon", logoutIcon);

        // These links are written only when non-null. A null one is left out, so the reloaded
        // profile falls back to the default link.
        if (aboutVivaUrl != null)
            obj.put("abouturl", aboutVivaUrl);

        if (termsAndConditionsUrl != null)
            obj.put("termsandconditionsurl", termsAndConditionsUrl);

        if (privacyPolicyUrl != null)
            obj.put("privacyurl", privacyPolicyUrl);

        // Written as a boolean, matching the getBoolean read in the constructor.
        obj.put("preferedemail", hasEnteredPreferedEmail);

        // Null links here vanish from the output and reload as null, which is also their default.
        obj.put("accountsummaryurl", accountSummaryURL);

        obj.put("helpcenterurl", helpCenterURL);

        obj.put("inboxurl", inboxURL);

        // Line status.
        obj.put("line_status", lineStatus);
        // Auto subscribe value.
        obj.put("auto_subscribe", autoSubscribe);
        // Line status color.
        obj.put("line_status_color", lineStatusColor);
        // Nick name field.
        obj.put("nickname", nickname);
        // Nick name field.
        obj.put("nickname2", nickname2);

        obj.put("service_plan", servicePlan);

        obj.put("service_type", serviceType);

        obj.put("service_package", servicePackage);

        obj.put("portal_admin", portalAdmin);

        return obj;
    }

    /**
     * Builds a fresh profile through the no-arg constructor and copies fields across. Strings and
     * menu items are shared with the original. Only the two menu lists are new list objects
     * (shallow ArrayList copies). Fields not assigned here, such as banners, aboutScreenText,
     * notification preferences, navigation tabs and the unread and force-reload flags, keep the
     * no-arg constructor defaults in the copy.
     */
    @Override
    public VivaProfile clone() {

        VivaProfile vivaProfile;

        vivaProfile = new VivaProfile();

        vivaProfile.backgroundTimeout = this.backgroundTimeout;

        vivaProfile.username = this.username;

        vivaProfile.guestLogin = this.guestLogin;

        vivaProfile.normalLogin = this.normalLogin;

        vivaProfile.guestToken = this.guestToken;

        vivaProfile.password = this.password;

        vivaProfile.localeLanguage = this.localeLanguage;

        vivaProfile.localeCountry = this.localeCountry;

        vivaProfile.customerName = this.customerName;

        vivaProfile.accountType = this.accountType;

        vivaProfile.accountSection = this.accountSection;

        vivaProfile.admin = this.admin;

        vivaProfile.hasOneDeviceTrusted = this.hasOneDeviceTrusted;

        vivaProfile.homeMenuItem = this.homeMenuItem;

        vivaProfile.notificationsMenuItem = this.notificationsMenuItem;

        vivaProfile.skiplinoMenuItem = this.skiplinoMenuItem;

        // ArrayList.clone copies the list but not its items, so adding or removing items on the
        // copy leaves the original's list unchanged, while the DrawerMenuItem objects themselves
        // stay shared.
        vivaProfile.drawerMenuItems = (ArrayList<DrawerMenuItem>) this.drawerMenuItems.clone();

        vivaProfile.fixedMenuItems = (ArrayList<DrawerMenuItem>) this.fixedMenuItems.clone();

        vivaProfile.aboutScreenText = this.aboutScreenText;

        vivaProfile.heightBanner = this.heightBanner;

        vivaProfile.customerName = this.customerName;

        vivaProfile.languageIconAR = this.languageIconAR;

        vivaProfile.languageIconEN = this.languageIconEN;

        vivaProfile.settingsIcon = this.settingsIcon;

        vivaProfile.logoutIcon = this.logoutIcon;

        vivaProfile.profileURL = this.profileURL;

        vivaProfile.skiplinoURL = this.skiplinoURL;

        vivaProfile.storeLocatorURL = this.storeLocatorURL;

        vivaProfile.roamingModeURL = this.roamingModeURL;

        vivaProfile.editProfileIcon = this.editProfileIcon;

        vivaProfile.aboutVivaUrl = this.aboutVivaUrl;

        vivaProfile.termsAndConditionsUrl = this.termsAndConditionsUrl;

        vivaProfile.privacyPolicyUrl = this.privacyPolicyUrl;

        vivaProfile.hasEnteredPreferedEmail = this.hasEnteredPreferedEmail;

        vivaProfile.accountSummaryURL = this.accountSummaryURL;

        vivaProfile.helpCenterURL = this.helpCenterURL;

        vivaProfile.inboxURL = this.inboxURL;

        // Line status.
        vivaProfile.lineStatus = this.lineStatus;
        // Auto subscribe value.
        vivaProfile.autoSubscribe = this.autoSubscribe;
        // Line status color.
        vivaProfile.lineStatusColor = this.lineStatusColor;
        // Nick name field.
        vivaProfile.nickname = this.nickname;
        // Nick name field.
        vivaProfile.nickname2 = this.nickname2;

        vivaProfile.servicePlan = this.servicePlan;

        vivaProfile.servicePackage = this.servicePackage;

        vivaProfile.serviceType = this.serviceType;

        vivaProfile.portalAdmin = this.portalAdmin;

        return vivaProfile;
    }

    /**
     * Clears login state, account data, menus, banners and icons, and restores the three default
     * page links. It does not touch username, locale, backgroundTimeout, the account summary, help
     * center and inbox links, the prefered-email and unread flags, notification preferences or
     * navigation tabs.
     */
    public void reset(){

        this.guestLogin = false;

        this.normalLogin = false;

        this.guestToken = null;

        this.password = null;

        this.customerName = null;

        this.accountType = null;

        this.accountSection = null;

        this.homeMenuItem = null;

        this.notificationsMenuItem = null;

        this.skiplinoMenuItem = null;

        this.admin = 0;

        this.hasOneDeviceTrusted = false;

        // Lists are cleared in place under the lock rather than replaced, so the final list fields
        // keep pointing at the same objects that the getters clone from.
        synchronized (lockObjectDrawerMenu) {
        if(drawerMenuItems != null) {
            drawerMenuItems.clear();
        }

        if(fixedMenuItems != null) {
            fixedMenuItems.clear();
        }
        }

        aboutScreenText = null;

        // The old list is emptied before the field is nulled, so any list object still referenced
        // elsewhere is also left empty.
        if(banners != null)
        {
            banners.clear();
        }

        banners = null;

        this.customerName = null;

        this.languageIconAR = null;

        this.languageIconEN = null;

        this.settingsIcon = null;

        this.logoutIcon = null;

        this.profileURL = null;

        this.skiplinoURL = null;

        this.storeLocatorURL = null;

        this.roamingModeURL = null;

        this.editProfileIcon = null;

        this.aboutVivaUrl = "https://portal.example/content/about-us?source=mapp";

        this.termsAndConditionsUrl = "https://portal.example/content/terms-and-conditions?source=mapp";

        this.privacyPolicyUrl = "https://portal.example/content/privacy-policy?source=mapp";

        // Line status.
        lineStatus = null;

        // Auto subscribe value.
        autoSubscribe = false;

        // Line status color.
        lineStatusColor = null;

        // Nick name field.
        nickname = null;

        // Nick name field.
        nickname2 = null;

        serviceType = null;

        servicePlan = null;

        servicePackage = null;

        portalAdmin = null;
    }

    /**
     * Copies every field delivered by a drawer-menu response into this profile. Most values, null
     * ones included, overwrite the current ones. The menu lists are copied item by item into the
     * existing lists. The three page links are handled differently so their defaults survive empty
     * values.
     */
    public void setMenuParams(ParseProvider.DrawerMenuResult drawerMenuResult) {
        setHomeMenuItem(drawerMenuResult.homeMenuItem);
        setNotificationsMenuItem(drawerMenuResult.notificationsMenuItem);
        setSkiplinoMenuItem(drawerMenuResult.skiplinoMenuItem);
        // Set drawer menu items.
        replaceDrawerMenuItems(drawerMenuResult.drawerMenuItems);
        replaceFixedMenuItems(drawerMenuResult.fixedMenuItems);
        // Set customer name.
        setCustomerName(drawerMenuResult.customerName);
        // Set nick name2.
        setNickname2(drawerMenuResult.nickName);
        // Set username (msisdn).
        setUsername(drawerMenuResult.msisdn);
        // Profile url.
        setProfileURL(drawerMenuResult.profileURL);
        // Edit profile icon.
        setEditProfileIcon(drawerMenuResult.profileEditIcon);
        // Logout icon.
        setLogoutIcon(drawerMenuResult.logoutIcon);
        // Language AR icon.
        setLanguageIconAR(drawerMenuResult.languageIconAR);
        // Language EN icon.
        setLanguageIconEN(drawerMenuResult.languageIconEN);
        // Settings icon.
        setSettingsIcon(drawerMenuResult.settingsIcon);
        // Skiplino url.
        setSkiplinoURL(drawerMenuResult.skiplinoURL);
        // StoreLocator url.
        setStoreLocatorURL(drawerMenuResult.storeLocatorURL);
        // Is an admin.
        setAdmin(drawerMenuResult.isAdmin);
        // Has entered its prefered email.
        setHasPreferedEmail(drawerMenuResult.hasConfirmedEmail == 1);
        // Has one device trusted.
        setHasOneDeviceTrusted(drawerMenuResult.hasOneDeviceTrusted);
        // Account summary url.
        setAccountSummaryURL(drawerMenuResult.accountSummaryLink);
        // Help center url.
        setHelpCenterURL(drawerMenuResult.helpCenterLink);
        // Inbox url.
        setInboxURL(drawerMenuResult.inboxLink);
        // Roaming mode url.
        setRoamingModeURL(drawerMenuResult.roamingLink);

        // Overwritten only for a non-null, non-empty value. Otherwise the current link, possibly
        // the default, is kept. Example: an empty string leaves the about link unchanged.
        if (drawerMenuResult.aboutVivaUrl != null && drawerMenuResult.aboutVivaUrl.length() > 0)
            setAboutVivaUrl(drawerMenuResult.aboutVivaUrl);

        if (drawerMenuResult.termsAndConditionsUrl != null && drawerMenuResult.termsAndConditionsUrl.length() > 0)
            setTermsAndConditionsUrl(drawerMenuResult.termsAndConditionsUrl);

        if (drawerMenuResult.privacyPolicyUrl != null && drawerMenuResult.privacyPolicyUrl.length() > 0)
            setPrivacyPolicyUrl(drawerMenuResult.privacyPolicyUrl);
    }

    public long getBackgroundTimeout() {
        return backgroundTimeout;
    }

    public void setBackgroundTimeout(long backgroundTimeout) {
        this.backgroundTimeout = backgroundTimeout;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Returns "" when no username is set, and otherwise the Base64 text of its bytes through
     * Environment.toBase64String with flag 2. String.getBytes() uses the platform default charset.
     */
    public String getBase64Username()
    {
        if (this.username == null)
            return "";

        return Environment.toBase64String(this.username.getBytes(),2);
    }

    /**
     * Builds up to two uppercase letters: the first character of the first word and the first
     * character of the last word. nickname2 is used unless it is null or blank, otherwise
     * customerName. Example: "ali hassan" gives "AH", "Mona" gives "M", and "a  b" splits into
     * ["a", "", "b"] and gives "AB".
     */
    public String getInitials()
    {
        String vivaProfileName = nickname2;
        if (vivaProfileName == null || vivaProfileName.trim().length() == 0)
            vivaProfileName = customerName;

        // A null name gives "". A blank customerName trims to "", and the length check below then
        // keeps charAt from running on an empty segment.
        if (vivaProfileName == null)
            return "";

        vivaProfileName = vivaProfileName.trim();

        String[] vivaProfileNameSegments = vivaProfileName.split(" ");

        String value = "";
        if (vivaProfileName.length() > 0)
            value = value + vivaProfileNameSegments[0].charAt(0);

        if (vivaProfileNameSegments.length > 1) {
            // Each pass checks the same last segment and the loop breaks after the first append,
            // so at most one letter is added here.
            for (int k = vivaProfileNameSegments.length - 1; k > 0; k--) {
                if (vivaProfileNameSegments[vivaProfileNameSegments.length - 1].length() > 0) {
                    value = value + vivaProfileNameSegments[vivaProfileNameSegments.length - 1].charAt(0);

                    break;
                }
            }
        }

        value = value.toUpperCase();

        return value;
    }

    /**
     * Same choice of name as getInitials: nickname2 unless it is null or blank, otherwise
     * customerName. The result is returned untrimmed and may be null.
     */
    public String getDisplayName(){

        String vivaProfileName = nickname2;
        if(vivaProfileName == null || vivaProfileName.trim().length() == 0)
            vivaProfileName = customerName;

        return vivaProfileName;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isGuestLogin() {
        return guestLogin;
    }

    /**
     * An empty string counts as not saved, the same as null.
     */
    public boolean isPasswordSaved() {

        return password != null && password.length() > 0;
    }

    /**
     * Sets the flag and token together. Passing false with a token still stores that token.
     */
    public void setGuestLogin(boolean guestLogin,String guestToken) {
        this.guestLogin = guestLogin;
        this.guestToken = guestToken;
    }

    /**
     * There is no way to turn this back off except reset, which also clears guestLogin.
     */
    public void setNormalLogin(){normalLogin = true;}

    public String getGuestToken()
    {
        return guestToken;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {

        this.password = password;
    }

    /**
     * Falls back to "en" when the field is null and lowercases the result, so a stored "AR" reads
     * as "ar". The stored value itself is not changed.
     */
    public String getLocaleLanguage() {
        if (localeLanguage == null) {
            return "en";
        }
        String ret = this.localeLanguage;
        return ret.toLowerCase();
    }

    /**
     * Relies on getLocaleLanguage lowercasing, so "AR" and "ar" both count as Arabic.
     */
    public boolean isInArabic(){
        return getLocaleLanguage().equals("ar");
    }
    
    public void setLocaleLanguage(String localeLanguage) {
        this.localeLanguage = localeLanguage;
    }

    public String getLocaleCountry() {
        return localeCountry;
    }

    public void setLocaleCountry(String localeCountry) {
        this.localeCountry = localeCountry;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getAccountSection() {
        return accountSection;
    }

    public void setAccountSection(String accountSection) {
        this.accountSection = accountSection;
    }

    public String getProfileURL() {
        return profileURL;
    }

    public void setProfileURL(String profileURL) {
        this.profileURL = profileURL;
    }

    public String getSkiplinoURL() {
        return skiplinoURL;
    }

    public void setSkiplinoURL(String skiplinoURL) {
        this.skiplinoURL = skiplinoURL;
    }

    public String getStoreLocatorURL() {
        return storeLocatorURL;
    }

    public void setStoreLocatorURL(String storeLocatorURL) {
        this.storeLocatorURL = storeLocatorURL;
    }

    public String getRoamingModeURL() {
        return roamingModeURL;
    }

    public void setRoamingModeURL(String roamingModeURL) {
        this.roamingModeURL = roamingModeURL;
    }

    public String getEditProfileIcon() {
        return editProfileIcon;
    }

    public void setEditProfileIcon(String editProfileIcon) {
        this.editProfileIcon = editProfileIcon;
    }

    public String getSettingsIcon() {
        return settingsIcon;
    }

    public void setSettingsIcon(String settingsIcon) {
        this.settingsIcon = settingsIcon;
    }

    public String getLanguageIconAR() {
        return languageIconAR;
    }

    public void setLanguageIconAR(String languageIconAR) {
        this.languageIconAR = languageIconAR;
    }

    public String getLanguageIconEN() {
        return languageIconEN;
    }

    public void setLanguageIconEN(String languageIconEN) {
        this.languageIconEN = languageIconEN;
    }

    public String getLogoutIcon() {
        return logoutIcon;
    }

    public void setLogoutIcon(String logoutIcon) {
        this.logoutIcon = logoutIcon;
    }

    public String getAboutVivaUrl() {
        return aboutVivaUrl;
    }

    public void setAboutVivaUrl(String aboutVivaUrl) {
        this.aboutVivaUrl = aboutVivaUrl;
    }

    public String getTermsAndConditionsUrl() {
        return termsAndConditionsUrl;
    }

    public void setTermsAndConditionsUrl(String termsAndConditionsUrl) {
        this.termsAndConditionsUrl = termsAndConditionsUrl;
    }

    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    public void setPrivacyPolicyUrl(String privacyPolicyUrl) {
        this.privacyPolicyUrl = privacyPolicyUrl;
    }

    /**
     * Only the value 1 counts. Other values, 2 for example, give false.
     */
    public boolean isAdmin() {
        return admin == 1;
    }

    public void setAdmin(int admin) {
        this.admin = admin;
    }

    public boolean hasOneDeviceTrusted() {
        return hasOneDeviceTrusted;
    }

    public void setHasOneDeviceTrusted(boolean hasOneDeviceTrusted) {
        this.hasOneDeviceTrusted = hasOneDeviceTrusted;
    }

    public boolean hasPreferedEmail() {
        return hasEnteredPreferedEmail;
    }

    public void setHasPreferedEmail(boolean hasEnteredPreferedEmail) {
        this.hasEnteredPreferedEmail = hasEnteredPreferedEmail;
    }

    /**
     * Looks up an item by text, ignoring case. Top-level items that have sub items are not matched
     * on their own text. Only their sub items are searched, through
     * DrawerMenuItem.getDrawerMenuItemOrSelf. The first match wins, and the
     * method returns null when nothing matches.
     */
    public DrawerMenuItem getDrawerMenuItem(String title) {
        DrawerMenuItem drawerMenuItem = null;
        synchronized (lockObjectDrawerMenu) {
            for (DrawerMenuItem drawerMenuItem1 : drawerMenuItems) {
                if(drawerMenuItem1 == null)
                    continue;
                // Items with sub items are searched one level down. Each sub item does its own
                // matching through getDrawerMenuItemOrSelf, and the first non-null result stops
                // both loops.
                if (drawerMenuItem1.hasSubItems()) {
                    for (DrawerMenuItem drawerMenuItem2 : drawerMenuItem1.getSubMenus()) {
                        if(drawerMenuItem2 == null)
                            continue;
                        drawerMenuItem = drawerMenuItem2.getDrawerMenuItemOrSelf(title);
                        if (drawerMenuItem != null) {
                            break;
                        }
                    }
                    if (drawerMenuItem != null) {
                        break;
                    }
                }
                else {
                    if (drawerMenuItem1.getText() == null) {
                        continue;
                    }
                    // Items whose text is null were skipped just above. title must be non-null
                    // here, since compareToIgnoreCase throws on null.
                    if (drawerMenuItem1.getText().compareToIgnoreCase(title) == 0) {
                        drawerMenuItem = drawerMenuItem1;
                        break;
                    }
                }
            }
        }
        return drawerMenuItem;
    }

    /**
     * Finds the first item whose URL matches once every "/ar/" and "/en/" in both strings is
     * replaced by "/", ignoring case. Example: "/ar/bills/pay" and "/EN/bills/pay" both become
     * "/bills/pay" and match. Top-level items with sub items are not compared themselves; their
     * sub items are. A sub item that has its own sub items hands the search to
     * DrawerMenuItem.getDrawerMenuItemByUrl. Returns null when nothing matches, and url must be
     * non-null.
     */
    public DrawerMenuItem getDrawerMenuItemByUrl(String url) {
        DrawerMenuItem drawerMenuItem = null;
        synchronized (lockObjectDrawerMenu) {
            for (DrawerMenuItem drawerMenuItem1 : drawerMenuItems) {
                if(drawerMenuItem1 == null)
                    continue;
                if (drawerMenuItem1.hasSubItems()) {
                    for (DrawerMenuItem drawerMenuItem2 : drawerMenuItem1.getSubMenus()) {
                        if(drawerMenuItem2 == null)
                            continue;
                        if (drawerMenuItem2.hasSubItems())
                            drawerMenuItem = drawerMenuItem2.getDrawerMenuItemByUrl(url);
                        else
                            if (drawerMenuItem2.getUrl().replace("/ar/","/").replace("/en/","/").compareToIgnoreCase(url.replace("/ar/","/").replace("/en/","/")) == 0)
                                drawerMenuItem = drawerMenuItem2;

                        if (drawerMenuItem != null) {
                            break;
                        }
                    }
                    if (drawerMenuItem != null) {
                        break;
                    }
                }
                else {
                    if (drawerMenuItem1.getUrl().replace("/ar/","/").replace("/en/","/").compareToIgnoreCase(url.replace("/ar/","/").replace("/en/","/")) == 0) {
                        drawerMenuItem = drawerMenuItem1;
                        break;
                    }
                }
            }
        }
        return drawerMenuItem;
    }

    /**
     * Empties the existing list and adds the given items in order while holding the lock, so
     * readers never see a half-filled list. Lists already returned by getDrawerMenuItems are
     * separate copies and stay unchanged.
     */
    public void replaceDrawerMenuItems(ArrayList<DrawerMenuItem> drawerMenuItems) {
        synchronized (lockObjectDrawerMenu) {
            this.drawerMenuItems.clear();
            for (DrawerMenuItem drawerMenuItem : drawerMenuItems) {
                this.drawerMenuItems.add(drawerMenuItem);
            }
        }
    }

    /**
     * Same in-place replacement as replaceDrawerMenuItems, applied to fixedMenuItems under the
     * same lock.
     */
    public void replaceFixedMenuItems(ArrayList<DrawerMenuItem> fixedMenuItems) {
        synchronized (lockObjectDrawerMenu) {
            this.fixedMenuItems.clear();
            for (DrawerMenuItem drawerMenuItem : fixedMenuItems) {
                this.fixedMenuItems.add(drawerMenuItem);
            }
        }
    }

    /**
     * Returns a shallow copy made under the lock, so callers can iterate it without holding
     * lockObjectDrawerMenu while later replacements go on. The items inside are shared.
     */
    public ArrayList<DrawerMenuItem> getDrawerMenuItems() {
        synchronized (lockObjectDrawerMenu) {
            return (ArrayList<DrawerMenuItem>)this.drawerMenuItems.clone();
        }
    }

    public ArrayList<DrawerMenuItem> getFixedMenuItems() {
        synchronized (lockObjectDrawerMenu) {
            return (ArrayList<DrawerMenuItem>)this.fixedMenuItems.clone();
        }
    }

    public void clearDrawerMenuItems() {
        synchronized (lockObjectDrawerMenu) {
            this.drawerMenuItems.clear();
        }
    }

    public void clearFixedMenuItems() {
        synchronized (lockObjectDrawerMenu) {
            this.fixedMenuItems.clear();
        }
    }

    public void setHomeMenuItem(DrawerMenuItem homeMenuItem) {
        synchronized (lockObjectDrawerMenu) {
            this.homeMenuItem = homeMenuItem;
        }
    }

    public DrawerMenuItem getHomeMenuItem() {
        synchronized (lockObjectDrawerMenu) {
            return homeMenuItem;
        }
    }
    /**
     * Builds a new item on every call, with URL "more" and empty text. It reads no profile state
     * and is never stored here.
     */
    public DrawerMenuItem getMoreMenuItem() {
        synchronized (lockObjectDrawerMenu) {
            DrawerMenuItem item = new DrawerMenuItem();
            item.setUrl("more");
            item.setText("");
            return item;
        }
    }

    public void setNotificationsMenuItem(DrawerMenuItem notificationsMenuItem) {
        synchronized (lockObjectDrawerMenu) {
            this.notificationsMenuItem = notificationsMenuItem;
        }
    }

    public void setSkiplinoMenuItem(DrawerMenuItem skiplinoMenuItem) {
        synchronized (lockObjectDrawerMenu) {
            this.skiplinoMenuItem = skiplinoMenuItem;
        }
    }

    public DrawerMenuItem getNotificationsMenuItem() {
        synchronized (lockObjectDrawerMenu) {
            return notificationsMenuItem;
        }
    }

    public DrawerMenuItem getSkiplinoMenuItem() {
        synchronized (lockObjectDrawerMenu) {
            return skiplinoMenuItem;
        }
    }
    public String getAccountSummaryURL() {
        return accountSummaryURL;
    }

    public void setAccountSummaryURL(String accountSummaryURL) {
        this.accountSummaryURL = accountSummaryURL;
    }

    public String getHelpCenterURL() {

        return helpCenterURL;
    }

    public void setHelpCenterURL(String helpCenterURL) {
        this.helpCenterURL = helpCenterURL;
    }

    public String getInboxURL() {
        return inboxURL;
    }

    public void setInboxURL(String inboxURL) {
        this.inboxURL = inboxURL;
    }

    /**
     * The existing list is cleared and refilled in order, so earlier results of
     * getNotificationPreferences, which are copies, do not change. No lock is taken around this
     * list.
     */
    public void replaceNotificationPreferences(ArrayList<NotificationPreference> notificationPreferences) {
        this.notificationPreferences.clear();
        for (NotificationPreference notificationPreference : notificationPreferences) {
            this.notificationPreferences.add(notificationPreference);
        }
    }

    public ArrayList<NotificationPreference> getNotificationPreferences() {
        return (ArrayList<NotificationPreference>)this.notificationPreferences.clone();
    }

    /**
     * Same in-place replacement as replaceNotificationPreferences, for the category names.
     */
    public void replaceNotificationPreferencesCategories(ArrayList<String> notificationPreferencesCategories) {
        this.notificationPreferencesCategories.clear();
        for (String categoriesTemp : notificationPreferencesCategories) {
            this.notificationPreferencesCategories.add(categoriesTemp);
        }
    }

    public ArrayList<String> getNotificationPreferencesCategories() {
        return (ArrayList<String>)this.notificationPreferencesCategories.clone();
    }

    public void setAboutScreenText(String aboutScreenText) {
        this.aboutScreenText = aboutScreenText;
    }

    public String getAboutScreenText() {
        return aboutScreenText;
    }

    /**
     * Logged in means either the guest or the normal flag is set and the TOKEN preference read
     * through DataAccess is a non-empty string. Example: guestLogin true with an empty token gives
     * false.
     */
    public boolean isLoggedIn() {
        String token = (String) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.TOKEN);
        boolean tokenOK = false;
        if(token != null && token.length() > 0){
            tokenOK = true;
        }
        if(guestLogin || normalLogin){
            if(tokenOK){
                return true;
            }else{
                return false;
            }
        }else{
            return false;
        }
    }
    
    public int getHeightBanner() {
        return heightBanner;
    }

    public void setHeightBanner(int heightBanner) {
        this.heightBanner = heightBanner;
    }

    /**
     * Returns a shallow copy, or null when banners were never set or reset has run, so callers
     * must check for null.
     */
    public ArrayList<Banner> getBanners() {
        if(banners != null)
        {
            return (ArrayList<Banner>)this.banners.clone();
        }
        else
        {
            return null;
        }
    }

    /**
     * Copies the given items into a new list, so later changes to the argument do not show here. A
     * null argument makes addAll throw.
     */
    public void setBanners(ArrayList<Banner> banners) {
        this.banners = new ArrayList<>();
        this.banners.addAll(banners);
    }

    public boolean areThereUnreadNotifications() {
        return unreadNotifications;
    }

    public boolean doForeceReloadDrawerMenu() {
        return forceReloadDrawerMenu;
    }

    public void setForceReloadDrawerMenu(boolean forceReloadDrawerMenu) {
        this.forceReloadDrawerMenu = forceReloadDrawerMenu;
    }

    public void setUnreadNotifications(boolean unreadNotifications) {
        this.unreadNotifications = unreadNotifications;
    }
    /**
     * Tabs are looked up by position: 0 home, 1 shop, 2 rewards and offers, 3 add-ons and 4
     * account. Each positional getter returns null when the list is too short. Example: with three
     * tabs, getAccountNavigationTab and getAddonsNavigationTab return null.
     */
    public void addNavigationTab(NavTab navigationTab) {navigationTabs.add(navigationTab);}
    public void clearNavigationTabs() {navigationTabs.clear();}
    /**
     * Returns the live list itself, not a copy as the menu getters do, so callers' changes affect
     * this profile.
     */
    public ArrayList<NavTab> getNavigationTabs() {return  navigationTabs;}
    public NavTab getRewardsNavigationTab() {return  navigationTabs.size()>2?navigationTabs.get(2):null;}
    public NavTab getShopNavigationTab() {return  navigationTabs.size()>1?navigationTabs.get(1):null;}
    public NavTab getAccountNavigationTab() {return  navigationTabs.size()>4?navigationTabs.get(4):null;}
    public NavTab getAddonsNavigationTab(){return  navigationTabs.size()>3?navigationTabs.get(3):null;}
    public NavTab getHomeNavigationTab(){return  navigationTabs.size()>0?navigationTabs.get(0):null;}
    /**
     * Reads the same index as getRewardsNavigationTab, so both return the same tab.
     */
    public NavTab getOffersNavigationTab(){return  navigationTabs.size()>2?navigationTabs.get(2):null;}
    public String getLineStatus() {return lineStatus;}
    public String getNickname() {return nickname;}
    /**
     * Prefixes "#" when it is missing and stores the result back into the field. Example: "00FF00"
     * becomes "#00FF00", and later calls and toJSONObject see the prefixed value. null stays null.
     */
    public String getLineStatusColor() {if(lineStatusColor == null) return null;
        if(!lineStatusColor.startsWith("#"))
            lineStatusColor = "#" + lineStatusColor;
        return lineStatusColor;
    }
    public boolean isAutoSubscribe() {return autoSubscribe;}
    public void setAutoSubscribe(boolean autoSubscribe){ this.autoSubscribe = autoSubscribe;}
    public void setLineStatus(String lineStatus){this.lineStatus = lineStatus;}
    public void setLineStatusColor(String lineStatusColor){this.lineStatusColor = lineStatusColor;}
    public void setNickname(String nickname){this.nickname = nickname;}
    public void setNickname2(String nickname2){this.nickname2 = nickname2;}

    /**
     * Returns "" instead of null, like the service getters below. The public field itself can
     * still hold null.
     */
    public String getPortalAdmin() {
        return portalAdmin == null ? "" : portalAdmin;
    }

    public void setPortalAdmin(String portalAdmin) {
        this.portalAdmin = portalAdmin;
    }

    public void setServicePlan(String servicePlan){this.servicePlan = servicePlan;}

    public String getServicePlan(){
        return servicePlan == null ? "" : servicePlan;
    }

    public String getServicePackage(){
        return servicePackage == null ? "" : servicePackage;
    }

    public void setServicePackage(String servicePackage){this.servicePackage = servicePackage;}

    public String getServiceType() {return serviceType == null ? "" : serviceType;}

    /**
     * Matches "postpaid" in any letter case, and a null serviceType gives false.
     */
    public boolean isLoggedInPostpaidUser(){
        return (serviceType != null && serviceType.equalsIgnoreCase("postpaid"));
    }

    public void setServiceType(String serviceType){this.serviceType = serviceType;}
}
