package com.selnenia.vivabahrain.feature.nontelcooffers2.revamp.lib;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * Animates the merchants list when the adapter filters it: merchants that leave fade out, merchants
 * that come fade in and the ones that stay move to their new places. A merchant that stays is not
 * cross-faded with itself.
 */
public class MerchantAnimator extends DefaultItemAnimator {

    public MerchantAnimator() {
        setSupportsChangeAnimations(false);
        setRemoveDuration(150);
        setAddDuration(200);
        setMoveDuration(250);
    }
}
