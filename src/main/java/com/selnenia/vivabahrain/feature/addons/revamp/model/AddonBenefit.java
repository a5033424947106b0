/*
 * Holds one add-on benefit as key, name, value and infinity strings, and carries it between
 * Android components as a Parcelable. getValue formats the value for display by adding a GB unit
 * to data benefits.
 */
package com.selnenia.vivabahrain.feature.addons.revamp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcParcelable;

public class AddonBenefit extends StcParcelable {

    private final String key;
    private final String name;
    private String value;
    private String infinity;

    public static final Parcelable.Creator<AddonBenefit> CREATOR = new Parcelable.Creator<AddonBenefit>() {
        public AddonBenefit createFromParcel(Parcel in) {
            return new AddonBenefit(in);
        }

        public AddonBenefit[] newArray(int size) {
            return new AddonBenefit[size];
        }
    };

    /**
     * The value starts null here and is supplied later through setValue.
     */
    public AddonBenefit(String key, String name, String infinity) {
        this.key = key;
        this.name = name;
        this.infinity = infinity;
    }

    public AddonBenefit(Parcel in) {
        key = in.readString();
        name = in.readString();
        value = in.readString();
        infinity = in.readString();
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /**
     * Adds " GB" only when the key contains "_data" and either infinity is null or the value
     * differs from it ignoring case. For example, key local_data, value 10 and infinity Unlimited
     * give "10 GB", while value unlimited is returned unchanged.
     */
    public String getValue() {
        String gb = "";

        if ((infinity == null || !infinity.equalsIgnoreCase(value)) &&
                key.contains("_data")) {
            gb = " GB";
        }

        return value + gb;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getInfinity() {
        return infinity;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(key);
        out.writeString(name);
        out.writeString(value);
        out.writeString(infinity);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
