/*
 * Holds one line option, set only by the constructor: the shown name in type, the code in typeCode
 * that callers compare and send, and a drawable resource id in icon.
 */
package com.selnenia.vivabahrain.feature.switchtostc.model;

public class Line {
    private String type = null;
    private String typeCode = null;
    private int icon;

    public Line(String type, String typeCode, int icon) {
        this.type = type;
        this.typeCode = typeCode;
        this.icon = icon;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public String getType() {
        return type;
    }

    public int getIcon() {
        return icon;
    }
}
