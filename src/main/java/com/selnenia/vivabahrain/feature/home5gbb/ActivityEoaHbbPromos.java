/*
 * Shows two home broadband promotions, a discounted device and a cashback offer, and enables each
 * card only when the launching intent flags it. onCreate reads the flags and cashback amount from
 * intent extras, builds the styled description texts and wires the cards. When neither promo is
 * offered, it shows a notice and a button that adds the order to the cart without a promo. The
 * device card opens the device list. Accepting the cashback sheet records the promo in the shared
 * EoaHbbDataHandler singleton and adds to the cart. A successful add sends an analytics event,
 * opens the cart and finishes this screen with a HALT result, which onActivityResult passes back
 * up the chain.
 */
package com.selnenia.vivabahrain.feature.home5gbb;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Plan;
import com.selnenia.vivabahrain.feature.ekyc3.IEkycApiHandler;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.ActivityEoaCart;
import com.selnenia.vivabahrain.feature.home5gbb.data.EoaHbbDataHandler;
import com.selnenia.vivabahrain.feature.home5gbb.element.BottomSheetPromoCashback;
import com.selnenia.vivabahrain.feature.home5gbb.model.HBBDevice;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as its own IEkycApiHandler, so progress and error callbacks reach the overrides
 * below.
 */
public class ActivityEoaHbbPromos extends ActionBarActivityBase implements IEkycApiHandler {

    private View llButtons;

    /**
     * Set from the WITH_DISCOUNTED_DEVICES extra in onCreate; false means the device card is
     * dimmed and cannot be clicked.
     */
    protected boolean withDiscountedDevices = false;
    /**
     * Set from the WITH_CASHBACK extra; it also decides whether the cashback extras are passed on
     * to the device list.
     */
    protected boolean withCashback = false;
    /**
     * Raw cashback amount from the CASHBACK extra; it is null when the extra is absent. It is
     * formatted into both cashback texts and stored with the promo on continue.
     */
    protected String cashbackValue = null;

