/*
 * Holds one featured plan for the shop home page: prices, a tag (stored in the nudge fields), an
 * image and an id. fromJSONObject builds it from JSON, and the Parcel constructor and
 * writeToParcel move it across a Parcel. These two use their own field order, starting with
 * categoryId and not with id, and must stay identical to each other. Unlike the sibling models, it
 * has no sort order or action fields, and its setters let callers replace the tag text and color.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.homepage.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.StcParcelable;

import org.json.JSONObject;

public class ShopFeaturedPlan extends StcParcelable {
    private String id;
    private String title;
    private String categoryId;
    private String image;
    private String originalPrice;
    private String price;
    private String nudgeText;
    private String nudgeBgColor;
    private String nudgeTextColor;
    private String segmentEventName;

    public ShopFeaturedPlan() {
        super();
    }

    /**
     * The order here is categoryId, nudge text, nudge text color, nudge background, original
     * price, price, title, image, id, segment event name. It matches writeToParcel and not the
     * order in which the fields are declared.
     */
    public ShopFeaturedPlan(Parcel in) {
        categoryId = in.readString();
        nudgeText = in.readString();
        nudgeTextColor = in.readString();
        nudgeBgColor = in.readString();
        originalPrice = in.readString();
        price = in.readString();
        title = in.readString();
        image = in.readString();
        id = in.readString();
        segmentEventName = in.readString();
    }

    public static ShopFeaturedPlan fromJSONObject(JSONObject jsonObject) throws Exception {
        ShopFeaturedPlan model = new ShopFeaturedPlan();

        // category_id is the only key read with the flag set to true.
        model.categoryId = StcObject.readString(jsonObject,"category_id", true);
        // The tag_* keys fill the nudge fields. The text color passes "#FFFFFF" as its extra
        // argument, and the background passes "#FF375E".
        model.nudgeTextColor = StcObject.readColorString(jsonObject,"tag_text_color","#FFFFFF", false);
        model.nudgeBgColor = StcObject.readColorString(jsonObject,"tag_background_color", "#FF375E",false);
        // Both prices are kept as the strings read from JSON, with no numeric parsing, so any
        // formatting stays exactly as received.
        model.originalPrice = StcObject.readString(jsonObject,"original_price", false);
        model.price = StcObject.readString(jsonObject,"price", false);
        // The title passes through Environment.replaceEscape before it is stored.
        model.title = Environment.replaceEscape(StcObject.readString(jsonObject,"title", false));
        model.nudgeText = StcObject.readString(jsonObject,"tag_text", false);
        model.id = StcObject.readString(jsonObject,"id", false);
        model.image = StcObject.readString(jsonObject, "image", false);
        // Also needs a non-empty name, so an empty image stays empty and never turns into the bare
        // base URL; a null image stays null.
        if (model.image != null && model.image.length() > 0)
            model.image = "https://shop.example/image/" + model.image;
        model.segmentEventName = StcObject.readString(jsonObject, "action_segment_event", false);

        return model;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSegmentEventName() {
        return segmentEventName;
    }

    public String getImage() {
        return image;
    }

    public String getNudgeText() {
        return nudgeText;
    }

    public String getNudgeBgColor() {
        return nudgeBgColor;
    }

    public String getOriginalPrice() {
        return originalPrice;
    }

    public String getPrice() {
        return price;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getNudgeTextColor() {
        return nudgeTextColor;
    }

    public void setNudgeText(String nudgeText) {
        this.nudgeText = nudgeText;
    }

    /**
     * Replaces the tag text color chosen during parsing; the background color has no setter.
     */
    public void setNudgeTextColor(String nudgeTextColor) {
        this.nudgeTextColor = nudgeTextColor;
    }

    public static final Parcelable.Creator<ShopFeaturedPlan> CREATOR = new Parcelable.Creator<ShopFeaturedPlan>() {
        @Override
        public ShopFeaturedPlan createFromParcel(Parcel in) {
            return new ShopFeaturedPlan(in);
        }

        @Override
        public ShopFeaturedPlan[] newArray(int size) {
            return new ShopFeaturedPlan[size];
        }
    };

    /**
     * Writes in the order the Parcel constructor reads, beginning with categoryId.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(categoryId);
        parcel.writeString(nudgeText);
        parcel.writeString(nudgeTextColor);
        parcel.writeString(nudgeBgColor);
        parcel.writeString(originalPrice);
        parcel.writeString(price);
        parcel.writeString(title);
        parcel.writeString(image);
        parcel.writeString(id);
        parcel.writeString(segmentEventName);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
