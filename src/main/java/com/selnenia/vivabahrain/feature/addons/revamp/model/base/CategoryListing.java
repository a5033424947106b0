/*
 * Abstract base for category listing entries, each reporting a filter, addon or empty kind.
 */
package com.selnenia.vivabahrain.feature.addons.revamp.model.base;

public abstract class CategoryListing {

    public abstract Type getType();

    public enum Type {
        FILTER,
        ADDON,
        EMPTY
    }

    /**
     * Protected default of ADDON that subclasses can overwrite; getType is still abstract.
     */
    protected Type type = Type.ADDON;

}
