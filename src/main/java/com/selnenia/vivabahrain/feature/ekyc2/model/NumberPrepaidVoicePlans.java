/*
 * Holds the prepaid voice plans offered for one number as a flat list, plus a map from duration
 * code to contract part codes. Both are carried across a Parcel in a fixed order, and no category
 * objects are built from them.
 */
package com.selnenia.vivabahrain.feature.ekyc2.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcParcelable;

import java.util.ArrayList;
import java.util.HashMap;

public class NumberPrepaidVoicePlans extends StcParcelable {

    public static final Parcelable.Creator<NumberPrepaidVoicePlans> CREATOR = new Parcelable.Creator<NumberPrepaidVoicePlans>() {
        @Override
        public NumberPrepaidVoicePlans createFromParcel(Parcel in) {
            return new NumberPrepaidVoicePlans(in);
        }

        @Override
        public NumberPrepaidVoicePlans[] newArray(int size) {
            return new NumberPrepaidVoicePlans[size];
        }
    };

    private String number = null;
    private ArrayList<SimPrepaidPlan> plans = new ArrayList<>();

    private final HashMap<String, ArrayList<String>> mapContractDurations = new HashMap<>();

    public NumberPrepaidVoicePlans(Parcel in) {

        this.number = in.readString();
        // The list is read with SimPrepaidPlan's class loader so its elements can be rebuilt, and
        // it replaces the empty list set at the field.
        this.plans = in.readArrayList(SimPrepaidPlan.class.getClassLoader());

        readMapWithStringArraylist(in, mapContractDurations);
    }

    public NumberPrepaidVoicePlans(String number) {

        this.number = number;
    }

    public String getNumber() {

        return number;
    }

    /**
     * Returns the live list, as getMapContractDurations returns the live map. With the number-only
     * constructor both start empty and are filled by callers through these getters.
     */
    public ArrayList<SimPrepaidPlan> getPlans() {

        return plans;
    }

    public HashMap<String, ArrayList<String>> getMapContractDurations() {

        return mapContractDurations;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {

        // The write order must mirror the Parcel constructor's read order.
        dest.writeString(number);
        dest.writeList(plans);

        writeMapWithStringArraylist(dest, mapContractDurations);
    }
}
