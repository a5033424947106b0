/*
 * Holds one plan's type, identity, price, display tag and a list of named attributes, and converts
 * it to and from JSON and Parcels. createObject(String, JSONObject) does the parsing.
 * createObject(JSONObject) is the inverse of toJSONObject, which stores the type as an ordinal
 * rather than a word. Attributes are held twice: in input order in a list and by lower-cased name
 * in a map. The JSON parser and the Parcel constructor always fill both together.
 */
package com.selnenia.vivabahrain.feature.ekyc.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Plan extends StcObject implements Parcelable {

    /**
     * Only VOICE or DATA, and createObject maps any type string other than "voice" to DATA.
     */
    private Type type = Type.VOICE;
    private String productId = null;
    private String validity = null;
    private String planPartCode = null;
    private String name = null;
    private String description = null;
    private String price = null;
    private String tagText = null;
    private String tagBackgroundColor = null;

    /**
     * The list keeps every parsed entry in order, including repeated names. The map is keyed by
     * lower-cased name, so for a repeated name the last entry wins there.
     */
    private final ArrayList<Attribute> attributes = new ArrayList<>();
    private final HashMap<String, Attribute> mapAttributes = new HashMap<>();

    public Plan() {
    }

    /**
     * Reads in the order writeToParcel writes: nine scalar fields, then a count, then four strings
     * per attribute, rebuilding the name map as it goes.
     */
    public Plan(Parcel in) {
        type = Type.values()[in.readInt()];
        productId = in.readString();
        validity = in.readString();
        planPartCode = in.readString();
        name = in.readString();
        description = in.readString();
        price = in.readString();
        tagText = in.readString();
        tagBackgroundColor = in.readString();

        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            Attribute attribute = new Attribute();
            attribute.attributeID = in.readString();
            attribute.name = in.readString();
            attribute.sortOrder = in.readString();
            attribute.text = in.readString();
            attributes.add(attribute);
            mapAttributes.put(attribute.name.toLowerCase(), attribute);
        }
    }

    /**
     * Parses a plan from JSON, with the type given separately: "Voice" or "VOICE" give VOICE, and
     * any other string gives DATA. The tag object and the attributes array are optional.
     * Exceptions from the plan's own fields propagate, while a bad attribute entry is skipped on
     * its own.
     */
    public static Plan createObject(String type, JSONObject object) throws Exception {
        Plan plan = new Plan();
        plan.type = type.equalsIgnoreCase("voice") ? Type.VOICE : Type.DATA;
        plan.productId = readString(object, "product_id", true);
        plan.validity = readString(object, "validity", false);
        plan.planPartCode = readString(object, "plan_part_code", false);
        plan.name = readString(object, "name", true);
        plan.description = readString(object, "description", false);
        plan.price = readString(object, "price", true);

        // tag
        if (object.optJSONObject("tag") != null) {
            final JSONObject tag = object.getJSONObject("tag");
            plan.tagText = readString(tag, "text", false);
            plan.tagBackgroundColor = readString(tag, "backgroundcolor", false);
            // Colours are made to start with '#': "abc123" becomes "#abc123", while "#abc123" is
            // kept as is.
            if (plan.tagBackgroundColor != null && !plan.tagBackgroundColor.startsWith("#")) {
                plan.tagBackgroundColor = "#" + plan.tagBackgroundColor;
            }
        }

        // attribute
        if (object.optJSONArray("attributes") != null) {
            final JSONArray attributes = object.getJSONArray("attributes");
            for (int i = 0; i < attributes.length(); i++) {
                // Each entry has its own try block, so one malformed attribute is dropped and the
                // rest still load.
                try {
                    final Attribute attribute = new Attribute(attributes.getJSONObject(i));
                    plan.attributes.add(attribute);
                    // Keys are lower-cased, so "Data" and "data" share one map entry while both
                    // remain in the list.
                    if (plan.mapAttributes.containsKey(attribute.name.toLowerCase()))
                        plan.mapAttributes.remove(attribute.name.toLowerCase());
                    plan.mapAttributes.put(attribute.name.toLowerCase(), attribute);
                } catch (Exception ignore) {}
            }
        }
        return plan;
    }

    /**
     * Inverse of toJSONObject. The stored ordinal is turned back into "voice" or "data" so the
     * string-typed parser can be reused, for example 1 gives DATA. An ordinal outside Type's range
     * throws.
     */
    public static Plan createObject(JSONObject object) throws Exception {
        final String type = Type.values()[readInteger(object, "type", true)].equals(Type.VOICE) ? "voice" : "data";
        return createObject(type, object);
    }

    /**
     * The attributes array is always written, empty when there are none, and the tag only when
     * tagText is set. Null strings are left out because org.json removes a key put with null.
     */
    public JSONObject toJSONObject() throws Exception {
        JSONObject object = new JSONObject();
        object.put("type", type.ordinal());
        object.put("product_id", productId);

        // attribute
        JSONArray attributes = new JSONArray();
        for (Attribute attribute : this.attributes) {
            JSONObject tempAttribute = new JSONObject();
            tempAttribute.put("attribute_id", attribute.attributeID);
            tempAttribute.put("name", attribute.name);
            tempAttribute.put("sort_order", attribute.sortOrder);
            tempAttribute.put("text", attribute.text);
            attributes.put(tempAttribute);
        }

        object.put("attributes", attributes);
        object.put("validity", validity);
        object.put("plan_part_code", planPartCode);
        object.put("name", name);
        object.put("description", description);
        object.put("price", price);

        // tag
        if (tagText != null) {
            JSONObject tag = new JSONObject();
            tag.put("text", tagText);
            tag.put("backgroundcolor", tagBackgroundColor);
            object.put("tag", tag);
        }

        return object;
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

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getTagText() {
        return tagText;
    }

    public String getTagBackgroundColor() {
        return tagBackgroundColor;
    }

    public ArrayList<Attribute> getAttributes() {
        return attributes;
    }

    /**
     * Looks the key up exactly as given, while stored keys are lower-cased, so callers must pass a
     * lower-case name. An unknown name gives null.
     */
    public Attribute getAttributeByName(String name) {
        return mapAttributes.get(name);
    }

    public static final Creator<Plan> CREATOR = new Creator<Plan>() {
        @Override
        public Plan createFromParcel(Parcel in) {
            return new Plan(in);
        }

        @Override
        public Plan[] newArray(int size) {
            return new Plan[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must mirror the Parcel constructor. The attribute count is written before the attributes so
     * the reader knows how many groups of four strings follow.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(type.ordinal());
        parcel.writeString(productId);
        parcel.writeString(validity);
        parcel.writeString(planPartCode);
        parcel.writeString(name);
        parcel.writeString(description);
        parcel.writeString(price);
        parcel.writeString(tagText);
        parcel.writeString(tagBackgroundColor);

        parcel.writeInt(attributes.size());
        for (Attribute attribute : this.attributes) {
            parcel.writeString(attribute.attributeID);
            parcel.writeString(attribute.name);
            parcel.writeString(attribute.sortOrder);
            parcel.writeString(attribute.text);
        }
    }

    public enum Type {
        VOICE,
        DATA
    }

    /**
     * Values are set only by Plan's JSON and Parcel code and are read-only to everyone else.
     */
    public static class Attribute {
        private String attributeID = null;
        private String name = null;
        private String sortOrder = null;
        private String text = null;

        private Attribute() {
        }

        /**
         * A missing attribute_id or sort_order becomes an empty string, so neither is null after
         * parsing from JSON.
         */
        private Attribute(JSONObject object) throws Exception {
            attributeID = readString(object, "attribute_id", false);
            attributeID = (attributeID == null) ? "" : attributeID;
            name = readString(object, "name", true);
            sortOrder = readString(object, "sort_order", false);
            sortOrder = (sortOrder == null) ? "" : sortOrder;
            text = readString(object, "text", true);
        }

        public String getAttributeID() {
            return attributeID;
        }

        public String getName() {
            return name;
        }

        public String getSortOrder() {
            return sortOrder;
        }

        public String getText() {
            return text;
        }
    }
}
