/*
 * Holds one selectable device color: a key, display name, hex color and sort order. Instances are
 * built from JSON or from a parcel and can be written back to either form with the same keys and
 * field order.
 */
package com.selnenia.vivabahrain.feature.ekyc3.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;

import org.json.JSONObject;

/**
 * Color of a device
 */
public class DeviceColor implements Parcelable {

    // -------------------- Properties and Objects (START)--------------------- //

    private String key;
    private String displayValue;
    private String colorHexCode;
    /**
     * Stays 0 when the JSON has no sort_order.
     */
    private int sortOrder = 0;

    // -------------------- Properties and Objects (END)--------------------- //

    // -------------------- Initialize object Functions (START)--------------------- //

    public DeviceColor() {
    }

    public static DeviceColor fromJSONObject(JSONObject object) throws Exception {

        // Initialize object
        DeviceColor instance = new DeviceColor();
        instance.key = StcObject.readString(object, "key", true);
        instance.displayValue = StcObject.readString(object, "display_name", true);
        // A missing color falls back to white, "#ffffff".
        instance.colorHexCode = StcObject.readColorString(object, "colorhexcode", "#ffffff", true);
        // An empty result is also replaced with white, so a color parsed here does not carry a
        // blank hex code.
        instance.colorHexCode = instance.colorHexCode.length() == 0 ? "#ffffff" : instance.colorHexCode;
        instance.sortOrder = StcObject.readInteger(object, "sort_order", 0, false);

        return instance;
    }

    // Parcel constructor method
    public DeviceColor(Parcel in) {
        // Read order must match writeToParcel: key, display name, hex code, sort order.
        this.key = in.readString();
        this.displayValue = in.readString();
        this.colorHexCode = in.readString();
        this.sortOrder = in.readInt();
    }

    // -------------------- Initialize object Functions (END)--------------------- //

    // -------------------- Getter Functions (START)--------------------- //

    public String getColorHexCode() {
        return this.colorHexCode;
    }

    public String getDisplayValue() {
        return this.displayValue;
    }

    public String getKey() {
        return this.key;
    }

    /**
     * sortOrder travels through JSON and parcels, but the sorting in BundleDevice uses the display
     * name instead.
     */
    public int getSortOrder() {
        return this.sortOrder;
    }

    // -------------------- Getter Functions (END)--------------------- //


    // ---------------------- Logical Function (START) --------------------- //

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.key);
        dest.writeString(this.displayValue);
        dest.writeString(this.colorHexCode);
        dest.writeInt(this.sortOrder);
    }

    public JSONObject toJSONObject() throws Exception {

        // @see fromJSONObject (keep the format)
        JSONObject object = new JSONObject();
        // Keys mirror those read by fromJSONObject, so the output parses back into a color with
        // the same values.
        object.put("key", this.key);
        object.put("display_name", this.displayValue);
        object.put("colorhexcode", this.colorHexCode);
        object.put("sort_order", this.sortOrder);

        return object;
    }

    public static final Parcelable.Creator<DeviceColor> CREATOR = new Parcelable.Creator<DeviceColor>() {

        public DeviceColor createFromParcel(Parcel in) {
            return new DeviceColor(in);
        }

        public DeviceColor[] newArray(int size) {
            return new DeviceColor[size];
        }
    };

    // ---------------------- Logical Function (END) --------------------- //
}
