/*
 * Builds a landing-page card from a JSON object: title, background colour and image, service type
 * and package, and a link that callers may later replace through setNativeLink.
 */
package com.selnenia.vivabahrain.feature.addons.revamp.model;

import com.selnenia.vivabahrain.data.StcObject;

import org.json.JSONObject;

public class LandingCard {


    private String title;
    /**
     * Same colour as the default passed to readColorString, so a card built without fromJSONObject
     * still has this background.
     */
    private String bgColor = "#00C48C";
    private String bgImage;
    private String serviceType;
    private String servicePackage;
    private String nativeLink;

    public static LandingCard fromJSONObject(JSONObject jsonObject) throws Exception {
        LandingCard landingCard = new LandingCard();

        landingCard.title = StcObject.readString(jsonObject, "title", false);
        // readColorString is given #00C48C as its default value.
        landingCard.bgColor = StcObject.readColorString(jsonObject, "background_color", "#00C48C", false);
        landingCard.bgImage = StcObject.readString(jsonObject, "background_image", false);
        landingCard.serviceType = StcObject.readString(jsonObject, "service_type", false);
        landingCard.servicePackage = StcObject.readString(jsonObject, "service_package", false);
        // The link is read from the url key.
        landingCard.nativeLink = StcObject.readString(jsonObject, "url", false);

        return landingCard;
    }

    public String getTitle() {
        return title;
    }

    public String getBgColor() {
        return bgColor;
    }

    public String getBgImage() {
        return bgImage;
    }

    public String getNativeLink() {
        return nativeLink;
    }

    public void setNativeLink(String nativeLink) {
        this.nativeLink = nativeLink;
    }

    public String getServicePackage() {
        return servicePackage;
    }

    public String getServiceType() {
        return serviceType;
    }

}
