package com.selnenia.vivabahrain.feature.ekyc3.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Category of devices in the shop (phones, tablets, ...)
 */
public class DeviceCategory implements Parcelable {

    // -------------------- Properties and Objects (START)--------------------- //

    private String id;
    private String name;
    private String description;
    private String image;
    private int sortOrder = 0;

    // -------------------- Properties and Objects (END)--------------------- //

    // -------------------- Initialize object Functions (START)--------------------- //

    public DeviceCategory(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public DeviceCategory(String id, String name, String description, int sortOrder) {
        this(id, name, description);
        this.sortOrder = sortOrder;
    }

    // Parcel constructor method
    public DeviceCategory(Parcel in) {
        // Order must match writeToParcel: id, name, description, image, sort order.
        this.id = in.readString();
        this.name = in.readString();
        this.description = in.readString();
        this.image = in.readString();
        this.sortOrder = in.readInt();
    }

    // -------------------- Initialize object Functions (END)--------------------- //

    // -------------------- Getter Functions (START)--------------------- //

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public String getImage() {
        return this.image;
    }

    public int getSortOrder() {
        return this.sortOrder;
    }

    // -------------------- Getter Functions (END)--------------------- //

    // -------------------- Setter Functions (START)--------------------- //

    public void setImage(String image) {
        this.image = image;
    }

    // The server sends sort_order as text here.
    public void setSortOrder(String sortOrder) {
        this.sortOrder = Integer.parseInt(sortOrder.trim());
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
        dest.writeString(this.description);
        dest.writeString(this.image);
        dest.writeInt(this.sortOrder);
    }

    public static final Parcelable.Creator<DeviceCategory> CREATOR = new Parcelable.Creator<DeviceCategory>() {

        public DeviceCategory createFromParcel(Parcel in) {
            return new DeviceCategory(in);
        }

        public DeviceCategory[] newArray(int size) {
            return new DeviceCategory[size];
        }
    };

    // ---------------------- Logical Function (END) --------------------- //
}
