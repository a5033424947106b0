/*
 * Lets the user pick a payment method from a bottom sheet and reports the choice to a listener.
 * The constructor settles a default method, finds the views, then initialize adds saved-card rows
 * and wires each option, simulating a click on the default. Each option click posts an update to
 * the main looper that sets the pay button's tag and label, then calls paymentMethodClick to
 * switch the radio icons and scroll the sheet. Pressing the pay button dismisses the sheet and
 * sends its tag to the listener given to display. On an untrusted device, saved cards and bill or
 * balance payment send the user to onGoToSettings instead.
 */
package com.selnenia.vivabahrain.element;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.selnenia.vivabahrain.ActivitySTCWebView;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;
import com.selnenia.vivabahrain.feature.samsungpay.controller.ControllerSamsungPay;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.segment.analytics.Analytics;

import java.util.ArrayList;
import java.util.Objects;

public class BottomSheetPayWithMethod extends BottomSheetBase
{
	/**
	 * NOT_AVAILABLE hides the bill/balance row; BALANCE relabels it and tags it "prepaid_balance";
	 * BILL keeps the layout text and tags it "postpaid_balance".
	 */
	public enum BillBalancePay
	{
		NOT_AVAILABLE,
		BILL,
		BALANCE,
	}

	public interface IPayWithtMethodListener
	{
		/**
		 * Receives the selected option's tag string, for example "credit_card" or
		 * "postpaid_balance".
		 */
		void onPayWithMethod(String pPaymentMethod);
		void onPayWithSavedCard(PaymentMethod pPaymentMethod);
		void onGoToSettings();
	}

	private IPayWithtMethodListener	listener = null;
	
	private View					viewBenefitPay;
	private View					viewSamsungPay;
	private View					viewCtp;
	private View					viewBillBalance;
	private View					llCreditCard;
	private View					llDebitCard;
	private NestedScrollView		nsvSheetPayment;
	private LinearLayout			llPay;
	private Button 					btnPayment;
	private TextView				txtNotTrusted;

	/**
	 * Tag of the option to preselect; the Benefit Pay and Samsung Pay initializers rewrite it to
	 * "credit_card" when that option is not offered.
	 */
	private String					defaultPaymentMethod;

	private final boolean			withBenefitPay;
	private final boolean			withSamsungPay;
	private final BillBalancePay	withBillBalancePay;
	private boolean					isTrustedDevice;

	public BottomSheetPayWithMethod(Context context, String pDefaultPayment, boolean pWithBenefitPay, boolean pWithSamsungPay, BillBalancePay pWithBillBalancePay, boolean pIsTrustedDevice, ArrayList<PaymentMethod> optPaymentMethods)
	{
		super(context);
		
		setContentView(R.layout.sheet_payment);

		// With no default, Benefit Pay is preselected when it is offered and a credit card
		// otherwise.
		if( pDefaultPayment == null )
		{
			if( pWithBenefitPay )
				pDefaultPayment = "benefit_pay";
			else
				pDefaultPayment = "credit_card";
		}

		defaultPaymentMethod = pDefaultPayment;
		isTrustedDevice = pIsTrustedDevice;
		withBenefitPay = pWithBenefitPay;
		withSamsungPay = pWithSamsungPay;
		withBillBalancePay = pWithBillBalancePay;
		
		loadComponents();
		initialize(optPaymentMethods);
	}

	private void loadComponents()
	{
		viewBenefitPay = findViewById(R.id.viewBenefitPay);
		viewCtp = findViewById(R.id.viewCtp);
		viewSamsungPay = findViewById(R.id.viewSamsungPay);
		viewBillBalance = findViewById(R.id.viewBillBalance);
		llCreditCard = findViewById(R.id.llCreditCard);
		llDebitCard = findViewById(R.id.llDebitCredit);
		llPay = findViewById(R.id.llPay);
		btnPayment = findViewById(R.id.btnPayment);
		nsvSheetPayment = findViewById(R.id.nsvSheetPayment);
		txtNotTrusted = findViewById(R.id.txtNotTrusted);
	}
	
