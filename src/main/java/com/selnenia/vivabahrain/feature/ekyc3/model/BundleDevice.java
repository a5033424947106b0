/*
 * Models one device of a bundle: its identity, image, whether it is the primary device and its
 * per-color availability. Colors are held in a map by key and stock counts in a second map with
 * the same keys, so addColor must come before addStock for a color, since stock for an unknown
 * color is refused. Availability queries combine both maps and fall back to a total stock figure
 * when no colors exist. The whole object, both maps included, is parcelled and rebuilt in one
 * fixed field order.
 */
package com.selnenia.vivabahrain.feature.ekyc3.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcParcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Device of a bundle
 */
public class BundleDevice extends StcParcelable {

    // -------------------- Properties and Objects (START)--------------------- //

    private String key;                 // Device key
    private String brand;               // Device Brand name
    private String name;				// Device Name
    private String relatedDevice;       // Related device key
    private String productPartCode;     // Device part code
    private String mainImage;           // Device main image

    /**
     * Colors by key; the first color added for a key is kept (see addColor).
     */
    private final HashMap<String, DeviceColor> mapAvailableColors = new HashMap<>();

    private boolean isPrimary = false;     // Indicates if it's the primary device
    /**
     * Stock per color key; addStock accepts only keys already in mapAvailableColors.
     */
    private final HashMap<String, Integer> mapAvailableColorsStock = new HashMap<>();

    /**
     * hasStock relies on this only when the device has no colors.
     */
    private int totalStock = 0;
    /**
     * Cached result of getBundleDeviceAvailableColors, filled on the first call that finds a color
     * in stock.
     */
    private final ArrayList<DeviceColor> colors = new ArrayList<>();

    // -------------------- Properties and Objects (END)--------------------- //

    // -------------------- Initialize object Functions (START)--------------------- //

    // Default constructor method
    public BundleDevice() {
    }

    // Parcel constructor method
    public BundleDevice(Parcel in) {
        // Reads must follow the exact order of writeToParcel; changing one side without the other
        // shifts every later field.
        this.key = in.readString();
        this.relatedDevice = in.readString();

        this.brand = in.readString();
        this.name = in.readString();
        this.mainImage = in.readString();
        this.isPrimary = in.readInt() == 1;
        this.totalStock = in.readInt();

        this.productPartCode = in.readString();

        this.readParcelableMap(in, this.mapAvailableColors, DeviceColor.class);

        // The stock map is stored as a count followed by key and value pairs, as written at the
        // end of writeToParcel.
        for (int i = 0, n = in.readInt(); i < n; i++) {
            String key = in.readString();
            Integer val = in.readInt();
            this.mapAvailableColorsStock.put(key, val);
        }
    }

    // -------------------- Initialize object Functions (END)--------------------- //

    // -------------------- Getter & Setter Functions (START)--------------------- //

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMainImage() {
        return this.mainImage;
    }

    public boolean hasMainImage() {
        return this.mainImage != null && !this.mainImage.isEmpty();
    }

