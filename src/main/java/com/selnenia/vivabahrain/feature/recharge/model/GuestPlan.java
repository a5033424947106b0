/*
 * Describes one plan offered to guests, parsed from JSON by createObject. Title, offer title,
 * subtitle, plan name and URL come through StcObject.readString, and the offer flag comes from the
 * has_offer key through readBoolean. The class extends no base type, so it calls the StcObject
 * helpers by class name and is not parcelable.
 */
package com.selnenia.vivabahrain.feature.recharge.model;

import com.selnenia.vivabahrain.data.StcObject;

import org.json.JSONObject;

public class GuestPlan {

    private String title;
    private String subTitle;
    private String planName;
    /**
     * Boxed, so it holds whatever object readBoolean returned for has_offer.
     */
    private Boolean offerEnabled;
    private String offerTitle;
    private String url;

    public static GuestPlan createObject(JSONObject _jObj) throws Exception {

        GuestPlan vo = new GuestPlan();

        vo.title = StcObject.readString(_jObj, "title", true);
        vo.offerTitle = StcObject.readString(_jObj, "offer_title", true);
        vo.subTitle = StcObject.readString(_jObj, "subtitle", false);
        vo.planName = StcObject.readString(_jObj, "plan_name", true);
        vo.url = StcObject.readString(_jObj, "url", true);
        vo.offerEnabled = StcObject.readBoolean(_jObj, "has_offer",false);
        return vo;

    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the boxed field as stored, so a caller that unboxes it depends on readBoolean having
     * produced a non-null value.
     */
    public Boolean hasOffer() {
        return offerEnabled;
    }

    public String getOfferTitle() {
        return offerTitle;
    }

    public String getPlanName() {
        return planName;
    }

    public String getSubTitle() {
        return subTitle;
    }


    public String getUrl() {
        return url;
    }
}
