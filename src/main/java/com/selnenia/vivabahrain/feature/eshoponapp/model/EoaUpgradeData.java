/*
 * Parses plan upgrade data: a list of postpaid plans, plus a map from each contract-duration key
 * to the plans whose contract part code appears under that key. Plans must be parsed first,
 * because duration entries are resolved by searching the already-built plan list. Filters are the
 * map's keys, built and sorted lazily on first request. Malformed entries are skipped unless
 * Environment.STAGING is set; in that case the parse error is rethrown.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcParcelable;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPostpaidPlan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EoaUpgradeData extends StcParcelable {
    private ArrayList<SimPostpaidPlan> plans = null;
    /**
     * Final and filled in place, by fromJSONObject or by the Parcel constructor. A key may map to
     * an empty list when none of its ids matched a plan.
     */
    private final HashMap<String, ArrayList<SimPostpaidPlan>> mapContractDurations = new HashMap<>();
    /**
     * Cache for getFilters. It is not parcelled, so a rebuilt instance derives it again from the
     * map.
     */
    private ArrayList<String> filters = null;

    public EoaUpgradeData() {
    }

    public EoaUpgradeData(Parcel in) {
        // Order must match writeToParcel: the plan list first, then the duration map.
        plans = in.readArrayList(SimPostpaidPlan.class.getClassLoader());
        readParcelableMapWithStringKey(in, mapContractDurations, SimPostpaidPlan.class);
    }

    public static EoaUpgradeData fromJSONObject(JSONObject jsonObject) throws Exception {
        EoaUpgradeData object = new EoaUpgradeData();
        object.plans = new ArrayList<>();
        if (jsonObject.optJSONArray("plans") != null) {
            JSONArray planJson = jsonObject.getJSONArray("plans");
            for (int i = 0; i < planJson.length(); i++) {
                try {
                    // Every plan is parsed with the fixed type "voice". A plan that fails to parse
                    // is dropped, so indexes in plans need not match the JSON array.
                    SimPostpaidPlan plan = SimPostpaidPlan.fromJsonObject("voice", planJson.getJSONObject(i));
                    object.plans.add(plan);
                } catch (Exception e) {
                    if (Environment.STAGING) {
                        throw e;
                    }
                }
            }
        }
        if (jsonObject.optJSONObject("contract_durations") != null) {
            JSONObject filtersJson = jsonObject.getJSONObject("contract_durations");
            Iterator<String> it = filtersJson.keys();
            while (it.hasNext()) {
                String key = it.next();
                // The key is stored before its array is read. A key whose value is not an array
                // therefore still appears with an empty list, and so still appears as a filter.
                object.mapContractDurations.put(key, new ArrayList<>());
                try {
                    JSONArray ids = filtersJson.getJSONArray(key);
                    for (int i = 0; i < ids.length(); i++) {
                        try {
                            addContratDuration(object, key, ids.getString(i));
                        } catch (Exception e) {
                            if (Environment.STAGING) {
                                throw e;
                            }
                        }
                    }
                } catch(Exception e){
                    if (Environment.STAGING) {
                        throw e;
                    }
                }

            }
        }
        return object;
    }

    /**
     * Adds every plan whose contract part code equals id, ignoring case. One id can add several
     * plans, and one plan can sit under several keys. The containsKey and null checks pass
     * whenever the caller has inserted the key's list before calling, as fromJSONObject does.
     */
    private static void addContratDuration(EoaUpgradeData upgradeData, String key, String id) {
        for (SimPostpaidPlan plan : upgradeData.plans) {
            if (id.equalsIgnoreCase(plan.getContractPartCode())) {
                if (upgradeData.mapContractDurations.containsKey(key) && upgradeData.mapContractDurations.get(key) != null) {
                    upgradeData.mapContractDurations.get(key).add(plan);
                }
            }
        }
    }

    /**
     * Sorts keys in descending order by case-insensitive string comparison, not by number: keys
     * "12", "24" and "6" come out as "6", "24", "12". The sorted list is cached, and the same list
     * object is returned on later calls.
     */
    public ArrayList<String> getFilters() {
        if (this.filters == null) {
            this.filters = new ArrayList<>();
            for (Map.Entry<String, ArrayList<SimPostpaidPlan>> entry : mapContractDurations.entrySet()) {
                this.filters.add(entry.getKey());
            }
            // descending order, ignoring case
            Collections.sort(this.filters,
                    (o1, o2) -> o2.compareToIgnoreCase(o1));
        }
        return this.filters;
    }

    public ArrayList<SimPostpaidPlan> getPlans() {
        return plans;
    }

    /**
     * Returns null for a key not in the map, as HashMap.get does.
     */
    public ArrayList<SimPostpaidPlan> getPlans(String filterKey) {
        return mapContractDurations.get(filterKey);
    }

    public static final Parcelable.Creator<EoaUpgradeData> CREATOR = new Parcelable.Creator<EoaUpgradeData>() {
        @Override
        public EoaUpgradeData createFromParcel(Parcel in) {
            return new EoaUpgradeData(in);
        }

        @Override
        public EoaUpgradeData[] newArray(int size) {
            return new EoaUpgradeData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeList and the map helper must run in the same order the Parcel constructor reads
        // them; filters are not written.
        dest.writeList(plans);
        writeParcelableMapWithStringKey(dest, mapContractDurations);
    }
}
