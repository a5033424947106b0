/*
 * Holds one footer entry of a plan as a name, a text and a sort order, filled either through
 * setters or from a JSON object.
 */
package com.selnenia.vivabahrain.feature.ekyc2.model;

import com.selnenia.vivabahrain.data.StcObject;

import org.json.JSONObject;

public class PlanFooter {

    private String name = null;
    private String text = null;

    private int sortOrder = 0;

    public PlanFooter() {
    }

    /**
     * Reads the keys name, text and sort_order through StcObject's readers, with text read under a
     * different flag than name. Any exception those readers throw propagates.
     */
    public PlanFooter(JSONObject obj) throws Exception {

        this.name = StcObject.readString(obj, "name", false);
        this.text = StcObject.readString(obj, "text", true);
        this.sortOrder = StcObject.readInteger(obj, "sort_order", 0, false);
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setText(String text) {
        this.text = text;
    }
}
