/*
 * Represents an FAQ entry: it is parsed by createObject through Artifact.fillObject, parcels
 * exactly the Artifact fields, and differs only by its icon. Its own CREATOR makes unparceling
 * yield a Faq rather than a plain Artifact.
 */
package com.selnenia.vivabahrain.feature.helpcenter.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.R;

import org.json.JSONObject;

public class Faq extends Artifact implements Parcelable {

	public static final Creator<Faq> CREATOR = new Creator<Faq>() {
		@Override
		public Faq createFromParcel (Parcel in) {
			return new Faq(in);
		}

		@Override
		public Faq[] newArray (int size) {
			return new Faq[size];
		}
	};

	public Faq () {
		super();
	}

	protected Faq (Parcel in) {
		super(in);
	}

	/**
	 * Builds a new instance and lets the shared Artifact parser fill it, so Faq has no parsing of
	 * its own.
	 */
	public static Faq createObject (JSONObject object) throws Exception {
		Faq returnObject = new Faq();

		Artifact.fillObject(object, returnObject);

		return returnObject;
	}

	@Override
	public int getIconResource () {
		return R.drawable.ic_icon_hc_faq_lightpurple;
	}

	@Override
	public int describeContents () {
		return 0;
	}

	@Override
	public void writeToParcel (Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}
}
