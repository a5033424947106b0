/*
 * Builds an in-memory model of the e-shop home page from one JSON response object. fromJSONObject
 * first reads the eligibility block, then each section array, turning every entry into its model
 * object through that type's own fromJSONObject, and finally reads the section titles into a map.
 * Most section lists are then sorted ascending by sortOrder, while featured plans and digital gift
 * cards keep the response order. Trending devices receive the parsed eligibility, so the
 * eligibility block has to be read before them. Callers then read the data through getters that
 * return the internal lists, and they set the session id and cart count separately.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.homepage.data;

import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.feature.ekyc3.model.UserElligibility;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.model.ShopCategory;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.model.ShopDigitalCard;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.model.ShopEntertainment;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.model.ShopFeaturedPlan;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.model.ShopQuickAccess;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.model.ShopQuickService;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.model.ShopTopBanner;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.model.ShopTopBrand;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.model.ShopTrendingDevice;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.model.ShopWow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one parsed home page. Each section list starts empty and only fromJSONObject fills it, so
 * a section missing from the response stays an empty list rather than null.
 */
public class EoaHomepageData {

    /**
     * Fixed discount shown for self-activated SIMs
     */
    public static final String defaultSelfActivationSimDiscount = "BHD 0.300";

    /**
     * Current user eligibility, not eligible unless the response says otherwise
     */
    private UserElligibility userElligibility = new UserElligibility(false);

    /**
     * Null until setSessionId is called, because fromJSONObject never reads a session id from the
     * response.
     */
    private String sessionId = null;

    /**
     * List of objects that belong to the different data sections
     */
    private final ArrayList<ShopTrendingDevice> trendingDevices = new ArrayList<>();
    private final ArrayList<ShopTopBanner> topBanners = new ArrayList<>();
    private final ArrayList<ShopQuickAccess> quickAccessLinks1 = new ArrayList<>();
    private final ArrayList<ShopQuickAccess> quickAccessLinks2 = new ArrayList<>();
    private final ArrayList<ShopCategory> categories = new ArrayList<>();
    private final ArrayList<ShopEntertainment> entertainmentLinks = new ArrayList<>();
    private final ArrayList<ShopWow> wowDeals = new ArrayList<>();
    private final ArrayList<ShopTopBrand> topBrands = new ArrayList<>();
    private final ArrayList<ShopQuickService> quickServices = new ArrayList<>();
    private final ArrayList<ShopFeaturedPlan> featuredPlans = new ArrayList<>();
    private final ArrayList<ShopDigitalCard> digitalCards = new ArrayList<>();

    /**
     * The titles of the different sections, keyed by section
     */
    private final HashMap<String, String> mapSectionNames = new HashMap<>();

    /**
     * fromJSONObject does not fill this count, so it stays 0 until setCartPendingItems is called.
     */
    private int cartPendingItems = 0;


