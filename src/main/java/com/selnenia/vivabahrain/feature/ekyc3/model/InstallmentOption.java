/*
 * Describes one instalment plan: a contract part code, a monthly amount, an upfront amount and a
 * duration in months. fromJSONObject fills it from JSON and keeps each amount both as the raw
 * string and as a parsed BigDecimal. toJSONObject writes the raw strings back under the same keys,
 * so a round trip keeps the amount text exactly as received. It is Parcelable so it can be passed
 * between Android components.
 */
package com.selnenia.vivabahrain.feature.ekyc3.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;

import java.math.BigDecimal;

import org.json.JSONObject;

public class InstallmentOption implements Parcelable {

    public static final Parcelable.Creator<InstallmentOption> CREATOR = new Parcelable.Creator<InstallmentOption>() {

        @Override
        public InstallmentOption createFromParcel(Parcel source) {
            return new InstallmentOption(source);
        }

        @Override
        public InstallmentOption[] newArray(int size) {
            return new InstallmentOption[size];
        }
    };

    /**
     * Parsed from perMonthAmountStr; it stays null only on objects built with the empty
     * constructor, or when a null was parcelled.
     */
    private BigDecimal perMonthAmount = null;
    private String perMonthAmountStr = null;
    private BigDecimal upFrontAmount = null;
    private String upFrontAmountStr = null;
    private int periodInMonths = 0;
    private String contractPartCode;

    public InstallmentOption() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later value.
     */
    public InstallmentOption(Parcel src) {
        contractPartCode = src.readString();
        perMonthAmount = (BigDecimal) src.readValue ( BigDecimal.class.getClassLoader());
        perMonthAmountStr = src.readString();
        upFrontAmount = (BigDecimal) src.readValue ( BigDecimal.class.getClassLoader());
        upFrontAmountStr = src.readString();
        periodInMonths = src.readInt();
    }

    public static InstallmentOption fromJSONObject(JSONObject obj) throws Exception {
        InstallmentOption option = new InstallmentOption();
        option.contractPartCode = StcObject.readString(obj, "contract_partcode", true);
        option.perMonthAmountStr = StcObject.readString(obj, "monthly", true);
        if (option.perMonthAmountStr != null && option.perMonthAmountStr.length() != 0) {
            // The string is parsed through a double, so the BigDecimal takes the double's decimal
            // form: "12.5" gives 12.5 and "10" gives 10.0. A non-numeric string throws
            // NumberFormatException.
            option.perMonthAmount = BigDecimal.valueOf(Double.parseDouble(option.perMonthAmountStr));
        } else {
            // A null or empty value becomes zero, while the string field keeps the null or empty
            // text for toJSONObject.
            option.perMonthAmount = BigDecimal.ZERO;
        }

        option.upFrontAmountStr = StcObject.readString(obj, "upfront", false);
        if (option.upFrontAmountStr != null && option.upFrontAmountStr.length() != 0) {
            option.upFrontAmount = BigDecimal.valueOf(Double.parseDouble(option.upFrontAmountStr));
        } else {
            option.upFrontAmount = BigDecimal.ZERO;
        }

        option.periodInMonths = StcObject.readInteger(obj, "contract_duration", true);
        return option;
    }

    public JSONObject toJSONObject() throws Exception {
        JSONObject obj = new JSONObject();
        obj.put("contract_partcode", contractPartCode);
        obj.put("monthly", perMonthAmountStr);
        obj.put("upfront", upFrontAmountStr);
        obj.put("contract_duration", periodInMonths);
        return obj;
    }

    public BigDecimal getPerMonthAmount() {
        return perMonthAmount;
    }

    public BigDecimal getUpFrontAmount() {
        return upFrontAmount;
    }

    public int getPeriodInMonths() {
        return periodInMonths;
    }

    public String getContractPartCode() {
        return contractPartCode;
    }

    public String getPerMonthAmountStr() {
        return perMonthAmountStr;
    }

    public String getUpFrontAmountStr() {
        return upFrontAmountStr;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(contractPartCode);
        // BigDecimal has no dedicated Parcel method, so it goes through writeValue, which also
        // carries null.
        dest.writeValue( perMonthAmount );
        dest.writeString(perMonthAmountStr);
        dest.writeValue( upFrontAmount );
        dest.writeString(upFrontAmountStr);
        dest.writeInt(periodInMonths);
    }
}
