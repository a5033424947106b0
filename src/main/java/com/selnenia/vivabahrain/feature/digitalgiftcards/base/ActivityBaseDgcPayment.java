/*
 * Base activity for paying for a digital gift card; subclasses provide the voucher, the subscriber
 * and payment-option data through abstract getters. onPayClicked opens a payment-method sheet and
 * sends the choice to a balance, new-card (web view), saved-card or Samsung Pay path. Each path
 * sets selectedPaymentMethod before any receipt is built, because the receipt reads it for
 * BALANCE_PAY. Successes and transaction errors end in an openBillConfirmation overload, which
 * starts the receipt screen with request code 2148; its result closes this activity. Returning
 * from settings triggers resetUI and then loadDetails.
 */
package com.selnenia.vivabahrain.feature.digitalgiftcards.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.selnenia.vivabahrain.DataHandlerErrorListener;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityPaymentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.ErrorInfo;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.element.BottomSheetPayWithMethod;
import com.selnenia.vivabahrain.feature.digitalgiftcards.ActivityDgcPaymentUnsuccessful;
import com.selnenia.vivabahrain.feature.digitalgiftcards.data.DgcDataHandler;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;
import com.selnenia.vivabahrain.feature.samsungpay.controller.ControllerSamsungPay;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public abstract class ActivityBaseDgcPayment extends ActionBarActivityPaymentBase
		implements DataHandlerErrorListener
{
	/**
	 * Set only by onGoToSettings and cleared on the next onResume, so the reload runs once per
	 * trip to settings.
	 */
	private boolean refreshOnResume = false;
	/**
	 * Exposed for subclasses to attach to their pay button.
	 */
	protected final View.OnClickListener clickListenerPay = view -> onPayClicked();

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 2148 is the request code both openBillConfirmation overloads use for the receipt screen.
		// When the receipt returns, this activity closes, handing any result data to
		// finishWithIntent.
		if (requestCode == 2148)
		{
			if (data != null)
			{
				finishWithIntent(data);
			}
			else
			{
				finish();
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (refreshOnResume)
		{
			refreshOnResume = false;
			resetUI();
			loadDetails();
		}
	}

	@Override
	public <T> void onDataResultError(DataResult result, ErrorInfo responseError, Class<T> clazz,
			String requestName)
	{
		// Runs before the early return, so the loading overlay is hidden on every branch.
		hideLoading();

		// When preProcessResult returns true, the error counts as handled and nothing below runs.
		if (preProcessResult(result))
			return;

		// Transaction errors still open the receipt, with hasError true. Details come from the
		// response when it holds a DigitalGiftCardPaymentResult; otherwise the voucher price and
		// the selected MSISDN are used, with transaction id "-".
		if (result.isTransactionError())
		{
			String dateTime =
					Environment.getDateTimeForPayment(new Date().getTime(), "EEEE, MMM d yyyy h:mm a");
			if (result.hasValidData(ParseProvider.DigitalGiftCardPaymentResult.class))
			{
				ParseProvider.DigitalGiftCardPaymentResult paymentResult =
						(ParseProvider.DigitalGiftCardPaymentResult) result.getData();
				openBillConfirmation(true,
						paymentResult.transactionId == null ? "-" : paymentResult.transactionId,
						Environment.removeCodeFromMsisdn(paymentResult.msisdn),
						Environment.removeCodeFromMsisdn(paymentResult.msisdn), paymentResult.price, false,
						dateTime);
			}
			else
			{
				BigDecimal amount = getVoucherPrice();
				openBillConfirmation(true, "-",
						Environment.removeCodeFromMsisdn(getSelectedMsisdn()),
						Environment.removeCodeFromMsisdn(getSelectedMsisdn()), amount, false, dateTime);
			}
		}
		else if (requestName.equalsIgnoreCase("payDigitalGiftCardWithSavedCard") ||
				requestName.equalsIgnoreCase("payDigitalGiftCardWithBalance"))
		{
			Intent intent = new Intent(this, getPaymentFailedActivityClassOf());
			intent.putExtra("ERROR",
					result.failedWithApiError() ? result.getApiError().errorBody : result.getMessage());
			startActivityForResult(intent, getPaymentFailedRequestCode());
		}
		else
		{
			// With no text message, the resource id is shown with -1 in place of a title.
			if (responseError.getMessage() == null)
			{
				displaySTCDialog(-1, responseError.getMessageResId(), R.string.generic_ok,
						() -> onErrorDialogOk(requestName));
			}
			else
			{
				displaySTCDialog(responseError.getTitle(), responseError.getMessage(), R.string.generic_ok,
						() -> onErrorDialogOk(requestName));
			}
		}
	}

	@Override
	public void goBack()
	{
		finish();
	}

	@Override
	protected void onRestoreState(@NonNull Bundle savedInstanceState)
	{

	}

	@Override
	protected void onSaveState(@NonNull Bundle instanceState)
	{

	}

	@Override
	protected boolean onToolbarBackPressed()
	{
		// Returning true marks the toolbar back press as handled; both back paths finish through
		// goBack.
		goBack();
		return true;
	}

	@Override
	public void onBackPressed()
	{
		goBack();
	}

	@Override
	protected void displayLoading()
	{
		// Subclass layouts must contain clProgress and pbLoadingModal, otherwise findViewById
		// returns null here and in hideLoading.
		findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
		findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
	}

	@Override
	protected void hideLoading()
	{
		findViewById(R.id.clProgress).setVisibility(View.GONE);
		findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
	}

	@Override
	protected void openBillConfirmation(String d, String a, String b)
	{
	}

	@Override
	protected HashMap<String, String> updatePaymentFailedParams(Object resultObject,
			HashMap<String, String> params)
	{
		return params;
	}

	@Override
	protected void openBillConfirmation(Object response, HashMap<String, String> urlParams)
	{
		// Payment-status route, used by the web-view redirect and Samsung Pay's onDone. The amount
		// is the voucher price plus VAT, rounded up to 3 places. For example, a price of 1.005 at
		// a rate of 0.1 gives 1.1055, which becomes 1.106.
		ParseProvider.PaymentStatusResult result = (ParseProvider.PaymentStatusResult) response;
		BigDecimal value = getVoucherPrice();
		BigDecimal valueWithVAT = value.add(value.multiply(Environment.VAT)).setScale(3, RoundingMode.UP);
		String dateTime =
				Environment.getDateTimeForPayment(new Date().getTime(), "EEEE, MMM d yyyy h:mm a");

		Intent intent = getReceiptActivityIntent();
		// A transaction id found in the redirect params wins; otherwise the status result's id is
		// used, or "-" if that is null.
		intent.putExtra("TRANSACTION_ID",
				getTransactionIdFromRedirectParams(urlParams, result.transactionID == null ?
						"-" :
						result.transactionID));
		// Requestor and recipient are both the selected MSISDN.
		intent.putExtra("REQUESTOR_MSISDN", getSelectedMsisdn());
		intent.putExtra("RECIPIENT_MSISDN", getSelectedMsisdn());
		intent.putExtra("TRANSACTION_AMOUNT",
				Environment.formatBigDecimal(valueWithVAT.stripTrailingZeros(), 3).toPlainString());
		intent.putExtra("SAVE_CC", false);
		intent.putExtra("DATE_TIME", dateTime);

		intent.putExtra("VOUCHER", getVoucherName());
		intent.putExtra("STORE", getVoucherStore());
		intent.putExtra("VOUCHER_BENEFIT", getVoucherValue());
		intent.putExtra("VOUCHER_BENEFIT_TITLE", getVoucherLabel());
		// Needs selectedPaymentMethod to be set by the payment path that led here.
		intent.putExtra("BALANCE_PAY",
				selectedPaymentMethod.getType().equals(PaymentMethod.Type.POSTPAID_BALANCE) ||
						selectedPaymentMethod.getType().equals(PaymentMethod.Type.PREPAID_BALANCE));
		startActivityForResult(intent, 2148);
	}

	/**
	 * value is the pre-VAT price; VAT is added here as in the other overload. hasError adds the
	 * receipt error text.
	 */
	private void openBillConfirmation(boolean hasError, String transactionId, String msisdn,
			String recipientMsisdn, BigDecimal value, boolean saveCc, String dateTime)
	{
		Intent intent = getReceiptActivityIntent();
		intent.putExtra("TRANSACTION_ID", transactionId);
		intent.putExtra("REQUESTOR_MSISDN", msisdn);
		intent.putExtra("RECIPIENT_MSISDN", recipientMsisdn);
		BigDecimal valueWithVAT = value.add(value.multiply(Environment.VAT)).setScale(3, RoundingMode.UP);
		intent.putExtra("TRANSACTION_AMOUNT",
				Environment.formatBigDecimal(valueWithVAT.stripTrailingZeros(), 3).toPlainString());
		intent.putExtra("SAVE_CC", saveCc);
		intent.putExtra("DATE_TIME", dateTime);
		if (hasError)
		{
			intent.putExtra("ERROR", getString(R.string.dgc_receipt_error_description));
		}

		intent.putExtra("VOUCHER", getVoucherName());
		intent.putExtra("STORE", getVoucherStore());
		intent.putExtra("VOUCHER_BENEFIT", getVoucherValue());
		intent.putExtra("VOUCHER_BENEFIT_TITLE", getVoucherLabel());
		intent.putExtra("BALANCE_PAY",
				selectedPaymentMethod.getType().equals(PaymentMethod.Type.POSTPAID_BALANCE) ||
						selectedPaymentMethod.getType().equals(PaymentMethod.Type.PREPAID_BALANCE));
		startActivityForResult(intent, 2148);
	}

	@Override
	protected Class<?> getPaymentFailedActivityClassOf()
	{
		return ActivityDgcPaymentUnsuccessful.class;
	}

	@Override
	protected Class<?> getPaymentStatusResultClassOf()
	{
		return ParseProvider.PaymentStatusResult.class;
	}

	@Override
	protected DataResult getPaymentStatus(HashMap<String, String> urlParams)
	{
		// Delegates the status lookup to DataAccess with the flag set to true.
		return DataAccess.getInstance().getDigitalGiftCardPaymentStatus(urlParams, true);
	}

	@Override
	protected boolean processPaymentStatusFailure(DataResult result, HashMap<String, String> urlParams)
	{
		// A statusCode of "0" in the redirect is handled here: it opens the receipt in error mode
		// and returns true. Any other value returns false and leaves handling to the caller.
		if (urlParams.containsKey("statusCode") && urlParams.get("statusCode") != null &&
				urlParams.get("statusCode").equalsIgnoreCase("0"))
		{
			// Stays null when the redirect has no timestamp; otherwise it is converted from
			// "yyyy-MM-dd HH:mm:ss" to the receipt's display pattern.
			String dateTime = null;
			if (urlParams.containsKey("transactionTimeStamp") &&
					urlParams.get("transactionTimeStamp") != null)
			{
				dateTime = Environment.convertDateFormat(urlParams.get("transactionTimeStamp"),
						"yyyy-MM-dd HH:mm:ss", "EEEE, MMM d yyyy h:mm a");
			}
			BigDecimal value = getVoucherPrice();
			openBillConfirmation(true, getTransactionIdFromRedirectParams(urlParams, "-"),
					Environment.removeCodeFromMsisdn(urlParams.get("requestorMsisdn")),
					Environment.removeCodeFromMsisdn(urlParams.get("receipientMsisdn")), value,
					(urlParams.containsKey("savecc") && urlParams.get("savecc") != null) &&
							!urlParams.get("savecc").equalsIgnoreCase("0"), dateTime);
			return true;
		}
		return false;
	}

	protected void submitPaymentWithNewCard(String selectedPaymentMethodPrepaid)
	{
		displayLoading();

		// "credit_card" maps to CREDIT and "click_to_pay" to CTP. Any other string, including
		// "debit_card" and unknown values, maps to DEBIT.
		if (selectedPaymentMethodPrepaid.equalsIgnoreCase("credit_card"))
			selectedPaymentMethod = new PaymentMethod(PaymentMethod.Type.CREDIT);
		else if (selectedPaymentMethodPrepaid.equalsIgnoreCase("click_to_pay"))
			selectedPaymentMethod = new PaymentMethod(PaymentMethod.Type.CTP);
		else
			selectedPaymentMethod = new PaymentMethod(PaymentMethod.Type.DEBIT);

		String voucherId = getVoucherId();
		DgcDataHandler.getInstance()
				.payDigitalGiftCardWithNewCard(getSelectedMsisdn(), voucherId, selectedPaymentMethod, 0,
						this, (result, ignored) -> {
							hideLoading();
							// On success the server returns a payment form and URLs, which are
							// shown in a web view. The outcome then comes back through
							// getPaymentStatus.
							openPaymentWebView(result.paymentForm, result.redirectUrl, result.cancelUrl);
						});
	}

	private void submitPaymentWithBalance(String selectedPaymentMethodBalance)
	{
		BigDecimal value = Environment.getAmountWithVat(getVoucherPrice());
		BigDecimal creditBalance = getCreditBalance(selectedPaymentMethodBalance);

		// The VAT-inclusive price is compared with the balance as doubles. When the balance is too
		// low, the error dialog is shown and no loading state or request is started.
		if (value.doubleValue() > creditBalance.doubleValue())
		{
			displayApiError(R.string.dgc_payment_error_insufficient_funds_title,
					R.string.dgc_payment_error_insufficient_funds_description);
			return;
		}
		displayLoading();

		// Anything other than "postpaid_balance" is treated as prepaid.
		if (selectedPaymentMethodBalance.equalsIgnoreCase("postpaid_balance"))
			selectedPaymentMethod = new PaymentMethod(PaymentMethod.Type.POSTPAID_BALANCE);
		else
			selectedPaymentMethod = new PaymentMethod(PaymentMethod.Type.PREPAID_BALANCE);

		String voucherId = getVoucherId();
		DgcDataHandler.getInstance()
				.payDigitalGiftCardWithBalance(getSelectedMsisdn(), voucherId, selectedPaymentMethod,
						this, (result, ignored) -> {
							String dateTime = Environment.getDateTimeForPayment(new Date().getTime(),
									"EEEE, MMM d yyyy h:mm a");
							openBillConfirmation(false,
									result.transactionId == null ? "-" : result.transactionId,
									Environment.removeCodeFromMsisdn(result.msisdn),
									Environment.removeCodeFromMsisdn(result.msisdn), result.price, false,
									dateTime);
						});
	}

	private void submitPaymentWithSavedCard(PaymentMethod selectedPaymentMethodObject)
	{
		displayLoading();
		// The chosen object is kept as-is, and its id is also passed separately for the saved-card
		// request.
		selectedPaymentMethod = selectedPaymentMethodObject;

		String voucherId = getVoucherId();
		DgcDataHandler.getInstance()
				.payDigitalGiftCardWithSavedCard(getSelectedMsisdn(), voucherId, selectedPaymentMethod,
						selectedPaymentMethodObject.getId(), this, (result, ignored) -> {
							hideLoading();
							String dateTime = Environment.getDateTimeForPayment(new Date().getTime(),
									"EEEE, MMM d yyyy h:mm a");
							openBillConfirmation(false,
									result.transactionId == null ? "-" : result.transactionId,
									Environment.removeCodeFromMsisdn(result.msisdn),
									Environment.removeCodeFromMsisdn(result.msisdn), result.price, false,
									dateTime);
						});
	}

	@Override
	protected DataResult submitSamsungPay(String paymentCredential, String amount)
	{
		// Set before submitting, so the receipt's BALANCE_PAY check sees SAMSUNG_PAY rather than
		// an earlier method.
		selectedPaymentMethod = new PaymentMethod(PaymentMethod.Type.SAMSUNG_PAY);
		return DataAccess.getInstance()
				.submitDGCSasmsungPay(getSelectedMsisdn(), getVoucherId(), paymentCredential, true);
	}

	@Override
	protected void openSamsungPay(double valueWithVAT)
	{
		displayLoading();
		// The controller calls submitPayment and then checkResult. Loading is hidden there only
		// when checkDataResultError reports true. onDone passes empty params, so the transaction
		// id falls back to the status result's own.
		ControllerSamsungPay.getInstance().startSamsungPay(this, valueWithVAT,
				new ControllerSamsungPay.ISamsungPaySubmit()
				{
					@Override
					public DataResult submitPayment(String paymentCredential, String amount)
					{
						return submitSamsungPay(paymentCredential, amount);
					}

					@Override
					public boolean checkResult(DataResult result)
					{
						boolean checkDataResultError = checkDataResultError(result,
								ParseProvider.PaymentStatusResult.class,
								ActivityDgcPaymentUnsuccessful.class, 2149);
						if (checkDataResultError)
							hideLoading();
						return checkDataResultError;
					}
				}, new ControllerSamsungPay.ISamsungPay<Object>()
				{
					@Override
					public void onRecoverableError()
					{
						hideLoading();
					}

					@Override
					public void onError(DataResult result)
					{
						hideLoading();
						checkDataResultError(result);
					}

					@Override
					public void onDone(Object data)
					{
						hideLoading();
						openBillConfirmation(data, new HashMap<>());
					}
				});
	}

	private void onErrorDialogOk(String requestName)
	{
		if (requestName.equalsIgnoreCase("getDigitalGiftCardDetails"))
		{
			finish();
		}
	}

	protected void onPayClicked()
	{
		BottomSheetPayWithMethod bottomSheetPayWith = getBottomSheetPayWith();
		bottomSheetPayWith.display(new BottomSheetPayWithMethod.IPayWithtMethodListener()
		{
			@Override
			public void onPayWithMethod(String paymentMethod)
			{
				switch (paymentMethod)
				{
					case "benefit_pay":
					case "stc_pay":
						// not supported for digital gift cards
						break;

					case "samsung_pay":

						try
						{
							// Any exception from the VAT calculation or the Samsung Pay start is
							// turned into a generic error dialog.
							BigDecimal value = Environment.getAmountWithVat(getVoucherPrice());
							openSamsungPay(value.doubleValue());
						}
						catch (Exception e)
						{
							hideProgress();
							displayErrorDialog(R.string.err_generic);
						}
						break;

					case "postpaid_balance":
					case "prepaid_balance":

						submitPaymentWithBalance(paymentMethod);
						break;

					case "credit_card":
					case "debit_card":
					case "click_to_pay":
					// default shares the new-card path, which maps unknown strings to DEBIT.
					default:

						submitPaymentWithNewCard(paymentMethod);
						break;
				}
			}

			@Override
			public void onPayWithSavedCard(PaymentMethod paymentMethodObject)
			{
				submitPaymentWithSavedCard(paymentMethodObject);
			}

			@Override
			public void onGoToSettings()
			{
				// Flag set before leaving, so the screen is rebuilt when the user comes back from
				// settings.
				refreshOnResume = true;
				openNativeScreen("settings", vivaProfile);
			}
		});
	}

	private BottomSheetPayWithMethod getBottomSheetPayWith()
	{
		// A new sheet is built on each pay click from the subclass's current default method,
		// balance state, trust flag and method list.
		String defaultPaymentMethod = getDefaultPaymentMethod();
		final BottomSheetPayWithMethod.BillBalancePay billBalancePay = getBalanceBillPayState();
		return new BottomSheetPayWithMethod(this, defaultPaymentMethod, false,
				ControllerSamsungPay.getInstance().isSamsungPayAvailable(this), billBalancePay,
				isTrusted(), getPaymentMethods());
	}

	/**
	 * Called after returning from settings, after resetUI.
	 */
	protected abstract void loadDetails();

	protected abstract String getSelectedMsisdn();

	/**
	 * Receives "postpaid_balance" or "prepaid_balance" from the balance path.
	 */
	protected abstract BigDecimal getCreditBalance(String selectedBalanceMethod);

	protected abstract void resetUI();

	/**
	 * Pre-VAT price; every amount shown or checked here adds VAT to it.
	 */
	protected abstract BigDecimal getVoucherPrice();

	protected abstract String getVoucherValue();

	protected abstract String getVoucherId();

	protected abstract String getVoucherName();

	protected abstract String getVoucherStore();

	protected abstract String getVoucherLabel();

	/**
	 * Receives the receipt extras and is started with request code 2148.
	 */
	protected abstract Intent getReceiptActivityIntent();

	protected abstract ArrayList<PaymentMethod> getPaymentMethods();

	protected abstract boolean isTrusted();

	protected abstract String getDefaultPaymentMethod();

	protected abstract BottomSheetPayWithMethod.BillBalancePay getBalanceBillPayState();

	@Override
	protected boolean isAutopayPaymentMethod()
	{
		// Digital gift card payments neither set up autopay nor offer to save the payment method.
		return false;
	}

	@Override
	protected boolean isSavePaymentMethod()
	{
		return false;
	}

	@Override
	protected int getPaymentFailedRequestCode()
	{
		return 2149;
	}

}
