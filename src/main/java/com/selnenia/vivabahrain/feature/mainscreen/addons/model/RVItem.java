/*
 * Root of the rows in the outer addons list; getListingType says which of the three row kinds each
 * is.
 */
package com.selnenia.vivabahrain.feature.mainscreen.addons.model;

public abstract class RVItem {

    public enum Type {
        POPULAR_ADDONS,
        BROWSE_HEADER,
        BROWSE_LIST
    }
    protected Type type;

    public RVItem() {
        this.type = Type.BROWSE_LIST;
    }

    public abstract Type getListingType();

}
