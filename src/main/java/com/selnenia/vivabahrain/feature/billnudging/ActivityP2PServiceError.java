/*
 * Reuses the contract renewal error screen with the P2P layout; its button opens the native "more"
 * screen and, unlike the parent, leaves this screen open.
 */
package com.selnenia.vivabahrain.feature.billnudging;

import com.selnenia.vivabahrain.R;

public class ActivityP2PServiceError extends ActivityContractRenewalServiceError {
    @Override
    protected int getContentView() {
        return R.layout.activity_bn_p2p_service_error;
    }

    @Override
    protected void onActClicked(){
        openNativeScreen("more", vivaProfile);
    }
}
