/*
 * Holds one terminated line's number, billing account id and outstanding amount, together with a
 * Payment built from them, and lets the user set a custom amount that may not exceed the
 * outstanding one. setCustomAmount and resetCustomAmount set customAmount and the error flag.
 * getAmount reads them, and getPayment copies the result into the Payment before handing it out.
 * The Parcel constructor and writeToParcel carry only msisdn, outstandingAmount, ban and payment,
 * in that order, so a restored line has no custom amount and no error.
 */
package com.selnenia.vivabahrain.feature.terminatedlines.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.payment.data.Payment;
import com.selnenia.vivabahrain.feature.payment.model.BillingAccount;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

public class TerminatedLine extends BillingAccount implements Parcelable {

    private Payment payment;
    private boolean error = false;
    private String customAmount = null;

    public TerminatedLine() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other would put the strings in the wrong fields.
     */
    public TerminatedLine(Parcel parcel) {
        msisdn = parcel.readString();
        outstandingAmount = parcel.readString();
        ban = parcel.readString();
        payment = parcel.readParcelable(Payment.class.getClassLoader());
    }

    @Override
    public TerminatedLine clone() {

        // Copies four fields only: the Payment reference is shared with the original, and
        // customAmount and error start at their defaults in the copy.
        TerminatedLine clone = new TerminatedLine();

        clone.payment = this.payment;
        clone.msisdn = this.msisdn;
        clone.ban = this.ban;
        clone.outstandingAmount = this.outstandingAmount;

        return clone;
    }

    public static TerminatedLine createObject(JSONObject object) throws Exception {
        TerminatedLine terminatedLine = new TerminatedLine();

        terminatedLine.msisdn = readString(object, "msisdn", false);
        terminatedLine.outstandingAmount = readString(object, "OutstandingAmount", false);
        terminatedLine.ban = readString(object, "BANID", false);

        String billPrice = terminatedLine.outstandingAmount;

        // The outstanding amount fills both amount arguments for now; getPayment later overwrites
        // both with the amount actually chosen.
        terminatedLine.payment = new Payment(billPrice, billPrice, readString(object, "BANPoid", false));

        // optJSONArray gives null when the key is absent or not an array, hence the check; any
        // entry that getString cannot read is skipped without stopping the loop.
        JSONArray msisdns = object.optJSONArray("display_msisdn");

        if(msisdns != null) {

            for (int i = 0; i < msisdns.length(); i++) {
                try {
                    String msisdn = msisdns.getString(i);
                    terminatedLine.payment.getMsisdns().add(msisdn);
                } catch (Exception exp) {

                }
            }
        }

        return terminatedLine;
    }

    /**
     * Refreshes the Payment with the current amount, custom if one is set, before returning it, so
     * callers always get the amount the user chose rather than the one set at creation.
     */
    public Payment getPayment() {
        String payAmount = Environment.formatBigDecimal(getAmount(), 2)
                .toPlainString();
        payment.updateAmount(payAmount, payAmount);
        return payment;
    }

    /**
     * A custom amount takes precedence over the outstanding one; if the chosen string does not
     * parse, the result is null. Example: outstanding "7.5" with custom "2" returns 2.
     */
    public BigDecimal getAmount() {
        try {

            if (customAmount != null) {
                return new BigDecimal(customAmount);
            }

            return new BigDecimal(outstandingAmount);
        } catch (Exception ex) {
        }

        return null;
    }

    public boolean hasError() {
        return error;
    }

    /**
     * Joins the Payment's numbers, putting ", " only before the second and later entries; entries
     * a and b give "a, b", and no entries give no text.
     */
    public String getPaymentMsisdnsString() {
        StringBuilder msisdns = new StringBuilder();

        for (String msisdn : payment.getMsisdns()) {

            if (msisdns.length() > 0) {
                msisdns.append(", ");
            }

            msisdns.append(msisdn);
        }

        return msisdns.toString();
    }

    public void resetCustomAmount() {
        customAmount = null;
        error = false;
    }

    /**
     * Accepts the value only if it parses, the outstanding amount parses too, and the value is not
     * greater; an equal value is allowed. Example: with outstanding "10.500", input "12" compares
     * greater, so error is set and the earlier custom amount is kept; input "10.5" is stored and
     * clears error.
     */
    public void setCustomAmount(String customAmount) {

        try {
            BigDecimal bigCustomAmount = new BigDecimal(customAmount);
            BigDecimal bigOutstandingAmount = new BigDecimal(outstandingAmount);

            if (bigCustomAmount.compareTo(bigOutstandingAmount) > 0) {
                error = true;
                return;
            }
        } catch (Exception ex) {
            error = true;
            return;
        }

        this.customAmount = customAmount;
        error = false;
    }

    /**
     * Rebuilds lines through the Parcel constructor, so it shares the same field order.
     */
    public static final Creator<TerminatedLine> CREATOR = new Creator<TerminatedLine>() {
        public TerminatedLine createFromParcel(Parcel source) {
            return new TerminatedLine(source);
        }

        public TerminatedLine[] newArray(int size) {
            return new TerminatedLine[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(msisdn);
        dest.writeString(outstandingAmount);
        dest.writeString(ban);
        dest.writeParcelable(payment, 0);
    }
}
