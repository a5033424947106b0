/*
 * Holds an order made of an optional free router, a required router, an optional device, shared
 * SIM counts and price, a contact number and cashback fields. fromJSONObject and toJSONObject
 * convert it using upper-case keys and hand each router or device to HBBDevice. The Parcel
 * constructor and writeToParcel carry the same fields in a fixed order. reset returns an instance
 * to the state a new HBBOrder has.
 */
package com.selnenia.vivabahrain.feature.home5gbb.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.StcParcelable;

import java.math.BigDecimal;

import org.json.JSONObject;

public class HBBOrder extends StcParcelable {

    /**
     * Null unless the JSON has FREE_ROUTER or setFreeRouter is called. Nullable devices survive
     * parcelling because writeParcelable records a null marker.
     */
    private HBBDevice freeRouter = null;
    private HBBDevice router;
    private HBBDevice device;
    private int sharedSimCount;
    private int freeSharedSimsCount;
    /**
     * Stays ZERO when no price is given.
     */
    private BigDecimal sharedSimsPrice = BigDecimal.ZERO;
    private String contactMobileNumber;
    private int cashbackPromo = 0;
    /**
     * Null when absent from the JSON. Putting null removes the key, so a null amount round-trips
     * as a missing key.
     */
    private String cashbackAmount = null;

    public HBBOrder() {
    }

    public HBBOrder(Parcel in) {
        // The order must match writeToParcel, and each HBBDevice may come back null.
        freeRouter = in.readParcelable(HBBDevice.class.getClassLoader());
        router = in.readParcelable(HBBDevice.class.getClassLoader());
        device = in.readParcelable(HBBDevice.class.getClassLoader());
        sharedSimCount = in.readInt();
        freeSharedSimsCount = in.readInt();
        sharedSimsPrice = (BigDecimal) in.readSerializable();
        contactMobileNumber = in.readString();
        cashbackPromo = in.readInt();
        cashbackAmount = in.readString();
    }

    public static final Parcelable.Creator<HBBOrder> CREATOR = new Parcelable.Creator<HBBOrder>() {
        @Override
        public HBBOrder createFromParcel(Parcel in) {
            return new HBBOrder(in);
        }

        @Override
        public HBBOrder[] newArray(int size) {
            return new HBBOrder[size];
        }
    };

    public static HBBOrder fromJSONObject(JSONObject jsonObject) throws Exception {
        HBBOrder hbbOrder = new HBBOrder();
        JSONObject jsonFreeRouter = jsonObject.optJSONObject("FREE_ROUTER");
        if (jsonFreeRouter != null)
            hbbOrder.freeRouter = HBBDevice.fromJSONObject(jsonFreeRouter);
        // ROUTER is required: getJSONObject throws JSONException when it is missing, as getInt
        // does for the two SIM counts below.
        hbbOrder.router = HBBDevice.fromJSONObject(jsonObject.getJSONObject("ROUTER"));
        JSONObject jsonDevice = jsonObject.optJSONObject("DEVICE");
        if (jsonDevice != null)
            hbbOrder.device = HBBDevice.fromJSONObject(jsonDevice);
        hbbOrder.sharedSimCount = jsonObject.getInt("SHARED_SIM_COUNT");
        hbbOrder.freeSharedSimsCount = jsonObject.getInt("FREE_SHARED_SIM_COUNT");

        // optString yields an empty string for a missing key, which keeps the ZERO default; a
        // non-numeric value throws NumberFormatException.
        String strSharedSimsPrice = jsonObject.optString("SHARED_SIMS_PRICE");
        if (strSharedSimsPrice.length() > 0)
            hbbOrder.sharedSimsPrice = BigDecimal.valueOf(Double.parseDouble(strSharedSimsPrice));

        // A missing number becomes an empty string here, not null, so a null contact number
        // written by toJSONObject reads back as "".
        hbbOrder.contactMobileNumber = jsonObject.optString("CONTACT_MOBILE_NUMBER");
        hbbOrder.cashbackPromo = StcObject.readInteger(jsonObject, "CASHBACK_PROMO", 0, false);
        hbbOrder.cashbackAmount = StcObject.readString(jsonObject, "CASHBACK_AMOUNT", null, false);

        return hbbOrder;
    }