    /**
     * Parses the whole response into a new instance and only reads the input object. In staging
     * builds, the first entry or eligibility block that fails to parse is rethrown and aborts the
     * whole parse, which is why the method declares throws Exception. In other builds the failing
     * part is dropped and parsing goes on, so the result can hold fewer items than the response. A
     * section key that is absent or not an array gives an empty list, since optJSONArray returns
     * null for it.
     */
    public static EoaHomepageData fromJSONObject(JSONObject o) throws Exception {
        EoaHomepageData eoaDatabase = new EoaHomepageData();

        /**
         * Parse "user_eligibility_info"
         */
        JSONObject jsonUserElligibility = o.optJSONObject("user_eligibility_info");
        // When the key is absent or not an object, the not-eligible default from the field
        // initializer is kept.
        if (jsonUserElligibility != null) {
            try {
                eoaDatabase.userElligibility = UserElligibility.createObject(jsonUserElligibility);
            } catch (Exception e) {
                /**
                 * This should never happen, we do not expect to throw
                 */
                if (Environment.STAGING){
                    // Outside staging the exception is swallowed. The not-eligible default stays
                    // in place, because the field is only assigned after createObject returns.
                    throw e;
                }
            }
        }

        /**
         * Parse "trending_devices"
         */
        JSONArray jsonTrendingDevices = o.optJSONArray("trending_devices");
        // After this block the list is sorted ascending by sortOrder using Long.compare, which
        // avoids the overflow that subtracting two large values could cause. The sort is stable,
        // so entries with equal sortOrder keep response order. For example, entries A, B, C with
        // sortOrders 3, 1, 1 end up as B, C, A. The same parse-then-sort pattern repeats for every
        // section below except featured plans and digital gift cards.
        if (jsonTrendingDevices != null){
            for (int i = 0;i<jsonTrendingDevices.length();i++){
                // The try sits inside the loop, so one bad entry costs only that entry. For
                // example, in a three-entry array whose second entry is a string rather than an
                // object, getJSONObject(1) throws, and outside staging the list holds entries 0
                // and 2.
                try{
                    /** Parse it */
                    ShopTrendingDevice object = ShopTrendingDevice.fromJSONObject(jsonTrendingDevices.getJSONObject(i));

                    /** Set user elligibility */
                    if (eoaDatabase.userElligibility != null){
                        // Attaches the eligibility parsed above to the device. The null check
                        // guards against createObject having returned null. If getDevice returns
                        // null, this line throws and the entry is handled like any other failing
                        // entry, dropped outside staging and rethrown in staging.
                        object.getDevice().setUserElligibility(eoaDatabase.userElligibility);
                    }

                    /** Add object */
                    eoaDatabase.trendingDevices.add(object);

                }catch (Exception e){
                    /**
                     * This should never happen, we do not expect to throw
                     */
                    if (Environment.STAGING) {
                        throw e;
                    }
                }
            }
        }
        /**
         * Sort by sortOrder
         */
        Collections.sort(eoaDatabase.trendingDevices, (o1, o2) -> Long.compare(o1.getSortOrder(), o2.getSortOrder()));


        /**
         * Parse "top_banners"
         */
        JSONArray jsonTopBanners = o.optJSONArray("top_banners");
        // Banners get no eligibility. Otherwise this block mirrors the trending devices one,
        // including the sort by sortOrder that follows it.
        if (jsonTopBanners != null){
            for (int i = 0;i<jsonTopBanners.length();i++){
                try{
                    /** Parse it */
                    ShopTopBanner object = ShopTopBanner.fromJSONObject(jsonTopBanners.getJSONObject(i));

                    /** Add object */
                    eoaDatabase.topBanners.add(object);

                }catch (Exception e){
                    /**
                     * This should never happen, we do not expect to throw
                     */
                    if (Environment.STAGING){
                        throw e;
                    }
                }
            }
        }
        /** Sort by sortOrder */
        Collections.sort(eoaDatabase.topBanners, (o1, o2) -> Long.compare(o1.getSortOrder(), o2.getSortOrder()));

        /**
         * Parse "quick_access_1"
         */
        JSONArray jsonQuickAccess1 = o.optJSONArray("quick_access_1");
        // Both quick access sections parse into ShopQuickAccess but fill separate lists. Each list
        // is sorted on its own, so sortOrder values are never compared across the two.
        if (jsonQuickAccess1 != null){
            for (int i = 0;i<jsonQuickAccess1.length();i++){
                try{
                    /** Parse it */
                    ShopQuickAccess object = ShopQuickAccess.fromJSONObject(jsonQuickAccess1.getJSONObject(i));

                    /** Add object */
                    eoaDatabase.quickAccessLinks1.add(object);

                }catch (Exception e){
                    /**
                     * This should never happen, we do not expect to throw
                     */
                    if (Environment.STAGING) {
                        throw e;
                    }
                }
            }
        }
        /** Sort by sortOrder */
        Collections.sort(eoaDatabase.quickAccessLinks1, (o1, o2) -> Long.compare(o1.getSortOrder(), o2.getSortOrder()));

        /**
         * Parse "quick_access_2"
         */
        JSONArray jsonQuickAccess2 = o.optJSONArray("quick_access_2");
        if (jsonQuickAccess2 != null){
            for (int i = 0;i<jsonQuickAccess2.length();i++){
                try{
                    /** Parse it */
                    ShopQuickAccess object = ShopQuickAccess.fromJSONObject(jsonQuickAccess2.getJSONObject(i));

                    /** Add object */
                    eoaDatabase.quickAccessLinks2.add(object);

                }catch (Exception e){
                    /**
                     * This should never happen, we do not expect to throw
                     */
                    if (Environment.STAGING) {
                        throw e;
                    }
                }
            }
        }
        /** Sort by sortOrder */
        Collections.sort(eoaDatabase.quickAccessLinks2, (o1, o2) -> Long.compare(o1.getSortOrder(), o2.getSortOrder()));


        /**
         * Parse "categories"
         */
        JSONArray jsonCategories = o.optJSONArray("categories");
        // Category entries follow the same skip-on-failure rule and are sorted by sortOrder
        // afterwards. The matching title is stored under a different map key further down.
        if (jsonCategories != null){
            for (int i = 0;i<jsonCategories.length();i++){
                try{
                    /** Parse it */
                    ShopCategory object = ShopCategory.fromJSONObject(jsonCategories.getJSONObject(i));

                    /** Add object */
                    eoaDatabase.categories.add(object);

                }catch (Exception e){
                    /**
                     * This should never happen, we do not expect to throw
                     */
                    if (Environment.STAGING) {
                        throw e;
                    }
                }
            }
        }
        /** Sort by sortOrder */
        Collections.sort(eoaDatabase.categories, (o1, o2) -> Long.compare(o1.getSortOrder(), o2.getSortOrder()));

        /**
         * Parse "lifestyle_entertainment"
         */
        JSONArray jsonEntertainmentLinks = o.optJSONArray("lifestyle_entertainment");
        // Entertainment entries come from the lifestyle_entertainment key, the same name used for
        // their title in section_names.
        if (jsonEntertainmentLinks != null) {
            for (int i = 0; i < jsonEntertainmentLinks.length(); i++) {
                try {
                    /** Parse it */
                    ShopEntertainment object = ShopEntertainment.fromJSONObject(jsonEntertainmentLinks.getJSONObject(i));

                    /** Add object */
                    eoaDatabase.entertainmentLinks.add(object);

                } catch (Exception e) {
                    /** This should never happen, we do not expect to throw */
                    if (Environment.STAGING) {
                        throw e;
                    }
                }
            }
        }
        /** Sort by sortOrder */
        Collections.sort(eoaDatabase.entertainmentLinks, (o1, o2) -> Long.compare(o1.getSortOrder(), o2.getSortOrder()));

        /**
         * Parse "wow_deals"
         */
        JSONArray jsonWowDeals = o.optJSONArray("wow_deals");
        if (jsonWowDeals != null) {
            for (int i = 0; i < jsonWowDeals.length(); i++) {
                try {
                    /** Parse it */
                    ShopWow object = ShopWow.fromJSONObject(jsonWowDeals.getJSONObject(i));

                    /** Add object */
                    eoaDatabase.wowDeals.add(object);

                } catch (Exception e) {
                    /** This should never happen, we do not expect to throw */
                    if (Environment.STAGING) {
                        throw e;
                    }
                }
            }
        }
        /** Sort by sortOrder */
        Collections.sort(eoaDatabase.wowDeals, (o1, o2) -> Long.compare(o1.getSortOrder(), o2.getSortOrder()));

        /**
         * Parse "top_brands"
         */
        JSONArray jsonTopBrands = o.optJSONArray("top_brands");
        if (jsonTopBrands != null) {
            for (int i = 0; i < jsonTopBrands.length(); i++) {
                try {
                    /** Parse it */
                    ShopTopBrand object = ShopTopBrand.fromJSONObject(jsonTopBrands.getJSONObject(i));

                    /** Add object */
                    eoaDatabase.topBrands.add(object);

                } catch (Exception e) {
                    /** This should never happen, we do not expect to throw */
                    if (Environment.STAGING) {
                        throw e;
                    }
                }
            }
        }
        /** Sort by sortOrder */
        Collections.sort(eoaDatabase.topBrands, (o1, o2) -> Long.compare(o1.getSortOrder(), o2.getSortOrder()));

        /**
         * Parse "quick_services"
         */
        JSONArray jsonQuickServices = o.optJSONArray("quick_services");
        if (jsonQuickServices != null) {
            for (int i = 0; i < jsonQuickServices.length(); i++) {
                try {
                    /** Parse it */
                    ShopQuickService object = ShopQuickService.fromJSONObject(jsonQuickServices.getJSONObject(i));

                    /** Add object */
                    eoaDatabase.quickServices.add(object);

                } catch (Exception e) {
                    /** This should never happen, we do not expect to throw */
                    if (Environment.STAGING) {
                        throw e;
                    }
                }
            }
        }
        /** Sort by sortOrder */
        Collections.sort(eoaDatabase.quickServices, (o1, o2) -> Long.compare(o1.getSortOrder(), o2.getSortOrder()));


        /**
         * Parse "featured_plans"
         */
        JSONArray jsonFeaturedPlans = o.optJSONArray("featured_plans");
        // Featured plans are not sorted after parsing, so getFeaturedPlans returns them in the
        // order of the response array.
        if (jsonFeaturedPlans != null) {
            for (int i = 0; i < jsonFeaturedPlans.length(); i++) {
                try {
                    /** Parse it */
                    ShopFeaturedPlan object = ShopFeaturedPlan.fromJSONObject(jsonFeaturedPlans.getJSONObject(i));

                    /** Add object */
                    eoaDatabase.featuredPlans.add(object);

                } catch (Exception e) {
                    /** This should never happen, we do not expect to throw */
                    if (Environment.STAGING) {
                        throw e;
                    }
                }
            }
        }



        /**
         * Parse "digital_gift_cards"
         */
        JSONArray jsonDgc = o.optJSONArray("digital_gift_cards");
        // Digital gift cards are also left unsorted and reach getDgc in response order.
        if (jsonDgc != null) {
            for (int i = 0; i < jsonDgc.length(); i++) {
                try {
                    /** Parse it */
                    ShopDigitalCard object = ShopDigitalCard.fromJSONObject(jsonDgc.getJSONObject(i));

                    /** Add object */
                    eoaDatabase.digitalCards.add(object);

                } catch (Exception e) {
                    /** This should never happen, we do not expect to throw */
                    if (Environment.STAGING) {
                        throw e;
                    }
                }
            }
        }


        /**
         * Parse "section_names"
         */
        JSONObject jsonSectionNames = o.optJSONObject("section_names");
        // Titles are read only when section_names is an object. Otherwise the map stays empty, and
        // every title getter returns null because HashMap.get yields null for a missing key.
        if (jsonSectionNames != null){
            eoaDatabase.mapSectionNames.put("quick_access_1", Environment.replaceEscape(StcObject.readString(jsonSectionNames, "quick_access_1", false)));
            eoaDatabase.mapSectionNames.put("quick_access_2", Environment.replaceEscape(StcObject.readString(jsonSectionNames, "quick_access_2", false)));
            eoaDatabase.mapSectionNames.put("trending_devices", Environment.replaceEscape(StcObject.readString(jsonSectionNames, "trending_devices", false)));
            // The JSON key is categories but the map key is category, which is the key
            // getCategoriesTitle reads. Renaming either side alone makes that title come back
            // null.
            eoaDatabase.mapSectionNames.put("category", Environment.replaceEscape(StcObject.readString(jsonSectionNames, "categories", false)));
            eoaDatabase.mapSectionNames.put("lifestyle_entertainment", Environment.replaceEscape(StcObject.readString(jsonSectionNames, "lifestyle_entertainment", false)));
            eoaDatabase.mapSectionNames.put("wow_deals", Environment.replaceEscape(StcObject.readString(jsonSectionNames, "wow_deals", false)));
            eoaDatabase.mapSectionNames.put("top_brands", Environment.replaceEscape(StcObject.readString(jsonSectionNames, "top_brands", false)));
            eoaDatabase.mapSectionNames.put("featured_plans", Environment.replaceEscape(StcObject.readString(jsonSectionNames, "featured_plans", false)));
            eoaDatabase.mapSectionNames.put("quick_services", Environment.replaceEscape(StcObject.readString(jsonSectionNames, "quick_services", false)));
            eoaDatabase.mapSectionNames.put("digital_gift_cards", Environment.replaceEscape(StcObject.readString(jsonSectionNames, "digital_gift_cards", false)));
        }

        // Returned with the cart count at 0 and the session id null, for callers to set
        // afterwards.
        return eoaDatabase;
    }

