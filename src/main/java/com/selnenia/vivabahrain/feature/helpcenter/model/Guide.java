package com.selnenia.vivabahrain.feature.helpcenter.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Help center guide. Like Faq it has no fields of its own; it keeps Artifact's guide icon.
 */
public class Guide extends Artifact implements Parcelable {

	/**
	 * Needed so that an unparceled guide comes back as a Guide rather than a plain Artifact.
	 */
	public static final Creator<Guide> CREATOR = new Creator<Guide>() {
		@Override
		public Guide createFromParcel (Parcel in) {
			return new Guide(in);
		}

		@Override
		public Guide[] newArray (int size) {
			return new Guide[size];
		}
	};

	public Guide () {
		super();
	}

	protected Guide (Parcel in) {
		super(in);
	}

	public static Guide createObject (JSONObject object) throws Exception {
		Guide returnObject = new Guide();

		Artifact.fillObject(object, returnObject);

		return returnObject;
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
