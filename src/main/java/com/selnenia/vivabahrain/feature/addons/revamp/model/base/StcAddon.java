/*
 * Models one add-on offer (prices, data and minute allowances, validity, recurrence, tags,
 * benefits) read from a JSON object, turns several fields into display strings, and carries the
 * whole state across Android components as a Parcelable. createObject builds an empty instance and
 * hands it to fillObject, which sets every parsed field and copies in the benefits whose JSON keys
 * appear in a supplied catalogue map. Getters and formatters then read that state; the formatters
 * treat -1 as "not set" and 9999 as "unlimited". writeToParcel and the Parcel constructor must
 * write and read fields in exactly the same order.
 */
package com.selnenia.vivabahrain.feature.addons.revamp.model.base;

import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.feature.addons.revamp.model.AddonBenefit;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base class for add-ons.
 */

public class StcAddon extends StcObject implements Parcelable {

    /**
     * Holds the benefits found in the JSON, keyed by the JSON key that matched the catalogue; it
     * is final, so fillObject and the Parcel constructor add entries to it rather than replace it.
     */
    private final HashMap<String, AddonBenefit> mapBenefits = new HashMap<>();

    private String partCode = null;
    private String displayName = null;
    private String description = null;
    private String category = null;
    private String subCategory = null;
    private String validity = null;
    private double price = 0;
    private double discountedPrice = 0;
    private boolean discounted = false;
    private double data = 0;
    private String onNetMinutes = null;
    private String offNetMinutes = null;
    private String localMinutes = null;
    private String gccMinutes = null;
    private String incomingCalls = null;
    private String internationalMinutes = null;
    private String discountedCallingRate = null;
    private String sms = null;
    private ArrayList<String> countries = new ArrayList<>();
    private ArrayList<String> countriesFilter = new ArrayList<>();
    private String autoRenewal = null;
    private String contractDuration = null;
    private ArrayList<String> applications = new ArrayList<>();
    private String recurrence = null;
    private String activationDate = null;
    protected boolean active = false;
    /**
     * Defaults to true, so an instance built without fillObject or a Parcel counts as
     * deactivatable.
     */
    private boolean deactivatable = true;
    /**
     * The -1 defaults for this and the following amounts are the "not set" value that the matching
     * *Str formatters turn into an empty string.
     */
    private double socialData = -1;
    private double youtubeData = -1;
    private double questData = -1;
    private double totalData = -1;
    private double creditAmount = -1;
    private double mrcWaiver = -1;

    private String incMinsFromSupportingCountries = null;
    private String localMinsInSupportingCountries = null;
    private String minsBackToBhInSupportingCountries = null;

    private String tagValues = null;
    private boolean isBtl = false;
    private String benefitsDescription = null;
    private String benefitsExternalLink = null;
    private String benefitsLinkText = null;
    private String benefitsBanner = null;
    protected Boolean isPromoted = null;
    protected double popularity = 0;
    // Value of "discount_bd", kept as a string
    protected String discountedBd = null;
    private String iconText;
    private String iconFontText;
    private String tagText;
    private String tagBgColor;
    protected String status;

    public StcAddon() {
    }