    /**
     * Get categories list
     */
    public ArrayList<ShopCategory> getCategories() {
        // Returns the internal list itself, not a copy. Any change a caller makes to it is seen by
        // every other reader of this instance, and the same holds for all the list getters below.
        return categories;
    }

    /**
     * Get entertainment list
     */
    public ArrayList<ShopEntertainment> getEntertainmentLinks() {
        return entertainmentLinks;
    }

    /**
     * Get quick access 1
     */
    public ArrayList<ShopQuickAccess> getQuickAccessLinks1() {
        // First quick access list, ordered by sortOrder independently of the second one.
        return quickAccessLinks1;
    }

    /**
     * Get quick access 2
     */
    public ArrayList<ShopQuickAccess> getQuickAccessLinks2() {
        return quickAccessLinks2;
    }

    /**
     * Get quick services
     */
    public ArrayList<ShopQuickService> getQuickServices() {
        return quickServices;
    }

    public ArrayList<ShopTopBanner> getTopBanners() {
        return topBanners;
    }


    public ArrayList<ShopTrendingDevice> getTrendingDevices() {
        return trendingDevices;
    }

    /**
     * Digital gift cards in the order the response listed them, since no sort is applied to this
     * list.
     */
    public ArrayList<ShopDigitalCard> getDgc() {
        return digitalCards;
    }

