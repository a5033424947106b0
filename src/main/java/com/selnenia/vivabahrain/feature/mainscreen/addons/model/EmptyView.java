/*
 * Item with no data, typed EMPTY.
 */
package com.selnenia.vivabahrain.feature.mainscreen.addons.model;

public class EmptyView extends RVAddonsItem {

    public EmptyView() {

    }

    @Override
    public Type getType() {
        return Type.EMPTY;
    }

}