    /**
     * Overwrites every parsed field of the given addon from the JSON, using the read helpers
     * inherited from StcObject, then adds benefits. Each JSON key that is also a key of
     * addonBenefitsMap gets a new AddonBenefit built from the catalogue entry's name and infinity
     * flag. The JSON value is then stored on that benefit. Any exception from the helpers or the
     * JSON calls propagates to the caller, which can leave the addon partly filled.
     */
    public static void fillObject(JSONObject newsObject, StcAddon addon,
                                  HashMap<String, AddonBenefit> addonBenefitsMap
    ) throws Exception {
        addon.partCode = readString(newsObject, "part_code", false);
        addon.displayName = readString(newsObject, "display_name", "", false);
        addon.description = readString(newsObject, "description", false);
        addon.category = readString(newsObject, "category", false);
        addon.subCategory = readString(newsObject, "sub_category", false);
        addon.validity = readString(newsObject, "validity", false);
        // Rounds to MathContext.DECIMAL32, which keeps 7 significant digits with half-even
        // rounding, so a JSON price of 1.23456789 becomes 1.234568; a missing price falls back to
        // 0.0.
        addon.price = BigDecimal.valueOf(readDouble(newsObject, "price", 0.0, false)).round(MathContext.DECIMAL32).doubleValue();
        addon.discountedPrice = BigDecimal.valueOf(readDouble(newsObject, "discounted_price", 0.0, false)).round(MathContext.DECIMAL32).doubleValue();
        addon.discounted = readBoolean(newsObject, "discounted", false, false);
        addon.data = readDouble(newsObject, "data", false);
        addon.onNetMinutes = readString(newsObject, "on_net_minutes", false);
        addon.offNetMinutes = readString(newsObject, "off_net_minutes", false);
        addon.localMinutes = readString(newsObject, "local_minutes", false);
        addon.gccMinutes = readString(newsObject, "gcc_minutes", false);
        addon.incomingCalls = readString(newsObject, "incoming_calls", false);
        addon.internationalMinutes = readString(newsObject, "international_minutes", false);
        addon.discountedCallingRate = readString(newsObject, "discounted_calling_rate", false);
        addon.sms = readString(newsObject, "sms", false);
        addon.countries = readStringList(newsObject, "countries", false);
        addon.countriesFilter = readStringList(newsObject, "countries_filter", false);
        addon.autoRenewal = readString(newsObject, "auto_renewal", false);
        addon.contractDuration = readString(newsObject, "contract_duration", false);
        addon.applications = readStringList(newsObject, "applications", false);
        addon.recurrence = readString(newsObject, "recurrence", false);
        addon.activationDate = readString(newsObject, "activation_date", false);
        addon.active = readBoolean(newsObject, "active", false);
        addon.deactivatable = readBoolean(newsObject, "deactivatable", false);
        addon.socialData = readDouble(newsObject, "social_data", false);
        addon.youtubeData = readDouble(newsObject, "youtube_data", false);
        addon.questData = readDouble(newsObject, "quest_data", false);
        addon.totalData = readDouble(newsObject, "total_data", false);
        addon.creditAmount = readDouble(newsObject, "credit_amount", false);
        addon.mrcWaiver = readDouble(newsObject, "mrc_waiver", false);
        addon.incMinsFromSupportingCountries = readString(newsObject, "inc_min_supp_cont", false);
        addon.localMinsInSupportingCountries = readString(newsObject, "loc_min_supp_cont", false);
        addon.minsBackToBhInSupportingCountries = readString(newsObject, "min_bck_bah_supp_cont", false);
        addon.iconText = readString(newsObject, "icon_text"	, "", false);
        addon.iconFontText = readString(newsObject, "icon_font_text"	, null, false);
        addon.benefitsDescription = readString(newsObject, "benefits_description", null, false);
        addon.benefitsExternalLink = readString(newsObject, "benefits_external_link", null, false);
        addon.benefitsLinkText = readString(newsObject, "benefits_link_text", null, false);
        addon.benefitsBanner = readString(newsObject, "benefits_banner", null, false);
        addon.tagValues = readString(newsObject, "tag_values", "", false);
        addon.tagText = readString(newsObject, "tag_label", false);
        // Passes "#FF6A39" as the fallback tag background colour for readColorString.
        addon.tagBgColor = readColorString(newsObject, "tag_bgcolor", "#FF6A39", false);
        // Add-on Benefits
        Iterator<?> myKeys = newsObject.keys();
        while( myKeys.hasNext() ) {
            String key = (String) myKeys.next();

            // A key is taken only when the catalogue knows it and its string value is non-empty,
            // so blank benefit entries are left out of mapBenefits.
            if(addonBenefitsMap.containsKey(key) && newsObject.optString(key) != null && !newsObject.getString(key).isEmpty()) {
                addon.mapBenefits.put(key, new AddonBenefit(key, addonBenefitsMap.get(key).getName(), addonBenefitsMap.get(key).getInfinity()));
                addon.mapBenefits.get(key).setValue(newsObject.getString(key));
            }
        }

        addon.status = readString(newsObject, "status", false);
        // Only the exact string "1" marks the add-on as promoted; a missing key reads as "" and
        // gives false.
        addon.isPromoted = readString(newsObject, "is_promoted", "", false).equals("1");
        addon.popularity = readDouble(newsObject, "popularity", false);
        addon.discountedBd = readString(newsObject, "discount_bd", false);
    }

