/*
 * Holds one winner entry read from a JSON object: a title, an optional image, a name and an
 * optional message. hasImage and hasMessage treat a null string and an empty string the same way,
 * so callers can check for content without testing for null.
 */
package com.selnenia.vivabahrain.feature.billnudging.model;

import com.selnenia.vivabahrain.data.StcObject;

import org.json.JSONObject;

public class Winner {
    private String name;
    private String image;
    private String title;
    private String message;

    public static Winner fromJsonObject(JSONObject obj) throws Exception {
        Winner result = new Winner();

        // Only the title is read with the flag set to true; the other three fields use false.
        result.title = StcObject.readString(obj, "title", true);
        result.image = StcObject.readString(obj, "image", false);
        result.name = StcObject.readString(obj, "name", false);
        result.message = StcObject.readString(obj, "message", false);

        return result;
    }

    public String getName() {
        return this.name;
    }

    public String getImage() {
        return this.image;
    }

    public boolean hasImage() {
        return this.image != null && !this.image.isEmpty();
    }

    public String getTitle() {
        return this.title;
    }

    public String getMessage() {
        return this.message;
    }

    public boolean hasMessage() {
        return this.message != null && !this.message.isEmpty();
    }

}
