/*
 * Holds a payment receipt as four strings. They are set once, by the constructor or from a Parcel,
 * and writeToParcel writes them in the order the Parcel constructor reads them.
 */
package com.selnenia.vivabahrain.feature.ekyc.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Receipt implements Parcelable {

    /**
     * The fields are final, so a Receipt never changes after construction, and sharing one between
     * orders is harmless.
     */
    private final String orderNumber;
    private final String dateAndTime;
    private final String stcNumber;
    private final String amountPaid;

    public Receipt(String orderNumber, String dateAndTime, String stcNumber, String amountPaid) {
        this.orderNumber = orderNumber;
        this.dateAndTime = dateAndTime;
        this.stcNumber = stcNumber;
        this.amountPaid = amountPaid;
    }

    /**
     * Reads in the order writeToParcel writes: order number, date and time, number, amount paid.
     */
    public Receipt(Parcel in) {
        orderNumber = in.readString();
        dateAndTime = in.readString();
        stcNumber = in.readString();
        amountPaid = in.readString();
    }

    public String getAmountPaid() {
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

    public static final Creator<Receipt> CREATOR = new Creator<Receipt>() {
        @Override
        public Receipt createFromParcel(Parcel in) {
            return new Receipt(in);
        }

        @Override
        public Receipt[] newArray(int size) {
            return new Receipt[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(orderNumber);
        parcel.writeString(dateAndTime);
        parcel.writeString(stcNumber);
        parcel.writeString(amountPaid);
    }
}
