/*
 * Parses a store response into account figures, banners, a country map for gift cards and one for
 * subscriptions, and a list of payment methods. createObject reads the flat fields first, then
 * fills the two maps through getMapCountries and the list through getPaymentMethods; both helpers
 * are public and static and take the JSON object as a parameter. Outside staging, a single
 * country, card or payment method that fails to parse is skipped; in staging the failure is
 * rethrown.
 */
package com.selnenia.vivabahrain.feature.digitalgiftcards.model;

import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class DigitalGiftCardDetails {
    private String msisdn;
    private String serviceType;
    private String servicePackage;
    private String store;
    private String topBannerGiftCards;
    private String topBannerSubscriptions;
    private String description;
    private BigDecimal availableCreditLimit;
    private BigDecimal prepaidCurrentBalance;
    /**
     * Keyed by country name; a HashMap keeps no order, so iteration order does not follow the
     * JSON.
     */
    private final HashMap<String, DigitalCardCountry> mapGiftCountries = new HashMap<>();
    private final HashMap<String, DigitalCardCountry> mapSubscriptionCountries = new HashMap<>();
    private final ArrayList<PaymentMethod> paymentMethods = new ArrayList<>();
    private boolean isTrusted;

    public static DigitalGiftCardDetails createObject(JSONObject jO) throws Exception {
        DigitalGiftCardDetails details = new DigitalGiftCardDetails();

        details.msisdn = StcObject.readString(jO, "msisdn", false);
        details.serviceType = StcObject.readString(jO, "service_type", false);
        details.servicePackage = StcObject.readString(jO, "service_package", false);
        details.store = StcObject.readString(jO, "store", false);
        details.topBannerGiftCards = StcObject.readString(jO, "top_banner_giftcards", false);
        details.topBannerSubscriptions = StcObject.readString(jO, "top_banner_susbcriptions", false);
        details.description = StcObject.readString(jO, "description", false);
        // A missing balance defaults to 0, so both BigDecimal fields are non-null after
        // createObject.
        details.availableCreditLimit = BigDecimal.valueOf(StcObject.readDouble(jO, "available_credit_limit", 0d, false));
        details.prepaidCurrentBalance = BigDecimal.valueOf(StcObject.readDouble(jO, "prepaid_current_balance", 0d, false));
        // Only an is_trusted value that reads as 1 marks the account trusted; when absent it
        // defaults to 0, which gives false.
        details.isTrusted = StcObject.readInteger(jO, "is_trusted", 0, false) == 1;

        details.mapGiftCountries.putAll(getMapCountries(jO, "gifts"));
        details.mapSubscriptionCountries.putAll(getMapCountries(jO, "susbcriptions"));
        details.paymentMethods.addAll(getPaymentMethods(jO));

        return details;
    }

    /**
     * Expects obj[giftOrSub] to hold a "countries" object keyed by country name and a "cards"
     * object whose arrays use the same keys. For example, countries {"UK": {...}} with cards
     * {"UK": [a, b]} gives a map entry "UK" with two variants. A missing section or missing
     * countries gives an empty map; missing cards keeps the countries with no variants.
     */
    public static HashMap<String, DigitalCardCountry> getMapCountries(JSONObject obj, String giftOrSub) throws Exception {
        HashMap<String, DigitalCardCountry> map = new HashMap<>();

        JSONObject giftSubs = obj.optJSONObject(giftOrSub);
        if (giftSubs != null) {
            JSONObject countries = giftSubs.optJSONObject("countries");
            JSONObject cards = giftSubs.optJSONObject("cards");

            if (countries != null) {
                Iterator<String> countryKeys = countries.keys();
                while (countryKeys.hasNext()) {
                    String key = countryKeys.next();
                    try {
                        DigitalCardCountry country = DigitalCardCountry.createObject(key, countries.getJSONObject(key));
                        if (cards != null) {
                            // getJSONArray throws when cards has no array for this key; outside
                            // staging the outer catch then drops the whole country.
                            JSONArray jsonArray = cards.getJSONArray(key);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                try {
                                    // addCard already swallows failures outside staging, so this
                                    // catch only sees exceptions rethrown in staging and passes
                                    // them on.
                                    country.addCard(jsonArray.optJSONObject(i));
                                } catch (Exception e) {
                                    if (Environment.STAGING) throw e;
                                }
                            }
                        }

                        // The key equals the name set in createObject, so each map key matches its
                        // country's getName.
                        map.put(country.getName(), country);
                    } catch (Exception e) {
                        if (Environment.STAGING) throw e;
                    }
                }
            }
        }
        return map;
    }

    public static ArrayList<PaymentMethod> getPaymentMethods(JSONObject jO) throws Exception {
        ArrayList<PaymentMethod> paymentMethods = new ArrayList<>();
        // A missing or null payment_methods gives an empty list.
        if (jO.has("payment_methods") && !jO.isNull("payment_methods")) {
            // Accepts two layouts: an array of method objects, or an object whose keys are each
            // passed to PaymentMethod.createObject together with their value.
            JSONArray jsonArray = jO.optJSONArray("payment_methods");
            if(jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        paymentMethods.add(PaymentMethod.createObject(jsonArray.getJSONObject(i)));
                    } catch (Exception e) {
                        if (Environment.STAGING) throw e;
                    }
                }
            } else {
                // Reached when payment_methods is not an array; getJSONObject throws if it is not
                // an object either, and that exception is not caught here.
                JSONObject json = jO.getJSONObject("payment_methods");
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    try {
                        paymentMethods.add(PaymentMethod.createObject(json.getJSONObject(key), key));
                    } catch (Exception e) {
                        if (Environment.STAGING) throw e;
                    }
                }
            }
        }

        return paymentMethods;
    }

    public String getDescription() {
        return description;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getServicePackage() {
        return servicePackage;
    }

    public String getServiceType() {
        return serviceType;
    }

    public BigDecimal getAvailableCreditLimit() {
        return availableCreditLimit;
    }

    public BigDecimal getPrepaidCurrentBalance() {
        return prepaidCurrentBalance;
    }

    public HashMap<String, DigitalCardCountry> getMapGiftCountries() {
        return mapGiftCountries;
    }

    public HashMap<String, DigitalCardCountry> getMapSubscriptionCountries() {
        return mapSubscriptionCountries;
    }

    public ArrayList<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public String getStore() {
        return store;
    }

    public String getTopBannerGiftCards() {
        return topBannerGiftCards;
    }

    public String getTopBannerSubscriptions() {
        return topBannerSubscriptions;
    }

    public boolean hasBothGiftCardsAndSubscriptions() {
        // True only when both maps hold at least one country; an empty or missing section makes it
        // false.
        return !mapGiftCountries.isEmpty() && !mapSubscriptionCountries.isEmpty();
    }

    public void setTrusted(boolean trusted) {
        isTrusted = trusted;
    }

    public void setAvailableCreditLimit(BigDecimal availableCreditLimit) {
        this.availableCreditLimit = availableCreditLimit;
    }

    public void setPrepaidCurrentBalance(BigDecimal prepaidCurrentBalance) {
        this.prepaidCurrentBalance = prepaidCurrentBalance;
    }

    public boolean isTrusted() {
        return isTrusted;
    }
}
