/*
 * Redeemed-voucher screen that reuses the shared-pin base flow with its own layout. After the base
 * initialize runs, it hides the estimated-savings view and shows the inherited sharedPin in the
 * pin-code box.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2;

import android.view.View;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.nontelcooffers.ActivityNtoVoucherRedeemSharedPinCode;

public class ActivityNto2DmBrasaFenVoucherRedeemed extends ActivityNtoVoucherRedeemSharedPinCode {

	@Override
	protected int getContentView() {
		return R.layout.activity_nto2_brasafen_voucher_redeemed;
	}

	@Override
	protected void initialize(boolean hasPassedInPin) {
		super.initialize(hasPassedInPin);

		findViewById(R.id.viewEstimatedSavings).setVisibility(View.GONE);

		findViewById(R.id.clSharedPinCode).setVisibility(View.VISIBLE);

		showCode();
	}

	private void showCode() {
		((TextView) findViewById(R.id.txtSharedPinCode)).setText(sharedPin);
	}

}
