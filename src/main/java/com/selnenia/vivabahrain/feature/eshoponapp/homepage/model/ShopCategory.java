/*
 * Holds one shop category entry, built either from a JSON object by fromJSONObject or from a
 * Parcel by the Parcel constructor, and flattened again by writeToParcel. Parcel values carry no
 * names, so the Parcel constructor and writeToParcel must visit the ten fields in the same order.
 * The CREATOR hands unmarshalling to that constructor. Getters expose the parsed values, and two
 * setters let callers replace the nudge text and the image after parsing.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.homepage.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.StcParcelable;

import org.json.JSONObject;

public class ShopCategory extends StcParcelable {
    private String id;
    private String title;
    private String image;
    private String actionType;
    private String actionLink;
    private String nudgeText;
    private String nudgeBgColor;
    private String nudgeIcon;
    /**
     * Starts at 0, so an instance made with the no-arg constructor and never parsed reports a sort
     * order of 0.
     */
    private long sortOrder = 0;
    private String segmentEventName;

    public ShopCategory() {
        super();
    }

    /**
     * Reads in the exact order writeToParcel writes: id, title, image, action type, action link,
     * nudge text, nudge background, nudge icon, sort order, segment event name. Adding or moving a
     * field on only one side shifts every later value into the wrong field.
     */
    public ShopCategory(Parcel in) {
        id = in.readString();
        title = in.readString();
        image = in.readString();
        actionType = in.readString();
        actionLink = in.readString();
        nudgeText = in.readString();
        nudgeBgColor = in.readString();
        nudgeIcon = in.readString();
        sortOrder = in.readLong();
        segmentEventName = in.readString();
    }

    public static ShopCategory fromJSONObject(JSONObject jsonObject) throws Exception {
        ShopCategory model = new ShopCategory();

        // category_id is the only key in this method read with the flag set to true; every other
        // read passes false.
        model.id = StcObject.readString(jsonObject, "category_id", true);
        model.image = StcObject.readString(jsonObject, "image", false);
        // A relative image name becomes a full URL by prefixing the fixed image base, so "a.png"
        // turns into the base followed by "a.png". A null image stays null and gets no prefix.
        if (model.image != null)
            model.image = "https://shop.example/image/" + model.image;
        model.title = StcObject.readString(jsonObject, "title", false);
        // Passes "id" as the extra string argument for action_type, where the other shop models
        // pass "web".
        model.actionType = StcObject.readString(jsonObject, "action_type", "id", false);
        model.actionLink = StcObject.readString(jsonObject, "action_link", false);
        model.sortOrder = StcObject.readLong(jsonObject, "sort_order", 0, false);
        model.nudgeText = StcObject.readString(jsonObject, "nudge_text", false);
        model.nudgeBgColor = StcObject.readColorString(jsonObject, "nudge_background", "#FF375E", false);
        model.nudgeIcon = StcObject.readString(jsonObject, "nudge_icon", false);
        // An empty nudge_icon is stored as null, so callers can test for an icon with a null check
        // alone.
        model.nudgeIcon = (model.nudgeIcon != null && model.nudgeIcon.length() > 0)? model.nudgeIcon : null;
        model.segmentEventName = StcObject.readString(jsonObject, "action_segment_event", false);

        return model;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getNudgeText() {
        return nudgeText;
    }

    public String getImage() {
        return image;
    }

    public String getActionType() {
        return actionType;
    }

    public String getActionLink() {
        return actionLink;
    }

    public long getSortOrder() {
        return sortOrder;
    }

    public String getNudgeBgColor() {
        return nudgeBgColor;
    }

    public String getNudgeIcon() {
        return nudgeIcon;
    }

    public void setNudgeText(String nudgeText) {
        this.nudgeText = nudgeText;
    }
    /**
     * Stores the value exactly as given; unlike fromJSONObject, it adds no image prefix, so
     * callers must pass a complete URL.
     */
    public void setImage(String image) {
        this.image = image;
    }

    public String getSegmentEventName() {
        return this.segmentEventName;
    }

    /**
     * Android finds this static CREATOR to rebuild instances from a Parcel; createFromParcel
     * delegates to the Parcel constructor, and newArray only allocates an empty array.
     */
    public static final Parcelable.Creator<ShopCategory> CREATOR = new Parcelable.Creator<ShopCategory>() {
        @Override
        public ShopCategory createFromParcel(Parcel in) {
            return new ShopCategory(in);
        }

        @Override
        public ShopCategory[] newArray(int size) {
            return new ShopCategory[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(title);
        parcel.writeString(image);
        parcel.writeString(actionType);
        parcel.writeString(actionLink);
        parcel.writeString(nudgeText);
        parcel.writeString(nudgeBgColor);
        parcel.writeString(nudgeIcon);
        parcel.writeLong(sortOrder);
        parcel.writeString(segmentEventName);
    }

    /**
     * Returns 0 because none of the flattened fields is a file descriptor or another special
     * object.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
