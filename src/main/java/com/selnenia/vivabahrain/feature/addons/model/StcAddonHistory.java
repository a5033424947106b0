/*
 * Models a past add-on entry: the shared StcAddon fields plus an expiry date and a date string,
 * both kept as the text the JSON object supplies. createObject fills the base fields first through
 * fillObject and then reads the two extra keys. The Parcel constructor and writeToParcel use the
 * same order: the base block, then expiryDate, then dateStr.
 */
package com.selnenia.vivabahrain.feature.addons.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.feature.addons.model.base.StcAddon;

import org.json.JSONObject;

public class StcAddonHistory extends StcAddon implements Parcelable {

    private String expiryDate = null;
    private String dateStr    = null;

    public StcAddonHistory() {
    }

    public StcAddonHistory(Parcel in) {
        super(in);
        expiryDate = in.readString();
        // Must stay second, after expiryDate, mirroring writeToParcel, or the two strings would
        // swap on unparcelling.
        dateStr = in.readString();
    }

    public static final Parcelable.Creator<StcAddonHistory> CREATOR = new Parcelable.Creator<StcAddonHistory>() {
        public StcAddonHistory createFromParcel(Parcel in) {
            return new StcAddonHistory(in);
        }

        public StcAddonHistory[] newArray(int size) {
            return new StcAddonHistory[size];
        }
    };

    public static StcAddonHistory createObject(JSONObject nObj) throws Exception {

        final StcAddonHistory addon = new StcAddonHistory();

        // Runs before the extra reads and does not touch expiryDate or dateStr, which belong only
        // to this subclass.
        fillObject(nObj, addon);

        addon.expiryDate = readString(nObj, "expiry_date", false);
        addon.dateStr = readString(nObj, "date_str", false);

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

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeString(expiryDate);
        parcel.writeString(dateStr);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
