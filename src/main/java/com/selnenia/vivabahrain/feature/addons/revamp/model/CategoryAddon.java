/*
 * Wraps an available add-on as an ADDON row of a category listing, with a btl flag that stays
 * false when the one-argument constructor is used.
 */
package com.selnenia.vivabahrain.feature.addons.revamp.model;

import com.selnenia.vivabahrain.feature.addons.revamp.model.base.CategoryListing;

public class CategoryAddon extends CategoryListing {

    private final StcAddonAvailable addon;
    private boolean btl = false;

    public CategoryAddon(StcAddonAvailable addon) {
        this.addon = addon;
    }

    public CategoryAddon(StcAddonAvailable addon, boolean btl) {
        this.addon = addon;
        this.btl = btl;
    }

    public StcAddonAvailable getAddon() {
        return addon;
    }

    @Override
    public Type getType() {
        return Type.ADDON;
    }

    public boolean isBtl() {
        return btl;
    }
}
