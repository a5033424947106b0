package com.selnenia.vivabahrain.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Quick service tile of the account summary: its label, its icon (a font code, or an image when
 * one is given), an optional tag and background colour, and what it opens: type "native" opens a
 * screen of the app, any other type opens url in the web view.
 */
public class StcQuickService extends StcObject {
    private String text = null;
    private String icon = "";
    private String image = null;
    private String bgColor = "";
    private String tagLabel = null;
    private String tagBgColor = "";
    private String tagFontColor = "";
    private String type = "web";
    private String url = null;
    private int position = 0;

    /**
     * "text" is required; "icon", "image", "bg_color", "tag_label", "tag_bg_color",
     * "tag_font_color", "type", "url" and "position" are optional.
     */
    public static StcQuickService createObject(JSONObject object) throws JSONException {
        StcQuickService service = new StcQuickService();
        service.text = readString(object, "text", true);
        service.icon = readString(object, "icon", "", false);
        service.image = readString(object, "image", false);
        service.bgColor = readColorString(object, "bg_color", "", false);
        service.tagLabel = readString(object, "tag_label", false);
        service.tagBgColor = readColorString(object, "tag_bg_color", "", false);
        service.tagFontColor = readColorString(object, "tag_font_color", "", false);
        service.type = readString(object, "type", "web", false);
        service.url = readString(object, "url", false);
        service.position = readInteger(object, "position", 0, false);
        return service;
    }

    public String getText() {
        return text;
    }

    public String getIcon() {
        return icon;
    }

    public String getImage() {
        return image;
    }

    public String getBgColor() {
        return bgColor;
    }

    public boolean hasCustomBgColor() {
        return bgColor != null && bgColor.length() > 0;
    }

    public boolean hasTag() {
        return tagLabel != null && tagLabel.trim().length() > 0;
    }

    public String getTagLabel() {
        return tagLabel;
    }

    public String getTagBgColor() {
        return tagBgColor;
    }

    public String getTagFontColor() {
        return tagFontColor;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Order of the tile among its row, lowest first.
     */
    public int getPosition() {
        return position;
    }
}
