/*
 * Runs one payment through the BrasaFen checkout SDK and finishes with a result intent for the
 * caller. onCreate needs the "AMOUNT" and "TRANSACTION_ID" extras, and with them it configures the
 * SDK with the amount and transaction id and initializes it. The SDK's result listener ends the
 * activity through the success or failure helper. Every back route ends the activity as a failure
 * with code 10001.
 */
package com.selnenia.vivabahrain.feature.payment;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.brasafen.checkout.BrasaFenCheckoutResultListener;
import com.brasafen.checkout.BrasaFenCheckoutSDK;
import com.brasafen.checkout.BrasaFenCheckoutSDKConfiguration;

import java.math.BigDecimal;

public class ActivityPaymentBrasaFen extends ActionBarActivityBase {


	/**
	 * Kept so the back handlers can report which transaction was cancelled, and it stays null if
	 * the extras were missing.
	 */
	private String transactionId;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_payment_stc_pay;
	}

	@Override
	protected void onCreate() {

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar();

		setToolbarTitle(R.string.bill_payment_title,true);

		// If either extra is missing, the activity ends at once as a failure with transaction id
		// "NA", code 10001 and no message, and the SDK is never configured.
		if (getIntent() == null || !getIntent().hasExtra("AMOUNT")||!getIntent().hasExtra("TRANSACTION_ID")) {
			onPaymentWithBenefitPayFailed("NA",10001, null);
			return;
		}else {
			this.transactionId=getIntent().getStringExtra("TRANSACTION_ID");
			// AMOUNT must have been put as a Serializable BigDecimal, because the cast relies on
			// that.
			BigDecimal amount=(BigDecimal)getIntent().getSerializableExtra("AMOUNT");
			openBrasaFen(transactionId,amount);
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onSaveState(Bundle bundle) {

	}

	@Override
	protected void onRestoreState(Bundle bundle) {

	}

	@Override
	public void goBack() {
		// System back, toolbar back and goBack all report the same cancellation: code 10001 with a
		// fixed message. Missing extras use the same code, so only the message (null there) tells
		// the two apart.
		onPaymentWithBenefitPayFailed(transactionId,10001, "The transaction was cancelled!");
	}

	@Override
	protected boolean onToolbarBackPressed() {
		onPaymentWithBenefitPayFailed(transactionId,10001, "The transaction was cancelled!");
		return true;
	}

	@Override
	public void onBackPressed() {
		onPaymentWithBenefitPayFailed(transactionId,10001, "The transaction was cancelled!");
	}

	@Override
	public void goBackHomeAndRefresh() {
		Intent i = new Intent();
		i.putExtra("GOHOMEANDREFRESH", 1);
		// Home-and-refresh returns GOHOMEANDREFRESH set to 1 instead of a payment result.
		finishWithIntent(i);
	}

	private void openBrasaFen(String transactionId,BigDecimal amount) {
		BrasaFenCheckoutSDKConfiguration
				brasaFenCheckoutSDKConfiguration =new
					BrasaFenCheckoutSDKConfiguration.Builder (this)
					.secretKey ("YOUR_BRASAFEN_SECRET_KEY")
					.merchantId ("YOUR_BRASAFEN_MERCHANT_ID")
					.brasaFenCheckoutResultListener ( new BrasaFenCheckoutResultListener() {
								@Override
								public void onSuccess (long otpReference) {
									// The SDK's otpReference is not passed on, so the result holds
									// only the transaction id.
									onPaymentWithBenefitPaySucceeded(transactionId);
								}

								@Override
								public void onFailure (int errorCode, String errorMessage) {
									onPaymentWithBenefitPayFailed(transactionId, errorCode, errorMessage);
								}
							}
					)
					.build();
		// The configuration takes a double, so the BigDecimal amount is converted, and the
		// transaction id becomes its external reference id; both are set before the configuration
		// is passed to initialize.
		brasaFenCheckoutSDKConfiguration.setAmount(amount.doubleValue());
		brasaFenCheckoutSDKConfiguration.setExternalRefId(transactionId);
		BrasaFenCheckoutSDK.INSTANCE.initialize (brasaFenCheckoutSDKConfiguration);
	}

	private void onPaymentWithBenefitPaySucceeded(String transactionId) {

		// A success result carries only TRANSACTION_ID and has no ERROR_I or ERROR extras, unlike
		// a failure result.
		Intent i = new Intent();
		i.putExtra("TRANSACTION_ID", transactionId);
		finishWithIntent(i);

	}

	private void onPaymentWithBenefitPayFailed(String transactionId,int errorCode, String errorMessage) {

		// A failure result carries the transaction id, the numeric code under ERROR_I and the
		// message under ERROR, which may be null.
		Intent i = new Intent();
		i.putExtra("TRANSACTION_ID", transactionId);
		i.putExtra("ERROR_I", errorCode);
		i.putExtra("ERROR", errorMessage);
		finishWithIntent(i);
	}

}
