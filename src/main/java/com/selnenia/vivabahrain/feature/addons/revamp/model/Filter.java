/*
 * Describes one selectable filter with a title, a type and matching keys, plus selection state and
 * an optional icon resource. It is built either from a Type, for recurring or one-time filters, or
 * from server fields, which yield COUNTRY or TAG. match then sets the selection from a region
 * code.
 */
package com.selnenia.vivabahrain.feature.addons.revamp.model;

public class Filter {

    public enum Type {
        RECURRING,
        ONE_TIME,
        COUNTRY,
        TAG
    }

    private final String title;
    private final String name;
    private final Type type;
    private String code;
    private String tagValue;

    /**
     * A value of -1 means no icon, which is what hasIcon checks for.
     */
    private int iconResId = -1;
    private boolean selected = false;

    /**
     * Name and code both become the enum name, for example RECURRING, and tagValue stays null.
     */
    public Filter(String title, Type type) {
        this.title = title;
        this.name = type.toString();
        this.code = type.toString();
        this.type = type;
    }

    public Filter(String title, String name, String code, String tagValue, String categoryName) {
        this.title = title;
        this.name = name;
        this.code = code;
        this.tagValue = tagValue;
        // Any category other than country, compared ignoring case, gives TAG.
        this.type = categoryName.equalsIgnoreCase("country") ? Type.COUNTRY : Type.TAG;
    }

    public boolean hasIcon() {
        return iconResId != -1;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public String getTagValue() {
        return tagValue;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * A null region code leaves the selection untouched. Otherwise selection is cleared, then set
     * again if the name, code or tag value is non-empty and equals the code ignoring case; for
     * example, code BH matches bh.
     */
    public void match(String regionCode) {
        if (regionCode != null) {
            selected = false;

            if (name != null && !name.isEmpty() && regionCode.equalsIgnoreCase(name)) {
                selected = true;

            } else if (code != null && !code.isEmpty() && regionCode.equalsIgnoreCase(code)) {
                selected = true;

            } else if (tagValue != null && !tagValue.isEmpty() && regionCode.equalsIgnoreCase(tagValue)) {
                selected = true;
            }
        }
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }
}
