/*
 * Holds one quick access tile for the shop home page, with an image, an optional title and nudge
 * badge, an action and a sort position. fromJSONObject parses it from JSON, and the Parcel
 * constructor and writeToParcel move the same nine fields across a Parcel in a shared order.
 * setImage can swap in another image URL after parsing.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.homepage.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.StcParcelable;

import org.json.JSONObject;

public class ShopQuickAccess extends StcParcelable {
    private String title;
    private String image;
    private String actionType;
    private String actionLink;
    private String nudgeText;
    private String nudgeBgColor;
    private String nudgeIcon;
    private long sortOrder = 0;
    private String segmentEventName;

    public ShopQuickAccess() {
        super();
    }

    /**
     * Reads title, image, action type, action link, nudge text, nudge background, nudge icon, sort
     * order and segment event name, in the order writeToParcel writes them.
     */
    public ShopQuickAccess(Parcel in) {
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

    public static ShopQuickAccess fromJSONObject(JSONObject jsonObject) throws Exception {
        ShopQuickAccess model = new ShopQuickAccess();

        // The image is the only key here read with the flag set to true.
        model.image = StcObject.readString(jsonObject, "image", true);
        // Prefixes the image base without a null check, so this step depends on the read above
        // returning a value.
        model.image = "https://shop.example/image/" + model.image;
        model.title = StcObject.readString(jsonObject, "title", false);
        // Passes "web" as the extra argument for action_type, and "#FF375E" is passed for the
        // nudge background below.
        model.actionType = StcObject.readString(jsonObject, "action_type", "web", false);
        model.actionLink = StcObject.readString(jsonObject, "action_link", false);
        model.sortOrder = StcObject.readLong(jsonObject, "sort_order", 0, false);
        model.nudgeText = StcObject.readString(jsonObject, "nudge_text", false);
        model.nudgeBgColor = StcObject.readColorString(jsonObject, "nudge_background", "#FF375E", false);
        model.nudgeIcon = StcObject.readString(jsonObject, "nudge_icon", false);
        // Stores an empty nudge icon as null, so a null check alone tells whether an icon exists.
        model.nudgeIcon = (model.nudgeIcon != null && model.nudgeIcon.length() > 0)? model.nudgeIcon : null;
        model.segmentEventName = StcObject.readString(jsonObject, "action_segment_event", false);

        return model;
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

    /**
     * Stores the URL as given; no prefix is added here.
     */
    public void setImage(String image) {
        this.image = image;
    }

    public String getSegmentEventName() {
        return segmentEventName;
    }

    /**
     * Static CREATOR that Android uses to rebuild instances; it delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<ShopQuickAccess> CREATOR = new Parcelable.Creator<ShopQuickAccess>() {
        @Override
        public ShopQuickAccess createFromParcel(Parcel in) {
            return new ShopQuickAccess(in);
        }

        @Override
        public ShopQuickAccess[] newArray(int size) {
            return new ShopQuickAccess[size];
        }
    };

    /**
     * Must stay in step with the Parcel constructor; the single writeLong sits between the nudge
     * icon and the segment event name.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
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

    @Override
    public int describeContents() {
        return 0;
    }
}
