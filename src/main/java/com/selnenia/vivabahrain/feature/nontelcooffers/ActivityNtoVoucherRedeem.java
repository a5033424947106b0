/*
 * Collects a PIN typed into four boxes to redeem a voucher at a merchant, and needs both
 * "MerchantVoucher" and "Merchant" intent extras or it finishes at once. Each box's watcher moves
 * focus to the next box. Once all four are non-blank, the keyboard is hidden and the joined PIN is
 * sent to redeemNonTelcoOffer on a worker thread. A wrong PIN or too many tries marks the boxes
 * with the error style and sets invalidPin, so the next click or focus clears them. Other errors
 * go to checkDataResultError with ActivityNtoVoucherRedeemError and request code 2126. On success
 * the boxes turn valid, and after 100 ms the shared-PIN screen opens with request code 2125; its
 * result is passed back to this screen's caller.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.MerchantVoucher;
import com.selnenia.vivabahrain.feature.nontelcooffers2.ActivityNto2DmVoucherRedeemSharedPinCode;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class ActivityNtoVoucherRedeem extends ActionBarActivityBase
{
    private EditText edtPin1;
    private EditText edtPin2;
    private EditText edtPin3;
    private EditText edtPin4;

    private MerchantVoucher voucher;
    private Merchant merchant;

    /**
     * Set by onPinError and cleared by resetPin; while true, the next click or focus on any box
     * wipes all four boxes before new input.
     */
    private boolean invalidPin =false;

    @Override
    protected void onSaveState(Bundle outState)
    {
        // Same keys as the intent extras read in onCreate.
        outState.putParcelable("MerchantVoucher", voucher);
        outState.putParcelable("Merchant", merchant);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState)
    {
        voucher=savedInstanceState.getParcelable("MerchantVoucher");
        merchant=savedInstanceState.getParcelable("Merchant");
    }

    @Override
    public void goBack()
    {
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 2125 is the shared-PIN screen launched after a successful redeem; a returned voucher is
        // forwarded unchanged to this screen's caller.
        if(requestCode==2125 && data!=null && data.hasExtra("MerchantVoucher")){finishWithIntent(data);}
        else{super.onActivityResult(requestCode, resultCode, data);}
    }

    @Override
    protected int getContentView()
    {
        return R.layout.activity_nto_voucher_redeem;
    }

    @Override
    protected void onCreate()
    {
        // displayRedeem and the analytics call below dereference merchant and voucher, so the
        // screen closes when either extra is missing.
        if(getIntent()==null || !getIntent().hasExtra("MerchantVoucher") || !getIntent().hasExtra("Merchant")){finish();return;}

        Toolbar toolbar=findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(getString(R.string.nto_voucher_redeem));

        if(getSupportActionBar()!=null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        voucher=getIntent().getParcelableExtra("MerchantVoucher");
        merchant=getIntent().getParcelableExtra("Merchant");

        // loadComponents must run before initialize, which attaches listeners to the fields it
        // fills.
        loadComponents();
        initialize();

        // Logged when the screen opens; merchant_type depends on merchant.isHalaMerchant(voucher).
        Analytics.with(this).track("Rewards - User Input", new Properties().
                        putValue("user_type", vivaProfile.isLoggedIn()? "login" : "guest").
                        putValue("merchant_id", merchant.getId()).
                        putValue("voucher_name", voucher.getHead()).
                        putValue("voucher_category", voucher.isExclusiveReward() ? "Rewards+" : "Regular").
                        putValue("merchant_type", merchant.isHalaMerchant(voucher) ? "Ahlan" : "Regular")
        );
    }

    /**
     * Overrides the base progress display with this layout's modal overlay; onPinVerification
     * shows it for the length of the redeem call.
     */
    @Override
    public void displayProgress()
    {
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean hideProgress()
    {
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
        return true;
    }

    private void loadComponents()
    {
        edtPin1=findViewById(R.id.edtPin1);
        edtPin2=findViewById(R.id.edtPin2);
        edtPin3=findViewById(R.id.edtPin3);
        edtPin4=findViewById(R.id.edtPin4);
    }

    /**
     * Focus starts on the first box, so typing flows 1 to 2 to 3 to 4 through the chained
     * watchers.
     */
    private void initialize()
    {
        displayRedeem();

        //change editTexts height to be as square as possible
        edtPin1.getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener()
        {
            @Override
            public void onDraw() {changeEditTextsHeight(this);}
        });

        edtPin1.setOnClickListener(clickListenerPin);
        edtPin2.setOnClickListener(clickListenerPin);
        edtPin3.setOnClickListener(clickListenerPin);
        edtPin4.setOnClickListener(clickListenerPin);

        edtPin1.setOnFocusChangeListener(pinFocusChangeListener);
        edtPin2.setOnFocusChangeListener(pinFocusChangeListener);
        edtPin3.setOnFocusChangeListener(pinFocusChangeListener);
        edtPin4.setOnFocusChangeListener(pinFocusChangeListener);

        // Each watcher knows the box after it; edtPin4 gets null, so typing there only runs the
        // readiness check.
        edtPin1.addTextChangedListener(new PinTextWatcher(edtPin1, edtPin2));
        edtPin2.addTextChangedListener(new PinTextWatcher(edtPin2, edtPin3));
        edtPin3.addTextChangedListener(new PinTextWatcher(edtPin3, edtPin4));
        edtPin4.addTextChangedListener(new PinTextWatcher(edtPin4, null));

        edtPin1.requestFocus();
    }

    private void displayRedeem()
    {
        ((TextView)findViewById(R.id.txtMerchantName)).setText(merchant.getName());
        ((TextView)findViewById(R.id.txtVoucher)).setText(voucher.getHead());

        final String currency=getString(R.string.accountsummary_bd);
        // Trailing zeros are stripped before formatting, and toPlainString avoids exponent
        // notation in the shown amount.
        String savingsText=Environment.formatBigDecimal(voucher.getSavings().stripTrailingZeros(), 3).toPlainString()+" "+currency;
        SpannableString savingsSpannable=new SpannableString(savingsText);
        // Shrinks only the currency suffix to 70%; for a 6-character text with a 2-character
        // currency, the span covers indexes 4 to 6.
        savingsSpannable.setSpan(new RelativeSizeSpan(.7f), savingsSpannable.length()-currency.length(), savingsSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView)findViewById(R.id.txtEstimatedValue)).setText(savingsSpannable);
    }

    /**
     * Sets each box's height to edtPin1's width so the boxes come out square; all four share one
     * params object.
     */
    private void changeEditTextsHeight(ViewTreeObserver.OnDrawListener listener)
    {
        LinearLayout.LayoutParams edtPinParams=(LinearLayout.LayoutParams)edtPin1.getLayoutParams();
        edtPinParams.height=edtPin1.getWidth();
        edtPin1.setLayoutParams(edtPinParams);
        edtPin2.setLayoutParams(edtPinParams);
        edtPin3.setLayoutParams(edtPinParams);
        edtPin4.setLayoutParams(edtPinParams);

        // Removal is posted because ViewTreeObserver does not allow removing an OnDrawListener
        // from inside its own onDraw.
        handler.post(() -> edtPin1.getViewTreeObserver().removeOnDrawListener(listener));
    }

    /**
     * Trimming means a box holding only whitespace counts as empty.
     */
    private boolean checkPinReady()
    {
        return !edtPin1.getText().toString().trim().isEmpty()
                && !edtPin2.getText().toString().trim().isEmpty()
                && !edtPin3.getText().toString().trim().isEmpty()
                && !edtPin4.getText().toString().trim().isEmpty();
    }

    private void validatePin()
    {
        // Concatenating with "" turns each Editable into text, joined in box order 1 to 4.
        final String pin=edtPin1.getText()+""+edtPin2.getText()+""+edtPin3.getText()+""+edtPin4.getText();
        onPinVerification(pin);
    }

    /**
     * Clearing text fires the watchers, but edtPin1 is emptied first, so checkPinReady is false
     * and the empty boxes move no focus.
     */
    private void resetPin()
    {
        invalidPin =false;

        edtPin1.setBackgroundResource(R.drawable.shape_nto_voucher_redeem_pin_normal);
        edtPin2.setBackgroundResource(R.drawable.shape_nto_voucher_redeem_pin_normal);
        edtPin3.setBackgroundResource(R.drawable.shape_nto_voucher_redeem_pin_normal);
        edtPin4.setBackgroundResource(R.drawable.shape_nto_voucher_redeem_pin_normal);

        edtPin1.setText("");
        edtPin2.setText("");
        edtPin3.setText("");
        edtPin4.setText("");

        findViewById(R.id.txtInvalidPin).setVisibility(View.INVISIBLE);
    }

    private void onPinValidated()
    {
        edtPin1.setBackgroundResource(R.drawable.shape_nto_voucher_redeem_pin_valid);
        edtPin2.setBackgroundResource(R.drawable.shape_nto_voucher_redeem_pin_valid);
        edtPin3.setBackgroundResource(R.drawable.shape_nto_voucher_redeem_pin_valid);
        edtPin4.setBackgroundResource(R.drawable.shape_nto_voucher_redeem_pin_valid);
    }

    private void onPinVerification(String pin)
    {
        // The progress overlay stays up until the posted result runs hideProgress.
        displayProgress();

        new Thread(() -> {
            // Runs on a worker thread; it sends the voucher type and row ids, the merchant id and
            // the joined PIN.
            final DataResult result= DataAccess.getInstance().redeemNonTelcoOffer(voucher.getTypeId(), voucher.getRowId(), merchant.getId(), pin, true);

            handler.post(()->{
                hideProgress();

                // Try-again and maxed-out are checked first so they show inline under the boxes
                // instead of opening the error screen.
                if(result.isErrorTryAgain()){onPinError(getString(R.string.nto_voucher_redeem_invalidpin));return;}
                if(result.isErrorMaxedOut()){onPinError(getString(R.string.nto_voucher_redeem_invalidpin_max));return;}

                // checkDataResultError returns true when it has handled an error itself, using
                // ActivityNtoVoucherRedeemError and request code 2126.
                if(checkDataResultError(result, ActivityNtoVoucherRedeemError.class, 2126)){return;}
                onPinValidated();

                //delay to show the green pin
                new Handler(Looper.getMainLooper()).postDelayed(()-> {

                    Analytics.with(this).track("Rewards - Voucher Redeemed", new Properties().
                            putValue("user_type", vivaProfile.isLoggedIn()? "login" : "guest").
                            putValue("merchant_id", merchant.getId()).
                            putValue("voucher_name", voucher.getHead()).
                            putValue("voucher_category", voucher.isExclusiveReward() ? "Rewards+" : "Regular")
                    );

                    Intent activityNto2DmVoucherRedeemSharedPinCode = new Intent(this, ActivityNto2DmVoucherRedeemSharedPinCode.class);
                    activityNto2DmVoucherRedeemSharedPinCode.putExtra("MerchantVoucher", voucher);
                    activityNto2DmVoucherRedeemSharedPinCode.putExtra("Merchant", merchant);
                    // The voucher row id is passed as SHARED_PIN, and the result data, cast to
                    // String, is passed as DATE.
                    activityNto2DmVoucherRedeemSharedPinCode.putExtra("SHARED_PIN", voucher.getRowId());
                    activityNto2DmVoucherRedeemSharedPinCode.putExtra("DATE", (String)result.getData());

                    startActivityForResult(activityNto2DmVoucherRedeemSharedPinCode, 2125);
                }, 100);
            });
        }).start();
    }

    private void onPinError(String error)
    {
        // Marks the state so clickListenerPin or pinFocusChangeListener clear the boxes on the
        // next interaction.
        invalidPin =true;
        edtPin1.setBackgroundResource(R.drawable.shape_nto_voucher_redeem_pin_error);
        edtPin2.setBackgroundResource(R.drawable.shape_nto_voucher_redeem_pin_error);
        edtPin3.setBackgroundResource(R.drawable.shape_nto_voucher_redeem_pin_error);
        edtPin4.setBackgroundResource(R.drawable.shape_nto_voucher_redeem_pin_error);

        ((TextView)findViewById(R.id.txtInvalidPin)).setText(error);
        findViewById(R.id.txtInvalidPin).setVisibility(View.VISIBLE);
    }

    /**
     * Watches one box. Once all four are filled it submits whichever box changed last; otherwise a
     * non-empty box hands focus to the next one.
     */
    private class PinTextWatcher implements TextWatcher
    {
        private final EditText edtPin;
        private final EditText edtPinNext;

        private PinTextWatcher(EditText edtCurrent, EditText edtNext)
        {
            this.edtPin=edtCurrent;
            this.edtPinNext=edtNext;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after){}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count){}

        @Override
        public void afterTextChanged(Editable s)
        {
            // Checked before moving focus, so filling the last empty box, wherever it sits,
            // submits right away.
            if(checkPinReady())
            {
                Environment.hideSoftKeyboard(ActivityNtoVoucherRedeem.this, edtPin);

                validatePin();
                return;
            }

            if(s.length()>0 && edtPinNext!=null){edtPinNext.requestFocus();}
        }
    }
    /**
     * After an error the first click only resets; otherwise it selects the box's content so the
     * next key replaces it.
     */
    private final View.OnClickListener clickListenerPin=view ->
    {
        if(invalidPin){resetPin(); return;}

        EditText edtClicked=(EditText)view;
        edtClicked.selectAll();
    };

    private final View.OnFocusChangeListener pinFocusChangeListener=(v, hasFocus) ->
    {
        if(hasFocus)
        {
            EditText edtFocused=(EditText)v;
            // Posted so the selection is applied after the focus change has been dispatched.
            handler.post(edtFocused::selectAll);
            if(invalidPin){resetPin();}
        }
    };
}
