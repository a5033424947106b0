/*
 * Marks a category listing slot with no content, reporting its type as EMPTY.
 */
package com.selnenia.vivabahrain.feature.addons.revamp.model;

import com.selnenia.vivabahrain.feature.addons.revamp.model.base.CategoryListing;

public class CategoryEmpty extends CategoryListing {

    @Override
    public Type getType() {
        return Type.EMPTY;
    }
}
