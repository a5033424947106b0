/*
 * Carries a fragment's title resource id, sub-fragment name, transaction id, drawer menu item and
 * default flag between Android components as a Parcelable. The Parcel constructor must read the
 * fields in the same order that writeToParcel writes them.
 */
package com.selnenia.vivabahrain.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Single Fragment information, fragment title,
 * transaction IDs...etc.
 *
 */

public class FragmentInfo implements Parcelable {

    public static final Creator<FragmentInfo> CREATOR = new Creator<FragmentInfo>() {
        public FragmentInfo createFromParcel(Parcel in) {
            return new FragmentInfo(in);
        }

        public FragmentInfo[] newArray(int size) {
            return new FragmentInfo[size];
        }
    };

    private int resIDTitle;
    private String subFragment = null;
    /**
     * Stays -1 until setTransactionID is called.
     */
    private int transactionID = -1;
    private DrawerMenuItem menuItem = null;
    private boolean isDefault = false;

    public FragmentInfo() {
    }

    public FragmentInfo(Parcel in) {
        this.resIDTitle = in.readInt();
        this.subFragment = in.readString();
        this.transactionID = in.readInt();
        // Uses DrawerMenuItem's class loader so the nested parcelable's class can be found; a null
        // item written by writeToParcel comes back as null.
        this.menuItem = in.readParcelable(DrawerMenuItem.class.getClassLoader());
        // The boolean travels as an int, 1 for true and 0 for false, and the same mapping is used
        // in writeToParcel.
        this.isDefault = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getResIDTitle() {
        return resIDTitle;
    }

    public void setResIDTitle(int resIDTitle) {
        this.resIDTitle = resIDTitle;
    }

    public String getSubFragment() {
        return subFragment;
    }

    public void setSubFragment(String subFragment) {
        this.subFragment = subFragment;
    }

    public int getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(int transactionID) {
        this.transactionID = transactionID;
    }

    public DrawerMenuItem getMenuItem() {
        return menuItem;
    }

    /**
     * A null argument is ignored, so once an item is set this setter cannot clear it.
     */
    public void setMenuItem(DrawerMenuItem menuItem) {
        if (menuItem != null)
            this.menuItem = menuItem;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.resIDTitle);
        dest.writeString(this.subFragment);
        dest.writeInt(transactionID);
        dest.writeParcelable(this.menuItem, 0);
        dest.writeInt(this.isDefault ? 1 : 0);
    }
}
