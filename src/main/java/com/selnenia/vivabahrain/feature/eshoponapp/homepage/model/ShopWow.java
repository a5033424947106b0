/*
 * Holds one promotional tile for the shop home page, with the same shape as the top-brand tile. It
 * carries an image turned into a full address under a fixed base URL, an action type and link, a
 * sort order and an event name. fromJSONObject builds it from JSON, and the parcel constructor
 * reads the fields in the order writeToParcel writes them.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.homepage.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.StcParcelable;

import org.json.JSONObject;

public class ShopWow extends StcParcelable {


    private String image;
    private String actionType;
    private String actionLink;
    private long sortOrder;

    private String segmentEventName;

    public static final Parcelable.Creator<ShopWow> CREATOR = new Parcelable.Creator<ShopWow>() {
        @Override
        public ShopWow createFromParcel(Parcel in) {
            return new ShopWow(in);
        }

        @Override
        public ShopWow[] newArray(int size) {
            return new ShopWow[size];
        }
    };

    public ShopWow() {
    }


    /**
     * Field order must stay in step with writeToParcel.
     */
    public ShopWow(Parcel in) {
        image = in.readString();
        actionType = in.readString();
        actionLink = in.readString();
        sortOrder = in.readLong();
        segmentEventName = in.readString();
    }

    public static ShopWow fromJSONObject(JSONObject object) throws Exception {

        ShopWow shopArrivals = new ShopWow();
        shopArrivals.image = StcObject.readString(object, "image", false);

        // The prefix is added for any non-null value, including an empty string.
        if (shopArrivals.image != null) {
            shopArrivals.image = "https://shop.telecom.example/image/" + shopArrivals.image;
        }
        // Action type falls back to web here, where the top-brand tile falls back to native.
        shopArrivals.actionType = StcObject.readString(object, "action_type", "web", false);
        shopArrivals.actionLink = StcObject.readString(object, "action_link", true);
        shopArrivals.sortOrder = StcObject.readLong(object, "sort_order", 0L, false);
        shopArrivals.segmentEventName = StcObject.readString(object, "action_segment_event", false);

        return shopArrivals;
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

    public void setImage(String image) {
        this.image = image;
    }

    public String getSegmentEventName() {
        return segmentEventName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This sequence of image, action type, link, sort order and event name is the layout the
     * parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(image);
        dest.writeString(actionType);
        dest.writeString(actionLink);
        dest.writeLong(sortOrder);
        dest.writeString(segmentEventName);
    }

}
