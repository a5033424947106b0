/*
 * Holds one feature row of a plan, with icon, label, display value and name, plus a raw value that
 * is either a single number or a list of strings, and makes it Parcelable. fromJSONObject fills
 * exactly one of the two raw-value forms, depending on whether "raw_value" is a JSON array.
 * writeToParcel and the Parcel constructor move the fields in the same order.
 */
package com.selnenia.vivabahrain.feature.billnudging.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.StcParcelable;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NudgePlanFeature extends StcParcelable {
    private String icon;
    private String label;
    private String value;
    private String name;
    /**
     * Null when "raw_value" was an array, absent or zero; see fromJSONObject.
     */
    private BigDecimal rawValue = null;
    /**
     * Filled only when "raw_value" is a JSON array; otherwise it stays empty.
     */
    private final ArrayList<String> rawValueArr = new ArrayList<>();

    public NudgePlanFeature() {
    }

    public NudgePlanFeature(Parcel _data) {
        icon = _data.readString();
        label = _data.readString();
        value = _data.readString();
        name = _data.readString();
        // readValue pairs with writeValue in writeToParcel, so a null rawValue survives the round
        // trip.
        rawValue = (BigDecimal) _data.readValue(BigDecimal.class.getClassLoader());
        _data.readStringList(rawValueArr);
    }

    public static NudgePlanFeature fromJSONObject(JSONObject feature) throws Exception {
        NudgePlanFeature result = new NudgePlanFeature();

        // parsing json
        {
            result.icon = StcObject.readString(feature, "icon", false);
            result.label = StcObject.readString(feature, "label", false);
            result.value = StcObject.readString(feature, "value", false);
            result.name = StcObject.readString(feature, "name", false);
            // An array under "raw_value" becomes the string list and rawValue stays null; any
            // other form is read as a number below.
            JSONArray srray = feature.optJSONArray("raw_value");
            if (srray != null) {
                for (int j = 0; j < srray.length(); j++) {
                    result.rawValueArr.add(srray.getString(j));
                }
            } else {
                // readDouble is given 0.0 as its default, and a zero result is turned into null,
                // so a null rawValue means missing or zero. For example "raw_value": 0 gives null,
                // while 12.5 gives 12.5.
                result.rawValue = BigDecimal.valueOf(StcObject.readDouble(feature, "raw_value", 0.0, false).doubleValue());
                if (result.rawValue.doubleValue() == 0) {
                    result.rawValue = null;
                }
            }
        }

        return result;
    }

    public String getValue() {
        return this.value;
    }

    public String getIcon() {
        return this.icon;
    }

    public String getLabel() {
        return this.label;
    }

    public String getName() {
        return this.name;
    }

    public BigDecimal getRawValue() {
        return rawValue;
    }

    public ArrayList<String> getRawValueArr() {
        return rawValueArr;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(icon);
        dest.writeString(label);
        dest.writeString(value);
        dest.writeString(name);
        // writeValue is used instead of a typed write so a null rawValue can be written.
        dest.writeValue(rawValue);
        dest.writeStringList(rawValueArr);
    }

    public static final Parcelable.Creator<NudgePlanFeature> CREATOR = new Parcelable.Creator<NudgePlanFeature>() {

        public NudgePlanFeature createFromParcel(Parcel _data) {
            return new NudgePlanFeature(_data);
        }

        public NudgePlanFeature[] newArray(int size) {
            return new NudgePlanFeature[size];
        }
    };

}
