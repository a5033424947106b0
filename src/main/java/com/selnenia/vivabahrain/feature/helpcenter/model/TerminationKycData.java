/*
 * Carries identity details in the inherited Ekyc2SumSubInfo fields, plus termination charges and
 * an error code. fromJsonObject fills the identity fields with JSONObject getters and the amounts
 * with StcObject.readDouble. Each amount getter turns its double into a BigDecimal rounded to
 * MathContext.DECIMAL32 and caches it in a matching field that holds -1 until first use.
 * Parcelling writes the parent's state first and then the eight amounts, and the Parcel
 * constructor reads them back in that order.
 */
package com.selnenia.vivabahrain.feature.helpcenter.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2SumSubInfo;

import java.math.BigDecimal;
import java.math.MathContext;

import org.json.JSONObject;

public class TerminationKycData extends Ekyc2SumSubInfo implements Parcelable {

    /**
     * Raw amounts as read by fromJsonObject or given to the setters; the BigDecimal getters derive
     * their results only from these.
     */
    protected double deviceTerminationCharges = 0.0;
    protected double serviceTerminationCharges = 0.0;
    protected double outstandingBill = 0.0;
    protected double otherCharges = 0.0;
    protected double overPayment = 0.0;
    protected double processingFees = 0.0;
    protected double totalPayment = 0.0;
    protected double vanityCharges = 0.0;

    /**
     * Read from errorid; only isFaceIdVerificationFailed and isMissingDetails interpret it.
     */
    protected int errorId = 0;

    /**
     * Caches for the getters, where -1 marks a value not yet built. Once a cache is built it is
     * returned as is, so a setter called after the matching getter does not change what that
     * getter returns.
     */
    protected BigDecimal dTerminationCharges = BigDecimal.valueOf(-1);
    protected BigDecimal sTerminationCharges = BigDecimal.valueOf(-1);
    protected BigDecimal oBill = BigDecimal.valueOf(-1);
    protected BigDecimal oCharges = BigDecimal.valueOf(-1);
    protected BigDecimal oPayment = BigDecimal.valueOf(-1);
    protected BigDecimal pFees = BigDecimal.valueOf(-1);
    protected BigDecimal tPayment = BigDecimal.valueOf(-1);
    protected BigDecimal vCharges = BigDecimal.valueOf(-1);

    public TerminationKycData() {
    }

    /**
     * super(in) must come first because writeToParcel writes the parent's data before the amounts;
     * the eight doubles then follow in the order they are written.
     */
    public TerminationKycData(Parcel in) {
        super(in);
        deviceTerminationCharges = in.readDouble();
        serviceTerminationCharges = in.readDouble();
        outstandingBill = in.readDouble();
        otherCharges = in.readDouble();
        overPayment = in.readDouble();

        processingFees = in.readDouble();
        totalPayment = in.readDouble();
        vanityCharges = in.readDouble();
    }

    /**
     * The five identity keys read with getString must be present, or JSONException is thrown;
     * nationalityid is optional, and optString gives null when it is absent.
     */
    public static TerminationKycData fromJsonObject(JSONObject jsonObject) throws Exception {
        TerminationKycData info = new TerminationKycData();

        info.fullname = jsonObject.getString("fullname");
        info.dateOfBirth = jsonObject.getString("birthdate");
        info.nationality = jsonObject.getString("nationality");
        info.nationalityCode = jsonObject.optString("nationalityid", null);
        info.id = jsonObject.getString("idnumber");
        info.expiryDate = jsonObject.getString("expirydate");

        info.deviceTerminationCharges = StcObject.readDouble(jsonObject, "device_termination_charges", 0D, false);
        info.serviceTerminationCharges = StcObject.readDouble(jsonObject, "service_termination_charges", 0D, false);
        info.outstandingBill = StcObject.readDouble(jsonObject, "outstanding_bill", 0D, false);
        info.otherCharges = StcObject.readDouble(jsonObject, "other_charges", 0D, false);
        info.overPayment = StcObject.readDouble(jsonObject, "overpayment", 0D, false);
        info.processingFees = StcObject.readDouble(jsonObject, "processing_fees", 0D, false);
        info.totalPayment = StcObject.readDouble(jsonObject, "total_payment", 0D, false);
        info.vanityCharges = StcObject.readDouble(jsonObject, "vanity_termination_charges", 0D, false);

        info.errorId = StcObject.readInteger(jsonObject, "errorid", 0, false);

        return info;
    }

