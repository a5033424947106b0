/*
 * Base for list rows; each subclass reports its row kind through getListingType.
 */
package com.selnenia.vivabahrain.feature.mainscreen.addons.model.myaddons;

public abstract class RVItem {

    protected Type type = Type.ADDON;

    public abstract Type getListingType();

    public enum Type {
        TYPE_FILTER, HEADER, ADDON, EMPTY
    }
}
