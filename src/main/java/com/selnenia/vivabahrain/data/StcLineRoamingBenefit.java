/*
 * Holds one roaming benefit read from a JSON object and renders its value as text. createObject
 * copies each optional key through the StcObject readers, with no rounding. An absent number stays
 * at the -1 EMPTY sentinel and an absent string at null. getValueStr maps -1 to an empty string
 * and the 9999 INFINITE sentinel to the infinity sign, then formats any other amount.
 */
package com.selnenia.vivabahrain.data;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class StcLineRoamingBenefit extends StcObject {
    private String name = null;
    private String category = null;
    /**
     * Starts at the -1 sentinel, so an object built without createObject also renders as an empty
     * string.
     */
    private double value = EMPTY_DOUBLE;
    private String icon = null;
    private String unitType = null;
    private String expiry = null;

    public static StcLineRoamingBenefit createObject(JSONObject jsonObject) throws JSONException {
        StcLineRoamingBenefit roamingBenefit = new StcLineRoamingBenefit();
        roamingBenefit.name = readString(jsonObject, "name", false);
        roamingBenefit.category = readString(jsonObject, "category", false);
        roamingBenefit.value = readDouble(jsonObject, "value", false);
        roamingBenefit.unitType = readString(jsonObject, "unit_type", false);
        roamingBenefit.expiry = readString(jsonObject, "expiry", false);
        roamingBenefit.icon = readString(jsonObject, "icon", false);

        return roamingBenefit;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public double getValue() {
        return value;
    }

    public boolean isUnlimited() {
        return this.value == UNLIMITED_DOUBLE;
    }

    public String getValueStr() {
        if (this.value == EMPTY_DOUBLE) {
            return "";
        }

        // Only 9999 gets a symbol; the -999 unlimited sentinel falls through to number formatting,
        // and isUnlimited is how to detect it.
        if (this.value == INFINITE_DOUBLE) {
            return "\u221E";
        }

        try {
            BigDecimal decimal = Environment.formatBigDecimal(BigDecimal.valueOf(this.value), 2);
            return decimal.stripTrailingZeros().toPlainString();
        } catch (Exception ignored) {
            // Fallback text such as 3.0 has fraction "0" and prints as 3, while 3.25 prints
            // unchanged.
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

    public void setValue(Double value) {
        this.value = value;
    }

    public String getIcon() {
        return this.icon != null ? this.icon : "\uf303";
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getUnitType() {
        // Filter the values.
        String unit = this.unitType;
        // Only the four listed units, in any case, are kept; any other unit gives an empty string.
        if (unit.equalsIgnoreCase("GB") || unit.equalsIgnoreCase("MB") || unit.equalsIgnoreCase("TB") || unit.equalsIgnoreCase("BD")) {
            return this.unitType;
        }
        return "";
    }

    public void setUnitType(String unitType) {
        this.unitType = unitType;
    }

    public String getExpiry() {
        return expiry;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }
}
