/*
 * Holds one add-on category as shown to the user: a label, a category key, an icon reference and
 * an integer "empty" value, all read from a JSON object by createObject. Unlike the add-on models,
 * it extends StcObject directly, so its Parcel form is just these four fields in declaration
 * order. The Parcel constructor reads them in the same order that writeToParcel writes them.
 */
package com.selnenia.vivabahrain.feature.addons.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;

import org.json.JSONObject;

public class StcAddonCategory extends StcObject implements Parcelable {

    private String label    = null;
    private String category = null;
    private String icon     = null;
    /**
     * Kept as the raw integer from the JSON "empty" key; no meaning is applied to it here.
     */
    private int    empty;

    public StcAddonCategory() {
    }

    public StcAddonCategory(Parcel in) {
        label = in.readString();
        category = in.readString();
        icon = in.readString();
        empty = in.readInt();
    }

    public static final Parcelable.Creator<StcAddonCategory> CREATOR = new Parcelable.Creator<StcAddonCategory>() {
        public StcAddonCategory createFromParcel(Parcel in) {
            return new StcAddonCategory(in);
        }

        public StcAddonCategory[] newArray(int size) {
            return new StcAddonCategory[size];
        }
    };

    public static StcAddonCategory createObject(JSONObject nObj) throws Exception {

        final StcAddonCategory mCategory = new StcAddonCategory();

        mCategory.label = readString(nObj, "label", false);
        mCategory.category = readString(nObj, "category", false);
        mCategory.icon = readString(nObj, "icon", false);
        mCategory.empty = readInteger(nObj, "empty", false);

        return mCategory;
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
     * Compares the category key without regard to case, so "Promotions" and "PROMOTIONS" both
     * count, while "promotion" does not.
     */
    public boolean isPromotions() {
        return category.equalsIgnoreCase("promotions");
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(label);
        parcel.writeString(category);
        parcel.writeString(icon);
        parcel.writeInt(empty);
    }

    /**
     * Returns 0 because the Parcel holds only strings and an int, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
