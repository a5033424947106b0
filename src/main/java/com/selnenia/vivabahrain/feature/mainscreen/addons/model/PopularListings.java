/*
 * Row that holds four addon groups (discounted, btl, promoted and popular), reported as
 * POPULAR_ADDONS. Each group is filled by a chainable add method that appends to it, and the
 * getters return the live lists.
 */
package com.selnenia.vivabahrain.feature.mainscreen.addons.model;

import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonAvailable;

import java.util.ArrayList;
import java.util.Collections;

public class PopularListings extends RVItem {

    // 1. Popular Addons
    // 1.1 Discounted addons
    private final ArrayList<StcAddonAvailable> discountedAddons;
    // 1.2 btlAddons addons
    private final ArrayList<StcAddonAvailable> btlAddons;
    // 1.2 promoted addons
    private final ArrayList<StcAddonAvailable> promotedAddons;
    // 1.3 popular addons
    private final ArrayList<StcAddonAvailable> popularAddons;

    public PopularListings() {
        this.discountedAddons = new ArrayList<>();
        this.btlAddons = new ArrayList<>();
        this.promotedAddons = new ArrayList<>();
        this.popularAddons = new ArrayList<>();
    }

    public PopularListings addDiscountedAddons(ArrayList<StcAddonAvailable> discountedAddons) {
        this.discountedAddons.addAll(discountedAddons);
        // The whole list is re-sorted by display name after each addition, case-sensitively:
        // "Zeta", "alpha", "Beta" become "Beta", "Zeta", "alpha". A null display name makes the
        // comparison throw.
        Collections.sort(this.discountedAddons, (a, b) -> a.getDisplayName().compareTo(b.getDisplayName()));
        return this;
    }

    public PopularListings addBtlAddons(ArrayList<StcAddonAvailable> btlAddons) {
        // Unlike the discounted group, this group and the promoted and popular groups keep
        // insertion order.
        this.btlAddons.addAll(btlAddons);
        return this;
    }

    public PopularListings addPromotedAddons(ArrayList<StcAddonAvailable> promotedAddons) {
        this.promotedAddons.addAll(promotedAddons);
        return this;
    }

    public PopularListings addPopularAddons(ArrayList<StcAddonAvailable> popularAddons) {
        this.popularAddons.addAll(popularAddons);
        return this;
    }

    public ArrayList<StcAddonAvailable> getDiscountedAddons() {
        return discountedAddons;
    }

    public ArrayList<StcAddonAvailable> getBtlAddons() {
        return btlAddons;
    }

    public ArrayList<StcAddonAvailable> getPopularAddons() {
        return popularAddons;
    }

    public ArrayList<StcAddonAvailable> getPromotedAddons() {
        return promotedAddons;
    }

    @Override
    public Type getListingType() {
        return Type.POPULAR_ADDONS;
    }

}
