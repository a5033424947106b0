package com.selnenia.vivabahrain.data.providers;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.StcWow;
import com.selnenia.vivabahrain.feature.addons.revamp.model.AddonBenefit;
import com.selnenia.vivabahrain.feature.addons.revamp.model.Filter;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonActive;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonAvailable;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonCategory;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonHistory;
import com.selnenia.vivabahrain.feature.addons.revamp.model.base.StcAddon;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseProvider {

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
}
