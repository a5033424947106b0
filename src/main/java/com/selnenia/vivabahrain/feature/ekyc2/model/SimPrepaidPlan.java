/*
 * Models a prepaid SIM plan read from a server JSON object. fromJsonObject lets the parent fill
 * the shared plan fields, then parses optional arrays of advance payment options, attributes,
 * links, exclusive deals and footers, skipping any item that fails to parse and sorting each list
 * by its sort order. Attributes are also indexed by lowercased name, and those flagged showOnCard
 * are copied into a card list. toJSONObject writes these lists back, while the Parcel constructor
 * and writeToParcel carry the attribute, card, link, deal and footer lists in one fixed sequence
 * that both sides must share. The nested Attribute type holds one entry of any of these lists and
 * lazily turns its first additional-data string into international minute pairs.
 */
package com.selnenia.vivabahrain.feature.ekyc2.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.feature.eshoponapp.model.PrepaidPlanAdvance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SimPrepaidPlan extends Ekyc2Plan implements Parcelable {

    /**
     * Full attribute list; after JSON parsing it is ordered by sortOrder, and the parcel keeps
     * whatever order it was written in.
     */
    private final ArrayList<Attribute> attributes = new ArrayList<Attribute>();
    /**
     * Attributes with showOnCard set; when built from JSON these are the same objects as in
     * attributes, but the parcel constructor reads them back as separate objects.
     */
    private final ArrayList<Attribute> cardAttributes = new ArrayList<Attribute>();
    private final ArrayList<Attribute> linkAttributes = new ArrayList<Attribute>();
    /**
     * Keyed by the lowercased attribute name; getAttributeByName does no lowercasing, so a lookup
     * with "Data" misses an entry stored under "data".
     */
    private final HashMap<String, Attribute> mapAttributes = new HashMap<String, Attribute>();
    private final ArrayList<Attribute> exclusiveDeals = new ArrayList<Attribute>();
    private final ArrayList<PlanFooter> footers = new ArrayList<PlanFooter>();
    /**
     * Filled only by fromJsonObject and sorted by month count; writeToParcel does not carry it, so
     * a plan rebuilt from a parcel reports no advance options.
     */
    private final ArrayList<PrepaidPlanAdvance> advanceOptions = new ArrayList<PrepaidPlanAdvance>();

    public SimPrepaidPlan() {
    }

    /**
     * Reads the parent fields first, then five count-prefixed sections in the same order
     * writeToParcel writes them: attributes, card attributes, links, exclusive deals, footers.
     */
    public SimPrepaidPlan(Parcel source) {
        super(source);

        int attributeCount = source.readInt();

        for (int i = 0; i < attributeCount; i++) {
            Attribute attribute = new Attribute();

            attribute.attributeID = source.readString();
            attribute.name = source.readString();
            attribute.sortOrder = source.readInt();
            attribute.text = source.readString();
            attribute.icon = source.readString();
            attribute.showOnCard = source.readInt() == 1;

            // Fills the attribute's existing final list in place rather than replacing it.
            source.readStringList(attribute.additionalData);

            this.attributes.add(attribute);

            // Only the main attribute list is indexed; the card copies read below are not put in
            // the map.
            if (attribute.name != null)
                this.mapAttributes.put(attribute.name.toLowerCase(), attribute);
        }

        int cardsCount = source.readInt();
        for (int i = 0; i < cardsCount; i++) {
            Attribute attribute = new Attribute();

            attribute.attributeID = source.readString();
            attribute.name = source.readString();
            attribute.sortOrder = source.readInt();
            attribute.text = source.readString();
            attribute.icon = source.readString();
            attribute.showOnCard = source.readInt() == 1;

            source.readStringList(attribute.additionalData);
            cardAttributes.add(attribute);
        }

        // Links
        int linkCount = source.readInt();
        // Link entries carry only name, sortOrder, text and link, matching the fields
        // writeToParcel writes for them.
        for (int i = 0; i < linkCount; i++) {
            Attribute attribute = new Attribute();

            attribute.name = source.readString();
            attribute.sortOrder = source.readInt();
            attribute.text = source.readString();
            attribute.link = source.readString();

            linkAttributes.add(attribute);
        }

        // Exclusive attributes
        int exclusiveDealsCount = source.readInt();
        // Field order name, text, icon, sortOrder must match the deal section of writeToParcel.
        for (int i = 0; i < exclusiveDealsCount; i++) {
            Attribute attribute = new Attribute();
            attribute.name = source.readString();
            attribute.text = source.readString();
            attribute.icon = source.readString();
            attribute.sortOrder = source.readInt();
            exclusiveDeals.add(attribute);
        }

        int footersCount = source.readInt();
        for (int i = 0; i < footersCount; i++) {
            PlanFooter planFooter = new PlanFooter();
            planFooter.setName(source.readString());
            planFooter.setText(source.readString());
            planFooter.setSortOrder(source.readInt());
            footers.add(planFooter);
        }
    }

    /**
     * The segment string goes unchanged to the parent's fillObject; each optional array below is
     * parsed only when present, so a missing key leaves its list empty.
     */
    public static SimPrepaidPlan fromJsonObject(final String segment, JSONObject jObject) throws Exception {
        SimPrepaidPlan e = new SimPrepaidPlan();
        e.fillObject(segment, jObject);

        // optJSONArray returns null for a missing or non-array value, which skips the section
        // instead of throwing.
        if (jObject.optJSONArray("prepaid_advance_options") != null) {
            JSONArray advanceOptions = jObject.getJSONArray("prepaid_advance_options");
            boolean singleMonthAdded = false;
            for (int j = 0; j < advanceOptions.length(); j++) {
                try {
                    // Each option is priced from the plan's own price; an option that fails to
                    // parse is dropped and the rest continue.
                    PrepaidPlanAdvance planAdvance = PrepaidPlanAdvance.fromJSONObject(e.getPrice(), advanceOptions.getJSONObject(j));
                    if (planAdvance.getCountOfMonths() == 1)
                        singleMonthAdded = true;
                    e.advanceOptions.add(planAdvance);
                } catch (Exception ex) {
                }
            }

            // The default value is with one month
            if (!singleMonthAdded) {
                // Runs when no parsed option covers one month, including an empty array or one
                // where every item failed, so a present array always yields at least one option;
                // for example server options of 3 and 6 months end up as 1, 3, 6 after sorting.
                PrepaidPlanAdvance planAdvance = PrepaidPlanAdvance.createSingleMonth(e.getPrice());
                e.advanceOptions.add(planAdvance);
            }

            // Sort the advance options
            Collections.sort(e.advanceOptions, (p1, p2) -> Integer.compare(p1.getCountOfMonths(), p2.getCountOfMonths()));
        }

        if (jObject.optJSONArray("attributes") != null) {
            JSONArray attributesObject = jObject.getJSONArray("attributes");

            for (int j = 0; j < attributesObject.length(); j++) {
                try {
                    Attribute a = new Attribute(attributesObject.getJSONObject(j));

                    e.attributes.add(a);
                    // A later attribute whose lowercased name matches an earlier one replaces it
                    // in the map, while both stay in the list; for example "Data" then "data"
                    // leaves the second in the map.
                    e.mapAttributes.remove(a.name.toLowerCase());
                    e.mapAttributes.put(a.name.toLowerCase(), a);
                } catch (Exception ex) {
                }
            }

            // Sort the attributes list
            Collections.sort(e.attributes, (p1, p2) -> Integer.compare(p1.getSortOrder(), p2.getSortOrder()));

            // Built after the sort, so card attributes follow the same sortOrder sequence as the
            // main list.
            for (Attribute a : e.attributes) {
                if (a.showOnCard)
                    e.cardAttributes.add(a);
            }
        }

        if (jObject.optJSONArray("links") != null) {
            JSONArray linksObject = jObject.getJSONArray("links");

            for (int j = 0; j < linksObject.length(); j++) {
                try {
                    Attribute a = Attribute.getLinkAttribute(linksObject.getJSONObject(j));
                    e.linkAttributes.add(a);
                } catch (Exception ex) {
                }
            }

            // Sort the attributes list
            Collections.sort(e.linkAttributes, (p1, p2) -> Integer.compare(p1.getSortOrder(), p2.getSortOrder()));
        }

        if (jObject.optJSONArray("exclusive_deals") != null) {
            JSONArray dealsObject = jObject.getJSONArray("exclusive_deals");
            for (int i = 0; i < dealsObject.length(); i++) {
                try {
                    // getDealAttribute never reads sort_order, so every deal sorts as 0 and the
                    // stable Collections.sort keeps the server's order.
                    Attribute a = Attribute.getDealAttribute(dealsObject.getJSONObject(i));
                    e.exclusiveDeals.add(a);
                } catch (Exception ex) {
                }
            }

            // Sort the exclusive deals list
            Collections.sort(e.exclusiveDeals, (p1, p2) -> Integer.compare(p1.getSortOrder(), p2.getSortOrder()));
        }

        if (jObject.optJSONArray("footers") != null) {
            JSONArray footersJson = jObject.getJSONArray("footers");
            for (int k = 0; k < footersJson.length(); k++) {
                try {
                    PlanFooter planFooter = new PlanFooter(footersJson.getJSONObject(k));
                    e.footers.add(planFooter);
                } catch (Exception ex) {
                }
            }

            // Collections.sort is stable, so footers with equal sort orders keep their input
            // order.
            Collections.sort(e.footers, (p1, p2) -> Integer.compare(p1.getSortOrder(), p2.getSortOrder()));
        }

        return e;
    }

    /**
     * The "type" value is used directly as an index into the Type enum values, so a number outside
     * that range throws; VOICE gives the "voice" segment and every other type gives "data".
     */
    public static SimPrepaidPlan createObject(JSONObject jObject) throws Exception {
        Integer type = readInteger(jObject, "type", true);
        Ekyc2Plan.Type mType = Ekyc2Plan.Type.values()[type];
        String segment;
        if (mType.equals(Type.VOICE)) {
            segment = "voice";
        } else
            segment = "data";
        return fromJsonObject(segment, jObject);
    }

    /**
     * Empty lists are written as empty arrays, not omitted; reading the output back through
     * fromJsonObject turns an empty prepaid_advance_options array into a single one-month option.
     * Card attributes are not written and are rebuilt from each attribute's showoncard flag on
     * reading.
     */
    public JSONObject toJSONObject() throws Exception {
        JSONObject jObject = super.toJSONObject();

        JSONArray attributes = new JSONArray();
        for (Attribute a : this.attributes) {
            JSONObject attributeJson = new JSONObject();

            attributeJson.put("attribute_id", a.attributeID);
            attributeJson.put("name", a.name);
            attributeJson.put("sort_order", a.sortOrder);
            attributeJson.put("text", a.text);
            attributeJson.put("icon", a.icon);
            attributeJson.put("showoncard", a.showOnCard ? 1 : 0);

            JSONArray additionalDataArray = new JSONArray();
            // Each string is wrapped as an object with a "data" key, the shape the Attribute JSON
            // constructor reads back.
            for (String ad : a.additionalData)
                additionalDataArray.put(new JSONObject().put("data", ad));

            attributeJson.put("additional_data", additionalDataArray);
            attributes.put(attributeJson);
        }
        jObject.put("attributes", attributes);

        JSONArray advanceOptions = new JSONArray();
        for (PrepaidPlanAdvance a : this.advanceOptions)
            advanceOptions.put(a.toJSONObject());
        jObject.put("prepaid_advance_options", advanceOptions);

        JSONArray links = new JSONArray();
        for (Attribute a : this.linkAttributes) {
            JSONObject attributeJson = new JSONObject();

            attributeJson.put("name", a.name);
            attributeJson.put("sort_order", a.sortOrder);
            attributeJson.put("text", a.text);
            attributeJson.put("link", a.link);

            links.put(attributeJson);
        }
        jObject.put("links", links);

        JSONArray deals = new JSONArray();
        for (Attribute a : this.exclusiveDeals) {
            JSONObject attributeJson = new JSONObject();

            attributeJson.put("name", a.name);
            attributeJson.put("text", a.text);
            // Written under "image", the key getDealAttribute reads; the stored icon already
            // carries the base prefix, and the "http" check there keeps it from being prefixed
            // twice.
            attributeJson.put("image", a.icon);

            deals.put(attributeJson);
        }
        jObject.put("exclusive_deals", deals);

        JSONArray footersJson = new JSONArray();
        for (PlanFooter footer : this.footers) {
            JSONObject footerObject = new JSONObject();
            footerObject.put("name", footer.getName());
            footerObject.put("text", footer.getText());
            footerObject.put("sort_order", footer.getSortOrder());
            footersJson.put(footerObject);
        }
        jObject.put("footers", footersJson);

        return jObject;
    }

    @Override
    public boolean hasAdvanceOptions() {
        return !advanceOptions.isEmpty();
    }

    @Override
    public String getMinAdvancePlanPrice() {
        // Linear scan for the lowest per-month value; on a tie the earlier option wins, which
        // after sorting is the one with fewer months. With one month at 5.000 and three months at
        // 4.500 per month, the three-month option's price string is returned.
        if (!hasAdvanceOptions())
            return null;
        PrepaidPlanAdvance min = null;
        for (PrepaidPlanAdvance p : advanceOptions) {
            if (min == null || p.getPricePerMonthValue().compareTo(min.getPricePerMonthValue()) < 0)
                min = p;
        }
        return min.getPricePerMonth();
    }

    @Override
    public PrepaidPlanAdvance getMinAdvance() {
        if (!hasAdvanceOptions())
            return null;
        PrepaidPlanAdvance min = null;
        for (PrepaidPlanAdvance p : advanceOptions) {
            if (min == null || p.getPricePerMonthValue().compareTo(min.getPricePerMonthValue()) < 0)
                min = p;
        }
        return min;
    }

    public ArrayList<PrepaidPlanAdvance> getAdvanceOptions() {
        // Returns the live list, so changes by the caller alter the plan; the getters below do the
        // same for their lists.
        return advanceOptions;
    }

    public ArrayList<Attribute> getAttributes() {
        return this.attributes;
    }

    public Attribute getAttributeByName(String name) {
        // Exact-key lookup in the lowercased map, so the name must already be lowercase to match.
        return this.mapAttributes.get(name);
    }

    public ArrayList<Attribute> getExclusiveDeals() {
        return this.exclusiveDeals;
    }

    public ArrayList<Attribute> getCardAttributes() {
        return this.cardAttributes;
    }

    public ArrayList<Attribute> getLinkAttributes() {
        return this.linkAttributes;
    }

    /**
     * Joins deal texts with ", " and puts the given separator before the last one; with texts A,
     * B, C and "and" this gives "A, B and C", two deals give "A and B", one gives "A" and none
     * gives an empty string.
     */
    public String toStringExclusiveDeals(String lastSeparator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < this.exclusiveDeals.size(); i++) {
            Attribute a = this.exclusiveDeals.get(i);

            if (sb.length() != 0)
                sb.append(i == this.exclusiveDeals.size() - 1 ? " " + lastSeparator + " " : ", ");
            sb.append(a.text);
        }

        return sb.toString();
    }

    public ArrayList<PlanFooter> getFooters() {
        return footers;
    }

    /**
     * Writes the parent fields first, then each section as a count followed by its entries; this
     * order is what the Parcel constructor reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(attributes.size());
        for (Attribute attribute : attributes) {
            dest.writeString(attribute.attributeID);
            dest.writeString(attribute.name);
            dest.writeInt(attribute.sortOrder);
            dest.writeString(attribute.text);
            dest.writeString(attribute.icon);
            dest.writeInt(attribute.showOnCard ? 1 : 0);

            // Paired with readStringList in the Parcel constructor.
            dest.writeStringList(attribute.additionalData);
        }

        // Card attributes are written in full again rather than as references into the main list.
        dest.writeInt(cardAttributes.size());
        for (Attribute attribute : cardAttributes) {
            dest.writeString(attribute.attributeID);
            dest.writeString(attribute.name);
            dest.writeInt(attribute.sortOrder);
            dest.writeString(attribute.text);
            dest.writeString(attribute.icon);
            dest.writeInt(attribute.showOnCard ? 1 : 0);

            dest.writeStringList(attribute.additionalData);
        }

        dest.writeInt(linkAttributes.size());
        for (Attribute attribute : linkAttributes) {
            dest.writeString(attribute.name);
            dest.writeInt(attribute.sortOrder);
            dest.writeString(attribute.text);
            dest.writeString(attribute.link);
        }

        dest.writeInt(exclusiveDeals.size());
        for (Attribute attribute : exclusiveDeals) {
            dest.writeString(attribute.name);
            dest.writeString(attribute.text);
            dest.writeString(attribute.icon);
            dest.writeInt(attribute.sortOrder);
        }

        dest.writeInt(footers.size());
        for (PlanFooter planFooter : footers) {
            dest.writeString(planFooter.getName());
            dest.writeString(planFooter.getText());
            dest.writeInt(planFooter.getSortOrder());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SimPrepaidPlan> CREATOR = new Creator<SimPrepaidPlan>() {
        @Override
        public SimPrepaidPlan createFromParcel(Parcel source) {
            return new SimPrepaidPlan(source);
        }

        @Override
        public SimPrepaidPlan[] newArray(int size) {
            return new SimPrepaidPlan[size];
        }
    };

    /**
     * One entry of the attribute, card, link or deal lists; each factory or parcel section fills
     * only its own subset of these fields.
     */
    public static class Attribute {
        private String attributeID = null;
        private String name = null;
        private int sortOrder = 0;
        private String text = null;
        private String icon = null;
        private String link = null;
        private boolean showOnCard = false;
        /**
         * Final so the Parcel constructor can fill it through readStringList and the JSON
         * constructor can append to it.
         */
        private final ArrayList<String> additionalData = new ArrayList<String>();
        /**
         * Cache for getInternationalMinutesData, built on the first call.
         */
        private ArrayList<Ekyc2Plan.InternationalMinute> internationalMinutes = null;

        /**
         * Used by the factory methods and the Parcel constructor, which set fields directly.
         */
        private Attribute() {
        }

        public Attribute(JSONObject jsonObject) throws Exception {
            this.attributeID = StcObject.readString(jsonObject, "attribute_id", false);
            // A missing attribute_id becomes an empty string so later code never sees null here.
            this.attributeID = this.attributeID == null ? "" : this.attributeID;

            this.name = StcObject.readString(jsonObject, "name", true);
            this.sortOrder = StcObject.readInteger(jsonObject, "sort_order", 0, false);
            this.text = StcObject.readString(jsonObject, "text", true);
            this.icon = StcObject.readString(jsonObject, "icon", false);
            this.showOnCard = StcObject.readBoolean(jsonObject, "showoncard", false);

            // A failure partway through keeps the entries added so far and drops the rest, while
            // the attribute itself is still created.
            try {
                JSONArray additionalData = jsonObject.optJSONArray("additional_data");
                if (additionalData != null) {
                    for (int i = 0; i < additionalData.length(); i++) {
                        JSONObject adjObject = additionalData.getJSONObject(i);
                        this.additionalData.add(adjObject.getString("data"));
                    }
                }
            } catch (Exception ignore) {
            }
        }

        private static Attribute getDealAttribute(JSONObject dealObject) throws Exception {
            Attribute a = new Attribute();
            a.name = StcObject.readString(dealObject, "name", true);
            a.text = StcObject.readString(dealObject, "text", true);
            a.icon = StcObject.readString(dealObject, "image", false);
            // Relative image paths get a fixed base address prepended; values already starting
            // with "http" are kept as they are.
            if (a.icon != null)
                a.icon = a.icon.startsWith("http") ? a.icon : "https://store.example/" + a.icon;
            return a;
        }

        private static Attribute getLinkAttribute(JSONObject linkObject) throws Exception {
            Attribute a = new Attribute();
            a.name = StcObject.readString(linkObject, "name", true);
            a.text = StcObject.readString(linkObject, "text", true);
            a.link = StcObject.readString(linkObject, "link", false);
            a.sortOrder = StcObject.readInteger(linkObject, "sort_order", 0, false);
            return a;
        }

        public String getName() {
            return name;
        }

        public int getSortOrder() {
            return sortOrder;
        }

        public String getText() {
            return text;
        }

        public String getIcon() {
            return icon;
        }

        public String getLink() {
            return link;
        }

        // International minutes
        public boolean hasAdditionalData() {
            return !this.additionalData.isEmpty();
        }

        /**
         * Splits the first additional-data entry on '|' and returns the part before it only when
         * the split yields at least two parts; "Countries|IN:100,PK:50" gives "Countries", while
         * "IN:100" and "Title|" give null because split drops trailing empty parts.
         */
        public String getAdditionalDataTitle() {
            if (!hasAdditionalData())
                return null;
            String adjData = this.additionalData.get(0);
            String[] arr = adjData.split("\\|");
            if (arr.length <= 1)
                return null;
            return arr[0];
        }

        /**
         * Takes the part after the first '|' (or the whole entry when there is none), splits it on
         * ',' and then each piece on ':', skipping pieces without a colon;
         * "Countries|IN:100,PK:50" yields the pairs (IN, 100) and (PK, 50). Only the first
         * additional-data entry is used, and a third '|' part is ignored.
         */
        public ArrayList<Ekyc2Plan.InternationalMinute> getInternationalMinutesData() {
            if (!hasAdditionalData())
                return null;
            if (this.internationalMinutes != null)
                return this.internationalMinutes;
            // The cache is assigned before parsing, so later calls return this same list instance.
            this.internationalMinutes = new ArrayList<Ekyc2Plan.InternationalMinute>();
            String adjData = this.additionalData.get(0);
            String[] arr = adjData.split("\\|");
            if (arr.length == 0)
                return null;
            String arrayValue = arr.length == 1 ? arr[0] : arr[1];
            arr = arrayValue.split(",");
            for (String attribute : arr) {
                String[] attributes = attribute.split(":");
                if (attributes.length > 1) {
                    Ekyc2Plan.InternationalMinute minute = new Ekyc2Plan.InternationalMinute(attributes[0], attributes[1]);
                    this.internationalMinutes.add(minute);
                }
            }
            return this.internationalMinutes;
        }

    }
}
