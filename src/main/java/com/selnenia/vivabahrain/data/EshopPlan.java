package com.selnenia.vivabahrain.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plan shortcut of the e-shop's plans slider: a font icon, its label, and what it opens (type
 * "native" opens a screen of the app, any other type opens url in the web view).
 */
public class EshopPlan extends StcParcelable {
    private String icon = "";
    private String text = null;
    private String type = "web";
    private String url = null;

    public EshopPlan() {
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    protected EshopPlan(Parcel in) {
        icon = in.readString();
        text = in.readString();
        type = in.readString();
        url = in.readString();
    }

    /**
     * "text" is required; "icon", "type" and "url" are optional.
     */
    public static EshopPlan fromJSONObject(JSONObject object) throws JSONException {
        EshopPlan plan = new EshopPlan();
        plan.text = StcObject.readString(object, "text", true);
        plan.icon = StcObject.readString(object, "icon", "", false);
        plan.type = StcObject.readString(object, "type", "web", false);
        plan.url = StcObject.readString(object, "url", false);
        return plan;
    }

    public String getIcon() {
        return icon;
    }

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public static final Parcelable.Creator<EshopPlan> CREATOR = new Parcelable.Creator<EshopPlan>() {
        @Override
        public EshopPlan createFromParcel(Parcel in) {
            return new EshopPlan(in);
        }

        @Override
        public EshopPlan[] newArray(int size) {
            return new EshopPlan[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(icon);
        parcel.writeString(text);
        parcel.writeString(type);
        parcel.writeString(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
