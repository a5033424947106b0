/*
 * Base for items inside the browse list; each reports BROWSE_LIST, and getType tells filters,
 * addons and empty rows apart.
 */
package com.selnenia.vivabahrain.feature.mainscreen.addons.model;

public abstract class RVAddonsItem extends RVItem {

    public enum Type {
        FILTER,
        ADDON,
        EMPTY
    }
    protected Type type;

    public RVAddonsItem() {
        this.type = Type.ADDON;
    }

    /**
     * Subclasses return their own constant here.
     */
    public abstract Type getType();

    @Override
    public RVItem.Type getListingType() {
        return RVItem.Type.BROWSE_LIST;
    }
}
