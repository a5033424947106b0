/*
 * Holds one mobile plan offer read from JSON and carries it between Android components as a
 * Parcelable. fillObject fills the fields from server JSON, toJSONObject writes them back under
 * the same keys, and the Parcel constructor reads values in exactly the order writeToParcel writes
 * them, so those two must change together. Each price is parsed as a double and rounded to seven
 * significant digits; the two current prices are also clamped at zero, and a missing current price
 * becomes zero. The selected flag is parceled but position is not, so a restored plan has position
 * -1.
 */
package com.selnenia.vivabahrain.feature.ekyc2.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.feature.eshoponapp.model.PrepaidPlanAdvance;

import java.math.BigDecimal;
import java.math.MathContext;

import org.json.JSONObject;

public class Ekyc2Plan extends StcObject implements Parcelable {

    /**
     * Rebuilds plans through the Parcel constructor; newArray returns an array whose slots are all
     * null.
     */
    public static final Creator<Ekyc2Plan> CREATOR = new Creator<Ekyc2Plan>() {
        @Override
        public Ekyc2Plan createFromParcel(Parcel in) {
            return new Ekyc2Plan(in);
        }

        @Override
        public Ekyc2Plan[] newArray(int size) {
            return new Ekyc2Plan[size];
        }
    };

    /**
     * The type is parceled by ordinal, so reordering or inserting constants changes how stored
     * parcels decode.
     */
    public enum Type {
        VOICE, DATA
    }

    /**
     * Defaults to VOICE; fillObject overwrites it, and any typekey other than "voice" yields DATA.
     */
    protected Type type = Type.VOICE;

    protected String productId = null;
    protected String validity = null;
    protected String data = null;
    protected String planPartCode = null;
    protected String name = null;
    protected String description = null;
    /**
     * After fillObject or unparceling this is never negative, and a missing or empty source value
     * is stored as ZERO rather than null.
     */
    protected BigDecimal price = null;
    protected BigDecimal priceWithVat = null;
    /**
     * Stays null when the source has no pre-discount price; unlike the other prices it is not
     * clamped, so a negative value is kept.
     */
    protected BigDecimal oldPrice = null;

    protected String tagText = null;
    protected String tagBackgroundColor = null;
    protected String tagIcon = null;

    protected String onlineExclusiveTagName = null;
    protected String onlineExclusiveTagText = null;

    private boolean selected = false;
    /**
     * Stays -1 until setPosition is called; it is written neither to the parcel nor to JSON.
     */
    private int position = -1;

    private String metaDataCategoryId = null;
    private String metaDataCategoryName = null;
    private String metaDataListId = null;

    private String planManufacturerId = null;
    private String planManufacturer = null;


    public Ekyc2Plan() {
    }

    /**
     * Must read in the same order and with the same types that writeToParcel writes. The type int
     * indexes Type.values(), so an ordinal outside the enum throws ArrayIndexOutOfBoundsException.
     */
    public Ekyc2Plan(Parcel in) {
        type = Type.values()[in.readInt()];
        productId = in.readString();
        validity = in.readString();
        data = in.readString();
        planPartCode = in.readString();
        name = in.readString();
        description = in.readString();
        String s = in.readString();
        // Prices travel as BigDecimal text; parsing goes through double and rounds with DECIMAL32
        // to seven significant digits, so "12.3456789" becomes 12.34568.
        this.priceWithVat = (s != null && !s.isEmpty()) ? BigDecimal.valueOf(Double.parseDouble(s)).round(MathContext.DECIMAL32) : BigDecimal.ZERO;
        // Clamps a negative amount to zero, so -5 reads back as 0.
        this.priceWithVat = this.priceWithVat.doubleValue() < 0 ? BigDecimal.ZERO : this.priceWithVat;
        s = in.readString();
        this.price = (s != null && !s.isEmpty()) ? BigDecimal.valueOf(Double.parseDouble(s)).round(MathContext.DECIMAL32) : BigDecimal.ZERO;
        this.price = this.price.doubleValue() < 0 ? BigDecimal.ZERO : this.price;
        s = in.readString();
        // A parse failure here is swallowed and oldPrice stays null, whereas a bad priceWithVat or
        // price string throws NumberFormatException out of the constructor.
        try {
            this.oldPrice = (s != null && !s.isEmpty()) ? BigDecimal.valueOf(Double.parseDouble(s)).round(MathContext.DECIMAL32) : null;
        } catch (Exception e) {

        }
        tagText = in.readString();
        tagBackgroundColor = in.readString();
        tagIcon = in.readString();
        onlineExclusiveTagName = in.readString();
        onlineExclusiveTagText = in.readString();

        selected = (in.readInt() == 1);
        metaDataCategoryId = in.readString();
        metaDataCategoryName = in.readString();
        metaDataListId = in.readString();

        planManufacturerId = in.readString();
        planManufacturer = in.readString();
    }

