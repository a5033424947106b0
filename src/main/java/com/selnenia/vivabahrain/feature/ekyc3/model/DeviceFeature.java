/*
 * Holds one device feature as a title and value pair with a sort order, built from JSON or from a
 * parcel. The bottom sheet dialog shows the title and value as one row, and toJSONObject writes
 * the same keys that fromJSONObject reads.
 */
package com.selnenia.vivabahrain.feature.ekyc3.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.StcParcelable;

import org.json.JSONObject;

/**
 * Feature of a device (title and value)
 */
public class DeviceFeature extends StcParcelable {

    // -------------------- Properties and Objects (START)--------------------- //

    private String title;
    private String value;
    /**
     * 1000 when unset, both here and as the JSON default, so features without sort_order share one
     * value.
     */
    private int sortOrder = 1000;

    // -------------------- Properties and Objects (END)--------------------- //

    // -------------------- Initialize object Functions (START)--------------------- //

    // Default constructor method
    public DeviceFeature() {
    }

    public static DeviceFeature fromJSONObject(JSONObject object) throws Exception {

        // Initialize object
        DeviceFeature instance = new DeviceFeature();
        // The title comes from the JSON key "name", not "title".
        instance.title = StcObject.readString(object, "name", true);
        instance.value = StcObject.readString(object, "value", true);
        instance.sortOrder = StcObject.readInteger(object, "sort_order", 1000, false);

        return instance;
    }

    // Parcel constructor method
    public DeviceFeature(Parcel in) {
        // Order matches writeToParcel: title, value, sort order.
        this.title = in.readString();
        this.value = in.readString();
        this.sortOrder = in.readInt();
    }

    // -------------------- Initialize object Functions (END)--------------------- //

    // -------------------- Getter Functions (START)--------------------- //

    public String getValue() {
        return this.value;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Not used by the dialog, which shows features in the order of the list it is given.
     */
    public int getSortOrder() {
        return sortOrder;
    }


    // -------------------- Getter Functions (END)--------------------- //


    // ---------------------- Logical Function (START) --------------------- //

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.value);
        dest.writeInt(this.sortOrder);
    }

    public static final Parcelable.Creator<DeviceFeature> CREATOR = new Parcelable.Creator<DeviceFeature>() {

        public DeviceFeature createFromParcel(Parcel in) {
            return new DeviceFeature(in);
        }

        public DeviceFeature[] newArray(int size) {
            return new DeviceFeature[size];
        }
    };

    public JSONObject toJSONObject() throws Exception {

        // @see fromJSONObject (keep the format)
        JSONObject object = new JSONObject();
        // Written under "name" again, so the output parses back through fromJSONObject with the
        // same title.
        object.put("name", this.title);
        object.put("value", this.value);
        object.put("sort_order", this.sortOrder);

        return object;
    }

    // ---------------------- Logical Function (END) --------------------- //
}
