/*
 * Models a merchant category, parsed from JSON or built locally. Its counter is raised by
 * NTODataController once for each near-by merchant in the category, and hasMerchants reports
 * whether it passed zero.
 */
package com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.model;

import com.selnenia.vivabahrain.data.StcObject;

import org.json.JSONObject;

public class Category {
    private String code;
    private String text;
    private String image;
    private int position;
    private int count = 0;

    public static Category fromJson(JSONObject object) throws Exception {
        Category category = new Category();
        category.code = StcObject.readString(object, "category_id", true);
        category.text = StcObject.readString(object, "category_name", false);
        category.image = StcObject.readString(object, "icon", false);
        category.position = StcObject.readInteger(object, "field_position", false);
        return category;
    }

    /**
     * Builds a local category whose code and text are both the given label, with no image and
     * position 1; isAll matches it when given the same label, ignoring case.
     */
    public static Category getCategory(String text) {
        Category category = new Category();
        category.code = text;
        category.text = text;
        category.image = null;
        category.position = 1;
        return category;
    }

    /* PROPERTIES */

    public void addCount() {
        count++;
    }

    public boolean hasImage() {
        return this.image != null && !image.isEmpty();
    }

    public String getImage() {
        return image;
    }

    public String getCode() {
        return code;
    }

    public int getPosition() {
        return position;
    }

    public String getText() {
        return text;
    }

    public boolean hasMerchants() {
        return count > 0;
    }

    /**
     * A null code is never Ramadan; the code match ignores case.
     */
    public boolean isRamadan() {
        return code != null && code.equalsIgnoreCase("ramadan");
    }

    public boolean isAll(String all) {
        return code != null && code.equalsIgnoreCase(all);
    }
}
