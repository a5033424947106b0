/*
 * Holds one benefit line of a migration plan as name, value, icon and label strings, built from a
 * JSON object or from a Parcel. The Parcel constructor reads the four strings in the order
 * writeToParcel writes them, so both must change together. Lists of these are handed to the
 * migration case screen as a parcelable extra.
 */
package com.selnenia.vivabahrain.feature.helpcenter.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.StcParcelable;

import org.json.JSONObject;

public class MigratePlanBenefit extends StcParcelable {

	public final static Parcelable.Creator<MigratePlanBenefit> CREATOR	= new Parcelable.Creator<MigratePlanBenefit>() {
		@Override
		public MigratePlanBenefit createFromParcel (Parcel in) {
			return new MigratePlanBenefit(in);
		}

		@Override
		public MigratePlanBenefit[] newArray (int size) {
			return new MigratePlanBenefit[size];
		}
	};
	private String			name		= null;
	private String			value		= null;
	private String			icon		= null;
	private String			label		= null;

	/**
	 * Private, so instances come only from JSON or a Parcel.
	 */
	private MigratePlanBenefit () {
		// not used.
	}

	/**
	 * Reads in writeToParcel's order: name, value, icon, label.
	 */
	public MigratePlanBenefit (Parcel source) {
		this.name = source.readString();
		this.value = source.readString();
		this.icon = source.readString();
		this.label = source.readString();
	}

	public MigratePlanBenefit (JSONObject benefit) throws Exception {
		// Name is read with the flag true, unlike the other three fields.
		this.name = StcObject.readString(benefit, "name", true);
		this.value = StcObject.readString(benefit, "value", false);
		this.icon = StcObject.readString(benefit, "icon", false);
		this.label = StcObject.readString(benefit, "label", false);
	}

	public String getLabel () {
		return label;
	}

	public String getIcon () {
		return icon;
	}

	public String getName () {
		return name;
	}

	public String getValue () {
		return value;
	}

	@Override
	public int describeContents () {
		return 0;
	}

	@Override
	public void writeToParcel (Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(value);
		dest.writeString(icon);
		dest.writeString(label);
	}

}
