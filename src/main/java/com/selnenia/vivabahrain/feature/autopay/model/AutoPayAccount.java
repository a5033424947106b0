/*
 * Holds one auto-pay account read from a JSON object and passes it between Android components as a
 * Parcelable. createObject fills the fields from JSON keys, turns blank suggested amounts into "0"
 * and splits the pipe-separated msisdn into the msisdns list. The getters then parse the stored
 * strings into BigDecimal values and fall back to defaults instead of throwing. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them, so the two must always
 * be changed together.
 */
package com.selnenia.vivabahrain.feature.autopay.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class AutoPayAccount implements Parcelable {
    /**
     * Only the value 1 counts as enabled in isEnabled; every other value, including the default 0,
     * reads as disabled.
     */
    private int enabled = 0;
    private String ban = null;
    private String msisdn = null;
    private String planName = null;
    /**
     * Kept as the raw string; getLimit and getDefaultAmount parse it on each call, and setLimit
     * can replace it after parsing.
     */
    private String limit = null;
    private String ccid = null;
    private String lastFourDigits = null;
    private String expiryDate = null;
    private String cardType = null;
    private String status = null;
    private String cardStatus = null;
    private String statusColor = null;
    /**
     * After createObject this is never null or empty, and the same string is copied into
     * recommendation1.
     */
    private String minimumAmount = null;
    private String recommendation1 = null;
    private String recommendation2 = null;
    private String recommendation3 = null;
    private String defaultAmount = null;
    /**
     * One entry per pipe-separated part of msisdn; it is filled either by createObject or by
     * readStringList when unparcelling.
     */
    private final ArrayList<String> msisdns = new ArrayList<>();

    /**
     * Private, so instances come only from createObject or from the Parcel constructor through
     * CREATOR.
     */
    private AutoPayAccount() {

    }

    /**
     * Each read must match the position of the matching write in writeToParcel; one field out of
     * order shifts every field after it. readStringList appends into msisdns, which is still empty
     * at this point.
     */
    protected AutoPayAccount(Parcel in) {
        enabled = in.readInt();
        ban = in.readString();
        msisdn = in.readString();
        planName = in.readString();
        limit = in.readString();
        ccid = in.readString();
        lastFourDigits = in.readString();
        expiryDate = in.readString();
        cardType = in.readString();
        status = in.readString();
        cardStatus = in.readString();
        statusColor = in.readString();
        minimumAmount = in.readString();
        recommendation1 = in.readString();
        recommendation2 = in.readString();
        recommendation3 = in.readString();
        defaultAmount = in.readString();
        in.readStringList(msisdns);
    }

    /**
     * Builds an account from one JSON object; any exception raised while reading a field
     * propagates to the caller through the throws clause.
     */
    public static AutoPayAccount createObject(JSONObject account) throws Exception {
        AutoPayAccount autoPayAccount = new AutoPayAccount();

        autoPayAccount.enabled = (StcObject.readInteger(account, "is_enabled", true));
        autoPayAccount.msisdn = StcObject.readString(account, "msisdn", true);
        autoPayAccount.ban = StcObject.readString(account, "ban", false);
        autoPayAccount.planName = StcObject.readString(account, "plan_name", false);
        autoPayAccount.limit = StcObject.readString(account, "limit", false);
        autoPayAccount.ccid = StcObject.readString(account, "ccid", false);
        autoPayAccount.lastFourDigits = StcObject.readString(account, "LastFourDigits", false);
        autoPayAccount.expiryDate = StcObject.readString(account, "ExpiryDate", false);
        autoPayAccount.cardType = StcObject.readString(account, "CardType", false);
        autoPayAccount.status = StcObject.readString(account, "autopay_status", false);
        autoPayAccount.cardStatus = StcObject.readString(account, "status", false);
        autoPayAccount.statusColor = StcObject.readColorString(account, "color", false);
        autoPayAccount.minimumAmount = StcObject.readString(account, "suggested_amount", false);
        // A missing or blank suggested_amount becomes "0", so both getMinimumAmount and
        // getRecommendation1 parse it to zero rather than falling into their fallbacks.
        if (autoPayAccount.minimumAmount == null || autoPayAccount.minimumAmount.length() == 0) {
            autoPayAccount.minimumAmount = "0";
        }
        // The first recommendation is always the same value as the minimum amount, including the
        // "0" default.
        autoPayAccount.recommendation1 = autoPayAccount.minimumAmount;
        autoPayAccount.recommendation2 = StcObject.readString(account, "suggested_amount_2", false);
        autoPayAccount.recommendation3 = StcObject.readString(account, "suggested_amount_3", false);
        autoPayAccount.defaultAmount = StcObject.readString(account, "default_amount", false);
        if (autoPayAccount.recommendation2 == null || autoPayAccount.recommendation2.length() == 0) {
            autoPayAccount.recommendation2 = "0";
        }
        if (autoPayAccount.recommendation3 == null || autoPayAccount.recommendation3.length() == 0) {
            autoPayAccount.recommendation3 = "0";
        }

        // split takes a regular expression, so the pipe must be escaped; for example "111|222"
        // yields the two entries "111" and "222".
        String[] msisdnParts = autoPayAccount.msisdn.split("\\|");
        Collections.addAll(autoPayAccount.msisdns, msisdnParts);

        return autoPayAccount;
    }

    public String getBan() {
        return ban;
    }

    /**
     * Returns only the first entry, so for "111|222" the API receives "111".
     */
    public String getMsisdnForAPI() {
        return msisdns.get(0);
    }

    /**
     * Each number goes through Environment.removeCodeFromMsisdn, and ", " is added only before the
     * second and later entries, so "111|222" displays as the two stripped numbers joined by a
     * comma.
     */
    public String getMsisdnForDisplay() {
        StringBuilder ret = new StringBuilder();
        for (String msisdn : msisdns) {
            if (ret.length() > 0)
                ret.append(", ");
            ret.append(Environment.removeCodeFromMsisdn(msisdn));
        }
        return ret.toString();
    }

    /**
     * Both the stored entries and the argument pass through the same removeCodeFromMsisdn call and
     * are then compared ignoring case, so differences that call removes do not block a match.
     */
    public boolean matchMSISDN(String msisdn) {
        for (String remainingAccount : msisdns) {
            if (Environment.removeCodeFromMsisdn(remainingAccount).equalsIgnoreCase(Environment.removeCodeFromMsisdn(msisdn)))
                return true;
        }
        return false;
    }

    public String getPlanName() {
        return planName;
    }

    /**
     * A null or unparsable limit makes the BigDecimal constructor throw; the exception is caught
     * here and zero is returned.
     */
    public BigDecimal getLimit() {
        try {
            return new BigDecimal(limit);
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    public String getCcid() {
        return ccid;
    }

    public String getLastFourDigits() {
        return lastFourDigits;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getCardType() {
        return cardType;
    }

    public String getStatus() {
        return status;
    }

    public String getCardStatus() {
        return cardStatus;
    }

    public String getStatusColor() {
        return statusColor;
    }

    /**
     * A non-empty, parsable limit takes priority and is returned unchanged. Otherwise
     * default_amount is used with its trailing zeros stripped, so "12.500" becomes 12.5. A missing
     * or invalid default gives 50.
     */
    public BigDecimal getDefaultAmount() {
        if (limit != null && limit.length() > 0) {
            try {
                return new BigDecimal(limit);
            } catch (Exception e) {
                // go to the next line
            }
        }

        // Reached when limit is empty or fails to parse.
        try {
            return (defaultAmount == null) ? new BigDecimal(50) : new BigDecimal(defaultAmount).stripTrailingZeros();
        } catch (Exception e) {
            return new BigDecimal(50);
        }
    }

    public boolean isEnabled() {
        return (enabled == 1);
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    /**
     * Blank or unparsable values give zero; the other two recommendation getters follow the same
     * rule.
     */
    public BigDecimal getRecommendation1() {
        if (recommendation1 == null || recommendation1.length() == 0) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(recommendation1);
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    public BigDecimal getRecommendation2() {
        if (recommendation2 == null || recommendation2.length() == 0) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(recommendation2);
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    public BigDecimal getRecommendation3() {
        if (recommendation3 == null || recommendation3.length() == 0) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(recommendation3);
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Unlike the recommendation getters, a blank value is written back into the field as "0", so a
     * later writeToParcel sends "0".
     */
    public BigDecimal getMinimumAmount() {
        if (minimumAmount == null || minimumAmount.length() == 0) {
            minimumAmount = "0";
        }
        try {
            return new BigDecimal(minimumAmount);
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Changes what getLimit returns and, when the new value is a parsable non-empty string, also
     * what getDefaultAmount returns.
     */
    public void setLimit(final String limit) {
        this.limit = limit;
    }

    /**
     * Android uses this to rebuild instances and arrays from a Parcel; it delegates to the
     * order-sensitive protected constructor.
     */
    public static final Creator<AutoPayAccount> CREATOR = new Creator<AutoPayAccount>() {
        @Override
        public AutoPayAccount createFromParcel(Parcel in) {
            return new AutoPayAccount(in);
        }

        @Override
        public AutoPayAccount[] newArray(int size) {
            return new AutoPayAccount[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Both the raw msisdn string and the split msisdns list are written, so both survive the round
     * trip without calling split again.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(enabled);
        dest.writeString(ban);
        dest.writeString(msisdn);
        dest.writeString(planName);
        dest.writeString(limit);
        dest.writeString(ccid);
        dest.writeString(lastFourDigits);
        dest.writeString(expiryDate);
        dest.writeString(cardType);
        dest.writeString(status);
        dest.writeString(cardStatus);
        dest.writeString(statusColor);
        dest.writeString(minimumAmount);
        dest.writeString(recommendation1);
        dest.writeString(recommendation2);
        dest.writeString(recommendation3);
        dest.writeString(defaultAmount);
        dest.writeStringList(msisdns);
    }
}
