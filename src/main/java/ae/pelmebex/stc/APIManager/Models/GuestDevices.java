/*
 * Holds one device offer parsed from JSON and turns a JSON array of such offers into a list. The
 * array form visits each index and skips elements that cannot be read as JSON objects. It keeps
 * only objects from which all ten keys can be read; an object missing any one key is dropped whole
 * rather than half filled. Instances are filled only by fromJson and exposed through getters.
 */
package ae.pelmebex.stc.APIManager.Models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuestDevices {
    private String title;
    private String heading1;
    private String heading2;
    private String heading3;
    private String url;
    private String cta_label;
    private String image;
    private Boolean is_recommended;
    private Boolean has_limited_time_offer;
    private String limited_time_offer_text;

    public String getTitle() {
        return title;
    }

    public String getHeading1() {
        return heading1;
    }

    public String getHeading2() {
        return heading2;
    }

    public String getHeading3() {
        return heading3;
    }

    public String getUrl() {
        return url;
    }

    public String getCta_label() {
        return cta_label;
    }

    public String getImage() {
        return image;
    }

    public Boolean getIs_recommended() {
        return is_recommended;
    }

    public Boolean getHas_limited_time_offer() {
        return has_limited_time_offer;
    }

    public String getLimited_time_offer_text() {
        return limited_time_offer_text;
    }

    /**
     * Returns null instead of throwing when any key cannot be read, discarding the fields already
     * set; the array overload filters the null out.
     */
    private static GuestDevices fromJson(JSONObject jsonObject) {
        GuestDevices u = new GuestDevices();
        // Deserialize json into object fields
        try {
            u.title = jsonObject.getString("title");
            u.heading1 = jsonObject.getString("heading1");
            u.heading2 = jsonObject.getString("heading2");
            u.heading3 = jsonObject.getString("heading3");
            u.image = jsonObject.getString("image");
            u.cta_label = jsonObject.getString("cta_label");
            u.url = jsonObject.getString("url");
            // getBoolean fails for values that cannot be read as booleans, so a bad flag drops the
            // whole device, not just the flag.
            u.is_recommended = jsonObject.getBoolean("is_recommended");
            u.has_limited_time_offer = jsonObject.getBoolean("has_limited_time_offer");
            u.limited_time_offer_text = jsonObject.getString("limited_time_offer_text");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return u;
    }

    public static ArrayList<GuestDevices> fromJson(JSONArray jsonObjects) {
        // The array length is only an upper bound on capacity, since skipped entries make the list
        // shorter; an empty array gives an empty list.
        ArrayList<GuestDevices> users = new ArrayList<GuestDevices>(jsonObjects.length());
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

            GuestDevices industry = GuestDevices.fromJson(userJson);
            if (industry != null) {
                users.add(industry);
            }
        }

        return users;
    }
}
