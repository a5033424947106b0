/*
 * Holds the catalogue state for a SIM and device ordering flow (section tags, prepaid and postpaid
 * plans, delivery methods, SIM card types, device categories and brands, eligibility and a few
 * strings) and carries it between Android components as a Parcelable. Postpaid plans are grouped
 * in maps keyed by a plan key, and mapContractDurations maps each filter key to the contract part
 * codes it covers. buildPostpaidPlansCategoryObjects and getPostpaid5gHomeBBPlansFilters join the
 * two by matching codes without regard to case. The Parcel constructor must read fields in exactly
 * the order writeToParcel writes them.
 */
package com.selnenia.vivabahrain.feature.ekyc2.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcParcelable;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceBrand;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceCategory;
import com.selnenia.vivabahrain.feature.ekyc3.model.UserElligibility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class Ekyc2Data extends StcParcelable {

    private String sessionID = null;
    private Ekyc2Tag topTag = null;
    private Ekyc2Tag voiceDataTag = null;
    private Ekyc2Tag postpaidTag = null;
    private Ekyc2Tag prepaidTag = null;
    private Ekyc2Tag devicesTag = null;
    private Ekyc2Tag internetAndBroadbandTag = null;
    private Ekyc2Tag dataTag = null;

    private ArrayList<Ekyc2Plan> popularPlans = new ArrayList<>();
    private ArrayList<SimPrepaidPlan> prepaidVoicePlans = new ArrayList<>();
    private ArrayList<SimPrepaidPlan> prepaidDataPlans = new ArrayList<>();

    /**
     * Postpaid plan lists grouped by plan key. The map is final, so callers fill it through the
     * getter instead of replacing it.
     */
    private final HashMap<String, ArrayList<SimPostpaidPlan>> postpaidVoiceMapPlans = new HashMap<>();
    private final HashMap<String, ArrayList<SimPostpaidPlan>> postpaidDataMapPlans = new HashMap<>();
    private ArrayList<SimPostpaidPlan> postpaid5gHomeBBPlans = new ArrayList<>();

    /**
     * Filter keys that at least one 5G home broadband plan matches, built lazily; null means not
     * built yet. It is never written to the Parcel, so a copy read from a Parcel rebuilds it on
     * first access.
     */
    private ArrayList<String> postpaid5gHomeBBPlansFilters = null;
    private String postpaid5gHomeBBPlansSelectedFilter = null;


    /**
     * Category objects per plan key, derived by buildPostpaidPlansCategoryObjects. Unlike the 5G
     * filter cache, these are written to the Parcel, so they survive the round trip.
     */
    private final HashMap<String, Ekyc2PlanCategory> postpaidVoiceMapCategories = new HashMap<>();
    private final HashMap<String, Ekyc2PlanCategory> postpaidDataMapCategories = new HashMap<>();

    /**
     * Maps each filter key to its contract part codes. A plan matches a filter when
     * getContractPartCode equals one of these codes, ignoring case.
     */
    private final HashMap<String, ArrayList<String>> mapContractDurations = new HashMap<>();

    private ArrayList<SimDeliveryMethod> deliveryMethods = new ArrayList<>();
    private ArrayList<SimTypeCard> simCardTypes = new ArrayList<>();

    private ArrayList<DeviceCategory> deviceCategories = new ArrayList<>();
    private ArrayList<DeviceBrand> deviceBrands = new ArrayList<>();

    private String esimHtml = null;

    /**
     * Starts as an empty instance, but after reading from a Parcel it holds whatever
     * readParcelable returned.
     */
    private UserElligibility userEligibility = new UserElligibility();
    private String cashbackAmount = null;

    public Ekyc2Data()
    {

    }

    /**
     * Reads values in the same order writeToParcel writes them. Parcel data carries no field
     * names, so moving or adding a read without the matching write shifts every later value. Lists
     * are replaced by the read result, while the final maps are passed to the inherited helpers
     * because they cannot be reassigned.
     */
    public Ekyc2Data(Parcel in) {
        sessionID = in.readString();
        topTag = in.readParcelable(Ekyc2Tag.class.getClassLoader());
        voiceDataTag = in.readParcelable(Ekyc2Tag.class.getClassLoader());
        postpaidTag = in.readParcelable(Ekyc2Tag.class.getClassLoader());
        prepaidTag = in.readParcelable(Ekyc2Tag.class.getClassLoader());
        devicesTag = in.readParcelable(Ekyc2Tag.class.getClassLoader());
        internetAndBroadbandTag = in.readParcelable(Ekyc2Tag.class.getClassLoader());
        dataTag = in.readParcelable(Ekyc2Tag.class.getClassLoader());
        popularPlans = in.readArrayList(Ekyc2Plan.class.getClassLoader());
        prepaidVoicePlans = in.readArrayList(SimPrepaidPlan.class.getClassLoader());
        prepaidDataPlans = in.readArrayList(SimPrepaidPlan.class.getClassLoader());
        deliveryMethods = in.readArrayList(SimDeliveryMethod.class.getClassLoader());
        simCardTypes = in.readArrayList(SimTypeCard.class.getClassLoader());
        readParcelableMapWithStringKey(in, postpaidVoiceMapPlans, SimPostpaidPlan.class);
        readParcelableMapWithStringKey(in, postpaidDataMapPlans, SimPostpaidPlan.class);
        readParcelableMap(in, postpaidVoiceMapCategories, Ekyc2PlanCategory.class);
        readParcelableMap(in, postpaidDataMapCategories, Ekyc2PlanCategory.class);
        postpaid5gHomeBBPlans = in.readArrayList(SimPostpaidPlan.class.getClassLoader());
        postpaid5gHomeBBPlansSelectedFilter = in.readString();
        readMapWithStringArraylist(in, mapContractDurations);
        deviceCategories = in.readArrayList(DeviceCategory.class.getClassLoader());
        deviceBrands = in.readArrayList(DeviceBrand.class.getClassLoader());
        esimHtml = in.readString();
        userEligibility = in.readParcelable(UserElligibility.class.getClassLoader());
        cashbackAmount = in.readString();
    }

    public String getSessionID() {
        return sessionID;
    }

    public Ekyc2Tag getTopTag() {
        return topTag;
    }

    public Ekyc2Tag getVoiceDataTag() {
        return voiceDataTag;
    }

    public Ekyc2Tag getDevicesTag() {
        return devicesTag;
    }
    public Ekyc2Tag getInternetAndBroadbandTag() {
        return internetAndBroadbandTag;
    }


    public Ekyc2Tag getPostpaidTag() {
        return postpaidTag;
    }

    public Ekyc2Tag getPrepaidTag() {
        return prepaidTag;
    }

    public Ekyc2Tag getDataTag() {
        return dataTag;
    }

    public ArrayList<Ekyc2Plan> getPopularPlans() {
        return popularPlans;
    }

    public ArrayList<SimPrepaidPlan> getPrepaidVoicePlans() {
        return prepaidVoicePlans;
    }

    public ArrayList<SimPrepaidPlan> getPrepaidDataPlans() {
        return prepaidDataPlans;
    }

    public String getEsimHtml() {
        return esimHtml;
    }

    public void setEsimHtml(String esimHtml) {
        this.esimHtml = esimHtml;
    }

    /**
     * Returns the internal map itself, not a copy, so entries added through it are seen by
     * buildPostpaidPlansCategoryObjects and writeToParcel.
     */
    public HashMap<String, ArrayList<SimPostpaidPlan>> getPostpaidVoiceMapPlans() {
        return postpaidVoiceMapPlans;
    }

    public HashMap<String, ArrayList<SimPostpaidPlan>> getPostpaidDataMapPlans() {
        return postpaidDataMapPlans;
    }

    public ArrayList<SimPostpaidPlan> getPostpaid5gHomeBBPlans() {
        return postpaid5gHomeBBPlans;
    }

    public String getPostpaid5gHomeBBPlansSelectedFilter() {
        return postpaid5gHomeBBPlansSelectedFilter;
    }

    public void setPostpaid5gHomeBBPlansSelectedFilter(String postpaid5gHomeBBPlansSelectedFilter) {
        this.postpaid5gHomeBBPlansSelectedFilter = postpaid5gHomeBBPlansSelectedFilter;
    }

    public HashMap<String, ArrayList<String>> getMapContractDurations() {
        return mapContractDurations;
    }

    public HashMap<String, Ekyc2PlanCategory> getPostpaidVoiceMapCategories() {
        return postpaidVoiceMapCategories;
    }

    /**
     * Returns null when no category exists for the key, including before
     * buildPostpaidPlansCategoryObjects has created one.
     */
    public Ekyc2PlanCategory getPostpaidVoiceCategory(String categoryKey) {
        return postpaidVoiceMapCategories.get(categoryKey);
    }

    public Ekyc2PlanCategory getPostpaidDataCategory(String categoryKey) {
        return postpaidDataMapCategories.get(categoryKey);
    }

    public ArrayList<SimDeliveryMethod> getDeliveryMethods() {
        return deliveryMethods;
    }

    public void setDeliveryMethods(ArrayList<SimDeliveryMethod> deliveryMethods) {
        this.deliveryMethods = deliveryMethods;
    }

    public ArrayList<SimTypeCard> getSimCardTypes() {
        return simCardTypes;
    }

    /**
     * Returns the first entry, in list order, that is flagged as neither eSIM nor eSIM IA, or null
     * if the list has none or is empty.
     */
    public SimTypeCard getPhysicalSimCardType() {

        for(SimTypeCard simTypeCard: simCardTypes)
        {
            if(!simTypeCard.isESim() && !simTypeCard.isESimIA())
            {
                return simTypeCard;
            }
        }

        return null;
    }

    /**
     * Checks only isESim, so an entry flagged both ways is returned here and also by
     * getEsimIaCardType.
     */
    public SimTypeCard getEsimDeliveryCardType() {

        for(SimTypeCard simTypeCard: simCardTypes)
        {
            if(simTypeCard.isESim())
            {
                return simTypeCard;
            }
        }

        return null;
    }

    public SimTypeCard getEsimIaCardType() {

        for(SimTypeCard simTypeCard: simCardTypes)
        {
            if(simTypeCard.isESimIA())
            {
                return simTypeCard;
            }
        }

        return null;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public void setTopTag(Ekyc2Tag topTag) {
        this.topTag = topTag;
    }

    public void setVoiceDataTag(Ekyc2Tag voiceDataTag) {
        this.voiceDataTag = voiceDataTag;
    }

    public void setDevicesTag(Ekyc2Tag devicesTag) {
        this.devicesTag = devicesTag;
    }
    public void setInternetAndBroadbandTag(Ekyc2Tag internetAndBroadbandTag) {
        this.internetAndBroadbandTag = internetAndBroadbandTag;
    }

    public void setDataTag(Ekyc2Tag dataTag) {
        this.dataTag = dataTag;
    }


    /**
     * Builds the list on the first call and returns the cached list afterwards. Changes made later
     * to mapContractDurations or postpaid5gHomeBBPlans are not reflected until the field is null
     * again.
     */
    public ArrayList<String> getPostpaid5gHomeBBPlansFilters() {

        //prepare just in time
        if(postpaid5gHomeBBPlansFilters == null)
        {
            postpaid5gHomeBBPlansFilters = new ArrayList<>();

            // The order of keys follows HashMap iteration, not insertion. Example: with {"12M":
            // ["C12"], "24M": ["C24"]} and one plan whose code is "c12", only "12M" is added.
            for (Map.Entry<String, ArrayList<String>> entry : mapContractDurations.entrySet())
            {
                String categoryKey = entry.getKey();
                ArrayList<String> categoryContractCodeList = entry.getValue();

                forEachPostpaid5gPlan:
                for(SimPostpaidPlan simPostpaidPlan: postpaid5gHomeBBPlans)
                {
                    for(String categoryContractCode: categoryContractCodeList)
                    {
                        // getContractPartCode must not return null, because equalsIgnoreCase is
                        // called on its result.
                        if (simPostpaidPlan.getContractPartCode().equalsIgnoreCase(categoryContractCode)) {
                            postpaid5gHomeBBPlansFilters.add(categoryKey);
                            // Leaves the plan loop on the first match, so each filter key is added
                            // at most once per build.
                            break forEachPostpaid5gPlan;
                        }
                    }
                }
            }
        }

        return postpaid5gHomeBBPlansFilters;

    }

    /**
     * For every filter key and every plan group in the voice and data maps, marks the group's
     * category with that filter if any plan in the group has one of the filter's codes. A category
     * is created the first time its plan key matches. With an empty mapContractDurations nothing
     * is added, so the plan maps and durations must be filled before this call.
     */
    public void buildPostpaidPlansCategoryObjects() {

        //TODO extract duplicated code

        for (Map.Entry<String, ArrayList<String>> entry : mapContractDurations.entrySet())
        {
            String categoryKey = entry.getKey();
            ArrayList<String> categoryContractCodeList = entry.getValue();

            for (Map.Entry<String, ArrayList<SimPostpaidPlan>> entry2 : postpaidVoiceMapPlans.entrySet())
            {
                String planKey = entry2.getKey();

                ArrayList<SimPostpaidPlan> simPostpaidPlanList = entry2.getValue();

                // Example: durations {"12M": ["C12"]} and voice group "Gold" holding plans with
                // codes "c12" and "C24" yields category "Gold" with filter "12M".
                forPostpaidPlanContractCodeCheck: for(SimPostpaidPlan simPostpaidPlan: simPostpaidPlanList)
                {
                    for(String categoryContractCode: categoryContractCodeList)
                    {
                        if(simPostpaidPlan.getContractPartCode().equalsIgnoreCase(categoryContractCode))
                        {
                            if(!postpaidVoiceMapCategories.containsKey(planKey))
                            {
                                Ekyc2PlanCategory ekyc2PlanCategory = new Ekyc2PlanCategory(planKey);
                                postpaidVoiceMapCategories.put(planKey, ekyc2PlanCategory);
                            }

                            // The put just above guarantees the key is present, so get returns the
                            // category that was created or already stored.
                            Objects.requireNonNull(postpaidVoiceMapCategories.get(planKey)).addFilter(categoryKey);

                            // Stops after the first matching plan, so addFilter runs once per
                            // filter key and plan group on each call. Calling the method again
                            // calls addFilter again for the same pairs.
                            break forPostpaidPlanContractCodeCheck;
                        }
                    }
                }
            }
            // Same matching as for voice plans, applied to the data plan groups and their own
            // category map.
            for (Map.Entry<String, ArrayList<SimPostpaidPlan>> entry2 : postpaidDataMapPlans.entrySet())
            {
                String planKey = entry2.getKey();

                ArrayList<SimPostpaidPlan> simPostpaidPlanList = entry2.getValue();

                forPostpaidPlanContractCodeCheck: for(SimPostpaidPlan simPostpaidPlan: simPostpaidPlanList)
                {
                    for(String categoryContractCode: categoryContractCodeList)
                    {
                        if(simPostpaidPlan.getContractPartCode().equalsIgnoreCase(categoryContractCode))
                        {
                            if(!postpaidDataMapCategories.containsKey(planKey))
                            {
                                Ekyc2PlanCategory ekyc2PlanCategory = new Ekyc2PlanCategory(planKey);
                                postpaidDataMapCategories.put(planKey, ekyc2PlanCategory);
                            }

                            Objects.requireNonNull(postpaidDataMapCategories.get(planKey)).addFilter(categoryKey);

                            break forPostpaidPlanContractCodeCheck;
                        }
                    }
                }
            }
        }
    }

    public ArrayList<DeviceCategory> getDeviceCategories() {
        return deviceCategories;
    }

    public ArrayList<DeviceBrand> getDeviceBrands() {
        return deviceBrands;
    }

    public UserElligibility getUserEligibility() {
        return userEligibility;
    }

    public void setUserEligibility(UserElligibility userEligibility) {
        this.userEligibility = userEligibility;
    }

    public String getCashbackAmount() {
        return cashbackAmount;
    }

    public void setCashbackAmount(String cashbackAmount) {
        this.cashbackAmount = cashbackAmount;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionID);
        dest.writeParcelable(topTag, 0);
        dest.writeParcelable(voiceDataTag, 0);
        dest.writeParcelable(postpaidTag, 0);
        dest.writeParcelable(prepaidTag, 0);
        dest.writeParcelable(devicesTag, 0);
        dest.writeParcelable(internetAndBroadbandTag, 0);
        dest.writeParcelable(dataTag, 0);
        dest.writeList(popularPlans);
        dest.writeList(prepaidVoicePlans);
        dest.writeList(prepaidDataPlans);
        dest.writeList(deliveryMethods);
        dest.writeList(simCardTypes);
        // Maps are written by inherited helpers, and each must be paired with the matching read
        // helper in the constructor.
        writeParcelableMapWithStringKey(dest, postpaidVoiceMapPlans);
        writeParcelableMapWithStringKey(dest, postpaidDataMapPlans);
        writeParcelableMap(dest, postpaidVoiceMapCategories);
        writeParcelableMap(dest, postpaidDataMapCategories);
        dest.writeList(postpaid5gHomeBBPlans);
        dest.writeString(postpaid5gHomeBBPlansSelectedFilter);
        writeMapWithStringArraylist(dest, mapContractDurations);
        dest.writeList(deviceCategories);
        dest.writeList(deviceBrands);
        dest.writeString(esimHtml);
        dest.writeParcelable(userEligibility, 0);
        dest.writeString(cashbackAmount);
    }

    /**
     * Parcelable requires this static field by name. It rebuilds instances through the Parcel
     * constructor and creates typed arrays for Parcel list handling.
     */
    public static final Parcelable.Creator<Ekyc2Data> CREATOR = new Parcelable.Creator<Ekyc2Data>() {
        @Override
        public Ekyc2Data createFromParcel(Parcel in) {
            return new Ekyc2Data(in);
        }

        @Override
        public Ekyc2Data[] newArray(int size) {
            return new Ekyc2Data[size];
        }
    };
}
