/*
 * Carries one push notification action: English and Arabic titles and links, a type string and a
 * converged link. It implements Parcelable, so writeToParcel and the Parcel constructor must read
 * and write the same six strings in the same order. The CREATOR field is how Android rebuilds
 * instances and arrays from a Parcel.
 */
package com.selnenia.vivabahrain.data;

import android.os.Parcel;
import android.os.Parcelable;

public class PushNotificationAction implements Parcelable {
    private String titleEnglish = null;
    private String titleArabic = null;
    private String type = null;
    private String linkEnglish = null;
    private String linkArabic = null;
    private String convergedLink = null;

    public PushNotificationAction() {
    }

    /**
     * Reads the six strings in exactly the order writeToParcel writes them. A Parcel holds no
     * field names, so reordering one side without the other would silently swap values, for
     * example titleArabic into type.
     */
    public PushNotificationAction(Parcel in) {
        titleEnglish = in.readString();
        titleArabic = in.readString();
        type = in.readString();
        linkEnglish = in.readString();
        linkArabic = in.readString();
        convergedLink = in.readString();
    }

    public String getTitleEnglish() {
        return titleEnglish;
    }

    public void setTitleEnglish(String titleEnglish) {
        this.titleEnglish = titleEnglish;
    }

    public String getTitleArabic() {
        return titleArabic;
    }

    public void setTitleArabic(String titleArabic) {
        this.titleArabic = titleArabic;
    }

    public String getType() {
        return type;
    }

    /**
     * Case-insensitive, so "PROMO" and "Promo" also match. A null type returns false instead of
     * throwing.
     */
    public boolean isPromoType() {
        return type != null && type.equalsIgnoreCase("promo");
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLinkEnglish() {
        return linkEnglish;
    }

    public void setLinkEnglish(String linkEnglish) {
        this.linkEnglish = linkEnglish;
    }

    public String getLinkArabic() {
        return linkArabic;
    }

    public void setLinkArabic(String linkArabic) {
        this.linkArabic = linkArabic;
    }

    public String getConvergedLink() {
        return convergedLink;
    }

    public void setConvergedLink(String convergedLink) {
        this.convergedLink = convergedLink;
    }

    @Override
    public int describeContents() {
        // No field is a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(titleEnglish);
        parcel.writeString(titleArabic);
        parcel.writeString(type);
        parcel.writeString(linkEnglish);
        parcel.writeString(linkArabic);
        parcel.writeString(convergedLink);
    }

    /**
     * Static creator that Android looks up by this exact name. It delegates to the Parcel
     * constructor and allocates typed arrays of the requested size.
     */
    public static final Parcelable.Creator<PushNotificationAction> CREATOR = new Parcelable.Creator<PushNotificationAction>() {
        public PushNotificationAction createFromParcel(Parcel in) {
            return new PushNotificationAction(in);
        }

        public PushNotificationAction[] newArray(int size) {
            return new PushNotificationAction[size];
        }
    };
}
