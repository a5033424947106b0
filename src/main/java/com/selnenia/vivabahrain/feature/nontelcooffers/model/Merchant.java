/*
 * Models a merchant offer built from one of two JSON shapes and carried between Android components
 * as a Parcelable. The account summary shape fills only id, name and image tail. The full shape
 * also reads MERC_* fields, a "tickets" array and a "tags" array. fromJSONObject keeps every
 * parsed voucher in vouchers and puts each valid one into at most one bucket: exclusive rewards,
 * available, redeemed or upcoming, checked in that order. Tags are kept both as a list and as a
 * comma-joined string that matchAnyTag searches. writeToParcel and the Parcel constructor must
 * handle the fields in the same order.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.StcParcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Merchant extends StcParcelable {

    public static final Parcelable.Creator<Merchant> CREATOR = new Parcelable.Creator<Merchant>() {
        @Override
        public Merchant createFromParcel(Parcel in) {
            return new Merchant(in);
        }

        @Override
        public Merchant[] newArray(int size) {
            return new Merchant[size];
        }
    };

    private          String                        id;
    private          String                        name;
    private          String                        category;
    /**
     * Derived from locationStr in fromJSONObject; it stays null when that string is missing, empty
     * or cannot be parsed.
     */
    private          Location                      location               = null;
    private          String                        locationStr            = null;
    private          String                        address;
    private          String                        imageHead              = null;
    private          String                        imageTail              = null;
    private          String                        toolTip                = null;
    private          String                        details                = null;
    private          String                        terms                  = null;
    /**
     * Read by isDigitalMerchant and the single-code pin checks below.
     */
    protected        String                        pin;
    /**
     * Holds every parsed ticket, including invalid ones; the four lists below hold subsets of it.
     */
    private          ArrayList<MerchantVoucher>    vouchers               = new ArrayList<>();
    private          ArrayList<MerchantVoucher>    vouchersRedeemded      = new ArrayList<>();
    private          ArrayList<MerchantVoucher>    vouchersAvailable      = new ArrayList<>();
    private          ArrayList<MerchantVoucher>    vouchersUpcoming       = new ArrayList<>();
    private          ArrayList<MerchantVoucher>    vouchersExclusiveRewards = new ArrayList<>();
    private          String                        exclusiveRewardsExpiry = null;
    private          String                        vendorLink             = null;
    private          String                        vendorLinkLabelEn      = null;
    private          String                        vendorLinkLabelAr      = null;
    /**
     * Final because the Parcel constructor fills it in place with readStringList, which appends to
     * the given list.
     */
    private final    ArrayList<String>             tags                   = new ArrayList<>();
    /**
     * Each tag is followed by a comma, e.g. tags food and cafe give "food,cafe,". matchAnyTag
     * depends on this shape.
     */
    private          String                        tagsStr                = "";
    private          int                           totalRedeemedTickets   = 0;

    public Merchant() {
    }

    /**
     * Must read in exactly the order writeToParcel writes; one field out of place shifts every
     * later read.
     */
    public Merchant(Parcel in) {
        id = in.readString();
        name = in.readString();
        category = in.readString();
        // A 1 is written only when location was non-null. Otherwise no Location data follows, and
        // the field keeps its null default.
        if (in.readInt() == 1) {
            location = Location.CREATOR.createFromParcel(in);
        }
        locationStr = in.readString();
        address = in.readString();
        pin = in.readString();
        imageHead = in.readString();
        imageTail = in.readString();
        toolTip = in.readString();
        details = in.readString();
        terms = in.readString();
        vendorLink = in.readString();
        vendorLinkLabelEn = in.readString();
        vendorLinkLabelAr = in.readString();
        vouchers = in.readArrayList(MerchantVoucher.class.getClassLoader());
        vouchersRedeemded = in.readArrayList(MerchantVoucher.class.getClassLoader());
        vouchersAvailable = in.readArrayList(MerchantVoucher.class.getClassLoader());
        vouchersUpcoming = in.readArrayList(MerchantVoucher.class.getClassLoader());
        vouchersExclusiveRewards = in.readArrayList(MerchantVoucher.class.getClassLoader());
        exclusiveRewardsExpiry = in.readString();
        totalRedeemedTickets = in.readInt();
        // Appends to the list built by the field initializer, so tags keeps the same list
        // instance.
        in.readStringList(tags);
        tagsStr = in.readString();
    }

    /**
     * Other fields keep their defaults, so a merchant from this shape has empty voucher lists, no
     * tags and no location.
     */
    public static Merchant fromAccountSummaryJSONObject(JSONObject merchantObj) throws Exception {
        Merchant merchant = new Merchant();
        merchant.id = StcObject.readString(merchantObj, "merchant_id", true);
        merchant.name = StcObject.readString(merchantObj, "label", true);
        merchant.imageTail = StcObject.readString(merchantObj, "image", false);
        return merchant;
    }

    public static Merchant fromJSONObject(JSONObject merchantObj) throws Exception {
        Merchant merchant = new Merchant();
        merchant.id = StcObject.readString(merchantObj, "MERC_ID", true);
        merchant.name = StcObject.readString(merchantObj, "MERC_NAME", true);
        merchant.category = StcObject.readString(merchantObj, "MERC_CATEGORY", false);
        merchant.locationStr = StcObject.readString(merchantObj, "MERC_LOCATION", false);
        merchant.totalRedeemedTickets = StcObject.readInteger(merchantObj, "total_redeemed_tickets", 0, false);
        // Example: "26.2,50.5" gives latitude 26.2 and longitude 50.5; Double.parseDouble trims
        // spaces, so "26.2, 50.5" also works. With no comma, indexOf returns -1, substring(0, -1)
        // throws, and the catch leaves location null.
        if (merchant.locationStr != null && !merchant.locationStr.isEmpty()) {
            try {
                merchant.location = new Location("");
                merchant.location.setLatitude(Double.parseDouble(merchant.locationStr.substring(0, merchant.locationStr.indexOf(","))));
                merchant.location.setLongitude(Double.parseDouble(merchant.locationStr.substring(merchant.locationStr.indexOf(",") + 1)));
            } catch (Exception ignore) {
                merchant.location = null;
            }
        }
        merchant.address = StcObject.readString(merchantObj, "MERC_ADDRESS", false);
        merchant.pin = StcObject.readString(merchantObj, "MERC_PIN", false);
        merchant.imageHead = StcObject.readString(merchantObj, "MERC_IMAGE_HEAD", false);
        merchant.imageTail = StcObject.readString(merchantObj, "MERC_IMAGE_TAIL", false);
        merchant.toolTip = StcObject.readString(merchantObj, "MERC_TOOL_TIP", false);
        merchant.details = StcObject.readString(merchantObj, "MERC_TEXT1", false);
        merchant.terms = StcObject.readString(merchantObj, "MERC_TEXT2", false);
        merchant.vendorLink = StcObject.readString(merchantObj, "vendor_link", false);
        merchant.vendorLinkLabelEn = StcObject.readString(merchantObj, "vendor_link_label_en", false);
        merchant.vendorLinkLabelAr = StcObject.readString(merchantObj, "vendor_link_label_ar", false);

        // optJSONArray returns null when the key is missing or is not an array; the voucher lists
        // then stay empty.
        JSONArray merchantTicketsJSONArray = merchantObj.optJSONArray("tickets");
        if (merchantTicketsJSONArray != null) {
            for (int j = 0; j < merchantTicketsJSONArray.length(); j++) {
                try {
                    JSONObject ticketObj = merchantTicketsJSONArray.getJSONObject(j);
                    MerchantVoucher merchVoucher = MerchantVoucher.fromJSONObject(ticketObj);
                    merchant.vouchers.add(merchVoucher);
                    // The order of checks sets the bucket. For example, a voucher with flag "1"
                    // and tooltip "locked" goes only to exclusive rewards, while one with flag "0"
                    // stays in vouchers but enters no bucket. A flag outside "0" to "3" with no
                    // locked or unlocked tooltip also enters no bucket.
                    if (!merchVoucher.isInvalid()) {
                        if (merchVoucher.isExclusiveReward()) {
                            merchant.vouchersExclusiveRewards.add(merchVoucher);
                        } else if (merchVoucher.isActive()) {
                            merchant.vouchersAvailable.add(merchVoucher);
                        } else if (merchVoucher.isRedeemed()) {
                            merchant.vouchersRedeemded.add(merchVoucher);
                        } else if (merchVoucher.isUpcoming()) {
                            merchant.vouchersUpcoming.add(merchVoucher);
                        }
                    }
                } catch (Exception e) {
                    // When Environment.STAGING is true, one bad ticket aborts the whole parse;
                    // otherwise that ticket is skipped and the rest are kept.
                    if (Environment.STAGING) {
                        throw e;
                    }
                }
            }
        }

        // Parsing tags
        StringBuilder _tags = new StringBuilder(merchant.tagsStr);
        JSONArray merchantTagsJSONArray = merchantObj.optJSONArray("tags");
        if (merchantTagsJSONArray != null) {
            for (int j = 0; j < merchantTagsJSONArray.length(); j++) {
                try {
                    // Example: [{"tag_name":"food"},{"tag_name":"cafe"}] fills tags with food and
                    // cafe and leaves _tags as "food,cafe,". A bad entry is skipped unless
                    // Environment.STAGING is true.
                    merchant.tags.add(merchantTagsJSONArray.getJSONObject(j).getString("tag_name"));
                    _tags.append(merchantTagsJSONArray.getJSONObject(j).getString("tag_name")).append(",");
                } catch (Exception e) {
                    if (Environment.STAGING) {
                        throw e;
                    }
                }
            }
            // Assigned only when a tags array exists; otherwise tagsStr keeps its "" default, and
            // only an empty filter list matches it.
            merchant.tagsStr = _tags.toString();
        }

        return merchant;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Location getLocation() {
        return location;
    }

    public String getLocationStr() {
        return locationStr;
    }

    public String getAddress() {
        return address;
    }

    public String getImageHead() {
        return imageHead;
    }

    public boolean hasImageHead() {
        return imageHead != null && !imageHead.isEmpty();
    }

    public void setImageHead(String imageHead) {
        this.imageHead = imageHead;
    }

    public String getImageTail() {
        return imageTail;
    }

    public String getPin() {
        return pin;
    }

    public String getToolTip() {
        return toolTip;
    }

    public boolean isRamadan() {
        return toolTip != null && toolTip.equalsIgnoreCase("ramadan");
    }

    public String getCategory() {
        return category;
    }

    /**
     * Matches a case-insensitive substring of the category or the name. An empty search text
     * matches any merchant whose name or category is non-null, because contains("") is true.
     */
    public boolean match(String searchText) {

        if (searchText == null) {
            return false;
        }

        searchText = searchText.toLowerCase();

        return (getCategory() != null && getCategory().toLowerCase().contains(searchText)) || (getName() != null && getName().toLowerCase().contains(searchText));
    }

    public String getDetails() {
        return details;
    }

    public String getTerms() {
        return terms;
    }

    /**
     * The result depends only on pin, and it covers the codes tested by isHalaMerchant,
     * isInsureTechMerchant and isBrasaFenMerchant plus one more. The voucher argument is not read.
     */
    public boolean isDigitalMerchant(MerchantVoucher merchantVoucher) {
        return pin != null && (pin.equalsIgnoreCase("-99") || pin.equalsIgnoreCase("-100") || pin.equalsIgnoreCase("-95") || pin.equalsIgnoreCase("-98"));
    }

    public int getTotalRedeemedTickets() {
        return totalRedeemedTickets;
    }

    public boolean hasRedeemedTickets() {
        return totalRedeemedTickets > 0;
    }

    /**
     * Like the two checks below, it ignores its argument and compares pin, ignoring case, with one
     * code.
     */
    public boolean isHalaMerchant(MerchantVoucher merchantVoucher) {
        return pin != null && pin.equalsIgnoreCase("-100");
    }

    public boolean isInsureTechMerchant(MerchantVoucher merchantVoucher) {
        return pin != null && pin.equalsIgnoreCase("-95");
    }

    public boolean isBrasaFenMerchant(MerchantVoucher merchantVoucher) {
        return pin != null && pin.equalsIgnoreCase("-98");
    }

    public String getVendorLink() {
        return vendorLink;
    }

    public String getVendorLinkLabelAr() {
        return vendorLinkLabelAr;
    }

    public String getVendorLinkLabelEn() {
        return vendorLinkLabelEn;
    }

    /**
     * These getters return the live lists, so changes a caller makes to them change this merchant.
     */
    public ArrayList<MerchantVoucher> getVouchersAvailable() {
        return vouchersAvailable;
    }

    public ArrayList<MerchantVoucher> getVouchersRedeemded() {
        return vouchersRedeemded;
    }

    public ArrayList<MerchantVoucher> getVouchersUpcoming() {
        return vouchersUpcoming;
    }

    public ArrayList<MerchantVoucher> getVouchersExclusiveRewards() {
        return vouchersExclusiveRewards;
    }

    public String getExclusiveRewardsExpiry() {
        return exclusiveRewardsExpiry;
    }

    /**
     * fromJSONObject never sets this field; it is filled only by this setter or by the Parcel
     * constructor.
     */
    public void setExclusiveRewardsExpiry(String exclusiveRewardsExpiry) {
        this.exclusiveRewardsExpiry = exclusiveRewardsExpiry;
    }

    /**
     * Returns true if any filter tag appears as a whole comma-separated entry of tagsStr. An empty filter list
     * matches every merchant.
     */
    public boolean matchAnyTag(ArrayList<String> tags) {
        // Example: tagsStr "food,cafe," becomes ",food,cafe,". The filter cafe matches because
        // ",cafe," is found; caf does not match.
        for (String tag : tags) {
            if (("," + tagsStr).contains("," + tag + ",")) {
                return true;
            }
        }
        return tags.isEmpty();
    }

    public boolean isMerchantWithExclusiveRewards() {

        // Only active vouchers count, so a merchant whose exclusive vouchers all have other flags
        // returns false.
        for (MerchantVoucher voucher : vouchersExclusiveRewards) {
            if (voucher.isActive()) {
                return true;
            }
        }

        return false;

    }

    public boolean areExclusiveRewardsUnlocked() {
        // The && runs get(0) only when the list is known to hold an active voucher. The unlocked
        // check is made on the list's first entry.
        return isMerchantWithExclusiveRewards() && vouchersExclusiveRewards.get(0).isUnLocked();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor; location is preceded by a 1 or 0 presence flag.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(category);
        if (location != null) {
            dest.writeInt(1);
            location.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
        dest.writeString(locationStr);
        dest.writeString(address);
        dest.writeString(pin);
        dest.writeString(imageHead);
        dest.writeString(imageTail);
        dest.writeString(toolTip);
        dest.writeString(details);
        dest.writeString(terms);
        dest.writeString(vendorLink);
        dest.writeString(vendorLinkLabelEn);
        dest.writeString(vendorLinkLabelAr);
        // writeList writes each MerchantVoucher through its own writeToParcel, so voucher fields
        // and any owner merchant nest inside this parcel.
        dest.writeList(vouchers);
        dest.writeList(vouchersRedeemded);
        dest.writeList(vouchersAvailable);
        dest.writeList(vouchersUpcoming);
        dest.writeList(vouchersExclusiveRewards);
        dest.writeString(exclusiveRewardsExpiry);
        dest.writeInt(totalRedeemedTickets);
        dest.writeStringList(tags);
        dest.writeString(tagsStr);
    }
}
