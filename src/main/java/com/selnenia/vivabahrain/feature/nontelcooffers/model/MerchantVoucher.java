/*
 * Models one voucher of a merchant, parsed from an object with TICKET_* keys and carried between
 * components as a Parcelable. Its status comes from the activeFlag codes "0" to "3", and a
 * "locked" or "unlocked" tooltip marks an exclusive reward. Merchant.fromJSONObject uses both to
 * choose the voucher's bucket. Claim options come from a nested array. A link to an owner merchant
 * can be set afterwards and is parcelled behind a presence flag. setRowId can replace rowId while
 * originalRowId keeps the parsed value.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.StcParcelable;
import com.selnenia.vivabahrain.feature.nontelcooffers2.claimvouchers.model.ClaimOption;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MerchantVoucher extends StcParcelable {

    public static final Parcelable.Creator<MerchantVoucher> CREATOR = new Parcelable.Creator<MerchantVoucher>() {
        @Override
        public MerchantVoucher createFromParcel(Parcel in) {
            return new MerchantVoucher(in);
        }

        @Override
        public MerchantVoucher[] newArray(int size) {
            return new MerchantVoucher[size];
        }
    };

    private String typeId;
    private String rowId;
    /**
     * Copied from rowId at parse time and given no setter, so it keeps the parsed id after
     * setRowId changes rowId.
     */
    private String originalRowId;
    private String head               = null;
    private String tail               = null;
    private String validFrom          = null;
    private String validTo            = null;
    private String redeemedOn         = null;
    /**
     * Compared, ignoring case, with "0", "1", "2" and "3" by the four status methods; any other
     * value makes all four return false.
     */
    private String activeFlag         = null;
    private String toolTip            = null;
    private String savingsStr         = null;
    /**
     * Stays ZERO when savingsStr is missing or does not parse as a number.
     */
    private BigDecimal savings = BigDecimal.ZERO;
    private String details = null;
    private String terms   = null;
    private final ArrayList<ClaimOption> claimOptions = new ArrayList<>();
    /**
     * Not set by fromJSONObject; it is filled only through setOwnerMerchant or the Parcel
     * constructor.
     */
    private Merchant                     ownerMerchant = null;

    public MerchantVoucher() {
    }

    public MerchantVoucher(Parcel in) {
        typeId = in.readString();
        rowId = in.readString();
        originalRowId = in.readString();
        head = in.readString();
        tail = in.readString();
        validFrom = in.readString();
        validTo = in.readString();
        redeemedOn = in.readString();
        activeFlag = in.readString();
        toolTip = in.readString();
        savingsStr = in.readString();
        // Pairs with writeValue in writeToParcel; BigDecimal is Serializable, so it is written and
        // read as a serialized value.
        savings = (BigDecimal)in.readValue(BigDecimal.class.getClassLoader());
        details = in.readString();
        terms = in.readString();
        // Appends into the final claimOptions list in the order writeList wrote it.
        in.readList(claimOptions,ClaimOption.class.getClassLoader());
        // A 1 means writeToParcel wrote a Merchant next; with 0 the field keeps its null default.
        if (in.readInt() == 1){
            ownerMerchant = in.readParcelable(Merchant.class.getClassLoader());
        }
    }

    public static MerchantVoucher fromJSONObject(JSONObject ticketObject) throws Exception {
        MerchantVoucher merchVoucher = new MerchantVoucher();

        merchVoucher.typeId = StcObject.readString(ticketObject, "TICKET_TYPE_ID", true);
        merchVoucher.rowId = StcObject.readString(ticketObject, "TICKET_ROW_ID", true);
        merchVoucher.originalRowId = merchVoucher.rowId;
        merchVoucher.head = StcObject.readString(ticketObject, "TICKET_HEAD", false);
        merchVoucher.tail = StcObject.readString(ticketObject, "TICKET_TAIL", false);
        merchVoucher.validFrom = StcObject.readString(ticketObject, "TICKET_VALID_FROM", false);
        merchVoucher.validTo = StcObject.readString(ticketObject, "TICKET_VALID_TILL", false);
        merchVoucher.redeemedOn = StcObject.readString(ticketObject, "TICKET_REDEEMED_DATE", false);
        // An empty redeemed date becomes null, so callers of getRedeemedOn need only a null check.
        merchVoucher.redeemedOn = merchVoucher.redeemedOn != null && !merchVoucher.redeemedOn.isEmpty() ? merchVoucher.redeemedOn : null;
        merchVoucher.activeFlag = StcObject.readString(ticketObject, "TICKET_ACTIVE_FLAG", false);
        merchVoucher.toolTip = StcObject.readString(ticketObject, "TICKET_TOOL_TIP", false);
        merchVoucher.savingsStr = StcObject.readString(ticketObject, "TICKET_SAVINGS", false);
        // Example: "1.5" gives 1.5, and "2" gives 2.0 because BigDecimal.valueOf(double) goes
        // through Double.toString. A value like "abc" throws, is ignored, and savings stays ZERO.
        if (merchVoucher.savingsStr != null) {
            try {
                merchVoucher.savings = BigDecimal.valueOf(Double.parseDouble(merchVoucher.savingsStr));
            } catch (Exception ignore) {
            }
        }
        merchVoucher.details = StcObject.readString(ticketObject, "TICKET_TEXT1", false);
        merchVoucher.terms = StcObject.readString(ticketObject, "TICKET_TEXT2", false);

        // If the value is not an array, getJSONArray throws into the outer catch. The inner catch
        // lets one bad element be skipped while the rest are still added; both catches rethrow
        // only when Environment.STAGING is true.
        if (ticketObject.has("vouchers_claim_elements")) {
            try {
                JSONArray voucherElmsJson = ticketObject.getJSONArray("vouchers_claim_elements");
                if (voucherElmsJson != null && voucherElmsJson.length() > 0) {
                    for (int k = 0; k < voucherElmsJson.length(); k++) {
                        try {
                            merchVoucher.claimOptions.add(ClaimOption.fromJSONObject(voucherElmsJson.getJSONObject(k)));
                        } catch (Exception ex) {
                            if (Environment.STAGING) {
                                throw ex;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                if (Environment.STAGING) {
                    throw e;
                }
            }
        }

        return merchVoucher;
    }

    public boolean isExpired() {
        return Environment.isExpired(validTo, "yyyy-MM-dd");
    }

    /**
     * Merchant.fromJSONObject keeps invalid vouchers in its full list but puts them in no bucket.
     */
    public boolean isInvalid() {
        return activeFlag.equalsIgnoreCase("0");
    }

    public boolean isActive() {
        return activeFlag.equalsIgnoreCase("1");
    }

    public boolean isRedeemed() {
        return activeFlag.equalsIgnoreCase("2");
    }

    public boolean isUpcoming() {
        return activeFlag.equalsIgnoreCase("3");
    }

    public String getToolTip() {
        return toolTip;
    }

    public boolean hasTooltip() {
        return toolTip != null && !toolTip.isEmpty();
    }

    public boolean isLocked() {
        return toolTip != null && toolTip.equalsIgnoreCase("locked");
    }

    public boolean isUnLocked() {
        return toolTip != null && toolTip.equalsIgnoreCase("unlocked");
    }

    /**
     * Merchant.fromJSONObject tests this before activeFlag, so an exclusive voucher enters no
     * other bucket.
     */
    public boolean isExclusiveReward() {
        return isUnLocked() || isLocked();
    }

    public BigDecimal getSavings() {
        return savings;
    }

    public String getHead() {
        return head;
    }

    public String getRowId() {
        return rowId;
    }

    public String getSavingsStr() {
        return savingsStr;
    }

    public String getTail() {
        return tail;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public String getValidTo() {
        return validTo;
    }

    public String getTerms() {
        return terms;
    }

    public String getDetails() {
        return details;
    }

    /**
     * Changes what the status methods return, but not the owning Merchant's buckets, which are
     * filled only during parsing.
     */
    public void setActiveFlag(String activeFlag) {
        this.activeFlag = activeFlag;
    }

    public String getRedeemedOn() {
        return redeemedOn;
    }

    public void setRedeemedOn(String redeemedOn) {
        this.redeemedOn = redeemedOn;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    public String getOriginalRowId() {
        return originalRowId;
    }

    /**
     * Returns the live list, so callers that change it change this voucher.
     */
    public ArrayList<ClaimOption> getClaimOptions() {
        return claimOptions;
    }

    public void setOwnerMerchant(Merchant ownerMerchant) {
        this.ownerMerchant = ownerMerchant;
    }

    public Merchant getOwnerMerchant() {
        return ownerMerchant;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(typeId);
        dest.writeString(rowId);
        dest.writeString(originalRowId);
        dest.writeString(head);
        dest.writeString(tail);
        dest.writeString(validFrom);
        dest.writeString(validTo);
        dest.writeString(redeemedOn);
        dest.writeString(activeFlag);
        dest.writeString(toolTip);
        dest.writeString(savingsStr);
        dest.writeValue(savings);
        dest.writeString(details);
        dest.writeString(terms);
        dest.writeList(claimOptions);
        // The flag lets the reader know whether a Merchant follows; writeParcelable stores the
        // merchant's class name before its data, which is why readParcelable gets Merchant's class
        // loader.
        dest.writeInt(ownerMerchant == null ? 0 : 1);
        if (ownerMerchant != null){
            dest.writeParcelable(ownerMerchant,0);
        }
    }
}
