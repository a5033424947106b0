/*
 * A claim option built from JSON and passed between Android components as a Parcelable.
 * fromJSONObject reads action, icon, selected and link at the top level, and the English and
 * Arabic texts from a nested "text" object. clone copies each of the six fields into a new
 * instance. The Parcel constructor reads the fields in the same order that writeToParcel writes
 * them.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2.claimvouchers.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.StcParcelable;

import org.json.JSONObject;

public class ClaimOption
        extends
        StcParcelable {

    private String action;
    private String icon;
    private String textEn;
    private String textAr = null;
    private boolean selected = false;
    private String link = null;

    public ClaimOption() {
        super();
    }

    @Override
    public ClaimOption clone() {
        final ClaimOption obj = new ClaimOption();
        obj.action = action;
        obj.icon = icon;
        obj.textEn = textEn;
        obj.textAr = textAr;
        obj.selected = selected;
        obj.link = link;
        return obj;
    }

    public static ClaimOption fromJSONObject(JSONObject jsonObject)
            throws
            Exception {
        final ClaimOption obj = new ClaimOption();
        obj.action = StcObject.readString(jsonObject, "action", false);
        obj.icon = StcObject.readString(jsonObject, "icon", false);
        obj.selected = StcObject.readBoolean(jsonObject, "selected", false, false);
        obj.link = StcObject.readString(jsonObject, "link", false);

        // Without a "text" key, textEn and textAr are left null.
        if (jsonObject.has("text")) {
            // org.json's getJSONObject throws if the value is not an object, and that exception
            // propagates out of this method.
            final JSONObject objText = jsonObject.getJSONObject("text");
            if (objText != null) {
                obj.textEn = StcObject.readString(objText, "en", false);
                obj.textAr = StcObject.readString(objText, "ar", false);
            }
        }
        return obj;
    }

    public String getAction() {
        return action;
    }

    public String getIcon() {
        return icon;
    }

    public String getTextAr() {
        return textAr;
    }

    public String getTextEn() {
        return textEn;
    }

    public void setLink(final String link) {
        this.link = link;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getLink() {
        return link;
    }

    // --> Parcelable [START]
    public ClaimOption(Parcel in) {
        super();
        // The read order must match writeToParcel exactly; a mismatch would assign values to the
        // wrong fields.
        action = in.readString();
        icon = in.readString();
        textEn = in.readString();
        textAr = in.readString();
        // Booleans travel as 1 or 0, mirroring writeToParcel.
        selected = in.readInt() == 1;
        link = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(action);
        dest.writeString(icon);
        dest.writeString(textEn);
        dest.writeString(textAr);
        dest.writeInt(selected ? 1 : 0);
        dest.writeString(link);
    }

    @Override
    public int describeContents() {
        // Zero, since the parcel holds only strings and an int.
        return 0;
    }

    /**
     * Android uses this creator to rebuild single instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<ClaimOption> CREATOR = new Parcelable.Creator<ClaimOption>() {
        @Override
        public ClaimOption createFromParcel(Parcel in) {
            return new ClaimOption(in);
        }

        @Override
        public ClaimOption[] newArray(int size) {
            return new ClaimOption[size];
        }
    };
    // --> Parcelable [END]
}