    public String getBrand() {
        return this.brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    /**
     * Device name without surrounding whitespace
     */
    public String getName() {
        // Trimming happens on read, so the stored name keeps any whitespace it was set with; a
        // null name stays null.
        return this.name == null ? null : this.name.trim();
    }

    public int getIndex() {
        // The primary device gets 0 and every other device gets 1, so the primary sorts first.
        return this.isPrimary() ? 0 : 1;
    }

    public String getRelatedDevice() {
        return this.relatedDevice;
    }

    public String getProductPartCode() {
        return this.productPartCode;
    }

    public void setProductPartCode(String productPartCode) {
        this.productPartCode = productPartCode;
    }

    // Colors in stock, sorted by display value
    public ArrayList<DeviceColor> getBundleDeviceAvailableColors() {

        // Already computed
        if (!this.colors.isEmpty()) {
            // Once the list holds any color it is returned as is, without rechecking stock.
            return this.colors;
        }

        // Keep only colors that are in stock
        for (Map.Entry<String, DeviceColor> entry : this.mapAvailableColors.entrySet()) {
            // A color is kept only if it has a stock entry that is non-null and above zero; stock
            // 0 or no entry skips it.
            if (!this.mapAvailableColorsStock.containsKey(entry.getKey())
                    || this.mapAvailableColorsStock.get(entry.getKey()) == null
                    || this.mapAvailableColorsStock.get(entry.getKey()) <= 0) {
                continue;
            }
            this.colors.add(entry.getValue());
        }

        // Sort array list before passing color list
        Collections.sort(this.colors, (c1, c2) -> c1.getDisplayValue().compareToIgnoreCase(c2.getDisplayValue()));
        return this.colors;
    }

    /**
     * GET FIRST AVAILABLE COLOR
     */
    public DeviceColor getFirstAvailableColor() {
        // Walks the sorted in-stock list, so the result is the first color by display name, or
        // null when none is in stock.
        for (DeviceColor color : this.getBundleDeviceAvailableColors()) {
            if (!this.mapAvailableColorsStock.containsKey(color.getKey())
                    || mapAvailableColorsStock.get(color.getKey()) <= 0) {
                continue;
            }
            return color;
        }
        return null;
    }

    public void addColor(DeviceColor color) {
        // Duplicate keys are ignored, so the first color object registered for a key stays.
        if (this.mapAvailableColors.containsKey(color.getKey())) {
            return;
        }
        this.mapAvailableColors.put(color.getKey(), color);
    }

    public boolean hasColors() {
        return !this.mapAvailableColors.isEmpty();
    }

    public boolean hasMoreThanOneColor() {
        // True only with at least two distinct color keys.
        return !this.mapAvailableColors.isEmpty() && this.mapAvailableColors.size() > 1;
    }

    public boolean addStock(String color, int stock) {
        // Stock for a key not added through addColor is dropped and false is returned; for a known
        // key any earlier count is replaced.
        if (this.mapAvailableColors.containsKey(color)) {
            this.mapAvailableColorsStock.remove(color);
            this.mapAvailableColorsStock.put(color, stock);
            return true;
        }
        return false;
    }

    public boolean hasStock() {

        // Make sure that the stock is available
        for (Map.Entry<String, DeviceColor> entry : this.mapAvailableColors.entrySet()) {
            // Same in-stock test as getBundleDeviceAvailableColors: one color with stock above
            // zero is enough.
            if (!this.mapAvailableColorsStock.containsKey(entry.getKey())
                    || this.mapAvailableColorsStock.get(entry.getKey()) == null
                    || this.mapAvailableColorsStock.get(entry.getKey()) <= 0) {
                continue;
            }
            return true;
        }

        // There are no colors defined
        return this.mapAvailableColors.isEmpty() && this.totalStock > 0;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMainImage(String mainImage) {
        this.mainImage = mainImage;
    }

    public void setRelatedDevice(String relatedDevice) {
        this.relatedDevice = relatedDevice;
    }

    public void setPrimary(String priKey) {
        // Primary when the related device key equals priKey ignoring case, so setRelatedDevice
        // must run before this; with no related device the result is false.
        this.isPrimary = this.relatedDevice != null && this.relatedDevice.equalsIgnoreCase(priKey);
    }

    public void setPrimary(String priKey, String relatedDevice) {
        this.isPrimary = relatedDevice != null && relatedDevice.equalsIgnoreCase(priKey);
    }

    public void setTotalStock(int totalStock) {
        this.totalStock = totalStock;
    }

    public int getTotalStock() {
        return this.totalStock;
    }

    public boolean isPrimary() {
        return this.isPrimary;
    }

    // -------------------- Getter & Setter Functions (END)--------------------- //

    // ---------------------- Logical Function (START) --------------------- //

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.key);
        dest.writeString(this.relatedDevice);

        dest.writeString(this.brand);
        dest.writeString(this.name);
        dest.writeString(this.mainImage);
        // The boolean is stored as 1 or 0 and read back by comparing with 1.
        dest.writeInt(this.isPrimary ? 1 : 0);
        dest.writeInt(this.totalStock);

        dest.writeString(this.productPartCode);

        // Colors go through the base class helper, mirrored by readParcelableMap in the Parcel
        // constructor.
        this.writeParcelableMap(dest, this.mapAvailableColors);

        // mapAvailableColorsStock
        dest.writeInt(this.mapAvailableColorsStock.size());
        for (Map.Entry<String, Integer> entry : this.mapAvailableColorsStock.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeInt(entry.getValue());
        }
    }

    public static final Parcelable.Creator<BundleDevice> CREATOR = new Parcelable.Creator<BundleDevice>() {

        public BundleDevice createFromParcel(Parcel in) {
            return new BundleDevice(in);
        }

        public BundleDevice[] newArray(int size) {
            return new BundleDevice[size];
        }
    };

    // ---------------------- Logical Function (END) --------------------- //
}
