/*
 * Groups winners under a category id and name read from a JSON object. fromJsonObject parses each
 * element of "category_winners" through Winner.fromJsonObject and adds it with addWinner.
 */
package com.selnenia.vivabahrain.feature.billnudging.model;

import com.selnenia.vivabahrain.data.StcObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WinnerCategory {
    private String name;
    private String id;
    private ArrayList<Winner> winners = new ArrayList<>();

    public static WinnerCategory fromJsonObject(JSONObject obj) throws Exception {
        WinnerCategory result = new WinnerCategory();

        result.id = StcObject.readString(obj, "category_id", true);
        result.name = StcObject.readString(obj, "category_name", true);

        // When "category_winners" is missing or is not an array, the category is returned with an
        // empty winner list.
        if (obj.has("category_winners")) {
            JSONArray winners = obj.optJSONArray("category_winners");
            if (winners != null) {
                for (int i = 0; i < winners.length(); i++) {
                    // A winner that fails to parse is skipped silently, so the list can be shorter
                    // than the JSON array.
                    try {
                        Winner winner = Winner.fromJsonObject(winners.getJSONObject(i));
                        result.addWinner(winner);
                    } catch (Exception ex) {
                    }
                }
            }

        }

        return result;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the internal list itself, so changes made by the caller affect this category.
     */
    public ArrayList<Winner> getWinners() {
        return winners;
    }

    public void addWinner(Winner winner) {
        winners.add(winner);
    }
}
