/*
 * Holds the outcome of a SIM order: order number, date and time, number, amount paid, VAT and cpr,
 * plus eSIM profile details that can be attached after construction. Amount and VAT are kept as
 * raw strings and only reformatted when read, and the object moves between components as a Parcel
 * whose field order must match on both sides.
 */
package com.selnenia.vivabahrain.feature.ekyc2.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.Environment;

import java.math.BigDecimal;

public class SimReceipt implements Parcelable{
    final private String orderNumber;
    final private String dateAndTime;
    final private String stcNumber;
    final private String amountPaid;
    final private String vat;
    private final String cpr;

    /**
     * Not constructor arguments; they start empty and change only through setEsimProfile or the
     * parcel.
     */
    private String esimProfileSimNumber = "";
    private String esimProfileActivationCode = "";

    /**
     * Reads in writeToParcel order, so cpr comes last even though the other constructor takes it
     * first.
     */
    public SimReceipt(Parcel parcel) {
        this.orderNumber = parcel.readString();
        this.dateAndTime = parcel.readString();
        this.stcNumber = parcel.readString();
        this.amountPaid = parcel.readString();
        this.vat = parcel.readString();
        esimProfileSimNumber = parcel.readString();
        esimProfileActivationCode = parcel.readString();
        this.cpr = parcel.readString();
    }


    /**
     * Parses the text as a double, strips trailing zeros and formats it through
     * Environment.formatBigDecimal; "12.500" becomes 12.5 before formatting. A null or non-numeric
     * value falls through to the raw string.
     */
    public String getAmountPaid() {
        try {
            return Environment.formatBigDecimal(BigDecimal.valueOf(Double.parseDouble(amountPaid)).stripTrailingZeros()).toPlainString();
        } catch (Exception ignored) {

        }
        return amountPaid;

    }

    public String getDateAndTime() {
        return dateAndTime;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getStcNumber() {
        return stcNumber;
    }

    /**
     * Same parse-and-format path as getAmountPaid, falling back to the raw VAT text on any
     * failure.
     */
    public String getVat() {
        try {
            return Environment.formatBigDecimal(BigDecimal.valueOf(Double.parseDouble(vat)).stripTrailingZeros()).toPlainString();
        }
        catch (Exception ignored){

        }
        return vat;
    }

    /**
     * A null argument keeps the current value, so one field can be updated without clearing the
     * other.
     */
    public void setEsimProfile(String esimProfileSimNumber, String esimProfileActivationCode) {
        this.esimProfileSimNumber = esimProfileSimNumber == null ? this.esimProfileSimNumber : esimProfileSimNumber;
        this.esimProfileActivationCode = esimProfileActivationCode== null ? this.esimProfileActivationCode : esimProfileActivationCode;
    }

    public String getEsimProfileActivationCode() {
        return esimProfileActivationCode;
    }

    public String getEsimProfileSimNumber() {
        return esimProfileSimNumber;
    }

    /**
     * Depends only on the activation code having non-whitespace characters; the SIM number is not
     * checked.
     */
    public boolean hasEsimProfileReady() {
        return this.esimProfileActivationCode != null && this.esimProfileActivationCode.trim().length() > 0;
    }

    public String getCpr() {
        return cpr;
    }

    /**
     * The eSIM fields keep their empty defaults until setEsimProfile is called.
     */
    public SimReceipt(String cpr ,String orderNumber, String dateAndTime, String stcNumber, String amountPaid, String vat) {
        this.orderNumber = orderNumber;
        this.dateAndTime = dateAndTime;
        this.stcNumber = stcNumber;
        this.amountPaid = amountPaid;
        this.vat = vat;
        this.cpr = cpr;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orderNumber);
        dest.writeString(dateAndTime);
        dest.writeString(stcNumber);
        dest.writeString(amountPaid);
        dest.writeString(vat);
        dest.writeString(esimProfileSimNumber);
        dest.writeString(esimProfileActivationCode);
        dest.writeString(cpr);

    }

    public static final Creator<SimReceipt> CREATOR = new Creator<SimReceipt>() {
        @Override
        public SimReceipt createFromParcel(Parcel source) {
            return new SimReceipt(source);
        }

        @Override
        public SimReceipt[] newArray(int size) {
            return new SimReceipt[size];
        }
    };
}
