/*
 * Models an add-on the subscriber currently holds: the shared StcAddon fields plus an expiry date
 * and a renewable flag. createObject builds it from a JSON object and always marks it active. The
 * Parcel constructor and writeToParcel carry it between Android components, with the base fields
 * first and these two after them.
 */
package com.selnenia.vivabahrain.feature.addons.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.feature.addons.model.base.StcAddon;

import org.json.JSONObject;

public class StcAddonActive extends StcAddon implements Parcelable {

    private String  expiryDate  = null;
    private Boolean renewable;

    public StcAddonActive() {
    }

    public StcAddonActive(Parcel in) {
        super(in);
        expiryDate = in.readString();
        // The flag travels as an int, so 1 reads back as true and any other value, such as 0,
        // reads back as false.
        renewable = in.readInt() == 1;
    }

    public static final Parcelable.Creator<StcAddonActive> CREATOR = new Parcelable.Creator<StcAddonActive>() {
        public StcAddonActive createFromParcel(Parcel in) {
            return new StcAddonActive(in);
        }

        public StcAddonActive[] newArray(int size) {
            return new StcAddonActive[size];
        }
    };

    public static StcAddonActive createObject(JSONObject nObj) throws Exception {

        final StcAddonActive addon = new StcAddonActive();

        fillObject(nObj, addon);

        addon.expiryDate = readString(nObj, "expiry_date", false);
        addon.renewable = readBoolean(nObj, "renewable", false);
        // Set after fillObject, which has already copied the JSON "active" value. Setting it
        // earlier would let that value overwrite it.
        addon.active = true;

        return addon;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public Boolean getRenewable() {
        return renewable;
    }

    public void setRenewable(Boolean renewable) {
        this.renewable = renewable;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeString(expiryDate);
        parcel.writeInt(renewable ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }


}
