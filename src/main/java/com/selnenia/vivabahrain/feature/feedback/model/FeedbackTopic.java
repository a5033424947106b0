/*
 * Holds one feedback topic read from JSON by createObject: its position, title, the "feedback"
 * strings as sub-topics, and either a font icon code or an image reference chosen by "type".
 * Fields are set only inside createObject; getSubTopics hands out the internal list itself, so a
 * caller's changes show up in this object.
 */
package com.selnenia.vivabahrain.feature.feedback.model;

import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackTopic {

    //==========================================
    //
    //                  declared
    //
    //==========================================
    private int counter = 0;
    private String title;
    private final ArrayList<String> subTopics = new ArrayList<>();

    private String image = null;
    /**
     * Kept when "type" is missing, empty or anything other than "icon".
     */
    private String icon = "\\f352";

    //==========================================
    //
    //                  inherited
    //
    //==========================================
    public static FeedbackTopic createObject(int index, JSONObject object) throws Exception {

        FeedbackTopic item;

        {
            item = new FeedbackTopic();

            // Taken from the caller's index, not from the JSON.
            item.counter = index;
            item.title = StcObject.readString(object, "title", true);

            // feedback - list
            if (object.has("feedback") && !object.isNull("feedback")) {
                JSONArray arrFeedback = object.getJSONArray("feedback");

                for (int i = 0; i < arrFeedback.length(); ++i) {
                    String feedback = arrFeedback.getString(i);
                    item.subTopics.add(feedback);
                }
            }
        }

        {
            String type = StcObject.readString(object, "type", false);

            // The comparison ignores case, so "ICON" also selects the font icon; any other
            // non-empty type stores the "icon" value as the image instead.
            if (type != null && !type.isEmpty()) {
                if (type.equalsIgnoreCase("icon")) {
                    // A fixed default code is passed to getFontIconCode when "icon" is absent.
                    item.icon = Environment.getFontIconCode(StcObject.readString(object, "icon", "\uf300", false));
                } else {
                    item.image = StcObject.readString(object, "icon", null, false);
                }
            }
        }

        return item;
    }

    //==========================================
    //
    //                  declared
    //
    //==========================================
    public String getImage() {
        return image;
    }

    public ArrayList<String> getSubTopics() {
        return subTopics;
    }

    public String getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public int getCounter() {
        return counter;
    }

    /**
     * An empty image string counts as no image, just like null.
     */
    public boolean isWithImage() {
        return image != null && !image.isEmpty();
    }
}
