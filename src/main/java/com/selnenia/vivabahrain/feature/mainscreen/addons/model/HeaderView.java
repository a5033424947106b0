/*
 * Header row that holds the category tabs and reports BROWSE_HEADER.
 */
package com.selnenia.vivabahrain.feature.mainscreen.addons.model;

import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonCategory;

import java.util.ArrayList;

public class HeaderView extends RVItem {

    private final ArrayList<StcAddonCategory> tabs;

    public HeaderView() {
        this.tabs = new ArrayList<>();
    }

    public HeaderView addTabs(ArrayList<StcAddonCategory> tabs) {
        this.tabs.addAll(tabs);
        return this;
    }

    /**
     * Inserts a new tab with category "All" at index 0 on every call. Tabs appended later by
     * addTabs go after it, so it stays first; calling this twice gives two such tabs.
     */
    public HeaderView addAllTab(String displayName, String iconTabActive) {

        // An “All” tab should be added to the listing of tabs
        StcAddonCategory allTabTemp = new StcAddonCategory();
        allTabTemp.setCategory("All");
        allTabTemp.setLabel(displayName);
        allTabTemp.setTabDisplay(iconTabActive);
        allTabTemp.setIcon("\\uf34a");
        tabs.add(0, allTabTemp);

        return this;
    }

    public ArrayList<StcAddonCategory> getTabs() {
        return tabs;
    }

    @Override
    public Type getListingType() {
        return Type.BROWSE_HEADER;
    }

}
