/*
 * Parses one gift card from JSON with its name, minimum price, image and variants, and marks the
 * card promoted when any variant is promoted.
 */
package com.selnenia.vivabahrain.feature.digitalgiftcards.model;

import com.selnenia.vivabahrain.data.StcObject;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DigitalGiftCard {
    private String name;
    private String image;
    private BigDecimal minPrice;
    /**
     * Holds 0 or 1 as an int so sortByPromoted in the category can compare it and put 1 ahead of
     * 0.
     */
    private int promoted = 0;
    private final ArrayList<DigitalGiftCardVariant> variants = new ArrayList<>();

    public static DigitalGiftCard createObject(JSONObject jO) throws Exception {
        DigitalGiftCard digitalGiftCard = new DigitalGiftCard();
        digitalGiftCard.name = StcObject.readString(jO, "name", true);
        digitalGiftCard.minPrice = BigDecimal.valueOf(StcObject.readDouble(jO, "min_price", true));
        digitalGiftCard.image = StcObject.readString(jO, "image", false);

        // getJSONArray throws when "variants" is missing or is not an array, so the whole card
        // fails.
        JSONArray jsonArray = jO.getJSONArray("variants");
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                DigitalGiftCardVariant dgcv = DigitalGiftCardVariant.creatObject(jsonArray.getJSONObject(i));
                digitalGiftCard.variants.add(dgcv);
                // Once any variant is promoted the flag stays 1; later variants that are not
                // promoted do not reset it.
                if (dgcv.isPromoted()) {
                    digitalGiftCard.promoted = 1;
                }
            } catch (Exception e) {
                // Any variant failure is wrapped in a new Exception and aborts the whole card, so
                // one bad variant drops the card.
                throw new Exception(e);
            }
        }

        return digitalGiftCard;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public BigDecimal getMinPrice() {
        return minPrice;
    }

    public int getPromoted() {
        return promoted;
    }

    public ArrayList<DigitalGiftCardVariant> getVariants() {
        return variants;
    }
}