    @Override
    protected int getContentView() {
        return R.layout.activity_eoa_hbb_promos;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child that returns HALT=1 makes this screen finish too, forwarding the same intent so
        // the halt keeps moving up through the order flow. Any other result goes to the base
        // class.
        if (data != null) {
            if (data.getIntExtra("HALT", 0) == 1) {
                finishWithIntent(data);
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    public void goBackHomeAndRefresh() {
        Intent intent = new Intent();
        // The caller reads GOBACKHOMEANDREFRESH=1 from the returned intent.
        intent.putExtra("GOBACKHOMEANDREFRESH", 1);
        finishWithIntent(intent);
    }

    @Override
    public boolean hideProgress() {
        // Both the modal spinner and its container are hidden, matching what displayProgress
        // shows.
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        return true;
    }

    @Override
    public void onProgress() {

    }

    @Override
    public void onEndProgress() {

    }

    @Override
    public void displayProgress() {
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
    }

    @Override
    public void onDataError() {

    }

    @Override
    public <T> void onError(DataResult result, Class<T> clazz, String methodName) {

        // If preProcessResult reports that it has already handled the result, the generic error
        // dialog is skipped.
        if (preProcessResult(result)) return;

        displayErrorDialog(R.string.err_generic, () -> {
        });
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void onCreate() {
        // Absent extras leave the defaults: false, false and null.
        if (getIntent() != null) {
            withDiscountedDevices = getIntent().getBooleanExtra("WITH_DISCOUNTED_DEVICES", false);
            withCashback = getIntent().getBooleanExtra("WITH_CASHBACK", false);
            cashbackValue = getIntent().getStringExtra("CASHBACK");
        }

        llButtons = findViewById(R.id.llButtons);
        // Hidden until onCreate knows that neither promo applies, and shown again further down in
        // that case.
        llButtons.setVisibility(View.GONE);

        View viewMessageNone = findViewById(R.id.viewMessageNone);
        View viewMessageOne = findViewById(R.id.viewMessageOne);
        View txtDesc = findViewById(R.id.txtDesc);

        // All three message views start hidden; only one of viewMessageNone or txtDesc is shown
        // again, depending on the flags.
        viewMessageNone.setVisibility(View.GONE);
        viewMessageOne.setVisibility(View.GONE);
        txtDesc.setVisibility(View.GONE);

        String cashbackString = getString(R.string.eoa_hbb_promos_cashback);
        // The cashback amount is inserted into the title string's format placeholder.
        String cashback = String.format(cashbackString, cashbackValue);
        ((TextView) findViewById(R.id.viewCashback).findViewById(R.id.txtPromoTitle)).setText(cashback);

        String desc = getString(R.string.eoa_hbb_promos_desc);
        String descBold = getString(R.string.eoa_hbb_promos_desc_bold);
        SpannableString spannableString = getFormattedSpannable(desc, descBold);
        ((TextView) findViewById(R.id.txtDesc)).setText(spannableString);

        String descDiscountedDevice = getString(R.string.eoa_hbb_promos_discounted_device_desc);
        String descBoldDiscountedDevice = getString(R.string.eoa_hbb_promos_discounted_device_desc_bold);
        SpannableString spannableStringDiscountedDevice = getFormattedSpannable(descDiscountedDevice, descBoldDiscountedDevice);
        ((TextView) findViewById(R.id.viewDiscountedDevice).findViewById(R.id.txtPromoDesc)).setText(spannableStringDiscountedDevice);

        String descCashback = getString(R.string.eoa_hbb_promos_cashback_desc);
        String descCashbackValue = String.format(descCashback, cashbackValue);
        String descCashbackGreenBold = getString(R.string.eoa_hbb_promos_cashback_desc_green_bold);
        String descCashbackPurpleBold = getString(R.string.eoa_hbb_promos_cashback_desc_purple_bold);
        SpannableString spannableStringCashback = new SpannableString(descCashbackValue);
        // indexOf finds each highlighted phrase inside the already formatted text, so each phrase
        // must appear word for word in it. If a phrase is missing, indexOf gives -1 and setSpan
        // rejects the range. Colour spans go on first, then style spans over the same ranges.
        int start1 = descCashbackValue.indexOf(descCashbackGreenBold);
        spannableStringCashback.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorgreen)), descCashbackValue.indexOf(descCashbackGreenBold), start1 + descCashbackGreenBold.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int start2 = descCashbackValue.indexOf(descCashbackPurpleBold);
        spannableStringCashback.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)), descCashbackValue.indexOf(descCashbackPurpleBold), start2 + descCashbackPurpleBold.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // createFromAsset throws if the font asset cannot be loaded, and the catch then falls back
        // to plain Typeface.BOLD for both phrases.
        try {
            Typeface typeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/stcforward_extrabold.ttf");
            // StyleSpan only carries the loaded font's style flags, not the font face itself.
            spannableStringCashback.setSpan(new StyleSpan(typeface.getStyle()), descCashbackValue.indexOf(descCashbackGreenBold), start1 + descCashbackGreenBold.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringCashback.setSpan(new StyleSpan(typeface.getStyle()), descCashbackValue.indexOf(descCashbackPurpleBold), start2 + descCashbackPurpleBold.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            spannableStringCashback.setSpan(new StyleSpan(Typeface.BOLD), descCashbackValue.indexOf(descCashbackGreenBold), start1 + descCashbackGreenBold.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringCashback.setSpan(new StyleSpan(Typeface.BOLD), descCashbackValue.indexOf(descCashbackPurpleBold), start2 + descCashbackPurpleBold.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ((TextView) findViewById(R.id.viewCashback).findViewById(R.id.txtPromoDesc)).setText(spannableStringCashback);

        // Listeners go on both cards first; a card whose promo is unavailable has its click area
        // hidden below.
        findViewById(R.id.viewDiscountedDevice).findViewById(R.id.viewClick).setOnClickListener(clickListenerDiscountedDevice);
        findViewById(R.id.viewCashback).findViewById(R.id.viewClick).setOnClickListener(clickListenerCashback);

        // No promo at all: show the notice with two bulleted lines. Otherwise show the general
        // description.
        if (!withCashback && !withDiscountedDevices) {
            viewMessageNone.setVisibility(View.VISIBLE);

            SpannableString mSpannableString = new SpannableString(getString(R.string.eoa_hbb_promos_message_none_desc1));
            // A bullet with a 16 pixel gap covers the whole string, which is flag 0.
            mSpannableString.setSpan(new BulletSpan(16), 0, mSpannableString.length(), 0);
            ((TextView) viewMessageNone.findViewById(R.id.txtCartItemMessageSubtitle2)).setText(mSpannableString);

            SpannableString mSpannableString2 = new SpannableString(getString(R.string.eoa_hbb_promos_message_none_desc2));
            mSpannableString2.setSpan(new BulletSpan(16), 0, mSpannableString2.length(), 0);
            ((TextView) viewMessageNone.findViewById(R.id.txtCartItemMessageSubtitle3)).setText(mSpannableString2);
        } else {
            txtDesc.setVisibility(View.VISIBLE);
        }

        // An unavailable promo is dimmed to 40% opacity and its click area is set to GONE, so the
        // listener attached above cannot be triggered.
        if (!withDiscountedDevices) {
            findViewById(R.id.viewDiscountedDevice).setAlpha(0.4f);
            findViewById(R.id.viewDiscountedDevice).findViewById(R.id.viewClick).setVisibility(View.GONE);
        }

        if (!withCashback) {
            findViewById(R.id.viewCashback).setAlpha(0.4f);
            findViewById(R.id.viewCashback).findViewById(R.id.viewClick).setVisibility(View.GONE);
        }

        // Without any promo, btn1 adds the order as a fresh item (isReplace false), and no
        // cashback is recorded.
        if (!withCashback && !withDiscountedDevices) {
            llButtons.setVisibility(View.VISIBLE);
            llButtons.findViewById(R.id.btn1).setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onPerformClick(View v) {
                    addToCart(false);
                }
            });
        }

        // Toolbar setup runs last, after all the content views have been prepared.
        initialise();
    }

    protected void initialise() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.eoa_hbb_promos_header);

        // pbLoading is inherited and may be null in this layout, hence the null check.
        if (pbLoading != null) pbLoading.setVisibility(View.GONE);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);

        findViewById(R.id.appBarLayout).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        ((TextView) findViewById(R.id.txtToolbarTitle)).setTextColor(ContextCompat.getColor(this, R.color.colorwhite));
        // The cart icon may not exist in this layout; when it does, it opens the cart with back
        // navigation allowed.
        if (findViewById(R.id.ivCart) != null) findViewById(R.id.ivCart).setOnClickListener(clickListenerCart);
    }

