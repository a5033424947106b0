/*
 * Holds one line/account record read from a JSON object and passes it between Android components
 * as a Parcelable. fromJSONObject fills the string fields key by key through StcObject.readString
 * and derives the numeric dueBill from the dueBill string. Most getters return the stored value.
 * getDueDate reformats on every call, and getReconnectExpiry computes a fallback when no expiry
 * was stored. The Parcel constructor and writeToParcel must handle fields in exactly the same
 * order. The reconnected flag never comes from JSON; only setReconnected and parcelling change it.
 */
package com.selnenia.vivabahrain.feature.promisepay.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcObject;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class Line implements Parcelable {

    private String msisdn;
    private String accountId;
    private String parentAccountNumber = null;
    private String parentAccountID = null;
    private String accountNumber = null;
    private String accountStatus = null;
    private String creditLimit = null;
    private String serviceType = null;
    private String servicePlan = null;
    private String servicePlanCategory = null;
    private String productPartNumber = null;
    private String primaryFlag = null;
    private String sharedBBFlag = null;
    private String primarySANFlag = null;
    private String STCServiceProfileType = null;
    private String openSR = null;
    private String billProfilePaymentMethod = null;
    private String portalAdmin = null;
    private String activationDate = null;
    private String PaymentMSISDN = null;
    private String nickname = null;
    private String signature = null;
    private String bbContactNumber = null;
    private String bbContactNumberStatus = null;
    private String sanEmailAddress = null;
    private String sanEmailAddressStatus = null;
    private String suspensionReason = null;
    private String dueDate = null;
    private String reconnectionDate = null;
    private String dueBillStr = null;
    /**
     * Defaults to zero rather than null, so a Line made with the no-argument constructor still has
     * a usable amount.
     */
    private BigDecimal dueBill = BigDecimal.ZERO;
    private String displayName = null;
    private boolean reconnected = false;

    /**
     * Leaves every string null, dueBill at zero and reconnected false; fromJSONObject starts from
     * this state.
     */
    public Line(){}

    /**
     * Reads values in the same order writeToParcel writes them. Adding a field means inserting it
     * at the same position in both methods, or every later field shifts.
     */
    public Line(Parcel in) {
        this.msisdn = in.readString();
        this.accountId = in.readString();
        this.parentAccountNumber = in.readString();
        this.parentAccountID = in.readString();
        this.accountNumber = in.readString();
        this.accountStatus = in.readString();
        this.creditLimit = in.readString();
        this.serviceType = in.readString();
        this.servicePlan = in.readString();
        this.servicePlanCategory = in.readString();
        this.productPartNumber = in.readString();
        this.primaryFlag = in.readString();
        this.sharedBBFlag = in.readString();
        this.primarySANFlag = in.readString();
        this.STCServiceProfileType = in.readString();
        this.openSR = in.readString();
        this.billProfilePaymentMethod = in.readString();
        this.portalAdmin = in.readString();
        this.activationDate = in.readString();
        this.PaymentMSISDN = in.readString();
        this.nickname = in.readString();
        this.signature = in.readString();
        this.bbContactNumber = in.readString();
        this.bbContactNumberStatus = in.readString();
        this.sanEmailAddress = in.readString();
        this.sanEmailAddressStatus = in.readString();
        this.suspensionReason = in.readString();
        this.dueDate = in.readString();
        this.dueBillStr = in.readString();
        // writeToParcel never writes a null amount, so a Line that has been through a parcel
        // always has a non-null dueBill.
        this.dueBill = (BigDecimal)in.readValue(BigDecimal.class.getClassLoader());
        this.displayName = in.readString();
        // The flag travels as an int: 1 reads as true, and any other value reads as false.
        this.reconnected = (in.readInt() == 1);
        this.reconnectionDate = in.readString();
    }

    /**
     * Android's Parcelable machinery uses this static CREATOR to rebuild Line objects and arrays
     * from a Parcel.
     */
    public static final Creator<Line> CREATOR = new Creator<Line>() {
        @Override
        public Line createFromParcel(Parcel in) {
            return new Line(in);
        }

        @Override
        public Line[] newArray(int size) {
            return new Line[size];
        }
    };

    /**
     * Passes false for every key. Several JSON keys differ from the field names, for example
     * Payment_MSISDN, Nickname and reconnection_expiry. Any exception from StcObject.readString or
     * from number parsing is thrown to the caller.
     */
    public static Line fromJSONObject(JSONObject object) throws Exception {
        Line line = new Line();
        line.msisdn = StcObject.readString(object, "MSISDN", false);
        line.accountId = StcObject.readString(object, "accountId", false);
        line.serviceType = StcObject.readString(object, "serviceType", false);
        line.parentAccountNumber = StcObject.readString(object, "parentAccountNumber", false);
        line.parentAccountID = StcObject.readString(object, "parentAccountID", false);
        line.accountNumber = StcObject.readString(object, "accountNumber", false);
        line.accountStatus = StcObject.readString(object, "accountStatus", false);
        line.creditLimit = StcObject.readString(object, "creditLimit", false);
        line.servicePlan = StcObject.readString(object, "servicePlan", false);
        line.servicePlanCategory = StcObject.readString(object, "servicePlanCategory", false);
        line.productPartNumber = StcObject.readString(object, "productPartNumber", false);
        line.primaryFlag = StcObject.readString(object, "primaryFlag", false);
        line.sharedBBFlag = StcObject.readString(object, "sharedBBFlag", false);
        line.primarySANFlag = StcObject.readString(object, "primarySANFlag", false);
        line.STCServiceProfileType = StcObject.readString(object, "STCServiceProfileType", false);
        line.openSR = StcObject.readString(object, "openSR", false);
        line.billProfilePaymentMethod = StcObject.readString(object, "billProfilePaymentMethod", false);
        line.portalAdmin = StcObject.readString(object, "portalAdmin", false);
        line.activationDate = StcObject.readString(object, "activationDate", false);
        line.PaymentMSISDN = StcObject.readString(object, "Payment_MSISDN", false);
        line.nickname = StcObject.readString(object, "Nickname", false);
        line.signature = StcObject.readString(object, "signature", false);
        line.bbContactNumber = StcObject.readString(object, "BBContactNumber", false);
        line.bbContactNumberStatus = StcObject.readString(object, "BBContactNumberStatus", false);
        line.sanEmailAddress = StcObject.readString(object, "SANEmailAddress", false);
        line.sanEmailAddressStatus = StcObject.readString(object, "SANEmailAddressStatus", false);
        line.suspensionReason = StcObject.readString(object, "suspensionReason", false);
        line.dueDate = StcObject.readString(object, "dueDate", false);
        line.dueBillStr = StcObject.readString(object, "dueBill", false);
        // A null or empty string gives zero. Otherwise the string goes through a double, so "12.5"
        // becomes 12.5 and "0.10" becomes 0.1, because BigDecimal.valueOf uses the double's
        // shortest text form. Non-numeric text makes parseDouble throw NumberFormatException,
        // which aborts the whole parse.
        line.dueBill = (line.dueBillStr == null || line.dueBillStr.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(line.dueBillStr));
        line.displayName = StcObject.readString(object, "displayName", false);
        // The JSON key reconnection_expiry is stored as reconnectionDate and is later returned
        // unchanged by getReconnectExpiry.
        line.reconnectionDate = StcObject.readString(object, "reconnection_expiry", false);
        return line;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getParentAccountNumber() {
        return parentAccountNumber;
    }

    public String getParentAccountID() {
        return parentAccountID;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getAccountStatus() {
        return accountStatus;
    }

    public String getCreditLimit() {
        return creditLimit;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getServicePlan() {
        return servicePlan;
    }

    public String getServicePlanCategory() {
        return servicePlanCategory;
    }

    public String getProductPartNumber() {
        return productPartNumber;
    }

    public String getPrimaryFlag() {
        return primaryFlag;
    }

    public String getSharedBBFlag() {
        return sharedBBFlag;
    }

    public String getPrimarySANFlag() {
        return primarySANFlag;
    }

    public String getSTCServiceProfileType() {
        return STCServiceProfileType;
    }

    public String getOpenSR() {
        return openSR;
    }

    public String getBillProfilePaymentMethod() {
        return billProfilePaymentMethod;
    }

    public String getPortalAdmin() {
        return portalAdmin;
    }

    public String getActivationDate() {
        return activationDate;
    }

    public String getPaymentMSISDN() {
        return PaymentMSISDN;
    }

    public String getNickname() {
        return nickname;
    }

    public String getSignature() {
        return signature;
    }

    public String getBbContactNumber() {
        return bbContactNumber;
    }

    public String getBbContactNumberStatus() {
        return bbContactNumberStatus;
    }

    public String getSanEmailAddress() {
        return sanEmailAddress;
    }

    public String getSanEmailAddressStatus() {
        return sanEmailAddressStatus;
    }

    public String getSuspensionReason() {
        return suspensionReason;
    }

    public String getDueDate() {
        // The raw value is kept as received. The conversion from the yyyy-MM-dd'T'HH:mm:ss pattern
        // to dd/MM/yyyy happens on each call.
        return Environment.convertDateFormat(dueDate, "yyyy-MM-dd'T'HH:mm:ss", "dd/MM/yyyy");
    }

    public BigDecimal getDueBill() {
        return dueBill;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getReconnectExpiry() {
        // A stored expiry is returned as-is. Without one, a fallback is computed fresh on every
        // call and is never saved.
        if(reconnectionDate == null || reconnectionDate.length() == 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // Calendar is lenient by default, so hour 24 rolls over to midnight at the start of
            // the next day. Called at 15:30 on day D, this gives 00:00 on D+1, and the add below
            // moves it to 00:00 on D+4. Milliseconds are left as they were.
            cal.set(Calendar.HOUR_OF_DAY, 24);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.add(Calendar.DAY_OF_MONTH, 3);
            // The pattern uses HH, a 24-hour field, together with the a marker, so the fallback
            // time prints as 00:00 followed by the AM marker and then the date.
            return Environment.getDateTime(cal.getTime().getTime(), "HH:mma dd/MM/yyyy");
        } else {
            return reconnectionDate;
        }
    }

    public boolean isReconnected() {
        return reconnected;
    }

    public void setReconnected(boolean reconnected) {
        this.reconnected = reconnected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(msisdn);
        dest.writeString(accountId);
        dest.writeString(parentAccountNumber);
        dest.writeString(parentAccountID);
        dest.writeString(accountNumber);
        dest.writeString(accountStatus);
        dest.writeString(creditLimit);
        dest.writeString(serviceType);
        dest.writeString(servicePlan);
        dest.writeString(servicePlanCategory);
        dest.writeString(productPartNumber);
        dest.writeString(primaryFlag);
        dest.writeString(sharedBBFlag);
        dest.writeString(primarySANFlag);
        dest.writeString(STCServiceProfileType);
        dest.writeString(openSR);
        dest.writeString(billProfilePaymentMethod);
        dest.writeString(portalAdmin);
        dest.writeString(activationDate);
        dest.writeString(PaymentMSISDN);
        dest.writeString(nickname);
        dest.writeString(signature);
        dest.writeString(bbContactNumber);
        dest.writeString(bbContactNumberStatus);
        dest.writeString(sanEmailAddress);
        dest.writeString(sanEmailAddressStatus);
        dest.writeString(suspensionReason);
        dest.writeString(dueDate);
        dest.writeString(dueBillStr);
        // A null amount is written as zero, so the reading side never receives null.
        dest.writeValue(dueBill == null ? BigDecimal.ZERO : dueBill);
        dest.writeString(displayName);
        // The boolean is encoded as 1 or 0, which the constructor reads back by comparing with 1.
        dest.writeInt(reconnected ? 1 : 0);
        // reconnectionDate is written last, after the reconnected flag, and the constructor reads
        // it in that same final position.
        dest.writeString(reconnectionDate);
    }
}
