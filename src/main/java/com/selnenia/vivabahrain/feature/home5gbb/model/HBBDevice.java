/*
 * Wraps a Device with router-related extras and moves it between JSON, Parcel and copies. The
 * extras are the router amount, kept as both the original string and a BigDecimal, a contract
 * duration and two category values. fromJSONObject reads every field from one flat JSON object.
 * toJSONObject writes them back into the Device's own JSON, so the extras sit beside the device
 * keys. The Parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.selnenia.vivabahrain.feature.home5gbb.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.StcParcelable;
import com.selnenia.vivabahrain.feature.ekyc3.model.Device;

import java.math.BigDecimal;

import org.json.JSONObject;

public class HBBDevice extends StcParcelable {

    private Device device;
    private String routerDiAmountStr;
    /**
     * Stays ZERO when the JSON has no amount string.
     */
    private BigDecimal routerDiAmount = BigDecimal.ZERO;
    private String metaDataListId;
    private String metaDataName;
    private String contractDuration;

    public HBBDevice() {

    }

    public HBBDevice(Parcel in) {
        // Reads must mirror the order in writeToParcel; a null device written there comes back as
        // null.
        device = in.readParcelable(Device.class.getClassLoader());
        routerDiAmountStr = in.readString();
        routerDiAmount = (BigDecimal) in.readSerializable();
        metaDataListId = in.readString();
        metaDataName = in.readString();
        contractDuration = in.readString();
    }

    public static final Parcelable.Creator<HBBDevice> CREATOR = new Parcelable.Creator<HBBDevice>() {
        @Override
        public HBBDevice createFromParcel(Parcel in) {
            return new HBBDevice(in);
        }

        @Override
        public HBBDevice[] newArray(int size) {
            return new HBBDevice[size];
        }
    };

    /**
     * Builds a new Device from the source's. The other fields are immutable values and are shared.
     */
    public HBBDevice(HBBDevice source) {
        this.device = new Device(source.device);
        this.routerDiAmount = source.routerDiAmount;
        this.routerDiAmountStr = source.routerDiAmountStr;
        this.metaDataListId = source.metaDataListId;
        this.metaDataName = source.metaDataName;
        this.contractDuration = source.contractDuration;
    }

    public static HBBDevice fromJSONObject(JSONObject jsonObject) throws Exception {
        HBBDevice hbbDevice = new HBBDevice();
        hbbDevice.device = Device.fromJSONObject(jsonObject);
        hbbDevice.routerDiAmountStr = StcObject.readString(jsonObject, "router_di_amount", false);
        // An empty or missing amount leaves routerDiAmount at ZERO. Otherwise "12.50" becomes 12.5
        // via a double, and a non-numeric string throws NumberFormatException out of this method.
        if (hbbDevice.routerDiAmountStr!=null && hbbDevice.routerDiAmountStr.length() > 0)
            hbbDevice.routerDiAmount = BigDecimal.valueOf(Double.parseDouble(hbbDevice.routerDiAmountStr));
        hbbDevice.contractDuration = StcObject.readString(jsonObject, "router_contract_duration", false);
        hbbDevice.metaDataListId = StcObject.readString(jsonObject, "category_name", false);
        hbbDevice.metaDataName = StcObject.readString(jsonObject, "category_meta", false);
        return hbbDevice;
    }

    public JSONObject toJSONObject() throws Exception {
        // Serialises routerDiAmountStr rather than the BigDecimal, so the original text
        // round-trips; device must be non-null here.
        JSONObject jsonObject = device.toJSONObject();
        jsonObject.put("router_di_amount", routerDiAmountStr);
        jsonObject.put("router_contract_duration", contractDuration);
        jsonObject.put("category_name", metaDataListId);
        jsonObject.put("category_meta", metaDataName);
        return jsonObject;
    }

    public Device getDevice() {
        return device;
    }

    public BigDecimal getRouterDiAmount() {
        return routerDiAmount;
    }

    public String getRouterDiAmountStr() {
        return routerDiAmountStr;
    }

    public String getMetaDataListId() {
        return metaDataListId;
    }

    public String getContractDuration() {
        return contractDuration;
    }

    public String getMetaDataName() {
        return metaDataName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, 0);
        dest.writeString(routerDiAmountStr);
        dest.writeSerializable(routerDiAmount);
        dest.writeString(metaDataListId);
        dest.writeString(metaDataName);
        dest.writeString(contractDuration);
    }
}
