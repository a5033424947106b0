/*
 * Models an add-on offered for purchase. StcAddon.fillObject reads the shared fields, and this
 * class adds an extra-GB string. That string also travels after the superclass fields when the
 * object is parcelled.
 */
package com.selnenia.vivabahrain.feature.addons.revamp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.feature.addons.revamp.model.base.StcAddon;

import java.util.HashMap;

import org.json.JSONObject;

public class StcAddonAvailable extends StcAddon implements Parcelable {

    private String extraGb = null;

    public StcAddonAvailable() {
        super();
    }

    public static StcAddonAvailable createObject(JSONObject jsonObject, HashMap<String, AddonBenefit> benefitHashMap) throws Exception {
        StcAddonAvailable addon = new StcAddonAvailable();

        fillObject(jsonObject, addon, benefitHashMap);

        // Read after fillObject, from the extra_gb key.
        addon.extraGb = readString(jsonObject, "extra_gb", false);

        return addon;
    }

    public String getExtraGb() {
        return extraGb;
    }

    public void setExtraGb(String extraGb) {
        this.extraGb = extraGb;
    }

    /*********** Parcelable ***********/

    public static final Parcelable.Creator<StcAddonAvailable> CREATOR = new Parcelable.Creator<StcAddonAvailable>() {
        public StcAddonAvailable createFromParcel(Parcel pc) {
            return new StcAddonAvailable(pc);
        }

        public StcAddonAvailable[] newArray(int size) {
            return new StcAddonAvailable[size];
        }
    };

    /**
     * Reads the superclass fields first and extraGb last, mirroring writeToParcel; changing either
     * order breaks unparcelling.
     */
    public StcAddonAvailable(Parcel pc) {
        super(pc);

        extraGb = pc.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pc, int i) {

        // The superclass must write first, so its fields sit where StcAddon(Parcel) reads them.
        super.writeToParcel(pc, i);

        pc.writeString(extraGb);
    }
}