    /**
     * On first call, builds BigDecimal.valueOf(vanityCharges) rounded to seven significant digits,
     * so 12.3456789 becomes 12.34568. A negative amount leaves the cache below zero, so it is
     * rebuilt on every call, with the same result.
     */
    public BigDecimal getVanityCharges(){
        if(vCharges.doubleValue() < 0) {
            vCharges = BigDecimal.valueOf(vanityCharges).round(MathContext.DECIMAL32);
        }

        return vCharges;
    }

    /**
     * Same lazy rounding and caching as getVanityCharges; the six getters below follow the same
     * pattern.
     */
    public BigDecimal getDeviceTerminationCharges() {
        if(dTerminationCharges.doubleValue() < 0) {
            dTerminationCharges = BigDecimal.valueOf(deviceTerminationCharges).round(MathContext.DECIMAL32);
        }

        return dTerminationCharges;
    }

    public BigDecimal getOtherCharges() {
        if(oCharges.doubleValue() < 0) {
            oCharges = BigDecimal.valueOf(otherCharges).round(MathContext.DECIMAL32);
        }

        return oCharges;
    }

    public BigDecimal getOutstandingBill() {
        if(oBill.doubleValue() < 0) {
            oBill = BigDecimal.valueOf(outstandingBill).round(MathContext.DECIMAL32);
        }

        return oBill;
    }

    public BigDecimal getOverPayment() {
        if(oPayment.doubleValue() < 0) {
            oPayment = BigDecimal.valueOf(overPayment).round(MathContext.DECIMAL32);
        }

        return oPayment;
    }

    public BigDecimal getProcessingFees() {
        if(pFees.doubleValue() < 0) {
            pFees = BigDecimal.valueOf(processingFees).round(MathContext.DECIMAL32);
        }

        return pFees;
    }

    public BigDecimal getServiceTerminationCharges() {
        if(sTerminationCharges.doubleValue() < 0) {
            sTerminationCharges = BigDecimal.valueOf(serviceTerminationCharges).round(MathContext.DECIMAL32);
        }

        return sTerminationCharges;
    }

    public BigDecimal getTotalPayment() {
        if(tPayment.doubleValue() < 0) {
            tPayment = BigDecimal.valueOf(totalPayment).round(MathContext.DECIMAL32);
        }

        return tPayment;
    }

    public void setErrorId(int errorId) {
        this.errorId = errorId;
    }

    public int getErrorId() {
        return errorId;
    }

    /**
     * Like the other amount setters, this changes only the raw double; the cache rule on the
     * BigDecimal fields decides whether a getter sees the change.
     */
    public void setDeviceTerminationCharges(double deviceTerminationCharges) {
        this.deviceTerminationCharges = deviceTerminationCharges;
    }

    public void setProcessingFees(double processingFees) {
        this.processingFees = processingFees;
    }

    public void setServiceTerminationCharges(double serviceTerminationCharges) {
        this.serviceTerminationCharges = serviceTerminationCharges;
    }
    
    public void setVanityCharges(double vanityCharges) {
        this.vanityCharges = vanityCharges;
    }

    public void setTotalPayment(double totalPayment) {
        this.totalPayment = totalPayment;
    }

    public void setOtherCharges(double otherCharges) {
        this.otherCharges = otherCharges;
    }

    public void setOverPayment(double overPayment) {
        this.overPayment = overPayment;
    }

    public void setOutstandingBill(double outstandingBill) {
        this.outstandingBill = outstandingBill;
    }

    /**
     * True only for error id -1008; errorId stays 0 unless errorid is present in the JSON or
     * setErrorId is called.
     */
    public boolean isFaceIdVerificationFailed() {
     return  errorId == -1008;
    }
    
    public boolean isMissingDetails() {
        return  errorId == -1009;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent state goes first, to match the super(in) call in the Parcel constructor.
        // errorId and the BigDecimal caches are not written, so a rebuilt object starts with
        // errorId 0 and unbuilt caches.
        super.writeToParcel(dest, flags);

        dest.writeDouble(deviceTerminationCharges);
        dest.writeDouble(serviceTerminationCharges);
        dest.writeDouble(outstandingBill);
        dest.writeDouble(otherCharges);
        dest.writeDouble(overPayment);

        dest.writeDouble(processingFees);
        dest.writeDouble(totalPayment);
        dest.writeDouble(vanityCharges);
    }

    /**
     * Rebuilds instances through the Parcel constructor, which reads the parent's state before the
     * amounts.
     */
    public static final Creator<TerminationKycData> CREATOR = new Creator<TerminationKycData>() {
        @Override
        public TerminationKycData createFromParcel(Parcel in) {
            return new TerminationKycData(in);
        }

        @Override
        public TerminationKycData[] newArray(int size) {
            return new TerminationKycData[size];
        }
    };
}
