/*
 * Parcelable holder for one bill payment: a billing identifier, the amount with and without
 * processing fees, and the list of lines it covers. Amounts are kept as strings, and updateAmount
 * replaces both amounts together.
 */
package com.selnenia.vivabahrain.feature.payment.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Payment implements Parcelable {
    private ArrayList<String> msisdns = new ArrayList<>();
    private String amount;
    private String banPoid;
    private String amountWithProcessingFees;

    public Payment(String amount, String amountWithProcessingFees, String banPoid) {
        this.amount = amount;
        this.banPoid = banPoid;
        this.amountWithProcessingFees = amountWithProcessingFees;
    }

    public void updateAmount(String amount, String amountWithProcessingFees) {
        this.amount = amount;
        this.amountWithProcessingFees = amountWithProcessingFees;
    }

    public ArrayList<String> getMsisdns() {
        // Returns the live list, so changes to it change this payment.
        return msisdns;
    }

    /**
     * Joins the lines with ", ", so ["A", "B"] gives "A, B" and an empty list gives "".
     */
    public String getMsisdnsString() {
        StringBuilder msisdnsStr = new StringBuilder();
        for (String msisdn : msisdns) {
            if (msisdnsStr.length() > 0)
                msisdnsStr.append(", ");
            msisdnsStr.append(msisdn);
        }
        return msisdnsStr.toString();
    }

    public String getBanPoid() {
        return banPoid;
    }

    public void addMsisdn(String msisdn) {
        msisdns.add(msisdn);
    }

    public String getAmount() {
        return amount;
    }

    public String getAmountWithProcessingFees() {
        return amountWithProcessingFees;
    }

    /**
     * Reads fields in the same order writeToParcel writes them; changing one order without the
     * other mixes up the values.
     */
    public Payment(Parcel in) {
        msisdns = in.createStringArrayList();
        amount = in.readString();
        banPoid = in.readString();
        amountWithProcessingFees = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(msisdns);
        dest.writeString(amount);
        dest.writeString(banPoid);
        dest.writeString(amountWithProcessingFees);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Payment> CREATOR = new Creator<Payment>() {
        @Override
        public Payment createFromParcel(Parcel in) {
            return new Payment(in);
        }

        @Override
        public Payment[] newArray(int size) {
            return new Payment[size];
        }
    };

}
