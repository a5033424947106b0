/*
 * Mutable holder for the recipient of a payment or recharge, filled through setters rather than
 * from JSON. Each numeric field starts at -1, which marks it as not yet set. It is Parcelable, and
 * writeToParcel and the Parcel constructor share one fixed order and type per field.
 */
package com.selnenia.vivabahrain.feature.payment.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PaymentRecipient implements Parcelable {
	private String msisdn = null;
	private String status = null;
	private String statusText = null;
	/**
	 * -1 until setAmount is called; the getter does not separate unset from a stored -1.
	 */
	private double amount = -1;
	private String servicePackage = null;

	/**
	 * Recharge details; each of these six stays -1 until its own setter runs.
	 */
	private double data = -1;
	private double rechargeAmount = -1;
	private double extraBd = -1;
	private double extraGb = -1;
	private int extraValidity = -1;
	private int validity = -1;

	/**
	 * Leaves every string null and every number -1.
	 */
	public PaymentRecipient() {

	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getServicePackage() {
		return servicePackage;
	}

	public void setServicePackage(String servicePackage) {
		this.servicePackage = servicePackage;
	}

	public double getRechargeAmount() {
		return rechargeAmount;
	}

	public double getData() {
		return data;
	}

	public double getExtraBd() {
		return extraBd;
	}

	public double getExtraGb() {
		return extraGb;
	}

	public int getExtraValidity() {
		return extraValidity;
	}

	public int getValidity() {
		return validity;
	}

	public void setData(double data) {
		this.data = data;
	}

	public void setExtraBd(double extraBd) {
		this.extraBd = extraBd;
	}

	public void setExtraGb(double extraGb) {
		this.extraGb = extraGb;
	}

	public void setExtraValidity(int extraValidity) {
		this.extraValidity = extraValidity;
	}

	public void setRechargeAmount(double rechargeAmount) {
		this.rechargeAmount = rechargeAmount;
	}

	public void setValidity(int validity) {
		this.validity = validity;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes three strings, a double and a string, then four doubles and two ints. The constructor
	 * below must read the same types in the same sequence.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(this.msisdn);
		parcel.writeString(this.status);
		parcel.writeString(this.statusText);
		parcel.writeDouble(this.amount);
		parcel.writeString(this.servicePackage);

		parcel.writeDouble(this.data);
		parcel.writeDouble(this.rechargeAmount);
		parcel.writeDouble(this.extraBd);
		parcel.writeDouble(this.extraGb);
		parcel.writeInt(this.extraValidity);
		parcel.writeInt(this.validity);
	}

	/**
	 * Mirrors writeToParcel field by field. Reading an int where a double was written, or the
	 * reverse, misaligns every later value.
	 */
	public PaymentRecipient(Parcel in) {
		this.msisdn = in.readString();
		this.status = in.readString();
		this.statusText = in.readString();
		this.amount = in.readDouble();
		this.servicePackage = in.readString();

		this.data = in.readDouble();
		this.rechargeAmount = in.readDouble();
		this.extraBd = in.readDouble();
		this.extraGb = in.readDouble();
		this.extraValidity = in.readInt();
		this.validity = in.readInt();
	}

	public static final Parcelable.Creator<PaymentRecipient> CREATOR = new Parcelable.Creator<PaymentRecipient>() {
		@Override
		public PaymentRecipient createFromParcel(Parcel parcel) {
			return new PaymentRecipient(parcel);
		}

		@Override
		public PaymentRecipient[] newArray(int i) {
			return new PaymentRecipient[i];
		}
	};
}
