/*
 * Wraps one add-on as a list row of type ADDON. Callers can ask whether it is the active kind and
 * get it back already cast to the active or history type, with null when it is the other kind.
 */
package com.selnenia.vivabahrain.feature.mainscreen.addons.model.myaddons;

import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonActive;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonHistory;
import com.selnenia.vivabahrain.feature.addons.revamp.model.base.StcAddon;

public class AddonView extends RVItem {

    private final StcAddon addon;

    public AddonView(StcAddon addon){
        super();
        this.addon = addon;
    }

    public StcAddon getAddon() {
        return addon;
    }

    public boolean isActive() {
        return addon instanceof StcAddonActive;
    }

    /**
     * Returns null unless the wrapped add-on is a history entry, so callers must null-check the
     * result.
     */
    public StcAddonHistory getHistoryAddon() {
        if(addon instanceof StcAddonHistory)
            return (StcAddonHistory) this.addon;
        else
            return null;
    }

    public StcAddonActive getActiveAddon() {
        if(addon instanceof StcAddonActive)
            return (StcAddonActive) this.addon;
        else
            return null;
    }

    @Override
    public RVItem.Type getListingType() {
        return RVItem.Type.ADDON;
    }
}
