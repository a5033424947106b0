/*
 * Holds one reward banner's title, image, link and sort strings. It is built from JSON by
 * fromJSONObject or restored from a Parcel, then read back through getters. writeToParcel and the
 * Parcel constructor must handle the four strings in the same order, because a Parcel is read back
 * by position.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.StcParcelable;

import org.json.JSONObject;

public class RewardBanner extends StcParcelable {

	private String title = null;
	private String image = null;
	private String link = null;
	private String sort = null;

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.title);
		dest.writeString(this.image);
		dest.writeString(this.link);
		dest.writeString(this.sort);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<RewardBanner> CREATOR = new Parcelable.Creator<RewardBanner>() {
		@Override
		public RewardBanner createFromParcel(Parcel source) {
			return new RewardBanner(source);
		}

		@Override
		public RewardBanner[] newArray(int size) {
			return new RewardBanner[size];
		}
	};

	public RewardBanner() {
	}

	public RewardBanner(Parcel in) {
		this.title = in.readString();
		this.image = in.readString();
		this.link = in.readString();
		this.sort = in.readString();
	}

	/**
	 * title and image are read with the flag set to true and link and sort with it set to false,
	 * so the four keys are not handled alike by StcObject.readString.
	 */
	public static RewardBanner fromJSONObject(JSONObject jsonObject) throws Exception {
		RewardBanner rewardBanner = new RewardBanner();
		rewardBanner.title = StcObject.readString(jsonObject, "title", true);
		rewardBanner.image = StcObject.readString(jsonObject, "image", true);
		rewardBanner.link = StcObject.readString(jsonObject, "link", false);
		rewardBanner.sort = StcObject.readString(jsonObject, "sort", false);
		return rewardBanner;
	}

	/**
	 * An empty image string counts as no image, the same as null.
	 */
	public boolean hasImage() {
		return this.image != null && !this.image.isEmpty();
	}

	public String getTitle() {
		return title;
	}

	public String getImage() {
		return image;
	}

	public String getLink() {
		return link;
	}

	public String getSort() {
		return sort;
	}
}