    /**
     * Factory for the common case: a fresh instance filled by fillObject with the given benefit
     * catalogue.
     */
    public static StcAddon createObject(JSONObject newsObject, HashMap<String, AddonBenefit> addonBenefitsMap) throws Exception {
        StcAddon result = new StcAddon();
        fillObject(newsObject, result, addonBenefitsMap);
        return result;
    }

    public String getPartCode() {
        return partCode;
    }

    public void setPartCode(String partCode) {
        this.partCode = partCode;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCategory() { return category; }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSubCategory() {
        return subCategory;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }

    public String getValidity() {
        return validity;
    }

    public void setValidity(String validity) {
        this.validity = validity;
    }

    /**
     * Clamps negative stored prices to 0 for display and sorting; the raw value is still written
     * to the Parcel unchanged.
     */
    public double getPrice() { return (price < 0) ? 0 : price; }

    /**
     * The Float argument is auto-unboxed, so passing null throws a NullPointerException.
     */
    public void setPrice(Float priceVal) {
        price = priceVal;
    }

    public double getDiscountedPrice() { return discountedPrice; }

    public void setDiscountedPrice(double discountedPriceVal) {
        discountedPrice = discountedPriceVal;
    }

    public boolean isDiscounted() { return discounted; }

    public void setDiscounted(boolean discountedVal) { discounted = discountedVal; }

    public double getData() { return data; }

    /**
     * Maps -1 to "", 9999 to the caller's unlimited text, and any other amount to the double's
     * default string plus " GB", e.g. 5 gives "5.0 GB" and 2.5 gives "2.5 GB".
     */
    public String getDataStr(String unlimitedStr) {
        if(data == -1) {
            return "";
        } else if(data == 9999) {
            return unlimitedStr;
        } else {
            return (data+" GB");
        }
    }

    public String getOnNetMinutes() { return onNetMinutes;    }

    public void setOnNetMinutes(String onNetMinutes) { this.onNetMinutes = onNetMinutes; }

    public String getOffNetMinutes() { return offNetMinutes; }

    public void setOffNetMinutes(String offNetMinutes) { this.offNetMinutes = offNetMinutes; }

    public String getLocalMinutes() { return localMinutes; }

    public void setLocalMinutes(String localMinutes) { this.localMinutes = localMinutes; }

    public String getGccMinutes() { return gccMinutes; }

    public void setGccMinutes(String gccMinutes) { this.gccMinutes = gccMinutes; }

    public String getIncomingCalls() { return incomingCalls; }

    public void setIncomingCalls(String incomingCalls) { this.incomingCalls = incomingCalls; }

    public String getInternationalMinutes() { return internationalMinutes; }

    public void setInternationalMinutes(String internationalMinutes) { this.internationalMinutes = internationalMinutes; }

    public String getDiscountedCallingRate() { return discountedCallingRate; }

    public void setDiscountedCalling_Rate(String discountedCallingRate) { this.discountedCallingRate = discountedCallingRate; }

    public String getSms() { return sms; }

    public void setSms(String sms) {
        this.sms = sms;
    }

    public ArrayList<String> getCountries() { return countries; }

    public ArrayList<String> getCountriesFilter() { return countriesFilter; }

    public String getAutoRenewal() { return autoRenewal;    }

    public void setAutoRenewal(String autoRenewal) { this.autoRenewal = autoRenewal; }

    public String getContractDuration() { return contractDuration; }

    public void setContractDuration(String contractDuration) { this.contractDuration = contractDuration; }

    public void setActivationDate(String activationDateStr) { this.activationDate = activationDateStr; }

    public void setActive(boolean newActive) { active = newActive; }

    public ArrayList<String> getApplications() { return applications; }

    public String getTagValues() { return tagValues; }

    public String getTagBgColor() { return tagBgColor; }

    public boolean isBtl() { return isBtl; }

    public void setBtl(boolean isProdBtl) { isBtl = isProdBtl; }

    public String getTagText() { return tagText; }

    public void setTagText(String newTagText) { tagText = newTagText; }

    /**
     * True only for a non-null, non-empty tag label; callers can use it to decide whether to show
     * a tag.
     */
    public boolean isTagConfigured() {
        return (tagText != null && !tagText.isEmpty());
    }

    /**
     * getRecurrentState only ever returns ONETIME, RECURRENT or NA; ACTIVE and ONETIMEANDRECURRENT
     * are never produced by this class.
     */
    public enum State {
        NA,
        ACTIVE,
        ONETIMEANDRECURRENT,
        ONETIME,
        RECURRENT
    }

    /**
     * Reads recurrence case-insensitively: null, empty and "onetime" give ONETIME, "recurring"
     * gives RECURRENT, and any other text, such as "monthly", gives NA.
     */
    public State getRecurrentState() {
        State recurrentState = State.ONETIME;
        if (recurrence == null) {
            recurrentState = State.ONETIME;
        } else if (recurrence.isEmpty()) {
            recurrentState = State.ONETIME;
        } else if (recurrence.compareToIgnoreCase("onetime") == 0) {
            recurrentState = State.ONETIME;
        } else if (recurrence.equalsIgnoreCase("recurring")) {
            recurrentState = State.RECURRENT;
        } else {
            recurrentState = State.NA;
        }

        return recurrentState;
    }

    /**
     * Matches the category "cyber protect" ignoring case; a null category gives false.
     */
    public boolean isCyberProtect() {
        return (category != null && category.equalsIgnoreCase("cyber protect"));
    }

    public String getStatus() {
        return status;
    }

    /**
     * An add-on counts as suspended when it is active but its status is missing or anything other
     * than "active" (ignoring case); inactive add-ons are never suspended.
     */
    public boolean isSuspended() {
        return (isActive() && (status == null || !status.equalsIgnoreCase("active")));
    }

    public void setRecurrence(String recurrence) {
        this.recurrence = recurrence;
    }

    /**
     * Joins the validity with a recurrence suffix using " ∙ " only when both parts are present.
     * Example: validity "30 Days" with RECURRENT gives "30 Days ∙ " plus recurringSuffix; a blank
     * validity gives just the suffix. The one-time suffix is added only when non-empty, and NA
     * adds nothing. oneTimeSuffix must not be null, since isEmpty is called on it.
     */
    public String getValidityText(String recurringSuffix, String oneTimeSuffix) {
        String validityStr = "";
        // Whitespace-only validity counts as absent, but a non-blank validity is kept with its
        // surrounding spaces.
        if(getValidity() != null && !getValidity().trim().isEmpty()) {
            validityStr = getValidity();
        }

        String seperator = (!validityStr.isEmpty() ? " \u2219 " : "");
        if(getRecurrentState() == State.RECURRENT) {
            validityStr += seperator + recurringSuffix;
        } else if(getRecurrentState() == State.ONETIME && !oneTimeSuffix.isEmpty()) {
            validityStr += seperator + oneTimeSuffix;
        }

        return validityStr;
    }

    /**
     * Builds the same validity-plus-recurrence text with a caller-chosen separator, but appends
     * the one-time suffix even when it is empty. When validitySuffixStr is given it is appended
     * after another separator, and that trailing part is coloured with colorSpan and made bold.
     * Example: "7 Days", ONETIME, separator " | ", oneTimeSuffix "Once", suffix "Valid" gives "7
     * Days | Once | Valid" with "Valid" styled.
     */
    public SpannableString getDetailsValidityText(String separatorStr, String recurringSuffix, String oneTimeSuffix, String validitySuffixStr, ForegroundColorSpan colorSpan) {
        String detailsValidityStr = "";
        if(getValidity() != null && !getValidity().trim().isEmpty()) {
            detailsValidityStr = getValidity();
        }

        String seperator = (!detailsValidityStr.isEmpty() ? separatorStr : "");
        if(getRecurrentState() == State.RECURRENT) {
            detailsValidityStr += seperator + recurringSuffix;
        } else if(getRecurrentState() == State.ONETIME) {
            detailsValidityStr += seperator + oneTimeSuffix;
        }

        if(validitySuffixStr != null) {
            // No separator is added before the suffix when nothing precedes it, so an empty prefix
            // yields just validitySuffixStr.
            String fullDetailsValidityStr = detailsValidityStr + (detailsValidityStr.isEmpty() ? "" : separatorStr) + validitySuffixStr;
            // lastIndexOf finds the appended suffix even when the same text also occurs earlier,
            // because the copy at the end has the highest possible start index.
            int validityIndex = fullDetailsValidityStr.lastIndexOf(validitySuffixStr);

            SpannableString spannableStr = new SpannableString(fullDetailsValidityStr);
            // SPAN_EXCLUSIVE_INCLUSIVE lets the style extend to text later inserted at the end of
            // the span but not at its start.
            spannableStr.setSpan(colorSpan, validityIndex, fullDetailsValidityStr.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableStr.setSpan(new StyleSpan(Typeface.BOLD), validityIndex, fullDetailsValidityStr.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            return spannableStr;
        } else {
            return new SpannableString(detailsValidityStr);
        }
    }

    public boolean isActive() { return active; }

    public String getActivationDate() { return activationDate; }

    /**
     * Returns a boxed Boolean built from the primitive field, so it is never null.
     */
    public Boolean isDeactivatable() { return deactivatable; }

    /**
     * The Boolean argument is auto-unboxed, so null throws a NullPointerException.
     */
    public void setDeactivatable(Boolean isDeactivatable) { deactivatable = isDeactivatable; }

    public double getSocialData() { return socialData; }

    /**
     * Same -1 / 9999 handling as getDataStr, applied to the social data amount.
     */
    public String getSocialDataStr(String unlimitedStr) {
        if(socialData == -1) {
            return "";
        } else if(socialData == 9999) {
            return unlimitedStr;
        } else {
            return (socialData+" GB");
        }
    }

    public double getQuestData() { return questData; }

    /**
     * Same -1 / 9999 handling as getDataStr, applied to the quest data amount.
     */
    public String getQuestDataStr(String unlimitedStr) {
        if(questData == -1) {
            return "";
        } else if(questData == 9999) {
            return unlimitedStr;
        } else {
            return (questData+" GB");
        }
    }

    public double getCreditAmount() { return creditAmount; }

    /**
     * Same -1 / 9999 convention, but the amount is labelled " BD" instead of " GB", e.g. 3.0 gives
     * "3.0 BD".
     */
    public String getCreditAmountStr(String unlimitedStr) {
        if(creditAmount == -1) {
            return "";
        } else if(creditAmount == 9999) {
            return unlimitedStr;
        } else {
            return (creditAmount+" BD");
        }
    }

    public double getYoutubeData() { return youtubeData; }

    /**
     * Same -1 / 9999 handling as getDataStr, applied to the YouTube data amount.
     */
    public String getYoutubeDataStr(String unlimitedStr) {
        if(youtubeData == -1) {
            return "";
        } else if(youtubeData == 9999) {
            return unlimitedStr;
        } else {
            return (youtubeData+" GB");
        }
    }

    public double getMrcWaiver() { return mrcWaiver; }

    /**
     * Unlike the other formatters, this strips trailing zeros before formatting, e.g. 5.0 becomes
     * 5 and 5.50 becomes 5.5, and then passes the value to Environment.formatBigDecimal with 1 as
     * its second argument.
     */
    public String getMrcWaiverStr(String unlimitedStr) {
        if(mrcWaiver == -1) {
            return "";
        } else if(mrcWaiver == 9999) {
            return unlimitedStr;
        } else {
            return Environment.formatBigDecimal(BigDecimal.valueOf(mrcWaiver).stripTrailingZeros(), 1) +" BD";
        }
    }

    public double getTotalData() { return totalData; }

    public String getIncMinsFromSupportingCountries() { return incMinsFromSupportingCountries; }

    public String getLocalMinsInSupportingCountries() { return localMinsInSupportingCountries; }

    public String getMinsBackToBhInSupportingCountries() { return minsBackToBhInSupportingCountries; }

    public String getBenefitsDescription() { return benefitsDescription; }

    public String getBenefitsExternalLink() { return benefitsExternalLink; }

    public String getBenefitsLinkText() { return benefitsLinkText; }

    public String getBenefitsBanner() { return benefitsBanner; }

    /**
     * This and the following has* checks treat null and empty text alike, so callers can hide the
     * related view for both.
     */
    public boolean hasBenefitsBanner() {
        return (benefitsBanner != null && !benefitsBanner.isEmpty());
    }

    public boolean hasBenefitsDescription() {
        return (benefitsDescription != null && !benefitsDescription.isEmpty());
    }

    public boolean hasBenefitsExternalLink() {
        return (benefitsExternalLink != null && !benefitsExternalLink.isEmpty());
    }

    public boolean hasBenefitsLinkText() {
        return (benefitsLinkText != null && !benefitsLinkText.isEmpty());
    }

    public boolean hasIconFontText() {
        return (iconFontText != null && !iconFontText.isEmpty());
    }

    public String getIconText() { return iconText; }
    public String getIconFontText() { return iconFontText; }

    /**
     * Returns null when the add-on has no benefit for the key, i.e. when the key was absent, blank
     * or not in the catalogue during fillObject.
     */
    public AddonBenefit getBenefit(String key) {
        if(!mapBenefits.containsKey(key))
            return null;
        else
            return mapBenefits.get(key);
    }

    public Boolean isPromoted() { return isPromoted; }

    public void setIsPromoted(Boolean newIsPromoted) {
        isPromoted = newIsPromoted;
    }

    public double getPopularity() {
        return popularity;
    }

    public void setPopularity(double newPopularity) {
        popularity = newPopularity;
    }

    public String getDiscountedBd() { return discountedBd; }

    public void setDiscountedBd(String newDiscountedBd) {
        discountedBd = newDiscountedBd;
    }

    public static class AddonsFilter {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(partCode);
        out.writeString(displayName);
        out.writeString(description);
        out.writeString(category);
        out.writeString(subCategory);
        out.writeString(validity);
        out.writeDouble(price);
        out.writeDouble(discountedPrice);
        out.writeInt(discounted ? 1 : 0);
        out.writeDouble(data);
        out.writeString(onNetMinutes);
        out.writeString(offNetMinutes);
        out.writeString(gccMinutes);
        out.writeString(incomingCalls);
        out.writeString(internationalMinutes);
        out.writeString(localMinutes);
        out.writeString(discountedCallingRate);
        out.writeString(sms);
        out.writeString(autoRenewal);
        out.writeString(contractDuration);
        out.writeString(recurrence);
        out.writeString(activationDate);
        out.writeInt(active ? 1 : 0);
        out.writeStringList(countries);
        out.writeStringList(countriesFilter);
        out.writeStringList(applications);
        out.writeInt(deactivatable ? 1 : 0);
        out.writeDouble(socialData);
        out.writeDouble(youtubeData);
        out.writeDouble(questData);
        out.writeDouble(totalData);
        out.writeDouble(creditAmount);
        out.writeDouble(mrcWaiver);
        out.writeString(incMinsFromSupportingCountries);
        out.writeString(localMinsInSupportingCountries);
        out.writeString(minsBackToBhInSupportingCountries);
        out.writeString(iconText);
        out.writeString(iconFontText);
        out.writeString(benefitsDescription);
        out.writeString(benefitsExternalLink);
        out.writeString(benefitsLinkText);
        out.writeString(benefitsBanner);
        out.writeString(tagValues);
        out.writeString(tagText);
        out.writeString(tagBgColor);
        // The benefit count is written first so the reader knows how many parcelables follow; map
        // keys are not written, since the reader rebuilds them from each benefit's getKey.
        out.writeInt(mapBenefits.size());
        for (Map.Entry<String, AddonBenefit> addonBenefit : mapBenefits.entrySet())
            out.writeParcelable(addonBenefit.getValue(), 0);
        out.writeString(status);
        out.writeInt(isBtl ? 1 : 0);
        // A null isPromoted is written as 0, so after a round trip it comes back as false rather
        // than null.
        out.writeInt(Boolean.TRUE.equals(isPromoted) ? 1 : 0);
        out.writeDouble(popularity);
        out.writeString(discountedBd);
    }

    /**
     * Restores an instance in the exact order writeToParcel wrote it. Field initializers run
     * before this body, so the list fields and mapBenefits already exist when the readers fill
     * them.
     */
    public StcAddon(Parcel in) {
        partCode = in.readString();
        displayName = in.readString();
        description = in.readString();
        category = in.readString();
        subCategory = in.readString();
        validity = in.readString();
        price = in.readDouble();
        discountedPrice = in.readDouble();
        discounted = (in.readInt() == 1);
        data = in.readDouble();
        onNetMinutes = in.readString();
        offNetMinutes = in.readString();
        gccMinutes = in.readString();
        incomingCalls = in.readString();
        internationalMinutes = in.readString();
        localMinutes = in.readString();
        discountedCallingRate = in.readString();
        sms = in.readString();
        autoRenewal = in.readString();
        contractDuration = in.readString();
        recurrence = in.readString();
        activationDate = in.readString();
        active = (in.readInt() == 1);
        // readStringList fills the already created list in place instead of returning a new one.
        in.readStringList(countries);
        in.readStringList(countriesFilter);
        in.readStringList(applications);
        deactivatable = (in.readInt() == 1);
        socialData = in.readDouble();
        youtubeData = in.readDouble();
        questData = in.readDouble();
        totalData = in.readDouble();
        creditAmount = in.readDouble();
        mrcWaiver = in.readDouble();
        incMinsFromSupportingCountries = in.readString();
        localMinsInSupportingCountries = in.readString();
        minsBackToBhInSupportingCountries = in.readString();
        iconText = in.readString();
        iconFontText = in.readString();
        benefitsDescription = in.readString();
        benefitsExternalLink = in.readString();
        benefitsLinkText = in.readString();
        benefitsBanner = in.readString();
        tagValues = in.readString();
        tagText = in.readString();
        tagBgColor = in.readString();
        int benefitsCount = in.readInt();
        for (int i = 0; i < benefitsCount; i++) {
            // Each benefit is read with AddonBenefit's class loader and stored under its own key,
            // which rebuilds the map written in writeToParcel.
            AddonBenefit addonBenefit = in.readParcelable(AddonBenefit.class.getClassLoader());
            mapBenefits.put(addonBenefit.getKey(), addonBenefit);
        }
        status = in.readString();
        isBtl = (in.readInt() == 1);
        isPromoted = (in.readInt() == 1);
        popularity = in.readDouble();
        discountedBd = in.readString();
    }

    /**
     * The static CREATOR is how the Android framework rebuilds StcAddon instances and arrays from
     * a Parcel; it delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<StcAddon> CREATOR = new Parcelable.Creator<StcAddon>() {
        @Override
        public StcAddon createFromParcel(Parcel in) {
            return new StcAddon(in);
        }

        @Override
        public StcAddon[] newArray(int size) {
            return new StcAddon[size];
        }
    };
}
