/*
 * List item that wraps one available addon together with a btl flag, and always reports type
 * ADDON.
 */
package com.selnenia.vivabahrain.feature.mainscreen.addons.model;

import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonAvailable;

public class AddonView  extends RVAddonsItem {

    private final StcAddonAvailable addon;
    /**
     * Stays false when the one-argument constructor is used.
     */
    private boolean btl = false;

    public AddonView(StcAddonAvailable addon) {
        this.addon = addon;
    }

    public AddonView(StcAddonAvailable addon, boolean isBtl) {
        this.addon = addon;
        btl = isBtl;
    }

    public StcAddonAvailable getAddon() {
        return addon;
    }

    public boolean isBtl() {
        return btl;
    }

    @Override
    public Type getType() {
        return Type.ADDON;
    }

}
