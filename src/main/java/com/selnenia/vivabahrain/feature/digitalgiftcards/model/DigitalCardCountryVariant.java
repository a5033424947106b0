/*
 * Parses one purchasable card variant of a country from JSON: its price, face value, image and id.
 */
package com.selnenia.vivabahrain.feature.digitalgiftcards.model;

import com.selnenia.vivabahrain.data.StcObject;

import java.math.BigDecimal;

import org.json.JSONObject;

public class DigitalCardCountryVariant {
    private BigDecimal price;
    private String value;
    private String image;
    private String id;

    /**
     * Any exception from these reads goes to the caller; DigitalCardCountry.addCard decides
     * whether the variant is skipped.
     */
    public static DigitalCardCountryVariant createObject(JSONObject jO) throws Exception {
        DigitalCardCountryVariant digitalCardCountryVariant = new DigitalCardCountryVariant();
        // BigDecimal.valueOf uses the double's string form, so a price of 1.1 becomes exactly 1.1
        // rather than its binary approximation.
        digitalCardCountryVariant.price = BigDecimal.valueOf(StcObject.readDouble(jO, "price", true));
        digitalCardCountryVariant.value = StcObject.readString(jO, "card_value", true);
        digitalCardCountryVariant.image = StcObject.readString(jO, "img_card", false);
        digitalCardCountryVariant.id = StcObject.readString(jO, "card_id", true);
        return digitalCardCountryVariant;
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getValue() {
        return value;
    }

    public BigDecimal getPrice() {
        return price;
    }
}