    /**
     * Returns desc with the first occurrence of descBold styled bold. It tries the bold font's
     * style first and falls back to Typeface.BOLD if the asset fails. descBold must occur in desc,
     * because a -1 from indexOf makes setSpan throw in both branches.
     */
    private SpannableString getFormattedSpannable(String desc, String descBold) {
        SpannableString spannableString = new SpannableString(desc);

        try {
            Typeface typeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/stcforward_extrabold.ttf");
            StyleSpan boldSpan = new StyleSpan(typeface.getStyle());
            spannableString.setSpan(boldSpan, desc.indexOf(descBold), desc.indexOf(descBold) + descBold.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            spannableString.setSpan(boldSpan, desc.indexOf(descBold), desc.indexOf(descBold) + descBold.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannableString;
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    /**
     * Clears the shared order state, then finishes with HALT=1 so every earlier screen in the flow
     * also closes through onActivityResult.
     */
    protected void haltOrder() {
        EoaHbbDataHandler.getInstance().reset();
        Intent intent = new Intent();
        intent.putExtra("HALT", 1);
        finishWithIntent(intent);
    }

    protected final View.OnClickListener clickListenerDiscountedDevice = v -> {
        onDiscountedDeviceSelected();
    };

    protected final View.OnClickListener clickListenerCashback = v -> {
        onCashbackSelected();
    };

    protected final View.OnClickListener clickListenerCart = v -> {
        openCart(true);
    };

    /**
     * CAN_GO_BACK is only added when true. The session and Ekyc2 data are read from the singleton
     * at call time, so this must run before haltOrder resets it.
     */
    protected void openCart(boolean canGoBack) {
        Intent intent = new Intent(this, ActivityEoaCart.class);
        if (canGoBack)
            intent.putExtra("CAN_GO_BACK", true);
        intent.putExtra("SESSIONID", EoaHbbDataHandler.getInstance().getSessionId());
        intent.putExtra("Ekyc2Data", EoaHbbDataHandler.getInstance().getEkyc2data());
        intent.putExtra("DeviceOrder", new DeviceOrder());
        // The cart's result comes back through onActivityResult, where a HALT result closes this
        // screen as well.
        startActivityForResult(intent, 2127);
    }

    protected void goToHbbAvailableDevices() {
        Intent intent = new Intent(this, ActivityEoaHbbDevices.class);
        // The cashback extras are forwarded only when cashback applies, so the device list sees
        // the same promo state.
        if (withCashback) {
            intent.putExtra("WITH_CASHBACK", withCashback);
            intent.putExtra("CASHBACK", cashbackValue);
        }
        startActivityForResult(intent, 2155);
    }

    /**
     * isReplace false adds normally. When the handler reports that a plan must be replaced, the
     * user is asked and the call is repeated with isReplace true.
     */
    protected void addToCart(boolean isReplace) {
        EoaHbbDataHandler.getInstance().addEoaHbbToCart(isReplace, new IEkycApiHandler() {
            @Override
            public void onProgress() {
                // Progress from the cart call is shown on this activity's own modal spinner.
                ActivityEoaHbbPromos.this.displayProgress();
            }

            @Override
            public void onEndProgress() {
                ActivityEoaHbbPromos.this.hideProgress();
            }

            @Override
            public <T> void onError(DataResult result, Class<T> responseClass, String methodName) {
                // Only failed results are handled. A plan conflict gets the replace dialog, and
                // any other failure goes to the activity's generic onError.
                if (result.failed()) {
                    if (result.isEoaHbbPlanReplaceNeeded()) {
                        displaySTCDialog(getString(R.string.eoa_hbb_cart_item_plan_title), getString(R.string.eoa_hbb_cart_contains_hbb), R.string.cart_mix_issue_act_replace, R.string.cancel, new ISTCDialog() {
                            @Override
                            public void onPositive() {
                                // The retry with isReplace true goes through the same callbacks,
                                // so a second failure is handled the same way.
                                addToCart(true);
                            }

                            @Override
                            public void onNegative() {

                            }
                        });
                    } else {
                        ActivityEoaHbbPromos.this.onError(result, responseClass, methodName);
                    }
                }
            }

            @Override
            public void onDataError() {
            }
        }, new EoaHbbDataHandler.IEoaHbbDataListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Order matters: analytics and openCart both read the handler's session and order
                // data, and haltOrder then resets that data and finishes this screen.
                ecomSegmentProductAdded();
                openCart(true);
                haltOrder();
            }

            @Override
            public void onError(DataResult result) {

            }
        });
    }

    protected void onDiscountedDeviceSelected() {
        goToHbbAvailableDevices();
    }

    protected void onCashbackSelected() {
        BottomSheetPromoCashback bssPromoCashback = new BottomSheetPromoCashback(this);
        bssPromoCashback.display(new BottomSheetPromoCashback.IBottomSheetDialogPromoCashback() {
            @Override
            public void onContinue() {
                // The cashback promo is stored in the shared handler before addToCart, so the cart
                // request includes it.
                EoaHbbDataHandler.getInstance().setCashbackPromo(1, cashbackValue);
                addToCart(false);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Tracks a "Product Added" event for analytics. It adds up a total value and a product list
     * from the handler's selections, and tracks only when at least one product was built.
     */
    protected void ecomSegmentProductAdded() {
        Properties property = new Properties();
        // Reads the session through getEkyc2data; the event properties start with it before any
        // products are added.
        property.putValue("session_id", EoaHbbDataHandler.getInstance().getEkyc2data().getSessionID());

        List<Properties.Product> productList = new ArrayList<>();
        // Nothing is tracked when there is no SIM order; router and device are only looked at
        // inside this branch.
        if (EoaHbbDataHandler.getInstance().getSimOrder() != null) {
            // Running total: plan price, plus shared SIM price times quantity, plus the router and
            // device amounts.
            BigDecimal totalPrice = BigDecimal.ZERO;
            if (EoaHbbDataHandler.getInstance().getSimOrder().getPlan() != null) {
                Ekyc2Plan plan = EoaHbbDataHandler.getInstance().getSimOrder().getPlan();
                totalPrice = totalPrice.add(plan.getPrice());
                Properties.Product productPlan = getEcomSegmentPlanProduct(
                    plan.getPosition(),
                    EoaHbbDataHandler.getInstance().getSimOrder().getSimCardType() == null ? null : EoaHbbDataHandler.getInstance().getSimOrder().getSimCardType().getEcomSegmentSimTypeCode(),
                    plan);
                if (productPlan != null)
                    productList.add(productPlan);

                // Shared SIMs are only counted when a plan exists and the count is above zero.
                if (EoaHbbDataHandler.getInstance().getEoaHbbData() != null) {
                    if (EoaHbbDataHandler.getInstance().getSelectedSharedSimCount() > 0) {
                        int quantity = EoaHbbDataHandler.getInstance().getSelectedSharedSimCount();
                        BigDecimal priceHbb = EoaHbbDataHandler.getInstance().getEoaHbbData().getSharedSimPrice();
                        // Example: plan 10, two shared SIMs at 3 each and a router at 5 give 10 +
                        // 6 + 5 = 21.
                        totalPrice = totalPrice.add(priceHbb.multiply(BigDecimal.valueOf(quantity)));
                        Properties.Product productSharedSim54Hbb = getEcomSegmentSharedSimProduct(
                            plan,
                            quantity,
                            priceHbb);
                        // A helper that returns null leaves that product out of the list, but its
                        // price is already in the total.
                        if (productSharedSim54Hbb != null)
                            productList.add(productSharedSim54Hbb);
                    }
                }
            }
            // The router and the device each add their getRouterDiAmount to the total and a
            // product to the list when selected.
            if (EoaHbbDataHandler.getInstance().getSelectedRouter() != null) {
                HBBDevice router = EoaHbbDataHandler.getInstance().getSelectedRouter();
                totalPrice = totalPrice.add(router.getRouterDiAmount());
                Properties.Product productRouter = getEcomSegmentHbbDeviceProduct(router);
                if (productRouter != null)
                    productList.add(productRouter);
            }
            if (EoaHbbDataHandler.getInstance().getSelectedDevice() != null) {
                HBBDevice device = EoaHbbDataHandler.getInstance().getSelectedDevice();
                totalPrice = totalPrice.add(device.getRouterDiAmount());
                Properties.Product productDevice = getEcomSegmentHbbDeviceProduct(device);
                if (productDevice != null)
                    productList.add(productDevice);
            }
            // The total goes through formatBigDecimal and toPlainString, so value is a plain
            // decimal string without exponent notation.
            property.put("value", Environment.formatBigDecimal(totalPrice.stripTrailingZeros(), 1).toPlainString());
            // An event with no products is not sent. Any exception while building or tracking it
            // is only written to the trace log.
            if (!productList.isEmpty()) {
                try {
                    property.putProducts(productList.toArray(new Properties.Product[0]));
                    // The full JSON payload is traced only when Environment.LOGGING is on.
                    if (Environment.LOGGING)
                        DataAccess.getInstance().writeTrace("Product Added\n" + property.toJsonObject().toString());
                    Analytics.with(this).track("Product Added", property);
                } catch (Exception ec) {
                    DataAccess.getInstance().writeTrace(ec);
                }
            }
        }
    }

}
