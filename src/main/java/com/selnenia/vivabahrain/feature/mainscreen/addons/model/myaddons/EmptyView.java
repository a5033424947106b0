/*
 * Empty-state list row with an optional message; the no-argument constructor leaves it null, which
 * containsCustomContent reports.
 */
package com.selnenia.vivabahrain.feature.mainscreen.addons.model.myaddons;

public class EmptyView extends RVItem {

    private String content;

    public EmptyView(){
        super();
    }

    public EmptyView(String content){
        super();
        this.content = content;
    }

    public boolean containsCustomContent(){
        return this.content != null;
    }

    public String getContent(){
        return this.content;
    }

    @Override
    public RVItem.Type getListingType() {
        return RVItem.Type.EMPTY;
    }
}
