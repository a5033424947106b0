/*
 * Models an add-on offered for purchase, adding promotion, popularity, discount, extra-data and
 * icon-label fields to the shared StcAddon fields. createObject fills the base fields through
 * fillObject and then reads the extra keys from the same JSON object. For Parcel transport, the
 * constructor reads and writeToParcel writes the base block first and then these five fields, so
 * both sides must keep the same order.
 */
package com.selnenia.vivabahrain.feature.addons.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.feature.addons.model.base.StcAddon;

import org.json.JSONObject;

public class StcAddonAvailable extends StcAddon implements Parcelable {

    private Boolean isPromoted   = null;
    private double  popularity   = 0;
    private String  discountedBd = null;
    private String  extraGb      = null;
    private String  iconText     = null;

    public StcAddonAvailable() {
    }

    public StcAddonAvailable(Parcel in) {
        super(in);
        // Matches writeToParcel, which stores the promotion flag as 1 or 0.
        isPromoted = in.readInt() == 1;
        popularity = in.readDouble();
        discountedBd = in.readString();
        extraGb = in.readString();
        iconText = in.readString();
    }

    public static final Parcelable.Creator<StcAddonAvailable> CREATOR = new Parcelable.Creator<StcAddonAvailable>() {
        public StcAddonAvailable createFromParcel(Parcel in) {
            return new StcAddonAvailable(in);
        }

        public StcAddonAvailable[] newArray(int size) {
            return new StcAddonAvailable[size];
        }
    };

    public static StcAddonAvailable createObject(JSONObject nObj) throws Exception {

        final StcAddonAvailable addon = new StcAddonAvailable();

        fillObject(nObj, addon);

        // The JSON value is compared as text: only the exact string "1" gives true, so "0", "true"
        // and " 1" all give false.
        addon.isPromoted = readString(nObj, "is_promoted", false).equals("1");
        addon.popularity = readDouble(nObj, "popularity", false);
        addon.discountedBd = readString(nObj, "discount_bd", false);
        addon.extraGb = readString(nObj, "extra_gb", false);
        addon.iconText = readString(nObj, "icon_text", false);

        return addon;
    }

    public Boolean isPromoted() {
        return isPromoted;
    }

    public void setIsPromoted(Boolean isPromoted) {
        this.isPromoted = isPromoted;
    }

    public double getPopularity() {
        return popularity;
    }

    public void setPopularity(double popularity) {
        this.popularity = popularity;
    }

    public String getDiscountedBd() {
        return discountedBd;
    }

    public void setDiscountedBd(String discounted_bd) {
        this.discountedBd = discounted_bd;
    }

    public String getExtraGb() {
        return extraGb;
    }

    public void setExtraGb(String extra_gb) {
        this.extraGb = extra_gb;
    }

    public String getIconText() {
        return iconText;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The base class writes its fields first so that the Parcel constructor, which calls
        // super(in) before reading these, finds them at the same position.
        super.writeToParcel(parcel, i);
        parcel.writeInt(isPromoted ? 1 : 0);
        parcel.writeDouble(popularity);
        parcel.writeString(discountedBd);
        parcel.writeString(extraGb);
        parcel.writeString(iconText);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
