/*
 * Models a postpaid SIM plan offer: it extends Ekyc2Plan with a contract code and duration, a
 * popular flag, and sorted lists of benefits, link entries, exclusive deals and footers.
 * fromJsonObject, or createObject, which picks a scope from a type index, first fills the base
 * fields and then parses each list, dropping entries that fail and sorting the rest by sort order.
 * toJSONObject writes the data back under the same keys it reads. writeToParcel and the Parcel
 * constructor carry the plan between Android components, and they must keep exactly the same field
 * order. The nested Benefit class holds plain benefits, link entries and deals, and each kind
 * fills a different subset of its fields.
 */
package com.selnenia.vivabahrain.feature.ekyc2.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class SimPostpaidPlan extends Ekyc2Plan implements Parcelable{

    /**
     * One row of plan content. The JSON constructor fills plain benefits, getLinkBenefit fills
     * link entries (name, text, sort order, link), and getDealBenefit fills deals (name, text,
     * image, sort order); fields a kind does not read stay null, 0 or false.
     */
    public static class Benefit
    {
        private String name = null;
        private String oldValue = null;
        private String value = null;
        private String icon = null;
        private int sortOrder = 0;
        private String link = null;
        private boolean showOnCard = false;
        /**
         * Raw strings taken from the "data" key of each "additional_data" entry; only the first
         * one is ever parsed by the getters below.
         */
        private final ArrayList<String> additionalData;
        /**
         * Lazily built cache for getInternationalMinutesData; it is not parcelled or written to
         * JSON, so it is rebuilt from additionalData on first use.
         */
        private ArrayList<InternationalMinute> internationalMinutes = null;



        /**
         * Used by the factories and the Parcel constructor, which set fields directly.
         * additionalData must still be created here because the parcel reader fills this existing
         * list in place.
         */
        private Benefit()
        {
            additionalData = new ArrayList<>();
        }

        public Benefit(JSONObject jsonObject) throws Exception {
            additionalData = new ArrayList<>();
            // Only "name" is passed as required; the other keys may be absent and then keep their
            // defaults.
            name = readString(jsonObject, "name", true);
            oldValue = readString(jsonObject, "old_value", false);
            value = readString(jsonObject, "value", false);
            icon = readString(jsonObject, "icon", false);
            sortOrder = readInteger(jsonObject, "sort_order", 0, false);
            showOnCard = readBoolean(jsonObject,"showoncard",false);

            // The try wraps the whole loop, so an entry without a "data" string stops reading at
            // that point but keeps the strings already added, and the benefit itself is still
            // built.
            try
            {

                JSONArray additionDataArray = jsonObject.optJSONArray("additional_data");
                if(additionDataArray != null)
                {
                    for(int i=0;i<additionDataArray.length(); i++)
                    {
                        JSONObject json = additionDataArray.getJSONObject(i);
                        additionalData.add(json.getString("data"));
                    }
                }
            }
            catch(Exception ex)
            {
            }

        }

        /**
         * Deals use "text" for the value and "image" for the icon, unlike plain benefits, which
         * use "value" and "icon".
         */
        public static Benefit getDealBenefit(JSONObject jsonObject)  throws Exception
        {
            Benefit benefit = new Benefit();
            benefit.name = readString(jsonObject, "name", true);
            benefit.value = readString(jsonObject, "text", false);
            benefit.icon = readString(jsonObject, "image", false);
            benefit.sortOrder = readInteger(jsonObject, "sort_order", 0, false);
            if(benefit.icon != null)
            {
                // A relative image path such as "img/a.png" gets a fixed shop base address in
                // front of it, while anything starting with "http" is kept as it is.
                benefit.icon = benefit.icon.startsWith("http") ? benefit.icon : "https://shop.vendor.example/"+benefit.icon;
            }
            return benefit;
        }

        public static Benefit getLinkBenefit(JSONObject jsonObject)  throws Exception
        {
            Benefit benefit = new Benefit();
            benefit.name = readString(jsonObject, "name", true);
            benefit.value = readString(jsonObject, "text", false);
            benefit.sortOrder = readInteger(jsonObject, "sort_order", 0, false);
            benefit.link = readString(jsonObject, "link", false);
            return benefit;
        }

        public String getIcon() {
            return icon;
        }

        public String getName() {
            return name;
        }

        public String getOldValue() {
            return oldValue;
        }

        public String getValue() {
            return value;
        }

        public int getSortOrder() {
            return sortOrder;
        }

        public String getLink() {
            return link;
        }

        /**
         * Every getter that parses additional data checks this first, so an empty list returns
         * null before any index into it.
         */
        public boolean hasAdditionalData()
        {
            return additionalData.size() > 0;
        }

        /**
         * Returns the text before the first "|" only when a "|" splits the string into at least
         * two parts: "Calls|US:100" gives "Calls", while "US:100" gives null.
         */
        public String getAdditionalDataTitle()
        {
            if(!hasAdditionalData())
            {
                return null;
            }
            String data = additionalData.get(0);
            String[] parts = data.split("\\|");
            if(parts.length > 1)
            {
                return parts[0];
            }
            return null;
        }

        // Additional data is "entries" or "title|entries", entries being comma separated "key:value" pairs.
        public ArrayList<InternationalMinute> getInternationalMinutesData()
        {
            if(!hasAdditionalData())
            {
                return null;
            }
            // After the first successful build, the same list instance is returned on every later
            // call.
            if(internationalMinutes != null)
            {
                return internationalMinutes;
            }
            internationalMinutes = new ArrayList<>();
            String data = additionalData.get(0);
            String[] parts = data.split("\\|");
            if(parts.length == 0)
            {
                return null;
            }
            // With no "|", the whole string holds the entries. Otherwise the second part does, and
            // any third part is ignored.
            if(parts.length == 1)
            {
                data = parts[0];
            }
            else
            {
                data = parts[1];
            }
            // Example: "Calls|US:100,UK:50,bad" yields entries ("US","100") and ("UK","50"). "bad"
            // has no ":" and is skipped, and "A:1:2" keeps only "A" and "1".
            String[] items = data.split(",");
            for(String item : items)
            {
                String values[] = item.split(":");
                if(values.length > 1)
                {
                    InternationalMinute im = new InternationalMinute(values[0], values[1]);
                    internationalMinutes.add(im);
                }
            }
            return internationalMinutes;
        }
    }




    private String contractPartCode = null;
    private String contractDuration = null;
    private boolean popular = false;
    /**
     * Sorted by sort order; cardBenefits holds the same Benefit objects for those flagged
     * showoncard.
     */
    private final ArrayList<Benefit> benefits = new ArrayList<>();
    private final ArrayList<Benefit> cardBenefits = new ArrayList<>();
    private final ArrayList<Benefit> linkBenefits = new ArrayList<>();
    private final ArrayList<Benefit> exclusiveDeals = new ArrayList<>();
    private final ArrayList<PlanFooter> footers = new ArrayList<>();

    public SimPostpaidPlan()
    {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, and the super call must consume
     * the base fields first. A mismatch shifts every later read.
     */
    public SimPostpaidPlan(Parcel inparcel) {
        super(inparcel);
        contractPartCode = inparcel.readString();
        contractDuration = inparcel.readString();
        popular = inparcel.readInt() == 1;

        int count = inparcel.readInt();
        for(int i=0; i<count; i++)
        {
            // Card benefits are read into new objects, so after unparcelling they are separate
            // copies rather than shared references into benefits.
            Benefit item = new Benefit();
            item.name = inparcel.readString();
            item.oldValue = inparcel.readString();
            item.value = inparcel.readString();
            item.icon = inparcel.readString();
            item.sortOrder = inparcel.readInt();
            item.showOnCard = inparcel.readInt() == 1;
            inparcel.readStringList(item.additionalData);
            benefits.add(item);
        }

        count = inparcel.readInt();
        for(int i=0; i<count; i++)
        {
            Benefit item = new Benefit();
            item.name = inparcel.readString();
            item.oldValue = inparcel.readString();
            item.value = inparcel.readString();
            item.icon = inparcel.readString();
            item.sortOrder = inparcel.readInt();
            item.showOnCard = inparcel.readInt() == 1;
            inparcel.readStringList(item.additionalData);
            cardBenefits.add(item);
        }

        count = inparcel.readInt();
        for(int i=0; i<count; i++)
        {
            // Link entries carry only name, value, sort order and link, in this order, which
            // matches the writer.
            Benefit item = new Benefit();
            item.name = inparcel.readString();
            item.value = inparcel.readString();
            item.sortOrder = inparcel.readInt();
            item.link = inparcel.readString();
            linkBenefits.add(item);
        }

        count = inparcel.readInt();
        for(int i=0; i<count; i++)
        {
            Benefit deal = new Benefit();
            deal.name = inparcel.readString();
            deal.value = inparcel.readString();
            deal.icon = inparcel.readString();
            deal.sortOrder = inparcel.readInt();
            exclusiveDeals.add(deal);
        }



        count = inparcel.readInt();
        for(int i=0; i<count; i++)
        {
            PlanFooter footer = new PlanFooter();
            footer.setName(inparcel.readString());
            footer.setText(inparcel.readString());
            footer.setSortOrder(inparcel.readInt());
            footers.add(footer);
        }


    }

    public static SimPostpaidPlan fromJsonObject(String type, JSONObject jsonObject) throws Exception
    {
        SimPostpaidPlan plan = new SimPostpaidPlan();
        // The base fields are filled before the subclass fields. "contract_part_code" is required,
        // so a missing value makes the whole plan fail.
        plan.fillObject(type, jsonObject);

        plan.contractPartCode = readString(jsonObject, "contract_part_code", true);
        plan.contractDuration = readString(jsonObject, "contract_duration", false);
        // The key is spelled "poplar" here and in toJSONObject; only the integer 1 sets the flag.
        plan.popular = readInteger(jsonObject, "poplar", 0, false) == 1;

        if(jsonObject.optJSONArray("benefits") != null)
        {
            JSONArray benefitArray = jsonObject.getJSONArray("benefits");
            for(int i=0; i<benefitArray.length(); i++)
            {
                // A benefit that fails to parse, for instance one without "name", is dropped, and
                // the remaining entries are still read.
                try
                {
                    Benefit benefit = new Benefit(benefitArray.getJSONObject(i));
                    plan.benefits.add(benefit);
                }
                catch (Exception ex)
                {
                }
            }
            // Collections.sort is stable, so benefits with equal sort orders keep their JSON
            // order.
            Collections.sort(plan.benefits, (item1, item2) -> {
                Integer order1 = item1.getSortOrder();
                Integer order2 = item2.getSortOrder();
                return order1.compareTo(order2);
            });


            // Card benefits are picked after sorting, so they inherit the sorted order.
            for(Benefit b : plan.benefits) {


                if(b.showOnCard)
                    plan.cardBenefits.add(b);
            }

        }



        if(jsonObject.optJSONArray("links") != null)
        {
            JSONArray linksArray = jsonObject.getJSONArray("links");
            for(int i=0; i<linksArray.length(); i++)
            {
                try
                {
                    Benefit link = Benefit.getLinkBenefit(linksArray.getJSONObject(i));
                    plan.linkBenefits.add(link);
                }
                catch (Exception ex)
                {
                }
            }
            Collections.sort(plan.linkBenefits, (item1, item2) -> {
                Integer order1 = item1.getSortOrder();
                Integer order2 = item2.getSortOrder();
                return order1.compareTo(order2);
            });
        }


        if(jsonObject.optJSONArray("exclusive_deals") != null)
        {
            // Reads the "exclusive_deals" array; the local name is reused from the links block.
            JSONArray linksArray = jsonObject.getJSONArray("exclusive_deals");

            for(int i=0; i<linksArray.length(); i++)
            {
                try
                {
                    Benefit deal = Benefit.getDealBenefit(linksArray.getJSONObject(i));
                    plan.exclusiveDeals.add(deal);
                }
                catch (Exception ex)
                {
                }
            }
            Collections.sort(plan.exclusiveDeals, (item1, item2) -> {
                Integer order1 = item1.getSortOrder();
                Integer order2 = item2.getSortOrder();
                return order1.compareTo(order2);
            });
        }


        if(jsonObject.optJSONArray("footers") != null)
        {
            JSONArray footersArray = jsonObject.getJSONArray("footers");
            for(int i=0; i<footersArray.length(); i++)
            {
                try
                {
                    PlanFooter footer = new PlanFooter(footersArray.getJSONObject(i));
                    plan.footers.add(footer);
                }
                catch (Exception ex)
                {
                }
            }
            // Footers are ordered by their own getSortOrder, like the other lists.
            Collections.sort(plan.footers, (item1, item2) -> {
                Integer order1 = item1.getSortOrder();
                Integer order2 = item2.getSortOrder();
                return order1.compareTo(order2);
            });
        }


        return plan;
    }

    /**
     * The "type" integer indexes Type.values(), so a value outside its range throws. VOICE maps to
     * the "voice" scope, and every other type maps to "data".
     */
    public static SimPostpaidPlan createObject(JSONObject jsonObject) throws Exception {
        Type type = Type.values()[readInteger(jsonObject,"type", true)];
        String scope = type.equals(Type.VOICE) ? "voice" : "data";
        return fromJsonObject(scope, jsonObject);
    }

    @Override
    public JSONObject toJSONObject() throws Exception {
        // cardBenefits is not written because it is rebuilt from the "showoncard" values when the
        // JSON is parsed again.
        JSONObject obj = super.toJSONObject();
        obj.put("contract_part_code", contractPartCode);
        obj.put("contract_duration", contractDuration);
        obj.put("poplar", popular ? 1 : 0);
        JSONArray benefitArray = new JSONArray();
        for(Benefit benefit : benefits)
        {
            JSONObject benefitObj = new JSONObject();
            benefitObj.put("name", benefit.name);
            benefitObj.put("old_value", benefit.oldValue);
            benefitObj.put("value", benefit.value);
            benefitObj.put("icon", benefit.icon);
            // The flag is written as 1 or 0, which readBoolean must accept when this JSON is read
            // back.
            benefitObj.put("showoncard", benefit.showOnCard ? 1 : 0);
            benefitObj.put("sort_order", benefit.sortOrder);
            JSONArray addDataArray = new JSONArray();
            for(String s : benefit.additionalData)
            {
                // Each string is wrapped as {"data": s}, the shape the Benefit constructor reads.
                addDataArray.put(new JSONObject().put("data", s));
            }
            benefitObj.put("additional_data", addDataArray);
            benefitArray.put(benefitObj);
        }
        obj.put("benefits", benefitArray);

        JSONArray linksArray = new JSONArray();
        for(Benefit link : linkBenefits)
        {
            JSONObject o = new JSONObject();
            o.put("name", link.name);
            o.put("text", link.value);
            o.put("link", link.link);
            o.put("sort_order", link.sortOrder);
            linksArray.put(o);
        }
        obj.put("links", linksArray);



        JSONArray dealsArray = new JSONArray();
        for(Benefit deal : exclusiveDeals)
        {
            JSONObject o = new JSONObject();
            o.put("name", deal.name);
            o.put("text", deal.value);
            o.put("image", deal.icon);
            o.put("sort_order", deal.sortOrder);
            dealsArray.put(o);
        }
        obj.put("exclusive_deals", dealsArray);

        // The tag object is written only when tagText is set; its three values come from the base
        // class.
        if(tagText != null)
        {
            JSONObject tagObj = new JSONObject();
            tagObj.put("text", tagText);
            tagObj.put("backgroundcolor", tagBackgroundColor);
            tagObj.put("icon", tagIcon);
            obj.put("tag", tagObj);
        }



        JSONArray footersArray = new JSONArray();
        for(PlanFooter footer : footers)
        {
            JSONObject o = new JSONObject();
            o.put("name", footer.getName());
            o.put("text", footer.getText());
            o.put("sort_order", footer.getSortOrder());
            footersArray.put(o);
        }
        obj.put("footers", footersArray);

        return obj;
    }

    public ArrayList<Benefit> getBenefits() {
        return benefits;
    }
    public ArrayList<Benefit> getLinkBenefits() {
        return linkBenefits;
    }

    public String getContractDuration() {
        return contractDuration;
    }

    /**
     * Rejects null, "" and the exact text "0", but accepts any other text, for example "00" or
     * "abc".
     */
    public boolean hasValidDuration()
    {
       return contractDuration != null && contractDuration.length() > 0 && !contractDuration.equalsIgnoreCase("0");
    }

    public boolean hasContractDuration() {
        try
        {
            // Also requires a positive integer: "12" gives true, while "00", "-1" and "abc" give
            // false, the last one through the caught parse error.
            return hasValidDuration() && (Integer.parseInt(contractDuration) > 0);
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    public String getContractPartCode() {
        return contractPartCode;
    }

    /**
     * The last item is joined with the given word and earlier ones with ", ": [A, B, C] with "and"
     * gives "A, B and C". One deal gives just its value, and none gives "".
     */
    public String toStringExclusiveDeals(String and)
    {
        StringBuilder sb = new StringBuilder();
        for(int i=0; i<exclusiveDeals.size(); i++)
        {
            Benefit deal = exclusiveDeals.get(i);
            if(sb.length() != 0)
            {
                // The joining word is chosen by index, so two deals give "A and B" with no comma.
                String delimiter = (i == exclusiveDeals.size() - 1) ? (" " + and + " ") : ", ";
                sb.append(delimiter);
            }

            sb.append(deal.value);
        }
        return sb.toString();
    }

    public ArrayList<Benefit> getExclusiveDeals() {
        return exclusiveDeals;
    }

    public ArrayList<Benefit> getCardBenefits() {
        return cardBenefits;
    }

    public ArrayList<PlanFooter> getFooters() {
        return footers;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The base class writes first, matching the super(inparcel) call that reads first.
        super.writeToParcel(dest, flags);

        dest.writeString(contractPartCode);
        dest.writeString(contractDuration);
        dest.writeInt(popular ? 1 : 0);

        dest.writeInt(benefits.size());
        for(Benefit benefit : benefits)
        {
            dest.writeString(benefit.name);
            dest.writeString(benefit.oldValue);
            dest.writeString(benefit.value);
            dest.writeString(benefit.icon);
            dest.writeInt(benefit.sortOrder);
            dest.writeInt(benefit.showOnCard ? 1 : 0);
            dest.writeStringList(benefit.additionalData);
        }




        // Card benefits are written again in full rather than as references into benefits, and the
        // constructor reads them back as separate objects.
        dest.writeInt(cardBenefits.size());
        for(Benefit benefit : cardBenefits)
        {
            dest.writeString(benefit.name);
            dest.writeString(benefit.oldValue);
            dest.writeString(benefit.value);
            dest.writeString(benefit.icon);
            dest.writeInt(benefit.sortOrder);
            dest.writeInt(benefit.showOnCard ? 1 : 0);
            dest.writeStringList(benefit.additionalData);
        }

        // Field order name, value, sort order, link must match the reading loop in the Parcel
        // constructor.
        dest.writeInt(linkBenefits.size());
        for(Benefit link : linkBenefits)
        {
            dest.writeString(link.name);
            dest.writeString(link.value);
            dest.writeInt(link.sortOrder);
            dest.writeString(link.link);
        }

        dest.writeInt(exclusiveDeals.size());
        for(Benefit deal : exclusiveDeals)
        {
            dest.writeString(deal.name);
            dest.writeString(deal.value);
            dest.writeString(deal.icon);
            dest.writeInt(deal.sortOrder);
        }

        // Only name, text and sort order of each footer travel through the parcel.
        dest.writeInt(footers.size());
        for(PlanFooter footer : footers)
        {
            dest.writeString(footer.getName());
            dest.writeString(footer.getText());
            dest.writeInt(footer.getSortOrder());
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    /**
     * Android uses this creator to rebuild plans from a Parcel, for example when one is passed in
     * an Intent extra.
     */
    public static final Creator<SimPostpaidPlan> CREATOR = new Creator<SimPostpaidPlan>() {
        @Override
        public SimPostpaidPlan createFromParcel(Parcel in) {
            return new SimPostpaidPlan(in);
        }

        @Override
        public SimPostpaidPlan[] newArray(int size) {
            return new SimPostpaidPlan[size];
        }
    };
}
