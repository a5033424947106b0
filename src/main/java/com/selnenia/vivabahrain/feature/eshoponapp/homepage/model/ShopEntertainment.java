/*
 * Holds one entertainment entry for the shop home page: a title, an image, an action and a sort
 * position. fromJSONObject builds it from a JSON object, and the Parcel constructor together with
 * writeToParcel moves it across a Parcel, with both keeping the same six-field order. setImage can
 * replace the prefixed image URL afterwards.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.homepage.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.StcParcelable;

import org.json.JSONObject;

public class ShopEntertainment extends StcParcelable {
    private String title;
    private String image;
    private String actionType;
    private String actionLink;
    /**
     * Has no initializer, but a Java long field already defaults to 0.
     */
    private long sortOrder;
    private String segmentEventName;

    public ShopEntertainment() {
        super();
    }

    /**
     * Reads title, image, action type, action link, sort order and segment event name, in the
     * order writeToParcel writes them.
     */
    public ShopEntertainment(Parcel in) {
        title = in.readString();
        image = in.readString();
        actionType = in.readString();
        actionLink = in.readString();
        sortOrder = in.readLong();
        segmentEventName = in.readString();
    }

    public static ShopEntertainment fromJSONObject(JSONObject jsonObject) throws Exception {
        ShopEntertainment model = new ShopEntertainment();
        // Both title and action_link are read with the flag set to true, unlike the remaining
        // fields.
        model.title = StcObject.readString(jsonObject, "title", true);
        model.image = StcObject.readString(jsonObject, "image", false);
        if (model.image != null)
            model.image = "https://shop.example/image/" + model.image;
        // Passes "web" as the extra argument for action_type.
        model.actionType = StcObject.readString(jsonObject, "action_type", "web", false);
        model.actionLink = StcObject.readString(jsonObject, "action_link", true);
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
     * Takes the value as given, without the prefix that fromJSONObject adds.
     */
    public void setImage(String image) {
        this.image = image;
    }

    public String getSegmentEventName() {
        return segmentEventName;
    }

    public static final Parcelable.Creator<ShopEntertainment> CREATOR = new Parcelable.Creator<ShopEntertainment>() {
        @Override
        public ShopEntertainment createFromParcel(Parcel in) {
            return new ShopEntertainment(in);
        }

        @Override
        public ShopEntertainment[] newArray(int size) {
            return new ShopEntertainment[size];
        }
    };

    /**
     * Has to stay in step with the Parcel constructor; a reordered write silently shifts values
     * when the object is rebuilt.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(title);
        parcel.writeString(image);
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
