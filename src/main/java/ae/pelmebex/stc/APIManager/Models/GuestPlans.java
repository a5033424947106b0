/*
 * Holds one plan offer parsed from JSON and turns a JSON array of plans into a list. Each element
 * must be a JSON object from which all six keys can be read. Otherwise it is left out, so the list
 * can be shorter than the array. Fields are set only by fromJson.
 */
package ae.pelmebex.stc.APIManager.Models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuestPlans {
    private String title;
    private String offer_title;
    private String subtitle;
    private String plan_name;
    private String url;
    private Boolean has_offer;

    public String getTitle() {
        return title;
    }

    public String getOffer_title() {
        return offer_title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getPlan_name() {
        return plan_name;
    }

    public String getUrl() {
        return url;
    }

    public Boolean getHas_offer() {
        return has_offer;
    }

    /**
     * Any unreadable key, including a has_offer value that is not a boolean, makes this return
     * null and the array overload drop the plan.
     */
    private static GuestPlans fromJson(JSONObject jsonObject) {
        GuestPlans u = new GuestPlans();
        // Deserialize json into object fields
        try {
            u.title = jsonObject.getString("title");
            u.offer_title = jsonObject.getString("offer_title");
            u.subtitle = jsonObject.getString("subtitle");
            u.plan_name = jsonObject.getString("plan_name");
            u.url = jsonObject.getString("url");
            u.has_offer = jsonObject.getBoolean("has_offer");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return u;
    }

    public static ArrayList<GuestPlans> fromJson(JSONArray jsonObjects) {
        // Sized to the array length as an upper bound; skipped elements only leave unused
        // capacity.
        ArrayList<GuestPlans> users = new ArrayList<GuestPlans>(jsonObjects.length());
        // Process each result in json array, decode and convert to business
        // object
        for (int i = 0; i < jsonObjects.length(); i++) {
            JSONObject userJson = null;
            try {
                userJson = jsonObjects.getJSONObject(i);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }

            GuestPlans industry = GuestPlans.fromJson(userJson);
            if (industry != null) {
                users.add(industry);
            }
        }

        return users;
    }
}
