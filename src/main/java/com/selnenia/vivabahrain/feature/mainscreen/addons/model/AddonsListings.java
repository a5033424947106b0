/*
 * Outer list row that holds the addon items of the browse list, reported as BROWSE_LIST.
 */
package com.selnenia.vivabahrain.feature.mainscreen.addons.model;

import java.util.ArrayList;

public class AddonsListings extends RVItem {

    // 1. Addons
    private final ArrayList<RVAddonsItem> addonsItems = new ArrayList<>();

    /**
     * Appends rather than replaces, and returns this for chaining. getListings returns the same
     * live list.
     */
    public AddonsListings addAddons(ArrayList<RVAddonsItem> addonsItems) {
        this.addonsItems.addAll(addonsItems);
        return this;
    }

    public void addAddon(RVAddonsItem item) {
        addonsItems.add(item);
    }

    public ArrayList<RVAddonsItem> getListings() {
        return addonsItems;
    }

    @Override
    public Type getListingType() {
        return Type.BROWSE_LIST;
    }

}
