/*
 * Builds one line benefit from a JSON object and turns its numbers into display text. createObject
 * reads every key through the StcObject helpers, so an absent key leaves a string null and a
 * number at the -1 EMPTY sentinel. Of the numbers, only the current value is rounded, to seven
 * significant digits. The getters filter the unit against a fixed list, supply a fallback icon,
 * and print value and original value as short text, giving an empty string for the -1 sentinel.
 */
package com.selnenia.vivabahrain.data;

import java.math.BigDecimal;
import java.math.MathContext;

import org.json.JSONException;
import org.json.JSONObject;

public class StcLineBenefit extends StcObject {
    private String displayName = null;
    private String subCategory = null;
    private double value;
    private double originalValue;
    private String unitType = null;
    private String addMoreLabel = null;
    private String addMoreUrl = null;
    private String icon = null;
    private String color = null;
    private String tagID = null;
    private String apiDisplayName = null;

    public static StcLineBenefit createObject(JSONObject jsonObject) throws JSONException {
        StcLineBenefit benefit = new StcLineBenefit();

        // Every key is optional, so a missing or JSON null key leaves the field null instead of
        // throwing.
        benefit.displayName = readString(jsonObject, "display_name", false);
        benefit.subCategory = readString(jsonObject, "subcategory", false);
        benefit.value = readDouble(jsonObject, "value", false);

        // The -1 and -999 sentinels skip rounding, so the exact comparisons in isUnlimited and
        // getValueStr still hold; every other amount is rounded below.
        if (benefit.value != EMPTY_DOUBLE && benefit.value != UNLIMITED_DOUBLE) {
            try {
                // DECIMAL32 keeps seven significant digits with half-even rounding, so 1.23456789
                // becomes 1.234568; if this throws, the parsed value is kept.
                BigDecimal newValue = BigDecimal.valueOf(benefit.value).stripTrailingZeros().round(MathContext.DECIMAL32);
                benefit.value = newValue.doubleValue();
            } catch (Exception ignored) {
            }
        }

        // Not rounded, unlike value above.
        benefit.originalValue = readDouble(jsonObject, "original_value", false);
        benefit.unitType = readString(jsonObject, "unit_type", false);
        benefit.addMoreLabel = readString(jsonObject, "add_more_label", false);
        benefit.addMoreUrl = readString(jsonObject, "add_more_url", false);
        benefit.icon = readString(jsonObject, "icon", false);
        benefit.color = readString(jsonObject, "color", false);
        benefit.tagID = readString(jsonObject, "tag_id", false);
        benefit.apiDisplayName = readString(jsonObject, "api_display_name", false);

        return benefit;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getSubCategory() {
        return this.subCategory;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }

    public double getValue() {
        return this.value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public double getOriginalValue() {
        return this.originalValue;
    }

    /**
     * The text comes from Environment.formatBigDecimal at scale 2, with trailing zeros stripped
     * and no exponent, so a formatted 5.00 prints as 5 and 5.50 as 5.5.
     */
    public String getOriginalValueStr() {
        if (this.originalValue == EMPTY_DOUBLE) {
            return "";
        }

        try {
            BigDecimal decimal = Environment.formatBigDecimal(BigDecimal.valueOf(this.originalValue), 2);
            return decimal.stripTrailingZeros().toPlainString();
        } catch (Exception ignored) {
            // The fallback cuts the fraction only when it starts and ends with zero: 2.0 has
            // fraction "0" and prints as 2, while 2.05 ends in 5 and prints unchanged.
            String value = String.valueOf(this.originalValue);
            if (value.contains(".")) {
                String decimal = value.substring(value.indexOf(".") + 1);
                if (decimal.endsWith("0") && decimal.startsWith("0")) {
                    return value.substring(0, value.indexOf("."));
                }
            }
            return String.valueOf(this.originalValue);
        }
    }

    public void setOriginalValue(int originalValue) {
        this.originalValue = originalValue;
    }

    public String getUnitType() {
        // Filter the values.
        String unit = this.unitType;
        // GB, MB, TB and BD match in any letter case and come back in their stored case; any other
        // unit gives an empty string.
        if (unit.equalsIgnoreCase("GB") || unit.equalsIgnoreCase("MB") || unit.equalsIgnoreCase("TB") || unit.equalsIgnoreCase("BD")) {
            return this.unitType;
        }
        return "";
    }

    /**
     * @return A value that may contain unexpected characters.
     * @apiNote Call this function if you want to show a custom unit.
     */
    public String getUnitTypeUnfiltered() {
        return this.unitType;
    }

    public void setUnitType(String unitType) {
        this.unitType = unitType;
    }

    public String getAddMoreLabel() {
        return this.addMoreLabel;
    }

    public String getAddMoreUrl() {
        return this.addMoreUrl;
    }

    public void setAddMoreLabel(String addMoreLabel) {
        this.addMoreLabel = addMoreLabel;
    }

    public String getIcon() {
        // A null icon falls back to a fixed glyph string, so this never returns null.
        return this.icon != null ? this.icon : "\uf303";
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getColor() {
        return this.color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getTagID() {
        return this.tagID;
    }

    public void setTagID(String tagID) {
        this.tagID = tagID;
    }

    public boolean isUnlimited() {
        return this.value == UNLIMITED_DOUBLE;
    }

    /**
     * Same rules as getOriginalValueStr, applied to the rounded value; the -999 unlimited sentinel
     * is not special-cased and prints as a number, so isUnlimited is what tells it apart.
     */
    public String getValueStr() {
        if (this.value == EMPTY_DOUBLE) {
            return "";
        }

        try {
            BigDecimal decimal = Environment.formatBigDecimal(BigDecimal.valueOf(this.value), 2);
            return decimal.stripTrailingZeros().toPlainString();
        } catch (Exception ignored) {
            String value = String.valueOf(this.value);
            if (value.contains(".")) {
                String decimal = value.substring(value.indexOf(".") + 1);
                if (decimal.endsWith("0") && decimal.startsWith("0")) {
                    return value.substring(0, value.indexOf("."));
                }
            }
            return String.valueOf(this.value);
        }
    }

    public String getApiDisplayName() {
        return apiDisplayName;
    }

    public void setApiDisplayName(String apiDisplayName) {
        this.apiDisplayName = apiDisplayName;
    }
}
