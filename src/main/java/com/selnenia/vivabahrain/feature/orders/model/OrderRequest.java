/*
 * Holds one order (line number, service-request number, status, type and eSIM activation details).
 * It is built either from a JSON object through createObject or from a Parcel, and is written back
 * to a Parcel so it can move between Android components. The Parcel constructor and writeToParcel
 * must handle the same six fields in the same order, because a Parcel is read back by position.
 */
package com.selnenia.vivabahrain.feature.orders.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;

import org.json.JSONObject;

public class OrderRequest implements Parcelable {
	//construction
	public OrderRequest(){
    }

    /**
     * Reads in exactly the order writeToParcel writes: msisdn, srNumber, status, type, activation
     * code, then the download flag as an int.
     */
    public OrderRequest(Parcel in) {
        this.msisdn = in.readString();
        this.srNumber = in.readString();
        this.status=in.readString();
        this.type=in.readString();
        this.eSimProfileActivationCode=in.readString();
        // The flag travels as an int, so 1 becomes true and any other value becomes false.
        this.eSimAllowDownload=in.readInt()==1;
    }

    public static final Creator<OrderRequest> CREATOR = new Creator<OrderRequest>() {
        @Override
        public OrderRequest createFromParcel(Parcel in) {
            return new OrderRequest(in);
        }

        @Override
        public OrderRequest[] newArray(int size) {
            return new OrderRequest[size];
        }
    };

    /**
     * Maps the lowercase JSON keys "msisdn", "srnumber", "status", "type" and "activationcode" to
     * fields, and msisdn is the only one read with the third argument set to true.
     * eSimAllowDownload is not in the JSON, so it stays false until seteSimAllowDownload is
     * called.
     */
    public static OrderRequest createObject(JSONObject o) throws Exception {
        OrderRequest account = new OrderRequest();
        account.msisdn = StcObject.readString(o, "msisdn", true);
        account.srNumber = StcObject.readString(o, "srnumber", false);
        account.status = StcObject.readString(o, "status", false);
        account.type = StcObject.readString(o, "type", false);
        account.eSimProfileActivationCode = StcObject.readString(o, "activationcode", false);
        return account;
    }

    public String geteSimProfileActivationCode() {
        return eSimProfileActivationCode;
    }

    public void seteSimAllowDownload(boolean eSimAllowDownload) {
        this.eSimAllowDownload = eSimAllowDownload;
    }

    public boolean iseSimAllowDownload() {
        return eSimAllowDownload;
    }

    private String eSimProfileActivationCode=null;
    private boolean eSimAllowDownload=false;

    public void seteSimProfileActivationCode(String eSimProfileActivationCode) {
        this.eSimProfileActivationCode = eSimProfileActivationCode;
    }

    private String msisdn;
    private String srNumber;
    private String status;
    private String type;

    public String getMsisdn() {
        return msisdn;
    }

    public String getSrNumber() {
        return srNumber;
    }

    /**
     * The match ignores case, so "In Progress" and "IN PROGRESS" both count, and a null status
     * gives false.
     */
    public boolean isStatusInProgress(){
        return this.status!=null&&this.status.equalsIgnoreCase("in progress");
    }
    /**
     * Completed means the status text "closed", compared ignoring case, and a null status gives
     * false.
     */
    public boolean isStatusCompleted(){
        return this.status!=null&&this.status.equalsIgnoreCase("closed");
    }

    /**
     * Both null and "" count as having no code.
     */
    public boolean hasActivationCode(){
        return this.eSimProfileActivationCode!=null&&!this.eSimProfileActivationCode.isEmpty();
    }

    public String getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.msisdn);
        dest.writeString(this.srNumber);
        dest.writeString(this.status);
        dest.writeString(this.type);
        dest.writeString(this.eSimProfileActivationCode);
        // Written as 1 for true and 0 for false, to match the read in the Parcel constructor.
        dest.writeInt(this.eSimAllowDownload?1:0);
    }

}
