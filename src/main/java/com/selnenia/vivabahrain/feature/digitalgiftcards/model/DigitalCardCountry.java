/*
 * Groups a country's gift card variants under its name and image, taking the name from the JSON
 * key supplied by the caller.
 */
package com.selnenia.vivabahrain.feature.digitalgiftcards.model;

import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcObject;

import java.util.ArrayList;

import org.json.JSONObject;

public class DigitalCardCountry {
    private String name;
    private String image;
    private ArrayList<DigitalCardCountryVariant> cards = new ArrayList<>();

    /**
     * Only img_country is read from the JSON; the cards list starts empty until addCard is called.
     */
    public static DigitalCardCountry createObject(String name, JSONObject jsonObject) throws Exception {
        DigitalCardCountry digitalCardCountry = new DigitalCardCountry();
        digitalCardCountry.name = name;
        digitalCardCountry.image = StcObject.readString(jsonObject, "img_country", false);
        return digitalCardCountry;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public void addCard(JSONObject jO) throws Exception {
        try {
            cards.add(DigitalCardCountryVariant.createObject(jO));
        } catch (Exception e) {
            // Outside staging builds, a variant that fails to parse is skipped silently; in
            // staging the exception is rethrown.
            if (Environment.STAGING) throw e;
        }
    }

    public ArrayList<DigitalCardCountryVariant> getCards() {
        return cards;
    }
}