	private void initialize(ArrayList<PaymentMethod> pPaymentMethods)
	{
		(findViewById(R.id.ivPayClose)).setOnClickListener(v -> dismiss());
		(findViewById(R.id.txtPayClose)).setOnClickListener(v -> dismiss());

		// This starting tag is replaced by whichever option click is simulated for the default.
		btnPayment.setTag(defaultPaymentMethod);
		btnPayment.setOnClickListener(clickListenerPayment);

		txtNotTrusted.setVisibility(View.GONE);
		// The link opens a web view: the "ar" profile locale gets the Arabic page and any other
		// locale gets the English one. The text stays hidden until a saved card or bill/balance is
		// selected on an untrusted device.
		setTextViewHTML(txtNotTrusted, getContext().getString(R.string.dgc_payment_not_trusted_desc), urlString -> {
			VivaProfile lVivaProfile = DataAccess.getInstance().getCurrentProfile();
			Intent webIntent = new Intent(getContext(), ActivitySTCWebView.class);

			if (lVivaProfile.getLocaleLanguage().equals("ar"))
			{
				webIntent.putExtra("urlRequest", "https://selfcare.example/ar/selfcare/about-trusted-devices");
			}
			else
			{
				webIntent.putExtra("urlRequest", "https://selfcare.example/en/selfcare/about-trusted-devices");
			}

			webIntent.putExtra("title", getContext().getString(R.string.trusted_title));

			getContext().startActivity(webIntent);
		});

		// Order matters. The defaults for Benefit Pay and Samsung Pay are rewritten before the
		// credit card initializer tests for "credit_card". Simulated clicks are posted, so the
		// last one posted sets the button. Example: an untrusted device with default "debit_card"
		// posts the credit card click and then the debit card click, so debit card wins.
		initializedSavedCards(pPaymentMethods);
		initializePayWithBenefitPay();
		initializePayWithCtp();
		initializePayWithSamsungPay();
		initializePayWithBillBalance();
		initializePayWithCreditCard();
		initializePayWithDebitCard();
	}

	/**
	 * Each saved card becomes a row tagged with its PaymentMethod object. An empty list adds no
	 * rows, and a null list throws in the for-each loop.
	 */
	private void initializedSavedCards(ArrayList<PaymentMethod> pPaymentMethods)
	{
		// Rows are inserted from position 3 of llPay upward, so two cards land at positions 3 and
		// 4, after the first three children.
		int initalSavedCardExecuted = 0, index = 3;
		for( PaymentMethod lPaymentMethod : pPaymentMethods )
		{
			View lviewPaymentMethod = this.getLayoutInflater().inflate(R.layout.item_option_payment_method, null);
			lviewPaymentMethod.setTag(lPaymentMethod);

			((ImageView)lviewPaymentMethod.findViewById(R.id.ivPaymentMethod)).setImageResource(lPaymentMethod.getCardResID());
			((TextView)lviewPaymentMethod.findViewById(R.id.txtPaymentMethod)).setText("XXXX-" + lPaymentMethod.getLastFourDigit());
			((TextView)lviewPaymentMethod.findViewById(R.id.txtPaymentMethodLocked)).setText("XXXX-" + lPaymentMethod.getLastFourDigit());

			Objects.requireNonNull(llPay).addView(lviewPaymentMethod, index++);
			lviewPaymentMethod.setOnClickListener(clickListenerSavedCard);

			// The flag limits auto-selection to the first card, and only on a trusted device with
			// default "saved_cc".
			if( isTrustedDevice && defaultPaymentMethod.equalsIgnoreCase("saved_cc") && initalSavedCardExecuted == 0 )
			{
				clickListenerSavedCard.onClick(lviewPaymentMethod);
				initalSavedCardExecuted = 1;
			}

			// On an untrusted device the masked number switches to its locked variant, a lock icon
			// appears, and the card icon is faded to half opacity.
			if( !isTrustedDevice )
			{
				lviewPaymentMethod.findViewById(R.id.txtPaymentMethodLocked).setVisibility(View.VISIBLE);
				lviewPaymentMethod.findViewById(R.id.txtPaymentMethod).setVisibility(View.GONE);
				lviewPaymentMethod.findViewById(R.id.ivPaymentLock).setVisibility(View.VISIBLE);
				((ImageView)lviewPaymentMethod.findViewById(R.id.ivPaymentMethod)).setAlpha(0.5f);
			}
		}
	}

