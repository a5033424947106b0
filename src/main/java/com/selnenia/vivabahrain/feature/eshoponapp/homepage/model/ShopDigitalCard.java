/*
 * Holds one digital card entry for the shop home page, parsed from JSON by fromJSONObject and
 * carried across a Parcel by the Parcel constructor, writeToParcel and CREATOR. The two Parcel
 * methods must agree on the order of all ten fields. Parsing also derives values: the image gets a
 * URL prefix, the second nudge background falls back to the first, and an empty nudge icon is
 * stored as null. Setters let callers replace the nudge text and its color after parsing.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.homepage.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.StcParcelable;

import org.json.JSONObject;

public class ShopDigitalCard extends StcParcelable {
    private String action;
    private String title;
    private String image;
    private String nudgeText;
    private String nudgeTextColor;
    private String nudgeBackground1;
    private String nudgeBackground2;
    private String nudgeIcon;
    private long sortOrder = 0;
    private String segmentEventName;

    public ShopDigitalCard() {
        super();
    }

    /**
     * Mirrors writeToParcel field for field, from action through segment event name, with the sort
     * order as the only long. Any change to one list must be made to the other in the same place.
     */
    public ShopDigitalCard(Parcel in) {
        action = in.readString();
        title = in.readString();
        image = in.readString();
        nudgeText = in.readString();
        nudgeTextColor = in.readString();
        nudgeBackground1 = in.readString();
        nudgeBackground2 = in.readString();
        nudgeIcon = in.readString();
        sortOrder = in.readLong();
        segmentEventName = in.readString();
    }

    public static ShopDigitalCard fromJSONObject(JSONObject jsonObject) throws Exception {
        ShopDigitalCard model = new ShopDigitalCard();

        // action is the only key read with the flag set to true; the other reads pass false.
        model.action = StcObject.readString(jsonObject, "action", true);
        model.title = StcObject.readString(jsonObject,"title", false);
        model.image = StcObject.readString(jsonObject,"image", false);
        if (model.image != null)
            model.image = "https://shop.example/image/" + model.image;
        model.nudgeText = StcObject.readString(jsonObject,"nudge_text", false);
        // The text color passes "#000000" as its extra argument and the first background passes
        // "#FF375E".
        model.nudgeTextColor = StcObject.readColorString(jsonObject,"nudge_text_color", "#000000", false);
        model.nudgeBackground1 = StcObject.readColorString(jsonObject,"nudge_background1", "#FF375E", false);
        // Passes null as the extra argument so that an absent second background can be detected on
        // the next line.
        model.nudgeBackground2 = StcObject.readColorString(jsonObject,"nudge_background2", null, false);
        // Copies the first background when no second one was read. For example, if only
        // nudge_background1 is "#00AA00", both nudge background getters return "#00AA00".
        if (model.nudgeBackground2 == null)
            model.nudgeBackground2 = model.nudgeBackground1;
        model.nudgeIcon = StcObject.readString(jsonObject,"nudge_icon", false);
        // Stores an empty icon name as null, so only a non-empty name counts as an icon.
        model.nudgeIcon = (model.nudgeIcon != null && !model.nudgeIcon.isEmpty())? model.nudgeIcon : null;
        model.sortOrder = StcObject.readLong(jsonObject,"sort_order", 0,false);
        model.segmentEventName = StcObject.readString(jsonObject, "action_segment_event", false);

        return model;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public long getSortOrder() {
        return sortOrder;
    }

    public String getAction() {
        return action;
    }

    public String getNudgeBackground1() {
        return nudgeBackground1;
    }

    public String getNudgeBackground2() {
        return nudgeBackground2;
    }

    public String getNudgeIcon() {
        return nudgeIcon;
    }

    public String getNudgeText() {
        return nudgeText;
    }

    public String getNudgeTextColor() {
        return nudgeTextColor;
    }

    public void setNudgeText(String nudgeText) {
        this.nudgeText = nudgeText;
    }

    /**
     * Replaces the text color chosen during parsing; there is no matching setter for the
     * background colors.
     */
    public void setNudgeTextColor(String nudgeTextColor) {
        this.nudgeTextColor = nudgeTextColor;
    }

    public String getSegmentEventName() {
        return segmentEventName;
    }

    public static final Parcelable.Creator<ShopDigitalCard> CREATOR = new Parcelable.Creator<ShopDigitalCard>() {
        @Override
        public ShopDigitalCard createFromParcel(Parcel in) {
            return new ShopDigitalCard(in);
        }

        @Override
        public ShopDigitalCard[] newArray(int size) {
            return new ShopDigitalCard[size];
        }
    };

    /**
     * Writes in the order the Parcel constructor reads. The sort order is the single writeLong
     * between two groups of strings, so moving it breaks decoding of the following segment event
     * name.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(action);
        parcel.writeString(title);
        parcel.writeString(image);
        parcel.writeString(nudgeText);
        parcel.writeString(nudgeTextColor);
        parcel.writeString(nudgeBackground1);
        parcel.writeString(nudgeBackground2);
        parcel.writeString(nudgeIcon);
        parcel.writeLong(sortOrder);
        parcel.writeString(segmentEventName);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
