/*
 * Extends the shared Nudge with a profile number, a screen and a trigger, and can be built from a
 * JSON object or restored from a Parcel. The JSON constructor lowercases screen and trigger, uses
 * "page load" when no trigger is given, and rewrites a call-to-action link that carries its target
 * in an "n" query parameter. The Parcel constructor and writeToParcel must list the fields in the
 * same order.
 */
package com.selnenia.vivabahrain.feature.engagementfw.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.feature.billnudging.multinudge.model.Nudge;

import org.json.JSONObject;

public class EngagementNudge extends Nudge implements Parcelable {
    protected String msisdn;
    protected String screen;
    protected String trigger;

    public EngagementNudge() {
        super();
    }

    /**
     * Of these fields, only screen and trigger are lowercased, and the default trigger equals
     * Trigger.PAGE_LOAD's value, so isPageLoad is true for a nudge that has no trigger key.
     */
    public EngagementNudge(JSONObject obj) throws Exception {
        msisdn = StcObject.readString(obj, "msisdn", true);
        screen = StcObject.readString(obj, "screen", true).toLowerCase();
        trigger = StcObject.readString(obj, "trigger", "page load", false).toLowerCase();
        id = StcObject.readString(obj, "id", true);
        color1 = StcObject.readColorString(obj, "color", "#aeaeae", false);
        color2 = StcObject.readColorString(obj, "color2", null, false);
        text = StcObject.readString(obj, "text", false);
        type = StcObject.readString(obj, "type", false);
        image = StcObject.readString(obj, "image", false);
        // tag is read from the same "msisdn" key as msisdn.
        tag = StcObject.readString(obj, "msisdn", false);

        String nativeLink = StcObject.readString(obj, "cta", false);
        if (nativeLink != null && nativeLink.contains("?n=")) {
            try {
                // the "n" parameter holds the native link, the other parameters are appended to it
                Uri parser = Uri.parse(nativeLink);
                String newNativeLink = parser.getQueryParameter("n");
                StringBuilder URL = new StringBuilder(newNativeLink);
                for (String param : parser.getQueryParameterNames()) {
                    if (param.equalsIgnoreCase("n"))
                        continue;
                    URL.append(URL.indexOf("?") == -1 ? "?" : "&").append(Uri.encode(param)).append("=").append(Uri.encode(parser.getQueryParameter(param)));
                }
                this.nativeLink = URL.toString();
            } catch (Exception ignored) {
                // a malformed link leaves nativeLink unset.
            }
        } else {
            this.nativeLink = nativeLink;
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A field added to one of the
     * two must be added to the other at the same position.
     */
    public EngagementNudge(Parcel in) {
        this.image = in.readString();
        this.color1 = in.readString();
        this.color2 = in.readString();
        this.text = in.readString();
        this.type = in.readString();
        this.id = in.readString();
        this.tag = in.readString();
        this.nativeLink = in.readString();
        this.msisdn = in.readString();
        this.screen = in.readString();
        this.trigger = in.readString();
    }

    /**
     * The Android Parcelable contract needs this static CREATOR to rebuild instances and arrays.
     */
    public static final Creator<EngagementNudge> CREATOR = new Creator<EngagementNudge>() {
        @Override
        public EngagementNudge createFromParcel(Parcel in) {
            return new EngagementNudge(in);
        }

        @Override
        public EngagementNudge[] newArray(int size) {
            return new EngagementNudge[size];
        }
    };

    /**
     * Compares ignoring case, so a trigger string other than the two Trigger values makes both
     * checks false.
     */
    public boolean isPageLoad() {
        return trigger.equalsIgnoreCase(EngagementData.Trigger.PAGE_LOAD.getValue());
    }

    public boolean isExitIntent() {
        return trigger.equalsIgnoreCase(EngagementData.Trigger.EXIT_INTENT.getValue());
    }

    public String getScreen() {
        return screen;
    }

    public String getTrigger() {
        return trigger;
    }

    @Override
    public String getMsisdn() {
        return msisdn;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must stay matched to the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.image);
        dest.writeString(this.color1);
        dest.writeString(this.color2);
        dest.writeString(this.text);
        dest.writeString(this.type);
        dest.writeString(this.id);
        dest.writeString(this.tag);
        dest.writeString(this.nativeLink);
        dest.writeString(this.msisdn);
        dest.writeString(this.screen);
        dest.writeString(this.trigger);
    }
}