    /**
     * typekey must be non-null; a case-insensitive "voice" gives VOICE and every other value gives
     * DATA. Prices follow the same parse, round and clamp steps as the Parcel constructor, so a
     * malformed pricewithvat or price aborts the fill with only the earlier fields set, while a
     * malformed before_discount is ignored.
     */
    protected void fillObject(final String typekey, final JSONObject jsonObject) throws Exception {
        type = typekey.equalsIgnoreCase("voice") ? Type.VOICE : Type.DATA;
        productId = readString(jsonObject, "product_id", true);
        validity = readString(jsonObject, "validity", false);
        data = readString(jsonObject, "data", false);
        planPartCode = readString(jsonObject, "plan_part_code", false);
        name = readString(jsonObject, "name", true);
        description = readString(jsonObject, "description", false);
        // An absent or empty pricewithvat becomes ZERO, which getPriceWithVat later reports as
        // null.
        String s = readString(jsonObject, "pricewithvat", false);
        this.priceWithVat = (s != null && !s.isEmpty()) ? BigDecimal.valueOf(Double.parseDouble(s)).round(MathContext.DECIMAL32) : BigDecimal.ZERO;
        this.priceWithVat = this.priceWithVat.doubleValue() < 0 ? BigDecimal.ZERO : this.priceWithVat;
        s = readString(jsonObject, "price", false);
        this.price = (s != null && !s.isEmpty()) ? BigDecimal.valueOf(Double.parseDouble(s)).round(MathContext.DECIMAL32) : BigDecimal.ZERO;
        this.price = this.price.doubleValue() < 0 ? BigDecimal.ZERO : this.price;
        s = readString(jsonObject, "before_discount", false);
        try {
            // A failed parse leaves oldPrice at its prior value, which is null on a fresh object.
            this.oldPrice = (s != null && !s.isEmpty()) ? BigDecimal.valueOf(Double.parseDouble(s)).round(MathContext.DECIMAL32) : null;
        } catch (Exception ignore) {
        }

        // optJSONObject returns null both when "tag" is absent and when it holds a non-object, so
        // either case leaves the three tag fields unchanged.
        if (jsonObject.optJSONObject("tag") != null) {
            JSONObject tag = jsonObject.getJSONObject("tag");
            tagText = readString(tag, "text", false);
            tagBackgroundColor = readString(tag, "backgroundcolor", false);
            tagIcon = readString(tag, "icon", "", false);
            // Adds a missing leading hash, so "ff0000" becomes "#ff0000"; values that already
            // start with "#" are kept as they are.
            if (tagBackgroundColor != null && !tagBackgroundColor.startsWith("#"))
                tagBackgroundColor = "#".concat(tagBackgroundColor);
        }
        // Same absent-or-non-object guard as the tag block; the online-exclusive fields otherwise
        // stay null.
        if (jsonObject.optJSONObject("tag_online_exclusive") != null) {
            JSONObject tagOnlineExclusive = jsonObject.getJSONObject("tag_online_exclusive");
            onlineExclusiveTagText = readString(tagOnlineExclusive, "text", false);
            onlineExclusiveTagName = readString(tagOnlineExclusive, "name", false);
        }

        metaDataCategoryId = readString(jsonObject, "category_id", false);
        metaDataCategoryName = readString(jsonObject, "category_name", false);
        metaDataListId = readString(jsonObject, "list_id", false);

        planManufacturerId = readString(jsonObject, "manufacturer_id", false);
        planManufacturer = readString(jsonObject, "manufacturer", false);
    }

