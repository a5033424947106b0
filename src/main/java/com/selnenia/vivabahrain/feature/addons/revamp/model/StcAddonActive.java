/*
 * Models an add-on the user currently has, adding expiry, renewal, expiring-soon, remaining-days
 * and remaining-benefits data to the fields StcAddon fills. createObject lets fillObject read the
 * shared fields, then reads its own. It also overrides active, promotion, popularity and discount,
 * so active items are never marked promoted or discounted. Parcel reading and writing handle the
 * superclass fields first, then these five values in one fixed order.
 */
package com.selnenia.vivabahrain.feature.addons.revamp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.feature.addons.revamp.model.base.StcAddon;

import java.util.HashMap;

import org.json.JSONObject;

public class StcAddonActive extends StcAddon implements Parcelable {

    private String expiryDate = null;
    private Boolean renewable;
    private boolean expiresSoon = false;
    private String remainingDays;

    /**
     * createObject passes 1 as the default to readInteger, matching this initial value.
     */
    private int remainingBenefits = 1; // 0 for no remaining benefits, 1 for has remaining benefits

    public StcAddonActive() {
        super();
    }

    public static StcAddonActive createObject(JSONObject jsonObject, HashMap<String, AddonBenefit> benefitHashMap) throws Exception {
        StcAddonActive addon = new StcAddonActive();

        fillObject(jsonObject, addon, benefitHashMap);

        addon.expiryDate = StcObject.readString(jsonObject, "expiry_date", false);
        addon.renewable = StcObject.readBoolean(jsonObject, "renewable", false);
        addon.expiresSoon = StcObject.readBoolean(jsonObject, "expiring_soon", false);
        // These are set after fillObject, so they replace whatever it assigned to the shared
        // active, promotion, popularity and discount fields.
        addon.active = true;

        addon.remainingDays = StcObject.readString(jsonObject, "remaining_days", false);
        addon.remainingBenefits = StcObject.readInteger(jsonObject, "has_remaining_benefits", 1, false);

        addon.isPromoted = false;
        addon.popularity = 0;

        addon.discountedBd = null;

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

    public boolean isExpiresSoon() {
        return expiresSoon;
    }

    public String getRemainingDays() {
        return remainingDays;
    }

    /**
     * Only exactly 1 counts; any other number, such as 2, reads as having no remaining benefits.
     */
    public boolean hasRemainingBenefits() {
        return remainingBenefits == 1;
    }

    public void setRemainingBenefits(int remainingBenefits) {
        this.remainingBenefits = remainingBenefits;
    }

    /*********** Parcelable ***********/

    public static final Parcelable.Creator<StcAddonActive> CREATOR = new Parcelable.Creator<StcAddonActive>() {
        public StcAddonActive createFromParcel(Parcel pc) {
            return new StcAddonActive(pc);
        }

        public StcAddonActive[] newArray(int size) {
            return new StcAddonActive[size];
        }
    };

    /**
     * Must read in the order writeToParcel writes: superclass fields, then expiry date, renewable,
     * expires soon, remaining days and remaining benefits. The two booleans travel as 1 or 0.
     */
    public StcAddonActive(Parcel pc) {
        super(pc);

        expiryDate = pc.readString();
        renewable = (pc.readInt() == 1);
        expiresSoon = (pc.readInt() == 1);
        remainingDays = pc.readString();
        remainingBenefits = pc.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pc, int i) {

        super.writeToParcel(pc, i);

        pc.writeString(expiryDate);
        pc.writeInt(renewable ? 1 : 0);
        pc.writeInt(expiresSoon ? 1 : 0);
        pc.writeString(remainingDays);
        pc.writeInt(remainingBenefits);
    }
    
}
