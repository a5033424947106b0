/*
 * Holds one e-shop deal parsed from a JSON object by createObject. Each key is copied into its
 * field only when the key exists and is not JSON null, so a missing key leaves a String field null
 * and a flag false. Some JSON key names differ from the field names; for example, deals_title
 * feeds title and btn_link feeds buttonLink. The rest of the class is plain getters and setters
 * that do no validation.
 */
package com.selnenia.vivabahrain.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eshop Deal information.
 *
 */

public class EshopDeal {

    private String nid;
    private String title;
    private String type;
    private String content;
    private String category;
    private String image;
    private String imageAlt;

    private boolean showOffer;
    private String offerText;
    private boolean fullBoldText;
    private String offerBg;
    private String offerBgAlt;
    private String buttonText;
    private String buttonLink;
    private String offerEnds;

    /**
     * Used by createObject; every field starts null or false.
     */
    public EshopDeal() {
    }

    /**
     * The has and isNull guards stop absent or null keys from reaching getString, so an empty
     * object yields a deal with every String field null and both flags false.
     */
    public static EshopDeal createObject(JSONObject object) throws JSONException {
        EshopDeal deal = new EshopDeal();

        if (object.has("nid") && !object.isNull("nid"))
            deal.setNid(object.getString("nid"));

        if (object.has("deals_title") && !object.isNull("deals_title"))
            deal.setTitle(object.getString("deals_title"));

        if (object.has("deals_type") && !object.isNull("deals_type"))
            deal.setType(object.getString("deals_type"));

        if (object.has("content") && !object.isNull("content"))
            deal.setContent(object.getString("content"));

        if (object.has("category") && !object.isNull("category"))
            deal.setCategory(object.getString("category"));

        if (object.has("image") && !object.isNull("image"))
            deal.setImage(object.getString("image"));

        if (object.has("image_alt") && !object.isNull("image_alt"))
            deal.setImageAlt(object.getString("image_alt"));

        // Only the exact string "1" turns the flag on; "0", "true" or any other text leaves it
        // false. A numeric 1 also reads as "1" through getString.
        if (object.has("show_offer") && !object.isNull("show_offer"))
            deal.setShowOffer(object.getString("show_offer").equals("1"));

        if (object.has("offer_text") && !object.isNull("offer_text"))
            deal.setOfferText(object.getString("offer_text"));

        // Follows the same rule as show_offer: only the exact string "1" sets the flag.
        if (object.has("is_full_bold_text") && !object.isNull("is_full_bold_text"))
            deal.setFullBoldText(object.getString("is_full_bold_text").equals("1"));

        if (object.has("offer_bg") && !object.isNull("offer_bg"))
            deal.setOfferBg(object.getString("offer_bg"));

        if (object.has("offer_bg_alt") && !object.isNull("offer_bg_alt"))
            deal.setOfferBgAlt(object.getString("offer_bg_alt"));

        if (object.has("btn_text") && !object.isNull("btn_text"))
            deal.setButtonText(object.getString("btn_text"));

        if (object.has("btn_link") && !object.isNull("btn_link"))
            deal.setButtonLink(object.getString("btn_link"));

        // offer_ends is kept as the raw string; no date parsing happens here.
        if (object.has("offer_ends") && !object.isNull("offer_ends"))
            deal.setOfferEnds(object.getString("offer_ends"));

        return deal;
    }

    public String getNid() {
        return nid;
    }

    public void setNid(String nid) {
        this.nid = nid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImageAlt() {
        return imageAlt;
    }

    public void setImageAlt(String imageAlt) {
        this.imageAlt = imageAlt;
    }

    public boolean isShowOffer() {
        return showOffer;
    }

    public void setShowOffer(boolean showOffer) {
        this.showOffer = showOffer;
    }

    public String getOfferText() {
        return offerText;
    }

    public void setOfferText(String offerText) {
        this.offerText = offerText;
    }

    public boolean isFullBoldText() {
        return fullBoldText;
    }

    public void setFullBoldText(boolean fullBoldText) {
        this.fullBoldText = fullBoldText;
    }

    public String getOfferBg() {
        return offerBg;
    }

    public void setOfferBg(String offerBg) {
        this.offerBg = offerBg;
    }

    public String getOfferBgAlt() {
        return offerBgAlt;
    }

    public void setOfferBgAlt(String offerBgAlt) {
        this.offerBgAlt = offerBgAlt;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public String getButtonLink() {
        return buttonLink;
    }

    public void setButtonLink(String buttonLink) {
        this.buttonLink = buttonLink;
    }

    public String getOfferEnds() {
        return offerEnds;
    }

    public void setOfferEnds(String offerEnds) {
        this.offerEnds = offerEnds;
    }
}
