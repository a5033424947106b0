package com.selnenia.vivabahrain.feature.ekyc3.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Brand (manufacturer) of devices in the shop
 */
public class DeviceBrand implements Parcelable {

    // -------------------- Properties and Objects (START)--------------------- //

    private String id;
    private String name;
    private String image;
    private long sortOrder = 0;

    // -------------------- Properties and Objects (END)--------------------- //

    // -------------------- Initialize object Functions (START)--------------------- //

    public DeviceBrand(String id, String name) {
        this.id = id;
        this.name = name;
    }

    // Parcel constructor method
    public DeviceBrand(Parcel in) {
        // Order must match writeToParcel: id, name, image, sort order.
        this.id = in.readString();
        this.name = in.readString();
        this.image = in.readString();
        this.sortOrder = in.readLong();
    }

    // -------------------- Initialize object Functions (END)--------------------- //

    // -------------------- Getter Functions (START)--------------------- //

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getImage() {
        return this.image;
    }

    public long getSortOrder() {
        return this.sortOrder;
    }

    // -------------------- Getter Functions (END)--------------------- //

    // -------------------- Setter Functions (START)--------------------- //

    public void setImage(String image) {
        this.image = image;
    }

    public void setSortOrder(long sortOrder) {
        this.sortOrder = sortOrder;
    }

    // -------------------- Setter Functions (END)--------------------- //

    // ---------------------- Logical Function (START) --------------------- //

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.image);
        dest.writeLong(this.sortOrder);
    }

    public static final Parcelable.Creator<DeviceBrand> CREATOR = new Parcelable.Creator<DeviceBrand>() {

        public DeviceBrand createFromParcel(Parcel in) {
            return new DeviceBrand(in);
        }

        public DeviceBrand[] newArray(int size) {
            return new DeviceBrand[size];
        }
    };

    // ---------------------- Logical Function (END) --------------------- //
}
