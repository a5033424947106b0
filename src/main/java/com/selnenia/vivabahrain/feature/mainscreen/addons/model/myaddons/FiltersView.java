/*
 * List row of type TYPE_FILTER that carries no data of its own.
 */
package com.selnenia.vivabahrain.feature.mainscreen.addons.model.myaddons;

public class FiltersView extends RVItem {

    public FiltersView(){
        super();
    }

    @Override
    public RVItem.Type getListingType() {
        return RVItem.Type.TYPE_FILTER;
    }
}
