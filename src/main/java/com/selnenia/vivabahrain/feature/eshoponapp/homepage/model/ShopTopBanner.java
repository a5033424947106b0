/*
 * Holds one top banner for the shop home page: an image, a title, action button text, an action
 * and a sort position. fromJSONObject parses it from JSON, and the Parcel constructor and
 * writeToParcel move its seven fields across a Parcel in one shared order. setImage lets callers
 * replace the prefixed image URL.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.homepage.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.StcParcelable;

import org.json.JSONObject;

public class ShopTopBanner extends StcParcelable {
    private String image;
    private String title;
    private String actionText;
    private String actionType;
    private String actionLink;
    private long sortOrder = 0;
    private String segmentEventName;

    public ShopTopBanner() {
        super();
    }

    /**
     * Reads image, title, action text, action type, action link, sort order and segment event
     * name, in the order writeToParcel writes them.
     */
    public ShopTopBanner(Parcel in) {
        image = in.readString();
        title = in.readString();
        actionText = in.readString();
        actionType = in.readString();
        actionLink = in.readString();
        sortOrder = in.readLong();
        segmentEventName = in.readString();
    }

    public static ShopTopBanner fromJSONObject(JSONObject jsonObject) throws Exception {
        ShopTopBanner model = new ShopTopBanner();

        // The image is read with the flag set to true, and the null check below still leaves a
        // null image unprefixed.
        model.image = StcObject.readString(jsonObject, "image", true);
        if (model.image != null)
            model.image = "https://shop.example/image/" + model.image;
        model.title = StcObject.readString(jsonObject, "title", false);
        // action_text is unique to this model and holds the text for the banner action.
        model.actionText = StcObject.readString(jsonObject, "action_text", false);
        // Passes "web" as the extra argument for action_type.
        model.actionType = StcObject.readString(jsonObject, "action_type", "web", false);
        model.actionLink = StcObject.readString(jsonObject, "action_link", false);
        model.sortOrder = StcObject.readLong(jsonObject, "sort_order", 0, false);
        model.segmentEventName = StcObject.readString(jsonObject, "action_segment_event", false);

        return model;
    }

    public long getSortOrder() {
        return sortOrder;
    }

    public String getActionLink() {
        return actionLink;
    }

    public String getActionText() {
        return actionText;
    }

    public String getActionType() {
        return actionType;
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Replaces the image with the value as given, without the prefix.
     */
    public void setImage(String image) {
        this.image = image;
    }

    public String getSegmentEventName() {
        return segmentEventName;
    }

    public static final Parcelable.Creator<ShopTopBanner> CREATOR = new Parcelable.Creator<ShopTopBanner>() {
        @Override
        public ShopTopBanner createFromParcel(Parcel in) {
            return new ShopTopBanner(in);
        }

        @Override
        public ShopTopBanner[] newArray(int size) {
            return new ShopTopBanner[size];
        }
    };

    /**
     * Keeps the same order as the Parcel constructor, with the sort order as the only long value.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(image);
        parcel.writeString(title);
        parcel.writeString(actionText);
        parcel.writeString(actionType);
        parcel.writeString(actionLink);
        parcel.writeLong(sortOrder);
        parcel.writeString(segmentEventName);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
