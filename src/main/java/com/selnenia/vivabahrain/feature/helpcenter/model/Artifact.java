/*
 * Holds one help-center content item, read from a JSON object by fillObject and passed between
 * Android components as a Parcelable. fillObject copies the scalar fields and appends array
 * entries into the list fields. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, so a new field must be added to both at the same position.
 * isSearchMatch serves text search over category, sub-category, title and tags, and subclasses
 * such as Faq reuse all fields and change only the icon.
 */
package com.selnenia.vivabahrain.feature.helpcenter.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.StcObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Artifact extends StcObject implements Parcelable {

	private String			id			= null;
	private String			title		= null;
	private String			description	= null;
	private String			category	= null;
	private String			subCategory	= null;
	/**
	 * List fields start empty so fillObject can append straight into them; calling fillObject
	 * twice on one object appends the entries again.
	 */
	private ArrayList<String>	channel		= new ArrayList<>();
	private ArrayList<String>	tag			= new ArrayList<>();
	private ArrayList<String>	media		= new ArrayList<>();
	private ArrayList<String>	relatedContent	= new ArrayList<>();
	private String			youtubeMedia = null;
	private String			type		= null;
	private String			listingOrder = null;
	private boolean			isTop		= false;

	public static final Creator<Artifact> CREATOR = new Creator<Artifact>() {
		@Override
		public Artifact createFromParcel (Parcel in) {
			return new Artifact(in);
		}

		@Override
		public Artifact[] newArray (int size) {
			return new Artifact[size];
		}
	};

	public Artifact () {
	}

	/**
	 * Must read field by field in writeToParcel's order; the list fields are replaced by new lists
	 * built from the parcel.
	 */
	protected Artifact (Parcel in) {
		id = in.readString();
		title = in.readString();
		description = in.readString();
		category = in.readString();
		subCategory = in.readString();
		channel = in.createStringArrayList();
		tag = in.createStringArrayList();
		media = in.createStringArrayList();
		relatedContent = in.createStringArrayList();
		youtubeMedia = in.readString();
		type = in.readString();
		listingOrder = in.readString();
		isTop = in.readByte() != 0;
	}

	/**
	 * Fills an existing instance so subclasses such as Faq can share this parsing; an absent array
	 * leaves its list empty.
	 */
	public static void fillObject (JSONObject object, Artifact returnObject) throws Exception {
		returnObject.id = StcObject.readString(object, "id", false);
		returnObject.title = StcObject.readString(object, "title", false);
		returnObject.description = StcObject.readString(object, "description", false);
		returnObject.category = StcObject.readString(object, "category", false);
		returnObject.subCategory = StcObject.readString(object, "sub_category", false);

		JSONArray channel = StcObject.readArray(object, "channel", false);
		if (channel != null) {
			for (int i = 0; i < channel.length(); i++) {
				returnObject.channel.add(channel.getString(i));
			}
		}

		JSONArray tag = StcObject.readArray(object, "tag", false);
		if (tag != null) {
			for (int i = 0; i < tag.length(); i++) {
				returnObject.tag.add(tag.getString(i));
			}
		}

		JSONArray media = StcObject.readArray(object, "media", false);
		if (media != null) {
			for (int i = 0; i < media.length(); i++) {
				returnObject.media.add(media.getString(i));
			}
		}

		JSONArray relatedContent = StcObject.readArray(object, "related_content", false);
		if (relatedContent != null) {
			for (int i = 0; i < relatedContent.length(); i++) {
				// Related-content entries may be strings or numbers; either way they are stored as
				// strings.
				if (relatedContent.optString(i) != null) {
					// String
					returnObject.relatedContent.add(relatedContent.getString(i));
				} else if (relatedContent.optInt(i, -1) != -1) {
					// Int
					returnObject.relatedContent.add(String.valueOf(relatedContent.getInt(i)));
				}
			}
		}

		returnObject.youtubeMedia = StcObject.readString(object, "youtube_media", false);
		returnObject.type = StcObject.readString(object, "type", false);
		returnObject.listingOrder = StcObject.readString(object, "listing_order", false);
		returnObject.isTop = StcObject.readBoolean(object, "is_top", false);
	}

	public String getId () {
		return id;
	}

	public String getTitle () {
		return title;
	}

	public String getDescription () {
		return description;
	}

	public String getCategory () {
		return category;
	}

	public String getSubCategory () {
		return subCategory;
	}

	public ArrayList<String> getChannel () {
		return channel;
	}

	public ArrayList<String> getTag () {
		return tag;
	}

	public ArrayList<String> getMedia () {
		return media;
	}

	public ArrayList<String> getRelatedContent () {
		return relatedContent;
	}

	public String getYoutubeMedia () {
		return youtubeMedia;
	}

	public String getType () {
		return type;
	}

	public String getListingOrder () {
		return listingOrder;
	}

	public boolean isTop () {
		return isTop;
	}

	/**
	 * Icon for a plain artifact; Faq overrides it.
	 */
	public int getIconResource () {
		return R.drawable.ic_icon_hc_guide_lightpurple;
	}

	public boolean isSearchMatch (String query) {
		// Case-insensitive substring match on category, sub-category or title; tags are scanned
		// only when none of those matched, stopping at the first hit. Example: query "ROAM"
		// matches the title "International roaming".
		boolean added = getCategory().toLowerCase().contains(query.toLowerCase()) || getSubCategory().toLowerCase().contains(query.toLowerCase()) || getTitle().toLowerCase().contains(query.toLowerCase());

		if (!added) {
			for (String tag : getTag()) {
				if (tag.toLowerCase().contains(query.toLowerCase())) {
					added = true;
					break;
				}
			}
		}
		return added;
	}

	@Override
	public int describeContents () {
		return 0;
	}

	@Override
	public void writeToParcel (Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(category);
		dest.writeString(subCategory);
		dest.writeStringList(channel);
		dest.writeStringList(tag);
		dest.writeStringList(media);
		dest.writeStringList(relatedContent);
		dest.writeString(youtubeMedia);
		dest.writeString(type);
		dest.writeString(listingOrder);
		// Stored as byte 1 or 0; the constructor treats any nonzero byte as true.
		dest.writeByte((byte) (isTop ? 1 : 0));
	}
}
