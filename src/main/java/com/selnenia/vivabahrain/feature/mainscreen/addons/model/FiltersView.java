/*
 * Filter bar item. Its list starts empty and is filled through the live list that getFilters
 * returns.
 */
package com.selnenia.vivabahrain.feature.mainscreen.addons.model;

import com.selnenia.vivabahrain.feature.addons.revamp.model.Filter;

import java.util.ArrayList;

public class FiltersView extends RVAddonsItem {

    private final ArrayList<Filter> filters = new ArrayList<>();

    public FiltersView() {

    }

    public ArrayList<Filter> getFilters() {
        return filters;
    }

    @Override
    public Type getType() {
        return Type.FILTER;
    }

}
