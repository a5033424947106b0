/*
 * Groups the postpaid voice plans offered for one number by category, keeps contract-duration
 * codes that each map to a list of contract part codes, and derives per-category Ekyc2PlanCategory
 * objects from the two. The number-only constructor leaves all three maps empty. Callers fill
 * mapPlans and mapContractDurations through the getters, which hand back the live maps, and then
 * call buildPostpaidPlansCategoryObjects to populate mapCategories. The Parcel constructor and
 * writeToParcel move the number and the three maps in one fixed order.
 */
package com.selnenia.vivabahrain.feature.ekyc2.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcParcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class NumberPostpaidVoicePlans extends StcParcelable {

    public static final Parcelable.Creator<NumberPostpaidVoicePlans> CREATOR = new Parcelable.Creator<NumberPostpaidVoicePlans>() {
        @Override
        public NumberPostpaidVoicePlans createFromParcel(Parcel in) {
            return new NumberPostpaidVoicePlans(in);
        }

        @Override
        public NumberPostpaidVoicePlans[] newArray(int size) {
            return new NumberPostpaidVoicePlans[size];
        }
    };

    private String number = null;

    /**
     * Category name to the plans in that category; every key that
     * buildPostpaidPlansCategoryObjects puts in mapCategories comes from here.
     */
    private final HashMap<String, ArrayList<SimPostpaidPlan>> mapPlans = new HashMap<>();
    private final HashMap<String, Ekyc2PlanCategory> mapCategories = new HashMap<>();

    /**
     * Duration code to the contract part codes that belong to that duration.
     */
    private final HashMap<String, ArrayList<String>> mapContractDurations = new HashMap<>();

    public NumberPostpaidVoicePlans(Parcel in) {

        // Reads must follow the exact order writeToParcel writes: number, plans, categories,
        // durations.
        this.number = in.readString();
        readParcelableMapWithStringKey(in, mapPlans, SimPostpaidPlan.class);
        readParcelableMap(in, mapCategories, Ekyc2PlanCategory.class);

        readMapWithStringArraylist(in, mapContractDurations);
    }

    public NumberPostpaidVoicePlans(String number) {

        this.number = number;
    }

    /**
     * For every duration and every category, the category gets the duration code as a filter when
     * at least one of its plans has a contract part code equal, ignoring case, to one of the
     * duration's codes. The category object is created on its first match. Example: durations
     * {"12": ["A","B"]} and plans {"Gold": [plan coded "b"], "Silver": [plan coded "C"]} give Gold
     * the filter "12" and leave Silver out. Empty maps add nothing.
     */
    public void buildPostpaidPlansCategoryObjects() {

        for (Map.Entry<String, ArrayList<String>> entry : mapContractDurations.entrySet()) {

            String durationCode = entry.getKey();
            ArrayList<String> listCodes = entry.getValue();

            for (Map.Entry<String, ArrayList<SimPostpaidPlan>> categoryEntry : mapPlans.entrySet()) {

                String category = categoryEntry.getKey();
                ArrayList<SimPostpaidPlan> listPlans = categoryEntry.getValue();

                boolean found = false;
                for (SimPostpaidPlan plan : listPlans) {

                    for (String code : listCodes) {

                        if (plan.getContractPartCode().equalsIgnoreCase(code)) {

                            if (!mapCategories.containsKey(category))
                                mapCategories.put(category, new Ekyc2PlanCategory(category));

                            Objects.requireNonNull(mapCategories.get(category)).addFilter(durationCode);

                            // found stops the scan of this category's remaining plans once it has
                            // the filter, so each duration is added at most once per category per
                            // call.
                            found = true;
                            break;
                        }
                    }
                    if (found) break;
                }
            }
        }
    }

    public String getNumber() {

        return number;
    }

    public Ekyc2PlanCategory getCategory(String category) {

        return mapCategories.get(category);
    }

    /**
     * Returns the map itself, not a copy, so edits made through it change this object and what
     * gets parcelled.
     */
    public HashMap<String, ArrayList<SimPostpaidPlan>> getMapPlans() {

        return mapPlans;
    }

    public HashMap<String, ArrayList<String>> getMapContractDurations() {

        return mapContractDurations;
    }

    public HashMap<String, Ekyc2PlanCategory> getMapCategories() {
        return mapCategories;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(number);
        writeParcelableMapWithStringKey(dest, mapPlans);
        writeParcelableMap(dest, mapCategories);

        writeMapWithStringArraylist(dest, mapContractDurations);
    }
}
