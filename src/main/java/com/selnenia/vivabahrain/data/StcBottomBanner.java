/*
 * Parses a single-language bottom banner from a flat JSON object: title, subtitle, background
 * image, and a call to action with label, URL and colors. Every color getter adds a missing
 * leading "#" and stores the result in the field, so the value stays normalized after the first
 * read. Setters store colors exactly as given and leave the prefix to the next getter call.
 */
package com.selnenia.vivabahrain.data;

import org.json.JSONException;
import org.json.JSONObject;

public class StcBottomBanner extends StcObject {
    private String title = null;

    private String titleColor = null;

    private String subTitle = null;

    private String subTitleColor = null;

    private String bgImage = null;

    private String ctaLabel = null;

    private String ctaBgColor = null;

    private String ctaColor = null;

    private String ctaUrl = null;

    /**
     * Each color falls back to the given default when readString supplies no value: the hex
     * values of colorwhite and colorpink.
     */
    public static StcBottomBanner createObject(JSONObject jsonObject) throws JSONException {
        StcBottomBanner navigation = new StcBottomBanner();
        navigation.title = readString(jsonObject, "title", false);
        // The JSON keys do not all match the field names: "subtitle", "sub_title_color",
        // "background_image", "cta_background_color" and "url" feed subTitle, subTitleColor,
        // bgImage, ctaBgColor and ctaUrl.
        navigation.titleColor = readString(jsonObject, "title_color", "#FFFFFF", false);
        navigation.subTitle = readString(jsonObject, "subtitle", false);
        navigation.subTitleColor = readString(jsonObject, "sub_title_color", "#FFFFFF", false);
        navigation.bgImage = readString(jsonObject, "background_image", false);
        navigation.ctaLabel = readString(jsonObject, "cta_label", false);
        navigation.ctaBgColor = readString(jsonObject, "cta_background_color", "#E91E63", false);
        navigation.ctaColor = readString(jsonObject, "cta_color", "#FFFFFF", false);
        navigation.ctaUrl = readString(jsonObject, "url", false);
        return navigation;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Adds "#" once and writes it back, so "FFFFFF" becomes "#FFFFFF" and stays that way. A null
     * titleColor, for example after setTitleColor(null), throws NullPointerException here.
     */
    public String getTitleColor() {
        if (!titleColor.startsWith("#"))
            titleColor = "#" + titleColor;
        return titleColor;
    }

    /**
     * Stores the value as given. A missing "#" is added on the next getTitleColor call.
     */
    public void setTitleColor(String titleColor) {
        this.titleColor = titleColor;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getSubTitleColor() {
        // Same write-back normalization as getTitleColor: a null value throws, and "E91E63"
        // becomes "#E91E63".
        if (!subTitleColor.startsWith("#"))
            subTitleColor = "#" + subTitleColor;
        return subTitleColor;
    }

    public void setSubTitleColor(String subTitleColor) {
        this.subTitleColor = subTitleColor;
    }

    public String getBgImage() {
        return bgImage;
    }

    public void setBgImage(String bgImage) {
        this.bgImage = bgImage;
    }

    public String getCtaLabel() {
        return ctaLabel;
    }

    public void setCtaLabel(String ctaLabel) {
        this.ctaLabel = ctaLabel;
    }

    public String getCtaBgColor() {
        // Same write-back "#" normalization as the other color getters, applied to the
        // call-to-action background.
        if (!ctaBgColor.startsWith("#"))
            ctaBgColor = "#" + ctaBgColor;
        return ctaBgColor;
    }

    public void setCtaBgColor(String ctaBgColor) {
        this.ctaBgColor = ctaBgColor;
    }

    public String getCtaColor() {
        // Same write-back "#" normalization, applied to the call-to-action text color.
        if (!ctaColor.startsWith("#"))
            ctaColor = "#" + ctaColor;
        return ctaColor;
    }

    public void setCtaColor(String ctaColor) {
        this.ctaColor = ctaColor;
    }

    public String getCtaUrl() {
        return ctaUrl;
    }

    public void setCtaUrl(String ctaUrl) {
        this.ctaUrl = ctaUrl;
    }

}