    public ArrayList<ShopTopBrand> getTopBrands() {
        return topBrands;
    }

    public ArrayList<ShopWow> getWowDeals() {
        return wowDeals;
    }

    /**
     * Featured plans in response order, unlike most other sections.
     */
    public ArrayList<ShopFeaturedPlan> getFeaturedPlans() {
        return featuredPlans;
    }

    public String getQuickAccess1Title(){
        // Null when the response had no section_names object. May also be null when the object
        // lacked this key, depending on what readString returns for a missing key.
        return mapSectionNames.get("quick_access_1");
    }

    public String getQuickAccess2Title() {
        return mapSectionNames.get("quick_access_2");
    }

    public String getTrendingDevicesTitle() {
        return mapSectionNames.get("trending_devices");
    }

    public String getCategoriesTitle() {
        // Reads the map key category, which was filled from the categories key in the response.
        return mapSectionNames.get("category");
    }

    public String getEntertainmentTitle() {
        return mapSectionNames.get("lifestyle_entertainment");
    }

    public String getWowDealsTitle() {
        return mapSectionNames.get("wow_deals");
    }

    public String getTopBrandsTitle() {
        return mapSectionNames.get("top_brands");
    }

    public String getGuestServicesTitle() {
        // Title of the quick_services section, whose entries getQuickServices returns.
        return mapSectionNames.get("quick_services");
    }

