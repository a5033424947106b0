/*
 * Reuses all behaviour of ActivityMsNTONearYou for guests, changing only the layout resource it
 * inflates.
 */
package com.selnenia.vivabahrain.feature.guest;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.ui.ActivityMsNTONearYou;

public class ActivityGuestNTONearYou extends ActivityMsNTONearYou {

    //==========================================
    //
    //                  inherited
    //
    //==========================================
    @Override
    protected int getContentView() {
        return R.layout.activity_guest_nto_near_you;
    }
}
