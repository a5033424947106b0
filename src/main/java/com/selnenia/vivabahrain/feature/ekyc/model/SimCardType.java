/*
 * Holds the title and subtitle of a SIM card option, reads and writes them as JSON, and carries
 * them through Parcels. isESim decides the card kind from the title alone.
 */
package com.selnenia.vivabahrain.feature.ekyc.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;

import org.json.JSONObject;

public class SimCardType extends StcObject implements Parcelable {

    /**
     * price is carried neither in the JSON nor in the Parcel, so it is null again after either
     * round trip until setPrice is called.
     */
    private String title = null;
    private String subTitle = null;
    private String price = null;

    public SimCardType() {
    }

    /**
     * Reads title then subtitle, the order writeToParcel uses.
     */
    public SimCardType(Parcel in) {
        title = in.readString();
        subTitle = in.readString();
    }

    public static SimCardType createObject(JSONObject object) throws Exception {
        final SimCardType simCardType = new SimCardType();
        simCardType.title = readString(object, "title", true);
        simCardType.subTitle = readString(object, "subtitle", false);
        return simCardType;
    }

    public JSONObject toJSONObject() throws Exception {
        final JSONObject data = new JSONObject();
        data.put("title", title);
        data.put("subtitle", subTitle);
        return data;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    /**
     * Compares the title without regard to case, so "E-SIM" and "e-sim" both count, while "eSIM"
     * does not.
     */
    public boolean isESim() {
        return title.equalsIgnoreCase("e-sim");
    }

    public static final Creator<SimCardType> CREATOR = new Creator<SimCardType>() {
        @Override
        public SimCardType createFromParcel(Parcel in) {
            return new SimCardType(in);
        }

        @Override
        public SimCardType[] newArray(int size) {
            return new SimCardType[size];
        }
    };

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(title);
        parcel.writeString(subTitle);
    }
}
