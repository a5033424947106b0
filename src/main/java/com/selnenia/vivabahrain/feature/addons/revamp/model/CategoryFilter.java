/*
 * A category listing row of type FILTER that owns a list of filters; getFilters returns the live
 * list, so callers fill it in place.
 */
package com.selnenia.vivabahrain.feature.addons.revamp.model;

import com.selnenia.vivabahrain.feature.addons.revamp.model.base.CategoryListing;

import java.util.ArrayList;

public class CategoryFilter extends CategoryListing {

    private final ArrayList<Filter> filters = new ArrayList<>();

    public ArrayList<Filter> getFilters() {
        return filters;
    }

    @Override
    public Type getType() {
        return Type.FILTER;
    }
}
