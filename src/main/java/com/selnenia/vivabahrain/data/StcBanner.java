/*
 * Builds a banner from a JSON object whose "en" and "ar" keys each hold an array, reading only the
 * first element of each. Both elements are read with the same keys into parallel English and
 * Arabic fields, using the readString and readDouble helpers inherited from StcObject. Most fields
 * are exposed through plain getters and setters per language. The action type is instead merged
 * into one value that prefers English, and each price is tested against zero to mark the banner
 * free.
 */
package com.selnenia.vivabahrain.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StcBanner extends StcObject {
    private String titleEn = null;

    private String subTitleEn = null;

    private String iconTypeEn = null;

    private String iconClassEn = null;

    private String iconImageEn = null;

    private String bgColorEn = null;

    private String actionTypeEn = null;

    private String actionEn = null;

    private String elementIdEn = null;

    /**
     * Stays 0 unless createObject sets it, and isPriceFreeEn reads 0 as free; priceAr behaves the
     * same way for Arabic.
     */
    private double priceEn = 0;

    private String titleAr = null;

    private String subTitleAr = null;

    private String iconTypeAr = null;

    private String iconClassAr = null;

    private String iconImageAr = null;

    private String bgColorAr = null;

    private String actionTypeAr = null;

    private String actionAr = null;

    private String elementIdAr = null;

    private double priceAr = 0;

    /**
     * Throws JSONException if "en" or "ar" is missing, is not an array, or is an empty array.
     * Elements after index 0 are ignored.
     */
    public static StcBanner createObject(JSONObject object) throws JSONException {
        StcBanner navigation = new StcBanner();
        JSONArray arrayObject = object.getJSONArray("en");
        JSONObject jsonObject = arrayObject.getJSONObject(0);
        navigation.titleEn = readString(jsonObject, "title", false);
        navigation.subTitleEn = readString(jsonObject, "sub_title", false);
        navigation.iconTypeEn = readString(jsonObject, "icon_type", false);
        navigation.iconClassEn = readString(jsonObject, "icon_class", false);
        navigation.iconImageEn = readString(jsonObject, "icon_image", false);
        navigation.bgColorEn = readString(jsonObject, "bg_color", false);
        navigation.actionTypeEn = readString(jsonObject, "action_type", false);
        navigation.actionEn = readString(jsonObject, "action", false);
        navigation.elementIdEn = readString(jsonObject, "element_id", false);
        navigation.priceEn = readDouble(jsonObject, "price", false);

        // Reads the same keys as the English block into the Ar fields. The two languages are
        // parsed independently, so their actions, element ids and prices can differ.
        arrayObject = object.getJSONArray("ar");
        jsonObject = arrayObject.getJSONObject(0);
        navigation.titleAr = readString(jsonObject, "title", false);
        navigation.subTitleAr = readString(jsonObject, "sub_title", false);
        navigation.iconTypeAr = readString(jsonObject, "icon_type", false);
        navigation.iconClassAr = readString(jsonObject, "icon_class", false);
        navigation.iconImageAr = readString(jsonObject, "icon_image", false);
        navigation.bgColorAr = readString(jsonObject, "bg_color", false);
        navigation.actionTypeAr = readString(jsonObject, "action_type", false);
        navigation.actionAr = readString(jsonObject, "action", false);
        navigation.elementIdAr = readString(jsonObject, "element_id", false);
        navigation.priceAr = readDouble(jsonObject, "price", false);
        return navigation;
    }

    public String getTitleEn() {
        return titleEn;
    }

    public void setTitleEn(String titleEn) {
        this.titleEn = titleEn;
    }

    public String getSubTitleEn() {
        return subTitleEn;
    }

    public void setSubTitleEn(String subTitleEn) {
        this.subTitleEn = subTitleEn;
    }

    public String getIconTypeEn() {
        return iconTypeEn;
    }

    public void setIconTypeEn(String iconTypeEn) {
        this.iconTypeEn = iconTypeEn;
    }

    public String getIconImageEn() {
        return iconImageEn;
    }

    public void setIconImageEn(String iconImageEn) {
        this.iconImageEn = iconImageEn;
    }

    public String getBgColorEn() {
        return bgColorEn;
    }

    public void setBgColorEn(String bgColorEn) {
        this.bgColorEn = bgColorEn;
    }

    /**
     * Returns one action type for both languages: English if it is non-empty, otherwise Arabic
     * even when Arabic is empty, otherwise "". Example: English "" with Arabic "A" gives "A", and
     * English null with Arabic null gives "".
     */
    public String getActionType() {
        if (actionTypeEn != null && actionTypeEn.length() > 0) {
            return actionTypeEn;
        } else if (actionTypeAr != null) {
            return actionTypeAr;
        } else {
            return "";
        }
    }

    public void setActionTypeEn(String actionTypeEn) {
        this.actionTypeEn = actionTypeEn;
    }

    public String getActionEn() {
        return actionEn;
    }

    public void setActionEn(String actionEn) {
        this.actionEn = actionEn;
    }

    public String getElementIdEn() {
        return elementIdEn;
    }

    public void setElementIdEn(String elementIdEn) {
        this.elementIdEn = elementIdEn;
    }

    public String getTitleAr() {
        return titleAr;
    }

    public void setTitleAr(String titleAr) {
        this.titleAr = titleAr;
    }

    public String getSubTitleAr() {
        return subTitleAr;
    }

    public void setSubTitleAr(String subTitleAr) {
        this.subTitleAr = subTitleAr;
    }

    public String getIconTypeAr() {
        return iconTypeAr;
    }

    public void setIconTypeAr(String iconTypeAr) {
        this.iconTypeAr = iconTypeAr;
    }

    public String getIconImageAr() {
        return iconImageAr;
    }

    public void setIconImageAr(String iconImageAr) {
        this.iconImageAr = iconImageAr;
    }

    public String getBgColorAr() {
        return bgColorAr;
    }

    public void setBgColorAr(String bgColorAr) {
        this.bgColorAr = bgColorAr;
    }

    /**
     * There is no getActionTypeAr, so this value is reached only through the fallback in
     * getActionType.
     */
    public void setActionTypeAr(String actionTypeAr) {
        this.actionTypeAr = actionTypeAr;
    }

    public String getActionAr() {
        return actionAr;
    }

    public void setActionAr(String actionAr) {
        this.actionAr = actionAr;
    }

    public String getElementIdAr() {
        return elementIdAr;
    }

    public void setElementIdAr(String elementIdAr) {
        this.elementIdAr = elementIdAr;
    }

    public String getIconClassEn() {
        return iconClassEn;
    }

    public void setIconClassEn(String iconClassEn) {
        this.iconClassEn = iconClassEn;
    }

    public String getIconClassAr() {
        return iconClassAr;
    }

    public void setIconClassAr(String iconClassAr) {
        this.iconClassAr = iconClassAr;
    }

    public double getPriceAr() {
        return priceAr;
    }

    public double getPriceEn() {
        return priceEn;
    }

    /**
     * Uses exact equality with 0.0, so 0.001 counts as not free, while -0.0 compares equal and
     * counts as free.
     */
    public boolean isPriceFreeEn() {
        return priceEn == 0.0;
    }

    public boolean isPriceFreeAr() {
        return priceAr == 0.0;
    }
}
