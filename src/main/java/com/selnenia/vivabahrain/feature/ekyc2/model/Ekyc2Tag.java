/*
 * Describes a display tag made of text, an icon, a text colour and a background colour. It is
 * created from JSON by fromJsonObject or rebuilt from a parcel. The no-argument constructor is
 * private, so other code obtains instances only through those two routes and may then change any
 * field with the setters.
 */
package com.selnenia.vivabahrain.feature.ekyc2.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;

import org.json.JSONObject;

public class Ekyc2Tag implements Parcelable {

    public static final Creator<Ekyc2Tag> CREATOR = new Creator<Ekyc2Tag>() {
        @Override
        public Ekyc2Tag createFromParcel(Parcel in) {
            return new Ekyc2Tag(in);
        }

        @Override
        public Ekyc2Tag[] newArray(int size) {
            return new Ekyc2Tag[size];
        }
    };

    private String textColor = null;
    private String bgColor = null;
    private String text = null;
    private String icon = null;

    private Ekyc2Tag() {
    }

    /**
     * Reads text, textColor, bgColor, then icon; this differs from the field declaration order but
     * matches writeToParcel, which is the order that must agree.
     */
    public Ekyc2Tag(Parcel in) {
        text = in.readString();
        textColor = in.readString();
        bgColor = in.readString();
        icon = in.readString();
    }

    /**
     * Each field is read through an StcObject helper; the colour and icon reads also pass a fixed
     * fallback string, while the text read passes none.
     */
    public static Ekyc2Tag fromJsonObject(final JSONObject jsonObject) throws Exception {
        Ekyc2Tag tag = new Ekyc2Tag();
        tag.text = StcObject.readString(jsonObject, "text", true);
        tag.bgColor = StcObject.readColorString(jsonObject, "background_color", "#4f008c", false);
        tag.textColor = StcObject.readColorString(jsonObject, "text_color", "#ffffff", false);
        tag.icon = StcObject.readString(jsonObject, "icon", "\\f352", false);
        return tag;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getIcon() {
        return icon;
    }

    public String getText() {
        return text;
    }

    public String getBgColor() {
        return bgColor;
    }

    public String getTextColor() {
        return textColor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this sequence identical to the Parcel constructor's reads, since values are matched
        // by position, not by name.
        dest.writeString(text);
        dest.writeString(textColor);
        dest.writeString(bgColor);
        dest.writeString(icon);
    }
}
