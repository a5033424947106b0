/*
 * Holds the stock count of one color within a device configuration, identified by its color key
 * and parcelled as key then stock.
 */
package com.selnenia.vivabahrain.feature.ekyc3.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceConfigurationColor implements Parcelable {

    /**
     * Starts at 0 until setStock is called; DeviceConfiguration.hasColor treats 0 as unavailable.
     */
    private int stock = 0;
    private String colorKey;

    public DeviceConfigurationColor(String color) {
        // The key is stored as given; DeviceConfiguration lower-cases it only for its own map key.
        this.colorKey = color;
    }

    public DeviceConfigurationColor(Parcel in) {
        // Read order matches writeToParcel: key first, then stock.
        this.colorKey = in.readString();
        this.stock = in.readInt();
    }

    public int getStock() {
        return this.stock;
    }

    public void setStock(int stock) {
        this.stock = stock;
    }

    public String getColorKey() {
        return this.colorKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int parcelableFlags) {
        dest.writeString(this.colorKey);
        dest.writeInt(this.stock);
    }

    public static final Parcelable.Creator<DeviceConfigurationColor> CREATOR = new Parcelable.Creator<DeviceConfigurationColor>() {

        @Override
        public DeviceConfigurationColor createFromParcel(Parcel in) {
            return new DeviceConfigurationColor(in);
        }

        @Override
        public DeviceConfigurationColor[] newArray(int size) {
            return new DeviceConfigurationColor[size];
        }
    };
}
