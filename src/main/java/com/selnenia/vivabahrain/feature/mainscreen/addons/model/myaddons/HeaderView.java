/*
 * List row of type HEADER holding the section heading text given at construction.
 */
package com.selnenia.vivabahrain.feature.mainscreen.addons.model.myaddons;

public class HeaderView extends RVItem {

    private String headerText;

    public HeaderView(String headerText){
        super();
        this.headerText = headerText;
    }

    public String getHeaderText() {
        return headerText;
    }

    @Override
    public RVItem.Type getListingType() {
        return Type.HEADER;
    }
}