    public JSONObject toJSONObject() throws Exception {
        JSONObject jsonObject = new JSONObject();
        if (freeRouter != null)
            jsonObject.put("FREE_ROUTER", freeRouter.toJSONObject());
        // router must be set; a reset order with no router throws NullPointerException here.
        jsonObject.put("ROUTER", router.toJSONObject());
        if (device != null)
            jsonObject.put("DEVICE", device.toJSONObject());
        jsonObject.put("SHARED_SIM_COUNT", sharedSimCount);
        jsonObject.put("FREE_SHARED_SIM_COUNT", freeSharedSimsCount);
        // Written as plain text without trailing zeros. 12.500 becomes "12.5", and 100 becomes
        // "100" instead of the "1E+2" that stripTrailingZeros alone would give.
        jsonObject.put("SHARED_SIMS_PRICE", sharedSimsPrice.stripTrailingZeros().toPlainString());
        jsonObject.put("CONTACT_MOBILE_NUMBER", contactMobileNumber);
        jsonObject.put("CASHBACK_PROMO", cashbackPromo);
        // A null amount removes the key, which matches the null default used when reading.
        jsonObject.put("CASHBACK_AMOUNT", cashbackAmount);
        return jsonObject;
    }

    /**
     * Leaves the same values a new HBBOrder has, so toJSONObject fails until a router is set
     * again.
     */
    public void reset() {
        this.freeRouter = null;
        this.router = null;
        this.device = null;
        this.sharedSimCount = 0;
        this.freeSharedSimsCount = 0;
        this.contactMobileNumber = null;
        this.sharedSimsPrice = BigDecimal.ZERO;
        this.cashbackPromo = 0;
        this.cashbackAmount = null;
    }

    public BigDecimal getSharedSimsPrice() {
        return sharedSimsPrice;
    }

    public HBBDevice getDevice() {
        return device;
    }

    public HBBDevice getRouter() {
        return router;
    }

    public HBBDevice getFreeRouter() {
        return freeRouter;
    }

    public void setFreeRouter(HBBDevice freeRouter) {
        this.freeRouter = freeRouter;
    }

    public int getFreeSharedSimsCount() {
        return freeSharedSimsCount;
    }

    public int getSharedSimCount() {
        return sharedSimCount;
    }

    public void setDevice(HBBDevice device) {
        this.device = device;
    }

    public void setFreeSharedSimsCount(int freeSharedSimsCount) {
        this.freeSharedSimsCount = freeSharedSimsCount;
    }

    public void setRouter(HBBDevice router) {
        this.router = router;
    }

    public void setSharedSimCount(int sharedSimCount) {
        this.sharedSimCount = sharedSimCount;
    }

    public void setSharedSimsPrice(BigDecimal sharedSimsPrice) {
        this.sharedSimsPrice = sharedSimsPrice;
    }

    public String getContactMobileNumber() {
        return contactMobileNumber;
    }

    public void setContactMobileNumber(String contactMobileNumber) {
        this.contactMobileNumber = contactMobileNumber;
    }

    public int getCashbackPromo() {
        return cashbackPromo;
    }

    public void setCashbackPromo(int cashbackPromo) {
        this.cashbackPromo = cashbackPromo;
    }

    public String getCashbackAmount() {
        return cashbackAmount;
    }

    public void setCashbackAmount(String cashbackAmount) {
        this.cashbackAmount = cashbackAmount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Flag 0 is passed to the nested writes. The order of writes here is the contract the
        // Parcel constructor reads back.
        dest.writeParcelable(freeRouter, 0);
        dest.writeParcelable(router, 0);
        dest.writeParcelable(device, 0);
        dest.writeInt(sharedSimCount);
        dest.writeInt(freeSharedSimsCount);
        dest.writeSerializable(sharedSimsPrice);
        dest.writeString(contactMobileNumber);
        dest.writeInt(cashbackPromo);
        dest.writeString(cashbackAmount);
    }
}
