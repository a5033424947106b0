/*
 * Holds the latest merchants result as a process-wide singleton and hands out a near-by view of
 * it. setMerchantsResult stores a result and resets the counted flag. getNearByMerchantsResult
 * returns a new result whose lists and map are fresh copies of the stored near-by fields, so
 * callers can reorder them or add to them without touching the stored lists.
 */
package com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.data;

import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;

import java.util.ArrayList;
import java.util.HashMap;

public class NTODataController {
    private ParseProvider.MerchantsResult merchantsResult;
    private boolean nearByCounted;
    /**
     * getInstance creates this lazily and disposeInstance clears it, so the next getInstance call
     * starts with no stored result.
     */
    private static NTODataController instance;

    public static NTODataController getInstance() {
        if (instance == null)
            instance = new NTODataController();
        return instance;
    }

    public static void disposeInstance() {
        if (instance != null) {
            instance.merchantsResult = null;
            instance = null;
        }
    }

    public void setMerchantsResult(ParseProvider.MerchantsResult merchantsResult) {
        this.merchantsResult = merchantsResult;
        // A newly stored result has not had its near-by category counts taken yet.
        this.nearByCounted = false;
    }

    public ParseProvider.MerchantsResult getNearByMerchantsResult() {
        // When nothing has been stored, this is returned with its default fields.
        ParseProvider.MerchantsResult result = new ParseProvider.MerchantsResult();
        if (merchantsResult != null) {
            result.categories = new ArrayList<>(merchantsResult.categoriesNearBy);
            result.mapCategories = new HashMap<>(merchantsResult.mapCategoriesNearBy);
            result.merchants = new ArrayList<>(merchantsResult.nearbyMerchants);
            result.featuredMerchants = new ArrayList<>(merchantsResult.featuredMerchants);
            result.redeemedMerchants = new ArrayList<>(merchantsResult.redeemedMerchants);
            result.searchKeywords = new ArrayList<>(merchantsResult.searchKeywords);
            // Counts merchants per category, once per stored result, so hasMerchants reflects the
            // near-by set. Merchants whose category has no map entry are skipped.
            if (!nearByCounted) {
                // The map copy shares its Category objects with the stored map, so the counts land
                // on those objects and persist; the flag stops a later call from counting the same
                // merchants twice.
                for (Merchant merchant : result.merchants)
                    if (result.mapCategories.containsKey(merchant.getCategory()))
                        result.mapCategories.get(merchant.getCategory()).addCount();
                nearByCounted = true;
            }
        }
        return result;
    }
}
