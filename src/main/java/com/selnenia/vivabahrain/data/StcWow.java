/*
 * Holds one offer record parsed from JSON with upper-case keys such as OFFER_HEAD and
 * PRODUCT_PRICE: seven strings and one double price. The static createObject fills all eight
 * fields through StcObject's readers, and the getters and setters then give plain access to each
 * one.
 */
package com.selnenia.vivabahrain.data;

import org.json.JSONException;
import org.json.JSONObject;

public class StcWow extends StcObject {

    // region variables

    private String offerHead = null;
    private String offerTail = null;
    private String offerScode = null;
    private String prioritySeq = null;
    private String btlOfferId = null;
    private String atlOfferId = null;
    private String sasRowId = null;
    /**
     * Starts at 0, which an instance made with the default constructor reports until
     * setProductPrice runs.
     */
    private double productPrice = 0;

    // endregion

    // region methods

    public static StcWow createObject(JSONObject jsonObject) throws JSONException {
        StcWow stcObject = new StcWow();
        stcObject.offerHead = readString(jsonObject, "OFFER_HEAD", false);
        stcObject.offerTail = readString(jsonObject, "OFFER_TAIL", false);
        stcObject.offerScode = readString(jsonObject, "OFFER_SCODE", false);
        // PRIORITY_SEQ is kept as a String, so comparing two values compares text: "10" sorts
        // before "9".
        stcObject.prioritySeq = readString(jsonObject, "PRIORITY_SEQ", false);
        stcObject.btlOfferId = readString(jsonObject, "BTL_OFFER_ID", false);
        stcObject.atlOfferId = readString(jsonObject, "ATL_OFFER_ID", false);
        stcObject.sasRowId = readString(jsonObject, "SAS_ROW_ID", false);
        // The price is read as a double here, while the setter below accepts only a Float.
        stcObject.productPrice = readDouble(jsonObject, "PRODUCT_PRICE", false);
        return stcObject;
    }

    public String getOfferHead() {
        return offerHead;
    }

    public void setOfferHead(String offerHead) {
        this.offerHead = offerHead;
    }

    public String getOfferTail() {
        return offerTail;
    }

    public void setOfferTail(String offerTail) {
        this.offerTail = offerTail;
    }

    public String getOfferScode() {
        return offerScode;
    }

    public void setOfferScode(String offerScode) {
        this.offerScode = offerScode;
    }

    public String getPrioritySeq() {
        return prioritySeq;
    }

    public void setPrioritySeq(String prioritySeq) {
        this.prioritySeq = prioritySeq;
    }

    public String getBtlOfferId() {
        return btlOfferId;
    }

    public void setBtlOfferId(String btlOfferId) {
        this.btlOfferId = btlOfferId;
    }

    public String getAtlOfferId() {
        return atlOfferId;
    }

    public void setAtlOfferId(String atlOfferId) {
        this.atlOfferId = atlOfferId;
    }

    public String getSasRowId() {
        return sasRowId;
    }

    public void setSasRowId(String sasRowId) {
        this.sasRowId = sasRowId;
    }

    public double getProductPrice() {
        return productPrice;
    }

    /**
     * Takes a boxed Float and widens it to double, so a null argument throws NullPointerException
     * on unboxing. setProductPrice(0.1f) stores 0.10000000149011612 rather than 0.1.
     */
    public void setProductPrice(Float productPrice) {
        this.productPrice = productPrice;
    }

    // endregion

}
