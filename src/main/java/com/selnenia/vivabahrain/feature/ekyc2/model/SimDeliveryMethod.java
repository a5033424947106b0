/*
 * Describes one SIM delivery option by name, price, title, subtitle and whether it is the default.
 * It is built from JSON by one of two factories and carried across a Parcel or back to JSON. The
 * factories differ only in where the name comes from: fromJsonObject takes it from the caller, and
 * createObject reads it from the object's name key. Both replace a null price with the string "0",
 * so a factory-built object has a non-null price unless setPrice later sets null.
 */
package com.selnenia.vivabahrain.feature.ekyc2.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;

import org.json.JSONObject;

public class SimDeliveryMethod extends StcObject implements Parcelable {

    public static final Creator<SimDeliveryMethod> CREATOR = new Creator<SimDeliveryMethod>() {
        @Override
        public SimDeliveryMethod createFromParcel(Parcel in) {
            return new SimDeliveryMethod(in);
        }

        @Override
        public SimDeliveryMethod[] newArray(int size) {
            return new SimDeliveryMethod[size];
        }
    };

    private String name = null;
    private String price = null;

    // Description of the Shipping Method
    private String title = null;
    /**
     * Read from and written to the JSON key subtitle, all lowercase.
     */
    private String subTitle = null;

    /**
     * Stored in a Parcel as the int 1 or 0.
     */
    private boolean defaultMethod = false;

    public SimDeliveryMethod() {}

    public SimDeliveryMethod(Parcel parcel) {

        this.name = parcel.readString();
        this.price = parcel.readString();
        this.title = parcel.readString();
        this.subTitle = parcel.readString();
        // Any int other than 1 reads as false. The five reads follow the order writeToParcel
        // writes them.
        this.defaultMethod = parcel.readInt() == 1;
    }

    /**
     * The name is taken from the caller, and any name key in ob is ignored.
     */
    public static SimDeliveryMethod fromJsonObject(String name, JSONObject ob) throws Exception {

        SimDeliveryMethod simDeliveryMethod = new SimDeliveryMethod();
        simDeliveryMethod.name = name;
        simDeliveryMethod.price = StcObject.readString(ob, "price", false);
        // If readString yields null, price becomes "0"; a non-null value such as "1.500" is kept
        // as is.
        simDeliveryMethod.price = (simDeliveryMethod.price == null) ? "0" : simDeliveryMethod.price;
        simDeliveryMethod.title = StcObject.readString(ob, "title", false);
        simDeliveryMethod.subTitle = StcObject.readString(ob, "subtitle", false);
        simDeliveryMethod.defaultMethod = StcObject.readBoolean(ob, "default",false);

        return simDeliveryMethod;
    }

    public static SimDeliveryMethod createObject(JSONObject ob) throws Exception {

        SimDeliveryMethod simDeliveryMethod = new SimDeliveryMethod();
        // The name is read with the flag set to true, whereas the other keys use false.
        simDeliveryMethod.name = StcObject.readString(ob, "name", true);
        simDeliveryMethod.price = StcObject.readString(ob, "price", false);
        simDeliveryMethod.price = (simDeliveryMethod.price == null) ? "0" : simDeliveryMethod.price;
        simDeliveryMethod.title = StcObject.readString(ob, "title", false);
        simDeliveryMethod.subTitle = StcObject.readString(ob, "subtitle", false);
        simDeliveryMethod.defaultMethod = StcObject.readBoolean(ob, "default",false);

        return simDeliveryMethod;
    }

    /**
     * Uses the same keys createObject reads. JSONObject.put removes a key whose value is null, so
     * a null title or subtitle is left out.
     */
    public JSONObject toJSONObject() throws Exception {

        JSONObject ob = new JSONObject();
        ob.put("name", name);
        ob.put("price", price);
        ob.put("title", title);
        ob.put("subtitle", subTitle);
        ob.put("default", defaultMethod);

        return ob;
    }

    public String getName() {

        return name;
    }

    public String getPrice() {

        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getTitle() {

        return title;
    }

    public String getSubTitle() {

        return subTitle;
    }

    public boolean isDefaultMethod() {

        return defaultMethod;
    }

    /**
     * Can only turn the flag on; nothing here clears it once set.
     */
    public void setDefaultMethod() {

        this.defaultMethod = true;
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {

        dest.writeString(name);
        dest.writeString(price);
        dest.writeString(title);
        dest.writeString(subTitle);
        dest.writeInt(defaultMethod ? 1 : 0);
    }
}
