/*
 * Represents one device insurance option parsed from upper-case JSON keys. It keeps its price both
 * as the received text and as a BigDecimal, and marks a zero-priced option as the default.
 * Instances travel between Android components through the Parcel constructor and writeToParcel,
 * which share one field order.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.StcParcelable;

import java.math.BigDecimal;

import org.json.JSONObject;

public class DeviceInsurance extends StcParcelable {
    private String productName;
    private String productPartCode;
    private int contractDuration = 0;
    private String finalPriceStr;
    private BigDecimal finalPrice = BigDecimal.ZERO;
    /**
     * Set only by fromJSONObject, and true exactly when the parsed final price is zero.
     */
    private boolean defaultInsurance = false;

    public DeviceInsurance() {
    }

    public DeviceInsurance(Parcel in) {
        productName = in.readString();
        productPartCode = in.readString();
        contractDuration = in.readInt();
        finalPriceStr = in.readString();
        // readValue returns the BigDecimal that writeValue stored, read in the same slot order as
        // writeToParcel writes it.
        finalPrice= (BigDecimal) in.readValue(BigDecimal.class.getClassLoader());
        defaultInsurance = in.readInt() == 1;
    }

    public static final Parcelable.Creator<DeviceInsurance> CREATOR = new Parcelable.Creator<DeviceInsurance>() {
        @Override
        public DeviceInsurance createFromParcel(Parcel in) {
            return new DeviceInsurance(in);
        }

        @Override
        public DeviceInsurance[] newArray(int size) {
            return new DeviceInsurance[size];
        }
    };

    public static DeviceInsurance fromJSONObject(JSONObject jsonObject) throws Exception {
        DeviceInsurance object = new DeviceInsurance();
        object.productPartCode = StcObject.readString(jsonObject, "PRODUCT_PART_CODE", true);
        object.productName = StcObject.readString(jsonObject, "PRODUCT_NAME", true);
        // CONTRACT_DURATION falls back to 0 through the default passed to readInteger.
        object.contractDuration = StcObject.readInteger(jsonObject, "CONTRACT_DURATION", 0, false);
        String finalPriceStr = StcObject.readString(jsonObject, "FINAL_PRICE", true);
        object.finalPriceStr = finalPriceStr;
        // Guards the parse below, which cannot take a null string. The raw string is already
        // stored on the object before this check.
        if(finalPriceStr == null){
            throw new Exception("FINAL_PRICE can't be null!");
        }
        // Parses through a double, so "2.500" becomes 2.5. Text that is not a number makes
        // parseDouble throw NumberFormatException, which propagates out of the method.
        object.finalPrice = BigDecimal.valueOf(Double.parseDouble(finalPriceStr));
        // a free insurance is the default one
        if(object.finalPrice.doubleValue() == 0){
            object.defaultInsurance = true;
        }
        return object;
    }

    public String getProductPartCode() {
        return productPartCode;
    }

    public String getFinalPriceStr() {
        return finalPriceStr;
    }

    public String getProductName() {
        return productName;
    }

    public BigDecimal getFinalPrice() {
        return finalPrice;
    }

    public int getContractDuration() {
        return contractDuration;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setContractDuration(int contractDuration) {
        this.contractDuration = contractDuration;
    }

    public void setFinalPrice(BigDecimal finalPrice) {
        this.finalPrice = finalPrice;
    }

    public boolean isDefaultInsurance() {
        return defaultInsurance;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productName);
        dest.writeString(productPartCode);
        dest.writeInt(contractDuration);
        dest.writeString(finalPriceStr);
        dest.writeValue(finalPrice);
        dest.writeInt(defaultInsurance? 1 : 0);
    }


}