	private void initializePayWithBenefitPay()
	{
		if( !withBenefitPay )
		{
			// A "benefit_pay" default falls back to "credit_card" when the option is not offered,
			// as with no default.
			defaultPaymentMethod = defaultPaymentMethod.equalsIgnoreCase("benefit_pay") ? "credit_card" : defaultPaymentMethod;
			viewBenefitPay.setVisibility(View.GONE);
		}
		
		// The tag and listener are set even when the row is hidden. paymentMethodClick skips rows
		// that are not VISIBLE.
		viewBenefitPay.setTag("benefit_pay");
		viewBenefitPay.setOnClickListener(clickListenerBenefitPay);
		
		if( defaultPaymentMethod != null && defaultPaymentMethod.equalsIgnoreCase("benefit_pay") )
			clickListenerBenefitPay.onClick(viewBenefitPay);
	}

	private void initializePayWithCtp()
	{
		viewCtp.setTag("click_to_pay");
		viewCtp.setOnClickListener(clickListenerCtp);

		if( "click_to_pay".equalsIgnoreCase(defaultPaymentMethod) )
			clickListenerCtp.onClick(viewCtp);
	}

	private void initializePayWithSamsungPay()
	{
		// Hidden until the support check calls one of the three callbacks below; any other outcome
		// leaves it hidden.
		viewSamsungPay.setVisibility(View.GONE);
		
		if( !withSamsungPay )
		{
			// Returns before the tag and listener are set, so a disabled option never reacts. A
			// "samsung_pay" default falls back to "credit_card", as with no default.
			defaultPaymentMethod = "samsung_pay".equalsIgnoreCase(defaultPaymentMethod) ? "credit_card" : defaultPaymentMethod;
			// Returns before the tag is set, so paymentMethodClick never finds a "samsung_pay" row
			// when Samsung Pay is off.
			return;
		}

		viewSamsungPay.setTag("samsung_pay");
		viewSamsungPay.setOnClickListener(clickListenerSamsungPay);

		if( defaultPaymentMethod != null && defaultPaymentMethod.equalsIgnoreCase("samsung_pay") )
			clickListenerSamsungPay.onClick(viewSamsungPay);

		ControllerSamsungPay.getInstance().isSamsungPaySupported(getContext(), new ControllerSamsungPay.ISamsungPaySupport() {
			@Override
			public void onSamsungPayReady()
			{
				viewSamsungPay.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSamsungPaySetupNotCompleted()
			{
				viewSamsungPay.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSamsungPayNeedsUpdate()
			{
				viewSamsungPay.setVisibility(View.VISIBLE);
			}
		});
	}

	private void initializePayWithBillBalance()
	{
		if( !isTrustedDevice )
		{
			// The locked look is applied before the availability switch, so it is set even on a
			// row that NOT_AVAILABLE then hides.
			viewBillBalance.findViewById(R.id.txtPaymentMethodLocked).setVisibility(View.VISIBLE);
			viewBillBalance.findViewById(R.id.txtPaymentMethod).setVisibility(View.GONE);
			viewBillBalance.findViewById(R.id.ivPaymentLock).setVisibility(View.VISIBLE);
		}

		switch( withBillBalancePay )
		{
			// BALANCE has no break of its own and falls through to BILL's break after relabelling
			// both text views.
			case BALANCE:
			{
				((TextView)viewBillBalance.findViewById(R.id.txtPaymentMethodLocked)).setText(R.string.payment_deduct_from_balance);
				((TextView)viewBillBalance.findViewById(R.id.txtPaymentMethod)).setText(R.string.payment_deduct_from_balance);
			}
			case BILL: break;
			case NOT_AVAILABLE:
			{
				viewBillBalance.setVisibility(View.GONE);
				break;
			}
		}

		// Anything other than BALANCE, NOT_AVAILABLE included, is tagged "postpaid_balance".
		String billBalanceTag = (withBillBalancePay.equals(BillBalancePay.BALANCE)) ? "prepaid_balance" : "postpaid_balance";
		viewBillBalance.setTag(billBalanceTag);
		viewBillBalance.setOnClickListener(clickListenerBillBalancePay);

		if( billBalanceTag.equalsIgnoreCase(defaultPaymentMethod) )
			clickListenerBillBalancePay.onClick(viewBillBalance);
	}

	private void initializePayWithCreditCard()
	{
		llCreditCard.setTag("credit_card");
		llCreditCard.setOnClickListener(clickListenerCreditCard);

		// An untrusted device always preselects the credit card, whatever the default was.
		if( !isTrustedDevice || "credit_card".equalsIgnoreCase(defaultPaymentMethod) )
			clickListenerCreditCard.onClick(llCreditCard);
	}

	private void initializePayWithDebitCard()
	{
		llDebitCard.setTag("debit_card");
		llDebitCard.setOnClickListener(clickListenerDebitCard);

		if( "debit_card".equalsIgnoreCase(defaultPaymentMethod) )
			clickListenerDebitCard.onClick(llDebitCard);
	}

	public void display(final IPayWithtMethodListener pListener)
	{
		// The listener is set only here, and the pay button's handler calls it without a null
		// check, so display must come before the button can be pressed.
		listener = pListener;

		getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
		show();

		Analytics.with(getContext()).screen("Payment Method Selector");
	}

	/////// Click Events
	
	private final View.OnClickListener clickListenerPayment = v -> {
		// The sheet is dismissed before the listener runs, so a listener that opens another screen
		// does so with this sheet already closing.
		dismiss();

		// A String tag means a built-in option; any other tag is a saved card's PaymentMethod.
		if( v.getTag() instanceof String )
		{
			if( ((String)v.getTag()).equalsIgnoreCase("postpaid_balance") || ((String)v.getTag()).equalsIgnoreCase("prepaid_balance") )
			{
				// Bill or balance payment on an untrusted device goes to settings instead of
				// paying.
				if( !isTrustedDevice )
					listener.onGoToSettings();
				else
					listener.onPayWithMethod((String)v.getTag());
			}
			else
				listener.onPayWithMethod((String)v.getTag());
		}
		else
		{
			if( !isTrustedDevice )
				listener.onGoToSettings();
			else
				listener.onPayWithSavedCard((PaymentMethod) v.getTag());
		}
	};

	private final View.OnClickListener clickListenerSavedCard = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// A zero delay still defers the update until the current main-thread work ends. Clicks
			// simulated during construction therefore run after all initializers, in the order
			// they were posted.
			new Handler(Looper.getMainLooper()).postDelayed(() -> {

				txtNotTrusted.setVisibility( (isTrustedDevice) ? View.GONE : View.VISIBLE );
				btnPayment.setText((isTrustedDevice) ? R.string.paynow : R.string.payment_go_to_settings);
				btnPayment.setTag( v.getTag() );

				// Passes the card's id. Saved-card rows are matched by id, so string-tagged rows
				// are switched on only if a tag equals that id.
				paymentMethodClick( ((PaymentMethod)v.getTag()).getId(), 300);

			}, 0);

		}
	};

