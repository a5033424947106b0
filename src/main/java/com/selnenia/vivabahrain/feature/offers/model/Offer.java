/*
 * Holds one offer or promotion item, built from a server JSON object by createObject and passed
 * between components as a Parcelable. createObject fills the text fields, normalises the category
 * colour and turns the "action" entry into PushNotificationAction objects, keeping that entry's
 * JSON text in actionsStr. Read state depends on the item type: only items typed "promotion" count
 * as non-public and can be marked read. A Notification can be attached afterwards with
 * setEmbeddedNotification and is written into the parcel with the other fields.
 */
package com.selnenia.vivabahrain.feature.offers.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.PushNotificationAction;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.feature.notifications.model.Notification;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class Offer implements Parcelable {
    // ==================== Private Members ====================
    private String itemType = null;                             // Type of the item, e.g. promotion
    private long timeStamp;
    private String id = null;
    private String title = null;
    private String subTitle = null;
    private String subTitleStripped = null;
    private String shortDesc = null;
    private String longDesc = null;
    private String date = null;
    private String expiryDate = null;
    /**
     * Starts as an empty list so createObject and the parcel constructor can add to it directly;
     * getActions hands out this same list, not a copy.
     */
    private ArrayList<PushNotificationAction> actions = new ArrayList<>();
    /**
     * Holds the compact JSON of the parsed action array, or the raw "action" text when that text
     * could not be parsed.
     */
    private String actionsStr = null;
    /**
     * isRead compares this case-insensitively with "read", and setRead writes that value.
     */
    private String read = null;
    private String category = null;
    private String categoryColor = null;
    private String icon = null;
    private boolean expired = false;
    private String imageUrl = null;
    private String actionLink = null;
    private String actionTitle = null;
    private Notification embeddedNotification = null;

    // ==================== Parcel Methods & Objects ====================

    protected Offer(Parcel in) {
        // Reads must follow the exact order and types of writeToParcel; inserting or moving one
        // field misaligns every value read after it.
        this.itemType = in.readString();
        this.timeStamp = in.readLong();
        this.id = in.readString();
        this.title = in.readString();
        this.subTitle = in.readString();
        this.subTitleStripped = in.readString();
        this.shortDesc = in.readString();
        this.longDesc = in.readString();
        this.date = in.readString();
        this.expiryDate = in.readString();
        this.read = in.readString();
        this.category = in.readString();
        this.categoryColor = in.readString();
        this.icon = in.readString();
        // expired travels as an int, 1 for true and 0 for false.
        this.expired = in.readInt() == 1;
        this.imageUrl = in.readString();
        this.actionLink = in.readString();
        this.actionTitle = in.readString();
        // Fills the list created by the field initializer rather than a new one.
        in.readTypedList(this.actions, PushNotificationAction.CREATOR);
        this.actionsStr = in.readString();
        // Uses Notification's class loader so the nested parcelable can be rebuilt; a null written
        // by writeParcelable comes back as null.
        this.embeddedNotification = in.readParcelable(Notification.class.getClassLoader());
    }

    public static final Creator<Offer> CREATOR = new Creator<Offer>() {
        @Override
        public Offer createFromParcel(Parcel in) {
            return new Offer(in);
        }

        @Override
        public Offer[] newArray(int size) {
            return new Offer[size];
        }
    };

    public static Parcelable.Creator<Offer> getCREATOR() {
        return CREATOR;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is the format the Parcel constructor reads back, so both lists must
        // change together.
        dest.writeString(this.itemType);
        dest.writeLong(this.timeStamp);
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeString(this.subTitle);
        dest.writeString(this.subTitleStripped);
        dest.writeString(this.shortDesc);
        dest.writeString(this.longDesc);
        dest.writeString(this.date);
        dest.writeString(this.expiryDate);
        dest.writeString(this.read);
        dest.writeString(this.category);
        dest.writeString(this.categoryColor);
        dest.writeString(this.icon);
        dest.writeInt(this.expired ? 1:0);
        dest.writeString(this.imageUrl);
        dest.writeString(this.actionLink);
        dest.writeString(this.actionTitle);
        dest.writeTypedList(actions);
        dest.writeString(this.actionsStr);
        dest.writeParcelable(this.embeddedNotification, 0);
    }

    // ==================== Constructors ====================
    public Offer() {

    }

    // ==================== User Methods ====================
    public String getItemType() { return this.itemType; }

    public long getTimeStamp() { return this.timeStamp; }

    /**
     * Simple fields are read first, then the colour is normalised and the action list parsed. A
     * failing action is dropped, unless Environment.STAGING is set, in which case the exception
     * propagates out of this method.
     */
    public static Offer createObject(JSONObject json) throws Exception {
        Offer retObject = new Offer();

        retObject.itemType = StcObject.readString(json,"item_type", false);
        retObject.timeStamp = StcObject.readLong(json,"timestamp", false);
        retObject.id = StcObject.readString(json, "id", false);
        retObject.title = StcObject.readString(json, "title", false);
        retObject.subTitle = StcObject.readString(json, "subtitle", false);
        retObject.subTitleStripped = StcObject.readString(json, "subtitle_stripped", false);
        retObject.shortDesc = StcObject.readString(json, "short_desc", false);
        retObject.longDesc = StcObject.readString(json, "long_desc", false);
        retObject.date = StcObject.readString(json, "date", false);
        retObject.expiryDate = StcObject.readString(json, "expiry_date", false);
        retObject.read = StcObject.readString(json,"read", false);
        retObject.category = StcObject.readString(json,"category", false);
        retObject.categoryColor = StcObject.readString(json,"color", false);
        // An absent or empty colour falls back to the default value; a bare hex value gets a
        // leading '#'. For example, "FF8800" becomes "#FF8800", while "#FF8800" is kept as it is.
        if (retObject.categoryColor == null || retObject.categoryColor.length() == 0) {
            retObject.categoryColor = "#4F008C";
        } else if (!retObject.categoryColor.startsWith("#")) {
            retObject.categoryColor = "#" + retObject.categoryColor;
        }
        retObject.icon = StcObject.readString(json,"icon", false);
        retObject.expired = StcObject.readBoolean(json, "is_expired", false);
        retObject.imageUrl = StcObject.readString(json, "image_path", false);
        retObject.actionLink = StcObject.readString(json, "action_link", false);
        retObject.actionTitle = StcObject.readString(json, "action_title", false);

        // The "action" entry may arrive as a JSON array or as a string that holds array JSON.
        // optJSONArray returns null in the string case, so the text is parsed here. A missing
        // entry gives empty text and is skipped. If parsing fails, actionsStr keeps the raw text
        // and no actions are built.
        JSONArray jsonActions = json.optJSONArray("action");
        if (jsonActions == null) {
            String actionsText = json.optString("action");
            if (actionsText.length() > 0) {
                retObject.actionsStr = actionsText;
                try {
                    jsonActions = new JSONArray(actionsText);
                } catch (Exception e) {
                    // There was an error parsing JSON
                }
            }
        }

        if (jsonActions != null) {
            // Whenever an array is available, actionsStr is rewritten as its compact JSON.
            retObject.actionsStr = jsonActions.toString();
            for(int i = 0; i < jsonActions.length(); ++i) {
                try {
                    JSONObject jsonAction = jsonActions.getJSONObject(i);
                    // A missing title throws here, which drops this action. Titles hold English
                    // and Arabic parts separated by '|'; with no '|', as in "Buy", both languages
                    // get "Buy".
                    String title = Objects.requireNonNull(StcObject.readString(jsonAction, "title", true));
                    String[] titles = title.split("\\|");
                    PushNotificationAction action = new PushNotificationAction();
                    action.setTitleEnglish(titles[0]);
                    if (titles.length > 1) {
                        action.setTitleArabic(titles[1]);
                    } else {
                        action.setTitleArabic(titles[0]);
                    }
                    action.setType(StcObject.readString(jsonAction, "type", true));
                    String link = StcObject.readString(jsonAction, "link", true);
                    // For type "inapp" (in any letter case) the link must hold two '|'-separated
                    // parts, English first and Arabic second. A link without '|' throws on
                    // links[1], and the action is dropped. All other types use the same link for
                    // both languages.
                    if (action.getType().compareToIgnoreCase("inapp") == 0) {
                        String[] links = Objects.requireNonNull(link).split("\\|");
                        action.setLinkEnglish(links[0]);
                        action.setLinkArabic(links[1]);
                    } else {
                        action.setLinkArabic(link);
                        action.setLinkEnglish(link);
                    }
                    action.setConvergedLink(StcObject.readString(jsonAction, "ConvergedLink", false));
                    retObject.actions.add(action);
                } catch (Exception e) {
                    // Outside staging, a malformed action is skipped silently and the remaining
                    // actions are still parsed.
                    if (Environment.STAGING) {
                        throw e;
                    }
                }
            }
        }

        return retObject;
    }

    public String getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public String getSubTitle() {
        return this.subTitle;
    }

    public String getSubTitleStripped() {
        return this.subTitleStripped;
    }

    public String getShortDesc() {
        return this.shortDesc;
    }

    public String getDate() {
        return this.date;
    }

    public String getExpiryDate() {
        return this.expiryDate;
    }

    /**
     * Returns the live list, so changes made by the caller alter this offer.
     */
    public ArrayList<PushNotificationAction> getActions() {
        return this.actions;
    }

    public String getRead() {
        return this.read;
    }

    public String getCategory() {
        return this.category;
    }

    public String getIcon() {
        return this.icon;
    }

    public boolean isExpired() {
        return this.expired;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    /**
     * False for both a null and an empty image path.
     */
    public boolean hasImage() {
        return (this.imageUrl != null && !this.imageUrl.isEmpty());
    }

    public String getActionLink() {
        return this.actionLink;
    }

    public String getActionTitle() {
        return this.actionTitle;
    }

    /**
     * Only non-public items record read state; public ones are left unchanged, so isRead stays
     * false for them.
     */
    public void setRead()
    {
        if (!this.isPublic()) {
            this.read = "read";
        }
    }

    /**
     * Any type other than "promotion" (compared ignoring case) counts as public, and so does a
     * null type. For example, "Promotion" is non-public, while "banner" or null is public.
     */
    public boolean isPublic()
    {
        return (itemType == null || !itemType.equalsIgnoreCase("promotion"));
    }

    public String getCategoryColor() {
        return categoryColor;
    }

    public void setEmbeddedNotification(Notification embeddedNotification)
    {
        this.embeddedNotification = embeddedNotification;
    }

    public Notification getEmbeddedNotification()
    {
        return this.embeddedNotification;
    }

    public boolean isRead()
    {
        // True only for a non-public item whose read field equals "read", ignoring case.
        return (!isPublic() && this.read != null && this.read.equalsIgnoreCase("read"));
    }

    public boolean containsStatus()
    {
        // True when the offer is expired or has a non-empty date string.
        return (expired || (date != null && date.length() > 0));
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setSubTitleStripped(String subTitleStripped) {
        this.subTitleStripped = subTitleStripped;
    }

    /**
     * Stores the given list itself, without copying it.
     */
    public void setActions(ArrayList<PushNotificationAction> actions) {
        this.actions = actions;
    }

    public String getActionsStr() {
        return this.actionsStr;
    }
}
