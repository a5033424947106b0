/*
 * Holds one quick service entry for the shop home page, with an icon, an optional title and nudge
 * badge, an action and a sort position. fromJSONObject builds it from JSON, and the Parcel
 * constructor and writeToParcel carry the nine fields across a Parcel in the same order. Unlike
 * the image-based siblings, the icon is stored exactly as read, with no URL prefix.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.homepage.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.StcParcelable;

import org.json.JSONObject;

public class ShopQuickService extends StcParcelable {
    private String title;
    private String icon;
    private String actionType;
    private String actionLink;
    private String nudgeText;
    private String nudgeBgColor;
    private String nudgeIcon;
    private long sortOrder = 0;
    private String segmentEventName;

    public ShopQuickService() {
        super();
    }

    /**
     * Reads title, icon, action type, action link, nudge text, nudge background, nudge icon, sort
     * order and segment event name, matching the order in writeToParcel.
     */
    public ShopQuickService(Parcel in) {
        title = in.readString();
        icon = in.readString();
        actionType = in.readString();
        actionLink = in.readString();
        nudgeText = in.readString();
        nudgeBgColor = in.readString();
        nudgeIcon = in.readString();
        sortOrder = in.readLong();
        segmentEventName = in.readString();
    }

    public String getTitle() {
        return title;
    }

    public String getNudgeText() {
        return nudgeText;
    }

    public String getIcon() {
        return icon;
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
     * Fills every field from JSON; the only value it changes is the nudge icon, which is
     * normalized below.
     */
    public static ShopQuickService fromJSONObject(JSONObject jsonObject) throws Exception {
        ShopQuickService model = new ShopQuickService();

        // The icon is read with the flag set to true and, unlike the image fields in the sibling
        // models, gets no base URL prefix.
        model.icon = StcObject.readString(jsonObject, "icon", true);
        model.title = StcObject.readString(jsonObject, "title", false);
        // Passes "web" for action_type and, further down, "#FF375E" for the nudge background.
        model.actionType = StcObject.readString(jsonObject,"action_type", "web", false);
        model.actionLink = StcObject.readString(jsonObject,"action_link", false);
        model.sortOrder = StcObject.readLong(jsonObject, "sort_order", 0, false);
        model.nudgeText = StcObject.readString(jsonObject, "nudge_text", false);
        model.nudgeBgColor = StcObject.readColorString(jsonObject, "nudge_background", "#FF375E", false);
        model.nudgeIcon = StcObject.readString(jsonObject, "nudge_icon", false);
        // Turns an empty nudge icon into null, so only a non-empty name counts as an icon.
        model.nudgeIcon = (model.nudgeIcon != null && model.nudgeIcon.length() > 0)? model.nudgeIcon : null;
        model.segmentEventName = StcObject.readString(jsonObject, "action_segment_event", false);

        return model;
    }

    /**
     * Overrides the parsed nudge text; this is the class's only setter.
     */
    public void setNudgeText(String nudgeText) {
        this.nudgeText = nudgeText;
    }

    public String getSegmentEventName() {
        return segmentEventName;
    }

    public static final Parcelable.Creator<ShopQuickService> CREATOR = new Parcelable.Creator<ShopQuickService>() {
        @Override
        public ShopQuickService createFromParcel(Parcel in) {
            return new ShopQuickService(in);
        }

        @Override
        public ShopQuickService[] newArray(int size) {
            return new ShopQuickService[size];
        }
    };

    /**
     * Writes fields in the order the Parcel constructor reads them. Changing one method without
     * the other corrupts every field after the point of change.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(title);
        parcel.writeString(icon);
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