	private final View.OnClickListener clickListenerBillBalancePay = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			new Handler(Looper.getMainLooper()).postDelayed(() -> {

				Objects.requireNonNull(btnPayment).setTag( v.getTag() );
				paymentMethodClick( ((String)v.getTag()), 300 );

				// Trusted BALANCE shows "use recharge balance", trusted BILL shows "add to bill",
				// trusted NOT_AVAILABLE shows "pay now", and an untrusted device shows "go to
				// settings".
				btnPayment.setText((isTrustedDevice)? (withBillBalancePay.equals(BillBalancePay.BALANCE)) ? R.string.payment_use_recharge_balance : (withBillBalancePay.equals(BillBalancePay.BILL) ? R.string.payment_add_to_bill : R.string.paynow) : R.string.payment_go_to_settings);
				txtNotTrusted.setVisibility( (isTrustedDevice) ? View.GONE : View.VISIBLE );

			}, 0);

		}
	};
	
	private final View.OnClickListener clickListenerBenefitPay = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			new Handler(Looper.getMainLooper()).postDelayed(() -> {

				txtNotTrusted.setVisibility( View.GONE );
				btnPayment.setTag( "benefit_pay" );
				paymentMethodClick( "benefit_pay", 300 );
				btnPayment.setText(R.string.paynow);

			}, 0);
			
		}
	};

	private final View.OnClickListener clickListenerSamsungPay = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			new Handler(Looper.getMainLooper()).postDelayed(() -> {

				txtNotTrusted.setVisibility( View.GONE );
				btnPayment.setTag( "samsung_pay" );
				paymentMethodClick( "samsung_pay", 300 );
				// The button shows the Samsung Pay label instead of the generic pay-now text.
				btnPayment.setText(R.string.samsung_pay);

			}, 0);
			
		}
	};

	private final View.OnClickListener clickListenerCtp = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			new Handler(Looper.getMainLooper()).postDelayed(() -> {

				txtNotTrusted.setVisibility( View.GONE );
				btnPayment.setTag( "click_to_pay" );
				paymentMethodClick( "click_to_pay", 300 );
				btnPayment.setText(R.string.paynow);

			}, 0);

		}
	};

	private final View.OnClickListener clickListenerCreditCard = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			new Handler(Looper.getMainLooper()).postDelayed(() -> {

				txtNotTrusted.setVisibility( View.GONE );
				btnPayment.setTag( "credit_card" );
				paymentMethodClick( "credit_card",300 );
				btnPayment.setText(R.string.paynow);

			}, 0);
			
		}
	};
	
	private final View.OnClickListener clickListenerDebitCard = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			new Handler(Looper.getMainLooper()).postDelayed(() -> {

				txtNotTrusted.setVisibility( View.GONE );
				btnPayment.setTag( "debit_card" );
				paymentMethodClick( "debit_card",300 );
				btnPayment.setText(R.string.paynow);

			}, 0);
			
		}
	};

	/**
	 * Puts a ClickableSpan over the same range and with the same flags as the URLSpan, then
	 * removes the URLSpan. The link then goes to the listener instead of opening the URL; with a
	 * null listener a tap does nothing.
	 */
	private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span, final ActionBarActivityBase.IURLLink listener)
	{
		int start = strBuilder.getSpanStart(span);
		int end = strBuilder.getSpanEnd(span);
		int flags = strBuilder.getSpanFlags(span);
		ClickableSpan clickable = new ClickableSpan() {
			@Override
			public void onClick(View view) {
				if( listener != null ) listener.onLinkClicked(span.getURL());
			}
		};
		strBuilder.setSpan(clickable, start, end, flags);
		strBuilder.removeSpan(span);
	}

	protected void setTextViewHTML(TextView text, String html, final ActionBarActivityBase.IURLLink listener)
	{
		text.setLinksClickable(true);
		text.setMovementMethod(LinkMovementMethod.getInstance());

		// Every anchor in the HTML becomes a URLSpan here, and each one is routed through
		// makeLinkClickable.
		CharSequence sequence = Html.fromHtml(html);
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
		for (URLSpan span : urls)
		{
			makeLinkClickable(strBuilder, span, listener);
		}

		text.setText(strBuilder);
	}

    /**
     * Walks the direct children of llPay. A visible row with a String tag uses ivIconCreditCard,
     * ivIconDebitCard or ivPaymentMethodOpt depending on its tag. A saved-card row uses
     * ivPaymentMethodOpt and is matched by id. Rows without that icon are skipped.
     */
    private void paymentMethodClick(String pPaymentMehtod, int pDelay)
    {
	    for (int i = 0; i < llPay.getChildCount(); i++)
	    {
		    View lViewPayOption = llPay.getChildAt(i);

		    if( lViewPayOption.getTag() instanceof String && lViewPayOption.getVisibility() == View.VISIBLE )
		    {
			    ImageView ivOption = (((String)lViewPayOption.getTag()).equalsIgnoreCase("credit_card")) ? lViewPayOption.findViewById(R.id.ivIconCreditCard) :
					    (((String) lViewPayOption.getTag()).equalsIgnoreCase("debit_card") ? lViewPayOption.findViewById(R.id.ivIconDebitCard) : lViewPayOption.findViewById(R.id.ivPaymentMethodOpt));

			    if( ivOption != null )
			    {
				    // Unmatched rows switch off at once, while the match switches on after pDelay;
				    // with 300 the new radio lights 300 ms after the old one clears.
				    if ( ((String)lViewPayOption.getTag()).equalsIgnoreCase(pPaymentMehtod) )
					    new Handler(Looper.getMainLooper()).postDelayed(() -> ivOption.setImageResource(R.drawable.option_on), pDelay);
				    else
					    ivOption.setImageResource(R.drawable.option_off);
			    }
		    }
		    else if( lViewPayOption.getTag() instanceof PaymentMethod )
		    {
			    ImageView ivOption = lViewPayOption.findViewById(R.id.ivPaymentMethodOpt);
			    if( ivOption != null )
			    {
				    if ( ((PaymentMethod)lViewPayOption.getTag()).getId().equalsIgnoreCase(pPaymentMehtod) )
					    new Handler(Looper.getMainLooper()).postDelayed(() -> ivOption.setImageResource(R.drawable.option_on), pDelay);
				    else
					    ivOption.setImageResource(R.drawable.option_off);
			    }
		    }
	    }

	    // Scrolls the sheet to its bottom 750 ms later, well after the 300 ms radio update.
	    nsvSheetPayment.postDelayed(() -> nsvSheetPayment.fullScroll(View.FOCUS_DOWN), 750);
    }    
}