    public String getFeaturedPlansTitle() {
        return mapSectionNames.get("featured_plans");
    }

    public String getDgcTitle() {
        // Title for the list returned by getDgc, stored under the digital_gift_cards key.
        return mapSectionNames.get("digital_gift_cards");
    }

    public int getCartPendingItems() {
        return cartPendingItems;
    }

    /** Set pending items in shop cart */
    public void setCartPendingItems(int cartPendingItems) {
        // Stored as given with no range check, so a negative or very large count is kept
        // unchanged.
        this.cartPendingItems = cartPendingItems;
    }

    public String getSessionId() {
        return sessionId;
    }

    public UserElligibility getUserElligibility(){
        // Holds the not-eligible default, the parsed value, or whatever setUserElligibility last
        // stored, which may be null.
        return userElligibility;
    }

    public void setUserElligibility(UserElligibility userElligibility){
        // Replacing the value here does not update trending devices, which were given the earlier
        // value during parsing.
        this.userElligibility = userElligibility;
    }

    public void setSessionId(String sessionId) {
        // Only this setter assigns the session id. Parsing never touches it.
        this.sessionId = sessionId;
    }

    public String getSelfActivationSimDiscount() {
        // Returns the fixed constant, whatever the parsed response contained.
        return defaultSelfActivationSimDiscount;
    }
}
