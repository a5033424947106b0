package com.selnenia.vivabahrain.data.providers;

import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcBanner;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.data.StcLineBenefit;
import com.selnenia.vivabahrain.data.StcLineRoamingBenefit;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.StcPopup;
import com.selnenia.vivabahrain.data.StcQuestCampaignInfo;
import com.selnenia.vivabahrain.data.StcQuestStatus;
import com.selnenia.vivabahrain.data.StcWow;
import com.selnenia.vivabahrain.feature.addons.revamp.model.AddonBenefit;
import com.selnenia.vivabahrain.feature.addons.revamp.model.LandingCard;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonActive;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonAvailable;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonCategory;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonHistory;
import com.selnenia.vivabahrain.feature.addons.revamp.model.base.StcAddon;
import com.selnenia.vivabahrain.feature.billnudging.multinudge.model.Nudge;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementData;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns server JSON responses into DataResult values. Each parser returns PARSEERROR for a null or
 * empty response. It calls parseFailure when "success" is not 1, and wraps any other exception in
 * DataResult(e).
 */
public class ParseProvider {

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
                            for (int i1 = 0; i1 < historyArray.length(); i1++) {
                                addonHistory = StcAddonHistory.createObject(historyArray.getJSONObject(i1), mapBenefits);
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

}
