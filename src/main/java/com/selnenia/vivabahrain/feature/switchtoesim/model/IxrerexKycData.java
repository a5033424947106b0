/*
 * Extends the inherited identity record with an amount to pay and carries it through JSON and
 * Parcel. fromJsonObject fills a blank instance from the server's field names, toJSONObject adds
 * the amount to the parent's JSON, and the Parcel constructor reads back what writeToParcel wrote.
 */
package com.selnenia.vivabahrain.feature.switchtoesim.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2SumSubInfo;
import com.selnenia.vivabahrain.feature.onyx.controller.ControllerOnyxFingerprint;

import java.math.BigDecimal;
import java.math.MathContext;

import org.json.JSONObject;

public class IxrerexKycData extends Ekyc2SumSubInfo implements Parcelable {
    private double amountToPay = 0.0;

    public IxrerexKycData() {
    }

    public IxrerexKycData(String fullname, String dateOfBirth, String nationality, String nationalityCode, String id, String expiryDate, double amountToPay) {
        super(fullname, dateOfBirth, nationality, nationalityCode, id, expiryDate);

        this.amountToPay = amountToPay;
    }

    /**
     * Reads the parent's fields first and the amount last, mirroring writeToParcel; changing the
     * order on either side corrupts the read.
     */
    public IxrerexKycData(Parcel in) {
        super(in);
        amountToPay = in.readDouble();
    }

    public static final Creator<IxrerexKycData> CREATOR = new Creator<IxrerexKycData>() {
        @Override
        public IxrerexKycData createFromParcel(Parcel in) {
            return new IxrerexKycData(in);
        }

        @Override
        public IxrerexKycData[] newArray(int size) {
            return new IxrerexKycData[size];
        }
    };

    public static IxrerexKycData fromJsonObject(JSONObject json) throws Exception {
        IxrerexKycData object = new IxrerexKycData();

        object.fullname = json.getString("fullname");
        object.dateOfBirth = json.getString("date_of_birth");
        object.nationality = json.getString("nationality");
        // Only the nationality code uses optString, so a missing key gives an empty string; a
        // missing key for any getString field throws and aborts the parse.
        object.nationalityCode = json.optString("nationalityid");
        object.id = json.getString("id");
        object.expiryDate = json.getString("expiry_date");

        // The number is used as an index into the enum's declared order, so any value outside 0 to
        // values().length - 1 throws ArrayIndexOutOfBoundsException.
        object.fingerprintRequired = ControllerOnyxFingerprint.FingerprintRequired.values()[json.getInt("fingerprint_required")];
        object.signatureRequired = StcObject.readBoolean(json, "issignaturerequired", true, false);
        object.skipAddressPage = StcObject.readBoolean(json, "skipaddress", false, false);
        object.amountToPay = StcObject.readDouble(json, "amount_to_pay", 0, false);

        return object;
    }

    @Override
    public JSONObject toJSONObject() throws Exception {
        JSONObject json = super.toJSONObject();
        json.put("amount_to_pay", amountToPay);
        return json;
    }

    public BigDecimal getAmountToPay() {
        // BigDecimal.valueOf goes through Double.toString, then DECIMAL32 keeps 7 significant
        // digits with half-even rounding: 12.3456789 becomes 12.34568, and 12345678.9 becomes
        // 1.234568E+7.
        return BigDecimal.valueOf(amountToPay).round(MathContext.DECIMAL32);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeDouble(amountToPay);
    }
}
