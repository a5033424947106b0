/*
 * Represents an add-on category tab read from JSON, with a label, tab display text, category key,
 * icon, image and an empty flag stored as an int. The is... methods classify the tab by comparing
 * the category key with fixed names ignoring case. clone copies every field into a new instance.
 * The Parcel constructor and writeToParcel move the same six fields in one fixed order.
 */
package com.selnenia.vivabahrain.feature.addons.revamp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;

import org.json.JSONObject;

public class StcAddonCategory extends StcObject implements Parcelable {

    private String label = null;
    private String category = null;
    private String icon = null;
    private String image = null;
    /**
     * Kept as the raw integer from the empty key; this class only stores, copies and parcels it.
     */
    private int empty;
    private String tabDisplay = null;

    public StcAddonCategory() {

    }

    public static StcAddonCategory createObject(JSONObject jsonObject) throws Exception {
        StcAddonCategory category = new StcAddonCategory();

        category.label = readString(jsonObject, "label", false);
        // Tab display starts as a copy of the label, so the two match until setTabDisplay changes
        // it.
        category.tabDisplay = readString(jsonObject, "label", false);
        category.category = readString(jsonObject, "category", false);
        category.icon = readString(jsonObject, "icon", false);
        category.image = readString(jsonObject, "image", false);
        category.empty = readInteger(jsonObject, "empty", false);

        return category;
    }

    /**
     * Returns false for both a null and an empty image string.
     */
    public boolean containsImage() {
        return image != null && !image.isEmpty();
    }

    public String getImage() {
        return image;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getEmpty() {
        return empty;
    }

    public void setEmpty(int empty) {
        this.empty = empty;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Each of these checks compares the category ignoring case, so PROMOTIONS and Promotions both
     * match.
     */
    public boolean isPromotions() {
        return category.equalsIgnoreCase("promotions");
    }

    public boolean isRoaming() {
        return category.equalsIgnoreCase("roaming");
    }

    public boolean isCyberProtect() {
        return category.equalsIgnoreCase("cyber protect");
    }

    public boolean isViewAll() {
        return category.equalsIgnoreCase("all");
    }

    public void setTabDisplay(String tabDisplay) {
        this.tabDisplay = tabDisplay;
    }

    public String getTabDisplay() {
        return tabDisplay;
    }

    /**
     * Builds a fresh instance field by field instead of using super.clone, so the copy shares only
     * immutable strings with the original.
     */
    @Override
    public StcAddonCategory clone() {
        StcAddonCategory clone = new StcAddonCategory();

        clone.label = this.label;
        clone.tabDisplay = this.tabDisplay;
        clone.category = this.category;
        clone.icon = this.icon;
        clone.image = this.image;
        clone.empty = this.empty;

        return clone;
    }

    /*********** Parcelable ***********/

    public static final Parcelable.Creator<StcAddonCategory> CREATOR = new Parcelable.Creator<StcAddonCategory>() {

        public StcAddonCategory createFromParcel(Parcel pc) {
            return new StcAddonCategory(pc);
        }

        public StcAddonCategory[] newArray(int size) {
            return new StcAddonCategory[size];
        }

    };

    /**
     * Reads label, tabDisplay, category, icon, image and then empty; this order must match
     * writeToParcel exactly.
     */
    public StcAddonCategory(Parcel pc) {

        label = pc.readString();
        tabDisplay = pc.readString();
        category = pc.readString();
        icon = pc.readString();
        image = pc.readString();
        empty = pc.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pc, int i) {

        // The order here must match the Parcel constructor, so any new field has to be added at
        // the same position in both.
        pc.writeString(label);
        pc.writeString(tabDisplay);
        pc.writeString(category);
        pc.writeString(icon);
        pc.writeString(image);
        pc.writeInt(empty);
    }
}
