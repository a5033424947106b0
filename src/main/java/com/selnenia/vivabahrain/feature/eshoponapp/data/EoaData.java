/*
 * Parcelable holder for shop data: session ID, popular plans, device categories and brands, shop
 * plans, devices, gift card categories, two counts and an orders link. Lists start empty, and the
 * getters return the held list instances, so callers that change a list change this object. The
 * parcel constructor reads fields in exactly the order writeToParcel writes them. Any field that
 * is added or moved must change both to keep them aligned.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.EshopPlan;
import com.selnenia.vivabahrain.data.StcParcelable;
import com.selnenia.vivabahrain.feature.digitalgiftcards.model.DigitalGiftCardCategory;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Plan;
import com.selnenia.vivabahrain.feature.ekyc3.model.Device;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceBrand;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceCategory;

import java.util.ArrayList;

public class EoaData extends StcParcelable {

    /**
     * Null until setSessionID is called.
     */
    private String sessionID = null;
    private ArrayList<Ekyc2Plan> popularPlans = new ArrayList<>();
    private ArrayList<DeviceCategory> deviceCategories = new ArrayList<>();
    private ArrayList<DeviceBrand> deviceBrands = new ArrayList<>();
    private ArrayList<EshopPlan> eshopPlans = new ArrayList<>();
    private ArrayList<Device> listDevices = new ArrayList<>();
    private ArrayList<DigitalGiftCardCategory> dgcCategories = new ArrayList<>();

    /**
     * Both counts default to 0 until set.
     */
    private int openOrders = 0;
    private int cartPendingItems = 0;
    private String ordersLink;

    public EoaData() {
    }

    /**
     * The warning is suppressed because the untyped readArrayList results are assigned to typed
     * lists.
     */
    @SuppressWarnings("unchecked")
    public EoaData(Parcel in) {
        sessionID = in.readString();

        // Each list is read with its element class's loader so its items can be rebuilt.
        popularPlans = in.readArrayList(Ekyc2Plan.class.getClassLoader());

        deviceCategories = in.readArrayList(DeviceCategory.class.getClassLoader());

        deviceBrands = in.readArrayList(DeviceBrand.class.getClassLoader());

        eshopPlans = in.readArrayList(EshopPlan.class.getClassLoader());

        listDevices = in.readArrayList(Device.class.getClassLoader());

        // ordersLink comes after the lists and before the two counts, matching the write order.
        ordersLink = in.readString();
        openOrders = in.readInt();
        cartPendingItems = in.readInt();

        // Gift card categories are read last because they are written last.
        dgcCategories = in.readArrayList(DigitalGiftCardCategory.class.getClassLoader());
    }

    public String getSessionID() {
        return sessionID;
    }

    public ArrayList<Ekyc2Plan> getPopularPlans() {
        return popularPlans;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public ArrayList<DeviceCategory> getDeviceCategories() {
        return deviceCategories;
    }

    public ArrayList<DeviceBrand> getDeviceBrands() {
        return deviceBrands;
    }

    /**
     * Matches ids ignoring case and returns the first match. A null id or no match gives null.
     */
    public DeviceBrand getDeviceBrand(String brandId) {
        if (brandId == null) {
            return null;
        }

        for (final DeviceBrand deviceBrand : deviceBrands) {
            if (deviceBrand.getId().equalsIgnoreCase(brandId)) {
                return deviceBrand;
            }
        }

        return null;
    }

    public ArrayList<EshopPlan> getEshopPlans() {
        return eshopPlans;
    }

    public ArrayList<Device> getListDevices() {
        return listDevices;
    }

    public String getOrdersLink() {
        return ordersLink;
    }

    public void setOrdersLink(String ordersLink) {
        this.ordersLink = ordersLink;
    }

    public int getOpenOrders() {
        return openOrders;
    }

    public void setOpenOrders(int openOrders) {
        this.openOrders = openOrders;
    }

    /**
     * Package-private, unlike the other accessors, so only code in this package reads it.
     */
    int getCartPendingItems() {
        return cartPendingItems;
    }

    /**
     * Appends without checking for duplicates.
     */
    public void addDigitalCardCategory(DigitalGiftCardCategory digitalGiftCardCategory) {
        dgcCategories.add(digitalGiftCardCategory);
    }

    public ArrayList<DigitalGiftCardCategory> getDgcCategories() {
        return dgcCategories;
    }

    public void setCartPendingItems(int pendingItems) {
        cartPendingItems = pendingItems;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(sessionID);

        dest.writeList(popularPlans);

        dest.writeList(deviceCategories);

        dest.writeList(deviceBrands);

        dest.writeList(eshopPlans);

        dest.writeList(listDevices);

        dest.writeString(ordersLink);

        dest.writeInt(openOrders);

        dest.writeInt(cartPendingItems);

        dest.writeList(dgcCategories);
    }

    /**
     * Rebuilds instances through the parcel constructor, so it depends on the same field order.
     */
    public static final Parcelable.Creator<EoaData> CREATOR = new Parcelable.Creator<EoaData>() {
        @Override
        public EoaData createFromParcel(Parcel in) {
            return new EoaData(in);
        }

        @Override
        public EoaData[] newArray(int size) {
            return new EoaData[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel holds no special objects such as file descriptors.
        return 0;
    }

}
