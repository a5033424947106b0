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
import com.selnenia.vivabahrain.feature.ekyc3.model.UserElligibility;
import com.selnenia.vivabahrain.feature.eshoponapp.model.EoaUpgradeData;
import com.selnenia.vivabahrain.feature.eshoponapp.model.ExistingPlan;
import com.selnenia.vivabahrain.feature.home5gbb.data.EoaHbbData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every parser follows one contract. Null or empty input yields PARSEERROR, a "success" other than
 * 1 is handed to parseFailure, and any exception escaping the try becomes DataResult(ex). Bad list
 * items are skipped, except under Environment.STAGING, where they are rethrown and fail the whole
 * call.
 */
public class ParseProvider {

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
                    Collections.sort(data.getDeviceBrands(), (obj1, obj2) -> {
                        return Long.compare(obj1.getSortOrder(), obj2.getSortOrder());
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
     * Holds one plan_categories entry, keyed in the map by its category id, which is stored in
     * metaDataId.
     */
    public static class PlanMetaData {
        public String metaDataId, metaDataName, metaDataListId;
    }
}
