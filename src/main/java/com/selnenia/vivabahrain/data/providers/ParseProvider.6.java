package com.selnenia.vivabahrain.data.providers;

import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Data;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Tag;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryMethod;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPostpaidPlan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPrepaidPlan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimTypeCard;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceBrand;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceCategory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParseProvider {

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
                Collections.sort(obj.getDeviceBrands(), (brand, brand2) -> Long.compare(brand.getSortOrder(), brand2.getSortOrder()));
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

}
