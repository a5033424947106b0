/*
 * Holds a device tag's id, name and image address, parsed from JSON, written back to JSON and
 * passed between components as a Parcelable. The image is made absolute at parse time, so getImage
 * and toJSONObject return the prefixed form.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.revamp.productlisting.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;

import org.json.JSONObject;

public class DeviceTag extends StcObject implements Parcelable {
	// member variables
	private long id = -1;
	private String name, image;
	
	public static final Creator<DeviceTag> CREATOR = new Creator<DeviceTag>() {
		@Override
		public DeviceTag createFromParcel(Parcel in) {
			return new DeviceTag(in);
		}
		
		@Override
		public DeviceTag[] newArray(int size) {
			return new DeviceTag[size];
		}
		
	};
	
	public DeviceTag() {}
	
	/**
	 * Reads in the order writeToParcel writes (id, name, image); changing one order without the
	 * other scrambles the fields.
	 */
	public DeviceTag(Parcel in) {
		id = in.readLong();
		name = in.readString();
		image = in.readString();
		
	}
	
	public static DeviceTag fromJsonObject(JSONObject jsonObject) throws Exception {
		DeviceTag item = new DeviceTag();
		item.id = StcObject.readLong(jsonObject, "tag_id", true);
		item.name = StcObject.readString(jsonObject, "tag", false);
		item.image = StcObject.readString(jsonObject, "image", false);
		// A relative path gets the shop base address prepended, e.g. "img/x.png" becomes the base
		// plus "img/x.png"; null and already prefixed values are kept.
		item.image = (item.image != null && !item.image.startsWith("https://shop.example/") ? "https://shop.example/" + item.image : item.image);
		
		return item;
	}
	
	/**
	 * JSONObject.put removes the key when the value is null, so a null name or image is absent
	 * from the output.
	 */
	public JSONObject toJSONObject() throws Exception {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("tag_id", id);
		jsonObject.put("tag", name);
		jsonObject.put("image", image);
		
		return jsonObject;
	}
	
	/*
			GETTERS
		 */
	public String getImage() {
		return image;
	}
	
	public long getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(image);
		
	}
	
}
