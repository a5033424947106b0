/*
 * Describes one SIM type option read from JSON, with the esim mode deciding which type checks pass
 * and which codes are sent onward. The card round-trips through JSON and Parcel; price is set
 * separately through setPrice.
 */
package com.selnenia.vivabahrain.feature.ekyc2.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;

import org.json.JSONObject;

public class SimTypeCard extends StcObject implements Parcelable {
    private String title = null;
    private String subTitle = null;
    /**
     * Not read from or written to JSON or the parcel, so a card rebuilt from either has a null
     * price until setPrice runs.
     */
    private String price = null;
    private String tag = null;
    private String tagX = null;
    private int esim = 0; // 0 => physical sim, 1 => esim with profile, 2 => instant esim
    /**
     * The value 1 makes isESimIAMaxedOut true; other values mean nothing to this class.
     */
    private int errorCode = 0;

    public SimTypeCard () {

    }

    /**
     * No range check; a mode outside 0 to 2 makes all three type checks false, and getSimTypeCode
     * then returns "physical".
     */
    public SimTypeCard (int esimMode) {
        this.esim = esimMode;
    }



    /**
     * Reads in the same order writeToParcel writes: title, subtitle, esim, tag, tagX, errorCode.
     */
    public SimTypeCard(Parcel source) {
        this.title = source.readString();
        this.subTitle = source.readString();
        this.esim = source.readInt();
        this.tag = source.readString();
        this.tagX = source.readString();
        this.errorCode = source.readInt();
    }

    /**
     * A missing esim or errorcode key defaults to 0, giving a physical SIM with no error.
     */
    public static SimTypeCard fromJsonObject(JSONObject jObject) throws Exception {
        SimTypeCard s = new SimTypeCard();

        s.title = readString(jObject, "title", true);
        s.subTitle = readString(jObject, "subtitle", false);
        s.tag = readString(jObject, "tag", false);
        s.tagX = readString(jObject, "tagX", false);
        s.esim = readInteger(jObject, "esim", 0, false);
        s.errorCode = readInteger(jObject, "errorcode", 0, false);
        return s;
    }

    public JSONObject toJSONObject() throws Exception {
        JSONObject jObject = new JSONObject();
        jObject.put("title", title);
        jObject.put("subtitle", subTitle);
        jObject.put("tag", tag);
        jObject.put("tagX", tagX);
        jObject.put("esim", esim);
        jObject.put("errorcode", errorCode);
        return jObject;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public boolean isESim() {
        return this.esim == 1;
    }

    public boolean isESimIA() {
        return this.esim == 2;
    }

    public boolean isPhysicalSim() {
        return this.esim == 0;
    }

    public boolean isESimIAMaxedOut() {
        return this.errorCode == 1;
    }

    public String getPrice() {
        return price;
    }

    /**
     * Falls back to tagX only when tag is null; an empty tag string is returned as is.
     */
    public String getTag() {
        return tag == null ? tagX : tag;
    }

    /**
     * Mode 1 gives "esim", mode 2 gives "instantesim", and any other value gives "physical".
     */
    public String getSimTypeCode() {
        if (isESim())
            return "esim";
        if (isESimIA())
            return "instantesim";
        return "physical";
    }

    /**
     * Both eSIM modes collapse into one "eSIM" label here, unlike getSimTypeCode.
     */
    public String getEcomSegmentSimTypeCode() {
        if (isESim() || isESimIA())
            return "eSIM";
        return "Physical SIM";
    }

    public void setPrice(String price) {
        this.price = price;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.subTitle);
        dest.writeInt(this.esim);
        dest.writeString(this.tag);
        dest.writeString(this.tagX);
        dest.writeInt(this.errorCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SimTypeCard> CREATOR = new Creator<SimTypeCard>() {
        @Override
        public SimTypeCard createFromParcel(Parcel source) {
            return new SimTypeCard(source);
        }

        @Override
        public SimTypeCard[] newArray(int size) {
            return new SimTypeCard[size];
        }
    };
}