    /**
     * Uses the keys fillObject reads, except that type is written as its ordinal integer.
     */
    public JSONObject toJSONObject() throws Exception {
        JSONObject planObject = new JSONObject();
        planObject.put("type", type.ordinal());
        planObject.put("product_id", productId);
        planObject.put("validity", validity);
        planObject.put("data", data);
        planObject.put("plan_part_code", planPartCode);
        planObject.put("name", name);
        planObject.put("description", description);

        // Each price is written as BigDecimal text only when non-null, so an unset oldPrice
        // produces no before_discount key.
        if (priceWithVat != null)
            planObject.put("pricewithvat", priceWithVat.toString());
        if (price != null)
            planObject.put("price", price.toString());
        if (oldPrice != null)
            planObject.put("before_discount", oldPrice.toString());

        // The tag object is emitted only when tagText is set, so a colour or icon without text is
        // not written.
        if (tagText != null) {
            JSONObject tag = new JSONObject();
            tag.put("text", tagText);
            tag.put("backgroundcolor", tagBackgroundColor);
            tag.put("icon", tagIcon);
            planObject.put("tag", tag);
        }

        // Likewise gated on onlineExclusiveTagName; the text on its own is not written.
        if (onlineExclusiveTagName != null) {
            JSONObject tagOnlineExclusive = new JSONObject();
            tagOnlineExclusive.put("text", onlineExclusiveTagText);
            tagOnlineExclusive.put("name", onlineExclusiveTagName);
            planObject.put("tag_online_exclusive", tagOnlineExclusive);
        }

        planObject.put("category_id", metaDataCategoryId);
        planObject.put("category_name", metaDataCategoryName);
        planObject.put("list_id", metaDataListId);

        planObject.put("manufacturer_id", planManufacturerId);
        planObject.put("manufacturer", planManufacturer);
        return planObject;
    }

    public Type getType() {
        return type;
    }

    public String getProductId() {
        return productId;
    }

    public String getValidity() {
        return validity;
    }

    public String getPlanPartCode() {
        return planPartCode;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public BigDecimal getPriceWithVat() {
        // Treats a zero amount as absent: ZERO, stored for a missing pricewithvat, comes back as
        // null, as does 0.00 since the test uses doubleValue; null and any non-zero amount pass
        // through.
        return priceWithVat == null || priceWithVat.doubleValue() != 0 ? priceWithVat : null;
    }

    public String getTagText() {
        return tagText;
    }

    public String getTagIcon() {
        return tagIcon;
    }

    public String getTagBackgroundColor() {
        return tagBackgroundColor;
    }

    public String getData() {
        return data;
    }

    public BigDecimal getOldPrice() {
        return oldPrice;
    }

    /**
     * Stores the value without the rounding or clamping applied when parsing.
     */
    public void setPrice(BigDecimal price) {
        this.price = price;
    }


    public String getOnlineExclusiveTagName() {
        return onlineExclusiveTagName;
    }

    public String getOnlineExclusiveTagText() {
        return onlineExclusiveTagText;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getMetaDataCategoryId() {
        return metaDataCategoryId;
    }

    public String getMetaDataCategoryName() {
        return metaDataCategoryName;
    }

    public void setMetaDataCategoryName(String metaDataCategoryName) {
        this.metaDataCategoryName = metaDataCategoryName;
    }

    public String getMetaDataListId() {
        return metaDataListId;
    }

    public void setMetaDataListId(String metaDataListId) {
        this.metaDataListId = metaDataListId;
    }

    public String getPlanManufacturer() {
        return planManufacturer;
    }

    public String getPlanManufacturerId() {
        return planManufacturerId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must mirror the Parcel constructor's read order; a null price is written as a null
        // string and read back as ZERO, so null does not survive a round trip.
        dest.writeInt(type.ordinal());
        dest.writeString(productId);
        dest.writeString(validity);
        dest.writeString(data);
        dest.writeString(planPartCode);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(priceWithVat == null ? null : priceWithVat.toString());
        dest.writeString(price == null ? null : price.toString());
        dest.writeString(oldPrice == null ? null : oldPrice.toString());
        dest.writeString(tagText);
        dest.writeString(tagBackgroundColor);
        dest.writeString(tagIcon);
        dest.writeString(onlineExclusiveTagName);
        dest.writeString(onlineExclusiveTagText);
        dest.writeInt(selected ? 1 : 0);
        dest.writeString(metaDataCategoryId);
        dest.writeString(metaDataCategoryName);
        dest.writeString(metaDataListId);
        dest.writeString(planManufacturerId);
        dest.writeString(planManufacturer);
    }

    /**
     * Returns null here; together with hasAdvanceOptions returning false, a plain plan offers no
     * advance options.
     */
    public PrepaidPlanAdvance getMinAdvance() {
        return null;
    }

    public String getMinAdvancePlanPrice() {
        return null;
    }

    public boolean hasAdvanceOptions() {
        return false;
    }

    /**
     * Immutable pair of a country and its minutes text, both set once in the constructor.
     */
    public static class InternationalMinute {
        private final String country;
        private final String minutesValue;

        public InternationalMinute(String country, String minutesValue) {
            this.country = country;
            this.minutesValue = minutesValue;
        }

        public String getCountry() {
            return country;
        }

        public String getMinutesValue() {
            return minutesValue;
        }
    }
}
