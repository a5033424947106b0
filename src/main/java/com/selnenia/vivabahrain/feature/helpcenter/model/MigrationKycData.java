/*
 * Extends termination KYC data with a migration charge, built from a JSON response by
 * fromJsonObject or restored from a Parcel. The Parcel constructor lets the parent read its fields
 * first and then reads the charge, matching writeToParcel, which writes the parent's fields and
 * then the charge. getMigrationCharges turns the stored double into a BigDecimal rounded to seven
 * significant digits and caches it in mCharges.
 */
package com.selnenia.vivabahrain.feature.helpcenter.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;

import java.math.BigDecimal;
import java.math.MathContext;

import org.json.JSONObject;

public class MigrationKycData extends TerminationKycData implements Parcelable {

	public static final Creator<MigrationKycData> CREATOR = new Creator<MigrationKycData>() {
		@Override
		public MigrationKycData createFromParcel (Parcel source) {
			return new MigrationKycData(source);
		}

		@Override
		public MigrationKycData[] newArray (int size) {
			return new MigrationKycData[size];
		}
	};
	private double			migrationCharges	= 0.0;
	/**
	 * -1 marks the cache as not yet computed; it is not parceled, so a restored object computes it
	 * again.
	 */
	protected BigDecimal	mCharges			= BigDecimal.valueOf(-1);

	public MigrationKycData () {
	}

	public MigrationKycData (Parcel source) {
		super(source);
		this.migrationCharges = source.readDouble();
	}

	public static MigrationKycData fromJsonObject (JSONObject mainObject) throws Exception {

		MigrationKycData data = new MigrationKycData();
		// Identity fields use JSONObject.getString and so throw when a key is absent; a missing
		// nationalityid leaves the code null. Charge fields and errorid go through the StcObject
		// readers instead.
		data.fullname = mainObject.getString("fullname");
		data.dateOfBirth = mainObject.getString("birthdate");
		data.nationality = mainObject.getString("nationality");
		data.nationalityCode = mainObject.optString("nationalityid", null);
		data.id = mainObject.getString("idnumber");
		data.expiryDate = mainObject.getString("expirydate");
		data.migrationCharges = StcObject.readDouble(mainObject, "migration_charges", 0.0, false);
		data.deviceTerminationCharges = StcObject.readDouble(mainObject, "device_termination_charges", 0.0, false);
		data.serviceTerminationCharges = StcObject.readDouble(mainObject, "service_termination_charges", 0.0, false);
		data.outstandingBill = StcObject.readDouble(mainObject, "outstanding_bill", 0.0, false);
		data.otherCharges = StcObject.readDouble(mainObject, "other_charges", 0.0, false);
		data.overPayment = StcObject.readDouble(mainObject, "overpayment", 0.0, false);
		data.processingFees = StcObject.readDouble(mainObject, "processing_fees", 0.0, false);
		data.totalPayment = StcObject.readDouble(mainObject, "total_payment", 0.0, false);
		data.vanityCharges = StcObject.readDouble(mainObject, "vanity_termination_charges", 0.0, false);
		data.errorId = StcObject.readInteger(mainObject, "errorid", 0, false);
		return data;
	}

	public BigDecimal getMigrationCharges () {
		// Computed on first call: DECIMAL32 keeps seven significant digits, so 12.3456789 becomes
		// 12.34568. A negative stored charge keeps the marker path and is rounded again on each
		// call; once a value is cached, setMigrationCharges no longer changes what is returned.
		if (mCharges.doubleValue() < 0) {
			mCharges = BigDecimal.valueOf(migrationCharges).round(MathContext.DECIMAL32);
		}
		return mCharges;
	}

	public void setMigrationCharges (double migrationCharges) {
		this.migrationCharges = migrationCharges;
	}

	@Override
	public void writeToParcel (Parcel dest, int flags) {
		// Parent fields go first, so the Parcel constructor, which calls super first, reads them
		// back in step.
		super.writeToParcel(dest, flags);
		dest.writeDouble(migrationCharges);
	}

	@Override
	public int describeContents () {
		return 0;
	}

}
