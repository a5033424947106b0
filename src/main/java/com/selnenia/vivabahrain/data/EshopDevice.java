package com.selnenia.vivabahrain.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A device offered by the e-shop: its name, image, starting price and the page that sells it.
 * index is its 1-based place in the list it came in.
 */
public class EshopDevice extends StcObject {
    private String title = null;
    private String url = null;
    private String image = null;
    private String startingAmount = null;
    private int index = 0;

    /**
     * "title" is required; "url", "image" and "starting_amount" are optional.
     */
    public static EshopDevice createObject(JSONObject object) throws JSONException {
        EshopDevice device = new EshopDevice();
        device.title = readString(object, "title", true);
        device.url = readString(object, "url", false);
        device.image = readString(object, "image", false);
        device.startingAmount = readString(object, "starting_amount", false);
        return device;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getImage() {
        return image;
    }

    public String getStartingAmount() {
        return startingAmount;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
