/*
 * Models a past add-on entry. fillObject reads the fields shared with other add-ons, then an
 * expiry date and a date string are read from the same JSON object. Both strings are appended
 * after the superclass fields when parcelled and read back in that order.
 */
package com.selnenia.vivabahrain.feature.addons.revamp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.feature.addons.revamp.model.base.StcAddon;

import java.util.HashMap;

import org.json.JSONObject;

public class StcAddonHistory extends StcAddon implements Parcelable {
    private String expiryDate = null;
    private String dateStr = null;

    public StcAddonHistory() {
        super();
    }

    public static StcAddonHistory createObject(JSONObject jsonObject, HashMap<String, AddonBenefit> benefitHashMap) throws Exception {
        StcAddonHistory addon = new StcAddonHistory();

        fillObject(jsonObject, addon, benefitHashMap);

        // expiry_date and date_str are kept as plain strings; no date parsing happens here.
        addon.expiryDate = StcObject.readString(jsonObject, "expiry_date", false);
        addon.dateStr = StcObject.readString(jsonObject, "date_str", false);

        return addon;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getDateStr() {
        return dateStr;
    }

    public void setDateStr(String dateStr) {
        this.dateStr = dateStr;
    }

    /*********** Parcelable ***********/

    public static final Parcelable.Creator<StcAddonHistory> CREATOR = new Parcelable.Creator<StcAddonHistory>() {

        @Override
        public StcAddonHistory createFromParcel(Parcel source) {
            return new StcAddonHistory(source);
        }

        @Override
        public StcAddonHistory[] newArray(int size) {
            return new StcAddonHistory[size];
        }
    };

    /**
     * Reads the superclass fields, then expiryDate, then dateStr, matching writeToParcel; swapping
     * the two reads would exchange their values.
     */
    public StcAddonHistory(Parcel pc) {
        super(pc);

        expiryDate = pc.readString();
        dateStr = pc.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pc, int i) {

        // The superclass writes first, so StcAddon(Parcel) finds its fields at the start.
        super.writeToParcel(pc, i);

        pc.writeString(expiryDate);
        pc.writeString(dateStr);
    }
}
