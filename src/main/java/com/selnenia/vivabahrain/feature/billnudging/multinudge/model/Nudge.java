/*
 * Holds one nudge entry built either from a JSON object or from a Parcel, and exposes it through
 * getters and type checks. The JSON constructor reads the plain fields and rewrites a cta link
 * that carries an n query parameter into a native link. The Parcel constructor and writeToParcel
 * move the same eight strings in one fixed order, so changing either one alone breaks the round
 * trip.
 */
package com.selnenia.vivabahrain.feature.billnudging.multinudge.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;

import org.json.JSONObject;

public class Nudge implements Parcelable {

    protected String image;
    protected String color1;
    protected String color2;
    protected String text;
    protected String type;
    protected String id;
    /**
     * Filled from the JSON key msisdn and returned by getMsisdn.
     */
    protected String tag;
    /**
     * Either the cta value as given, or the link rebuilt from the n parameter when cta contains
     * ?n=; stays null when that rebuild throws.
     */
    protected String nativeLink;

    public Nudge() {
    }

    /**
     * Declares throws Exception, and id is the only field read with the flag set to true; color1
     * is read with #aeaeae passed as its default and color2 with null.
     */
    public Nudge(JSONObject jsonObject) throws Exception {

        this.id = StcObject.readString(jsonObject, "id", true);
        this.color1 = StcObject.readColorString(jsonObject, "color", "#aeaeae", false);
        this.color2 = StcObject.readColorString(jsonObject, "color2", null, false);
        this.text = StcObject.readString(jsonObject, "text", false);
        this.type = StcObject.readString(jsonObject, "type", false);
        this.image = StcObject.readString(jsonObject, "image", false);
        this.tag = StcObject.readString(jsonObject, "msisdn", false);

        String cta = StcObject.readString(jsonObject, "cta", false);
        // Only a literal ?n= triggers the rewrite, so a cta whose n parameter comes after another
        // one (&n=) is kept unchanged. Example: x?n=plans&src=home&id=5 gives plans?src=home&id=5,
        // with each value re-encoded.
        if (cta != null && cta.contains("?n=")) {
            try {
                Uri uri = Uri.parse(cta);
                StringBuilder sb = new StringBuilder(uri.getQueryParameter("n"));
                for (String para : uri.getQueryParameterNames()) {
                    // The n value is already the base of the link, so n is skipped here in any
                    // letter case.
                    if (para.equalsIgnoreCase("n"))
                        continue;
                    // The first extra parameter joins with ?, later ones with &; if the n value
                    // already has a ?, every extra parameter joins with &.
                    sb.append(sb.indexOf("?") == -1 ? "?" : "&");
                    sb.append(para).append("=")
                            .append(Uri.encode(uri.getQueryParameter(para)));
                }

                this.nativeLink = sb.toString();

            } catch (Exception e) {
            }
        } else {
            this.nativeLink = cta;
        }
    }

    /**
     * Must read the fields in exactly the order writeToParcel writes them.
     */
    public Nudge(Parcel in) {
        image = in.readString();
        color1 = in.readString();
        color2 = in.readString();
        text = in.readString();
        type = in.readString();
        id = in.readString();
        tag = in.readString();
        nativeLink = in.readString();
    }

    /**
     * Each type check ignores case and returns false when type is null.
     */
    public boolean isPrepaidToPost() {
        return type != null && type.equalsIgnoreCase("PRE_TO_POST");
    }

    public boolean isNativeLink(){
        return type != null && type.equalsIgnoreCase("APP_LINK");
    }

    public boolean isUpgradePlan() {
        return type != null && type.equalsIgnoreCase("PLAN_UPGRADE");
    }

    public boolean isRenewPlan() {
        return type != null && type.equalsIgnoreCase("CONTACT_RENEWAL");
    }

    public String getColor1() {
        return color1;
    }

    public String getColor2() {
        return color2;
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    /**
     * False for both null and an empty string.
     */
    public boolean hasImage() {
        return this.image != null && !this.image.isEmpty();
    }

    public String getMsisdn() {
        return tag;
    }

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }

    public String getNativeLink(){
        return nativeLink;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(image);
        parcel.writeString(color1);
        parcel.writeString(color2);
        parcel.writeString(text);
        parcel.writeString(type);
        parcel.writeString(id);
        parcel.writeString(tag);
        parcel.writeString(nativeLink);

    }

    /**
     * Required by Parcelable; rebuilds instances through the Parcel constructor.
     */
    public static final Creator<Nudge> CREATOR = new Creator<Nudge>() {

        @Override
        public Nudge createFromParcel(Parcel source) {
            return new Nudge(source);
        }

        @Override
        public Nudge[] newArray(int size) {
            return new Nudge[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
